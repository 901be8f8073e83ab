/*
 * Dims everything outside a frame around the edited photo, outlines the frame, and draws a thinner
 * line at the bleed inset inside it. Callers set the content rect and bleed and then call a(). a()
 * copies the content rect into the frame and rebuilds the even-odd dim path, and onSizeChanged
 * calls it again for the new size. onDraw only reads the frame, the path and the bleed.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame around the photo being edited: outside the photo's content rect the screen is dimmed,
 * and the bleed (the part of the content cut off in print) is marked inside the frame.
 */
public class EasierEditBorderView extends View {

    private final RectF contentRect = new RectF();
    private final RectF frameRect = new RectF();
    private RectF bleed = new RectF();
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bleedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();

    public EasierEditBorderView(Context context) {
        this(context, null);
    }

    public EasierEditBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(150, 0, 0, 0));
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        bleedPaint.setColor(Color.argb(200, 230, 80, 80));
        bleedPaint.setStyle(Paint.Style.STROKE);
        bleedPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    /** The photo's content rect, in this view's coordinates. */
    public void setContentRect(RectF rect) {
        if (rect != null) {
            // A null rect keeps the previous one; nothing is recomputed until a() runs.
            contentRect.set(rect);
        }
    }

    /** The bleed on each side (left, top, right, bottom) in pixels; null for none. */
    public void setBleed(RectF bleed) {
        // Stored as a copy, so later changes to the caller's rect have no effect.
        this.bleed = bleed != null ? new RectF(bleed) : new RectF();
    }

    /** Works out the frame from the content rect; call after setting it and the bleed. */
    public void a() {
        // The frame is the content rect itself; bleed is applied at draw time, not here. The view
        // is not invalidated.
        frameRect.set(contentRect);
        dimPath.reset();
        // Even-odd fill paints only where the two rects don't overlap, leaving a hole over the
        // frame.
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        // The outer rect reaches at least the content's right and bottom edges, so the dim covers
        // them even before the view has a size.
        dimPath.addRect(0, 0, Math.max(getWidth(), contentRect.right), Math.max(getHeight(), contentRect.bottom), Path.Direction.CW);
        dimPath.addRect(frameRect, Path.Direction.CW);
    }

    public RectF getFrameRect() {
        // Returns a copy, so callers can't change the stored frame.
        return new RectF(frameRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        a();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stays empty until a() runs with a non-empty content rect, and nothing is drawn until
        // then.
        if (frameRect.isEmpty()) {
            return;
        }
        canvas.drawPath(dimPath, dimPaint);
        canvas.drawRect(frameRect, framePaint);
        // The frame inset by the bleed on each side: frame (0, 0, 400, 300) with 10 px of bleed
        // gives (10, 10, 390, 290).
        RectF inner = new RectF(frameRect.left + bleed.left, frameRect.top + bleed.top,
                frameRect.right - bleed.right, frameRect.bottom - bleed.bottom);
        // With zero bleed the inner rect matches the frame, and no bleed line is drawn.
        if (!inner.equals(frameRect)) {
            canvas.drawRect(inner, bleedPaint);
        }
    }
}
