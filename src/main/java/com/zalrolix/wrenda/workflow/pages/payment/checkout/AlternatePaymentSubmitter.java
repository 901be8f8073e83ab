/*
 * Submits a checkout or pre-checkout request for the current cart. It uploads the cart JSON file
 * together with payment form fields and always marks the request with pretend_post_upsell set to
 * 1. Each public entry point builds one submission object holding the page and cart type, and each
 * subclass supplies only its own fields through buildParams. The shared submit methods then add
 * the cart id, file name and upsell flags, attach the file under Filedata, and hand everything to
 * the API client. The client's callback deletes the cart file on success and reports success,
 * failure or a network error back to the page.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentPage;
import com.alnoro.freeprints.CartOrderManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class AlternatePaymentSubmitter extends PaymentCheckoutBase{
    //Check if experiment of timeout is disabled
    private static boolean isExperimentTimeoutDisabled() {
        // True when ExperimentManager.experimentTimeout is false. The flag is read on every call,
        // so a change takes effect at the next submission.
        return !ExperimentManager.experimentTimeout;
    }

    @Override
    public void checkoutWithCreditCard(PaymentPage page, String cardNumber, String cardHolderName, String holderId, String expiry, boolean isTest, boolean rememberCard, String allowanceId,
                  boolean isRechargeCredential, CheckoutFactory.UpsellType cartType, boolean isExistingCC) {
        // The cardholder name and holder id fill the firstName and lastName slots of the credit
        // card params, and isExistingCC becomes the recharge flag. allowanceId and
        // isRechargeCredential are not passed on.
        new AlternateCreditCardParams(page, cardNumber, expiry, rememberCard, cardHolderName, holderId, isTest, cartType, isExistingCC).submitCheckout();
    }

    @Override
    public void checkoutWithElv(PaymentPage page, String accountName, String cardNumber, String bankLocation, String bankLocationId, String bankName, String agreementId, String elvFlag,
                  boolean isTest, CheckoutFactory.UpsellType cartType) {
        // The submission runs straight away. The ELV params fix the payment option to null, so on
        // success the page receives null as the option.
        new AlternateElvPaymentParams(page, accountName, cardNumber, bankLocation, bankLocationId, bankName, agreementId, elvFlag, isTest, cartType).submitCheckout();
    }

    @Override
    public void checkoutWithNonce(PaymentPage page, String customerId, String email, String couponCode, String agreementId, boolean isTest,
                  String cardHolder, PaymentMethodNonce nonce, CheckoutFactory.UpsellType cartType,
                  CheckoutFactory.PaymentMethod paymentOption, boolean rememberMeChecked, boolean isExistingCC) {
        // The constructor takes cartType before cardHolder. rememberMeChecked and isExistingCC
        // fill its rememberCard and isTest parameters, and this method's own isTest is not passed
        // on.
        new AlternateNoncePaymentParams(page, customerId, email, couponCode, agreementId, cartType, cardHolder, nonce, paymentOption, rememberMeChecked, isExistingCC).submitCheckout();
    }

    @Override
    public void preCheckout(PaymentPage page, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod paymentOption) {
        // Uses postCheckout, which, unlike submitCheckout, shows no payment progress and reports
        // nothing to the page when the cart file is missing.
        new AlternatePaymentIdParams(page, cartType, paymentId, paymentOption).postCheckout();
    }

    /**
     * Base for one payment request. It holds the page to report to, the cart type that decides
     * support_post_upsell, and the option echoed back on success. Subclasses only build the
     * payment-specific fields. When page is null the request still runs, but nothing is reported.
     */
    public abstract class AlternatePaymentSubmission {
        protected PaymentPage page = null;
        protected CheckoutFactory.UpsellType cartType;
        protected CheckoutFactory.PaymentMethod paymentOption;

        public AlternatePaymentSubmission(PaymentPage page, CheckoutFactory.UpsellType cartType, CheckoutFactory.PaymentMethod paymentOption) {
            this.page = page;
            this.cartType = cartType;
            this.paymentOption = paymentOption;
        }

        public void submitCheckout(final Object... args) {
            try {
                // Progress is shown before the file check, so a missing cart file is reported
                // through onPaymentNetworkError after progress has already appeared.
                if (page != null) page.showPaymentProgress();
                // Always reads the normal cart data path, whatever the cart type, while the cart
                // type still drives support_post_upsell.
                String jsonPath = CartOrderManager.getInstance().getNormalCartDataPath();
                final File file = new File(jsonPath);
                if (!file.exists()) {
                    if (page != null) page.onPaymentNetworkError();
                    return;
                }
                // Payment fields are put first, so the common keys added afterwards overwrite any
                // subclass value with the same name. A null map from a subclass is replaced with
                // an empty one, so the request still carries the cart fields.
                HashMap<String, String> props = buildParams(args);
                if (props == null) {
                    props = new HashMap<String, String>();
                }
                String cartId = PBCart.getInstance().getCartCode();
                props.put("cartID", cartId);
                props.put("fileName", cartId + ".json");
                // Example: a NORMAL_CART with the timeout experiment off sends 4. The same cart
                // with the experiment on, or any other cart type, sends 0.
                props.put("support_post_upsell", cartType == CheckoutFactory.UpsellType.NORMAL_CART && isExperimentTimeoutDisabled() ? "4" : "0");
                props.put("pretend_post_upsell", "1");
                // Only the JSON cart file is uploaded here; no cover images are attached.
                final HashMap<String, File> files = new HashMap<String, File>();
                files.put("Filedata", file);
                WrendaApiClient.getsInstance().checkout(props, files, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                        // The cart file is removed only on success, so a failed request leaves it
                        // in place for a later submit.
                        file.delete();
                        if (page != null) {
                            page.processSucceededResult(result, paymentOption);
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {

                        if (page != null) {
                            // A null error body is treated as a network failure. A non-null body
                            // goes to the page for its own failure handling.
                            if (error == null) {
                                page.onPaymentNetworkError();
                            } else {
                                page.processFailedResult(error);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Any exception thrown while building or sending is logged and swallowed, and the
                // page gets no callback from this path.
                PhotobookLogger.error(e.toString());
            }
        }

        /**
         * Despite its name, this sends the same fields to the pre-checkout endpoint.
         * showBankConnectingProgress fires only after the file has been found.
         */
        public void postCheckout(final Object... args) {
            try {
                String jsonPath = CartOrderManager.getInstance().getNormalCartDataPath();
                final File file = new File(jsonPath);
                // Besides skipping the progress display, a missing file means the page receives no
                // error callback at all.
                if (!file.exists()) {
                    return;
                }
                HashMap<String, String> props = buildParams(args);
                if (props == null) {
                    props = new HashMap<String, String>();
                }
                String cartId = PBCart.getInstance().getCartCode();
                props.put("cartID", cartId);
                props.put("fileName", cartId + ".json");
                props.put("support_post_upsell", cartType == CheckoutFactory.UpsellType.NORMAL_CART && isExperimentTimeoutDisabled() ? "4" : "0");
                props.put("pretend_post_upsell", "1");
                final HashMap<String, File> files = new HashMap<String, File>();
                files.put("Filedata", file);

                if (page != null) page.showBankConnectingProgress();
                WrendaApiClient.getsInstance().preCheckout(props, files, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                        file.delete();
                        if (page != null) {
                            page.processSucceededResult(result, paymentOption);
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {

                        if (page != null) {
                            if (error == null) {
                                page.onPaymentNetworkError();
                            } else {
                                page.processFailedResult(error);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }

        /**
         * Returns the payment-specific fields for one request. args are the values given to the
         * submit method, and a null result is accepted by both callers.
         */
        public abstract HashMap<String, String> buildParams(Object[] args);
    }

    /**
     * Braintree nonce payment: the nonce and a short option code tell the server how to charge it.
     */
    public class AlternateNoncePaymentParams extends AlternatePaymentSubmission {
        String customerId;
        String email;
        String couponCode;
        String agreementId;
        boolean isTest;
        private String cardHolder;
        private PaymentMethodNonce nonce;
        private boolean rememberCard;
        private CheckoutFactory.PaymentMethod localPaymentType;

        public AlternateNoncePaymentParams(PaymentPage page, String customerId, String email, String couponCode, String agreementId,
                                  CheckoutFactory.UpsellType cartType, String cardHolder, PaymentMethodNonce nonce,
                                  CheckoutFactory.PaymentMethod paymentOption, boolean rememberCard, boolean isTest) {
            super(page, cartType, paymentOption);
            this.customerId = customerId;
            this.email = email;
            this.couponCode = couponCode;
            this.agreementId = agreementId;
            this.isTest = isTest;
            this.cardHolder = cardHolder;
            this.nonce = nonce;
            // The payment option is kept twice: as the base paymentOption echoed to the page, and
            // as localPaymentType used to pick local payment codes.
            this.localPaymentType = paymentOption;
            this.rememberCard = rememberCard;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] args) {
            HashMap<String, String> props = new HashMap<String, String>();

            // Every nonce request is marked bt. When the nonce is null, this is the only payment
            // field sent.
            props.put("rdoPaymentOption", "bt");
            if (nonce != null) {
                props.put("payment_nonce", nonce.getNonce());
                String optionName = null;
                // The instanceof chain takes the first matching type. A nonce matching none of
                // them sends payment_nonce without nonceOption. Example: a LocalPaymentResult with
                // IDEAL sends IDEL; with any option outside the four listed, optionName stays null
                // and nonceOption is left out.
                if (nonce instanceof GooglePaymentCardNonce) {
                    optionName = "GPAY";
                } else if (nonce instanceof PayPalAccountNonce) {
                    optionName = "OTCH";
                } else if (nonce instanceof LocalPaymentResult) {
                    if (localPaymentType == CheckoutFactory.PaymentMethod.IDEAL) {
                        optionName = "IDEL";
                    } else if (localPaymentType == CheckoutFactory.PaymentMethod.BANCONTACT) {
                        optionName = "BNCT";
                    } else if (localPaymentType == CheckoutFactory.PaymentMethod.P24) {
                        optionName = "P24";
                    } else if (localPaymentType == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
                        optionName = "KPNS";
                    }
                } else if (nonce instanceof CardNonce) {
                    // Only card nonces send the last four digits, the remember flag and, when
                    // non-empty, the recharge agreement id.
                    props.put("cc_num_last4", ((CardNonce) nonce).getLastFour());
                    if (rememberCard) {
                        props.put("remembered_for_user", "1");
                    } else {
                        props.put("remembered_for_user", "0");
                    }
                    if (!TextUtils.isEmpty(agreementId)) {
                        props.put("recharge_agreement_id", agreementId);
                    }
                    optionName = "CC";
                }
                if (!TextUtils.isEmpty(optionName)) {
                    props.put("nonceOption", optionName);
                }
            }
            return props;
        }
    }

    /**
     * ELV payment built from raw account fields. The constructor turns a null agreement id into an
     * empty string, so recharge_agreement_id is always present.
     */
    private class AlternateElvPaymentParams extends AlternatePaymentSubmission {
        String paymentMethod = "elv";
        String accountHolderName;
        String cardNumber;
        String bankLocation;
        String bankLocationId;
        String bankName;
        String agreementId;
        String elvFlag;

        public AlternateElvPaymentParams(PaymentPage page, String accountHolderName, String cardNumber,
                                String bankLocation, String bankLocationId, String bankName, String agreementId, String elvFlag,
                                boolean isTest, CheckoutFactory.UpsellType cartType) {
            super(page, cartType, null);
            this.accountHolderName = accountHolderName;
            this.cardNumber = cardNumber;
            this.bankLocation = bankLocation;
            this.bankLocationId = bankLocationId;
            this.bankName = bankName;
            this.agreementId = agreementId;
            this.elvFlag = elvFlag;
            if (agreementId == null) {
                this.agreementId = "";
            }
        }

        @Override
        public HashMap<String, String> buildParams(Object[] args) {
            HashMap<String, String> props = new HashMap<String, String>();
            try {
                props.put("rdoPaymentOption", paymentMethod);
                // The email comes from AccountManager, not from the caller. The remember flag is
                // always 1 for ELV, and values are put as given.
                props.put("email", AccountManager.getEmail());
                props.put("elv_accountHolderName", accountHolderName);
                props.put("cc_num", cardNumber);
                props.put("elv_bankLocation", bankLocation);
                props.put("elv_bankLocationId", bankLocationId);
                props.put("elv_bankName", bankName);
                props.put("remembered_for_user", "1");
                props.put("recharge_agreement_id", agreementId);

            } catch (Exception e) {
                // A failure here is reported, and the fields added so far are still returned and
                // sent.
                PhotobookLogger.sendExceptionToGA(e);
            }
            return props;
        }
    }

    /**
     * Card entered directly. Building the fields is delegated to getBaseCCParamters, with the
     * recharge flag as its last argument.
     */
    private class AlternateCreditCardParams extends AlternatePaymentSubmission {
        private String cardNumber;
        private String expiryDate;
        private boolean rememberCard;
        private String firstName;
        private String lastName;
        private boolean isTest;
        private boolean flag;

        public AlternateCreditCardParams(PaymentPage page, String cardNumber, String expiryDate, boolean rememberCard, String firstName,
                                String lastName, boolean isTest, CheckoutFactory.UpsellType cartType, boolean reCharge) {
            super(page, cartType, null);
            this.cardNumber = cardNumber;
            this.expiryDate = expiryDate;
            this.rememberCard = rememberCard;
            this.firstName = firstName;
            this.lastName = lastName;
            this.isTest = isTest;
            this.flag = reCharge;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] args) {
            return getBaseCCParamters(cardNumber, expiryDate, rememberCard, firstName, lastName, isTest, flag);
        }
    }

    /**
     * Pre-checkout request carrying only a payment id on top of the common cart fields.
     */
    private class AlternatePaymentIdParams extends AlternatePaymentSubmission {
        private String paymentId;

        public AlternatePaymentIdParams(PaymentPage page, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod paymentOption) {
            super(page, cartType, paymentOption);
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] args) {
            HashMap<String, String> props = new HashMap<String, String>();
            try {
                props.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return props;
        }
    }

}
