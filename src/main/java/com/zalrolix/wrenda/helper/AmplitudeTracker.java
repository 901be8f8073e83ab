/*
 * Sends Amplitude analytics for the app's screens and actions through static helpers built on
 * AnalyticsTracker. init applies the tracking switch, starts the SDK, then sets the device id and
 * user properties before logging the launch, and updateUserProperty is public so the properties
 * can be sent again later. Most other methods choose an event name, may put a few values into a
 * JSONObject, and pass both to sendAmplitudeEvent. getSource reads the current and previous
 * activity names that the base class records and turns known pairs into a source label, and
 * getOrder builds an OrderInfo from a CartSummary.
 */
package com.zalrolix.wrenda.helper;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.freeprints.shippingaddress.view.ShippingAddressActivity;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.tools.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and share the state the base class
 * keeps, such as the recorded activity names and the tracking switch.
 */
public class AmplitudeTracker extends AnalyticsTracker {

    /**
     * The tracking switch is applied before the SDK init call. The cart code and new-install flag
     * are read first. Device id and user properties are set after init and before the launch event
     * is sent.
     */
    public static void init(Activity activity, Application app) {

        boolean openDebug = DeveloperPreference.isAmplitudeEnable();
        setAmplitudeTrackOpen(openDebug);

        // These two values are used only by the appLaunched call at the end of this method.
        String cartCode = CartOrderManager.getInstance().getCartCode();
        boolean isNewInstall = PurpleRainApp.getLastInstance().isNewInstall;

        // Initialize the Amplitude Android SDK
        AnalyticsTracker.init("YOUR_AMPLITUDE_API_KEY", activity, app, AccountManager.getBaseId());

        // The device id comes from the stored install id, so the same install keeps one id across
        // launches.
        setDeviceId(InstallIdStore.getInstalledId());
        // Sends country, usage status and language as user properties before the launch event goes
        // out.
        updateUserProperty();

        appLaunched(isNewInstall, cartCode);

    }

    /**
     * Works out a usage status and sends it with the current country and locale strings. The
     * checks run in order and the first match wins. A logged-in user with a stored last order
     * number is "ReturningUser" even on a new install. Otherwise a new install is "1stLaunch".
     * Anyone else is "NewUser", for example a logged-in user with no order number on a later
     * launch.
     */
    public static void updateUserProperty() {

        String countryCode = AppStrings.getCountry();
        String languageCode = AppStrings.getLocaleString();

        boolean newUser = PurpleRainApp.getLastInstance().isNewInstall;

        // The three branches below always replace this empty value.
        String userType = "";

        if (AccountManager.hasLogin() && !TextUtils.isEmpty(AccountManager.getLastOrderNo())) {
            userType = "ReturningUser";
        }
        else if (newUser) {
            userType = "1stLaunch";
        } else {
            userType = "NewUser";
        }

        Logger.i("Revenue_updateUserProperty", "usageStatus = " + userType);

        sendUserProperty(countryCode, userType, languageCode);
    }

    /**
     * Copies cart figures into a new OrderInfo. Only selectable upsells go into the upgrades map,
     * keyed "CurrentOrder.Upgrade." plus the upsell key, with its selected flag as the value. An
     * upsell with key X that is selectable and selected becomes "CurrentOrder.Upgrade.X" = true.
     */
    public static OrderInfo getOrder(CartSummary cartSummary, CheckoutFactory.PaymentMethod method) {

        OrderInfo info = new OrderInfo();


        info.shippingMethod = CartOrderManager.getInstance().getShippingMethodId();
        info.upgrades = new HashMap<>();

        for (CartSummary.Upselling cu : cartSummary.upsellings) {
            if (cu.selectable) {
                String key = "CurrentOrder.Upgrade." + cu.key;
                info.upgrades.put(key, cu.selected);
            }
        }

        info.orderId = CartOrderManager.getInstance().getPreferredCouponCode();
        // Each amount is rounded half up to two decimals and then stored as the nearest float, so
        // 3.456 becomes 3.46.
        info.subtotal = new BigDecimal(cartSummary.subtotal).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        info.shippingCost = new BigDecimal(cartSummary.shippingCost).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        info.total = new BigDecimal(cartSummary.total).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        info.currency = AppStrings.getCurrencyCode();

        // For a null method, or one other than the three listed, paymentType keeps whatever value
        // OrderInfo was created with.
        if (method != null) {

            if (method == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                info.paymentType = "CreditCard";
            }
            else if (method == CheckoutFactory.PaymentMethod.PAYPAL) {
                info.paymentType = "PayPal";
            }
            else if (method == CheckoutFactory.PaymentMethod.GOOGLE_PAY) {
                info.paymentType = "GooglePay";
            }
        }
        
        return info;
    }

    public static String getSource() {
        // Passes null to the overload below.
        return getSource(null);
    }

    /**
     * Compares the simple names of the current and previous activities with known screens. Only
     * the pairs listed below give a label, and any other pair gives "Unknown". For example,
     * SelectPhotoActivity reached from StartActivity gives "Home", but SelectPhotoActivity reached
     * from any other screen gives "Unknown".
     */
    public static String getSource(Activity activity) {

        String source = "Unknown";

        String thisActivity = AnalyticsTracker.getThisActivityName();
        String lastActivity = AnalyticsTracker.getLastActivityName();

        // If either name has not been recorded yet, the result is "Unknown". This check also keeps
        // matchesActivity from being called with a null name.
        if (lastActivity == null || thisActivity == null) {
            return source;
        }
        if (matchesActivity(thisActivity, SelectPhotoActivity.class)) {
            if (matchesActivity(lastActivity, StartActivity.class)) {
                source = "Home";
            }
        }
        else if (matchesActivity(thisActivity, WDDesignPhotoBookActivity.class)) {
            if (matchesActivity(lastActivity, SelectPhotoActivity.class)) {
                source = "SelectPhotoActivity";
            }
            else if (matchesActivity(lastActivity, WDMyProjectsActivity.class)) {
                source = "MyBook";
            }
            else if (matchesActivity(lastActivity, WDChangeLayoutActivity.class)) {
                source = "LayoutSelection";
            }
            else if (matchesActivity(lastActivity, WDChooseYourPhotoBookAcitivity.class)) {
                source = "BookSelection";
            }
        }
        else if (matchesActivity(thisActivity, SigninActivity.class)) {
            if (matchesActivity(lastActivity, StartActivity.class)) {
                source = "Drawer";
            }
            else if (matchesActivity(lastActivity, WDDesignPhotoBookActivity.class)) {
                source = "DesignPhotoBook";
            }
        }
        else if (matchesActivity(thisActivity, ShoppingCartActivity.class)) {
            if (matchesActivity(lastActivity, ShippingAddressActivity.class)
                    || matchesActivity(lastActivity, ShippingAddressActivity.class)) {
                source = "AddressSelection";
            }
            else if (matchesActivity(lastActivity, WDPurchasedBookDetailActivity.class)) {
                source = "CheckOut";
            }
        }

        return source;
    }

    /**
     * Compares with getSimpleName, so the package is ignored and the match is exact and
     * case-sensitive. This means the stored names must be simple class names.
     */
    private static boolean matchesActivity(String currentActivityName, Class activityClass) {
        if (currentActivityName.equals(activityClass.getSimpleName())) {
            return true;
        } else {
            return false;
        }
    }

    public static void designBookScreenDisplayed(String source) {

        JSONObject json = new JSONObject();

        // If a put fails, the stack trace is printed and the event is still sent with whatever
        // properties were already added. The other builders below follow the same pattern.
        try {
            json.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("DesignBook.Screen.Displayed", json);
    }

    public static void designBookScreenContinueButtonTapped() {
        sendAmplitudeEvent("DesignBook.Screen.ContinueButton.Tapped");
    }

    /**
     * pageCount is sent under "CurrentOrder.NumOfPages" and backgroundColor under
     * "CurrentOrder.BackgroundColor".
     */
    public static void designBookCustomizationConfirmed(int pageCount, String backgroundColor) {

        JSONObject json = new JSONObject();

        try {
            json.put("CurrentOrder.NumOfPages", pageCount);
            json.put("CurrentOrder.BackgroundColor", backgroundColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("DesignBook.CustomizationConfirmed", json);
    }

    public static void designBookScreenHidden() {
        sendAmplitudeEvent("DesignBook.Screen.Hidden");
    }

    public static void selectCoverLayoutScreenDisplayed() {
        sendAmplitudeEvent("SelectCoverLayout.Screen.Displayed");
    }

    public static void selectCoverLayoutBackButtonTapped() {
        sendAmplitudeEvent("SelectCoverLayout.BackButton.Tapped");
    }

    public static void selectCoverLayoutCoverSelected(String frontCoverId) {
        JSONObject json = new JSONObject();

        try {
            json.put("CurrentOrder.FrontCoverID", frontCoverId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("SelectCoverLayout.CoverSelected", json);
    }

    public static void selectCoverLayoutHidden() {
        sendAmplitudeEvent("SelectCoverLayout.Hidden");
    }

    public static void editCoverScreenDisplayed() {
        sendAmplitudeEvent("EditCover.Screen.Displayed");
    }

    public static void editCoverScreenBackButtonTapped() {
        sendAmplitudeEvent("EditCover.Screen.BackButton.Tapped");
    }

    /**
     * A null sentiment or spineText passed to put removes that key instead of storing it, so the
     * property is left out of the event.
     */
    public static void editCoverScreenCustomizationConfirmed(String sentiment, ArrayList<WDCaption> captions, String spineText) {

        JSONObject json = new JSONObject();

        try {
            json.put("CurrentOrder.SentimentID", sentiment);
            json.put("CurrentOrder.SpineText", spineText);

            // Property keys are numbered from 1 in list order. Two captions give CoverTextString1,
            // CoverTextColor1 and CoverTextFont1, then the same three keys ending in 2. With null
            // captions, only the sentiment and spine text are sent.
            if (captions != null) {
                for (int i = 0; i < captions.size(); i++) {
                    WDCaption caption = captions.get(i);

                    json.put("CurrentOrder.CoverTextString" + (i + 1), caption.getStr());
                    json.put("CurrentOrder.CoverTextColor" + (i + 1), caption.getColor());
                    json.put("CurrentOrder.CoverTextFont" + (i + 1), caption.getFont().getDisplayName());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("EditCover.Screen.CustomizationConfirmed", json);
    }

    public static void editCoverScreenHidden() {
        sendAmplitudeEvent("EditCover.Screen.Hidden");
    }

    public static void editPageScreenDisplayed() {
        sendAmplitudeEvent("EditPage.Screen.Displayed");
    }

    public static void editPageScreenCancelButtonTapped() {
        sendAmplitudeEvent("EditPage.Screen.CancelButton.Tapped");
    }

    public static void editPageScreenDoneButtonTapped() {
        sendAmplitudeEvent("EditPage.Screen.DoneButton.Tapped");
    }

    public static void editPageScreenCustomizationConfirmed(String mode) {

        JSONObject json = new JSONObject();

        try {
            json.put("CurrentPage.Mode", mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("EditPage.Screen.CustomizationConfirmed", json);
    }

    public static void editPageScreenHidden() {
        sendAmplitudeEvent("EditPage.Screen.Hidden");
    }

    public static void pageChangeLayoutScreenDisplayed() {
        sendAmplitudeEvent("PageChangeLayout.Screen.Displayed");
    }

    public static void pageChangeLayoutScreenLayoutConfirmed(String layoutId) {

        JSONObject json = new JSONObject();

        try {
            json.put("CurrentPage.LayoutID", layoutId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("PageChangeLayout.Screen.LayoutConfirmed", json);
    }

    public static void pageChangeLayoutScreenBackButtonTapped() {
        sendAmplitudeEvent("PageChangeLayout.Screen.BackButton.Tapped");
    }

    public static void pageChangeLayoutScreenHidden() {
        sendAmplitudeEvent("PageChangeLayout.Screen.Hidden");
    }

    /**
     * The square flag chooses between the SelectBookSquare and SelectBookRectangle event names.
     * The other selectBook methods below do the same.
     */
    public static void selectBookScreenDisplayed(boolean square) {
        String eventName = square ? "SelectBookSquare.Screen.Displayed" : "SelectBookRectangle.Screen.Displayed";
        sendAmplitudeEvent(eventName);
    }

    public static void selectBookScreenNextButtonTapped(boolean square) {
        String eventName = square ? "SelectBookSquare.Screen.NextButton.Tapped" : "SelectBookRectangle.Screen.NextButton.Tapped";
        sendAmplitudeEvent(eventName);
    }

    public static void selectBookScreenBackButtonTapped(boolean square) {
        String eventName = square ? "SelectBookSquare.Screen.BackButton.Tapped" : "SelectBookRectangle.Screen.BackButton.Tapped";
        sendAmplitudeEvent(eventName);
    }

    public static void selectBookScreenBookSizeConfirmed(String bookSize, boolean square) {

        JSONObject json = new JSONObject();

        try {
            json.put("CurrentOrder.BookType", bookSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String eventName = square ? "SelectBookSquare.Screen.BookSizeConfirmed" : "SelectBookRectangle.Screen.BookSizeConfirmed";

        sendAmplitudeEvent(eventName, json);
    }

    public static void selectBookScreenHidden(boolean square) {
        String eventName = square ? "SelectBookSquare.Screen.Hidden" : "SelectBookRectangle.Screen.Hidden";
        sendAmplitudeEvent(eventName);
    }

    /**
     * The count is sent under the key "premadebook_num".
     */
    public static void myBooksScreenDisplayed(int premadeCount) {

        JSONObject json = new JSONObject();

        try {
            json.put("premadebook_num", premadeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("MyBooks.Screen.Displayed", json);
    }

    public static void myBooksScreenPremadeBooksTabTapped() {
        sendAmplitudeEvent("MyBooks.Screen.PremadeBooksTab.Tapped");
    }

    public static void myBooksScreenInProgressTabTapped() {
        sendAmplitudeEvent("MyBooks.Screen.InProgressTab.Tapped");
    }

    public static void myBooksScreenPurchasedTabTapped() {
        sendAmplitudeEvent("MyBooks.Screen.PurchasedTab.Tapped");
    }

    public static void myBooksScreenEditButtonTapped() {
        sendAmplitudeEvent("MyBooks.Screen.EditButton.Tapped");
    }

    public static void myBooksScreenHidden() {
        sendAmplitudeEvent("MyBooks.Screen.Hidden");
    }

    public static void selectOptionsScreenDisplayed () {
        sendAmplitudeEvent("SelectOptionsScreen.Displayed");
    }

    public static void selectOptionsScreenNextButtonTapped () {
        sendAmplitudeEvent("SelectOptionsScreen.NextButton.Tapped");
    }

    public static void selectOptionsScreenHidden () {
        sendAmplitudeEvent("SelectOptionsScreen.Hidden");
    }

    public static void selectStyleScreenDisplayed () {
        sendAmplitudeEvent("SelectStyleScreen.Displayed");
    }

    public static void selectStyleScreenHidden () {
        sendAmplitudeEvent("SelectStyleScreen.Hidden");
    }

    public static void selfServiceEditBookScreenDisplayed () {
        sendAmplitudeEvent("editBook.Displayed");
    }

    public static void selfServiceEditScreenHidden () {
        sendAmplitudeEvent("editBook.Hidden");
    }

    public static void selectStyleRectangleTapped () {
        sendAmplitudeEvent("SelectStyle.Rectangle.Tapped");
    }

    public static void selectStyleSquareTapped () {
        sendAmplitudeEvent("SelectStyle.Square.Tapped");
    }

    public static void myOrdersSendToFriendAndFamilyTapped () {
        sendAmplitudeEvent("MyOrders.SendToFriendAndFamily.Tapped");
    }

    /**
     * The caller's string is used as the event name itself, with no properties.
     */
    public static void inAppReviewRequested (String eventId) {
        sendAmplitudeEvent(eventId);
    }

    /**
     * The booleans are mapped by position: matte, layflat, giftBox, then glossy go to MatteCover,
     * LayflatPages, GiftBox and HighGlossyPages. Callers must pass them in that order.
     */
    public static void selectOptionsScreenOptionsConfirmed(int quantity, boolean matte, boolean layflat, boolean giftBox, boolean glossy, int page) {


        JSONObject json = new JSONObject();

        try {
            json.put("CurrentBook.Quantity", quantity);
            json.put("CurrentBook.Upgrade.MatteCover", matte);
            json.put("CurrentBook.Upgrade.LayflatPages", layflat);
            json.put("CurrentBook.Upgrade.GiftBox", giftBox);
            json.put("CurrentBook.Upgrade.HighGlossyPages", glossy);
            json.put("CurrentBook.NumOfPages", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAmplitudeEvent("SelectOptionsScreen.OptionsConfirmed", json);
    }

    public static void selectOptionsScreenBackButtonTapped() {
        sendAmplitudeEvent("SelectOptionsScreen.BackButton.Tapped");
    }

    public static void premadeBookItemTapped () {
        sendAmplitudeEvent("MyBooks.Screen.PremadeBookItem.Tapped");
    }

    public static void editPageBackgroundTapped () {
        sendAmplitudeEvent("editpage.background.tapped");
    }
}
