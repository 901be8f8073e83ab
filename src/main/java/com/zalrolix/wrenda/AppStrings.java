/*
 * Static helpers that read the current country and language from CountryManager, fall back to its
 * default country, and derive from them the locale, currency, formatted prices and store links.
 * Every call looks the country up again, so a change of country takes effect on the next call,
 * with no cache to clear.
 */
package com.zalrolix.wrenda;

import android.net.Uri;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * The app's texts and the facts of the chosen country: its code, language, locale, currency and
 * price format.
 */
public class AppStrings {
    public static final Locale LOCALE_IE = new Locale("en", "IE");

    private static final String STORE_LINK = "market://details?id=";
    private static final String PACKAGE_FP = "com.zalrolix.wrendaprints";
    private static final String PACKAGE_PT = "com.zalrolix.wrendatiles";
    private static final String PACKAGE_INK = "com.zalrolix.wrendaink";
    private static final String PACKAGE_GIFT = "com.zalrolix.wrendagifts";
    private static final String PACKAGE_FC = "com.zalrolix.wrendacards";

    public static String getString(int resId) {
        return PurpleRainApp.getLastInstance().getResources().getString(resId);
    }

    // ---- country ----

    /** The chosen country's code, upper case ("US", "UK", "DE"...). */
    public static String getCountry() {
        String country = CountryManager.sharedManager().getCurrentCountry();
        if (TextUtils.isEmpty(country)) {
            country = CountryManager.sharedManager().getDefaultCountry().getCode();
        }
        // Falls back to US when no code is known; upper-casing with Locale.US gives the same
        // result whatever the device language.
        return country == null ? "US" : country.toUpperCase(Locale.US);
    }

    /** The ISO 3166 code of the chosen country (the UK is "GB"). */
    public static String getCountryCode() {
        String country = getCountry();
        // Only this conversion differs from getCountry; every other code passes through unchanged.
        return "UK".equals(country) ? "GB" : country;
    }

    private static boolean isCountry(String... codes) {
        String country = getCountry();
        for (String code : codes) {
            if (code.equals(country)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUS() {
        return isCountry("US");
    }

    public static boolean isCA() {
        return isCountry("CA");
    }

    public static boolean isUK() {
        // Both UK and GB count, whichever one the country manager stores.
        return isCountry("UK", "GB");
    }

    public static boolean isIE() {
        return isCountry("IE");
    }

    public static boolean isDE() {
        return isCountry("DE");
    }

    public static boolean isAT() {
        return isCountry("AT");
    }

    public static boolean isBE() {
        return isCountry("BE");
    }

    public static boolean isNL() {
        return isCountry("NL");
    }

    public static boolean isPL() {
        return isCountry("PL");
    }

    public static boolean isFR() {
        return isCountry("FR");
    }

    public static boolean isES() {
        return isCountry("ES");
    }

    public static boolean isIT() {
        return isCountry("IT");
    }

    // ---- language and locale ----

    private static String getLanguage() {
        String language = CountryManager.sharedManager().getCurrentLanguage();
        if (TextUtils.isEmpty(language)) {
            language = CountryManager.sharedManager().getDefaultCountry().getLocale().getLanguage();
        }
        // English is the fallback; the code is lower-cased so the comparisons with fr, pl and nl
        // below match.
        return language == null ? "en" : language.toLowerCase(Locale.US);
    }

    public static boolean isLaunguageFR() {
        return "fr".equals(getLanguage());
    }

    public static boolean isLaunguagePL() {
        return "pl".equals(getLanguage());
    }

    public static boolean isLaunguageNL() {
        return "nl".equals(getLanguage());
    }

    public static Locale getCurrentLocale() {
        // Built from the ISO code, so a country stored as UK gives en_GB here but en_UK from
        // getLocaleString.
        return new Locale(getLanguage(), getCountryCode());
    }

    /** Language and country joined by "_", e.g. "en_US", "fr_BE". */
    public static String getLocaleString() {
        return getLanguage() + "_" + getCountry();
    }

    /** The locale the server is told, e.g. "en_US". */
    public static String LocalIdentifier() {
        return getLanguage() + "_" + getCountryCode();
    }

    // ---- prices ----

    public static String getCurrencyCode() {
        if (isUS()) {
            return "USD";
        }
        if (isCA()) {
            return "CAD";
        }
        if (isUK()) {
            return "GBP";
        }
        if (isPL()) {
            return "PLN";
        }
        // Every country not listed above, e.g. DE, FR or IE, prices in euros.
        return "EUR";
    }

    public static String getRegionPrice(double price) {
        return getRegionPrice(price, false);
    }

    /**
     * The price in the chosen country's currency and format. With evenDollarToInt a whole amount
     * is shown without decimals.
     */
    public static String getRegionPrice(double price, boolean evenDollarToInt) {
        // The locale decides symbol placement and separators while the currency is set from the
        // country, e.g. fr_BE formats euros the Belgian French way.
        NumberFormat format = NumberFormat.getCurrencyInstance(getCurrentLocale());
        format.setCurrency(Currency.getInstance(getCurrencyCode()));
        // Rounding half-up to cents comes first and decides whether the amount is whole: 12.004
        // becomes 12.00 and 12.5 becomes 12.50.
        BigDecimal amount = BigDecimal.valueOf(price).setScale(2, BigDecimal.ROUND_HALF_UP);
        // stripTrailingZeros leaves a scale of 0 or less only for whole amounts, so with
        // evenDollarToInt 12.00 shows as $12 in the US, while 12.50 keeps both decimals.
        if (evenDollarToInt && amount.stripTrailingZeros().scale() <= 0) {
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(0);
        } else {
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
        }
        return format.format(amount);
    }

    public static String getRegionPrice_EvendollarToInt(double price) {
        return getRegionPrice(price, true);
    }

    // ---- links ----

    /** Overlay pages are only shown from the shop's own sites or the local server. */
    public static boolean isOverlayUrlValidDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        // A URL with no host part, such as a relative one, is refused.
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        if (host.equals("localhost") || host.equals("127.0.0.1")) {
            return true;
        }
        return host.endsWith(".example") && (host.startsWith("sampleshop-") || host.startsWith("www.sampleshop-")
                || host.equals("www.photoapp.example") || host.equals("photoapp.example"));
    }

    private static String storeLink(String packageName) {
        // The link names the package and adds the language and ISO country as query values, e.g.
        // hl=fr and gl=BE for French Belgium.
        return STORE_LINK + packageName + "&hl=" + getLanguage() + "&gl=" + getCountryCode();
    }

    public static String getDefaultFPLinkClassifiedByLocale() {
        return storeLink(PACKAGE_FP);
    }

    public static String getDefaultPTLinkClassifiedByLocale() {
        return storeLink(PACKAGE_PT);
    }

    public static String getDefaultINKLinkClassifiedByLocale() {
        return storeLink(PACKAGE_INK);
    }

    public static String getDefaultFGLinkClassifiedByLocale() {
        return storeLink(PACKAGE_GIFT);
    }

    public static String getDefaultFGPCALinkClassifiedByLocale() {
        // The same gift-app link with a referrer value appended.
        return storeLink(PACKAGE_GIFT) + "&referrer=pca";
    }

    public static String getDefaultFCLinkClassifiedByLocale() {
        return storeLink(PACKAGE_FC);
    }
}
