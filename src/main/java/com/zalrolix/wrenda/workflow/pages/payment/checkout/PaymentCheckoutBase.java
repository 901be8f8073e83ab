/*
 * Shared base for payment gateways: it declares the four checkout entry points that a gateway
 * implements. startCheckout fetches a URL and routes the JSON result to the PaymentPage presenter.
 * On success it calls processSucceededResult, and on error it calls onPaymentNetworkError or
 * processFailedResult. getBaseCCParamters builds the card form params that card requests send.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.tools.FoilChecker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.NetworkManager;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentPage;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class PaymentCheckoutBase {

    /**
     * Pairs a presenter with the payment method value handed to processSucceededResult on success.
     */
    private abstract class PaymentCallbackHolder {
        protected PaymentPage presenter = null;
        protected CheckoutFactory.PaymentMethod callback;

        public PaymentCallbackHolder(PaymentPage page, CheckoutFactory.PaymentMethod cb) {
            presenter = page;
            callback = cb;
        }
    }


    /**
     * The constructor always passes a null callback, so processSucceededResult always receives a null
     * local payment type from this task.
     */
    public class ApiCallTask extends PaymentCallbackHolder {
        public ApiCallTask(PaymentPage page) {
            super(page, null);
        }

        /**
         * params[0] must be a String URL. With no argument or a non-String argument, this line
         * throws to the caller, since it is outside any try.
         */
        public void execute(Object... params) {
            String url = (String) params[0];

            NetworkManager.getsInstance().getContentFromUrl2(url, new NetworkManager.NetworkCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // An exception thrown by the presenter is reported rather than passed back to
                    // the network callback.
                    try {
                        if (presenter != null) {
                            presenter.processSucceededResult(response, callback);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }

                @Override
                public void onError(JSONObject error) {
                    try {
                        // A null error means the request produced no body, so onPaymentNetworkError is
                        // called. A body with "result" false goes to processFailedResult. A body with
                        // "result" true triggers no presenter call. A body without "result" makes
                        // getBoolean throw, and that is only logged.
                        if (error == null && presenter != null) {
                            presenter.onPaymentNetworkError();
                        } else if (error.getBoolean("result") == false && presenter != null) {
                            presenter.processFailedResult(error);
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }
            });
        }
    }

    /**
     * path is handed straight to execute as the URL, and a new task is built on each call.
     */
    public void startCheckout(PaymentPage presenter, String path) {
        ApiCallTask apiCallTask = new ApiCallTask(presenter);
        apiCallTask.execute(path);
    }


    /**
     * Get the basic parameters for payment.
     */
    protected static HashMap<String, String> getBaseCCParamters(String paymentOption, String cc_cvv2, boolean returnSaved, String cc_num, String cc_exp, boolean remember, boolean supportUpsellAddBook) {
        // Builds a fresh map on each call. If any step throws, the exception is reported and the
        // map filled so far is returned.
        HashMap<String, String> paramsMap = new HashMap<>();

        try {
            paramsMap.put("rdoPaymentOption", paymentOption);

            String userEmail = AccountManager.getEmail();
            paramsMap.put("email", userEmail);


            // The CVV is sent only outside the US and only when it is non-null.
            if (!AppStrings.isUS()) {
                if (null != cc_cvv2) {
                    paramsMap.put("cc_cvv2", cc_cvv2);
                }
            }
            // With returnSaved true, the card number, expiry, remembered flag and recharge id are
            // all left out.
            if (!returnSaved) {
                paramsMap.put("cc_num", cc_num);
                paramsMap.put("cc_exp", cc_exp);

                if (remember) {
                    paramsMap.put("remembered_for_user", "1");
                } else {
                    paramsMap.put("remembered_for_user", "0");
                }
                // The recharge id comes from the stored account, not from the caller.
                String RecurrenceAgreementId = AccountManager.getRechargeAgreementId();
                paramsMap.put("recharge_agreement_id", RecurrenceAgreementId);
            }

            // Both browser values must be non-null; otherwise neither is sent.
            if (FoilChecker.getBrowserInfoAcceptHeader() != null && FoilChecker.getBrowserInfoUserAgent() != null) {
                paramsMap.put("barclay_browser_acceptHeader", FoilChecker.getBrowserInfoAcceptHeader());
                paramsMap.put("barclay_browser_userAgent", FoilChecker.getBrowserInfoUserAgent());
            }
        } catch (Exception ex) {
            PhotobookLogger.sendExceptionToGA(ex);
        }

        return paramsMap;
    }

    /**
     * Implementations turn each call into one request; in BraintreeCheckout, each becomes a
     * CheckoutRequest2 subclass.
     */
    public abstract void checkoutWithElv(PaymentPage presenter, String accountHolderName, String accountNumber, String bankLocation, String bankLocationId, String bankName, String recurrenceAgreementId, String upsellData, boolean supportUpsellAddBook, CheckoutFactory.UpsellType cartType);

    public abstract void checkoutWithNonce(PaymentPage presenter, String payPalDeviceData, String payPalMerchantId, String payPalMobileReturnUrl, String recurrenceAgreementId, boolean placeOrder, String upsellData, PaymentMethodNonce cardNonceObj, CheckoutFactory.UpsellType cartType, CheckoutFactory.PaymentMethod localPaymentType, boolean rememberCard, boolean supportUpsellAddBook);

    public abstract void checkoutWithCreditCard(PaymentPage presenter, String paymentOption, String cc_num, String cc_exp, String cc_cvv2, boolean remember, boolean returnSaved, String userEmail, boolean supportPostUpsell, CheckoutFactory.UpsellType cartType, boolean supportUpsellAddBook);

    public abstract void preCheckout(PaymentPage presenter, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod localPaymentType);
}
