/*
 * Drives the shared checkout screen logic after a payment request returns. processSucceededResult
 * sorts the server's JSON reply by checkout mode, by auth type and by order status. It records the
 * order in CartOrderManager and clears the cart. It then hands off to subclass hooks, to external
 * payment redirects, or to handlePostUpsell, which picks an order-confirm screen or a
 * post-checkout upsell screen. processFailedResult shows the failure dialogs and runs follow-up
 * actions by error code. Mutable fields such as cartType, paymentMode, awaitingPaymentResult and
 * progressDialog carry state between these callbacks. An upsell timer broadcast is registered in
 * onResume and unregistered in onPause.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils.DeviceType;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.DealsUtil;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampSummary;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.PushNotificationInfo;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.BackgroundUploadController;
import com.zalrolix.wrenda.utilities.networking.PromoCodeHelper;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.account.ErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.FCPCAActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.GiftPCAActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.GiftPCAReactiveActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.InkPCAActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.TilesPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellUiState;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager.AbVariation;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellTimer;
import com.zalrolix.wrenda.workflow.pages.upsell.WDHolidayGiftingPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDLargeHardUpsellActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDPhotoBookPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDSmallHardUpsellActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampOrderConfirmActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for payment pages. Subclasses supply the screen-specific steps: redirect handling,
 * retry UI, the next screen, the result display and the no-upsell exit. This class holds the
 * shared success and failure processing, the routing to upsell pages and the progress dialog. It
 * listens to an Observable through update, which forwards to onDataChanged, and receives payment
 * callbacks through the implemented listener interfaces.
 */
public abstract class BasePaymentActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener, PaymentListener, PaymentPage, PaymentStatusListener, Observer {

    /**
     * Values compared against the response's typeKey field in processSucceededResult; a success
     * response whose type matches one of these auth types is treated as an external redirect, not
     * a finished payment.
     */
    protected static String sofortAuthType = "SofortAuth";
    protected static String ccAvenueAuthType = "CCAvenueAuth";
    protected static String sepaAuthType = "SEPAAuth";
    protected static String klarnaAuthType = "KlarnaAuth";
    protected static String elvAuthType = "ELVAuth";
    /**
     * Response field names and literal values visible to subclasses; of these, only typeKey is
     * read in this class, to select among the auth types above.
     */
    protected static String cancelAction = "cancel";
    protected static String urlKey = "url";
    protected static String htmlKey = "html";
    protected static String threeDSecureType = "3DSecure";
    protected static String payAttemptKey = "pay_attempt";
    protected static String resultKey = "result";
    protected static String typeKey = "type";
    protected static String merchantErrorKey = "merchantError";
    protected static String clientVersionIncorrectMessage = "Client version incorrect";
    protected static String missingPhotosErrorKey = "missingPhotosError";
    protected static String priceErrorKey = "priceError";
    protected static String paypalAuthType = "PaypalAuth";

    /** The toolbar title view, moved right while up navigation is turned off. */
    protected int titleTextViewId = R.id.home_subtitle;

    protected TextView titleView;
    /**
     * Order id of the purchase an upsell follows. It is set in handlePostUpsell (variation C) and
     * by the tiles, FC, gift, gift GIF and ink pages in showPostUpsellPage. For non-normal carts
     * it is written into the payment status analytics message, or an empty string when it is null.
     */
    protected String originalOrderId;
    /**
     * Receives the parsed order totals through applyOrderSummary. It is passed as the
     * "OrderSummary" extra to the confirm and upsell screens and to the promo dialog. Its total
     * decides isFreeOrder and the credit-card rule in handlePostUpsell.
     */
    protected CartSummary orderSummary = new CartSummary();
    /**
     * Created lazily by the two show methods and set back to null by dismissProgressDialog, so the
     * next show builds a new dialog with no title left over.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Refreshed from each success response by AnalyticsTracker.isTestCard and passed on to the
     * ecommerce tracking call.
     */
    protected boolean isTestCard = false;
    /**
     * True from the moment an external auth redirect starts until the payment finishes. While
     * true, processFailedResult first calls onBackPressed. The success paths set it back to false,
     * except the early proceedToNextScreen returns in the PRECHECK, ask-price, update-cart and
     * UPSELL branches.
     */
    protected boolean awaitingPaymentResult = false;
    /**
     * When true, a normal-cart or new-order success with an empty status skips showPaymentResult,
     * so the subclass decides when the result is shown.
     */
    protected boolean isUpsellDeferred = false;
    protected JSONObject pendingResponse = null;
    protected NetConnectionChangedReceiver netConnectionReceiver = new NetConnectionChangedReceiver();
    /**
     * Kind of cart being paid for. NORMAL_CART gates cart clearing, post-upsell routing and
     * isFreeOrder. The four hardcover upgrade values make the timer receiver and onResume reset
     * the upsell state. The holiday-card and stamp success paths overwrite it.
     */
    protected CheckoutFactory.UpsellType cartType = CheckoutFactory.UpsellType.NORMAL_CART;
    /**
     * Selects the first matching branch in processSucceededResult; NORMAL also falls through to
     * the generic payment-done path unless the My Deals flow is active.
     */
    protected CheckoutType paymentMode = CheckoutType.NORMAL;
    /**
     * Chooses the title of the bank-connecting progress dialog; handlePostUpsell overwrites it
     * with the method used for the original order when variation C has offers.
     */
    protected PaymentMethod paymentMethod = PaymentMethod.CREDIT_CARD;
    protected boolean isCheckoutEnabled = true;
    /**
     * Read only to build the upsell payment analytics message and, with cartType, to decide
     * whether an empty-status success shows the result.
     */
    protected boolean isUpsellProceededAsNewOrder = false;
    // PCU
    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE
                    || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                BasePaymentActivity.this.resetUpsellState();
            }
        }
    };
    /**
     * Must be non-null for setupPromoLongPress to attach the hidden promo gesture; nothing in this
     * class assigns it, so subclasses do.
     */
    protected ViewGroup container = null;
    /**
     * Built with the no-argument constructor when the activity is created, so it posts to the main
     * thread's looper. The long-press runnable therefore runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the modal, non-cancelable "submitting" dialog, creating it on first use. If the dialog
     * is already showing, its title and message are left alone, so repeated calls neither flicker
     * nor stack dialogs. Any exception, for example from showing while the window is gone, is
     * printed and swallowed.
     */
    @Override
    public void showPaymentProgress() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
            }

            if (!progressDialog.isShowing()) {
                this.progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bank-redirect version of the progress dialog. The title depends on paymentMethod, and only
     * the four bank methods listed get one. Because dismissProgressDialog nulls the dialog, any
     * other method shows a fresh dialog with only the message. It catches Throwable rather than
     * Exception.
     */
    @Override
    public void showBankConnectingProgress() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
            }

            if (!progressDialog.isShowing()) {

                // Example: with paymentMethod set to P24 the title becomes TXT_P24_CONNECTING;
                // with CREDIT_CARD no setTitle call runs at all.
                if (this.paymentMethod == PaymentMethod.IDEAL) {
                    this.progressDialog.setTitle(R.string.TXT_IDEAL_CONNECTING);
                } else if (this.paymentMethod == PaymentMethod.BANCONTACT) {
                    this.progressDialog.setTitle(R.string.TXT_BANCONTACT_CONNECTING);
                } else if (this.paymentMethod == PaymentMethod.P24) {
                    this.progressDialog.setTitle(R.string.TXT_P24_CONNECTING);
                } else if (this.paymentMethod == PaymentMethod.SOFORT_BRAIN_TREE) {
                    this.progressDialog.setTitle(R.string.TXT_SOFT_CONNECTING);
                }
                this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cart's book item ids that also appear as keys of orderInfo.items, in the cart's
     * own order. Example: cart ids [A, B, C] and item keys {C, A} give [A, C]. A missing orderInfo
     * or items object gives an empty list. Each cart id is checked against every key with a linear
     * scan, stopping at its first match.
     */
    private ArrayList<String> getItemNamesInOrder(JSONObject response) throws JSONException {
        ArrayList<String> results = new ArrayList<String>();
        JSONObject orderInfo = response.optJSONObject("orderInfo");
        if (orderInfo != null) {
            JSONObject items = orderInfo.optJSONObject("items");
            if (items != null) {
                JSONArray names = items.names();
                List<String> ids = PBCart.getInstance().getBookItemIds();
                for (String id : ids) {
                    for (int i = 0; i < names.length(); i++) {
                        if (names.get(i).equals(id)) {
                            results.add(id);
                            break;
                        }
                    }
                }
            }
        }
        return results;
    }


    /**
     * Turns up navigation back on through the support action bar and removes the title's left
     * inset added by disableUpNavigation. It then invalidates the options menu so the menu is
     * rebuilt for the new state. processFailedResult calls it first, so a failed external redirect
     * always restores normal navigation.
     */
    protected void enableUpNavigation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.e(true);
            actionBar.b(true);
            actionBar.a(true);
        }

        // reset the title's left padding
        TextView titleTextView = (TextView) getToolbar().findViewById(titleTextViewId);
        // The title view is looked up by titleTextViewId and may be absent from the toolbar, in
        // which case the padding step is skipped.
        if (titleTextView != null)
            titleTextView.setPadding(0, titleTextView.getPaddingTop()
                    , titleTextView.getPaddingRight(), titleTextView.getPaddingBottom());

        invalidateOptionsMenu();
    }

    /**
     * Maps the toolbar home button to onBackPressed so up navigation and the system back key take
     * the same path; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Used while a sepaAuthType or sofortAuthType redirect is in progress. It switches the up
     * affordance off and shifts the title right by 10 dp so it does not touch the toolbar edge.
     * The dp value is converted with the application instance from PurpleRainApp.getLastInstance,
     * not with this activity.
     */
    protected void disableUpNavigation() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.e(false);
            actionBar.b(false);
            actionBar.a(true);
        }

        TextView titleTextView = (TextView) getToolbar().findViewById(titleTextViewId);
        if (titleTextView != null)
            titleTextView.setPadding(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10), titleTextView.getPaddingTop()
                    , titleTextView.getPaddingRight(), titleTextView.getPaddingBottom());

        invalidateOptionsMenu();
    }

    /**
     * Static reset of the shared UpsellManager session state: promo code, seen offers, referrer,
     * pending page and the PCU-accepted flag. The My Deals success path calls it so the next
     * checkout starts with no leftover upsell context.
     */
    public static void reset3DSecureInfo() {
        UpsellManager.getInstance().setPromoCode("");
        UpsellManager.getInstance().clearSeen();
        UpsellManager.getInstance().setReferrer("");
        UpsellManager.getInstance().setPendingPage("");
        UpsellManager.getInstance().setPcuAccepted(false);
    }

    /**
     * Called after awaitingPaymentResult is set to true, with the response whose type named an
     * external auth step; the subclass opens whatever page completes that step.
     */
    public abstract void onExternalPaymentRedirect(final JSONObject response);

    /**
     * Central success handler. Branches are tried in a fixed order: a My Deals normal checkout
     * first, then the PRECHECK, UPSELL_ASK_PRICE, UPDATE_CART and UPSELL modes. Next come a
     * response carrying payment_log_id, then an external auth type, and last the payment-done
     * path. Only the first match runs. Every exception, including JSON lookups on missing keys,
     * lands in the outer catch and is logged with the client id. After such a catch the progress
     * dialog is not dismissed.
     */
    @Override
    public void processSucceededResult(final JSONObject response, final PaymentMethod method) {
        try {

            // Read before customerInfo from the response is applied below, so it describes the
            // account state from before this payment.
            boolean isFirstOrder = TextUtils.isEmpty(AccountManager.getLastOrderNo());
            // For users who are not returning, the stored shipping address is dropped and the
            // address manager's email is taken from the account.
            if (!AccountManager.isReturningUser()) {
                ShippingAddressManager.getInstance().setShippingAddress((ShippingAddress) null);
                ShippingAddressManager.getInstance().setEmail(AccountManager.getEmail());
            }

            AppPreferences.instance().putBoolean("has_new_order_last_launch", true);
            // Applied once here for every branch; the payment-done path applies the same
            // customerInfo again later.
            AccountManager.updateDirectly(response.optJSONObject("customerInfo"));

            isTestCard = AnalyticsTracker.isTestCard(response);
            MyDealsManager.getInstance().setDrawerPo(response.optString("order_confirm_my_deals_drawer_po"));

            // My Deals checkout: the cart and checkout flag are reset and the upsell session
            // cleared. The order id is stored when orderInfo has one, and the order is handed to
            // UpsellFlowManager, which continues the deals flow from this activity.
            if ((paymentMode == CheckoutType.NORMAL) && MyDealsManager.getInstance().isMyDealsFlow()) {
                PBCart.setCheckoutClicked(false);
                PBCart.getInstance().resetCart();

                reset3DSecureInfo();

                JSONObject orderInfo = response.optJSONObject("orderInfo");
                if (orderInfo != null && !orderInfo.isNull("orderID")) {
                    String orderID = orderInfo.optString("orderID");
                    MyDealsManager.getInstance().setOrderId(orderID);
                }

                UpsellFlowManager.getInstance().addOrderFromResponse(response);
                UpsellFlowManager.getInstance().continueMyDeals(this);

            } else if (paymentMode == CheckoutType.PRECHECK) { // preCheck mode
                processPreCheck(response);

            } else if (paymentMode == CheckoutType.UPSELL_ASK_PRICE) { // upsell ask for price
                if (response.optBoolean("can_upsell")) {
                    onUpsellPending(response);
                } else {
                    // no offer, proceed to normal order confirm page
                    // add order to cart manager
                    CartSummary cartSummary = new CartSummary();
                    if (CartSummary.convertResponseToOrderInfo(response, cartSummary)) {
                        CartOrderManager.OrderEntry entry = new CartOrderManager.OrderEntry();
                        entry.setOrderRef(response.toString());
                        entry.setOrderTitle("cc");
                        entry.setShoppingCart(cartSummary);
                        CartOrderManager.getInstance().addOrder(entry);
                    }
                    proceedToNextScreen();
                }

            } else if (paymentMode == CheckoutType.UPDATE_CART) {
                if (response.optBoolean("can_upsell")) {
                    UpsellManager.getInstance().dismissOffer(UpsellManager.getInstance().getCurrentOffer());
                } else {
                    // no offer, proceed to normal order confirm page
                    // add order to cart manager
                    CartSummary cartSummary = new CartSummary();
                    CartSummary.convertResponseToOrderInfo(response, cartSummary);
                    CartOrderManager.OrderEntry entry = new CartOrderManager.OrderEntry();
                    entry.setOrderRef(response.toString());
                    entry.setOrderTitle("cc");
                    entry.setShoppingCart(cartSummary);
                    CartOrderManager.getInstance().addOrder(entry);
                    proceedToNextScreen();
                }
            } else if (paymentMode == CheckoutType.UPSELL && !PageViewUtils.optBoolean(response, "can_upsell", true)) {
                CartSummary cartSummary = new CartSummary();
                CartSummary.convertResponseToOrderInfo(response, cartSummary);
                CartOrderManager.OrderEntry entry = new CartOrderManager.OrderEntry();
                entry.setOrderRef(response.toString());
                entry.setOrderTitle("cc");
                entry.setShoppingCart(cartSummary);
                CartOrderManager.getInstance().addOrder(entry);
                proceedToNextScreen();
            } else if (!TextUtils.isEmpty(response.optString("payment_log_id"))) {
                dismissProgressDialog();
                onPaymentResponse(response, method);
            } else if (response.has(typeKey) && (paypalAuthType.compareTo(response.getString(typeKey)) == 0 || threeDSecureType.compareTo(response.getString(typeKey)) == 0
                    || klarnaAuthType.compareToIgnoreCase(response.getString(typeKey)) == 0 || sofortAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0
                    || sepaAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0
                    || elvAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0
                    || ccAvenueAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0)) {
                awaitingPaymentResult = true;

                // Only these two redirect types lock up navigation; processFailedResult re-enables
                // it if the redirect ends in a failure.
                if (sepaAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0 || sofortAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0) {
                    disableUpNavigation();
                }
                onExternalPaymentRedirect(response);
            } else {
                // payment is done

                if (paymentMode == CheckoutType.HOLIDAY_CARD) {
                    MDCardCacheManager.clearCardItems();
                    MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 3);
                    AppPreferences.instance().putBoolean("holidaycard_notice", false);
                    JSONObject orderInfo = response.getJSONObject("orderInfo");
                    String orderID;
                    if (!orderInfo.isNull("orderID")) {
                        orderID = orderInfo.getString("orderID");
                        cartType = CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD;
                        // Only the CHECKOUT and LEFT_DRAWER entry points send a purchase event;
                        // any other source sends nothing.
                        switch (MDHolidayCardActivity.getComeFrom()) {
                            case CHECKOUT:
                                AnalyticsTracker.sendEvent(this, "Holiday Card", "Purchase from PCU", orderID, 1L, false);
                                break;
                            case LEFT_DRAWER:
                                AnalyticsTracker.sendEvent(this, "Holiday Card", "Purchase from Drawer", orderID, 1L, false);
                                break;
                            default:
                                break;
                        }
                        MDHolidayCardSummary summary = new MDHolidayCardSummary();
                        MDHolidayCardSummary.convertPayResponseToOrderInfo(response, summary);
                        CartOrderManager.OrderEntry entry = new CartOrderManager.OrderEntry();
                        entry.setOrderRef(response.toString());
                        entry.setOrderTitle("cc");
                        entry.setHolidayCard(true);
                        entry.setHolidayCardSummary(summary);
                        CartOrderManager.getInstance().addOrder(entry);
                    }
                    MyDealsManager.getInstance().setDrawerPo(MyDealsManager.getInstance().getDefaultDrawerPo());
                    MyDealsManager.getInstance().setDrawerPo(response.optString("order_confirm_my_deals_drawer_po"));
                    // Deals are offered only when the deals manager agrees and the static
                    // UpsellManager.enabled flag is on; otherwise the subclass shows the result as
                    // a credit-card payment.
                    if (MyDealsManager.getInstance().shouldShowDeals() && UpsellManager.enabled) {
                        MDUpsellManager.getInstance().setActive(false);
                        showUpsellOffer();

                    } else {
                        onPaymentMethodResponse(response, "CC");
                    }

                    // Returning here skips the normal-cart cleanup below: the photo-book cart,
                    // promo code and upsell timer are left untouched for holiday card orders.
                    awaitingPaymentResult = false;
                    dismissProgressDialog();
                    return;
                }
                // Self-inking stamp purchase, parallel to the holiday card branch. Its entry is
                // flagged as an info order carrying an InkStampSummary, which makes
                // openOrderConfirm route to the stamp confirm page.
                if (paymentMode == CheckoutType.SELF_INK_STAMP) {
                    InkStampCardCacheManager.clearCardItems();
                    InkStampCardCacheManager.getInstance().setLastClicked(InkStampTemplateManager.getHolidayId(), 3);
                    JSONObject orderInfo = response.getJSONObject("orderInfo");
                    String orderID;
                    if (!orderInfo.isNull("orderID")) {
                        orderID = orderInfo.getString("orderID");
                        cartType = CheckoutFactory.UpsellType.UPSELL_STAMP;
                        MDSelfInkStampActivity.getComeFrom();
                        InkStampSummary summary = new InkStampSummary();
                        InkStampSummary.convertPayResponseToOrderInfo(response, summary);
                        CartOrderManager.OrderEntry entry = new CartOrderManager.OrderEntry();
                        entry.setOrderRef(response.toString());
                        entry.setOrderTitle("cc");
                        entry.setInfoOrder(true);
                        entry.setOrderInfo(summary);
                        CartOrderManager.getInstance().addOrder(entry);
                    }
                    MyDealsManager.getInstance().setDrawerPo(MyDealsManager.getInstance().getDefaultDrawerPo());
                    MyDealsManager.getInstance().setDrawerPo(response.optString("order_confirm_my_deals_drawer_po"));
                    if (MyDealsManager.getInstance().shouldShowDeals() && UpsellManager.enabled) {
                        showUpsellOffer();
                    } else {
                        onPaymentMethodResponse(response, "CC");
                    }
                    awaitingPaymentResult = false;
                    dismissProgressDialog();
                    return;
                }

                // Records the purchase against the current cart code before clearCartAfterPayment
                // can replace or clear the cart.
                com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(), com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_PURCHASED);

                // A true result means the duplicate-order path already started a new cart and
                // moved on, so nothing else here may run.
                if (clearCartAfterPayment(response)) return;

                ShoppingCartActivity.clearCardInfo(true);
                PBCart.getInstance().clearUtmParams();
                // Copies the cart's promo code into the summary before applyOrderSummary fills the
                // rest from the response.
                orderSummary.promoCode = PBCart.getInstance().getPromoCodeObject().getCode();
                AccountManager.updateDirectly(response.optJSONObject("customerInfo"));

                applyOrderSummary(response);

                JSONObject orderInfo = response.optJSONObject("orderInfo");
                // The order is recorded only when orderInfo carries an orderID. For upsell carts
                // the active offer is dismissed first. Ecommerce tracking then receives the
                // summary, cart type, test-card and first-order flags and the payment method.
                if (orderInfo != null && !orderInfo.isNull("orderID")) {
                    String orderID = orderInfo.getString("orderID");
                    if (cartType != CheckoutFactory.UpsellType.NORMAL_CART) {
                        UpsellManager.getInstance().dismissOffer(UpsellManager.getInstance().getCurrentOffer());
                    }

                    // add order to cart manager
                    CartSummary cartSummary = new CartSummary();
                    CartSummary.convertResponseToOrderInfo(response, cartSummary);
                    CartOrderManager.OrderEntry entry = new CartOrderManager.OrderEntry();
                    entry.setOrderRef(response.toString());
                    entry.setOrderTitle("cc");
                    entry.setShoppingCart(cartSummary);
                    CartOrderManager.getInstance().addOrder(entry);

                    PBCart.setCheckoutClicked(false);
                    AnalyticsTracker.sendoutEcommerceTracking(this, orderSummary, orderID, cartType, isTestCard, isFirstOrder, method);
                }

                PushNotificationInfo.getInstance().reset();
                PromoCodeHelper.RemovePromoAfterPayment();

                // Result routing by orderInfo.status. UPSOLD, NOT_COMPLETE_UPSELL or any other
                // non-empty status shows the result. An empty status shows it for a normal cart or
                // a new order unless isUpsellDeferred is set. For an upsell cart with an empty
                // status, only gift box and the hardcover upgrades show the result; other types go
                // to proceedToNextScreen and return before the cleanup below. Example:
                // UPSELL_CANVAS with status "" proceeds and leaves UpsellManager.enabled
                // unchanged. Without orderInfo no result is shown, but the cleanup still runs.
                String status = null;
                if (orderInfo != null) {
                    status = orderInfo.optString("status");

                    if (cartType != CheckoutFactory.UpsellType.NORMAL_CART) {
                        // For upsell carts the status, the new-order flag and the original order
                        // id are sent as one analytics event, using the application context rather
                        // than this activity.
                        Context context = PurpleRainApp.getLastInstance().getApplicationContext();
                        String msg = "status:" + status + ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder + ", original_orderid:" + ((originalOrderId == null) ? "" : originalOrderId);
                        AnalyticsTracker.sendEvent(context, "UpsellPayment", "payment status", msg, 1L);
                    }
                    if (status != null && status.equalsIgnoreCase("UPSOLD")) {
                        showPaymentResult(response, "CC");
                    } else if (status != null && status.equalsIgnoreCase("NOT_COMPLETE_UPSELL")) {
                        showPaymentResult(response, "CC");
                    } else if (status != null && status.length() != 0) {
                        showPaymentResult(response, "CC");

                    } else if (isUpsellProceededAsNewOrder || cartType == CheckoutFactory.UpsellType.NORMAL_CART) {

                        if (!isUpsellDeferred) {
                            showPaymentResult(response, "CC");
                        }
                    } else {
                        awaitingPaymentResult = false;
                        if (cartType == CheckoutFactory.UpsellType.UPSELL_GIFT_BOX || cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE
                                || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                                || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                            showPaymentResult(response, "CC");
                        } else {
                            proceedToNextScreen();
                            return;
                        }
                    }
                }

                // Post-payment cleanup, reached by every payment-done case except the early
                // proceed above: device registration and promo refresh, a reload of premade books,
                // and cancelling the upsell timer.
                awaitingPaymentResult = false;

                PurpleRainApp.deviceRegisterAndGetPromo();
                PremadeBookManager.getInstance().loadBooks(null, true);
                UpsellTimer.getInstance().cancel();

                // Sends one analytics event per cart book created from a premade book. An
                // exception stops the loop but is only logged, so the steps after it still run.
                try {
                    List<String> bookItemIds = PBCart.getInstance().getBookItemIds();
                    for (String bookID : bookItemIds) {
                        PhotoBook book = PBCart.getInstance().getPhotoBook(bookID);
                        if (book != null) {
                            String premadeBookId = book.getPremadeBookId();
                            if (!TextUtils.isEmpty(premadeBookId)) {
                                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "purchaseBook", "bookID=" + premadeBookId, 1L);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PhotobookLogger.sendExceptionToGA(e);
                }
                // Re-opens the static upsell gate read by the holiday card and stamp branches, so
                // the next checkout can offer deals again.
                UpsellManager.enabled = true;
                dismissProgressDialog();
                if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                    SelfServiceCart.INSTANCE.deleteSelfEditBook();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e, ServerConfig.getClientID() + " processSucceededResult");
        }
    }

    /**
     * Cart cleanup after a paid order, run only for NORMAL_CART. Other cart types keep their
     * books. It returns true only when a duplicate order matched no cart items; in that case a new
     * cart has been started and onNoUpsellNext already called, and the caller must stop. Every
     * step catches its own exceptions, so one failure does not block the rest.
     */
    private boolean clearCartAfterPayment(JSONObject response) {
        //Divider for clear cart depends on upsell
        if (cartType == CheckoutFactory.UpsellType.NORMAL_CART) {

            try {
                // Clearing the order list here, before processSucceededResult adds the new entry,
                // leaves that entry as the list's first element, which openOrderConfirm reads.
                CartOrderManager.getInstance().clearOrderList();
                PBCart.getInstance().clearLastNormalBooks();
                PBCart.getInstance().clearLastUpsellBooks();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Self-service mode sends even a duplicate order down the resubmit
            // path below.
            if (response.optBoolean("duplicateOrder", false) && !SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                // Duplicate order outside self-service mode: each cart book the server listed in
                // the order is hidden in PhotoBookManager instead of being resubmitted.
                try {
                    ArrayList<String> items = getItemNamesInOrder(response);
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            boolean succ = false;
                            // hideBook is retried until it returns true. The counter check runs
                            // after each failed attempt, so up to four calls are made: after
                            // attempts one to three it passes with 3, 2, 1, and after the fourth
                            // it fails at 0. An exception counts as a failed attempt.
                            int tryCnt = 3;
                            do {
                                try {
                                    succ = PhotoBookManager.getInstance().hideBook(items.get(i));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while ((!succ) && (tryCnt-- > 0));
                        }
                    } else {
                        // No book of the order is found in the cart: the cart change is logged as
                        // duplicated, a new cart is started, and the subclass's no-upsell exit
                        // runs right away.
                        com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(), com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
                        PBCart.getInstance().newCart();
                        dismissProgressDialog();
                        onNoUpsellNext();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Every non-duplicate order, and every order in self-service mode, resubmits
                    // all cart books.
                    PBCart.getInstance().resubmitAllBooks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Final reset for both paths: the books' local files are deleted, the cart GUID is
                // cleared and the cart promo code is emptied.
                PBCart.getInstance().deleteBookFiles();
                PBCart.getInstance().clearCartGuid();
                PBCart.getInstance().getPromoCodeObject().setCode("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Passes the result to onPaymentMethodResponse with the given pay method label; each caller in
     * this class passes "CC".
     */
    private void showPaymentResult(JSONObject response, String payMethod) {
        if (cartType == CheckoutFactory.UpsellType.NORMAL_CART) {
            onPaymentMethodResponse(response, payMethod);
        } else {
            onPaymentMethodResponse(response, payMethod);
        }
    }

    /**
     * Final so every subclass uses the same entry into the deals flow: it continues an active My
     * Deals flow, or else starts a new order flow, with this activity as context.
     */
    public final void showUpsellOffer() {
        if (MyDealsManager.getInstance().isMyDealsFlow()) {
            UpsellFlowManager.getInstance().continueMyDeals(this);
        } else {
            UpsellFlowManager.getInstance().startNewOrder(this);
        }
    }

    /**
     * Network failure during payment: a long toast, failure tracking with the current order
     * summary, a subclass reset of its payment inputs, and then the progress dialog is closed.
     */
    @Override
    public void onPaymentNetworkError() {
        ToastHelper.makeText(this, AppStrings.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();


        AmplitudeTracker.checkOutPaymentFailure(AmplitudeTracker.getOrder(orderSummary, null));

        resetPaymentState();

        dismissProgressDialog();


    }

    public abstract void resetPaymentState();

    /**
     * Failure handler. The steps run in a fixed order: restore up navigation, leave a pending
     * external redirect, track the failure and close the progress dialog. Then it shows a dialog,
     * asks the subclass to offer a retry, syncs the free-order count, and finally runs the action
     * tied to the error code. An exception at any step is logged and stops the rest.
     */
    @Override
    public void processFailedResult(final JSONObject response) {
        try {

            enableUpNavigation();

            if (awaitingPaymentResult) {
                // Still waiting on an external auth page means that page has failed; onBackPressed
                // takes the same route as the toolbar up button.
                onBackPressed();
            }
            AmplitudeTracker.checkOutPaymentFailure(AmplitudeTracker.getOrder(orderSummary, null));
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Payment Error", "processFailedResult", response == null ? "unknown" : response.toString(), 1L);
            dismissProgressDialog();
            // Error 23 carries its own title, message and buttons and uses showErrorDialog. Any
            // other code uses the standard failure dialog, which itself shows nothing for error
            // 24.
            if (response.has("error") && 23 == response.optInt("error", -1)) {

                showErrorDialog(response);
            } else {

                showPaymentFailedDialog(response);
            }
            hideProgressAndRetry();

            // The server may send an updated free-order count with the failure; it is saved so the
            // next checkout prices from the new count.
            if (response.has("customerInfo")) {
                JSONObject customerInfo = response.getJSONObject("customerInfo");
                if (customerInfo != null) {
                    if (customerInfo.has(AccountManager.freeNumKey)) {
                        int freeOrderCount = customerInfo.getInt(AccountManager.freeNumKey);
                        AccountManager.updateFreeCount(freeOrderCount);
                    }
                }
            }

            // Code-specific follow-ups, run after the dialog: 11 restarts photo uploading, 12 goes
            // to the subclass's notification dialog, and 24 replaces the books the server already
            // has. getInt throws if error is not a number, which ends in the catch.
            if (response.has("error")) {
                int error = response.getInt("error");
                if (11 == error) {
                    startUploadProgress();
                } else if (12 == error) {
                    showNotificationDialog();
                } else if (24 == error) {
                    handleDuplicateBookExists(response);
                }
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Builds a dialog from the server's title, message and buttons array: entry 0 labels the
     * dismiss-only negative button and entry 1 the positive one, which opens the feedback screen.
     * Both labels are read only when entry 0 is non-empty. A null label leaves that button off the
     * dialog.
     */
    protected void showErrorDialog(final JSONObject response) {
        String title = response.optString("title");
        String message = response.optString("message");
        JSONArray buttons = response.optJSONArray("buttons");
        String negativeButton = null;
        String positiveButton = null;
        if (buttons != null) {
            negativeButton = TextUtils.isEmpty(buttons.optString(0)) ? null : buttons.optString(0);
            positiveButton = TextUtils.isEmpty(buttons.optString(0)) ? null : buttons.optString(1);
        }

        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(title).
                setMessage(message).
                setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    // The positive button opens a high-priority order-problem inquiry. With live
                    // chat enabled it opens the feedback init screen with a slide-down transition;
                    // otherwise it opens the question screen with a fade.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(BasePaymentActivity.this, FeedbackQuestionActivity.class);
                        if (DeveloperPreference.liveChatEnabled) {
                            intent.setClass(BasePaymentActivity.this, FeedbackInitScreenActivity.class);
                        }
                        intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                        intent.putExtra("priority", "High");
                        intent.putExtra("subject", "Problem with the order");
                        intent.putExtra("type", "inquiry");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);

                        if (DeveloperPreference.liveChatEnabled) {
                            overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
                        } else {
                            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                        }
                    }
                }).create().show();
    }

    /**
     * Called after every failure dialog so the subclass can hide its own progress UI and let the
     * user pay again.
     */
    public abstract void hideProgressAndRetry();

    /**
     * Observer callback; forwards to the subclass's onDataChanged with the observable and its
     * argument unchanged.
     */
    @Override
    public void update(Observable observable, Object data) {
        onDataChanged(observable, data);
    }

    public abstract void onDataChanged(Observable observable, Object data);

    /**
     * Listener callback from ErrorDialogFragment; simply dismisses the fragment it hands back.
     */
    @Override
    public void dismissDialogFragment(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public void onToggleChanged(boolean checked) {
    }

    /**
     * True only for a normal cart whose parsed total is exactly 0.0f. An upsell cart is never free
     * by this test, and a total of 0.005f is not free.
     */
    public boolean isFreeOrder() {
        return ((cartType == CheckoutFactory.UpsellType.NORMAL_CART) && (orderSummary.total == 0.0f));
    }

    /**
     * Overwrites orderSummary from the response through CartSummary.convertResponseToOrderInfo;
     * subclasses can override it to parse extra fields.
     */
    protected void applyOrderSummary(final JSONObject response) {
        CartSummary.convertResponseToOrderInfo(response, orderSummary);
    }

    /**
     * Called from processFailedResult for error code 12; the subclass decides what the dialog
     * says.
     */
    public abstract void showNotificationDialog();

    @Override
    public void onPageSizeChanged(int width, int height) {
    }

    /**
     * Dismisses only a dialog that is showing and then drops the reference. A created but hidden
     * dialog is kept and reused by the next show call. Dismiss errors, for example after the
     * window is gone, are printed and ignored.
     */
    protected void dismissProgressDialog() {
        try {
            if ((this.progressDialog != null) && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the confirm page from the first entry of the order list. A holiday entry goes to the
     * holiday card confirm and an info entry to the stamp confirm; anything else, or an empty
     * list, opens OrderConfirmActivity. Exceptions are logged and no page opens.
     */
    protected void openOrderConfirm(final JSONObject response, final String payMethod) {
        try {
            LinkedList<CartOrderManager.OrderEntry> orderList = CartOrderManager.getInstance().getOrderList();
            CartOrderManager.OrderEntry orderEntry = orderList != null && orderList.size() > 0 ? orderList.get(0) : null;
            if (orderEntry != null && orderEntry.isHolidayOrder()) {
                openHolidayCardConfirm(response.toString());
                return;
            }
            if (orderEntry != null && orderEntry.isInfoOrder()) {
                openInkStampConfirm(response.toString());
                return;
            }

            // get shipping method from cart manager
            String shippingMethod = CartOrderManager.getInstance().getShippingMethodId();

            // The standard confirm page receives the raw response as a string, the parsed summary,
            // the shipping method id taken from CartOrderManager, and the pay method label.
            Intent intent = new Intent(this, OrderConfirmActivity.class);
            intent.putExtra("orderInfo", response.toString());
            intent.putExtra("OrderSummary", orderSummary);
            intent.putExtra("ShippingMethod", shippingMethod);
            intent.putExtra("PayMethod", payMethod);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Opens the holiday card confirm page with the raw response string; a failure to start it is
     * logged, not rethrown.
     */
    protected void openHolidayCardConfirm(String orderInfo) {
        try {

            Intent intent = new Intent(this, PBHolidayCardOrderConfirmActivity.class);
            intent.putExtra("orderInfo", orderInfo);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Delegates to the stamp confirm activity's own start helper, which receives the raw response
     * string.
     */
    protected void openInkStampConfirm(String orderInfo) {
        PBSelfInkStampOrderConfirmActivity.actionStart(this, orderInfo);
    }

    /**
     * Keeps the last four characters after twelve bullet characters, and %S upper-cases them.
     * Example: "4111111111111111" becomes twelve bullets and "1111"; "12" becomes twelve bullets
     * and "12". An empty string comes back unchanged. The input must be non-null, since isEmpty is
     * called on it.
     */
    protected String maskCardNumber(String number) {
        if (!number.isEmpty()) {
            if (number.length() >= 4) {
                number = String.format("••••••••••••%S", number.substring(number.length() - 4, number.length()));
            } else {
                number = String.format("••••••••••••%S", number);
            }

        }
        return number;
    }

    /**
     * Chooses what follows a paid normal cart. It parses upsell and deals config from the
     * response. It returns to deals or the confirm page when there is no post_upsell product list.
     * With variation C it hands off to the deals flow. Otherwise it maps the first offered product
     * to an upsell type and opens that page. Non-normal carts and null responses go straight to
     * deals or the confirm page.
     */
    protected final void handlePostUpsell(final JSONObject response, final String payMethod, final PaymentMethod method) {

        if (response != null && cartType == CheckoutFactory.UpsellType.NORMAL_CART) {
            UpsellManager.getInstance().parseConfig(response);

            JSONObject postUpsell = response.optJSONObject("post_upsell");
            // An upsell exists only when post_upsell holds a non-null products entry; a missing or
            // JSON-null list takes the no-upsell path below.
            boolean hasUpsell = postUpsell != null && postUpsell.has("products") && !postUpsell.isNull("products");
            MyDealsManager.getInstance().parseResponse(response);
            if (hasUpsell) {
                JSONObject orderInfo = response.optJSONObject("orderInfo");
                if (!orderInfo.isNull("orderID")) {
                    String orderID = orderInfo.optString("orderID");
                    UpsellManager.getInstance().enterUpsellMode(orderID);
                }
                // pay_again sets the upsell mode. For UK or IE users with remembered details who
                // paid a non-zero total by credit card, it is forced off. Example: a total of 4.99
                // gives false, while 0.0 keeps the server value, since the test is total >= 0.001.
                UpsellManager.getInstance().setUpsellMode(postUpsell.optBoolean("pay_again"));
                String upsellTheme = postUpsell.optString("mydeals_theme", "normal");
                MyDealsManager.getInstance().setHolidayTheme(upsellTheme.equalsIgnoreCase("holiday"));
                if ((AppStrings.isUK() || AppStrings.isIE()) && AccountManager.getRememberForUser()) {
                    if (method == PaymentMethod.CREDIT_CARD && orderSummary != null && orderSummary.total >= 0.001f) {
                        UpsellManager.getInstance().setUpsellMode(false);
                    }
                }
            } else {
                if (MyDealsManager.getInstance().hasDeals()) {
                    showUpsellOffer();
                } else {
                    openOrderConfirm(response, payMethod);
                }

                return;
            }

            // Variation C stores the original order id and payment method for the later upsell
            // payment. It then starts the new-order deals flow, but only when deals exist. With
            // offers but no deals nothing is opened here, and without offers the confirm page
            // opens.
            if (UpsellManager.getInstance().getVariation() == AbVariation.VARIATION_C) {

                if (UpsellManager.getInstance().hasOffers()) {
                    try {
                        originalOrderId = response.getJSONObject("orderInfo").getString("orderID");
                        paymentMethod = method;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (MyDealsManager.getInstance().hasDeals()) {
                        UpsellFlowManager.getInstance().startNewOrder(this);
                    }

                } else {
                    openOrderConfirm(response, payMethod);
                }
            } else {

                // The other variations decide from the first product id only; later products in
                // the array do not affect routing.
                JSONArray prodArray = postUpsell.optJSONArray("products");
                String upsell = prodArray.optString(0);
                // for none of the upsell products, ignore all upsells
                if (!UpsellManager.getInstance().isUpsellProduct(upsell)) {
                    // A product that is not a known upsell ends upsell mode on the server. The
                    // submitting dialog shows while the call runs, then the confirm page opens
                    // when the callback returns.
                    UpsellManager.getInstance().leaveUpsellModeAndNotify(new UpsellManager.UpsellCallback() {
                        @Override
                        public void onStart() {
                            BasePaymentActivity.this.showPaymentProgress();
                        }

                        @Override
                        public void onResult(JSONObject session) {
                            BasePaymentActivity.this.dismissProgressDialog();
                            BasePaymentActivity.this.openOrderConfirm(response, payMethod);
                        }
                    });
                    return;
                }

                // The banner's "%@" placeholder is filled per device. PAD_3x4 uses "_ipad" and the
                // ipad background. The large hardcover upgrades also use "_aspect_ratio_2" on
                // PHONE_1x2. Every other case gets an empty suffix and the plain background.
                // Example: a banner "pcu%@" on a PAD_3x4 device becomes "pcu_ipad".
                String banner = postUpsell.optString("banner");
                String background = null;
                if (!UpsellConfig.getInstance().isLargeHardUpgrade(upsell) && !UpsellConfig.getInstance().isSquareLargeHardUpgrade(upsell)) {
                    if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
                        background = postUpsell.optString("background_ipad");
                        if (banner.contains("%@")) {
                            banner = banner.replace("%@", "_ipad");
                        }
                    } else {
                        background = postUpsell.optString("background");
                        if (banner.contains("%@")) {
                            banner = banner.replace("%@", "");
                        }
                    }
                } else {
                    if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
                        background = postUpsell.optString("background_ipad");
                        if (banner.contains("%@")) {
                            banner = banner.replace("%@", "_ipad");
                        }
                    } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2) {
                        background = postUpsell.optString("background_aspect_ratio_2");
                        if (banner.contains("%@")) {
                            banner = banner.replace("%@", "_aspect_ratio_2");
                        }
                    } else {
                        background = postUpsell.optString("background");
                        if (banner.contains("%@")) {
                            banner = banner.replace("%@", "");
                        }
                    }
                }

                // The ui field only decides whether easel, frame and holiday card selections get
                // the hidden-finalize listener state, and whether a T-shirt hides it; the starting
                // state is UIFinalizeHidden.
                String ui = postUpsell.optString("ui");
                UpsellUiState state = UpsellUiState.UIFinalizeHidden;

                if (prodArray != null && prodArray.length() > 0) {

                    UpsellConfig.UpsellSelection selection;
                    try {
                        // Any failure in building the selection, or a null result, falls back to
                        // the confirm page so the user is never left on this screen.
                        selection = UpsellConfig.getInstance().createSelection(banner, prodArray, state);
                    } catch (Exception e) {
                        selection = null;
                    }
                    if (selection == null) {
                        openOrderConfirm(response, payMethod);
                        return;
                    }
                    // The chosen background name is stored as the selection's key.
                    selection.setKey(background);


                    // The checks run in order and the first match wins. Each match stores the
                    // selection as the last product under its upsell type and opens that type's
                    // page. Easel, frame and holiday card set the hidden state only when ui is
                    // non-empty. Canvas and photo book always show the finalize UI. Gift box and
                    // the later types set no listener.
                    String item = ((UpsellConfig.UpsellItem) selection.getItems().get(0)).getId();
                    if (UpsellConfig.getInstance().isEasel(item)) {
                        if (!TextUtils.isEmpty(ui)) {

                            selection.setListener(state);
                        }
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_EASEL;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isFrame(item)) {

                        if (!TextUtils.isEmpty(ui)) {
                            selection.setListener(state);
                        }

                        // Frames split on size: a 4x6 item maps to UPSELL_FRAME_4x6 and every
                        // other frame to UPSELL_FRAME_5x7.
                        if (UpsellConfig.getInstance().is4x6(item)) {
                            CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_FRAME_4x6;
                            UpsellManager.getInstance().setLastProduct(upsell2, selection);
                            showPostUpsellPage(response, method, upsell2);

                        } else {
                            CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_FRAME_5x7;
                            UpsellManager.getInstance().setLastProduct(upsell2, selection);
                            showPostUpsellPage(response, method, upsell2);

                        }

                    } else if (UpsellConfig.getInstance().isGiftBox(item)) {

                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_GIFT_BOX;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);

                    } else if (UpsellConfig.getInstance().isHolidayCard(item)) {

                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD;
                        if (!TextUtils.isEmpty(ui)) {
                            selection.setListener(state);
                        }
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);

                    } else if (UpsellConfig.getInstance().isCanvas(item)) {


                        selection.setListener(UpsellUiState.UIFinalizeShown);
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_CANVAS;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isPhotoBook(item)) {

                        selection.setListener(UpsellUiState.UIFinalizeShown);
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_PHOTO_BOOK;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isTShirt(item)) {

                        // T-shirts show the finalize UI unless ui equals "TShirtUIFinalizeHidden",
                        // ignoring case; their last product also carries the post_upsell default
                        // image.
                        UpsellUiState defaultState = UpsellUiState.UIFinalizeShown;
                        if (!TextUtils.isEmpty(ui) && ui.equalsIgnoreCase("TShirtUIFinalizeHidden")) {
                            defaultState = UpsellUiState.UIFinalizeHidden;
                        }
                        selection.setListener(defaultState);

                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_T_SHIRT;
                        String defaultImage = postUpsell.optString("default");
                        UpsellManager.getInstance().setLastProductFrom(upsell2, selection, defaultImage);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isMoreBooks(item)) {

                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);

                    } else if (UpsellConfig.getInstance().isMoreBooksSquare(item)) {

                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);

                    } else if (UpsellConfig.getInstance().isSmallHardUpgrade(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isSquareSmallHardUpgrade(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isSquareLargeHardUpgrade(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isLargeHardUpgrade(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isHolidayGifting(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isPhotoTile(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_TILES;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isFcCard(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_FC;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isGift(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_GIFT;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isGiftGif(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_GIFT_GIF;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else if (UpsellConfig.getInstance().isInk(item)) {
                        CheckoutFactory.UpsellType upsell2 = CheckoutFactory.UpsellType.UPSELL_INK;
                        UpsellManager.getInstance().setLastProduct(upsell2, selection);
                        showPostUpsellPage(response, method, upsell2);
                    } else {
                        openOrderConfirm(response, payMethod);
                    }
                } else {
                    openOrderConfirm(response, payMethod);
                }
            }
        } else {
            if (MyDealsManager.getInstance().hasDeals()) {
                showUpsellOffer();
            } else {
                openOrderConfirm(response, payMethod);
            }
        }
    }

    /**
     * Sends one analytics view named after the upsell type, then starts the matching upsell
     * activity. Holiday card, photo book and T-shirt start no page here. A response without
     * orderInfo throws, which is logged, and no page opens.
     */
    protected void showPostUpsellPage(final JSONObject response, final PaymentMethod method, CheckoutFactory.UpsellType upsell2) {
        try {
            if (upsell2 == CheckoutFactory.UpsellType.UPSELL_EASEL) {
                AnalyticsTracker.sendTaplyticsView(this, "Post Upsell View Easel");
                AnalyticsTracker.sendView(this, "Post Upsell View Easel");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_FRAME_4x6 || upsell2 == CheckoutFactory.UpsellType.UPSELL_FRAME_5x7) {
                AnalyticsTracker.sendTaplyticsView(this, "Post Upsell View Frame");
                AnalyticsTracker.sendView(this, "Post Upsell View Frame");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_GIFT_BOX) {
                AnalyticsTracker.sendTaplyticsView(this, "Post Upsell View Gift Box");
                AnalyticsTracker.sendView(this, "Post Upsell View Gift Box");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD) {
                AnalyticsTracker.sendTaplyticsView(this, "Holiday Card from PCU");
                AnalyticsTracker.sendView(this, "Holiday Card from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_CANVAS) {
                AnalyticsTracker.sendTaplyticsView(this, "Canvas from PCU");
                AnalyticsTracker.sendView(this, "Canvas from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_T_SHIRT) {
                AnalyticsTracker.sendTaplyticsView(this, "T-Shirt from PCU");
                AnalyticsTracker.sendView(this, "T-Shirt from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS) {
                AnalyticsTracker.sendTaplyticsView(this, "Add More Size from PCU");
                AnalyticsTracker.sendView(this, "Add More Size from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS) {
                AnalyticsTracker.sendTaplyticsView(this, "Square Add More Size from PCU");
                AnalyticsTracker.sendView(this, "Square Add More Size from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE) {
                AnalyticsTracker.sendTaplyticsView(this, "Small Hard Upsell from PCU");
                AnalyticsTracker.sendView(this, "Small Hard Upsell from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE) {
                AnalyticsTracker.sendTaplyticsView(this, "Square Small Hard Upsell from PCU");
                AnalyticsTracker.sendView(this, "Square Small Hard Upsell from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE) {
                AnalyticsTracker.sendTaplyticsView(this, "Large Hard Upsell from PCU");
                AnalyticsTracker.sendView(this, "Large Hard Upsell from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                AnalyticsTracker.sendTaplyticsView(this, "Square Large Hard Upsell from PCU");
                AnalyticsTracker.sendView(this, "Square Large Hard Upsell from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) {
                AnalyticsTracker.sendTaplyticsView(this, "Holiday Gifting Upsell from PCU");
                AnalyticsTracker.sendView(this, "Holiday Gifting Upsell from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_TILES) {
                AnalyticsTracker.sendTaplyticsView(this, "Photo Tiles Upsell from PCU");
                AnalyticsTracker.sendView(this, "Photo Tiles Upsell from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_FC) {
                AnalyticsTracker.sendTaplyticsView(this, "FC from PCU");
                AnalyticsTracker.sendView(this, "FC from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_GIFT) {
                AnalyticsTracker.sendTaplyticsView(this, "GIFT from PCU");
                AnalyticsTracker.sendView(this, "GIFT from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_GIFT_GIF) {
                AnalyticsTracker.sendTaplyticsView(this, "GIFT GIF from PCU");
                AnalyticsTracker.sendView(this, "GIFT GIF from PCU");
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_INK) {
                AnalyticsTracker.sendTaplyticsView(this, "Ink from PCU");
                AnalyticsTracker.sendView(this, "Ink from PCU");
            }


            // The order id stays null when orderInfo holds a JSON null orderID; the upsell pages
            // then receive a null INTENT_PARAM_ORDER_ID extra.
            String orderID = null;
            JSONObject orderInfo = response.optJSONObject("orderInfo");
            if (!orderInfo.isNull("orderID")) {
                orderID = orderInfo.optString("orderID");
            }
            if (upsell2 == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD || upsell2 == CheckoutFactory.UpsellType.UPSELL_PHOTO_BOOK || upsell2 == CheckoutFactory.UpsellType.UPSELL_T_SHIRT) {
                // no page is started for these products
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS || upsell2 == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS) {
                // More-books, hardcover-upgrade and holiday-gifting pages all get the same extras:
                // the raw response, the order id, the summary, the shipping method id, the
                // PaymentMethod and the upsell type.
                String shippingMethod = CartOrderManager.getInstance().getShippingMethodId();
                Intent intent = new Intent(this, WDPhotoBookPCUActivity.class);
                intent.putExtra("orderInfo", response.toString());
                intent.putExtra("INTENT_PARAM_ORDER_ID", orderID);
                intent.putExtra("OrderSummary", orderSummary);
                intent.putExtra("ShippingMethod", shippingMethod);
                intent.putExtra("PayMethod", method);
                intent.putExtra("INTENT_PARAM_PRODUCT", upsell2);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || upsell2 == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE) {
                String shippingMethod = CartOrderManager.getInstance().getShippingMethodId();
                Intent intent = new Intent(this, WDSmallHardUpsellActivity.class);
                intent.putExtra("orderInfo", response.toString());
                intent.putExtra("INTENT_PARAM_ORDER_ID", orderID);
                intent.putExtra("OrderSummary", orderSummary);
                intent.putExtra("ShippingMethod", shippingMethod);
                intent.putExtra("PayMethod", method);
                intent.putExtra("INTENT_PARAM_PRODUCT", upsell2);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE || upsell2 == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                String shippingMethod = CartOrderManager.getInstance().getShippingMethodId();
                Intent intent = new Intent(this, WDLargeHardUpsellActivity.class);
                intent.putExtra("orderInfo", response.toString());
                intent.putExtra("INTENT_PARAM_ORDER_ID", orderID);
                intent.putExtra("OrderSummary", orderSummary);
                intent.putExtra("ShippingMethod", shippingMethod);
                intent.putExtra("PayMethod", method);
                intent.putExtra("INTENT_PARAM_PRODUCT", upsell2);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) {
                String shippingMethod = CartOrderManager.getInstance().getShippingMethodId();
                Intent intent = new Intent(this, WDHolidayGiftingPCUActivity.class);
                intent.putExtra("orderInfo", response.toString());
                intent.putExtra("INTENT_PARAM_ORDER_ID", orderID);
                intent.putExtra("OrderSummary", orderSummary);
                intent.putExtra("ShippingMethod", shippingMethod);
                intent.putExtra("PayMethod", method);
                intent.putExtra("INTENT_PARAM_PRODUCT", upsell2);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_TILES) {
                // Tiles, FC, gift, gift GIF and ink share one scheme. The button label and link of
                // the current offer's first item come from post_upsell's cta_button_name and
                // cta_button_url, with a default label when the name is empty. Only the order id
                // and payment method go to the page. Tiles reads the offer once; the others read
                // it again on each call.
                UpsellConfig.UpsellSelection selection = UpsellManager.getInstance().getCurrentOffer();
                originalOrderId = response.optJSONObject("orderInfo").optString("orderID");
                String ctaName = "";
                String ctaUrl = "";
                String ctaButtonName;
                String ctaButtonUrl;
                if (response.optJSONObject("post_upsell") != null) {
                    ctaButtonName = response.optJSONObject("post_upsell").optString("cta_button_name");
                    ctaButtonUrl = response.optJSONObject("post_upsell").optString("cta_button_url");
                } else {
                    ctaButtonName = ctaName;
                    ctaButtonUrl = ctaUrl;
                }
                Intent intent = new Intent(this, TilesPCUActivity.class);
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
                intent.putExtra("PayMethod", method);
                if (!TextUtils.isEmpty(ctaButtonName)) {
                    ((UpsellConfig.UpsellItem) selection.getItems().get(0)).setButton(ctaButtonName);
                } else {
                    ((UpsellConfig.UpsellItem) selection.getItems().get(0)).setButton(AppStrings.getString(R.string.TXT_BTN_GET_NEW_APP));
                }
                if (!TextUtils.isEmpty(ctaButtonUrl)) {
                    ((UpsellConfig.UpsellItem) selection.getItems().get(0)).setExternalUrl(ctaButtonUrl);
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_FC) {
                String ctaName = "";
                String ctaUrl = "";
                String ctaButtonName;
                String ctaButtonUrl;
                if (response.optJSONObject("post_upsell") != null) {
                    ctaButtonName = response.optJSONObject("post_upsell").optString("cta_button_name");
                    ctaButtonUrl = response.optJSONObject("post_upsell").optString("cta_button_url");
                } else {
                    ctaButtonName = ctaName;
                    ctaButtonUrl = ctaUrl;
                }

                if (!TextUtils.isEmpty(ctaButtonName)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(ctaButtonName);
                } else {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(AppStrings.getString(R.string.TXT_BTN_GET_NEW_APP));
                }
                if (!TextUtils.isEmpty(ctaButtonUrl)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setExternalUrl(ctaButtonUrl);
                }
                Intent intent = new Intent(this, FCPCAActivity.class);
                originalOrderId = response.getJSONObject("orderInfo").getString("orderID");
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
                intent.putExtra("PayMethod", method);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_GIFT) {
                String ctaName = "";
                String ctaUrl = "";
                String ctaButtonName;
                String ctaButtonUrl;
                if (response.optJSONObject("post_upsell") != null) {
                    ctaButtonName = response.optJSONObject("post_upsell").optString("cta_button_name");
                    ctaButtonUrl = response.optJSONObject("post_upsell").optString("cta_button_url");
                } else {
                    ctaButtonName = ctaName;
                    ctaButtonUrl = ctaUrl;
                }

                if (!TextUtils.isEmpty(ctaButtonName)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(ctaButtonName);
                } else {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(AppStrings.getString(R.string.TXT_BTN_GET_NEW_APP));
                }
                if (!TextUtils.isEmpty(ctaButtonUrl)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setExternalUrl(ctaButtonUrl);
                }

                Intent intent = new Intent(this, GiftPCAActivity.class);
                originalOrderId = response.getJSONObject("orderInfo").getString("orderID");
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
                intent.putExtra("PayMethod", method);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_GIFT_GIF) {
                String ctaName = "";
                String ctaUrl = "";
                String ctaButtonName;
                String ctaButtonUrl;
                if (response.optJSONObject("post_upsell") != null) {
                    ctaButtonName = response.optJSONObject("post_upsell").optString("cta_button_name");
                    ctaButtonUrl = response.optJSONObject("post_upsell").optString("cta_button_url");
                } else {
                    ctaButtonName = ctaName;
                    ctaButtonUrl = ctaUrl;
                }

                if (!TextUtils.isEmpty(ctaButtonName)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(ctaButtonName);
                } else {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(AppStrings.getString(R.string.TXT_BTN_GET_NEW_APP));
                }
                if (!TextUtils.isEmpty(ctaButtonUrl)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setExternalUrl(ctaButtonUrl);
                }

                Intent intent = new Intent(this, GiftPCAReactiveActivity.class);
                originalOrderId = response.getJSONObject("orderInfo").getString("orderID");
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
                intent.putExtra("PayMethod", method);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                startActivity(intent);
            } else if (upsell2 == CheckoutFactory.UpsellType.UPSELL_INK) {
                String ctaName = "";
                String ctaUrl = "";
                String ctaButtonName;
                String ctaButtonUrl;
                if (response.optJSONObject("post_upsell") != null) {
                    ctaButtonName = response.optJSONObject("post_upsell").optString("cta_button_name");
                    ctaButtonUrl = response.optJSONObject("post_upsell").optString("cta_button_url");
                } else {
                    ctaButtonName = ctaName;
                    ctaButtonUrl = ctaUrl;
                }
                // The ink page falls back to TXT_GET_OUR_NEW_FREE_APP, while the tiles, FC and
                // gift pages fall back to TXT_BTN_GET_NEW_APP.
                if (!TextUtils.isEmpty(ctaButtonName)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(ctaButtonName);
                } else {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setButton(AppStrings.getString(R.string.TXT_GET_OUR_NEW_FREE_APP));
                }
                if (!TextUtils.isEmpty(ctaButtonUrl)) {
                    ((UpsellConfig.UpsellItem) UpsellManager.getInstance().getCurrentOffer().getItems().get(0)).setExternalUrl(ctaButtonUrl);
                }
                Intent intent = new Intent(this, InkPCAActivity.class);
                originalOrderId = response.getJSONObject("orderInfo").getString("orderID");
                intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
                intent.putExtra("PayMethod", method);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                startActivity(intent);
            }

            // Applied for every upsell type, including the three that start no page.
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Runs for failure code 11. Book cart selections are reset and both upload queues are emptied
     * before the uploading screen opens, so the upload starts from nothing.
     */
    protected void startUploadProgress() {
        resetBookSelections();
        UploadController.sharedController().clearUploads();
        BackgroundUploadController.sharedController().clearUploads();
        Intent uploadIntent = new Intent();
        uploadIntent.setClass(this, FBYUploadingProgressActivity.class);
        startActivity(uploadIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    /**
     * Calls saveCartItems(false) on each cart book found in PhotoBookManager, skipping ids it does
     * not know. An exception stops the loop and is logged.
     */
    protected void resetBookSelections() {
        try {
            List<String> bookItems = PBCart.getInstance().getBookItemIds();
            for (String itemId : bookItems) {
                PhotoBook book = PhotoBookManager.getInstance().getBookById(itemId);
                if (book != null) {
                    book.saveCartItems(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Standard failure dialog. Error 24 shows nothing, since handleDuplicateBookExists moves on by
     * itself. The title falls back to the default payment-failed text. A missing message makes
     * getString throw, so no dialog appears and the error is logged.
     */
    protected void showPaymentFailedDialog(final JSONObject response) {
        try {

            if (response.has("error") && (24 == response.getInt("error"))) {
                return;
            }
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            String title = response.optString("title");
            if (TextUtils.isEmpty(title)) {
                builder.setTitle(getString(R.string.DLG_TITLE_PAYMENT_FAILED));
            } else {
                builder.setTitle(title);
            }
            builder.setMessage(response.getString("message")).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // For error 10, pressing OK resets the developer preferences with null and
                    // closes this screen.
                    if (response.has("error") && (10 == response.optInt("error"))) {
                        DeveloperPreference.update(null);
                        BasePaymentActivity.this.finish();
                    }
                }
            });
            builder.create().show();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }


    /**
     * Called in ask-price mode when the server says an upsell is possible; empty here, so
     * subclasses that support that mode override it.
     */
    protected void onUpsellPending(final JSONObject response) {

    }

    /**
     * Continues the flow after an order is recorded without showing a result here; used by the
     * ask-price, update-cart and upsell branches.
     */
    public abstract void proceedToNextScreen();

    /**
     * Receives responses that carry a payment_log_id, after the progress dialog is closed.
     */
    public abstract void onPaymentResponse(final JSONObject response, final PaymentMethod method);

    /**
     * Shows the payment result for the given pay method label; reached through showPaymentResult
     * and the holiday card and stamp branches.
     */
    public abstract void onPaymentMethodResponse(JSONObject response, String payMethod);

    /**
     * Exit used when no upsell follows: after a precheck and after a duplicate order that matched
     * no cart items.
     */
    public abstract void onNoUpsellNext();

    /**
     * Pre-check reply handler. A gift box anywhere in post_upsell's products turns off
     * square-photo filtering in CheckoutFactory. An "ab" value marks the experiment as not timed
     * out. Every path, including a null response or an empty product list, ends in onNoUpsellNext.
     */
    protected void processPreCheck(final JSONObject response) {
        if (response == null) {
            onNoUpsellNext();
            return;
        }
        JSONObject postUpsell = response.optJSONObject("post_upsell");
        JSONArray prodArray = postUpsell != null ? postUpsell.optJSONArray("products") : null;

        if (prodArray == null || prodArray.length() <= 0) {
            onNoUpsellNext();
            return;
        } else {
            for (int i = 0; i < prodArray.length(); i++) {
                String upsell = prodArray.optString(i);
                if (UpsellConfig.getInstance().isGiftBox(upsell)) {
                    CheckoutFactory.setFilterSquarePhotos(false);
                    break;
                }
            }
        }

        // check experiment ab param
        if (postUpsell.has("ab") && !postUpsell.isNull("ab")) {
            ExperimentManager.setIsExperimentTimeout(false);
            onNoUpsellNext();
        } else {
            onNoUpsellNext();
        }
    }

    /**
     * Error 24 handler. Each id in exist_books is copied to a new cached book that keeps the old
     * item's print type and quantity, and the old book is hidden and removed from the cart. Then
     * the basket opens with CLEAR_TOP. This screen always finishes, even without exist_books. An
     * exception part way leaves the books done so far replaced.
     */
    protected void handleDuplicateBookExists(final JSONObject response) {
        try {
            JSONArray badIds = response.optJSONArray("exist_books");
            if (badIds != null) {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Duplicated FPCart ID", "processBookExistError"
                        , "books=" + badIds.toString() + ", " + ServerConfig.getInstallID(), 1L);
                for (int i = 0; i < badIds.length(); i++) {
                    String id = badIds.optString(i);
                    if ((id != null) && !TextUtils.isEmpty(id)) {
                        PhotoBook duplicatedBook = PhotoBookManager.getInstance().duplicateBook(id);
                        PhotoBookManager.getInstance().cacheBook(duplicatedBook);
                        PBCart.BookItem bokItem = PBCart.getInstance().getBookItem(id);
                        PBCart.getInstance().setBookPrint(duplicatedBook.getBookId(), bokItem.getPrintType(), bokItem.getQuantity());
                        PhotoBookManager.getInstance().hideBook(id);
                        PBCart.getInstance().removeBookItem(id);
                    }
                }
                Intent intent = new Intent(this, WDShoppingBasketActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    // PCU
    @Override
    protected void onResume() {
        // On each resume a hardcover upgrade cart whose upsell timer already finished is reset,
        // since the broadcast may have fired while paused. The timer receiver is then registered
        // again, and the promo long press is set up for entries from a deep link or the drawer.
        super.onResume();
        // reset pcu if time is up
        if (cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE) {
            if (UpsellTimer.getInstance().isCompleted()) {
                resetUpsellState();
            }
        }

        // register timer so we can reset Upsell once time is out
        UpsellTimer.registerTimerReceiver(this, timerReceiver);

        if (DealsUtil.isFromDeeplink(MDUpsellManager.getInstance().getEntrySource()) || DealsUtil.isFromDrawer(MDUpsellManager.getInstance().getEntrySource())) {
            setupPromoLongPress();
        }
    }

    /**
     * Empty hook called when the hardcover upgrade timer runs out, both from the broadcast and
     * from onResume.
     */
    protected void resetUpsellState() {

    }

    /**
     * Shows the promo field only when the developer toggle is on and the deals entry came from a
     * deep link or the drawer.
     */
    protected boolean shouldShowPromoField() {
        return DeveloperPreference.getPCUTogglePromoCode() && (DealsUtil.isFromDeeplink(MDUpsellManager.getInstance().getEntrySource()) || DealsUtil.isFromDrawer(MDUpsellManager.getInstance().getEntrySource()));
    }

    public boolean isPromoEnabled() {
        return false;
    }

    // EXTERNAL PROMO CODE
    public void setupPromoLongPress() {
        // Attaches the hidden promo gesture: holding the toolbar subtitle for 5000 ms opens the
        // promo dialog. It needs a BaseActivity with a container, a toolbar and a home_subtitle
        // view, and otherwise does nothing. The dialog appears only when the developer toggle is
        // off and the entry came from the drawer.
        if (this instanceof BaseActivity) {
            if (container != null) {
                Toolbar toolbar = getToolbar();
                if (toolbar != null) {
                    TextView titleView = toolbar.findViewById(R.id.home_subtitle);
                    if (titleView != null) {
                        setLongPressListener(handler, titleView, 5000, new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (!DeveloperPreference.getPCUTogglePromoCode() && DealsUtil.isFromDrawer(MDUpsellManager.getInstance().getEntrySource())) {
                                    showPromoCodeDialog();
                                }
                                // The return value is ignored by notifyLongClick, so false has no
                                // effect.
                                return false;
                            }
                        });
                    }
                }

            }

        }
    }

    /**
     * Opens PromoCodeDialog with this activity as listener. Its arguments are the order summary
     * and whether CartOrderManager holds a non-empty promo code; a null promo object counts as
     * none.
     */
    public void showPromoCodeDialog() {

        PromoCodeDialog promoCodeDialog = new PromoCodeDialog();
        promoCodeDialog.listener = this;
        Bundle bundle = new Bundle();
        bundle.putSerializable("OrderSummary", orderSummary);
        BaseCart.PromoCode promoCode = CartOrderManager.getInstance().getPromoCode();
        boolean hasPromo = false;
        if (promoCode != null) {
            String code = promoCode.getCode();
            code.trim();
            if (!code.isEmpty()) {
                hasPromo = true;
            }
        }
        bundle.putBoolean("hasPromoCode", hasPromo);
        promoCodeDialog.setArguments(bundle);
        promoCodeDialog.show(getSupportFragmentManager(), "PromoCodeDialog");
    }

    /**
     * Long press with a custom delay built on the touch stream. ACTION_DOWN schedules the callback
     * after delay ms. A move of more than 50 px on either axis, or ACTION_UP, cancels it. Example:
     * holding for 5000 ms with a 60 px drift never fires. Returning true consumes every event, so
     * the view's own click handling gets none.
     */
    private void setLongPressListener(final Handler handler, final View view, final long delay, final View.OnLongClickListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private int touchSlop = 50;
            private int downX;
            private int downY;

            private Runnable r = () -> notifyLongClick(listener, view);

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Pending callbacks are removed before rescheduling so rapid repeated
                        // presses never queue more than one long-press runnable.
                        handler.removeCallbacks(r);
                        downX = x; // 相对按钮的 x 坐标
                        downY = y; //相对按钮的 y 坐标
                        handler.postDelayed(r, delay);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
                            handler.removeCallbacks(r);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(r);
                        break;
                    default:
                        break;
                }
                return true;
            }

            private void notifyLongClick(View.OnLongClickListener listener, View view) {
                if (listener != null) {
                    listener.onLongClick(view);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver registered in onResume, so timer broadcasts reach only a
        // resumed activity and no receiver outlives it.
        super.onPause();
        UpsellTimer.unregisterTimerReceiver(this, timerReceiver);
    }
}
