/*
 * Plain rectangle in page fractions, set and read directly through its public fields.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

/** The area a text slot may grow into, in page fractions. */
public class TextArea {
    public float x;
    public float y;
    public float width;
    public float height;
}
