// Stand-in for Google Pay's WalletConstants.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    public static final int TOTAL_PRICE_STATUS_NOT_CURRENTLY_KNOWN = 1;
    public static final int TOTAL_PRICE_STATUS_ESTIMATED = 2;
    public static final int TOTAL_PRICE_STATUS_FINAL = 3;
    public static final int ERROR_CODE_BUYER_ACCOUNT_ERROR = 409;

    private WalletConstants() {
    }
}
