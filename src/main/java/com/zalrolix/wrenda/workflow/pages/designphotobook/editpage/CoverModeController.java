/*
 * Responds to an ImageTouchView entering or leaving cover mode, and acts only when the page is a
 * front or rear cover. Both paths look up the page's photo slots, the view, its mask helper and
 * its photo, and log and return early if any of them is missing. If the photo has no image meta,
 * it is filled from the helper's raw meta. When the helper reports fit-init, the flag is then
 * cleared on both the meta and the helper. On exit this happens only for auto-fit templates, and
 * it is followed by a reset.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

import java.util.ArrayList;

public class CoverModeController implements ImageTouchView.ChangeCoverModeListener {
    private static final String TAG = "a";
    
    private WDPage page;
    private ImageTouchView imageView;

    public CoverModeController(WDPage page, ImageTouchView imageTouchView) {
        this.page = page;
        this.imageView = imageTouchView;
    }

    @Override
    public void onCoverModeEntered() {
        // Page types other than the two covers ignore the event entirely.
        if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
            applyCoverMode();
        }
    }

    @Override
    public void onCoverModeExited() {
        if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
            applyCoverModeStrict();
        }
    }

    protected void applyCoverMode() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        // Returning on a null or empty list keeps the get(0) below from throwing on an empty list.
        if (null == photoSlots || photoSlots.size() <= 0) {
            Logger.e(TAG, "changeCoverMode--->photoSlots = null!");
            return;
        }
        PhotoSlot ps = photoSlots.get(0);
        if (null == imageView) {
            Logger.e(TAG, "changeCoverMode--->imageView = null!");
            return;
        }
        PageEditHelper editHelper = imageView.getMaskHelper();
        if (null == editHelper) {
            Logger.e(TAG, "changeCoverMode--->editHelper = null!");
            return;
        }
        WDPhoto photo = imageView.getPhoto();
        if (null == photo) {
            Logger.e(TAG, "changeCoverMode--->photo = null!");
            return;
        }
        // The meta is filled before the flag is cleared, so the fitInit write below never
        // dereferences null.
        if (null == photo.getImageMeta()) {
            Logger.d(TAG, "changeCoverMode--->photo.getEditInfo() = null!");
            photo.setImageMeta(editHelper.getRawMeta());
        }
        // The flag is cleared on both the photo's meta and the helper, so the two stay in
        // agreement.
        if (editHelper.isFitInit2()) {
            photo.getImageMeta().fitInit = false;
            editHelper.setFitInit(false);
        }
    }

    protected void applyCoverModeStrict() {
        ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
        if (null == photoSlots || photoSlots.size() <= 0) {
            Logger.e(TAG, "changeCoverMode--->photoSlots = null!");
            return;
        }
        PhotoSlot ps = photoSlots.get(0);
        if (null == imageView) {
            Logger.e(TAG, "changeCoverMode--->imageView = null!");
            return;
        }
        PageEditHelper editHelper = imageView.getMaskHelper();
        if (null == editHelper) {
            Logger.e(TAG, "changeCoverMode--->editHelper = null!");
            return;
        }
        WDPhoto photo = imageView.getPhoto();
        if (null == photo) {
            Logger.e(TAG, "changeCoverMode--->photo = null!");
            return;
        }
        if (null == photo.getImageMeta()) {
            Logger.d(TAG, "changeCoverMode--->photo.getEditInfo() = null!");
            photo.setImageMeta(editHelper.getRawMeta());
        }
        if (editHelper.isFitInit2()) {
            // For templates without auto-fit, leaving cover mode keeps fit-init set and skips the
            // reset.
            if (!page.getTemplate().isAutoFit()) {
                return;
            }
            photo.getImageMeta().fitInit = false;
            editHelper.setFitInit(false);
            // The reset runs after both flags are false, so it sees the cleared state.
            editHelper.onReset();
        }
    }
}
