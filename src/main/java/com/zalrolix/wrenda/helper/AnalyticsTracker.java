/*
 * Sends the app's analytics: screen views, events, user properties, purchase conversions and
 * exception reports. Most paths end in one of the two sendFirebaseEvent overloads, which build a
 * Bundle and clean its event name and keys through sanitizeEventName and sanitizeBundle before
 * logging it. Purchase tracking fans a completed order out to Firebase, the AdWords conversion
 * reporter and the registration trackers. When DeveloperPreference reports Firebase as disabled,
 * the Firebase paths log and return. recentExceptionHashes is the only state held across calls; it
 * suppresses repeat exception reports.
 */
package com.zalrolix.wrenda.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.crash.CrashReporter;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationAnalytics;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationTracker;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsTracker {
    /**
     * Hash codes of exception descriptions already reported by sendExceptionToCloud. Entries are
     * only ever added, so for the life of the process each description, or any other with the same
     * hash, is reported at most once.
     */
    private static List<Integer> recentExceptionHashes = new ArrayList<>();

    /**
     * Runs only when the experiment manager is enabled. The screen name gets a fixed prefix, so
     * "Cart" is tracked as "Android-Screen-Cart".
     */
    public static void sendTaplyticsView(Context context, String screenName) {
        if (ExperimentManager.sharedInstance().isEnabled()) {
            ExperimentManager.sharedInstance().trackEvent("Android-Screen-" + screenName);
        }
    }

    /**
     * Logs an event named after the cleaned screen name, then marks that screen as current. A null
     * activity sends nothing, and any exception is printed rather than thrown to the caller.
     */
    public static void sendView(FragmentActivity context, String screenName) {

        try {
            if (DeveloperPreference.isClientFirebaseDisable()) {
                Logger.e("TrackerHelper", "sendView: firebase is disabled");
                return;
            }
            if (context != null) {
                sendFirebaseEvent(context, screenName, null);

                FirebaseAnalytics.getInstance(context).setCurrentScreen(context, screenName, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to prefixing the label with the cart code. The value is unboxed on the way to
     * sendFirebaseEvent, so it must not be null.
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        sendEvent(context, category, action, label, value, true);
    }

    public static void sendEvent(Context context, String category, String action, String label, Long value, boolean accountTrackerCartCode) {
        // The experiment event joins the raw parts with dashes, so ("Cart", "Tap", "Checkout")
        // becomes "Cart-Tap-Checkout", without the cart code.
        if (ExperimentManager.sharedInstance().isEnabled()) {
            ExperimentManager.sharedInstance().trackEvent(category + "-" + action + "-" + label);
        }

        // With a cart code of "A1" and a label of "Share", the Firebase Label becomes "A1 Share".
        if (accountTrackerCartCode) {
            String cartCode = PBCart.getInstance().getCartCode();

            sendFirebaseEvent(context, category, action, cartCode + " " + label, value);
        } else {
            sendFirebaseEvent(context, category, action, label, value);
        }
    }

    /**
     * Classifies the user and records the class twice: as a Dimension event and as the
     * custom_user_type user property. A first launch always wins. Otherwise the user counts as
     * Returning only when logged in with a non-empty last order number, and as New in every other
     * case.
     */
    public static void doGADimensionByAppLaunch(boolean isFirstLaunch) {
        if (isFirstLaunch) {
            sendDimensionEvent(UserType.FirstLaunch);
            setFireBaseUserProperty("custom_user_type", UserType.FirstLaunch.toString());
        } else {
            if (AccountManager.hasLogin()
                    && AccountManager.getLastOrderNo() != null
                    && !AccountManager.getLastOrderNo().isEmpty()) {
                sendDimensionEvent(UserType.Returning);
                setFireBaseUserProperty("custom_user_type", UserType.Returning.toString());
            } else {
                sendDimensionEvent(UserType.New);
                setFireBaseUserProperty("custom_user_type", UserType.New.toString());
            }
        }
    }

    /**
     * Updates the AmplitudeTracker user properties before the Firebase property, and skips both
     * when Firebase is disabled.
     */
    public static void setFireBaseUserProperty(String key, String value) {
        if (DeveloperPreference.isClientFirebaseDisable()) {
            Logger.e("TrackerHelper", "setFireBaseUserProperty: firebase is disabled");
            return;
        }

        AmplitudeTracker.updateUserProperty();
        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setUserProperty(key, value);
    }

    /**
     * Each dimensionValue doubles as an index into labels, so the constructor numbers must stay in
     * the same order as the array entries.
     */
    public enum UserType {
        FirstLaunch(0),
        New(1),
        Returning(2);

        private int dimensionValue = 0;
        private String[] labels = {"1st Launch", "New", "Returning"};
        UserType(int value) {
            this.dimensionValue = value;
        }

        /**
         * Returns the readable label, for example "1st Launch" for FirstLaunch; this text is what
         * goes into the custom_user_type property.
         */
        @Override
        public String toString() {
            return labels[this.dimensionValue];
        }
    }

    /**
     * Sends an event named "Dimension" with an empty action, the region dimension as the label and
     * the user type's number (0, 1 or 2) as the value.
     */
    private static void sendDimensionEvent(UserType who) {
        sendFirebaseEvent(
                PurpleRainApp.getLastInstance(),
                "Dimension",
                "",
                "" + getRegionDimension(),
                who.dimensionValue);
    }

    /**
     * Returns 1 from every region check and from the fallback.
     */
    private static int getRegionDimension() {
        if (AppStrings.isUS()) {
            return 1;
        }
        if (AppStrings.isUK()) {
            return 1;
        }
        if (AppStrings.isFR()) {
            return 1;
        }
        if(AppStrings.isDE())
        {
            return 1;
        }
        if(AppStrings.isIT())
        {
            return 1;
        }
        if(AppStrings.isES())
        {
            return 1;
        }
        if(AppStrings.isIE())
        {
            return 1;
        }
        if(AppStrings.isNL())
        {
            return 1;
        }
        if(AppStrings.isBE())
        {
            return 1;
        }
        if(AppStrings.isPL())
        {
            return 1;
        }
        if(AppStrings.isAT())
        {
            return 1;
        }
        return 1;
    }

    /**
     * Accepts either an order or an object that wraps it under "orderInfo". An "orderInfo" entry
     * that is not an object gives null, and so false.
     */
    public static boolean isTestCard(JSONObject order) {
        if (order == null) {
            return false;
        }

        JSONObject target = order;
        if (order.has("orderInfo")) {
            target = order.optJSONObject("orderInfo");
        }

        JSONArray paymentArray = target == null ? null : target.optJSONArray("payments");
        if (paymentArray != null) {
            try {
                // optString yields an empty string for a missing field, so the null check never
                // decides anything. Both comparisons ignore case, so a payment with ptype "CC" and
                // cc_last4 "test" counts as a test card.
                for (int i = 0; i < paymentArray.length(); i++) {
                    // An element that is not a JSONObject throws here. The catch below then ends
                    // the scan, and any later payments are never checked.
                    JSONObject payment = (JSONObject) paymentArray.get(i);
                    String type = payment.optString("ptype");
                    if (type != null &&  type.equalsIgnoreCase("cc")) {
                        String card = payment.optString("cc_last4");
                        if (!TextUtils.isEmpty(card) && card.equalsIgnoreCase("TEST")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Only a normal cart purchase is tracked, and a null upsell type counts as normal. The
     * AmplitudeTracker call comes before the review and stage check, so it runs even when every
     * other report is skipped.
     */
    public static void sendoutEcommerceTracking(Context context, CartSummary summary, String orderNo, CheckoutFactory.UpsellType upsellType, boolean isReviewMode, boolean isFirstOrder, CheckoutFactory.PaymentMethod paymentMethod) {
        if (upsellType != null && upsellType != CheckoutFactory.UpsellType.NORMAL_CART) {
            return;
        }

        AmplitudeTracker.checkOutPaymentReceivedSuccess(AmplitudeTracker.getOrder(summary, paymentMethod), orderNo, isFirstOrder, CartOrderManager.getInstance().countBooksInCart(), true);

        if (isReviewMode || ServerConfig.serverKind() == ServerKind.STAGE) {
            return;
        }

        // A zero or negative total becomes 0.01 for the Firebase value, the notification and the
        // AdWords price. The registration trackers below still get the raw summary.total.
        double total = summary.total;
        if (total <= 0.0) {
            total = 0.01d;
        }

        try {
            Bundle param = new Bundle();
            param.putString("transaction_id", orderNo);
            param.putString("affiliation", "In-app Store");
            param.putDouble("value", total);
            param.putDouble("tax", summary.tax);
            param.putDouble("shipping", summary.shippingCost);
            param.putString("currency", AppStrings.getCurrencyCode());

            // sendFirebaseEvent cleans and updates this same Bundle in place. The
            // initiate_purchase event then reuses it, already cleaned, with item_category
            // overwritten to its own name.
            sendFirebaseEvent(context, "purchase", param);

            if (isFirstOrder) {
                sendFirebaseEvent(context, "initiate_purchase", param);
            }
        }
        catch (Exception ex) {
            PhotobookLogger.error(ex.toString());
        }

        // Facebook
        String orderAov = DeveloperPreference.getOrderAov();
        // Unlike the Firebase and AdWords reports, this call has no try block around it, so an
        // exception here would leave the later reports unsent.
        RegistrationTracker.trackPurchase(orderAov, summary.total, isFirstOrder, orderNo, 0);
        // A debug switch that also shows the purchase as a local notification. The %S format
        // upper-cases the currency, so a total of 12.5 shows as "12.500000 EUR".
        boolean showNotification = AppPreferences.instance().getBoolean("FPPurchaseEventShowEnable", false);
        if (showNotification) {
            showPurchaseNotification("Facebook purchase event", String.format(Locale.getDefault(), "Facebook purchase event has sent out, money: %f %S", total, AppStrings.getCurrencyCode()));
        }

        try {
            AdWordsTrackPurchase(context, String.valueOf(total));
        }
        catch (Exception ex) {
            PhotobookLogger.error(ex.toString());
        }

        if (DeveloperPreference.isClientAppsFlyerPurchaseEventEnable()) {
            RegistrationAnalytics.trackPurchase(orderAov, summary.total, isFirstOrder, orderNo, summary.tax, summary.shippingCost);
        }

        PhotobookLogger.log(String.format("%s Ecommerce has been sent out.", orderNo));
    }

    /**
     * Checks regions in a fixed order and returns the id for the first match, or an empty string
     * when none matches. labelOfConversionTracking uses the same order so that the id and label
     * returned for a region belong together.
     */
    public static String idOfConversionTracking() {
        if (AppStrings.isUS()) {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        if (AppStrings.isFR()) {
            return "YOUR_ADWORDS_CONVERSION_ID_2";
        }
        if (AppStrings.isUK()) {
            return "YOUR_ADWORDS_CONVERSION_ID_3";
        }
        if(AppStrings.isDE())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        if(AppStrings.isIT())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        if(AppStrings.isES())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        if(AppStrings.isNL())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        if(AppStrings.isBE())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        if(AppStrings.isPL())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        if(AppStrings.isIE())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_3";
        }
        if(AppStrings.isAT())
        {
            return "YOUR_ADWORDS_CONVERSION_ID_1";
        }
        return "";
    }

    /**
     * Gives the conversion label that pairs with idOfConversionTracking for the same region, and
     * an empty string for an unmatched region.
     */
    public static String labelOfConversionTracking() {
        if (AppStrings.isUS()) {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        if (AppStrings.isFR()) {
            return "YOUR_ADWORDS_CONVERSION_LABEL_2";
        }
        if (AppStrings.isUK()) {
            return "YOUR_ADWORDS_CONVERSION_LABEL_3";
        }
        if(AppStrings.isDE())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        if(AppStrings.isIT())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        if(AppStrings.isES())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        if(AppStrings.isNL())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        if(AppStrings.isBE())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        if(AppStrings.isPL())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        if(AppStrings.isIE())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_3";
        }
        if(AppStrings.isAT())
        {
            return "YOUR_ADWORDS_CONVERSION_LABEL_1";
        }
        return "";
    }

    /**
     * Reports the conversion through the application context, with the price passed as text such
     * as "0.01". Failures are logged, not thrown.
     */
    public static void AdWordsTrackPurchase(Context context, String price) {
        try {
            AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(), AnalyticsTracker.idOfConversionTracking(), AnalyticsTracker.labelOfConversionTracking(), price, true);
        }
        catch (Exception ex) {
            PhotobookLogger.error(ex.toString());
        }
    }

    /**
     * Builds a dismiss-on-tap notification with no content intent. The id is drawn at random from
     * 0 to 9999, so later notifications usually don't replace earlier ones, though two can share
     * an id.
     */
    private static void showPurchaseNotification(String title, String msg) {
        NotificationManager manager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(PurpleRainApp.getLastInstance());
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(msg);
        builder.setWhen(new Date().getTime());
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setContentIntent((PendingIntent) null);
        Notification n = builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify((new SecureRandom()).nextInt(10000), n);
    }

    /**
     * Logs through the application instance, not the given context. A null param starts an empty
     * Bundle. Otherwise the caller's Bundle gets item_category set to the cleaned event name and
     * is cleaned in place, so the caller sees those changes.
     */
    public static void sendFirebaseEvent(Context context, String category, Bundle param) {
        if (DeveloperPreference.isClientFirebaseDisable()) {
            Logger.e("TrackerHelper", "sendFirebaseEvent: firebase is disabled");
            return;
        }

        Bundle bundle = param != null ? param : new Bundle();
        String eventName = sanitizeEventName(category);

        bundle.putString("item_category", eventName);

        Bundle sanitizeBundle = sanitizeBundle(bundle);
        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(eventName, sanitizeBundle);
    }

    /**
     * Builds a fresh Bundle from the four values and logs it under the cleaned category name.
     */
    public static void sendFirebaseEvent(Context context, String category, String action, String label, long value) {
        if (DeveloperPreference.isClientFirebaseDisable()) {
            Logger.e("TrackerHelper", "sendFirebaseEvent: firebase is disabled");
            return;
        }

        Bundle bundle = new Bundle();
        String eventName = sanitizeEventName(category);

        bundle.putString("item_category", eventName);
        bundle.putString("Action", action);
        bundle.putString("Label", label);
        bundle.putLong("value", value);

        Bundle sanitizeBundle = sanitizeBundle(bundle);
        Logger.d("test log", "firebase param size = " + (sanitizeBundle == null ? 0 : sanitizeBundle.size()));
        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(eventName, sanitizeBundle);
    }

    /**
     * The Bundle is cleaned here and cleaned again inside sendFirebaseEvent, which also adds
     * item_category "Exception"; its keys come through both passes unchanged.
     */
    public static void sendExceptionToFirebase(String exceptionDescription, boolean isFatal) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("Is_Fatal", isFatal);
        bundle.putString("Exception_Description", exceptionDescription);

        bundle = sanitizeBundle(bundle);

        sendFirebaseEvent(PurpleRainApp.getLastInstance(), "Exception", bundle);
    }

    // Replaces non-word characters with '_', strips leading non-letters and shortens long names
    private static String sanitizeEventName(final String name) {
        if (!TextUtils.isEmpty(name)) {

            String filtered = name.replaceAll("[\\W]+", "_");
            filtered = filtered.replaceFirst("^[^a-zA-Z]+", "");

            if (!TextUtils.isEmpty(filtered) && filtered.length() > 40) {
                filtered = filtered.substring(0, 39);
            }

            return filtered;
        }

        return "";
    }

    // Cleans every key, trims text values to 100 characters and drops null or unsupported values
    private static Bundle sanitizeBundle(Bundle bundle) {
        if (bundle == null) {
            return bundle;
        }
        Set<String> keys = bundle.keySet();
        if (keys == null || keys.isEmpty()) {
            return bundle;
        }
        // Loops over a copy of the keys because the loop removes and adds keys in the Bundle
        // itself.
        Set<String> copys = new HashSet<>(keys);
        for (String key : copys) {
            Object value = bundle.get(key);
            if (value == null) {
                bundle.remove(key);
            } else if (value instanceof String) {
                bundle.remove(key);
                // Strings longer than 100 characters keep only their first 100.
                bundle.putString(sanitizeEventName(key), ((String) value).length() > 100 ? ((String) value).substring(0, 100) : (String) value);
            } else if (value instanceof CharSequence) {
                bundle.remove(key);
                bundle.putCharSequence(sanitizeEventName(key), ((CharSequence) value).length() > 100 ? ((CharSequence) value).subSequence(0, 100) : (CharSequence) value);
            } else if (value instanceof Integer) {
                bundle.remove(key);
                bundle.putInt(sanitizeEventName(key), (Integer) value);
            } else if (value instanceof Byte) {
                bundle.remove(key);
                bundle.putByte(sanitizeEventName(key), (Byte) value);
            }  else if (value instanceof Character) {
                bundle.remove(key);
                bundle.putChar(sanitizeEventName(key), (Character) value);
            } else if (value instanceof Float) {
                bundle.remove(key);
                bundle.putFloat(sanitizeEventName(key), (Float) value);
            } else if (value instanceof Double) {
                bundle.remove(key);
                bundle.putDouble(sanitizeEventName(key), (Double) value);
            } else if (value instanceof Long) {
                bundle.remove(key);
                bundle.putLong(sanitizeEventName(key), (Long) value);
            } else if (value instanceof Short) {
                bundle.remove(key);
                bundle.putShort(sanitizeEventName(key), (Short) value);
            } else if (value instanceof Boolean) {
                bundle.remove(key);
                bundle.putBoolean(sanitizeEventName(key), (Boolean) value);
            } else {
                bundle.remove(key);
            }
        }

        return bundle;
    }

    /**
     * Sets country and language, then reclassifies the user, treating a new install as a first
     * launch.
     */
    public static void setFireBaseCountryProperty(String countryCode, String lang) {
        setFireBaseUserProperty("custom_country", countryCode);
        setFireBaseUserProperty("custom_language", lang);

        doGADimensionByAppLaunch(PurpleRainApp.getLastInstance().isNewInstall);
    }

    /**
     * Builds a description from the top stack frame and the exception text, for example "location
     * = com.x.Foo/bar:42\tjava.lang.IllegalStateException: msg". The hash of that description
     * decides whether the exception has been seen before; only new ones go to the crash reporter.
     * Any failure while doing this is printed, never thrown.
     */
    public static void sendExceptionToCloud(Exception e) {
        if (e == null) {
            return;
        }

        try {
            String targetClassName = "";
            StackTraceElement[] traceElements = e.getStackTrace();
            // An exception with no stack frames keeps an empty location, so it is told apart only
            // by its text.
            if (traceElements != null && traceElements.length > 0) {
                StackTraceElement target = traceElements[0];
                targetClassName = target.getClassName() + "/" + target.getMethodName() + ":" + target.getLineNumber();
            }

            // Each distinct exception location and message is reported only once
            String description = "location = " + targetClassName + "\t" + e.toString();
            int messageIdentifier = description.hashCode();
            if (recentExceptionHashes.contains(messageIdentifier)) {
                return;
            }

            // The hash is recorded before reporting, so a report that throws is not tried again.
            recentExceptionHashes.add(messageIdentifier);

            CrashReporter.getInstance().report(e, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
