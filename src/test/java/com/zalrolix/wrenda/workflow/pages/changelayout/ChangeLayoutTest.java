/*
 * Robolectric tests of the layout, shape, cover-layout and cover-title screens. Each test starts
 * from a book that DesignPhotoBookTest.startAndPickBook builds and a designer activity set up on
 * it. Screens started for a result are built from the intent the designer or the arrange screen
 * started. Their result is handed back with receiveResult, so the caller's handling runs as it
 * would on a device. The checks cover both the book model and the views that draw it. One test
 * replaces the platform face detector with the shadow class defined here, so face placement can be
 * checked.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator.FPTabPageIndicator;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesDialogTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivityTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangeLayoutTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // The same shared server start as DesignPhotoBookTest, reusing the port of earlier
        // classes.
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /**
     * The picker's and the layout screen's shown flags are static; a screen that was never stopped
     * keeps its flag set (the layout screen's makes later tests' pages wait for face detection).
     */
    @After
    public void forgetShownScreens() {
        // @After runs even when a test fails before its screen closes, so the flags are always
        // cleared.
        SelectPhotoPicker.resetIsShown();
        WDChangeLayoutActivity.isShowing = false;
    }

    @Test
    public void choosingAnotherLayoutChangesThePageTemplateAndKeepsItsPhoto() throws Exception {
        // The returned book is not kept; this test reads the book back through PhotoBookManager's
        // current book.
        DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A tap on the first page's photo opens the layout screen on that page.
        ViewGroup right = designer.findViewById(R.id.page_right);
        // Child 0 of the right page holder is the WDPageView of the spread's right page, the
        // book's first inner page.
        WDPageView pageView = (WDPageView) right.getChildAt(0);
        WDPage page = pageView.getWDPage();
        String oldTemplate = page.getTemplate().getVersionedId();
        View photo = pageView.getChildAt(0);
        // Coordinates are in page_right's frame: the page view's offset, plus the photo's offset
        // inside it, plus half the photo's size. For example, a page at left 10 and a 100-wide
        // photo at left 20 give x = 80.
        DesignPhotoBookTest.tap(right, pageView.getLeft() + photo.getLeft() + photo.getWidth() / 2f, pageView.getTop() + photo.getTop() + photo.getHeight() / 2f);
        // The layout screen is started for a result, which the designer handles when receiveResult
        // runs below.
        Intent intent = shadowOf(designer).getNextStartedActivityForResult().intent;
        // Index 2 is the first inner page; entries 0 and 1 are the front cover and the inside of
        // the cover.
        assertEquals(2, intent.getIntExtra("page_index", -1));
        WDChangeLayoutActivity activity = Robolectric.buildActivity(WDChangeLayoutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A tap on the first offered layout other than the page's own applies it.
        CustomRecyclerView templates = activity.findViewById(R.id.recycler_view);
        // Scans the offered layouts for the first whose versioned id differs from the page's. If
        // every layout matches, get throws IndexOutOfBoundsException.
        int other = 0;
        while (ChangeLayoutManager.instance().getLayouts().get(other).getVersionedId().equals(oldTemplate)) {
            other++;
        }
        String newTemplate = ChangeLayoutManager.instance().getLayouts().get(other).getVersionedId();
        // A RecyclerView only lays out rows near the visible range, so scrolling first makes the
        // item's view exist, and idle then runs that layout.
        templates.scrollToPosition(other);
        shadowOf(Looper.getMainLooper()).idle();
        View item = templates.getLayoutManager().findViewByPosition(other);
        // The tap goes through the RecyclerView's own touch handling at the item's centre, in the
        // RecyclerView's coordinates.
        DesignPhotoBookTest.tap(templates, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();

        // Read back from the manager's current book at index 2, to see what the model holds after
        // the tap.
        WDPage changed = PhotoBookManager.getInstance().getCurrentBook().getPages().get(2);
        // Guards the test itself, since choosing the same template would prove nothing.
        assertNotEquals(oldTemplate, newTemplate);
        assertEquals(newTemplate, changed.getTemplate().getVersionedId());
        // The page keeps photo "1", the first photo picked, across the template change.
        assertEquals("1", changed.getPhotoItems().get(0).getPhotoId());

        // Back in the designer, the page shows the new layout (other slots than the old one's)
        // with its one photo, and the page editor opens on it as the layout screen asks.
        shadowOf(designer).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Read again after the result, so the check sees the view the designer shows now and not
        // the one held before.
        pageView = (WDPageView) right.getChildAt(0);
        assertEquals(newTemplate, pageView.getWDPage().getTemplate().getVersionedId());
        List<ImageTouchView> photos = new ArrayList<>();
        // Collects only the photo views among the page's children; children of other kinds are
        // skipped.
        for (int i = 0; i < pageView.getChildCount(); i++) {
            if (pageView.getChildAt(i) instanceof ImageTouchView) {
                photos.add((ImageTouchView) pageView.getChildAt(i));
            }
        }
        assertEquals(1, photos.size());
        // Equality with the model's first photo, together with a non-null drawable, shows the slot
        // holds that photo, loaded.
        assertEquals(changed.getPhotos().get(0), photos.get(0).getPhoto());
        assertTrue(photos.get(0).getDrawable() != null);
        assertTrue(designer.isEditPageVisible());
        // The editor's copy is found by identity of the photo object, so a view showing another
        // photo does not match.
        View edited = DesignPhotoBookTest.find(designer.findViewById(R.id.edit_container), view -> view instanceof ImageTouchView
                && changed.getPhotos().get(0) == ((ImageTouchView) view).getPhoto());
        assertTrue(edited.isShown() && ((ImageTouchView) edited).getDrawable() != null);
    }

    /**
     * On the layout screen of a two-photo book, a new phone photo is tapped in its picker. When
     * its face detection ends (the app's broadcast, with the book item's id), the face found (by
     * the stand-in below) is the book item's, and the layout's page shows the face in the slot.
     */
    @Test
    @Config(shadows = OneFaceDetector.class)
    public void aPhotoPickedOnTheLayoutScreenShowsWithItsFaceInTheSlot() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(2);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The phone's photo now is one no earlier test picked, so its faces are not known yet.
        AddPagesDialogTest.putPhonePhoto(designer, 5);
        ViewGroup right = designer.findViewById(R.id.page_right);
        WDPageView pageView = (WDPageView) right.getChildAt(0);
        View photo = pageView.getChildAt(0);
        DesignPhotoBookTest.tap(right, pageView.getLeft() + photo.getLeft() + photo.getWidth() / 2f, pageView.getTop() + photo.getTop() + photo.getHeight() / 2f);
        Intent intent = shadowOf(designer).getNextStartedActivityForResult().intent;
        // The layout screen hosts the picker itself, so tapFirstPhonePhoto below runs on this
        // activity.
        WDChangeLayoutActivity activity = Robolectric.buildActivity(WDChangeLayoutActivity.class, intent).setup().get();
        List<String> detected = new ArrayList<>();
        // Registered before the photo is tapped, so the finish broadcast cannot be missed; each
        // broadcast records the item id it carries.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent finished) {
                detected.add(finished.getStringExtra("item_id"));
            }
        }, new IntentFilter("com.zalrolix.fplib.face_detection_finished"));
        AddPagesDialogTest.tapFirstPhonePhoto(activity);

        // Waits first for the book to hold an item for photo 5, then for a broadcast carrying that
        // item's id. findByItemId is called again on each poll because the item appears only after
        // the pick.
        AddPagesDialogTest.waitFor(() -> book.findByItemId("5") != null && detected.contains(book.findByItemId("5").getItemId()));
        String item = book.findByItemId("5").getItemId();
        assertTrue(book.findByItemId("5").hasFace());
        // The face's middle, 15% down the photo, is drawn inside the slot (a centred crop cuts it off).
        AddPagesDialogTest.waitFor(() -> {
            View view = DesignPhotoBookTest.find(activity.findViewById(R.id.recycler_view), shown -> shown instanceof ImageTouchView
                    && ((ImageTouchView) shown).getPhoto() != null && item.equals(((ImageTouchView) shown).getPhoto().getPhotoId()));
            if (view == null || ((ImageTouchView) view).getDrawable() == null) {
                return false;
            }
            // The face point is x 0 and 15% of the drawable's height, in drawable pixels; the
            // image matrix maps it into view coordinates. For example, a 1000-high drawable gives
            // y 150, and a matrix that scales by 0.5 and shifts by -20 gives 55, inside a 300-high
            // view.
            float[] face = {0, ((ImageTouchView) view).getDrawable().getIntrinsicHeight() * 0.15f};
            ((ImageTouchView) view).getImageMatrix().mapPoints(face);
            // Only y is checked: the face must fall between the view's top and bottom edges.
            return view.isShown() && face[1] >= 0 && face[1] <= view.getHeight();
        });
    }

    /** The platform's face detector is native code the host lacks: here it finds one face, near the photo's top. */
    @Implements(android.media.FaceDetector.class)
    public static class OneFaceDetector {
        /**
         * The bitmap size from the last fft_detect call, which fft_get_face reads, so fft_detect
         * must run first.
         */
        private int width;
        private int height;

        /**
         * Replaces the native detection call; returning 1 reports exactly one face for every
         * bitmap.
         */
        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            return 1;
        }

        /**
         * Fills the platform Face's private fields by reflection, ignoring i because there is only
         * one face. For example, a 400 x 600 bitmap gives a midpoint of (200, 90) and an eye
         * distance of 20.
         */
        @Implementation
        protected void fft_get_face(android.media.FaceDetector.Face face, int i) {
            ReflectionHelpers.setField(face, "mConfidence", 0.9f);
            ReflectionHelpers.setField(face, "mMidPointX", width / 2f);
            ReflectionHelpers.setField(face, "mMidPointY", height * 0.15f);
            ReflectionHelpers.setField(face, "mEyesDist", width / 20f);
        }
    }

    /** The page editor's Shape lists the shapes of the page's photos; the one tapped becomes the page's. */
    @Test
    public void aShapeTappedBecomesThePages() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DesignPhotoBookTest.openEditor(designer);
        DesignPhotoBookTest.tapMenuItem(designer, designer.getString(R.string.EDIT_PAGE_MENU_TEXT_CHANGE_SHAPE));
        // The shape screen is started for a result and built from that intent.
        Intent intent = shadowOf(designer).getNextStartedActivityForResult().intent;
        WDSelectShapeActivity shapes = Robolectric.buildActivity(WDSelectShapeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The shapes show below the page's bar and the (empty) category list, and the first one
        // is tapped.
        GridView grid = shapes.findViewById(R.id.grid);
        // Two shape entries are expected; this count ties the test to the layouts that the backend
        // supplies.
        assertEquals(2, grid.getChildCount());
        ViewGroup shape = (ViewGroup) grid.getChildAt(0);
        assertTrue(shape.isShown() && shape.getHeight() > 0);
        int[] shapeAt = new int[2];
        shape.getLocationInWindow(shapeAt);
        // The cell's window y is compared with the toolbar's bottom, so the first shape must not
        // sit under the bar.
        assertTrue(shapeAt[1] >= shapes.getToolbar().getBottom());
        // The click goes to the cell's first child rather than to the cell.
        shape.getChildAt(0).performClick();
        shadowOf(designer).receiveResult(intent, shadowOf(shapes).getResultCode(), shadowOf(shapes).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The tapped cell's tag ends with "_" and a layout's versioned id, which must be page 2's
        // template after the result.
        assertTrue(shape.getTag().toString().endsWith("_" + book.getPages().get(2).getTemplate().getVersionedId()));
    }

    /** On the front cover, Covers lists the cover layouts; the one tapped becomes the cover's. */
    @Test
    public void aCoverLayoutTappedBecomesTheCovers() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DesignPhotoBookTest.openEditor(designer);
        // One press from the first inner page reaches the front cover, where the Covers item is
        // offered.
        designer.findViewById(R.id.left_arrow).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DesignPhotoBookTest.tapMenuItem(designer, designer.getString(R.string.EDIT_PAGE_MENU_TEXT_COVERS));

        ViewGroup layouts = designer.findViewById(R.id.onelineGrid);
        // Exactly two cover layouts are expected, so one of them is always different from the
        // current layout.
        assertEquals(2, layouts.getChildCount());
        WDPage cover = book.getPages().get(0);
        // Picks whichever cell is not tagged with the cover's current template object, compared by
        // identity.
        View other = layouts.getChildAt(0).getTag() == cover.getTemplate() ? layouts.getChildAt(1) : layouts.getChildAt(0);
        other.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(((LayoutTemplate) other.getTag()).getVersionedId(), cover.getTemplate().getVersionedId());
    }

    /**
     * In the arrange screen, a tap on the empty front cover opens the picker; the book's photo
     * picked on its Recent tab (which stays open) opens Select cover, where the title cover is
     * chosen. The cover takes it with its title slot, and the title typed on the caption editor's
     * Cover tab shows on the cover.
     */
    @Test
    public void aTitleCoverChosenForAPickedPhotoShowsTheTitleTyped() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The second menu bar item starts the arrange screen without asking for a result; its
        // result is still passed back by receiveResult at the end.
        DesignPhotoBookTest.tapMenuItem(designer, WDCommonMenuView.secondItemIndex);
        Intent arrangeIntent = shadowOf(designer).getNextStartedActivity();
        Activity arrange = Robolectric.buildActivity(WDArrangePageActivity.class, arrangeIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        GridView cells = arrange.findViewById(R.id.dragGridViewNew);
        // Cell 1 of the arrange grid holds the front cover, and child 0 of its page view is the
        // slot that is tapped.
        View cover = ((ViewGroup) cells.getChildAt(1).findViewById(R.id.item_pageview)).getChildAt(0);
        DesignPhotoBookTest.tap(cover, cover.getWidth() / 2f, cover.getHeight() / 2f);
        // The picker's Recent tab lists the book's photos; the third one is tapped.
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(arrange).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((FPTabPageIndicator) picker.findViewById(R.id.tab_indicator)).getTextViewByIndex(0).performClick();
        ViewPager sources = picker.findViewById(R.id.view_pager);
        RecyclerView recent = sources.getChildAt(0).findViewById(R.id.photo_grid);
        // Waits for exactly the book's three photos and for the third to be selectable.
        AddPagesDialogTest.waitFor(() -> recent.getChildCount() == 3
                && ((BorderImageView) recent.getChildAt(2).findViewById(R.id.image)).isCanSelected());
        assertEquals(0, sources.getCurrentItem());
        // The third photo is picked, which is why the cover is later expected to hold photo "3".
        recent.getChildAt(2).performClick();
        // Picking ends this picker; the arrange screen then starts Select cover for a result.
        AddPagesDialogTest.waitFor(picker::isFinishing);
        Intent selectIntent = shadowOf(arrange).getNextStartedActivityForResult().intent;
        WDSelectCoverActivity select = Robolectric.buildActivity(WDSelectCoverActivity.class, selectIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The title cover is the last one; the user scrolls to it and taps it.
        GridView covers = select.findViewById(R.id.grid);
        // Selecting the last index scrolls the grid so that the last cell is laid out and can be
        // found.
        covers.setSelection(covers.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The cover cell is found by the suffix of its tag, the versioned id asserted below.
        View title = DesignPhotoBookTest.find(covers, view -> String.valueOf(view.getTag()).endsWith("10003.1"));
        ((ViewGroup) ((ViewGroup) title).getChildAt(0)).getChildAt(0).performClick();
        // RESULT_OK is given directly, with the select screen's result intent carrying the choice.
        shadowOf(arrange).receiveResult(selectIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Home closes the arrange screen, and its result then goes back to the designer as
        // RESULT_OK.
        shadowOf(arrange).clickMenuItem(android.R.id.home);
        shadowOf(designer).receiveResult(arrangeIntent, Activity.RESULT_OK, shadowOf(arrange).getResultIntent());
        WDPage front = book.getPages().get(0);
        assertEquals("10003.1", front.getTemplate().getVersionedId());
        assertEquals("3", front.getPhotoItems().get(0).getPhotoId());

        // Title on the cover's menu opens the caption editor on its Cover tab.
        WDEditTextActivityTest.tapPageMenuItem(designer, 0, R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION);
        ViewGroup editor = designer.findViewById(R.id.container_edit_caption);
        ViewPager tabs = editor.findViewById(R.id.vp_captions);
        // The pager's current page must be the Cover tab, so the text typed goes to the cover's
        // caption.
        assertEquals(designer.getString(R.string.TXT_COVER), tabs.getAdapter().getPageTitle(tabs.getCurrentItem()));
        ((EditText) DesignPhotoBookTest.find(tabs.getChildAt(tabs.getCurrentItem()), view -> view instanceof EditText)).setText("Our summer");
        // Home on the designer closes the caption editor and lets the text take effect before the
        // checks.
        shadowOf(designer).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Our summer", front.getCaptions().get(0).getStr());
        // The title must also be drawn on screen, not only stored in caption 0.
        assertTrue(WDEditTextActivityTest.showing(designer.findViewById(R.id.all_page_container), "Our summer").isShown());
    }
}
