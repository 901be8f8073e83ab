/*
 * Wraps Crashlytics in one shared instance: report sets each given key on Crashlytics, then
 * records the throwable as a non-fatal exception.
 */
package com.alnoro.wrenda.commonlibrary.crash;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

/** Sends handled exceptions to crash reporting (Crashlytics). */
public class CrashReporter {

    private static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    /** Reports the exception, with the given keys (may be null) set on the report first. */
    public void report(Throwable throwable, Map<String, String> keys) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (keys != null) {
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                // Crashlytics keeps custom keys, so they also go with later reports, not only this
                // one.
                crashlytics.setCustomKey(entry.getKey(), entry.getValue());
            }
        }
        crashlytics.recordException(throwable);
    }
}
