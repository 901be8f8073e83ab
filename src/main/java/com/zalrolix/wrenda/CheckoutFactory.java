/*
 * Warms up the checkout once per process. init asks the payment checkout factory for its NORMAL
 * instance and records that it did, so later calls return at once.
 */
package com.zalrolix.wrenda;

import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;

/**
 * Prepares the checkout at start-up: the normal order's submitter is made ready before the first
 * order, so the payment screen does not wait for it.
 */
public class CheckoutFactory {
    private static CheckoutFactory instance;
    private boolean initialized = false;

    public static synchronized CheckoutFactory getInstance() {
        if (instance == null) {
            instance = new CheckoutFactory();
        }
        return instance;
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        // Only the side effect of this call matters; the returned factory is dropped.
        com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.getCheckoutFactory(CheckoutType.NORMAL);
        initialized = true;
    }
}
