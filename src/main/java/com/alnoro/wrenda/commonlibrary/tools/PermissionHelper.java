/*
 * Keeps one shared instance that checks, explains and requests runtime permissions.
 * requestPermission is the only part with state: it remembers in private SharedPreferences which
 * permissions were asked for once. It uses that record and the rationale check to choose between
 * the system dialog and the app's settings page. The results come back to the fragment's own
 * permission callback, where isGranted reads them.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

/** Runtime permissions: checks, requests from fragments, and the way to the settings page. */
public class PermissionHelper {

    /**
     * Preferences file holding one boolean per permission name, true once that permission has been
     * requested.
     */
    private static final String PREFS_NAME = "commonlibrary_permissions";
    private static final PermissionHelper instance = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return instance;
    }

    /** True when every permission is granted. */
    public boolean hasPermission(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return false;
        }
        // An empty permission list never enters the loop and counts as granted.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the system would explain one of the permissions before asking again. */
    public boolean shouldShowRationale(Activity activity, String... permissions) {
        if (activity == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /** True when every result is granted (and there is at least one). */
    public boolean isGranted(int[] grantResults) {
        // Unlike hasPermission, an empty array is false here, as when a request is interrupted and
        // reports no results.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions from the fragment when they were never asked for, when the system
     * can still ask (a rationale is due) or when force is set. Otherwise the system would not
     * ask again: with showSettingsTip the app's settings page is opened instead.
     */
    public void requestPermission(Fragment fragment, String[] permissions, int requestCode,
                                  boolean showSettingsTip, boolean force) {
        Activity activity = fragment != null ? fragment.getActivity() : null;
        if (activity == null || permissions == null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean firstRequest = false;
        // One never-asked permission is enough to treat the whole set as a first request.
        for (String permission : permissions) {
            if (!prefs.getBoolean(permission, false)) {
                firstRequest = true;
            }
        }
        if (force || firstRequest || shouldShowRationale(activity, permissions)) {
            // Every permission is marked as asked before the dialog shows, so a later call with no
            // rationale due goes to the settings branch.
            SharedPreferences.Editor editor = prefs.edit();
            for (String permission : permissions) {
                editor.putBoolean(permission, true);
            }
            editor.apply();
            fragment.requestPermissions(permissions, requestCode);
        } else if (showSettingsTip) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI tells the settings screen which app's details page to open.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }
}
