/*
 * Queries a sister app's content provider and keeps the values of the first row in fields. The
 * caller builds it with a package from AutoLoginPackage's finders, calls load, then reads the
 * getters. Each field stays null when the app is absent, the query fails or the row lacks that
 * column. The static string helper is shared with AutoLoginParser.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

/**
 * The sign-in a sister app shares: its install id, session key, country and language. The app
 * shares them through its content provider (authority "package.autologin", path "login").
 */
public class AutoLoginInfo {

    private final AutoLoginPackage autoLoginPackage;
    private String installId;
    private String sessionKey;
    private String countryCode;
    private String languageCode;

    public AutoLoginInfo(AutoLoginPackage autoLoginPackage) {
        this.autoLoginPackage = autoLoginPackage;
    }

    /** Reads the shared sign-in; what cannot be read stays null. Returns this. */
    public AutoLoginInfo load(Context context) {
        // A package with no context means no sister app was found, so nothing is queried.
        if (autoLoginPackage == null || autoLoginPackage.context == null || context == null) {
            return this;
        }
        Uri uri = Uri.parse("content://" + autoLoginPackage.authority() + "/login");
        // try-with-resources closes the cursor whether or not a row is read.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Only the first row counts; a null or empty cursor leaves the fields as they were.
            if (cursor != null && cursor.moveToFirst()) {
                installId = string(cursor, "install_id");
                sessionKey = string(cursor, "session_key");
                countryCode = string(cursor, "country_code");
                languageCode = string(cursor, "language_code");
            }
        } catch (RuntimeException e) {
            Logger.e("AutoLoginInfo", "load " + autoLoginPackage.packageName + ": " + e);
        }
        return this;
    }

    static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for a missing column, which maps to null instead of an
        // exception.
        return index >= 0 ? cursor.getString(index) : null;
    }

    public String getInstallId() {
        return installId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
