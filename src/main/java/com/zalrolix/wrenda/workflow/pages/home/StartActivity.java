/*
 * Runs the home screen and, at launch, settles any checkout left open. When online, onCreate
 * either asks the server about the cart's order, if checkout was clicked, or, for a logged-in user
 * with cached orders, marks the cart purchased and shows the order summary once; a pending upsell
 * defers that choice to its callback. startCheckout stores the server response in orderResponse,
 * and resumeDuplicateCheck then hands it to handleDuplicateOrder, which opens the summary for a
 * duplicate order and always resets the checkout fields. loadingHistory keeps a second check from
 * starting while one is running. The lifecycle methods report screen analytics, and a flag set
 * before a locale reload keeps that stop from being reported as leaving home.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.CartOrderManager.OrderEntry;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.checkout.CheckoutUpdater;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.devicedata.BraintreeDeviceData;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.AppVersionChecker;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Home page
 *
 */
public class StartActivity extends BaseStartActivity {
    private static final String TAG = StartActivity.class.getSimpleName();

    /**
     * Last response from the order check; set in onSuccess, then read and cleared by
     * handleDuplicateOrder, and also cleared in onDestroy.
     */
    public JSONObject orderResponse;

    /** Set to keep the rate-me prompt from showing after this launch. */
    public static boolean skipRateMe = false;

    /** Set while this screen stops for a reload, so the stop is not reported as leaving home. */
    private boolean suppressHiddenLog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on each creation of the home screen.
        HomeFragment.showCartBadge = true;

        String curCty = CountryManager.sharedManager().getCurrentCountry();
        // The price table is restored only when a current country is set.
        if (!TextUtils.isEmpty(curCty))
            DeveloperPreference.restorePriceTable();

        bindHomeButton();

        Intent intent = getIntent();
        Uri data = intent.getData();
        // The deep link is only logged here; onNewIntent is where later intents reach
        // handleLaunchIntent.
        if (data != null) {
            Logger.i("MyApp", "Incoming deep link: " + data);
        }

        // All checkout and cached-order work is skipped when there is no network.
        if (DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            // A clicked checkout takes precedence over the cached order list.
            if (PBCart.getCheckoutClicked()) {
                startCheckout();
            } else if (AccountManager.hasLogin()) {
                LinkedList<OrderEntry> orders = CartOrderManager.getInstance().loadOrderList();
                // A non-empty cached order list is taken as a finished purchase: the cart change
                // is recorded as purchased and the checkout state returns to Default.
                if (orders != null && orders.size() > 0) {
                    com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(),
                            com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_PURCHASED);
                    PBCart.getInstance().handleCheckoutState(PBCart.CheckoutState.Default);
                    if (!UpsellManager.getInstance().hasPendingUpsellOrder()) {
                        // The flag makes the summary show once per cached list; a later launch
                        // that finds it true clears the cached orders instead, and
                        // clearCheckoutState sets it back to false.
                        if (!AppPreferences.instance().getBoolean("hasCachedOrderSummaryShown", false)) {
                            // With an empty cart, UpsellFlowManager opens the summary; otherwise
                            // OrderSummaryActivity opens on the first cached order at index 0.
                            if (UpsellFlowManager.getInstance().isCartEmpty()) {
                                UpsellFlowManager.getInstance().openOrderSummary(this);
                            } else {
                                Intent orderSummaryIntent = new Intent(AppContext.getCurrentContext(), OrderSummaryActivity.class);
                                orderSummaryIntent.putExtra("orderId",
                                        orders.getFirst().getShoppingCart().orderId);
                                orderSummaryIntent.putExtra("orderIndex", 0);
                                startActivity(orderSummaryIntent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            }
                            // The flag is set after either path, so the next launch takes the
                            // clearing branch.
                            AppPreferences.instance().putBoolean("hasCachedOrderSummaryShown", true);
                        } else {
                            clearCheckoutState();
                        }
                    } else {
                        // With a pending upsell, the callback shows progress while it runs and
                        // makes the summary-or-clear decision only when it finishes.
                        UpsellManager.getInstance().setCallback(new UpsellManager.UpsellCallback() {
                            @Override
                            public void onStart() {
                                onUpsellStarted();
                            }

                            @Override
                            public void onResult(JSONObject obj) {
                                onUpsellFinished();
                                // Anything but a true result key, including a null object, clears
                                // the checkout state.
                                if (obj != null && obj.optBoolean(HttpHelper.RESULT_KEY) == true) {

                                    // The list is reloaded here; if it comes back empty, the
                                    // checkout state is cleared.
                                    LinkedList<OrderEntry> orders = CartOrderManager.getInstance().loadOrderList();
                                    if (orders != null && !orders.isEmpty()
                                            && !AppPreferences.instance().getBoolean("hasCachedOrderSummaryShown", false)) {
                                        Intent orderSummaryIntent = new Intent(AppContext.getCurrentContext(), OrderSummaryActivity.class);
                                        orderSummaryIntent.putExtra("orderId", orders.getFirst().getShoppingCart().orderId);
                                        orderSummaryIntent.putExtra("orderIndex", 0);
                                        startActivity(orderSummaryIntent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    } else {
                                        clearCheckoutState();
                                    }
                                } else {
                                    clearCheckoutState();
                                }
                            }
                        });
                    }
                }
            }
        }

        AnalyticsTracker.sendView(this, "sc_home");
        AnalyticsTracker.sendView(this, "and_home");
        AnalyticsTracker.sendView(this, "com_home");
        AmplitudeTracker.init(this, PurpleRainApp.getLastInstance());

        // Request the device data a while after launch
        int delayMilliseconds = 10000;
        // 10000 ms is 10 seconds after onCreate.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                BraintreeDeviceData.requestDeviceDataAtLaunch(StartActivity.this);
            }
        }, delayMilliseconds);

        DeviceUtils.RootDetector.isRoot(StartActivity::onRootCheck);
    }

    /**
     * Resets the shown flag so the next cached order list shows its summary again, then drops the
     * cached orders and both lists of last books.
     */
    public void clearCheckoutState() {
        AppPreferences.instance().putBoolean("hasCachedOrderSummaryShown", false);
        //Clear CartOrderManager
        CartOrderManager.getInstance().clearOrderList();

        PBCart.getInstance().clearLastNormalBooks();
        PBCart.getInstance().clearLastUpsellBooks();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // created the activity.
        setIntent(intent);
        if (intent != null) {
            // A true "startSelectPhoto" extra starts photo selection before the intent goes
            // through handleLaunchIntent.
            boolean isStartSelectPhotoFlow = intent.getBooleanExtra("startSelectPhoto", false);
            if (isStartSelectPhotoFlow) {
                HomeFragment.startSelectPhoto(this);
            }
        }
        handleLaunchIntent(intent);
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.welcome_home_actionbar_activity);
    }

    private void bindHomeButton() {
        // The server kind is shown even when there is no drawer button to bind.
        showServerKind();
        if (welcomeDrawerButton != null) {
            welcomeDrawerButton.setOnClickListener(v -> toggleDrawer(v));
        }
    }

    private void toggleDrawer(View v) {
        // An open drawer is closed and collapsed; a closed one is refreshed first when the user is
        // logged in and no account update is running, then collapsed, opened and scrolled to the
        // top.
        if (drawerLayout.isDrawerOpen(navView)) {
            drawerLayout.closeDrawer(navView);
            drawerMenu.collapseAll();
        } else {
            if (AccountManager.hasLogin() && !AccountManager.accountUpdating) {
                accountRetryCount = 0;
                if (drawerMenu != null)
                    drawerMenu.refreshContent();
            }
            drawerMenu.collapseAll();
            drawerLayout.openDrawer(navView);
            drawerMenu.scrollTo(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing these keeps a destroyed instance from holding a running check or an unread
        // response.
        loadingHistory = false;
        orderResponse = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        savePauseState();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.sendTaplyticsView(this, "Home-Start");

        // The home content is refreshed and the minimum app version checked on every resume.
        refreshHome();
        AppVersionChecker.meetMinimumVersion(this);

        // The debug password is fetched on a background thread, and only while the stored value is
        // still empty, so once it is set later resumes skip the request.
        if (TextUtils.isEmpty(DeveloperPreference.shippingOption)) {
            new Thread() {
                @Override
                public void run() {
                    fetchDebugPassword();
                }
            }.start();
        }

        // Any self-edit session ends whenever home resumes.
        SelfServiceCart.INSTANCE.exitSelfEdit();
    }

    /** The progress dialog shows while the pending upsell order is checked. */
    private void onUpsellStarted() {
        showProgress();
    }

    private void onUpsellFinished() {
        dismissProgress();
    }

    /** The start screen counts as paused from here on, before the base class pauses. */
    private void savePauseState() {
        activityPaused = true;
    }

    /** Rebuilds the screen under the language just chosen in the settings; home shows again. */
    public void reloadWithNewLocale() {
        pendingHomeShow = true;
        // The flag is set before recreate so this instance's onStop skips the home-hidden event;
        // the recreated instance starts with the flag false.
        suppressHiddenLog = true;
        recreate();
    }

    /** Leaves the settings page for home. */
    public void closeSettings() {
        navigateHome();
    }

    private static void fetchDebugPassword() {
        // The HTTP call blocks until the server answers, which is why onResume runs this on its
        // own thread.
        DeveloperPreference.shippingOption = HttpHelper.getDebugMenuPW(ServerConfig.getDebugPWUrl());
    }

    @Override
    protected void onStart() {
        // Logged before super.onStart runs.
        Logger.s("Action", "Home Shown");
        super.onStart();

        AmplitudeTracker.homeScreenDisplayed();

        // The checkout update runs on each start of the home screen.
        CheckoutUpdater.checkoutUpdate(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!suppressHiddenLog) {
            AmplitudeTracker.homeScreenHidden();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void dismissProgress() {
        // Safe to call before any progress dialog exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true only when the stored response has "result" and "duplicateOrder" both true. The
     * finally block clears the response, loadingHistory and the checkout-clicked flag in every
     * case, so each response is processed once. For example,
     * {"result":true,"duplicateOrder":true,"orderID":""} records the duplicate and resets the
     * checkout state but opens no screen, and still returns true.
     */
    private boolean handleDuplicateOrder() {
        boolean handled = false;

        try {
            if (orderResponse != null && orderResponse.optBoolean("result", false) == true && orderResponse.optBoolean("duplicateOrder", false) == true) {
                com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(),
                        com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
                PBCart.getInstance().handleCheckoutState(PBCart.CheckoutState.Default);
                String orderID = orderResponse.optString("orderID");
                // The summary opens only when the response carries a non-empty order ID.
                if (orderID != null && orderID.length() > 0) {
                    Intent orderSummaryIntent = new Intent(AppContext.getCurrentContext(), OrderSummaryActivity.class);
                    orderSummaryIntent.putExtra("orderId", orderID);
                    startActivity(orderSummaryIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }

                handled = true;
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        } finally {
            orderResponse = null;
            loadingHistory = false;
            PBCart.setCheckoutClicked(false);
        }

        return handled;
    }

    public void resumeDuplicateCheck() {
        // Does nothing while an order check is still running.
        if (loadingHistory) {
            return;
        }

        // Whether handleDuplicateOrder returns true or false, the method ends right after the
        // call.
        handled:
        {
            if (handleDuplicateOrder()) {
                break handled;
            }
        }
    }

    private void startCheckout() {
        // The flag is set before the loading dialog shows, and a call made while it is true
        // returns at once, so only one request runs at a time.
        if (loadingHistory) {
            return;
        }

        loadingHistory = true;
        showLoadingDialog();

        // The cart is restored when its code is null, so the request carries the saved code.
        if (PBCart.getInstance().getCartCode() == null)
            PBCart.getInstance().restoreCart();
        WrendaApiClient.getsInstance().checkOrder(PBCart.getInstance().getCartCode(), new WrendaApiClient.JsonCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                boolean testCard = AnalyticsTracker.isTestCard(response);
                // A first purchase is one made when no last order number is stored.
                boolean isFirstPurchase = TextUtils.isEmpty(AccountManager.getLastOrderNo());

                // Ecommerce tracking runs only when the response has a non-empty orderID, treated
                // as a normal cart paid by credit card.
                if (response != null && !response.isNull("orderID")) {
                    String orderNo = response.optString("orderID");
                    if(!TextUtils.isEmpty(orderNo)) {
                        CheckoutFactory.UpsellType orderType = CheckoutFactory.UpsellType.NORMAL_CART;
                        UpsellManager.getInstance().dismissOffer(UpsellManager.getInstance().getCurrentOffer());

                        CartSummary info = new CartSummary();
                        CartSummary.convertResponseToOrderInfo(response, info);
                        OrderEntry entry = new OrderEntry();
                        entry.setOrderRef(response.toString());
                        entry.setOrderTitle("cc");
                        entry.setShoppingCart(info);

                        AnalyticsTracker.sendoutEcommerceTracking(StartActivity.this,
                                info, orderNo, orderType, testCard, isFirstPurchase, CheckoutFactory.PaymentMethod.CREDIT_CARD);
                    }
                }

                // The response is stored even without an order ID, and loadingHistory is cleared
                // before resumeDuplicateCheck, which would otherwise return without checking.
                orderResponse = response;
                loadingHistory = false;

                try {
                    resumeDuplicateCheck();
                    dismissProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject errorData) {
                // No dialog is shown once the activity is finishing.
                if (isFinishing()) {
                    return;
                }

                // Show error message
                AlertDialog.Builder popopDialogbuilder = new AlertDialog.Builder(StartActivity.this);
                popopDialogbuilder.setTitle(R.string.DLG_TITLE_NETWORK_ERROR);
                popopDialogbuilder.setMessage(R.string.DLG_TEXT_NETWORK_ERROR);
                popopDialogbuilder.setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // loadingHistory is still true after an error, so it is reset here before
                        // the retry; otherwise startCheckout would return at once.
                        loadingHistory = false;
                        startCheckout();
                    }
                });
                popopDialogbuilder.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only dismisses the progress dialog.
                        dismissProgress();
                    }
                });

                popopDialogbuilder.show();
            }
        });
    }

    private static void onRootCheck(boolean rooted) {
        // The root check result is not used
    }
}
