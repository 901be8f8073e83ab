/*
 * Holds a layout's photo slot, plain data set field by field; position and size default to 0, and
 * scale defaults to 1.0.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

/** A photo slot of a template layout, in page fractions. */
public class ImageSlot {
    public String id;
    public float x;
    public float y;
    public float width;
    public float height;
    public int needWidth;
    public int needHeight;
    public float scale = 1.0f;
    public String mirrorName;
}
