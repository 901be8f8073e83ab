/*
 * Page view for the inside of the front cover. It inherits WDPageView unchanged except for two
 * no-op hooks: no emoji caption layout adjustment and no initial photo fit for a slot.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

public class WDPageViewCoverFrontBack extends WDPageView {

	public WDPageViewCoverFrontBack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WDPageViewCoverFrontBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WDPageViewCoverFrontBack(Context context) {
		super(context);
	}

    @Override
    protected void adjustEmojiCaptionLayout() {

    }

    @Override
    public void initPhotoFit(PhotoSlot slot, WDPhoto photo, PageEditHelper helper) {
        // do nothing
	}

}
