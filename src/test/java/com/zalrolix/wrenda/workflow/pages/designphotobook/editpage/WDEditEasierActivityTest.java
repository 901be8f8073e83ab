/*
 * Runs the crop screen the designer's page menu opens, under Robolectric, against the backend
 * DesignPhotoBookTest starts once for the class. Each test picks a book, builds the designer, taps
 * Crop on a page and builds the crop screen from the intent started for result. It drives that
 * screen with synthesised one- and two-finger touches and with taps on its labelled buttons.
 * Results travel back by receiveResult under the same request intent: crop screen to designer and,
 * for Replace, replace screen to crop screen first. The book's page data and the designer's image
 * views are then checked.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesDialogTest;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDCommonPageViewFragment;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WDEditEasierActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /** A touch of one or two fingers on a horizontal line through (x, y), span apart. */
    private static MotionEvent touch(long downTime, long time, int action, int fingers, float x, float y, float span) {
        // Pointer ids equal their indices, 0 and 1, so the second finger is index 1 in every
        // event.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // One finger sits at x; two sit span apart centred on x, so x 100 and span 180 give 10
            // and 190.
            coords[i].x = fingers == 1 ? x : x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Unit precision, no meta or button state and a touchscreen source, so the views take it
        // as finger input.
        return MotionEvent.obtain(downTime, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** One finger drags by (dx, dy) from the view's centre. */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are relative to the view, as events dispatched straight to it expect.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 1, x, y, 0));
        // Four even steps 20 ms apart: dx -20 moves to -5, -10, -15 and -20 from the centre, so
        // the view sees a drag rather than one jump.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(touch(t, t + 20 * i, MotionEvent.ACTION_MOVE, 1, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(touch(t, t + 100, MotionEvent.ACTION_UP, 1, x + dx, y + dy, 0));
    }

    /** Two fingers spread from one span to a wider one about the view's centre. */
    private static void pinchOut(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Pointer index 1 shifted into the action's index bits, so POINTER_DOWN and POINTER_UP
        // name the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger starts where it sits in the two-finger events with span from, so it
        // does not jump when the second lands.
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 1, x - from / 2, y, 0));
        view.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, from));
        for (int i = 1; i <= 5; i++) {
            // The span grows in fifths: 180 to 300 gives 204, 228, 252, 276 and 300.
            view.dispatchTouchEvent(touch(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * i / 5));
        }
        view.dispatchTouchEvent(touch(t, t + 130, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, to));
        // The last finger lifts where it was at the final span, x minus half of to.
        view.dispatchTouchEvent(touch(t, t + 140, MotionEvent.ACTION_UP, 1, x - to / 2, y, 0));
    }

    /**
     * From the page editor's Crop item: the crop screen loads the slot's photo, the user drags it,
     * rotates it, spreads two fingers on it, taps Filter, and ticks. The page keeps the crop, and the
     * page editor's photo view shows the photo turned a quarter and zoomed in, filling its slot,
     * and grey, as the designer does. Crop again shows it grey, and Filter there takes it off.
     */
    @Test
    public void photoCroppedRotatedAndZoomedShowsSoOnThePage() throws Exception {
        WDPage page = DesignPhotoBookTest.startAndPickBook(3).getPages().get(2);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        WDEditTextActivityTest.tapPageMenuItem(designer, 2, R.string.EDIT_PAGE_MENU_TEXT_CROP);
        Intent intent = shadowOf(designer).getNextStartedActivityForResult().intent;
        WDEditEasierActivity cropScreen = Robolectric.buildActivity(WDEditEasierActivity.class, intent).setup().get();
        ImageTouchView photoView = (ImageTouchView) ((ViewGroup) cropScreen.findViewById(R.id.pageview_container)).getChildAt(0);
        // The photo loads off the main thread; its edit helper is set once it is shown.
        for (int i = 0; i < 100 && photoView.getMaskHelper() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // Drag first; then the parent of the Rotate label, the clickable item, is clicked once.
        drag(photoView, -20, -30);
        ((View) WDEditTextActivityTest.showing(cropScreen.getWindow().getDecorView(), cropScreen.getString(R.string.strRotate)).getParent()).performClick();
        // Two pinches, each widening the span by 300/180, about 1.67; the zoom checked below must
        // end above 1.5.
        pinchOut(photoView, 180, 300);
        pinchOut(photoView, 180, 300);
        tapFilter(cropScreen);
        // The tick finishes the crop screen; its result goes to the designer under the same intent
        // it was started with.
        shadowOf(cropScreen).clickMenuItem(android.R.id.home);
        assertTrue(cropScreen.isFinishing());
        shadowOf(designer).receiveResult(intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PhotoEditHelperBase.ImageMeta meta = page.findPhotoBySlot("photo1").getImageMeta();
        // One Rotate tap gives a quarter turn, pi/2 radians, within 0.01.
        assertEquals(Math.PI / 2, meta.rotation, 0.01);
        assertTrue("zoom " + meta.zoom, meta.zoom > 1.5f);
        ViewGroup pageView = (ViewGroup) ((ViewGroup) designer.findViewById(R.id.pageview_center_container)).getChildAt(0);
        ImageTouchView slotView = (ImageTouchView) pageView.getChildAt(0);
        Matrix shown = slotView.getImageMatrix();
        float[] values = new float[9];
        // For a quarter turn the x scale term is the cosine, zero, and the y skew term is the sine
        // times the zoom, positive; a turn the other way would make it negative.
        shown.getValues(values);
        assertEquals(0, values[Matrix.MSCALE_X], 0.001);
        assertTrue(values[Matrix.MSKEW_Y] > 0);
        RectF photo = new RectF(0, 0, slotView.getDrawable().getIntrinsicWidth(), slotView.getDrawable().getIntrinsicHeight());
        // Mapping the drawable's bounds through the matrix gives where the photo lands in the
        // view; it must cover the whole view, inset half a pixel for rounding, so no gap shows in
        // the slot.
        shown.mapRect(photo);
        assertTrue(photo.toString(), photo.contains(new RectF(0.5f, 0.5f, slotView.getWidth() - 0.5f, slotView.getHeight() - 0.5f)));
        // Filter made the photo grey, which shows as a colour filter on the view.
        assertNotNull(slotView.getColorFilter());
        // Back leaves the page editor; the designer's own spread must then show the grey too, and
        // the wait allows for it arriving later.
        designer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageTouchView inDesigner = (ImageTouchView) ((ViewGroup) ((ViewGroup) designer.findViewById(R.id.page_right)).getChildAt(0)).getChildAt(0);
        AddPagesDialogTest.waitFor(() -> inDesigner.getColorFilter() != null);

        // Crop opened again starts from the saved meta, so the filter is already on.
        WDEditTextActivityTest.tapPageMenuItem(designer, 2, R.string.EDIT_PAGE_MENU_TEXT_CROP);
        Intent again = shadowOf(designer).getNextStartedActivityForResult().intent;
        WDEditEasierActivity cropAgain = Robolectric.buildActivity(WDEditEasierActivity.class, again).setup().get();
        ImageTouchView shownAgain = (ImageTouchView) ((ViewGroup) cropAgain.findViewById(R.id.pageview_container)).getChildAt(0);
        AddPagesDialogTest.waitFor(() -> shownAgain.getMaskHelper() != null);
        assertNotNull(shownAgain.getColorFilter());
        // Tapped again, Filter takes the grey off; after the tick the slot's meta holds
        // filterNone.
        tapFilter(cropAgain);
        shadowOf(cropAgain).clickMenuItem(android.R.id.home);
        shadowOf(designer).receiveResult(again, Activity.RESULT_OK, shadowOf(cropAgain).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PhotoEditHelperBase.ImageMeta.filterNone, page.findPhotoBySlot("photo1").getImageMeta().filterEffect);
    }

    /**
     * Clicks the parent of the label, the clickable item, as with Rotate and Replace.
     */
    private static void tapFilter(Activity cropScreen) {
        ((View) WDEditTextActivityTest.showing(cropScreen.getWindow().getDecorView(), cropScreen.getString(R.string.TXT_Filter)).getParent()).performClick();
    }

    /**
     * From the crop screen's Replace item: the replace screen shows the page with the slot
     * selected, and a phone photo tapped below ends it. The crop screen puts that photo in the
     * slot, and after its tick the book's page holds it.
     */
    @Test
    public void photoReplacedFromThePhoneIsOnThePage() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        // The check at the end expects this phone photo, id "4", in the slot.
        AddPagesDialogTest.putPhonePhoto(designer, 4);
        WDEditTextActivityTest.tapPageMenuItem(designer, 2, R.string.EDIT_PAGE_MENU_TEXT_CROP);
        Intent cropIntent = shadowOf(designer).getNextStartedActivityForResult().intent;
        WDEditEasierActivity cropScreen = Robolectric.buildActivity(WDEditEasierActivity.class, cropIntent).setup().get();
        // The idle lets the crop screen finish loading before Replace is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((View) WDEditTextActivityTest.showing(cropScreen.getWindow().getDecorView(), cropScreen.getString(R.string.strReplace)).getParent()).performClick();
        // The crop screen, not the designer, starts the replace screen, so the replace result must
        // go back to the crop screen.
        Intent replaceIntent = shadowOf(cropScreen).getNextStartedActivityForResult().intent;
        WDReplacePhotoActivity replaceScreen = Robolectric.buildActivity(WDReplacePhotoActivity.class, replaceIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        WDCommonPageViewFragment top = (WDCommonPageViewFragment) replaceScreen.getSupportFragmentManager().findFragmentByTag("replace_page");
        // Holds until the top fragment's page view exists and is laid out with a height.
        AddPagesDialogTest.waitFor(() -> top.getPageView() != null && top.getPageView().getHeight() > 0);
        assertTrue(top.getPageView().isShown() && top.getPageView().getHeight() > 0);
        // The slot opened for cropping is the one selected.
        assertEquals("photo1", top.getSelectedPhotoSlot().title);
        AddPagesDialogTest.tapFirstPhonePhoto(replaceScreen);
        // Tapping a phone photo finishes the replace screen by itself, with no tick.
        AddPagesDialogTest.waitFor(replaceScreen::isFinishing);
        // The replace result reaches the crop screen first, so it holds the new photo when its
        // tick builds the result for the designer.
        shadowOf(cropScreen).receiveResult(replaceIntent, Activity.RESULT_OK, shadowOf(replaceScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(cropScreen).clickMenuItem(android.R.id.home);
        shadowOf(designer).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The first inner page, index 2, now holds the phone photo in slot photo1.
        assertEquals("4", book.getPages().get(2).findPhotoBySlot("photo1").findSlot().getPhotoId());
    }
}
