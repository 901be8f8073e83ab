/*
 * Builds display entries for a country's locales and finds which entry matches the app's current
 * language. Entries get ids starting at 1 in locale order, and getCurrentLanguageID returns an id
 * in that same numbering, falling back to 1.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.LocaleUtils;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Language {
    /**
     * Shared static list that each LanguageList call replaces with a new one.
     */
    private static ArrayList<Language> languages;

    private Language(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }
    public int id;
    public String displayName;

    public static List<Language> LanguageList(LocaleUtils.CountryLocales countryByne) {
        languages = new ArrayList<Language>();
        for (int i = 0; i < countryByne.getLocales().size(); i++) {
            // Example: locales fr then nl give ids 1 and 2 with the French and Dutch labels.
            languages.add(new Language(i + 1, getDisplayName(((Locale) countryByne.getLocales().get(i)).getLanguage())));
        }
        return languages;
    }

    /**
     * Any code not listed falls through to the US country label, the same result as us; be and gb
     * map to country labels rather than language ones.
     */
    protected static String getDisplayName(String language) {
        switch (language) {
            case "fr":
                return AppStrings.getString(R.string.TXT_LANGUAGE_FR);
            case "nl":

                return AppStrings.getString(R.string.TXT_LANGUAGE_NL);
            case "be":
                return AppStrings.getString(R.string.TXT_COUNTRY_BE);
            case "gb":

                return AppStrings.getString(R.string.TXT_COUNTRY_UK);
            case "us":
            default:

                return AppStrings.getString(R.string.TXT_COUNTRY_US);
        }
    }

    public static int getCurrentLanguageID(LocaleUtils.CountryLocales countryByne) {
        String currentLanguageCode = CountryManager.sharedManager().getLanguageCode();
        // A null or empty language code selects the first entry.
        if (TextUtils.isEmpty(currentLanguageCode)) {
            return 1;
        }

        for (int i = 0; i < countryByne.getLocales().size(); i++) {
            // The codes are compared case-insensitively, and the 1-based position of the first
            // match is returned; with no match the result is 1.
            if (currentLanguageCode.equalsIgnoreCase(((Locale) countryByne.getLocales().get(i)).getLanguage())) {
                return i + 1;
            }
        }
        return 1;
    }
}
