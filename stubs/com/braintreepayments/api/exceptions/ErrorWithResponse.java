// Stand-in for Braintree's ErrorWithResponse: the gateway refused a payment (e.g. a declined card).
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {
    private final int statusCode;

    public ErrorWithResponse(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
