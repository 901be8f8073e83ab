/*
 * Counts down one upsell window and announces its end with a local broadcast of
 * "ACTION_TIMER_COMPLETED". start fixes the expiry on its first call and reschedules toward that
 * same time on later calls, while cancel wipes the expiry so the next start begins afresh. Once
 * fired, the task sets completed and repeats the broadcast every 30 seconds until cancel runs.
 * Screens listen through registerTimerReceiver and unregister with the same receiver.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.ServerConfig;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UpsellTimer {
    private Timer timer = new Timer();
    /**
     * 0 means no window is set; start sets it and cancel clears it.
     */
    private long expiryTime = 0;
    private boolean completed = false;

    private static UpsellTimer sInstance = null;
    private static final String logTag = "c";

    public boolean isCompleted() {
        return completed;
    }

    public static UpsellTimer getInstance() {
        if (sInstance == null) {
            sInstance = new UpsellTimer();
        }
        return sInstance;
    }

    private UpsellTimer() {
    }

    public void start() {
        // Set only when no window exists: 4 minutes (240,000 ms) on STAGE, otherwise 18 minutes
        // (1,080,000 ms). A second start made 5 minutes in keeps the same expiry, so 13 minutes
        // remain.
        if (expiryTime == 0) {
            if (ServerConfig.serverKind() == ServerKind.STAGE)
                expiryTime = System.currentTimeMillis() + 4 * 60 * 1000;
            else
                expiryTime = System.currentTimeMillis() + 18 * 60 * 1000;
            completed = false;
        }

        Logger.d(logTag, "startTimer--->time = " + expiryTime);
        // A cancelled Timer cannot take new tasks, so the old one is dropped and a fresh one is
        // made.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timer == null) {
            timer = new Timer();
        }
        // An expiry already in the past fires 3 seconds from now instead; after its first run the
        // task repeats every 30,000 ms.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Logger.d(logTag, "onComplete");
                completed = true;
                Intent intent = new Intent();
                intent.setAction("ACTION_TIMER_COMPLETED");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            }
        }, expiryTime < System.currentTimeMillis() ? new Date(System.currentTimeMillis() + 3000) : new Date(expiryTime), 30 * 1000);
    }

    /**
     * State is reset only when a timer exists; with timer null, completed and expiryTime keep
     * their values.
     */
    public void cancel() {
        Logger.d(logTag, "cancelTimer");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            completed = false;
            expiryTime = 0;
        }
    }


    public static void registerTimerReceiver(Context mContext, BroadcastReceiver mTimerReceiver) {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mTimerReceiver, new IntentFilter("ACTION_TIMER_COMPLETED"));
    }

    public static void unregisterTimerReceiver(Context mContext, BroadcastReceiver mPcuTimerReceiver) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPcuTimerReceiver);
    }
}
