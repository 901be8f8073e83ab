package com.zalrolix.wrenda.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.graphics.drawable.DrawableCompat;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Page view that hosts the slot image views and draws a floating copy of a photo in its own window
 * while it is dragged between slots. Only one drag image exists at a time: showDragImage creates
 * it and removeDragImage tears it down.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {
    protected static final String TAG;
    protected static final int captionInsetPx;
    protected WindowManager windowManager;
    protected FrameLayout containerLayout;
    protected ImageTouchView dragImageView;
    protected WindowManager.LayoutParams dragWindowParams;
    protected FrameLayout.LayoutParams dragImageParams;
    protected int containerX;
    protected int containerY;
    protected int touchOffsetX;
    protected int touchOffsetY;
    protected int statusBarHeight;
    protected int pageWidth;
    protected int pageHeight;
    protected boolean allowEdit = true;
    protected boolean allowDrag = true;
    protected HashMap<String, ImageView> graphicSlotViews = new HashMap<>();
    protected boolean isSwapping = false;
    protected String currentSlotTag;
    protected PhotoBook photoBook;
    protected WDPage page;
    protected TextView titleView = null;
    protected HashMap<String, TextView> captionViews = new HashMap<>();
    protected HashMap<String, RelativeLayout> captionContainers = new HashMap<>();
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<>();
    protected HashMap<String, Boolean> slotLoadedMap = new HashMap<>();
    protected boolean showPhotoSlots = true;
    protected boolean changeLayoutEditMode = false;
    protected boolean drawFocusBorder = false;
    protected boolean isDragging = false;
    protected boolean readOnly = false;
    protected boolean showCaptions = true;
    ImageTouchView gestureView = null;
    protected String highlightedTag = null;

    interface OnCompleteCallback {
        void onComplete();
    }

    /**
     * Defaults load only photos, with the cache on. Captions, background and forced reload have
     * setters; graphics and overlays keep their defaults.
     */
    public static class PageLoadOptions {
        private boolean loadPhotos = true;
        private boolean loadCaptions = false;
        private boolean loadGraphics = false;
        private boolean loadBackground = false;
        private boolean loadOverlays = false;
        private boolean forceReload = false;
        private boolean useCache = true;
        private boolean highQuality = false;

        public boolean isLoadPhotos() {
            return loadPhotos;
        }

        public boolean isLoadCaptions() {
            return loadCaptions;
        }

        public void setLoadCaptions(boolean loadCaptions) {
            this.loadCaptions = loadCaptions;
        }

        public boolean isLoadGraphics() {
            return loadGraphics;
        }

        public boolean isLoadBackground() {
            return loadBackground;
        }

        public void setLoadBackground(boolean loadBackground) {
            this.loadBackground = loadBackground;
        }

        public boolean isLoadOverlays() {
            return loadOverlays;
        }

        public boolean isForceReload() {
            return forceReload;
        }

        public void setForceReload(boolean forceReload) {
            this.forceReload = forceReload;
        }

        public void setUseCache(boolean useCache) {
            this.useCache = useCache;
        }
    }

    public interface PageViewListener {
        void onSlotBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

        void onPageClicked(WDPageView pageView);

        void onPhotoSlotSelected(WDPageView pageView, PhotoSlot slot);

        void onPhotoSlotChanged(WDPageView pageView, PhotoSlot slot);
    }

    /**
     * While a swap animation runs, the drag image and the hidden source view are left alone. Once
     * the swap is over, the source slot view is shown again and the floating copy is removed.
     */
    protected void onSwapPhotoFinished() {
        if (this.isSwapping) {
            Logger.e(TAG, "onSwapPhotoFinished: isSwapping = true");
        } else {
            if (this.gestureView != null) {
                this.gestureView.setVisibility(View.VISIBLE);
            }
            removeDragImage();
        }
    }

    /**
     * Moves and resizes the drag image from its current params to the given ones. The caller must
     * start the returned set.
     */
    protected AnimatorSet animateDragImageTo(WindowManager.LayoutParams params) {
        int width = this.dragImageParams.width;
        int height = this.dragImageParams.height;
        int left = this.dragImageParams.leftMargin;
        int top = this.dragImageParams.topMargin;
        ValueAnimator moveAnim = ValueAnimator.ofInt(left, params.x);
        moveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only this listener calls updateViewLayout. The other three listeners just change
                // the shared params, so they rely on this call to apply them.
                WDPageView.this.dragImageParams.leftMargin = ((Integer) animation.getAnimatedValue()).intValue();
                WDPageView.this.containerLayout.updateViewLayout(WDPageView.this.dragImageView, WDPageView.this.dragImageParams);
            }
        });
        ValueAnimator moveAnim2 = ValueAnimator.ofInt(top, params.y);
        moveAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WDPageView.this.dragImageParams.topMargin = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        ValueAnimator sizeAnim = ValueAnimator.ofInt(new int[]{width, params.width});
        sizeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WDPageView.this.dragImageParams.width = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        ValueAnimator sizeAnim2 = ValueAnimator.ofInt(new int[]{height, params.height});
        sizeAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WDPageView.this.dragImageParams.height = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(new Animator[]{moveAnim, moveAnim2, sizeAnim, sizeAnim2});
        return animator;
    }

    /**
     * Animates a copy of iv's bitmap from slot 2's rectangle to slot 1's rectangle inside the drag
     * container. iv must hold a BitmapDrawable, or the cast fails. containerLayout must already
     * exist.
     */
    protected AnimatorSet animateSwapImages(ImageTouchView iv, final ImageTouchView iv2, FrameLayout.LayoutParams layoutParams1, FrameLayout.LayoutParams layoutParams2, PageEditHelper info1, PageEditHelper info2) {
        iv2.setImageBitmap(((BitmapDrawable) iv.getDrawable()).getBitmap());
        if (info1 != null) {
            iv2.setInitialMaskHelper(info1);
        } else {
            iv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        final FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(layoutParams2.width, layoutParams2.height);
        startParams.leftMargin = this.containerX + layoutParams2.leftMargin;
        // Container coordinates include the status bar. When the bar is shown, its height is taken
        // off so the copy lines up with the slot on screen.
        startParams.topMargin = (DisplayUtils.isStatusBarShown(getContext()) ? -this.statusBarHeight : 0) + (this.containerY + layoutParams2.topMargin);
        final FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(layoutParams1.width, layoutParams1.height);
        endParams.leftMargin = this.containerX + layoutParams1.leftMargin;
        endParams.topMargin = (this.containerY + (DisplayUtils.isStatusBarShown(getContext()) ? -this.statusBarHeight : 0)) + layoutParams1.topMargin;
        // 51 is Gravity.TOP | Gravity.LEFT, so the margins act as absolute x/y.
        endParams.gravity = 51;
        this.containerLayout.addView(iv2);
        ValueAnimator moveAnim1 = ValueAnimator.ofInt(new int[]{startParams.leftMargin, endParams.leftMargin});
        ValueAnimator moveAnim2 = ValueAnimator.ofInt(new int[]{startParams.topMargin, endParams.topMargin});
        ValueAnimator sizeAnim1 = ValueAnimator.ofInt(new int[]{startParams.width, endParams.width});
        ValueAnimator sizeAnim2 = ValueAnimator.ofInt(new int[]{startParams.height, endParams.height});
        moveAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // endParams is the live layout of iv2. The final rectangle is captured in the
                // animator ranges above, before any update changes these fields.
                endParams.leftMargin = ((Integer) animation.getAnimatedValue()).intValue();
                WDPageView.this.containerLayout.updateViewLayout(iv2, endParams);
            }
        });
        moveAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.topMargin = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        sizeAnim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.width = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        sizeAnim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.height = ((Integer) animation.getAnimatedValue()).intValue();
            }
        });
        // The fit animation is optional. When it is null, only the rectangle animates.
        Animator imgAnim = iv2.createFitAnimator(info2, true);
        List<Animator> animators = new ArrayList<>();
        animators.add(moveAnim1);
        animators.add(moveAnim2);
        animators.add(sizeAnim1);
        animators.add(sizeAnim2);
        if (imgAnim != null) {
            animators.add(imgAnim);
        }
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(animators);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                WDPageView.this.containerLayout.removeView(iv2);
            }
        });
        return animator;
    }

    /**
     * Shows the bitmap in a full-screen overlay window so it can follow the finger over other
     * views.
     */
    protected void showDragImage(Bitmap bitmap, int offsetX, int offsetY) {
        int alpha;
        this.dragWindowParams = new WindowManager.LayoutParams();
        // -3 is PixelFormat.TRANSLUCENT, so the window is transparent outside the image.
        this.dragWindowParams.format = -3;
        this.dragWindowParams.gravity = 51;
        // Maps the stored transparency setting to an alpha percentage. Lower settings get a bigger
        // boost: 50 becomes 70, the default 75 becomes 85, and 90 stays 90.
        int transparency = AppPreferences.instance().getInt("page_dragging_transparency", 75);
        if (transparency <= 60) {
            alpha = transparency + 20;
        } else if (transparency <= 75) {
            alpha = transparency + 10;
        } else {
            alpha = transparency;
        }
        // The boosted branches top out at 85, so this cap only applies when the stored setting is
        // above 100.
        if (alpha > 100) {
            alpha = 100;
        }
        this.dragWindowParams.alpha = ((float) alpha) / 100.0f;
        // 24 is FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE. The overlay takes no input, so touch
        // events keep reaching this view while it drags.
        this.dragWindowParams.flags = 24;
        this.dragWindowParams.width = -1;
        this.dragWindowParams.height = -1;
        int viewWidthOffset = 0;
        try {
            // Horizontal offset of the root's first child. If it cannot be read, the offset falls
            // back to 0.
            viewWidthOffset = PageViewUtils.getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dragWindowParams.x = 0;
        this.dragWindowParams.y = this.statusBarHeight;
        this.dragImageParams = new FrameLayout.LayoutParams(this.dragWindowParams.width, this.dragWindowParams.height);
        // The image is drawn captionInsetPx larger than the slot, so it is shifted back by half
        // the inset to stay centred under the finger. onDragItem uses the same formula and the two
        // must stay in step.
        this.dragImageParams.leftMargin = (((offsetX - this.touchOffsetX) + this.containerX) - (captionInsetPx / 2)) + viewWidthOffset;
        this.dragImageParams.topMargin = (((offsetY - this.touchOffsetY) + this.containerY) - (captionInsetPx / 2)) - (DisplayUtils.isStatusBarShown(getContext()) ? this.statusBarHeight : 0);
        this.dragImageParams.gravity = 51;
        if (this.gestureView != null) {
            // gestureView being non-null implies a selected slot here. Slot sizes are page
            // fractions: width 0.4 on a 1000 px page with a 20 px inset gives 420 px.
            PhotoSlot slot = getSelectedPhotoSlot();
            this.dragImageParams.width = DisplayUtils.mathRound2Int(((float) captionInsetPx) + (slot.width * ((float) this.pageWidth)));
            this.dragImageParams.height = DisplayUtils.mathRound2Int(((float) captionInsetPx) + (slot.height * ((float) this.pageHeight)));
        } else {
            // -2 is WRAP_CONTENT. With no selected slot, the bitmap keeps its own size.
            this.dragImageParams.width = -2;
            this.dragImageParams.height = -2;
        }
        this.dragImageView = new ImageTouchView(getContext());
        this.dragImageView.setImageBitmap(bitmap);
        this.dragImageView.setAlpha(this.dragWindowParams.alpha);
        // A new container is made for every drag. removeDragImage is what takes it out of the
        // window manager.
        this.containerLayout = new FrameLayout(getContext());
        this.containerLayout.setAlpha(this.dragWindowParams.alpha);
        this.containerLayout.addView(this.dragImageView, this.dragImageParams);
        this.windowManager.addView(this.containerLayout, this.dragWindowParams);
    }

    protected void removeDragImage() {
        if (this.isSwapping) {
            Logger.e(TAG, "removeDragImage: isSwapping = true");
        } else if (this.dragImageView != null) {
            // Removal is posted, so the window goes away after the current event finishes. The
            // fields are cleared only then, inside the runnable.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!(WDPageView.this.windowManager == null || WDPageView.this.containerLayout == null)) {
                        WDPageView.this.windowManager.removeView(WDPageView.this.containerLayout);
                    }
                    WDPageView.this.dragImageView = null;
                    WDPageView.this.containerLayout = null;
                }
            });
        }
    }

    /**
     * Moves the drag image to follow the finger and highlights the slot under it. The slot being
     * dragged is never highlighted.
     */
    protected void onDragItem(int offsetX, int offsetY) {
        Logger.e(TAG, "onDragItem--->" + offsetX + ", " + offsetY);
        // Drag events can arrive before showDragImage or after removeDragImage has run.
        if (this.dragImageView == null || this.containerLayout == null) {
            Logger.e(TAG, "onDragItem--->mDragImageView==null || mFrameLayout == null");
            return;
        }
        ImageTouchView touchView = findImageTouchViewAt(offsetX, offsetY);
        if (!(touchView == null || touchView.getTag() == null || touchView.getTag().equals(this.currentSlotTag))) {
            this.highlightedTag = (String) touchView.getTag();
            invalidate();
        }
        int viewWidthOffset = 0;
        try {
            viewWidthOffset = PageViewUtils.getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dragImageParams.leftMargin = (((offsetX - this.touchOffsetX) + this.containerX) - (captionInsetPx / 2)) + viewWidthOffset;
        this.dragImageParams.topMargin = (((offsetY - this.touchOffsetY) + this.containerY) - (captionInsetPx / 2)) - (DisplayUtils.isStatusBarShown(getContext()) ? this.statusBarHeight : 0);
        this.containerLayout.updateViewLayout(this.dragImageView, this.dragImageParams);
    }

    public void enableLayoutEdit() {
        setIsChangeLayoutEditMode(true);
        setIsDrawFocusBorder(true);
        if (this.gestureView == null) {
            this.gestureView = getM_gesture_imageView();
        }
        if (this.gestureView != null) {
            // The slot cache is saved only when a slot view is available to edit.
            savePhotoSlotsToCache();
            invalidate();
        }
    }

    public void disableLayoutEdit() {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(false);
        invalidate();
    }

    public void selectSlotByName(String slotName) {
        setIsChangeLayoutEditMode(false);
        setIsDrawFocusBorder(true);
        this.gestureView = (ImageTouchView) getImageViewByPhotoSlotName(slotName);
        if (this.gestureView != null) {
            savePhotoSlotsToCache();
            invalidate();
        }
    }

    /**
     * Recolours every graphic slot view. Tintable slots take a per-slot colour when one is set.
     * Keep-original slots lose any filter. All other slots get a MULTIPLY filter with the given
     * colour.
     */
    public void setCoverPngColor(int color) {
        if (this.graphicSlotViews == null || this.graphicSlotViews.size() <= 0) {
            Logger.e(TAG, "setCoverPngColor--->graphicSlotViews==null!");
            return;
        }
        if (getWDPage() == null) {
            Logger.e(TAG, "setCoverPngColor: page is null");
            return;
        }
        for (Map.Entry<String, ImageView> entry : this.graphicSlotViews.entrySet()) {
            GraphicSlot slot = getGraphicSlotBySlotName(entry.getKey());
            if (!(slot == null || entry.getValue() == null)) {
                entry.getValue().setScaleType(ImageView.ScaleType.FIT_XY);
                if (slot.isTintable()) {
                    int colorToUse = color;
                    // On split layouts or raster-coloured slots, only the page's raster colour is
                    // used. A slot with no raster colour is skipped and keeps its current look.
                    if (getWDPage().isSplitPageLayout() || slot.isRasterColored()) {
                        if (TextUtils.isEmpty(getWDPage().getRasterColorForSlot(slot.name))) {
                            continue;
                        }
                        colorToUse = DisplayUtils.colorWithHexString(getWDPage().getRasterColorForSlot(slot.name));
                    } else {
                        // Otherwise the slot's caption colour, when set, overrides the colour
                        // passed in.
                        String colorStr = getWDPage().getCaptionColor(slot.name);
                        if (!TextUtils.isEmpty(colorStr)) {
                            colorToUse = DisplayUtils.colorWithHexString(colorStr);
                        }
                    }
                    Drawable drawable = entry.getValue().getDrawable();
                    if (drawable != null) {
                        Drawable wrappedIcon = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(wrappedIcon, colorToUse);
                        wrappedIcon.invalidateSelf();
                        entry.getValue().setImageDrawable(wrappedIcon);
                    }
                } else if (slot.isKeepOriginalColor()) {
                    entry.getValue().clearColorFilter();
                } else {
                    Drawable drawable2 = entry.getValue().getDrawable();
                    if (drawable2 != null) {
                        // Removes any tint wrapper left by an earlier tintable pass, so only the
                        // colour filter applies.
                        Drawable unwrappedDrawable = DrawableCompat.unwrap(drawable2);
                        unwrappedDrawable.invalidateSelf();
                        entry.getValue().setImageDrawable(unwrappedDrawable);
                    }
                    entry.getValue().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Crops the slot's share of the page-wide pattern image and multiplies it with maskBitmap. The
     * result is the slot's image.
     */
    private void applyPngOverlay(final WDPage page, final String patternPath, final Bitmap maskBitmap, final GraphicSlot slot, final ImageView iv) {
        loadImageCached(patternPath, iv, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                WDPageView.this.markPhotoLoaded(slot.name);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap == null) {
                    WDPageView.this.markPhotoLoaded(slot.name);
                } else if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
                    Logger.e(WDPageView.TAG, "onLoadingComplete: pageview png loaded too late");
                } else {
                    float f;
                    // Negative slot origins are clamped to 0 and the size is cut so the crop ends
                    // at 1.0. For example, x 0.8 with width 0.3 gives 0.2, so a 1000 px pattern is
                    // cropped from 800 for 200 px.
                    if (slot.x < 0.0f) {
                        f = 0.0f;
                    } else {
                        f = slot.x;
                    }
                    float f2;
                    if (slot.y < 0.0f) {
                        f2 = 0.0f;
                    } else {
                        f2 = slot.y;
                    }
                    float finalRatioW = f + slot.width > 1.0f ? 1.0f - f : slot.width;
                    float finalRatioH = f2 + slot.height > 1.0f ? 1.0f - f2 : slot.height;
                    int iStartX = DisplayUtils.mathRound2Int(((float) bitmap.getWidth()) * f);
                    int iStartY = DisplayUtils.mathRound2Int(((float) bitmap.getHeight()) * f2);
                    int iWidth = DisplayUtils.mathRound2Int(((float) bitmap.getWidth()) * finalRatioW);
                    int iHeight = DisplayUtils.mathRound2Int(((float) bitmap.getHeight()) * finalRatioH);
                    // Rounding can push the crop one pixel past the bitmap edge. createBitmap
                    // would reject that.
                    if (iStartX + iWidth > bitmap.getWidth()) {
                        iWidth = bitmap.getWidth() - iStartX;
                    }
                    if (iStartY + iHeight > bitmap.getHeight()) {
                        iHeight = bitmap.getHeight() - iStartY;
                    }
                    if (iStartX >= 0 && iStartY >= 0 && iWidth > 0 && iHeight > 0) {
                        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, iStartX, iStartY, iWidth, iHeight);
                        int iTargetWidth = DisplayUtils.mathRound2Int(((float) WDPageView.this.pageWidth) * finalRatioW);
                        int iTargetHeight = DisplayUtils.mathRound2Int(((float) WDPageView.this.pageHeight) * finalRatioH);
                        if (iTargetWidth > 0 && iTargetHeight > 0) {
                            Bitmap resultBitmap = Bitmap.createBitmap(iTargetWidth, iTargetHeight, Bitmap.Config.ARGB_8888);
                            Canvas cacheCanvas = new Canvas(resultBitmap);
                            // 1 is Paint.ANTI_ALIAS_FLAG.
                            Paint p = new Paint(1);
                            cacheCanvas.drawColor(0);
                            // 31 is Canvas.ALL_SAVE_FLAG. The offscreen layer keeps the MULTIPLY
                            // blend between the pattern and the mask only.
                            int saveCount = cacheCanvas.saveLayer(new RectF(0.0f, 0.0f, (float) iTargetWidth, (float) iTargetHeight), p, 31);
                            cacheCanvas.drawBitmap(bitmap2, null, new RectF(0.0f, 0.0f, (float) iTargetWidth, (float) iTargetHeight), p);
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                            cacheCanvas.drawBitmap(maskBitmap, null, new RectF(0.0f, 0.0f, (float) iTargetWidth, (float) iTargetHeight), p);
                            p.setXfermode(null);
                            cacheCanvas.restoreToCount(saveCount);
                            iv.setImageBitmap(resultBitmap);
                            iv.setScaleType(ImageView.ScaleType.FIT_XY);
                            iv.clearColorFilter();
                            WDPageView.this.markPhotoLoaded(slot.name);
                        }
                    }
                }
            }
        }, slot.getImageOption());
    }

    /**
     * Looks first in the template's caption slots for the current layout mode, and the first name
     * match wins. "dedication" falls back to the page's dedication slot. The page must be set.
     */
    public TextSlot getCaptionSlotBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.e(TAG, "getCaptionSlotBySlotName--->slotName = null!");
            return null;
        }
        LayoutTemplate tpl = this.page.getTemplate();
        if (tpl != null) {
            ArrayList<TextSlot> captionSlots = tpl.getCaptionSlots(this.page.getLayoutMode());
            if (captionSlots != null) {
                Iterator<TextSlot> it = captionSlots.iterator();
                while (it.hasNext()) {
                    TextSlot slot = it.next();
                    if (slot.name.equals(slotName)) {
                        return slot;
                    }
                }
            }
        }
        if (TextUtils.equals(slotName, "dedication")) {
            return this.page.getDedicationSlot();
        }
        return null;
    }
}
