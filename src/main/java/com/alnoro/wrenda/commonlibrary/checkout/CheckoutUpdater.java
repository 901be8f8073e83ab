/*
 * Compares the version code that setLatestVersionCode stored in ConfigStore with the installed
 * package's own version code. When the stored one is higher, it shows a dialog whose positive
 * button opens this package's store page. A static flag limits the offer to once per process.
 */
package com.alnoro.wrenda.commonlibrary.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zalrolix.wrendafr.R;
import com.alnoro.wrenda.commonlibrary.data.ConfigStore;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

/**
 * Checks, when the home screen starts, whether a newer version of the app is out (the newest
 * version code the server announced, kept under {@link #KEY_LATEST_VERSION_CODE}) and offers the
 * update in the app store, once a run of the app.
 */
public class CheckoutUpdater {

    public static final String KEY_LATEST_VERSION_CODE = "latest_version_code";

    /**
     * Static, so it lasts for the process. It is set only when the dialog is about to show, so
     * checks that end early can still offer later.
     */
    private static boolean offeredThisRun = false;

    /** Records the newest version code the server announced. */
    public static void setLatestVersionCode(long versionCode) {
        ConfigStore.instance().putString(KEY_LATEST_VERSION_CODE, String.valueOf(versionCode));
    }

    public static void checkoutUpdate(final Activity activity) {
        if (activity == null || activity.isFinishing() || offeredThisRun) {
            return;
        }
        long latest;
        long installed;
        try {
            // A missing value reads as "0", which never exceeds an installed code. An unparsable
            // value or a failed package lookup ends the check silently.
            latest = Long.parseLong(ConfigStore.instance().getString(KEY_LATEST_VERSION_CODE, "0"));
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return;
        }
        // For example, stored 520 against installed 520 offers nothing, while 521 against 520
        // shows the dialog.
        if (latest <= installed) {
            return;
        }
        offeredThisRun = true;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.common_update_title)
                .setMessage(R.string.common_update_message)
                .setPositiveButton(R.string.common_update_now, (dialog, which) -> openStore(activity))
                .setNegativeButton(R.string.common_update_later, null)
                .show();
    }

    private static void openStore(Activity activity) {
        try {
            // The market scheme needs an installed store app; without one no activity takes the
            // intent, and only a log line remains.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Logger.e("CheckoutUpdater", "no app store: " + e);
        }
    }
}
