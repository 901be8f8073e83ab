/*
 * Immutable pair of caption text and font type, with static tables and a lookup that turn a
 * template's font name into a type; the type's ordinal then selects its width scale and height
 * factor.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

/**
 * The caption a user types on a mug, with the font chosen for it. Each font type has a width scale
 * (how much wider it runs than the template's font) and a height factor (its cap height against
 * its line height), both indexed by the type's ordinal.
 */
public class MugCaption {

    public enum CaptionFontType {
        CLASSIC,
        MODERN,
        SCRIPT,
        HANDWRITTEN
    }

    /**
     * Both tables follow the enum's declaration order, e.g. SCRIPT (ordinal 2) scales width by
     * 1.25 and height by 0.8; adding or reordering a type needs a matching entry in each array.
     */
    public static final float[] fontScales = {1.0f, 1.1f, 1.25f, 1.15f};
    public static final float[] fontHeightFactors = {1.0f, 0.95f, 0.8f, 0.9f};

    private String text;
    private CaptionFontType fontType;

    public MugCaption(String text, CaptionFontType fontType) {
        this.text = text;
        this.fontType = fontType;
    }

    public String getText() {
        return text;
    }

    public CaptionFontType getFontType() {
        return fontType;
    }

    /** The type of a template's font name (case ignored); an unknown name is the classic font. */
    public static CaptionFontType StringToFont(String fontName) {
        // The name is trimmed before the case-blind compare, so " Script " gives SCRIPT; null,
        // empty or unmatched names fall through to CLASSIC.
        if (fontName != null) {
            for (CaptionFontType type : CaptionFontType.values()) {
                if (type.name().equalsIgnoreCase(fontName.trim())) {
                    return type;
                }
            }
        }
        return CaptionFontType.CLASSIC;
    }
}
