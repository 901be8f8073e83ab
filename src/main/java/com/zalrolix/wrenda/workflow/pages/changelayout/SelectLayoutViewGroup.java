/*
 * A frame that intercepts every touch, so the frame itself receives all taps and drags over its
 * area. The preview inside never gets them, and the frame's click listener handles the choice.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The frame a layout, cover or book size choice is shown in. The page inside is only a picture of
 * the choice: taps go to the frame (its click listener), never to the page.
 */
public class SelectLayoutViewGroup extends FrameLayout {

    public SelectLayoutViewGroup(Context context) {
        super(context);
    }

    public SelectLayoutViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
