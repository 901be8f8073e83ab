/*
 * Plain data holder for one text slot, filled and read through its public fields with no checks;
 * numbers and flags stay zero or false, and area and the strings stay null, until they are set.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

/** A text slot of a product page: position in page fractions, font, colour and limits. */
public class TextSlot {
    public String id;
    public float x;
    public float y;
    public float width;
    public float height;
    public String text;
    public String font;
    public String fontUrl;
    public String replacementText;
    public String ref;
    /** "left", "center" or "right"; null when the template gives none. */
    public String align;
    public int color;
    public int maxCharLength;
    public int maxLine;
    public float maxH;
    public float maxHeight;
    public float letterSpacing;
    public float lineSpacing;
    public float topSpacing;
    public boolean wrap;
    public boolean flexible;
    public TextArea area;
}
