/*
 * One lazily created instance records, on each update, whether a connected network exists, whether
 * the session flag says the app is in front, and when that check was made. The three fields are
 * written together under the instance lock.
 */
package com.zalrolix.wrenda;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the app last knew of its state when a server answer came in: online or not, in front or
 * not, and when.
 */
public class AppStateManager {
    private static AppStateManager instance;

    private boolean online;
    private boolean inForeground;
    private long updatedAt;

    public static synchronized AppStateManager sharedManager() {
        if (instance == null) {
            instance = new AppStateManager();
        }
        return instance;
    }

    public synchronized void update(Context context) {
        boolean connected = false;
        // A null context or a missing service counts as offline.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                connected = info != null && info.isConnected();
            }
        }
        online = connected;
        inForeground = PurpleRainApp.sessionActive;
        updatedAt = System.currentTimeMillis();
    }
}
