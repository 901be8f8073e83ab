// Stand-in for me.grantland.widget.AutofitTextView (android-autofittextview AAR): a TextView that
// shrinks its text size, down to a minimum, until the text fits its width (and line count). Its
// attributes (minTextSize, precision, sizeToFit) are read through the library's styleable ids in
// me.grantland.widget.b_2.
package me.grantland.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutofitTextView extends TextView {
    private static final int DEFAULT_MIN_TEXT_SIZE_SP = 8;
    private static final float DEFAULT_PRECISION = 0.5f;

    private boolean mEnabled = true;
    private float mMinTextSize;
    private float mMaxTextSize;
    private float mPrecision = DEFAULT_PRECISION;
    private boolean mFitting;
    private final TextPaint mPaint = new TextPaint();

    public AutofitTextView(Context context) {
        this(context, null);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
        mMaxTextSize = getTextSize();
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, b_2.a_2.a, defStyle, 0);
            mMinTextSize = ta.getDimensionPixelSize(b_2.a_2.b, (int) mMinTextSize);
            mPrecision = ta.getFloat(b_2.a_2.c, mPrecision);
            mEnabled = ta.getBoolean(b_2.a_2.d, mEnabled);
            ta.recycle();
        }
    }






    @Override
    public void setTextSize(int unit, float size) {
        if (mFitting) {
            super.setTextSize(unit, size);
            return;
        }
        mMaxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        super.setTextSize(unit, size);
        refit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refit();
        }
    }

    private boolean fits(CharSequence text, float size, int width, int maxLines) {
        mPaint.set(getPaint());
        mPaint.setTextSize(size);
        if (maxLines == 1) {
            return mPaint.measureText(text, 0, text.length()) <= width;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), mPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        return layout.getLineCount() <= maxLines;
    }

    /**
     * Refits happen only on text, text size and width changes, whereas the library also overrides
     * setLines and setMaxLines so that a new line limit refits at once.
     */
    private void refit() {
        if (!mEnabled || mMaxTextSize <= 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        CharSequence text = getText();
        if (width <= 0 || text == null || text.length() == 0) {
            return;
        }
        int maxLines = getMaxLines();
        float size = mMaxTextSize;
        if (!fits(text, size, width, maxLines)) {
            float low = Math.min(mMinTextSize, mMaxTextSize);
            float high = mMaxTextSize;
            while (high - low > mPrecision) {
                float mid = (low + high) / 2;
                if (fits(text, mid, width, maxLines)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            size = low;
        }
        if (size != getTextSize()) {
            mFitting = true;
            try {
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            } finally {
                mFitting = false;
            }
        }
    }
}
