package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArrangePageUndoTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /** The photo id on the current book's page at the index. */
    private static String photoOnPage(int index) {
        return PhotoBookManager.getInstance().getCurrentBook().getPages().get(index).getPhotoItems().get(0).getPhotoId();
    }

    @Test
    public void movedPageIsUndoneAndRedone() throws Exception {
        DesignPhotoBookTest.startAndPickBook(3);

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
