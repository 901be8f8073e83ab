/*
 * Reads a string resource by id through the app-wide context that AppContext holds.
 */
package com.zalrolix.fplib;

/**
 * Texts of the picker's resources, read in the app's current language.
 */
public class AppResources {
    protected AppResources() {
    }

    public static String getString(int resId) {
        return AppContext.getInstance().getContext().getString(resId);
    }
}
