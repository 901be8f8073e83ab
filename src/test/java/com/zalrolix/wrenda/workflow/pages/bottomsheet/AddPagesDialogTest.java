/*
 * Drives the add-pages flow on Robolectric against the backend DesignPhotoBookTest starts, and
 * offers helpers that other test classes reuse. putPhonePhoto puts one camera photo in a media
 * provider and grants the read permissions. tapFirstPhonePhoto steps a picker into an album and
 * taps its first selectable thumbnail. waitFor polls a condition while advancing the main looper.
 * The test adds one page to a three-photo book through the menu sheet, picks the new phone photo
 * and checks where the page lands and that the designer shows it.
 */
package com.zalrolix.wrenda.workflow.pages.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivityTest;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalPhotoSourceTest;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AddPagesDialogTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // Uses DesignPhotoBookTest's start, so this class's server reuses the port that an earlier
        // class gave the app.
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /** The picker's shown flag is static; a picker that was never stopped keeps it set. */
    @After
    public void forgetPicker() {
        SelectPhotoPicker.resetIsShown();
    }

    private static void idle() {
        // Five seconds of simulated main-looper time run posted and delayed tasks without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Lets the main looper run until the condition holds (the picker reads the phone's photos in the background). */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds, each a real 100 ms sleep plus 100 ms of looper time, give background
        // threads about ten seconds to post their results. The loop stops as soon as the condition
        // holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition still does not hold after the last round, unlike
        // ChooseSizeTest's waitFor, which returns silently.
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the book holds a photo item of the phone photo. */
    private static boolean holds(PhotoBook book, String photoId) {
        // Compares each item's photo id as a string; the test passes "4" for the photo that
        // putPhonePhoto(…, 4) added.
        return book.copyPhotoItems().stream().anyMatch(item -> photoId.equals(item.getPhotoId()));
    }

    /** A photo in the phone's camera folder, with the app allowed to read the phone's photos. */
    public static void putPhonePhoto(Activity activity, int id) throws Exception {
        // A provider registered under MediaStore.AUTHORITY answers the picker's queries of
        // external images.
        LocalPhotoSourceTest.ImagesProvider images =
                Robolectric.setupContentProvider(LocalPhotoSourceTest.ImagesProvider.class, MediaStore.AUTHORITY);
        // The photo file goes under the app's external DCIM directory.
        File camera = activity.getExternalFilesDir("DCIM");
        images.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, SelectPhotoActivityTest.cameraPhoto(camera, id, 0));
        // Grants the permissions SelectPhotoFragment declares, so its photo source can be read.
        shadowOf(activity.getApplication()).grantPermissions(SelectPhotoFragment.PERMISSIONS);
    }

    /** In a picker open on the phone's photos: the camera folder, then its first photo. */
    public static void tapFirstPhonePhoto(Activity picker) throws Exception {
        // Matches only a photo grid that is on screen and has children, because a hidden or empty
        // grid offers nothing to tap.
        Predicate<View> shownGrid = view -> view.getId() == com.zalrolix.fplib.R.id.photo_grid && view.isShown()
                && ((ViewGroup) view).getChildCount() > 0;
        waitFor(() -> DesignPhotoBookTest.find(picker.getWindow().getDecorView(), shownGrid) != null);
        // Looked up again because the wait keeps no result; the wait has already proved the lookup
        // is non-null.
        RecyclerView grid = (RecyclerView) DesignPhotoBookTest.find(picker.getWindow().getDecorView(), shownGrid);
        // It opens on the album list, or in the album an earlier pick left open.
        if (grid.findViewById(com.zalrolix.fplib.R.id.albumNameText) != null) {
            // The first album row is opened; the test relies on it holding the added photo.
            grid.getChildAt(0).performClick();
        }
        // A photo can be picked once its thumbnail shows.
        waitFor(() -> grid.getChildCount() > 0 && grid.findViewById(com.zalrolix.fplib.R.id.albumNameText) == null
                && ((BorderImageView) grid.getChildAt(0).findViewById(com.zalrolix.fplib.R.id.image)).isCanSelected());
        // The grid is the same RecyclerView, now bound to the album's photos, so child 0 is the
        // first photo.
        grid.getChildAt(0).performClick();
    }

    @Test
    public void addPageFromTheMenuAddsAPageWithThePickedPhoto() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        idle();
        // The inner page count before the add is the baseline for the assertions below.
        int pages = book.getInnerPageCount();

        // A fourth photo on the phone, not yet in the book.
        putPhonePhoto(designer, 4);

        // Add page in the menu bar, then Next in the sheet (one page, at the end).
        DesignPhotoBookTest.tapMenuItem(designer, WDCommonMenuView.thirdItemIndex);
        // The sheet is found by the tag the designer shows it under; a null here means the menu
        // item opened no sheet.
        AddPagesDialog sheet = (AddPagesDialog) designer.getSupportFragmentManager().findFragmentByTag("AddPagesDialog");
        sheet.getView().findViewById(R.id.TextView_next).performClick();
        idle();

        // The picker opens on the phone's photos; the camera folder, its photo, then Continue,
        // the item the add-pages picker's bar shows.
        Intent opened = shadowOf(designer).getNextStartedActivity();
        // The picker is built from the exact intent the designer started, so it gets the extras
        // the designer set.
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, opened).setup().get();
        idle();
        tapFirstPhonePhoto(picker);
        // The photo joins the book's items when it is tapped, before Continue; waiting for that
        // avoids pressing Continue too early.
        waitFor(() -> holds(book, "4"));
        SelectPhotoActivityTest.tapBarItem(picker, com.zalrolix.fplib.R.string.menu_continue);
        waitFor(() -> book.getInnerPageCount() > pages);

        // One page more, the last inner page (before the back cover's three entries), with the photo.
        assertEquals(pages + 1, book.getInnerPageCount());
        // size() - 4 skips the back cover's last three entries, leaving the last inner page. For
        // example, with 10 entries the index is 6.
        WDPage added = book.getPages().get(book.getPages().size() - 4);
        assertEquals("4", added.getPhotoItems().get(0).getPhotoId());

        // The designer turns to the spread of the page added, which shows on its right.
        idle();
        // The view must draw the very WDPage object that was added, so the match is by identity.
        assertTrue(DesignPhotoBookTest.find(designer.findViewById(R.id.page_right),
                view -> view instanceof WDPageView && ((WDPageView) view).getWDPage() == added) != null);
    }
}
