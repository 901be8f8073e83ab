/*
 * Runs the rate prompt from two entry points and remembers the user's answer in a private
 * SharedPreferences file: a launch count, and a flag that stops all automatic prompts. run()
 * counts launches and calls forceShow() when due. forceShow() asks whether the user likes the app,
 * and the answer leads to showRateDialog() or showFeedbackDialog(). The dialog texts are read from
 * the fields when the rating dialog is built, so setters called before the user answers still take
 * effect.
 */
package com.obrilin.ratememaybe;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrendafr.R;

/**
 * Rate-me prompt. It first asks whether the user likes the app ({@link InitFeedbackFragment});
 * a yes leads to the rating dialog (rate, later, no thanks), a no to the feedback offer
 * ({@link EmailFeedbackFragment}). {@link #forceShow()} shows it now; {@link #run()} counts a launch and
 * shows it only once enough launches have passed and the user has neither rated nor declined.
 */
public class RateMeMaybe {

    /**
     * Keys of the preference file: the launch counter, and the flag that ends automatic prompting.
     */
    static final String PREFS_NAME = "rate_me_maybe";
    static final String KEY_LAUNCHES = "launch_count";
    static final String KEY_DONT_SHOW = "dont_show_again";
    /** Launches counted before the prompt first shows, and again after each "later". */
    static final int LAUNCHES_UNTIL_PROMPT = 5;

    /** Callbacks: onRated rated, onDeclined declined, onLater later, onDislikedApp did not like the app (the caller offers contact); onUnused is not called. */
    public interface OnRMMUserChoiceListener {
        void onRated();

        void onDeclined();

        void onLater();

        void onDislikedApp();

        void onUnused();
    }

    private final FragmentActivity activity;
    /**
     * From a menu, the rating dialog's left button is "no thanks" and declines for good; otherwise
     * it is "later".
     */
    private final boolean fromMenu;
    private OnRMMUserChoiceListener listener;
    private String title;
    private String message;
    private String rateText;
    private String laterText;
    private String noThanksText;

    public RateMeMaybe(FragmentActivity activity, boolean fromMenu) {
        this.activity = activity;
        this.fromMenu = fromMenu;
        title = AppStrings.getString(R.string.DLG_TITLE_RATE_ASK);
        message = AppStrings.getString(R.string.DLG_TEXT_GOOD_FEEDBACK);
        rateText = AppStrings.getString(R.string.BTN_RATE);
        laterText = AppStrings.getString(R.string.BTN_LATER);
        noThanksText = AppStrings.getString(R.string.BTN_NO_THANKS);
    }

    /**
     * Optional. With none set, no choice is reported and a dislike opens the built-in feedback
     * offer.
     */
    public void setAdditionalListener(OnRMMUserChoiceListener listener) {
        this.listener = listener;
    }

    /** Title of the rating dialog. */
    public void setDialogTitle(String title) {
        this.title = title;
    }

    /** Message of the rating dialog. */
    public void setDialogMessage(String message) {
        this.message = message;
    }

    /** Text of the rate button. */
    public void setPositiveBtn(String text) {
        this.rateText = text;
    }

    /** Text of the later button. */
    public void setNeutralBtn(String text) {
        this.laterText = text;
    }

    /** Text of the no-thanks button. */
    public void setNegativeBtn(String text) {
        this.noThanksText = text;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Counts this launch and shows the prompt when it is due. */
    public void run() {
        SharedPreferences prefs = prefs();
        // Once the user has declined, rated or disliked the app, launches are no longer counted.
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
        // At or past the threshold the prompt shows on every launch. The count goes from 4 to 5
        // and the prompt shows, and it keeps showing at 6, 7 and so on until "later" resets the
        // count or the flag is set.
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            forceShow();
        }
    }

    /** Shows the prompt now. */
    public void forceShow() {
        InitFeedbackFragment prompt = new InitFeedbackFragment();
        prompt.configure(0, AppStrings.getString(R.string.DLG_TITLE_RATE_ENJOY), null,
                new InitFeedbackFragment.ReviewPromptListener() {
                    @Override
                    public void onYesClicked() {
                        showRateDialog();
                    }

                    @Override
                    public void onNoClicked() {
                        showFeedbackDialog();
                    }
                });
        prompt.show(activity.getSupportFragmentManager(), "rate_me_prompt");
    }

    private void showRateDialog() {
        EmailFeedbackFragment dialog = new EmailFeedbackFragment();
        // The right button rates, and the left is "later" or "no thanks" depending on fromMenu.
        dialog.configure(0, title, message, rateText, fromMenu ? noThanksText : laterText,
                new EmailFeedbackFragment.EmailFeedbackListener() {
                    @Override
                    public void onRightClicked() {
                        // The flag is set before the store opens, and then the listener hears
                        // onRated.
                        prefs().edit().putBoolean(KEY_DONT_SHOW, true).apply();
                        openStore();
                        if (listener != null) listener.onRated();
                    }

                    @Override
                    public void onLeftClicked() {
                        // From the menu the left button declines for good. Otherwise the count
                        // goes back to 0, so five more counted launches pass before the next
                        // prompt.
                        if (fromMenu) {
                            prefs().edit().putBoolean(KEY_DONT_SHOW, true).apply();
                            if (listener != null) listener.onDeclined();
                        } else {
                            prefs().edit().putInt(KEY_LAUNCHES, 0).apply();
                            if (listener != null) listener.onLater();
                        }
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "rate_me_rate");
    }

    private void showFeedbackDialog() {
        // Set first, so a dislike ends automatic prompts whatever the user does next.
        prefs().edit().putBoolean(KEY_DONT_SHOW, true).apply();
        if (listener != null) {
            // With a listener, the caller offers contact itself and the built-in dialog is
            // skipped.
            listener.onDislikedApp();
            return;
        }
        EmailFeedbackFragment dialog = new EmailFeedbackFragment();
        dialog.configure(0, AppStrings.getString(R.string.DLG_TITLE_RATE_FEEDBACK),
                AppStrings.getString(R.string.DLG_TEXT_RATE_FEEDBACK), AppStrings.getString(R.string.BTN_SEND_FEEDBACK),
                noThanksText, new EmailFeedbackFragment.EmailFeedbackListener() {
                    @Override
                    public void onRightClicked() {
                        // The send button opens the feedback question screen, with its title
                        // passed as an extra.
                        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
                        intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                        activity.startActivity(intent);
                    }

                    // Nothing more to do, because the flag is already set.
                    @Override
                    public void onLeftClicked() {
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "rate_me_feedback");
    }

    private void openStore() {
        // The market: link opens the store app. When no activity handles it, the store's web page
        // opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
}
