/*
 * Wraps Environment and the context's cache folders.
 */
package com.alnoro.wrenda.commonlibrary.tools.device;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** External storage helpers. */
public class Storage {

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /** The app's external cache folder, or its internal cache folder when there is none. */
    public static File getExternalCacheDir(Context context) {
        // Null when shared storage is not available, for example when it is unmounted; the
        // internal cache is used then.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
