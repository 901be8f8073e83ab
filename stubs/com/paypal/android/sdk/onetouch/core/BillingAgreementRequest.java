// Stand-in for PayPal One Touch's BillingAgreementRequest: a billing agreement to approve.
package com.paypal.android.sdk.onetouch.core;

import java.util.UUID;

public class BillingAgreementRequest extends CheckoutRequest {
    private final String token = "BA-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17).toUpperCase();

    public BillingAgreementRequest(String currencyCode) {
        super(null, currencyCode, "billing_agreement");
    }

    @Override
    public String getApprovalUrl() {
        return "paypal-stub://billing-agreement?ba_token=" + token;
    }
}
