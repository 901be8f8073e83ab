package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alnoro.freeprints.CartOrderManager;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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
        CountryManager.sharedManager().setCountry("US", "en");
        PhotoBook book = new PhotoBook();
        book.loadFromJson(new JSONObject().put("photobookID", "cart-book")
                .put("PAGES", new JSONArray().put(new JSONObject().put("page_type", "Page"))));
        PhotoBookManager.getInstance().cacheBook(book);
        PBCart.getInstance().setBookPrint("cart-book", PhotoBook.PrintType.SmallSoft, 1);
        CartOrderManager.getInstance().setShippingAddress(ShippingAddress.obtain("ann@example.com", new JSONObject()
                .put("firstName", "Ann").put("lastName", "Lee").put("address1", "1 Main St").put("city", "Austin")
                .put("state", "TX").put("zipCode", "73301").put("country", "US")));
        try {
            ShoppingCartActivity activity = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
            idle();
            assertEquals("$9.99", text(activity, R.id.lblSubtotal));
            assertEquals("$15.98", text(activity, R.id.lblGrandtotal));

            activity.findViewById(R.id.text_promo_code).performClick();
            idle();
            View dialog = activity.getSupportFragmentManager().findFragmentByTag("PromoCodeDialog").getView();
            ((TextView) dialog.findViewById(R.id.text_promo_code)).setText("WELCOME20");
            dialog.findViewById(R.id.btnEnterPromoCode).performClick();
            idle();
            assertEquals("-$2.00", text(activity, R.id.lblDiscounttotal));
            assertEquals("$13.98", text(activity, R.id.lblGrandtotal));
        } finally {
            PBCart.getInstance().getPromoCodeObject().setCode("");
            PBCart.getInstance().removeBookItem("cart-book");
        }
    }

    private static String text(ShoppingCartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the price requests reach the backend stand-in and their answers come back. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
