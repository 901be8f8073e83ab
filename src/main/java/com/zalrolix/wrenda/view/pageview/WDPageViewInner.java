/*
 * Inner page view. When asked to hide the cover border, it hides both the cover border and the
 * secondary border, and it makes the emoji caption adjustment and the initial photo fit into
 * no-ops. WDPageViewInnerTextOnly builds on it.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

public class WDPageViewInner extends WDPageView {

	public WDPageViewInner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WDPageViewInner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WDPageViewInner(Context context) {
		super(context);
	}

    @Override
    public void hideCoverBorder() {
        setCoverBorderVisible(false);
        setSecondaryBorderVisible(false);
    }

    @Override
    protected void adjustEmojiCaptionLayout() {

    }

    @Override
    public void initPhotoFit(PhotoSlot slot, WDPhoto photo, PageEditHelper helper) {
        // do nothing
    }
}
