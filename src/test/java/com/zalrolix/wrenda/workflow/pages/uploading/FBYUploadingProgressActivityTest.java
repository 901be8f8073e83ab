/*
 * Robolectric tests that drive checkout and photo picking against the local backend and check that
 * each photo's bytes reach the backend store under the photo's guid. runUntil and the background
 * test poll the same way: they sleep 100 ms, then run the main looper's queued work. This gives
 * upload threads real time while their main-thread callbacks still run.
 * ContentHandler.refuseUploads is a static backend switch, and the first test clears it in a
 * finally block so that later tests get their uploads accepted.
 */
package com.zalrolix.wrenda.workflow.pages.uploading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartTest;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.ContentHandler;

/**
 * The upload screen shows the book's photos still uploading when the basket checks out: it sends
 * them, offers Retry for a photo the server turned away twice, and moves on to the cart once all
 * are sent. Phone photos picked into a book upload in the background before that.
 */
@RunWith(RobolectricTestRunner.class)
public class FBYUploadingProgressActivityTest {

    /**
     * One backend serves every test in the class.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** Lets the upload and refresh timers run until the screen leaves, done holds or time is up. */
    private static Intent runUntil(Activity screen, int seconds, BooleanSupplier done) throws Exception {
        Intent next = null;
        // Each round lasts 100 ms, so a limit of 15 seconds allows at most 150 rounds. The loop
        // stops at the first started activity or when done holds. It returns null when no activity
        // was started, including when done ended the wait.
        for (int wait = 0; wait < seconds * 10 && next == null && !done.getAsBoolean(); wait++) {
            Thread.sleep(100);
            // Idling runs the timer and refresh callbacks posted to the main looper; without it
            // the list would not change between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    /** The Retry buttons the upload list shows. */
    private static List<Button> retryButtons(ListView list) {
        List<Button> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // getChildCount covers only rows currently attached to the ListView, so rows that are
            // not laid out are never counted.
            Button retry = list.getChildAt(i).findViewById(R.id.btn_retry_delete);
            if (retry.isShown()) {
                shown.add(retry);
            }
        }
        return shown;
    }

    /** The photos have reached the backend as they are on the device. */
    private static void assertSent(PhotoBook book) throws Exception {
        for (CartItem item : book.copyPhotoItems()) {
            // The device file is found from the item's URI path and compared byte for byte with
            // what the store keeps under the guid; a photo that never arrived gives null and
            // fails.
            assertArrayEquals(Files.readAllBytes(new File(Uri.parse(item.getUri()).getPath()).toPath()),
                    StartLauncher.store().photoData.get(item.guid));
        }
    }

    /**
     * From the start, a book whose photos the server turns away: the basket's Checkout opens the
     * upload screen, where each photo, tried twice, waits with Retry. The server takes photos
     * again; Retry on each sends it and the screen moves on to the cart.
     */
    @Test
    public void photosTurnedAwayAreSentOnRetryAndTheScreenMovesOnToTheCart() throws Exception {
        // The switch is set before the basket is built, so every upload attempt on the upload
        // screen is refused.
        ContentHandler.refuseUploads = true;
        try {
            Activity basket = ShoppingCartTest.saveAddress(ShoppingCartTest.toAddressForm("United States"), ShoppingCartTest.US_ADDRESS);
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            basket.findViewById(R.id.btn_checkout).performClick();
            // Idling lets the dialog opened by Checkout appear. Its negative button is what leads
            // this flow on to the upload screen.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Activity screen = ShoppingCartTest.nextScreen(basket);
            assertEquals(FBYUploadingProgressActivity.class, screen.getClass());
            ListView list = screen.findViewById(R.id.listView_upload);
            int photos = book.copyPhotoItems().size();
            // This waits up to 15 s for one shown Retry per photo. The wait's result is not
            // checked; the count is asserted after the switch is cleared.
            runUntil(screen, 15, () -> retryButtons(list).size() == photos);

            // The switch is cleared before any Retry is pressed, so the retried uploads are
            // accepted.
            ContentHandler.refuseUploads = false;
            List<Button> retries = retryButtons(list);
            assertEquals(photos, retries.size());
            for (Button retry : retries) {
                assertEquals(screen.getString(R.string.strRetry), retry.getText().toString());
                retry.performClick();
            }
            // done never holds, so this waits until the screen starts an activity or the 15 s run
            // out. In the second case next is null and the next line fails.
            Intent next = runUntil(screen, 15, () -> false);

            assertEquals(ShoppingCartActivity.class.getName(), next.getComponent().getClassName());
            assertSent(book);
            for (CartItem item : book.copyPhotoItems()) {
                Map<String, Object> kept = StartLauncher.store().photos.get(item.guid);
                // Each photo's record in the store must carry the book's id as cartID.
                assertEquals(book.getBookId(), kept.get("cartID"));
            }
        } finally {
            // Runs even when an assertion fails, so refused uploads, the signed-in user and the
            // cart do not carry over into other tests.
            ContentHandler.refuseUploads = false;
            new ShoppingCartTest().signOutAndEmptyTheCart();
        }
    }

    /** Phone photos picked into a new book upload in the background, the upload screen not opened. */
    @Test
    public void pickedPhotosUploadInTheBackground() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(2);
        // This holds once every photo's guid has data in the store; a book with no photos would
        // hold at once.
        BooleanSupplier sent = () -> book.copyPhotoItems().stream().allMatch(item -> StartLauncher.store().photoData.containsKey(item.guid));
        // This loop uses the same 150 rounds of 100 ms as runUntil but does not look for a started
        // activity, since no screen is expected to open.
        for (int wait = 0; wait < 150 && !sent.getAsBoolean(); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSent(book);
    }
}
