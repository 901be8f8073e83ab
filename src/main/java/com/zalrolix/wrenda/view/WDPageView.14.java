package com.zalrolix.wrenda.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Page view that lays out photo slots as image views, resizes slots by dragging edge handles and
 * swaps photos between slots with an animation.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener{
    interface PageViewCallback {
        void onReady();
    }

    /**
     * Plain holder of per-page display flags. The getters and setters read and write the fields
     * exactly as coded, so the accessor name and the field it touches do not always match.
     */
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
        public boolean getBusy() {
            return selected;
        }
        public void setSelected(boolean value) {
            selected = value;
        }
        public boolean getLocked() {
            return locked;
        }
        public boolean getHidden() {
            return hidden;
        }
        public void setHidden(boolean value) {
            hidden = value;
        }
        public boolean getEditing() {
            return hidden2;
        }

        public boolean getHighlighted() {
            return highlighted;
        }

        public void setHighlighted(boolean value) {
            highlighted = value;
        }

        public void setVisible(boolean value) {
            interactive = value;
        }
    }

    public interface PageViewListener {
        void onPageAttached(WDPageView pageView);
        void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);
        void onSlotSelected(WDPageView pageView, PhotoSlot slot);
        void onSlotDeselected(WDPageView pageView, PhotoSlot slot);
    }

    protected static final String TAG = WDPageView.class.getSimpleName();
    protected static int dragHandleX;
    protected static int dragHandleY;
    protected FrameLayout containerLayout;
    protected PhotoBook pageModel;
    protected WDPage page;	// holds photo slot info.
    protected int pageWidth;
    protected int pageHeight;
    protected HashMap<String, ImageView> deleteButtonViews = new HashMap<>();
    protected TextView captionView2 = null;
    protected RectF pageRect;
    protected PageActionListener photoBookListener;

    protected HashMap<String, ImageView> frameViews = new HashMap<>();
    protected HashMap<String, ImageView> overlayViews = new HashMap<>();


    protected HashMap<String, ImageView> backgroundViews = new HashMap<>();

    protected HashMap<String, TextView> textViews = new HashMap<>();

    protected HashMap<String, RelativeLayout> containerViews = new HashMap<>();

    protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<>();
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<>();

    protected boolean captionsVisible = true;
    protected boolean deleteButtonsEnabled = false;

    protected ImageTouchView dragImageView;
    protected boolean allowPhotoTap = false;

    protected boolean optionEnabled = true;

    protected boolean showSlotBorder = false;
    protected boolean changeLayoutEditMode = false;

    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<>();

    protected int downX;
    protected int downY;
    protected int containerY;
    protected int containerX;

    // The slot being dragged and the edge slots that limit a layout change.
    PhotoSlot currentSlot =  null;
    PhotoSlot rightEdgeSlot = null;
    PhotoSlot bottomEdgeSlot = null;
    PhotoSlot leftEdgeSlot = null;
    PhotoSlot topEdgeSlot = null;
    protected boolean changed = false;
    protected ViewFlags viewFlags;
    protected boolean isSwapping = false;
    private WDPageView outerView = null;

    protected int statusBarHeight;

    /**
     * Picks the limiting slot for each handle side. Flags come from the cached slots and geometry
     * from the page's committed slots at the same index, so both lists must hold the same slots in
     * the same order and the page list must be at least as long as the cache. Ties keep the first
     * slot found because every comparison is strict.
     */
    protected synchronized void findEdgeSlots() {
        rightEdgeSlot = null;
        bottomEdgeSlot = null;
        leftEdgeSlot = null;
        topEdgeSlot = null;
        ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
        for (int i = 0; i < photoSlots.size(); i++) {
            PhotoSlot slot = slots.get(i);
            PhotoSlot slotC = photoSlots.get(i);

            if (slotC.selected) {
                if (rightEdgeSlot != null) {
                    // Right edge: the selected slot with the largest x.
                    if (rightEdgeSlot.x < slot.x) {
                        rightEdgeSlot = slot;
                    }
                } else {
                    rightEdgeSlot = slot;
                }
            }

            if (slotC.visible) {

                if (bottomEdgeSlot != null) {
                    // Bottom edge: the visible slot with the largest y.
                    if (bottomEdgeSlot.y < slot.y) {
                        bottomEdgeSlot = slot;
                    }
                } else {
                    bottomEdgeSlot = slot;
                }
            }
            if (slotC.modified) {

                if (leftEdgeSlot != null) {
                    // Left edge: the modified slot with the smallest width.
                    if (leftEdgeSlot.width > slot.width) {
                        leftEdgeSlot = slot;
                    }
                } else {
                    leftEdgeSlot = slot;
                }
            }

            if (slotC.locked) {
                if (topEdgeSlot != null) {
                    // Top edge: the locked slot with the smallest height.
                    if (topEdgeSlot.height > slot.height) {
                        topEdgeSlot = slot;
                    }
                } else {
                    topEdgeSlot = slot;
                }
            }
        }
    }

    // Resizes the slots whose handles are dragged to the given point and stores the result in the cached slots.
    protected synchronized void dynamicChangeLayout(int pointX, int pointY) {
        if (currentSlot == null) {
            Logger.e(TAG, "doDynamicChangelayout--->m_currentSlot==null!");
            return;
        }
        if (photoSlots != null && photoSlots.size() > 0) {
            int new_x = pointX - downX;
            int new_y = pointY - downY;
            Logger.d(TAG, "doDynamicChangelayout--->new_x = " + new_x + ", new_y = " + new_y);

            ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
            int dHandleX = dragHandleX;
            int dHandleY = dragHandleY;
            boolean flag_x = false;
            boolean flag_y = false;
            if (slots != null) {
                for (int i = 0; i < slots.size(); ++i) {
                    PhotoSlot slot = slots.get(i);

                    // Per the side comments below, modified and selected mark left and right
                    // handles, and locked and visible mark top and bottom handles.
                    if (slot.modified || slot.selected) {
                        flag_x = true;
                    }
                    if (slot.locked || slot.visible) {
                        flag_y = true;
                    }
                }
            }
            Logger.d(TAG, "doDynamicChangelayout--->p_x = " + pointX + ", p_y = " + pointY);

            // In enlarge modes the point is held inside the bleed margin plus one handle size. For
            // example, pageWidth 1000, pageRect.left 0.05 and dragHandleX 20 keep pointX within
            // [70, 930].
            if ((page.getLayoutMode() == WDPage.LayoutMode.ModeEnlarge || page.getLayoutMode() == WDPage.LayoutMode.ModeEnlargeCP)) {
                if (flag_x) { // preventChangeByFullBleed
                    if (pointX < (int) (dHandleX + pageRect.left * pageWidth)) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range < . p_x = " + pointX);
                        pointX = (int) (dHandleX + pageRect.left * pageWidth);
                    }
                    if (pointX > (pageWidth - (int) (dHandleX + pageRect.left * pageWidth))) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range > . p_x = " + pointX);
                        pointX = pageWidth - (int) (dHandleX + pageRect.left * pageWidth);
                    }
                    // Recomputed because the clamp may have moved pointX.
                    new_x = pointX - downX;

                }
                if (flag_y) {
                    if (pointY < (int) (dHandleY + pageRect.top * pageHeight)) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range < . p_y = " + pointY);
                        pointY = (int) (dHandleY + pageRect.top * pageHeight);
                    }
                    if (pointY > (pageHeight - (int) (dHandleY + pageRect.top * pageHeight))) {
                        Logger.e(TAG, "doDynamicChangelayout--->full bleed, move out of range > . p_y = " + pointY);
                        pointY = pageHeight - (int) (dHandleY + pageRect.top * pageHeight);
                    }
                    new_y = pointY - downY;
                }
            }

            // Slots with no image view or no handle flag keep their previous cached geometry.
            for (int i = 0; i < slots.size(); i++) { // for all slots, do change layout
                PhotoSlot slot = slots.get(i);
                PhotoSlot slotC = photoSlots.get(i);
                ImageView view = getImageViewByPhotoSlot(slot);
                if (view == null) {
                    Logger.e(TAG, "doDynamicChangelayout--->imageView = null! slot = " + slot.title);
                    continue;
                } else if (!(slot.modified || slot.locked || slot.selected || slot.visible)) {
                    Logger.d(TAG, "doDynamicChangelayout--->no need to move! slot = " + slot.title);
                    continue;
                }
                // Built from the committed slot, not the cache, so the drag offset applies to the
                // layout as it was at touch-down.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(slot.width * pageWidth), DisplayUtils.mathRound2Int(slot.height * pageHeight));
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.leftMargin = DisplayUtils.mathRound2Int(slot.x * pageWidth);
                lp.topMargin = DisplayUtils.mathRound2Int(slot.y * pageHeight);

                if (slot.modified) { // on left
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnLeft: name = " + slot.title);
                    // A width smaller than one handle size is never allowed. For example, a 300 px
                    // slot with dragHandleX 40 dragged by new_x 280 is held at 260, leaving 40 px.
                    // new_x is narrowed in place, so slots later in this loop use the narrowed
                    // offset.
                    if (new_x >= 0) {
                        if (slot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) ((slot.width * pageWidth) - dHandleX);
                        }
                        // A wider slot is also stopped by the narrowest left-handle slot, so a
                        // shared edge cannot collapse that slot either.
                        if (leftEdgeSlot != null && slot.width > leftEdgeSlot.width && leftEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) ((leftEdgeSlot.width * pageWidth) - dHandleX);
                        }
                    } else {
                        if (rightEdgeSlot != null && rightEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) (rightEdgeSlot.width * pageWidth - dHandleX) * -1;
                        }
                    }
                    // Moving the left edge shifts the margin and shrinks the width by the same
                    // amount, so the right edge stays put.
                    lp.leftMargin += new_x;
                    lp.width -= new_x;
                }

                if (slot.selected) { // on right
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnRight: name = " + slot.title);
                    if (new_x >= 0) {
                        if (leftEdgeSlot != null && leftEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) (leftEdgeSlot.width * pageWidth - dHandleX);
                        }
                    } else {
                        if (slot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) ((slot.width * pageWidth) - dHandleX) * -1;
                        }
                        if (rightEdgeSlot != null && slot.width > rightEdgeSlot.width && rightEdgeSlot.width * pageWidth - Math.abs(new_x) < dHandleX) {
                            new_x = (int) (rightEdgeSlot.width * pageWidth - dHandleX) * -1;
                        }
                    }
                    lp.width += new_x;
                }

                if (slot.locked) { // on top
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnTop: name = " + slot.title);
                    if (new_y >= 0) {
                        if (slot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (slot.height * pageHeight - dHandleY);
                        }
                        if (topEdgeSlot != null && slot.height > topEdgeSlot.height && topEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) ((topEdgeSlot.height * pageHeight) - dHandleY);
                        }
                    } else {
                        if (bottomEdgeSlot != null && bottomEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (bottomEdgeSlot.height * pageHeight - dHandleY) * -1;
                        }
                    }
                    // Same rule for the top edge: the margin moves and the height takes up the
                    // difference.
                    lp.topMargin += new_y;
                    lp.height -= new_y;
                }
                if (slot.visible) { // on bottom
                    Logger.d(TAG, "doDynamicChangelayout--->isHandleOnBottom: name = " + slot.title);
                    if (new_y >= 0) {
                        if (topEdgeSlot != null && topEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) ((topEdgeSlot.height * pageHeight) - dHandleY);
                        }
                    } else {
                        if (slot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (slot.height * pageHeight - dHandleY) * -1;
                        }
                        if (bottomEdgeSlot != null && slot.height > bottomEdgeSlot.height && bottomEdgeSlot.height * pageHeight - Math.abs(new_y) < dHandleY) {
                            new_y = (int) (bottomEdgeSlot.height * pageHeight - dHandleY) * -1;
                        }
                    }
                    lp.height += new_y;
                }
                // Stored as page fractions. For example, leftMargin 260 on a 1000 px page gives x
                // = 0.26.
                slotC.x = ((float) lp.leftMargin / (float) pageWidth);
                slotC.y = ((float) lp.topMargin / (float) pageHeight);
                slotC.width = ((float) lp.width / (float) pageWidth);
                slotC.height = ((float) lp.height / (float) pageHeight);

                invalidate();
                view.setLayoutParams(lp);
                changed = true;
                // The cast requires every slot view to be an ImageTouchView. Any other view type
                // throws ClassCastException.
                refreshImageTouchViewByCache((ImageTouchView) view, false);
            }
            return;
        }
        Logger.e(TAG, "doDynamicChangelayout--->m_photoSlotsCache==null!");
    }

    /**
     * Removes overlaps in the cache by shrinking only slot_i, never slot_j, for each later slot it
     * intersects. A slot is cut only when its bottom or right edge falls strictly inside the other
     * slot's span.
     */
    protected synchronized void validateSlotData() {
        for (int i = 0; i < photoSlots.size(); i++) {
            PhotoSlot slot_i = photoSlots.get(i);

            RectF r1 = new RectF(slot_i.x * pageWidth, slot_i.y * pageHeight, slot_i.x * pageWidth + slot_i.width * pageWidth, slot_i.y * pageHeight + slot_i.height * pageHeight);
            for (int j = i + 1; j < photoSlots.size(); j++) {
                PhotoSlot slot_j = photoSlots.get(j);

                RectF r2 = new RectF(slot_j.x * pageWidth, slot_j.y * pageHeight, slot_j.x * pageWidth + slot_j.width * pageWidth, slot_j.y * pageHeight + slot_j.height * pageHeight);
                if (RectF.intersects(r1, r2)) {
                    if (r1.bottom > r2.top && (r1.bottom) < r2.bottom) {
                        Logger.e(TAG, "validSlotData - vertical");
                        // Leaves a gap of 1% of page width in pixels. For example, width 1000,
                        // height 1500, r1.bottom 800 and r2.top 780 give (800 - 780 + 10) / 1500 ≈
                        // 0.02 subtracted from the height.
                        slot_i.height -= ((r1.bottom - r2.top + (pageWidth * 0.01f)) / pageHeight);
                    }
                    if (r1.right > r2.left && (r1.right) < r2.right) {
                        Logger.e(TAG, "validSlotData - horizontal");
                        slot_i.width -= ((r1.right - r2.left + (pageWidth * 0.01f)) / pageWidth);
                    }
                }
            }
            // A negative width is rebuilt from the gap to a slot on the same row (y within 0.01)
            // lying to its right. Once the first value is positive, only a smaller one replaces
            // it, so the nearest such slot wins. With no such slot the width stays negative.
            if (slot_i.width < 0) {
                for (int j = 0; j < photoSlots.size(); j++) {
                    PhotoSlot slot_j = photoSlots.get(j);
                    // Slots are matched by title ignoring case, so two slots whose titles differ
                    // only in case skip each other.
                    if (!slot_i.title.equalsIgnoreCase(slot_j.title)) {
                        if (Math.abs(slot_i.y - slot_j.y) <= 0.01f && slot_i.x < slot_j.x) {
                            float new_width = slot_j.x - 0.01f - slot_i.x;
                            if ((new_width < slot_i.width && slot_i.width > 0) || slot_i.width < 0) {
                                slot_i.width = new_width;
                            }
                        }
                    }
                }
            }

            // Same repair for height, using a slot in the same column (x within 0.01) below it.
            if (slot_i.height < 0) {
                for (int j = 0; j < photoSlots.size(); j++) {
                    PhotoSlot slot_j = photoSlots.get(j);
                    if (!slot_i.title.equalsIgnoreCase(slot_j.title)) {
                        if (Math.abs(slot_i.x - slot_j.x) <= 0.01f && slot_i.y < slot_j.y) {
                            float new_height = slot_j.y - 0.01f - slot_i.y;
                            if ((new_height < slot_i.height && slot_i.height > 0) || slot_i.height < 0) {
                                slot_i.height = new_height;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the cache back to the page, giving the page a new PhotoSlot for each title. The menu
     * is enabled only if a drag changed something since the last commit. changed is reset only
     * when a listener is set.
     */
    public synchronized void commitSlotData() {
        for (int i = 0; i < photoSlots.size(); i++) { // write to orignal
            PhotoSlot slotC = photoSlots.get(i);
            PhotoSlot slot = new PhotoSlot();
            slot.copyFrom(slotC);
            page.putSlot(slotC.title, slot);
            page.storeSlot(slotC);
        }
        if (photoBookListener != null) {
            photoBookListener.setMenuEnabled(changed);
            changed = false;
        }
    }

    /**
     * The cache holds new PhotoSlot objects so that dragging edits them and not the page until
     * commitSlotData. If the page has no slot list, the cache stays empty.
     */
    protected void savePhotoSlotsToCache() {
        if (photoSlots.size() > 0) {
            photoSlots.clear();
        }
        ArrayList<PhotoSlot> originalSlots = page.getPhotoSlotList();
        if (originalSlots == null) {
            Logger.e(TAG, "savePhotoSlotReal2Cache--->photoSlots == null");
            return;
        }
        for (PhotoSlot slot : originalSlots) {
            PhotoSlot slotC = new PhotoSlot(slot);
            photoSlots.add(slotC);
        }
    }

    protected void updateSlotVisibility(boolean showDashedBorder) {
        for (int i = 0; i < photoSlots.size(); i++) {
            PhotoSlot slot_i = photoSlots.get(i);
            ImageView view = deleteButtonViews.get(slot_i.title);
            if (view != null) {
                // Social books show the button by the resolution check and ignore
                // showDashedBorder.
                if (pageModel != null && pageModel.isSocialBook()){
                    view.setVisibility( shouldCheckResolution() ? VISIBLE : GONE);
                }else {
                    view.setVisibility((showDashedBorder) ? VISIBLE : GONE);
                }
            }
        }
    }

    /**
     * isSwapping is set only when the animation starts, so calls made before that are not blocked.
     * Every other early exit still calls onSwapPhotoFinished so the caller's state is reset.
     */
    protected void swapPhoto(final ImageTouchView from, final ImageTouchView to) {
        if (isSwapping) {
            Logger.e(TAG, "swapPhoto: isSwapping = true");
            return;
        } else if (from == null) {
            onSwapPhotoFinished();

            Logger.e(TAG, "swapPhoto--->from==null!");
            return;
        } else if (to == null) {
            onSwapPhotoFinished();

            Logger.e(TAG, "swapPhoto--->to==null!");
            return;
        }
        // Both view tags must be slot name strings. Any other tag type throws ClassCastException.
        String fromSlotName = (String) from.getTag();
        String toSlotName = (String) to.getTag();
        Logger.d(TAG, "swapPhoto--->" + fromSlotName + " to " + toSlotName);
        if (fromSlotName.equalsIgnoreCase(toSlotName)) {
            Logger.d(TAG, "swapPhoto--->same slot!");
            onSwapPhotoFinished();

            return;
        }
        PageEditHelper from_maskHelper = from.getMaskHelper();
        PageEditHelper to_maskHelper = to.getMaskHelper();
        WDPhoto from_photo = page.findPhotoBySlot(fromSlotName);
        WDPhoto to_photo = page.findPhotoBySlot(toSlotName);
        // A view that will receive no photo drops its mask helper. to will hold from_photo, and
        // from will hold to_photo.
        if (from_photo == null) {
            to.clearMaskHelper();
        }
        if (to_photo == null) {
            from.clearMaskHelper();
        }

        if (from_photo == null) {
            Logger.e(TAG, "swapPhoto--->photo_from==null!");
        } else {
            from_photo.setSlot(toSlotName);
        }
        if (to_photo == null) {
            Logger.e(TAG, "swapPhoto--->photo_to==null!");
        } else {
            to_photo.setSlot(fromSlotName);
        }

        Bitmap bitmap = null;
        if (from.getDrawable() != null) {
            // The drawable must be a BitmapDrawable for this cast.
            bitmap = ((BitmapDrawable) from.getDrawable()).getBitmap();
        }
        // The dragged photo's bitmap is fitted to the target slot on the drag image. The target's
        // bitmap is fitted to the source slot on a temporary view that animates the other way.
        final PageEditHelper from_editHelper = createSlotEditHelper(getPhotoSlotBySlotName(toSlotName), dragImageView, bitmap);
        final ImageTouchView imageView_temp = new ImageTouchView(getContext());
        imageView_temp.setSlotName(toSlotName);
        imageView_temp.setPhotoEditListener(this);

        bitmap = null;
        if (to.getDrawable() != null) {
            bitmap = ((BitmapDrawable) to.getDrawable()).getBitmap();
        }
        final PageEditHelper to_editHelper = createSlotEditHelper(getPhotoSlotBySlotName(fromSlotName), imageView_temp, bitmap);

        List<Animator> animations = new ArrayList<>();
        FrameLayout.LayoutParams ltp_from = createElementLayoutParams((RasterArea) getPhotoSlotBySlotName(fromSlotName));
        FrameLayout.LayoutParams ltp_to = createElementLayoutParams((RasterArea) getPhotoSlotBySlotName(toSlotName));
        if (containerLayout != null) {
            // temp image to image animation
            animations.add(animateSwapImages(to, imageView_temp, ltp_from, ltp_to, to_maskHelper, to_editHelper));
            containerLayout.bringChildToFront(dragImageView);
        }
        // drag image -> target slot animation
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = containerX + ltp_to.leftMargin;
        // Window coordinates include the status bar while the container offsets do not, so its
        // height is taken off when it is shown.
        params.y = containerY - (DisplayUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) + ltp_to.topMargin; // fix offset of part of status bar
        params.width = ltp_to.width;
        params.height = ltp_to.height;

        animations.add(animateDragImageTo(params));
        if (from_maskHelper != null) {
            dragImageView.setScaleType(ImageView.ScaleType.MATRIX);
            dragImageView.setInitialMaskHelper(from_maskHelper);
            Animator fitAnimation = dragImageView.createFitAnimator(from_editHelper, true);
            if (fitAnimation != null) {
                animations.add(fitAnimation);
            }
        } else {
            dragImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        from.setPhoto(to_photo);
        to.setPhoto(from_photo);

        // The target stays hidden until the animation ends so that only the moving images are
        // seen.
        to.setVisibility(View.GONE);
        refresh();
        // The outer view's refresh is posted so it runs after this one. It is skipped while the
        // highlighted flag is set.
        if (viewFlags == null || !viewFlags.highlighted) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (outerView != null)
                        outerView.refresh();
                }
            });
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        // All swap animations run together over 200 ms.
        set.setDuration(200);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator arg0) {
                isSwapping = true;
            }

            public void onAnimationRepeat(Animator arg0) {

            }

            public void onAnimationEnd(Animator arg0) {
                isSwapping = false;
                from.setVisibility(View.VISIBLE);
                to.setVisibility(View.VISIBLE);
                onSwapPhotoFinished();
            }

            public void onAnimationCancel(Animator arg0) {
                onSwapPhotoFinished();
            }
        });

        set.start();
    }
}
