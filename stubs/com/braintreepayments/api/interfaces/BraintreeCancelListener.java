// Stand-in for Braintree's BraintreeCancelListener: a payment flow the user left.
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener extends BraintreeListener {
    void onCancel(int requestCode);
}
