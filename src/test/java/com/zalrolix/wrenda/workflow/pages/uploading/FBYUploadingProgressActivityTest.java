package com.zalrolix.wrenda.workflow.pages.uploading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendafr.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * After an order the cart's book photos are queued afresh and the progress screen starts their
 * upload: with the backend up they all reach it and the screen moves on to the cart; with the
 * backend unreachable each photo is tried twice and then waits for the user's Retry.
 */
@RunWith(RobolectricTestRunner.class)
public class FBYUploadingProgressActivityTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * A book of two photos (image files on the device) in the cart, queued as an order leaves it.
     */
    private static PhotoBook orderedBook(String bookId) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoBook book = new PhotoBook();
        book.loadFromJson(new JSONObject().put("photobookID", bookId)
                .put("PAGES", new JSONArray().put(new JSONObject().put("page_type", "Page"))));
        PhotoBookManager.getInstance().cacheBook(book);
        for (int i = 0; i < 2; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), bookId + "-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Photo photo = new Photo();
            photo.id = file.getName();
            photo.path = Uri.fromFile(file).toString();
            photo.from = PhotoSource.Local;
            book.addPhotoItem((WDPhoto) null, photo);
        }
        PBCart.getInstance().setBookPrint(bookId, PhotoBook.PrintType.SmallSoft, 1);
        // as BasePaymentActivity.startUploadProgress does before it opens the progress screen
        book.saveCartItems(false);
        UploadController.sharedController().clearUploads();
        return book;
    }

    /** Lets the upload and refresh timers run until the screen leaves, done holds or time is up. */
    private static Intent runUntil(Activity screen, int seconds, BooleanSupplier done) throws Exception {
        Intent next = null;
        for (int wait = 0; wait < seconds * 10 && next == null && !done.getAsBoolean(); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void orderedPhotosReachTheBackendAndTheScreenMovesOnToTheCart() throws Exception {
        PhotoBook book = orderedBook("book-sent");
        try {
            Activity screen = Robolectric.buildActivity(FBYUploadingProgressActivity.class).setup().get();
            Intent next = runUntil(screen, 15, () -> false);

            assertEquals(ShoppingCartActivity.class.getName(), next.getComponent().getClassName());
            for (CartItem item : book.copyPhotoItems()) {
                Map<String, Object> kept = backend.store().photos.get(item.guid);
                assertEquals("book-sent", kept.get("cartID"));
                assertArrayEquals(Files.readAllBytes(new File(Uri.parse(item.getUri()).getPath()).toPath()),
                        backend.store().photoData.get(item.guid));
            }
        } finally {
            PBCart.getInstance().removeBookItem("book-sent");
        }
    }

    /** Phone photos picked into a new book upload in the background, the upload screen not opened. */
    @Test
    public void pickedPhotosUploadInTheBackground() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(2);
        BooleanSupplier sent = () -> book.copyPhotoItems().stream().allMatch(item -> backend.store().photoData.containsKey(item.guid));
        for (int wait = 0; wait < 150 && !sent.getAsBoolean(); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (CartItem item : book.copyPhotoItems()) {
            assertArrayEquals(Files.readAllBytes(new File(Uri.parse(item.getUri()).getPath()).toPath()),
                    backend.store().photoData.get(item.guid));
        }
    }

    @Test
    public void unreachableBackendLeavesEachPhotoForRetry() throws Exception {
        PhotoBook book = orderedBook("book-unsent");
        backend.stop();
        try {
            Activity screen = Robolectric.buildActivity(FBYUploadingProgressActivity.class).setup().get();
            Intent next = runUntil(screen, 15, () -> book.copyPhotoItems().stream().allMatch(item -> item.retryCount == 2));

            assertNull(next);
            for (CartItem item : book.copyPhotoItems()) {
                assertEquals(2, item.retryCount);
            }
            ListView list = screen.findViewById(R.id.listView_upload);
            View row = list.getAdapter().getView(0, null, list);
            Button retry = row.findViewById(R.id.btn_retry_delete);
            assertEquals(View.VISIBLE, retry.getVisibility());
            assertEquals(screen.getString(R.string.strRetry), retry.getText().toString());
        } finally {
            PBCart.getInstance().removeBookItem("book-unsent");
            startBackend();
        }
    }
}
