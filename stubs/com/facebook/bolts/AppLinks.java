// Stand-in for the Facebook (Bolts) AppLinks helper: reads the App Link data of an incoming intent.
package com.facebook.bolts;

import android.content.Intent;
import android.os.Bundle;

public final class AppLinks {
    public static final String KEY_NAME_APPLINK_DATA = "al_applink_data";

    private AppLinks() {
    }

    public static Bundle getAppLinkData(Intent intent) {
        return intent == null ? null : intent.getBundleExtra(KEY_NAME_APPLINK_DATA);
    }
}
