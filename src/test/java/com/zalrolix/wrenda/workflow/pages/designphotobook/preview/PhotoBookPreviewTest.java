package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.next;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.waitFor;
import static com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivityTest.waitForNext;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookPreviewTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /** The account and the cart are kept for the whole process; later tests start without them. */
    @After
    public void signOutAndEmptyTheCart() {
        AccountManager.logoutByUser();
        PBCart.getInstance().clearAllItems();
    }

    /** The text fields under the view, in their order. */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * From the start: a book of picked photos, the designer's Checkout, its size and Next, the
     * sign-up and the first address, to the basket; its Preview link opens the book's preview.
     */
    @Test
    public void previewShowsTheBooksPages() throws Exception {
        // The device holds no other project (as ChooseSizeTest: the size screen's Next stops at
        // books earlier tests saved with layouts this run's library lacks).
        PhotoBookManager.getInstance().deleteLoadedBooks();
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        waitFor(DeveloperPreference::isReady);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(designer).clickMenuItem(R.string.TXT_CHECKOUT);
        Activity sizes = next(designer);
        ((LinearLayout) sizes.findViewById(R.id.content_layout)).getChildAt(0).performClick();
        shadowOf(sizes).clickMenuItem(R.string.navigate_next);
        Activity signup = next(sizes);
        ((EditText) signup.findViewById(R.id.edtFirstname)).setText("Ann");
        ((EditText) signup.findViewById(R.id.edtLastname)).setText("Lee");
        ((EditText) signup.findViewById(R.id.edtEmail)).setText("preview@example.com");
        ((EditText) signup.findViewById(R.id.edtPassword)).setText("secret12");
        signup.findViewById(R.id.btnCreateAccount).performClick();
        waitForNext(signup);
        Activity form = next(signup);
        String[] address = {"Ann", "Lee", "100 Main Street", "", "Springfield", "IL", "62701", "5551234567"};
        List<EditText> fields = fields(form.getWindow().getDecorView(), new ArrayList<>());
        for (int i = 0; i < address.length; i++) {
            fields.get(i).setText(address[i]);
        }
        form.findViewById(R.id.shipping_address_save).performClick();
        waitForNext(form);
        Activity basket = next(form);
        // The basket's row takes its links once the cart's prices came: its cover shows the book's page.
        waitFor(() -> basket.findViewById(R.id.txtPreview) != null && basket.findViewById(R.id.txtPreview).isShown()
                && ((ViewGroup) basket.findViewById(R.id.bookcover)).getChildAt(0) instanceof WDPageView);
        basket.findViewById(R.id.txtPreview).performClick();
        WDPhotoBookPreviewActivity activity = next(basket);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(activity.isFinishing());
        ViewGroup right = activity.findViewById(R.id.page_right);
        WDPageView cover = (WDPageView) right.getChildAt(0);
        assertSame(book.getPages().get(0), cover.getWDPage());

        // Two swipes to the left turn to the spread of pages 2 and 3: page 2 shows, with its photo.
        swipeLeft(activity);
        swipeLeft(activity);
        ViewGroup left = activity.findViewById(R.id.page_left);
        WDPageView page = (WDPageView) left.getChildAt(0);
        assertSame(book.getPages().get(3), page.getWDPage());
        // It lies on the screen, below the action bar.
        int[] at = new int[2];
        page.getLocationInWindow(at);
        assertTrue(page.isShown() && page.getWidth() > 0 && page.getHeight() > 0);
        assertTrue(at[1] >= activity.getActionBar().getHeight() && at[0] >= 0
                && at[0] + page.getWidth() <= activity.getWindow().getDecorView().getWidth());
        ImageTouchView photo = (ImageTouchView) DesignPhotoBookTest.find(page, view -> view instanceof ImageTouchView);
        assertNotNull(photo.getDrawable());
    }

    /** A finger drawn from the right of the page to the left across the screen. */
    private static void swipeLeft(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        int y = screen.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, screen.getWidth() - 40, y, 0));
        for (int i = 1; i <= 5; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, screen.getWidth() - 40 - 50 * i, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 30, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
