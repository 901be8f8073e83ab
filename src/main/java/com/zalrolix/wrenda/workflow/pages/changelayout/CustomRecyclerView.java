/*
 * A RecyclerView that turns taps into item clicks and can snap to a page after a drag. Every event
 * passes through a GestureDetector in dispatchTouchEvent, before the list can intercept it, so a
 * tap is seen on any child. onSingleTapUp finds the child under the finger and reports its
 * position. In single page mode, onTouchEvent lets normal scrolling run, then on finger up scrolls
 * smoothly to the item under the centre of the list.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The template list: a RecyclerView that reports taps on its items by position, and in single
 * page mode moves one page (one screen width) per swipe.
 */
public class CustomRecyclerView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    private OnItemClickListener onItemClickListener;
    private boolean singlePageMode = false;
    private final GestureDetector tapDetector;

    public CustomRecyclerView(Context context) {
        this(context, null);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child != null && onItemClickListener != null) {
                    // The tap is consumed only when there is both a child under the finger and a
                    // listener.
                    onItemClickListener.onItemClick(indexOfChildPosition(child), child);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setIsSinglePageMode(boolean singlePageMode) {
        this.singlePageMode = singlePageMode;
    }

    /**
     * Prefers the adapter position. When the holder has none (-1), the child's index among the
     * attached children is used instead, and that differs from the adapter position once the list
     * has scrolled.
     */
    private int indexOfChildPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        int position = holder != null ? holder.getAdapterPosition() : -1;
        return position >= 0 ? position : indexOfChild(child);
    }

    /** Sees every event: once the list handles a touch itself, it no longer intercepts the rest. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The detector's result is ignored, so the same events still scroll the list normally.
        tapDetector.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }

    /** In single page mode a drag ends on the page under the middle of the list. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = super.onTouchEvent(e);
        if (singlePageMode && e.getActionMasked() == MotionEvent.ACTION_UP) {
            // Probes the centre of the list: in a 1080 by 600 px view that is (540, 300), so the
            // item covering the middle decides the target page.
            View middle = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
            if (middle != null) {
                smoothScrollToPosition(indexOfChildPosition(middle));
            }
        }
        return handled;
    }
}
