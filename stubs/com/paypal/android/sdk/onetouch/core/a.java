// Stand-in for PayPal One Touch's entry point (PayPalOneTouchCore, imported by the app under its
// shipped short name "a"): getStartIntent prepares the approval of a request. No PayPal wallet
// app is on this machine, so the approval goes to the browser.
package com.paypal.android.sdk.onetouch.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.paypal.android.sdk.onetouch.core.c.b;

public final class a {
    private a() {
    }

    public static com.paypal.android.sdk.onetouch.core.f.c getStartIntent(Context context, Request request) {
        if (request == null) {
            return new com.paypal.android.sdk.onetouch.core.f.c(false, null, null);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getApprovalUrl()));
        return new com.paypal.android.sdk.onetouch.core.f.c(true, b.browser, intent);
    }
}
