package com.zalrolix.wrenda.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrolix.wrenda.DeepLinkWatchDogActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    @Test
    public void pushPostsNotification() {
        Robolectric.buildActivity(StartActivity.class).setup();
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        FirebaseMessagingService.deliver(service, new RemoteMessage.Builder("server")
                .addData("message", "Your book has shipped")
                .addData("msg_title", "Shipping")
                .addData("msg_id", "m1")
                .build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(999);
        assertEquals("Shipping", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your book has shipped", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void pushWithExternalLinkOpensItThroughTheWatchdog() {
        Robolectric.buildActivity(StartActivity.class).setup();
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        FirebaseMessagingService.deliver(service, new RemoteMessage.Builder("server")
                .addData("message", "Our new album")
                .addData("ex_uri", "https://shop.example/album")
                .addData("msg_id", "m2")
                .build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(manager).getNotification(999).contentIntent).getSavedIntent();
        Activity watchDog = Robolectric.buildActivity(DeepLinkWatchDogActivity.class, tapped).setup().get();
        Intent opened = shadowOf(watchDog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/album", opened.getDataString());
    }
}
