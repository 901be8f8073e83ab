/*
 * Runs the checkout payment screen: it reads the cart summary and checkout options from the
 * launching intent, checks that the cart can be paid, and shows payment buttons that differ by
 * region. Card, PayPal, Google Pay and local bank methods fetch a server token and open a
 * BraintreeFragment whose nonce listener either starts 3D Secure or hands the nonce to
 * CheckoutFactory. Klarna, Sofort and SEPA instead load a redirect URL into an embedded WebView
 * whose client passes payment-server URLs back to CheckoutFactory. The fields paymentMethod,
 * verified3DS, rechargeFlow, ignoreTextChanges, braintreeFragment and progressDialog carry state
 * between these asynchronous callbacks, and some survive recreation through onSaveInstanceState.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.LocalPayment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PayPalApprovalCallback;
import com.braintreepayments.api.interfaces.PayPalApprovalHandler;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.interfaces.ThreeDSecureLookupListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.LocalPaymentRequest;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecureInfo;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecurePostalAddress;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.paypal.android.sdk.onetouch.core.BillingAgreementRequest;
import com.paypal.android.sdk.onetouch.core.CheckoutRequest;
import com.paypal.android.sdk.onetouch.core.Request;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.MyDealsManager;
import com.zalrolix.devicedata.BraintreeDeviceData;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.PaymentCheckoutBase;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CardNumberFormatter;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Besides the BasePaymentActivity callbacks it overrides (redirects, progress, failures, upsell
 * results), the activity is the expiry picker's listener through onPageSizeChanged and, when
 * setupCardInputs registers it, an observer of the network receiver through onDataChanged.
 */
public class PaymentActivity extends BasePaymentActivity {
    private static final String TAG = "PaymentActivity";
    /**
     * Public strings matched against DeveloperPreference.getPaymentMethods() to decide which
     * German and Austrian buttons appear, and sent as the payment-method name by
     * onPaymentMethodResponse while a redirect result is awaited.
     */
    public static String SEPA_TYPE = "sepa";
    public static String SOFORT_TYPE = "sofort";
    public static String ELV_TYPE = "elv";
    public static String KLARNA_TYPE = "klarna";

    private EditText cardNumberField;
    private SpinnerDatePicker expiryPicker;
    private EditText cvvField;
    private TextView loadingMessageView;
    private SwitchCompat rememberCardSwitch;
    private RelativeLayout rememberLayout = null;
    /**
     * Applies the "ccFormatAM" or "ccFormatEU" grouping pattern in formatCardNumber, chosen from
     * the card type detected on the digits.
     */
    CardNumberFormatter cardFormatter = new CardNumberFormatter();
    private ViewGroup creditCardButton;
    private ViewGroup payPalButton;
    private ViewGroup sofortButton;
    /**
     * Holds either the digits typed into the card field or the stored number from AccountManager;
     * getMaskedCardNumber reads its last four characters, so it must hold the right source before
     * any masking.
     */
    private String cardNumber;
    /**
     * Expiry as unpadded "month/year" text; setupCardInputs fills it with the current month and
     * year for a stored card, and getPickerExpiry and validateCardForm overwrite it only when the
     * picker text holds no bullet mask.
     */
    private String expiryDate;
    /**
     * Overwritten only when a CVV is entered without the bullet mask and is not empty, so a
     * stored-card flow keeps whatever value it already had.
     */
    private String cvvValue;
    /**
     * Captured from the card field in onCreate so the card-number watcher can undo the red colour
     * that validateCardForm applies after a failed Luhn check.
     */
    private int defaultTextColor;

    private TextView subtotalView;
    private TextView shippingPriceView;
    private TextView grandTotalView;
    private TextView discountView;
    private RelativeLayout discountLayout;
    private TextView termsView;
    private Button sepaButton;
    private Button elvButton;
    private RelativeLayout googlePayLayout;

    /**
     * One-shot guard: while false, the first user edit of a card input or a picker change wipes
     * the card inputs; once true these handlers stop clearing. onCreate, onResume and the scan
     * result set it when the fields start empty or are about to be refilled.
     */
    private boolean ignoreTextChanges = false;
    /**
     * Created in onCreateOptionsMenu, so it is null until the menu exists; each enable or disable
     * call checks it first.
     */
    protected MenuItem submitMenuItem = null;
    /**
     * Built while the activity is constructed on the main thread, so the delayed token requests
     * for PayPal (1000 ms) and the local methods (800 ms) run their Runnables on the UI thread.
     */
    private Handler uiHandler = new Handler();
    private LinearLayout paymentDetailLayout = null;
    /**
     * Extra form parameters from the SEPA redirect response; startPaymentUrl merges them into the
     * checkout URL only while the method is SEPA, and startSepaCheckout resets them so an earlier
     * attempt's values are not carried into a new one.
     */
    private JSONObject sepaParameters = null;
    private View idealButton;
    private View bancontactButton;
    private View p24Button;
    /**
     * Set once the 3D Secure lookup completes, so the card nonce that arrives after verification
     * goes straight to checkoutWithNonce instead of being vaulted again; saved and restored with
     * the instance state.
     */
    private boolean verified3DS = false;
    /**
     * True when a 3D Secure payment uses the stored card; it skips vaulting in the nonce listener
     * and makes checkoutWithNonce receive the recharge agreement id for a card nonce.
     */
    boolean rechargeFlow = false;
    /**
     * Replaced by each startBraintreeSession call, so listeners and pending requests belong to the
     * most recent session; it stays null until the first token arrives.
     */
    private BraintreeFragment braintreeFragment;
    /**
     * Kept from the local-payment start response so onPaymentResponse can approve the same request
     * later.
     */
    private LocalPaymentRequest localPaymentRequest;
    /**
     * Prices taken from the intent and used as the PayPal amount for holiday-card and
     * self-ink-stamp carts in place of orderSummary.total; both default to 0 when the extras are
     * absent.
     */
    private double holidayCardPrice = 0;
    private double selfInkStampPrice = 0;

    /**
     * Setup order matters: intent extras and saved state decide cartType, paymentMode and
     * paymentMethod before the cart check and the views are built; initBraintree starts a token
     * request early so the Google Pay button can appear, and setupCardInputs runs near the end
     * because it reads views and the remember flag set above. Exceptions in either setup block are
     * reported to analytics and the screen continues with whatever was set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Copied before setupCardInputs, which reads CartOrderManager's flag to decide whether
            // to prefill the stored card and what state the remember switch starts in.
            CartOrderManager.getInstance().rememberSwitch = AccountManager.getRememberSwitchValue();
            setContentView(R.layout.activity_payment);
            CountryManager.sharedManager().addActivity(this);
            int i = R.string.TXT_PAYMENT_TITLE;
            this.setTitle(i);
            if (getSupportActionBar() != null) {
                getSupportActionBar().b(true);
            }
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The activity's class loader is set on the bundle so the app's own
                    // Serializable types, CartSummary and the CheckoutFactory enums, can be read
                    // back from it.
                    bundle.setClassLoader(this.getClass().getClassLoader());
                    Serializable orderSummary = bundle.getSerializable("OrderSummary");
                    if (orderSummary != null) {
                        this.orderSummary = (CartSummary) orderSummary;
                    }

                    Serializable orderType = bundle.getSerializable("INTENT_PARAM_PRODUCT");
                    if (orderType != null) {
                        this.cartType = (CheckoutFactory.UpsellType) orderType;
                    }

                    // May be null; when it is empty, a value saved in the instance state replaces
                    // it further down.
                    originalOrderId = bundle.getString("INTENT_PARAM_ORDER_ID");

                    // Defaults to true when the extra is absent; it is passed as the
                    // isCheckoutEnabled argument of free-order and stored-card checkouts.
                    isCheckoutEnabled = bundle.getBoolean("INTENT_PARAM_PAYAGAIN", true);

                    Serializable serializable = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                    if (serializable != null) {
                        paymentMode = (CheckoutFactory.CheckoutType) serializable;
                    }
                    holidayCardPrice = bundle.getDouble("INTENT_PARAM_HOLIDAY_CARD_PRICE", 0d);
                    selfInkStampPrice = bundle.getDouble("INTENT_PARAM_SELF_INK_STAMP_PRICE", 0d);
                    isUpsellProceededAsNewOrder = bundle.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
                }
            }
        } catch (Exception e) {
            // A failure while reading extras is printed and tracked; the rest of onCreate still
            // runs with the default field values.
            e.printStackTrace();
            AnalyticsTracker.sendEvent(this, "Payment", "onCreate", PageViewUtils.getExceptionLocationInfo(e), 1L);
        }

        // Chooses the cart check by cartType; each check can show a toast and finish or leave the
        // screen, but onCreate keeps building the views afterwards either way.
        if (this.cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD) {
            validateHolidayCardCart();
        } else if (this.cartType == CheckoutFactory.UpsellType.UPSELL_STAMP) {
            validateInkStampCart();
        } else {
            validateCartOnCreate();
        }

        // Restored values override what the intent gave, except originalOrderId, which is taken
        // from the saved state only when the intent supplied none; the keys match the ones
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            rechargeFlow = savedInstanceState.getBoolean("is3DSRecharge");
            verified3DS = savedInstanceState.getBoolean("is3DSVerified");
            if (TextUtils.isEmpty(originalOrderId)) {
                originalOrderId = savedInstanceState.getString("originalId");
            }
            if (savedInstanceState.containsKey("checkout")) {
                paymentMode = (CheckoutFactory.CheckoutType) savedInstanceState.getSerializable("checkout");
            }
            if (savedInstanceState.containsKey("product")) {
                cartType = (CheckoutFactory.UpsellType) savedInstanceState.getSerializable("product");
            }
            if (savedInstanceState.containsKey("payment_method")) {
                paymentMethod = (CheckoutFactory.PaymentMethod) savedInstanceState.getSerializable("payment_method");
            }
        }
        com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().trackMarketCollectScreen(com.zalrolix.wrenda.tools.AnalyticsTracker.CollectScreen.INDEX_PAYMENT);
        try {
            LinearLayout payment_detail_layout_parent = findViewById(R.id.payment_detail_layout_parent);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Germany and Austria share one detail layout, Spain has its own and every other
            // region uses the common one; it is added to the parent before the view lookups that
            // follow so any of those views it contains can be found.
            if (AppStrings.isDE() || AppStrings.isAT()) {
                paymentDetailLayout = (LinearLayout) inflater.inflate(R.layout.de_payment_detail, null);
            } else if (AppStrings.isES()) {
                paymentDetailLayout = (LinearLayout) inflater.inflate(R.layout.es_payment_detail, null);
            } else {
                paymentDetailLayout = (LinearLayout) inflater.inflate(R.layout.common_payment_detail_items, null);
            }
            payment_detail_layout_parent.addView(paymentDetailLayout);

            ImageView visaImageView = (ImageView) this.findViewById(R.id.shopping_cart_title_visa);
            if (visaImageView != null) {
                visaImageView.setImageResource(R.drawable.creditcards_paypal);
            }

            this.creditCardButton = (ViewGroup) this.findViewById(R.id.btnCreditCardPay);

            // This is the original btnPayPayPal button; showGooglePayButton may later point the
            // field at btnPayPayPalWithAndroid instead.
            this.payPalButton = (ViewGroup) this.findViewById(R.id.btnPayPayPal);
            if (this.payPalButton != null) {
                this.payPalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped view is passed on so the PayPal approval handler can
                        // re-enable it once the approval step has been started.
                        AmplitudeTracker.checkOutScreenAlternatePaymentButtonTapped("PayPal");
                        AnalyticsTracker.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1L);
                        startPayPalCheckout(view);
                    }
                });
            }

            cardNumberField = this.findViewById(R.id.edtCreditCartNumber);

            // The terms-and-privacy link text is built only for Germany and Austria;
            // LinkMovementMethod is what lets the ClickableSpan from buildTermsLinkText receive
            // taps.
            if (AppStrings.isDE() || AppStrings.isAT()) {
                termsView = findViewById(R.id.tvTermsAndPrivacy);
                if (termsView != null) {
                    termsView.setText(buildTermsLinkText());
                    termsView.setMovementMethod(LinkMovementMethod.getInstance()); // Clickable
                }
            }

            this.loadingMessageView = (TextView) this.findViewById(R.id.loading_message);

            this.expiryPicker = (SpinnerDatePicker) this.findViewById(R.id.payment_btnShowDatePicker);
            // Registers the activity so picker changes reach onPageSizeChanged, which may clear
            // the card inputs.
            this.expiryPicker.listener = this;
            if (this.creditCardButton != null) {
                // The card button only hides the keyboard, tracks the tap and runs
                // submitCreditCardPayment, which validates the form before any progress dialog
                // appears.
                this.creditCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AmplitudeTracker.checkOutScreenConfirmOrderButtonTapped("Submit Order");
                        DisplayUtils.hideSoftKeyboard(PaymentActivity.this, PaymentActivity.this.getCurrentFocus());
                        AnalyticsTracker.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "CredictCardPay", "enter", 1L);

                        PaymentActivity.this.submitCreditCardPayment();
                    }
                });
            }
            googlePayLayout = this.findViewById(R.id.btnGooglePay);
            // Fetches a token without a progress dialog and with queryReadiness false, which only
            // probes Google Pay readiness and reveals its button; no payment is requested here.
            initBraintree();

            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to its full-screen edit
            // mode in landscape, here and on the CVV field.
            cardNumberField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            defaultTextColor = cardNumberField.getCurrentTextColor();
            ImageButton cardIOButton = this.findViewById(R.id.btnCardIOScan);
            if (cardIOButton != null) {
                cardIOButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCardIOScanPress(view);
                    }
                });
            }

            // payment_cvv
            this.cvvField = (EditText) this.findViewById(R.id.payment_cvv_edt);
            this.cvvField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            ImageButton cvvHelpBtn = (ImageButton) this.findViewById(R.id.btnCVVHelp);
            if (cvvHelpBtn != null) {
                // The CVV help dialog's OK button has no listener, so pressing it only closes the
                // dialog.
                cvvHelpBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                        String title = PaymentActivity.this.getResources().getString(R.string.CCV_HELP_TITLE);
                        builder.setTitle(title);

                        builder.setPositiveButton(R.string.TXT_OK, (DialogInterface.OnClickListener) null);

                        String message = PaymentActivity.this.getResources().getString(R.string.TXT_CCV_HELP_MSG);
                        builder.setMessage(message);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
            RelativeLayout payment_cvv_layout = this.findViewById(R.id.payment_cvv_linearlayout);
            // The CVV input is shown everywhere except the US, matching tokenizeCardDetails, which
            // adds the CVV only outside the US.
            if (!AppStrings.isUS()) {
                payment_cvv_layout.setVisibility(View.VISIBLE);
                // French, Spanish and French-language Belgian text is shrunk to fit: the size
                // drops by 1 sp, or by 2 sp in Spain and on PHONE_1x2 devices for the French
                // cases. For example, if 2 sp converts to 6 px, a 48 px card-field size becomes 42
                // px, applied to the picker, card and CVV fields alike.
                if (AppStrings.isFR() || AppStrings.isES() || (AppStrings.isBE() && AppStrings.isLaunguageFR())) {
                    int offsetSize = 1;
                    if ((AppStrings.isFR() || (AppStrings.isBE() && AppStrings.isLaunguageFR())) && DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
                        offsetSize = 2;
                    } else if (AppStrings.isES()) {
                        offsetSize = 2;
                    }
                    float size = cardNumberField.getTextSize() - DisplayUtils.sp2px(PurpleRainApp.getLastInstance(), offsetSize);
                    expiryPicker.setTextSize(size);
                    cardNumberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    cvvField.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            } else {
                payment_cvv_layout.setVisibility(View.GONE);
            }

            if (cardNumberField != null) {
                cardNumberField.setSelected(false);
            }

            this.rememberCardSwitch = (SwitchCompat) this.findViewById(R.id.payment_btnRemberPaymentmethod);

            this.rememberLayout = this.findViewById(R.id.vg_remember_pay_method);
            // The whole row toggles the switch, so taps outside the small switch still flip the
            // remember flag that setupCardInputs mirrors into CartOrderManager.
            this.rememberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PaymentActivity.this.rememberCardSwitch.setChecked(!PaymentActivity.this.rememberCardSwitch.isChecked());
                }
            });

            // The WebView hosts the redirect pages for PayPal, Klarna, Sofort, SEPA and 3D Secure;
            // JavaScript is enabled because onPageFinished reads the 3D Secure page through a
            // script call.
            final WebView mWebView = this.findViewById(R.id.web);
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {
                // skipNextPage marks that shouldOverrideUrlLoading already started checkout for a
                // payment URL, so the next payment-URL onPageStarted must not start it again;
                // readResponse marks that the current payment page's response should be read.
                private boolean skipNextPage = false;
                private boolean readResponse = false;

                // Shows a non-cancelable progress dialog titled for cancelling when the URL
                // contains "paypal_cancel.php" and for submitting otherwise, rebuilds the URL
                // through ServerConfig (adding sepaParameters only for SEPA) and hands it to the
                // checkout of the current paymentMode. Exceptions are only logged.
                public void startPaymentUrl(String url) {
                    try {
                        boolean isCancel = url.contains("paypal_cancel.php");
                        // The shared progressDialog is reused when one exists, so its title and
                        // message are rewritten rather than a second dialog being stacked on top.
                        if (PaymentActivity.this.progressDialog == null) {
                            PaymentActivity.this.progressDialog = new ProgressDialog(PaymentActivity.this);
                        }
                        PaymentActivity.this.progressDialog.setTitle(isCancel ? R.string.TXT_PAYPAL_CANCELLING : R.string.TXT_PAYPAL_SUBMITTING);
                        PaymentActivity.this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        PaymentActivity.this.progressDialog.setCancelable(false);
                        PaymentActivity.this.progressDialog.show();

                        String fpCheckoutUrl = ServerConfig.urlByWebPayInsertingStaff(url, PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA ? PaymentActivity.this.sepaParameters : null);
                        if (PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_without_fp_param", url, 1L);
                            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_with_fp_param", url, 1L);
                        }
                        CheckoutFactory.getCheckoutFactory(PaymentActivity.this.paymentMode).startCheckout(PaymentActivity.this, fpCheckoutUrl);
                    } catch (Exception e) {
                        PhotobookLogger.error(e.toString());
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                // Only payment-server URLs matter here: for 3D Secure the page is marked for
                // reading; for PayPal, Sofort and SEPA it is marked unless an override already
                // handled it; for any other method, such as Klarna, the URL is sent to
                // startPaymentUrl unless skipNextPage says it was already sent. The loading text
                // appears for every method except Sofort and SEPA.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageStarted_" + (PaymentActivity.this.paymentMethod != null ? PaymentActivity.this.paymentMethod.name() : "null"), url, 1L);
                        if (PaymentActivity.this.isPaymentNavigationUrl(url)) {
                            if (PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
                                this.readResponse = true;
                            } else if (PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL || PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.SOFORT || PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                                if (!this.skipNextPage) {
                                    this.readResponse = true;
                                } else {
                                    this.skipNextPage = false;
                                    this.readResponse = false;
                                }
                            } else if (!this.skipNextPage) {
                                // For Klarna the first "klarna" in the URL is replaced with
                                // "payment" before checkout, so a path ".../klarna/..." becomes
                                // ".../payment/..."; other methods pass the URL unchanged.
                                this.startPaymentUrl(PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.KLARNA ? url.replaceFirst("klarna", "payment") : url);
                            } else {
                                this.skipNextPage = false;
                            }
                            if (PaymentActivity.this.paymentMethod != CheckoutFactory.PaymentMethod.SOFORT && PaymentActivity.this.paymentMethod != CheckoutFactory.PaymentMethod.SEPA) {
                                PaymentActivity.this.loadingMessageView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }

                // Pages outside the payment server close the progress dialog and clear its
                // reference; a payment-server page under 3D Secure with readResponse set gets a
                // script that passes the whole body HTML to window.handler.show.
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageFinished_" + (PaymentActivity.this.paymentMethod != null ? PaymentActivity.this.paymentMethod.name() : "null"), url, 1L);
                        if (!PaymentActivity.this.isPaymentNavigationUrl(url)) {
                            if (PaymentActivity.this.progressDialog != null && PaymentActivity.this.progressDialog.isShowing()) {
                                PaymentActivity.this.progressDialog.dismiss();
                                PaymentActivity.this.progressDialog = null;
                            }
                        } else if (PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure && this.readResponse) {
                            Logger.i("cart", "Read Response");
                            view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }

                    // skipNextPage is cleared after every finished page, so it only protects the
                    // page load that immediately follows an override.
                    this.skipNextPage = false;
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                // Payment-server links are intercepted: for 3D Secure the WebView loads them
                // normally after marking the response for reading, while for every other method
                // the URL goes to startPaymentUrl and returning true stops the WebView from
                // loading it. Other links fall to the default handling.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.i("FPCart", url);
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "shouldOverrideUrlLoading_" + (PaymentActivity.this.paymentMethod != null ? PaymentActivity.this.paymentMethod.name() : "null"), url, 1L);
                    boolean isPaymentNavUrl = PaymentActivity.this.isPaymentNavigationUrl(url);
                    if (isPaymentNavUrl) {
                        if (PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
                            this.readResponse = true;
                            Logger.i("cart", "shouldOverrideUrlLoading 3D");
                            return super.shouldOverrideUrlLoading(view, url);
                        }

                        // Set before startPaymentUrl so a later onPageStarted for a payment URL
                        // does not trigger a second checkout for the same step.
                        this.skipNextPage = true;
                        this.startPaymentUrl(PaymentActivity.this.paymentMethod == CheckoutFactory.PaymentMethod.KLARNA ? url.replaceFirst("klarna", "payment") : url);
                        return true;
                    } else {
                        Logger.i("test:", String.valueOf(isPaymentNavUrl));
                        // Reached only for non-payment URLs, so the default WebViewClient decision
                        // is what is returned.
                        return PaymentActivity.this.isPaymentNavigationUrl(url) || super.shouldOverrideUrlLoading(view, url);
                    }
                }
            });
            // Page confirm() prompts become native dialogs whose OK and Cancel buttons resolve the
            // JsResult; returning true tells the WebView the app is handling the prompt.
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                    builder.setTitle(url);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    builder.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }

                // Leave-page prompts are accepted automatically, so redirects between payment
                // pages do not stop on a beforeunload dialog.
                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    if (result != null) {
                        result.confirm();
                    }

                    return true;
                }
            });
            mWebView.requestFocusFromTouch();
            mWebView.requestFocus(View.FOCUS_DOWN);
            // Actions 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP; focus is requested on
            // them so text fields inside the page can receive keyboard input, and returning false
            // lets the WebView still handle the touch itself.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == 0 || action == 1) {
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                    }

                    return false;
                }
            });

            this.sofortButton = this.findViewById(R.id.btnSofort);
            this.idealButton = findViewById(R.id.btnIdeals);
            // iDEAL is offered only in the Netherlands; the button is disabled only while
            // startAlternativePayment runs, and that method returns right after posting the
            // delayed token request.
            if (AppStrings.isNL()) {
                idealButton.setVisibility(View.VISIBLE);
                if (idealButton != null) {
                    idealButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setEnabled(false);
                            PaymentActivity.this.startAlternativePayment(CheckoutFactory.PaymentMethod.IDEAL);
                            v.setEnabled(true);
                        }
                    });
                }
            }
            bancontactButton = findViewById(R.id.btnBancontact);
            // Bancontact is offered only in Belgium; handleBancontactClick follows the same
            // disable, start and re-enable steps as iDEAL.
            if (AppStrings.isBE() && bancontactButton != null) {
                bancontactButton.setVisibility(View.VISIBLE);
                bancontactButton.setOnClickListener(clickedView -> handleBancontactClick(clickedView));
            }
            p24Button = findViewById(R.id.btnP24);
            // P24 is offered only in Poland, where the P24 label is also set to 15 sp.
            if (AppStrings.isPL()) {
                if (p24Button != null) {
                    p24Button.setVisibility(View.VISIBLE);
                    p24Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setEnabled(false);
                            PaymentActivity.this.startAlternativePayment(CheckoutFactory.PaymentMethod.P24);
                            v.setEnabled(true);
                        }
                    });
                    if (findViewById(R.id.txt_p24_paywith) != null)
                        ((TextView) findViewById(R.id.txt_p24_paywith)).setTextSize(15);
                }
            }
            sepaButton = this.findViewById(R.id.imagebtn_sepa_payment);
            elvButton = this.findViewById(R.id.imagebtn_elv_payment);
            // Germany and Austria get the price summary block and a payment set chosen from
            // DeveloperPreference.getPaymentMethods(): if the list contains "elv", ELV is shown
            // and Sofort and SEPA are hidden; otherwise Sofort and SEPA each appear when listed
            // and ELV is hidden. For example, a list holding "sofort" and "sepa" shows both of
            // those buttons and hides ELV.
            if (AppStrings.isDE() || AppStrings.isAT()) {
                LinearLayout payment_per_mock = findViewById(R.id.payment_per_mock);
                View divider_up_title = findViewById(R.id.divider_up_title);
                if (payment_per_mock != null) {
                    payment_per_mock.setVisibility(View.VISIBLE);
                    if (divider_up_title != null) {
                        divider_up_title.setVisibility(View.VISIBLE);
                    }

                    // These summary views are looked up only in this region; updateOrderTotals
                    // checks each one for null before filling it.
                    this.subtotalView = (TextView) findViewById(R.id.payment_subtotal);
                    this.shippingPriceView = (TextView) findViewById(R.id.payment_shipping_price);
                    this.grandTotalView = (TextView) findViewById(R.id.payment_grand_total);
                    this.discountView = (TextView) findViewById(R.id.payment_discount);
                    this.discountLayout = (RelativeLayout) findViewById(R.id.payment_discount_relative);
                }


                TextView btnPayPayPaltv = (TextView) this.findViewById(R.id.btnPayPayPaltv);
                List<String> muList = DeveloperPreference.getPaymentMethods();
                if (muList.contains(ELV_TYPE)) {
                    if (this.elvButton != null) {
                        this.elvButton.setVisibility(View.VISIBLE);
                        elvButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PaymentActivity.this.openElvInformation();
                            }
                        });
                    }
                    if (this.sofortButton != null)
                        this.sofortButton.setVisibility(View.GONE);
                    if (this.sepaButton != null)
                        this.sepaButton.setVisibility(View.GONE);
                } else {
                    if (muList.contains(SOFORT_TYPE)) {
                        // With Sofort shown, the PayPal label is hidden and Sofort gets a 4 dp
                        // right margin so it sits beside the PayPal button.
                        btnPayPayPaltv.setVisibility(View.GONE);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.sofortButton.getLayoutParams();
                        layoutParams.rightMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F);
                        this.sofortButton.setLayoutParams(layoutParams);
                        this.sofortButton.setVisibility(View.VISIBLE);
                        this.sofortButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AnalyticsTracker.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sofort", "enter", 1L);
                                // Channel "bc" runs the web-based startKlarnaCheckout; any other
                                // channel value runs the Braintree local payment with
                                // SOFORT_BRAIN_TREE.
                                String channel = DeveloperPreference.getKlarnaChannel();
                                switch (channel) {
                                    case "bc": {
                                        PaymentActivity.this.startKlarnaCheckout();
                                        break;
                                    }
                                    default: {
                                        PaymentActivity.this.startAlternativePayment(CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE);
                                        break;
                                    }
                                }
                            }
                        });
                    } else if (this.sofortButton != null)
                        this.sofortButton.setVisibility(View.GONE);
                    if (muList.contains(SEPA_TYPE)) {
                        this.sepaButton.setVisibility(View.VISIBLE);
                        this.sepaButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.d(TAG, "onClick: ");
                                AnalyticsTracker.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sepa", "enter", 1L);
                                PaymentActivity.this.startSepaCheckout();
                            }
                        });
                    } else if (this.sepaButton != null)
                        this.sepaButton.setVisibility(View.GONE);

                    if (this.elvButton != null)
                        this.elvButton.setVisibility(View.GONE);
                }
            } else {
                // Outside Germany and Austria, Sofort and SEPA are hidden, and Poland also hides
                // PayPal and ELV.
                if (AppStrings.isPL()) {
                    if (this.payPalButton != null)
                        this.payPalButton.setVisibility(View.GONE);
                    if (this.elvButton != null)
                        this.elvButton.setVisibility(View.GONE);
                }
                if (this.sepaButton != null)
                    this.sepaButton.setVisibility(View.GONE);
                if (this.sofortButton != null)
                    this.sofortButton.setVisibility(View.GONE);
            }
            // For a logged-in user the saved address book entry, when there is one, is handed to
            // MDUpsellManager as the shipping address.
            if (AccountManager.hasLogin()) {
                ShippingAddress address = AccountManager.getAddressBook().getSavedAddress();
                if (address != null) {
                    MDUpsellManager.getInstance().setShippingAddress(address);
                }
            }

            DisplayUtils.setContentWidth(this.findViewById(R.id.container), this);
            // setupCardInputs may prefill stored card data; if the picker, card and CVV inputs are
            // all still empty afterwards, ignoreTextChanges is set so later edits are not treated
            // as overwriting a stored card.
            setupCardInputs();
            if (TextUtils.isEmpty(expiryPicker.spinnerDate) && TextUtils.isEmpty(cardNumberField.getText()) && TextUtils.isEmpty(cvvField.getText())) {
                ignoreTextChanges = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.sendEvent(this, "Payment", "onCreate", PageViewUtils.getExceptionLocationInfo(e), 1L);
        }
    }

    /**
     * Disables the tapped button only during the call; startAlternativePayment posts the token
     * request and returns, so the button is enabled again at once.
     */
    private void handleBancontactClick(View view) {
        view.setEnabled(false);
        startAlternativePayment(CheckoutFactory.PaymentMethod.BANCONTACT);
        view.setEnabled(true);
    }

    /**
     * Called from onCreate: a successful response with a true result flag and a non-empty token
     * opens a session in readiness-only mode for Google Pay, and an error response body is sent to
     * track3dsError. A success whose flag is false or whose token is empty does nothing.
     */
    private void initBraintree() {
        WrendaApiClient.getsInstance().getBtToken(new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.d(TAG, "initBraintree: got token on payment screen ");
                if (PageViewUtils.optBoolean(response, HttpHelper.RESULT_KEY, false)) {
                    final String token = response.optString("token");
                    if (!TextUtils.isEmpty(token)) {
                        startBraintreeSession(token, false, null, CheckoutFactory.PaymentMethod.GOOGLE_PAY);
                    }
                }
            }

            @Override
            public void onError(JSONObject errorResponse) {
                if (errorResponse != null) {
                    WrendaApiClient.getsInstance().track3dsError(errorResponse.toString());
                }
            }
        });
    }

    /**
     * Creates a new BraintreeFragment for the token and attaches the nonce, error and cancel
     * listeners, then checks Google Pay readiness and, for a matching region and method, starts a
     * local payment. queryReadiness decides whether the session acts now (request Google Pay or a
     * local payment) or only prepares, and progressDialog, when given, is dismissed by the
     * readiness or failure paths. Device data is collected after the try block either way.
     */
    private void startBraintreeSession(final String token, final boolean queryReadiness, final ProgressDialog progressDialog, final CheckoutFactory.PaymentMethod method) {
        try {
            braintreeFragment = BraintreeFragment.newInstance(this, token);
            if (braintreeFragment != null) {
                braintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                    @Override
                    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                        // Card nonces take one of two routes. Before 3D Secure (enabled, not yet
                        // verified, not a stored-card recharge) the nonce is vaulted on the
                        // server, which returns a "3ds_nonce" to verify, and a missing value fails
                        // the checkout. After verification, for recharges, or for any non-card
                        // nonce such as PayPal or Google Pay, the nonce goes straight to
                        // checkoutWithNonce.
                        if (DeveloperPreference.is3DSEnabled() && !verified3DS && !rechargeFlow && paymentMethodNonce instanceof CardNonce) {
                            if (paymentMethodNonce != null && !TextUtils.isEmpty(paymentMethodNonce.getNonce())) {
                                WrendaApiClient.getsInstance().vaultCreditCard(paymentMethodNonce.getNonce(), new WrendaApiClient.JsonCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        final String nonce3ds = response.optString("3ds_nonce");
                                        if (!TextUtils.isEmpty(nonce3ds)) {
                                            performThreeDSecureVerification(nonce3ds);
                                        } else {
                                            handleCheckoutFailure(response);
                                        }
                                    }

                                    @Override
                                    public void onError(JSONObject errorResponse) {
                                        handleCheckoutFailure(errorResponse);
                                    }
                                });
                            }
                        } else {
                            // is3DSecure is true for every card nonce; together with rechargeFlow
                            // it decides whether the recharge agreement id is passed, and the 3D
                            // Secure version is only logged.
                            boolean is3DSecure = false;
                            if (paymentMethodNonce instanceof CardNonce) {
                                is3DSecure = true;
                                CardNonce cardNonce = ((CardNonce) paymentMethodNonce);
                                ThreeDSecureInfo threeDSecureInfo = cardNonce.getThreeDSecureInfo();
                                if (threeDSecureInfo != null) {
                                    String code = threeDSecureInfo.getThreeDSecureVersion();
                                    Logger.d("3ds", "3ds version = " + code);
                                }
                            }
                            // The three card arguments are empty strings on this path; the
                            // recharge agreement id is passed only for a card nonce in a
                            // stored-card recharge, otherwise an empty string, and method records
                            // which flow produced the nonce.
                            CheckoutFactory.getCheckoutFactory(paymentMode).checkoutWithNonce(PaymentActivity.this, "", "", "",
                                    rechargeFlow && is3DSecure ? AccountManager.getRechargeAgreementId() : "", false,
                                    originalOrderId, paymentMethodNonce, cartType, method, isPromoEnabled(), false);
                        }
                    }
                });
                // Errors reset the screen through showExceptionAndReset; a cancel callback with
                // its request code goes to onThreeDSCancelled.
                braintreeFragment.addListener((BraintreeErrorListener) error -> showExceptionAndReset(error));
                braintreeFragment.addListener((BraintreeCancelListener) requestCode -> onThreeDSCancelled(requestCode));

                // The readiness answer matters only for GOOGLE_PAY sessions: ready with
                // queryReadiness requests the payment, ready without it just reveals the button,
                // and not ready is only logged. Sessions for other methods ignore the answer.
                GooglePayment.isReadyToPay(braintreeFragment, new BraintreeResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean isReadyToPay) {
                        onReadyResult(isReadyToPay);
                    }

                    public void onReadyResult(Boolean isReadyToPay) {
                        if (method == CheckoutFactory.PaymentMethod.GOOGLE_PAY) {
                            try {
                                // The dismiss is wrapped in a try because the dialog's window may
                                // already be gone by the time the answer arrives.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (isReadyToPay) {
                                if (queryReadiness) {
                                    requestGooglePayment();
                                } else {
                                    showGooglePayButton();
                                }
                            } else {
                                Logger.d(TAG, "onComplete: google pay error ");
                            }
                        }
                    }
                });
                // A local payment starts only when the method fits the region, iDEAL in NL,
                // Bancontact in BE, P24 in PL and Braintree Sofort in DE or AT, and only when
                // queryReadiness is true, so PayPal and card sessions never reach
                // startLocalPayment.
                if ((AppStrings.isNL() && method == CheckoutFactory.PaymentMethod.IDEAL)
                        || (AppStrings.isBE() && method == CheckoutFactory.PaymentMethod.BANCONTACT)
                        || (AppStrings.isPL() && method == CheckoutFactory.PaymentMethod.P24)
                        || ((AppStrings.isDE() || AppStrings.isAT()) && method == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE)) {
                    if (queryReadiness) {
                        startLocalPayment(method);
                    }
                }
            }
        } catch (InvalidArgumentException e) {
            // When BraintreeFragment.newInstance throws, braintreeFragment keeps its previous
            // value and only the given dialog is closed.
            e.printStackTrace();
            if (progressDialog != null) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        // Runs even after a failed session, with whatever braintreeFragment currently holds.
        BraintreeDeviceData.getDeviceDataCustom(braintreeFragment);
    }

    /**
     * Shared Braintree error handler: it records the message, closes the dialog, resets the web
     * and upsell state through hideProgressAndRetry, enables the card button and Submit item only
     * when the network is up, and shows the error text in a dialog unless the message is empty or
     * the activity is finishing.
     */
    private void showExceptionAndReset(Exception error) {
        if (error != null) {
            WrendaApiClient.getsInstance().track3dsError(error.getMessage());
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        hideProgressAndRetry();
        if (!PageViewUtils.isNetworkAvailable(PaymentActivity.this)) {
            if (creditCardButton != null) {
                creditCardButton.setEnabled(false);
            }
            if (PaymentActivity.this.submitMenuItem != null) {
                PaymentActivity.this.submitMenuItem.setEnabled(false);
            }
        } else {
            if (creditCardButton != null) {
                creditCardButton.setEnabled(true);
            }
            if (PaymentActivity.this.submitMenuItem != null) {
                PaymentActivity.this.submitMenuItem.setEnabled(true);
            }
        }
        if (error != null && !TextUtils.isEmpty(error.getMessage()) && !isFinishing()) {
            new AlertDialog.Builder(PaymentActivity.this).
                    setTitle(R.string.DLG_TITLE_CART_ERROR).
                    setMessage(error.getMessage()).
                    setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which)).
                    create().show();
            Logger.d(TAG, "onError: " + error.getMessage());
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Records the cancellation, closes any progress dialog and re-enables the card button so the
     * user can try again.
     */
    private void onThreeDSCancelled(int requestCode) {
        WrendaApiClient.getsInstance().track3dsDebugInfo("3DS verifying cancelled.");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        creditCardButton.setEnabled(true);
    }

    /**
     * Poland hides Google Pay and both PayPal buttons and stops. Holiday-card and ink-stamp carts
     * get no Google Pay button. In Germany and Austria only the Google Pay layout is revealed;
     * elsewhere the original PayPal button is replaced by btnPayPayPalWithAndroid, which keeps its
     * enabled state and click behaviour, and Google Pay is shown beside it.
     */
    private void showGooglePayButton() {
        if (AppStrings.isPL()) {
            if (googlePayLayout != null) {
                googlePayLayout.setVisibility(View.GONE);
            }
            if (payPalButton != null) {
                payPalButton.setVisibility(View.GONE);
            }
            ViewGroup payPalButton1 = this.findViewById(R.id.btnPayPayPalWithAndroid);
            if (payPalButton1 != null) {
                payPalButton1.setVisibility(View.GONE);
            }
            return;
        }
        if (cartType != CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD && cartType != CheckoutFactory.UpsellType.UPSELL_STAMP) {
            if (AppStrings.isDE() || AppStrings.isAT()) {
                googlePayLayout.setVisibility(View.VISIBLE);
            } else if (payPalButton.getId() == R.id.btnPayPayPal) {
                boolean payPalEnabled = payPalButton.isEnabled();
                payPalButton.setVisibility(View.GONE);
                payPalButton = findViewById(R.id.btnPayPayPalWithAndroid);
                payPalButton.setEnabled(payPalEnabled);
                payPalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1L);
                        startPayPalCheckout(v);
                    }
                });
                payPalButton.setVisibility(View.VISIBLE);
                // The US and UK get a 4 dp right margin between the PayPal and Google Pay buttons.
                if (AppStrings.isUS() || AppStrings.isUK()) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) payPalButton.getLayoutParams();
                    layoutParams.rightMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F);
                    payPalButton.setLayoutParams(layoutParams);
                }
                googlePayLayout.setVisibility(View.VISIBLE);
            }
            Logger.d(TAG, "google pay ok");
            // A tap fetches a fresh token and opens a session with queryReadiness true, so the
            // readiness callback calls requestGooglePayment; the dialog created here is local and
            // is handed to that session to dismiss.
            googlePayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmplitudeTracker.checkOutScreenAlternatePaymentButtonTapped("GooglePay");
                    paymentMethod = CheckoutFactory.PaymentMethod.GOOGLE_PAY;

                    final ProgressDialog progressDialog = new ProgressDialog(PaymentActivity.this);
                    progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                    progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    AmplitudeTracker.checkOutPaymentRequested(AmplitudeTracker.getOrder(orderSummary, paymentMethod));
                    WrendaApiClient.getsInstance().getBtToken(new WrendaApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            final String token = response.optString("token");

                            if (TextUtils.isEmpty(token) || !response.optBoolean(HttpHelper.RESULT_KEY)) {
                                progressDialog.dismiss();
                            } else {
                                startBraintreeSession(token, true, progressDialog, CheckoutFactory.PaymentMethod.GOOGLE_PAY);
                            }
                        }

                        @Override
                        public void onError(JSONObject errorResponse) {
                            progressDialog.dismiss();
                            if (errorResponse != null) {
                                showPaymentFailedDialog(errorResponse);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The amount is orderSummary.total turned into text by string concatenation, so a total of
     * 12.5 is sent as "12.5", marked final, in the app's currency; the outcome comes back as a
     * nonce or error through the session's listeners.
     */
    private void requestGooglePayment() {
        GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest().transactionInfo(TransactionInfo.newBuilder()
                .setTotalPrice("" + orderSummary.total)
                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                .setCurrencyCode(AppStrings.getCurrencyCode())
                .build());
        GooglePayment.requestPayment(braintreeFragment, googlePaymentRequest);
    }

    /**
     * Builds a LocalPaymentRequest by method: "ideal" with country NL, "bancontact" with BE, "p24"
     * with PL, or "sofort" with DE or AT; each uses the order total, the app currency and no
     * shipping address. Any other method leaves the request null.
     */
    private void startLocalPayment(final CheckoutFactory.PaymentMethod method) {
        LocalPaymentRequest paymentRequest = null;
        PostalAddress address = new PostalAddress();
        if (method == CheckoutFactory.PaymentMethod.IDEAL) {
            address.countryCodeAlpha2("NL");
            paymentRequest = new LocalPaymentRequest()
                    .paymentType("ideal")
                    .currencyCode(AppStrings.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (method == CheckoutFactory.PaymentMethod.BANCONTACT) {
            address.countryCodeAlpha2("BE");
            paymentRequest = new LocalPaymentRequest()
                    .paymentType("bancontact")
                    .currencyCode(AppStrings.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (method == CheckoutFactory.PaymentMethod.P24) {
            address.countryCodeAlpha2("PL");
            paymentRequest = new LocalPaymentRequest()
                    .paymentType("p24")
                    .currencyCode(AppStrings.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (method == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
            if (AppStrings.isDE()) {
                address.countryCodeAlpha2("DE");
            }
            if (AppStrings.isAT()) {
                address.countryCodeAlpha2("AT");
            }
            paymentRequest = new LocalPaymentRequest()
                    .paymentType("sofort")
                    .currencyCode(AppStrings.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(address);
        }
        Logger.d("payment log", "createIdealPaymentRequest: request = " + paymentRequest);

        LocalPayment.startPayment(braintreeFragment, paymentRequest, new BraintreeResponseListener<LocalPaymentRequest>() {
            @Override
            public void onResponse(LocalPaymentRequest localPaymentRequest) {
                onStartPaymentResponse(localPaymentRequest);
            }

            // Keeps the request for onPaymentResponse and tells the checkout of the current
            // paymentMode about the payment id before the user approves it.
            public void onStartPaymentResponse(LocalPaymentRequest localPaymentRequest) {
                Logger.d("payment log", "start payment response");
                PaymentActivity.this.localPaymentRequest = localPaymentRequest;
                PaymentCheckoutBase checkoutFactory = CheckoutFactory.getCheckoutFactory(PaymentActivity.this.paymentMode);
                checkoutFactory.preCheckout(PaymentActivity.this, PaymentActivity.this.cartType, localPaymentRequest.getPaymentId(), method);
            }
        });
    }

    /**
     * SEPA URLs count as payment pages when they contain the SEPA server name, URLs for every
     * other method when they contain the main server name; the test is a plain substring match on
     * the whole URL.
     */
    private boolean isPaymentNavigationUrl(String url) {
        return (this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA && url.contains(ServerConfig.sepaServerName())) || (this.paymentMethod != CheckoutFactory.PaymentMethod.SEPA && url.contains(ServerConfig.serverName()));
    }

    /**
     * Sets up the remember switch, prefills a stored card when the remember flag is on and
     * ShoppingCartActivity.isFillCardInfo() allows it, and adds the watchers that clear or
     * reformat the card inputs. Without the prefill the picker and expiryDate start empty.
     */
    private void setupCardInputs() {
        if (this.rememberCardSwitch != null) {
            this.rememberCardSwitch.setChecked(CartOrderManager.getInstance().rememberSwitch);
            this.rememberCardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CartOrderManager.getInstance().rememberSwitch = isChecked;
                }
            });
        }

        if (CartOrderManager.getInstance().rememberSwitch && ShoppingCartActivity.isFillCardInfo()) {
            // isUnregedit records whether this block switched ignoreTextChanges on, so it only
            // switches it back off in that case and leaves an earlier true value in place.
            boolean isUnregedit = false;
            this.cardNumber = AccountManager.getCCNumber();
            if (!TextUtils.isEmpty(this.cardNumber)) {
                String maskho = getMaskedCardNumber();
                if (!ignoreTextChanges) {
                    ignoreTextChanges = true;
                    isUnregedit = true;
                }
                this.cardNumberField.setText(maskho);
                // Four bullets in the CVV field mark it as stored; tokenizeCardPayment and
                // hasMaskedCardInput treat any bullet as masked input.
                this.cvvField.setText("••••");

                if (isUnregedit) {
                    ignoreTextChanges = false;
                }

                if (this.expiryPicker != null) {
                    Calendar date = Calendar.getInstance();
                    int month = date.get(Calendar.MONTH) + 1;
                    int year = date.get(Calendar.YEAR);
                    // expiryDate gets the current month and year with no zero padding, so month 3
                    // gives "3/" followed by the year, while the picker only shows a bullet mask;
                    // onPageSizeChanged compares picker moves against this value.
                    this.expiryDate = String.format("%s/%s", String.valueOf(month), String.valueOf(year));

                    this.expiryPicker.setSpinnerDate("••/••••");
                    this.expiryPicker.invalidate();
                }
            }

            // The network receiver is registered only on this prefill path; onPause unregisters it
            // inside a try because it may never have been registered.
            if (netConnectionReceiver != null) {
                this.netConnectionReceiver.getObservable().addObserver(this);
                this.registerReceiver(this.netConnectionReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
            this.cvvField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    PaymentActivity.this.onCardFieldChanged(this, null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        } else {
            this.expiryPicker.clear();
            this.expiryDate = "";
        }

        // A CVV edit calls onCardFieldChanged with no text, which on the first user edit clears
        // the card field and expiry.
        this.cvvField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                PaymentActivity.this.onCardFieldChanged(this, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Card-number edits restore the normal colour, run the one-shot clearing check, then
        // reformat; the watcher removes itself while replacing the text so its own change does not
        // re-enter it.
        this.cardNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (PaymentActivity.this.cardNumberField != null) {
                    PaymentActivity.this.cardNumberField.setTextColor(defaultTextColor);
                }
                PaymentActivity.this.onCardFieldChanged(this, s);
                String originalText = s.toString();
                String formattedText = formatCardNumber(originalText);
                if (!originalText.equals(formattedText)) {
                    cardNumberField.removeTextChangedListener(this);
                    s.clear();
                    s.append(formattedText);
                    cardNumberField.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * Shows the connecting dialog, marks the method as PAYPAL and, after a 1000 ms delay, fetches
     * a token. With a valid token it opens a session, whose readiness and local-payment checks do
     * nothing for PayPal, and requests a one-time authorize payment; the approval handler then
     * opens the wallet app or a browser itself.
     */
    private void startPayPalCheckout(final View view) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.setTitle(R.string.TXT_PAYPAL_CONNECTING);
        this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.isTestCard = false;
        this.paymentMethod = CheckoutFactory.PaymentMethod.PAYPAL;

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WrendaApiClient.getsInstance().getBtToken(new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        boolean isHoliday = cartType == CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD;
                        boolean isStamp = cartType == CheckoutFactory.UpsellType.UPSELL_STAMP;
                        // The amount depends on cartType: a holiday-card cart sends
                        // holidayCardPrice and a stamp cart selfInkStampPrice, even if
                        // orderSummary.total differs, and every other cart sends
                        // orderSummary.total.
                        double googlePrice = isHoliday ? holidayCardPrice :
                                (isStamp ? selfInkStampPrice : orderSummary.total);
                        final String token = response.optString("token");

                        if (TextUtils.isEmpty(token) || !response.optBoolean(HttpHelper.RESULT_KEY)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } else {
                            startBraintreeSession(token, false, progressDialog, paymentMethod);
                            PayPalRequest request = new PayPalRequest("" + googlePrice)
                                    .currencyCode(AppStrings.getCurrencyCode())
                                    .intent("authorize");
                            if (braintreeFragment != null) {
                                AmplitudeTracker.checkOutPaymentRequested(AmplitudeTracker.getOrder(orderSummary, paymentMethod));
                                PayPal.requestOneTimePayment(braintreeFragment, request, new PayPalApprovalHandler() {
                                    @Override
                                    public void handleApproval(final Request request, final PayPalApprovalCallback payPalApprovalCallback) {
                                        // The approval handler builds the pending request through
                                        // PayPalOneTouchCore and picks the target from it: the
                                        // wallet target starts an activity for result and the
                                        // browser target calls browserSwitch, both with request
                                        // code 13591, and anything else only records a failed
                                        // start.
                                        com.paypal.android.sdk.onetouch.core.sdk.PendingRequest prepareCheckoutRequest = com.paypal.android.sdk.onetouch.core.PayPalOneTouchCore.getStartIntent(getApplicationContext(), request);
                                        if (braintreeFragment != null) {
                                            if (prepareCheckoutRequest.a() && prepareCheckoutRequest.b()
                                                    == com.paypal.android.sdk.onetouch.core.enums.RequestTarget.wallet) {
                                                trackPayPalFlow(braintreeFragment, request, true, com.paypal.android.sdk.onetouch.core.enums.RequestTarget.wallet);
                                                braintreeFragment.startActivityForResult(prepareCheckoutRequest.c(), 13591);
                                                Logger.d("ontouch", "handleApproval: wallet");
                                            } else if (prepareCheckoutRequest.a() && prepareCheckoutRequest.b()
                                                    == com.paypal.android.sdk.onetouch.core.enums.RequestTarget.browser) {
                                                trackPayPalFlow(braintreeFragment, request, true, com.paypal.android.sdk.onetouch.core.enums.RequestTarget.browser);
                                                braintreeFragment.browserSwitch(13591, prepareCheckoutRequest.c());
                                                Logger.d("ontouch", "handleApproval: browser");
                                            } else {
                                                trackPayPalFlow(braintreeFragment, request, false, null);
                                                Logger.d("ontouch", "handleApproval: error");
                                            }
                                        }
                                        // view is null when onNoUpsellNext restarts PayPal, so
                                        // only a real button gets re-enabled.
                                        if (view != null) {
                                            view.setEnabled(true);
                                        }
                                        try {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject errorResponse) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (errorResponse != null) {
                            showPaymentFailedDialog(errorResponse);
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Sends a Braintree analytics event named from the request type and target, for example
     * "paypal-single-payment.appswitch.started" for a checkout request to the wallet,
     * "paypal-single-payment.webswitch.started" for any other target, or
     * "paypal-single-payment.initiate.failed" when not started.
     */
    private static void trackPayPalFlow(BraintreeFragment braintreeFragment, Request request, boolean started, com.paypal.android.sdk.onetouch.core.enums.RequestTarget targetAppSwitchType) {
        if (braintreeFragment != null) {
            String eventKey = getPayPalFlowName(request);
            String targetSwitchType = targetAppSwitchType == com.paypal.android.sdk.onetouch.core.enums.RequestTarget.wallet ? "appswitch" : "webswitch";
            String eventSuffix = started ? String.format("%s.%s.started", eventKey, targetSwitchType) : String.format("%s.initiate.failed", eventKey);
            braintreeFragment.sendAnalyticsEvent(eventSuffix);
        }
    }

    /**
     * The billing-agreement check comes first, so that name wins for a request matching both
     * types; a request of neither type is named future payments.
     */
    private static String getPayPalFlowName(Request request) {
        if (request instanceof BillingAgreementRequest) {
            return "paypal-billing-agreement";
        } else if (request instanceof CheckoutRequest) {
            return "paypal-single-payment";
        } else {
            return "paypal-future-payments";
        }
    }

    /**
     * Web-based flow: the method is recorded as SOFORT and a "sofort" order goes through the
     * card-style checkout call of the current paymentMode; onExternalPaymentRedirect, when called
     * with this method, loads the returned URL into the WebView.
     */
    private void startKlarnaCheckout() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.setTitle(R.string.TXT_KLARNA_CONNECTING);
        this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.isTestCard = false;
        this.paymentMethod = CheckoutFactory.PaymentMethod.SOFORT;
        CheckoutFactory.getCheckoutFactory(this.paymentMode).checkoutWithCreditCard(this, "sofort", "", "", "", false, false, this.originalOrderId, UpsellManager.getInstance().isUpsellMode(), this.cartType, false);
    }

    /**
     * Clears sepaParameters so only the parameters of this attempt's redirect response reach
     * startPaymentUrl, then starts a "sepa" checkout through the current paymentMode.
     */
    private void startSepaCheckout() {
        this.sepaParameters = null;
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.setTitle(R.string.TXT_SEPA_CONNECTING);
        this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.isTestCard = false;
        this.paymentMethod = CheckoutFactory.PaymentMethod.SEPA;
        CheckoutFactory.getCheckoutFactory(this.paymentMode).checkoutWithCreditCard(this, "sepa", "", "",
                "", false, false,
                this.originalOrderId, UpsellManager.getInstance().isUpsellMode(), cartType, false);
    }

    /**
     * Called from onResume for a normal cart whose total is zero: a "cc" checkout with empty card
     * data and the free-order flag set, with the card button disabled while it runs. Because
     * onResume calls it, coming back to the screen with a free cart starts it again.
     */
    private void checkoutFreeOrder() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
            }
            this.progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            CheckoutFactory.getCheckoutFactory(this.paymentMode).checkoutWithCreditCard(this, "cc", "", "", "", false, true, this.originalOrderId, this.isCheckoutEnabled, this.cartType, false);
            if (this.creditCardButton != null) {
                this.creditCardButton.setEnabled(false);
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Records the method, shows a dialog titled for it and, after 800 ms, fetches a token; a valid
     * token opens a session with queryReadiness true, which starts the local payment when the
     * method matches the region.
     */
    private void startAlternativePayment(final CheckoutFactory.PaymentMethod method) {
        this.paymentMethod = method;
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        if (method == CheckoutFactory.PaymentMethod.IDEAL) {
            this.progressDialog.setTitle(R.string.TXT_IDEAL_CONNECTING);
        } else if (method == CheckoutFactory.PaymentMethod.BANCONTACT) {
            this.progressDialog.setTitle(R.string.TXT_BANCONTACT_CONNECTING);
        } else if (method == CheckoutFactory.PaymentMethod.P24) {
            this.progressDialog.setTitle(R.string.TXT_P24_CONNECTING);
        } else if (method == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
            this.progressDialog.setTitle(R.string.TXT_KLARNA_CONNECTING);
        }
        this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WrendaApiClient.getsInstance().getBtToken(new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        final String token = response.optString("token");
                        Logger.d("payment log", "get token = " + response);
                        if (TextUtils.isEmpty(token) || !response.optBoolean(HttpHelper.RESULT_KEY)) {
                            progressDialog.dismiss();
                        } else {
                            startBraintreeSession(token, true, progressDialog, method);
                        }
                    }

                    @Override
                    public void onError(JSONObject errorResponse) {
                        progressDialog.dismiss();
                        if (errorResponse != null) {
                            PaymentActivity.this.showPaymentFailedDialog(errorResponse);
                        }
                    }
                });
            }
        }, 800);
    }

    /**
     * Card submission entry point used by the card button, the Submit item and onNoUpsellNext: it
     * clears deferred upsell state, stops on a failed form check, then tokenizes directly or
     * through the 3D Secure path depending on DeveloperPreference, and disables the card button
     * until a failure handler re-enables it.
     */
    public void submitCreditCardPayment() {
        try {
            clearPaymentState();
            if (!this.validateCardForm()) {
                return;
            }

            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
            }
            this.progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.paymentMethod = CheckoutFactory.PaymentMethod.CREDIT_CARD;

            if (!DeveloperPreference.is3DSEnabled()) {
                tokenizeCardPayment();
            } else {
                submitCardWith3DSecure();
            }

            if (creditCardButton != null) {
                creditCardButton.setEnabled(false);
            }

            this.paymentMethod = CheckoutFactory.PaymentMethod.CREDIT_CARD;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Bullets in the card field mean the stored card is used: the number becomes the masked form
     * of AccountManager's card and checkout goes straight through CheckoutFactory, as it does for
     * the values "11223344", "44332211", "TEST" or the DisableBraintree preference. A typed card
     * instead gets a token, a session and a Braintree tokenization whose nonce reaches the
     * listener in startBraintreeSession.
     */
    private void tokenizeCardPayment() {
        String cardNumberText = this.cardNumberField.getText().toString().replaceAll(" ", "");
        boolean useStoredCard = false;
        String number;
        if (cardNumberText != null && !cardNumberText.contains("•")) {
            this.cardNumber = cardNumberText;
            number = cardNumberText;
        } else {
            useStoredCard = true;
            number = null;
            this.cardNumber = AccountManager.getCCNumber();
            if (!this.cardNumber.isEmpty()) {
                number = getMaskedCardNumber();
            }
        }

        isTestCard = cardNumber.equals("11223344") || cardNumber.equals("44332211") ||
                cardNumber.equalsIgnoreCase("TEST") || AppPreferences.instance().getBoolean("DisableBraintree", false);

        // Picker and CVV text replace the stored values only when they carry no bullet mask and,
        // for the CVV, are not empty.
        String displayPickerExpiry = expiryPicker.spinnerDate;
        if (displayPickerExpiry != null && !displayPickerExpiry.contains("•")) {
            expiryDate = displayPickerExpiry;
        }

        String cvv = this.cvvField.getEditableText().toString();
        if (cvv != null && !cvv.contains("•") && cvv.length() > 0) {
            cvvValue = cvv;
        }

        // Final copies are needed because the anonymous token callback can only capture
        // effectively final locals.
        final String storedNumber = number;
        final String expiry = displayPickerExpiry;

        if (useStoredCard || isTestCard) {
            CheckoutFactory.getCheckoutFactory(paymentMode).checkoutWithCreditCard(PaymentActivity.this, "cc", number,
                    expiryDate, cvvValue, isPromoEnabled(),
                    isFreeOrder(), originalOrderId,
                    isCheckoutEnabled, cartType, useStoredCard);
        } else {
            WrendaApiClient.getsInstance().getBtToken(new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Logger.d(TAG, "initBraintree: got token on payment screen ");
                    if (PageViewUtils.optBoolean(response, HttpHelper.RESULT_KEY, false)) {
                        final String token = response.optString("token");
                        if (!TextUtils.isEmpty(token)) {
                            startBraintreeSession(token, false, null, CheckoutFactory.PaymentMethod.CREDIT_CARD);
                            tokenizeCardDetails(storedNumber, expiry, cvvValue);
                            return;
                        }
                    }
                    handleCheckoutFailure(response);
                }

                @Override
                public void onError(JSONObject errorResponse) {
                    dismissProgressDialog();
                    showPaymentFailedDialog(errorResponse);
                }
            });
        }
    }

    /**
     * 3D Secure path. A stored card sets rechargeFlow and, unless it is a test card, asks the
     * server for a 3D Secure nonce for the recharge agreement; a typed card goes to
     * payWithCardNumber. verified3DS is reset so the coming card nonce is verified again, and
     * outside the US a non-empty CVV field replaces cvvValue.
     */
    private void submitCardWith3DSecure() {
        String cardNumberText = this.cardNumberField.getText().toString();
        cardNumberText = cardNumberText.replaceAll(" ", "");
        boolean useStoredCard = false;
        String number;
        if (cardNumberText.contains("•")) {
            useStoredCard = true;
            number = null;
            this.cardNumber = AccountManager.getCCNumber();
            if (!this.cardNumber.isEmpty()) {
                number = getMaskedCardNumber();
            } else {
                number = "";
            }
        } else {
            number = cardNumberText;
            this.cardNumber = cardNumberText;
        }
        if (!AppStrings.isUS()) {
            String cvvText = getCvvFieldText();
            if (!TextUtils.isEmpty(cvvText)) {
                this.cvvValue = cvvText;
            }
        }
        rechargeFlow = useStoredCard;
        verified3DS = false;
        if (useStoredCard) {
            this.isTestCard = AccountManager.isTestCC();
            if (AccountManager.isTestCC()) {
                CheckoutFactory.getCheckoutFactory(this.paymentMode).checkoutWithCreditCard(this, "cc", number, this.expiryDate, this.cvvValue, this.isPromoEnabled(), this.isFreeOrder(),
                        this.originalOrderId, this.isCheckoutEnabled, this.cartType, useStoredCard);
            } else {
                WrendaApiClient.getsInstance().getThreeDNonce(AccountManager.getRechargeAgreementId(), new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response == null) {
                            handleCheckoutFailure(response);
                            return;
                        }
                        // Server answer handling: an empty "3ds_nonce" fails the checkout; a nonce
                        // marked available is verified when a session exists; a nonce marked
                        // unavailable drops to tokenizeCardPayment, which, since the card field
                        // still shows bullets, checks out the stored card without 3D Secure.
                        final String nonce3ds = response.optString("3ds_nonce", "");
                        final boolean valid = response.optBoolean("3ds_nonce_available", false);
                        if (TextUtils.isEmpty(nonce3ds)) {
                            handleCheckoutFailure(response);
                            return;
                        } else if (valid) {
                            // Verification runs only when a Braintree session already exists.
                            if (braintreeFragment != null) {
                                performThreeDSecureVerification(nonce3ds);
                            }
                        } else {
                            progressDialog.dismiss();
                            if (creditCardButton != null) {
                                creditCardButton.setEnabled(true);
                            }
                            tokenizeCardPayment();
                            WrendaApiClient.getsInstance().track3dsError("3D Secure nonce is not available");
                        }
                    }

                    @Override
                    public void onError(JSONObject response) {
                        handleCheckoutFailure(response);
                        WrendaApiClient.getsInstance().track3dsError(response + "");
                    }
                });
            }
        } else {
            payWithCardNumber(number);
        }
    }

    /**
     * Typed-card 3D Secure path: test values check out directly with the upsell-mode flag,
     * otherwise a token opens a session and the card is tokenized; the nonce listener then vaults
     * it and runs verification because verified3DS and rechargeFlow are both false.
     */
    private void payWithCardNumber(final String number) {
        if (!number.contains("•")) {
            this.cardNumber = number;
        } else {
            this.cardNumber = AccountManager.getCCNumber();
        }
        isTestCard = cardNumber.equals("11223344") || cardNumber.equals("44332211") ||
                cardNumber.equalsIgnoreCase("TEST") || AppPreferences.instance().getBoolean("DisableBraintree", false);
        if (isTestCard) {
            CheckoutFactory.getCheckoutFactory(paymentMode).checkoutWithCreditCard(PaymentActivity.this, "cc", number,
                    expiryDate, cvvValue, isPromoEnabled(),
                    isFreeOrder(), originalOrderId,
                    UpsellManager.getInstance().isUpsellMode(), cartType, false);
        } else {
            WrendaApiClient.getsInstance().getBtToken(new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    final String token = response.optString("token");
                    if (!TextUtils.isEmpty(token) && response.optBoolean(HttpHelper.RESULT_KEY)) {
                        startBraintreeSession(token, false, progressDialog, CheckoutFactory.PaymentMethod.CREDIT_CARD);
                        tokenizeCardDetails(number, getPickerExpiry(), cvvValue);
                    } else {
                        handleCheckoutFailure(response);
                    }
                }

                @Override
                public void onError(JSONObject errorResponse) {
                    handleCheckoutFailure(errorResponse);
                }
            });
        }
    }

    /**
     * Common failure exit: closes the dialog, re-enables the card button and shows the
     * server-message dialog when the response has a non-empty "message", or the generic
     * network-failure dialog otherwise, including for a null response.
     */
    private void handleCheckoutFailure(JSONObject response) {
        dismissProgressDialog();
        if (creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
        if (response != null) {
            if (!TextUtils.isEmpty(response.optString("message"))) {
                showPaymentFailedDialog(response);
            } else {
                showPaymentFailedDialog();
            }
        } else {
            showPaymentFailedDialog();
        }
    }

    /**
     * Generic non-cancelable failure dialog with a single OK button that only dismisses it.
     */
    public void showPaymentFailedDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(AppStrings.getString(R.string.DLG_TITLE_PAYMENT_FAILED));
            dialog.setMessage(AppStrings.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT))
                    .setPositiveButton(R.string.TXT_OK, (dialog1, which) -> dismissFailureDialog(dialog1, which));
            dialog.setCancelable(false);
            dialog.create().show();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    private static void dismissFailureDialog(DialogInterface dialog1, int which) {
        dialog1.dismiss();
    }

    /**
     * Builds a version-2 3D Secure request for orderSummary.total with the account email, the
     * given nonce and an empty postal address used for both billing and shipping. When the lookup
     * completes, verified3DS is set before continuing, so the verified card nonce that follows
     * skips vaulting and goes to checkoutWithNonce.
     */
    private void performThreeDSecureVerification(final String nonce) {
        Logger.d("3ds", "amount = " + orderSummary.total);
        ThreeDSecurePostalAddress address = new ThreeDSecurePostalAddress();
        ThreeDSecureAdditionalInformation additionalInformation2 = new ThreeDSecureAdditionalInformation()
                .shippingAddress(address);
        ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest()
                .amount("" + orderSummary.total)
                .email(AccountManager.getEmail())
                .nonce(nonce)
                .billingAddress(address)
                .versionRequested("2")
                .additionalInformation(additionalInformation2);
        ThreeDSecure.performVerification(braintreeFragment, threeDSecureRequest, new ThreeDSecureLookupListener() {
            @Override
            public void onLookupComplete(ThreeDSecureRequest request, ThreeDSecureLookup lookup) {
                verified3DS = true;
                ThreeDSecure.continuePerformVerification(braintreeFragment, request, lookup);
            }
        });
    }

    /**
     * Returns the raw picker text, which may be empty or the bullet mask, and as a side effect
     * updates expiryDate when the text is unmasked; hasMaskedCardInput relies on this call as
     * well.
     */
    private String getPickerExpiry() {
        String displayPickerExpiry = this.expiryPicker.spinnerDate;
        if (displayPickerExpiry != null && !displayPickerExpiry.contains("•")) {
            expiryDate = displayPickerExpiry;
        }
        return displayPickerExpiry;
    }

    private String getCvvFieldText() {
        return this.cvvField.getEditableText().toString();
    }

    /**
     * Tokenizes the card in the current session; the CVV is added only outside the US, where its
     * field is visible. The resulting nonce or error comes back through the listeners attached in
     * startBraintreeSession.
     */
    private void tokenizeCardDetails(String number, String expiryDate, String cvvValue) {
        CardBuilder builder = new CardBuilder()
                .cardNumber(number)
                .validate(false)
                .expirationDate(expiryDate);
        if (!AppStrings.isUS()) {
            builder.cvv(cvvValue);
        }
        Card.tokenize(braintreeFragment, builder);
    }

    /**
     * Returns true for a zero total without checking anything. Otherwise the card field must not
     * be empty; when the Luhn check is enabled, a typed non-test number failing it is tracked,
     * coloured red and rejected with a dialog. Accepted numbers then need an expiry that is set
     * and is not the placeholder label, a CVV in the listed countries and, only with the remember
     * switch on, an expiry not in the past.
     */
    private boolean validateCardForm() {
        String cardNum = this.cardNumberField.getText().toString().replaceAll(" ", "");

        if (this.orderSummary.total == 0.0F) {
            return true;
        } else if (!TextUtils.isEmpty(cardNum)) {
            String orderBarCode;
            if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                orderBarCode = SelfServiceCart.INSTANCE.getCartCode();
            } else {
                orderBarCode = PBCart.getInstance().getCartCode();
            }
            if (DeveloperPreference.enableCreditCardLuhnCheck() && cardNum != null && !cardNum.contains("•") &&
                    !cardNum.equalsIgnoreCase("TEST") &&
                    !cardNum.equalsIgnoreCase("11223344") && !cardNum.equalsIgnoreCase("44332211") &&
                    !DisplayUtils.isValidLuhnCreditCard(cardNum)) {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Failed", "Validation", 1L);
                // The tracked code is 2 for a failing number of 9 or more digits and 1 for a
                // shorter one; passing numbers are tracked with 1 and code 0.
                int colFive = 0;
                if (cardNum.length() >= 9) {
                    colFive = 2;
                } else {
                    colFive = 1;
                }
                WrendaApiClient.getsInstance().trackInvalidCard(orderBarCode, 0, colFive, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.d("trackCreditCard", "onSuccess: " + (response == null ? "" : response.toString()));
                    }

                    @Override
                    public void onError(JSONObject errorResponse) {
                        Logger.d("trackCreditCard", "onFailed: " + (errorResponse == null ? "" : errorResponse.toString()));
                    }
                });
                cardNumberField.setTextColor(getResources().getColor(R.color.clrRed));
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setPositiveButton(R.string.TXT_OK, null);
                dlg.setTitle(R.string.INVALID_CREDIT_CARD_TITLE);
                dlg.setMessage(R.string.INVALID_CREDIT_CARD_MESSAGE);
                dlg.create().show();
                return false;
            } else {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Success", "Validation", 1L);
                WrendaApiClient.getsInstance().trackInvalidCard(orderBarCode, 1, 0, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.d("trackCreditCard", "onSuccess: " + (response == null ? "" : response.toString()));
                    }

                    @Override
                    public void onError(JSONObject errorResponse) {
                        Logger.d("trackCreditCard", "onFailed: " + (errorResponse == null ? "" : errorResponse.toString()));
                    }
                });
                if (this.expiryPicker.spinnerDate != null && this.expiryPicker.spinnerDate.length() != 0 && !this.expiryPicker.spinnerDate.equalsIgnoreCase(AppStrings.getString(R.string.TXT_EXPIRATION_DATE))) {
                    // The CVV is required only in the UK, Ireland, France, Italy, Spain, the
                    // Netherlands and Belgium; elsewhere an empty CVV passes.
                    if (AppStrings.isUK() || AppStrings.isIE() || AppStrings.isFR() || AppStrings.isIT() || AppStrings.isES() || AppStrings.isNL() || AppStrings.isBE()) {
                        String cvv = this.cvvField.getEditableText().toString();
                        if (cvv == null || cvv.length() == 0) {
                            ToastHelper.makeText(this, AppStrings.getString(R.string.DLG_TEXT_CVV_INVALID), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }

                    // The past-expiry check runs only while the remember switch is on.
                    boolean needCheck = this.rememberCardSwitch.isChecked();
                    if (needCheck) {
                        try {
                            String expiryPickerDate = this.expiryPicker.spinnerDate;
                            if (expiryPickerDate != null && !expiryPickerDate.contains("•")) {
                                this.expiryDate = expiryPickerDate;
                            }

                            Calendar date = Calendar.getInstance();
                            int year = date.get(Calendar.YEAR);
                            int month = date.get(Calendar.MONTH) + 1;
                            // The expiry text splits at its first slash into month and year; it
                            // counts as expired when the year is below the current one, or equal
                            // with a smaller month, so a card expiring in the current month still
                            // passes. A rejected expiry clears the card field and resets the
                            // picker label.
                            int dash2 = this.expiryDate.indexOf("/");
                            int expiryYear = Integer.valueOf(this.expiryDate.substring(dash2 + 1, this.expiryDate.length())).intValue();
                            String str = this.expiryDate;
                            int expiryMonth = Integer.valueOf(str.substring(0, dash2)).intValue();
                            boolean isExp = expiryYear < year || expiryYear == year && expiryMonth < month;
                            if (isExp) {
                                ToastHelper.makeText(this, AppStrings.getString(R.string.TXT_CREDIT_CARD_EXPIRED), Toast.LENGTH_SHORT).show();
                                this.cardNumberField.setText("");
                                if (this.expiryPicker != null) {
                                    this.expiryPicker.setSpinnerDate(AppStrings.getString(R.string.TXT_EXPIRATION_DATE));
                                }
                                return false;
                            }
                        } catch (Exception e) {
                            PhotobookLogger.sendExceptionToGA(e);
                            // A parse failure is reported but the form is still accepted.
                            return true;
                        }
                    }

                    return true;
                } else {
                    ToastHelper.makeText(this, AppStrings.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        } else {
            ToastHelper.makeText(this, AppStrings.getString(R.string.DLG_TEXT_CREDIT_CARD_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The Submit item's id is a string resource id, which onOptionsItemSelected matches. It is
     * hidden while a redirect or 3D Secure method (PayPal, CAB, 3D Secure, Klarna, Sofort, SEPA)
     * is active, unless a deferred upsell is pending, in which case it stays visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.submitMenuItem = menu.add(Menu.NONE, R.string.TXT_SUBMIT, Menu.NONE, R.string.TXT_SUBMIT);
        this.submitMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (this.paymentMethod != CheckoutFactory.PaymentMethod.PAYPAL && this.paymentMethod != CheckoutFactory.PaymentMethod.CAB && this.paymentMethod != CheckoutFactory.PaymentMethod.ThreeDSecure && this.paymentMethod != CheckoutFactory.PaymentMethod.KLARNA && this.paymentMethod != CheckoutFactory.PaymentMethod.SOFORT && this.paymentMethod != CheckoutFactory.PaymentMethod.SEPA) {
            this.submitMenuItem.setVisible(true);
        } else if (this.isUpsellDeferred) {
            this.submitMenuItem.setVisible(true);
        } else {
            this.submitMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a SEPA or Sofort page is showing and a result is awaited, key-up events are
        // consumed before the default handling, which includes the back key, can run.
        if (awaitingPaymentResult && (paymentMethod == CheckoutFactory.PaymentMethod.SEPA || paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) && findViewById(R.id.web).getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * A pending deferred upsell blocks back completely. While a redirect result is awaited, back
     * closes the WebView, restores the title, menu and card button, and falls back to CREDIT_CARD
     * instead of leaving; only otherwise does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (this.isUpsellDeferred) {
            return;
        }

        if (this.paymentMethod == CheckoutFactory.PaymentMethod.KLARNA && this.isUpsellDeferred) {
            this.onPaymentMethodResponse(this.pendingResponse, "cc");
            this.clearPaymentState();
        }

        if (this.awaitingPaymentResult) {
            this.awaitingPaymentResult = false;
            this.setTitle(R.string.title_activity_payment);
            this.invalidateOptionsMenu();
            if (DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (this.creditCardButton != null) {
                    this.creditCardButton.setEnabled(true);
                }
            }

            this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
            this.loadingMessageView.setVisibility(View.INVISIBLE);
            WebView webView = this.findViewById(R.id.web);
            webView.clearView();
            this.paymentMethod = CheckoutFactory.PaymentMethod.CREDIT_CARD;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Submit either replays the deferred upsell response as a card payment or submits the card
     * form, with the item disabled only for that call. Home acts as back unless an upsell is
     * deferred. Other items go to the shared menu handler, and every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.string.TXT_SUBMIT) {
            AmplitudeTracker.checkOutScreenConfirmOrderButtonTapped("Submit");
            item.setEnabled(false);
            if (this.isUpsellDeferred) {
                this.onPaymentMethodResponse(this.pendingResponse, "cc");
                this.clearPaymentState();
            } else {
                this.submitCreditCardPayment();
            }

            item.setEnabled(true);
        } else if (itemId == android.R.id.home) {
            if (!this.isUpsellDeferred) {
                this.onBackPressed();
            }
        } else {
            AppContext.CommangMenuOperation(this, this, 0, item);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            DisplayUtils.setContentWidth(this.findViewById(R.id.container), this);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Truncates overlong input, then applies the grouping pattern. An Amex number longer than 16
     * digits is cut to its first 18 characters; any other number longer than 19 digits is cut to
     * 22 characters when the text is that long. For example "1111 2222 3333 4444 5555" (20 digits,
     * 24 characters) becomes "1111 2222 3333 4444 55" before formatting.
     */
    private String formatCardNumber(String previousValue) {
        String newValue = previousValue;
        String cardNumber = previousValue.replaceAll(" ", "");
        com.braintreepayments.cardform.utils.CardType type = com.braintreepayments.cardform.utils.CardType.forCardNumber(cardNumber);
        if (type.equals(com.braintreepayments.cardform.utils.CardType.AMEX)) {
            if (cardNumber.length() > 16) {
                newValue = previousValue.substring(0, 18);
            }
            newValue = this.cardFormatter.format(newValue, "ccFormatAM");
        } else {
            if (cardNumber.length() > 19) {
                if (previousValue.length() >= 22) {
                    newValue = previousValue.substring(0, 22);
                }
            }
            newValue = this.cardFormatter.format(newValue, "ccFormatEU");
        }

        return newValue;
    }

    /**
     * Builds "•••• •••• •••• " plus the last four characters of cardNumber, or the whole value
     * when shorter; %S upper-cases letters, so a stored "test" shows as "TEST".
     */
    private String getMaskedCardNumber() {
        String maskho = "";
        if (cardNumber.length() >= 4) {
            maskho = String.format("•••• •••• •••• %S", cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
        } else {
            maskho = String.format("•••• •••• •••• %S", cardNumber);
        }
        return maskho;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AmplitudeTracker.checkOutScreenDisplayed("ShoppingCart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.checkOutScreenHidden();
    }

    /**
     * Each resume refreshes analytics, the totals and the button states for the current network,
     * and for a normal cart with a total under 0.001 starts the free-order checkout at once.
     * super.onResume sits after the try block, so it is reached even when a step throws.
     */
    @Override
    protected void onResume() {
        this.reportScreenEntered("payment");
        try {
            AnalyticsTracker.sendTaplyticsView(this, "CreateOrder-Payment");
            AnalyticsTracker.sendView(this, "sc_payment");
            AnalyticsTracker.sendView(this, "and_pb_payment");
            AnalyticsTracker.sendView(this, "com_pb_payment");

            updateOrderTotals();

            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (this.creditCardButton != null) {
                    this.creditCardButton.setEnabled(false);
                }
                if (this.payPalButton != null) {
                    this.payPalButton.setEnabled(false);
                }
                if (this.submitMenuItem != null) {
                    this.submitMenuItem.setEnabled(false);
                }
                if (AppStrings.isDE() || AppStrings.isAT()) {
                    if (this.elvButton != null)
                        this.elvButton.setEnabled(false);
                }
            } else {
                if (this.creditCardButton != null) {
                    this.creditCardButton.setEnabled(true);
                }
                if (this.payPalButton != null) {
                    this.payPalButton.setEnabled(true);
                }
                if (this.submitMenuItem != null) {
                    this.submitMenuItem.setEnabled(true);
                }
                if (AppStrings.isDE() || AppStrings.isAT()) {
                    if (this.elvButton != null)
                        this.elvButton.setEnabled(true);
                }
            }

            if (this.cartType == CheckoutFactory.UpsellType.NORMAL_CART) {
                float total = this.orderSummary.total;
                // The 0.001 tolerance absorbs float rounding, so a total of 0.0004 is treated as
                // free while 0.01 is not.
                boolean isZero = Math.abs(total) < 0.001F;
                if (isZero) {
                    this.checkoutFreeOrder();
                }
            }

            // An empty card field turns off the one-shot clearing, since there is no prefilled
            // data left to protect.
            String s = this.cardNumberField.getText().toString();
            if (TextUtils.isEmpty(s)) {
                this.ignoreTextChanges = true;
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        super.onResume();
    }

    /**
     * One-shot reaction to the first user edit: it sets ignoreTextChanges, clears the CVV and
     * expiry, and either empties the card field or keeps one character. Watchers are removed
     * around each setText so these writes do not call back into it. For a prefilled card the
     * picker still shows "••/••••" when hasMaskedCardInput runs, so the card field is emptied.
     */
    private void onCardFieldChanged(TextWatcher watcher, Editable string) {
        if (!this.ignoreTextChanges) {
            this.ignoreTextChanges = true;
            this.cvvField.removeTextChangedListener(watcher);
            this.cvvField.setText("");
            this.cvvField.addTextChangedListener(watcher);
            String resultText;
            if (string != null) {
                String maskho = this.getMaskedCardNumber();
                String rawText = string.toString();
                int pos = cardNumberField.getSelectionEnd();
                // The character before the cursor survives only when the new text is at least as
                // long as the mask and no input still shows bullets; otherwise the field is
                // emptied.
                if (rawText.length() >= maskho.length() && !this.hasMaskedCardInput()) {
                    resultText = "";
                    if (0 <= pos - 1) {
                        resultText += rawText.charAt(pos - 1);
                    }
                } else {
                    resultText = "";
                }
                cardNumberField.removeTextChangedListener(watcher);
                cardNumberField.setText(resultText);
                cardNumberField.addTextChangedListener(watcher);
                cardNumberField.setSelection(resultText.length());
            } else {
                cardNumberField.removeTextChangedListener(watcher);
                cardNumberField.setText("");
                cardNumberField.addTextChangedListener(watcher);
            }
            expiryPicker.clear();
            expiryDate = "";
        }
    }

    /**
     * unregisterReceiver throws when the receiver was never registered, which is the case whenever
     * setupCardInputs skipped the prefill path, so the exception is caught and reported.
     */
    @Override
    protected void onPause() {
        try {
            this.netConnectionReceiver.getObservable().deleteObserver(this);
            this.unregisterReceiver(this.netConnectionReceiver);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        super.onPause();
    }

    /**
     * Removes the listeners from the last Braintree session so its callbacks no longer reach this
     * activity, and dismisses a showing progress dialog so its window is not leaked past
     * destruction.
     */
    @Override
    protected void onDestroy() {

        try {
            if (braintreeFragment != null) {
                List<BraintreeListener> braintreeListeners = braintreeFragment.getListeners();
                if (braintreeListeners != null && !braintreeListeners.isEmpty()) {
                    for (int i = 0; i < braintreeListeners.size(); i++) {
                        braintreeFragment.removeListener(braintreeListeners.get(i));
                    }
                }
            }
        } catch (Exception exception) {
            PhotobookLogger.error(exception.toString());
        }
        if (this.progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Only Germany and Austria show the price breakdown: amounts from 0.01 upward are formatted in
     * the region currency and smaller ones show the free label, so a subtotal of 0.005 reads as
     * free. The discount row appears only for a discount of 0.01 or more. For a normal cart with a
     * total under 0.001 the card, picker, remember and PayPal controls are disabled.
     */
    private void updateOrderTotals() {
        if (AppStrings.isDE() || AppStrings.isAT()) {

            if (orderSummary != null) {
                if (subtotalView != null) {
                    // Subtotal
                    if (Float.compare(orderSummary.subtotal, 0.01f) >= 0) {
                        subtotalView.setText(AppStrings.getRegionPrice(orderSummary.subtotal));
                    } else {
                        subtotalView.setText(AppStrings.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                    }
                }
                if (shippingPriceView != null) {
                    // Shipping
                    if (Float.compare(orderSummary.shippingCost, 0.01f) >= 0) {
                        shippingPriceView.setText(AppStrings.getRegionPrice(orderSummary.shippingCost));
                    } else {
                        shippingPriceView.setText(AppStrings.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                    }
                }
                float discountVal = CartSummary.getDisocunt(orderSummary);
                if (Float.compare(discountVal, 0.01f) >= 0 && discountLayout != null && discountView != null) {
                    discountLayout.setVisibility(View.VISIBLE);
                    discountView.setText(String.format(Locale.getDefault(), "-%s", AppStrings.getRegionPrice(discountVal)));
                } else {
                    discountLayout.setVisibility(View.GONE);
                }
                if (grandTotalView != null) {
                    grandTotalView.setText(AppStrings.getRegionPrice(orderSummary.total));
                }
            }
        }
        if (this.cartType == CheckoutFactory.UpsellType.NORMAL_CART && Math.abs(this.orderSummary.total) < 0.001F) {
            this.cardNumberField.setEnabled(false);
            this.expiryPicker.setEnabled(false);
            this.rememberCardSwitch.setEnabled(false);
            this.rememberLayout.setEnabled(false);
            this.payPalButton.setEnabled(false);
            if (AppStrings.isDE() || AppStrings.isAT()) {
                if (this.elvButton != null)
                    this.elvButton.setEnabled(false);
            }
        } else {
            this.cardNumberField.setEnabled(true);
            this.expiryPicker.setEnabled(true);
            this.rememberCardSwitch.setEnabled(true);
            this.rememberLayout.setEnabled(true);
            this.payPalButton.setEnabled(true);
            if (AppStrings.isDE() || AppStrings.isAT()) {
                if (this.elvButton != null)
                    this.elvButton.setEnabled(true);
            }
        }
    }

    private void finishWithError() {
        try {
            this.finish();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Normal checkouts need items: a MyDeals holiday-card checkout needs holiday-card items,
     * another MyDeals checkout needs upsell items, and otherwise the self-service or photobook
     * cart needs at least one book. An empty cart shows a toast and finishes; a cart without a
     * shipping address shows a toast and uses the superclass back handling, which bypasses this
     * class's onBackPressed rules.
     */
    private void validateCartOnCreate() {
        try {
            String errorMsg = "";
            if (MyDealsManager.getInstance().isMyDealsCheckout()) {
                if (MyDealsManager.getInstance().getUpsellType() == com.zalrolix.screens.mydeals.upsell.UpsellType.HOLIDAY_CARD) {
                    if (MDHolidayCardCart.getInstance().getItems() == null || MDHolidayCardCart.getInstance().getItems().isEmpty()) {
                        errorMsg += AppStrings.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                    }
                } else if (!UpsellFlowManager.getInstance().hasUpsellItems()) {
                    errorMsg += AppStrings.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                }
            } else {
                int productCount = SelfServiceCart.INSTANCE.isSelfServiceMode() ? SelfServiceCart.INSTANCE.getBookItemCount() : PBCart.getInstance().getBookItemCount();
                if (productCount <= 0) {
                    errorMsg += AppStrings.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                }
            }
            if (!errorMsg.isEmpty()) {
                ToastHelper.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                this.finishWithError();
                return;
            }
            if (CartOrderManager.getInstance().getShippingAddress() == null) {
                errorMsg += AppStrings.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }
            if (!errorMsg.isEmpty()) {
                ToastHelper.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * A holiday-card cart without a selected card sends the user back to the holiday-card screen;
     * one with no shipping addresses leaves through the superclass back handling.
     */
    protected void validateHolidayCardCart() {
        try {
            String errorMsg = "";
            if (MDHolidayCardCart.getInstance() == null) {
                errorMsg += AppStrings.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (MDHolidayCardCart.getInstance().getSelectedCardItem() == null) {
                errorMsg += AppStrings.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (!errorMsg.isEmpty()) {
                ToastHelper.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                this.redirectToHolidayCardUpsell();
                return;
            }
            if (MDHolidayCardCart.getInstance().getShippingAddress() == null || MDHolidayCardCart.getInstance().getShippingAddress().size() == 0) {
                errorMsg += AppStrings.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }
            if (!errorMsg.isEmpty()) {
                ToastHelper.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * A self-ink-stamp cart without a selected item sends the user back to the stamp screen; one
     * with no shipping addresses leaves through the superclass back handling.
     */
    protected void validateInkStampCart() {
        try {
            String errorMsg = "";
            if (MDSelfInkStampCart.getInstance() == null) {
                errorMsg += AppStrings.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (MDSelfInkStampCart.getInstance().getSelectedItem() == null) {
                errorMsg += AppStrings.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (!errorMsg.isEmpty()) {
                ToastHelper.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                this.redirectToInkStampUpsell();
                return;
            }
            if (MDSelfInkStampCart.getInstance().getShippingAddress() == null || MDSelfInkStampCart.getInstance().getShippingAddress().size() == 0) {
                errorMsg += AppStrings.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }
            if (!errorMsg.isEmpty()) {
                ToastHelper.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * CLEAR_TOP brings an existing holiday-card activity back to the top instead of stacking
     * another, and RESULT_OK is set before this screen finishes.
     */
    private void redirectToHolidayCardUpsell() {
        try {
            Intent intent = new Intent(this, MDHolidayCardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            intent.addCategory("android.intent.category.DEFAULT");
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            setResult(RESULT_OK);
            this.finish();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Same redirect as for holiday cards, aimed at the self-ink-stamp screen with the same flag,
     * source extra and result.
     */
    private void redirectToInkStampUpsell() {
        try {
            Intent intent = new Intent(this, MDSelfInkStampActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            intent.addCategory("android.intent.category.DEFAULT");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            setResult(RESULT_OK);
            this.finish();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Picker callback. pickerDate uses the same unpadded "month/year" form as expiryDate, so a
     * move from month 3 to month 4 of the same year counts as a change, while an empty expiryDate
     * never does. A change, or any bullet-masked input, clears the CVV and card field once, after
     * which ignoreTextChanges stops further clearing.
     */
    @Override
    public void onPageSizeChanged(int year, int month) {
        String pickerDate = String.format("%s/%s", month, year);
        boolean pickerHasChanged =
                (!TextUtils.isEmpty(pickerDate) &&
                        !TextUtils.isEmpty(expiryDate) &&
                        pickerDate.compareToIgnoreCase(expiryDate) != 0);

        if ((pickerHasChanged || hasMaskedCardInput()) && !ignoreTextChanges) {
            ignoreTextChanges = true;
            this.cvvField.setText("");
            this.cardNumberField.setText("");
        }
    }

    /**
     * True when any card input still shows a bullet, meaning stored card data is on screen;
     * calling getPickerExpiry also refreshes expiryDate.
     */
    private boolean hasMaskedCardInput() {
        boolean cvvInputsContainsDot, pickerCantainsDot, isCardNumberContainsDot;
        cvvInputsContainsDot = cvvField.getText().toString().contains("•");
        pickerCantainsDot = !TextUtils.isEmpty(getPickerExpiry()) && getPickerExpiry().contains("•");
        isCardNumberContainsDot = cardNumberField.getText().toString().contains("•");

        return cvvInputsContainsDot ||
                pickerCantainsDot ||
                isCardNumberContainsDot;
    }

    /**
     * The remember-switch state is what the checkout calls receive as their promo flag.
     */
    @Override
    public boolean isPromoEnabled() {
        return this.rememberCardSwitch.isChecked();
    }

    /**
     * Network failure during payment: shows a toast, hides the web flow, closes the dialog and
     * re-enables the card button only if the network is back.
     */
    @Override
    public void onPaymentNetworkError() {
        ToastHelper.makeText(this, AppStrings.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        this.loadingMessageView.setVisibility(View.INVISIBLE);
        dismissProgressDialog();
        if (DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) && this.creditCardButton != null) {
            this.creditCardButton.setEnabled(true);
        }
    }

    /**
     * Reuses the shared dialog and configures it only when it is not already showing, so an
     * existing title is left as it is.
     */
    @Override
    public void showPaymentProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            this.progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

    }

    /**
     * Loads the redirect URL for PayPal, Klarna, Sofort or SEPA into the WebView and sets a
     * matching title; PayPal and Klarna use getString, which throws into the catch when the URL
     * key is missing, while Sofort and SEPA fall back to an empty string. SEPA also keeps the
     * response's "parameters" for startPaymentUrl, and PBCart is marked as checkout clicked only
     * after loadUrl is called.
     */
    @Override
    public void onExternalPaymentRedirect(JSONObject response) {
        try {
            this.invalidateOptionsMenu();
            this.findViewById(R.id.web).setVisibility(View.VISIBLE);
            this.loadingMessageView.setVisibility(View.INVISIBLE);
            String url = "";
            if (this.paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
                this.setTitle(R.string.PaywithPaypal);
                url = response.getString(urlKey);
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.KLARNA) {
                this.setTitle(R.string.PaywithKlarna);
                url = response.getString(urlKey);
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) {
                this.setTitle(R.string.PaywithKlarna);
                url = response.optString(urlKey);
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                this.setTitle(R.string.PaywithSepa);
                url = response.optString(urlKey);
                sepaParameters = response.optJSONObject("parameters");
            }

            ((WebView) this.findViewById(R.id.web)).loadUrl(url);
            PBCart.setCheckoutClicked(true);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Clears the card and CVV fields and re-enables the card button when the network is available.
     */
    @Override
    public void showNotificationDialog() {
        if (this.cvvField != null) {
            this.cvvField.setText("");
        }

        if (this.cardNumberField != null) {
            this.cardNumberField.setText("");
        }

        if (DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) && this.creditCardButton != null) {
            this.creditCardButton.setEnabled(true);
        }

    }

    /**
     * Hides the web flow and loading text and re-enables the card button when online, without
     * touching deferred upsell state.
     */
    @Override
    public void resetPaymentState() {
        if (this.findViewById(R.id.web) != null) {
            this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        }
        this.loadingMessageView.setVisibility(View.INVISIBLE);
        if (DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) && this.creditCardButton != null) {
            this.creditCardButton.setEnabled(true);
        }
    }

    /**
     * Like resetPaymentState, but also drops any deferred upsell and its pending response.
     */
    @Override
    public void hideProgressAndRetry() {
        this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        this.loadingMessageView.setVisibility(View.INVISIBLE);
        this.clearPaymentState();
        if (DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) && this.creditCardButton != null) {
            this.creditCardButton.setEnabled(true);
        }
    }

    @Override
    public void onToggleChanged(boolean value) {
    }

    @Override
    public void proceedToNextScreen() {
        reset3DSecureInfo();
    }

    /**
     * Runs when no upsell follows: switches to NORMAL checkout mode and restarts the flow for the
     * recorded method; methods not listed, such as Google Pay or the local bank methods, are not
     * restarted here.
     */
    @Override
    public void onNoUpsellNext() {
        this.paymentMode = CheckoutFactory.CheckoutType.NORMAL;
        if (this.paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
            this.submitCreditCardPayment();
        } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
            this.startPayPalCheckout(null);
        } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) {
            this.startKlarnaCheckout();
        } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
            this.startSepaCheckout();
        } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.ELV) {
            this.openElvInformation();
        }
    }

    protected void onPaymentEventIgnored() {
    }

    /**
     * Approves the local payment started in startLocalPayment, if one exists; the response itself
     * is not read.
     */
    @Override
    public void onPaymentResponse(JSONObject response, CheckoutFactory.PaymentMethod paymentMethod1) {
        if (this.localPaymentRequest != null) {
            LocalPayment.approvePayment(braintreeFragment, localPaymentRequest);
        }
    }

    /**
     * While a redirect result is awaited, the method name comes from paymentMethod ("PPAL", "cab",
     * KLARNA_TYPE, SOFORT_TYPE, SEPA_TYPE, ELV_TYPE, else "cc") and overrides the given string;
     * otherwise the given string passes through unchanged to handlePostUpsell.
     */
    @Override
    public void onPaymentMethodResponse(JSONObject response, String paymentMethod) {
        if (awaitingPaymentResult) {
            if (this.paymentMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
                paymentMethod = "PPAL";
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.CAB) {
                paymentMethod = "cab";
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.KLARNA) {
                paymentMethod = KLARNA_TYPE;
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SOFORT) {
                paymentMethod = SOFORT_TYPE;
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.SEPA) {
                paymentMethod = SEPA_TYPE;
            } else if (this.paymentMethod == CheckoutFactory.PaymentMethod.ELV) {
                paymentMethod = ELV_TYPE;
            } else {
                paymentMethod = "cc";
            }
        }

        this.handlePostUpsell(response, paymentMethod, this.paymentMethod);
    }

    /**
     * Network-change callback: enables or disables the payment controls like onResume, then keeps
     * the card button disabled for a zero total unless the checkout mode is holiday card or
     * self-ink stamp.
     */
    @Override
    public void onDataChanged(Observable observable, Object object) {
        try {
            if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (this.creditCardButton != null) {
                    this.creditCardButton.setEnabled(false);
                }

                if (this.payPalButton != null) {
                    this.payPalButton.setEnabled(false);
                }

                if (this.submitMenuItem != null) {
                    this.submitMenuItem.setEnabled(false);
                }
                if (AppStrings.isDE() || AppStrings.isAT()) {
                    if (this.elvButton != null)
                        this.elvButton.setEnabled(false);
                }
            } else {
                if (this.creditCardButton != null) {
                    this.creditCardButton.setEnabled(true);
                }

                if (this.payPalButton != null) {
                    this.payPalButton.setEnabled(true);
                }

                if (this.submitMenuItem != null) {
                    this.submitMenuItem.setEnabled(true);
                }
                if (AppStrings.isDE() || AppStrings.isAT()) {
                    if (this.elvButton != null)
                        this.elvButton.setEnabled(true);
                }
            }

            float total = this.orderSummary.total;
            boolean isZero = Math.abs(total) < 0.001F;
            if (isZero && this.paymentMode != CheckoutFactory.CheckoutType.HOLIDAY_CARD && this.paymentMode != CheckoutFactory.CheckoutType.SELF_INK_STAMP) {
                if (this.creditCardButton != null) {
                    this.creditCardButton.setEnabled(false);
                }
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Drops any deferred upsell state and its pending response; submitCreditCardPayment calls it
     * first so a stale response is not replayed.
     */
    private void clearPaymentState() {
        this.isUpsellDeferred = false;
        this.pendingResponse = null;
    }

    /**
     * Opens the card scanner requiring expiry but not CVV or postal code, in the app's country
     * language; request code 999 is the one onActivityResult treats as a scan result.
     */
    public void onCardIOScanPress(View view) {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.languageOrLocale", AppStrings.getCountryCode());
        startActivityForResult(scanIntent, 999);
    }

    /**
     * Logs diagnostics when no session or listener exists to take a Braintree result. A scan
     * result sets ignoreTextChanges before clearing and refilling the inputs, so the new values
     * are not wiped by the clearing handlers; every other request code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (braintreeFragment == null) {
            WrendaApiClient.getsInstance().track3dsDebugInfo("mBraintreeFragment instance is null.");
        } else if (braintreeFragment.getListeners() == null || braintreeFragment.getListeners().size() == 0) {
            WrendaApiClient.getsInstance().track3dsDebugInfo("There is no any valid braintree listener to handle response.");
        }
        if (intent != null && intent.hasExtra(WalletConstants.EXTRA_ERROR_CODE)) {
            intent.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
        }
        if (requestCode == 999) {
            if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                if (!this.ignoreTextChanges) {
                    this.ignoreTextChanges = true;
                }

                this.cardNumberField.setText("");
                this.expiryPicker.clear();
                this.cvvField.setText("");

                CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                this.cardNumberField.setText(scanResult.cardNumber);
                if (scanResult.isExpiryValid()) {
                    this.expiryPicker.setExpiry(scanResult.expiryYear, scanResult.expiryMonth);
                    this.expiryPicker.invalidate();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * The keys written here are the ones onCreate reads back when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("is3DSVerified", verified3DS);
            outState.putBoolean("is3DSRecharge", rechargeFlow);
            outState.putString("originalId", this.originalOrderId);
            outState.putSerializable("checkout", this.paymentMode);
            outState.putSerializable("product", this.cartType);
            outState.putSerializable("payment_method", this.paymentMethod);
        }
    }

    /**
     * A recorded ELV chargeback blocks ELV with an explanation dialog. Otherwise the ELV screen
     * starts with the same extras this activity reads in onCreate, and paymentMethod becomes ELV
     * so onNoUpsellNext and onPaymentMethodResponse treat the order as ELV.
     */
    private void openElvInformation() {
        boolean hasChargeBack = AccountManager.getIsELVChargeback();
        if (hasChargeBack) {
            AnalyticsTracker.sendEvent(this, PaymentActivity.class.getName(), "PayPalELV", "Disable by ChargeBack", 1L);
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setPositiveButton(R.string.TXT_OK, null);
            dlg.setMessage(getResources().getString(R.string.DLG_TEXT_ELV_CHARGEBACK));
            dlg.create().show();
        } else {
            AnalyticsTracker.sendEvent(this, PaymentActivity.class.getName(), "PayPalELV", "enter", 1L);
            Intent intent = new Intent(this, ELVInformationActivity.class);
            intent.putExtra("OrderSummary", this.orderSummary);
            intent.putExtra("INTENT_PARAM_PRODUCT", this.cartType);
            intent.putExtra("INTENT_PARAM_ORDER_ID", this.originalOrderId);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", this.paymentMode);
            intent.addCategory("android.intent.category.DEFAULT");
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            this.paymentMethod = CheckoutFactory.PaymentMethod.ELV;
        }
    }

    /**
     * For card payments the typed number is Luhn-checked again only to send an analytics event;
     * any Throwable is swallowed so super.processSucceededResult always runs.
     */
    @Override
    public void processSucceededResult(JSONObject jsonObject, CheckoutFactory.PaymentMethod paymentMethod) {
        try {
            if (this.paymentMethod != null && this.paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                // Check Luhn on Credit Card
                String cardNumberText = this.cardNumberField.getText().toString().replaceAll(" ", "");
                if (!TextUtils.isEmpty(cardNumberText) && !cardNumberText.contains("•") &&
                        !cardNumberText.equalsIgnoreCase("TEST") &&
                        !cardNumberText.equalsIgnoreCase("11223344") &&
                        !cardNumberText.equalsIgnoreCase("44332211")) {
                    if (!DisplayUtils.isValidLuhnCreditCard(cardNumberText)) {
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Test", "Failed", "Validation", 1L);
                    } else {
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Test", "Success", "Validation", 1L);
                    }
                }
            }

        } catch (Throwable ignored) {
        }

        super.processSucceededResult(jsonObject, paymentMethod);
    }

    @Override
    protected void resetUpsellState() {
        this.finish();
    }

    /**
     * Underlines the TXT_PAYMENT_S_2 phrase inside TXT_PAYMENT_S_1, makes it open the terms page
     * and colours it. If the phrase is missing, indexOf returns -1 and the first setSpan throws,
     * so the caught exception leaves the text without spans.
     */
    private SpannableString buildTermsLinkText() {
        String terms = AppStrings.getString(R.string.TXT_PAYMENT_S_1);
        SpannableString spannable = new SpannableString(terms);
        int start = 0, end = 0;
        try {
            start = terms.indexOf(AppStrings.getString(R.string.TXT_PAYMENT_S_2));
            end = AppStrings.getString(R.string.TXT_PAYMENT_S_2).length() + start;
            spannable.setSpan(new UnderlineSpan(),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (PaymentActivity.this != null) {
                                String url = ServerConfig.urlForStaticPage("terms.php");
                                AppContext.StartCommonWebViewActivity(PaymentActivity.this, url, AppStrings.getString(R.string.TXT_TAB_TERMS));

                            }
                        }
                    },
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            int linkColor = Color.parseColor("#8a000000");

            spannable.setSpan(
                    new ForegroundColorSpan(linkColor),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannable;
    }

}
