/*
 * An image view that paints a colour tint and outline over its image, and a red border when it is
 * selected. The setters change shared state (fill colour, stroke width, selected, focused,
 * selectable), and onDraw reads that state on the next redraw. setSelection does nothing until
 * setCanSelected(true) has been called. setFocusEffect and setSelection write the same fill
 * colour, so whichever runs last decides the tint.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrolix.wrenda.PurpleRainApp;

public class WDLayoutBorderImageView extends AppCompatImageView {
    private static final int ACCENT_COLOR = Color.rgb(0, 180, 213);

    // Receives the image coordinates
    private final Rect clipBounds;
    // The paint used for the tint fill and the outline (see onDraw).
    private final Paint paint;

    /**
     * Colour for both the translucent fill and the outline; white, or ACCENT_COLOR while focused
     * or selected.
     */
    private int fillColor;
    /**
     * Red 2-pixel stroke set up by initPaint; onDraw draws it only while selected.
     */
    private Paint borderPaint;
    private int strokeWidth;
    private boolean selected;
    private boolean focused;
    /**
     * Gate for setSelection; resetState clears it, so a recycled view must be re-enabled before it
     * can be selected.
     */
    private boolean selectable;

    static {
        // Runs once when the class loads, so PurpleRainApp.getLastInstance() must already return
        // an app instance by then.
        PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
    }

    public WDLayoutBorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        clipBounds = new Rect();
        fillColor = 0;
        strokeWidth = 0;
        borderPaint = new Paint();
        this.selected = false;
        this.focused = false;
        selectable = false;

        initPaint();
    }

    public WDLayoutBorderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        clipBounds = new Rect();
        fillColor = 0;
        strokeWidth = 0;
        borderPaint = new Paint();
        this.selected = false;
        this.focused = false;
        selectable = false;

        initPaint();
    }

    private void initPaint(){
        borderPaint.setColor(Color.RED);
        borderPaint.setStrokeWidth(2.0f);
        borderPaint.setStyle(Paint.Style.STROKE);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle is the clip bounds inset by half the stroke width, which keeps the stroke
        // inside the view. With a stroke of 4 and a clip from 0 to 100, it spans 2 to 98. Every
        // setter here sets the stroke to 0, so the inset is 0 and the rectangle equals the clip.
        canvas.getClipBounds(clipBounds);
        float fStrokeWidht = strokeWidth;
        RectF rect = new RectF();

        rect.bottom = clipBounds.bottom - fStrokeWidht / 2;
        rect.right = clipBounds.right - fStrokeWidht / 2;

        rect.top = clipBounds.top + fStrokeWidht / 2;
        rect.left = clipBounds.left + fStrokeWidht / 2;

        paint.setColor(fillColor);
        // setColor replaces the alpha, so the alpha has to be set after it. 76 of 255 is about 30%
        // opacity for the fill.
        paint.setAlpha(76);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        // Back to full opacity for the outline. An Android stroke width of 0 draws a one-pixel
        // hairline.
        paint.setAlpha(255);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRect(rect, paint);

        // The border uses borderPaint, so resetting paint here does not change what this border
        // looks like.
        if (selected) {
            paint.reset();

            if (!focused) {
                paint.setAntiAlias(true);
            }

            // draw border
            canvas.drawRect(rect, this.borderPaint);
        } else if (focused) {
            paint.reset();
            paint.setAntiAlias(true);
        }
    }

    public void setCanSelected(boolean bSelected) {
        selectable = bSelected;
    }

    /**
     * Returns the view to white, unselectable and unselected. The focused flag is left as it is,
     * and there is no invalidate, so the change shows at the next draw.
     */
    public void resetState() {
        fillColor = 0;
        fillColor = Color.WHITE;
        strokeWidth = 0;
        selectable = false;
        selected = false;
    }

    // tint the image with the accent colour while focused
    public void setFocusEffect(boolean bFocused) {
        focused = bFocused;

        if (bFocused) {
            // set color to ACCENT_COLOR
            fillColor = ACCENT_COLOR;
            strokeWidth = 0;
        }
        else {
            fillColor = 0;
            fillColor = Color.WHITE;
            strokeWidth = 0;
        }

        invalidate();
    }

    /**
     * A call made before setCanSelected(true) is ignored entirely, including the fill colour
     * change and the redraw.
     */
    public void setSelection(boolean bSelected) {
        if (!selectable)
        {
            return;
        }

        selected = bSelected;

        if (bSelected) {
            // set color to ACCENT_COLOR
            fillColor = ACCENT_COLOR;
            strokeWidth = 0;
        }
        else {
            fillColor = 0;
            fillColor = Color.WHITE;
            strokeWidth = 0;
        }

        invalidate();
    }
}
