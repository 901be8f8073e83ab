// Stand-in for Braintree's GooglePaymentCardNonce: the nonce of a Google Pay payment.
package com.braintreepayments.api.models;

public class GooglePaymentCardNonce extends PaymentMethodNonce {
    private final String email;

    public GooglePaymentCardNonce(String nonce, String email) {
        super(nonce, "Google Pay");
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getTypeLabel() {
        return "Google Pay";
    }
}
