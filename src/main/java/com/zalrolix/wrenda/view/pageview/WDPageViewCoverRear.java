/*
 * Rear-cover page view. Like the front cover, it turns enlarge and shrink into a no-op, uses
 * transparent image backgrounds, keeps its layout when an image is removed and reports the first
 * photo slot as current. It also has no emoji caption adjustment, and its partial refresh updates
 * the logo image from the page's logo and background flags.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;

import java.util.List;

/**
 * Cover Rear
 */
public class WDPageViewCoverRear extends WDPageView {

	public WDPageViewCoverRear(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WDPageViewCoverRear(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WDPageViewCoverRear(Context context) {
		super(context);
	}

    @Override
    protected void adjustEmojiCaptionLayout() {
    	
    }
    
    @Override
    public void refreshSlotPartially(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.e(TAG, "refreshSlotPartially: slotName is Empty");
            return;
        }
        // In mask mode only the dedication slot goes through the base refresh; other names skip
        // it, but the logo update below still runs for every non-empty name.
        if (!page.isMaskMode() || TextUtils.equals(slotName, "dedication")) {
            super.refreshSlotPartially(slotName);
        }

        // Its return value is unused; the logo view is read by the fixed key logoSlot, whatever
        // slot name was passed in.
        findSlotView(slotName);
        ImageView logoView = backgroundViews.get("logoSlot");
        if (logoView != null) {
            // Light backgrounds get logo_pashadow and dark ones logo_pashadow_w; when the page
            // hides its logo, the drawable is cleared.
            if (page.isShowLogo()) {
                if (page.isLightBackground()) {
                    logoView.setImageResource(R.drawable.logo_pashadow);
                } else {
                    logoView.setImageResource(R.drawable.logo_pashadow_w);
                }
            } else {
                logoView.setImageDrawable(null);
            }
        }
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
        Logger.e(TAG, "changeLayoutByRemoveImage--->return, CoverRear!");
        allowEdit = true;
    }
    
    @Override
    public PhotoSlot getCurrentPhotoSlot() {
        getWDPage();
        // As on the front cover, get(0) throws IndexOutOfBoundsException if the page has no photo
        // slots.
        List<PhotoSlot> slotList = page.getPhotoSlotList();
        PhotoSlot slot = slotList.get(0);
        return slot;
    }

    @Override
    public void enlargeOrShrink() {
        // do nothing
    }
}
