// Stand-in for PayPal One Touch's RequestTarget (imported by the app under its shipped short name
// "c.b"): where an approval is shown.
package com.paypal.android.sdk.onetouch.core.c;

public enum b {
    wallet,
    browser
}
