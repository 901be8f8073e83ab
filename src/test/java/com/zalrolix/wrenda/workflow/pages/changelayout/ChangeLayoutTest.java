package com.zalrolix.wrenda.workflow.pages.changelayout;

import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChangeLayoutTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void choosingAnotherLayoutChangesThePageTemplateAndKeepsItsPhoto() throws Exception {
        // A user who chose the US on an earlier run.
        CountryManager.sharedManager().setCountry("US", "en");
        DesignPhotoBookTest.startAndPickBook(3);
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The layout screen opens on the first page as the page editor opens it.
        WDPageView pageView = (WDPageView) ((ViewGroup) designer.findViewById(R.id.page_right)).getChildAt(0);
        WDPage page = pageView.getWDPage();
        String oldTemplate = page.getTemplate().getVersionedId();
        ChangeLayoutManager.instance().applyLayout(page, pageView.getPageIndex());
        Intent intent = new Intent(designer, WDChangeLayoutActivity.class).putExtra("page_index", pageView.getPageIndex());
        WDChangeLayoutActivity activity = Robolectric.buildActivity(WDChangeLayoutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // A tap on the first offered layout other than the page's own applies it.
        CustomRecyclerView templates = activity.findViewById(R.id.recycler_view);
        int other = 0;
        while (ChangeLayoutManager.instance().getLayouts().get(other).getVersionedId().equals(oldTemplate)) {
            other++;
        }
        String newTemplate = ChangeLayoutManager.instance().getLayouts().get(other).getVersionedId();
        templates.scrollToPosition(other);
        shadowOf(Looper.getMainLooper()).idle();
        View item = templates.getLayoutManager().findViewByPosition(other);
        tap(templates, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();

        WDPage changed = PhotoBookManager.getInstance().getCurrentBook().getPages().get(2);
        assertNotEquals(oldTemplate, newTemplate);
        assertEquals(newTemplate, changed.getTemplate().getVersionedId());
        assertEquals("1", changed.getPhotoItems().get(0).getPhotoId());
    }
}
