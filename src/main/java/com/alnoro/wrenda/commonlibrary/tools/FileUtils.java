/*
 * Finds the app's cache and download folders and stores downloaded response bodies there by file
 * name, so getFileByName can later find what writeResponseBodyToDisk wrote. Both go through
 * getDownloadDir, which falls back to internal storage and creates the folder on demand, so
 * callers never create it themselves.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.os.Environment;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/** Files the app downloads and its cache folder. */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /** The app's external cache folder (the internal one when there is no external storage). */
    public static String getExternalAppCachePath() {
        Context context = AppContext.getApplication();
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage isn't available, hence the fallback
        // to the internal cache.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** The folder downloaded documents (invoices, gift messages) are kept in. */
    static File getDownloadDir() {
        Context context = AppContext.getApplication();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "downloads");
        }
        // Creating the folder here lets the FileOutputStream below open a file inside it.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Writes a downloaded body to a file of that name in the download folder. */
    public static boolean writeResponseBodyToDisk(String url, ResponseBody body, String fileName) {
        if (body == null || fileName == null) {
            return false;
        }
        File file = new File(getDownloadDir(), fileName);
        // Try-with-resources closes both the body stream and the file, even on failure. An
        // existing file of the same name is truncated and overwritten.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "writeResponseBodyToDisk " + url + ": " + e);
            // Removes the partial file so getFileByName never returns a truncated download.
            file.delete();
            return false;
        }
    }

    /** The downloaded file of that name, or null when there is none. */
    public static File getFileByName(String fileName) {
        if (fileName == null) {
            return null;
        }
        File file = new File(getDownloadDir(), fileName);
        // isFile rejects a directory of that name as well as a missing entry.
        return file.isFile() ? file : null;
    }
}
