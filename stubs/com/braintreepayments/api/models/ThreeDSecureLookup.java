// Stand-in for Braintree's ThreeDSecureLookup: the lookup of a card before its 3D Secure challenge.
package com.braintreepayments.api.models;

public class ThreeDSecureLookup {
    private final String threeDSecureVersion;
    private final String transactionId;

    public ThreeDSecureLookup(String threeDSecureVersion, String transactionId) {
        this.threeDSecureVersion = threeDSecureVersion;
        this.transactionId = transactionId;
    }

    public String getThreeDSecureVersion() {
        return threeDSecureVersion;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
