package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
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
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** From the app's start: the template library loaded, three photos picked into a new book. */
    private static PhotoBook pickBook() throws Exception {
        StartLauncher.start();
        // The app asks for the template library at start (and again when its services restart);
        // as in DesignPhotoBookTest it is asked for again, once the country is known, until it shows.
        LayoutTemplateManager templates = LayoutTemplateManager.getInstance();
        templates.isUpdating = false;
        for (int i = 0; i < 300 && templates.getTemplate("10001.1") == null; i++) {
            if (!templates.isUpdating && !com.zalrolix.wrenda.CountryManager.sharedManager().getCurrentCountry().isEmpty()) {
                templates.checkForUpdates();
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PhotoBook book = PhotoBookManager.getInstance().createEmptyBook(true, false);
        for (int i = 1; i <= 3; i++) {
            book.addPhotoItem("Camera", DesignPhotoBookTest.photo(i));
        }
        book.rebuildPhotoSlots();
        PhotoBookManager.getInstance().updateBookType(book, false);
        return book;
    }

    @Test
    public void previewShowsTheBooksPages() throws Exception {
        PhotoBook book = pickBook();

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
