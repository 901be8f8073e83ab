/*
 * Draws a rule-of-thirds grid and a border in semi-transparent white, with the stroke scaled to
 * screen density but never thinner than 1 px. The view starts fully transparent, so it only shows
 * once something raises its alpha.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The rule-of-thirds grid laid over a photo while it is moved in its slot.
 */
public class OverlayGridView extends View {

    private static final int LINES = 2;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayGridView(Context context) {
        this(context, null);
    }

    public OverlayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.argb(180, 255, 255, 255));
        linePaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        // It is invisible until its alpha is raised, for example while a photo is being dragged.
        setAlpha(0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        for (int i = 1; i <= LINES; i++) {
            // Example: with a width of 300, the lines fall at x = 100 and x = 200.
            float x = width * i / (LINES + 1);
            float y = height * i / (LINES + 1);
            canvas.drawLine(x, 0, x, height, linePaint);
            canvas.drawLine(0, y, width, y, linePaint);
        }
        // The border lines sit on the view edges, so half of each stroke falls outside the view.
        canvas.drawLine(0, 0, width, 0, linePaint);
        canvas.drawLine(0, height, width, height, linePaint);
        canvas.drawLine(0, 0, 0, height, linePaint);
        canvas.drawLine(width, 0, width, height, linePaint);
    }
}
