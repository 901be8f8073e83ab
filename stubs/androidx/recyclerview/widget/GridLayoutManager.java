// Stand-in for androidx.recyclerview.widget.GridLayoutManager (recyclerview AAR): places the items
// in rows (or columns) of spanCount equal cells, an item taking as many cells as its
// SpanSizeLookup says.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GridLayoutManager extends LinearLayoutManager {
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }

    public static final class DefaultSpanSizeLookup extends SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        int mSpanIndex = -1;
        int mSpanSize = 0;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(RecyclerView.LayoutParams source) {
            super(source);
        }

        public int getSpanIndex() {
            return mSpanIndex;
        }

        public int getSpanSize() {
            return mSpanSize;
        }
    }

    int mSpanCount;
    SpanSizeLookup mSpanSizeLookup = new DefaultSpanSizeLookup();

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, 1);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
        requestLayout();
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup != null ? spanSizeLookup : new DefaultSpanSizeLookup();
        requestLayout();
    }


    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        if (mOrientation == HORIZONTAL) {
            return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof RecyclerView.LayoutParams) {
            return new LayoutParams((RecyclerView.LayoutParams) lp);
        } else if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        }
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    int layoutChildren(RecyclerView rv, int width, int height, int offset, boolean place) {
        boolean vertical = mOrientation == VERTICAL;
        int availW = width - rv.getPaddingLeft() - rv.getPaddingRight();
        int availH = height - rv.getPaddingTop() - rv.getPaddingBottom();
        int cross = vertical ? availW : availH;
        int cell = cross / mSpanCount;
        int count = rv.getChildCount();
        if (mStarts.length != count) {
            mStarts = new int[count];
        }
        int pos = 0;
        int lineLength = 0;
        int span = 0;
        for (int i = 0; i < count; i++) {
            View child = rv.getChildAt(i);
            int size = Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(i)));
            if (span + size > mSpanCount) {
                pos += lineLength;
                lineLength = 0;
                span = 0;
            }
            mStarts[i] = pos;
            RecyclerView.LayoutParams rlp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (rlp instanceof LayoutParams) {
                ((LayoutParams) rlp).mSpanIndex = span;
                ((LayoutParams) rlp).mSpanSize = size;
            }
            if (child.getVisibility() != View.GONE) {
                Rect in = rv.decorInsets(child);
                int hMargins = in.left + in.right + rlp.leftMargin + rlp.rightMargin;
                int vMargins = in.top + in.bottom + rlp.topMargin + rlp.bottomMargin;
                int cellStart = span * cell;
                int cellLength = size * cell;
                if (vertical) {
                    int lw = rlp.width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.MATCH_PARENT : rlp.width;
                    child.measure(crossSpec(cellLength - hMargins, lw), axisSpec(availH - vMargins, rlp.height));
                    if (place) {
                        int x = rv.getPaddingLeft() + cellStart + in.left + rlp.leftMargin;
                        int y = rv.getPaddingTop() + pos - offset + in.top + rlp.topMargin;
                        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                    }
                    lineLength = Math.max(lineLength, child.getMeasuredHeight() + vMargins);
                } else {
                    int lh = rlp.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.MATCH_PARENT : rlp.height;
                    child.measure(axisSpec(availW - hMargins, rlp.width), crossSpec(cellLength - vMargins, lh));
                    if (place) {
                        int x = rv.getPaddingLeft() + pos - offset + in.left + rlp.leftMargin;
                        int y = rv.getPaddingTop() + cellStart + in.top + rlp.topMargin;
                        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                    }
                    lineLength = Math.max(lineLength, child.getMeasuredWidth() + hMargins);
                }
            }
            span += size;
        }
        return pos + lineLength;
    }
}
