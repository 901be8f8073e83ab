/*
 * Holds the look of a caption font: family, style, weight, scaling, spacing, line limit, colour
 * ranges, display name and font file, plus whether it is hidden or a system font. Values are
 * gathered on the nested builder and copied in by build through the private constructor; the
 * setters can change them afterwards. getTypeface turns the font file name into an Android
 * typeface through the font manager, adding italic when set.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class TextStyle implements Serializable {
    private String fontFamily;
    private String fontStyle;
    private String fontWeight;

    /**
     * Bold is stored and returned, but getTypeface does not apply it; only italic changes the
     * typeface it returns.
     */
    private boolean bold;
    private String fontAssetName;
    private int maxLines;
    private boolean italic;

    private float scaleX = 1;

    private float scaleY = 1;

    /**
     * The field starts at 0, but every style is made through the builder, whose default is 1, so
     * an unset line spacing ends up as 1.
     */
    private float lineSpacing;
    private float letterSpacing = 0;
    /**
     * Each entry maps "start" and "end" to positions. A built style keeps the builder's own list,
     * so a later withColorRangesJson on that builder clears and refills the ranges of styles
     * already built.
     */
    private ArrayList<HashMap<String, Integer>> colorRanges = new ArrayList<>();
    private String displayName;
    private boolean hidden;
    private boolean systemFont;
    private float textTopOffset;

    private TextStyle(TextStyleBuilder builder) {
        setFontFamily(builder.fontFamily);
        setFontStyle(builder.fontStyle);
        setFontWeight(builder.fontWeight);
        setBold(builder.bold);
        setFontAssetName(builder.fontAssetName);
        setMaxLines(builder.maxLines);
        setItalic(builder.italic);
        setScaleX(builder.scaleX);
        setScaleY(builder.scaleY);
        setLetterSpacing(builder.letterSpacing);
        setColorRanges(builder.colorRanges);
        setLineSpacing(builder.lineSpacing);
        this.displayName = builder.displayName;
        this.hidden = builder.hidden;
        this.systemFont = builder.systemFont;
        this.textTopOffset = builder.textTopOffset;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The font's name in the book (a caption's face): its style name. */
    public String getExportName() {
        // Export name and font style are one field: withExportName and withFontStyle both write
        // it, so whichever is called last wins, and getFontStyle returns the same value.
        return fontStyle;
    }

    /**
     * Hidden fonts can still be found by name but are not offered in the font list.
     */
    public boolean isHidden() {
        return hidden;
    }

    public boolean isSystemFont() {
        return systemFont;
    }

    /**
     * The font file: an asset path, or an http(s) URL of a font to download.
     */
    public String getUrl() {
        // Same field as getFontAssetName; withUrl and withFontAssetName overwrite each other in
        // the same way.
        return getFontAssetName();
    }

    public float getTextTopOffset() {
        return textTopOffset;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public String getFontAssetName() {
        return fontAssetName;
    }

    public void setFontAssetName(String fontAssetName) {
        this.fontAssetName = fontAssetName;
    }


    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public Typeface getTypeface() {
        // Italic applies the italic style to the typeface loaded from fontAssetName.
        if (this.italic) {
            // Typeface.create derives the italic variant from the loaded face; the style keeps no
            // typeface, so each call asks the font manager again.
            return Typeface.create(FontManager.getInstance().loadTypeface(getFontAssetName()), Typeface.ITALIC);
        }
        return FontManager.getInstance().loadTypeface(getFontAssetName());
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public ArrayList<HashMap<String, Integer>> getColorRanges() {
        // Returns the list itself, so changes made by the caller show up in this style.
        return colorRanges;
    }

    public void setColorRanges(ArrayList<HashMap<String, Integer>> colorRanges) {
        this.colorRanges = colorRanges;
    }

    /**
     * Each with method sets one field and returns the builder for chaining; nothing is checked,
     * and build can be called more than once, each call making a new style.
     */
    public static final class TextStyleBuilder {
        private String fontFamily;
        private String fontStyle;
        private String fontWeight;
        private boolean bold;
        private String fontAssetName;
        private int maxLines;
        private boolean italic;
        private float scaleX = 1;
        private float scaleY = 1;
        private float lineSpacing = 1;
        private float letterSpacing = 0;
        private ArrayList<HashMap<String, Integer>> colorRanges = new ArrayList<>();
        private String displayName;
        private boolean hidden;
        private boolean systemFont;
        private float textTopOffset;


        public TextStyleBuilder() {
        }

        public TextStyleBuilder withDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public TextStyleBuilder withExportName(String exportName) {
            this.fontStyle = exportName;
            return this;
        }

        public TextStyleBuilder withHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public TextStyleBuilder withSystemFont(boolean systemFont) {
            this.systemFont = systemFont;
            return this;
        }

        /**
         * The font file's asset path or URL, kept as the font asset name.
         */
        public TextStyleBuilder withUrl(String url) {
            this.fontAssetName = url;
            return this;
        }

        public TextStyleBuilder withTextTopOffset(float textTopOffset) {
            this.textTopOffset = textTopOffset;
            return this;
        }


        public TextStyleBuilder withFontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
            return this;
        }

        public TextStyleBuilder withFontStyle(String fontStyle) {
            this.fontStyle = fontStyle;
            return this;
        }

        public TextStyleBuilder withFontWeight(String fontWeight) {
            this.fontWeight = fontWeight;
            return this;
        }

        public TextStyleBuilder withBold(boolean bold) {
            this.bold = bold;
            return this;
        }

        public TextStyleBuilder withFontAssetName(String fontAssetName) {
            this.fontAssetName = fontAssetName;
            return this;
        }

        public TextStyleBuilder withMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public TextStyleBuilder withItalic(boolean italic) {
            this.italic = italic;
            return this;
        }

        public TextStyleBuilder withScaleX(float scaleX) {
            this.scaleX = scaleX;
            return this;
        }

        public TextStyleBuilder withScaleY(float scaleY) {
            this.scaleY = scaleY;
            return this;
        }

        public TextStyleBuilder withLineSpacing(float lineSpacing) {
            this.lineSpacing = lineSpacing;
            return this;
        }

        public TextStyleBuilder withLetterSpacing(float letterSpacing) {
            this.letterSpacing = letterSpacing;
            return this;
        }

        /**
         * Expects an array of [start, end] pairs. For example "[[3,7],[0,5],[2]]" keeps start 3 and
         * end 7 and start 0 and end 5: a wrong length or a non-numeric value drops the pair.
         * Invalid JSON throws before clear, so earlier ranges stay.
         */
        public TextStyleBuilder withColorRangesJson(String colorRangesJson) {
            try {
                JSONArray jsonArray = new JSONArray(colorRangesJson);
                // A valid but empty array such as "[]" still clears all earlier ranges.
                colorRanges.clear();
                for(int i=0;i<jsonArray.length();i++) {
                    JSONArray item = jsonArray.optJSONArray(i);
                    if (item != null && item.length() == 2) {
                        // -1 marks a missing or non-numeric value, so a real -1 is dropped as
                        // well: "[-1,4]" adds nothing, while "[4,2]" is kept even though its start
                        // is past its end.
                        int start = item.optInt(0, -1);
                        int end = item.optInt(1, -1);
                        if (start != -1 && end != -1) {
                            HashMap<String, Integer> range = new HashMap<>();
                            range.put("start", start);
                            range.put("end", end);
                            colorRanges.add(range);
                        }
                    }
                }
            } catch (JSONException e) {
                // The error is only printed, and the builder is returned either way, so a chain of
                // calls goes on.
                e.printStackTrace();
            }

            return this;
        }

        public TextStyle build() {
            return new TextStyle(this);
        }
    }
}
