package com.alnoro.wrenda.commonlibrary.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.lang.ref.WeakReference;

/**
 * The base of the app's activities: the toolbar as action bar, and which activity is in front.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static WeakReference<BaseActivity> lastActivity = new WeakReference<>(null);

    protected Toolbar toolbar;
    /** True once the activity has been resumed at least once. */
    protected boolean hasResumed = false;

    /** The activity that was last created or resumed, while it is alive; else null. */
    public static BaseActivity getLastPossibleActivity() {
        BaseActivity activity = lastActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastActivity = new WeakReference<>(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastActivity = new WeakReference<>(this);
        AppContext.setThisActivityName(getClass().getSimpleName());
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /** Finds the toolbar, makes it the action bar and sets the action bar up. */
    public void setupToolbar(int toolbarId) {
        toolbar = (Toolbar) findViewById(toolbarId);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setupActionBar();
    }

    /** Sets the action bar up; subclasses give it the app's look. */
    public void setupActionBar() {
    }

    /** Called when the screen's custom action is triggered. */
    protected abstract void onCustomAction();

    /** Called when the screen has started. */
    protected void onScreenStarted() {
    }
}
