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
 * ({@link EmailFeedbackFragment}). {@link #k()} shows it now; {@link #m()} counts a launch and
 * shows it only once enough launches have passed and the user has neither rated nor declined.
 */
public class b_2 {

    static final String PREFS_NAME = "rate_me_maybe";
    static final String KEY_LAUNCHES = "launch_count";
    static final String KEY_DONT_SHOW = "dont_show_again";
    /** Launches counted before the prompt first shows, and again after each "later". */
    static final int LAUNCHES_UNTIL_PROMPT = 5;

    /** Callbacks: a rated, b declined, c later, d did not like the app (the caller offers contact); e is not called. */
    public interface a_2 {
        void a();

        void b();

        void c();

        void d();

        void e();
    }

    private final FragmentActivity activity;
    private final boolean fromMenu;
    private a_2 listener;
    private String title;
    private String message;
    private String rateText;
    private String laterText;
    private String noThanksText;

    public b_2(FragmentActivity activity, boolean fromMenu) {
        this.activity = activity;
        this.fromMenu = fromMenu;
        title = AppStrings.getString(R.string.DLG_TITLE_RATE_ASK);
        message = AppStrings.getString(R.string.DLG_TEXT_GOOD_FEEDBACK);
        rateText = AppStrings.getString(R.string.BTN_RATE);
        laterText = AppStrings.getString(R.string.BTN_LATER);
        noThanksText = AppStrings.getString(R.string.BTN_NO_THANKS);
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Title of the rating dialog. */
    public void a(String title) {
        this.title = title;
    }

    /** Message of the rating dialog. */
    public void b(String message) {
        this.message = message;
    }

    /** Text of the rate button. */
    public void c(String text) {
        this.rateText = text;
    }

    /** Text of the later button. */
    public void d(String text) {
        this.laterText = text;
    }

    /** Text of the no-thanks button. */
    public void e(String text) {
        this.noThanksText = text;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Counts this launch and shows the prompt when it is due. */
    public void m() {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            k();
        }
    }

    /** Shows the prompt now. */
    public void k() {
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
        dialog.configure(0, title, message, rateText, fromMenu ? noThanksText : laterText,
                new EmailFeedbackFragment.EmailFeedbackListener() {
                    @Override
                    public void onRightClicked() {
                        prefs().edit().putBoolean(KEY_DONT_SHOW, true).apply();
                        openStore();
                        if (listener != null) listener.a();
                    }

                    @Override
                    public void onLeftClicked() {
                        if (fromMenu) {
                            prefs().edit().putBoolean(KEY_DONT_SHOW, true).apply();
                            if (listener != null) listener.b();
                        } else {
                            prefs().edit().putInt(KEY_LAUNCHES, 0).apply();
                            if (listener != null) listener.c();
                        }
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "rate_me_rate");
    }

    private void showFeedbackDialog() {
        prefs().edit().putBoolean(KEY_DONT_SHOW, true).apply();
        if (listener != null) {
            listener.d();
            return;
        }
        EmailFeedbackFragment dialog = new EmailFeedbackFragment();
        dialog.configure(0, AppStrings.getString(R.string.DLG_TITLE_RATE_FEEDBACK),
                AppStrings.getString(R.string.DLG_TEXT_RATE_FEEDBACK), AppStrings.getString(R.string.BTN_SEND_FEEDBACK),
                noThanksText, new EmailFeedbackFragment.EmailFeedbackListener() {
                    @Override
                    public void onRightClicked() {
                        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
                        intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onLeftClicked() {
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "rate_me_feedback");
    }

    private void openStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
}
