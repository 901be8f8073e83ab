package com.zalrolix.wrenda.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.zalrolix.imageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WDPageView extends FrameLayout
        implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {

    protected static final String TAG;
    protected int pageWidth;
    protected int pageHeight;
    protected boolean enabled = true;
    protected boolean allowZoom = true;
    protected WDPage page;
    protected PhotoBook pageModel;
    protected ImageView backgroundView;
    protected ViewFlags viewFlags;
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected TextView captionView2 = null;
    protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();
    protected ImageView overlayView;
    protected HashMap<String, ImageView> overlayViews = new HashMap<String, ImageView>();
    protected boolean dragMode = false;
    protected boolean isLayoutEditMode = false;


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

        /**
         * Returns the flag that setSelected writes.
         */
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

        /**
         * Returns hidden2, which no setter here writes.
         */
        public boolean getEditing() {
            return hidden2;
        }

        public boolean getHighlighted() {
            return highlighted;
        }

        public void setHighlighted(boolean value) {
            this.highlighted = value;
        }

        /**
         * Writes the interactive flag, which no getter here reads.
         */
        public void setVisible(boolean value) {
            interactive = value;
        }

    }

    // Page view listener
    public interface PageViewListener {

        void onPageAttached(WDPageView pv);

        void onBitmapReady(Bitmap bitmap, WDPageView pv, PhotoSlot slot);

        void onSlotSelected(WDPageView pv, PhotoSlot slot);

        void onSlotDeselected(WDPageView pv, PhotoSlot slot);
    }

    // display options
    protected final DisplayImageOptions fullImageOptions = new DisplayImageOptions.Builder()
            .a(true).c(true).b(true).d(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888)
            .a(new com.zalrolix.c.b.k()).build();
    /**
     * Same as fullImageOptions except builder flag c is false. doRefreshImageTouchView uses it for
     * PhotoSource.Local items.
     */
    protected final DisplayImageOptions localOptions = new DisplayImageOptions.Builder()
            .a(true).c(false).b(true).d(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888)
            .a(new com.zalrolix.c.b.k()).build();
    protected ArrayList<PhotoSlot> photoSlots = new ArrayList<>();

    interface PageViewCallback {
        void onReady();
    }

    // Refreshes the Google Drive links of the photo in the background and reloads the slot image when the link changed.
    private void refreshThumbnailUrl(final PhotoSlot photoSlot, final FrameLayout.LayoutParams params, final ImageTouchView view,
            final WDPhoto photo, final NonViewAware tagSize,
            final String currentUrl, final boolean skipUpdate, final PageViewCallback callback) {
        // Runs off the UI thread because it makes a blocking Drive request. Any UI work it starts
        // is posted back with runOnUiThread.
        PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
            @Override
            public void run() {

                // A failed token refresh is only logged. The Drive request still goes out with
                // whatever token is held.
                try {
                    if (!GoogleSignInHelper.getInstance().isTokenFresh()) {
                        GoogleSignInHelper.getInstance().refreshAccessToken();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set once a reload has been posted. From then on the reload path owns the
                // follow-up and callback.onReady is not called here.
                boolean callFromActive = false;
                CartItem item = photo.findSlot();
                String newUrl = "";
                if (item != null) {
                    GoogleSignInHelper.DriveSession driveSession = GoogleSignInHelper.getInstance().getDriveSession();
                    if (driveSession != null) {
                        try {
                            com.google.api.services.drive.model.File info = driveSession.drive.files().get(item.getPhotoId())
                                    .setFields("kind,id,name,mimeType,parents,webContentLink,thumbnailLink,createdTime,md5Checksum,size,imageMediaMetadata(width,height)")
                                    .execute();
                            if (info != null) {
                                item.thumbnail = info.getThumbnailLink();
                                item.preview = item.thumbnail;
                                // Asks for a larger preview of a sized thumbnail link. For
                                // example, "...=s220" becomes "...=s640". Any other link is used
                                // as the preview unchanged.
                                if (item.thumbnail != null && item.thumbnail.endsWith("=s220")) {
                                    int ix = item.thumbnail.lastIndexOf("s220");
                                    item.preview = item.thumbnail.substring(0, ix) + "s640";
                                }
                                // The media URI embeds the access token current at this moment, so
                                // it is rebuilt on every refresh.
                                item.uri = String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s", info.getId(),
                                        GoogleSignInHelper.getInstance().getAccessToken());
                                // Must use the same thumbnail-or-preview choice that produced
                                // currentUrl, or the comparison below would always differ.
                                newUrl = isShowThumbnail() ? item.thumbnail : item.preview;
                                if (!TextUtils.equals(currentUrl, newUrl)) {  // need refresh
                                    callFromActive = true;
                                    final String newUrl2 = newUrl;
                                    PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadSlotImage(photoSlot, params, view, photo, tagSize, newUrl2, skipUpdate, true);
                                        }
                                    });
                                }
                                // The refreshed links are saved whether or not the displayed URL
                                // changed.
                                item.save();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Runs when there is no cart item, no Drive session, no change, or an exception
                // before the reload was posted. The callback then fires with the old image in
                // place.
                if (!callFromActive) {
                    PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onReady();
                            }
                        }
                    });
                }

            }
        });
    }

    protected void setTransparentBackground(ImageTouchView imageTouchView) {
        imageTouchView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Pages and covers use different gray backgrounds.
     */
    protected int getGrayBg() {
        int bgColor;
        if (page.isPage()) {
            bgColor = getResources().getColor(R.color.page_gray_bg);
        } else {
            bgColor = getResources().getColor(R.color.cover_gray_bg);
        }
        return bgColor;
    }

    /**
     * Builds a PageEditHelper for a slot and its decoded bitmap. Returns null for a null slot, a
     * slot without a photo, or a null view, bitmap or layout params.
     */
    protected PageEditHelper createSlotEditHelper(PhotoSlot photoSlot, ImageTouchView imageTouchView, Bitmap photoBitmap) {
        if (photoSlot == null) {
            Logger.e(TAG, "getSlotEditHelper: photoSlot == null");
            return null;
        }

        FrameLayout.LayoutParams params = createElementLayoutParams(photoSlot);
        WDPhoto photo = page.findPhotoBySlot(photoSlot.title);
        CartItem item = null;
        if (photo != null) {
            item = pageModel.findByItemId(photo.getPhotoId());
        } else {
            return null;
        }
        if (imageTouchView != null) {
            // The bitmap is set on the view before the null checks below, so the view may show it
            // even when no helper is returned.
            imageTouchView.setImageBitmap(photoBitmap);
        }
        // Face data is copied from the cart item onto the photo before fitting, so the crop can
        // centre on it.
        if (item != null) {
            photo.setFocusPoint(new PointF((float) item.faceCenterX, (float) item.faceCenterY));
            photo.setFaces(item.faces);
            photo.setFace(item.face);
        }

        if (imageTouchView == null || photoSlot == null || photoBitmap == null || params == null || photo == null) {
            return null;
        }

        PageEditHelper pageEditHelper = new PageEditHelper();
        pageEditHelper.setPage(page);
        pageEditHelper.setSourceSize(new SizeF(params.width, params.height));
        // Crop rect comes from the same call as getSlotRect. The highlighted flag changes which
        // rect is returned.
        pageEditHelper.setCropRect(page.getFaceDetectRect(photoSlot.title, new SizeF(pageWidth, pageHeight), (viewFlags != null && viewFlags.highlighted)));
        pageEditHelper.setTargetSize(new SizeF(params.width, params.height));
        pageEditHelper.setImageSource(new PhotoEditHelperBase.ImageSource(photo.findSlot() == null ? "" : photo.findSlot().getItemId(), photoBitmap.getWidth(), photoBitmap.getHeight()));
        pageEditHelper.setPhotoPath(photo.findSlot().getPreview());
        pageEditHelper.setFrameSize(new SizeF(photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));

        // Order matters: fit is initialised, the stored meta applied, then fit initialised again
        // with that meta in place, before onReset.
        initPhotoFit(photoSlot, photo, pageEditHelper);
        pageEditHelper.setMeta(photo.getImageMeta());
        initPhotoFit(photoSlot, photo, pageEditHelper);
        pageEditHelper.onReset();
        // Writes the helper's result back only when it differs, so the photo's meta matches what
        // the helper will show.
        if (!pageEditHelper.isSameMeta(pageEditHelper.getRawMeta(), photo.getImageMeta())) {
            photo.setImageMeta(pageEditHelper.getRawMeta());
        }

        return pageEditHelper;
    }

    /**
     * Shows a freshly loaded bitmap in the slot view. If face detection for the item is still
     * running, this is deferred until it finishes. Nothing happens when the slot has no photo.
     */
    protected void resetImageTouchView(final ImageTouchView view, final Bitmap photoBitmap) {
        view.setScaleType(ImageView.ScaleType.MATRIX);

        final PhotoSlot photoSlot = view.getPhotoSlot();
        final FrameLayout.LayoutParams params = createElementLayoutParams(photoSlot);
        final WDPhoto photo = page.findPhotoBySlot(photoSlot.title);
        if (photo != null) {
            final CartItem item = pageModel.findByFileId(photo.getPhotoId());
            if (WDChangeLayoutActivity.faceDetectionEnabled && item != null) {
                String itemId = null;
                int w = 0, h = 0;
                if (photo.findSlot() != null) {
                    CartItem citem = photo.findSlot();
                    itemId = citem.getItemId();
                    w = citem.getImageWidth();
                    h = citem.getImageHeight();
                }
                // Detection is still in progress and no face is known yet. Applying now would fit
                // without the face, so the bitmap is applied from the broadcast instead.
                if (item.getFace() == null && FaceDetectionManager.getInstance().isDetecting(item.getItemId())) {
                    Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.title + ", not ready! itemId = " + item.getItemId() + ", tempID = " + page.getTemplate().getTemplateId());
                    // handle the face detect result
                    final String itemId1 = itemId;
                    final int w1 = w;
                    final int h1 = h;
                    // One-shot receiver. It unregisters only when a broadcast carries this item's
                    // id. Broadcasts for other items leave it registered and waiting.
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String receivedId = intent.getStringExtra("item_id");
                            Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.title + ", is ready! item_id = " + receivedId + ", tempID = " + page.getTemplate().getTemplateId());
                            if (!TextUtils.isEmpty(receivedId) && receivedId.equals(item.getItemId())) {
                                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(this);
                                // Forces edit info to be rebuilt now that the face is known, then
                                // applies the bitmap that was held back.
                                page.initEditInfoForced(photoSlot.title, photo, new PhotoEditHelperBase.ImageSource(itemId1, w1, h1), true);
                                applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
                            }
                        }
                    }, new IntentFilter("com.zalrolix.fplib.face_detection_finished"));
                } else if (item.getFace() != null) {
                    PhotoEditHelperBase.ImageSource imageSource = new PhotoEditHelperBase.ImageSource(itemId, w, h);
                    // A face is already known. Edit info is only forced again when the page says
                    // the image source no longer matches.
                    if (page.checkNeedFaceDetectAgain(photoSlot.title, photo, imageSource)) {
                        page.initEditInfoForced(photoSlot.title, photo, new PhotoEditHelperBase.ImageSource(itemId, w, h), true);
                    }
                    applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
                } else {
                    applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
                }
            } else {
                Logger.d("resetImageTouchView，face_detect", "face detection freq--->slot = " + photoSlot.title + ", OK! itemId = " + (item == null ? "" : item.getItemId()) + ", tempID = " + page.getTemplate().getTemplateId());
                applyPhotoBitmap(photo, view, photoBitmap, photoSlot, params);
            }
        }
    }

    /**
     * The image source uses the photo id and the decoded bitmap's pixel size, not the original
     * image size.
     */
    protected void applyPhotoBitmap(WDPhoto photo, ImageTouchView view, Bitmap photoBitmap, PhotoSlot photoSlot, FrameLayout.LayoutParams params) {
        view.setImageBitmap(photoBitmap);
        PhotoEditHelperBase.ImageSource imageSource = new PhotoEditHelperBase.ImageSource(photo.getPhotoId(), photoBitmap.getWidth(), photoBitmap.getHeight());
        applyEditHelper(view, photoSlot, imageSource, params, photo);
    }

    /**
     * Re-syncs a slot view with the page model. When skipUpdate is true, only the view's photo may
     * be swapped; layout and image stay as they are.
     */
    protected void doRefreshImageTouchView(final ImageTouchView view, final PhotoSlot photoSlot, final boolean skipUpdate) {
        PageEditHelper pageEditHelper = view.getMaskHelper();
        if (pageEditHelper == null || photoSlot == null) {
            return;
        }
        pageEditHelper.setPage(page);
        final FrameLayout.LayoutParams params = createElementLayoutParams(photoSlot);
        final WDPhoto photo = view.getPhoto();
        if (photo == null) {
            Logger.e(TAG, "doRefreshImageTouchView--->photo==null! photoSlot = " + photoSlot);
            return;
        }
        WDPhoto dataPhoto = photo;
        WDPhoto slotPhoto = page.findPhotoBySlot(photoSlot.title);
        boolean needUpdate = false;
        // The view can hold a different photo object than the page now has for this slot.
        if (slotPhoto != null && slotPhoto != photo) {
            PhotoEditHelperBase.ImageMeta m1 = photo.getImageMeta();
            PhotoEditHelperBase.ImageMeta m2 = slotPhoto.getImageMeta();
            // Differing metas or differing photo ids (compared case-insensitively) both switch the
            // view to the slot's photo and force a reload.
            if (m1 != null && m2 != null && !pageEditHelper.isSameMeta(m1, m2)) {
                dataPhoto = slotPhoto;
                view.setPhoto(dataPhoto);
                needUpdate = true;
            }
            if (!TextUtils.isEmpty(slotPhoto.getPhotoId()) && !TextUtils.isEmpty(dataPhoto.getPhotoId())
                    && !slotPhoto.getPhotoId().equalsIgnoreCase(dataPhoto.getPhotoId())) {
                needUpdate = true;
                view.setPhoto(slotPhoto);
                dataPhoto = slotPhoto;
            }
        }

        if (!skipUpdate) {
            updateViewLayout(view, params);

            if (isPending() || needUpdate) {  // reload the image instead of checking the ratio
                NonViewAware tagSize = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(view));
                // Layout-edit mode loads the smaller thumbnail; otherwise the preview is loaded.
                // Local photos use localOptions.
                ImageLoader.getInstance().displayImage(isLayoutEditMode ? dataPhoto.findSlot().getThumbnail() : dataPhoto.findSlot().getPreview(), tagSize,
                        dataPhoto.findSlot().getPhotoSource() == PhotoSource.Local ? localOptions : fullImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View targetView, final Bitmap loadedImage) {
                                // The result is reapplied on the UI thread, and the delete button
                                // is refreshed only in drag mode.
                                PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetImageTouchView(view, loadedImage);
                                        if (dragMode) {
                                            updateDeleteButton(photoSlot);
                                        }
                                    }
                                });

                            }
                        });
            } else {
                PhotoEditHelperBase.ImageSource source = pageEditHelper.getImageSource();
                // Aspect ratios of the helper's current source and the item's stored size. For
                // example, 4000x3000 gives 1.333 and 3000x3000 gives 1.0; the difference exceeds
                // 0.01, so the sizes are replaced.
                float s1 = ((float) source.getWidth()) / source.getHeight();
                PhotoEditHelperBase.ImageSource newSource = new PhotoEditHelperBase.ImageSource(dataPhoto.findSlot().getItemId(), dataPhoto.findSlot().getImageWidth(), dataPhoto.findSlot().getImageHeight());
                float s2 = ((float) newSource.getWidth()) / newSource.getHeight();
                // Takes the stored size only when both sources are non-empty and have paths, the
                // paths differ, and the shape really changed.
                if (!source.isEmpty() && !newSource.isEmpty()
                        && Math.abs(s1 - s2) > 0.01f
                        && !(source.getWidth() == newSource.getWidth() && source.getHeight() == newSource.getHeight())
                        && !(TextUtils.isEmpty(source.getPath()) || TextUtils.isEmpty(newSource.getPath()))
                        && !source.getPath().equalsIgnoreCase(newSource.getPath())) {
                    try {
                        // Analytics failures are logged and never stop the refresh.
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Picture smaller",
                                "Picture smaller", "olditemid=" + source.getPath()
                                        + ", itemid=" + newSource.getPath() + ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID(), 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // take the size of the current image
                    source.setWidth(newSource.getWidth());
                    source.setHeight(newSource.getHeight());
                }

                applyEditHelper(view, photoSlot, source, params, dataPhoto);
            }
        }
    }

    /**
     * Builds and installs a new edit helper for the view. On any missing argument or non-positive
     * size, it reports an event and returns, leaving the view's current helper in place.
     */
    protected void applyEditHelper(ImageTouchView view, PhotoSlot photoSlot, PhotoEditHelperBase.ImageSource newSource, FrameLayout.LayoutParams params, WDPhoto dataPhoto) {
        CartItem item = pageModel.findByFileId(dataPhoto.getPhotoId());
        // Face data is copied even when validation below fails.
        if (item != null) {
            dataPhoto.setFocusPoint(new PointF((float) item.faceCenterX, (float) item.faceCenterY));
            dataPhoto.setFaces(item.faces);
            dataPhoto.setFace(item.face);
        }

        if (view == null || photoSlot == null || newSource == null || params == null || dataPhoto == null
                || params.width <= 0 || params.height <= 0 || newSource.getWidth() <= 0 || newSource.getHeight() <= 0) {
            try {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Bitmap width = 0 || height = 0"
                                , "WDPageView", "account=" + ServerConfig.getInstallID() + ", cartID="
                                + PBCart.getInstance().getCartId() + " itemId= " + (item == null ? null : item.getItemId())
                        , 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        PageEditHelper pageEditHelper = new PageEditHelper();
        pageEditHelper.setPage(page);
        pageEditHelper.setSourceSize(new SizeF(params.width, params.height));
        pageEditHelper.setCropRect(page.getFaceDetectRect(photoSlot.title, new SizeF(pageWidth, pageHeight), (viewFlags != null && viewFlags.highlighted)));
        pageEditHelper.setTargetSize(new SizeF(params.width, params.height));
        pageEditHelper.setImageSource(newSource);
        pageEditHelper.setPhotoPath(dataPhoto.findSlot().getPreview());
        pageEditHelper.setFrameSize(new SizeF(dataPhoto.findSlot().getImageWidth(), dataPhoto.findSlot().getImageHeight()));
        initPhotoFit(photoSlot, dataPhoto, pageEditHelper);
        pageEditHelper.setMeta(dataPhoto.getImageMeta());
        initPhotoFit(photoSlot, dataPhoto, pageEditHelper);
        pageEditHelper.onReset();

        // A front cover that is not the active page gets its customised fit dropped. This applies
        // only when fit was already initialised and the template is auto-fit or absent.
        if (page.getPageType() == WDPage.PageType.CoverFront && !isPageActive() && dataPhoto.getImageMeta() != null && dataPhoto.getImageMeta().fitInit && (page.getTemplate() == null || page.getTemplate().isAutoFit())
                && pageEditHelper.isCustomized()) {
            // reset the fit of the front cover
            dataPhoto.getImageMeta().fitInit = false;
            pageEditHelper.setFitInit(false);
            pageEditHelper.onReset();
        }

        // Stored meta is updated only when the final result differs, after any cover reset above.
        if (!pageEditHelper.isSameMeta(pageEditHelper.getRawMeta(), dataPhoto.getImageMeta())) {
            dataPhoto.setImageMeta(pageEditHelper.getRawMeta());
        }
        // Installed last, so the view only ever receives a fully reset helper.
        view.setInitialMaskHelper(pageEditHelper);
    }

    protected void refreshImageTouchView(final ImageTouchView view, final boolean skipUpdate) {
        final PhotoSlot photoSlot = view.getPhotoSlot();
        if (photoSlot == null) {
            Logger.e(TAG, "refreshImageTouchView--->photoSlot==null!");
            return;
        }

        doRefreshImageTouchView(view, photoSlot, skipUpdate);
    }

    /**
     * Uses the cached slot from photoSlots whose title matches case-insensitively; the first match
     * wins. Does nothing when no cached slot matches.
     */
    protected void refreshImageTouchViewByCache(ImageTouchView view, boolean skipUpdate) {
        PhotoSlot photoSlot = view.getPhotoSlot();
        if (photoSlot == null) {
            Logger.e(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
            return;
        }
        for (PhotoSlot slot : photoSlots) {
            if (slot.title.equalsIgnoreCase(photoSlot.title)) {
                doRefreshImageTouchView(view, slot, skipUpdate);
                break;
            }
        }
    }

    public RectF getSlotRect(String slotName) {
        return page.getFaceDetectRect(slotName, new SizeF(pageWidth, pageHeight), (viewFlags != null && viewFlags.highlighted));
    }

    protected void refreshSlot(PhotoSlot slot) {
        refreshDeleteImage(slot, false, null, null);
    }
}
