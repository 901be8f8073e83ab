/*
 * A frame layout that draws one slot's border over a page by passing its stored state to a
 * SlotDrawer on each draw. bind stores the page, slot, size and callback, then invalidates, so the
 * next onDraw uses them. setBorderSize changes only the size, sets a transparent background and
 * removes layout transitions, without invalidating.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.SlotDrawer;

import java.util.ArrayList;

public class WDSlotBorderView extends FrameLayout {

	private static final String logTag = "WDSlotBorderView";

	// properties
    private SlotDrawer renderer = new SlotDrawer();

    private int borderWidth;

    private int borderHeight;

    private PhotoSlot slot;

    private SlotDrawer.HandleFlags layoutCallback;

    private ArrayList<GraphicSlot> photoSlots;

    // data
	private WDPage page;

	/**
	 * Before any bind call, the renderer receives null page and slot with a zero size.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
    	renderer.draw(canvas, page, slot, borderWidth, borderHeight, layoutCallback);
	}

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
    }

    public WDSlotBorderView(Context context) {
        this(context, null);
    }

    public WDSlotBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WDSlotBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(WDPage page, PhotoSlot slot, int borderWidth, int borderHeight, SlotDrawer.HandleFlags layoutCallback , ArrayList<GraphicSlot> photoSlots) {

        this.page = page;
        this.borderWidth = borderWidth;
        this.borderHeight = borderHeight;
        this.slot = slot;
        this.layoutCallback = layoutCallback;
        this.photoSlots = photoSlots;
        invalidate();
    }

    public void setBorderSize(int width, int height) {
        this.borderWidth = width;
        this.borderHeight = height;
        // A ViewGroup with no background normally skips onDraw; giving it a transparent background
        // lets Android call onDraw, which is where the border is drawn.
        setBackgroundResource(android.R.color.transparent);
        setLayoutTransition(null);
    }

}
