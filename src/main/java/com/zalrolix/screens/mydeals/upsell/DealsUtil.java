/*
 * String tags for where the deals flow was entered, with checks that tolerate null. Each check
 * calls equals on the constant, so a null source answers false.
 */
package com.zalrolix.screens.mydeals.upsell;

/** The entry sources of the deals flow and the checks on them. */
public final class DealsUtil {
    /** Opened from the post-order "my deals" offer. */
    public static final String PCU_FROM_DEALS = "mydeals";
    /** Opened from the drawer menu. */
    public static final String PCU_FROM_DRAWER = "drawer";
    /** Opened from a deep link. */
    public static final String PCU_FROM_DEEPLINK = "deeplink";

    private DealsUtil() {
    }

    /**
     * isDeals("mydeals") is true and isDeals(null) is false.
     */
    public static boolean isDeals(String source) {
        return PCU_FROM_DEALS.equals(source);
    }

    public static boolean isFromDrawer(String source) {
        return PCU_FROM_DRAWER.equals(source);
    }

    public static boolean isFromDeeplink(String source) {
        return PCU_FROM_DEEPLINK.equals(source);
    }
}
