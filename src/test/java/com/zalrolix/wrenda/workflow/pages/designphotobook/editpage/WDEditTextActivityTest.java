package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WDEditTextActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /** The text view under the view that shows the text. */
    public static TextView showing(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = showing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first text field under the view. */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger drawn across the designer's book, to the left (to the next spread) or to the right. */
    public static void swipe(WDDesignPhotoBookActivity designer, boolean toLeft) {
        View book = (View) designer.findViewById(R.id.page_right).getParent();
        float y = book.getHeight() / 2f;
        float from = toLeft ? book.getWidth() - 10 : 10;
        float step = (toLeft ? -book.getWidth() : book.getWidth()) / 6f;
        long t = SystemClock.uptimeMillis();
        book.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            book.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, from + step * i, y, 0));
        }
        book.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, from + step * 5, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * From the designer's first spread: the user turns to the page's spread (the front cover alone
     * on the right of spread 0, then two pages a spread), taps the page twice quickly to open the
     * page editor on it, and taps the item of its menu that shows the text.
     */
    public static void tapPageMenuItem(WDDesignPhotoBookActivity designer, int pageIndex, int item) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int target = (pageIndex + 1) / 2;
        for (int spread = 1; spread != target; spread += spread < target ? 1 : -1) {
            swipe(designer, spread < target);
        }
        DesignPhotoBookTest.openEditor(designer.findViewById(pageIndex % 2 == 0 ? R.id.page_right : R.id.page_left));
        ((View) showing(designer.getWindow().getDecorView(), designer.getString(item)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the shown text view that shows the text. */
    private static void tapShown(Activity screen, String text) {
        DesignPhotoBookTest.find(screen.getWindow().getDecorView(), view -> view.isShown() && view instanceof TextView
                && text.contentEquals(((TextView) view).getText())).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The text item of the first inner page starts the text screen for the page's captions. The
     * screen's intent.
     */
    private static Intent tapTextItem(WDDesignPhotoBookActivity designer) {
        tapPageMenuItem(designer, 2, R.string.EDIT_PAGE_MENU_TEXT_CAPTION);
        return shadowOf(designer).getNextStartedActivityForResult().intent;
    }

    @Test
    public void textTypedForThePageCaptionIsKeptInThePage() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        Intent intent = tapTextItem(designer);
        WDEditTextActivity textScreen = Robolectric.buildActivity(WDEditTextActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The screen has one field, for the page's text slot; the user types the caption, taps
        // the field for the caption menu and picks Lora on its font tab (Aa). Back asks to save
        // the changed font; Save.
        ViewGroup fields = textScreen.findViewById(R.id.root_layout);
        EditText field = (EditText) ((ViewGroup) fields.getChildAt(0)).getChildAt(0);
        field.setText("Summer by the sea");
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapShown(textScreen, "Aa");
        tapShown(textScreen, "Lora");
        textScreen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textScreen.isFinishing());
        shadowOf(designer).receiveResult(intent, Activity.RESULT_OK, shadowOf(textScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The page keeps the text and font in its caption for the text slot, and the page editor
        // shows the text in that font.
        WDPage page = book.getPages().get(2);
        assertEquals("t01", page.getCaptions().get(0).getSlot());
        assertEquals("Summer by the sea", page.getCaptions().get(0).getStr());
        assertEquals("Lora", page.getCaptions().get(0).getJson().optString("face"));
        assertSame(FontManager.getInstance().findFont("Lora").getTypeface(),
                showing(designer.findViewById(R.id.edit_container), "Summer by the sea").getTypeface());

        // The text item again opens that caption to edit (it used to switch the page back to its
        // no-caption form, which dropped the caption).
        ((View) showing(designer.getWindow().getDecorView(), designer.getString(R.string.EDIT_PAGE_MENU_TEXT_CAPTION)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        intent = shadowOf(designer).getNextStartedActivityForResult().intent;
        textScreen = Robolectric.buildActivity(WDEditTextActivity.class, intent).setup().get();
        assertNotNull(showing(textScreen.findViewById(R.id.root_layout), "Summer by the sea"));
        assertEquals("Summer by the sea", page.getCaptions().get(0).getStr());
    }

    /**
     * The cover's Title item opens the caption editor under the cover on its spine tab (its pages
     * are made when the editor is laid out); the title typed there shows on the cover's spine once
     * the editor is closed with the tick. Back to the book, the page editor opens again on a page
     * tapped twice.
     */
    @Test
    public void coverTitleTypedInTheCaptionEditorShowsOnTheSpine() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        tapPageMenuItem(designer, 0, R.string.EDIT_PAGE_MENU_TEXT_COVER_CAPTION);

        ViewGroup editor = designer.findViewById(R.id.container_edit_caption);
        assertNotNull(showing(editor, designer.getString(R.string.TXT_SPINE)));
        EditText title = (EditText) showing(editor, book.getCoverSpine().getTitle());
        title.setText("Our summer");
        shadowOf(designer).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Our summer", book.getCoverSpine().getTitle());
        assertNull(showing(editor, designer.getString(R.string.TXT_SPINE)));
        assertTrue(showing(designer.findViewById(R.id.all_page_container), "Our summer").isShown());

        designer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(designer.findViewById(R.id.page_right).isShown());
        DesignPhotoBookTest.openEditor(designer);
        assertTrue(designer.findViewById(R.id.all_page_container).isShown());
    }

    /**
     * On the rear cover, Add author (placed by the server's back cover settings) opens the caption
     * editor on the author line; the name typed there shows on the rear cover, and the book shows
     * its pages again once the page editor is left.
     */
    @Test
    public void authorAddedOnTheRearCoverShowsThere() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        DesignPhotoBookTest.waitForSettings();
        tapPageMenuItem(designer, PageViewFactory.instance().getPhotoBookWidth() - 1, R.string.EDIT_PAGE_MENU_ADD_AUTHOR);

        field(designer.findViewById(R.id.container_edit_caption)).setText("Anna Smith");
        shadowOf(designer).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Anna Smith", book.getLastPage().getDedicationCaption().getStr());
        assertTrue(showing(designer.findViewById(R.id.all_page_container), "Anna Smith").isShown());
        designer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(designer.findViewById(R.id.page_right).isShown());
    }
}
