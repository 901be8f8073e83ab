// Stand-in for Braintree's LocalPaymentResult: the nonce of an approved local payment (iDEAL, ...).
package com.braintreepayments.api.models;

public class LocalPaymentResult extends PaymentMethodNonce {
    private final String paymentType;

    public LocalPaymentResult(String nonce, String paymentType) {
        super(nonce, paymentType);
        this.paymentType = paymentType;
    }

    @Override
    public String getTypeLabel() {
        return paymentType;
    }
}
