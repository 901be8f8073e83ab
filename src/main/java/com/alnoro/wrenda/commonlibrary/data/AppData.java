/*
 * Static pass-throughs for the network client. Each getter returns what the AppContext getter of
 * the same name returns, except getCountry, which reads getCountryInfo. Nothing is cached here, so
 * every call shows AppContext's state at that moment.
 */
package com.alnoro.wrenda.commonlibrary.data;

import com.alnoro.wrenda.commonlibrary.base.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.Country;

/**
 * The app's state as the network client reads it; see {@link AppContext}. Unlike
 * AppContext.getCountry() (the code), {@link #getCountry()} gives the country with its locale.
 */
public class AppData {

    /**
     * Returns the same Country object that CountryUtils tests, so country checks made through
     * either class agree.
     */
    public static Country getCountry() {
        return AppContext.getCountryInfo();
    }

    public static BaseApplication getApplication() {
        return AppContext.getApplication();
    }

    public static String getServerUrl() {
        return AppContext.getServerUrl();
    }

    public static String getHolidayCardServerUrl() {
        return AppContext.getHolidayCardServerUrl();
    }

    public static String getDebugMenuBranchUrl() {
        return AppContext.getDebugMenuBranchUrl();
    }

    public static String getThisActivityName() {
        return AppContext.getThisActivityName();
    }

    public static String getClientId() {
        return AppContext.getClientId();
    }

    public static String getInstallId() {
        return AppContext.getInstallId();
    }

    public static String getAppFullVersion() {
        return AppContext.getAppFullVersion();
    }

    public static String getSessionKey() {
        return AppContext.getSessionKey();
    }

    public static String getUserAgent() {
        return AppContext.getUserAgent();
    }

    public static String getSignKey() {
        return AppContext.getSignKey();
    }
}
