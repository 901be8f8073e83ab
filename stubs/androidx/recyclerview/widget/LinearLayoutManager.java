// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (recyclerview AAR): places the
// items one after another, down or across, and reports which are visible.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    int mOrientation;
    boolean mReverseLayout;
    /** Start of each item's slot along the scrolling axis, from the last layout. */
    int[] mStarts = new int[0];

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        mOrientation = orientation;
        mReverseLayout = reverseLayout;
    }

    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, VERTICAL, false);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        mOrientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }



    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    @Override
    boolean isVerticalAxis() {
        return mOrientation == VERTICAL;
    }

    static int crossSpec(int available, int lpSize) {
        if (lpSize >= 0) {
            return View.MeasureSpec.makeMeasureSpec(lpSize, View.MeasureSpec.EXACTLY);
        }
        if (lpSize == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(Math.max(0, available), View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(Math.max(0, available), View.MeasureSpec.AT_MOST);
    }

    static int axisSpec(int viewport, int lpSize) {
        if (lpSize >= 0) {
            return View.MeasureSpec.makeMeasureSpec(lpSize, View.MeasureSpec.EXACTLY);
        }
        if (lpSize == ViewGroup.LayoutParams.MATCH_PARENT && viewport > 0) {
            return View.MeasureSpec.makeMeasureSpec(viewport, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    int layoutChildren(RecyclerView rv, int width, int height, int offset, boolean place) {
        boolean vertical = mOrientation == VERTICAL;
        int availW = width - rv.getPaddingLeft() - rv.getPaddingRight();
        int availH = height - rv.getPaddingTop() - rv.getPaddingBottom();
        int count = rv.getChildCount();
        if (mStarts.length != count) {
            mStarts = new int[count];
        }
        int pos = 0;
        for (int i = 0; i < count; i++) {
            View child = rv.getChildAt(i);
            mStarts[i] = pos;
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            Rect in = rv.decorInsets(child);
            int hMargins = in.left + in.right + lp.leftMargin + lp.rightMargin;
            int vMargins = in.top + in.bottom + lp.topMargin + lp.bottomMargin;
            if (vertical) {
                child.measure(crossSpec(availW - hMargins, lp.width), axisSpec(availH - vMargins, lp.height));
                if (place) {
                    int x = rv.getPaddingLeft() + in.left + lp.leftMargin;
                    int y = rv.getPaddingTop() + pos - offset + in.top + lp.topMargin;
                    child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                }
                pos += child.getMeasuredHeight() + vMargins;
            } else {
                child.measure(axisSpec(availW - hMargins, lp.width), crossSpec(availH - vMargins, lp.height));
                if (place) {
                    int x = rv.getPaddingLeft() + pos - offset + in.left + lp.leftMargin;
                    int y = rv.getPaddingTop() + in.top + lp.topMargin;
                    child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                }
                pos += child.getMeasuredWidth() + hMargins;
            }
        }
        return pos;
    }

    @Override
    int itemStart(RecyclerView rv, int position) {
        if (position < 0 || position >= mStarts.length) {
            return 0;
        }
        return mStarts[position];
    }


    private boolean isVisible(View child, boolean completely) {
        RecyclerView rv = mRecyclerView;
        int start;
        int end;
        int vStart;
        int vEnd;
        if (mOrientation == VERTICAL) {
            start = child.getTop();
            end = child.getBottom();
            vStart = rv.getPaddingTop();
            vEnd = rv.getHeight() - rv.getPaddingBottom();
        } else {
            start = child.getLeft();
            end = child.getRight();
            vStart = rv.getPaddingLeft();
            vEnd = rv.getWidth() - rv.getPaddingRight();
        }
        if (completely) {
            return start >= vStart && end <= vEnd;
        }
        return end > vStart && start < vEnd;
    }

    private int findVisible(boolean first, boolean completely) {
        if (mRecyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int count = getChildCount();
        for (int k = 0; k < count; k++) {
            int i = first ? k : count - 1 - k;
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE && isVisible(child, completely)) {
                return getPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public int findFirstVisibleItemPosition() {
        return findVisible(true, false);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return findVisible(true, true);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false, false);
    }


}
