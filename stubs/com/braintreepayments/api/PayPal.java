// Stand-in for Braintree's PayPal: a one-time payment goes through the app's approval handler (or
// straight to the approval page); the user comes back without paying (an error) unless
// BraintreeFragment.approveNextPayment() was called, which yields a PayPalAccountNonce.
package com.braintreepayments.api;

import android.content.Intent;

import com.braintreepayments.api.interfaces.PayPalApprovalCallback;
import com.braintreepayments.api.interfaces.PayPalApprovalHandler;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.paypal.android.sdk.onetouch.core.CheckoutRequest;

import sdkstubs.StubAccount;

public class PayPal {
    public static void requestOneTimePayment(final BraintreeFragment fragment, PayPalRequest request,
                                             PayPalApprovalHandler handler) {
        CheckoutRequest checkoutRequest = new CheckoutRequest(request.getAmount(), request.getCurrencyCode(), request.getIntent());
        // With no handler, the outcome is settled at once; Braintree's PayPal would first open the
        // approval page in a browser.
        if (handler == null) {
            finish(fragment);
            return;
        }
        handler.handleApproval(checkoutRequest, new PayPalApprovalCallback() {
            @Override
            public void onComplete(Intent data) {
                finish(fragment);
            }

            @Override
            public void onCancel() {
                fragment.postCancel(13591);
            }
        });
    }

    static void onBrowserSwitchReturn(BraintreeFragment fragment, int requestCode, Intent intent) {
        finish(fragment);
    }

    private static void finish(BraintreeFragment fragment) {
        if (!BraintreeFragment.takeApproval()) {
            fragment.postDeclined("PayPal payment not approved");
            return;
        }
        fragment.postNonce(new PayPalAccountNonce(BraintreeFragment.newNonce(), StubAccount.email()));
    }
}
