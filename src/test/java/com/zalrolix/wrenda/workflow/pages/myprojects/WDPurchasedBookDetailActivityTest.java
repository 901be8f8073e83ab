/*
 * Robolectric tests that reach the purchased book detail screen and drive its reorder, rename,
 * gift message and self-service changes, against a backend started once for the class. The helpers
 * chain together: placeOrder writes an order for a picked book into the store, signIn registers a
 * matching account and logs in through the drawer, openMyOrders opens the order list, and
 * openPurchasedBook combines them to land on the detail screen. Each test checks both what the
 * screens show and what the store's maps hold afterwards. The helpers are public and static so
 * other test classes can reuse them, and the @After sign-out keeps one test's account from
 * carrying into the next.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.find;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.next;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.tap;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.waitFor;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.Json;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class WDPurchasedBookDetailActivityTest {
    /**
     * The store behind StartLauncher.store() lives for the whole class, so orders and accounts
     * pile up across tests; each test therefore uses its own email.
     */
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

    /** An order the shop holds for the account: the books of its cart as the app uploads them. */
    public static Map<String, Object> placeOrder(String email, PhotoBook book) throws Exception {
        // The book is serialized as the app uploads it, and a print entry for the 5x7 soft cover
        // product with quantity 1 is added; the reorder test expects the detail to read "Photo
        // book 5x7 soft cover".
        JSONObject json = book.toJSON(true).put("print", new JSONObject().put("pb_5x7soft_g", 1));
        Map<String, Object> order = new LinkedHashMap<>();
        // A LinkedHashMap keeps the fields in insertion order, and nextId("PB") gives each order
        // its own id.
        order.put("orderID", StartLauncher.store().nextId("PB"));
        order.put("email", email);
        order.put("status", "placed");
        order.put("date_ordered", LocalDate.now().toString());
        // The JSON is turned back into text and parsed with Json.parseObject, so the store holds
        // its own map types rather than org.json objects; the book is keyed by its id.
        order.put("photobooks", Json.obj(book.getBookId(), Json.parseObject(json.toString())));
        // The order becomes visible only once it is in the store's orders, so this must happen
        // before the app asks for My orders.
        StartLauncher.store().orders.put((String) order.get("orderID"), order);
        return order;
    }

    /** Signs in with the account the shop holds, from the drawer's Log in row, typing the password. */
    public static void signIn(String email) throws Exception {
        // The account is written straight into the store, with the hash of the same password that
        // is typed below; deriving the client id and invite code from the email's hashCode keeps
        // them distinct per email.
        Store.Account account = new Store.Account();
        account.email = email;
        account.passwordHash = Store.hash("secret12");
        account.clientId = "C" + email.hashCode();
        account.inviteCode = "I" + email.hashCode();
        // These names come back as the gift message's sender ("Ann Lee").
        account.firstName = "Ann";
        account.lastName = "Lee";
        StartLauncher.store().accounts.put(email, account);
        Activity home = StartLauncher.start();
        home.findViewById(R.id.menu_login_layout).performClick();
        // next(home) is the screen that the Log in row's click started.
        Activity signin = next(home);
        ((EditText) signin.findViewById(R.id.edtEmail_login)).setText(email);
        ((EditText) signin.findViewById(R.id.edtPassword_login)).setText("secret12");
        signin.findViewById(R.id.btnSignIn).performClick();
        // The sign-in screen finishes only after the backend accepts the password, so nothing
        // below may run before this wait ends.
        waitFor(signin::isFinishing);
    }

    /** From the start, signed in: My orders in the drawer lists the account's orders, newest first. */
    public static ExpandableListView openMyOrders(Activity[] screen) throws Exception {
        Activity home = StartLauncher.start();
        home.findViewById(R.id.menu_myorders_layout).performClick();
        // The orders screen goes back through screen[0], so callers can take the next screen from
        // it.
        screen[0] = next(home);
        ExpandableListView list = screen[0].findViewById(R.id.purchased_list);
        // The tests click child 1, so the wait lasts until the list has more than one child view.
        waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    /**
     * From the start: a book of picked photos that the signed-in user ordered (with the gift
     * message, if one is given), opened from My orders.
     */
    public static WDPurchasedBookDetailActivity openPurchasedBook(String email, Map<String, Object>[] order, PhotoBook[] book,
                                                                  String... giftMessage) throws Exception {
        // Three photos are picked for the book.
        book[0] = DesignPhotoBookTest.startAndPickBook(3);
        order[0] = placeOrder(email, book[0]);
        // The varargs make the message optional: with none the order has no giftMessage key, and
        // with several the last one wins.
        for (String message : giftMessage) {
            order[0].put("giftMessage", message);
        }
        signIn(email);
        Activity[] orders = new Activity[1];
        ExpandableListView list = openMyOrders(orders);
        // Clicking flat position 1 opens the first book in the list.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        WDPurchasedBookDetailActivity detail = next(orders[0]);
        // The self-service menu of the book comes with the order from the shop.
        waitFor(() -> find(detail.getWindow().getDecorView(), "Make changes to my book") != null);
        return detail;
    }

    /**
     * Java cannot create a generic array, so a raw Map[1] is made and the unchecked warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] oneOrder() {
        return new Map[1];
    }

    /**
     * Returns "" when there is no dialog or no message view, so wait conditions can call
     * startsWith or equals without null checks.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void theDetailShowsTheOrderedBookAndReorderOpensACopyInTheDesigner() throws Exception {
        Map<String, Object>[] order = oneOrder();
        PhotoBook[] book = new PhotoBook[1];
        WDPurchasedBookDetailActivity detail = openPurchasedBook("reorder@example.com", order, book);
        assertEquals(book[0].getPhotoBookName(), ((TextView) detail.findViewById(R.id.bookinfo_name)).getText().toString());
        assertEquals("Photo book 5x7 soft cover  \u2014  20 pages", ((TextView) detail.findViewById(R.id.bookinfo_pages)).getText().toString());

        tap(detail.getWindow().getDecorView(), "Reorder this photo book");
        // Waiting for both the dialog and its tv_ok view avoids clicking an earlier dialog that is
        // still the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        waitForNext(detail);

        Intent design = shadowOf(detail).getNextStartedActivity();
        assertEquals(WDDesignPhotoBookActivity.class.getName(), design.getComponent().getClassName());
        PhotoBook copy = PhotoBookManager.getInstance().getCurrentBook();
        // The server records, in the copy's reorder entry, which book it was copied from; the copy
        // keeps the original's page count.
        assertEquals(book[0].getBookId(), StartLauncher.store().books.get(copy.getReorderBookId()).get("reorder_of"));
        assertEquals(book[0].getInnerPageCount(), copy.getInnerPageCount());
    }

    /** The detail's Rename: the name typed renames the book on the server, and the detail hands it back to the list. */
    @Test
    public void aPurchasedBookIsRenamedOnTheServer() throws Exception {
        PhotoBook[] book = new PhotoBook[1];
        WDPurchasedBookDetailActivity detail = openPurchasedBook("rename@example.com", oneOrder(), book);
        shadowOf(detail).clickMenuItem(R.string.TXT_RENAME);
        // Peeking leaves the intent in the queue; the same intent is needed below to hand the
        // result back.
        Intent renameIntent = shadowOf(detail).peekNextStartedActivity();
        Activity rename = next(detail);
        ((EditText) rename.findViewById(R.id.rename_edit)).setText("Gift for Ann");
        rename.findViewById(R.id.rename_done).performClick();
        waitFor(rename::isFinishing);
        // The rename screen is built separately, so its result does not reach the detail by
        // itself; receiveResult passes on its result code and intent.
        shadowOf(detail).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Gift for Ann", StartLauncher.store().books.get(book[0].getBookId()).get("name"));
        // Tapping Up finishes the detail with the new name as its result.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals("Gift for Ann", shadowOf(detail).getResultIntent().getStringExtra("newBookName"));
    }

    @Test
    public void aGiftMessageIsSavedOnlyWithoutWordsTheShopRefusesAndWithItsRecipient() throws Exception {
        Map<String, Object>[] order = oneOrder();
        WDPurchasedBookDetailActivity detail = openPurchasedBook("gift@example.com", order, new PhotoBook[1]);
        tap(detail.getWindow().getDecorView(), "Update gift message");
        Activity gift = next(detail);
        // The sender is filled in from the signed-in account's first and last name.
        assertEquals("Ann Lee", ((TextView) gift.findViewById(R.id.sender_input)).getText().toString());
        EditText message = gift.findViewById(R.id.message_input);

        // A word the shop does not print is marked where it stands.
        message.setText("What the heck");
        gift.findViewById(R.id.bnt_save).performClick();
        waitFor(() -> dialogMessage().startsWith("Your message holds words"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In "What the heck" the refused word "heck" runs from index 9 up to, but not including,
        // 13.
        ForegroundColorSpan[] marked = message.getText().getSpans(0, message.length(), ForegroundColorSpan.class);
        assertEquals(9, message.getText().getSpanStart(marked[0]));
        assertEquals(13, message.getText().getSpanEnd(marked[0]));

        // This message has no refused word, but the recipient name is still empty, so the save is
        // refused and the order stays unchanged.
        message.setText("Happy birthday!");
        gift.findViewById(R.id.bnt_save).performClick();
        waitFor(() -> dialogMessage().startsWith("Please enter"));
        assertEquals("Please enter who the gift is for, your message and who it is from.", dialogMessage());
        assertFalse(order[0].containsKey("giftMessage"));

        ((EditText) gift.findViewById(R.id.name_input)).setText("Tom");
        gift.findViewById(R.id.bnt_save).performClick();
        waitFor(() -> order[0].containsKey("giftMessage"));
        assertEquals("Happy birthday!", order[0].get("giftMessage"));
        assertEquals("The gift message of order " + order[0].get("orderID") + " is saved.", dialogMessage());
    }

    @Test
    public void theGiftMessageShowsAsTheCardTheShopMade() throws Exception {
        Activity detail = openPurchasedBook("card@example.com", oneOrder(), new PhotoBook[1], "For Tom");

        tap(detail.getWindow().getDecorView(), "View gift message");
        waitForNext(detail);
        ViewGiftMessageActivity card = next(detail);
        ImageView image = card.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);

        assertNotNull(image.getDrawable());
        // The image is the card the shop made, and the test expects it to be 600 pixels wide.
        assertEquals(600, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void selfServiceChangesOpenTheOrderedBookInTheDesigner() throws Exception {
        Map<String, Object>[] order = oneOrder();
        PhotoBook[] book = new PhotoBook[1];
        WDPurchasedBookDetailActivity detail = openPurchasedBook("change@example.com", order, book);
        tap(detail.getWindow().getDecorView(), "Make changes to my book");
        Activity options = next(detail);
        assertEquals("What would you like to change?", ((TextView) options.findViewById(R.id.contactUsQuestionTitle)).getText().toString());

        tap(options.getWindow().getDecorView(), "Change photos, pages or captions");
        waitFor(() -> dialogMessage().equals("Changing your book may delay your order. Do you want to go on?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForNext(options);

        Intent design = shadowOf(options).getNextStartedActivity();
        assertEquals(WDDesignPhotoBookActivity.class.getName(), design.getComponent().getClassName());
        PhotoBook edited = PhotoBookManager.getInstance().getCurrentBook();
        // Unlike a reorder, the designer edits the ordered book itself (same id), marked with the
        // edit_design self-service menu.
        assertEquals(book[0].getBookId(), edited.getBookId());
        assertEquals("edit_design", edited.getSelfServiceMenuId());
    }

    @Test
    public void contactUsEditBookListsThePurchasedBookAndOpensItForChanges() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        placeOrder("contact@example.com", book);
        signIn("contact@example.com");
        Activity home = StartLauncher.start();
        home.findViewById(R.id.menu_contactus_layout).performClick();
        // The contact options arrive from the backend, so the test waits until the row is shown.
        waitFor(() -> find(home.getWindow().getDecorView(), "Change my order") != null);
        tap(home.getWindow().getDecorView(), "Change my order");
        Activity questions = next(home);
        tap(questions.getWindow().getDecorView(), "Edit my book");
        WDMyProjectsPurchasedActivity purchased = next(questions);
        ExpandableListView list = purchased.findViewById(R.id.purchased_list);
        waitFor(() -> list.getChildCount() > 1);
        assertEquals(book.getPhotoBookName(), ((TextView) list.getChildAt(1).findViewById(R.id.purchased_info_gene)).getText().toString());

        // From this list the click leads straight to the delay warning, with no options screen in
        // between.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        waitFor(() -> dialogMessage().equals("Changing your book may delay your order. Do you want to go on?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForNext(purchased);

        Intent design = shadowOf(purchased).getNextStartedActivity();
        assertEquals(WDDesignPhotoBookActivity.class.getName(), design.getComponent().getClassName());
        assertEquals(book.getBookId(), PhotoBookManager.getInstance().getCurrentBook().getBookId());
    }
}
