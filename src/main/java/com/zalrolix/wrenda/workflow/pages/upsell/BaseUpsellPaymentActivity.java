/*
 * Abstract base for upsell offer pages that charge an added product against an existing order.
 * onCreate reads the product, order id and pay method from the intent, restores the checkout mode,
 * and asynchronously fetches a Braintree token that builds the BraintreeFragment and its
 * listeners. The checkout entry points either check out by credit card or run 3D Secure
 * verification first; the verification result comes back through the nonce, error and cancel
 * listeners, which continue checkout through CheckoutFactory. The PaymentManager.PaymentListener
 * callbacks then lead to order confirmation, the upsell flow manager, a failure dialog or a
 * new-order path. paymentMode and checkoutWay are shared state, and checkoutWay must be set before
 * a nonce arrives.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecurePostalAddress;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.MyDealsManager;
import com.zalrolix.devicedata.DeviceDataHelper;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.UpsellType;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

public abstract class BaseUpsellPaymentActivity extends BasePaymentActivity implements PaymentManager.PaymentListener{

    /**
     * Mode captured when a card checkout begins; onNonceCreated uses it to choose the UPDATE_CART
     * or UPSELL path, and while it is null an arriving nonce only dismisses progress.
     */
    protected CheckoutType checkoutWay;

    /**
     * Stays null until the token fetch succeeds; start3DSecureVerification returns silently while
     * it is null.
     */
    private BraintreeFragment braintreeFragment;

    protected boolean askingPrice = false;

    /**
     * Read from the INTENT_PARAM_FROM_MYDEALS extra, defaulting to false.
     */
    protected boolean fromMyDeals = false;

    /**
     * True from the start of performThreeDSecure until a nonce, error or cancel arrives;
     * onBraintreeError falls back to a plain nonce checkout only while this is set.
     */
    protected boolean awaiting3DSecure = false;

    /** Shows progress while upsell mode is left, then goes on from the offer page (onUpsellLeft). */
    protected final UpsellManager.UpsellCallback leaveUpsellCallback = new UpsellManager.UpsellCallback() {
        @Override
        public void onStart() {
            showPaymentProgress();
        }

        @Override
        public void onResult(JSONObject jsonObject) {
            dismissProgressDialog();
            onUpsellLeft();
        }
    };

    /** Closes the offer page; a page that goes on to the order's confirmation does so instead. */
    protected void onUpsellLeft() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default mode, replaced below by the saved mode when the activity is recreated.
        paymentMode = CheckoutType.UPSELL_ASK_PRICE;
        // PaymentManager's upsell type is the default, and the INTENT_PARAM_PRODUCT extra replaces
        // it when present.
        cartType = PaymentManager.getInstance().getUpsellType();

        // An exception here, such as a ClassCastException from an extra of the wrong type, is only
        // printed, and the extras after the failing line keep their defaults.
        try {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            Serializable type = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
            if(type != null)
            {
                cartType = (UpsellType) type;
            }
            originalOrderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            paymentMethod = (PaymentMethod)getIntent().getSerializableExtra("PayMethod");
        }catch (Exception e){
            e.printStackTrace();
        }
        if (savedInstanceState != null) {
            Logger.d("UpsellActivity", "onCreate--->savedInstanceState != null");
            // The key matches the one written in onSaveInstanceState, so the mode survives
            // recreation.
            if(savedInstanceState.containsKey("INTENT_PARAM_CHECKOUT_WAY"))
                paymentMode = (CheckoutType)savedInstanceState.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
        }
        // The fetch is asynchronous, so 3D Secure calls made before it returns do nothing.
        fetchBraintreeToken();
    }

    /**
     * Copies paymentMode into checkoutWay before branching so a later nonce continues in the same
     * mode; 3D Secure runs only when the developer preference is on and a card is saved, otherwise
     * checkoutCreditCard(true) switches the mode to UPDATE_CART and shows progress.
     */
    public final void startCheckout(){
        checkoutWay = paymentMode;
        boolean havePCU = PaymentManager.getInstance().hasSavedCard();
        if(DeveloperPreference.is3DSEnabled() && havePCU) {
            start3DSecureVerification(PaymentManager.getInstance().getCardToken());
        }
        else{
            checkoutCreditCard(true);
        }
    }

    /**
     * Proceeds with the credit card payment, or starts 3D Secure verification when it is required.
     */
    protected void proceedWithCreditCard() {
        // Set before the branch so that onNonceCreated sees the mode this checkout started in.
        checkoutWay = paymentMode;
        if (!requires3DSecure()) {
            String cardNumber = AccountManager.getCCNumber();
            cardNumber = maskCardNumber(cardNumber);
            // The factory is picked by the current paymentMode, and a null masked number is sent
            // as an empty string.
            CheckoutFactory.getCheckoutFactory(paymentMode).checkoutWithCreditCard(this, "cc", cardNumber == null ? "" : cardNumber, "", "", AccountManager.getRememberForUser(), false, originalOrderId, false, cartType, false);
        } else {
            start3DSecureVerification(PaymentManager.getInstance().getCardToken());
        }
    }

    /**
     * Both conditions are needed; startCheckout checks the same pair inline.
     */
    protected boolean requires3DSecure() {
        return DeveloperPreference.is3DSEnabled() && PaymentManager.getInstance().hasSavedCard();
    }

    /**
     * Requests a new 3D Secure nonce when a recharge token exists, otherwise checks out directly.
     */
    public void proceedWithNonce() {
        // With a recharge token, a fresh 3D Secure nonce is requested for the recharge agreement;
        // without one, checkout goes straight on with the stored card token and nonce in the
        // checkoutWay mode.
        if(!TextUtils.isEmpty(PaymentManager.getInstance().getRechargeToken())) {
            WrendaApiClient.getsInstance().fetch3DSNonce(AccountManager.getRechargeAgreementId(),new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // A null response goes to getItemNamesInOrder, which shows the generic payment
                    // failed dialog.
                    if(json == null) {
                        getItemNamesInOrder(json);
                        return;
                    }
                    String newNonce = json.optString("3ds_nonce","");
                    boolean newNonceAvailable = json.optBoolean("3ds_nonce_available", false);
                    // Example: {"3ds_nonce_available": true, "3ds_nonce": "n1"} stores "n1" in
                    // PaymentManager and verifies it; an unavailable nonce instead falls back to
                    // an UPDATE_CART checkout and reports the case to the server.
                    if(newNonceAvailable) {
                        if(braintreeFragment != null) {
                            PaymentManager.getInstance().setThreeDSNonce(newNonce);
                            performThreeDSecure(newNonce);
                        } else {
                            //bad situation
                            dismissProgressDialog();
                        }
                    } else {
                        dismissProgressDialog();
                        checkoutAndUpdateCart();
                        WrendaApiClient.getsInstance().reportError("3D Secure nonce is not available");
                    }
                }

                @Override
                public void onError(JSONObject json) {
                    getItemNamesInOrder(json);
                }
            });
        }else{
            CheckoutFactory.getCheckoutFactory(checkoutWay).checkoutWithNonce(this, PaymentManager.getInstance().getCardToken(), "", PaymentManager.getInstance().getNonce(), AccountManager.getRechargeAgreementId(),false, originalOrderId, null, cartType,paymentMethod,isPromoEnabled(), true);
        }
    }

    /**
     * Switches to UPDATE_CART and picks the factory by that new mode, unlike checkoutWithNonce,
     * which picks it by checkoutWay.
     */
    public final void checkoutAndUpdateCart() {
        paymentMode = CheckoutType.UPDATE_CART;
        CheckoutFactory
                .getCheckoutFactory(paymentMode)
                .checkoutWithNonce(this, PaymentManager.getInstance().getCardToken(), "", PaymentManager.getInstance().getNonce(),
                        AccountManager.getRechargeAgreementId(),
                        false, originalOrderId, null, cartType,paymentMethod,isPromoEnabled(), true);
    }

    /**
     * Always checks out in UPDATE_CART mode; withPaymentProgress is passed on to decide whether
     * the factory shows progress.
     */
    public final void checkoutCreditCard(boolean withPaymentProgress) {
        paymentMode = CheckoutType.UPDATE_CART;
        String cardNumber = AccountManager.getCCNumber();
        cardNumber = maskCardNumber(cardNumber);
        CheckoutFactory.getCheckoutFactory(paymentMode).checkoutWithCreditCard(this, "cc", cardNumber == null ? "" : cardNumber, "", "", AccountManager.getRememberForUser(), false, originalOrderId, false, cartType, withPaymentProgress);
    }

    /**
     * Sets paymentMode to UPDATE_CART but picks the factory by checkoutWay; onNonceCreated passes
     * the card token as cardNumber, the verified nonce string as cardSecurityCode and the stored
     * nonce as nonce.
     */
    public final void checkoutWithNonce(String cardNumber, String cardSecurityCode,
                                        String nonce, PaymentMethodNonce paymentMethodNonce) {
        paymentMode = CheckoutType.UPDATE_CART;
        CheckoutFactory
                .getCheckoutFactory(checkoutWay)
                .checkoutWithNonce(this, cardNumber, cardSecurityCode, nonce,
                        AccountManager.getRechargeAgreementId(),
                        false, originalOrderId, paymentMethodNonce, cartType,paymentMethod, isPromoEnabled(),true);
    }

    /**
     * The argument is a card token that becomes the 3D Secure request's nonce; a token already
     * marked used (see onBraintreeCancel) goes through proceedWithNonce to get a fresh nonce
     * first.
     */
    public void start3DSecureVerification(String cardNumber ) {
        if (braintreeFragment == null) {
            return;
        }
        showPaymentProgress();
        if (PaymentManager.getInstance().isNonceUsed(cardNumber)) {
            proceedWithNonce();
        }else{
            performThreeDSecure(cardNumber);
        }
    }

    private void performThreeDSecure(String cardNumber) {
        // Set before the request so that an error callback knows a verification was in flight.
        awaiting3DSecure = true;

        // The same empty address is used for billing and shipping
        ThreeDSecurePostalAddress threeDSecurePostalAddress = new ThreeDSecurePostalAddress();

        ThreeDSecureAdditionalInformation threeDSecureAdditionalInformation =
                new ThreeDSecureAdditionalInformation()
                        .shippingAddress(threeDSecurePostalAddress);

        // The order total becomes the amount string by concatenation, e.g. a total of 12.5 gives
        // "12.5".
        String amount = orderSummary.total + "";

        ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest()
                .amount(amount)
                .nonce(cardNumber)
                .billingAddress(threeDSecurePostalAddress)
                .versionRequested("2")
                .additionalInformation(threeDSecureAdditionalInformation);
        // The lookup callback continues verification with the same request and lookup; the final
        // nonce, error or cancel arrives through the listeners added in initBraintree.
        ThreeDSecure.performVerification(braintreeFragment,threeDSecureRequest,(request, lookup) -> continueThreeDSecure(request, lookup));
    }

    private void continueThreeDSecure(ThreeDSecureRequest threeDSecureRequest,ThreeDSecureLookup lookup){
        ThreeDSecure.continuePerformVerification(braintreeFragment, threeDSecureRequest, lookup);
    }

    private void fetchBraintreeToken() {

        WrendaApiClient.getsInstance().getBraintreeToken(new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {

                // The token is used only when the result flag is true and the token is non-empty;
                // any other response, and onError, leaves braintreeFragment null.
                boolean result = PageViewUtils.optBoolean(json, HttpHelper.RESULT_KEY, false);
                if (result && !TextUtils.isEmpty(json.optString("token"))) {
                    initBraintree(json.optString("token"));
                }
            }

            @Override
            public void onError(JSONObject json) {
            }
        });
    }

    private void initBraintree(String authorization) {
        try {
            // An invalid authorization throws here and leaves the fragment null, so the method
            // returns before adding listeners.
            braintreeFragment = BraintreeFragment.newInstance(this, authorization);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        if (braintreeFragment == null) {
            return;
        }
        // The casts choose which listener interface each lambda implements, because addListener
        // accepts any BraintreeListener.
        braintreeFragment.addListener((PaymentMethodNonceCreatedListener) (paymentMethodNonce) -> onNonceCreated(paymentMethodNonce));
        braintreeFragment.addListener((BraintreeErrorListener) (error) -> onBraintreeError(error));
        braintreeFragment.addListener((BraintreeCancelListener) (requestCode) -> onBraintreeCancel(requestCode));

        DeviceDataHelper.getDeviceDataCustom(braintreeFragment);
    }

    private void onNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // Cleared first so that a later error does not also trigger the fallback checkout in
        // onBraintreeError.
        awaiting3DSecure = false;
        if (checkoutWay == null) {
            dismissProgressDialog();
            return;
        }
        // UPDATE_CART continues through checkoutWithNonce; UPSELL checks out directly, sending an
        // empty card token when the stored token is empty.
        if (checkoutWay == CheckoutType.UPDATE_CART) {
            String cc = PaymentManager.getInstance().getCardToken();
            checkoutWithNonce(cc, paymentMethodNonce.getNonce(),
                    PaymentManager.getInstance().getNonce(), paymentMethodNonce);
        } else if (checkoutWay == CheckoutType.UPSELL) {
            maskCardNumber(AccountManager.getCCNumber());
            boolean tokenHasExpired = TextUtils.isEmpty(PaymentManager.getInstance().getCardToken());
            CheckoutFactory.getCheckoutFactory(checkoutWay).checkoutWithNonce(BaseUpsellPaymentActivity.this ,
                    tokenHasExpired ? "" : PaymentManager.getInstance().getCardToken(), paymentMethodNonce.getNonce(), PaymentManager.getInstance().getNonce(), AccountManager.getRechargeAgreementId(),
                    false, originalOrderId, paymentMethodNonce, cartType,paymentMethod,isPromoEnabled(), true);
        }
    }


    private void onBraintreeError(Exception error) {
        dismissProgressDialog();
        // In the US build an error only clears the flag; elsewhere a verification in flight falls
        // back to a nonce checkout with the card token and no 3D Secure nonce.
        if (AppStrings.isUS()) {
            awaiting3DSecure = false;
            return;
        }
        if (awaiting3DSecure) {
            awaiting3DSecure = false;
            checkoutWithNonce(PaymentManager.getInstance().getCardToken(), "", "", null);
        }
    }


    private void onBraintreeCancel(int requestCode) {
        dismissProgressDialog();
        // 13487: 3D Secure request code
        if(requestCode == 13487) {
            // Marking the token used makes the next start3DSecureVerification fetch a fresh nonce
            // via proceedWithNonce, and the token serves as the stored nonce when none is set.
            awaiting3DSecure = false;
            PaymentManager.getInstance().markNonceUsed(PaymentManager.getInstance().getCardToken());
            if(TextUtils.isEmpty(PaymentManager.getInstance().getNonce())) {
                PaymentManager.getInstance().setNonce(PaymentManager.getInstance().getCardToken());
            }
        }
    }


    /**
     * Shows the failure dialog with the server's message when the response has a non-empty
     * "message", otherwise the generic network error dialog.
     */
    private void getItemNamesInOrder(JSONObject json) {
        dismissProgressDialog();
        if (json != null) {
            if (!TextUtils.isEmpty(json.optString("message")))
                showPaymentFailedDialog(json);
            else
                showPaymentFailedDialog();
        } else
            showPaymentFailedDialog();
    }

    public void showPaymentFailedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppStrings.getString(R.string.DLG_TITLE_PAYMENT_FAILED));
            builder.setMessage(AppStrings.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT)).setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog,which));
            // Not cancelable, so only the OK button closes it; an exception while showing it, for
            // example on a finishing activity, is reported to analytics.
            builder.setCancelable(false);
            builder.create().show();

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Restored by onCreate under the same key.
        outState.putSerializable("INTENT_PARAM_CHECKOUT_WAY", paymentMode);
    }

    /**
     * Marks the payment as coming from an upsell and passes the order summary, product, order id,
     * mode and new-order flag on to PaymentActivity.
     */
    public final void goToPaymentScreen() {
        PaymentManager.getInstance().setFromUpsell(true);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("OrderSummary", orderSummary);
        intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentMode);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        startActivity(intent);
    }

    public final void goToUpsellShoppingCart(){
        Intent intent = new Intent(this, UpsellShoppingCartActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentMode);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        intent.putExtra("PayMethod", paymentMethod);
        startActivity(intent);
    }

    public final void goToShoppingBasket(){
        Intent intent = new Intent(this, WDShoppingBasketActivity.class);
        intent.putExtra("fromWhere",1);
        intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentMode);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        intent.putExtra("PayMethod", paymentMethod);
        // Started for a result with request code 1001, and fromWhere 1 passed to the basket.
        startActivityForResult(intent, 1001);
    }

    /**
     * Always checks out in UPSELL_ASK_PRICE mode with no progress shown; askingPrice keeps the
     * caller's flag.
     */
    public final void checkoutForPriceAsk(boolean ask) {
        askingPrice = ask;
        String cardNumber = AccountManager.getCCNumber();
        cardNumber = maskCardNumber(cardNumber);
        paymentMode = CheckoutType.UPSELL_ASK_PRICE;
        CheckoutFactory.getCheckoutFactory(CheckoutType.UPSELL_ASK_PRICE).checkoutWithCreditCard(this, "cc", cardNumber == null ? "" : cardNumber, "", "", AccountManager.getRememberForUser(), false, originalOrderId, false, cartType, false);
    }

    /**
     * A null response shows a toast; a true result either lets the active MyDeals flow finish or
     * updates customer info, applies the order summary and opens order confirmation; a missing
     * "result" key throws JSONException, which the catch reports to analytics.
     */
    private void clearCartAfterPayment(JSONObject response) {
        try {
            if(response == null)
            {
                ToastHelper.makeText(this, AppStrings.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
                return;
            }

            boolean result = response.getBoolean("result");
            if (result) {

                if(MyDealsManager.getInstance().isActive()) {
                    UpsellFlowManager.getInstance().onPaymentCompleted(this);
                    return;
                }
                // Update customer info
                JSONObject customerInfo = response.optJSONObject("customerInfo");
                AccountManager.updateDirectly(customerInfo);

                // Apply order summary
                applyOrderSummary(response);
                onPaymentMethodResponse(response, "");

            } else {
                result = response.getBoolean("result");
                if (!result) {
                    //Show error message
                    showPaymentFailedDialog(response);
                }
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public final void resetPaymentState() {

    }

    @Override
    public final void processFailedResult(JSONObject response) {
        try {
            dismissProgressDialog();
            // Error 23 shows the error dialog and returns before the customer info update and the
            // other failure handling.
            if(response.has("error") && 23 == response.optInt("error", -1))
            {
                showErrorDialog(response);
                return;
            }
            hideProgressAndRetry();
            //Attempt update customer info although payment failed
            if (response.has("customerInfo")) {
                // The free count is updated from customerInfo even though the payment failed.
                JSONObject custInfo = response.getJSONObject("customerInfo");
                if (custInfo != null) {
                    if (custInfo.has(AccountManager.freeNumKey)) {
                        AccountManager.updateFreeCount(custInfo.getInt(AccountManager.freeNumKey));
                    }
                }
            }
            if (response.has("error")) {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "failed to pay1","Error message " + response.optString("message")+ ", isUpsellProceededAsNewOrder:" + isUpsellProceededAsNewOrder+", original_orderid" + originalOrderId, 1L);
                int code = response.getInt("error");
                // Only error code 12 leads to showNotificationDialog, which opens the payment
                // screen; other codes fall through to the failure dialog.
                if (11 != code && 12 == code) {
                    showNotificationDialog();
                    return;
                }
            }
            showPaymentFailedDialog(response);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void proceedToNextScreen() {
        reset3DSecureInfo();
        // The mode is kept before it is reset to NORMAL because onNewOrderChosen receives the
        // previous mode.
        CheckoutType checkoutWay = paymentMode;
        paymentMode = CheckoutType.NORMAL;
        isUpsellProceededAsNewOrder = true;
        PaymentManager.getInstance().setFromUpsell(true);
        // Recorded before resetCart so that the cart code logged is the old cart's.
        com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().saveCartChange(PBCart.getInstance().getCartCode(), com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_UPSELL_SPLITORDER);
        PBCart.getInstance().resetCart();
        PaymentManager.getInstance().setNewOrder(true);
        onNewOrderChosen(checkoutWay);
    }

    @Override
    public final void onDataChanged(Observable observable, Object data){
    }

    @Override
    public final void onPaymentStart() {
        showPaymentProgress();
    }

    @Override
    public final void onPaymentFinished(JSONObject response) {
        Logger.d("UpsellActivity", "afterExecute");
        dismissProgressDialog();
        clearCartAfterPayment(response);
    }

    @Override
    public final void hideProgressAndRetry() {
    }

    @Override
    public void onPaymentResponse(JSONObject response, PaymentMethod paymentType) {
        // Nothing handled here
    }

    @Override
    public void onPaymentMethodResponse(JSONObject response, String key){
        // While MyDeals is active the upsell flow manager completes the payment; otherwise the
        // order confirmation opens.
        if(MyDealsManager.getInstance().isActive())
        {
            UpsellFlowManager.getInstance().onPaymentCompleted(this);
            return;
        }
        openOrderConfirm(response, key);
    }

    @Override
    public final void onExternalPaymentRedirect(JSONObject response) {

    }

    @Override
    public final void showNotificationDialog() {
        // Opens PaymentActivity rather than a dialog, with the same extras as goToPaymentScreen
        // except the order summary.
        PaymentManager.getInstance().setFromUpsell(true);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentMode);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
        startActivity(intent);
    }

    @Override
    public final void onNoUpsellNext() {
        // With no further upsell, later checkouts run in NORMAL mode.
        paymentMode = CheckoutType.NORMAL;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every registered listener so Braintree callbacks stop reaching this activity;
        // any exception during removal is only printed.
        try {
            if (braintreeFragment != null) {
                List<BraintreeListener> braintreeListeners = braintreeFragment.getListeners();
                if (braintreeListeners != null && !braintreeListeners.isEmpty()) {
                    for (int i = 0; i < braintreeListeners.size(); i++) {
                        braintreeFragment.removeListener(braintreeListeners.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onNewOrderChosen(CheckoutType checkoutWay) {
        // The isNewOrderFlowStarted guard keeps a second call from starting the new order flow
        // again; in both branches the analytics event is sent and progress is dismissed.
        boolean needResetAddress = (cartType == UpsellType.UPSELL_GIFT_BOX ||
                cartType == UpsellType.UPSELL_SMALLHARD_UPGRADE ||
                cartType == UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE ||
                cartType == UpsellType.UPSELL_LARGEHARD_UPGRADE ||
                cartType == UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE);
        //Gift box and upgrade upsells start the new order flow; others go to the payment screen.
        if (needResetAddress) {
            if(!PaymentManager.getInstance().isNewOrderFlowStarted())
                PaymentManager.getInstance().startNewOrderFlow(this);
        } else {
            goToPaymentScreen();
        }
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1","As a new order to checkout, _orderId" + originalOrderId, 1L);
        dismissProgressDialog();
    }
}
