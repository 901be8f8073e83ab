/*
 * Requests the cart price from WrendaApiClient for the current account, parses a successful
 * response into a CartSummary and reports each outcome through an optional PriceCallback. A
 * request starts the callback, syncs the promo code to the cart and sends the cart data file
 * chosen by the last upsell product. The response then goes to handlePriceResponse, or onError
 * handles the failure. Several error paths reset the cart promo and request the price again
 * through requestPriceWithFlag, which reuses the stored refreshPrice flag, so retries keep the
 * caller's refresh choice but always run with isLoading false.
 */
package com.zalrolix.wrenda.helper;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.utilities.networking.PromoCodeHelper;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient.PriceSource;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.UpsellType;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrendafr.R;

import java.io.File;

import org.json.JSONObject;

public class OrderPriceHelper {

    final private static String TAG = "d";
    /**
     * Filled in place by saveOrderInfo on each successful response; getOrderInfo hands out this
     * same instance.
     */
    protected CartSummary orderInfo = new CartSummary();

    /**
     * Stored by requestPriceWithFlag and passed to every getPrice call, including the automatic
     * retries.
     */
    private boolean refreshPrice = false;
    /**
     * May be null; each use below checks for that first.
     */
    private PriceCallback callback = null;

    public interface PriceCallback {
        void onErrorCode(int errorCode);

        void setLoading(boolean isLoading);

        void onSuccess();

        void onResult(boolean success, int errorCode, String errorTitle,
                String message, boolean isLoading);

        PromoCodeHelper getPromoHelper();

        void onStart();

        void onFreeUpgrade(int days);

        void onPromoReset();

    }

    public void setCallback(PriceCallback callback) {
        this.callback = callback;
    }

    /**
     * Notifies the callback and syncs the promo into the cart before the cart data path is chosen
     * and the request is sent.
     */
    protected void requestPrice(PriceSource priceSource, boolean isLoading) {
        if (callback != null) {
            callback.onStart();
            if (callback.getPromoHelper() != null) {
                callback.getPromoHelper().syncPromoToCart();
            }
        }
        UpsellType type;
        UpsellType lastPaymentType = UpsellType.NORMAL_CART;

        // Only these three upsell products change the cart data file. Any other last product keeps
        // NORMAL_CART.
        if (UpsellType.UPSELL_HOLIDAY_GIFTING == UpsellManager.getInstance().getLastProduct()
                || UpsellType.UPSELL_MORE_BOOKS == UpsellManager.getInstance().getLastProduct()
                || UpsellType.UPSELL_SQUARE_MORE_BOOKS == UpsellManager.getInstance().getLastProduct()) {
            type = UpsellManager.getInstance().getLastProduct();
            lastPaymentType = type;
        }

        final String cartDataPath = CartOrderManager.getInstance().getCartDataPath(lastPaymentType);
        Logger.i(TAG, "getPrice  start");
        // Copied into a final local so the anonymous callback can pass it to handlePriceResponse
        // and to retries.
        final PriceSource source = priceSource;

        WrendaApiClient.getsInstance().getPrice(AccountManager.getEmail(), refreshPrice, priceSource, cartDataPath, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                    Logger.i(TAG, "getPrice  onSuccess");
                    try {

                        // The cart data file is removed only after a successful response. Exceptions here are
                        // printed and ignored, so handlePriceResponse always runs.
                        File paymentFile = new File(cartDataPath);
                        if (paymentFile.exists()) {
                            paymentFile.delete();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handlePriceResponse(result, source, isLoading);
                }

                @Override
                public void onError(JSONObject errorObj) {
                    Logger.i(TAG, "getPrice  onFailed :" + errorObj);
                    Logger.d(OrderPriceHelper.this.getClass().getSimpleName(),
                            HttpHelper.MESSAGE_KEY);
                    // optString and optInt return an empty string and 0 for missing keys. An error
                    // object without an error code therefore reports 0, which is neither 11 nor 5,
                    // so it reaches onErrorCode at the end.
                    final String errorTitle = errorObj.optString("title");
                    final int errorCode = errorObj.optInt("error");

                    if (callback != null) {
                        // Failure is reported through onResult before any code-specific handling,
                        // so every error path below has already passed the message on.
                        callback.setLoading(true);
                        callback.onResult(
                                false,
                                errorCode,
                                errorTitle,
                                errorObj.optString(HttpHelper.MESSAGE_KEY),
                                isLoading);
                    }

                    // Error 11 is reported and ends handling here, with no promo reset or retry.
                    if (11 == errorCode) {
                        if (callback != null) {
                            callback.onErrorCode(errorCode);
                        }
                        return;
                    }

                    final String promoType = errorObj.optString("promoType");

                    // A user promo error drops the promo from the cart and requests the price
                    // again without it, then reports the code and the reset.
                    if (promoType.equalsIgnoreCase("user")) {
                        if (callback != null && callback.getPromoHelper() != null) {
                            callback.getPromoHelper().resetCartPromo();
                        }
                        requestPriceWithFlag(refreshPrice, source, false);
                        if (callback != null) {
                            callback.onErrorCode(errorCode);
                            callback.onPromoReset();
                        }
                        return;
                    }

                    if (callback != null && callback.getPromoHelper() != null) {
                        // handleAction picks the next step: 1 shows loading, 0 retries the request
                        // and 3 reports the code; other values do nothing here.
                        int action = callback.getPromoHelper().handleAction(errorCode,promoType);
                        switch (action) {
                            case 1:
                            {
                                callback.setLoading(true);
                                break;
                            }
                            case 0:
                            {
                                requestPriceWithFlag(refreshPrice, source, false);
                                break;
                            }
                            case 3:
                            {
                                if (callback != null) {
                                    callback.onErrorCode(errorCode);
                                }
                                break;
                            }
                        }
                    }

                    // Any code except 5 is reported again here, so action 3 with a code other than
                    // 5 reaches onErrorCode twice.
                    if (5 != errorCode) {
                        if (callback != null) {
                            callback.onErrorCode(errorCode);
                        }
                    }
                }
            });
    }

    /**
     * The flag is stored first because requestPrice reads the field, not a parameter.
     */
    public void requestPriceWithFlag(boolean aRefreshPrice,
            PriceSource priceSource, boolean aisLoading) {
        refreshPrice = aRefreshPrice;
        requestPrice(priceSource, aisLoading);
    }

    protected void handlePriceResponse(JSONObject jsonValue, PriceSource priceSource,
            boolean isLoading) {

        // These defaults are what onResult receives if parsing throws before they are set;
        // errorTitle stays null on every path.
        boolean success = false;
        final String errorTitle = null;
        int errorCode = -1;
        String message = "";
        try {
            // A null response reports a generic error from string resources and returns before the
            // common onResult call below.
            if (jsonValue == null) {
                if (callback != null) {
                    callback.setLoading(true);
                    callback.onResult(
                            false,
                            -1,
                            null,
                            PurpleRainApp.getLastInstance().getResources()
                                    .getString(R.string.strGetPriceErrorBody),
                            isLoading);
                }
                return;
            } else {
                // A missing error yields -1. getBoolean throws if result is missing or cannot be
                // read as a boolean, which jumps to the catch below with success still false.
                errorCode = jsonValue.optInt("error", -1);
                success = jsonValue.getBoolean("result");
                if (success) {
                    message = jsonValue.optString("message");
                    try {
                        // A missing elv_chargeback key clears the flag, and a failure here is
                        // swallowed so that the order info is still saved.
                        if (jsonValue.has("elv_chargeback")) {
                            AccountManager.setIsELVChargeback(jsonValue.getBoolean("elv_chargeback"));
                        } else {
                            AccountManager.setIsELVChargeback(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    saveOrderInfo(jsonValue);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    final String promoType = jsonValue.optString("promoType");
                    // getString throws when message is missing, which skips the rest of the error
                    // handling but not the onResult call below.
                    message = jsonValue.getString("message");

                    // Returning here also skips the final onResult and free upgrade steps.
                    if (11 == errorCode) {
                        if (callback != null) {
                            callback.onErrorCode(errorCode);
                        }
                        return;
                    }

                    if (promoType.equalsIgnoreCase("user")) {
                        if (callback != null && callback.getPromoHelper() != null) {
                            callback.getPromoHelper().resetCartPromo();
                        }
                        // Unlike onError, this path neither returns nor calls onPromoReset, so
                        // onResult still runs afterwards.
                        requestPriceWithFlag(refreshPrice, priceSource, false);
                        if (callback != null) {
                            callback.onErrorCode(errorCode);
                        }
                    } else {
                        if (callback != null && callback.getPromoHelper() != null) {
                            int action = callback.getPromoHelper().handleAction(errorCode,promoType);
                            // There is no case 3 here, so that action reaches onErrorCode only
                            // through the check below.
                            switch (action) {
                                case 1:
                                {
                                    callback.setLoading(true);
                                    break;
                                }
                                case 0:
                                {
                                    requestPriceWithFlag(refreshPrice, priceSource, false);
                                    break;
                                }
                            }
                        }

                        if (5 != errorCode) {
                            if (callback != null) {
                                callback.onErrorCode(errorCode);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every path that did not return early, including after a caught parsing error.
        try {
            if (callback != null) {
                callback.onResult(success, errorCode, errorTitle, message, isLoading);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Only a successful response can carry the free shipping upgrade, and jsonValue is
            // non-null here because the null case returned above. optInt gives 0 days if the value
            // is not a number.
            if (success && jsonValue.has("free_upgrade_exp_shipping")) {
                int days = jsonValue.optInt("free_upgrade_exp_shipping");
                if(callback != null) {
                    callback.onFreeUpgrade(days);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The existing orderInfo object is passed in to be filled; the field itself is never
     * reassigned.
     */
    public void saveOrderInfo(JSONObject jsonOrderInfo) {
        CartSummary.convertResponseToOrderInfo(jsonOrderInfo,
                orderInfo);
    }

    public CartSummary getOrderInfo() {
        return orderInfo;
    }
}
