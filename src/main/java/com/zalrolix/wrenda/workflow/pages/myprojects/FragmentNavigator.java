/*
 * Holds static navigation state for the drawer screens. setCurFragment records the fragment shown
 * last, and getHomeFragment prefers it, falling back to the front activity. setScreenName passes a
 * name straight to the shared app context.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.workflow.pages.home.BaseHomeFragment;

import java.lang.ref.WeakReference;

/**
 * Keeps the fragment that a drawer screen shows last and the screen name that the app reports
 * for it.
 */
public class FragmentNavigator {

    /**
     * A weak reference, so remembering a fragment does not keep it alive. get() turns null once
     * the fragment is collected or before anything was set.
     */
    private static WeakReference<Fragment> curFragment = new WeakReference<>(null);

    /** The name the app's requests report as the current screen. */
    public static void setScreenName(String screenName) {
        AppContext.setThisActivityName(screenName);
    }

    public static void setCurFragment(Fragment fragment) {
        curFragment = new WeakReference<>(fragment);
    }

    /**
     * The home fragment: the one shown last when it is a home fragment, else the one of the drawer
     * screen in front; null when there is none.
     */
    public static BaseHomeFragment getHomeFragment() {
        Fragment fragment = curFragment.get();
        // The remembered fragment is used only when it is a home fragment; any other kind falls
        // through to the activity lookup.
        if (fragment instanceof BaseHomeFragment) {
            return (BaseHomeFragment) fragment;
        }
        BaseActivity activity = BaseActivity.getLastPossibleActivity();
        // Only drawer activities can hand out a home fragment; any other front activity, or none,
        // gives null.
        if (activity instanceof FBYDrawerBaseActivity) {
            return ((FBYDrawerBaseActivity) activity).getHomeFragment();
        }
        return null;
    }
}
