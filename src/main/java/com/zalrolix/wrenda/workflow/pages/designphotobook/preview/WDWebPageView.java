/*
 * Renders one page of a photo-book preview as a FrameLayout sized to a given page width and
 * height, stacking a page image, a shadow overlay and a border overlay. Callers drive it through
 * setPage, which stores the page data, creates or resizes the three children, picks drawables from
 * the page index and starts an asynchronous ImageLoader fetch. Load results go back through
 * PageListener, and the loading flag tracks whether a fetch is under way. applyScale later
 * stretches the whole view when the shown size differs from the page size.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrolix.imageloader.core.BitmapDisplayer;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrendafr.R;

/**
 * Shows one book page image, sized to the page, with a border and a shadow overlay drawn above it.
 * Child views are created once and reused on later setPage calls, until an inside-cover page
 * drops them.
 */
public class WDWebPageView extends FrameLayout {
    /**
     * Page size in pixels from the last setPage; applyScale measures its ratios against these.
     */
    private int pageWidth;
    private int pageHeight;

    /**
     * URL of the current page; load callbacks compare their own URL with it to drop results for a
     * replaced page.
     */
    private String pageUrl;
    /**
     * Options shared by every page load: ARGB_8888 bitmaps decoded with IN_SAMPLE_POWER_OF_2
     * scaling.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions
            .Builder()
            .a(true).c(true).b(true).d(true)
            .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .a(Bitmap.Config.ARGB_8888)
            .a(new BitmapDisplayer())
            .a();

    /**
     * Replaced on each setPage, and callbacks read this field, so late callbacks of an earlier
     * load reach the newest listener.
     */
    private PageListener listener = null;

    private int index = 0;
    private int pageCount = 0;

    /**
     * True from the start of a load until its failure or completion, and setLoading lets callers
     * override it.
     */
    private boolean loading = false;

    /**
     * Null until first created, and set back to null on an inside-cover page.
     */
    private ImageView pageImageView = null;
    private ImageView shadowView = null;
    private ImageView borderView = null;

    public WDWebPageView(Context context) {
        this(context, null);
    }

    public WDWebPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WDWebPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageView getPageImageView() {
        return pageImageView;
    }

    /**
     * The view's own layout params take the page size, and new params are created when the view
     * has none yet.
     */
    public void setPage(String pageUrl, int index, int pageCount, int pageWidth, int pageHeight, PageListener listener) {
        this.pageUrl = pageUrl;
        this.index = index;
        this.pageCount = pageCount;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.listener = listener;

        ViewGroup.LayoutParams pageParams = getLayoutParams();
        if (null == pageParams) {
            pageParams = new ViewGroup.LayoutParams(pageWidth, pageHeight);
        } else {
            pageParams.width = pageWidth;
            pageParams.height = pageHeight;
        }
        setLayoutParams(pageParams);

        // Index 1 and pageCount - 2 get only a flat background colour, and the children of an
        // earlier page are dropped. No image is loaded and no listener callback fires. For
        // example, with pageCount 20 this applies to indices 1 and 18.
        if (index == pageCount - 2 || index == 1) {
            this.setBackgroundColor(this.getResources().getColor(R.color.clr_insidecover));
            removeAllViews();
            // Dropping the references makes the next image page rebuild all three children.
            pageImageView = shadowView = borderView = null;
        } else {
            setBackground(null);
            // Created on first use, while later calls only resize it, so the bitmap already shown
            // stays until the new load completes.
            if (null == pageImageView) {
                pageImageView = new ImageView(this.getContext());
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                imageParams.leftMargin = 0;
                imageParams.topMargin = 0;
                imageParams.rightMargin = 0;
                imageParams.bottomMargin = 0;
                addView(pageImageView, imageParams);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                params.leftMargin = 0;
                params.topMargin = 0;
                params.rightMargin = 0;
                params.bottomMargin = 0;
                updateViewLayout(pageImageView, params);
            }

            if (null == borderView) {
                borderView = new ImageView(this.getContext());
                // On creation, index 0 and the factory's photo-book width minus one get no border
                // drawable, even indices the right border and odd ones the left. With a width of
                // 10, index 9 gets none, 4 the right and 5 the left.
                if (index == (PageViewFactory.instance().getPhotoBookWidth() - 1) || index == 0) {
                } else if (index%2 == 0) {
                    borderView.setBackgroundResource(R.drawable.page_border_right);
                } else {
                    borderView.setBackgroundResource(R.drawable.page_border_left);
                }
                FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                borderParams.leftMargin = 0;
                borderParams.topMargin = 0;
                addView(borderView, borderParams);
            } else {
                // A reused border has its background cleared for the same two indices, so an
                // earlier page's border does not carry over.
                if (index == 0 || index == (PageViewFactory.instance().getPhotoBookWidth() - 1)) {
                    borderView.setBackground(null);
                } else if (index%2 == 0) {
                    borderView.setBackgroundResource(R.drawable.page_border_right);
                } else {
                    borderView.setBackgroundResource(R.drawable.page_border_left);
                }
                FrameLayout.LayoutParams borderParams = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                borderParams.leftMargin = 0;
                borderParams.topMargin = 0;
                updateViewLayout(borderView, borderParams);
            }

            // A null URL skips the load, leaving any earlier bitmap in the image view.
            if (null != pageUrl) {
                ImageSize pageSize = new ImageSize(this.pageWidth, this.pageHeight);
                // The load targets a NonViewAware of the page size, not the image view, so the
                // bitmap is set by hand in onLoadingComplete.
                NonViewAware size = new NonViewAware(pageSize, ViewScaleType.fromImageView(pageImageView));
                ImageLoader.getInstance().a(pageUrl, size, displayOptions, new ImageLoadingListener2() {
                    @Override public void onLoadingStarted(String imageUri, View view) {
                        // Start is reported with no URL check, so it can fire for a page the view
                        // no longer shows.
                        loading = true;
                        if (null != WDWebPageView.this.listener) {
                            WDWebPageView.this.listener.onPageLoadStarted(WDWebPageView.this);
                        }
                    }

                    @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // The flag clears even for a replaced URL, but the failure is reported
                        // only while the URL captured when this load began is still current.
                        loading = false;
                        if (null != WDWebPageView.this.listener && pageUrl.equals(WDWebPageView.this.pageUrl)) {
                            WDWebPageView.this.listener.onPageLoadFailed(WDWebPageView.this);
                        }
                    }

                    @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        loading = false;
                        // A load for a URL that a later setPage replaced is dropped.
                        if (!pageUrl.equals(WDWebPageView.this.pageUrl)) {
                            return;
                        }
                        pageImageView.setImageBitmap(loadedImage);
                        if (null != WDWebPageView.this.listener) {
                            // canViewRender is false on this path.
                            WDWebPageView.this.listener.onPageLoaded(WDWebPageView.this, false);
                        }
                    }
                });
            }

            // The shadow drawable is picked on every setPage, so a reused view follows its new
            // index. The last index gets the rear cover, index 0 the front cover, and even or odd
            // indices the right or left shadow.
            if (null == shadowView) {
                shadowView = new ImageView(this.getContext());
                if (index == (pageCount - 1)) {
                    shadowView.setBackgroundResource(R.drawable.page_cover_rear);
                } else if (index == 0) {
                    shadowView.setBackgroundResource(R.drawable.page_cover_front);
                } else {
                    if (index%2 == 0) {
                        shadowView.setBackgroundResource(R.drawable.page_front_right);
                    } else {
                        shadowView.setBackgroundResource(R.drawable.page_front_left);
                    }
                }
                FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                shadowParams.leftMargin = 0;
                shadowParams.topMargin = 0;
                addView(shadowView, shadowParams);
            } else {
                // Same choice as on creation; the rear-cover test comes first, so with pageCount
                // 1, index 0 gets the rear cover.
                if (index == (pageCount - 1)) {
                    shadowView.setBackgroundResource(R.drawable.page_cover_rear);
                } else if (index == 0) {
                    shadowView.setBackgroundResource(R.drawable.page_cover_front);
                } else if (index%2 == 0) {
                    shadowView.setBackgroundResource(R.drawable.page_front_right);
                } else {
                    shadowView.setBackgroundResource(R.drawable.page_front_left);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                params.leftMargin = 0;
                params.topMargin = 0;
                updateViewLayout(shadowView, params);
            }

            // Overlays are stacked above the page image, the border topmost
            shadowView.bringToFront();
            borderView.bringToFront();

            // A new layout and redraw follow the child resizing and reordering above.
            requestLayout();
            invalidate();
        }
    }

    public void onPageSizeChanged(int newWidth, int newHeight) {
    }

    /**
     * Scales the whole view by the ratio of the new size to the page size; a 400 by 600 page shown
     * at 600 by 900 gets scale 1.5 on both axes. When both sizes match, any scale set earlier
     * stays.
     */
    public void applyScale(int newWidth, int newHeight) {
        if (newWidth != pageWidth || newHeight != pageHeight) {
            float scaleX = (float) newWidth/(float) pageWidth;
            float scaleY = (float) newHeight/(float) pageHeight;
            this.setScaleX(scaleX);
            this.setScaleY(scaleY);
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * Changing the index alone picks no new drawables; those are chosen only in setPage.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Fired only for image pages with a URL, since inside-cover pages start no load.
     */
    public interface PageListener {
        void onPageLoadStarted(WDWebPageView webPageView);
        void onPageLoaded(WDWebPageView webPageView, boolean canViewRender);
        void onPageLoadFailed(WDWebPageView webPageView);
    }
}
