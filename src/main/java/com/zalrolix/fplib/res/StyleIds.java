/*
 * Re-exports theme ids; defaultTheme and select_photo_theme hold the same style, while fgTheme is
 * a separate one.
 */
package com.zalrolix.fplib.res;

import com.zalrolix.fplib.R;

/**
 * Themes of the picker.
 */
public class StyleIds {
    public static final int select_photo_theme = R.style.select_photo_theme;
    public static final int fgTheme = R.style.picker_fg_theme;
    public static final int defaultTheme = R.style.select_photo_theme;

    protected StyleIds() {
    }
}
