/*
 * Holds one overlay picture and its place on the page. fromJson reads "url", falling back to
 * "png", and reads position and size from "x", "y", "w" and "h".
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import org.json.JSONObject;

/** A template's overlay picture and where it sits on the page (page fractions). */
public class Overlay {
    public String url;
    public float x;
    public float y;
    public float width = 1.0f;
    public float height = 1.0f;

    public static Overlay fromJson(JSONObject json) {
        Overlay overlay = new Overlay();
        // With no JSON the overlay covers the whole page from 0,0 at size 1 by 1, with no url.
        if (json == null) {
            return overlay;
        }
        // Without "url" or "png" the url is an empty string.
        overlay.url = json.optString("url", json.optString("png"));
        overlay.x = (float) json.optDouble("x", 0.0);
        overlay.y = (float) json.optDouble("y", 0.0);
        overlay.width = (float) json.optDouble("w", 1.0);
        overlay.height = (float) json.optDouble("h", 1.0);
        return overlay;
    }
}
