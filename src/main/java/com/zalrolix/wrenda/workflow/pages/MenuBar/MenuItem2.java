package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.info.DeveloperPreference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the background menu (a colour, a pattern or a theme), as the server's background
 * info describes it. Two entries are equal when they have the same type and name.
 */
public abstract class MenuItem2 implements BackgroundOption {

    public enum BackgroundType {
        COLOR,
        PATTERN,
        THEME
    }

    /** The name the entry is saved and looked up under: "#rrggbb", a pattern name or "theme_...". */
    protected String colorName = "";
    protected int[] captionColors = null;
    protected String rasterColor = null;
    /** The value a single cover saves in place of this entry ("default_pattern"), if the entry names one. */
    protected String defaultPattern = null;

    protected MenuItem2(String colorName) {
        this.colorName = colorName == null ? "" : colorName;
    }

    /** Reads "name", "caption_colors" (hex strings) and "raster_color" of a server entry. */
    protected MenuItem2(JSONObject json, String defaultName) {
        this(json != null ? json.optString("name", defaultName) : defaultName);
        if (json != null) {
            JSONArray colors = json.optJSONArray("caption_colors");
            if (colors != null) {
                captionColors = new int[colors.length()];
                for (int i = 0; i < colors.length(); i++) {
                    captionColors[i] = DisplayUtils.colorWithHexString(colors.optString(i));
                }
            }
            rasterColor = json.optString("raster_color", null);
            defaultPattern = json.optString("default_pattern", null);
        }
    }

    /**
     * The entry a saved value names: "#rrggbb" a colour, "theme_..." a theme, any other name a
     * pattern of the server's background info; null for an empty or unknown name.
     */
    public static MenuItem2 parseString(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        if (value.startsWith("#")) {
            ColorBackgroundOption color = DeveloperPreference.getColorByName(value);
            return color != null ? color : new ColorBackgroundOption(value);
        }
        if (value.startsWith("theme_")) {
            return DeveloperPreference.getThemeByName(value);
        }
        return DeveloperPreference.getPatternByName(value);
    }

    public abstract BackgroundType getType();

    @Override
    public BackgroundType getBackgroundType() {
        return getType();
    }

    public String getColorName() {
        return colorName;
    }

    @Override
    public String getName() {
        return colorName;
    }

    /** The value stored in a saved book ("bkgnd_color", "png_color"). */
    public String getSaveValue() {
        return colorName;
    }

    public String getDefaultPattern() {
        return TextUtils.isEmpty(defaultPattern) ? colorName : defaultPattern;
    }

    public int[] getCaptionColors() {
        return captionColors;
    }

    public String getRasterColor() {
        return rasterColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuItem2)) return false;
        MenuItem2 other = (MenuItem2) o;
        return getType() == other.getType() && TextUtils.equals(colorName.toLowerCase(), other.colorName.toLowerCase());
    }

    @Override
    public int hashCode() {
        return getType().hashCode() * 31 + colorName.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return getType() + ":" + colorName;
    }
}
