/*
 * Item decoration that puts a fixed gap before each grid item.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only left and top get spacing: with 8, each item gets 8 px to its left and above it, and
        // none to its right or below.
        outRect.left = spacing;
        outRect.top = spacing;
    }
}
