/*
 * Extends the icon-title indicator with a fixed width for every tab, lookup of a tab's view and
 * left edge by index, and a debounced callback that fires once horizontal scrolling has been still
 * for a short while. The width is reapplied after every data refresh, and the scroll check is
 * rescheduled on every scroll change.
 */
package com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.IconTitlePageIndicator;

/**
 * The picker's row of source tabs: tabs of one width, found by index, and a report when the row
 * stops scrolling.
 */
public class FPTabPageIndicator extends IconTitlePageIndicator {
    /**
     * Quiet time in milliseconds after the last scroll change before the end-of-scroll callback
     * runs.
     */
    private static final long SCROLL_SETTLE_MS = 100;

    /** Told where the tab row came to rest after a scroll. */
    public interface OnTabPageEndScrollListener {
        void onEndScroll(FPTabPageIndicator indicator, int nScrollLeftPos);
    }

    private OnTabPageEndScrollListener endScrollListener;
    private int subTabWidth;
    /**
     * Reads the scroll position when it runs, not when it was posted, so it reports where the row
     * actually stopped; with no listener set it does nothing.
     */
    private final Runnable endScrollCheck = new Runnable() {
        @Override
        public void run() {
            if (endScrollListener != null) {
                endScrollListener.onEndScroll(FPTabPageIndicator.this, getScrollX());
            }
        }
    };

    public FPTabPageIndicator(Context context) {
        super(context);
    }

    public FPTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEndScrollListener(OnTabPageEndScrollListener listener) {
        endScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Cancelling first means a burst of scroll changes leaves only one pending check, which
        // runs 100 ms after the last change.
        removeCallbacks(endScrollCheck);
        postDelayed(endScrollCheck, SCROLL_SETTLE_MS);
    }

    /** Left edge of the tab at the index in the row; 0 for no such tab. */
    public int getCurrentLeftPos(int index) {
        // mTabLayout is the superclass's container of tab views; getChildAt gives null for an
        // index out of range, hence the 0.
        View tab = mTabLayout.getChildAt(index);
        return tab == null ? 0 : tab.getLeft();
    }

    /** The tab at the index, or null. */
    public TextView getTextViewByIndex(int index) {
        View tab = mTabLayout.getChildAt(index);
        // Also null when the child at that index is not a TextView.
        return tab instanceof TextView ? (TextView) tab : null;
    }

    /** Gives every tab this width (0 lets each tab take its own). */
    public void SetSubTabWidth(int width) {
        subTabWidth = width;
        applyTabWidth();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Reapplied here so the fixed width also reaches the tabs present after the refresh.
        applyTabWidth();
    }

    private void applyTabWidth() {
        // A width of 0 or less returns at once and changes no tab.
        if (subTabWidth <= 0) {
            return;
        }
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            View tab = mTabLayout.getChildAt(i);
            ViewGroup.LayoutParams params = tab.getLayoutParams();
            params.width = subTabWidth;
            tab.setLayoutParams(params);
        }
    }
}
