/*
 * One design read from the server's template list. It is Serializable so it can be passed in
 * extras.
 */
package com.zalrolix.screens.mydeals.upsell;

import org.json.JSONObject;

import java.io.Serializable;

/** A design the holiday card and stamp pages offer, with its preview and its price. */
public class DealsTemplate implements Serializable {
    public String id;
    public String name;
    public String previewUrl;
    public String sku;
    public double price;

    /**
     * Missing keys give "" for the strings and 0 for the price. A null json throws a
     * NullPointerException.
     */
    public static DealsTemplate fromJson(JSONObject json) {
        DealsTemplate template = new DealsTemplate();
        template.id = json.optString("id");
        template.name = json.optString("name");
        template.previewUrl = json.optString("preview_url");
        template.sku = json.optString("sku");
        template.price = json.optDouble("price", 0);
        return template;
    }
}
