// Stand-in for Braintree's LocalPayment: starting gives the request a payment id; approving is
// declined (an error) unless BraintreeFragment.approveNextPayment() was called, which yields a
// LocalPaymentResult.
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.LocalPaymentRequest;
import com.braintreepayments.api.models.LocalPaymentResult;

import java.util.UUID;

import sdkstubs.MainThread;

public class LocalPayment {
    public static void startPayment(BraintreeFragment fragment, final LocalPaymentRequest request,
                                    final BraintreeResponseListener<LocalPaymentRequest> listener) {
        if (request == null) {
            fragment.postError(new InvalidArgumentException("A LocalPaymentRequest is required."));
            return;
        }
        // The payment id and approval URL are made up here; Braintree's startPayment gets them
        // from its gateway.
        request.paymentId("stub-local-" + UUID.randomUUID());
        request.approvalUrl("stub-local-payment://approve?payment_id=" + request.getPaymentId());
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(request);
            }
        });
    }

    public static void approvePayment(BraintreeFragment fragment, LocalPaymentRequest request) {
        if (!BraintreeFragment.takeApproval()) {
            fragment.postDeclined("Local payment not approved");
            return;
        }
        fragment.postNonce(new LocalPaymentResult(BraintreeFragment.newNonce(), request.getPaymentType()));
    }
}
