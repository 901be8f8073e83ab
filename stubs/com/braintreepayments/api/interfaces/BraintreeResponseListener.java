// Stand-in for Braintree's BraintreeResponseListener: a single answer of a Braintree call.
package com.braintreepayments.api.interfaces;

public interface BraintreeResponseListener<T> {
    void onResponse(T response);
}
