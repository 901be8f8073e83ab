/*
 * Robolectric tests of My books: the list shows a book made by DesignPhotoBookTest, a tap opens it
 * in the designer, rename refuses an empty name, and a long press with Delete removes the book.
 * The class also holds helpers that other test classes use. waitFor lets the main looper run while
 * the backend answers, next and waitForNext follow started screens, and tap with find click a text
 * as a user does. Each test gets a new book through openMyBooks, which returns it through a
 * one-element array beside the screen's controller.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WDMyProjectsActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** Lets the main looper run while the backend answers on the network threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round; there are up to 200 rounds of 100 ms of
        // looper time and 25 ms of real sleep, about five seconds of real time. A timeout does not
        // fail here; the caller's assert does.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        // One more second of looper time even after success, so work posted once the condition
        // turned true also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen the activity started last, created as the system creates it. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        // T is chosen by the caller and must match the started class, or the cast fails where the
        // result is used.
        return WDMyProjectsActivityTest.<T>nextScreen(from).get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> nextScreen(Activity from) throws Exception {
        // A second of looper time first, so a start still waiting in the looper gets made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Takes the intent, so the next call sees the following one; with no started activity, the
        // next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    /** Lets the app work until the activity has started the next screen. */
    public static void waitForNext(Activity from) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so a following next() can still take
        // it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    /** Taps the text as a user does: the tap goes to the row (the clickable view) that shows it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        // Climbs from the view showing the text to its nearest clickable ancestor, such as the
        // row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view that shows the text, or null. */
    public static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, styled text included, so a
        // formatted label matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first, children in order; the first match in that order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the list that shows the book, scrolled into view. */
    private static View rowOf(ListView list, String bookId) {
        int position = 0;
        // Searches from the top; a book that is not in the list runs past the end, where getItem
        // throws.
        while (!((PhotoBookManager.BookRecord) list.getAdapter().getItem(position)).bookId.equals(bookId)) {
            position++;
        }
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Turns the adapter position into a child index by subtracting the first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** From the app's start: a book made of picked photos, then My books in the drawer. */
    private static ActivityController<WDMyProjectsActivity> openMyBooks(PhotoBook[] book) throws Exception {
        // Three photos are picked; the book is kept on the phone, so the start that follows lists
        // it under My books.
        book[0] = DesignPhotoBookTest.startAndPickBook(3);
        Activity home = StartLauncher.start();
        home.findViewById(R.id.menu_mybooks_layout).performClick();
        return nextScreen(home);
    }

    @Test
    public void myBooksListsTheBookAndATapOpensItInTheDesigner() throws Exception {
        PhotoBook[] book = new PhotoBook[1];
        WDMyProjectsActivity projects = openMyBooks(book).get();
        ListView list = projects.findViewById(R.id.book_list);
        View row = rowOf(list, book[0].getBookId());
        assertEquals(book[0].getPhotoBookName(), ((TextView) row.findViewById(R.id.book_name)).getText().toString());
        assertEquals("20 pages", ((TextView) row.findViewById(R.id.book_timestamp)).getText().toString());

        // A tap on the cover's frame beside the page opens the book, as a tap on the page does.
        View cover = ((ViewGroup) row.findViewById(R.id.bookcover)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The touch at (2,2) lands in the frame's corner, beside the page; down and up only 50 ms
        // apart make a tap, not a long press.
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Intent design = shadowOf(projects).getNextStartedActivity();
        assertEquals(WDDesignPhotoBookActivity.class.getName(), design.getComponent().getClassName());
        // The tap made the book the current one before the designer started.
        assertEquals(book[0].getBookId(), PhotoBookManager.getInstance().getCurrentBook().getBookId());
    }

    @Test
    public void renameRefusesAnEmptyNameThenRenamesTheBook() throws Exception {
        PhotoBook[] book = new PhotoBook[1];
        ActivityController<WDMyProjectsActivity> screen = openMyBooks(book);
        WDMyProjectsActivity projects = screen.get();
        ListView list = projects.findViewById(R.id.book_list);
        // The row is looked up again after the long press, because the list may have rebuilt its
        // views.
        rowOf(list, book[0].getBookId()).performLongClick();
        rowOf(list, book[0].getBookId()).findViewById(R.id.book_rename).performClick();
        Intent renameIntent = shadowOf(projects).getNextStartedActivity();
        // Pausing matches the list being covered by the rename screen; the resume below brings it
        // back.
        screen.pause();
        WDMyProjectsRenameActivity rename = Robolectric.buildActivity(WDMyProjectsRenameActivity.class, renameIntent).setup().get();
        EditText name = rename.findViewById(R.id.rename_edit);

        name.setText("");
        rename.findViewById(R.id.rename_done).performClick();
        // An empty name leaves the rename screen open.
        assertFalse(rename.isFinishing());

        name.setText("Summer trip");
        rename.findViewById(R.id.rename_done).performClick();
        assertTrue(rename.isFinishing());
        // Hands the rename screen's result code and intent to the list screen, as the system does
        // when it returns.
        shadowOf(projects).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The name is read back from storage by UUID, not from the object held in memory.
        assertEquals("Summer trip", PhotoBook.loadWithUUID(book[0].getBookId()).getPhotoBookName());
        assertEquals("Summer trip", ((TextView) rowOf(list, book[0].getBookId()).findViewById(R.id.book_name)).getText().toString());
    }

    @Test
    public void aLongPressAndDeleteRemoveTheBook() throws Exception {
        PhotoBook[] book = new PhotoBook[1];
        WDMyProjectsActivity projects = openMyBooks(book).get();
        ListView list = projects.findViewById(R.id.book_list);
        // The count before deleting, to compare with the count after.
        int books = list.getAdapter().getCount();

        rowOf(list, book[0].getBookId()).performLongClick();
        // "Delete" is searched for in the whole window after the long press.
        tap(projects.getWindow().getDecorView(), "Delete");

        assertNull(PhotoBookManager.getInstance().getBookById(book[0].getBookId()));
        // The adapter drops exactly one row, the deleted book.
        assertEquals(books - 1, list.getAdapter().getCount());
    }
}
