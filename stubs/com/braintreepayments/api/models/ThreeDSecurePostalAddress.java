// Stand-in for Braintree's ThreeDSecurePostalAddress.
package com.braintreepayments.api.models;

public class ThreeDSecurePostalAddress {
    private String countryCodeAlpha2;

    public ThreeDSecurePostalAddress countryCodeAlpha2(String countryCodeAlpha2) {
        this.countryCodeAlpha2 = countryCodeAlpha2;
        return this;
    }

    public String getCountryCodeAlpha2() {
        return countryCodeAlpha2;
    }
}
