/*
 * Sends registration and purchase events to Facebook app events, each through a new
 * AppEventsLogger on the application context. A purchase amount is a BigDecimal taken from
 * orderAov or the total. Its currency comes from the country stored in AppContext.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.LoginModel;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

/** Sign-ups and purchases reported to Facebook app events. */
public class RegistrationTracker {

    // The standard event and parameter names of Facebook app events.
    static final String EVENT_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    static final String PARAM_REGISTRATION_METHOD = "fb_registration_method";
    static final String PARAM_ORDER_ID = "fb_order_id";
    static final String PARAM_NUM_ITEMS = "fb_num_items";

    public static void trackRegistration(LoginModel.RegistrationType type) {
        Bundle params = new Bundle();
        params.putString(PARAM_REGISTRATION_METHOD, type.name());
        AppEventsLogger.newLogger(AppContext.getApplication()).logEvent(EVENT_COMPLETED_REGISTRATION, params);
    }

    /** orderAov is the order value the developer settings report instead of the total, if set. */
    public static void trackPurchase(String orderAov, double total, boolean isFirstOrder, String orderNo, int numItems) {
        BigDecimal amount;
        // An orderAov that is not a number, such as "abc", falls back to the total so the event is
        // still sent.
        try {
            amount = orderAov != null && !orderAov.isEmpty() ? new BigDecimal(orderAov) : BigDecimal.valueOf(total);
        } catch (NumberFormatException e) {
            amount = BigDecimal.valueOf(total);
        }
        Bundle params = new Bundle();
        params.putString(PARAM_ORDER_ID, orderNo);
        params.putInt(PARAM_NUM_ITEMS, numItems);
        // Sent as the text "true" or "false", not as a boolean.
        params.putString("first_order", String.valueOf(isFirstOrder));
        AppEventsLogger.newLogger(AppContext.getApplication()).logPurchase(amount, currency(), params);
    }

    /**
     * Gives the currency of the country's locale, e.g. a locale with country GB gives GBP. It
     * gives US dollars when there is no country or locale, or when Currency rejects the locale's
     * country.
     */
    private static Currency currency() {
        com.alnoro.wrenda.commonlibrary.model.Country country = AppContext.getCountryInfo();
        try {
            if (country != null && country.getLocale() != null) {
                return Currency.getInstance(country.getLocale());
            }
        } catch (IllegalArgumentException ignored) {
            // locale without a currency
        }
        return Currency.getInstance(Locale.US);
    }
}
