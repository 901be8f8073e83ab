/*
 * Wraps one private SharedPreferences file as a process-wide singleton made on first use. Every
 * read goes straight to the preferences, and every write is a one-key edit applied in the
 * background.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's persistent settings (switches from the developer settings and stored ids). */
public class ConfigStore {

    private static final String PREFS_NAME = "commonlibrary_config";
    private static ConfigStore instance;

    private final SharedPreferences preferences;

    private ConfigStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot each build an instance. The first call needs
     * AppContext's application, because the preferences file is opened from it.
     */
    public static synchronized ConfigStore instance() {
        if (instance == null) {
            instance = new ConfigStore(AppContext.getApplication());
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk later, so a read right
        // after sees the new value, but the disk copy can lag.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
