/*
 * Finds which sister app of a product line is installed by trying to open each candidate package's
 * context in turn. Each getMatched method names its candidate list. find returns the first
 * installed candidate other than the running app, or else a package whose two fields are both
 * null. AutoLoginInfo and AutoLoginParser take that result and reach the app's provider through
 * authority.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alnoro.wrenda.commonlibrary.tools.BaseCountryManager;

/**
 * A sister app of the family installed on this device, whose stored sign-in this app can take
 * over. {@link #context} is that app's package context, or null when no such app is installed.
 */
public class AutoLoginPackage {

    public static final String[] FP_PACKAGES = {"com.alnoro.freeprints", "com.alnoro.freeprints.uk"};
    public static final String[] PT_PACKAGES = {"com.alnoro.phototiles"};
    public static final String[] FC_PACKAGES = {"com.alnoro.freeprints.cards.uk"};
    public static final String[] GIFT_PACKAGES = {"com.alnoro.freeprints.gifts"};
    public static final String[] INK_PACKAGES = {"com.alnoro.inkcards"};

    /** The package name of the app found, or null. */
    public final String packageName;
    /** The app's package context, or null when it is not installed. */
    public final Context context;

    AutoLoginPackage(String packageName, Context context) {
        this.packageName = packageName;
        this.context = context;
    }

    /** The photo prints app for the current country (the UK one for GB and IE). */
    public static AutoLoginPackage getMatchedFPPackage(BaseCountryManager countryManager, Context context) {
        String country = countryManager != null ? countryManager.getSavedCountryCode() : null;
        boolean uk = "GB".equalsIgnoreCase(country) || "UK".equalsIgnoreCase(country) || "IE".equalsIgnoreCase(country);
        // For GB, UK or IE the UK package is tried first; otherwise the list order stands. For
        // example, country IE tries FP_PACKAGES[1] and then FP_PACKAGES[0]. A null country manager
        // or a null saved code counts as not UK.
        String[] order = uk ? new String[]{FP_PACKAGES[1], FP_PACKAGES[0]} : FP_PACKAGES;
        return find(context, order);
    }

    public static AutoLoginPackage getMatchedPTPackage(Context context) {
        return find(context, PT_PACKAGES);
    }

    public static AutoLoginPackage getMatchedFCPackage(Context context) {
        return find(context, FC_PACKAGES);
    }

    public static AutoLoginPackage getMatchedGiftPackage(Context context) {
        return find(context, GIFT_PACKAGES);
    }

    public static AutoLoginPackage getMatchedInkPackage(Context context) {
        return find(context, INK_PACKAGES);
    }

    /** The content provider authority through which the app shares its sign-in. */
    String authority() {
        return packageName + ".autologin";
    }

    private static AutoLoginPackage find(Context context, String[] packages) {
        if (context != null) {
            for (String name : packages) {
                // The running app is skipped, so it never takes over its own sign-in.
                if (name.equals(context.getPackageName())) {
                    continue;
                }
                try {
                    // createPackageContext throws NameNotFoundException for a package that is not
                    // installed; that candidate is skipped and the next one is tried.
                    Context packageContext = context.createPackageContext(name, 0);
                    return new AutoLoginPackage(name, packageContext);
                } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
                    // not installed
                }
            }
        }
        // Reached when the context is null or no candidate is installed. Callers test the context
        // field for null rather than the result itself.
        return new AutoLoginPackage(null, null);
    }
}
