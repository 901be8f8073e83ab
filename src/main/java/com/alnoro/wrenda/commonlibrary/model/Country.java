/*
 * An immutable pair of a country code and its locale; both fields are final and set once.
 */
package com.alnoro.wrenda.commonlibrary.model;

import java.util.Locale;

/** The country the app runs for: its code (e.g. "US", "GB") and the locale chosen for it. */
public class Country {

    private final String countryCode;
    private final Locale locale;

    public Country(String countryCode, Locale locale) {
        this.countryCode = countryCode;
        this.locale = locale;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        // Example: "GB" with an English locale gives "GB_en", and with a null locale "GB_".
        return countryCode + "_" + (locale == null ? "" : locale.getLanguage());
    }
}
