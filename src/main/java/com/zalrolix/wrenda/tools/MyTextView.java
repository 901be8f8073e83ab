package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;

/**
 * The text view of a page's normal captions. It draws its text itself, with its own paint (which
 * a foil shader may be put on), aligned in the box by the caption's flags: horizontally
 * {@link #ALIGN_LEFT}, {@link #ALIGN_RIGHT} or {@link #ALIGN_CENTER}, vertically
 * {@link #ALIGN_TOP}, {@link #ALIGN_MIDDLE} or else the bottom. Its letters are spaced by the
 * caption's tracking, and its text sits the caption offset in from the left and right edges.
 */
public class MyTextView extends TextView {

    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 16;
    public static final int ALIGN_CENTER = 4096;
    public static final int ALIGN_MIDDLE = 256;
    public static final int ALIGN_TOP = 65536;

    private final TextPaint myPaint;
    private int textAlign = ALIGN_TOP | ALIGN_LEFT;
    private float extraLineSpace = 0;
    private float textTopOffset = 0;
    private float textScaleY = 1;

    public MyTextView(Context context) {
        super(context);
        myPaint = new TextPaint(getPaint());
    }

    /** The tracking in ems, e.g. 0.05 for a tracking of 50. */
    public void setTracking(float tracking) {
        setLetterSpacing(tracking);
    }

    /** The caption's inner offset in pixels, kept on the left and right. */
    public void setCaptionOffset(float offset) {
        setPadding((int) offset, getPaddingTop(), (int) offset, getPaddingBottom());
    }

    /** The slot the caption fills: its alignment is the view's until another one is set. */
    public void setCaptionSlot(TextSlot slot) {
        if (slot != null) {
            int vertical = slot.verticalAlign == WDCaption.VerticalAlign.TOP ? ALIGN_TOP
                    : (slot.verticalAlign == WDCaption.VerticalAlign.BOTTOM ? 0 : ALIGN_MIDDLE);
            int horizontal = slot.align == WDCaption.TextAlign.LEFT ? ALIGN_LEFT
                    : (slot.align == WDCaption.TextAlign.RIGHT ? ALIGN_RIGHT : ALIGN_CENTER);
            setTextAlign(vertical | horizontal);
        }
    }

    /** A vertical flag or'ed with a horizontal one, e.g. ALIGN_TOP | ALIGN_CENTER. */
    public void setTextAlign(int align) {
        textAlign = align;
        invalidate();
    }

    /**
     * The front cover's style: the line spacing added between lines, the font's typeface and
     * vertical scale, and, when the caption's script face differs from the others', the font's
     * top offset (in text sizes).
     */
    public void applyCoverStyle(float lineSpace, TextStyle font, boolean differentTypefaces) {
        extraLineSpace = lineSpace;
        if (font != null) {
            if (font.getTypeface() != null) {
                setTypeface(font.getTypeface());
            }
            textScaleY = font.getScaleY() > 0 ? font.getScaleY() : 1;
            textTopOffset = differentTypefaces ? font.getTextTopOffset() : 0;
        }
        setLineSpacing(lineSpace, 1);
        invalidate();
    }

    /** The paint the text is drawn with. */
    public TextPaint getMyPaint() {
        return myPaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence text = getText();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (TextUtils.isEmpty(text) || width <= 0) {
            return;
        }
        // The paint follows the view's text settings; a shader put on it stays.
        myPaint.setTypeface(getTypeface());
        myPaint.setTextSize(getTextSize());
        myPaint.setColor(getCurrentTextColor());
        myPaint.setLetterSpacing(getLetterSpacing());
        myPaint.setAntiAlias(true);

        Layout.Alignment alignment = (textAlign & ALIGN_RIGHT) != 0 ? Layout.Alignment.ALIGN_OPPOSITE
                : ((textAlign & ALIGN_CENTER) != 0 ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), myPaint, width)
                .setAlignment(alignment)
                .setLineSpacing(extraLineSpace, 1)
                .setIncludePad(false)
                .build();

        float textHeight = layout.getHeight() * textScaleY;
        float boxHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float top;
        if ((textAlign & ALIGN_TOP) != 0) {
            top = getPaddingTop();
        } else if ((textAlign & ALIGN_MIDDLE) != 0) {
            top = getPaddingTop() + (boxHeight - textHeight) / 2;
        } else {
            top = getPaddingTop() + boxHeight - textHeight;
        }
        top += textTopOffset * getTextSize();

        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        canvas.scale(1, textScaleY);
        layout.draw(canvas);
        canvas.restore();
    }
}
