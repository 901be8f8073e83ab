package com.zalrolix.wrenda.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * WDPageView is a customized framelayout that represents a WDPage
 *
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {

    protected static final String TAG;
    protected boolean allowZoom = true;
    protected int pageWidth, pageHeight;
    protected ImageView backgroundView, overlayView;
    protected HashMap<String, ImageView> frameViews = new HashMap<>();
    protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<>();

    protected boolean changeLayoutEditMode = false;
    protected boolean allowPhotoTap = false;
    protected boolean forbidAllTouch = false;

    // Gesture and masking

    ImageTouchView gestureView = null;

    public interface PageViewListener {
        void onSlotSelected(final WDPageView view, final PhotoSlot slot);
        void onSlotDeselected(final WDPageView view, final PhotoSlot slot);
        void onPageAttached(final WDPageView view);
        void onBitmapReady(final Bitmap bitmap, final WDPageView view, final PhotoSlot slot);
    }

    public static class ViewFlags {
        private boolean enabled = true, selected = false, locked = false, hidden = false, hidden2 = false, highlighted = false, interactive = true, dirty = false;
        public boolean getEnabled() {
            return enabled;
        }
        public boolean getBusy() {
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
        public boolean getEditing() {
            return hidden2;
        }
        public boolean getHighlighted() {
            return highlighted;
        }
        public void setHighlighted(boolean border) {
            this.highlighted = border;
        }
        public void setVisible(boolean b) {
            this.interactive = b;
        }
    }

    protected boolean pageDirty = false;

    protected PhotoBook pageModel;
    protected WDPage page;
    protected PageViewListener pageListener;
    protected PageActionListener photoBookListener;

    /**
     * Keyed by slot title; pickPhoto removes entries by PhotoSlot.title.
     */
    protected HashMap<String, ImageView> imageViews = new HashMap<>();
    protected TextView captionView = null;
    protected boolean captionsVisible = true;
    protected boolean deleteButtonsEnabled = false;
    protected boolean drawFocusBorder = false;
    protected boolean enabled = true;
    protected ViewFlags viewFlags;
    protected ImageTouchView touchView = null;
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<>();

    protected boolean pending = false;
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<>();
    private static class CaptionKey {
        String key = null;
        SizeF size = new SizeF(0,0);
        private String label;
        private int index;
        public CaptionKey(String key, SizeF size, String label, int index) {
            this.key = key;
            this.size = size;
            this.label = label;
            this.index = index;
        }
        @Override
        public boolean equals(Object o) {
            // Two keys match only when key, both size components, label and index all match.
            // Labels are compared with TextUtils.equals, so two null labels count as equal. A null
            // size on either side makes the keys unequal.
            if (o == null) return false;
            if (!(o instanceof CaptionKey)) return false;
            CaptionKey ck = (CaptionKey) o;
            if (ck.size == null) return false;
            if (size == null) return false;
            return (ck.key.equals(key) && ck.size.a == size.a && ck.size.b == size.b && TextUtils.equals(ck.label, label) && ck.index == index);
        }
    }



    public void setCaptionsVisible(boolean flag) {
        captionsVisible = flag;
    }


    public void setInteractive(boolean b) {
        allowPhotoTap = b;
    }

    public boolean isEditable() {
        return deleteButtonsEnabled;
    }

    public int getPageWidth() {
        return pageWidth;
    }
    public int getPageHeight() {
        return pageHeight;
    }

    public ImageTouchView getSelected_image_touche_view() {
        return touchView;
    }
    public void pickPhoto(View v) {
        // v must be an ImageTouchView, or this cast throws before the picker opens.
        final ImageTouchView imageView = (ImageTouchView) v;
        // This is stored before the picker opens, so later code sees the view that was tapped.
        this.touchView = imageView;   //update selected_image_touche_view
        SelectPhotoPicker.SelectPhotoListener selectPhotoListener = new SelectPhotoPicker.SelectPhotoListener() {
            @Override
            public void onPhotoSelected(String path, Photo photo, Album album, WDFaceResult wdFaceResult) {
                WDPhoto wdPhoto = new WDPhoto();
                String slot = null;
                if (imageView != null) {
                    slot = (String) imageView.getTag();
                    imageView.clearMaskHelper();
                    imageView.reset();
                    // On a multi-slot front cover, every slot view is dropped from imageViews and
                    // from the layout. touchView and gestureView are cleared so that neither keeps
                    // pointing at a removed view.
                    if (page != null && page.isCoverFront() && page.isMultiSlot()) {
                        List<PhotoSlot> list = page.getPhotoSlotList();
                        if (list != null && !list.isEmpty() && imageViews != null) {
                            for (PhotoSlot photoSlot : list) {
                                ImageView slotView = imageViews.remove(photoSlot.title);
                                if (slotView != null) {
                                    removeView(slotView);
                                }
                            }
                        }
                        touchView = null;
                        gestureView = null;
                    }
                }

                // An empty or missing tag means no slot was tapped. The photo then goes into the
                // next free slot, indexed by the current photo count: with 3 slots and 1 photo it
                // lands in slot index 1. When every slot is filled, no slot is set on the photo.
                if (slot == null || slot.length() == 0) {
                    if (page.getTemplate().getSlotCount() > page.getPhotos().size()) { // add photo to free slot
                        if (!TextUtils.isEmpty(slot)) {
                            wdPhoto.setSlot(slot);
                        } else {
                            wdPhoto.setSlot(page.getPhotoSlotList().get(page.getPhotos().size()).title);
                        }
                    }
                } else {
                    wdPhoto.setSlot(slot);
                }
                // The order matters here. The photo joins the page and becomes the main photo
                // before the cart item exists. initEditInfoDefault needs that item's id and the
                // photo's pixel size. Listeners are notified last, once the model is complete.
                page.addPhotoToPage(wdPhoto);
                page.setMainPhoto(wdPhoto);
                wdPhoto.setUseFaceInfo(true);
                CartItem item = page.getBook().addPhotoItem(wdPhoto, path, photo);
                FaceDetectionManager.getInstance().recordFaceResult(wdFaceResult,photo);
                page.initEditInfoDefault(wdPhoto.getSlot(),wdPhoto, new PhotoEditHelperBase.ImageSource(item.getItemId(), photo.width, photo.height));
                page.notifyBookChanged();
            }

            @Override
            public ArrayList<String> getSelectedPaths() {
                // This builds the ids of photos already on the page for the picker. Empty ids are
                // skipped and each id is listed once.
                List<CartItem> cartItems = page.getPhotoItems();
                ArrayList<String> list = new ArrayList();
                for(int i=0;i<cartItems.size();i++){
                    CartItem cartItem = cartItems.get(i);
                    cartItem.getPhotoSource();
                    String path = cartItem.getPhotoId();
                    if(!TextUtils.isEmpty(path) && !list.contains(path)){
                        list.add(path);
                    }


                }


                return list;
            }

            @Override
            public SelectPhotoPicker.SelectState checkSelectState(Photo photo) {

                // Cover pages return before the size check, so a photo of any size can be picked
                // for the front or rear cover.
                if(page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear){
                    return SelectPhotoPicker.SelectState.COVER_CAN_SELECT;
                } else if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800L) {
                    SelectPhotoPicker.SelectState selectState = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
                    String info = AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_INFO);
                    selectState.setTexts(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_TITLE),info);
                    return selectState;
                }else{
                    return SelectPhotoPicker.SelectState.CAN_SELECT;
                }

            }

            @Override
            public SelectPhotoPicker.SelectState getDefaultSelectState() {
                return SelectPhotoPicker.SelectState.CAN_SELECT;
            }
            @Override
            public String getModeTitle(SelectPhotoPicker.SelectPhotoMode mode, int selectedCount) {
                return null;
            }
            @Override
            public void onPhotoClicked(Photo photo) {

            }

            @Override
            public void onPickerClosed() {

            }

            @Override
            public boolean hasSelectedPhotos() {
                return false;
            }

            @Override
            public void onSourceChanged(Activity activity, PhotoSource newSource) {
            }

            @Override
            public void onFragmentAttached(Fragment f) {
            }

            @Override
            public void onPickerDismissed(Activity activity) {
            }

            @Override
            public void onPickerFinished(Context context) {

                // The page is reported as selected once the picker finishes, whether or not a
                // photo was chosen.
                notifyPageSelected();
            }
        };
        SelectPhotoPicker.show(getContext(), true, null, null, selectPhotoListener);
    }

    public PhotoSlot getCurrentPhotoSlot() {
        WDPage wdPage = getWDPage();
        ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
        String currentSlotName = wdPage.getMainPhoto().getSlot();

        if (slotList != null && !slotList.isEmpty()) {
            for (PhotoSlot slot : slotList){
                // The slot name is matched against slot titles without regard to case. The method
                // returns null when no slot title matches.
                if (slot.title.compareToIgnoreCase(currentSlotName) == 0) {
                    return slot;
                }
            }
        }

        return null;
    }

    public void enlargeOrShrink(){
        // Mask mode makes this a no-op. Single covers are also never switched.
        if(page.isMaskMode()){
            Logger.e(TAG,"doEnlargeShrink: page is mask mode, need not shrink or enlarge");
            return;
        }

        if(!page.isSingleCover()){
            switchEnlargeShrink();
        }

    }

    public void setGridVisible(boolean visible) {
        page.getBook().getLastPage().setShowLogo(visible);
        refreshPage(false);
    }

    public void setRotationLocked(boolean locked) {
        page.getBook().getLastPage().setShowDedication(locked);
        refreshPage(false);
    }

    public void setSnapEnabled(boolean enabled) {
        page.getBook().getLastPage().setShowProfile(enabled);
        refreshPage(false);
    }

    public WDCaption getCaption() {
        // This returns copy() of the first caption in sorted order, or null when the page has
        // none.
        List<WDCaption> captionList = page.sortCaptions();
        if (captionList != null && captionList.size() > 0) {
            return captionList.get(0).copy();
        }
        return null;

    }

    public void setCaption(WDCaption cap) {
        // Any existing captions are replaced by this single one.
        page.clearCaptions();
        page.addCaption(cap);
        page.notifyBookChanged();
        cap.setPage(page);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Every event asks the parent not to intercept, so gestures that start on the page stay
        // with this view. When forbidAllTouch is set, the parent may take them.
        if(getParent() != null && !forbidAllTouch){
            getParent().requestDisallowInterceptTouchEvent(true);
        }


        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Logger.d("test touch" + this.hashCode(), "onInterceptTouchEvent event = " +event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.d("test touch" + this.hashCode(), "onTouchEvent event = "+event);
        return super.onTouchEvent(event);
    }

    public boolean isPending() {
        return pending;
    }

    public void setM_gesture_imageView(ImageTouchView view){
        gestureView = view;
        // Redrawing only matters when this page is active and draws a focus border.
        if (gestureView != null && isPageActive() && drawFocusBorder) {
            invalidate();
        }
    }

    public ImageTouchView getM_gesture_imageView(){
        // The view is picked lazily: first from photoSlots, otherwise from the page's first slot.
        // It stays null when neither has a slot.
        if(gestureView==null){
            if(photoSlots.size() >0){
                gestureView = (ImageTouchView) getImageViewByPhotoSlot(photoSlots.get(0));
            } else{
                ArrayList<PhotoSlot> slotList = page.getPhotoSlotList();
                if (slotList != null && slotList.size() > 0) {
                    gestureView = (ImageTouchView) getImageViewByPhotoSlot(slotList.get(0));
                }
            }
        }
        else{
            // The current view is kept unless the view registered under its photo's slot now holds
            // a different photo; in that case this switches to that view. Any exception during the
            // lookup leaves gestureView unchanged.
            try{
                WDPhoto mainPhoto = gestureView.getPhoto();
                ImageTouchView mainPhotoView = (ImageTouchView) getImageViewByPhotoSlotName(mainPhoto.getSlot());
                WDPhoto selectedPhoto = mainPhotoView.getPhoto();
                boolean isPhotoEqual = mainPhoto.equals(selectedPhoto);
                if(!isPhotoEqual){
                    gestureView = mainPhotoView;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        return gestureView;
    }


    interface PageViewCallback {
        void onReady();
    }
}
