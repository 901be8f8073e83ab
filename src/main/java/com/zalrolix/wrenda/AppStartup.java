/*
 * A lazily created singleton handles session start-up, while static helpers register and
 * unregister receivers for the local image update broadcast, which stays inside the process.
 * Screens unregister a LocalImageUpdateReceiver with the same context and instance they registered
 * it with. On each broadcast the receiver clears the image loader's memory cache and redraws its
 * activity's window.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;

/**
 * The start-up state of a session, and the receiver through which screens learn that local photos
 * changed.
 */
public class AppStartup {
    /** Sent when photos on the device were changed (edited, rotated, deleted). */
    public static final String ACTION_LOCAL_IMAGE_UPDATED = "com.zalrolix.wrenda.LOCAL_IMAGE_UPDATED";

    private static AppStartup instance;

    public static synchronized AppStartup getInstance() {
        if (instance == null) {
            instance = new AppStartup();
        }
        return instance;
    }

    /** Starts the launch clock again, so the next screens measure their time from now. */
    public void resetStartup() {
        // Writes the shared static start time, which every reader of it sees at once.
        PurpleRainApp.launchStartTime = System.currentTimeMillis();
    }

    public static void registerLocalImageUpdateReceiver(Context context, LocalImageUpdateReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        // LocalBroadcastManager delivers only inside this process; a null context or receiver is
        // silently ignored.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_LOCAL_IMAGE_UPDATED));
    }

    public static void unregisterLocalImageUpdateReceiver(Context context, LocalImageUpdateReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Drops the decoded pictures from memory when local photos change, so the screen shows them
     * anew.
     */
    public static class LocalImageUpdateReceiver extends BroadcastReceiver {
        /**
         * Held weakly so that a receiver left registered does not keep a closed activity in
         * memory.
         */
        private final WeakReference<Activity> activity;

        public LocalImageUpdateReceiver(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored, so registering this receiver for more filters changes
            // nothing.
            if (!ACTION_LOCAL_IMAGE_UPDATED.equals(intent.getAction())) {
                return;
            }
            // Clearing the decoded-image cache makes pictures be decoded again from the changed
            // files the next time they are shown; this is skipped when the loader was never
            // initialised.
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().clearMemoryCache();
            }
            Activity host = activity.get();
            // No redraw once the activity has been collected or is finishing.
            if (host != null && !host.isFinishing()) {
                host.getWindow().getDecorView().invalidate();
            }
        }
    }
}
