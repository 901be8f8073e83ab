// Stand-in for Braintree's PayPalApprovalCallback: the outcome of a custom PayPal approval.
package com.braintreepayments.api.interfaces;

import android.content.Intent;

public interface PayPalApprovalCallback {
    void onComplete(Intent data);

    void onCancel();
}
