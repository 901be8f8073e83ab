package com.zalrolix.common.launch;

import com.zalrolix.wrenda.tools.AppPreferences;

/**
 * Records the first launch of the install.
 */
public class LaunchManager {
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static LaunchManager instance;

    public static synchronized LaunchManager getInstance() {
        if (instance == null) {
            instance = new LaunchManager();
        }
        return instance;
    }

    /** Keeps the time of the first launch; later calls leave it. */
    public void onFirstLaunch() {
        if (!AppPreferences.instance().contains(KEY_FIRST_LAUNCH_TIME)) {
            AppPreferences.instance().putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis());
        }
    }
}
