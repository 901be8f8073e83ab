// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (constraintlayout AAR). Layouts
// here use framework attributes only, so it places its children as a FrameLayout does (gravity and
// margins); children whose width is 0 (match constraint) and that have a horizontal weight share
// the width between them, in order, as a weighted chain from the parent's start to its end does.
// The code sets the horizontal weight through its short field name E.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Places children as a FrameLayout does, so constraint attributes have no effect here, unlike
 * ConstraintLayout; only weighted zero-width children are treated as a chain.
 */
public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public static final int MATCH_CONSTRAINT = 0;
        public static final int UNSET = -1;

        /** Horizontal weight in a chain (horizontalWeight); UNSET (-1) when none. */
        public float E = UNSET;
        /**
         * Kept as data only: no measure or layout step here reads the guide fields, so nothing
         * follows a Guideline's position, unlike ConstraintLayout.
         */
        public int guideBegin = UNSET;
        public int guideEnd = UNSET;
        public float guidePercent = UNSET;

        /**
         * Parses only FrameLayout attributes, so XML constraint attributes, horizontal weight
         * among them, stay unset; ConstraintLayout reads them.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((FrameLayout.LayoutParams) source);
            E = source.E;
            guideBegin = source.guideBegin;
            guideEnd = source.guideEnd;
            guidePercent = source.guidePercent;
        }
    }

    private boolean isWeighted(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return child.getVisibility() != GONE && lp instanceof LayoutParams
                && lp.width == LayoutParams.MATCH_CONSTRAINT && ((LayoutParams) lp).E >= 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float total = 0;
        int margins = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isWeighted(child)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                total += lp.E;
                margins += lp.leftMargin + lp.rightMargin;
            }
        }
        if (total <= 0) {
            return;
        }
        int available = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - margins;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isWeighted(child)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int w = Math.max(0, (int) (available * lp.E / total));
                int hSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom()
                        + lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Chains here always run left to right from the left padding in child order, ignoring RTL
        // direction and constraint links.
        super.onLayout(changed, left, top, right, bottom);
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isWeighted(child)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                x += lp.leftMargin;
                child.layout(x, child.getTop(), x + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + lp.rightMargin;
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
