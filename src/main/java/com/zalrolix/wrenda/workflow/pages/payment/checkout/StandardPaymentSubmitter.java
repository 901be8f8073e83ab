/*
 * Sends checkout and pre-checkout requests for a cart, uploading the cart JSON file and the cover
 * images of its books along with payment form fields. Each entry point builds a submission object
 * for one payment kind. The three checkout paths first wait for Braintree device data and then
 * post, while pre-checkout posts at once. The shared methods add the cart id, upsell flags and,
 * for checkout, the device data correlation id and client price total before calling the API
 * client. On a successful checkout the cart file is deleted and UpsellManager is reset and filled
 * from the response, and only then is the page told.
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
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class StandardPaymentSubmitter extends PaymentCheckoutBase {

    @Override
    public void checkoutWithCreditCard(PaymentPage page, String cardNumber, String cardHolderName, String holderId, String expiry, boolean isTest, boolean rememberCard, String allowanceId,
                  boolean isRechargeCredential, CheckoutFactory.UpsellType cartType, boolean isExistingCC) {
        // Waits for device data before posting. Cardholder name and holder id fill the first and
        // last name slots, and isExistingCC becomes the recharge flag. allowanceId and
        // isRechargeCredential are not passed on.
        new CreditCardParams(page, cardNumber, expiry, rememberCard, cardHolderName, holderId, isTest, cartType, isExistingCC).submitWithDeviceData();

    }

    @Override
    public void checkoutWithElv(PaymentPage page, String accountName, String cardNumber, String bankLocation, String bankLocationId, String bankName, String agreementId, String elvFlag,
                  boolean isTest, CheckoutFactory.UpsellType cartType) {
        // ELV checkout also waits for device data. The params set a null payment option, so the
        // page receives null on success.
        new ElvPaymentParams(page, accountName, cardNumber, bankLocation, bankLocationId, bankName, agreementId, elvFlag, isTest, cartType).submitWithDeviceData();
    }

    @Override
    public void checkoutWithNonce(PaymentPage page, String customerId, String email, String couponCode, String agreementId, boolean isTest,
                  String cardHolder, PaymentMethodNonce nonce, CheckoutFactory.UpsellType cartType,
                  CheckoutFactory.PaymentMethod paymentOption, boolean rememberMeChecked, boolean isExistingCC) {
        // The constructor takes cartType before cardHolder. rememberMeChecked and isExistingCC
        // land in its rememberCard and isTest parameters, and this method's isTest is not
        // forwarded.
        new NoncePaymentParams(page, customerId, email, couponCode, agreementId, cartType, cardHolder, nonce, paymentOption, rememberMeChecked, isExistingCC).submitWithDeviceData();
    }

    @Override
    public void preCheckout(PaymentPage page, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod paymentOption) {
        // Pre-checkout does not wait for device data and sends no device_data field.
        new PaymentIdParams(page, cartType, paymentId, paymentOption).submitPreCheckout();
    }

    /**
     * Base for one request. It holds the page to report to, the cart type that selects the cart
     * file, the upsell flag and which covers to upload, and the option echoed back on success. A
     * null page lets the request run silently.
     */
    public abstract class PaymentSubmission {
        protected PaymentPage page = null;
        protected CheckoutFactory.UpsellType cartType;
        protected CheckoutFactory.PaymentMethod paymentOption;

        public PaymentSubmission(PaymentPage page, CheckoutFactory.UpsellType cartType, CheckoutFactory.PaymentMethod paymentOption) {
            this.page = page;
            this.cartType = cartType;
            this.paymentOption = paymentOption;
        }

        /**
         * postCheckout is called only from the device data callback, so nothing is sent and no
         * progress is shown until BraintreeDeviceData calls onComplete.
         */
        public void submitWithDeviceData(final Object... args) {
            BraintreeDeviceData.waitDeviceData(new BraintreeDeviceData.DeviceDataCallback() {
                @Override
                public void onComplete() {
                    postCheckout(args);
                }
            });
        }
        public void postCheckout(final Object... args) {
            try {
                if (page != null) page.showPaymentProgress();
                // The path depends on the cart type, so each upsell cart uploads its own JSON
                // file.
                String jsonPath = CartOrderManager.getInstance().getCartDataPath(cartType);
                final File file = new File(jsonPath);
                if (!file.exists()) {
                    if (page != null) page.onPaymentNetworkError();
                    return;
                }
                // Subclass fields go in first, so the common keys put after them win on a name
                // clash. A null map becomes an empty one.
                HashMap<String, String> props = buildParams(args);
                if (props == null) {
                    props = new HashMap<String, String>();
                }
                String cartId = PBCart.getInstance().getCartCode();
                props.put("cartID", cartId);
                props.put("fileName", cartId + ".json");
                // This value does not depend on the timeout experiment. NORMAL_CART and
                // UPSELL_HOLIDAY_GIFTING send 4, and every other type sends 0.
                props.put("support_post_upsell", (cartType == CheckoutFactory.UpsellType.NORMAL_CART || cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) ? "4" : "0");
                props.put("pretend_post_upsell", "0");
                // When reached through submitWithDeviceData, the correlation id is read after the
                // device data callback has fired. A direct postCheckout call skips that wait.
                String deviceDataCorrelationId = BraintreeDeviceData.getBrainTreeCorrelationId();
                props.put("device_data", deviceDataCorrelationId);
                final HashMap<String, File> files = new HashMap<String, File>();
                files.put("Filedata", file);
                // The client price total is sent as a plain string field, built by concatenating
                // it onto an empty string.
                props.put("android_client_price_total_for_log", "" + CartOrderManager.getInstance().getPriceTotal());
                // Normal and hard-cover upgrade carts mark checkout as clicked and upload one
                // cover per cart book, keyed cover_ plus the book id. Example: books A and B that
                // both have photo files send Filedata, cover_A and cover_B. A book with no photo
                // file is skipped.
                if (cartType == CheckoutFactory.UpsellType.NORMAL_CART || cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                        || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) {
                    PBCart.setCheckoutClicked(true);
                    // Upload cover file
                    List<String> bookIds = PBCart.getInstance().getBookItemIds();
                    for (int i = 0; i < bookIds.size(); i++) {
                        PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                        if (book != null && book.getPhotoFile(book.getBookId()) != null) {
                            files.put(String.format("cover_%s", book.getBookId()), book.getPhotoFile(book.getBookId()));
                        }
                    }
                } else if (cartType == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS) {
                    // More-books upsell: one cover is uploaded per upsell book item and named by
                    // that item's book id, and each file is taken from the cart book it copies
                    // (same position). Nothing is added when either list is null or empty.
                    List<PBCart.BookItem> bookItems = UpsellManager.getInstance().getBookItems();
                    List<String> bookIds = PBCart.getInstance().getBookItemIds();
                    if (bookItems != null && bookItems.size() > 0 && bookIds != null && bookIds.size() > 0) {
                        // The loop stops at the shorter list. Example: three upsell items and two
                        // cart ids send at most two covers, keyed by the first two upsell items'
                        // book ids.
                        for (int j = 0; j < bookItems.size() && j < bookIds.size(); j++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(j));
                            if (book != null && book.getPhotoFile(book.getBookId()) != null) {
                                files.put(String.format("cover_%s", bookItems.get(j).getBookId()), book.getPhotoFile(book.getBookId()));
                            }
                        }
                    }
                }


                WrendaApiClient.getsInstance().checkout(props, files, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The file is deleted before applyOrderResult, so it is gone even if the
                        // result handling throws.
                        file.delete();
                        // Runs before the page callback, so UpsellManager already holds the
                        // response values when processSucceededResult is called.
                        applyOrderResult(result);
                        if (page != null) {
                            page.processSucceededResult(result, paymentOption);
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        if (page != null) {
                            // A null error body means no usable server response and is shown as a
                            // network error; otherwise the page parses the failure.
                            if (error == null) {
                                page.onPaymentNetworkError();
                            } else {
                                page.processFailedResult(error);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Exceptions while building or sending are logged and printed. The page gets no
                // callback, even though progress may already be showing.
                PhotobookLogger.error(e.toString());
                e.printStackTrace();
            }
        }
        /**
         * A null result leaves upsell state untouched. Otherwise the promo code is cleared and
         * seen state reset, then three response values are copied in. optString and optBoolean
         * fall back to an empty string and false, so a response without these keys clears the
         * pending page and referrer and sets PCU acceptance to false.
         */
        private void applyOrderResult(JSONObject result) {
            if (result == null) {
                return;
            }

            UpsellManager.getInstance().setPromoCode("");
            UpsellManager.getInstance().clearSeen();

            UpsellManager.getInstance().setPendingPage(result.optString("3ds_nonce"));
            UpsellManager.getInstance().setPcuAccepted(result.optBoolean("liability_shifted"));
            UpsellManager.getInstance().setReferrer(result.optString("last_agreement_id"));
        }


        public void submitPreCheckout(final Object... args) {
            // The payment option is logged here and again just before sending, bracketing the file
            // and cover preparation.
            Logger.d("payment log", "pre checkout before execute 1 " + paymentOption);
            try {
                String jsonPath = CartOrderManager.getInstance().getCartDataPath(cartType);
                final File file = new File(jsonPath);
                // A missing cart file ends pre-checkout without showing progress or telling the
                // page.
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
                props.put("support_post_upsell", (cartType == CheckoutFactory.UpsellType.NORMAL_CART || cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) ? "4" : "0");
                // Unlike checkout, pre-checkout sends no device_data and no price total.
                props.put("pretend_post_upsell", "0");
                final HashMap<String, File> files = new HashMap<String, File>();
                files.put("Filedata", file);
                // Uses the same cover selection as checkout, over the same cart types listed in a
                // different order.
                if (cartType == CheckoutFactory.UpsellType.NORMAL_CART || cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                        || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING) {
                    PBCart.setCheckoutClicked(true);
                    // Upload cover file
                    List<String> bookIds = PBCart.getInstance().getBookItemIds();
                    for (int i = 0; i < bookIds.size(); i++) {
                        PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(i));
                        if (book != null && book.getPhotoFile(book.getBookId()) != null) {
                            files.put(String.format("cover_%s", book.getBookId()), book.getPhotoFile(book.getBookId()));
                        }
                    }
                } else if (cartType == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS) {
                    List<PBCart.BookItem> bookItems = UpsellManager.getInstance().getBookItems();
                    List<String> bookIds = PBCart.getInstance().getBookItemIds();
                    if (bookItems != null && bookItems.size() > 0 && bookIds != null && bookIds.size() > 0) {
                        for (int j = 0; j < bookItems.size() && j < bookIds.size(); j++) {
                            PhotoBook book = PBCart.getInstance().getPhotoBook(bookIds.get(j));
                            if (book != null && book.getPhotoFile(book.getBookId()) != null) {
                                files.put(String.format("cover_%s", bookItems.get(j).getBookId()), book.getPhotoFile(book.getBookId()));
                            }
                        }
                    }
                }

                // Bank progress appears only once all fields and files are ready, just before
                // sending.
                if (page != null) page.showBankConnectingProgress();
                Logger.d("payment log", "pre checkout before execute 2 " + paymentOption);
                WrendaApiClient.getsInstance().preCheckout(props, files, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        Logger.d("payment log", "pre checkout success " + result);
                        // Pre-checkout success deletes the cart file but leaves UpsellManager
                        // state unchanged.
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
                e.printStackTrace();
            }
        }

        /**
         * Returns the payment-specific fields for one request. A null result is replaced with an
         * empty map by both submit methods.
         */
        public abstract HashMap<String, String> buildParams(Object[] args);
    }

    /**
     * Braintree nonce payment: the nonce plus a short option code chosen from the nonce type and
     * the selected payment method.
     */
    public class NoncePaymentParams extends PaymentSubmission {
        String customerId;
        String email;
        String couponCode;
        String agreementId;
        boolean isTest;
        private String cardHolder;
        private PaymentMethodNonce nonce;
        boolean rememberCard;
        CheckoutFactory.PaymentMethod localPaymentType;

        public NoncePaymentParams(PaymentPage page, String customerId, String email, String couponCode, String agreementId,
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
            // The option is stored both as the base paymentOption echoed to the page and as
            // localPaymentType for picking local payment codes.
            this.localPaymentType = paymentOption;
            this.rememberCard = rememberCard;
        }

        @Override
        public HashMap<String, String> buildParams(Object[] args) {
            HashMap<String, String> props = new HashMap<String, String>();

            // Always marked bt. With a null nonce, this is the only payment field sent.
            props.put("rdoPaymentOption", "bt");
            if (nonce != null) {
                props.put("payment_nonce", nonce.getNonce());
                String optionName = null;
                // The first matching type wins. Example: a LocalPaymentResult with P24 sends P24.
                // A local payment option outside the four listed, or an unmatched nonce type,
                // leaves optionName null, so nonceOption is left out.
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
                    // Only card nonces carry the last four digits, the remember flag and a
                    // non-empty recharge agreement id.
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
     * ELV payment built from raw account fields. A null agreement id becomes an empty string, so
     * recharge_agreement_id is always sent.
     */
    private class ElvPaymentParams extends PaymentSubmission {
        String paymentMethod = "elv";
        String accountHolderName;
        String cardNumber;
        String bankLocation;
        String bankLocationId;
        String bankName;
        String agreementId;
        String elvFlag;

        public ElvPaymentParams(PaymentPage page, String accountHolderName, String cardNumber,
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
                // The email is taken from AccountManager rather than the caller, and
                // remembered_for_user is always 1 for ELV.
                props.put("email", AccountManager.getEmail());
                props.put("elv_accountHolderName", accountHolderName);
                props.put("cc_num", cardNumber);
                props.put("elv_bankLocation", bankLocation);
                props.put("elv_bankLocationId", bankLocationId);
                props.put("elv_bankName", bankName);
                props.put("remembered_for_user", "1");
                props.put("recharge_agreement_id", agreementId);

            } catch (Exception e) {
                // On failure the fields added so far are still returned and sent.
                PhotobookLogger.sendExceptionToGA(e);
            }
            return props;
        }
    }

    /**
     * Card entered directly. Field building is delegated to getBaseCCParamters, with the recharge
     * flag passed last.
     */
    private class CreditCardParams extends PaymentSubmission {
        private String cardNumber;
        private String expiryDate;
        private boolean rememberCard;
        private String firstName;
        private String lastName;
        private boolean isTest;
        private boolean flag;

        public CreditCardParams(PaymentPage page, String cardNumber, String expiryDate, boolean rememberCard, String firstName,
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
     * Pre-checkout request that adds only the payment id to the common cart fields and uploads.
     */
    private class PaymentIdParams extends PaymentSubmission {
        private String paymentId;

        public PaymentIdParams(PaymentPage page, CheckoutFactory.UpsellType cartType, String paymentId, CheckoutFactory.PaymentMethod paymentOption) {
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
