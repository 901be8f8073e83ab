/*
 * Sends a text to any screen of the running app that is registered for the display action.
 */
package com.zalrolix.wrenda.gcm;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Passes push service messages to whichever screen listens for them.
 */
public final class PushMessageUtils {
    public static final String DISPLAY_MESSAGE_ACTION = "com.zalrolix.wrenda.gcm.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    private PushMessageUtils() {
    }

    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The local broadcast reaches only receivers in this process that are registered for
        // DISPLAY_MESSAGE_ACTION; with none registered, the message is simply dropped.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
