// Stand-in for PayPal One Touch's PayPalOneTouchCore: getStartIntent prepares the approval of a
// request. No PayPal wallet app is on this machine, so the approval goes to the browser.
package com.paypal.android.sdk.onetouch.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.paypal.android.sdk.onetouch.core.enums.RequestTarget;
import com.paypal.android.sdk.onetouch.core.sdk.PendingRequest;

public final class PayPalOneTouchCore {
    private PayPalOneTouchCore() {
    }

    public static PendingRequest getStartIntent(Context context, Request request) {
        if (request == null) {
            return new PendingRequest(false, null, null);
        }
        // Always the browser; the real library prefers an installed PayPal wallet app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getApprovalUrl()));
        return new PendingRequest(true, RequestTarget.browser, intent);
    }
}
