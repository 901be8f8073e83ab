/*
 * An abstract home fragment: subclasses supply data refresh, cart button, welcome pager and dialog
 * handling, and the concrete methods here combine those into calls used by other screens. The
 * overlay calls pause and resume the pager's auto scroll, and onDestroy releases the kept dialogs.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Activity;

import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.mode.WDPage;

import java.util.ArrayList;

/**
 * Base of the home screen that the drawer menus and the start activity keep as their home page.
 * The drawers and the promo overlay talk to the home screen only through these calls.
 */
public abstract class BaseHomeFragment extends FBYBaseFragment {

    /** Books were added, changed or removed: refresh the start rows and home data. */
    public abstract void onBookDataChanged();

    public abstract void refreshCartButton(Activity activity);

    public abstract void refreshHomeData();

    public abstract void updateCartBadge(ArrayList<WDPage> list);

    /** The welcome pages changed: the pager is rebuilt with them. */
    public abstract void onWelcomePagesUpdated();

    public abstract void startAutoScroll();

    public abstract void stopAutoScroll();

    /** Drops the dialogs the home screen keeps across configuration changes. */
    protected abstract void releaseDialog();

    /** The cart button and its badge follow the cart of the given host. */
    public void updateCartBadge(Activity activity) {
        // This overload only refreshes the button for the host. The list overload is a separate
        // abstract method.
        refreshCartButton(activity);
    }

    /** The welcome pager stops scrolling while a promo overlay covers the home screen. */
    public void onOverlayShown() {
        stopAutoScroll();
    }

    public void onOverlayDismissed() {
        startAutoScroll();
    }

    /** Called by the drawer activity when the home page comes back to the front. */
    public void refreshContent() {
        onBookDataChanged();
        // Book data is refreshed before the cart button. getActivity() is null when the fragment
        // is detached, and is passed on as it is.
        refreshCartButton(getActivity());
    }

    /** Short name the drawer menu uses for {@link #onBookDataChanged()}. */
    public void b() {
        onBookDataChanged();
    }

    /** Short name the drawer menu uses for {@link #updateCartBadge(Activity)}. */
    public void a(Activity activity) {
        updateCartBadge(activity);
    }

    /** Reports a view of the named home page to analytics. */
    protected void trackPageView(String pageName) {
        // No view is reported while the fragment is detached.
        if (getActivity() != null) {
            AnalyticsTracker.sendView(getActivity(), pageName);
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are released before the fragment's own teardown.
        releaseDialog();
        super.onDestroy();
    }
}
