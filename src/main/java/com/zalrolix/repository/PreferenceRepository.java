/*
 * Keeps the server's preference object in memory and mirrors it as a JSON string in a
 * SecurePreferences store, so it survives restarts. Reads load the stored copy when first needed;
 * resolveUrl and getNameForHCPCU each read one key from it, with fallbacks.
 */
package com.zalrolix.repository;

import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.zalrolix.wrenda.secure.SecurePreferences;
import com.zalrolix.wrendafr.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server preferences of the last "preferences" answer, kept between launches.
 */
public class PreferenceRepository {
    private static final String KEY_PREFERENCES = "server_preferences_json";
    /** The store AppPreferences keeps the app's preferences in. */
    private static final String STORE_NAME = "purlerain_perferences";
    /** Preference: the scheme and host the in-app web pages are served from. */
    private static final String KEY_WEB_HOST = "in_app_web_host";
    /** Preference: the name of the holiday card offer in the drawer. */
    private static final String KEY_HC_PCU_NAME = "hc_pcu_name";

    private static PreferenceRepository instance;
    /**
     * Created together with the shared instance, so AppContext.getApplication() must be ready
     * before getInstance() is first called.
     */
    private final SecurePreferences store = new SecurePreferences(AppContext.getApplication(), STORE_NAME);
    private JSONObject preferences;

    public static synchronized PreferenceRepository getInstance() {
        if (instance == null) {
            instance = new PreferenceRepository();
        }
        return instance;
    }

    public synchronized void savePreferences(JSONObject preferences) {
        // A null object is ignored, so it clears neither the cache nor the stored copy.
        if (preferences == null) {
            return;
        }
        this.preferences = preferences;
        store.putString(KEY_PREFERENCES, preferences.toString());
    }

    private synchronized JSONObject getPreferences() {
        // Loaded from the store only while nothing is cached; an empty or missing stored string
        // leaves the result null.
        if (preferences == null) {
            String stored = store.getString(KEY_PREFERENCES, "");
            if (!TextUtils.isEmpty(stored)) {
                try {
                    preferences = new JSONObject(stored);
                } catch (JSONException e) {
                    // Unreadable stored JSON counts as no preferences, and the next call tries the
                    // store again.
                    preferences = null;
                }
            }
        }
        return preferences;
    }

    /** The URL on the web host the preferences name, or the URL as it is when they name none. */
    public String resolveUrl(String url) {
        JSONObject prefs = getPreferences();
        String host = prefs != null ? prefs.optString(KEY_WEB_HOST, "") : "";
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(host)) {
            return url;
        }
        Uri original = Uri.parse(url);
        Uri base = Uri.parse(host);
        // A host without scheme or authority, such as a bare hostname, leaves the URL as it is.
        if (base.getScheme() == null || base.getEncodedAuthority() == null) {
            return url;
        }
        return original.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority()).build().toString();
    }

    public static String getNameForHCPCU() {
        JSONObject prefs = getInstance().getPreferences();
        String name = prefs != null ? prefs.optString(KEY_HC_PCU_NAME, "") : "";
        // A missing or empty name falls back to the core_holiday_cards string.
        return TextUtils.isEmpty(name) ? AppContext.getApplication().getString(R.string.core_holiday_cards) : name;
    }
}
