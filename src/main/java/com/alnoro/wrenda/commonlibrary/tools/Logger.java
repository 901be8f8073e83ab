/*
 * Routes log calls to android.util.Log behind the logEnabled switch, while s also appends
 * timestamped lines to a bounded in-memory buffer. The buffer and the observer list share the
 * screenLog lock. Observers are notified after the lock is released, on whichever thread logged or
 * cleared.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger: writes to the Android log while logging is enabled, and keeps the
 * lines logged with {@link #s} as an on-screen debug log that observers can follow.
 */
public class Logger {

    /** While false, nothing is written to the Android log. */
    public static boolean logEnabled = true;

    /**
     * Upper bound, in characters, of the screen log; older text is dropped past it.
     */
    private static final int MAX_SCREEN_LOG_LENGTH = 20000;
    private static final StringBuilder screenLog = new StringBuilder();
    private static final List<ScreenLogObserver> screenLogObservers = new ArrayList<>();

    public interface ScreenLogObserver {
        void onScreenLogChanged();
    }

    public static void d(String tag, String msg) {
        // String.valueOf passes a null message on as the text "null".
        if (logEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (logEnabled) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (logEnabled) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (logEnabled) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (logEnabled) Log.e(tag, String.valueOf(msg), throwable);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    /** Logs a line and appends it to the on-screen debug log. */
    public static void s(String tag, String msg) {
        // Only the Android log depends on logEnabled; the screen log is appended to regardless.
        d(tag, msg);
        // A new SimpleDateFormat on each call, because that class isn't thread-safe and s can run
        // on several threads.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        List<ScreenLogObserver> observers;
        synchronized (screenLog) {
            screenLog.append(time).append(' ').append(tag).append(": ").append(msg).append('\n');
            if (screenLog.length() > MAX_SCREEN_LOG_LENGTH) {
                // Trims from the front: at 20,050 characters the first 50 go, keeping the newest
                // 20,000, which can cut the oldest line partway through.
                screenLog.delete(0, screenLog.length() - MAX_SCREEN_LOG_LENGTH);
            }
            // Observers are copied under the lock and called after it is released. A callback that
            // adds an observer then doesn't disturb the loop, and no callback runs while the lock
            // is held.
            observers = new ArrayList<>(screenLogObservers);
        }
        for (ScreenLogObserver observer : observers) {
            observer.onScreenLogChanged();
        }
    }

    public static String getScreenLog() {
        synchronized (screenLog) {
            return screenLog.toString();
        }
    }

    public static void clearScreenLog() {
        List<ScreenLogObserver> observers;
        synchronized (screenLog) {
            screenLog.setLength(0);
            observers = new ArrayList<>(screenLogObservers);
        }
        for (ScreenLogObserver observer : observers) {
            observer.onScreenLogChanged();
        }
    }

    public static void addScreenLogObserver(ScreenLogObserver observer) {
        synchronized (screenLog) {
            // A null observer, or one already registered by equals, is ignored, so each observer
            // is notified once per change.
            if (observer != null && !screenLogObservers.contains(observer)) {
                screenLogObservers.add(observer);
            }
        }
    }
}
