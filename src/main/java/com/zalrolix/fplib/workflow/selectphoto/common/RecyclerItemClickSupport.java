/*
 * Gives a RecyclerView item click and long-click callbacks. One instance is kept per RecyclerView
 * in a view tag, so addTo returns the existing one rather than stacking another. Children are
 * wired with two shared listeners as they attach to the window. At click time those listeners look
 * up the child's ViewHolder and pass its adapter position to whichever item listeners are then
 * set.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Every child shares this listener. It does nothing while no item click listener is set, so
     * clearing the listener turns clicks off without rewiring any view.
     */
    private View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // The position is whatever getAdapterPosition reports, which can be
                // RecyclerView.NO_POSITION while an adapter change is still pending layout.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }

            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    /**
     * Listeners are installed only as children attach. Views already on screen when addTo runs, or
     * when a listener is first set, are wired only once they are attached again.
     */
    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(childClickListener);
            }

            if (itemLongClickListener != null) {
                view.setOnLongClickListener(childLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            //do nothing
        }
    };

    private RecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is how addTo and removeFrom find this instance again.
        this.recyclerView.setTag(com.zalrolix.fplib.R.id.item_click_support_tag, this);
        recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static RecyclerItemClickSupport addTo(RecyclerView view) {
        RecyclerItemClickSupport support = (RecyclerItemClickSupport) view.getTag(com.zalrolix.fplib.R.id.item_click_support_tag);
        if (support == null) {
            support = new RecyclerItemClickSupport(view);
        }

        return support;
    }

    public static RecyclerItemClickSupport removeFrom(RecyclerView view) {
        RecyclerItemClickSupport support = (RecyclerItemClickSupport) view.getTag(com.zalrolix.fplib.R.id.item_click_support_tag);
        if (support != null) {
            support.detach(view);
        }

        return support;
    }

    public RecyclerItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public RecyclerItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        return this;
    }

    private void detach(RecyclerView view) {
        view.removeOnChildAttachStateChangeListener(attachStateListener);
        // Clearing the tag lets a later addTo create a fresh instance. Views that were already
        // wired keep their click listeners.
        view.setTag(com.zalrolix.fplib.R.id.item_click_support_tag, null);
    }

    public interface OnItemClickListener {

        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {

        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
