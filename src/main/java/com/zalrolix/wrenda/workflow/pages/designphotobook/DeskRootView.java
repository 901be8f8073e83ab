/*
 * A FrameLayout that reports each size change to one optional SizeChangedObserver before the base
 * class handles it; setSizeChangedObserver replaces the observer, and null stops the reports.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DeskRootView extends FrameLayout {

    private SizeChangedObserver sizeChangedObserver;

    public DeskRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged2(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
        this.sizeChangedObserver = sizeChangedObserver;
    }

    public interface SizeChangedObserver {
        void onSizeChanged2(int w, int h, int oldw, int oldh);
    }
}
