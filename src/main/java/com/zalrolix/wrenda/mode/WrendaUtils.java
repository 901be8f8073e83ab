/*
 * Holds book-wide helpers: the default spine width ratio, the page and back-cover menu actions,
 * and a stored key that varies by locale.
 */
package com.zalrolix.wrenda.mode;

import com.zalrolix.wrenda.AppStrings;

public class WrendaUtils {
    /**
     * 1 / 10.5 is about 0.095 for normal books; wide books use the smaller fixed ratio.
     */
    private static float spineRatioNormal = 1 / 10.5f;
    private static float spineRatioWide = 0.07235142f;
    public static float getBookSpineRatioDefault(boolean isWide) {
        return isWide ? spineRatioWide : spineRatioNormal;
    }

    public enum MenuAction {
        MENU_PAGE_ADD,
        MENU_PAGE_REMOVE,
        MENU_PAGE_ENLARGE,
        MENU_PAGE_SHRINK,
        MENU_PAGE_LAYOUT_CHANGE,
        MENU_PAGE_CAPTION_ADD,
        MENU_PAGE_CAPTION_EDIT,
        MENU_PHOTO_ADD,
        MENU_PHOTO_EDIT,

        // Back cover
        MENU_REAR_LOGO_SHOW,
        MENU_REAR_LOGO_HIDE,
        MENU_REAR_PROFILE_SHOW,
        MENU_REAR_PROFILE_HIDE
    }

    public static String getKeyRearCoverBadgeClicked() {
        // US and UK share the bare key, while other locales append their locale string, so each
        // keeps its own value.
        if (AppStrings.isUS() || AppStrings.isUK())
            return "key_rear_cover_badge_clicked";
        else
            return "key_rear_cover_badge_clicked" + AppStrings.getLocaleString();
    }
}
