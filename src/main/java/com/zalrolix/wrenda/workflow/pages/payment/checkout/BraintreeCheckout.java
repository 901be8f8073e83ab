/*
 * Sends checkout requests through four payment paths: card fields, bank account fields, a
 * Braintree nonce, and a payment ID pre-checkout. Each public entry method builds one
 * CheckoutRequest2 subclass and submits it at once. A subclass supplies only buildParams, and the
 * shared base does the rest. submitRequest merges those params with the holiday card cart's post
 * params and uploads the card preview image. submitPreCheckout instead uploads the cart JSON file
 * and the book cover files. Results go to the PaymentPage presenter, which may be null, and every
 * presenter call checks for that.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.retrofit.ApiClient;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.NetworkManager;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentPage;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Braintree Gateway Version
 */

class BraintreeCheckout extends PaymentCheckoutBase {

    /**
     * Builds a BaseCCCheckout, whose params come from getBaseCCParamters, and posts it through
     * submitRequest right away.
     */
    @Override
    public void checkoutWithCreditCard(PaymentPage presenter, String paymentOption, String cc_num, String cc_exp, String cc_cvv2, boolean remember, boolean returnSaved, String userEmail, boolean supportPostUpsell, CheckoutFactory.UpsellType cartType, boolean supportUpsellAddBook) {
        CheckoutRequest2 checkoutRequest2 = new BaseCCCheckout(presenter, paymentOption, cc_cvv2, returnSaved, cc_num, cc_exp, remember, cartType, supportUpsellAddBook);
        checkoutRequest2.submitRequest();
    }

    /**
     * Posts bank account fields through submitRequest. A null recurrenceAgreementId is sent as an
     * empty string (see the ElvCheckout constructor).
     */
    @Override
    public void checkoutWithElv(PaymentPage presenter, String accountHolderName, String accountNumber, String bankLocation, String bankLocationId, String bankName, String recurrenceAgreementId, String upsellData, boolean supportUpsellAddBook, CheckoutFactory.UpsellType cartType) {
        CheckoutRequest2 checkoutRequest2 = new ElvCheckout(presenter, accountHolderName, accountNumber, bankLocation, bankLocationId, bankName, recurrenceAgreementId, upsellData, supportUpsellAddBook, cartType);
        checkoutRequest2.submitRequest();
    }

    /**
     * The runtime class of cardNonceObj decides which nonceOption the request carries. For local
     * payments, localPaymentType also takes part (see NonceCheckout.buildParams).
     */
    @Override
    public void checkoutWithNonce(PaymentPage presenter, String payPalDeviceData, String payPalMerchantId, String payPalMobileReturnUrl, String recurrenceAgreementId, boolean placeOrder, String upsellData, PaymentMethodNonce cardNonceObj, CheckoutFactory.UpsellType cartType, CheckoutFactory.PaymentMethod localPaymentType, boolean rememberCard, boolean supportUpsellAddBook) {
        CheckoutRequest2 checkoutRequest2 = new NonceCheckout(presenter, payPalDeviceData, payPalMerchantId, payPalMobileReturnUrl, recurrenceAgreementId, cartType, upsellData, cardNonceObj, localPaymentType, rememberCard, supportUpsellAddBook);
        checkoutRequest2.submitRequest();
    }

    /**
     * Uses submitPreCheckout rather than submitRequest, so the cart file and covers are uploaded.
     * paymentId is sent as "paymentID", and localPaymentType comes back to the presenter in
     * processSucceededResult.
     */
    @Override
    public void preCheckout(PaymentPage presenter, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod localPaymentType) {
        PaymentIdCheckout checkoutRequest2 = new PaymentIdCheckout(presenter, cartType, paymentId, localPaymentType);
        checkoutRequest2.submitPreCheckout();
    }

    // For payment request based on braintree nonce info.
    public class NonceCheckout extends CheckoutRequest2 {
        String bp_deviceData_str;
        String bp_merchantID_str;

        String bp_mobileRetURL_str;
        String bp_recurrAgrmID_str;
        boolean isPlaceholderPass;
        private String upsellData;
        private PaymentMethodNonce cardNonceObj;
        CheckoutFactory.PaymentMethod localPaymentType;
        boolean rememberCard;

        /**
         * The localPaymentType field declared here hides the base field of the same name. Both get
         * the same value here, but buildParams reads this one while submitPreCheckout logs the
         * base one, so keep them in step.
         */
        public NonceCheckout(PaymentPage presenter, String bp_deviceData, String bp_merchantID, String bp_mobileRetURL, String bp_recurrAgrmID, CheckoutFactory.UpsellType cartType, String upsellData, PaymentMethodNonce cardNonceObj, CheckoutFactory.PaymentMethod localPaymentType, boolean rememberCard, boolean supportAddBook) {
            super(presenter, cartType, localPaymentType);
            bp_deviceData_str = bp_deviceData;
            bp_merchantID_str = bp_merchantID;
            bp_mobileRetURL_str = bp_mobileRetURL;
            bp_recurrAgrmID_str = bp_recurrAgrmID;

            isPlaceholderPass = supportAddBook;

            this.upsellData = upsellData;
            this.cardNonceObj = cardNonceObj;
            this.localPaymentType = localPaymentType;
            this.rememberCard = rememberCard;
        }

        /**
         * Always sends rdoPaymentOption "bt". With a null nonce that is the only entry. Otherwise
         * the map gets payment_nonce plus a nonceOption picked by the nonce's runtime class.
         */
        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            HashMap<String, String> paramsMap = new HashMap<>();

            paramsMap.put("rdoPaymentOption", "bt");
            String nonceOption=null;

            if (cardNonceObj != null) {
                PaymentMethodNonce nonceObj =cardNonceObj;
                paramsMap.put("payment_nonce", nonceObj.getNonce());

                // identify payment method by type
                if (nonceObj instanceof GooglePaymentCardNonce) {
                    nonceOption = "GPAY";
                } else if (nonceObj instanceof PayPalAccountNonce) {
                    nonceOption = "OTCH";
                } else if (nonceObj instanceof LocalPaymentResult) {
                    // For a LocalPaymentResult the code comes from localPaymentType. For example,
                    // P24 gives "P24". Any other method leaves nonceOption null, so the key is
                    // left out.
                    if (localPaymentType == CheckoutFactory.PaymentMethod.IDEAL)
                        nonceOption = "IDEL";
                    else if (localPaymentType == CheckoutFactory.PaymentMethod.BANCONTACT)
                        nonceOption = "BNCT";
                    else if (localPaymentType == CheckoutFactory.PaymentMethod.P24)
                        nonceOption = "P24";
                    else if (localPaymentType == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE)
                        nonceOption = "KPNS";
                }
                // For Credit Card, CreditCard type is com.braintreepayments.api.models.CardNonce.
                else if (nonceObj instanceof CardNonce) {
                    // Only a CardNonce adds the last four digits and the remembered flag ("1" or
                    // "0"). It adds recharge_agreement_id only when that id is non-empty.
                    CardNonce cardInfo = ((CardNonce) nonceObj);
                    paramsMap.put("cc_num_last4", cardInfo.getLastFour());
                    if (rememberCard) {
                        paramsMap.put("remembered_for_user", "1");
                    } else {
                        paramsMap.put("remembered_for_user", "0");
                    }
                    // Add recharge id.
                    if (!TextUtils.isEmpty(bp_recurrAgrmID_str)) {
                        paramsMap.put("recharge_agreement_id", bp_recurrAgrmID_str);
                    }
                    nonceOption = "CC";
                }

                // isEmpty also covers null, so nonceOption is sent only when a branch above
                // matched. A nonce of any other class sends just rdoPaymentOption and
                // payment_nonce.
                if (!TextUtils.isEmpty(nonceOption)) {
                    paramsMap.put("nonceOption", nonceOption);
                }
            }
            return paramsMap;
        }
    }

    /**
     * Sends bank account details under elv_ keys. The account number goes out under cc_num.
     */
    private class ElvCheckout extends CheckoutRequest2 {
        String bp_accntNm_str;
        String bp_accntNum_str;
        String bp_bnkLoc_str;
        String bp_bnkLocID_str;
        String bp_bnkNm_str;
        String bp_recurrAgrmID_str;
        String isPlaceholderPass;

        String elvPaymentOption = "elv";

        public ElvCheckout(PaymentPage presenter, String bp_accntNm, String bp_accntNum, String bp_bnkLoc, String bp_bnkLocID, String bp_bnkNm, String bp_recurrAgrmID, String upsellData, boolean supportPostUpsell, CheckoutFactory.UpsellType cartType) {
            super(presenter, cartType, null);
            bp_accntNm_str = bp_accntNm;
            bp_accntNum_str = bp_accntNum;
            bp_bnkLoc_str = bp_bnkLoc;
            bp_bnkLocID_str = bp_bnkLocID;
            bp_bnkNm_str = bp_bnkNm;
            bp_recurrAgrmID_str = bp_recurrAgrmID;

            isPlaceholderPass = upsellData;

            // Swaps null for an empty string so recharge_agreement_id is always put with a
            // non-null value.
            if (bp_recurrAgrmID == null)
                bp_recurrAgrmID_str = "";
        }

        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            HashMap<String, String> paramsMap = new HashMap<>();
            // If any put or the email lookup throws, the error is reported and the partly filled
            // map is still returned. The request then goes out with the keys added so far.
            try {

                paramsMap.put("rdoPaymentOption", elvPaymentOption);

                String userEmail = AccountManager.getEmail();
                paramsMap.put("email", userEmail);

                paramsMap.put("elv_accountHolderName", bp_accntNm_str);
                paramsMap.put("cc_num", bp_accntNum_str);
                paramsMap.put("elv_bankLocation", bp_bnkLoc_str);
                paramsMap.put("elv_bankLocationId", bp_bnkLocID_str);
                paramsMap.put("elv_bankName", bp_bnkNm_str);
                // Unlike the card paths, this path always sends the remembered flag as "1".
                paramsMap.put("remembered_for_user", "1");
                paramsMap.put("recharge_agreement_id", bp_recurrAgrmID_str);
            }catch (Exception ex){
                PhotobookLogger.sendExceptionToGA(ex);
            }
            return paramsMap;
        }
    }

    /**
     * Holds raw card input and leaves all param building to getBaseCCParamters. Its local payment
     * type is null.
     */
    private class BaseCCCheckout extends CheckoutRequest2 {
        private String paymentOption;
        private String cc_cvv2;
        private boolean returnSaved;
        private String cc_num;
        private String cc_exp;
        private boolean remember;
        private boolean supportUpsellAddBook;

        public BaseCCCheckout(PaymentPage presenter, String paymentOption, String cc_cvv2, boolean returnSaved, String cc_num, String cc_exp, boolean remember, CheckoutFactory.UpsellType cartType, boolean supportUpsellAddBook) {
            super(presenter, cartType, null);
            this.paymentOption = paymentOption;
            this.cc_cvv2 = cc_cvv2;
            this.returnSaved = returnSaved;
            this.cc_num = cc_num;
            this.cc_exp = cc_exp;
            this.remember = remember;
            this.supportUpsellAddBook = supportUpsellAddBook;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            // When returnSaved is true, the shared builder leaves out cc_num, cc_exp, the
            // remembered flag and the recharge id.
            return getBaseCCParamters(paymentOption, cc_cvv2, returnSaved, cc_num, cc_exp, remember, supportUpsellAddBook);
        }
    }

    /**
     * The request used only by preCheckout. It carries just the payment ID.
     */
    private class PaymentIdCheckout extends CheckoutRequest2 {
        private String paymentId;

        public PaymentIdCheckout(PaymentPage presenter, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod localPaymentType) {
            super(presenter, cartType, localPaymentType);
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] params) {
            HashMap<String, String> paramsMap = new HashMap<>();
            try {
                // HashMap accepts nulls, so a null paymentId is put as a null value rather than
                // skipped.
                paramsMap.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return paramsMap;
        }
    }

    /**
     * Base for the four request kinds. The constructor fixes the presenter, cart type and local
     * payment type. Subclasses supply buildParams, and callers choose submitRequest or
     * submitPreCheckout.
     */
    public abstract class CheckoutRequest2 {
        protected PaymentPage presenter = null;
        protected CheckoutFactory.UpsellType cartType;
        protected CheckoutFactory.PaymentMethod localPaymentType;

        public CheckoutRequest2(PaymentPage page, CheckoutFactory.UpsellType type, CheckoutFactory.PaymentMethod lType) {
            presenter = page;
            cartType = type;
            localPaymentType = lType;
        }

        /**
         * Steps run in order: show progress, take the holiday card cart params, overlay the
         * subclass params, set original_order_id, attach the preview image, then post with
         * multipart files.
         */
        public void submitRequest(Object... params) {
            try {
                if (null != presenter) {
                    presenter.showPaymentProgress();
                }
                HashMap<String, String> postParams = MDHolidayCardCart.getInstance().toPostParams();
                // Add user input params.
                HashMap<String, String> paramsList = buildParams(params);
                // putAll runs after the cart params are taken, so a key returned by buildParams
                // replaces a cart entry with the same name. For example, a subclass "email" wins
                // over a cart "email".
                postParams.putAll(paramsList);
                // Put last, so original_order_id overrides any same-named key from the cart or the
                // subclass.
                postParams.put("original_order_id", UpsellManager.getInstance().getOrderId());
                //get holiday card images
                String holidayCardImage = MDHolidayCardCart.getInstance().convertPreviewBitmapToFile();
                // If the returned path is null, new File throws. The catch below then reports a
                // network error, and no post is made.
                File cardImage = new File(holidayCardImage);
                HashMap<String, File> files = new HashMap<>();
                files.put("Filedata", cardImage);
                // Logs only the key names, never the values.
                Logger.d("Holiday-Checkout", postParams.keySet().toString());
                ApiClient.getInstance().postWithFiles(postParams, files, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        //delete the holiday card temp image file
                        cardImage.delete();
                        if (null != presenter) {
                            // This path passes a null local payment type to
                            // processSucceededResult, unlike submitPreCheckout.
                            presenter.processSucceededResult(response, null);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject error) {
                        // Both callbacks fire, onPaymentNetworkError first. processFailedResult receives the
                        // error as given, which may be null.
                        if (null != presenter) {
                            presenter.onPaymentNetworkError();
                            presenter.processFailedResult(error);
                        }
                    }
                });
            } catch (Exception e) {
                // An exception before the post is logged and reported to the presenter as a
                // network error.
                String err = e.toString();
                PhotobookLogger.error(err);
                if (null != presenter) {
                    presenter.onPaymentNetworkError();
                }
            }
        }

        // Uploads the cart file and the book covers before checkout.
        public void submitPreCheckout(Object... params) {
            Logger.d("payment log", "pre checkout before execute 1 " + localPaymentType);
            try {
                // Find file.
                File pbCartFile = new File(CartOrderManager.getInstance().getCartDataPath(cartType));
                if (pbCartFile.exists()) {
                    // Add user input params.
                    HashMap<String, String> postParams = buildParams(params);
                    // Guards against a subclass returning null, so the puts below always have a
                    // map.
                    if (postParams == null)
                        postParams = new HashMap<String, String>();

                    // The cart code is used twice: as cartID, and with ".json" appended as
                    // fileName. For example, code "abc" gives fileName "abc.json".
                    String fileName = PBCart.getInstance().getCartCode();
                    postParams.put("cartID", fileName);
                    postParams.put("fileName", fileName + ".json");

                    // Sends "4" only for NORMAL_CART and UPSELL_HOLIDAY_GIFTING and "0" for every
                    // other type. pretend_post_upsell is always "0".
                    String supportPostUpsell = "0";
                    if (cartType == CheckoutFactory.UpsellType.NORMAL_CART || cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) {
                        supportPostUpsell = "4";
                    }
                    postParams.put("support_post_upsell", supportPostUpsell);
                    postParams.put("pretend_post_upsell", "0");

                    HashMap<String, File> files = new HashMap<>();
                    // The cart file always goes under Filedata. Covers are added next to it, keyed
                    // cover_<id>.
                    files.put("Filedata", pbCartFile);
                    // Check upsell and find cover files.
                    if (cartType == CheckoutFactory.UpsellType.NORMAL_CART
                            || cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE
                            || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                            || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE
                            || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE
                            || cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) {
                        // Identify if user clicked check out.
                        PBCart.setCheckoutClicked(true);
                        // For these six cart types, the checkout-clicked flag is set before covers
                        // are gathered. Every cart book then adds its own cover, keyed by its own
                        // id.
                        List<String> bookIds = PBCart.getInstance().getBookItemIds();
                        for (int i = 0; i < bookIds.size(); i++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                            if (book != null) {
                                // Find the file in order.
                                File coverFile = book.getPhotoFile(book.getBookId());
                                // A missing book or cover is skipped without notice, so the upload
                                // may hold fewer covers than the cart has books.
                                if (coverFile != null) {
                                    files.put(String.format("cover_%s", book.getBookId()), coverFile);
                                }
                            }
                        }
                    } else {
                        if (cartType == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS
                                || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS) {
                            List<PBCart.BookItem> bookIds = UpsellManager.getInstance().getBookItems();
                            List<String> bookBaseIds = PBCart.getInstance().getBookItemIds();
                            // Both lists must be non-empty. Otherwise only the cart file is
                            // uploaded. For example, upsell items 7 and 8 produce cover_7 and
                            // cover_8, with the covers of the first and second cart books.
                            if (bookIds != null && bookIds.size() > 0 && bookBaseIds != null && bookBaseIds.size() > 0) {
                                // The loop stops at the shorter list. For example, 3 upsell items
                                // and 2 cart books upload only 2 covers. For any other cart type,
                                // only the cart file is sent.
                                for (int i = 0; i < bookIds.size() && i < bookBaseIds.size(); i++) {
                                    // Every added book uses the cover of the cart book it copies.
                                    PhotoBook book = PBCart.getInstance().getPhotoBook(bookBaseIds.get(i));
                                    // Find the file in order.
                                    if (book != null && book.getPhotoFile(book.getBookId()) != null) {
                                        // The key uses the upsell item's id, but the file comes
                                        // from the cart book at the same index.
                                        files.put(String.format("cover_%s", bookIds.get(i).getBookId()), book.getPhotoFile(book.getBookId()));
                                    }
                                }
                            }
                        }
                    }
                    // showBankConnectingProgress fires only once the cart file exists and the upload set
                    // is assembled.
                    if (null != presenter) {
                        presenter.showBankConnectingProgress();
                    }
                    Logger.d("payment log", "pre checkout before execute 2 " + localPaymentType);
                    NetworkManager networkManager = NetworkManager.getsInstance();
                    networkManager.postSyncRequest(postParams, files, new NetworkManager.NetworkCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Logger.d("payment log", "pre checkout success " + response);
                            // The cart file is deleted only after success. After an error it stays
                            // on disk.
                            pbCartFile.delete();

                            if (null != presenter) {
                                // Unlike submitRequest, this passes localPaymentType through to
                                // the presenter.
                                presenter.processSucceededResult(response, localPaymentType);
                            }
                        }

                        @Override
                        public void onError(JSONObject error) {
                            if (null != presenter) {
                                // Exactly one presenter call is made here. A null error gives
                                // onPaymentNetworkError, and a non-null error gives
                                // processFailedResult. submitRequest's failure path calls both.
                                if (null == error) {
                                    presenter.onPaymentNetworkError();
                                } else {
                                    presenter.processFailedResult(error);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Unlike submitRequest, an exception here is only logged, and the presenter
                // receives no callback.
                String err = e.toString();
                PhotobookLogger.error(err);
                e.printStackTrace();
            }
        }


        /**
         * Returns the entries to be sent with the request. params are the varargs given to the
         * submit call. None of the four subclasses here read them.
         */
        public abstract HashMap<String, String> buildParams(Object[] params);
    }
}
