/*
 * Parses a hex colour string by handing it to DisplayUtils.colorWithHexString, which does all the
 * work.
 */
package com.alnoro.wrenda.commonlibrary.tools.color;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

/** Colour parsing. */
public class ColorUtils {

    /** Parses "#RRGGBB", "#AARRGGBB" or "#RGB"; see {@link DisplayUtils#colorWithHexString}. */
    public static int colorWithHexString(String hex) {
        return DisplayUtils.colorWithHexString(hex);
    }
}
