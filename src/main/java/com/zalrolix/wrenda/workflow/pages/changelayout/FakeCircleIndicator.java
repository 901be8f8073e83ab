/*
 * Draws page dots in a row centred in the view: one dot per page, four radii apart, the current
 * one filled and the others outlined. setmPageCount and setCurrentItem clamp their values into
 * 0..count-1 and then redraw. Nothing is drawn for zero or one page. The height it asks for is
 * four radii plus the padding.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots for the template pages, the current one filled. It is told the page count and the
 * current page directly (there is no pager behind it).
 */
public class FakeCircleIndicator extends View {

    private int mPageCount = 0;
    private int currentItem = 0;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public FakeCircleIndicator(Context context) {
        this(context, null);
    }

    public FakeCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // A 3 dp radius and a 1 dp outline, converted to pixels with the screen density.
        radius = 3 * density;
        fillPaint.setColor(Color.rgb(0x2E, 0x86, 0xDE));
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
    }

    public void setmPageCount(int count) {
        // A negative count becomes 0. A shrinking count pulls currentItem back to the last page,
        // or to 0.
        this.mPageCount = Math.max(0, count);
        if (currentItem >= mPageCount) {
            currentItem = Math.max(0, mPageCount - 1);
        }
        invalidate();
    }

    public void setCurrentItem(int item) {
        // Clamped into 0..count-1: with 5 pages, 7 becomes 4 and -2 becomes 0; with no pages it is
        // always 0.
        this.currentItem = Math.max(0, Math.min(item, Math.max(0, mPageCount - 1)));
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Four radii leave one radius of room above and below each dot.
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageCount <= 1) {
            return;
        }
        float spacing = radius * 4;
        // Centres the row: with 3 pages and a 6 px radius the spacing is 24 px and the outer
        // centres are 48 px apart, so in a 300 px wide view the dots sit at x = 126, 150 and 174.
        float total = spacing * (mPageCount - 1);
        float startX = getWidth() / 2f - total / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < mPageCount; i++) {
            float x = startX + i * spacing;
            canvas.drawCircle(x, y, radius, i == currentItem ? fillPaint : strokePaint);
        }
    }
}
