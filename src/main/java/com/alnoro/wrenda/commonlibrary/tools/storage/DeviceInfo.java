/*
 * Compares the free bytes of the app's files folder with a fixed threshold of 100 MiB, that is
 * 104,857,600 bytes.
 */
package com.alnoro.wrenda.commonlibrary.tools.storage;

import android.content.Context;
import android.os.StatFs;

/** Storage state of the device. */
public class DeviceInfo {

    /** Below this much free space in the app's data folder, storage counts as low. */
    public static final long LOW_STORAGE_BYTES = 100L * 1024 * 1024;

    public static boolean isStorageLow(Context context) {
        try {
            StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
            return stat.getAvailableBytes() < LOW_STORAGE_BYTES;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
