// Stand-in for Braintree's LocalPaymentRequest: a local payment (iDEAL, Bancontact, P24, Sofort);
// the payment id is set when the payment is started.
package com.braintreepayments.api.models;

public class LocalPaymentRequest {
    private String paymentType;
    private String currencyCode;
    private String amount;
    private boolean shippingAddressRequired;
    private PostalAddress address;
    private String paymentId;
    private String approvalUrl;

    public LocalPaymentRequest paymentType(String paymentType) {
        this.paymentType = paymentType;
        return this;
    }

    public LocalPaymentRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public LocalPaymentRequest amount(String amount) {
        this.amount = amount;
        return this;
    }

    public LocalPaymentRequest shippingAddressRequired(boolean shippingAddressRequired) {
        this.shippingAddressRequired = shippingAddressRequired;
        return this;
    }

    public LocalPaymentRequest address(PostalAddress address) {
        this.address = address;
        return this;
    }

    public LocalPaymentRequest approvalUrl(String approvalUrl) {
        this.approvalUrl = approvalUrl;
        return this;
    }

    public LocalPaymentRequest paymentId(String paymentId) {
        this.paymentId = paymentId;
        return this;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getAmount() {
        return amount;
    }

    public boolean getShippingAddressRequired() {
        return shippingAddressRequired;
    }

    public PostalAddress getAddress() {
        return address;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getApprovalUrl() {
        return approvalUrl;
    }

    @Override
    public String toString() {
        return "LocalPaymentRequest{" + paymentType + " " + amount + " " + currencyCode + " id=" + paymentId + "}";
    }
}
