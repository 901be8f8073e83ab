/*
 * Declares CountryLocales, the locale-list contract that LocaleHelper.CountryInfo extends with a
 * country code.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.util.List;

/** Locale types of the country settings. */
public class LocaleUtils {

    /** A country with the locales (languages) it can be used in, the default first. */
    public interface CountryLocales {
        List<java.util.Locale> getLocales();
    }
}
