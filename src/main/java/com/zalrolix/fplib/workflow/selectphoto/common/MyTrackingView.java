package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay that marks the grid while the user drags the scroll handle: tinted while tracking,
 * brighter for a moment when highlighted.
 */
public class MyTrackingView extends View {
    private static final int TRACKING_TINT = Color.argb(40, 0, 0, 0);
    private static final int HIGHLIGHT_TINT = Color.argb(70, 0, 0, 0);

    private boolean tracking;
    private boolean highlighted;

    public MyTrackingView(Context context) {
        super(context);
    }

    public MyTrackingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void highlight() {
        highlighted = true;
        invalidate();
    }

    public void startTracking() {
        tracking = true;
        invalidate();
    }

    public void stopTracking() {
        tracking = false;
        highlighted = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tracking || highlighted) {
            canvas.drawColor(highlighted ? HIGHLIGHT_TINT : TRACKING_TINT);
        }
    }
}
