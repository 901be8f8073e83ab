/*
 * Declares the single callback through which promo code changes reach a cart screen.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

/**
 * A cart screen whose totals follow the promo code: told when a code was applied or removed, so
 * it fetches the totals again.
 */
public interface PaymentListener {

    void onToggleChanged(boolean force);
}
