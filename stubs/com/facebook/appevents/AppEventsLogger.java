// Stand-in for the Facebook SDK's AppEventsLogger: keeps the user data and events it is given in memory.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final Bundle userData = new Bundle();
    private static final List<String> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        synchronized (events) {
            // Only kept in memory; the SDK sends events to its servers.
            events.add(eventName + " " + parameters);
        }
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        logEvent("purchase " + amount + " " + currency.getCurrencyCode(), parameters);
    }

    public static synchronized void setUserData(String email, String firstName, String lastName, String phone,
                                                String dateOfBirth, String gender, String city, String state,
                                                String zip, String country) {
        userData.clear();
        // Kept unhashed as given; the SDK normalises and hashes these values before storing them.
        userData.putString("em", email);
        userData.putString("fn", firstName);
        userData.putString("ln", lastName);
        userData.putString("ph", phone);
        userData.putString("db", dateOfBirth);
        userData.putString("ge", gender);
        userData.putString("ct", city);
        userData.putString("st", state);
        userData.putString("zp", zip);
        userData.putString("country", country);
    }

    public static synchronized Bundle getUserData() {
        return new Bundle(userData);
    }
}
