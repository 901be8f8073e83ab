// Stand-in for Braintree's PayPalAccountNonce: the nonce of an approved PayPal payment.
package com.braintreepayments.api.models;

public class PayPalAccountNonce extends PaymentMethodNonce {
    private final String email;

    public PayPalAccountNonce(String nonce, String email) {
        super(nonce, email);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getTypeLabel() {
        return "PayPal";
    }
}
