package com.obrilin.ratememaybe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrenda.workflow.pages.account.SigninActivityTest;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InitFeedbackFragmentTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // The backend is started once per class, so both tests share it.
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** From the start: Menu, Write a review; the prompt asks "Enjoying the app?". */
    private static Dialog openPrompt(FragmentActivity home) {
        SigninActivityTest.tapDrawerRow(home, R.id.menu_writereview_layout);
        return shown(home, "rate_me_prompt");
    }

    private static Dialog shown(FragmentActivity activity, String tag) {
        // Dialogs are found through their fragment's tag. An unknown tag gives null, and the test
        // then fails on getDialog.
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // The tag is used as the assertion message, so a failure names the dialog.
        assertTrue(tag, dialog.isShowing());
        return dialog;
    }

    @Test
    public void yesLeadsToTheRatingWhoseRateOpensTheStorePage() {
        FragmentActivity home = (FragmentActivity) StartLauncher.start();
        Dialog prompt = openPrompt(home);
        prompt.findViewById(R.id.button_yes).performClick();
        // The click's follow-up work is posted to the main looper. Idling runs it before the
        // dismissal is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());

        Dialog rate = shown(home, "rate_me_rate");
        assertEquals("Rate the app", ((TextView) rate.findViewById(R.id.tv_title)).getText().toString());
        // The Rate button is found by its visible text.
        SigninActivityTest.tapText(rate.getWindow().getDecorView(), "Rate");
        // The intent the Rate tap started is read back from the activity's shadow.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The expected address uses the app's own package name, so it matches whatever id the test
        // build has.
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertFalse(rate.isShowing());
    }

    @Test
    public void noLeadsToTheContactPage() {
        FragmentActivity home = (FragmentActivity) StartLauncher.start();
        Dialog prompt = openPrompt(home);
        prompt.findViewById(R.id.button_no).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(prompt.isShowing());
        // isShown is true only if the view and all its parents are visible.
        assertTrue(home.findViewById(R.id.contactUsQuestionContainer).isShown());
    }
}
