/*
 * Holds one size of a UTD template, filled by Gson straight into the private fields by their
 * serialized names, without setters. A missing key leaves size null and width or height at 0.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import com.google.gson.annotations.SerializedName;

/** One size a UTD template comes in (read from the template JSON with Gson). */
public class DynamicTemplateSize {
    @SerializedName("size")
    private String size;
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;

    public String getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
