/*
 * Keeps the install id in ConfigStore under one key, where an empty string means no id. On request
 * it also mirrors the id into a dot-named file in the app's files folder. Recovery looks at the
 * settings first, then the file, and copies an id found in the file back into the settings.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the one id of this install. The id lives in the library's settings; written with
 * backup, it is also kept in a file of the app's external files folder, from which
 * {@link #checkOldIdExisted()} brings back an earlier id.
 */
public class InstallIdStore {

    private static final String KEY_INSTALL_ID = "install_id";
    private static final String BACKUP_FILE_NAME = ".install_id";

    /** The stored id, or null while none is stored. */
    public static String getInstalledId() {
        String id = ConfigStore.instance().getString(KEY_INSTALL_ID, null);
        // writeInstalledId stores null as "", so an empty value and an absent key both read as
        // null here.
        return TextUtils.isEmpty(id) ? null : id;
    }

    /** Stores the id; an empty id clears it. */
    public static void writeInstalledId(String id) {
        writeInstalledId(id, false);
    }

    /** Stores the id and, with backup, also the backup file. */
    public static void writeInstalledId(String id, boolean backup) {
        // Null becomes "", so clearing always leaves the key present; getInstalledId turns it back
        // into null.
        ConfigStore.instance().putString(KEY_INSTALL_ID, id == null ? "" : id);
        // Only a non-empty id is backed up. Clearing the id leaves an existing backup file
        // untouched, so checkOldIdExisted can still bring the earlier id back.
        if (backup && !TextUtils.isEmpty(id)) {
            File file = backupFile();
            if (file != null) {
                // The file is overwritten whole. A write error is only logged, and the settings
                // value written above stays.
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(id.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Logger.e("InstallIdStore", "writeInstalledId: " + e);
                }
            }
        }
    }

    /**
     * The stored id, or else the id of the backup file (which is then stored again); null when
     * there is neither.
     */
    public static String checkOldIdExisted() {
        String id = getInstalledId();
        if (id != null) {
            return id;
        }
        File file = backupFile();
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // At most 256 bytes are read; a 36-byte file gets a 36-byte buffer. trim then drops
            // surrounding whitespace and line ends.
            byte[] data = new byte[(int) Math.min(file.length(), 256)];
            int n = in.read(data);
            String old = n > 0 ? new String(data, 0, n, StandardCharsets.UTF_8).trim() : "";
            if (old.isEmpty()) {
                return null;
            }
            // The recovered id is stored again so that later getInstalledId calls find it without
            // reading the file.
            ConfigStore.instance().putString(KEY_INSTALL_ID, old);
            return old;
        } catch (IOException e) {
            Logger.e("InstallIdStore", "checkOldIdExisted: " + e);
            return null;
        }
    }

    private static File backupFile() {
        Context context = AppContext.getApplication();
        if (context == null) {
            return null;
        }
        // getExternalFilesDir returns null when shared storage is unavailable; the app's internal
        // files folder is then used instead.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, BACKUP_FILE_NAME);
    }
}
