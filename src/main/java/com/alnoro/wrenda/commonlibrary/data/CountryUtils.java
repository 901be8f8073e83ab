/*
 * Compares the current Country's code with fixed codes, ignoring case. With no country set, every
 * check is false.
 */
package com.alnoro.wrenda.commonlibrary.data;

import com.alnoro.wrenda.commonlibrary.model.Country;

/** Checks of the app's current country. */
public class CountryUtils {

    public static boolean isUS() {
        return is("US");
    }

    public static boolean isUK() {
        // Either code counts, so a country stored as "gb", "GB" or "UK" makes isUK true.
        return is("GB") || is("UK");
    }

    public static boolean isIE() {
        return is("IE");
    }

    public static boolean isFR() {
        return is("FR");
    }

    public static boolean isIT() {
        return is("IT");
    }

    private static boolean is(String code) {
        Country country = AppContext.getCountryInfo();
        return country != null && code.equalsIgnoreCase(country.getCountryCode());
    }
}
