/*
 * Forces one duration, in milliseconds, on every scroll started through either startScroll
 * overload.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** A scroller whose scrolls all take the same time, whatever their distance. */
public class FixedSpeedScroller extends Scroller {

    /**
     * 250 ms until setScrollDuration changes it; a new value applies only to scrolls started
     * afterwards.
     */
    private int scrollDuration = 250;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        scrollDuration = duration;
    }

    public int getScrollDuration() {
        return scrollDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    /**
     * The caller's duration is replaced, so any duration a caller computes from the distance has
     * no effect.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}
