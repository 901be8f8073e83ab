package com.zalrolix.fplib;

/**
 * Whether the user is signed in to the shop, as the app's account manager reports it to the
 * picker (the shop's own albums need a signed-in user).
 */
public final class AccountManager {
    private static volatile boolean hasLogin;

    private AccountManager() {
    }

    public static void setHasLogin(boolean loggedIn) {
        hasLogin = loggedIn;
    }

    public static boolean hasLogin() {
        return hasLogin;
    }
}
