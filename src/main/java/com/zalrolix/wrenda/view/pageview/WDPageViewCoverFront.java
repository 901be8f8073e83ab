/*
 * Front-cover page view built on WDPageView. It turns enlarge and shrink into a no-op and gives
 * image views a transparent background. On image removal it keeps its layout and only sets
 * allowEdit back to true, and it always reports the first photo slot as the current one.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import java.util.List;

/**
 * Cover Front
 */
public class WDPageViewCoverFront extends WDPageView {

	public WDPageViewCoverFront(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WDPageViewCoverFront(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WDPageViewCoverFront(Context context) {
		super(context);
	}

    @Override
    public void enlargeOrShrink() {
        // do nothing
    }

    @Override
    protected void setTransparentBackground(ImageTouchView imageView) {
        imageView.setBackgroundColor(Color.TRANSPARENT);
    }

	/**
	 * Called when an image is removed. The cover keeps its layout and only re-enables editing.
	 */
    @Override
    protected void changeLayoutByRemoveImage(PhotoSlot deleteSlot) {
        Logger.e(TAG, "changeLayoutByRemoveImage--->return, CoverFront!");
        allowEdit = true;
    }
    
    @Override
    public PhotoSlot getCurrentPhotoSlot() {
        // The return value of getWDPage is ignored and the page field is read next; get(0) throws
        // IndexOutOfBoundsException if the page has no photo slots.
        getWDPage();
        List<PhotoSlot> slotList = page.getPhotoSlotList();
        PhotoSlot slot = slotList.get(0);
        return slot;
    }
}
