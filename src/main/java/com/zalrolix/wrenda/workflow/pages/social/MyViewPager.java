package com.zalrolix.wrenda.workflow.pages.social;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that sets its height to the current page when the adapter is a MonthPagerAdapter. With
 * any other adapter it measures like a plain ViewPager.
 */
public class MyViewPager extends ViewPager {

    private static final String TAG = "MyViewPager";

    public MyViewPager(Context context, AttributeSet set) {
        super(context, set);
    }

    // Lets the pager fit its height to the current page.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If a pager adapter is found - use the primary view provided.
        // The primary view is the "current page" view.
        if (getAdapter() instanceof WDSelectMonthActivity.MonthPagerAdapter) {
            WDSelectMonthActivity.MonthPagerAdapter adapter =
                    (WDSelectMonthActivity.MonthPagerAdapter) getAdapter();
            View primaryView = adapter.getPrimaryView();
            if (primaryView != null) {
                // Measure the primary view and we adjust the height.
                primaryView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // The exact spec makes the pager take the page's height. Without a primary view
                // the incoming spec is kept.
                heightMeasureSpec =  MeasureSpec.makeMeasureSpec(primaryView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            }
        }
        // Now let the super finish the job of measuring
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
