/*
 * Base for the change layout fragments. onAttach stores the activity as context, reads the display
 * metrics and sets padMode. A configuration change refreshes the metrics but not padMode; padMode
 * is updated only by refreshViews or on the next attach. Subclasses that override refreshViews
 * should call super so that padMode follows the current screen.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.zalrolix.wrenda.FBYBaseFragment;

/**
 * Base of the change layout screen's fragments: the screen metrics they size their views from,
 * the context while attached, and whether the screen is a tablet's (pad mode: the shorter side at
 * least 600 dp), which changes their layout.
 */
public abstract class WDCLBaseFragment extends FBYBaseFragment {

    private static final int PAD_MIN_SHORT_SIDE_DP = 600;

    protected Context context;
    protected DisplayMetrics displayMetrics = new DisplayMetrics();
    protected boolean padMode = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // getMetrics fills the existing object, so subclasses holding a reference to
        // displayMetrics see the new values.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        padMode = isPadMode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    /** The screen is a tablet's: its shorter side is at least 600 dp. */
    public boolean isPadMode() {
        // With no context at all, the last computed value is returned.
        Context ctx = context != null ? context : getActivity();
        if (ctx == null) {
            return padMode;
        }
        Configuration configuration = ctx.getResources().getConfiguration();
        // smallestScreenWidthDp stays the same when the screen rotates, so the 600 dp test gives
        // the same answer in both orientations.
        return configuration.smallestScreenWidthDp >= PAD_MIN_SHORT_SIDE_DP;
    }

    /** Lays the fragment's views out again for the current screen. */
    protected void refreshViews() {
        padMode = isPadMode();
    }
}
