/*
 * Checks CardNumberFormatter on card numbers grouped by a format key, and on US phone numbers
 * formatted as the digits arrive.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardNumberFormatterTest {

    private final CardNumberFormatter formatter = new CardNumberFormatter();

    @Test
    public void cardNumbersAreGroupedAsPrintedOnTheCard() {
        assertEquals("3782 822463 10005", formatter.format("378282246310005", "ccFormatAM"));
        // The spacing of the input is ignored, and the digits are regrouped as 4-4-4-4.
        assertEquals("4111 1111 1111 1111", formatter.format("4111 11111111 1111", "ccFormatEU"));
    }

    @Test
    public void usPhoneNumbersAreFormattedAsTyped() {
        assertEquals("(555) 12", formatter.format("55512", "US"));
        assertEquals("(555) 123-4567", formatter.format("5551234567", "US"));
        // 14 is the length of "(555) 123-4567".
        assertEquals(14, formatter.getPhoneMaxLength("US"));
    }
}
