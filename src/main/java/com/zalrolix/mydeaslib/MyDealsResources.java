/*
 * Re-exposes two of the app's color ids under a nested class named color, so calls read like
 * R.color.
 */
package com.zalrolix.mydeaslib;

import com.zalrolix.wrendafr.R;

/** The deals library's resources, which live in the app's resource package. */
public final class MyDealsResources {
    private MyDealsResources() {
    }

    public static final class color {
        public static final int circle_selected = R.color.circle_selected;
        public static final int circle_border = R.color.circle_border;
    }
}
