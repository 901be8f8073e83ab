/*
 * Records which push campaign the user came from as a small JSON object in app preferences, so it
 * outlives a restart until reset removes it. trackCampaign writes it, getLoggingInfo reads it back
 * for order logging under the fixed key getLoggingKey gives, and reset clears it. The singleton
 * holds no fields of its own, so every instance would see the same stored state.
 */
package com.zalrolix.wrenda.gcm;

import android.text.TextUtils;

import com.zalrolix.wrenda.tools.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push campaign the user came from, kept until the next order is placed so the order can be
 * credited to it.
 */
public class PushNotificationInfo {
    private static final String KEY_CAMPAIGN = "push_campaign_info";
    private static final String LOGGING_KEY = "push_campaign";
    private static PushNotificationInfo instance;

    /**
     * Synchronized so that two first calls made at once still share one instance.
     */
    public static synchronized PushNotificationInfo getInstance() {
        if (instance == null) {
            instance = new PushNotificationInfo();
        }
        return instance;
    }

    /**
     * Each call overwrites the campaign tracked before, and a null source or type is stored as "".
     */
    public void trackCampaign(String source, String type) {
        JSONObject info = new JSONObject();
        try {
            info.put("src", source == null ? "" : source);
            info.put("type", type == null ? "" : type);
            // The timestamp is in whole seconds, not milliseconds.
            info.put("ts", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppPreferences.instance().putString(KEY_CAMPAIGN, info.toString());
    }

    /** The tracked campaign, or null when none is. */
    public JSONObject getLoggingInfo() {
        // A missing or empty stored value gives null, and so does text that does not parse, so
        // callers only need to check for null.
        String stored = AppPreferences.instance().getString(KEY_CAMPAIGN, null);
        if (TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getLoggingKey() {
        return LOGGING_KEY;
    }

    /**
     * After this, getLoggingInfo returns null until the next trackCampaign.
     */
    public void reset() {
        AppPreferences.instance().remove(KEY_CAMPAIGN);
    }
}
