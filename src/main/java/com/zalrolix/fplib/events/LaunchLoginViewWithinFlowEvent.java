/*
 * Immutable event carrying a photo source and a weak reference to the activity the login is shown
 * over.
 */
package com.zalrolix.fplib.events;

import android.app.Activity;

import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.lang.ref.WeakReference;

/**
 * Asks the host to show its login for a photo source, over the given activity.
 */
public class LaunchLoginViewWithinFlowEvent {
    /**
     * Weak, so a queued event does not keep a finished activity alive; get() can return null, and
     * the receiver must check for it.
     */
    private final WeakReference<Activity> activityRef;
    private final PhotoSource source;

    public LaunchLoginViewWithinFlowEvent(Activity activity, PhotoSource source) {
        this.activityRef = new WeakReference<>(activity);
        this.source = source;
    }

    public WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    public PhotoSource getSource() {
        return source;
    }
}
