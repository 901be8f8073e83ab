/*
 * Tells whether any package of a named app family is installed; each check passes one package list
 * from AutoLoginPackage to isAnyInstalled.
 */
package com.alnoro.wrenda.commonlibrary.tools.apps;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alnoro.wrenda.commonlibrary.autologin.AutoLoginPackage;

/** Whether the sister apps of the family are installed on the device. */
public class InstalledAppChecker {

    public static boolean isFPInstalled(Context context) {
        return isAnyInstalled(context, AutoLoginPackage.FP_PACKAGES);
    }

    public static boolean isFCUKInstalled(Context context) {
        return isAnyInstalled(context, AutoLoginPackage.FC_PACKAGES);
    }

    public static boolean isPTInstalled(Context context) {
        return isAnyInstalled(context, AutoLoginPackage.PT_PACKAGES);
    }

    public static boolean isInkUSInstalled(Context context) {
        return isAnyInstalled(context, AutoLoginPackage.INK_PACKAGES);
    }

    public static boolean isGiftInstalled(Context context) {
        return isAnyInstalled(context, AutoLoginPackage.GIFT_PACKAGES);
    }

    /**
     * Probes the names in order and stops at the first package the package manager knows, since
     * getPackageInfo throws NameNotFoundException for a missing one. An empty list or a null
     * context gives false.
     */
    static boolean isAnyInstalled(Context context, String[] packages) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (String name : packages) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed
            }
        }
        return false;
    }
}
