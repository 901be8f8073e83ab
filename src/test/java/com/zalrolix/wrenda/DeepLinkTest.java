package com.zalrolix.wrenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    @Test
    public void myBooksLinkOpensMyProjects() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wrenda://open?jump=my_books"));
        Activity watchDog = Robolectric.buildActivity(DeepLinkWatchDogActivity.class, link).setup().get();
        assertTrue(watchDog.isFinishing());
        Intent forwarded = shadowOf(watchDog).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), forwarded.getComponent().getClassName());

        Activity start = Robolectric.buildActivity(StartActivity.class, forwarded).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(WDMyProjectsActivity.class.getName(), opened.getComponent().getClassName());
    }
}
