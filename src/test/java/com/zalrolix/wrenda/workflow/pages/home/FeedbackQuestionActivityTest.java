/*
 * Robolectric tests of the contact form for suggestions. They check that bad input is refused with
 * a dialog and nothing sent, and that a valid form is posted to the backend and confirmed. open
 * walks from the home screen through the drawer to the form, builds the form's activity from the
 * recorded intent and fills in its three fields. Each test counts the backend store's feedback
 * entries before sending, so entries from earlier tests don't affect the checks.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackQuestionActivityTest {
    /**
     * The backend is shared by both tests; they read its store directly to see what the app
     * posted.
     */
    private static BackendServer backend;

    /** At the address an earlier test class gave the app: its API client keeps the address it was given. */
    @BeforeClass
    public static void startBackend() throws Exception {
        // The address an earlier class set in this property gives the port; when none was set, 0
        // is passed.
        String server = System.getProperty("wrenda.server");
        backend = BackendServer.start(server == null ? 0 : URI.create(server).getPort(), BackendServer.defaultDataDir());
        // The actual base URL is written back, so later classes start on the same port.
        System.setProperty("wrenda.server", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** From the start: Menu, Contact us, "I have a suggestion", then the form typed in. */
    private static FeedbackQuestionActivity open(String name, String email, String help) {
        Activity home = StartLauncher.start();
        SigninActivityTest.tapDrawerRow(home, R.id.menu_contactus_layout);
        SigninActivityTest.tapText(home, "I have a suggestion");
        // The form activity is built from the intent the home screen recorded, since Robolectric
        // doesn't start it by itself.
        FeedbackQuestionActivity activity = Robolectric.buildActivity(FeedbackQuestionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.feedbackquesion_name)).setText(name);
        ((EditText) activity.findViewById(R.id.feedbackquestion_email)).setText(email);
        ((EditText) activity.findViewById(R.id.feedbackquestion_help_info)).setText(help);
        return activity;
    }

    /** A bad address, or a valid one with the question left blank, is refused with a dialog and nothing is sent. */
    @Test
    public void badEmailOrMissingTextIsRefusedAndNotSent() throws Exception {
        List<Map<String, Object>> feedback = backend.store().feedback;
        int sent = feedback.size();
        FeedbackQuestionActivity activity = open("Ada", "ada-at-example", "Hello");
        SigninActivityTest.tapText(activity, "Send");
        // The refusal dialog is found through the fragment manager by its tag.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        assertTrue(error.getDialog().isShowing());
        // Dismissing the first dialog lets the next lookup show whether a new one appears.
        error.dismiss();

        ((EditText) activity.findViewById(R.id.feedbackquestion_email)).setText("ada@example.com");
        ((EditText) activity.findViewById(R.id.feedbackquestion_help_info)).setText("  ");
        SigninActivityTest.tapText(activity, "Send");
        DialogFragment required = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        // A different fragment proves the blank question raised its own dialog rather than leaving
        // the first one on screen.
        assertNotSame(error, required);
        assertTrue(required.getDialog().isShowing());
        // The short sleep and idle give a send that ran anyway time to reach the backend before
        // the count is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, feedback.size());
    }

    /** Send on the feedback screen posts the user's answer to the backend and confirms it. */
    @Test
    public void sendPostsFeedbackToBackend() throws Exception {
        // The spaces around the address are checked below; the backend must receive it without
        // them.
        FeedbackQuestionActivity activity = open("Ada", " ada@example.com ", "The cover is upside down.");
        List<Map<String, Object>> feedback = backend.store().feedback;
        int sent = feedback.size();
        SigninActivityTest.tapText(activity, "Send");
        // The app's answer: its dialog replaces the progress dialog once the backend has answered.
        for (int i = 0; i < 200 && (ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
            // The loop polls at most 200 times, advancing the looper 100 ms and sleeping 25 ms
            // real time each round. It stops once the latest dialog is a showing dialog that isn't
            // the progress one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> fields = (Map<String, Object>) feedback.get(sent).get("fields");
        assertEquals("ada@example.com", fields.get("email"));
        assertEquals("The cover is upside down.", fields.get("desc"));
        assertEquals("Suggestion", fields.get("subject"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        assertEquals("Message sent", shadowOf(done).getTitle().toString());
    }
}
