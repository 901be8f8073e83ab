// Stand-in for Braintree's ThreeDSecureRequest: what a 3D Secure verification checks.
package com.braintreepayments.api.models;

public class ThreeDSecureRequest {
    private String amount;
    private String email;
    private String nonce;
    private String versionRequested = "1";
    private ThreeDSecurePostalAddress billingAddress;
    private ThreeDSecureAdditionalInformation additionalInformation;

    public ThreeDSecureRequest amount(String amount) {
        this.amount = amount;
        return this;
    }

    public ThreeDSecureRequest email(String email) {
        this.email = email;
        return this;
    }

    public ThreeDSecureRequest nonce(String nonce) {
        this.nonce = nonce;
        return this;
    }

    public ThreeDSecureRequest versionRequested(String versionRequested) {
        this.versionRequested = versionRequested;
        return this;
    }

    public ThreeDSecureRequest billingAddress(ThreeDSecurePostalAddress billingAddress) {
        this.billingAddress = billingAddress;
        return this;
    }

    public ThreeDSecureRequest additionalInformation(ThreeDSecureAdditionalInformation additionalInformation) {
        this.additionalInformation = additionalInformation;
        return this;
    }

    public String getAmount() {
        return amount;
    }

    public String getEmail() {
        return email;
    }

    public String getNonce() {
        return nonce;
    }

    public String getVersionRequested() {
        return versionRequested;
    }

    public ThreeDSecurePostalAddress getBillingAddress() {
        return billingAddress;
    }

    public ThreeDSecureAdditionalInformation getAdditionalInformation() {
        return additionalInformation;
    }
}
