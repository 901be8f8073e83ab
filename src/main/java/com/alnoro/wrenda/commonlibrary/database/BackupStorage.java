/*
 * Reads and writes whole JSON objects as UTF-8 files. Every public method resolves a File (from an
 * absolute path, under getFilesDir(), or a backup path) and passes it to readJSON or writeJSON.
 * I/O and parse errors therefore always end in a log line and then null or false. The undo/redo
 * helpers add only folder handling: saving creates the backup folder first, and removing deletes
 * the whole folder tree.
 */
package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps JSON documents in files: under the app's internal files directory (by name), at a full
 * path, or as undo/redo backups in a backup directory. Readers return null when there is no
 * file or it does not hold a JSON object; writers return whether the file was written.
 */
public class BackupStorage {

    private static final String TAG = "BackupStorage";

    // ---- files by full path -----------------------------------------------------------------

    public static JSONObject getJSONFormFile(String path) {
        // A null path returns null without touching the disk.
        if (path == null) {
            return null;
        }
        return readJSON(new File(path));
    }

    public static boolean saveJSONToFile(String path, JSONObject json) {
        if (path == null || json == null) {
            return false;
        }
        return writeJSON(new File(path), json);
    }

    // ---- files in internal storage ----------------------------------------------------------

    public static JSONObject getJSONFormInternalStorage(Context context, String fileName) {
        if (context == null || fileName == null) {
            return null;
        }
        return readJSON(new File(context.getFilesDir(), fileName));
    }

    public static boolean saveJSONToInternalStorage(Context context, String fileName, JSONObject json) {
        if (context == null || fileName == null || json == null) {
            return false;
        }
        return writeJSON(new File(context.getFilesDir(), fileName), json);
    }

    // ---- undo/redo backups ------------------------------------------------------------------

    public static JSONObject getBackupJSONFromInternalStorage(String filePath) {
        return getJSONFormFile(filePath);
    }

    /** Writes a backup file, creating the backup directory when it is missing. */
    public static boolean saveBackupJSONToInternalStorage(String backupDir, String filePath, JSONObject json) {
        // backupDir and filePath are independent arguments. A null backupDir skips folder
        // creation, and writeJSON still creates filePath's own parent folder.
        if (backupDir != null) {
            File dir = new File(backupDir);
            // exists() is checked first because mkdirs() returns false for a folder that already
            // exists, which would otherwise count as a failure.
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.e(TAG, "saveBackupJSONToInternalStorage: cannot create " + backupDir);
                return false;
            }
        }
        return saveJSONToFile(filePath, json);
    }

    /** Deletes the backup directory with everything in it. */
    public static boolean removeBackupJSONFromInternalStorage(String backupDir) {
        if (backupDir == null) {
            return false;
        }
        // A folder that is already gone counts as success, so this returns true.
        return deleteRecursively(new File(backupDir));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static JSONObject readJSON(File file) {
        // Directories and absent paths return null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized to the file length. The loop repeats because one read may return
            // fewer bytes, and it stops early at end of stream, parsing only what was read.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Only a top-level object is accepted. An array, a bare value or an empty file (parsed
            // as "") throws JSONException and yields null.
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.e(TAG, "readJSON " + file + ": " + e);
            return null;
        }
    }

    private static boolean writeJSON(File file, JSONObject json) {
        File parent = file.getParentFile();
        // The mkdirs result is not checked. If the folder cannot be made, opening the stream
        // throws IOException and false is returned.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so the old content is replaced rather than
        // appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "writeJSON " + file + ": " + e);
            return false;
        }
    }

    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        // listFiles returns null for a plain file, so files skip straight to their own delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child results are ignored. If any child survives, the folder's own delete fails
                // and the method returns false.
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
