package com.zalrolix.wrenda.helper;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.PurpleRainApp;

/**
 * Checks network availability through the application instance rather than the given context. If
 * there is no network, it shows the PayPal network error dialog on that context and returns false.
 */
public class NetworkAvailabilityChecker {
    public static boolean checkNetworkAvailableAndAlert(Context context) {
        if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            PayPalErrorDialog.sharedController().showPayPalNetworkError(context);
            return false;
        }
        return true;
    }
}
