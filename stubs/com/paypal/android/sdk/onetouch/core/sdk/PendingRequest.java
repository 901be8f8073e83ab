// Stand-in for PayPal One Touch's PendingRequest (members by the SDK's shipped short names: a()
// whether the approval could start, b() its target, c() the intent that shows it).
package com.paypal.android.sdk.onetouch.core.sdk;

import android.content.Intent;

import com.paypal.android.sdk.onetouch.core.enums.RequestTarget;

public final class PendingRequest {
    private final boolean success;
    private final RequestTarget requestTarget;
    private final Intent intent;

    public PendingRequest(boolean success, RequestTarget requestTarget, Intent intent) {
        this.success = success;
        this.requestTarget = requestTarget;
        this.intent = intent;
    }

    public boolean a() {
        return success;
    }

    public RequestTarget b() {
        return requestTarget;
    }

    public Intent c() {
        return intent;
    }
}
