/*
 * Clears web cookies by delegating to DisplayUtils.deleteAllCookies.
 */
package com.alnoro.wrenda.commonlibrary.tools;

/** Web view cookies. */
public class CookieUtils {

    /** Drops every web cookie, e.g. to end an online album's web sign-in. */
    public static void deleteAllCookies() {
        DisplayUtils.deleteAllCookies();
    }
}
