/*
 * Holds one page layout of a template: its preview and customize URLs, its photo, text and picture
 * slots, and the z-order strings. The lists start empty and are shared as-is with callers.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import com.zalrolix.screens.mydeals.upsell.product.mask.model.TextSlot;

import java.util.ArrayList;

/** One page layout of a template: its photo, text and picture slots, drawn in z order. */
public class TemplateLayout {
    public String id;
    public String previewUrl;
    public String customizeUrl;
    public String overlayName;
    public ArrayList<ImageSlot> photoSlots = new ArrayList<>();
    public ArrayList<TextSlot> textSlots = new ArrayList<>();
    public ArrayList<PngSlot> pngSlots = new ArrayList<>();
    public ArrayList<String> zOrder = new ArrayList<>();

    /** The key the layout is stored under in its template. */
    public String getKey() {
        return id;
    }

    public ArrayList<ImageSlot> getPhotoSlots() {
        return photoSlots;
    }

    public ArrayList<TextSlot> getTextSlots() {
        return textSlots;
    }
}
