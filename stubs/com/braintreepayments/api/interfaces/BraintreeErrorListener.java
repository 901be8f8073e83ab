// Stand-in for Braintree's BraintreeErrorListener: a failed or declined payment flow.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
