package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.view.WDPageView;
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
    }
}
