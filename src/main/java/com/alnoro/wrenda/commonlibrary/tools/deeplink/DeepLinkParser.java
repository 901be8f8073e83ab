/*
 * Turns the target_url string of an App Link data bundle into a Uri.
 */
package com.alnoro.wrenda.commonlibrary.tools.deeplink;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/** Reads the target of an inbound App Link. */
public class DeepLinkParser {

    /** The "target_url" of the App Link data (may be null), or null when there is none. */
    public static Uri getTargetUrlFromInboundIntent(Bundle appLinkData) {
        if (appLinkData == null) {
            return null;
        }
        String target = appLinkData.getString("target_url");
        // Both a missing key and an empty string give null rather than an empty Uri.
        return TextUtils.isEmpty(target) ? null : Uri.parse(target);
    }
}
