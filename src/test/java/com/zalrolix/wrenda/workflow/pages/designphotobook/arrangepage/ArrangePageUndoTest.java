/*
 * Drives the photo-book designer and the arrange and delete-page screens it starts, under
 * Robolectric, against a local backend started once for the class. Each test picks a book through
 * DesignPhotoBookTest, opens the designer, taps a menu item and builds the started screen from the
 * intent the designer recorded. It then works that screen with touches and clicks, idling the
 * paused main looper so posted work runs. Finishing a screen is simulated by handing its result
 * intent back to the designer with receiveResult and the stored request intent. The book held by
 * PhotoBookManager and the designer's spread are then checked.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivityTest;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesDialog;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesDialogTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivityTest;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.net.URI;
import java.time.Duration;
import java.util.Map;

import backend.BackendServer;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ArrangePageUndoTest {
    /**
     * Null at the start of each test, since JUnit builds a new instance per test method;
     * openFromDesigner opens it only when a test has not already done so.
     */
    private WDDesignPhotoBookActivity designer;
    /**
     * The intent of the screen last started from the designer; receiveResult needs this same
     * intent so the designer takes the result as the answer to that request.
     */
    private Intent opened;

    /**
     * Shared by every test of the class and stopped in stopBackend.
     */
    private static BackendServer backend;

    /** At the address an earlier test class gave the app: its API client keeps the address it was given. */
    @BeforeClass
    public static void startBackend() throws Exception {
        String server = System.getProperty("wrenda.server");
        // With no address set, port 0 is passed; otherwise the earlier class's port is reused.
        backend = BackendServer.start(server == null ? 0 : URI.create(server).getPort(), BackendServer.defaultDataDir());
        // The property is rewritten with the running server's base URL, so the app and any later
        // test class read where it actually listens.
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The picker's shown flag is static; a picker that was never stopped keeps it set. */
    @After
    public void forgetPicker() {
        SelectPhotoPicker.resetIsShown();
    }

    /** The photo id on the current book's page at the index. */
    private static String photoOnPage(int index) {
        // The index counts book pages, so it is one less than the grid position: the first inner
        // page is index 2 and cell 3. Only the first photo item is read, so this throws for a page
        // without one.
        return PhotoBookManager.getInstance().getCurrentBook().getPages().get(index).getPhotoItems().get(0).getPhotoId();
    }

    /** Opens the book in the designer. */
    private void openDesigner() {
        designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        // setup() runs create, start and resume; the idle lets the delayed and posted work queued
        // on the paused main looper run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Opens the book in the designer, taps its menu item at the index, and opens the screen it starts. */
    private <T extends Activity> T openFromDesigner(int item, Class<T> screen) {
        // pagesDeletedDownToTheMinimum opens the designer itself first to add a page, so that
        // instance is reused rather than a second one started.
        if (designer == null) {
            openDesigner();
        }
        DesignPhotoBookTest.tapMenuItem(designer, item);
        // Consumes the intent the menu tap started; it is kept in opened for the later
        // receiveResult.
        opened = shadowOf(designer).getNextStartedActivity();
        // Built with that intent so the screen sees the extras the designer put in it.
        T activity = Robolectric.buildActivity(screen, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /** The grid's cell at the position: 0 is the spine, 1 the front cover, 3 the first inner page. */
    private static View cell(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.dragGridViewNew);
        // getChildAt indexes only the children on screen, so the adapter position is shifted by
        // the first visible one: with position 12 first visible, position 16 is child 4. A cell
        // off screen gives null.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    @Test
    public void cellsShowThePagesWithTheirPhotos() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        Activity screen = openFromDesigner(WDCommonMenuView.secondItemIndex, WDArrangePageActivity.class);

        // Page 1's cell holds the page, laid out in the cell, with its photo.
        ViewGroup content = cell(screen, 3).findViewById(R.id.item_pageview);
        // The page view is the first child of the cell's page container; the assertion below shows
        // it holds the book's page object itself.
        WDPageView page = (WDPageView) content.getChildAt(0);
        assertSame(book.getPages().get(2), page.getWDPage());
        // A positive size proves the cell was laid out, not just inflated.
        assertTrue(page.isShown() && page.getWidth() > 0 && page.getHeight() > 0);
        ImageTouchView photo = (ImageTouchView) DesignPhotoBookTest.find(page, view -> view instanceof ImageTouchView);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void pageDraggedOntoTheNextIsUndoneAndRedone() throws Exception {
        DesignPhotoBookTest.startAndPickBook(3);
        Activity screen = openFromDesigner(WDCommonMenuView.secondItemIndex, WDArrangePageActivity.class);
        // Before the drag, photo "1" sits on Page 1 (index 2) and "2" on Page 2 (index 3).
        assertEquals("1", photoOnPage(2));
        assertEquals("2", photoOnPage(3));

        // The user holds Page 1 until it lifts, drags it onto Page 2 and lets go.
        GridView grid = screen.findViewById(R.id.dragGridViewNew);
        View from = cell(screen, 3);
        View to = cell(screen, 4);
        // All three events share this down time, with later event times, so the grid reads them as
        // one gesture.
        long t = SystemClock.uptimeMillis();
        // getX and getY are relative to the grid, the view the events go to; the 50 pixel offset
        // puts the finger inside the cell rather than on its edge.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getX() + 50, from.getY() + 50, 0));
        // Idling just past the long-press timeout lets the grid's long press fire and lift the
        // cell before any move arrives; a shorter wait would read as a tap or a scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, to.getX() + 50, to.getY() + 50, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, to.getX() + 50, to.getY() + 50, 0));
        // Lets the work the drop posts run before the book is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The photos swapped, so the two pages traded places.
        assertEquals("2", photoOnPage(2));
        assertEquals("1", photoOnPage(3));

        // The move is a step to undo: the undo button shows; undo and redo.
        ViewGroup undoRedo = screen.findViewById(R.id.btnUndo);
        // Child 0 of the undo group is undo and child 1 is redo.
        assertTrue(undoRedo.getChildAt(0).isShown());
        undoRedo.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", photoOnPage(2));
        assertEquals("2", photoOnPage(3));

        undoRedo.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", photoOnPage(2));
        assertEquals("1", photoOnPage(3));

        // The tick: the designer shows the book's pages, on its spread and after a swipe.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // android.R.id.home is the tick; the screen's result goes back through the stored request
        // intent, as the framework would deliver it to the designer.
        shadowOf(designer).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first inner page, index 2, shows on the right of the opening spread; one swipe on,
        // the next page, index 3, is on the left.
        assertSame(PhotoBookManager.getInstance().getCurrentBook().getPages().get(2), shownPage(R.id.page_right));
        WDEditTextActivityTest.swipe(designer, true);
        assertSame(PhotoBookManager.getInstance().getCurrentBook().getPages().get(3), shownPage(R.id.page_left));
    }

    /** The page the designer shows on the side. */
    private WDPage shownPage(int side) {
        // Assumes the side's container holds a page view as its first child.
        return ((WDPageView) ((ViewGroup) designer.findViewById(side)).getChildAt(0)).getWDPage();
    }

    @Test
    public void pagesDeletedDownToTheMinimum() throws Exception {
        // A book of 20 pages (the shop's minimum), its first page with a photo, and one page added
        // with a phone photo through the designer's Add page sheet and the picker.
        // The shop's settings give its page limit (the device may keep a lower one from before).
        Map<String, Object> shop = Store.asMap(Store.asMap(backend.store().launch.get("preferences")).get("wrendaSpecific"));
        // Set in the store before the book is started, so the settings the app fetches carry the
        // limit; once the device preference reads 160 it is removed again, leaving the store as
        // other tests expect it.
        shop.put("maxPages", 160);
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(1);
        DesignPhotoBookTest.waitForSettings();
        AddPagesDialogTest.waitFor(() -> DeveloperPreference.pageMaxNum(false) == 160);
        shop.remove("maxPages");
        openDesigner();
        AddPagesDialogTest.putPhonePhoto(designer, 4);
        // The third menu item shows the fragment tagged AddPagesDialog; its Next text starts the
        // photo picker.
        DesignPhotoBookTest.tapMenuItem(designer, WDCommonMenuView.thirdItemIndex);
        ((AddPagesDialog) designer.getSupportFragmentManager().findFragmentByTag("AddPagesDialog")).getView()
                .findViewById(R.id.TextView_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The picker is built from the intent the designer started when Next was tapped.
        Activity picker = Robolectric.buildActivity(SelectPhotoActivity.class, shadowOf(designer).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AddPagesDialogTest.tapFirstPhonePhoto(picker);
        // Two photo items: the first page's and the one just picked.
        AddPagesDialogTest.waitFor(() -> book.copyPhotoItems().size() == 2);
        SelectPhotoActivityTest.tapBarItem(picker, com.zalrolix.fplib.R.string.menu_continue);
        // Continue adds the page, so the 20 inner pages become 21.
        AddPagesDialogTest.waitFor(() -> book.getInnerPageCount() == 21);

        // Delete page in the designer's menu; the delete button of Page 2, twice.
        WDAddRemovePageActivity screen = openFromDesigner(WDCommonMenuView.fourthItemIndex, WDAddRemovePageActivity.class);
        // Cell 4 is Page 2, the added page (grid position is the inner page number plus two);
        // deleting it takes 21 back to 20.
        cell(screen, 4).findViewById(R.id.button_addordeletepage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, book.getInnerPageCount());

        // At 20 pages, the book's minimum, a second delete only warns.
        cell(screen, 4).findViewById(R.id.button_addordeletepage).performClick();
        // The warning is found by its text, and the page count must stay at 20.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNotNull(DesignPhotoBookTest.find(warning.getWindow().getDecorView(), view -> view instanceof TextView
                && "Your book cannot have fewer than 20 pages.".contentEquals(((TextView) view).getText())));
        assertEquals(20, book.getInnerPageCount());

        // The tick hands the book back to the designer.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The tick finishes the screen; its result still has to be handed to the designer.
        assertTrue(screen.isFinishing());
        shadowOf(designer).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, book.getInnerPageCount());
        // Page 1 keeps photo "1", so the delete took the added page and not the first. With 20
        // inner pages at indices 2 to 21, index 21 is now the last.
        assertEquals("1", photoOnPage(2));
        // The designer's spread where the user was, that of the page added, now holds the last page.
        assertSame(book.getPages().get(21), shownPage(R.id.page_left));
    }

    @Test
    public void deletePageOpensAtTheSpreadTurnedTo() throws Exception {
        // From the first spread, seven swipes turn to pages 14 and 15 (book pages 15 and 16). The
        // screen is in touch mode, as a phone is once touched (the host's windows start out of it).
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(1);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        openDesigner();
        for (int i = 0; i < 7; i++) {
            WDEditTextActivityTest.swipe(designer, true);
        }

        // Delete page opens with page 14's cell (grid position 16) on screen.
        WDAddRemovePageActivity screen = openFromDesigner(WDCommonMenuView.fourthItemIndex, WDAddRemovePageActivity.class);
        // Grid position 16 is inner page 14 (position minus two) and book page index 15 (position
        // minus one).
        ViewGroup content = cell(screen, 16).findViewById(R.id.item_pageview);
        assertSame(book.getPages().get(15), ((WDPageView) content.getChildAt(0)).getWDPage());
        // isShown confirms the grid scrolled the cell into view, not just that the cell exists.
        assertTrue(content.isShown());
    }
}
