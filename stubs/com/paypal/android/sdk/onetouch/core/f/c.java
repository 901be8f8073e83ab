// Stand-in for PayPal One Touch's PendingRequest (named by the app under its shipped short name
// "f.c"): a() whether the approval could start, b() its target, c() the intent that shows it.
package com.paypal.android.sdk.onetouch.core.f;

import android.content.Intent;

import com.paypal.android.sdk.onetouch.core.c.b;

public final class c {
    private final boolean success;
    private final b requestTarget;
    private final Intent intent;

    public c(boolean success, b requestTarget, Intent intent) {
        this.success = success;
        this.requestTarget = requestTarget;
        this.intent = intent;
    }

    public boolean a() {
        return success;
    }

    public b b() {
        return requestTarget;
    }

    public Intent c() {
        return intent;
    }
}
