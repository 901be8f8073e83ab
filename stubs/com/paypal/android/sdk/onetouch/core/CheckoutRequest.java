// Stand-in for PayPal One Touch's CheckoutRequest: a single payment to approve.
package com.paypal.android.sdk.onetouch.core;

import java.util.UUID;

public class CheckoutRequest extends Request {
    private final String amount;
    private final String currencyCode;
    private final String intent;
    /**
     * Made locally at random; the real token comes from the PayPal server.
     */
    private final String token = "EC-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17).toUpperCase();

    public CheckoutRequest(String amount, String currencyCode, String intent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.intent = intent;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getIntent() {
        return intent;
    }

    @Override
    public String getApprovalUrl() {
        return "paypal-stub://checkout?token=" + token;
    }
}
