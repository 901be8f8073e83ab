// Stand-in for the Facebook Android SDK's FacebookSdk (com.facebook:facebook-core): only the
// initialisation calls the app makes. It keeps the application context for the other stand-ins.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static Context getApplicationContext() {
        // Gives null before sdkInitialize; the SDK throws FacebookSdkNotInitializedException
        // instead.
        return applicationContext;
    }
}
