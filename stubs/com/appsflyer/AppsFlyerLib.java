// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the events it is given in memory; an
// install on this machine is organic, so a conversion listener hears "Organic" on the main looper.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sdkstubs.MainThread;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final String appsFlyerUid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
    private final List<String> eventNames = new ArrayList<>();
    private final List<Map<String, Object>> eventValues = new ArrayList<>();
    private boolean anonymized;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void registerConversionListener(Context context, final AppsFlyerConversionListener listener) {
        if (listener == null) {
            return;
        }
        // Every registration hears an organic first-launch result, unlike AppsFlyer, whose
        // conversion data comes from its servers and marks is_first_launch true only on the app's
        // first launch.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                data.put("af_status", "Organic");
                data.put("is_first_launch", true);
                listener.onConversionDataSuccess(data);
            }
        });
    }

    public String getAppsFlyerUID(Context context) {
        return appsFlyerUid;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Anonymized, the event is dropped here, unlike AppsFlyer, which still reports it without
        // the user's identifiers.
        if (!anonymized) {
            eventNames.add(eventName);
            this.eventValues.add(eventValues == null ? new HashMap<String, Object>() : new HashMap<>(eventValues));
        }
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized void anonymizeUser(boolean shouldAnonymize) {
        anonymized = shouldAnonymize;
    }

    public synchronized boolean isAnonymized() {
        return anonymized;
    }

    public synchronized List<String> getLoggedEventNames() {
        return new ArrayList<>(eventNames);
    }

    public synchronized List<Map<String, Object>> getLoggedEventValues() {
        return new ArrayList<>(eventValues);
    }
}
