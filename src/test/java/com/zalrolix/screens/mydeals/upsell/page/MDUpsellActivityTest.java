/*
 * Drives the deals screens end to end against an in-process backend that StartLauncher starts once
 * per class. homeSignedIn seeds the account in the backend store, signs in and returns the home
 * screen. Each test then walks from screen to screen with next(), which builds the activity the
 * previous one started and keeps its controller for later lifecycle calls. waitFor lets the main
 * looper run while the backend answers on other threads. Payment approval, sign-in and cart orders
 * are process-wide, so they are reset after every test; stored orders are read straight from the
 * backend's map.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.CartOrderManager;
import com.braintreepayments.api.BraintreeFragment;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.SpinnerDatePicker;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampOrderConfirmActivity;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.ShopHandler;
import backend.Store;

/** The deals from the home drawer: the offers page, and a holiday card and a stamp ordered and paid. */
@RunWith(RobolectricTestRunner.class)
public class MDUpsellActivityTest {
    /**
     * Maps every activity next() built to its controller so a test can pause and resume it.
     * Entries are never removed, so the map keeps activities from earlier tests in the class.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** The account and the paid orders are kept for the whole process; later tests start without. */
    @After
    public void signOut() {
        // Static flag that tests set to true; clearing it makes the next test's payments start
        // unapproved.
        ShopHandler.paymentsApproved = false;
        AccountManager.logoutByUser();
        CartOrderManager.getInstance().clearOrderList();
    }

    /** The drawer's My deals lists the backend's offers with their prices; a mask opens its designs. */
    @Test
    public void drawerMyDealsListsTheBackendOffers() throws Exception {
        Activity home = homeSignedIn("deals@example.com");
        home.findViewById(R.id.menu_mydeals_layout).performClick();
        Activity deals = next(home);
        // More than one text means the offers have arrived and not just a placeholder.
        waitFor(() -> texts(deals).size() > 1);
        // Two spaces separate name and price as the rows show them, and No thanks closes the list.
        assertEquals("[Holiday cards  2.49, Self-ink stamp  19.99, Photo blanket  39.99, Photo mug  14.99, Face mask  9.99, No thanks]",
                texts(deals).toString());
        tap(deals, "Face mask  9.99");
        Activity designs = next(deals);
        waitFor(() -> texts(designs).size() > 0);
        assertEquals("Face mask", designs.getTitle().toString());
        assertEquals("[Photo mask]", texts(designs).toString());
    }

    /**
     * A returning user picks a holiday card in the drawer; the cart's address opens the address
     * book, where a new address is saved and then found again; the declined card places no order,
     * the approved one stores two cards and opens the card's confirmation. Then a mug picked in My
     * deals goes on from that saved address's Continue to the mug's cart and is stored once.
     */
    @Test
    public void holidayCardFromTheDrawerIsPaidAndConfirmed() throws Exception {
        Activity home = homeSignedIn("cards@example.com");
        home.findViewById(R.id.sliding_menu_holidaycart_layout).performClick();
        Activity intro = next(home);
        tap(intro, "See the cards");
        Activity cards = next(intro);
        // waitFor returns without failing once it runs out of tries, so a missing row shows up in
        // the assertions that follow.
        waitFor(() -> find(cards.getWindow().getDecorView(), "Star of the season  2.99") != null);
        assertEquals("Holiday cards", cards.getTitle().toString());
        tap(cards, "Star of the season  2.99");
        Activity cart = next(cards);
        cart.findViewById(R.id.md_cart_address).performClick();
        Activity entry = next(cart);
        fill(entry, "Ann", "Lee", "1 Main St", "", "Austin", "TX", "73301", "5125550100");
        entry.findViewById(R.id.shipping_address_save).performClick();
        // Pausing and resuming runs the cart's resume path again after the address screens have
        // changed the saved address.
        controllers.get(cart).pause().resume();
        cart.findViewById(R.id.md_cart_address).performClick();
        Activity list = next(cart);
        // Tapping the saved address in the list selects it for the cart.
        tap(list, "Ann Lee, 1 Main St, Austin, TX 73301");
        controllers.get(cart).pause().resume();
        cart.findViewById(R.id.md_cart_plus).performClick();
        // Plus raises the quantity from 1 to 2: 2 × 2.99 = 5.98.
        assertEquals("5.98", ((TextView) cart.findViewById(R.id.md_cart_total)).getText().toString());

        cart.findViewById(R.id.md_cart_checkout).performClick();
        Activity pay = next(cart);
        // This is the store's live map, so it shows orders placed after this line.
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;
        payByCard(pay);
        // Neither approval is set yet, so the first attempt is declined and no order is stored.
        waitFor(() -> "Credit card declined".equals(dialogMessage()));
        assertEquals("Credit card declined", dialogMessage());
        assertTrue(orders.isEmpty());

        ShadowDialog.getLatestDialog().dismiss();
        // The second attempt sets both approvals that the first attempt lacked.
        BraintreeFragment.approveNextPayment();
        ShopHandler.paymentsApproved = true;
        payByCard(pay);
        Activity confirm = next(pay);
        assertEquals(PBHolidayCardOrderConfirmActivity.class, confirm.getClass());
        Map<String, Object> line = onlyLine(orders);
        assertEquals("holiday_card_4x8", line.get("sku"));
        assertEquals(2, line.get("quantity"));
        // The stored price is the line total, 2 × 2.99, not the unit price.
        assertEquals(5.98, line.get("price"));
        // The confirmation puts a comma after each part except between state and ZIP.
        assertEquals("Ann Lee, 1 Main St, Austin TX 73301", ((TextView) confirm.findViewById(R.id.md_confirm_address)).getText().toString());

        // Cleared so onlyLine sees only the mug order.
        orders.clear();
        SigninActivityTest.tapDrawerRow(home, R.id.menu_mydeals_layout);
        Activity deals = next(home);
        waitFor(() -> find(deals.getWindow().getDecorView(), "Photo mug  14.99") != null);
        tap(deals, "Photo mug  14.99");
        Activity designs = next(deals);
        waitFor(() -> find(designs.getWindow().getDecorView(), "Photo all around") != null);
        tap(designs, "Photo all around");
        Activity addresses = next(designs);
        // Continue goes on with the address saved earlier in this test, without entering it again.
        SigninActivityTest.tapText(addresses, "Continue");
        Activity mugCart = next(addresses);
        waitFor(() -> mugCart.findViewById(R.id.lblCommonSizeTitle) != null);
        assertEquals("Photo mug", ((TextView) mugCart.findViewById(R.id.lblCommonSizeTitle)).getText().toString());
        assertEquals("$14.99", ((TextView) mugCart.findViewById(R.id.lblGrandtotal)).getText().toString());
        mugCart.findViewById(R.id.btnContinue).performClick();
        Activity mugPay = next(mugCart);
        // ShopHandler.paymentsApproved is still true from the card payment, so only the fragment's
        // approval is set again here.
        BraintreeFragment.approveNextPayment();
        payByCard(mugPay);
        // The next screen starting shows that the payment has finished before the stored order is
        // read.
        next(mugPay);
        Map<String, Object> mug = onlyLine(orders);
        assertEquals("mug-photo", mug.get("template_id"));
        assertEquals(14.99, mug.get("price"));
    }

    /**
     * A stamp picked on the deals page goes on to the address, then to its cart with that address;
     * the quantity never drops below one, and two stamps are stored and confirmed.
     */
    @Test
    public void stampGoesThroughAddressAndCartToItsOrder() throws Exception {
        Activity home = homeSignedIn("stamps@example.com");
        home.findViewById(R.id.menu_mydeals_layout).performClick();
        Activity deals = next(home);
        waitFor(() -> find(deals.getWindow().getDecorView(), "Self-ink stamp  19.99") != null);
        tap(deals, "Self-ink stamp  19.99");
        Activity stamps = next(deals);
        waitFor(() -> find(stamps.getWindow().getDecorView(), "Square address stamp  21.99") != null);
        assertEquals("Self-inking stamps", stamps.getTitle().toString());
        tap(stamps, "Square address stamp  21.99");
        Activity entry = next(stamps);
        fill(entry, "Bo", "Ray", "2 Oak Avenue", "", "Portland", "OR", "97201", "5035550100");
        entry.findViewById(R.id.shipping_address_save).performClick();
        Activity cart = next(entry);
        // The cart shows the address on separate lines, with US added as the last line.
        assertEquals("Bo Ray\n2 Oak Avenue\nPortland OR 97201\nUS", ((TextView) cart.findViewById(R.id.md_cart_address)).getText().toString());
        // Minus at a quantity of 1 leaves it at 1.
        cart.findViewById(R.id.md_cart_minus).performClick();
        assertEquals("1", ((TextView) cart.findViewById(R.id.md_cart_quantity)).getText().toString());
        cart.findViewById(R.id.md_cart_plus).performClick();
        // After plus, 2 × 21.99 = 43.98.
        assertEquals("43.98", ((TextView) cart.findViewById(R.id.md_cart_total)).getText().toString());

        cart.findViewById(R.id.md_cart_checkout).performClick();
        Activity pay = next(cart);
        BraintreeFragment.approveNextPayment();
        ShopHandler.paymentsApproved = true;
        payByCard(pay);
        Activity confirm = next(pay);
        assertEquals(PBSelfInkStampOrderConfirmActivity.class, confirm.getClass());
        Map<String, Object> line = onlyLine(StartLauncher.store().orders);
        assertEquals("stamp_square", line.get("sku"));
        assertEquals(2, line.get("quantity"));
        // The order number on the confirmation is the key of the only stored order.
        assertEquals(((TextView) confirm.findViewById(R.id.md_confirm_order)).getText().toString(),
                StartLauncher.store().orders.keySet().iterator().next());
    }

    /**
     * The photo blanket from the deals page: its designs are listed under the product's name; the
     * one picked goes on to the address and into the cart, priced by the backend; once paid it is
     * stored, and leaving the deals opens its confirmation.
     */
    @Test
    public void templateProductGoesThroughAddressAndCartToItsOrder() throws Exception {
        Activity home = homeSignedIn("blanket@example.com");
        home.findViewById(R.id.menu_mydeals_layout).performClick();
        Activity deals = next(home);
        waitFor(() -> find(deals.getWindow().getDecorView(), "Photo blanket  39.99") != null);
        tap(deals, "Photo blanket  39.99");
        Activity designs = next(deals);
        waitFor(() -> find(designs.getWindow().getDecorView(), "Full photo") != null);
        assertEquals("Photo blanket", designs.getTitle().toString());
        assertEquals("[Full photo, Photo with a caption]", texts(designs).toString());
        tap(designs, "Full photo");
        Activity entry = next(designs);
        fill(entry, "Cy", "Dee", "100 Main Street", "", "Springfield", "IL", "62701", "2175550100");
        entry.findViewById(R.id.shipping_address_save).performClick();
        Activity cart = next(entry);
        waitFor(() -> cart.findViewById(R.id.lblCommonSizeTitle) != null);
        assertEquals("Photo blanket", ((TextView) cart.findViewById(R.id.lblCommonSizeTitle)).getText().toString());
        assertEquals("$39.99", ((TextView) cart.findViewById(R.id.lblGrandtotal)).getText().toString());

        cart.findViewById(R.id.btnContinue).performClick();
        Activity pay = next(cart);
        BraintreeFragment.approveNextPayment();
        ShopHandler.paymentsApproved = true;
        payByCard(pay);
        Activity more = next(pay);
        waitFor(() -> find(more.getWindow().getDecorView(), "No thanks") != null);
        tap(more, "No thanks");
        // Leaving the further offers with No thanks opens the general order confirmation.
        assertEquals(OrderConfirmActivity.class, next(more).getClass());
        Map<String, Object> line = onlyLine(StartLauncher.store().orders);
        assertEquals("gb-photo", line.get("template_id"));
        assertEquals(39.99, line.get("price"));
    }

    /**
     * From the start: signs in on the sign-in screen as a user who ordered before (the backend
     * holds the account and its last order), then opens the app again at its home screen.
     */
    public static Activity homeSignedIn(String email) throws Exception {
        // Cleared first so the single order a test later expects is its own.
        StartLauncher.store().orders.clear();
        Store.Account account = new Store.Account();
        account.email = email;
        account.passwordHash = Store.hash("secret12");
        account.firstName = "Ann";
        account.lastName = "Lee";
        // The client id comes from the email's hash, so the same email always gets the same id;
        // the invite code is "INV" followed by that id.
        account.clientId = "C-" + email.hashCode();
        account.inviteCode = "INV" + account.clientId;
        // A last order number makes the account a returning user.
        account.lastOrderNo = "FP900";
        StartLauncher.store().accounts.put(email, account);
        // The app is started once before signing in and again afterwards; only the second start's
        // activity, by then signed in, is returned.
        StartLauncher.start();
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        // Page 1 is the one whose email, password and sign-in views are filled next.
        signin.selectPage(1);
        ((EditText) signin.findViewById(R.id.edtEmail_login)).setText(email);
        ((EditText) signin.findViewById(R.id.edtPassword_login)).setText("secret12");
        signin.findViewById(R.id.btnSignIn).performClick();
        // The sign-in screen finishing marks a completed sign-in.
        waitFor(signin::isFinishing);
        return StartLauncher.start();
    }

    /** Pays on the payment screen by card (the answer comes back while the caller waits). */
    static void payByCard(Activity pay) throws Exception {
        ((TextView) pay.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        ((SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).setSpinnerDate("12/30");
        ((TextView) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        // The answer comes back asynchronously, so callers follow this with waitFor or next().
        pay.findViewById(R.id.btnCreditCardPay).performClick();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or no message view in it, the result is the empty string.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The one order's only line, as the backend stored it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyLine(Map<String, Map<String, Object>> orders) {
        assertEquals(1, orders.size());
        // The stored order keeps its lines under summary then lines. The casts are unchecked, so a
        // different shape fails here with a ClassCastException.
        List<Object> lines = (List<Object>) ((Map<String, Object>) orders.values().iterator().next().get("summary")).get("lines");
        assertEquals(1, lines.size());
        return (Map<String, Object>) lines.get(0);
    }

    /** The screen the activity started, created as the system does once the looper has run. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        // A one-element array lets the lambda hand the intent back.
        Intent[] intent = {null};
        // getNextStartedActivity takes the intent off the shadow's queue, so each started screen
        // is returned only once. An activity must be started within waitFor's tries.
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent[0].getComponent().getClassName()), intent[0]).setup();
        controllers.put(controller.get(), controller);
        // Idling runs the work the new screen posted while starting, before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Lets the main looper run while the backend answers on the network threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds: each sleeps 25 ms of real time so the network threads can answer,
        // then advances the looper 100 ms. That is about 5 s of real time and 20 s of looper time,
        // after which it returns without failing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static void tap(Activity activity, String text) {
        // find must locate a view showing exactly this text, or the click throws.
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /** Types the values into the screen's text fields, in their order. */
    static void fill(Activity activity, String... values) {
        int field = 0;
        // Text fields are filled in the order getTouchables returns them; fields past the last
        // value are left as they are.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof EditText && field < values.length) {
                ((EditText) view).setText(values[field++]);
            }
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starting at the content view leaves the window title out of the list.
        collectTexts(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Buttons and edit texts count as TextViews here, and a TextView's own children are not
        // searched.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Depth-first in child order, which gives the order of the asserted lists.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
