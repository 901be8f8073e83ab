/*
 * Draws one filled circle per real page, centred in the view, and fills the selected one with the
 * second colour. It redraws whenever the attached pager reports a new selection. All three pager
 * callbacks are passed on unchanged to the optional listener. The pager comes in through
 * setViewPager and the dot count through setRealSize, in either order. Nothing is drawn while the
 * count is zero or negative.
 */
package com.zalrolix.wrenda.workflow.pages.welcome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zalrolix.wrendafr.R;

/**
 * Row of dots under the welcome pager. The pager's adapter repeats the pages many times for
 * endless scrolling, so the indicator is told the real page count and marks the dot of the
 * current item modulo that count. Page changes are passed on to an optional listener.
 */
public class WelcomePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int realSize;
    private int currentPage;

    public WelcomePageIndicator(Context context) {
        this(context, null);
    }

    public WelcomePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setColor(context.getResources().getColor(R.color.welcome_indicator_normal));
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(context.getResources().getColor(R.color.welcome_indicator_selected));
        radius = context.getResources().getDimension(R.dimen.welcome_indicator_radius);
        // Spacing is the distance from one dot's centre to the next. At three radii, the empty gap
        // between two dots is one radius: a radius of 4 gives spacing 12 and a gap of 4.
        spacing = radius * 3;
    }

    public void setViewPager(ViewPager pager) {
        // Passing the same pager again returns early, so this view is never registered twice as
        // its listener.
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            // The old pager is detached so that its page changes stop moving this indicator.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            // A pager reports only later selections, so the item it already shows is read here.
            // Otherwise the first dot would stay marked.
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    public void setRealSize(int realSize) {
        this.realSize = realSize;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Index of the dot to mark for the given pager item. */
    int selectedDot(int item) {
        // With realSize 3, pager item 7 marks dot 1. A count of zero returns 0 instead of doing an
        // integer modulo by zero, which would throw.
        return realSize > 0 ? item % realSize : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (realSize <= 0) {
            return;
        }
        // The row is realSize diameters plus realSize minus 1 gaps, which equals (realSize minus
        // 1) times spacing plus one diameter. Three dots of radius 4 give 2 times 12 plus 8, which
        // is 32.
        float width = realSize * 2 * radius + (realSize - 1) * (spacing - 2 * radius);
        // This is the left edge of the centred row, moved one radius right to the first dot's
        // centre.
        float x = (getWidth() - width) / 2 + radius;
        float y = getHeight() / 2f;
        int selected = selectedDot(currentPage);
        for (int i = 0; i < realSize; i++) {
            canvas.drawCircle(x + i * spacing, y, radius, i == selected ? selectedPaint : normalPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is one dot diameter plus the vertical padding, fitted by resolveSize
        // to what the parent allows. The width is left to the default measuring.
        int height = resolveSize((int) (radius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        // The height is passed on as EXACTLY, so the default measuring keeps that height as it is.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The raw pager position is stored, and the modulo is applied only when drawing, so a
        // later setRealSize still marks the right dot.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
