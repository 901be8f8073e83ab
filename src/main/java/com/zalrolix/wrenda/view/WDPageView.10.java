package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
        ImageTouchView.OnImageTappedListener,
        ImageTouchView.PhotoEditListener
{
    protected static final String TAG;
    protected ImageView backgroundView;
    protected TextView titleView;
    protected PageViewListener pageListener;
    protected PageActionListener photoBookListener;
    protected PhotoBook pageModel;
    protected WDPage page;
    protected int pageWidth;
    protected int pageHeight;
    protected boolean borderVisible = true;
    protected boolean blankFilled = false;
    protected boolean doubleTapEnabled = true;
    protected boolean enabled = true;
    protected boolean allowZoom = true;
    protected HashMap<String, ImageView> imageViews = new HashMap<>();
    protected boolean dirtyFlag = false;
    protected boolean dragMode = false;
    protected boolean optionFlag = true;
    protected boolean editingCaption = false;
    // sizes of 5dp, 1.5dp and 2.5dp, scaled to the page width
    public float scaledDp5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F);
    public float scaledDp1_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5F);
    public float scaledDp2_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5F);
    ImageTouchView gestureView = null;

    interface SimpleCallback {
        void invoke();
    }

    /**
     * Only selected, hidden, highlighted and interactive can be changed from outside. The other
     * flags keep their defaults.
     */
    static public class ViewFlags {
        private boolean enabled = true;
        private boolean selected = false;
        private boolean locked = false;
        private boolean hidden = false;
        private boolean hidden2 = false;
        private boolean highlighted = false;
        private boolean interactive = true;
        private boolean dirty = false;

        public boolean getEnabled() { return enabled; }
        public boolean getBusy() { return selected; }
        public void setSelected(boolean val) { selected = val; }
        public boolean getLocked() { return locked; }
        public boolean getHidden() { return hidden; }
        public void setHidden(boolean val) { hidden = val; }
        public boolean getEditing() { return hidden2; }
        public boolean getHighlighted() { return highlighted; }
        public void setHighlighted(boolean val) { highlighted = val; }
        public void setVisible(boolean val) { interactive = val; }
    }

    public interface PageViewListener {
        void onPageAttached(WDPageView pageView);
        void onSlotSelected(WDPageView view, PhotoSlot slot);
        void onSlotDeselected(WDPageView view, PhotoSlot slot);
        public void onBitmapReady(Bitmap bmp, WDPageView view, PhotoSlot photoSlot);
    }

    // 30dp square in the bottom right corner of the given view, 4dp inside its edges
    protected FrameLayout.LayoutParams getDeleteButtonLayoutParams(ImageView view) {
        FrameLayout.LayoutParams slotParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0F),
                DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0F));
        // This right-aligns the button inside the slot with a 4dp inset. For example, at density
        // 1, a slot with left 100 and width 300 gives a button left of 100 + 300 - 30 - 4 = 366.
        params.leftMargin = slotParams.leftMargin + slotParams.width - params.width
                - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F);
        params.topMargin = slotParams.topMargin + slotParams.height - params.height
                - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0F);
        return params;
    }

    /**
     * Badges are matched to slot views by slot title. A badge is shown only for a low-resolution
     * slot that has a view, and it is brought to front to stay above that view.
     */
    protected void updateDeleteButton(PhotoSlot photoSlot) {
        if (isLowResolutionSlot(photoSlot)) {
            ImageView slotView = imageViews.get(photoSlot.title);
            if (slotView == null) {
                return;
            }
            ImageView badgeView = deleteButtonViews.get(photoSlot.title);
            if (badgeView != null) {
                updateViewLayout(badgeView, getDeleteButtonLayoutParams(slotView));
                badgeView.setVisibility(View.VISIBLE);
                badgeView.bringToFront();
            }
        } else {
            ImageView badgeView = deleteButtonViews.get(photoSlot.title);
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    // fits the page into the given view size, keeping the page ratio
    protected void calculatePageSize(int viewWidth, int viewHeight) {
        DimensionHelper.getInstance().updateDimension(pageModel.getProductType(), viewWidth, pageModel.getPageFormat());
        float height = viewHeight;
        float width = viewWidth;
        // The ratio is height / width. Within 0.01 of the page ratio, the view size is used as is.
        // Otherwise the limiting side fills the view. For example, a 1000x1000 view with ratio
        // 0.75 gives 1000x750, and with ratio 1.5 gives 667x1000.
        if (Math.abs(height / width - DimensionHelper.getInstance().getPageRatio(pageModel)) > 0.01F) {
            if (height / width > DimensionHelper.getInstance().getPageRatio(pageModel)) {
                this.pageWidth = viewWidth;
                this.pageHeight = DisplayUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(pageModel));
            } else {
                this.pageHeight = viewHeight;
                this.pageWidth = DisplayUtils.mathRound2Int(height / DimensionHelper.getInstance().getPageRatio(pageModel));
            }
        } else {
            this.pageWidth = viewWidth;
            this.pageHeight = viewHeight;
        }
        // These sizes scale linearly with pageWidth and equal the plain dp sizes when pageWidth is
        // 839 px. For example, a 1678 px wide page doubles them.
        scaledDp5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F) / 839.0F * this.pageWidth;
        scaledDp1_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5F) / 839.0F * this.pageWidth;
        scaledDp2_5 = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5F) / 839.0F * this.pageWidth;
    }

    public void setBorderVisible(boolean borderVisible) {
        this.borderVisible = borderVisible;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.allowZoom = touchEnabled;
    }

    public void setBlankFilled(boolean blankFilled) {
        this.blankFilled = blankFilled;
    }

    public void setMaskVisible(boolean maskVisible) {
        this.doubleTapEnabled = maskVisible;
    }

    public void setCaptionEnabled(boolean captionEnabled) {
        this.enabled = captionEnabled;
    }

    protected HashMap<String, ImageView> deleteButtonViews = new HashMap<>();

    protected TextView captionView2 = null;
    protected HashMap<String, ImageView> frameViews = new HashMap<>();
    protected HashMap<String, ImageView> overlayViews = new HashMap<>();
    protected HashMap<String, ImageView> backgroundViews = new HashMap<>();
    protected HashMap<String, TextView> textViews = new HashMap<>();
    protected HashMap<String, RelativeLayout> containerViews = new HashMap<>();

    public boolean isForbidAllTouch() {
        return forbidAllTouch;
    }

    public void setForbidAllTouch(boolean forbidAllTouch) {
        this.forbidAllTouch = forbidAllTouch;
    }

    protected boolean forbidAllTouch = false;

    /**
     * When touch is forbidden, every ImageTouchView has its touch disabled and forces its parent
     * to intercept events. Lifting the restriction re-adds the page gesture listener and clears
     * the forced intercept.
     */
    public void applyForbidAllTouch(boolean forbidAllTouch) {
        this.forbidAllTouch = forbidAllTouch;
        if (forbidAllTouch ) {
            allowZoom = false;
            setOnTouchListener(null);

            if (imageViews != null) {
                for (ImageView v : imageViews.values()) {
                    if (v instanceof ImageTouchView) {
                        ImageTouchView itv = (ImageTouchView) v;
                        itv.setParentForceInterceptTouchEvent(true);
                        itv.disableTouch();
                    }
                }
            }
        } else {
            allowZoom = true;
            addGestureListener(true);
            if (imageViews != null) {
                for (ImageView v : imageViews.values()) {
                    if (v instanceof ImageTouchView) {
                        ((ImageTouchView) v).setParentForceInterceptTouchEvent(false);
                    }
                }
            }
        }
    }

    public void enableTouch() {
        dirtyFlag = true;
    }

    /**
     * This removes the touch listeners of both the page and every slot image view.
     */
    public void disableTouch() {
        dirtyFlag = false;
        for (ImageView imageView : imageViews.values()) {
            imageView.setOnTouchListener(null);
        }
        setOnTouchListener(null);
    }

    public void setIsEditingCaption(boolean editing) {
        editingCaption = editing;
    }

    // receives touch events from child views and forwards them to the photo book listener
    @Override
    public boolean onPhotoTouched(View view, boolean onTextBox, boolean onImage) {
        ((ImageTouchView) view).disableTouch();

        // The mask helper's current meta is copied into the photo before notifying, so the
        // listener sees the latest crop and zoom. Nothing is copied if the photo, helper or meta
        // is missing.
        if (((ImageTouchView) view).getPhoto() != null
                && ((ImageTouchView) view).getMaskHelper() != null
                && ((ImageTouchView) view).getMaskHelper().getRawMeta() != null) {
            ((ImageTouchView) view).getPhoto().setImageMeta(((ImageTouchView) view).getMaskHelper().getRawMeta());
        }

        if (photoBookListener != null) {
            photoBookListener.onPageViewTouched(this, view, onTextBox, onImage);
        }

        // The touch is always reported as consumed.
        return true;
    }

    @Override
    public boolean onPhotoLongPress(View view) {
        ((ImageTouchView) view).disableTouch();

        if (photoBookListener != null) {
            photoBookListener.onPageViewClicked(this, view);
        }

        return true;
    }

    public void setPhotoBookListener(PageActionListener listener) {
        this.photoBookListener = listener;
    }

    public PageActionListener getPhotoBookListener() {
        return photoBookListener;
    }

    public void setPageLoadingListener(PageViewListener listener) {
        this.pageListener = listener;
    }

    public void notifyPageSelected() {
        if (photoBookListener != null) {
            int pageIndex = page.getBook().getPageIndex(page);
            // A page missing from the page list reports the cover page's index instead, unless it
            // is the cover itself or there is no cover. Otherwise the negative index is passed on.
            if (pageIndex < 0 && page != page.getBook().getCoverPage() && page.getBook().getCoverPage() != null) {
                pageIndex = page.getBook().getPageIndex(page.getBook().getCoverPage());
            }
            photoBookListener.onPageIndexChanged(pageIndex);
        }
    }

    protected void switchEnlargeShrink() {
        // Mask-mode pages never toggle enlarge/shrink.
        if (page.isMaskMode()) {
            Logger.e(TAG, "switchBetweenEnlargeShrink: page is mask mode, need not switch");
            return;
        }

        // mark the page to turn enlarge/shrink mode
        page.toggleEnlargeShrink();

        // The slot cache is saved before invalidating so that the focus border redraws from the
        // toggled layout.
        if (drawFocusBorder) {
            savePhotoSlotsToCache();
            invalidate();
        }

        refreshPage(false);

        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    public void applyPageChange(LayoutTemplate template) {
        page.applyTemplate(template);
        savePhotoSlotsToCache();
    }

    protected void applyPageState(WDPage.LayoutMode layoutMode) {
        page.setLayoutMode(layoutMode);

        if (page.getTemplate().isSocialBook()) {
            WDCaption c = page.findCaptionByType(TextSlot.SocialKind.Comments);
            if (c != null) {
                c.clearLinebreaks();
            }
        }
    }

    protected void refreshPage(final boolean updatePage) {
        refreshContent(updatePage);

        // Posting defers the mask update until after the current message, so it runs once
        // refreshContent's changes are in place. This must be called on a thread with a Looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // update mask effect!
                updateMaskedPhotos();

                // A content-only update (updatePage true) does not report a page selection.
                if (!updatePage && photoBookListener != null) {
                    photoBookListener.onPageSelected(WDPageView.this);
                }
            }
        });
    }

    public Bitmap getCachedBmpOfView() {
        int width = pageWidth, height = pageHeight;

        if (getMeasuredHeight() <= 0) {
            if (pageWidth <= 0 || pageHeight <= 0) {
                // The fallback is 400dp wide with height = width * page ratio. For example, at
                // density 2 with ratio 0.75 the bitmap is 800x600.
                width = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
                height = DisplayUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(pageModel));
            }
            this.measure(width, height);
            Bitmap cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cachedBitmap);
            this.layout(0, 0, width, height);
            // The new ARGB_8888 bitmap starts fully transparent, so the page color is painted
            // before the children draw over it.
            canvas.drawColor(page.getSolidColor());
            this.draw(canvas);
            return cachedBitmap;
        } else {
            // Layout params can hold MATCH_PARENT or WRAP_CONTENT, both negative. These fall back
            // to the 400dp size below.
            ViewGroup.LayoutParams lp = getLayoutParams();

            width = lp.width;
            height = lp.height;

            if (width <= 0 || height <= 0) {
                width = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
                height = DisplayUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(pageModel));
            }
            Bitmap cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cachedBitmap);
            canvas.drawColor(page.getSolidColor());
            this.draw(canvas);
            return cachedBitmap;
        }

    }

    public void handleTouch(MotionEvent event, boolean isDrag) {

        int childCount = getChildCount();
        boolean hadTouch = false;

        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            if (event.getX() > x0 && event.getX() < x1
                    && event.getY() > y0 && event.getY() < y1) {
                if (child instanceof ImageTouchView && !isDrag) {
                    boolean isOnTextBox = hasTextViewAt((int) event.getX(), (int) event.getY());
                    boolean isOnImage = hasImageTouchViewAt((int) event.getX(), (int) event.getY());
                    onPhotoTouched(child, isOnTextBox, isOnImage);
                    hadTouch = true;
                }
            }
        }

        // This runs only when no child consumed a tap. A drag always reaches the listener, even
        // when no image view lies under the point and gestureView is null.
        if (!hadTouch) {
            // Find most possible child from event coordinates
            gestureView = findImageTouchViewAt((int) event.getX(), (int) event.getY());

            if (isDrag) {
                if (photoBookListener != null) {
                    photoBookListener.onPageDragged(this, gestureView);
                }
            } else {
                boolean isOnTextBox = hasTextViewAt((int) event.getX(), (int) event.getY());
                boolean isOnImage = hasImageTouchViewAt((int) event.getX(), (int) event.getY());
                notifyPhotoChanged(gestureView, isOnTextBox, isOnImage);
            }
        }
    }

    public boolean hasTextViewAt(int x, int y) {
        int childCount = getChildCount();
        boolean rvValue = false;
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            // Edges count as inside here. findImageTouchViewAt excludes them, so a point on an
            // edge can be reported as over an image while no view is returned.
            if (x >= x0 && x <= x0 + x1 &&       // touch point x inside the child
                y >= y0 && y <= y0 + y1) {      // touch point y inside the child
                if (child instanceof TextView) {
                    return true;
                }
            }
        }
        return rvValue;
    }

    public boolean hasImageTouchViewAt(int x, int y) {
        int childCount = getChildCount();
        boolean rvValue = false;
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            if (x >= x0 && x <= x0 + x1 &&       // touch point x inside the child
                    y >= y0 && y <= y0 + y1) {      // touch point y inside the child
                if (child instanceof ImageTouchView) {
                    return true;
                }
            }
        }
        return rvValue;
    }

    /**
     * This returns the first match in child order. For a FrameLayout that is the lowest view in
     * drawing order when views overlap.
     */
    public ImageTouchView findImageTouchViewAt(int x, int y) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            float x0 = child.getX();
            float y0 = child.getY();
            float x1 = child.getWidth();
            float y1 = child.getHeight();

            if (x > x0 && x < x0 + x1 &&       // touch point x inside the child
                y > y0 && y < y0 + y1) {      // touch point y inside the child
                if (child instanceof ImageTouchView) {
                    return (ImageTouchView) child;
                }
            }
        }
        return null;
    }

    public void refreshIfNeeded() {
        if (!isPending()) {
            updateMaskedPhotos();
        }

        if (dragMode) {
            repositionSlotViews();
        }
    }

    private ImageTouchView getFirstImageTouchView() {
        ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
        if (slots == null || slots.size() <= 0) {
            Logger.e(TAG, "getFirstImageTouchView--->photoSlots = null!");
            return null;
        }
        ImageView view = getImageViewByPhotoSlot(slots.get(0));
        if (view == null) {
            Logger.e(TAG, "getFirstImageTouchView--->imageView = null!");
            return null;
        }

        // Slot views are assumed to be ImageTouchView instances.
        return (ImageTouchView) view;
    }

    // writes the image meta of the mask helpers back to the photos
    public void updateMaskedPhotos() {
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            if (child instanceof ImageTouchView) {
                ImageTouchView imageView = (ImageTouchView) child;

                // Every ImageTouchView has touch turned off while its meta is synced.
                imageView.disableTouch();

                if (imageView.getPhoto() == null) {

                } else {
                    if (imageView.getMaskHelper() == null) {

                    } else {
                        if (imageView.getMaskHelper().getRawMeta() == null) {
                        } else {
                            // The view tag holds the slot name that links the view to the page
                            // photo.
                            String slotName = (String) imageView.getTag();
                            WDPhoto photo = page.findPhotoBySlot(slotName);

                            // On cover pages with a matching slot, both photos are marked
                            // selected. The helper is reset to the stored fitInit meta before its
                            // raw meta is written back.
                            if ((getPageType() == WDPage.PageType.CoverFront || getPageType() == WDPage.PageType.CoverRear)
                                    && getPhotoSlotBySlotName(slotName) != null) {
                                // for cover, it could do nothing with the mask switch!
                                if (photo != null) {
                                    photo.setSelected(true);
                                }
                                imageView.getPhoto().setSelected(true);
                                if (photo != null) {
                                    photo.setSelected(true);
                                    if (photo.getImageMeta() != null) {
                                        imageView.getMaskHelper().setMeta(photo.getImageMeta().fitInit);
                                    }
                                }
                            }
                            if (photo != null) {
                                // apply changes
                                photo.setImageMeta(imageView.getMaskHelper().getRawMeta());
                            }
                            // The meta is written to both the page's photo and the view's own
                            // photo.
                            imageView.getPhoto().setImageMeta(imageView.getMaskHelper().getRawMeta());
                        }
                    }
                }
            }
        }
    }

    // tells the photo book listener about the touched photo view
    public void notifyPhotoChanged(ImageTouchView imageTouchView, boolean onTextBox, boolean onImage) {
        // This page is stored as the book's cover page before the listener runs, so
        // notifyPageSelected can resolve its index.
        page.getBook().setCoverPage(page);

        if (photoBookListener != null) {
            photoBookListener.onPageViewTouched(this, imageTouchView, onTextBox, onImage);
        }
    }

    /**
     * Checks whether the photo has fewer pixels than the slot needs at the desired PPI.
     * Dropbox photos are never reported as low resolution.
     */
    public static boolean isLowResolution(final PhotoSource photoSource,
                                          final int photoWidthPx,
                                          final int photoHeightPx,
                                          final float scale,
                                          final boolean rotated,
                                          final PhotoEditHelperBase.ScaleMode scaleMode,
                                          final RectF slotFrame) {
        boolean isLowResolution = false;

        // Both Dropbox sources skip the check entirely. Local photos use the local PPI threshold,
        // and every other source uses the online threshold.
        if (photoSource != PhotoSource.Dropbox && photoSource != PhotoSource.DropboxListAll) {
            float minDesiredPPI = DeveloperPreference.narmailPhotoPPI();
            if (photoSource != PhotoSource.Local) {
                minDesiredPPI = DeveloperPreference.onlinePhotoPPI();
            }

            // The required pixels are slot inches times the PPI times the zoom. For example, 5.75
            // in at 300 PPI and zoom 1.0 needs 1725 px, and zoom 2.0 needs 3450 px.
            float desiredSlotWidthPx = (slotFrame.width() * minDesiredPPI) * scale;
            float desiredSlotHeightPx = (slotFrame.height() * minDesiredPPI) * scale;

            // check
            if (scaleMode == PhotoEditHelperBase.ScaleMode.Fit) {
                if (rotated) {
                    isLowResolution = photoWidthPx < desiredSlotHeightPx;
                } else {
                    isLowResolution = photoHeightPx < desiredSlotHeightPx;
                }
            } else if (scaleMode == PhotoEditHelperBase.ScaleMode.Fill) {
                if (rotated) {
                    isLowResolution = photoHeightPx < desiredSlotWidthPx
                            || photoWidthPx < desiredSlotHeightPx;
                } else {
                    isLowResolution = photoWidthPx < desiredSlotWidthPx
                            || photoHeightPx < desiredSlotHeightPx;
                }
            }
        }

        return isLowResolution;
    }

    public boolean hasLowResolutionPhotoSlot() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        boolean rv = false;

        if (photoSlots == null) {
            Logger.e(TAG, "hasLowResolutionPhotoSlot--->photoSlots==null!");
            return false;
        }

        for (int i=0; i<photoSlots.size(); i++) {
            rv = isLowResolutionSlot(photoSlots.get(i));
            if (rv) break;
        }

        return rv;
    }

    protected boolean shouldCheckResolution() {
        boolean rv = false;

        // A page with no photos is never checked.
        if (!page.hasPhotos()) {
            return false;
        }

        // Each clause excludes one page type only in social books, or for regular pages only with
        // a social template. Every other combination is checked.
        rv = (page.getPageType() != WDPage.PageType.Page || !page.hasSocialTemplate())
                && (page.getPageType() != WDPage.PageType.CoverFront || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.CoverRear || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.CoverFrontBack || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.CoverRearBack || !pageModel.isSocialBook())
                && (page.getPageType() != WDPage.PageType.AddPage || !pageModel.isSocialBook());

        return rv;
    }

    protected boolean isLowResolutionSlot(PhotoSlot photoSlot) {
        boolean rvValue = false;

        // In a social book the answer does not depend on the slot at all. Every slot gets the same
        // page-level result from shouldCheckResolution.
        if (pageModel != null && pageModel.isSocialBook()) {
            return shouldCheckResolution();
        }

        WDPhoto wdPhoto = page.findPhotoBySlot(photoSlot.title);

        if (wdPhoto == null) {
            return rvValue;
        }

        ImageView slotView = imageViews.get(photoSlot.title);
        if (slotView == null) {
            return rvValue;
        }

        // Slot views are assumed to be ImageTouchView instances.
        PageEditHelper imageMask = ((ImageTouchView)slotView).getMaskHelper();

        PhotoEditHelperBase.ImageMeta imageMeta = null;

        if (imageMask == null) {
            imageMeta = wdPhoto.getImageMeta();
        } else {
            imageMeta = imageMask.getRawMeta();
            if (imageMask.getImageSource() == null) {
                return rvValue;
            }
            if (imageMask.getImageSource() == null) {
                return rvValue;
            }
        }

        if (imageMeta == null) {
            return rvValue;
        }

        CartItem cartItem = wdPhoto.findSlot();

        if (cartItem != null && cartItem.getPhotoSource() == PhotoSource.Dropbox) {
            return rvValue;
        }

        if (cartItem != null && cartItem.getPhotoSource() == PhotoSource.Local) {
            // Local HEIC/HEIF files, matched by the uri suffix in any letter case, are never
            // reported as low resolution.
            if (!TextUtils.isEmpty(cartItem.uri)) {
                if (cartItem.uri.toLowerCase().endsWith("heic") || cartItem.uri.toLowerCase().endsWith("heif")) {
                    return rvValue;
                }
            }
        }

        // Unknown source dimensions (zero or negative) and slots without a mask helper fall
        // through and return false.
        if (cartItem != null && cartItem.getImageWidth() > 0 && cartItem.getImageHeight() > 0) {
            int imageSourceWidth = cartItem.getImageWidth();
            int imageSourceHeight = cartItem.getImageHeight();

            // rotated by about 90 or 270 degrees
            boolean rotated = imageMeta != null &&
                    ((imageMeta.rotation > 89.0f && imageMeta.rotation <= 91.0f)
                            || (imageMeta.rotation > 269.0f && imageMeta.rotation < 271.0f));

            if (imageSourceWidth >= 1 && imageSourceHeight >= 1) {
                if (imageMask != null) {
                    // Get current slot size in print inch
                    float slotWidthInch = photoSlot.relWidth * DimensionHelper.getInstance().getPrintPageWidth(pageModel) * (11.5f / DimensionHelper.getInstance().getPrintPageWidth(pageModel));
                    // The product reduces to relWidth * 11.5 inches and relHeight * 8.5 inches,
                    // because the print page size cancels out. For example, relWidth 0.5 gives a
                    // slot 5.75 in wide whatever the page size.
                    float slotHeightInch = photoSlot.relHeight * DimensionHelper.getInstance().getPrintPageHeight(pageModel) * (8.5f / DimensionHelper.getInstance().getPrintPageHeight(pageModel));

                    PhotoEditHelperBase.ScaleMode scaleMode = imageMask.getScaleMode();

                    rvValue = isLowResolution(cartItem.getPhotoSource(), imageSourceWidth, imageSourceHeight, imageMeta.zoom, rotated, scaleMode, new RectF(0, 0, slotWidthInch, slotHeightInch));
                }
            }
        }
        return rvValue;
    }

    protected boolean drawFocusBorder = false;

    /**
     * The content is refreshed right away so the delete buttons follow the new mode.
     */
    public void setDeletePageMode(boolean deletePageMode) {
        deleteButtonsEnabled = deletePageMode;
        refreshContent(false);
    }

    protected boolean deleteButtonsEnabled = false;
}
