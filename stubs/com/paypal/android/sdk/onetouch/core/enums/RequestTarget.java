// Stand-in for PayPal One Touch's RequestTarget: where an approval is shown.
package com.paypal.android.sdk.onetouch.core.enums;

public enum RequestTarget {
    wallet,
    browser
}
