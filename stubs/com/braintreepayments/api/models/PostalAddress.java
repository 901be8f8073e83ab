// Stand-in for Braintree's PostalAddress.
package com.braintreepayments.api.models;

public class PostalAddress {
    private String countryCodeAlpha2;

    public PostalAddress countryCodeAlpha2(String countryCodeAlpha2) {
        this.countryCodeAlpha2 = countryCodeAlpha2;
        return this;
    }

    public String getCountryCodeAlpha2() {
        return countryCodeAlpha2;
    }
}
