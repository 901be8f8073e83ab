/*
 * Fills orderID with the value the base summary's read answers for a pay response, changing the
 * summary passed in.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import com.zalrolix.screens.mydeals.upsell.DealsOrderSummary;

import org.json.JSONObject;

/** A paid holiday card order, as its confirmation and the order list show it. */
public class MDHolidayCardSummary extends DealsOrderSummary {
    public String orderID;

    public static void convertPayResponseToOrderInfo(JSONObject response, MDHolidayCardSummary summary) {
        summary.orderID = summary.read(response);
    }
}
