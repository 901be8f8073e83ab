/*
 * Gives the app one shared access point to an encrypted key-value store. The first call to
 * instance() asks the application object for the secure preference helper for a fixed file name,
 * and every getter and setter then passes straight through to that store.
 */
package com.zalrolix.wrenda.tools;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.secure.SecurePreferences;

import java.util.Set;

public class AppPreferences {
    /**
     * Created lazily on the first instance() call, with no synchronisation. The constructor reads
     * the application object, so that object must exist before the first call.
     */
    private static AppPreferences instance;

    private SecurePreferences preferences = null;
    private AppPreferences() {
        preferences = PurpleRainApp.getLastInstance().getSecureHelper("purlerain_perferences");
    }
    public static AppPreferences instance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.putInt(key, value);
    }

    public Long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.putLong(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * The parameter named defValue is the value written, not a default.
     */
    public void putBoolean(String key, boolean defValue) {
        preferences.putBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.putString(key, value);
    }

    public void putFloat(String key, float f) {
        preferences.putFloat(key, f);
    }

    public float getFloat(String key, float f) {
        return preferences.getFloat(key, f);
    }

    public Set<String> getStringSet(String key, Set<String> set){
        return preferences.getStringSet(key, set);
    }

    public void putStringSet(String key, Set<String> value) {
        preferences.putStringSet(key, value);
    }

    public void remove(String key) {
        preferences.remove(key);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Empties the whole secure store, so keys written by every caller of this class are lost.
     * LogoutController calls this after deleting preference files.
     */
    public void clear() {
        preferences.clear();
    }

}
