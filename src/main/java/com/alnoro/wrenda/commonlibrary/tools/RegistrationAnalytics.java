/*
 * Sends attribution and event data to the AppsFlyer SDK through its shared instance, always with
 * the application context from AppContext. Registration and purchase events are plain maps of
 * AppsFlyer parameter names to values.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.LoginModel;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/** Install attribution, sign-ups and purchases reported to AppsFlyer. */
public class RegistrationAnalytics {

    public static String getAppsFlyerId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    public static void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        AppsFlyerLib.getInstance().registerConversionListener(context, listener);
    }

    public static void trackRegistration(LoginModel.RegistrationType type) {
        Map<String, Object> values = new HashMap<>();
        // The enum constant's name is what gets reported, so renaming a constant changes the
        // reported method.
        values.put("af_registration_method", type.name());
        AppsFlyerLib.getInstance().logEvent(AppContext.getApplication(), "af_complete_registration", values);
    }

    /** orderAov is the order value the developer settings report instead of the total, if set. */
    public static void trackPurchase(String orderAov, double total, boolean isFirstOrder, String orderNo,
                                     double tax, double shippingCost) {
        Map<String, Object> values = new HashMap<>();
        // The revenue is a string either way: the raw orderAov text when it is non-empty, else the
        // total's decimal form, e.g. 12.5 becomes "12.5".
        values.put("af_revenue", orderAov != null && !orderAov.isEmpty() ? orderAov : String.valueOf(total));
        values.put("af_order_id", orderNo);
        values.put("af_tax", tax);
        values.put("shipping", shippingCost);
        values.put("first_order", isFirstOrder);
        AppsFlyerLib.getInstance().logEvent(AppContext.getApplication(), "af_purchase", values);
        // A first order is logged twice, as af_purchase and as first_purchase, with the same
        // values.
        if (isFirstOrder) {
            AppsFlyerLib.getInstance().logEvent(AppContext.getApplication(), "first_purchase", values);
        }
    }
}
