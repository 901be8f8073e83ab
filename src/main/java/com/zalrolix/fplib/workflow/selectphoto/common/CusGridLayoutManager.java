package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout of the photo grid: albums span a whole row (through the span size lookup the page
 * sets), photos fill the columns.
 */
public class CusGridLayoutManager extends GridLayoutManager {
    public CusGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
