package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.CartOrderManager;
import com.braintreepayments.api.BraintreeFragment;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.SpinnerDatePicker;
import com.zalrolix.wrendafr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import backend.ShopHandler;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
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
     * A book in the cart is priced by the backend from its price table (9.99 and 5.99 standard
     * shipping), and the promo code WELCOME20 entered in the promo dialog takes 20% off the book.
     */
    @Test
    public void cartShowsBackendPriceAndPromoLowersIt() throws Exception {
        putBookInCart("cart-book");
        try {
            ShoppingCartActivity activity = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
            idle();
            assertEquals("$9.99", text(activity.findViewById(R.id.lblSubtotal)));
            assertEquals("$15.98", text(activity.findViewById(R.id.lblGrandtotal)));
            assertEquals("Standard shipping:", text(activity.findViewById(R.id.lblshippinghandle)));

            activity.findViewById(R.id.text_promo_code).performClick();
            idle();
            View dialog = activity.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog").getView();
            ((TextView) dialog.findViewById(R.id.text_promo_code)).setText("WELCOME20");
            dialog.findViewById(R.id.btnEnterPromoCode).performClick();
            idle();
            assertEquals("$13.98", text(activity.findViewById(R.id.lblGrandtotal)));
        } finally {
            PBCart.getInstance().getPromoCodeObject().setCode("");
            PBCart.getInstance().removeBookItem("cart-book");
        }
    }

    /**
     * A signed-in user pays the cart by card: the payment stand-ins decline it (the app shows the
     * decline and the backend holds no order); once the test approves the payment, the order is
     * placed with the backend and the order confirmation opens.
     */
    @Test
    public void declinedCardPlacesNoOrderApprovedCardPlacesIt() throws Exception {
        putBookInCart("paid-book");
        try {
            payForCart();
        } finally {
            ShopHandler.paymentsApproved = false;
            PBCart.getInstance().removeBookItem("paid-book");
        }
    }

    private static void payForCart() throws Exception {
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
        idle();
        AccountManager.tryCreateAccount("pay@example.com", "secret12", "Ann", "Lee", "", "en", "", null);
        idle();
        cart.findViewById(R.id.btnContinue).performClick();
        idle();
        Intent next = shadowOf(cart).getNextStartedActivity();
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, next).setup().get();
        idle();
        ((TextView) pay.findViewById(R.id.edtCreditCartNumber)).setText("4111111111111111");
        ((SpinnerDatePicker) pay.findViewById(R.id.payment_btnShowDatePicker)).setSpinnerDate("12/30");
        ((TextView) pay.findViewById(R.id.payment_cvv_edt)).setText("123");
        Map<String, Map<String, Object>> orders = StartLauncher.store().orders;

        pay.findViewById(R.id.btnCreditCardPay).performClick();
        idle();
        Dialog declined = ShadowDialog.getLatestDialog();
        assertEquals("Credit card declined", text(declined.findViewById(android.R.id.message)));
        assertTrue(orders.isEmpty());

        declined.dismiss();
        BraintreeFragment.approveNextPayment();
        ShopHandler.paymentsApproved = true;
        pay.findViewById(R.id.btnCreditCardPay).performClick();
        idle();
        assertEquals(1, orders.size());
        Map<String, Object> order = orders.values().iterator().next();
        assertEquals("pay@example.com", order.get("email"));
        assertEquals(15.98, order.get("total"));
        assertEquals(OrderConfirmActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    private static void putBookInCart(String bookId) throws Exception {
        CountryManager.sharedManager().setCountry("US", "en");
        PhotoBook book = new PhotoBook();
        book.loadFromJson(new JSONObject().put("photobookID", bookId)
                .put("PAGES", new JSONArray().put(new JSONObject().put("page_type", "Page"))));
        PhotoBookManager.getInstance().cacheBook(book);
        PBCart.getInstance().setBookPrint(bookId, PhotoBook.PrintType.SmallSoft, 1);
        CartOrderManager.getInstance().setShippingAddress(ShippingAddress.obtain("ann@example.com", new JSONObject()
                .put("firstName", "Ann").put("lastName", "Lee").put("address1", "1 Main St").put("city", "Austin")
                .put("state", "TX").put("zipCode", "73301").put("country", "US")));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Lets the requests reach the backend stand-in and their answers come back. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
