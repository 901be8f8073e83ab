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
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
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
public class ChangeLayoutTest {
    private static BackendServer backend;

    /** As DesignPhotoBookTest: the app's API client keeps the first server address it was given. */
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

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void choosingAnotherLayoutChangesThePageTemplateAndKeepsItsPhoto() throws Exception {
        // A user who chose the US on an earlier run: the API calls carry the install id (made by
        // the promo logger on its first use) and the country.
        PromoOverlayLogger.getInstance();
        CountryManager.sharedManager().setCountry("US", "en");
        StartLauncher.start();
        // As DesignPhotoBookTest: the start fetches the library only on its first run in this
        // process, so the update is asked for again as the app does when its services restart.
        LayoutTemplateManager.getInstance().isUpdating = false;
        LayoutTemplateManager.getInstance().checkForUpdates();
        for (int i = 0; i < 200 && LayoutTemplateManager.getInstance().getTemplate("10001.1") == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        PhotoBook book = PhotoBookManager.getInstance().createEmptyBook(true, false);
        for (int i = 1; i <= 3; i++) {
            book.addPhotoItem("Camera", DesignPhotoBookTest.photo(i));
        }
        book.rebuildPhotoSlots();
        PhotoBookManager.getInstance().updateBookType(book, false);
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
