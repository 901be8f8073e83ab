/*
 * Lazily created singleton whose only job is storing the given app user id in app preferences
 * under the "FB_AppUserID" key, replacing any earlier value.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.tools.AppPreferences;

public class FbUserIdHolder {
    private static FbUserIdHolder sInstance = null;
    private FbUserIdHolder() {}

    public static FbUserIdHolder shareInstance() {
        if(sInstance == null) {
            sInstance = new FbUserIdHolder();
        }
        return sInstance;
    }

    public void setAppUserId(String strAppUserId) {
        AppPreferences.instance().putString("FB_AppUserID", strAppUserId);
    }
}
