/*
 * Registers the push token with the server and stores it in preferences once the server accepts
 * it. asyncRegister sends the token through NetworkManager and calls setRegisterID only from the
 * success callback, so getRegisterID returns the token the server last accepted. On an error,
 * whatever was stored before stays in place.
 */
package com.zalrolix.wrenda.gcm;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.NetworkManager;

import org.json.JSONObject;

/**
 * Sends the push token to the server and keeps the token the server last accepted.
 */
public final class PushRegistrar {
    private static final String TAG = "PushRegistrar";
    private static final String KEY_REGISTER_ID = "push_register_id";

    private PushRegistrar() {
    }

    public static String getRegisterID() {
        return AppPreferences.instance().getString(KEY_REGISTER_ID, null);
    }

    /**
     * A null id removes the key rather than storing a value, so getRegisterID then returns null.
     */
    public static void setRegisterID(String registerId) {
        if (registerId == null) {
            AppPreferences.instance().remove(KEY_REGISTER_ID);
        } else {
            AppPreferences.instance().putString(KEY_REGISTER_ID, registerId);
        }
    }

    /**
     * Registers the token; cleanupDeviceId, when given, names an earlier install id the server
     * drops. The token is kept once the server accepts it.
     */
    public static void asyncRegister(Context context, final String token, String cleanupDeviceId, boolean isNewInstall) {
        // A launch counts as the first if either the caller or the app instance reports a new
        // install.
        boolean firstLaunch = isNewInstall || PurpleRainApp.getLastInstance().isNewInstall;
        // A null token goes to the server as "" and is reported as an FCM token.
        NetworkManager.getsInstance().registerPushToken(token == null ? "" : token, "FCM", firstLaunch, cleanupDeviceId,
                new NetworkManager.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // This stores the captured token, so when the token was null, success
                        // removes the stored id instead of storing "".
                        setRegisterID(token);
                    }

                    @Override
                    public void onError(JSONObject result) {
                        // An error is only logged; nothing in this method tries again.
                        Logger.d(TAG, "push token not registered: " + result);
                    }
                });
    }
}
