/*
 * Takes every touch away from its children and turns a finished tap into a click. The click goes
 * to the topmost child that has a listener, or else to the frame itself.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame around a book cover (background image plus page view). It takes every touch away from
 * its children, so the page inside is never edited or scrolled from the list, and a tap anywhere
 * on the cover is handed to the topmost child that has a click listener.
 */
public class InterceptorEventFrameLayout extends FrameLayout {

    public InterceptorEventFrameLayout(Context context) {
        super(context);
    }

    public InterceptorEventFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting from the first DOWN means the children never see any event of the gesture.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Children are walked from last to first, since the last child added is drawn on top.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.hasOnClickListeners()) {
                    return child.performClick();
                }
            }
            // When no child has a listener, the frame's own click listener, if any, runs.
            return performClick();
        }
        // DOWN and MOVE must be consumed, or the frame would not be sent the UP that triggers the
        // click.
        return true;
    }
}
