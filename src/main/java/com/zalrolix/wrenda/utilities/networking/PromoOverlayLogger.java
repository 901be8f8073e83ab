/*
 * Keeps one diagnostic JSON record of promo overlay requests, displays and failures, and saves it
 * as a string in AppPreferences under "promo_overlay_logging" so that it survives restarts. The
 * private constructor makes sure an install id is stored, reloads the saved record, and drops the
 * keys that only describe one launch. The logging and setter methods change the shared JSONObject
 * while holding the lock object, then write the whole serialized record back. getLog hands out the
 * live object and fills an empty one with the current PromoOverlayManager flags.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.tools.AppPreferences;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoOverlayLogger {

    /**
     * logPromoShown records place.ordinal() rather than code; the two agree only while the
     * declaration order stays HOME=0 … SHOPPING_BASKET=6, so reordering these constants changes
     * the logged numbers.
     */
    public enum ShownPlace {
        HOME(0), SELECT_PHOTO(1), SELECT_SIZE(2), EDIT_ADDRESS(3), REVIEW_ADDRESS(4), SHOPPING_CART(5), SHOPPING_BASKET(6);

        private int code = 0;
        ShownPlace(int code) {
            this.code = code;
        }
    }

    /**
     * Logged by ordinal: FIRST_LAUNCH is 0, NEW_CUSTOMER is 1 and RETURN_CUSTOMER is 2.
     */
    public enum LaunchType {
        FIRST_LAUNCH, NEW_CUSTOMER, RETURN_CUSTOMER
    }

    private static PromoOverlayLogger instance;
    /**
     * The class monitor makes racing first callers build only one instance.
     */
    public static synchronized PromoOverlayLogger getInstance() {
        if (instance == null) {
            instance = new PromoOverlayLogger();
        }
        return instance;
    }

    /**
     * A zero-length array used only as the monitor that guards overlayLog.
     */
    private final byte[] lock;
    /**
     * Set to null when logPromoShown hits a JSONException. While it is null, setRequestedTimes,
     * setLastServerResponse, logFailedReason and put do nothing, until getLog, logPromoShown or
     * clear create a new object.
     */
    private JSONObject overlayLog;

    private PromoOverlayLogger() {

        lock = new byte[0];
        overlayLog = null;

        try {
            // On a first run an uppercase random UUID becomes the install id. It is written to the
            // store, set as the Crashlytics user id and handed to AccountManager.
            if (InstallIdStore.getInstalledId() == null) {

                final String id = UUID.randomUUID().toString().toUpperCase(Locale.US);
                InstallIdStore.writeInstalledId(id);
                FirebaseCrashlytics.getInstance().setUserId(id);
                AccountManager.setAutoLoginInstallId(id);

            }

            // load the previous log
            synchronized (lock) {
                // The null default lets a missing record be told apart from a stored one.
                String logStr = AppPreferences.instance().getString("promo_overlay_logging", (String) null);

                if (logStr != null) overlayLog = new JSONObject(logStr);
                else overlayLog = new JSONObject();
            }

        } catch (Exception e) {
            // If the install-id step or the parse of a corrupt saved string throws, the record
            // starts empty; a throw in the install-id step also skips the load.
            overlayLog = new JSONObject();
        }

        try {
            // drop the per-launch data
            synchronized (lock) {
                // These keys are removed from memory only; the saved string still holds them until
                // the next write.
                overlayLog.remove("hasRequestedTimesForCurrentLaunch");

                // The bound of 20 matches the modulo in logFailedReason, so slots failedReason_0
                // to failedReason_19 are all cleared.
                for (int i = 0; i < 20; i++) {

                    overlayLog.remove("failedReason_" + i);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field itself, so a caller's changes show up in the next saved write. The seeded
     * flags below are not saved by this method.
     */
    public JSONObject getLog() {

        synchronized (lock) {
            if (overlayLog == null) {
                overlayLog = new JSONObject();
            }

            // Only an empty record is seeded; a record with any key keeps whatever flag values it
            // already had.
            if (overlayLog.length() <= 0) {

                try {
                    overlayLog.put("isActiveForDisplay", PromoOverlayManager.getInstance().isActiveForDisplay());
                    overlayLog.put("hasShownCurrentPromoOverlay", PromoOverlayManager.getInstance().hasShownPromoOverlay());
                    overlayLog.put("hasAppliedCurrentPromoOverlay", PromoOverlayManager.getInstance().hasAppliedPromoOverlay());
                    overlayLog.put("hasAppliedPromoOverlayOnCurrentLaunch", PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch());

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }

        return overlayLog;
    }

    /**
     * Overwrites the snapshot keys on each call. A null Boolean argument, or a null type or
     * jsonObject, leaves the earlier value of that key in place.
     */
    public void logPromoShown (boolean isShown, long requestTimeStamp, long shownTimeStamp,
                               int expireHours, String promoCode,
                               LaunchType type, ShownPlace place, JSONObject jsonObject,
                               Boolean isActiveForDisplay,
                               Boolean hasShownCurrentPromoOverlay,
                               Boolean hasAppliedCurrentPromoOverlay,
                               Boolean hasAppliedPromoOverlayOnCurrentLaunch) {

        synchronized (lock) {
            if (overlayLog == null) { overlayLog = new JSONObject(); }

            try {

                overlayLog.put("isShown", isShown);

                overlayLog.put("requestTimeStamp", requestTimeStamp);

                overlayLog.put("shownTimeStamp", shownTimeStamp);

                overlayLog.put("promoCode", promoCode);

                overlayLog.put("expireHours", expireHours);

                if (type != null) overlayLog.put("type", type.ordinal());

                // A missing place is stored as -1, so readers can tell it apart from HOME, which
                // is 0.
                if (place != null) overlayLog.put("shownPlace", place.ordinal());
                else overlayLog.put("shownPlace", -1);

                // The random default is not written back, so while "client_uuid" is unset every
                // call logs a different installID.
                final String clientUUid = AppPreferences.instance().getString("client_uuid", UUID.randomUUID().toString().toUpperCase(Locale.US));
                overlayLog.put("installID", clientUUid);

                if (jsonObject != null) overlayLog.put("serverResponse", jsonObject);

                Date date = new Date();
                // Stored as whole seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
                overlayLog.put("deviceLocalTime", date.getTime() / 1000);

                if (isActiveForDisplay != null) overlayLog.put("isActiveForDisplay", isActiveForDisplay);
                if (hasShownCurrentPromoOverlay != null) overlayLog.put("hasShownCurrentPromoOverlay", hasShownCurrentPromoOverlay);
                if (hasAppliedCurrentPromoOverlay != null) overlayLog.put("hasAppliedCurrentPromoOverlay", hasAppliedCurrentPromoOverlay);
                if (hasAppliedPromoOverlayOnCurrentLaunch != null) overlayLog.put("hasAppliedPromoOverlayOnCurrentLaunch", hasAppliedPromoOverlayOnCurrentLaunch);

                // The full record is re-serialized and saved on every call, not just the keys that
                // changed.
                AppPreferences.instance().putString("promo_overlay_logging", overlayLog.toString());

            } catch (JSONException e) {
                // The in-memory record is dropped, but the saved string from the last successful
                // write is kept.
                overlayLog = null;
                return;
            }

        }
    }

    /**
     * Clears both copies, so the next construction loads nothing. This method does not take the
     * lock.
     */
    public void clear() {
        overlayLog = new JSONObject();
        AppPreferences.instance().remove("promo_overlay_logging");
    }

    public void setRequestedTimes(int count) {
        // The null check runs outside the lock; only the write and save run inside it.
        if (overlayLog == null) return;

        try {

            synchronized (lock) {
                overlayLog.put("hasRequestedTimesForCurrentLaunch", count);

                AppPreferences.instance().putString("promo_overlay_logging", overlayLog.toString());
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    public void setLastServerResponse(JSONObject jsonObject) {
        if (overlayLog == null) return;

        try {

            synchronized (lock) {
                if (jsonObject != null) overlayLog.put("lastServerResponse", jsonObject);

                AppPreferences.instance().putString("promo_overlay_logging", overlayLog.toString());
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Failures go into a ring of 20 slots keyed by times % 20. For example, times 23 writes
     * failedReason_3 = "23,<reason>" and overwrites the entry left by times 3.
     */
    public void logFailedReason(int times, String logReason) {
        if (overlayLog == null) return;

        try {

            synchronized (lock) {
                overlayLog.put("failedReason_" + (times % 20), times + "," + logReason);

                AppPreferences.instance().putString("promo_overlay_logging", overlayLog.toString());
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Catches any Exception, not only JSONException, so a failing preference write is printed
     * instead of thrown.
     */
    public void put(final String key, final String value) {

        if (overlayLog == null) return;

        try {

            synchronized (lock) {
                overlayLog.put(key, value);

                AppPreferences.instance().putString("promo_overlay_logging", overlayLog.toString());
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
