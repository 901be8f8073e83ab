/*
 * Inner page view for text-only pages. For hidden pages it skips the normal content refresh; when
 * the template has no photos, it lays a full-page template thumbnail over the page, loaded once
 * through ImageLoader. Other pages use the inherited refresh and ordering. bringViewsToFront and
 * updateSlotBorder keep the thumbnail above page content with overlay views on top of it, and the
 * template id is shown after either path whenever a template is set.
 */
package com.zalrolix.wrenda.view.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.SimpleImageLoadingListener;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;

import java.util.List;

/**
 * Inner, just text
 */
public class WDPageViewInnerTextOnly extends WDPageViewInner {

    /**
     * Created on the first refresh of a hidden page with no photos and reused afterwards; later
     * refreshes only resize and raise it, so its image is loaded once per view.
     */
    private ImageView templateThumbnail = null;

	public WDPageViewInnerTextOnly(Context context) {
		super(context);
	}

	public WDPageViewInnerTextOnly(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * True only for a non-null page that reports itself hidden; a null page counts as not hidden,
	 * so the inherited refresh is used.
	 */
	public boolean clearPageBackground() {
        if (page != null)
            return page.isHiddenPage();
        return false;
    }

	@Override
	protected void refreshContent(boolean changed) {

        if (!clearPageBackground()) {
            super.refreshContent(changed);
        } else {
            refreshPage2();

            // page is used without a null check because this branch is reached only when
            // clearPageBackground found it non-null.
            final LayoutTemplate lt = page.getTemplate();
            if (lt.hasNoPhotos()) {
                List<String> names = lt.getZOrderNames(page.getLayoutMode());
                List<PhotoSlot> ps = page.getPhotoSlotList();
                if (names != null && !names.isEmpty() && ps != null && !ps.isEmpty()) {
                    for (String name : names) {
                        for (PhotoSlot p : ps) {
                            if (p != null && p.title != null && p.title.equalsIgnoreCase(name)) {
                                break;
                            }
                        }
                    }
                }
                // The thumbnail covers the whole page, pageWidth by pageHeight at offset 0,0, and
                // FIT_XY stretches the image to that box whatever its aspect ratio.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                params.leftMargin = 0;
                params.topMargin = 0;
                if (templateThumbnail != null) {
                    updateViewLayout(templateThumbnail, params);
                    templateThumbnail.bringToFront();
                } else {
                    templateThumbnail = new ImageView(getContext());
                    templateThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                    addView(templateThumbnail, params);
                    // The dark thumbnail is requested when the background is not light; if that
                    // path is empty, no load starts and the view stays blank.
                    final boolean useDark = !page.isLightBackground();
                    if (!TextUtils.isEmpty(lt.getThumbnailPath(useDark))) {
                        ImageLoader.getInstance().a("templatethumbnail:\\" + lt.getThumbnailPath(useDark), templateThumbnail, fullImageOptions, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                Logger.d(TAG, "onLoadingStarted: ");
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                Logger.d(TAG, "onLoadingFailed: ");
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                Logger.d(TAG, "onLoadingComplete: ");
                                // On success, regular pages in mask mode also get the page's solid
                                // color through setCoverPngColor before the bitmap is placed; the
                                // other callbacks only log.
                                if (page.getPageType() == WDPage.PageType.Page && page.isMaskMode()) {
                                    setCoverPngColor(page.getSolidColor());
                                }
                                templateThumbnail.setImageBitmap(loadedImage);
                            }
                        });
                    }
                }
                // Applies the hidden-page stacking order below, with the thumbnail raised first
                // and overlayView last so the overlay ends on top.
                bringViewsToFront();
            }
        }
        if (page != null && page.getTemplate() != null) {
            showTemplateId(page.getTemplate());
        }

	}

    @Override
    protected void bringViewsToFront() {
        // Hidden pages raise only the thumbnail and then overlayView, so the overlay sits above
        // the thumbnail; other pages keep the base ordering.
        if (!clearPageBackground()) {
            super.bringViewsToFront();
        } else {
            if (templateThumbnail != null)
                templateThumbnail.bringToFront();

            if (overlayView != null)
                overlayView.bringToFront();
        }
    }

	/**
	 * Raises the thumbnail, then shows overlayView2 and raises it above the thumbnail; with no
	 * thumbnail, only the overlay step runs.
	 */
	public void updateSlotBorder() {
		if (templateThumbnail != null)
            templateThumbnail.bringToFront();
     
		if (overlayView2 != null) {
            overlayView2.setVisibility(VISIBLE);
            overlayView2.bringToFront();
        }
	}
}
