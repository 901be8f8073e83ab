// Stand-in for Braintree's PayPalApprovalHandler: the app's own way to show the PayPal approval.
package com.braintreepayments.api.interfaces;

import com.paypal.android.sdk.onetouch.core.Request;

public interface PayPalApprovalHandler {
    void handleApproval(Request request, PayPalApprovalCallback paymentApprovalCallback);
}
