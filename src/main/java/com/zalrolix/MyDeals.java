/*
 * Holds the single listener the deals flow reports to and the enums that describe its events.
 * Screens install a MyDealsStatusListener with setMyDealsStatusListener, which replaces any
 * earlier one. The package-private notifyStatus passes one change to both onStatusChanged
 * overloads.
 */
package com.zalrolix;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;

/**
 * The "my deals" flow's status: the listener the screens hand in and the values it is told.
 */
public class MyDeals {
    /**
     * Shared by all screens. While it is null, changes go unreported.
     */
    private static MyDealsStatusListener statusListener;

    public enum StatusType {
        STARTED,
        UPDATED,
        FINISHED
    }

    public enum StatusName {
        SESSION,
        CART,
        ORDER
    }

    public enum DealsStatus {
        ACTIVE,
        CHECKOUT,
        FINISHED
    }

    public enum ForwardAction {
        NONE,
        SHOW_DEALS,
        CHECKOUT,
        ORDER_CONFIRM
    }

    /**
     * Receives the flow's events; a screen overrides the ones it needs.
     */
    public static abstract class MyDealsStatusListener {
        /**
         * Every method has an empty or default body, so a subclass overrides only what it needs.
         */
        public void onStatusChanged(StatusType type, StatusName name) {
        }

        public void onStatusChanged(DealsStatus status, ForwardAction forwardAction) {
        }

        public void onShowActivity(FragmentActivity activity) {
        }

        public void onCheckout(boolean confirmOrder) {
        }

        /** The deals ended: with an order paid in them, its confirmation opens. */
        public void onOrderConfirm(FragmentActivity activity) {
            // Does nothing when MyDealsManager has no order id.
            if (MyDealsManager.getInstance().getOrderId() != null) {
                UpsellFlowManager.getInstance().goToOrderConfirm(activity);
            }
        }
    }

    public static void setMyDealsStatusListener(MyDealsStatusListener listener) {
        statusListener = listener;
    }

    public static MyDealsStatusListener getMyDealsStatusListener() {
        return statusListener;
    }

    /** Tells the current listener of a change. */
    static void notifyStatus(StatusType type, StatusName name, DealsStatus status, ForwardAction action) {
        // Read once into a local, so both calls below reach the same listener even if another is
        // set in between.
        MyDealsStatusListener listener = statusListener;
        if (listener == null) {
            return;
        }
        // The type-and-name overload is always called before the status-and-action one.
        listener.onStatusChanged(type, name);
        listener.onStatusChanged(status, action);
    }
}
