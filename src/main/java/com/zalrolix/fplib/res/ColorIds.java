/*
 * Re-exports the picker's colour resource ids as constants. Resolve them with a Context or
 * ColorUtils.getColor; the protected constructor admits subclasses only.
 */
package com.zalrolix.fplib.res;

import com.zalrolix.fplib.R;

/**
 * Colours of the picker.
 */
public class ColorIds {
    public static final int dialogButtonText = R.color.picker_dialog_button_text;
    public static final int thumbnailBackground = R.color.picker_thumbnail_background;
    public static final int selected_border = R.color.picker_selected_border;
    public static final int iconTint = R.color.picker_icon_tint;
    public static final int header_background = R.color.picker_header_background;

    protected ColorIds() {
    }
}
