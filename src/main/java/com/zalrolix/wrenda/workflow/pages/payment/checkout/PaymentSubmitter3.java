/*
 * Submits the saved cart to the API as a multipart request, with form fields chosen by payment
 * kind. Each public entry point builds a CheckoutParams subclass whose buildParams supplies the
 * method-specific fields. The shared base then adds the cart id, file name, upsell flags and photo
 * book cover files, attaches the cart data file, and reports the outcome to the PaymentPage
 * listener. A successful full checkout stores the response's 3ds_nonce in UpsellManager as the
 * pending page, which CardParams later sends back as server_payment_nonce.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zalrolix.devicedata.BraintreeDeviceData;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentPage;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.CartOrderManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Each entry point wraps its arguments in a CheckoutParams subclass. Card, ELV and nonce payments
 * wait for Braintree device data and then call checkout. preCheckout posts to the API's preCheckout
 * right away, without device data.
 */
class PaymentSubmitter3 extends PaymentCheckoutBase {

    @Override
    public void checkoutWithCreditCard(PaymentPage listener, String paymentNonce, String rechargeAgreementId, String nonceString, String zipCode, boolean forget, boolean webviewDisplay, String paymentType, boolean isCreditCard, CheckoutFactory.UpsellType upsell, boolean isPrecheck) {
        CardParams params = new CardParams(listener, paymentNonce, rechargeAgreementId, nonceString, zipCode, forget, webviewDisplay, upsell, isPrecheck);
        params.submitWithDeviceData();
    }

    @Override
    public void checkoutWithElv(PaymentPage listener, String accountHolderName, String cardNumber, String bankLocation, String bankLocationId, String bankName, String rechargeAgreementId, String elvCustomerId, boolean forget, CheckoutFactory.UpsellType upsell) {
        ElvParams elvParams = new ElvParams(listener, accountHolderName, cardNumber, bankLocation, bankLocationId, bankName, rechargeAgreementId, elvCustomerId, forget, upsell);
        elvParams.submitWithDeviceData();
    }

    /**
     * The braintreeMethod enum argument ends up in CheckoutParams.braintreeMethod and is what the
     * listener receives, while paymentMethodNonce becomes NonceParams' own braintreeMethod field
     * and drives the form fields.
     */
    @Override
    public void checkoutWithNonce(PaymentPage listener, String paymentNonce, String nonce, String nonceString, String rechargeAgreementId, boolean forgetCard, String cvv, PaymentMethodNonce paymentMethodNonce, CheckoutFactory.UpsellType upsell, CheckoutFactory.PaymentMethod braintreeMethod, boolean forget, boolean isPrecheck) {
        NonceParams nonceParams = new NonceParams(listener, paymentNonce, nonce, nonceString, rechargeAgreementId, upsell, cvv, paymentMethodNonce, braintreeMethod, forget, isPrecheck);
        nonceParams.submitWithDeviceData();
    }

    /**
     * Sends only paymentID plus the shared cart fields, and on success goes straight to the
     * listener without updating UpsellManager.
     */
    @Override
    public void preCheckout(PaymentPage listener, CheckoutFactory.UpsellType upsell, String braintreePaymentMethod, CheckoutFactory.PaymentMethod braintreeMethod) {
        PaymentIdParams idParams = new PaymentIdParams(listener, upsell, braintreePaymentMethod, braintreeMethod);
        idParams.submitWithoutDeviceData();
    }

    /**
     * Form for preCheckout: buildParams yields a single paymentID entry, which holds null if the
     * caller passed null.
     */
    private class PaymentIdParams extends CheckoutParams {
        private String braintreePaymentMethod;

        public PaymentIdParams(PaymentPage listener, CheckoutFactory.UpsellType upsell, String braintreePaymentMethod, CheckoutFactory.PaymentMethod braintreeMethod) {
            super(listener, upsell, braintreeMethod);
            this.braintreePaymentMethod = braintreePaymentMethod;

        }

        @Override
        public HashMap<String, String> buildParams(Object... ignoreParams) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("paymentID", braintreePaymentMethod);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return params;
        }

    }

    /**
     * Form for payments sent with rdoPaymentOption "elv"; no payment-method enum is passed up, so
     * the listener receives null on success.
     */
    private class ElvParams extends CheckoutParams {
        String accountHolderName;
        String cardNumber;
        String bankLocation;
        String bankLocationId;
        String bankName;
        String rechargeAgreementId;
        String elvCustomerId;
        String paymentOption = "elv";

        public ElvParams(PaymentPage listener, String accountHolderName, String cardNumber, String bankLocation, String bankLocationId, String bankName, String rechargeAgreementId, String elvCustomerId, boolean forget, CheckoutFactory.UpsellType upsell) {
            super(listener, upsell, null);
            this.accountHolderName = accountHolderName;
            this.cardNumber = cardNumber;
            this.bankLocation = bankLocation;
            this.bankLocationId = bankLocationId;
            this.bankName = bankName;
            this.rechargeAgreementId = rechargeAgreementId;
            this.elvCustomerId = elvCustomerId;
            // A null agreement id becomes an empty string, so recharge_agreement_id is always sent
            // as a string on this path.
            if (rechargeAgreementId == null) {
                this.rechargeAgreementId = "";
            }
        }

        @Override
        public HashMap<String, String> buildParams(Object... extras) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("rdoPaymentOption", paymentOption);
                // The email is read when buildParams runs, which is after the device-data wait,
                // not when the params object is created.
                params.put("email", AccountManager.getEmail());
                params.put("elv_accountHolderName", accountHolderName);
                params.put("cc_num", cardNumber);
                params.put("elv_bankLocation", bankLocation);
                params.put("elv_bankLocationId", bankLocationId);
                params.put("elv_bankName", bankName);
                // Unlike the nonce path, remembered_for_user is fixed at "1" here.
                params.put("remembered_for_user", "1");
                params.put("recharge_agreement_id", rechargeAgreementId);
            } catch (Exception e) {
                // A failure while filling the map is reported through PhotobookLogger and the
                // partly filled map is still returned and uploaded.
                PhotobookLogger.sendExceptionToGA(e);
            }
            return params;
        }
    }

    /**
     * Card form built mostly by PaymentCheckoutBase.getBaseCCParamters; it passes null as the
     * payment-method enum, so the listener receives null on success.
     */
    private class CardParams extends CheckoutParams {

        private String paymentNonce;
        private String rechargeAgreementId;
        private String nonceString;
        private boolean forget;
        private String zipCode;
        private boolean isPrecheck;
        private boolean webviewDisplay;

        public CardParams(PaymentPage listener, String paymentNonce, String rechargeAgreementId, String nonceString, String zipCode, boolean forget, boolean webviewDisplay, CheckoutFactory.UpsellType upsell, boolean isPrecheck) {
            super(listener, upsell, null);
            this.paymentNonce = paymentNonce;
            this.rechargeAgreementId = rechargeAgreementId;
            this.nonceString = nonceString;
            this.zipCode = zipCode;
            this.forget = forget;
            this.isPrecheck = isPrecheck;
            this.webviewDisplay = webviewDisplay;
        }

        @Override
        public HashMap<String, String> buildParams(Object... extras) {
            HashMap<String, String> params = PaymentCheckoutBase.getBaseCCParamters(paymentNonce, zipCode, webviewDisplay, rechargeAgreementId, nonceString, forget, isPrecheck);
            // The pending page holds the 3ds_nonce saved by applyNonceResponse after the last
            // successful full checkout. When it is non-empty it is sent as server_payment_nonce,
            // replacing any value the base parameters put under that key.
            String pn = UpsellManager.getInstance().getPendingPage();
            if (!TextUtils.isEmpty(pn)) {
                params.put("server_payment_nonce", pn);
            }
            return params;
        }

    }

    /**
     * Form for a Braintree nonce. Its braintreeMethod field is a PaymentMethodNonce and hides the
     * enum field of the same name in CheckoutParams, so code in this class sees the nonce while
     * uploadCart reports the enum.
     */
    public class NonceParams extends CheckoutParams {
        String paymentNonce;
        String nonce;
        String nonceString;
        boolean isPrecheck;
        String rechargeAgreementId;

        private String cvv;
        private PaymentMethodNonce braintreeMethod;
        private CheckoutFactory.PaymentMethod paymentType2;
        private boolean forget;

        public NonceParams(PaymentPage listener, String paymentNonce, String nonce, String nonceString, String rechargeAgreementId, CheckoutFactory.UpsellType upsell, String cvv, PaymentMethodNonce braintreeMethod, CheckoutFactory.PaymentMethod paymentType2, boolean forget, boolean isPrecheck) {
            super(listener, upsell, paymentType2);
            this.paymentNonce = paymentNonce;
            this.nonce = nonce;
            this.nonceString = nonceString;
            this.isPrecheck = isPrecheck;
            this.rechargeAgreementId = rechargeAgreementId;
            this.cvv = cvv;
            this.braintreeMethod = braintreeMethod;
            this.paymentType2 = paymentType2;
            this.forget = forget;
        }

        @Override
        public HashMap<String, String> buildParams(Object... extras) {
            HashMap<String, String> params = new HashMap<String, String>();
            // rdoPaymentOption is stored as "bt" before payOption is reassigned, so it stays "bt"
            // in every case; only nonceOption carries the specific code.
            String payOption = "bt";
            params.put("rdoPaymentOption", payOption);
            if (braintreeMethod != null) {
                // During precheck the nonce itself is withheld; card prechecks send the server,
                // client and expired nonce strings instead.
                if (!isPrecheck) {
                    params.put("payment_nonce", braintreeMethod.getNonce());
                }

                // The first matching type decides nonceOption. For example a LocalPaymentResult
                // with paymentType2 IDEAL gives "IDEL", while one with any method outside the four
                // listed gives null and nonceOption is left out.
                if (braintreeMethod instanceof GooglePaymentCardNonce) {
                    payOption = "GPAY";
                } else if (braintreeMethod instanceof PayPalAccountNonce) {
                    payOption = "OTCH";
                } else if (braintreeMethod instanceof LocalPaymentResult) {
                    if (paymentType2 == CheckoutFactory.PaymentMethod.IDEAL) {
                        payOption = "IDEL";
                    } else if (paymentType2 == CheckoutFactory.PaymentMethod.BANCONTACT) {
                        payOption = "BNCT";
                    } else if (paymentType2 == CheckoutFactory.PaymentMethod.P24) {
                        payOption = "P24";
                    } else if (paymentType2 == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
                        payOption = "KPNS";
                    } else {
                        payOption = null;
                    }
                } else if (braintreeMethod instanceof CardNonce) {
                    // Card nonces also send the last four digits, and recharge_agreement_id only
                    // when it is non-empty, unlike ElvParams, which always sends it.
                    CardNonce ccInfo = (CardNonce) braintreeMethod;

                    params.put("cc_num_last4", ccInfo.getLastFour());
                    if (forget) {
                        params.put("remembered_for_user", "1");
                    } else {
                        params.put("remembered_for_user", "0");
                    }

                    if (!TextUtils.isEmpty(rechargeAgreementId)) {
                        params.put("recharge_agreement_id", rechargeAgreementId);
                    }
                    payOption = "CC";
                    if (isPrecheck) {
                        if (!TextUtils.isEmpty(paymentNonce)) {
                            params.put("server_payment_nonce", paymentNonce);
                        }
                        if (!TextUtils.isEmpty(nonce)) {
                            params.put("client_payment_nonce", nonce);
                        }
                        if (!TextUtils.isEmpty(nonceString)) {
                            params.put("expired_server_payment_nonce", nonceString);
                        }
                    }


                } else {
                    payOption = null;
                }
                // TextUtils.isEmpty treats null as empty, so a null payOption leaves nonceOption
                // out entirely.
                if (!TextUtils.isEmpty(payOption)) {
                    params.put("nonceOption", payOption);
                }

            } else {
                // Without a nonce object the request is treated as a card: nonceOption is fixed to
                // "CC" and the remembered, recharge and precheck nonce rules match the card
                // branch, but no last-four digits and no payment_nonce are sent.
                payOption = "CC";
                params.put("nonceOption", payOption);
                if (!TextUtils.isEmpty(rechargeAgreementId)) {
                    params.put("recharge_agreement_id", rechargeAgreementId);
                }

                if (forget) {
                    params.put("remembered_for_user", "1");
                } else {
                    params.put("remembered_for_user", "0");
                }

                if (isPrecheck) {
                    if (!TextUtils.isEmpty(paymentNonce)) {
                        params.put("server_payment_nonce", paymentNonce);
                    }
                    if (!TextUtils.isEmpty(nonce)) {
                        params.put("client_payment_nonce", nonce);
                    }
                    if (!TextUtils.isEmpty(nonceString)) {
                        params.put("expired_server_payment_nonce", nonceString);
                    }
                }
            }
            return params;
        }

    }

    /**
     * Holds the listener, upsell type and payment-method enum shared by every form and runs the
     * upload; subclasses supply only buildParams. The listener may be null, and every listener
     * call checks it first.
     */
    public abstract class CheckoutParams {

        protected PaymentPage listener = null;
        protected CheckoutFactory.UpsellType upsell;
        protected CheckoutFactory.PaymentMethod braintreeMethod;

        public CheckoutParams(PaymentPage listener, CheckoutFactory.UpsellType upsell, CheckoutFactory.PaymentMethod braintreeMethod) {
            this.listener = listener;
            this.upsell = upsell;
            this.braintreeMethod = braintreeMethod;
        }

        /**
         * May return null; both upload paths replace null with an empty map before adding the
         * shared fields.
         */
        public abstract HashMap<String, String> buildParams(Object... extras);


        /**
         * The extras are held by the callback and passed to buildParams only after
         * BraintreeDeviceData reports completion, so device_data and the form fields are read
         * after the wait.
         */
        public void submitWithDeviceData(final Object... extras) {
            BraintreeDeviceData.waitDeviceData(new BraintreeDeviceData.DeviceDataCallback() {
                @Override
                public void onComplete() {
                    uploadCart(extras);
                }
            });
        }

        private void uploadCart(Object... extras) {
            try {

                // Progress is shown before the cart file is checked, so if the file is missing or
                // an exception is thrown, the listener receives no later result call.
                if(listener != null){
                    listener.showPaymentProgress();
                }

                // The cart JSON at the normal cart path must exist; without it nothing is sent.
                final File file = new File(CartOrderManager.getInstance().getNormalCartDataPath());
                if (file.exists()) {
                    HashMap<String, String> params = buildParams(extras);
                    if (params == null) {
                        params = new HashMap<String, String>();
                    }

                    String cartId = PBCart.getInstance().getCartCode();
                    params.put("cartID", cartId);
                    params.put("fileName", cartId + ".json");
                    // The value is "4" only for NORMAL_CART and "0" for every other value, null
                    // included; for example UPSELL_INK gives "0".
                    params.put("support_post_upsell", upsell != CheckoutFactory.UpsellType.NORMAL_CART ? "0" : "4");
                    params.put("pretend_post_upsell", "0");
                    params.put("device_data", BraintreeDeviceData.getBrainTreeCorrelationId());
                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", file);

                    // attach the photo book cover files
                    List<PBCart.BookItem> books = UpsellManager.getInstance().getBookItems();
                    List<String> bookIds = PBCart.getInstance().getBookItemIds();
                    // Book items from UpsellManager and ids from PBCart are paired by index, and
                    // the loop stops at the shorter list; with 3 items and 2 ids only k=0 and k=1
                    // are tried. Each cover is keyed cover_<book item id> and taken from the photo
                    // book found by the matching PBCart id. A missing book or cover file is
                    // skipped, and a repeated key overwrites the earlier file.
                    if (books != null && books.size() > 0 && bookIds != null && bookIds.size() > 0) {
                        for (int k = 0; k < books.size() && k < bookIds.size(); k++) {
                            PhotoBook pb = PBCart.getInstance().getPhotoBook(bookIds.get(k));
                            if (pb != null && pb.getPhotoFile(pb.getBookId()) != null) {
                                files.put(String.format("cover_%s", books.get(k).getBookId()), pb.getPhotoFile(pb.getBookId()));
                            }
                        }
                    }

                    WrendaApiClient.getsInstance().checkout(params, files, new WrendaApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            // The cart file is deleted before the response is applied and the
                            // listener is told, so a later submit finds no file and sends nothing.
                            file.delete();
                            applyNonceResponse(jsonObject);

                            if(listener != null){
                                listener.processSucceededResult(jsonObject, braintreeMethod);
                            }
                        }

                        @Override
                        public void onError(JSONObject errObj) {
                            if(listener != null){
                                // A null error object is reported as a network error rather than a
                                // failed result; otherwise the error JSON goes to
                                // processFailedResult.
                                if(errObj == null){
                                    listener.onPaymentNetworkError();
                                }else {
                                    listener.processFailedResult(errObj);
                                }
                            }
                        }

                    });
                }
            } catch (Exception e) {
                // Exceptions are only logged; the listener is not notified.
                PhotobookLogger.error(e.toString());
            }

        }

        /**
         * After a successful full checkout, this clears the promo code and seen state in
         * UpsellManager. It stores the response's 3ds_nonce as the pending page, or "" when the
         * key is absent, since optString returns "" there. A null response changes nothing.
         */
        private void applyNonceResponse(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }

            UpsellManager.getInstance().setPromoCode("");
            UpsellManager.getInstance().clearSeen();
            String topnonce = jsonObject.optString("3ds_nonce");
            if (TextUtils.isEmpty(topnonce)) {
                UpsellManager.getInstance().setPendingPage("");
            } else {
                UpsellManager.getInstance().setPendingPage(topnonce);
            }
        }

        /**
         * Same upload as uploadCart but posted to preCheckout, with no wait for device data and no
         * device_data field. Progress is shown only once the file exists and the files are
         * gathered. On success the cart file is deleted without applying the response to
         * UpsellManager.
         */
        public void submitWithoutDeviceData(Object... extras) {
            try {
                final File file = new File(CartOrderManager.getInstance().getNormalCartDataPath());
                if (file.exists()) {
                    HashMap<String, String> params = buildParams(extras);
                    if (params == null) {
                        params = new HashMap<String, String>();
                    }

                    String cartId = PBCart.getInstance().getCartCode();
                    params.put("cartID", cartId);
                    params.put("fileName", cartId + ".json");


                    params.put("support_post_upsell", upsell != CheckoutFactory.UpsellType.NORMAL_CART ? "0" : "4");
                    params.put("pretend_post_upsell", "0");

                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", file);

                    List<PBCart.BookItem> books = UpsellManager.getInstance().getBookItems();
                    List<String> bookIds = PBCart.getInstance().getBookItemIds();
                    if (books != null && books.size() > 0 && bookIds != null && bookIds.size() > 0) {
                        for (int k = 0; k < books.size() && k < bookIds.size(); k++) {
                            PhotoBook pb = PBCart.getInstance().getPhotoBook(bookIds.get(k));
                            if (pb != null && pb.getPhotoFile(pb.getBookId()) != null) {
                                files.put(String.format("cover_%s", books.get(k).getBookId()), pb.getPhotoFile(pb.getBookId()));
                            }
                        }
                    }

                    if(listener != null){
                        listener.showPaymentProgress();
                    }

                    WrendaApiClient.getsInstance().preCheckout(params, files, new WrendaApiClient.JsonCallback() {
                        public void onSuccess(JSONObject jsonObject) {
                            file.delete();
                            if(listener != null){
                                listener.processSucceededResult(jsonObject, braintreeMethod);
                            }
                        }
                        public void onError(JSONObject errObj) {
                            if(listener != null){
                                if(errObj == null){
                                    listener.onPaymentNetworkError();
                                }else {
                                    listener.processFailedResult(errObj);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // As in uploadCart, an exception here is only logged, and the listener gets no
                // result call.
                PhotobookLogger.error(e.toString());
            }
        }

    }
}
