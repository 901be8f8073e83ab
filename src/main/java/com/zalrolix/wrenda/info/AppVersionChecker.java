/*
 * Decides whether the installed build meets a minimum version kept in AppPreferences, and reads
 * the installed version code. A stored minimum version name takes priority. Only when no name is
 * stored does the check fall back to a stored minimum version code. Any failure while reading
 * package info or parsing versions lets the check pass, so the app is never blocked by an error
 * here.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.tools.AppPreferences;

public class AppVersionChecker {
    
    /** 
     * Sets the minimum supported version name that the application should work with.
     * @param version Minimum supported version name.
     * 
     */
    public static void setSupportedMininumVersion(String version) {
        AppPreferences.instance().putString("min_supported_version_name", version);
    }
    
    /**
     * Returns false only when a stored minimum is found and the installed version is known to be
     * lower. Every other outcome returns true: no minimum stored, an exception, or versions that
     * tie on all compared parts.
     */
    public static boolean meetMinimumVersion(Context context) {
        AppPreferences pref = AppPreferences.instance();
        String minVersionName = pref.getString("min_supported_version_name", (String) null);
        if (minVersionName == null) {
            // -1 is the default used when no version code was stored, so that case means there is
            // no minimum to enforce.
            int minVersion = pref.getInt("min_supported_version_code", -1);
            if (minVersion == -1) {
                return true;
            } else {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo pinfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    // The stored code is an inclusive floor. With minVersion 40, code 40 passes
                    // and 39 fails.
                    if (pinfo.versionCode < minVersion) {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            
                return true;
            }
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pinfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // now do real comparison between minVersionName and pinfo.versionName
            String[] minName = minVersionName.split("\\.");
            String[] curName = pinfo.versionName.split("\\.");
            Logger.i("Min version", minName.toString() + " " + curName.toString());
            // Dot-separated parts are compared as integers from the left, and the first unequal
            // part decides. For min "2.10" against current "2.9", 9 < 10 returns false. For "2.1"
            // against "2.1.5" the loop runs out of shared parts and falls through to true. A
            // non-numeric part throws NumberFormatException, which is caught and also yields true.
            for (int i = 0; i < minName.length && i < curName.length; i++) {
                if (Integer.parseInt(curName[i]) > Integer.parseInt(minName[i])) {
                    return true;
                } else if (Integer.parseInt(curName[i]) < Integer.parseInt(minName[i])) {
                    return false;
                }
            }
        } catch (Exception e) {
            Logger.i("Min version", e.toString());
        }
        return true;
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup throws.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pinfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
