/*
 * Builds the client-state parameters sent with network requests. getClientParam reads launch
 * state, the current deep link, which companion apps are installed, the user source and the
 * notification setting from app-wide singletons, and encodes each flag as the string "1"/"0" or
 * "on"/"off". getExperimentNames returns a fixed JSONArray of experiment names.
 */
package com.zalrolix.wrenda.utilities.networking.params;

import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PageViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientParams {

    /**
     * A null or empty reqId leaves out "request_id". A JSONException stops filling, and the keys
     * put before it are still returned.
     */
    public static JSONObject getClientParam(String reqId, boolean fromBackground) {
        String deeplink_url = null;
        JSONObject jsonObj = new JSONObject();
        try {
            // add the request id
            if (!TextUtils.isEmpty(reqId)) {
                jsonObj.put("request_id", reqId);
            }

            // add the info back from the foreground
            jsonObj.put("is_app_enter_foreground", fromBackground ? "1" : "0");

            // Is the first time launch?
            if (PurpleRainApp.getLastInstance().isNewInstall) {
                jsonObj.put("first_launch", "1");
            } else {
                jsonObj.put("first_launch", "0");
            }

            // deepLink
            if (DeepLinkController.sharedController().getCurrentItem() != null &&
                    !TextUtils.isEmpty(DeepLinkController.sharedController().getCurrentItem().url)) {
                // The current item is read again only after it has been checked as non-null with a
                // non-empty url.
                deeplink_url = DeepLinkController.sharedController().getCurrentItem().url;
                jsonObj.put("deeplink_url", deeplink_url);
            }

            // whether any of the related apps is missing
            boolean hasAllParties = PageViewUtils.isPTInstalled(PurpleRainApp.getLastInstance()) &&
                    PageViewUtils.isFPInstalled(PurpleRainApp.getLastInstance());
            // The region decides which apps count: every region needs PT and FP, the US also needs
            // Ink US and Gift, and the UK also needs FCUK.
            if (AppStrings.isUS()) {
                hasAllParties = hasAllParties &&
                        PageViewUtils.isInkUSInstalled(PurpleRainApp.getLastInstance()) &&
                        PageViewUtils.isGiftInstalled(PurpleRainApp.getLastInstance());
            }
            if (AppStrings.isUK()) {
                hasAllParties = hasAllParties &&
                        PageViewUtils.isFCUKInstalled(PurpleRainApp.getLastInstance());
            }

            if (hasAllParties) {
                // Reports "0" only when every app for the region is present. For example, a US
                // device with FP, PT and Ink US but no Gift reports "1".
                jsonObj.put("has_uninstalled_apps", "0");
            } else {
                jsonObj.put("has_uninstalled_apps", "1");
            }

            // FP installed
            if (PageViewUtils.isFPInstalled(PurpleRainApp.getLastInstance())) {
                // Unlike has_uninstalled_apps, the per-app flags from here on are reported for
                // every region.
                jsonObj.put("has_fp_install", "1");
            } else {
                jsonObj.put("has_fp_install", "0");
            }

            // PB installed
            jsonObj.put("has_pb_install", "1");

            // PT installed
            if (PageViewUtils.isPTInstalled(PurpleRainApp.getLastInstance())) {
                jsonObj.put("has_pt_install", "1");
            } else {
                jsonObj.put("has_pt_install", "0");
            }

            // Ink installed
            if (PageViewUtils.isInkUSInstalled(PurpleRainApp.getLastInstance())) {
                jsonObj.put("has_ink_install", "1");
            } else {
                jsonObj.put("has_ink_install", "0");
            }

            // FCUK installed
            if (PageViewUtils.isFCUKInstalled(PurpleRainApp.getLastInstance())) {
                jsonObj.put("has_fc_install", "1");
            } else {
                jsonObj.put("has_fc_install", "0");
            }

            // FG installed
            if (PageViewUtils.isGiftInstalled(PurpleRainApp.getLastInstance())) {
                jsonObj.put("has_fg_install", "1");
            } else {
                jsonObj.put("has_fg_install", "0");
            }

            // customer source
            if (!TextUtils.isEmpty(DeepLinkController.sharedController().getUserSource())) {
                // Left out when the deep-link user source is null or empty.
                jsonObj.put("customer_code", DeepLinkController.sharedController().getUserSource());
            }

            // push notification on/off
            String pushNotification = "off";
            NotificationManagerCompat notificationManager = NotificationManagerCompat
                    .from(PurpleRainApp.getLastInstance());
            // Reflects whether the user has blocked this app's notifications as a whole, read
            // through NotificationManagerCompat.
            if (notificationManager.areNotificationsEnabled()) {
                pushNotification = "on";
            }
            jsonObj.put("push_notif_onoff", pushNotification);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;

    }

    /**
     * Returns the same four experiment names for either value of the flag.
     */
    public static JSONArray getExperimentNames(boolean isFirstTimeLanuchApp) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("return_select_book_1910");
        jsonArray.put("springboard_2002");
        jsonArray.put("pb_drawer");
        jsonArray.put("sb_8x8_price_exp");
        return jsonArray;

    }

}
