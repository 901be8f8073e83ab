/*
 * Stores four target corners, computed from a rectangle plus a shift for each corner. At draw time
 * a perspective matrix maps the view's full rectangle onto those corners before the children draw.
 * Only drawing is transformed; layout and touch areas stay as they were laid out.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that draws its children through a perspective distortion: the four corners of the
 * content are moved by the given margins (a page preview laid onto a photo of the product).
 */
public class DistortFrameLayout extends FrameLayout {
    private float[] corners;
    private final Matrix matrix = new Matrix();

    public DistortFrameLayout(Context context) {
        super(context);
    }

    public DistortFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Distorts the content of the given bounds: margins holds the x and y shifts of its top-left,
     * top-right, bottom-right and bottom-left corners (8 values).
     */
    public void setDistortMargins(float[] margins, RectF bounds) {
        if (margins == null || margins.length < 8 || bounds == null) {
            corners = null;
        } else {
            // Corner order matches the source points in dispatchDraw; example: bounds 0,0,100,200
            // with only margins[0] = 10 puts the content's top-left at (10, 0).
            corners = new float[]{
                    bounds.left + margins[0], bounds.top + margins[1],
                    bounds.right + margins[2], bounds.top + margins[3],
                    bounds.right + margins[4], bounds.bottom + margins[5],
                    bounds.left + margins[6], bounds.bottom + margins[7]};
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no corners, or with a zero size, there is no usable source rectangle, so the
        // children draw plainly.
        if (corners == null || corners.length != 8 || getWidth() == 0 || getHeight() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float[] src = {0, 0, w, 0, w, h, 0, h};
        // The source is the whole view, not the given bounds, so the corners line up with the
        // content only when the bounds match the view's size.
        matrix.setPolyToPoly(src, 0, corners, 0, 4);
        // Restoring to the saved count keeps the distortion from reaching anything drawn after the
        // children.
        int save = canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
