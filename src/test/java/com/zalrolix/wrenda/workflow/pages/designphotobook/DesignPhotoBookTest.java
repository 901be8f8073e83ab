/*
 * Holds the shared backend lifecycle and the helpers other designer tests use, plus designer tests
 * of its own. startBackend keeps one server address for the whole run. startWithLibrary waits for
 * the template library update. startAndPickBook goes from the picker to a new current book, and
 * the caller then builds WDDesignPhotoBookActivity itself. find walks a view tree depth first, tap
 * and openEditor send synthetic touches, and tapMenuItem clicks a menu bar entry by title or
 * index. The tests cover the first spread, backgrounds, edits across pages, Enlarge and the
 * add-pages limit taken from AppPreferences.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivityTest;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivityTest;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.time.Duration;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class DesignPhotoBookTest {
    /**
     * One server per class, set by startBackend and stopped by stopBackend.
     */
    private static BackendServer backend;

    /**
     * As StartLauncher.startBackend, at the address an earlier test gave the app: its API client
     * keeps the first server address it was given for the whole run.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        // wrenda.server holds the address an earlier class gave the app, and its port is reused; 0
        // is passed when no class has set it yet.
        String server = System.getProperty("wrenda.server");
        backend = BackendServer.start(server == null ? 0 : URI.create(server).getPort(), BackendServer.defaultDataDir());
        // Records this server's base URL so the next class's startBackend reuses its port.
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The lines the template manager logs of its library updates in this test that hold the text. */
    private static long updateLog(String text) {
        // Counts the lines that ShadowLog kept under the tag "test update template" and that start
        // with the text.
        return ShadowLog.getLogsForTag("test update template").stream().filter(log -> log.msg.startsWith(text)).count();
    }

    /** From the app's start: the home screen, once the template library update is applied. */
    public static Activity startWithLibrary() throws Exception {
        Activity home = StartLauncher.start();
        // The app fetches the library at its first start in this process (the template manager
        // outlives a test); at a later start it is asked for again as the app does when its
        // services restart. Books are built once that one update is applied: a book built while
        // it is applied gets pages without templates.
        if (updateLog("template fetch begin") == 0) {
            LayoutTemplateManager.getInstance().isUpdating = false;
            LayoutTemplateManager.getInstance().checkForUpdates();
        }
        // Up to 200 rounds of a 100 ms sleep and 100 ms of looper time wait for the success line.
        // The loop ends without failing if the line never appears.
        for (int i = 0; i < 200 && updateLog("update template succeed") == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return home;
    }

    /**
     * From the app's start: the template library loaded, then Get started, the first photos (of
     * the phone's three, openPicker's) tapped in the picker, Done and Finish. The new book.
     */
    public static PhotoBook startAndPickBook(int photos) throws Exception {
        // openPicker(0) is SelectPhotoActivityTest's helper. getChildAt returns null beyond the
        // laid-out children, so a count larger than the grid holds fails with a
        // NullPointerException.
        Activity picker = SelectPhotoActivityTest.openPicker(0);
        RecyclerView grid = picker.findViewById(com.zalrolix.fplib.R.id.photo_grid);
        for (int i = 0; i < photos; i++) {
            grid.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        SelectPhotoActivityTest.tapBarItem(picker, com.zalrolix.fplib.R.string.menu_done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The picker opens the designer on the book; the caller opens it.
        assertEquals(WDDesignPhotoBookActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        return PhotoBookManager.getInstance().getCurrentBook();
    }

    /** The first view under the view that passes the test. */
    public static View find(View view, Predicate<View> test) {
        // Pre-order depth first: the view itself, then each child's subtree in index order. The
        // first match wins, and null is returned when nothing matches.
        if (test.test(view)) {
            return view;
        }
        // For a view that is not a group, the instanceof check fails before the cast, so the loop
        // does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the designer's menu bar item at the index (WDCommonMenuView's item indexes). */
    public static void tapMenuItem(Activity designer, int index) {
        // The first WDCommonMenuView in the window; the item's title then goes to the title
        // overload, so both overloads click the same way.
        WDCommonMenuView menu = (WDCommonMenuView) find(designer.getWindow().getDecorView(), view -> view instanceof WDCommonMenuView);
        tapMenuItem(designer, menu.getMenuItem(index).title);
    }

    /** The server's settings, which the app asks for at its first start once the country is known. */
    public static void waitForSettings() throws Exception {
        // Polls like startWithLibrary, and returns silently if the settings never arrive.
        for (int i = 0; i < 200 && !DeveloperPreference.isReady(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** From the app's start: picks the photos and opens the book in the designer. */
    private static WDDesignPhotoBookActivity openDesigner(PhotoBook[] book) throws Exception {
        // The array slot hands the book back to the caller alongside the activity.
        book[0] = startAndPickBook(3);
        WDDesignPhotoBookActivity activity = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /** A finger's tap at (x, y) on the view, and the wait that tells it from a double tap. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share one down time, with UP 50 ms later, which makes a short press at (x,
        // y) in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two quick taps on the designer's right page: the page editor opens on it. */
    public static void openEditor(WDDesignPhotoBookActivity designer) {
        openEditor(designer.findViewById(R.id.page_right));
    }

    /** Two quick taps on the page. */
    public static void openEditor(View page) {
        // Two DOWN and UP pairs, 100 ms of looper time apart, at the horizontal centre and 20 px
        // from the top. The two seconds after let the editor open.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, 20, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, page.getWidth() / 2f, 20, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A tap on the menu bar's item with the title. */
    public static void tapMenuItem(Activity activity, String title) {
        ((View) WDEditTextActivityTest.showing(activity.getWindow().getDecorView(), title).getParent()).performClick();
        // Two seconds let the panel or screen that the item opens appear before the caller looks
        // for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The menu bar shown last, at the bottom of the screen. */
    private static ViewGroup shownMenu(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's last child is the view added most recently, which the tests read as
        // the menu bar shown at the bottom.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void pickedPhotosOpenInTheDesigner() throws Exception {
        PhotoBook[] opened = new PhotoBook[1];
        WDDesignPhotoBookActivity activity = openDesigner(opened);
        PhotoBook book = opened[0];

        // The book opens on its first spread: the inside of the cover and the first page, which
        // holds the first picked photo. The spread shows once, its right page on screen beside
        // the left one, over the covered drawing of the page curl.
        assertFalse(activity.isFinishing());
        // Under its own bar, without the home screen's header.
        assertNull(activity.findViewById(R.id.welcome_drawer_layout));
        ViewGroup right = activity.findViewById(R.id.page_right);
        ViewGroup left = activity.findViewById(R.id.page_left);
        assertTrue(right.isShown());
        assertTrue(activity.findViewById(R.id.layer_blank).isShown());
        int[] leftAt = new int[2];
        int[] rightAt = new int[2];
        left.getLocationInWindow(leftAt);
        right.getLocationInWindow(rightAt);
        // The left page's right edge equals the right page's left edge, so the pages touch with no
        // gap.
        assertEquals(leftAt[0] + left.getWidth(), rightAt[0]);
        // Both edges lie strictly inside the window's width, so the spread is not clipped on
        // either side.
        assertTrue(rightAt[0] > 0 && rightAt[0] + right.getWidth() < activity.getWindow().getDecorView().getWidth());
        WDPageView pageView = (WDPageView) right.getChildAt(0);
        WDPage firstPage = pageView.getWDPage();
        // The same object as the book's entry 2, the first inner page after the cover entries.
        assertSame(book.getPages().get(2), firstPage);
        assertEquals("1", firstPage.getPhotoItems().get(0).getPhotoId());
        // The page shows the photo in the view of its slot.
        ImageTouchView photoView = (ImageTouchView) pageView.getChildAt(0);
        assertEquals(firstPage.getPhotos().get(0), photoView.getPhoto());

        // A tap on the inside of the cover tells that it takes no photos.
        Dialog before = ShadowDialog.getLatestDialog();
        // The latest dialog is kept from before the tap, so a new dialog can be told apart from an
        // earlier one.
        tap(left, left.getWidth() / 2f, left.getHeight() / 2f);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The view under the view that draws the page. */
    private static WDPageView pageView(View view, WDPage page) {
        // Matches by identity of the WDPage. Both the editor and the designer draw the page, so
        // the root the caller passes decides which copy is found.
        return (WDPageView) find(view, found -> found instanceof WDPageView && ((WDPageView) found).getWDPage() == page);
    }

    /**
     * The settings' backgrounds: the designer's Background item shows the colours, and the one
     * tapped colours every page; the page editor's Background panel shows colours, patterns and
     * themes, and a pattern or colour tapped there goes to that page, which the editor and then
     * the designer draw with it.
     */
    @Test
    public void backgroundsTappedInTheMenusGoToTheBookAndThePage() throws Exception {
        PhotoBook[] opened = new PhotoBook[1];
        WDDesignPhotoBookActivity designer = openDesigner(opened);
        // The backgrounds come with the server's settings, so these must be loaded before the menu
        // opens.
        waitForSettings();

        tapMenuItem(designer, designer.getString(R.string.TXT_MENU_BACKGROUND));
        assertTrue(shownMenu(designer) instanceof WDBackgroundColorMenuView);
        ViewGroup colours = shownMenu(designer).findViewById(R.id.main_layout);
        // Four colour entries are shown. Index 1 is tapped, and every entry, covers included, must
        // then carry its name.
        assertEquals(4, colours.getChildCount());
        colours.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (WDPage page : opened[0].getPages()) {
            assertEquals("#1d3557", page.getColorOption().getName());
        }

        designer.onBackPressed();
        openEditor(designer);
        tapMenuItem(designer, designer.getString(R.string.TXT_MENU_BACKGROUND));
        ViewGroup panel = shownMenu(designer);
        assertEquals(4, ((ViewGroup) panel.findViewById(R.id.row_color)).getChildCount());
        // The editor's panel has three rows: four colours, patterns, and two themes.
        assertEquals(2, ((ViewGroup) panel.findViewById(R.id.row_theme)).getChildCount());
        ((ViewGroup) panel.findViewById(R.id.row_pattern)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WDPage page = opened[0].getPages().get(2);
        // The pattern at index 1 goes only to the edited page; entry 3 keeps the book's colour.
        assertEquals("stripes", page.getPatternName());
        assertEquals("#1d3557", opened[0].getPages().get(3).getColorOption().getName());
        // A pattern is drawn as a BitmapDrawable background, in the editor and, after Back, in the
        // designer.
        assertTrue(pageView(designer.findViewById(R.id.edit_container), page).getBackground() instanceof BitmapDrawable);
        designer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pageView(designer.findViewById(R.id.page_right), page).getBackground() instanceof BitmapDrawable);

        // A colour of the panel, in the editor opened again.
        openEditor(designer);
        tapMenuItem(designer, designer.getString(R.string.TXT_MENU_BACKGROUND));
        ((ViewGroup) shownMenu(designer).findViewById(R.id.row_color)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Colour index 2 of the panel replaces the pattern on page 2 only.
        assertEquals("#e9c46a", page.getColorOption().getName());
        int colour = Color.parseColor("#e9c46a");
        // The drawn ColorDrawable must hold the same ARGB int that Color.parseColor gives for the
        // name.
        assertEquals(colour, ((ColorDrawable) pageView(designer.findViewById(R.id.edit_container), page).getBackground()).getColor());
        designer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(colour, ((ColorDrawable) pageView(designer.findViewById(R.id.page_right), page).getBackground()).getColor());
    }

    /**
     * Two pages edited in one visit of the page editor: Page 2's background colour, then, by the
     * left arrow, the front cover's layout. Back in the designer, the cover draws its new page
     * and Page 2, at the swipe to its spread, its colour.
     */
    @Test
    public void pagesEditedInOneVisitOfTheEditorShowTheirEdits() throws Exception {
        PhotoBook[] opened = new PhotoBook[1];
        WDDesignPhotoBookActivity designer = openDesigner(opened);
        waitForSettings();
        // Index 3 opens the editor on entry 3, Page 2, and taps its Background item.
        WDEditTextActivityTest.tapPageMenuItem(designer, 3, R.string.TXT_MENU_BACKGROUND);
        ((ViewGroup) shownMenu(designer).findViewById(R.id.row_color)).getChildAt(2).performClick();
        // A tap beside the page closes the colours.
        tap(designer.findViewById(R.id.edit_container).findViewById(R.id.content), 5, 5);
        // Two left presses step from Page 2, past Page 1, to the front cover.
        for (int i = 0; i < 2; i++) {
            designer.findViewById(R.id.left_arrow).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        tapMenuItem(designer, designer.getString(R.string.EDIT_PAGE_MENU_TEXT_COVERS));
        ViewGroup layouts = designer.findViewById(R.id.onelineGrid);
        // Picks the cover layout cell that is not tagged with the cover's current template object.
        View other = layouts.getChildAt(0).getTag() == opened[0].getPages().get(0).getTemplate() ? layouts.getChildAt(1) : layouts.getChildAt(0);
        other.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        designer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The cover's page view is found under page_right, so the designer shows the cover spread
        // on return.
        assertNotNull(pageView(designer.findViewById(R.id.page_right), opened[0].getPages().get(0)));
        // Two forward swipes reach the spread whose left page is Page 2, entry 3.
        WDEditTextActivityTest.swipe(designer, true);
        WDEditTextActivityTest.swipe(designer, true);
        WDPageView page2 = pageView(designer.findViewById(R.id.page_left), opened[0].getPages().get(3));
        assertEquals(Color.parseColor("#e9c46a"), ((ColorDrawable) page2.getBackground()).getColor());
    }

    /**
     * The page editor's Enlarge on Page 1 takes its photo to the page's edges; the item, tapped
     * again, shrinks it back.
     */
    @Test
    public void enlargeTakesThePhotoToThePageEdgeAndBack() throws Exception {
        PhotoBook[] opened = new PhotoBook[1];
        WDDesignPhotoBookActivity designer = openDesigner(opened);
        WDPage page = opened[0].getPages().get(2);
        // Index 2 is Page 1; Enlarge switches its layout mode.
        WDEditTextActivityTest.tapPageMenuItem(designer, 2, R.string.EDIT_PAGE_MENU_TEXT_ENLARGE);
        assertEquals(WDPage.LayoutMode.ModeEnlarge, page.getLayoutMode());
        WDPageView editing = pageView(designer.findViewById(R.id.edit_container), page);
        View photo = editing.getImageViewByPhotoSlotName(page.getPhotos().get(0).getSlot());
        // Left and top at 0 and right at the page's width mean the photo spans the page from its
        // top-left corner.
        assertEquals(0, photo.getLeft());
        assertEquals(0, photo.getTop());
        assertEquals(editing.getWidth(), photo.getRight());

        tapMenuItem(designer, designer.getString(R.string.EDIT_PAGE_MENU_TEXT_ENLARGE));
        assertEquals(WDPage.LayoutMode.ModeDefault, page.getLayoutMode());
        // Looked up again by slot name after the second tap; a left edge past 0 shows the photo is
        // off the edge again.
        photo = editing.getImageViewByPhotoSlotName(page.getPhotos().get(0).getSlot());
        assertTrue(photo.getLeft() > 0);
    }

    @Test
    public void addPagesOffersOnlyThePagesLeftUnderTheLimit() throws Exception {
        PhotoBook[] opened = new PhotoBook[1];
        WDDesignPhotoBookActivity activity = openDesigner(opened);
        int pages = opened[0].getInnerPageCount();
        FragmentManager fragments = activity.getSupportFragmentManager();

        // maxPages is removed in finally, so a failed assertion does not leave the limit for later
        // tests.
        try {
            // Two pages under the server's limit, the add pages sheet (the menu's Add page) offers
            // those two; Cancel closes it.
            AppPreferences.instance().putInt("maxPages", pages + 2);
            tapMenuItem(activity, WDCommonMenuView.thirdItemIndex);
            Fragment sheet = fragments.findFragmentByTag("AddPagesDialog");
            assertEquals(2, sheet.getArguments().getInt("key_max_quantity"));
            sheet.getView().findViewById(R.id.TextView_cancel).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // At the limit only the warning shows, and the book keeps its pages.
            AppPreferences.instance().putInt("maxPages", pages);
            Dialog before = ShadowDialog.getLatestDialog();
            tapMenuItem(activity, WDCommonMenuView.thirdItemIndex);
            assertNull(fragments.findFragmentByTag("AddPagesDialog"));
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The book's inner page count is unchanged after the warning.
            assertEquals(pages, opened[0].getInnerPageCount());
        } finally {
            // The shop's settings name no limit: the device's default again for later tests.
            AppPreferences.instance().remove("maxPages");
        }
    }
}
