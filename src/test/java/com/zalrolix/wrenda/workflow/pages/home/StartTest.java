package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivityTest;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    @Test
    public void startReachesHome() {
        Activity activity = StartLauncher.start();
        assertTrue(activity instanceof StartActivity);
        assertTrue(activity.findViewById(R.id.welcome_fragment_viewpager).isShown());
    }

    @Test
    public void theStartsFirstRequestCarriesTheDeviceId() throws Exception {
        List<String> devices = StartLauncher.store().devices;
        int before = devices.size();
        StartLauncher.start();
        for (int i = 0; i < 100 && devices.size() <= before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(TextUtils.isEmpty(devices.get(before)));
    }

    @Test
    public void getStartedBeforeTheTemplatesArriveOpensTheNewBookOnceTheyDo() throws Exception {
        // A fresh install: no layout templates on the device and no library update under way (the
        // template manager outlives a test).
        PhotoBookManager.clearTemplates(false);
        LayoutTemplateManager.getInstance().isUpdating = false;
        Activity home = StartLauncher.launch();
        SelectPhotoActivityTest.tapGetStarted(home);

        // The loading dialog waits for the templates; then the picker opens on the new book.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Intent[] picker = {null};
        for (int i = 0; i < 100 && picker[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            picker[0] = shadowOf(home).getNextStartedActivity();
        }
        SelectPhotoPicker.resetIsShown();
        assertEquals(SelectPhotoActivity.class.getName(), picker[0].getComponent().getClassName());
        assertFalse(loading.isShowing());
        assertNotNull(PhotoBookManager.getInstance().getCurrentBook().getPages().get(0).getTemplate());
    }
}
