// Stand-in for Braintree's BraintreeFragment: holds the payment listeners and hands them the
// outcome of the payment calls (Card, PayPal, GooglePayment, LocalPayment, ThreeDSecure) on the
// main looper. No payment is approved here unless a test's own call approveNextPayment() asked
// for it: the next payment then yields a nonce; every other payment is declined with an error.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

import sdkstubs.MainThread;

public class BraintreeFragment extends Fragment {
    private static boolean approveNext;

    private final List<BraintreeListener> listeners = new ArrayList<>();
    private final List<String> analyticsEvents = new ArrayList<>();
    private Activity hostActivity;
    private String authorization;
    private Intent lastBrowserSwitch;

    /** Test hook: the next payment of any kind is approved. Nothing else approves a payment. */
    public static synchronized void approveNextPayment() {
        approveNext = true;
    }

    static synchronized boolean takeApproval() {
        boolean approved = approveNext;
        approveNext = false;
        return approved;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        // Only a blank value is refused here, unlike Braintree, which also rejects a string that
        // is not a well-formed tokenization key or client token.
        if (authorization == null || authorization.trim().isEmpty()) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        BraintreeFragment fragment = new BraintreeFragment();
        fragment.hostActivity = activity;
        fragment.authorization = authorization;
        return fragment;
    }

    public String getAuthorization() {
        return authorization;
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    public synchronized <T extends BraintreeListener> void addListener(T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized <T extends BraintreeListener> void removeListener(T listener) {
        listeners.remove(listener);
    }

    public synchronized List<BraintreeListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    public synchronized void sendAnalyticsEvent(String eventFragment) {
        analyticsEvents.add(eventFragment);
    }

    public synchronized List<String> getAnalyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        hostActivity.startActivityForResult(intent, requestCode);
    }

    /** Opens the approval page "in the browser"; the user comes back without paying unless approved. */
    public void browserSwitch(int requestCode, Intent intent) {
        // No browser opens: the intent is only kept, and the return is handled at once within this
        // call, unlike Braintree, which waits for the user to come back to the activity.
        lastBrowserSwitch = intent;
        PayPal.onBrowserSwitchReturn(this, requestCode, intent);
    }

    public Intent getLastBrowserSwitch() {
        return lastBrowserSwitch;
    }

    void postNonce(final PaymentMethodNonce nonce) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                // An outcome with no listener of the matching kind is lost here, unlike Braintree,
                // which queues such callbacks until a listener is added.
                for (BraintreeListener listener : getListeners()) {
                    if (listener instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(nonce);
                    }
                }
            }
        });
    }

    void postError(final Exception error) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : getListeners()) {
                    if (listener instanceof BraintreeErrorListener) {
                        ((BraintreeErrorListener) listener).onError(error);
                    }
                }
            }
        });
    }

    void postDeclined(String message) {
        postError(new ErrorWithResponse(422, message));
    }

    void postCancel(final int requestCode) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : getListeners()) {
                    if (listener instanceof BraintreeCancelListener) {
                        ((BraintreeCancelListener) listener).onCancel(requestCode);
                    }
                }
            }
        });
    }

    static String newNonce() {
        return "stub-nonce-" + java.util.UUID.randomUUID();
    }
}
