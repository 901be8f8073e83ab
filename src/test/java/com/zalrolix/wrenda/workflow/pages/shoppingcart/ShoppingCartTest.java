package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.freeprints.CartOrderManager;
import com.braintreepayments.api.BraintreeFragment;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivityTest;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.SettingsCountryTest;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivityTest;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.FCPCAActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.GiftPCAReactiveActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDAddMoreSizeUpsellAcitivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDHolidayGiftingPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDPhotoBookPCUActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.WDSmallHardUpsellActivity;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import backend.Json;
import backend.ShopHandler;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {
    public static final String[] US_ADDRESS = {"Ann", "Lee", "100 Main Street", "", "Springfield", "IL", "62701", "5551234567"};
    private static int accounts;

    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    @After
    public void signOutAndEmptyTheCart() {
        ShopHandler.paymentsApproved = false;
        if (AccountManager.hasLogin()) {
            AccountManager.logoutByUser();
        }
        PBCart.getInstance().clearAllItems();
        CountryManager.sharedManager().applyDefaultCountry();
    }

    @Test
    public void emptyCartShowsItsNoticeInsteadOfTotals() {
        ShoppingCartActivity activity = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TextView notice = activity.findViewById(R.id.no_products_subtotal);
        assertEquals("Your shopping cart is empty.", notice.getText().toString());
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shopping_cart_top_layout).getVisibility());
    }

    /**
     * The basket shows the book's row with its count and its buttons: a second copy picked in the
     * count picker goes to the cart item, "Start a new book" goes to the photo picker's start and
     * Checkout (past the question about the cover without a photo and the photos' upload) opens
     * the cart with both copies; the order data the cart sends names the checkout as the furthest
     * screen reached.
     */
    @Test
    public void basketTakesANewCountAndChecksOutToTheCart() throws Exception {
        Activity basket = saveAddress(toAddressForm("United States"), US_ADDRESS);
        assertEquals("1", text(basket, R.id.photobook_count));

        basket.findViewById(R.id.photobook_count).performClick();
        waitFor(() -> picker(basket) != null);
        Dialog picker = picker(basket).getDialog();
        pickers(picker.getWindow().getDecorView(), new ArrayList<>()).get(1).setValue(2);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2", text(basket, R.id.photobook_count));
        assertEquals(2, PBCart.getInstance().getBookItems().get(0).getQuantity());

        basket.findViewById(R.id.btn_new).performClick();
        Intent newBook = shadowOf(basket).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), newBook.getComponent().getClassName());
        assertTrue(newBook.getBooleanExtra("startSelectPhoto", false));

        Activity cart = checkout(basket);
        assertEquals("2", text(cart, R.id.lbCommonCount));
        assertEquals("$19.98", text(cart, R.id.lblSubtotal));
        Map<String, Object> screen = Store.asMap(orderData().get("marketCollect"));
        assertEquals("checkout", screen.get("screen_name"));
        assertEquals(2, ((Number) screen.get("screen_index")).intValue());
    }

    /**
     * The address form refuses an empty street and takes the address once it is typed; the cart
     * then shows the backend's price summary (9.99 and 5.99 standard shipping), takes 20% off the
     * book for WELCOME20 until the code is removed, and refuses an unknown code with the backend's
     * message; the faster shipping switched on in the cart is charged (12.99).
     */
    @Test
    public void cartShowsThePriceSummaryAndTakesAGoodPromoCodeButNotABadOne() throws Exception {
        Activity form = toAddressForm("United States");
        String[] noStreet = US_ADDRESS.clone();
        noStreet[2] = "";
        assertEquals(null, saveAddress(form, noStreet));
        assertEquals("Please fill in the name, street, city, state and a valid ZIP code.", ShadowToast.getTextOfLatestToast());

        Activity cart = checkout(saveAddress(form, US_ADDRESS));
        assertEquals("Standard shipping:", text(cart, R.id.lblshippinghandle));
        assertEquals("$9.99", text(cart, R.id.lblSubtotal));
        assertEquals("$5.99", text(cart, R.id.lblShippingOrignal));
        assertEquals("$15.98", text(cart, R.id.lblGrandtotal));

        enterPromoCode(cart, "WELCOME20");
        assertEquals("$13.98", text(cart, R.id.lblGrandtotal));
        enterPromoCode(cart, null);
        assertEquals("$15.98", text(cart, R.id.lblGrandtotal));
        enterPromoCode(cart, "NOPE");
        assertEquals("The promo code NOPE is not valid.", ShadowToast.getTextOfLatestToast());
        assertEquals("$15.98", text(cart, R.id.lblGrandtotal));

        assertTrue(WDMyProjectsActivityTest.find(cart.getWindow().getDecorView(), "Expedited shipping") != null);
        cart.findViewById(R.id.upsell_switch).performClick();
        waitFor(() -> text(cart, R.id.lblGrandtotal).equals("$22.98"));
        assertEquals("Expedited shipping:", text(cart, R.id.lblshippinghandle));
        assertEquals("$22.98", text(cart, R.id.lblGrandtotal));
    }

    /** The address saved in the form stays in the address book: the cart's address edit lists it to choose. */
    @Test
    public void cartsAddressEditListsTheSavedAddress() throws Exception {
        Activity cart = checkout(saveAddress(toAddressForm("United States"), US_ADDRESS));
        cart.findViewById(R.id.image_edit).performClick();
        Activity addresses = nextScreen(cart);
        List<RadioButton> rows = views(addresses.getWindow().getDecorView(), RadioButton.class, new ArrayList<>());
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getText().toString(), rows.get(0).getText().toString().contains("100 Main Street"));
        assertTrue(rows.get(0).isChecked());
    }

    /**
     * In the US the payment screen offers card, PayPal and Google Pay, none of the other
     * countries' methods. The card is declined (the app says so, the backend holds no order) until
     * the test approves it; then the order is placed and confirmed with its amount in dollars, and
     * the book shows among the purchased books, where its self-service menu opens with it.
     */
    @Test
    public void declinedCardPlacesNoOrderApprovedCardPlacesIt() throws Exception {
        Activity pay = toPayment("United States", US_ADDRESS);
        for (int id : new int[] {R.id.btnCreditCardPay, R.id.btnPayPayPalWithAndroid, R.id.btnGooglePay}) {
            assertTrue(pay.findViewById(id).isShown());
        }
        for (int id : new int[] {R.id.btnIdeals, R.id.btnBancontact, R.id.btnP24, R.id.btnSofort}) {
            assertEquals(View.GONE, pay.findViewById(id).getVisibility());
        }
        enterCard(pay);

        pay.findViewById(R.id.btnCreditCardPay).performClick();
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals("Credit card declined"));
        assertEquals("Credit card declined", message(ShadowDialog.getLatestDialog()));
        assertTrue(StartLauncher.store().orders.isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        String book = PBCart.getInstance().getFirstPhotoBook().getPhotoBookName();
        Activity confirmation = payApproved(pay, R.id.btnCreditCardPay);
        Activity[] purchased = new Activity[1];
        ExpandableListView list = WDPurchasedBookDetailActivityTest.openMyOrders(purchased);
        assertEquals(book, ((TextView) list.getChildAt(1).findViewById(R.id.purchased_info_gene)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Activity detail = nextScreen(purchased[0]);
        waitFor(() -> WDMyProjectsActivityTest.find(detail.getWindow().getDecorView(), "Make changes to my book") != null);
        assertTrue(WDMyProjectsActivityTest.find(detail.getWindow().getDecorView(), "Make changes to my book") != null);
        assertConfirmed(confirmation, "$15.98", "USD");
    }

    @Test
    public void payPalPaymentIsConfirmed() throws Exception {
        Activity pay = toPayment("United States", US_ADDRESS);
        assertConfirmed(payApproved(pay, R.id.btnPayPayPalWithAndroid), "$15.98", "USD");
    }

    @Test
    public void googlePayPaymentIsConfirmed() throws Exception {
        Activity pay = toPayment("United States", US_ADDRESS);
        assertConfirmed(payApproved(pay, R.id.btnGooglePay), "$15.98", "USD");
    }

    /** In the Netherlands iDEAL is offered; its payment is placed in euros. */
    @Test
    public void idealPaymentIsConfirmedInEuros() throws Exception {
        Activity pay = toPayment("Netherlands", "Ann", "Lee", "Damrak 1", "", "Amsterdam", "", "1012 LG", "0201234567");
        assertEquals(View.GONE, pay.findViewById(R.id.btnBancontact).getVisibility());
        assertConfirmed(payApproved(pay, R.id.btnIdeals), "€\u00a015,98", "EUR");
    }

    /**
     * In Austria the settings offer ELV (and so no Sofort): the bank details typed on the ELV
     * screen pay the order in euros. A declined payment is told, with the payment's web page kept
     * hidden; the user taps Submit again on the same form and pays.
     */
    @Test
    public void elvPaymentIsConfirmedInEuros() throws Exception {
        Activity pay = toPayment("Austria", "Ann", "Lee", "Ring 1", "", "Wien", "", "1010", "015551234");
        assertEquals(View.GONE, pay.findViewById(R.id.btnSofort).getVisibility());
        Activity declined = elvForm(pay);
        declined.findViewById(R.id.btnCreditCardPay).performClick();
        waitFor(() -> !message(ShadowDialog.getLatestDialog()).isEmpty());
        assertEquals("The payment was declined.", message(ShadowDialog.getLatestDialog()));
        assertEquals(View.INVISIBLE, declined.findViewById(R.id.web).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(declined.findViewById(R.id.btnCreditCardPay).isEnabled());
        assertConfirmed(payApproved(declined, R.id.btnCreditCardPay), "€\u00a015,98", "EUR");
    }

    /** From the payment screen: ELV, and the bank details typed on its form. */
    private static Activity elvForm(Activity pay) throws Exception {
        pay.findViewById(R.id.imagebtn_elv_payment).performClick();
        Activity elv = nextScreen(pay);
        String[] details = {"Anna Weber", "1234567890", "1234567890", "Sparkasse", "10020050", "Wien"};
        int[] fields = {R.id.elv_account_holder_name, R.id.elv_bank_account_number, R.id.elv_bank_account_number2,
                R.id.elv_bank_name, R.id.elv_bank_location_id, R.id.elv_bank_location};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) elv.findViewById(fields[i])).setText(details[i]);
        }
        return elv;
    }

    /**
     * After a paid book order of a customer who ordered before, the backend's offer follows (the
     * hard cover upgrade); declining it opens the deals, and declining those the confirmation.
     */
    @Test
    public void offersFollowAReturningCustomersBookOrder() throws Exception {
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        try {
            Activity offer = offerAfterAReturningCustomersOrder(orders);
            assertEquals(WDSmallHardUpsellActivity.class, offer.getClass());
            assertEquals(2, orders.values().stream().filter(order -> orders.get("FP-1").get("email").equals(order.get("email"))).count());

            offer.findViewById(R.id.txt_nothanks).performClick();
            Activity deals = nextScreen(offer);
            waitFor(() -> WDMyProjectsActivityTest.find(deals.getWindow().getDecorView(), "No thanks") != null);
            MDUpsellActivityTest.tap(deals, "No thanks");
            assertEquals(OrderConfirmActivity.class, nextScreen(deals).getClass());
        } finally {
            orders.clear();
        }
    }

    /**
     * The hard cover upgrade taken: its cart prices the book at the offer's price (no shipping),
     * and Upgrade now pays it with the order's card as a hard cover order linked to the book order.
     */
    @Test
    public void takenOfferIsPaidAsAnOrderOfTheBookOrder() throws Exception {
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        try {
            Activity offer = offerAfterAReturningCustomersOrder(orders);
            offer.findViewById(R.id.button_personalize).performClick();
            Activity cart = nextScreen(offer);
            waitFor(() -> text(cart, R.id.lblGrandtotal).equals("$5.00"));
            assertEquals("$5.00", text(cart, R.id.lblGrandtotal));

            cart.findViewById(R.id.btnContinue).performClick();
            assertEquals(OrderConfirmActivity.class, nextScreen(cart).getClass());
            Map<String, Object> upgrade = orders.values().stream().filter(order -> order.containsKey("orig_order")).findFirst().get();
            assertEquals(5.0, upgrade.get("total"));
            assertEquals("pb_5x7hard_g", Store.asMap(Store.asList(Store.asMap(upgrade.get("summary")).get("lines")).get(0)).get("print"));
            assertEquals("PB", orders.get(upgrade.get("orig_order")).get("order_type"));
        } finally {
            orders.clear();
        }
    }

    /**
     * The customer's seventh order is answered with the cards app offer: its own full-screen page
     * (no window title bar over its banner) with the checkout's button, and No thanks goes on.
     */
    @Test
    public void cardsAppOfferOpensItsOwnPage() throws Exception {
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        try {
            Activity offer = offerAfterAReturningCustomersOrder(orders, 6);
            assertEquals(FCPCAActivity.class, offer.getClass());
            assertEquals(null, ((AppCompatActivity) offer).getSupportActionBar());
            assertEquals("Get the cards app", text(offer, R.id.button_personalize));
            offer.findViewById(R.id.txt_nothanks).performClick();
            assertEquals(OrderConfirmActivity.class, nextScreen(offer).getClass());
        } finally {
            orders.clear();
        }
    }

    /**
     * The customer's fourth order is followed by the more books offer: its own button adds a copy
     * of the book to the upsell cart at the offer's price, paid as an order of the book order.
     */
    @Test
    public void moreBooksOfferAddsACopyAtTheOffersPrice() throws Exception {
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        try {
            Activity offer = offerAfterAReturningCustomersOrder(orders, 3);
            assertEquals(WDPhotoBookPCUActivity.class, offer.getClass());
            SigninActivityTest.tapText(offer, "Add a copy");
            Activity cart = nextScreen(offer);
            waitFor(() -> text(cart, R.id.lblGrandtotal).equals("$7.99"));
            assertEquals("$7.99", text(cart, R.id.lblGrandtotal));

            SigninActivityTest.tapText(cart, "Finalize order");
            assertEquals(OrderConfirmActivity.class, nextScreen(cart).getClass());
            Map<String, Object> copy = orders.values().stream().filter(order -> order.containsKey("orig_order")).findFirst().get();
            assertEquals(7.99, copy.get("total"));
            assertEquals("more_books_pcu", copy.get("offer"));
        } finally {
            orders.clear();
        }
    }

    /**
     * The fifth order's holiday gifting offer opens its add another size page, whose button opens
     * the size page for the book in its add-more-size mode.
     */
    @Test
    public void holidayGiftingOfferLeadsToAnotherSizeOfTheBook() throws Exception {
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        try {
            Activity offer = offerAfterAReturningCustomersOrder(orders, 4);
            SigninActivityTest.tapText(offer, "Send as a gift");
            Activity addSize = nextScreen(offer);
            assertEquals(WDAddMoreSizeUpsellAcitivity.class, addSize.getClass());
            SigninActivityTest.tapText(addSize, "Add another size");
            Activity sizes = nextScreen(addSize);
            assertEquals("Add another size", sizes.getTitle().toString());
            assertEquals(PBCart.getInstance().getBookItemIds().get(0), sizes.getIntent().getStringExtra("bookID"));
        } finally {
            orders.clear();
        }
    }

    /**
     * No thanks on the fifth order's holiday gifting offer and on the tenth's reactive gift offer
     * (its picture a GIF) goes on to the order's confirmation.
     */
    @Test
    public void noThanksOnAGiftOfferGoesOnToTheConfirmation() throws Exception {
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        Class<?>[] pages = {WDHolidayGiftingPCUActivity.class, GiftPCAReactiveActivity.class};
        for (int i = 0; i < pages.length; i++) {
            try {
                Activity offer = offerAfterAReturningCustomersOrder(orders, 4 + 5 * i);
                assertEquals(pages[i], offer.getClass());
                offer.findViewById(R.id.txt_nothanks).performClick();
                assertEquals(OrderConfirmActivity.class, nextScreen(offer).getClass());
            } finally {
                orders.clear();
                signOutAndEmptyTheCart();
            }
        }
    }

    private static Activity offerAfterAReturningCustomersOrder(Map<String, Map<String, Object>> orders) throws Exception {
        return offerAfterAReturningCustomersOrder(orders, 1);
    }

    /** A book order paid by card by a customer whose earlier orders the backend holds: the offer that follows. */
    private static Activity offerAfterAReturningCustomersOrder(Map<String, Map<String, Object>> orders, int earlier) throws Exception {
        for (int i = 1; i <= earlier; i++) {
            orders.put("FP-" + i, new java.util.LinkedHashMap<>(Map.of("orderID", "FP-" + i, "email", "buyer" + (accounts + 1) + "@example.com",
                    "date_ordered", java.time.LocalDate.now().toString())));
        }
        Activity pay = toPayment("United States", US_ADDRESS);
        enterCard(pay);
        return payApproved(pay, R.id.btnCreditCardPay);
    }

    /**
     * From the app's start, the country (its name) picked in the settings: a new book of three
     * photos through the designer's Checkout, the first size, Next and the sign-up of a new
     * account, to the form for the first shipping address.
     */
    public static Activity toAddressForm(String country) throws Exception {
        SettingsCountryTest.chooseCountry(StartLauncher.start(), country);
        // The device has storage for the photos' upload.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoBookManager.getInstance().deleteLoadedBooks();
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        // The start brings the country's settings, with its payment methods (ELV in Austria).
        waitFor(() -> DeveloperPreference.isReady() && DeveloperPreference.getPaymentMethods() != null
                && DeveloperPreference.getPaymentMethods().contains("elv") == country.equals("Austria"));

        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SigninActivityTest.tapText(designer, "Checkout");
        Activity sizes = nextScreen(designer);
        ((LinearLayout) sizes.findViewById(R.id.content_layout)).getChildAt(0).performClick();
        SigninActivityTest.tapText(sizes, "Next");
        assertEquals(book.getBookId(), PBCart.getInstance().getBookItems().get(0).getBookId());

        Activity signin = nextScreen(sizes);
        ((EditText) signin.findViewById(R.id.edtFirstname)).setText("Ann");
        ((EditText) signin.findViewById(R.id.edtLastname)).setText("Lee");
        ((EditText) signin.findViewById(R.id.edtEmail)).setText("buyer" + (++accounts) + "@example.com");
        ((EditText) signin.findViewById(R.id.edtPassword)).setText("secret12");
        signin.findViewById(R.id.btnCreateAccount).performClick();
        return nextScreen(signin);
    }

    /** Types the address into the form's fields in their order and taps Continue: the next screen, or null. */
    public static Activity saveAddress(Activity form, String... address) throws Exception {
        List<EditText> fields = new ArrayList<>();
        editTexts(form.getWindow().getDecorView(), fields);
        for (int i = 0; i < address.length; i++) {
            fields.get(i).setText(address[i]);
        }
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.shipping_address_save).performClick();
        waitFor(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return form.isFinishing() ? nextScreen(form) : null;
    }

    /**
     * The basket's Checkout, Checkout again for the cover without a photo and, while photos are
     * not uploaded yet, the upload screen: the cart.
     */
    private static Activity checkout(Activity basket) throws Exception {
        basket.findViewById(R.id.btn_checkout).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity next = nextScreen(basket);
        Activity cart = next instanceof FBYUploadingProgressActivity ? nextScreen(next) : next;
        waitForPrices(cart);
        return cart;
    }

    private static Activity toPayment(String country, String... address) throws Exception {
        Activity cart = checkout(saveAddress(toAddressForm(country), address));
        cart.findViewById(R.id.btnContinue).performClick();
        return nextScreen(cart);
    }

    /** Types the card's number and picks its expiry, December four years on, in the expiry picker. */
    private static void enterCard(Activity pay) {
        ((TextView) pay.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        pay.findViewById(R.id.payment_btnShowDatePicker).performClick();
        AlertDialog expiry = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> monthAndYear = pickers(expiry.getWindow().getDecorView(), new ArrayList<>());
        monthAndYear.get(0).setValue(12);
        monthAndYear.get(1).setValue(monthAndYear.get(1).getMinValue() + 4);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With the payment approved by the test, taps the pay button: the confirmation. */
    private static Activity payApproved(Activity pay, int button) throws Exception {
        BraintreeFragment.approveNextPayment();
        ShopHandler.paymentsApproved = true;
        pay.findViewById(button).performClick();
        return nextScreen(pay);
    }

    /** The confirmation shows the order the backend placed, with its total in the cart's currency. */
    private static void assertConfirmed(Activity confirmation, String total, String currency) {
        assertEquals(OrderConfirmActivity.class, confirmation.getClass());
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        assertEquals(1, orders.size());
        Map<String, Object> order = orders.values().iterator().next();
        assertEquals(15.98, order.get("total"));
        assertEquals(currency, order.get("currency"));
        assertEquals("Order number: " + order.get("orderID"), text(confirmation, R.id.lblOrderID));
        assertEquals(total, text(confirmation, R.id.orderconfirm_lblGrandtotal));
        orders.clear();
    }

    /** The order data the cart sends to the backend (gzipped JSON), as the backend reads it. */
    private static Map<String, Object> orderData() throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(CartOrderManager.getInstance().getNormalCartDataPath()))) {
            return Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The promo code dialog from the cart: the code typed and applied, or (null) the code removed. */
    private static void enterPromoCode(Activity cart, String code) throws Exception {
        cart.findViewById(R.id.text_promo_code).performClick();
        idle();
        View dialog = ((FragmentActivity) cart).getSupportFragmentManager().findFragmentByTag("PromoCodeDialog").getView();
        if (code != null) {
            ((TextView) dialog.findViewById(R.id.text_promo_code)).setText(code);
        }
        dialog.findViewById(R.id.btnEnterPromoCode).performClick();
        waitForPrices(cart);
    }

    /** The cart's totals show their loading wheel until the backend's prices are in. */
    private static void waitForPrices(Activity cart) throws InterruptedException {
        waitFor(() -> cart.findViewById(R.id.wheelGrandtotal).getVisibility() != View.VISIBLE
                && cart.findViewById(R.id.lblGrandtotal).isShown());
    }

    private static DialogFragment picker(Activity basket) {
        return (DialogFragment) ((FragmentActivity) basket).getSupportFragmentManager().findFragmentByTag("SizeAndCountPickerDialog");
    }

    private static List<NumberPicker> pickers(View view, List<NumberPicker> found) {
        return views(view, NumberPicker.class, found);
    }

    /** The views of the given type in the tree under view, in layout order. */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The screen the activity starts next, created as the system would, once it has settled. */
    @SuppressWarnings("unchecked")
    public static Activity nextScreen(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, next[0]).setup().get();
        idle();
        return screen;
    }

    private static String message(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets the main looper run while the backend answers on the network threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the requests reach the backend stand-in and their answers come back. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
