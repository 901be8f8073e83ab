/*
 * Stores received pushes in app preferences as one JSON map keyed by message id. The map is loaded
 * into memory lazily and rewritten in full on every change. Callers save a push, check whether it
 * was processed, mark it handled or drop expired ones. willShownNotificationDialog opens the alert
 * screen for a saved push once, marking it handled first. All store access goes through
 * synchronized methods of the one shared instance, which guard the cached map. The class also
 * creates notification channels on Android O and later and leaves existing channels untouched.
 */
package com.zalrolix.wrenda.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the received pushes by message id until they are shown or handled, shows a push's dialog
 * on the screen in front, and owns the notification channels.
 */
public class NotificationDialogHelper {
    private static final String KEY_NOTIFICATIONS = "saved_notifications";
    private static final String DEFAULT_CHANNEL_ID = "default";
    private static NotificationDialogHelper instance;

    /** True when the app was opened from a push that had been waiting in the notification list. */
    public static boolean lastLaunchedFromPush = false;

    private final Gson gson = new Gson();
    /**
     * Null until the first load. After that it is the only copy in memory; it is changed in place
     * and then saved.
     */
    private Map<String, NotificationInfo> notifications;

    public static synchronized NotificationDialogHelper sharedController() {
        if (instance == null) {
            instance = new NotificationDialogHelper();
        }
        return instance;
    }

    // ---- store ----

    private synchronized Map<String, NotificationInfo> load() {
        // Read from preferences once per process; an empty store, or JSON that parses to null,
        // gives an empty map.
        if (notifications == null) {
            String stored = AppPreferences.instance().getString(KEY_NOTIFICATIONS, null);
            Map<String, NotificationInfo> map = null;
            if (!TextUtils.isEmpty(stored)) {
                // A LinkedHashMap keeps pushes in the order they were first saved.
                map = gson.fromJson(stored, new TypeToken<LinkedHashMap<String, NotificationInfo>>() {
                }.getType());
            }
            notifications = map != null ? map : new LinkedHashMap<String, NotificationInfo>();
        }
        return notifications;
    }

    private synchronized void save() {
        // Serializes the whole map each time, so the cost grows with the number of saved pushes.
        AppPreferences.instance().putString(KEY_NOTIFICATIONS, gson.toJson(load()));
    }

    public synchronized void saveNotification(NotificationInfo info) {
        if (info == null || TextUtils.isEmpty(info.msgId)) {
            return;
        }
        // A push with the same msgId replaces the earlier entry and keeps its original position in
        // the order.
        load().put(info.msgId, info);
        save();
    }

    public synchronized NotificationInfo getNotification(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }
        return load().get(msgId);
    }

    public synchronized void removeNotification(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        // Writes only when something was removed.
        if (load().remove(msgId) != null) {
            save();
        }
    }

    public synchronized void markHandled(String msgId) {
        NotificationInfo info = getNotification(msgId);
        if (info != null) {
            // Changes the cached object, then persists it.
            info.handled = true;
            save();
        }
    }

    /** True when the push was handled already, or shown and removed. */
    public synchronized boolean hasProcessed(PushMessage message) {
        if (message == null || TextUtils.isEmpty(message.msgId)) {
            return false;
        }
        NotificationInfo info = getNotification(message.msgId);
        if (info != null) {
            return info.handled;
        }
        // A push not in the store counts as processed only when its id equals the stored
        // notification_msgid and hasShownNotificationDialog is true.
        return TextUtils.equals(message.msgId, AppPreferences.instance().getString("notification_msgid", null))
                && AppPreferences.instance().getBoolean("hasShownNotificationDialog", false);
    }

    /** Drops the saved pushes whose expire_time has passed. */
    public synchronized void checkNotifications() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Map.Entry<String, NotificationInfo>> iterator = load().entrySet().iterator();
        while (iterator.hasNext()) {
            NotificationInfo info = iterator.next().getValue();
            long expiry = parseTime(info.expireTime);
            // Entries with a missing or unreadable expire_time parse to 0 and are kept.
            if (expiry > 0 && expiry < now) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /** Seconds since 1970, or a "yyyy-MM-dd HH:mm:ss" date; 0 when not given or not readable. */
    private static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            // A number is taken as seconds and turned into milliseconds: "1000" gives 1000000.
            return Long.parseLong(time.trim()) * 1000L;
        } catch (NumberFormatException e) {
            try {
                // Non-numeric text is parsed in the device's default time zone; Locale.US keeps
                // the digits and separators fixed.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
                return date != null ? date.getTime() : 0;
            } catch (ParseException parseException) {
                return 0;
            }
        }
    }

    // ---- dialog ----

    /**
     * Shows the dialog of the saved push msgId on the activity, once: a push that wants no dialog,
     * was handled, or was already shown is left alone.
     */
    public static void willShownNotificationDialog(Activity activity, String msgId) {
        if (activity == null || TextUtils.isEmpty(msgId)) {
            return;
        }
        NotificationDialogHelper helper = sharedController();
        NotificationInfo info = helper.getNotification(msgId);
        // An empty body also counts as wanting no dialog.
        if (info == null || info.handled || !info.showDialog || TextUtils.isEmpty(info.body)) {
            return;
        }
        // The push is marked handled and saved before the alert starts, so a second call for the
        // same id returns early.
        info.handled = true;
        helper.save();
        Intent intent = new Intent(activity, NotificationAlert.class);
        intent.putExtra("notification_info", info.body);
        if (!TextUtils.isEmpty(info.title)) {
            intent.putExtra("NOTIFICATION_ALERT_TITLE", info.title);
        }
        // The alert screen opens without a transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    // ---- channels ----

    public String getDefaultChannelId() {
        // Creates the default channel on first use and returns its id; later calls find the
        // channel and skip creating it.
        createChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT, "");
        return DEFAULT_CHANNEL_ID;
    }

    /** channelId names the channel in the system; level is "high", "low", "min" or "default". */
    public void createNotificationChannel(String name, String channelId, String level, String description) {
        // An unknown or null level gives default importance, and an empty channelId gives the
        // default channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if ("high".equalsIgnoreCase(level)) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else if ("low".equalsIgnoreCase(level)) {
            importance = NotificationManager.IMPORTANCE_LOW;
        } else if ("min".equalsIgnoreCase(level)) {
            importance = NotificationManager.IMPORTANCE_MIN;
        }
        createChannel(TextUtils.isEmpty(channelId) ? DEFAULT_CHANNEL_ID : channelId, name, importance, description);
    }

    private void createChannel(String channelId, String name, int importance, String description) {
        // Channels exist only from Android O on, so earlier versions return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Uses the application instance as the Context, so that instance must exist before
        // channels are made.
        Context context = PurpleRainApp.getLastInstance();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing id returns early, so a later call with another name, importance or
        // description changes nothing.
        if (manager == null || manager.getNotificationChannel(channelId) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        if (!TextUtils.isEmpty(description)) {
            channel.setDescription(description);
        }
        manager.createNotificationChannel(channel);
    }
}
