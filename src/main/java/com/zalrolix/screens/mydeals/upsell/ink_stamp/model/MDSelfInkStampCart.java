/*
 * One lazily created stamp cart, shared by the stamp page and its cart fragment; its only rule of
 * its own is the product type "stamp".
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import com.zalrolix.screens.mydeals.upsell.DealsCart;

/** The self-ink stamp cart: the stamp design chosen, how many, and where they go. */
public class MDSelfInkStampCart extends DealsCart {
    private static MDSelfInkStampCart instance;

    public static synchronized MDSelfInkStampCart getInstance() {
        if (instance == null) {
            instance = new MDSelfInkStampCart();
        }
        return instance;
    }

    @Override
    protected String productType() {
        return "stamp";
    }
}
