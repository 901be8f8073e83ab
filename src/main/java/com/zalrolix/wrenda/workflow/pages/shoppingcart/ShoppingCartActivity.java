/*
 * Hosts the shopping cart screen around a ShoppingCartFragment and links the cart held by
 * CartOrderManager with shipping address picking and credit card checkout. On creation it loads
 * the country, makes sure the cart has a shipping address (taking the address book's saved one or
 * starting address entry) and refreshes the fragment's menu. Each resume restores the promo code
 * and shipping choice that the previous pause stored, and reports several screen views. Address
 * picker callbacks write the picked address into the cart and address book, then refresh the
 * fragment. startCheckout shows a non-cancelable progress dialog and starts a credit card checkout
 * using state inherited from the payment base class.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.freeprints.shippingaddress.ShippingAddressCallback;
import com.freeprints.shippingaddress.ShippingAddressListener;
import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartOrderManager;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.DealsUtil;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.wrenda.AppStartup;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.account.ErrorDialogFragment;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.util.Observable;

import org.json.JSONObject;

public class ShoppingCartActivity extends BasePaymentActivity  implements ErrorDialogFragment.ErrorDialogListener

{

    /**
     * Static, so one value is shared by every instance and lasts for the process; it starts true
     * and is changed only through clearCardInfo.
     */
    private static boolean fillCardInfo = true; // whether the card info needs to be filled in

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failures in this block, such as a missing or differently typed fragment, are reported
        // and swallowed, so the experiment refresh and screen tracking below still run.
        try {
            this.setContentView(R.layout.activity_shoppingcart);

            CountryManager.sharedManager().loadCountry();

            // ActionBar
            ActionBar supportBar = getSupportActionBar();
            if (supportBar != null) {
                supportBar.setDisplayHomeAsUpEnabled(true);
            }

            setTitle(R.string.shopping_cart);
            MyDealsManager.cachePreLoadList();

            //check Shipping address
            if(ensureShippingAddress()) {
                finish();
                return;
            }

            // Expects the layout's R.id.frag to be a ShoppingCartFragment; a cast failure lands in
            // the catch below.
            ShoppingCartFragment frag = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
            frag.invalidateMenu();
        }
        catch (Exception ex){
            PhotobookLogger.sendExceptionToGA(ex);
        }

        ExperimentManager.sharedInstance().refresh();   // refresh experiments

        com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().trackMarketCollectScreen(com.zalrolix.wrenda.tools.AnalyticsTracker.CollectScreen.INDEX_CHECKOUT);
    }

    @Override
    protected void onResume() {
        reportScreenEntered ("shoppingcart");

        PromoOverlayManager promoOverlayMgr = PromoOverlayManager.getInstance();
        promoOverlayMgr.showPromoOverlay(this);
        // Paired with saveCartState in onPause, this puts the promo code and shipping choice back
        // before the base class resumes.
        loadCartState();

        AnalyticsTracker.sendView(this,"sc_checkout");
        AnalyticsTracker.sendView(this,"and_checkout");
        AnalyticsTracker.sendView(this,"com_checkout");
        super.onResume();
    }

    @Override
    protected void onPause() {
        saveCartState();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The displayed and hidden events pair with onStart and onStop, so they bracket the time
        // the screen is visible.
        AmplitudeTracker.shoppingCartScreenDisplayed(AmplitudeTracker.getSource());
    }
    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.shoppingCartScreenHidden();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow behaves like the back key, including the startup reset and
        // cart refresh in onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Other items are not passed to the superclass.
        return false;
    }

    @Override
    public void onBackPressed() {

        //reset startup state
        AppStartup appStartup = AppStartup.getInstance();
        // Both resets run before super.onBackPressed leaves the screen.
        appStartup.resetStartup();
        //Reset cart data
        UpsellFlowManager.getInstance().refreshCart();
        super.onBackPressed();
    }

    /**
     * Keeps the order's promo code and shipping choice while the screen is left, under the cart
     * manager's keys.
     */
    private void saveCartState() {
        CartOrderManager cart = CartOrderManager.getInstance();
        BaseCart.PromoCode promo = cart.getPromoCode();
        // An absent promo or code is stored as an empty string, which loadCartState treats as
        // nothing saved.
        AppPreferences.instance().putString(CartOrderManager.orderPromoCodeKey, promo != null && promo.getCode() != null ? promo.getCode() : "");
        // Copies the current shipping method id into the cart's mode field; loadCartState copies
        // it back the other way.
        cart.setShippingMethodMode(cart.getShippingMethodId());
    }

    /**
     * Restores what saveCartState kept: the promo code, unless the cart already has one, and the
     * shipping choice.
     */
    private void loadCartState() {
        CartOrderManager cart = CartOrderManager.getInstance();
        String code = AppPreferences.instance().getString(CartOrderManager.orderPromoCodeKey, "");
        BaseCart.PromoCode promo = cart.getPromoCode();
        // Only fills a promo object that exists with an empty code; a code already on the cart
        // wins, and with no promo object nothing is restored.
        if (promo != null && TextUtils.isEmpty(promo.getCode()) && !TextUtils.isEmpty(code)) {
            promo.setCode(code);
        }
        cart.setShippingMethodId(cart.getShippingMethodMode());
    }

    public void reloadCartFragment(){
        try {
            ShoppingCartFragment frag = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
            // Reloads through the fragment's onToggleChanged(false); any exception, including a
            // missing fragment, is only reported.
            frag.onToggleChanged(false);
        }
        catch (Exception ex){
            PhotobookLogger.sendExceptionToGA(ex);
        }
    }

    @Override
    protected void onCustomAction() {
    }

    @Override
    public void onExternalPaymentRedirect(JSONObject response) {

    }

    @Override
    public void showNotificationDialog() {

    }

    /***********************************************Upsell begin**************************************************/

    @Override
    public void onNoUpsellNext() {
    }
    @Override
    public void proceedToNextScreen() {
    }

    /***********************************************Upsell end**************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /***********************************************Shipping Address begin*****************************************/

    public void selectShippingAddress() {
        // New users seed the address manager with the cart's current address before opening the
        // picker; returning users open it on the address book's saved address id instead.
        if(!AccountManager.isReturningUser()) {
            ShippingAddress address = CartOrderManager.getInstance().getShippingAddress();
            ShippingAddressManager.getInstance().setSelectedAddress(address);
            ShippingAddressManager.getInstance().openAddressPicker(this, true,createShippingCallback());
        } else {
            ShippingAddressManager.getInstance().openAddressPicker(this, AccountManager.getAddressBook().getSavedAddress().id, true,  createShippingCallback());
        }
    }

    private ShippingAddressCallback createShippingCallback() {
        return new ShippingAddressCallback() {

            @Override
            public void onAddressSaved(ShippingAddress address) {
                // A saved address is applied without checks, unlike onAddressSelected below, and
                // the callback is cleared before the fragment reloads its address and cart.
                CartOrderManager.getInstance().setShippingAddress(address);
                //Update cache info
                AccountManager.getAddressBook().selectAddress(address.id);

                //Clear callback
                ShippingAddressManager.getInstance().clearCallback(ShoppingCartActivity.this);
                // update after address is changed
                ShoppingCartFragment frag = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
                frag.refreshAddress();
                reloadCartFragment();
            }

            @Override
            public void onAddressSelected(ShippingAddress address) {
                // A selection is only applied when it has a non-empty id, since the id is also
                // used to select it in the address book; otherwise the result is ignored and the
                // callback stays registered.
                if(address != null && !TextUtils.isEmpty(address.id)) {
                    CartOrderManager.getInstance().setShippingAddress(address);
                    //Update cache info
                    AccountManager.getAddressBook().selectAddress(address.id);
                    //Clear callback
                    ShippingAddressManager.getInstance().clearCallback(ShoppingCartActivity.this);
                    // update after address is changed
                    ShoppingCartFragment frag = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(R.id.frag);
                    frag.refreshAddress();
                    reloadCartFragment();
                }
            }

            @Override
            public ShippingAddressListener getListener() {
                // A confirm listener is supplied only when deals are enabled and AppStrings.isUS()
                // holds; otherwise null is returned.
                if(MyDealsManager.getInstance().isDealsEnabled() && AppStrings.isUS()) {
                    return new ShippingAddressListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming either continues the deals flow, when the upsell source
                            // counts as a deals source, or returns to the start screen.
                            if(DealsUtil.isDeals(MDUpsellManager.getInstance().getUpsellSource())) {
                                UpsellFlowManager.getInstance().continueMyDeals(ShoppingCartActivity.this);
                            }else {
                                SelfServiceDialogs.getInstance().returnToStartScreen(ShoppingCartActivity.this);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                } else {
                    return null;
                }
            }
        };
    }

    private boolean ensureShippingAddress() {
        if(CartOrderManager.getInstance().getShippingAddress() == null || !CartOrderManager.getInstance().getShippingAddress().isValid()) {
            try {
                // Analytics failures are caught so they cannot stop the fallback below.
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Enter", ServerConfig.getInstallID(), Long.valueOf(1L), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Falls back to the address book's saved address; with none, address entry is started
            // from this activity while the cart screen stays open.
            if(AccountManager.getAddressBook().getSavedAddress() != null) {
                CartOrderManager.getInstance().setShippingAddress(AccountManager.getAddressBook().getSavedAddress());
                try {
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Empty address", "Get selected address: " + AccountManager.getAddressBook().getSavedAddress().toString(), ServerConfig.getInstallID(), Long.valueOf(1L), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                AccountManager.getAddressBook().startAddressEntry(this);
                return false;
            }
        } else {
            return false;
        }
    }

    /***********************************************Shipping Address terminated*****************************************/

    /***********************************************Payment begin**************************************************/

    public static void clearCardInfo(boolean clearCardInfo) {
        // Stores the argument as is: passing true means card info is to be filled in, false means
        // it is not.
        fillCardInfo = clearCardInfo;
    }

    public static boolean isFillCardInfo() { return fillCardInfo; }

    @Override
    public void dismissDialogFragment(DialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    public void onPaymentMethodResponse(JSONObject response, String url) {
        // Hands the response to the inherited handlePostUpsell along with the inherited
        // paymentMethod field.
        handlePostUpsell(response, url, paymentMethod);
    }

    @Override
    public void onPaymentResponse(JSONObject response, CheckoutFactory.PaymentMethod paymentMethod) {

    }

    @Override
    public void onDataChanged(Observable observable, Object data) {

    }

    @Override
    public void hideProgressAndRetry() {

    }

    @Override
    public void resetPaymentState() {

    }

    /***********************************************Payment terminated*****************************************/

    public void startCheckout(){
        try {
            // The progress dialog is reused across calls and made non-cancelable, so it stays up
            // until other code closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Starts a credit card ("cc") checkout with the factory chosen by the inherited
            // paymentMode; the order id, checkout flag and cart type also come from inherited
            // fields.
            CheckoutFactory.getCheckoutFactory(paymentMode)
                    .checkoutWithCreditCard(ShoppingCartActivity.this,
                            "cc",
                            "",
                            "",
                            "",
                            false,
                            true,
                            originalOrderId,
                            isCheckoutEnabled,
                            cartType,
                            false
                    );

            // Tracks the payment request right after the checkout call returns, built from the
            // inherited order summary and payment method.
            AmplitudeTracker.checkOutPaymentRequested(
                    AmplitudeTracker.getOrder(orderSummary, paymentMethod)
            );

        }catch (Exception ex){
            PhotobookLogger.sendExceptionToGA(ex);
        }
    }
}
