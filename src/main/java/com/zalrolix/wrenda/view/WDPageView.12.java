package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CoverModeController;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.HashMap;
import java.util.List;

/**
 * Page view that routes raw touches, taps, long presses and swipes from one EasyTouchListener to
 * the photo views, caption and graphic slots, and the PageActionListener.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
        ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {
    protected static final String TAG;

    /**
     * Static, so one drag handle position is shared by every page view; 0 means it has not been
     * computed yet.
     */
    protected static int m_dragHandleY = 0;
    protected static int m_dragHandleX = 0;

    protected ImageView backgroundView;
    protected PageActionListener photoBookListener;
    protected ImageView maskView;
    protected ImageView overlayView;
    protected int touchOffsetY;
    protected int touchOffsetX;
    protected Bitmap m_dragBM;
    protected TextView hintTextView;
    protected int downX;
    protected int downY;
    protected int containerY;
    protected int containerX;
    protected PhotoBook photoBook;
    protected WDPage page;
    protected int pageHeight;
    protected TextView titleTextView;
    protected boolean borderVisible = true;
    protected boolean blankFilled = false;
    protected boolean showBorder = true;
    protected boolean doubleTapEnabled = true;
    protected boolean enabled = true;
    protected boolean allowZoom = true;
    protected boolean forbidAllTouch = false;
    protected TextView labelTextView = null;
    protected HashMap<String, ImageView> imageViewsByName = new HashMap<>();
    protected HashMap<String, ImageView> iconViewsByName = new HashMap<>();
    protected boolean dragMode = false;
    protected boolean layoutChanging = false;
    protected boolean slotDataChanging = false;
    protected boolean showSlotFrames = true;
    protected boolean dragShadowShown = false;
    protected boolean changeLayoutEditMode = false;
    protected boolean drawFocusBorder = false;
    protected boolean m_dragHandleDown = false;
    protected boolean drawingHandles = false;
    /**
     * -1 means no drag start is recorded; the first move of a photo drag fills these in, and
     * cancel or release resets them.
     */
    protected int mDragYDistance = -1;
    protected int mDragXDistance = -1;
    protected boolean flagAx = false;
    ImageTouchView m_gesture_imageView = null;
    PhotoSlot currentPhotoSlot = null;

    interface OnFinishListener {
        void onFinish();
    }

    private static class CaptionKey {
        String key = null;
        SizeF size = new SizeF(0, 0);
        private String label;
        private int index;

        public CaptionKey(String key, SizeF size, String label, int index) {
            this.key = key;
            this.size = size;
            this.label = label;
            this.index = index;
        }

        /**
         * Sizes are compared by exact float equality, and a null size on either side never
         * matches, not even against itself; labels may be null on both sides and still match.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof CaptionKey))
                return false;

            CaptionKey key2 = (CaptionKey) obj;
            if (key2.size == null)
                return false;
            if (size == null)
                return false;

            return key2.key.equals(key) && key2.size.width == size.width && key2.size.height == size.height
                    && TextUtils.equals(key2.label, label) && key2.index == index;

        }

    }

    public static class ViewFlags {
        private boolean enabled = true;
        private boolean selected = false;
        private boolean locked = false;
        private boolean hidden = false;
        private boolean hidden2 = false;
        private boolean highlighted = false;
        private boolean interactive = true;
        private boolean dirty = false;

        public boolean getEnabled() {
            return enabled;
        }

        public boolean getSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean getLocked() {
            return locked;
        }

        public boolean getHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public void setVisible(boolean visible) {
            this.interactive = visible;
        }

        public boolean getEditing() {
            return hidden2;
        }

        public boolean getHighlighted() {
            return highlighted;
        }

        public void setHighlighted(boolean b) {
            highlighted = b;
        }
    }

    public interface PageViewListener {
        void onPageAttached(WDPageView pageView);

        void onSlotSelected(WDPageView view, PhotoSlot s);

        void onSlotDeselected(WDPageView view, PhotoSlot s);

        void onBitmapReady(Bitmap bitmap, WDPageView view, PhotoSlot slot);
    }

    /**
     * Does nothing while forbidAllTouch is set. Otherwise it replaces any earlier touch listener
     * on this view, and photoEditEnable becomes allowZoom, which gates every forward to the photo
     * views below.
     */
    public void addGestureListener(boolean photoEditEnable) {
        if (this.forbidAllTouch) {
            Logger.e(TAG, "addGestureListener failed, because forbidAllTouch is true "
            );
            return;
        }
        this.allowZoom = photoEditEnable;
        this.setOnTouchListener(new EasyTouchListener(this, photoEditEnable, new EasyTouchListener.EasyTouchCallback() {
            @Override
            public boolean onRawTouch(View v, MotionEvent event) {
                Logger.d("test touch", " onEasyTouch " + event);
                // Returning true here still consumes the event, so nothing under this page gets it
                // while borders are hidden.
                if (!borderVisible)
                    return true;

                if (event == null) {
                    Logger.e(TAG, "onEasyTouch: event == null");
                    return true;
                }
                System.out.println("PageView - onEasyTouch--->>> count = "
                        + event.getPointerCount());

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                        // The view's on-screen origin, raw minus local, e.g. raw 500 with local
                        // 120 gives 380.
                        containerY = (int) (event.getRawY() - downY);
                        containerX = (int) (event.getRawX() - downX);
                        m_gesture_imageView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                        if (m_gesture_imageView != null) {
                            if (drawingHandles && page.getPageType() == WDPage.PageType.Page) {
                                // Computed once, on the first press while handles are drawn. It
                                // sits 0.19 of the page height in from the template's top-left
                                // corner, e.g. height 1000 and left 40 give x 230.
                                if (m_dragHandleX <= 0 || m_dragHandleY <= 0) {
                                    RectF pageRect = page.getTemplate().getBounds();
                                    m_dragHandleX = (int) (pageHeight * 0.19F + pageRect.left);
                                    m_dragHandleY = (int) (pageHeight * 0.19F + pageRect.top);
                                }
                                // A handle press counts only for a single pointer; a second finger
                                // goes to pinch handling instead.
                                m_dragHandleDown = event.getPointerCount() == 1 ? onHandleTouchDown(downX, downY) : false;
                                m_gesture_imageView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                                if (m_dragHandleDown) {
                                    Logger.d(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");
                                    // Returns before the event reaches the photo view, so a handle
                                    // drag never also pans the photo.
                                    if (dragMode) updateSlotVisibility(false);
                                    return true;
                                }
                            }

                            if (!isClickDownOnHandle() && isChangeLayoutEditMode()) {
                                invalidate();
                            }
                            // The down event is forwarded only when zooming is allowed, and the
                            // moves, the release and extra pointers follow the same rule.
                            if (allowZoom) {
                                m_gesture_imageView.setChangeCoverModeListener(new CoverModeController(page, getFirstImageTouchView()));
                                m_gesture_imageView.setGestureEnabled(allowZoom);
                                m_gesture_imageView.enableTouch();
                                m_gesture_imageView.dispatchTouchEvent(event);
                            }
                        } else {
                            System.out.println("onTouchEvent--->>>1 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int scrollLeft, scrollTop;
                        scrollLeft = (int) event.getX();
                        scrollTop = (int) event.getY();
                        if (m_gesture_imageView != null) {
                            // Photo drag: the first move records the start point, and the photo
                            // view is hidden once the finger has moved 5 pixels or more on either
                            // axis. A start at 100 keeps it visible at 104 and hides it at 105.
                            if (isDraggingPhoto() && isPageActive() && event.getPointerCount() == 1) {
                                if (mDragYDistance == -1)
                                    mDragYDistance = scrollLeft;
                                if (mDragXDistance == -1)
                                    mDragXDistance = scrollTop;
                                if (Math.abs(scrollLeft - mDragYDistance) >= 5 || Math.abs(scrollTop - mDragXDistance) >= 5) {
                                    m_gesture_imageView.setVisibility(View.INVISIBLE);
                                }
                                onDragItem(scrollLeft, scrollTop);
                            } else {
                                // A handle drag resizes the layout only with one finger, on a
                                // plain page, while the photo view is not animating.
                                if (m_dragHandleDown && drawingHandles && event.getPointerCount() == 1 && !m_gesture_imageView.isAnimating()
                                        && page.getPageType() == WDPage.PageType.Page) {
                                    dynamicChangeLayout(scrollLeft, scrollTop);
                                } else {
                                    if (allowZoom) {
                                        m_gesture_imageView.dispatchTouchEvent(event);
                                    }
                                }
                            }
                        } else {
                            System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
                        // A cancel always ends a handle press, whatever else is under the finger.
                        m_dragHandleDown = false;
                        if (m_gesture_imageView != null) {
                            // In a photo drag only the start point and the flag are reset, and the
                            // drag image is left alone.
                            if (flagAx && isPageActive()) {
                                mDragXDistance = -1;
                                mDragYDistance = -1;
                                flagAx = false;
                                invalidate();
                            } else {
                                removeDragImage();
                            }

                            if (allowZoom)
                                m_gesture_imageView.dispatchTouchEvent(event);

                        } else {
                            System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                            removeDragImage();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (m_gesture_imageView != null) {
                            if (flagAx && isPageActive()) {
                                // The view under the lift point may be null, and it becomes the
                                // tracked view after the swap.
                                ImageTouchView i = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                                // A failing swap is only logged, so the reset, re-enabling the
                                // menu and the redraw below still run.
                                try {
                                    swapPhoto(m_gesture_imageView, i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mDragXDistance = mDragYDistance = -1;
                                if (dragMode) repositionSlotViews();
                                if (allowZoom) {
                                    m_gesture_imageView.dispatchTouchEvent(event);
                                    m_gesture_imageView.disableTouch();
                                    refreshIfNeeded();
                                } else {
                                    System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                                }
                                Logger.d(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
                                flagAx = false;
                                if (photoBookListener != null) {
                                    // Menu items are enabled again once the drag is over.
                                    photoBookListener.setMenuEnabled(true);
                                }
                                m_gesture_imageView = i;
                                invalidate();
                            } else {
                                removeDragImage();
                                if (m_dragHandleDown && drawingHandles) {
                                    Logger.d(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");
                                    m_dragHandleDown = false;
                                    // Handle release: slot data is validated before it is
                                    // committed, and views are repositioned only in drag mode.
                                    validateSlotData();
                                    commitSlotData();
                                    if (dragMode) repositionSlotViews();
                                } else {
                                    if (allowZoom) {
                                        // The listener is set before the release is forwarded, so
                                        // the change that the release triggers reports back to
                                        // this page.
                                        m_gesture_imageView.setImageChangeListener(WDPageView.this);
                                        m_gesture_imageView.dispatchTouchEvent(event);
                                        m_gesture_imageView.disableTouch();
                                        refreshIfNeeded();
                                    }
                                }
                            }
                        } else {
                            System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                            removeDragImage();
                        }
                        break;
                    default:
                        // other actions, such as a second pointer going down or up
                        if (m_gesture_imageView == null) {
                            // A second pointer can pick up a photo view when the first press found
                            // none.
                            m_gesture_imageView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                        }
                        if (m_gesture_imageView != null && allowZoom) {
                            m_gesture_imageView.setGestureEnabled(allowZoom);
                            m_gesture_imageView.setImageChangeListener(WDPageView.this);
                            m_gesture_imageView.dispatchTouchEvent(event);
                        } else {
                            System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + allowZoom);
                        }
                        break;
                }
                // Every event is consumed, handled or not.
                return true;
            }

            @Override
            public void onSingleTap(int x, int y) {

                // Single taps need both showBorder and borderVisible.
                if (!showBorder) {
                    Logger.e(TAG, "onSingleTap--->return, singleTapEnable = " + showBorder);
                    return;
                }


                if (!borderVisible) {
                    Logger.e(TAG, "onSingleTap--->return, touchEnable = " + borderVisible);
                    return;
                }

                {
                    String textSlotName = null;
                    boolean handled = false;
                    if (page != null && page.getTemplate() != null) {
                        textSlotName = findCaptionAt(x, y);
                        String str = findGraphicAt(x, y);
                        List<String> slotArray = getWDPage().getTemplate().getSlotNames(page.getLayoutMode());

                        String photoSlotName = findPhotoAt(x, y);
                        boolean isInPhotoSlot = false;

                        // a tap on the dedication of a rear cover goes to the listener first
                        if (page.isCoverRear()) {
                            if (TextUtils.equals(textSlotName, "dedication") && photoBookListener != null) {
                                // If the listener declines the dedication tap, the tap goes on to
                                // the normal slot search.
                                handled = photoBookListener.onMenuItemClicked(WDPageView.this, null, page.getDedicationSlot());
                            }
                            if (handled) {
                                return;
                            }
                        }

                        // slots are checked from the topmost one down
                        if (slotArray != null) {
                            for (int i = slotArray.size() - 1; i >= 0; i--) {
                                String name = slotArray.get(i);
                                // A photo hit ends the search but still falls through to the photo
                                // handling below.
                                if (TextUtils.equals(photoSlotName, name)) {
                                    handled = true;
                                    isInPhotoSlot = true;
                                    break;
                                } else if (TextUtils.equals(str, name)) {

                                    GraphicSlot graphicSlot = getWDPage().findTextSlotByName(str);
                                    if (graphicSlot != null) {
                                        if (photoBookListener != null) {
                                            // A tapped graphic slot is passed to the long-click
                                            // handler, and only a handled result stops the search.
                                            handled = photoBookListener.onMenuItemLongClicked(WDPageView.this, null, graphicSlot);
                                        }

                                        if (handled) {
                                            break;
                                        }
                                    }
                                } else if (TextUtils.equals(textSlotName, name)) {
                                    CaptionSlot textSlot = page.getCaptionSlot(textSlotName);
                                    boolean clickedOnUneditableSocialText = false;
                                    // Social captions other than Normal and Comments cannot be
                                    // edited. When a listener is set, its result replaces this
                                    // handled value.
                                    if (textSlot != null && textSlot.socialKind != CaptionSlot.SocialKind.Normal
                                            && textSlot.socialKind != CaptionSlot.SocialKind.Comments) {
                                        clickedOnUneditableSocialText = true;
                                    }

                                    if (clickedOnUneditableSocialText) {
                                        handled = true;
                                    }

                                    if (photoBookListener != null) {
                                        handled = photoBookListener.onMenuItemClicked(WDPageView.this, null, textSlot);
                                    }
                                    if (handled) {
                                        break;
                                    }
                                }
                            }
                        }

                        // Only a handled caption or graphic tap ends here; photo taps go on.
                        if (isInPhotoSlot == false && handled) {
                            return;
                        }
                    }

                    m_gesture_imageView = findImageTouchViewAt(x, y);

                    if (m_gesture_imageView == null) {
                        if (page.getPageType() != WDPage.PageType.CoverFront && page.getPageType() != WDPage.PageType.CoverRear && page.getPageType() != WDPage.PageType.CoverRearBack && page.getPageType() != WDPage.PageType.CoverFrontBack) {
                            Logger.e(TAG, "onSingleTap--->return, m_gesture_imageView == null");
                        }
                    }


                    if (m_gesture_imageView != null) {
                        m_gesture_imageView.setImageChangeListener(WDPageView.this);
                    }
                    // Single-slot front and rear covers and both cover backs report the change
                    // even when no photo view was hit, so the view passed on may be null.
                    if (page.getPageType() == WDPage.PageType.CoverFront && !page.isMultiSlot()
                            || page.getPageType() == WDPage.PageType.CoverRear && !page.isMultiSlot()
                            || page.getPageType() == WDPage.PageType.CoverFrontBack
                            || page.getPageType() == WDPage.PageType.CoverRearBack) {
                        boolean isTextView = hasTextViewAt(x, y);
                        boolean isTextKeyboard = hasImageTouchViewAt(x, y);
                        notifyPhotoChanged(m_gesture_imageView, isTextView, isTextKeyboard);
                    } else {
                        if (m_gesture_imageView != null) {
                            // This page becomes the book's cover page, and its main photo becomes
                            // the tapped photo.
                            page.getBook().setCoverPage(page);
                            page.setMainPhoto(m_gesture_imageView.getPhoto());
                            String tag = null;
                            if (m_gesture_imageView != null) {
                                tag = (String) m_gesture_imageView.getTag();
                            }
                            // With focus borders on, a tap on an already added photo only caches
                            // the slots and redraws, without a touch callback.
                            if (drawFocusBorder && isPhotoAdded(tag)) {
                                savePhotoSlotsToCache();
                                invalidate();
                            } else {
                                boolean isTextView = hasTextViewAt(x, y);
                                boolean isTextKeyboard = hasImageTouchViewAt(x, y);
                                onPhotoTouched(m_gesture_imageView, isTextView, isTextKeyboard);
                            }
                        } else {
                            System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
                            if (photoBookListener != null) {
                                boolean isTextView = hasTextViewAt(x, y);
                                boolean isTextKeyboard = hasImageTouchViewAt(x, y);
                                // The listener still gets the touch here, with a null view.
                                photoBookListener.onPageViewTouched(WDPageView.this, m_gesture_imageView, isTextView, isTextKeyboard);
                            }
                        }
                    }
                }
            }

            @Override
            public void onDoubleTap(int x, int y) {
                if (!doubleTapEnabled) {
                    Logger.e(TAG, "onDoubleTap--->return, doubleTapEnable = " + doubleTapEnabled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onDoubleTap--->return, touchEnable = " + borderVisible);
                    return;
                }
                m_gesture_imageView = findImageTouchViewAt(x, y);
                // without a photo under the tap, only a page with a social template goes on
                if (m_gesture_imageView == null || m_gesture_imageView.getPhoto() == null) {
                    if (!page.hasSocialTemplate()) {
                        System.out.println("Error!!! WDPageView.onDoubleTap--->>>m_gesture_imageView==null");
                        return;
                    }
                }

                if (page != null && page.hasSocialTemplate()) {
                    m_gesture_imageView = getM_gesture_imageView();
                    if (m_gesture_imageView == null) {
                        Logger.e(TAG, "onDoubleTap: gesture image view is NULL");
                        return;
                    }
                }

                page.getBook().setCoverPage(page);
                page.setMainPhoto(m_gesture_imageView.getPhoto());

                // When an image tap listener is set, a double tap is treated as a long press;
                // otherwise it toggles zoom.
                if (m_gesture_imageView.getOnImageTappedListener() != null) {
                    onPhotoLongPress(m_gesture_imageView);
                } else {
                    m_gesture_imageView.toggleZoom();
                }

                if (drawFocusBorder) {
                    savePhotoSlotsToCache();
                    invalidate();
                }

                // 震动
                m_gesture_imageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            }

            @Override
            public void onLongPress(int x, int y) {

                // Long presses need both enabled and borderVisible; onDrag goes through the same
                // checks.
                if (!enabled) {
                    Logger.e(TAG, "onLongPress_S--->return, longTapEnable = " + enabled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onLongPress_S--->return, touchEnable = " + borderVisible);
                    return;
                }
                m_gesture_imageView = findImageTouchViewAt(x, y);

                if (m_gesture_imageView == null) {
                    System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
                    // On a rear cover, a long press on empty space still reports a page drag, with
                    // a null view.
                    if (page.getPageType() == WDPage.PageType.CoverRear) {
                        if (photoBookListener != null) {
                            photoBookListener.onPageDragged(WDPageView.this, m_gesture_imageView);
                        }
                    }
                    return;
                }
                page.getBook().setCoverPage(page);
                page.setMainPhoto(m_gesture_imageView.getPhoto());

                // In layout-edit mode a long press starts a photo drag on the active page, but not
                // during a handle press or an animation. Otherwise the page itself is dragged.
                if (changeLayoutEditMode) {
                    savePhotoSlotsToCache();
                    invalidate();
                    if (isPageActive() && !m_dragHandleDown && !m_gesture_imageView.isAnimating()) {
                        if (m_gesture_imageView != null && m_gesture_imageView.getPhoto() != null) {
                            flagAx = true;
                            // The snapshot is copied from the drawing cache before the cache is
                            // destroyed, and it becomes the floating drag image.
                            m_gesture_imageView.setDrawingCacheEnabled(true);
                            m_dragBM = Bitmap.createBitmap(m_gesture_imageView.getDrawingCache());
                            m_gesture_imageView.destroyDrawingCache();
                            // The finger's offset inside the photo view comes from the last
                            // ACTION_DOWN, e.g. a down at 300 with the top at 220 gives 80.
                            touchOffsetY = downY - m_gesture_imageView.getTop();
                            touchOffsetX = downX - m_gesture_imageView.getLeft();
                            showDragImage(m_dragBM, downX, downY);

                            // Defaults to 75 when the preference is unset.
                            int opacity = AppPreferences.instance()
                                    .getInt("page_dragging_transparency", 75);
                            if (opacity < 100) {
                                m_gesture_imageView.setVisibility(View.INVISIBLE);
                            }

                            // The view ends up GONE whatever the opacity, until the drag ends.
                            m_gesture_imageView.setVisibility(View.GONE);
                        } else {
                            Logger.e(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
                        }
                    }
                } else {
                    if (photoBookListener != null) {
                        photoBookListener.onPageDragged(WDPageView.this, m_gesture_imageView);
                    }
                }
            }

            @Override
            public void onDrag(int x, int y) {
                Logger.d(TAG, "onLongPress_L--->longTapEnable = " + enabled);
                // A drag gesture is handled exactly like a long press.
                onLongPress(x, y);

            }

            @Override
            public void onSwipeLeft() {

                // Swipes need both blankFilled and borderVisible. Left deletes the page and right
                // adds one.
                if (!blankFilled) {
                    Logger.e(TAG, "onPageLeftSwipe--->return, swipeEnable = " + blankFilled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onPageLeftSwipe--->return, touchEnable = " + borderVisible);
                    return;
                }

                if (photoBookListener != null) {
                    photoBookListener.onPageDeleted(WDPageView.this);
                }
            }

            @Override
            public void onSwipeRight() {

                if (!blankFilled) {
                    Logger.e(TAG, "onPageRightSwipe--->return, swipeEnable = " + blankFilled);
                    return;
                }

                if (!borderVisible) {
                    Logger.e(TAG, "onPageRightSwipe--->return, touchEnable = " + borderVisible);
                    return;
                }

                if (photoBookListener != null) {
                    photoBookListener.onPageAdded(WDPageView.this);
                }
            }
        }));
    }
}
