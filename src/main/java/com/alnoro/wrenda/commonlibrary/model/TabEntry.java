/*
 * Holds one sign-in pager page plus static phone checks. Both checks parse through one helper that
 * normalizes the country code into a region libphonenumber accepts. That helper turns blank input
 * or a parse error into null, and the checks then return false.
 */
package com.alnoro.wrenda.commonlibrary.model;

import android.os.Bundle;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * One page of the sign-in tab pager (fragment class, arguments, title), with the phone-number
 * checks the sign-in form uses.
 */
public class TabEntry {

    public final Class<?> fragmentClass;
    public final Bundle args;
    public final Bundle arguments;
    public final String title;

    public TabEntry(Class<?> fragmentClass, Bundle args, String title) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        // args and arguments hold the same Bundle, so a change made through one shows through the
        // other.
        this.arguments = args;
        this.title = title;
    }

    /** Whether the input has the length and form of a phone number of the country (e.g. "US"). */
    public static boolean isPossiblePhoneNumber(String input, String countryCode) {
        Phonenumber.PhoneNumber number = parse(input, countryCode);
        return number != null && PhoneNumberUtil.getInstance().isPossibleNumber(number);
    }

    /** Whether the input is a valid phone number of the country (e.g. "US"). */
    public static boolean isValidPhoneNumber(String input, String countryCode) {
        Phonenumber.PhoneNumber number = parse(input, countryCode);
        return number != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    private static Phonenumber.PhoneNumber parse(String input, String countryCode) {
        // Blank or whitespace-only input is rejected before libphonenumber is called.
        if (input == null || input.trim().isEmpty()) {
            return null;
        }
        // Locale.US keeps the uppercasing the same whatever the device locale. "uk" becomes "UK"
        // and then "GB", the region code libphonenumber knows. A null code gives an empty region,
        // and then only numbers written with a leading + and country calling code parse.
        String region = countryCode == null ? "" : countryCode.toUpperCase(java.util.Locale.US);
        if ("UK".equals(region)) {
            region = "GB";
        }
        try {
            return PhoneNumberUtil.getInstance().parse(input, region);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
