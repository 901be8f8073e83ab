/*
 * Queries a sister app's credentials provider and writes the first row into the object given
 * through setCredentials. setCredentials must come before parse, since without it parse returns
 * null at once. parse returns that same object, now filled, or null.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

/**
 * Reads the credentials a sister app shares (authority "package.autologin", path "credentials")
 * into the credentials object it was given.
 */
public class AutoLoginParser {

    private AutoLoginCredentials credentials;

    public void setCredentials(AutoLoginCredentials credentials) {
        this.credentials = credentials;
    }

    /** The filled credentials, or null when the app shares none. */
    public Object parse(AutoLoginPackage autoLoginPackage, Context context) {
        if (credentials == null || autoLoginPackage == null || autoLoginPackage.context == null || context == null) {
            return null;
        }
        Uri uri = Uri.parse("content://" + autoLoginPackage.authority() + "/credentials");
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // No cursor or an empty one means nothing is shared, so the result is null and the
            // credentials are left as they were.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            credentials.setLoginKey(AutoLoginInfo.string(cursor, "login_key"));
            credentials.setPassword(AutoLoginInfo.string(cursor, "password"));
            return credentials;
        } catch (RuntimeException e) {
            Logger.e("AutoLoginParser", "parse " + autoLoginPackage.packageName + ": " + e);
            return null;
        }
    }
}
