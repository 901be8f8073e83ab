/*
 * Mutable settings a mug template applies to its caption, held in public fields with no checks.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.style;

/** How a mug template sets its caption: font, spacing and scale. */
public class CaptionStyle {
    /** The template's font type name (see MugCaption.StringToFont). */
    public String fontName;
    /** The name FontManager knows the typeface by. */
    public String typefaceName;
    /** Text height as a share of the slot height; 0 means the default. */
    public float lineSpacing;
    public float letterSpacing;
    /**
     * 1 leaves the glyphs at their natural width.
     */
    public float textScaleX = 1.0f;
}
