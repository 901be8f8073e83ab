package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.zalrolix.wrenda.utilities.networking.PromoOverlayLogger;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArrangePageUndoTest {
    private static BackendServer backend;

    /** As DesignPhotoBookTest: the backend at the address the app's API client keeps. */
    @BeforeClass
    public static void startBackend() throws Exception {
        String server = System.getProperty("wrenda.server");
        backend = BackendServer.start(server == null ? 0 : URI.create(server).getPort(), BackendServer.defaultDataDir());
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The photo id on the current book's page at the index. */
    private static String photoOnPage(int index) {
        return PhotoBookManager.getInstance().getCurrentBook().getPages().get(index).getPhotoItems().get(0).getPhotoId();
    }

    @Test
    public void movedPageIsUndoneAndRedone() throws Exception {
        StartLauncher.start();
        // As DesignPhotoBookTest, the template library is asked for again as the app does when its
        // services restart. The ask needs the install id, which the promo overlay logger makes on
        // its first use; the start alone reaches it only late (first test in a run).
        PromoOverlayLogger.getInstance();
        LayoutTemplateManager.getInstance().isUpdating = false;
        LayoutTemplateManager.getInstance().checkForUpdates();
        for (int i = 0; i < 200 && LayoutTemplateManager.getInstance().getTemplate("10001.1") == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PhotoBook book = PhotoBookManager.getInstance().createEmptyBook(true, false);
        for (int i = 1; i <= 3; i++) {
            book.addPhotoItem("Camera", DesignPhotoBookTest.photo(i));
        }
        book.rebuildPhotoSlots();
        PhotoBookManager.getInstance().updateBookType(book, false);

        WDArrangePageActivity activity = Robolectric.buildActivity(WDArrangePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        WDArrangePageFragment fragment = (WDArrangePageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("1", photoOnPage(2));
        assertEquals("2", photoOnPage(3));

        // The grid drops its first inner page (grid position 3) onto the next one; the next
        // edit's backup records the move as its own undo step.
        fragment.getAdapter().onPageMoved(3, 4);
        PhotoBookManager.getInstance().backupCurrentBook();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", photoOnPage(2));
        assertEquals("1", photoOnPage(3));

        ViewGroup undoRedo = activity.findViewById(R.id.btnUndo);
        undoRedo.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", photoOnPage(2));
        assertEquals("2", photoOnPage(3));

        undoRedo.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", photoOnPage(2));
        assertEquals("1", photoOnPage(3));
    }
}
