package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackQuestionActivityTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
        System.setProperty("wrenda.server", backend.baseUrl());
        // The API client keeps its server address per country; an earlier test class's backend
        // is gone, so the country is unset to have the launch build the client afresh.
        com.alnoro.wrenda.commonlibrary.data.AppContext.setCountry(null);
    }

    @AfterClass
    public static void stopBackend() {
        System.clearProperty("wrenda.server");
        backend.stop();
    }

    private static FeedbackQuestionActivity open(String name, String email, String help) {
        Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackQuestionActivity.class)
                .putExtra("title", "Feedback").putExtra("priority", "High").putExtra("subject", "Order change");
        FeedbackQuestionActivity activity = Robolectric.buildActivity(FeedbackQuestionActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.feedbackquesion_name)).setText(name);
        ((EditText) activity.findViewById(R.id.feedbackquestion_email)).setText(email);
        ((EditText) activity.findViewById(R.id.feedbackquestion_help_info)).setText(help);
        return activity;
    }

    /** A bad address, or a valid one with the question left blank, is refused with a dialog and nothing is sent. */
    @Test
    public void badEmailOrMissingTextIsRefusedAndNotSent() throws Exception {
        int sent = backend.store().feedback.size();
        FeedbackQuestionActivity activity = open("Ada", "ada-at-example", "Hello");
        shadowOf(activity).clickMenuItem(R.id.navigate_next);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        assertTrue(error.getDialog().isShowing());
        error.dismiss();

        ((EditText) activity.findViewById(R.id.feedbackquestion_email)).setText("ada@example.com");
        ((EditText) activity.findViewById(R.id.feedbackquestion_help_info)).setText("  ");
        shadowOf(activity).clickMenuItem(R.id.navigate_next);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment required = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        assertNotSame(error, required);
        assertTrue(required.getDialog().isShowing());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, backend.store().feedback.size());
    }

    /** Send on the feedback screen posts the user's answer to the backend and confirms it. */
    @Test
    public void sendPostsFeedbackToBackend() throws Exception {
        FeedbackQuestionActivity activity = open("Ada", " ada@example.com ", "The cover is upside down.");
        int sent = backend.store().feedback.size();
        shadowOf(activity).clickMenuItem(R.id.navigate_next);
        for (int i = 0; i < 200 && backend.store().feedback.size() == sent; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) backend.store().feedback.get(sent).get("fields");
        assertEquals("ada@example.com", fields.get("email"));
        assertEquals("The cover is upside down.", fields.get("desc"));
        assertEquals("Order change", fields.get("subject"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
    }
}
