// Stand-in for Braintree's PaymentMethodNonce: the one-time token of an approved payment method.
package com.braintreepayments.api.models;

public abstract class PaymentMethodNonce {
    protected final String nonce;
    protected final String description;

    protected PaymentMethodNonce(String nonce, String description) {
        this.nonce = nonce;
        this.description = description;
    }

    public String getNonce() {
        return nonce;
    }

    public String getDescription() {
        return description;
    }

    public abstract String getTypeLabel();

    @Override
    public String toString() {
        return getTypeLabel() + " " + nonce;
    }
}
