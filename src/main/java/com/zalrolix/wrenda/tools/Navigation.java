package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.Intent;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;

/**
 * Returns to the start screen, which shows home when it resumes.
 */
public final class Navigation {
    private Navigation() {
    }

    public static void switchToHomeActivity(Activity activity) {
        switchToHomeActivity(activity, true);
    }

    /** finishCurrent closes the calling screen as well. */
    public static void switchToHomeActivity(Activity activity, boolean finishCurrent) {
        BaseStartActivity.pendingHomeShow = true;
        startHome(activity, finishCurrent);
    }

    /**
     * After a sign-in or language change: with rebuildHome the start screen builds home again
     * rather than only showing it.
     */
    public static void switchToHomeActivityLanguageUpdated(Activity activity, boolean finishCurrent, boolean rebuildHome) {
        BaseStartActivity.pendingHomeShow = true;
        BaseStartActivity.pendingHomeFragment = rebuildHome;
        startHome(activity, finishCurrent);
    }

    private static void startHome(Activity activity, boolean finishCurrent) {
        Intent intent = new Intent(activity, BaseStartActivity.getWorkingStartActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        if (finishCurrent) {
            activity.finish();
        }
    }
}
