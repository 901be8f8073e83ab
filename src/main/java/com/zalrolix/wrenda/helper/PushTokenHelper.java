/*
 * Hands the device's push token to PushRegistrar for registration, skipping the call whenever the
 * token equals the registration ID PushRegistrar already holds. The one-argument startRegistryFCM
 * fetches a token on a background thread first; the other entry points use a given token or
 * re-send the stored one.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.PushRegistrar;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.io.IOException;

public class PushTokenHelper {

    public static void startRegistryFCM(final Context context) {
        try {
            // getToken blocks on network work, so the fetch runs on the app's background runner;
            // only exceptions thrown while scheduling are caught here.
            PurpleRainApp.getLastInstance().runInBackground(() -> {
                fetchTokenAndRegister(context);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            PhotobookLogger.error(ex.toString());
        }
    }

    private static void fetchTokenAndRegister(Context context) {

        String senderID = "YOUR_FCM_SENDER_ID";
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken(senderID, "FCM");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(token)) {
            // When no token could be fetched, registration still runs with an empty string as the
            // token.
            PushRegistrar.asyncRegister(context, "", null, false);
        } else {
            if (TextUtils.equals(PushRegistrar.getRegisterID(), token)) {
                return;
            }
            PushRegistrar.asyncRegister(context, token, null, false);
        }
    }

    public static void startRegistryFCM(Context context, String token) {
        if (TextUtils.equals(PushRegistrar.getRegisterID(), token)) {
            return;
        }
        PushRegistrar.asyncRegister(context, token, null, false);
    }

    public static void uploadPushTokenDirectly(Context context) {
        String oldToken = PushRegistrar.getRegisterID();
        // Re-sends the stored ID unchanged; with none stored nothing is sent.
        if (oldToken == null || oldToken.isEmpty()) {
            return;
        } else {
            PushRegistrar.asyncRegister(context, oldToken, null, false);
        }
    }

    public static void uploadPushTokenAndRemoveTempInstallId(Context context, String identification) {
        String oldToken = PushRegistrar.getRegisterID();
        if (oldToken == null || oldToken.isEmpty()) {
            return;
        } else {
            // Same as uploadPushTokenDirectly, but passes identification along with the stored
            // token.
            PushRegistrar.asyncRegister(context, oldToken, identification, false);
        }
    }
}
