package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
