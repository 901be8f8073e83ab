/*
 * Holds the advertising values in static volatile fields that any thread can read. set is
 * package-private, so only code in this package updates them.
 */
package com.alnoro.wrenda.commonlibrary.tools;

/** The device's advertising id and ad-tracking choice, once GaidHelper has read them. */
public class AdvertisingInfo {

    private static volatile String googleAdvertisingId;
    /**
     * False until set is first called.
     */
    private static volatile boolean isLimitAdTracking;

    /** The advertising id, or null until it has been read. */
    public static String getGoogleAdvertisingId() {
        return googleAdvertisingId;
    }

    public static boolean isIsLimitAdTracking() {
        return isLimitAdTracking;
    }

    static void set(String id, boolean limitAdTracking) {
        googleAdvertisingId = id;
        isLimitAdTracking = limitAdTracking;
    }
}
