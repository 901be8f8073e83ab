/*
 * Turns one size object from a SKU's JSON into a picker entry, filling gaps from the JSON itself
 * or from the SKU that owns it. It also carries two pieces of display state, visibility and mode,
 * which callers set after parsing.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.view.View;

import org.json.JSONObject;

/**
 * One size a deals product comes in, as the size picker shows it. A price of Double.MIN_VALUE
 * means the size has no price to show.
 */
public class SizeInfo {
    public enum SizeInfoMode {
        NORMAL,
        ADD_ANOTHER
    }

    public String sizeKey;
    public String label;
    public String skuId;
    /**
     * Stays at the sentinel unless fromJson finds a "price" key; Double.MIN_VALUE is the smallest
     * positive double, not the most negative one.
     */
    public double price = Double.MIN_VALUE;
    /** The layout the size is previewed with (set by the size factory). */
    public JSONObject json;
    private int visibility = View.VISIBLE;
    private SizeInfoMode mode = SizeInfoMode.NORMAL;

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public SizeInfoMode getMode() {
        return mode;
    }

    public void setMode(SizeInfoMode mode) {
        this.mode = mode;
    }

    /**
     * The label falls back to the size key and skuId falls back to the parent SKU's id; e.g.
     * {"size":"M"} with skuId "s1" gives label "M", skuId "s1" and an unset price.
     */
    public static SizeInfo fromJson(JSONObject json, String skuId) {
        SizeInfo info = new SizeInfo();
        info.sizeKey = json.optString("size");
        info.label = json.optString("label", info.sizeKey);
        info.skuId = json.optString("sku_id", skuId);
        // Checked with has() so a missing price keeps the sentinel; optDouble would answer NaN for
        // it.
        if (json.has("price")) {
            info.price = json.optDouble("price");
        }
        return info;
    }
}
