// Stand-in for Braintree's InvalidArgumentException: an invalid authorization or argument.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
