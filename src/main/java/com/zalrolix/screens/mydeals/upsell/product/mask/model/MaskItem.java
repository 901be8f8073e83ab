/*
 * Holds a mask design as plain data: id, name, preview URL and price.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

/** A face mask design the mask page offers. */
public class MaskItem {
    public String id;
    public String name;
    public String previewUrl;
    public double price;
}
