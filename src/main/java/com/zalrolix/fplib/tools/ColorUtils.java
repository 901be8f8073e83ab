/*
 * Static helpers: colour ints from resources through the shared app context, from hex strings with
 * black as the fallback, and a one-line exception location for logs.
 */
package com.zalrolix.fplib.tools;

import android.graphics.Color;

import com.zalrolix.fplib.AppContext;

/**
 * Colours from resources and hex strings, and where an exception was thrown, for logs.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int getColor(int colorRes) {
        // A null theme reads the colour without resolving theme attributes.
        return AppContext.getInstance().getContext().getResources().getColor(colorRes, null);
    }

    /** "#RRGGBB", "RRGGBB" or with alpha ("#AARRGGBB"); black when it can't be read. */
    public static int colorWithHexString(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return Color.BLACK;
        }
        String value = hex.trim();
        try {
            // Adds the '#' when missing, so "ff0000" gives red; a value such as "red" becomes
            // "#red", fails to parse and gives black.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    /** The exception and the class, method and line it was thrown at. */
    public static String getExceptionLocationInfo(Throwable e) {
        if (e == null) {
            return "";
        }
        StackTraceElement[] trace = e.getStackTrace();
        if (trace == null || trace.length == 0) {
            return e.toString();
        }
        StackTraceElement at = trace[0];
        // Only the top stack frame is used, e.g. "java.lang.IllegalStateException: x at
        // a.B.run:42".
        return e + " at " + at.getClassName() + "." + at.getMethodName() + ":" + at.getLineNumber();
    }
}
