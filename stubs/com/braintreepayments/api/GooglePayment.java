// Stand-in for Braintree's GooglePayment: Google Pay counts as ready; a payment request is
// declined (an error) unless BraintreeFragment.approveNextPayment() was called, which yields a
// GooglePaymentCardNonce.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;

import sdkstubs.MainThread;
import sdkstubs.StubAccount;

public class GooglePayment {
    /**
     * Always answers true; Braintree's version asks Google Pay whether the device can pay.
     */
    public static void isReadyToPay(BraintreeFragment fragment, final BraintreeResponseListener<Boolean> listener) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(Boolean.TRUE);
            }
        });
    }

    public static void requestPayment(BraintreeFragment fragment, GooglePaymentRequest request) {
        if (!BraintreeFragment.takeApproval()) {
            fragment.postDeclined("Google Pay payment declined");
            return;
        }
        fragment.postNonce(new GooglePaymentCardNonce(BraintreeFragment.newNonce(), StubAccount.email()));
    }
}
