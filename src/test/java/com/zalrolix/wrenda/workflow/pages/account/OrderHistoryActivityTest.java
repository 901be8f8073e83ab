/*
 * Tests the signed-in user's order screens by reusing the helpers from the my-projects tests.
 * placeOrder adds an order to the backend for an e-mail address, signIn signs that account in, and
 * openMyOrders and openPurchasedBook open the screens and hand back what they opened through
 * one-element arrays. Orders from all tests collect in the backend for the whole class, and each
 * test signs out afterwards so the next one starts signed out.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.next;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.tap;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.waitFor;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.waitForNext;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivityTest.openMyOrders;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivityTest.openPurchasedBook;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivityTest.placeOrder;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The signed-in user's orders: My orders, an order's summary and its invoice. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** The signed-in account is kept for the whole process; later tests start signed out. */
    @After
    public void signOut() {
        AccountManager.logoutByUser();
    }

    /**
     * Returns an empty one-element array that openPurchasedBook fills with the order it placed.
     * The cast is unchecked because Java cannot create an array of a generic type.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] oneOrder() {
        return new Map[1];
    }

    @Test
    public void myOrdersListsTheSignedInUsersOrdersNewestFirst() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        // The first order's id is kept so the test can find its row lower in the list.
        Object first = placeOrder("history@example.com", book).get("orderID");
        // An order the shop's checkout keeps (FP) lists its items; another account's order stays out.
        Map<String, Object> printed = placeOrder("history@example.com", book);
        // Setting order_type on the returned order map before the list opens is what makes this
        // order list as an FP order.
        printed.put("order_type", "FP");
        placeOrder("other@example.com", book);
        signIn("history@example.com");

        // The array receives the activity the helper opened; this test only needs the list.
        ExpandableListView orders = openMyOrders(new Activity[1]);

        assertEquals(2, orders.getExpandableListAdapter().getGroupCount());
        // The rows alternate between an order header and its item: the newest order is row 0 and
        // its item is row 1, then the first order is row 2 and its item is row 3.
        assertEquals(printed.get("orderID"), text(orders, 0, R.id.order_id));
        assertEquals("Photo  book 5x7 soft cover", text(orders, 1, R.id.purchased_info_gene));
        assertEquals(first, text(orders, 2, R.id.order_id));
        // The non-FP order's item row shows the book's own name rather than a product title.
        assertEquals(book.getPhotoBookName(), text(orders, 3, R.id.purchased_info_gene));
    }

    /** The text of the view in the list's row. */
    private static String text(ExpandableListView list, int row, int id) {
        // getChildAt counts the laid-out child views, so group headers and item rows share one
        // index.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void anOrdersSummaryShowsItsItemsAndTotals() throws Exception {
        Activity detail = openPurchasedBook("summary@example.com", oneOrder(), new PhotoBook[1]);

        // The tap finds the shown view labeled "Order details" under the window's root.
        tap(detail.getWindow().getDecorView(), "Order details");
        Activity summary = next(detail);
        // The summary shows its empty rows at once (onResume) and the order's rows once the shop answers.
        LinearLayout details = summary.findViewById(R.id.cart_items_datail);
        // The wait ends only when the first container has rows, which means the shop's answer has
        // filled it.
        waitFor(() -> details.getChildCount() > 0 && ((LinearLayout) details.getChildAt(0)).getChildCount() > 0);

        LinearLayout items = (LinearLayout) details.getChildAt(0);
        LinearLayout line = (LinearLayout) items.getChildAt(0);
        assertEquals("1", ((TextView) line.findViewById(R.id.lbCommonCount)).getText().toString());
        assertEquals("Photo book 5x7 soft cover", ((TextView) line.findViewById(R.id.lblCommonSizeTitle)).getText().toString());
        assertEquals("$9.99", ((TextView) summary.findViewById(R.id.lblSubtotal)).getText().toString());
        assertEquals("$5.99", ((TextView) summary.findViewById(R.id.lblShipping)).getText().toString());
        // The grand total is the subtotal plus shipping: 9.99 + 5.99 = 15.98.
        assertEquals("$15.98", ((TextView) summary.findViewById(R.id.lblGrandtotal)).getText().toString());
    }

    @Test
    public void theInvoiceIsEmailedAsThePdfTheShopMade() throws Exception {
        Map<String, Object>[] order = oneOrder();
        Activity detail = openPurchasedBook("invoice@example.com", order, new PhotoBook[1]);
        // The storage, media and camera permissions are granted before the tap, so the app's
        // permission checks pass on the way to the invoice.
        shadowOf(detail.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA");

        tap(detail.getWindow().getDecorView(), "Email invoice");
        // The wait runs until the detail screen has started something, here the send intent.
        waitForNext(detail);

        Intent email = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Invoice - " + order[0].get("orderID"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attached stream's path is read as a local file.
        File pdf = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // ISO-8859-1 maps every byte to one char, so the binary PDF reads without decoding errors
        // and can be searched as text.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // The leading parenthesis matches the way PDF string literals are written.
        assertTrue(text.contains("(Invoice for order " + order[0].get("orderID")));
        // The invoice total matches the 15.98 grand total on the summary screen.
        assertTrue(text.contains("(Total: 15.98 USD)"));
    }
}
