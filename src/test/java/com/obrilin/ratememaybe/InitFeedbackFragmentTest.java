package com.obrilin.ratememaybe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrendafr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InitFeedbackFragmentTest {

    private static InitFeedbackFragment show(FragmentActivity activity, InitFeedbackFragment.ReviewPromptListener listener) {
        InitFeedbackFragment prompt = new InitFeedbackFragment();
        prompt.configure(0, "Enjoying the app?", "Tell us", listener);
        prompt.show(activity.getSupportFragmentManager(), "review");
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return prompt;
    }

    @Test
    public void yesTellsTheListenerAndClosesThePrompt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final int[] answers = {0, 0};
        InitFeedbackFragment prompt = show(activity, new InitFeedbackFragment.ReviewPromptListener() {
            @Override
            public void onYesClicked() {
                answers[0]++;
            }

            @Override
            public void onNoClicked() {
                answers[1]++;
            }
        });
        Dialog dialog = prompt.getDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.button_yes).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, answers[0]);
        assertEquals(0, answers[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutAListenerTheAnswerIsLoggedAndThePromptStaysOpen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        InitFeedbackFragment prompt = show(activity, null);
        Dialog dialog = prompt.getDialog();

        dialog.findViewById(R.id.button_no).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.isShowing());
    }
}
