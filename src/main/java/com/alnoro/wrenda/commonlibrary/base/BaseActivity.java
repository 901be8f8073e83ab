/*
 * Gives every screen a fixed order of hooks run from the lifecycle. After onCreate the set-up
 * hooks run in onPostCreate, each resume runs the refresh hooks, and onDestroy runs the release
 * hooks before the framework's own teardown. setContentView wires a Toolbar found in the layout as
 * the support action bar, and the bar-height helpers measure it, falling back to theme and system
 * values before layout. A static weak reference follows the front activity, and AppContext is told
 * its class name on each resume. The screenStarted and loadFinished flags make their hooks run
 * once per instance.
 */
package com.alnoro.wrenda.commonlibrary.base;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrendafr.R;

import java.lang.ref.WeakReference;

/**
 * The base of the app's activities: the toolbar as action bar and its home icon, the heights of
 * the bars around the content, and which activity is in front.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Weak, so tracking never keeps a destroyed activity in memory. It starts empty, so
     * getLastPossibleActivity answers null before any activity is created.
     */
    private static WeakReference<BaseActivity> lastActivity = new WeakReference<>(null);

    protected Toolbar toolbar;
    /** True once the activity has been resumed at least once. */
    protected boolean hasResumed = false;
    /**
     * Makes onScreenStarted run only on this instance's first onStart, not after each return from
     * the background.
     */
    private boolean screenStarted = false;
    /**
     * The same once-only guard, for onLoadFinished on the first onPostResume.
     */
    private boolean loadFinished = false;

    /** The activity that was last created or resumed, while it is alive; else null. */
    public static BaseActivity getLastPossibleActivity() {
        BaseActivity activity = lastActivity.get();
        // An activity that is still referenced but is finishing or already destroyed counts as
        // gone.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in onResume, so a page counts as the latest one even before its
        // first resume.
        lastActivity = new WeakReference<>(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has set its content view in onCreate: the page's own set-up runs now.
        initViews();
        onPageInit();
        onSetupDone();
        onPostSetup();
        onViewReady();
        onReadyHook();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!screenStarted) {
            screenStarted = true;
            onScreenStarted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming moves the reference back to this activity, for example when the user returns
        // from a page opened on top of it.
        lastActivity = new WeakReference<>(this);
        // The simple class name is passed so AppContext can also record the previous screen; the
        // same name twice in a row changes nothing there.
        AppContext.setThisActivityName(getClass().getSimpleName());
        // A later resume means the user came back to this screen, whose home page may have changed
        // meanwhile.
        if (hasResumed) {
            refreshHomeFragment(true);
        }
        refreshMenuTexts();
        refreshUi();
        refreshContent();
        onDataRefresh();
        onPendingRefresh();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!loadFinished) {
            loadFinished = true;
            onLoadFinished();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The language may have changed with the configuration.
        refreshMenuTexts();
    }

    @Override
    public void onBackPressed() {
        // The hook runs before the framework's back handling, which may finish the activity.
        onBackAction();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Called on every stop, with animation off, since the page is no longer visible by then.
        hideShareSheet(false);
    }

    @Override
    protected void onDestroy() {
        // The release hooks run in this order and all before super.onDestroy, so subclasses let go
        // of their parts before the framework tears the activity down.
        clearDropboxSelection();
        releaseFragment();
        unregisterController();
        releaseReferences();
        releaseViews();
        releaseResources();
        releaseDrawer();
        super.onDestroy();
    }

    // ---- toolbar and action bar -------------------------------------------------------------

    /**
     * A page whose layout holds the app bar (a Toolbar with the id toolbar, see
     * layout/app_toolbar) gets it as its action bar, so getToolbar answers it right after this
     * call. Such a page needs a theme without the window's own action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The type check covers layouts with no view under the toolbar id (findViewById answers
        // null, which instanceof rejects) and layouts whose view under that id is not a Toolbar.
        if (findViewById(R.id.toolbar) instanceof Toolbar) {
            setupToolbar(R.id.toolbar);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /** Finds the toolbar, makes it the action bar and sets the action bar up. */
    public void setupToolbar(int toolbarId) {
        toolbar = (Toolbar) findViewById(toolbarId);
        if (toolbar != null) {
            // With no toolbar, setSupportActionBar is skipped, but setupActionBar still runs so
            // the window's own action bar, if any, gets set up.
            setSupportActionBar(toolbar);
        }
        setupActionBar();
    }

    /** Sets the action bar up; subclasses give it the app's look. */
    public void setupActionBar() {
    }

    /** The bar that holds the toolbar (the toolbar itself when it stands alone), or null. */
    public View getAppBar() {
        if (toolbar == null) {
            return null;
        }
        // A toolbar that is the only child of its own wrapper (not the window's content frame)
        // stands for that wrapper, which is returned. For example, a Toolbar alone in an app bar
        // layout returns the layout, while a toolbar with siblings returns itself.
        if (toolbar.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) toolbar.getParent();
            if (parent.getId() != android.R.id.content && parent.getChildCount() == 1) {
                return parent;
            }
        }
        return toolbar;
    }

    /** Shows the icon as the action bar's home button; a disabled one is dimmed and inactive. */
    public void setActionBarIcon(int iconRes, boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(iconRes);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(enabled);
        }
        if (toolbar != null) {
            Drawable icon = toolbar.getNavigationIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so dimming it to 100 of 255 does
                // not dim other users of the same drawable.
                icon.mutate().setAlpha(enabled ? 255 : 100);
            }
            toolbar.setEnabled(enabled);
        }
    }

    /** Shows the icon as the home indicator; see {@link #setActionBarIcon}. */
    public void setHomeIndicator(int iconRes, boolean enabled) {
        setActionBarIcon(iconRes, enabled);
    }

    // ---- bar heights ------------------------------------------------------------------------

    /** The action bar's height: as laid out, else the theme's action bar size. */
    public int getActionBarHeight() {
        // Before layout, the measured heights are 0. So the order is the toolbar's height, then
        // the action bar's, then the theme's actionBarSize attribute, which gives 0 when the theme
        // lacks it.
        if (toolbar != null && toolbar.getHeight() > 0) {
            return toolbar.getHeight();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getHeight() > 0) {
            return actionBar.getHeight();
        }
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        try {
            return a.getDimensionPixelSize(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray even if reading it throws.
            a.recycle();
        }
    }

    /** The status bar (while shown) and the action bar together. */
    public int getTopBarHeight() {
        // For example, a shown 63 px status bar and a 147 px toolbar give 210; with the status bar
        // hidden, only 147.
        int status = DisplayUtils.isStatusBarShown(this) ? DisplayUtils.getStatusHeight(this) : 0;
        return status + getActionBarHeight();
    }

    /** The view behind the system navigation bar, or null when the window has none. */
    public View getNavigationBar() {
        // The framework draws the navigation bar's background in a view with this id; findViewById
        // answers null when the window has no such view.
        return getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground);
    }

    public int getNavigationBarHeight() {
        // Reads the platform's navigation_bar_height dimension by name. getIdentifier gives 0 when
        // it is absent, which maps to a height of 0. The value is the configured size, whether or
        // not a bar is actually shown.
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- hooks ------------------------------------------------------------------------------

    /** Called when the screen's custom action is triggered. */
    protected abstract void onCustomAction();

    /** Called once, when the screen first starts. */
    protected void onScreenStarted() {
    }

    /** False for a page that is not a standard screen of the app (a dialog-like page). */
    public boolean isStandardPage() {
        return true;
    }

    // Called from onPostCreate, once the content view is set, in this order.

    protected void initViews() {
    }

    protected void onPageInit() {
    }

    protected void onSetupDone() {
    }

    protected void onPostSetup() {
    }

    protected void onViewReady() {
    }

    protected void onReadyHook() {
    }

    /**
     * Sets the views up; pages that build their views in steps call it themselves at the step
     * where it belongs.
     */
    protected void onSetupViews() {
    }

    /** Called on the first onPostResume, when the page has loaded and shows. */
    protected void onLoadFinished() {
    }

    // Called from onResume, in this order (refreshHomeFragment only when the user comes back).

    protected void refreshHomeFragment(boolean homeModify) {
    }

    /** Re-applies the menu's texts in the current language; also after a configuration change. */
    public void refreshMenuTexts() {
        // invalidateOptionsMenu makes the framework rebuild the options menu, so the menu's
        // creation callbacks run again and pick up strings in the current locale.
        invalidateOptionsMenu();
    }

    protected void refreshUi() {
    }

    protected void refreshContent() {
    }

    protected void onDataRefresh() {
    }

    protected void onPendingRefresh() {
    }

    /** Called from onBackPressed before the back action goes on. */
    protected void onBackAction() {
    }

    /** Called from onStop: a share sheet over the page is put away. */
    protected void hideShareSheet(boolean animated) {
    }

    // Called from onDestroy, in this order.

    protected void clearDropboxSelection() {
    }

    protected void releaseFragment() {
    }

    protected void unregisterController() {
    }

    protected void releaseReferences() {
    }

    protected void releaseViews() {
    }

    protected void releaseResources() {
    }

    protected void releaseDrawer() {
    }
}
