/*
 * Draws a page cell's children and then, in dispatchDraw so it lands on top of them, an optional
 * round badge. The photo, slot-count and text-only setters each invalidate, so the badge updates
 * at once.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One page of the arrange grid. It knows its page index and, when slot counts are shown, marks a
 * page without photos with the number of photo slots its layout has (or "T" for a text-only page)
 * in a badge at its top right corner.
 */
public class DragGridItemView extends FrameLayout {

    private int index = -1;
    private boolean hasPhotoAdded = true;
    private boolean slotCountEnabled = true;
    private int photoSlotCount = 0;
    private boolean textOnly = false;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float badgeRadius;

    public DragGridItemView(Context context) {
        this(context, null);
    }

    public DragGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        badgeRadius = 10 * density;
        badgePaint.setColor(Color.rgb(0xF3, 0x9C, 0x12));
        badgeTextPaint.setColor(Color.WHITE);
        badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        badgeTextPaint.setTextSize(12 * density);
        badgeTextPaint.setFakeBoldText(true);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setHasPhotoAdded(boolean hasPhotoAdded) {
        this.hasPhotoAdded = hasPhotoAdded;
        invalidate();
    }

    public boolean isSlotCountEnabled() {
        return slotCountEnabled;
    }

    public void setPhotoSlotCount(int count) {
        this.photoSlotCount = count;
        invalidate();
    }

    public void setIsTextOnly(boolean textOnly) {
        this.textOnly = textOnly;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The badge shows only for a page without photos while counts are shown; a page with no
        // slots that is not text-only gets none, so 0 is never drawn.
        if (!slotCountEnabled || hasPhotoAdded || (!textOnly && photoSlotCount <= 0)) {
            return;
        }
        // The centre sits 1.5 radii in from the right and top edges, leaving half a radius of
        // margin; at density 2 the radius is 20 px and the centre 30 px in.
        float cx = getWidth() - badgeRadius * 1.5f;
        float cy = badgeRadius * 1.5f;
        canvas.drawCircle(cx, cy, badgeRadius, badgePaint);
        String text = textOnly ? "T" : String.valueOf(photoSlotCount);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the text's height on cy.
        canvas.drawText(text, cx, cy - (badgeTextPaint.descent() + badgeTextPaint.ascent()) / 2, badgeTextPaint);
    }
}
