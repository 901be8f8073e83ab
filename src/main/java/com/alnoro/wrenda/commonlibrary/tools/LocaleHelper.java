/*
 * Declares CountryInfo, which adds a country code to the locale list of
 * LocaleUtils.CountryLocales.
 */
package com.alnoro.wrenda.commonlibrary.tools;

/** Country types of the country settings. */
public class LocaleHelper {

    /** A country the app can be set to: its code ("US", "GB") and its locales. */
    public interface CountryInfo extends LocaleUtils.CountryLocales {
        String getCountryCode();
    }
}
