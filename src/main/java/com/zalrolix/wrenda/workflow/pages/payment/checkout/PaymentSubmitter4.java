/*
 * Sends a checkout payment to the server by uploading the cart data file together with form
 * parameters, and reports the outcome to a PaymentPage listener. Each of the four public entry
 * points builds a new request object. The request's subclass fills in the payment-specific fields
 * through buildParams. The shared base class then adds the cart fields, attaches the file and
 * posts it. Card, ELV and nonce payments post through checkoutUpsell using send, while preCheckout
 * posts through the preCheckout endpoint using sendWithProgress. A success deletes the cart file;
 * an error leaves it on disk.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.CartOrderManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentPage;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Requests hold their own state, so no call shares fields with another; the only shared inputs are
 * the cart path, cart code and API client singletons.
 */
class PaymentSubmitter4 extends PaymentCheckoutBase {

    @Override
    public void checkoutWithCreditCard(PaymentPage listener, String cardNumber, String expiryDate, String cvv, String cardHolder, boolean vaulted, boolean rememberCard, String origOrder, boolean payAgain, CheckoutFactory.UpsellType cartType, boolean generateNonce) {
        // The constructor takes holder, remember flag and original order before expiry and CVV, so
        // its argument order differs from this method's; generateNonce is stored as the request's
        // bt flag.
        new CreditCardRequest(listener, cardNumber, cardHolder, rememberCard, origOrder, expiryDate, cvv, vaulted, payAgain, cartType, generateNonce).send();
    }

    @Override
    public void checkoutWithElv(PaymentPage listener, String accountHolderName, String cardNumber, String bankLocation,
            String bankLocationId, String bankName, String rechargeAgreementId, String origOrder, boolean payAgain, CheckoutFactory.UpsellType cartType) {
        // ELV requests use send, so showPaymentProgress fires before the cart file is checked.
        new ElvPaymentRequest(listener, accountHolderName, cardNumber, bankLocation, bankLocationId, bankName, rechargeAgreementId, origOrder,payAgain,cartType).send();
    }

    @Override
    public void checkoutWithNonce(PaymentPage listener,String serverPaymentNonce, String clientPaymentNonce, String expiredServerPaymentNonce, String rechargeAgreementId, boolean vaulted, String origOrder, PaymentMethodNonce nonce,CheckoutFactory.UpsellType cartType, CheckoutFactory.PaymentMethod paymentType,boolean rememberCard, boolean processVaulted) {
        // processVaulted fills the request's vaulted flag, and payAgain is passed as a fixed true.
        new NoncePaymentRequest(listener, serverPaymentNonce, clientPaymentNonce, expiredServerPaymentNonce, rechargeAgreementId,cartType,origOrder,nonce,true,paymentType,rememberCard, processVaulted).send();
    }

    @Override
    public void preCheckout(PaymentPage listener, CheckoutFactory.UpsellType cartType, String paymentID, CheckoutFactory.PaymentMethod paymentType) {
        // Only this path uses sendWithProgress and the preCheckout endpoint instead of
        // checkoutUpsell.
        new ExistingPaymentRequest(listener, cartType, paymentID, paymentType).sendWithProgress();
    }

    // Submits an already created payment by its ID
    private class ExistingPaymentRequest extends BasePaymentRequest {

        private String paymentID;

        public ExistingPaymentRequest(PaymentPage listener,CheckoutFactory.UpsellType cartType, String paymentID, CheckoutFactory.PaymentMethod paymentType) {
            // With a null original order and payAgain false, the posted form carries a null
            // orig_order and pay_again "0".
            super(listener,cartType,null,false,paymentType);
            this.paymentID = paymentID;

        }

        @Override
        public HashMap<String, String> buildParams(Object[] array) {
            // Only paymentID comes from here; the cart fields are added afterwards by the base
            // class.
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("paymentID", paymentID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;

        }
    }

    // Credit card request
    private class CreditCardRequest extends BasePaymentRequest {

        private String cardNumberCC, cardHolder, expiryDate, cvv;
        /**
         * bt holds the generateNonce flag given to the constructor.
         */
        private boolean rememberCard,vaulted,bt;

        public CreditCardRequest(PaymentPage listener, String cardNumber, String cardHolder, boolean rememberCard, String origOrder, String expiryDate, String cvv, boolean vaulted, boolean payAgain,CheckoutFactory.UpsellType fileType,boolean generateNonce) {
            // No paymentType is set, so processSucceededResult receives null for card payments.
            super(listener,fileType,origOrder,payAgain,null);

            this.cardNumberCC = cardNumber;
            this.cardHolder = cardHolder;
            this.rememberCard = rememberCard;
            this.expiryDate = expiryDate;
            this.cvv = cvv;
            this.vaulted = vaulted;
            this.bt = generateNonce;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] array) {
            // Field mapping for card details is delegated to getBaseCCParamters from
            // PaymentCheckoutBase.
            return getBaseCCParamters(this.cardNumberCC,this.cardHolder,this.rememberCard,this.expiryDate,this.cvv,this.vaulted,this.bt);
        }

    }

    /*
    * Braintree nonce payment request: Google Pay, PayPal, local payments and credit cards
    * */
    public class NoncePaymentRequest extends BasePaymentRequest {

        /**
         * This field hides the base class's protected paymentType; the constructor gives both the
         * same value, so the success callback and the option mapping agree.
         */
        private CheckoutFactory.PaymentMethod paymentType;
        String clientPaymentNonce, serverPaymentNonce, expiredServerPaymentNonce;
        String rechargeAgreementId;
        boolean vaulted2, rememberCard3;
        private String origOrder2;
        private PaymentMethodNonce nonce;

        public NoncePaymentRequest(PaymentPage listener, String serverPaymentNonce, String clientPaymentNonce, String expiredServerPaymentNonce, String rechargeAgreementId, CheckoutFactory.UpsellType cartType, String origOrder, PaymentMethodNonce nonce, boolean payAgain, CheckoutFactory.PaymentMethod paymentType, boolean rememberCard, boolean vaulted) {
            super(listener,cartType,origOrder,payAgain,paymentType);
            this.serverPaymentNonce = serverPaymentNonce;
            this.clientPaymentNonce = clientPaymentNonce;
            this.expiredServerPaymentNonce = expiredServerPaymentNonce;
            this.rechargeAgreementId = rechargeAgreementId;
            this.vaulted2 = vaulted;
            this.origOrder2 = origOrder;
            this.nonce = nonce;
            this.paymentType = paymentType;
            this.rememberCard3 = rememberCard;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] array) {
            HashMap<String, String> params = new HashMap<>();
            // Every nonce request is tagged "bt". When nonce is null, this tag is the only key
            // buildParams returns.
            params.put("rdoPaymentOption", "bt");
            if (nonce != null) {

                // A vaulted payment sends no raw nonce; for cards, the stored server and client
                // nonces below are sent instead.
                if (!this.vaulted2) {
                    params.put("payment_nonce", nonce.getNonce());
                }
                // optionType stays null for an unrecognised nonce class, or for a
                // LocalPaymentResult whose paymentType matches none of the four methods. In those
                // cases nonceOption is left out.
                String optionType = null;
                // The first matching instanceof branch wins, so the order of these checks decides
                // the option code.
                if(nonce instanceof GooglePaymentCardNonce) {
                    optionType = "GPAY";
                } else if(nonce instanceof PayPalAccountNonce) {
                    optionType = "OTCH";
                } else if(nonce instanceof LocalPaymentResult) {
                    if(paymentType == CheckoutFactory.PaymentMethod.IDEAL){
                        optionType = "IDEL";
                    } else if(paymentType == CheckoutFactory.PaymentMethod.BANCONTACT){
                        optionType = "BNCT";
                    } else if(paymentType == CheckoutFactory.PaymentMethod.P24){
                        optionType = "P24";
                    } else if (paymentType == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
                        optionType = "KPNS";
                    }
                } else if(nonce instanceof CardNonce) {
                    params.put("cc_num_last4", ((CardNonce) nonce).getLastFour());
                    // Card nonces always send remembered_for_user, "1" or "0" depending on the
                    // rememberCard flag.
                    if (rememberCard3) {
                        params.put("remembered_for_user", "1");
                    } else {
                        params.put("remembered_for_user", "0");
                    }
                    // A null or empty agreement ID is left out rather than sent as blank.
                    if (!TextUtils.isEmpty(rechargeAgreementId)) {
                        params.put("recharge_agreement_id", rechargeAgreementId);
                    }

                    // Example: a vaulted card with serverPaymentNonce "s" and an empty client
                    // nonce posts server_payment_nonce=s only, and has no payment_nonce key.
                    if (this.vaulted2) {
                        if (!TextUtils.isEmpty(serverPaymentNonce)) {
                            params.put("server_payment_nonce", serverPaymentNonce);
                        }
                        if (!TextUtils.isEmpty(clientPaymentNonce)) {
                            params.put("client_payment_nonce", clientPaymentNonce);
                        }
                        if (!TextUtils.isEmpty(expiredServerPaymentNonce)) {
                            params.put("expired_server_payment_nonce", expiredServerPaymentNonce);
                        }
                    }

                    optionType = "CC";
                }

                // TextUtils.isEmpty is true for null as well as "", so both cases skip the key.
                if(!TextUtils.isEmpty(optionType)) {
                    params.put("nonceOption", optionType);
                }
            }

            return params;
        }

    }


    // ELV (direct debit) request
    private class ElvPaymentRequest extends BasePaymentRequest {

        /**
         * ELV requests tag the form with this option value instead of "bt".
         */
        String paymentOption = "elv";
        String accountHolderName, cardNumber, bankLocation, bankLocationId, bankName;
        String rechargeAgreementId;
        String orderId;
        boolean payAgain2;
        String origOrder3;

        public ElvPaymentRequest(PaymentPage listener, String accountHolderName, String cardNumber, String bankLocation, String bankLocationId, String bankName, String rechargeAgreementId, String origOrder, boolean payAgain, CheckoutFactory.UpsellType cartType) {
            super(listener,cartType,origOrder,payAgain,null);
            this.accountHolderName = accountHolderName;
            this.cardNumber = cardNumber;
            this.bankLocation = bankLocation;
            this.bankLocationId = bankLocationId;
            this.bankName = bankName;
            this.rechargeAgreementId = rechargeAgreementId;
            this.orderId = origOrder;
            this.origOrder3 = origOrder3;
            // A null or empty agreement ID is normalised to "", so recharge_agreement_id is always
            // sent with a non-null value.
            if (TextUtils.isEmpty(this.rechargeAgreementId)) {
                this.rechargeAgreementId = "";
            }
        }

        @Override
        public HashMap<String, String> buildParams(Object[] array) {
            HashMap<String, String> params = new HashMap<>();
            try {
                params.put("rdoPaymentOption", this.paymentOption);
                // The email comes from the AccountManager's current account, not from a
                // constructor argument.
                params.put("email", AccountManager.getEmail());
                params.put("elv_accountHolderName", this.accountHolderName);
                params.put("cc_num", this.cardNumber);
                params.put("elv_bankLocation", this.bankLocation);
                params.put("elv_bankLocationId", this.bankLocationId);
                params.put("elv_bankName", this.bankName);
                // ELV always marks the account as remembered.
                params.put("remembered_for_user", "1");
                params.put("recharge_agreement_id", this.rechargeAgreementId);
                // The base class puts pay_again and orig_order after buildParams returns, so its
                // values replace the two set here.
                params.put("pay_again", payAgain2 ? "1" : "0");
                params.put("orig_order", this.origOrder3);
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
            }
            return params;
        }

    }

    /**
     * Holds the listener, cart type, original order, pay-again flag and payment method for one
     * submission. Subclasses supply only buildParams; posting and callbacks live here.
     */
    public abstract class BasePaymentRequest {

        /**
         * The listener may be null; each callback below checks it first.
         */
        protected PaymentPage listener = null;
        protected CheckoutFactory.UpsellType fileType;
        protected String origOrder;
        private boolean payAgain;
        protected CheckoutFactory.PaymentMethod paymentType = null;

        public BasePaymentRequest(PaymentPage listener,CheckoutFactory.UpsellType fileType,String origOrder,boolean payAgain,CheckoutFactory.PaymentMethod paymentType) {
            this.listener = listener;
            this.fileType = fileType;
            this.origOrder = origOrder;
            this.payAgain = payAgain;
            this.paymentType = paymentType;
        }

        /**
         * May return null; both send methods replace a null with an empty map before adding the
         * cart fields.
         */
        public abstract HashMap<String,String> buildParams(Object[] paymentParams);

        /**
         * The varargs are passed unchanged to buildParams as its array argument.
         */
        public void send(Object... paymentParams){

            try {
                if (this.listener != null) {
                    this.listener.showPaymentProgress();
                }
                // The cart type selects which saved cart data file is uploaded.
                String cartPath = CartOrderManager.getInstance().getCartDataPath(this.fileType);
                final File file = new File(cartPath);
                // If the payment file is absent, nothing is posted and no success or error
                // callback follows, although showPaymentProgress has already fired.
                if (file.exists()) {
                    // Parameters are built only once the file is known to exist, so a missing file
                    // skips buildParams entirely.
                    HashMap<String, String> params = buildParams(paymentParams);
                    if (params == null) {
                        params = new HashMap<>();
                    }
                    String cartCode = PBCart.getInstance().getCartCode();
                    // The shared fields are put after the subclass's fields, so any same-named key
                    // from buildParams is overwritten.
                    params.put("cartID", cartCode);
                    params.put("orig_order", origOrder);
                    params.put("pay_again", payAgain ? "1" : "0");
                    params.put("pretend_post_upsell", "1");
                    // Example: cart code "AB12" gives fileName "AB12.json"; cartID carries the
                    // same code.
                    params.put("fileName", cartCode + ".json");

                    HashMap<String, File> files = new HashMap();
                    // The cart file is uploaded as a multipart part named "Filedata".
                    files.put("Filedata", file);

                    WrendaApiClient.getsInstance().checkoutUpsell(params, files, new WrendaApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The file is removed only on success, so after an error it still
                            // exists and a later attempt passes the exists check.
                            file.delete();
                            if (listener != null) {
                                listener.processSucceededResult(response, paymentType);
                            }
                        }

                        @Override
                        public void onError(JSONObject response) {
                            if (listener != null) {
                                // A null response counts as a network failure; a non-null one is
                                // passed on as a server rejection.
                                if (response == null) {
                                    listener.onPaymentNetworkError();
                                } else {
                                    listener.processFailedResult(response);
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // Exceptions thrown while building or starting the post are only logged. The
                // listener gets no error callback, even though the progress indicator is already
                // shown.
                PhotobookLogger.error(e.toString());

            }

        }

        /**
         * Same upload as send(), but to preCheckout. showBankConnectingProgress fires only once the file
         * is found and params are built, not before the file check.
         */
        public void sendWithProgress(Object... paymentParams){

            try {
                String cartPath = CartOrderManager.getInstance().getCartDataPath(this.fileType);
                final File file = new File(cartPath);
                // When the file is missing, nothing is posted and no progress or result callback
                // follows.
                if (file.exists()) {
                    HashMap<String, String> params = buildParams(paymentParams);
                    if (params == null) {
                        params = new HashMap<>();
                    }
                    String cartCode = PBCart.getInstance().getCartCode();
                    params.put("cartID", cartCode);
                    params.put("orig_order", origOrder);
                    params.put("pay_again", payAgain ? "1" : "0");
                    params.put("pretend_post_upsell", "1");
                    params.put("fileName", cartCode + ".json");

                    HashMap<String, File> files = new HashMap();
                    files.put("Filedata", file);

                    // The progress indicator appears only just before posting, after all
                    // parameters are ready.
                    if (this.listener != null) {
                        this.listener.showBankConnectingProgress();
                    }

                    WrendaApiClient.getsInstance().preCheckout(params, files, new WrendaApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // As in send, the cart file is deleted only when the server reports
                            // success.
                            file.delete();
                            if (listener != null) {
                                listener.processSucceededResult(response, paymentType);
                            }
                        }

                        @Override
                        public void onError(JSONObject response) {
                            if (listener != null) {
                                // Same split as send: null means a network error, otherwise a
                                // failed result.
                                if (response == null) {
                                    listener.onPaymentNetworkError();
                                } else {
                                    listener.processFailedResult(response);
                                }
                            }
                        }
                    });
                }

            } catch (Exception e) {
                // A failure here is logged without any listener callback; since progress is shown
                // only just before posting, nothing may be left on screen.
                PhotobookLogger.error(e.toString());

            }

        }

    }

}
