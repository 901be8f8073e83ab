/*
 * Stand-in for the Amplitude Android SDK's client (com.amplitude.api.AmplitudeClient). Nothing
 * leaves the device: events and user properties are kept in memory, so the app and tests can see
 * what would have been sent. Opted out, nothing is recorded.
 */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AmplitudeClient {

    private String apiKey;
    private String userId;
    private String deviceId;
    private boolean optOut;
    private final JSONObject userProperties = new JSONObject();
    private final List<String> eventTypes = new ArrayList<>();
    private final List<JSONObject> eventProperties = new ArrayList<>();

    public synchronized AmplitudeClient initialize(Context context, String apiKey, String userId) {
        this.apiKey = apiKey;
        this.userId = userId;
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return this;
    }

    /**
     * Does nothing here, unlike the Amplitude SDK, which registers activity lifecycle callbacks on
     * the application to track sessions as the app moves between foreground and background.
     */
    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }

    public synchronized void logEvent(String eventType, JSONObject properties) {
        if (optOut || apiKey == null) {
            return;
        }
        eventTypes.add(eventType);
        eventProperties.add(properties != null ? properties : new JSONObject());
    }

    public synchronized AmplitudeClient setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public synchronized AmplitudeClient setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public synchronized AmplitudeClient regenerateDeviceId() {
        deviceId = UUID.randomUUID().toString();
        return this;
    }

    public synchronized AmplitudeClient setOptOut(boolean optOut) {
        this.optOut = optOut;
        return this;
    }

    /**
     * Merges the properties into the map kept here, while the Amplitude SDK sends them to its
     * servers as an identify event.
     */
    public synchronized void setUserProperties(JSONObject properties) {
        if (optOut || properties == null) {
            return;
        }
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                userProperties.put(key, properties.opt(key));
            } catch (JSONException ignored) {
                // keys of a JSONObject are never null
            }
        }
    }

    public synchronized void clearUserProperties() {
        Iterator<String> keys = userProperties.keys();
        List<String> names = new ArrayList<>();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        for (String name : names) {
            userProperties.remove(name);
        }
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public synchronized boolean isOptedOut() {
        return optOut;
    }

    public synchronized JSONObject getUserProperties() {
        return userProperties;
    }

    public synchronized List<String> getLoggedEventTypes() {
        return new ArrayList<>(eventTypes);
    }

    public synchronized List<JSONObject> getLoggedEventProperties() {
        return new ArrayList<>(eventProperties);
    }
}
