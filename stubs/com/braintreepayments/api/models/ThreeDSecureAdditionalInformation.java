// Stand-in for Braintree's ThreeDSecureAdditionalInformation.
package com.braintreepayments.api.models;

public class ThreeDSecureAdditionalInformation {
    private ThreeDSecurePostalAddress shippingAddress;

    public ThreeDSecureAdditionalInformation shippingAddress(ThreeDSecurePostalAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
        return this;
    }

    public ThreeDSecurePostalAddress getShippingAddress() {
        return shippingAddress;
    }
}
