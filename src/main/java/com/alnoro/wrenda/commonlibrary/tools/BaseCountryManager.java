/*
 * Holds the app's current country and locale, chosen from a fixed list of supported countries.
 * initialize fills that list from a CountrySet and picks a default from the device locale.
 * loadCountry then replaces the default with whatever the subclass has stored, and onInit runs
 * last. Every change goes through setCountry(Country, Locale), which saves through the subclass,
 * hands the country to AppContext through publish and reports it through updateFirebaseCountry.
 * update, addActivity and applyToContext then push currentLocale into the default locale and a
 * context's resources, and they do nothing until a locale is set.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the country and language the app runs in. The app's subclass stores the choice
 * ({@link #getCurrentCountry}, {@link #saveCountryAndLanguage}) and resets its per-country state
 * ({@link #clearSessionData}); this class knows the supported countries, applies the locale to
 * contexts and tells the library (AppContext) the current country.
 */
public abstract class BaseCountryManager {

    /** Sent (as a local broadcast, by the subclass) after the country changed. */
    public static final String ACTION_COUNTRY_CHANGED = "com.alnoro.wrenda.commonlibrary.ACTION_COUNTRY_CHANGED";

    /** The countries the family of apps is sold in, with their languages (the default first). */
    public enum Country implements LocaleHelper.CountryInfo {
        /**
         * Each constant lists its default locale first; getLocale and localeFor rely on that order
         * and on every constant giving at least one locale.
         */
        COUNTRY_US("US", Locale.US),
        COUNTRY_UK("GB", Locale.UK),
        COUNTRY_IE("IE", new Locale("en", "IE")),
        COUNTRY_FR("FR", Locale.FRANCE),
        COUNTRY_IT("IT", Locale.ITALY),
        COUNTRY_NL("NL", new Locale("nl", "NL")),
        /**
         * Belgium is the only entry with two languages, so only here can localeFor choose between
         * Dutch and French; every other country always returns its single locale.
         */
        COUNTRY_BE("BE", new Locale("nl", "BE"), new Locale("fr", "BE")),
        COUNTRY_PL("PL", new Locale("pl", "PL")),
        COUNTRY_AT("AT", new Locale("de", "AT"));

        private final String code;
        private final List<Locale> locales;

        Country(String code, Locale... locales) {
            this.code = code;
            // Wrapped as unmodifiable so callers of getLocales cannot change the list this
            // constant shares with every caller.
            this.locales = Collections.unmodifiableList(Arrays.asList(locales));
        }

        public String getCode() {
            return code;
        }

        @Override
        public String getCountryCode() {
            return code;
        }

        /** The default locale of the country. */
        public Locale getLocale() {
            return locales.get(0);
        }

        @Override
        public List<Locale> getLocales() {
            return locales;
        }

        /** The country's locale in the language of the given locale, else its default locale. */
        public Locale localeFor(Locale preferred) {
            if (preferred != null) {
                for (Locale locale : locales) {
                    // Matching is on language only and ignores the country of preferred: for
                    // COUNTRY_BE a preferred Locale("fr", "CA") gives fr_BE, while Locale("de")
                    // finds no match and falls through to nl_BE.
                    if (locale.getLanguage().equalsIgnoreCase(preferred.getLanguage())) {
                        return locale;
                    }
                }
            }
            return getLocale();
        }

        /** The country of a code; "UK" is taken as "GB". Null for an unknown code. */
        public static Country fromCode(String code) {
            if (code == null) {
                return null;
            }
            // COUNTRY_UK stores the code "GB", so "UK" is mapped first; matching ignores case, so
            // "uk", "gb" and "GB" all return COUNTRY_UK.
            String c = "UK".equalsIgnoreCase(code) ? "GB" : code;
            for (Country country : values()) {
                if (country.code.equalsIgnoreCase(c)) {
                    return country;
                }
            }
            // A null or empty code has no match, and callers such as loadCountry treat that the
            // same as an unknown code.
            return null;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /** The sets of countries an app supports. */
    public enum CountrySet {
        /** The countries the settings' country list names; the US in English only. */
        US_WITHOUT_SPANISH(Country.COUNTRY_US, Country.COUNTRY_UK, Country.COUNTRY_FR, Country.COUNTRY_NL,
                Country.COUNTRY_BE, Country.COUNTRY_PL, Country.COUNTRY_AT);

        private final List<Country> countries;

        CountrySet(Country... countries) {
            this.countries = Collections.unmodifiableList(Arrays.asList(countries));
        }

        public List<Country> getCountries() {
            return countries;
        }
    }

    /** The build flavour the app was made for (e.g. "fr_flaNormal"). */
    public static class Market {
        private final String flavour;

        public Market(String flavour) {
            this.flavour = flavour;
        }

        public String getFlavour() {
            return flavour;
        }
    }

    protected Context context;
    protected Market market;
    /**
     * Filled only by initialize; the same list object is handed out by getSupportedCountries and
     * getCountryList.
     */
    protected final List<Country> supportedCountries = new ArrayList<>();
    /** The device's locale when the manager was set up. */
    protected Locale defaultLocale = Locale.getDefault();
    /**
     * Both stay null until initialize runs; publish skips its work while currentCountry is null,
     * and applyToContext skips while currentLocale is null.
     */
    protected Country currentCountry;
    protected Locale currentLocale;

    /** Registers the supported countries and loads the stored choice. */
    protected void initialize(Context context, String flavour, CountrySet countrySet) {
        // Only the application context is kept, so an Activity passed in is not held by this
        // manager.
        this.context = context != null ? context.getApplicationContext() : null;
        this.market = new Market(flavour);
        // Read again at setup rather than only at field creation. If initialize runs after
        // applyToContext has already called Locale.setDefault, this holds the app's locale instead
        // of the device's.
        this.defaultLocale = Locale.getDefault();
        supportedCountries.clear();
        supportedCountries.addAll(countrySet.getCountries());
        // The default is set before loadCountry, so both fields are non-null afterwards even when
        // nothing is stored. For example, an fr_FR device with US_WITHOUT_SPANISH starts as
        // COUNTRY_FR with fr_FR.
        currentCountry = getDefaultCountry();
        currentLocale = currentCountry.localeFor(defaultLocale);
        loadCountry();
        // onInit runs only after the stored choice has been loaded and published.
        onInit();
    }

    // ---- what the app's subclass provides ---------------------------------------------------

    /** The stored country code, "" while none is stored. */
    public abstract String getCurrentCountry();

    /** The stored language code, "" while none is stored. */
    public abstract String getCurrentLanguage();

    public abstract void saveCountryAndLanguage(String country, String language);

    public abstract void updateFirebaseCountry(String country);

    public abstract void clearSessionData(boolean runOnUiThread, boolean logoutWasInitiatedByUser, boolean isRefresh);

    public abstract void onInit();

    /** Asks where the user is when no country is stored; here: the default country. */
    public void fetchRegionFromServer() {
        // Acts only while nothing is stored. applyDefaultCountry then calls setCountry, which
        // saves the default and, because it is the first country, also calls restartServices.
        if (TextUtils.isEmpty(getCurrentCountry())) {
            applyDefaultCountry();
        }
    }

    // ---- the countries ----------------------------------------------------------------------

    public List<Country> getSupportedCountries() {
        return supportedCountries;
    }

    public List<Country> getCountryList() {
        return supportedCountries;
    }

    /** The supported country of the device's locale, else the first supported one. */
    public Country getDefaultCountry() {
        for (Country country : supportedCountries) {
            // Compares only the country part of the device locale: en_GB finds COUNTRY_UK because
            // its code is "GB".
            if (country.getCode().equalsIgnoreCase(defaultLocale.getCountry())) {
                return country;
            }
        }
        // Never returns null. A de_DE device with US_WITHOUT_SPANISH gets COUNTRY_US, because
        // Germany is not in the set and the US comes first.
        return supportedCountries.isEmpty() ? Country.COUNTRY_US : supportedCountries.get(0);
    }

    public Country getCountry() {
        return currentCountry;
    }

    public Market getMarket() {
        return market;
    }

    public String getSavedCountryCode() {
        return getCurrentCountry();
    }

    /** The language of the current locale ("en", "fr", ...). */
    public String getLanguage() {
        // Returns an empty string rather than null before any locale is set.
        return currentLocale != null ? currentLocale.getLanguage() : "";
    }

    public String getLanguageCode() {
        return getLanguage();
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    // ---- changing the country ---------------------------------------------------------------

    public void setCountry(Country country, Locale locale) {
        if (country == null) {
            return;
        }
        // Must be read before saveCountryAndLanguage, because after the save the stored country is
        // no longer empty.
        boolean first = TextUtils.isEmpty(getCurrentCountry());
        currentCountry = country;
        // A null locale falls back to the country's default, so currentLocale is non-null from
        // here on.
        currentLocale = locale != null ? locale : country.getLocale();
        saveCountryAndLanguage(country.getCode(), currentLocale.getLanguage());
        // AppContext receives the new country before updateFirebaseCountry and restartServices
        // run.
        publish();
        updateFirebaseCountry(country.getCode());
        // The first country (a first start's region answer): what the app asked for without one
        // was dropped, so its services start again for this country.
        if (first) {
            restartServices();
        }
    }

    /** Restarts the app's services for the current country; the app's subclass does the work. */
    public void restartServices() {
    }

    /** Sets the country by code ("US", "GB"/"UK", ...) and language ("en", ...). */
    public void setCountry(String countryCode, String languageCode) {
        Country country = Country.fromCode(countryCode);
        // An unknown or null code is not ignored: it switches to the default country, so
        // setCountry("DE", "de") picks getDefaultCountry().
        if (country == null) {
            country = getDefaultCountry();
        }
        // A null language leaves the locale null, so the country's default is used. A language the
        // country lacks also ends at the default through localeFor: ("BE", "en") gives nl_BE.
        Locale locale = languageCode == null ? null : country.localeFor(new Locale(languageCode));
        setCountry(country, locale);
    }

    /** Switches to the chosen country and language and resets the per-country state. */
    public void changeCountry(LocaleHelper.CountryInfo countryInfo, Locale locale) {
        // Any CountryInfo that is not this enum is matched by its code. An unknown code gives
        // null, setCountry then returns without changing anything, and clearSessionData below
        // still runs.
        Country country = countryInfo instanceof Country ? (Country) countryInfo : Country.fromCode(countryInfo.getCountryCode());
        setCountry(country, locale);
        // The session reset runs only after the new country has been saved and published.
        clearSessionData(true, false, false);
    }

    public void applyDefaultCountry() {
        Country country = getDefaultCountry();
        // Keeps the device language inside the default country: an fr_BE device gets COUNTRY_BE
        // with fr_BE.
        setCountry(country, country.localeFor(defaultLocale));
    }

    public void requestRegion() {
        fetchRegionFromServer();
    }

    /** Reads the stored country and language, if any. */
    public void loadCountry() {
        // When nothing usable is stored, fromCode gives null and the defaults set by initialize
        // stay.
        Country stored = Country.fromCode(getCurrentCountry());
        if (stored != null) {
            currentCountry = stored;
            String language = getCurrentLanguage();
            // A stored language the country does not offer falls back to its default locale
            // through localeFor.
            currentLocale = TextUtils.isEmpty(language) ? stored.getLocale() : stored.localeFor(new Locale(language));
        }
        // Publishes even when nothing was stored, so AppContext holds the current values after
        // every load.
        publish();
    }

    /** Makes sure the stored country is loaded and its locale is the app's locale. */
    public void prepare() {
        // The load comes first so that update applies the stored locale, not the one already in
        // memory.
        loadCountry();
        update();
    }

    /** Applies the current locale to the app. */
    public void update() {
        // With a context, the locale goes to the application's resources as well as the default
        // locale; without one, only the default locale changes.
        if (context != null) {
            applyToContext(context);
        } else if (currentLocale != null) {
            Locale.setDefault(currentLocale);
        }
    }

    public void addActivity(Activity activity) {
        applyToContext(activity);
    }

    /** Sets the current locale as the default locale and as the locale of the context's resources. */
    @SuppressWarnings("deprecation")
    public void applyToContext(Context target) {
        if (currentLocale == null || target == null) {
            return;
        }
        // The default locale is set even when the resources already carry this locale, so it
        // always follows the app's choice.
        Locale.setDefault(currentLocale);
        Resources resources = target.getResources();
        // A copy of the configuration is changed, and resources are updated only when the first
        // locale differs, which avoids repeated configuration updates.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (!currentLocale.equals(configuration.getLocales().get(0))) {
            configuration.setLocale(currentLocale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    private void publish() {
        if (currentCountry != null) {
            // Builds the model Country class, which is separate from this enum, from the code and
            // the current locale.
            AppContext.setCountry(new com.alnoro.wrenda.commonlibrary.model.Country(currentCountry.getCode(), currentLocale));
        }
    }
}
