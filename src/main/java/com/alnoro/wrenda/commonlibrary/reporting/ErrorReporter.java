/*
 * A process-wide singleton over FirebaseCrashlytics that holds no state of its own. Both methods
 * fetch the Crashlytics instance and apply the optional custom keys. They then record either the
 * exception or a one-line JSON log message.
 */
package com.alnoro.wrenda.commonlibrary.reporting;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.util.Map;

/** Sends handled exceptions and diagnostic events to crash reporting (Crashlytics). */
public class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    /** Reports the exception, with the given keys (may be null) set on the report first. */
    public void logException(Throwable throwable, Map<String, String> keys) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Keys are set before recording so that this report carries them.
        setKeys(crashlytics, keys);
        crashlytics.recordException(throwable);
    }

    /** Logs the event's values as one JSON line of the crash log. */
    public void logEvent(Map<String, ?> values, Map<String, String> keys) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        setKeys(crashlytics, keys);
        // A null map logs "{}". A map with step mapped to "upload" logs {"step":"upload"}, with
        // keys in the map's iteration order.
        crashlytics.log(values == null ? "{}" : new JSONObject(values).toString());
    }

    private static void setKeys(FirebaseCrashlytics crashlytics, Map<String, String> keys) {
        if (keys != null) {
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                crashlytics.setCustomKey(entry.getKey(), entry.getValue());
            }
        }
    }
}
