/*
 * Serializable, so it can be put in an Intent or Bundle as an extra. read fills its public fields
 * from a payment answer.
 */
package com.zalrolix.screens.mydeals.upsell;

import org.json.JSONObject;

import java.io.Serializable;

/** What a paid deals order shows on its confirmation: id, amounts, quantity and address. */
public class DealsOrderSummary implements Serializable {
    public String orderNumber;
    public String currency;
    public double subtotal;
    public double shipping;
    public double total;
    public int quantity;
    public String productName;
    public String address;

    /** Reads the "orderInfo" of a payment answer; answers the order id (null when none). */
    protected String read(JSONObject response) {
        JSONObject info = response == null ? null : response.optJSONObject("orderInfo");
        // Without an "orderInfo" object, every field keeps its earlier value.
        if (info == null) {
            return null;
        }
        // Falls back to "orderID" when "orderNumber" is missing, and missing strings become "".
        // For {"orderID":"A1"}, both orderNumber and the returned id are "A1".
        orderNumber = info.optString("orderNumber", info.optString("orderID"));
        currency = info.optString("currency");
        subtotal = info.optDouble("subtotal", 0);
        shipping = info.optDouble("shipping", 0);
        total = info.optDouble("total", 0);
        // An absent quantity defaults to 1, and absent amounts above default to 0.
        quantity = info.optInt("quantity", 1);
        productName = info.optString("productName");
        address = info.optString("address");
        return info.isNull("orderID") ? null : info.optString("orderID");
    }
}
