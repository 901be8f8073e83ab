/*
 * Wraps the shared Amplitude client. init starts the instance with an API key, a context and a
 * user id, and every other call reaches it through Amplitude.getInstance(). The static flag
 * trackOpen is read by init and sendAmplitudeEvent and changed only by setAmplitudeTrackOpen,
 * which also sets the client's opt-out. Each event method builds a JSONObject of properties, often
 * from OrderInfo or SelectionCounts, and passes it with a fixed dotted name to sendAmplitudeEvent.
 * User-property and id calls go straight to the client.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.Application;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's product analytics (Amplitude): the client's set-up, the user and device ids, user
 * properties and the catalogue of screen and button events. Events are sent while tracking is
 * open (see {@link #setAmplitudeTrackOpen}).
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    /**
     * Starts true, so events are sent until tracking is closed. init copies the flag into the
     * client's opt-out, so a closed state chosen before init still holds.
     */
    private static boolean trackOpen = true;

    /** The order as reported with checkout events. */
    public static class OrderInfo {
        public String orderId;
        public String shippingMethod;
        public String paymentType;
        public String currency;
        public float subtotal;
        public float shippingCost;
        public float total;
        /** "CurrentOrder.Upgrade.KEY" to whether the upgrade was chosen. */
        public HashMap<String, Boolean> upgrades = new HashMap<>();

        /**
         * Keys carry the CurrentOrder. prefix, and upgrades entries are copied with their keys as
         * given. A null string field is left out, because org.json's put with a null value removes
         * the key. A NaN or infinite float makes put throw, so the remaining keys, upgrades
         * included, are skipped; the partly filled object is still returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("CurrentOrder.OrderID", orderId);
                json.put("CurrentOrder.ShippingMethod", shippingMethod);
                json.put("CurrentOrder.PaymentType", paymentType);
                json.put("CurrentOrder.Currency", currency);
                json.put("CurrentOrder.Subtotal", subtotal);
                json.put("CurrentOrder.ShippingCost", shippingCost);
                json.put("CurrentOrder.Total", total);
                if (upgrades != null) {
                    for (Map.Entry<String, Boolean> entry : upgrades.entrySet()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                Logger.e(TAG, "OrderInfo.toJson: " + e);
            }
            return json;
        }
    }

    /** How many photos were picked from each source. */
    public static class SelectionCounts {
        /**
         * photoSelectionPhotosConfirmed sends every count, zeros included, under
         * CurrentOrder.NumOfPhotos keys.
         */
        public int local;
        public int facebook;
        public int picasa;
        public int instagram;
        public int dropbox;
        public int freePrints;
        public int googleDrive;
        public int oneDrive;
    }

    // ---- set-up and ids ---------------------------------------------------------------------

    public static void init(String apiKey, Activity activity, Application app, String userId) {
        // The activity is used as context when given, otherwise the application, to start the
        // shared client with the API key and user id.
        AmplitudeClient client = Amplitude.getInstance().initialize(activity != null ? activity : app, apiKey, userId);
        // Foreground tracking needs the Application, so it is skipped when app is null.
        if (app != null) {
            client.enableForegroundTracking(app);
        }
        // Mirrors trackOpen, so closing tracking before init still opts the new client out.
        client.setOptOut(!trackOpen);
    }

    /** Opens or closes tracking; closed, nothing is sent. */
    public static void setAmplitudeTrackOpen(boolean open) {
        // The flag stops sendAmplitudeEvent before it even logs. The client opt-out is the only
        // thing governing setUserProperty and sendUserProperty, because they never check the flag.
        trackOpen = open;
        Amplitude.getInstance().setOptOut(!open);
    }

    public static void setUserId(String userId) {
        Amplitude.getInstance().setUserId(userId);
    }

    public static void setDeviceId(String deviceId) {
        // A null or empty id is ignored, leaving the client's current device id in place.
        if (deviceId != null && !deviceId.isEmpty()) {
            Amplitude.getInstance().setDeviceId(deviceId);
        }
    }

    /** Forgets the signed-in user: no user id, a new device id, no user properties. */
    public static void resetUser() {
        AmplitudeClient client = Amplitude.getInstance();
        // Clearing the user id and making a fresh device id means later events share neither id
        // with this user's earlier ones.
        client.setUserId(null);
        client.regenerateDeviceId();
        client.clearUserProperties();
    }

    public static String getThisActivityName() {
        // The name comes from AppContext; this class keeps no activity state of its own.
        return AppContext.getThisActivityName();
    }

    public static String getLastActivityName() {
        return AppContext.getLastActivityName();
    }

    // ---- sending ----------------------------------------------------------------------------

    protected static void sendAmplitudeEvent(String eventName) {
        // Sends the event with no properties.
        sendAmplitudeEvent(eventName, null);
    }

    protected static void sendAmplitudeEvent(String eventName, JSONObject properties) {
        // Checked first, so while tracking is closed the event is neither logged nor sent.
        if (!trackOpen) {
            return;
        }
        // The debug line is the event name, followed by the JSON when there is any, e.g.
        // App.Launched {"NewInstall":true}.
        Logger.d(TAG, eventName + (properties != null ? " " + properties : ""));
        Amplitude.getInstance().logEvent(eventName, properties);
    }

    public static void setUserProperty(String name, String value) {
        // Sends one property as a user-property update; trackOpen is not checked here.
        Amplitude.getInstance().setUserProperties(properties(name, value));
    }

    protected static void sendUserProperty(String countryCode, String userType, String languageCode) {
        // Three fixed keys; a null argument drops its key, because put with a null value removes
        // it.
        JSONObject json = new JSONObject();
        try {
            json.put("Country", countryCode);
            json.put("UsageStatus", userType);
            json.put("Language", languageCode);
        } catch (JSONException e) {
            Logger.e(TAG, "sendUserProperty: " + e);
        }
        Amplitude.getInstance().setUserProperties(json);
    }

    static JSONObject properties(String name, Object value) {
        // Builds the one-key object that event methods then extend; a null value gives an empty
        // object. A JSONException is logged and the object is returned anyway.
        JSONObject json = new JSONObject();
        try {
            json.put(name, value);
        } catch (JSONException e) {
            Logger.e(TAG, "properties: " + e);
        }
        return json;
    }

    // ---- events -----------------------------------------------------------------------------

    protected static void appLaunched(boolean isNewInstall, String cartName) {
        // Example: (true, "main") gives {"NewInstall":true,"CartName":"main"}; a null cartName
        // leaves only NewInstall.
        JSONObject json = properties("NewInstall", isNewInstall);
        try {
            json.put("CartName", cartName);
        } catch (JSONException e) {
            Logger.e(TAG, "appLaunched: " + e);
        }
        sendAmplitudeEvent("App.Launched", json);
    }

    public static void PCADisplayed(String appName, Object offerId) {
        JSONObject json = properties("AppName", appName);
        try {
            // String.valueOf makes OfferID always present and always a string: 42 becomes "42",
            // and null becomes "null".
            json.put("OfferID", String.valueOf(offerId));
        } catch (JSONException e) {
            Logger.e(TAG, "PCADisplayed: " + e);
        }
        sendAmplitudeEvent("PCA.Screen.Displayed", json);
    }

    public static void checkOutPaymentReceivedSuccess(OrderInfo order, String orderNo, boolean isFirstOrder,
                                                      int bookCount, boolean isBookOrder) {
        // Starts from the order's CurrentOrder keys, or an empty object for a null order. It then
        // adds the four payment-result keys, overwriting any existing key of the same name.
        JSONObject json = order != null ? order.toJson() : new JSONObject();
        try {
            json.put("CurrentOrder.OrderNo", orderNo);
            json.put("CurrentOrder.IsFirstOrder", isFirstOrder);
            json.put("CurrentOrder.NumOfBooks", bookCount);
            json.put("CurrentOrder.IsBookOrder", isBookOrder);
        } catch (JSONException e) {
            Logger.e(TAG, "checkOutPaymentReceivedSuccess: " + e);
        }
        sendAmplitudeEvent("CheckOut.Payment.Received.Success", json);
    }

    public static void photoSelectionPhotosConfirmed(SelectionCounts counts) {
        JSONObject json = new JSONObject();
        // A null counts object still sends the event, with an empty property object.
        if (counts != null) {
            try {
                json.put("CurrentOrder.NumOfPhotos.Local", counts.local);
                json.put("CurrentOrder.NumOfPhotos.Facebook", counts.facebook);
                json.put("CurrentOrder.NumOfPhotos.Picasa", counts.picasa);
                json.put("CurrentOrder.NumOfPhotos.Instagram", counts.instagram);
                json.put("CurrentOrder.NumOfPhotos.Dropbox", counts.dropbox);
                json.put("CurrentOrder.NumOfPhotos.FreePrints", counts.freePrints);
                json.put("CurrentOrder.NumOfPhotos.GoogleDrive", counts.googleDrive);
                json.put("CurrentOrder.NumOfPhotos.OneDrive", counts.oneDrive);
            } catch (JSONException e) {
                Logger.e(TAG, "photoSelectionPhotosConfirmed: " + e);
            }
        }
        sendAmplitudeEvent("PhotoSelection.PhotosConfirmed", json);
    }

    public static void PCAGetOurNewFreeAppButtonTapped() {
        // From here on, each method sends one fixed event name with no properties through
        // sendAmplitudeEvent, so the event is dropped while tracking is closed.
        sendAmplitudeEvent("PCA.GetOurNewFreeAppButton.Tapped");
    }

    public static void PCANoThanksButtonTapped() {
        sendAmplitudeEvent("PCA.NoThanksButton.Tapped");
    }

    public static void PCAHidden() {
        sendAmplitudeEvent("PCA.Screen.Hidden");
    }

    public static void accountLogInLogInReceivedFailure() {
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Failure");
    }

    public static void accountLogInLogInRequested() {
        sendAmplitudeEvent("AccountLogIn.LogIn.Requested");
    }

    public static void accountLogInScreenCancelButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.CancelButton.Tapped");
    }

    public static void accountLogInScreenCreateAnAccountButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.CreateAnAccountButton.Tapped");
    }

    public static void accountLogInScreenHidden() {
        sendAmplitudeEvent("AccountLogIn.Screen.Hidden");
    }

    public static void accountLogInScreenLogInButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.LogInButton.Tapped");
    }

    public static void accountSignUpScreenCancelButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.CancelButton.Tapped");
    }

    public static void accountSignUpScreenHidden() {
        sendAmplitudeEvent("AccountSignUp.Screen.Hidden");
    }

    public static void accountSignUpScreenLogInButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.LogInButton.Tapped");
    }

    public static void accountSignUpScreenSignUpButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.SignUpButton.Tapped");
    }

    public static void accountSignUpSignUpReceivedFailure() {
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Failure");
    }

    public static void accountSignUpSignUpReceivedSuccessful() {
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Successful");
    }

    public static void accountSignUpSignUpRequested() {
        sendAmplitudeEvent("AccountSignUp.SignUp.Requested");
    }

    public static void checkOutScreenHidden() {
        sendAmplitudeEvent("CheckOut.Screen.Hidden");
    }

    public static void editPageBackgroundTapped() {
        sendAmplitudeEvent("EditPage.Background.Tapped");
    }

    public static void firstLaunchOverlayDisplayed() {
        sendAmplitudeEvent("FirstLaunchOverlay.Displayed");
    }

    public static void firstLaunchOverlayHidden() {
        sendAmplitudeEvent("FirstLaunchOverlay.Hidden");
    }

    public static void firstLaunchOverlayXButtonTapped() {
        sendAmplitudeEvent("FirstLaunchOverlay.XButton.Tapped");
    }

    public static void homeScreenDisplayed() {
        sendAmplitudeEvent("Home.Screen.Displayed");
    }

    public static void homeScreenHidden() {
        sendAmplitudeEvent("Home.Screen.Hidden");
    }

    public static void myOrdersSendToFriendAndFamilyTapped() {
        sendAmplitudeEvent("MyOrders.SendToFriendAndFamily.Tapped");
    }

    public static void newUserOverlayDisplayed() {
        sendAmplitudeEvent("NewUserOverlay.Displayed");
    }

    public static void newUserOverlayHidden() {
        sendAmplitudeEvent("NewUserOverlay.Hidden");
    }

    public static void newUserOverlayXButtonTapped() {
        sendAmplitudeEvent("NewUserOverlay.XButton.Tapped");
    }

    public static void orderSummaryScreenDisplayed() {
        sendAmplitudeEvent("OrderSummary.Screen.Displayed");
    }

    public static void orderSummaryScreenDoneButtonTapped() {
        sendAmplitudeEvent("OrderSummary.Screen.DoneButton.Tapped");
    }

    public static void orderSummaryScreenHidden() {
        sendAmplitudeEvent("OrderSummary.Screen.Hidden");
    }

    public static void photoSelectionScreenHomeButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.HomeButton.Tapped");
    }

    public static void photoSelectionScreenNextButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.NextButton.Tapped");
    }

    public static void photoSelectionScreenHidden() {
        sendAmplitudeEvent("PhotoSelection.Screen.Hidden");
    }

    public static void returningUserOverlayDisplayed() {
        sendAmplitudeEvent("ReturningUserOverlay.Displayed");
    }

    public static void returningUserOverlayHidden() {
        sendAmplitudeEvent("ReturningUserOverlay.Hidden");
    }

    public static void returningUserOverlayXButtonTapped() {
        sendAmplitudeEvent("ReturningUserOverlay.XButton.Tapped");
    }

    public static void selectOptionsScreenDisplayed() {
        sendAmplitudeEvent("SelectOptions.Screen.Displayed");
    }

    public static void selectOptionsScreenHidden() {
        sendAmplitudeEvent("SelectOptions.Screen.Hidden");
    }

    public static void selectOptionsScreenNextButtonTapped() {
        sendAmplitudeEvent("SelectOptions.Screen.NextButton.Tapped");
    }

    public static void selfServiceEditBookScreenDisplayed() {
        sendAmplitudeEvent("SelfServiceEditBook.Screen.Displayed");
    }

    public static void selfServiceEditScreenHidden() {
        // The name is SelfServiceEdit.Screen.Hidden, while the matching displayed event is
        // SelfServiceEditBook.Screen.Displayed, so the pair can only be matched by these two exact
        // names.
        sendAmplitudeEvent("SelfServiceEdit.Screen.Hidden");
    }

    public static void shoppingCartScreenHidden() {
        sendAmplitudeEvent("ShoppingCart.Screen.Hidden");
    }

    public static void shoppingCartScreenNextButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.NextButton.Tapped");
    }

    public static void accountLogInLogInReceivedSuccess(String value) {
        // From here on, each method sends one property under a key fixed per event: LogInType,
        // Source, PaymentType, ButtonText, ButtonName or AppName. A null value sends an empty
        // property object.
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Success", properties("LogInType", value));
    }

    public static void accountLogInScreenDisplayed(String value) {
        sendAmplitudeEvent("AccountLogIn.Screen.Displayed", properties("Source", value));
    }

    public static void accountSignUpScreenDisplayed(String value) {
        sendAmplitudeEvent("AccountSignUp.Screen.Displayed", properties("Source", value));
    }

    public static void checkOutScreenAlternatePaymentButtonTapped(String value) {
        sendAmplitudeEvent("CheckOut.Screen.AlternatePaymentButton.Tapped", properties("PaymentType", value));
    }

    public static void checkOutScreenConfirmOrderButtonTapped(String value) {
        sendAmplitudeEvent("CheckOut.Screen.ConfirmOrderButton.Tapped", properties("ButtonText", value));
    }

    public static void checkOutScreenDisplayed(String value) {
        sendAmplitudeEvent("CheckOut.Screen.Displayed", properties("Source", value));
    }

    public static void homeScreenButtonTapped(String value) {
        sendAmplitudeEvent("Home.Screen.Button.Tapped", properties("ButtonName", value));
    }

    public static void orderSummaryScreenAppButtonTapped(String value) {
        sendAmplitudeEvent("OrderSummary.Screen.AppButton.Tapped", properties("AppName", value));
    }

    public static void photoSelectionScreenDisplayed(String value) {
        sendAmplitudeEvent("PhotoSelection.Screen.Displayed", properties("Source", value));
    }

    public static void shoppingCartScreenDisplayed(String value) {
        sendAmplitudeEvent("ShoppingCart.Screen.Displayed", properties("Source", value));
    }

    public static void checkOutPaymentFailure(OrderInfo order) {
        // With a null order the event goes out with null properties, unlike
        // photoSelectionPhotosConfirmed, which sends an empty object. Otherwise the properties are
        // exactly the keys from toJson.
        sendAmplitudeEvent("CheckOut.Payment.Failure", order != null ? order.toJson() : null);
    }

    public static void checkOutPaymentRequested(OrderInfo order) {
        sendAmplitudeEvent("CheckOut.Payment.Requested", order != null ? order.toJson() : null);
    }

    public static void shoppingCartScreenCartConfirmed(OrderInfo order) {
        // Sends the same order properties as the payment events, under the cart-confirmed name.
        sendAmplitudeEvent("ShoppingCart.Screen.CartConfirmed", order != null ? order.toJson() : null);
    }
}
