/*
 * Builds and sends checkout requests for several payment methods. Each public checkout method
 * wraps its inputs in a BasePaymentRequest subclass, whose buildParams turns them into form
 * fields, and then calls one of two shared senders. Card, ELV and nonce checkouts go through
 * submit, which merges those fields over the MDSelfInkStampCart checkout parameters and posts them
 * without files. preCheckout goes through submitWithCartFile, which uploads the stored cart JSON
 * and book cover images along with the payment ID. Results come back only through PaymentPage
 * callbacks on the listener, and these are skipped when the listener is null.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.retrofit.ApiClient;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.NetworkManager;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentPage;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.alnoro.freeprints.CartOrderManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the PaymentCheckoutBase entry points. Each call creates a fresh request object, so no
 * request state carries over from one checkout to the next.
 */
class PaymentSubmitter extends PaymentCheckoutBase {
    /**
     * Request carrying only the payment ID. preCheckout uses it, so this single field travels with
     * the cart file and the cover uploads.
     */
    private class PaymentIdRequest extends BasePaymentRequest {
        private String paymentId;

        public PaymentIdRequest(PaymentPage inListener, CheckoutFactory.UpsellType inPay, String inPayId, CheckoutFactory.PaymentMethod localPaymentType) {
            super(inListener, inPay, localPaymentType);
            paymentId = inPayId;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            HashMap<String, String> param = new HashMap<String, String>();
            try {
                // HashMap accepts a null value, so a null payment ID still produces the paymentID
                // key.
                param.put("paymentID", paymentId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return param;
        }
    }

    /**
     * Card request whose stored fields go unchanged to the inherited getBaseCCParamters helper,
     * which picks the field names. It passes null as the local payment type.
     */
    private class CardPaymentRequest extends BasePaymentRequest {
        private String cardNumber;
        private String cardExpiry;
        private boolean saveCard;
        private String postalCode;
        private boolean reuseCard;
        private boolean testMode;
        private String countryCode;

        public CardPaymentRequest(PaymentPage inListener, String inCardNum, String inCardExpiry,
                                  boolean inSaveCard, String inPostalCode, String inCountryCode, boolean inReuserCard, CheckoutFactory.UpsellType inPay, boolean inTestMode) {
            super(inListener, inPay, null);
            cardNumber = inCardNum;
            cardExpiry = inCardExpiry;
            saveCard = inSaveCard;
            postalCode = inPostalCode;
            countryCode = inCountryCode;
            reuseCard = inReuserCard;
            testMode = inTestMode;
        }


        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            return getBaseCCParamters(cardNumber, cardExpiry, saveCard, postalCode, countryCode, reuseCard, testMode);
        }
    }

    /**
     * ELV request. The constructor stores the bank details, and buildParams turns them into fixed
     * elv_* form keys plus the account email.
     */
    private class ElvPaymentRequest extends BasePaymentRequest {
        /**
         * Fixed value sent as rdoPaymentOption to mark the request as ELV.
         */
        String paymentOption = "elv";
        String accountHolderName;
        String cardNumber;
        String bankLocation;
        String bankLocationId;
        String bankName;
        String rechargeAgreementId;
        String spareValue;

        public ElvPaymentRequest(PaymentPage inListener, String inUName, String inAccount,
                                 String inBank, String inBankCode, String inBankCity, String inRechargeId, String inSpare, boolean inSaveCard, CheckoutFactory.UpsellType inPay) {
            super(inListener, inPay, null);
            accountHolderName = inUName;
            cardNumber = inAccount;
            bankLocation = inBank;
            bankLocationId = inBankCode;
            bankName = inBankCity;
            rechargeAgreementId = inRechargeId;
            spareValue = inSpare;
            // A null recharge ID becomes an empty string, so buildParams always puts a non-null
            // recharge_agreement_id.
            if (rechargeAgreementId == null)
                rechargeAgreementId = "";
        }

        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            HashMap<String, String> param = new HashMap<String, String>();
            try {
                param.put("rdoPaymentOption", paymentOption);
                // The email is read from AccountManager when the parameters are built, not when
                // the request is constructed.
                param.put("email", AccountManager.getEmail());

                param.put("elv_accountHolderName", accountHolderName);
                // The entered account number is sent under the cc_num key.
                param.put("cc_num", cardNumber);

                param.put("elv_bankLocation", bankLocation);
                param.put("elv_bankLocationId", bankLocationId);
                param.put("elv_bankName", bankName);
                // Sent as the constant "1" in every ELV request.
                param.put("remembered_for_user", "1");
                param.put("recharge_agreement_id", rechargeAgreementId);
            } catch (Exception ex) {
                // The exception is reported and the partly filled map is still returned, so submit
                // posts whatever keys were set before the failure.
                PhotobookLogger.sendExceptionToGA(ex);
            }

            return param;
        }
    }

    /**
     * Request for a Braintree payment method nonce. buildParams derives nonceOption from the
     * nonce's runtime type and, for local payments, from the stored payment method.
     */
    public class NoncePaymentRequest extends BasePaymentRequest{
        private PaymentMethodNonce nonce;

        private String paymentId;

        String mParam1;
        String mParam2;
        String mParam3;
        String mParam4;
        boolean mParam5;

        /**
         * Receives the same value as the base class's localPaymentType. buildParams reads this
         * copy.
         */
        CheckoutFactory.PaymentMethod localPaymentType2;
        boolean rememberCard;

        public NoncePaymentRequest(PaymentPage inListener, String inParam1, String inParam2, String inParam3, String inParam4,
                                       CheckoutFactory.UpsellType inPay, String inPayId, PaymentMethodNonce inNonce, CheckoutFactory.PaymentMethod localPaymentType,boolean rememberCard, boolean inReuseCard) {
            super(inListener, inPay, localPaymentType);
            this.mParam1 = inParam1;
            this.mParam2 = inParam2;
            this.mParam3 = inParam3;
            this.mParam4 = inParam4;
            this.mParam5 = inReuseCard;
            paymentId = inPayId;
            this.nonce = inNonce;
            localPaymentType2 = localPaymentType;
            this.rememberCard = rememberCard;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            HashMap<String, String> paramsNonce = new HashMap<>();
            paramsNonce.put("rdoPaymentOption", "bt");
            // With a null nonce, only rdoPaymentOption=bt is sent, with no payment_nonce or
            // nonceOption keys.
            if(nonce != null){
                paramsNonce.put("payment_nonce",nonce.getNonce());
                String option = null;
                if (nonce instanceof GooglePaymentCardNonce){
                    option = "GPAY";
                } else if (nonce instanceof PayPalAccountNonce){
                    option = "OTCH";
                } else if (nonce instanceof LocalPaymentResult){
                    // Only four local methods map to an option code. Any other method leaves
                    // option null, and nonceOption is then left out. For example, a
                    // LocalPaymentResult with P24 yields nonceOption=P24.
                    if (localPaymentType2 == CheckoutFactory.PaymentMethod.IDEAL){
                        option = "IDEL";
                    } else if (localPaymentType2 == CheckoutFactory.PaymentMethod.BANCONTACT) {
                        option = "BNCT";
                    }else if (localPaymentType2 == CheckoutFactory.PaymentMethod.P24) {
                        option = "P24";
                    } else if(localPaymentType2 == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE){
                        option = "KPNS";
                    }
                } else if (nonce instanceof CardNonce){
                    // Card nonces also carry the last four digits, the remember flag as "1" or
                    // "0", and the recharge agreement ID from mParam4 when it is non-empty.
                    paramsNonce.put("cc_num_last4", ((CardNonce) nonce).getLastFour());
                    option = "CC";
                    if(rememberCard){
                        paramsNonce.put("remembered_for_user", "1");
                    }else{
                        paramsNonce.put("remembered_for_user", "0");
                    }
                    if(!TextUtils.isEmpty(mParam4)){
                        paramsNonce.put("recharge_agreement_id", mParam4);
                    }
                }

                // TextUtils.isEmpty treats null as empty, which covers nonce types that match none
                // of the branches above.
                if(!TextUtils.isEmpty(option)){
                    paramsNonce.put("nonceOption", option);
                }
            }
            return paramsNonce;
        }
    }

    /**
     * Holds the listener, cart type and local payment type shared by all requests. Subclasses
     * supply only buildParams, and the two senders add the cart-specific fields and report back
     * through the listener.
     */
    public abstract class BasePaymentRequest {
        protected PaymentPage listener = null;
        protected CheckoutFactory.UpsellType cartType;
        protected CheckoutFactory.PaymentMethod localPaymentType;

        public BasePaymentRequest(PaymentPage inListener, CheckoutFactory.UpsellType inPay, CheckoutFactory.PaymentMethod localPaymentType) {
            listener = inListener;
            cartType = inPay;
            this.localPaymentType = localPaymentType;
        }

        /**
         * Receives the varargs given to submit or submitWithCartFile. Every caller in this class
         * passes none, so params is an empty array.
         */
        public abstract HashMap<String, String> buildParams(Object[] params);

        // Posts the payment parameters without a cart file
        public void submit(final Object... params) {
            try {
                if (listener != null) {
                    // Progress is shown before the parameters are built. If a later step throws,
                    // the exception is only logged and no completion callback follows.
                    listener.showPaymentProgress();
                }

                HashMap<String, String> restParams = MDSelfInkStampCart.getInstance().getCheckoutParams();
                HashMap<String, String> baseParam = buildParams(params);
                // putAll lets the request's own fields overwrite any checkout parameter with the
                // same key. original_order_id is put last, so it wins over both.
                restParams.putAll(baseParam);
                restParams.put("original_order_id", UpsellManager.getInstance().getOrderId());


                // The file map stays empty, so this path sends form fields only.
                HashMap<String, File> fileParam = new HashMap<String, File>();

                Logger.d("Holiday-Checkout", restParams.keySet().toString());
                ApiClient.getInstance().postCheckout(restParams, fileParam, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (listener != null) {
                            // The second argument is null because the local payment type is passed
                            // only from submitWithCartFile.
                            listener.processSucceededResult(result,null);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        if (listener != null) {
                            // Unlike submitWithCartFile, a failure here triggers both callbacks:
                            // the network error first, then the failure result.
                            listener.onPaymentNetworkError();
                            listener.processFailedResult(result);
                        }
                    }
                });
            } catch (Exception ex) {
                PhotobookLogger.error(ex.toString());
            }
        }

        // Uploads the cart file and the book covers together with the payment parameters
        public void submitWithCartFile(final Object... params) {
            Logger.d("payment log", "pre checkout before execute 1 " + localPaymentType);
            try {
                // The path depends on cartType, so each cart type reads its own stored cart file.
                File cartFile = new File(CartOrderManager.getInstance().getCartDataPath(cartType));
                // If the cart file is missing, nothing is sent and the listener gets no callback
                // at all, not even showPaymentProgress.
                if (cartFile.exists()) {

                    HashMap<String, String> restParams = buildParams(params);
                    // Guards against a subclass returning null. The four subclasses here always
                    // return a new map.
                    if (restParams == null) {
                        restParams = new HashMap<String, String>();
                    }
                    String cartID = PBCart.getInstance().getCartId();
                    restParams.put("cartID", cartID);
                    // Example: cart ID abc gives fileName abc.json.
                    restParams.put("fileName", cartID + ".json");

                    // Only NORMAL_CART and UPSELL_HOLIDAY_GIFTING send "4". Every other cart type
                    // sends "0".
                    restParams.put("support_post_upsell", cartType == CheckoutFactory.UpsellType.NORMAL_CART || cartType == CheckoutFactory
                            .UpsellType.UPSELL_HOLIDAY_GIFTING ? "4" : "0");
                    restParams.put("pretend_post_upsell", "0");
                    HashMap<String, File> fileParam = new HashMap<String, File>();
                    fileParam.put("Filedata", cartFile);

                    // For the normal cart, holiday gifting and the four hardcover upgrade types,
                    // checkout is flagged as clicked. Each cart book with a photo file then adds a
                    // cover_<bookId> part keyed by its own ID.
                    if (cartType == CheckoutFactory.UpsellType.NORMAL_CART || cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType ==
                            CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE ||
                            cartType ==
                                    CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) {
                        PBCart.setCheckoutClicked(true);
                        List<String> cartKeys = PBCart.getInstance().getBookItemIds();
                        for (int i = 0; i < cartKeys.size(); i++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(cartKeys.get(i));
                            // Books without a cover file are skipped, so no null file is put into
                            // the map.
                            if (book != null && book.getPhotoFile(book.getBookId()) != null) {
                                fileParam.put(String.format("cover_%s", book.getBookId()), book.getPhotoFile(book.getBookId()));
                            }

                        }
                    } else if (cartType == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS) {
                        // need to upload every cover
                        List<PBCart.BookItem> bookItems = UpsellManager.getInstance().getBookItems();
                        List<String> cartKeys = PBCart.getInstance().getBookItemIds();
                        if (bookItems != null && bookItems.size() > 0) {
                            if (cartKeys != null && cartKeys.size() > 0) {

                                // Upsell book items and cart books are paired by index, and the
                                // loop stops at the shorter list. With 3 upsell items and 2 cart
                                // books, only two covers are sent. Each part is named after the
                                // upsell item's ID but carries the cart book's image.
                                for (int i = 0; i < bookItems.size() && i < cartKeys.size(); i++) {
                                    PhotoBook book = PBCart.getInstance().getPhotoBook(cartKeys.get(i));
                                    if (book != null && book.getPhotoFile(book.getBookId()) != null) {
                                        fileParam.put(String.format("cover_%s", bookItems.get(i).getBookId()), book.getPhotoFile(book.getBookId()));
                                    }
                                }
                            }
                        }
                    }
                    if (listener != null) {
                        // Progress is shown once all parts are gathered, just before the upload
                        // starts.
                        listener.showPaymentProgress();
                    }
                    Logger.d("payment log", "pre checkout before execute 2 " + localPaymentType);
                    NetworkManager.getsInstance().uploadCheckout(restParams, fileParam, new NetworkManager.NetworkCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {

                            Logger.d("payment log", "pre checkout success " + result);
                            // The cart file is deleted only on success. After a failure it still
                            // exists, and a later preCheckout can send it again.
                            cartFile.delete();
                            if (listener != null) {
                                // Passes the stored local payment type, unlike submit, which
                                // passes null.
                                listener.processSucceededResult(result, localPaymentType);
                            }

                        }

                        @Override
                        public void onError(JSONObject result) {
                            if (listener != null) {
                                // Only one of the two callbacks fires here: onPaymentNetworkError when
                                // there is no result body, processFailedResult otherwise.
                                if (result == null) {
                                    listener.onPaymentNetworkError();
                                } else {
                                    listener.processFailedResult(result);
                                }
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                // Any exception, including one from buildParams or from starting the upload, is
                // logged and swallowed, and the listener is not told.
                PhotobookLogger.error(ex.toString());
                ex.printStackTrace();
            }
        }
    }

    //for Credit Card

    @Override
    public void checkoutWithCreditCard(PaymentPage listener, String inCardNum, String zipcode, String country, String inCardExpiry, boolean reuseCard, boolean isSaveCard, String paymentId, boolean payPalPayment, CheckoutFactory.UpsellType cartType, boolean isTestMode) {
        // Builds a card request and sends it through submit, so no cart file is uploaded.
        CardPaymentRequest req = new CardPaymentRequest(listener, inCardNum, inCardExpiry, isSaveCard, zipcode, country, reuseCard, cartType, isTestMode);
        req.submit();
    }

    @Override
    public void checkoutWithElv(PaymentPage listener, String inUName, String inAccount, String inBank, String inBankCode, String inBankCity, String inRechargeId, String inSpare, boolean isTestMode, CheckoutFactory.UpsellType cartType) {
        // ELV details go through submit together with the MDSelfInkStampCart checkout parameters.
        ElvPaymentRequest req = new ElvPaymentRequest(listener, inUName, inAccount, inBank, inBankCode, inBankCity, inRechargeId, inSpare, isTestMode, cartType);
        req.submit();
    }

    @Override
    public void checkoutWithNonce(PaymentPage listener, String mParam1, String mParam2, String mParam3, String mParam4, boolean mParam5,
                            String paymentId, PaymentMethodNonce nonce, CheckoutFactory.UpsellType cartType, CheckoutFactory.PaymentMethod localPaymentType
                                ,boolean rememberCard, boolean isTestMode) {
        // The nonce request is sent through submit. nonceOption is worked out at build time from
        // the nonce and localPaymentType.
        NoncePaymentRequest req = new NoncePaymentRequest(listener, mParam1, mParam2, mParam3, mParam4, cartType, paymentId, nonce, localPaymentType,rememberCard, isTestMode);
        req.submit();
    }

    @Override
    public void preCheckout(PaymentPage listener, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod localPaymentType) {
        // preCheckout is the only method here that uses submitWithCartFile, so it is the path that
        // uploads the cart JSON and the cover images.
        PaymentIdRequest req = new PaymentIdRequest(listener, cartType, paymentId, localPaymentType);
        req.submitWithCartFile();
    }
}
