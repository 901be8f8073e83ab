/*
 * Handles an alarm broadcast by posting a reminder notification built from the intent's
 * alarm_title and alarm_message extras. A notification is posted only when the time since the last
 * one, stored in preferences as time_lastpopup, exceeds reminderIntervalMillis and the app session
 * is active; posting then records the current time. Tapping it opens the working start activity in
 * a fresh task, with extras pointing at in-progress books. Any exception during handling shows a
 * toast instead.
 */
package com.zalrolix.wrenda.mode;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrendafr.R;

/**
 * 接收通知时间，并发出通知
 */

public class WDLocalBroadCastReceiver extends BroadcastReceiver {

    // Notification ID to allow for future updates
    public static int notificationId = 123456;
    /**
     * A fixed request code used with FLAG_UPDATE_CURRENT, so each new PendingIntent replaces the
     * extras of the previous one.
     */
    public static int pendingRequestCode = 192838;
    //两次LocalNotification之间的最小间隔(毫秒)
    public static long reminderIntervalMillis = 20160000L;
    /**
     * Fetched each time a notification is posted and used only within onReceive.
     */
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // If the intent has no extras, getExtras returns null, and the NullPointerException
            // that follows is caught below and shown as a toast.
            Bundle data = intent.getExtras();
            String alarm_message = data.getString("alarm_message");
            String alarm_title = data.getString("alarm_title");
            if (needSendLocalNotification()) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(alarm_title)
                        .setContentText(alarm_message)
                        .setCategory("recommendation");
                builder.setColor(context.getResources().getColor(R.color.bg_notificaton));
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(alarm_message);
                builder.setStyle(style);

                // Creates an Intent for the Activity
                if (PurpleRainApp.sessionActive) {
                    Intent targetIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
                    Bundle b = new Bundle();
                    b.putBoolean("isLaunchedByNotification", true);
                    b.putString("push_uri", "wrendaapp://open?jump=my_books|inprogress");
                    b.putBoolean("check_myproject_tabstatus", true);
                    targetIntent.putExtras(b);
                    // Sets the Activity to start in a new, empty task
                    targetIntent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pi = PendingIntent.getActivity(context, pendingRequestCode,
                            targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Puts the PendingIntent into the notification builder
                    builder.setContentIntent(pi);
                    builder.setAutoCancel(true);

                    // Gets an instance of the NotificationManager service
                    notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Builds the notification and issues it.
                    notificationManager.notify(notificationId, builder.build());
                    Logger.d("localNotification", "onReceive--->send!");
                    // Recorded only after notify returns, which starts a new interval.
                    trackLastPopupTime();
                }
            } else {
                Logger.d("localNotification", "onReceive--->return, over 14 days!");
            }

        } catch (Exception e) {

            ToastHelper.makeText(context, "There was an error somewhere, but we still received an alarm", 0).show();

            e.printStackTrace();
        }
    }

    /**
     * 距上次弹出超过间隔时间才发送LocalNotification
     * @return
     */
    public static boolean needSendLocalNotification() {
        // On the stage server the static interval is overwritten with 3 minutes and keeps that
        // value for the rest of the process.
        if (ServerConfig.serverKind() == ServerKind.STAGE) {
            //stage 3 min
            reminderIntervalMillis = 3*60*1000L;
        }

        boolean ret = false;
        long lastPopupTime = getLastPopupTime();
        // Passes for any stored time of zero or more. A missing record reads as 0, so the
        // difference is the whole current epoch time and a notification is due, while a negative
        // stored value returns false.
        if (lastPopupTime > 0 || lastPopupTime == 0) {
            long currTime = System.currentTimeMillis();
            if (currTime - lastPopupTime  > reminderIntervalMillis) {
                ret = true;
            }
            else {
                ret = false;
            }
        }
        return ret;
    }

    public static void trackLastPopupTime() {
        AppPreferences.instance().putLong("time_lastpopup", System.currentTimeMillis());
    }

    public static long getLastPopupTime() {
        // Defaults to 0 when nothing has been recorded.
        return AppPreferences.instance().getLong("time_lastpopup", 0);
    }
}
