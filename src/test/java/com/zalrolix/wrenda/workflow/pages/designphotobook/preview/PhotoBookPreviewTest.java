package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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

    @Test
    public void previewShowsTheBooksPages() throws Exception {
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);

        // As the basket's preview link opens it.
        PhotoBookManager.getInstance().setCurrentBook(book);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WDPhotoBookPreviewActivity.class);
        intent.putExtra("is_soft_cover", false);
        intent.putExtra("uuid", book.getBookId());
        WDPhotoBookPreviewActivity activity = Robolectric.buildActivity(WDPhotoBookPreviewActivity.class, intent).setup().get();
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
