/*
 * One-method callback fired when the user confirms an expiry in the picker.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

/**
 * Told when the card expiry picked in the {@link SpinnerDatePicker} changes.
 */
public interface PaymentStatusListener {

    /**
     * Receives the full year and the month counted from 1, in the same order the picker's OK
     * button passes them.
     */
    void onPageSizeChanged(int year, int month);
}
