/*
 * A single pass-through that returns AppContext's AppType for the running app, read again on each
 * call.
 */
package com.alnoro.wrenda.commonlibrary.data;

import com.alnoro.wrenda.commonlibrary.model.AppType;

/** The app's state under the name the Kotlin photo pickers use; see {@link AppContext}. */
public class AppInfo {

    public static AppType getAppName() {
        return AppContext.getAppName();
    }
}
