// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service the manifest can
// declare. There is no push server here: a test or the start hands a message in with
// deliver(service, message) or by starting the service with an intent whose extras are the data
// payload (action ACTION_MESSAGE); ACTION_NEW_TOKEN passes a token to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.stubs.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    /** Hands a message to a service as the messaging library would. */
    public static void deliver(FirebaseMessagingService service, RemoteMessage message) {
        service.onMessageReceived(message);
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else {
                Map<String, String> data = new HashMap<>();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value != null) {
                            data.put(key, value.toString());
                        }
                    }
                }
                // Every non-null extra becomes a string data entry, and sender and message id stay
                // null; the real library reads those from the intent and keeps reserved keys out
                // of getData.
                onMessageReceived(new RemoteMessage(null, null, data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
