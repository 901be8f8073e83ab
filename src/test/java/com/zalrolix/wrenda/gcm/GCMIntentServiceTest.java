/*
 * Delivers Firebase messages directly to GCMIntentService and reads back the notification it posts
 * with id 999. The test then replays the notification's saved content intent to see what a tap
 * opens. A push that carries ex_uri is tapped into DeepLinkWatchDogActivity, which opens the link
 * with ACTION_VIEW. A push sent through the store is tapped into StartActivity, which routes it
 * once the launch answer arrives, so that path polls the main looper. A reminder broadcast to
 * WDLocalBroadCastReceiver posts its own notification under the receiver's id.
 */
package com.zalrolix.wrenda.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrolix.wrenda.DeepLinkWatchDogActivity;
import com.zalrolix.wrenda.mode.WDLocalBroadCastReceiver;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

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

    /** A push with this external link arrives and its notification is tapped: what opens. */
    private static Intent openedFromPush(String exUri) {
        // The start screen is set up before the service runs, so the app has completed its launch
        // when the push arrives.
        Robolectric.buildActivity(StartActivity.class).setup();
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        // deliver calls the service's message handling directly with the data fields message,
        // ex_uri and msg_id.
        FirebaseMessagingService.deliver(service, new RemoteMessage.Builder("server")
                .addData("message", "Our new album")
                .addData("ex_uri", exUri)
                .addData("msg_id", "m2")
                .build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 999 is the notification id both helpers read push notifications from. getSavedIntent
        // unwraps the PendingIntent, which gives the intent a tap would send.
        Intent tapped = shadowOf(shadowOf(manager).getNotification(999).contentIntent).getSavedIntent();
        // The tapped intent goes to the watchdog, and whatever the watchdog starts is the answer.
        Activity watchDog = Robolectric.buildActivity(DeepLinkWatchDogActivity.class, tapped).setup().get();
        return shadowOf(watchDog).getNextStartedActivity();
    }

    @Test
    public void pushWithExternalLinkOpensItThroughTheWatchdog() {
        Intent opened = openedFromPush("https://shop.example/album");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The external link reaches the opened intent's data unchanged.
        assertEquals("https://shop.example/album", opened.getDataString());
    }

    /** The link's own query (?id=7&ref=push) stays part of the link that opens. */
    @Test
    public void pushWithExternalLinkWithAQueryOpensTheWholeLink() {
        Intent opened = openedFromPush("https://shop.example/album?id=7&ref=push");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The whole link arrives, query included, so the & in ex_uri does not split it into
        // separate fields.
        assertEquals("https://shop.example/album?id=7&ref=push", opened.getDataString());
    }

    /**
     * The shop sends a push to the app's device: it shows as a notification, and a tap
     * opens the app, whose launch answer repeats the push for it to route; returns the screen opened.
     */
    private static Intent sendAndTap(Map<String, String> push) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("server");
        // The store builds the push data for its first registered device, and each field is copied
        // into the message. devices.get(0) needs a registered device; the calling test runs
        // StartLauncher.start() first.
        StartLauncher.store().sendPush(StartLauncher.store().devices.get(0), push).forEach(message::addData);
        FirebaseMessagingService.deliver(Robolectric.setupService(GCMIntentService.class), message.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(999);
        // The notification title comes from msg_title and its text comes from message.
        assertEquals(push.get("msg_title"), shadowOf(notification).getContentTitle().toString());
        assertEquals(push.get("message"), shadowOf(notification).getContentText().toString());

        // This time the tap opens StartActivity itself, which must fetch the launch answer before
        // it routes.
        Activity start = Robolectric.buildActivity(StartActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        Intent opened = null;
        // The loop polls up to 100 rounds. Each round sleeps 100 ms of real time, so the network
        // threads can answer, then runs 200 ms of looper time. It stops at the first started
        // activity and returns null if none appears.
        for (int wait = 0; wait < 100 && opened == null; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            opened = shadowOf(start).getNextStartedActivity();
        }
        return opened;
    }

    @Test
    public void twoPushesEachOpenTheirScreenWhenTapped() throws Exception {
        StartLauncher.start();
        // With push_uri set, the tap routes into my projects, as it would from a deep link.
        Intent myBooks = sendAndTap(Map.of("msg_title", "Your book", "message", "It is waiting for you",
                "type", "campaign", "push_uri", "wrendaapp://open?jump=my_books"));
        assertEquals(WDMyProjectsActivity.class.getName(), myBooks.getComponent().getClassName());
        // Without push_uri, the campaign push opens NotificationAlert and passes its message as
        // notification_info. It reuses id 999, so it replaces the first notification.
        Intent alert = sendAndTap(Map.of("msg_title", "Sale", "message", "Half price on books today", "type", "campaign"));
        assertEquals(NotificationAlert.class.getName(), alert.getComponent().getClassName());
        assertEquals("Half price on books today", alert.getStringExtra("notification_info"));
    }

    /** The reminder alarm's broadcast (its title and message extras) posts the reminder notification. */
    @Test
    public void reminderAlarmShowsItsNotification() {
        Robolectric.buildActivity(StartActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        // An explicit broadcast to the receiver carries the alarm_title and alarm_message extras.
        app.sendBroadcast(new Intent(app, WDLocalBroadCastReceiver.class)
                .putExtra("alarm_title", "Your book is waiting").putExtra("alarm_message", "Finish it today"));
        // Idling the looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is posted under the receiver's own notificationId, not the push id 999.
        Notification reminder = shadowOf(manager).getNotification(WDLocalBroadCastReceiver.notificationId);
        assertEquals("Your book is waiting", shadowOf(reminder).getContentTitle().toString());
        assertEquals("Finish it today", shadowOf(reminder).getContentText().toString());
        // Tapping the reminder opens StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
