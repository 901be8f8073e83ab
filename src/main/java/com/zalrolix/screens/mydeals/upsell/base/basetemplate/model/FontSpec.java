/*
 * Holds one template font's file locations and text-layout settings. It has no setters, so its
 * values are set once through the Builder. Whether the font is ready is not stored here: it is
 * read from FontManager each time, keyed by faceUrl.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate.model;

import android.graphics.Typeface;

import com.zalrolix.common.FontManager;

/** A font a product template offers, with the settings its text is drawn with. */
public class FontSpec {
    private String name;
    private String displayName;
    private String face;
    private String faceUrl;
    private String faceUrlSmall;
    private int textTracking;
    private int sort;
    /**
     * textScale is the only setting with a non-zero default; the other numbers start at 0 and the
     * strings at null unless the Builder sets them.
     */
    private float textScale = 1.0f;
    private float textTopOffset;
    private int editFontSize;
    private float textSpacing;
    private float lineSpacing;
    private float textPaddingScale;
    private String charRanges;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFace() {
        return face;
    }

    /** The URL the font file is downloaded from. */
    public String getFontUrl() {
        return faceUrl;
    }

    /** True once FontManager holds the typeface of this font (it answers the default until then). */
    public boolean isLoaded() {
        // Compares by reference against Typeface.DEFAULT and looks up by faceUrl alone;
        // faceUrlSmall plays no part.
        return FontManager.getInstance().getTypeface(faceUrl) != Typeface.DEFAULT;
    }

    /**
     * Every setter writes straight into the single FontSpec the Builder created, and build answers
     * that same object. A setter called after build therefore changes a spec already handed out,
     * and calling build twice answers the same instance.
     */
    public static class Builder {
        private final FontSpec spec = new FontSpec();

        public Builder name(String name) { spec.name = name; return this; }

        public Builder displayName(String displayName) { spec.displayName = displayName; return this; }

        public Builder face(String face) { spec.face = face; return this; }

        public Builder faceUrl(String faceUrl) { spec.faceUrl = faceUrl; return this; }

        public Builder faceUrlSmall(String faceUrlSmall) { spec.faceUrlSmall = faceUrlSmall; return this; }

        public Builder textTracking(int textTracking) { spec.textTracking = textTracking; return this; }

        public Builder sort(int sort) { spec.sort = sort; return this; }

        public Builder textScale(float textScale) { spec.textScale = textScale; return this; }

        public Builder textTopOffset(float textTopOffset) { spec.textTopOffset = textTopOffset; return this; }

        public Builder editFontSize(int editFontSize) { spec.editFontSize = editFontSize; return this; }

        public Builder textSpacing(float textSpacing) { spec.textSpacing = textSpacing; return this; }

        public Builder lineSpacing(float lineSpacing) { spec.lineSpacing = lineSpacing; return this; }

        public Builder textPaddingScale(float textPaddingScale) { spec.textPaddingScale = textPaddingScale; return this; }

        public Builder charRanges(String charRanges) { spec.charRanges = charRanges; return this; }

        public FontSpec build() {
            return spec;
        }
    }
}
