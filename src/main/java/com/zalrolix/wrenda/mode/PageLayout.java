/*
 * Adds to the inherited text slot the spine's ratio, font face, color, alignment and alpha, and
 * whether the caption can be edited. Alpha starts at 1 and editable starts as true.
 */
package com.zalrolix.wrenda.mode;

/**
 * The spine caption's layout: a text slot with the spine's ratio, font face, color and alpha.
 */
public class PageLayout extends TextSlot {
    private static final long serialVersionUID = 1L;

    public float ratio;
    public String fontFace;
    public String color;
    public float alpha = 1;
    public WDCaption.TextAlign textAlign;
    public boolean editable = true;
}
