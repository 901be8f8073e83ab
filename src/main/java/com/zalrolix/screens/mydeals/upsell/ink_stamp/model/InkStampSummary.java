package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import com.zalrolix.screens.mydeals.upsell.DealsOrderSummary;

import org.json.JSONObject;

/** A paid self-ink stamp order, as its confirmation and the order list show it. */
public class InkStampSummary extends DealsOrderSummary {
    public String orderId;

    public static void convertPayResponseToOrderInfo(JSONObject response, InkStampSummary summary) {
        summary.orderId = summary.read(response);
    }
}
