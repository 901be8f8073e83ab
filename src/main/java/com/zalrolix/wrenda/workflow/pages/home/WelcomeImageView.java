/*
 * RelativeLayout subclass that adds no layout behavior of its own: it has the two constructors
 * needed for inflation, a step counter starting at 1 and two timestamps starting at 0.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A view to display welcome images.
 */
public class WelcomeImageView extends RelativeLayout {
    private static final String TAG = WelcomeImageView.class.getSimpleName();
    private int step = 1;
    private long lastTime = 0;
    private long startTime = 0;

    public WelcomeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The two-argument constructor is the one used when the view is inflated from XML.
     */
    public WelcomeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
