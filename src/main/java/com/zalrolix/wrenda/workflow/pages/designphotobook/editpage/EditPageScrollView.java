/*
 * A ScrollView whose touch handling depends on one flag, false from the start. Programmatic calls
 * such as scrollTo still move it while the flag is off.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The page editor's scroll view. It scrolls only while told to (when a text field must be moved
 * above the keyboard); otherwise the user cannot scroll it and only code moves it.
 */
public class EditPageScrollView extends ScrollView {

    private boolean shouldScroll = false;

    public EditPageScrollView(Context context) {
        super(context);
    }

    public EditPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldScroll(boolean shouldScroll) {
        this.shouldScroll = shouldScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the flag off nothing is intercepted, so touches reach the children.
        return shouldScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With the flag off the touch is not consumed, and no drag scrolls.
        return shouldScroll && super.onTouchEvent(ev);
    }
}
