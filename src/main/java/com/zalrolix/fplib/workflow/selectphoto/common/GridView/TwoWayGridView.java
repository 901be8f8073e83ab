package com.zalrolix.fplib.workflow.selectphoto.common.GridView;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

/**
 * A grid of the adapter's items, in rows and columns of fixed size, that scrolls vertically or
 * horizontally (a direction for each screen orientation: 0 vertical, 1 horizontal). Items are
 * filled in column by column when it scrolls horizontally, row by row otherwise.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {
    public static final int SCROLL_VERTICAL = 0;
    public static final int SCROLL_HORIZONTAL = 1;

    private ListAdapter adapter;
    private int numRows = 1;
    private int numColumns = 1;
    private int rowHeight;
    private int columnWidth;
    private int horizontalSpacing;
    private int verticalSpacing;
    private int scrollDirectionPortrait = SCROLL_VERTICAL;
    private int scrollDirectionLandscape = SCROLL_VERTICAL;
    private float lastTouch;
    private float downTouch;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public TwoWayGridView(Context context) {
        super(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillChildren();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        View child = getChildAt(position);
        if (child != null) {
            if (isHorizontal()) {
                scrollTo(child.getLeft(), 0);
            } else {
                scrollTo(0, child.getTop());
            }
        }
    }

    public void setNumRows(int numRows) {
        this.numRows = Math.max(1, numRows);
        requestLayout();
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = Math.max(1, numColumns);
        requestLayout();
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        requestLayout();
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        requestLayout();
    }

    public void setHorizontalSpacing(int spacing) {
        horizontalSpacing = spacing;
        requestLayout();
    }

    public void setVerticalSpacing(int spacing) {
        verticalSpacing = spacing;
        requestLayout();
    }

    public void setScrollDirectionPortrait(int direction) {
        scrollDirectionPortrait = direction;
        requestLayout();
    }

    public void setScrollDirectionLandscape(int direction) {
        scrollDirectionLandscape = direction;
        requestLayout();
    }

    private boolean isHorizontal() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return (landscape ? scrollDirectionLandscape : scrollDirectionPortrait) == SCROLL_HORIZONTAL;
    }

    private void fillChildren() {
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                final View child = adapter.getView(i, null, this);
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performItemClick(child, position, adapter.getItemId(position));
                    }
                });
                addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private int cellWidth(int width) {
        if (columnWidth > 0) {
            return columnWidth;
        }
        return Math.max(0, (width - horizontalSpacing * (numColumns - 1)) / numColumns);
    }

    private int cellHeight(int height) {
        if (rowHeight > 0) {
            return rowHeight;
        }
        return Math.max(0, (height - verticalSpacing * (numRows - 1)) / numRows);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = cellWidth(getMeasuredWidth());
        int height = cellHeight(getMeasuredHeight());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = cellWidth(right - left);
        int height = cellHeight(bottom - top);
        boolean horizontal = isHorizontal();
        for (int i = 0; i < getChildCount(); i++) {
            int row = horizontal ? i % numRows : i / numColumns;
            int column = horizontal ? i / numRows : i % numColumns;
            int x = column * (width + horizontalSpacing);
            int y = row * (height + verticalSpacing);
            getChildAt(i).layout(x, y, x + width, y + height);
        }
    }

    /** A drag scrolls the grid in its direction, within its content. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float position = isHorizontal() ? event.getX() : event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downTouch = position;
            lastTouch = position;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(position - downTouch) > 16;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean horizontal = isHorizontal();
        float position = horizontal ? event.getX() : event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int delta = (int) (lastTouch - position);
            View last = getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
            int extent = last == null ? 0 : horizontal ? last.getRight() - getWidth() : last.getBottom() - getHeight();
            int current = horizontal ? getScrollX() : getScrollY();
            int target = Math.max(0, Math.min(Math.max(0, extent), current + delta));
            if (horizontal) {
                scrollTo(target, 0);
            } else {
                scrollTo(0, target);
            }
        }
        lastTouch = position;
        return true;
    }
}
