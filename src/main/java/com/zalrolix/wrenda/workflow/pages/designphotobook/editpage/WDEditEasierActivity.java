/*
 * Lets the user adjust, rotate, flip, grey-scale or replace the photo in one slot of a photo-book
 * page, then either write the result back into the current book or restore the page as it was.
 * onCreate reads the page index, slot and page-view sizes, the photo, the bleed rectangle and the
 * slot name from the launching intent, and keeps a duplicate of the page for discarding. After the
 * root view's first layout pass, updateLayout sizes the container and creates one ImageTouchView,
 * whose loaded bitmap is wrapped in a PageEditHelper that also places the border, grid and mask
 * overlays. Menu callbacks edit through that helper and set hasUnsavedChanges, which decides
 * whether leaving saves directly, asks first or just closes. Replacing goes through
 * WDReplacePhotoActivity with request code 1005, and its result rebuilds the page's photo list and
 * possibly its template before the view is laid out again.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.CommonImageLoader;
import com.zalrolix.imageloader.core.BitmapDisplayer;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.zalrolix.imageloader.core.ImageUriHelper;
import com.zalrolix.imageloader.core.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.changelayout.ChangeLayoutManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageMenuStack;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.OverlayGridView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendafr.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDEditEasierActivity extends FBYActivity implements WDEditPhotoMenuView.EditPhotoListener, ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener {
    private static final String TAG = "WDEditEasierActivity";
    /**
     * 25dp converted once at class load; it is subtracted on both sides of the container when the
     * photo area is fitted, so the area is always at least two margins narrower or shorter than
     * the container.
     */
    private static final float pageMarginPx = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 25.0f);
    /**
     * 4dp inset; computeLayout lifts imageTop by two insets, and applyMaskHelperLayout shrinks the
     * grid by one inset and offsets it by half an inset on each side.
     */
    private static final float frameInsetPx = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
    private FrameLayout contentContainer;
    protected ActionBar actionBar;
    protected DisplayMetrics displayMetrics;
    private PageViewFactory pageViewFactory;
    private ImageTouchView imageTouchView;
    private OverlayGridView gridView = null;
    private ImageView lowResWarnView;
    /**
     * Zero means the height has not been measured yet; computeLayout fetches it only while it is
     * still zero or less, then reuses it.
     */
    private int statusBarHeight = 0; // Status Bar height offset

    private float screenWidth, screenHeight;

    /**
     * Bleeding value to compute the layout.
     */
    private RectF bleeding;
    /**
     * The intent's bleeding scaled to the on-screen photo area by scaleBleeding; recomputed on
     * every computeLayout and null whenever bleeding is null.
     */
    private RectF currentBleeding;
    private FrameLayout pageViewContainer;
    private EasierEditBorderView borderView;
    /**
     * Filled by computeLayout: the container spans the full screen width, and the image fields
     * hold the fitted photo area and its top offset.
     */
    private float containerWidth, containerHeight;
    private float imageWidth, imageHeight;
    private float imageTop;

    private boolean isLandscape;
    protected boolean isSaved = false;
    protected PhotoSource latestSource;
    protected Album latestAlbum;
    private WDPage page = null;
    private int pageIndex = -1;
    private int actionBarHeight = 0;
    /**
     * Size of the slot's view on the calling page; only their ratio shapes the layout, and
     * onActivityResult replaces them when the template switches.
     */
    private int imageViewWidth, imageViewHeight;
    /**
     * Size of the whole page view on the calling page, used to turn a new slot's fractional size
     * into pixels after a template switch.
     */
    private int pageViewWidth, pageViewHeight;
    private WDPhoto photo; // Target photo
    private String slotName;
    private WDEditPhotoMenuView menuView = null;
    /**
     * Overlay image views keyed by slot name; created only when the template is a mask template,
     * otherwise left null.
     */
    private Map<String, ImageView> thumbnailViews;
    /**
     * Both flags are sent back to the caller in the result intent from saveAndFinish.
     */
    private boolean hasReplacedPhoto = false;
    private boolean hasChangedTemplate = false;
    /**
     * Copy taken in onCreate before any edit; "don't save" puts it back into the book because
     * replacing a photo changes the live page directly.
     */
    private WDPage backupPage = null;
    private boolean hasUnsavedChanges = false; // Whether the photo was edited since the screen opened
    /**
     * EXACTLY scaling and a view reset before loading; used for previews whose URI is not a local
     * file.
     */
    private final DisplayImageOptions exactOptions = new DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new BitmapDisplayer()).build();
    /**
     * NONE_SAFE scaling without a view reset; used only for the template overlay thumbnails.
     */
    private final DisplayImageOptions noneSafeOptions = new DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(false).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new BitmapDisplayer()).build();

    /**
     * Power-of-two subsampling; chosen for previews that are local file paths.
     */
    private final DisplayImageOptions powerOfTwoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(false).cacheOnDisk(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new BitmapDisplayer()).build();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(TAG, "onConfigurationChanged--->Landscape!");
            isLandscape = true;
        } else {
            Logger.d(TAG, "onConfigurationChanged--->portrait!");
            isLandscape = false;
        }
        updateLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_editeasier);
        actionBar = getSupportActionBar();

        pageViewFactory = PageViewFactory.instance();
        displayMetrics = new DisplayMetrics();
        WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Orientation is taken from the raw display metrics at creation; later changes come
        // through onConfigurationChanged.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        setActionBarIcon(R.drawable.ic_action_tick, true);

        setTitle(R.string.TITLE_ADJUSTPHOTO);
        Intent intent = getIntent();
        try {
            // -1 is both the default and the "no page" value, so a missing extra or no current
            // book closes the screen before page is touched.
            pageIndex = intent.getIntExtra("page_index", -1);
            if (pageIndex == -1 || PhotoBookManager.getInstance().getCurrentBook() == null) {
                finish();
                return;
            }
            page = PhotoBookManager.getInstance().getCurrentBook().getPageAt(pageIndex);
            // The backup must be taken before photo or page is modified, since confirmAndFinish
            // restores exactly this copy.
            backupPage = page.duplicatePage();

            imageViewWidth = intent.getIntExtra("imageview_width", 0);
            imageViewHeight = intent.getIntExtra("imageview_height", 0);
            pageViewWidth = intent.getIntExtra("pageview_width", 0);
            pageViewHeight = intent.getIntExtra("pageview_height", 0);
            // The photo arrives as a parcel, so setPage links it back to the live page, and the
            // page is linked to the current book, before any lookup through them.
            photo = intent.getParcelableExtra("photo");
            bleeding = intent.getParcelableExtra("bleeding");
            slotName = intent.getStringExtra("slot_name");
            photo.setPage(page);
            page.setBook(PhotoBookManager.getInstance().getCurrentBook());
        } catch (Exception e) {
            Logger.e(TAG, "There is a exception happened on getting page parameters.");
            e.printStackTrace();
        }
        contentContainer = (FrameLayout) this.findViewById(R.id.content_container);
        borderView = (EasierEditBorderView) this.findViewById(R.id.border);
        pageViewContainer = (FrameLayout) this.findViewById(R.id.pageview_container);
        gridView = (OverlayGridView) this.findViewById(R.id.overlay);
        final FrameLayout rootLayout = (FrameLayout) this.findViewById(R.id.root_layout);
        // Layout needs the real view and action-bar sizes, so it waits for the first global
        // layout; the listener removes itself, so it runs once and later relayouts come from
        // configuration changes or a template switch.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateLayout();
            }
        };
        // Overlay thumbnails are added to the container here so that they already exist when
        // applyMaskHelperLayout positions them after the bitmap loads.
        addThumbnailViews();

        loadLatestAlbum();
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        setupMenu(true);
    }

    @Override
    protected void initViews() {

    }

    /**
     * Decodes the slot's template image into a square target 1.5 times the screen's shorter side,
     * e.g. 1080 px gives 1620 x 1620; the bitmap is set only on completion, so a failed load
     * leaves the view empty, and a slot without an image path loads nothing.
     */
    private void loadTemplateThumbnail(final ImageView imageView, GraphicSlot slot) {
        if (!TextUtils.isEmpty(slot.imagePath)) {
            Float scale = 1.5f;
            int w = (int) (PageViewUtils.getScreenShorterSideSize() * scale);
            int h = w;
            ImageSize targetSize = new ImageSize(w, h);

            ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    imageView.setImageBitmap(loadedBitmap);
                }
            };
            CommonImageLoader.getInstance().displayImage("templatethumbnail:\\" + slot.imagePath, targetSize, noneSafeOptions, imageView, imageLoadingListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 荧屏尺寸发生变化时，用到这个方法
     */
    private void updateLayout() {
        // The order matters: computeLayout sets the sizes and scaled bleed that the container and
        // touch-view steps read.
        computeLayout();
        updateContainerLayout();
        updateImageTouchView();
    }

    private void computeLayout() {
        // The action-bar height is taken from getActionBarHeight only for BaseActivity instances;
        // otherwise it counts as zero.
        if (this instanceof BaseActivity) {
            actionBarHeight = getActionBarHeight();
        } else {
            actionBarHeight = 0;
        }

        Logger.d(TAG, "updateLayout--->heightActionBar = " + actionBarHeight);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        containerWidth = screenWidth;
        containerHeight = 0;

        imageWidth = 0;
        imageHeight = 0;
        imageTop = 0;
        if (statusBarHeight <= 0) {
            statusBarHeight = DisplayUtils.getStatusHeight(this);
        }
        PurpleRainApp.setHeightStatusBar(statusBarHeight);
        int heightTabView = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditPhotoMenuView.menuHeightDp);
        // Slot view aspect ratio; a zero imageViewHeight, the extra's default, makes it infinite,
        // or NaN when the width is also zero.
        float aspectRatio = (float) imageViewWidth / imageViewHeight;
        // Landscape subtracts only the action bar and menu bar; portrait also subtracts the status
        // bar. Example, portrait 1080 x 1920 with status 60, action bar 150 and menu 160 gives
        // containerHeight 1550.
        if (screenWidth > screenHeight)// Horizontal
        {
            // Container
            containerHeight = screenHeight - actionBarHeight - heightTabView;
            // A slot wider than the container, relative to height, is fitted by width; otherwise
            // by height. Example: slot 600 x 400 (ratio 1.5) against 1080 / 1550 ≈ 0.70 is
            // width-bound; with a 75 px margin the area is 930 x 620.
            if (aspectRatio > (containerWidth / containerHeight)) {
                // Compute layout of decoration view
                imageWidth = screenWidth - 2 * pageMarginPx;
                imageHeight = imageWidth / aspectRatio;
            } else {
                imageHeight = containerHeight - 2 * pageMarginPx;
                imageWidth = imageHeight * aspectRatio;
            }
            // Centres the area vertically below the action bar and lifts it by two insets;
            // continuing the example with a 12 px inset, 150 + (1550 − 620) / 2 − 24 = 591.
            imageTop = actionBarHeight + (containerHeight - imageHeight) / 2 - 2 * frameInsetPx;
        } else {
            // Container
            containerHeight = screenHeight - statusBarHeight - actionBarHeight - heightTabView;
            if (aspectRatio > (containerWidth / containerHeight)) {
                // Compute layout of decoration view
                imageWidth = screenWidth - 2 * pageMarginPx;
                imageHeight = imageWidth / aspectRatio;
            } else {
                imageHeight = containerHeight - 2 * pageMarginPx;
                imageWidth = imageHeight * aspectRatio;
            }
            imageTop = actionBarHeight + (containerHeight - imageHeight) / 2 - 2 * frameInsetPx;
        }
        currentBleeding = scaleBleeding(bleeding);
    }

    private void updateContainerLayout() {
        // containerWidth equals screenWidth, so the left margin works out to zero; the top margin
        // pushes the container below the action bar.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) containerWidth, (int) containerHeight);
        params.leftMargin = (int) ((screenWidth - containerWidth) / 2);
        params.topMargin = actionBarHeight;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        contentContainer.setLayoutParams(params);
        contentContainer.invalidate();
    }

    private void updateImageTouchView() {
        // The touch view fills the whole container; the helper later maps the photo into the
        // smaller fitted area.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) containerWidth, (int) containerHeight);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The touch view is created only once; later calls just resize it, so listeners and edit
        // state stay attached to the same instance.
        if (imageTouchView == null) {
            imageTouchView = new ImageTouchView(this);
            imageTouchView.setWDPage(page);
            if (pageViewContainer.getChildCount() > 0) {
                pageViewContainer.removeAllViews();
            }
            pageViewContainer.addView(imageTouchView, params);
            // Handles cover-mode changes for this page through CoverModeController.
            imageTouchView.setChangeCoverModeListener(new CoverModeController(page, imageTouchView));
            // The grid appears instantly when a touch starts and fades out over 500 ms when it
            // ends.
            imageTouchView.setTouchListener(new ImageTouchView.TouchStateListener() {
                @Override
                public void onTouchStateChanged(final boolean beginOrEnd) {
                    if (beginOrEnd) {
                        gridView.animate().alpha(1).setDuration(0).start();
                    } else {
                        gridView.animate().alpha(0).setDuration(500).start();
                    }
                }
            });
        } else {
            pageViewContainer.updateViewLayout(imageTouchView, params);
        }
        // No helper yet means no bitmap has been applied, so the preview is loaded; otherwise the
        // helper is rebuilt from its current state for the new sizes.
        if (imageTouchView.getMaskHelper() == null) {
            imageTouchView.setPhoto(photo);
            imageTouchView.setGestureEnabled(true);
            imageTouchView.setOnImageTappedListener(this);
            imageTouchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageTouchView.enableTouch();
            imageTouchView.setImageChangeListener(this);
            // A fixed 1000 x 1000 decode target not tied to the view; the listener applies the
            // bitmap itself through applyLoadedBitmap.
            NonViewAware imageSize = new NonViewAware(new ImageSize(1000, 1000), ViewScaleType.fromImageView(imageTouchView));

            // findSlot gives the photo's cart item; without one there is no preview URI, so the
            // touch view is left without a bitmap.
            if (photo.findSlot() == null) {
                Logger.e(TAG, "updateImageTouchView: selected photo == null");
                return;
            }

            boolean isFilePathOrOtherImageHasBeenLoaded = false;
            // Local file previews are decoded with power-of-two subsampling; any other URI type
            // uses exact scaling.
            if (ImageUriHelper.ImagePathType.ofUri(photo.findSlot().getPreview()) == ImageUriHelper.ImagePathType.FILE) {
                isFilePathOrOtherImageHasBeenLoaded = true;
            }
            ImageLoader.getInstance().displayImage(photo.findSlot().getPreview(), imageSize, isFilePathOrOtherImageHasBeenLoaded ? powerOfTwoOptions : exactOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);

                    // The scale type is MATRIX only after applyLoadedBitmap has run, so the
                    // placeholder is shown only before the first bitmap.
                    if (imageTouchView.getScaleType() != ImageView.ScaleType.MATRIX) {
                        // Show a placeholder while the photo is loading
                        Drawable d = getResources().getDrawable(R.drawable.ic_action_load_photo_green);
                        Rect r = new Rect();
                        // Placeholder width is the smaller of half the container height and the
                        // icon's own width, and its height keeps the icon's aspect; e.g. a 1550 px
                        // container gives 775, so a 96 px icon stays 96 px.
                        int boundWidth = (r.right = params.height / 2) > d.getIntrinsicWidth() ? d.getIntrinsicWidth() : r.right;
                        r.right = boundWidth;
                        r.bottom = boundWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                        d.setBounds(r);
                        imageTouchView.setImageDrawable(d);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                    super.onLoadingFailed(imageUri, view, reason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The helper must exist before the low-resolution check, because
                    // isLowResolution returns false without one.
                    applyLoadedBitmap(imageTouchView, loadedImage);
                    updateLowResWarning(page.getPhotoSlot(slotName));
                }
            });

        } else {
            refreshMaskHelper(imageTouchView);
            updateLowResWarning(page.getPhotoSlot(slotName));
        }
    }

    private void addThumbnailViews() {
        // Runs only for mask templates and only for PNG slots of the current layout mode that name
        // a mask image.
        final LayoutTemplate template = page.getTemplate();
        final List<GraphicSlot> textGraphicSlots = template.getPngSlots(page.getLayoutMode());
        boolean isMask = template.isMask();
        if (isMask) {
            if (thumbnailViews == null) {
                thumbnailViews = new HashMap<String, ImageView>();
            }
            for (GraphicSlot slot : textGraphicSlots) {
                if (!TextUtils.isEmpty(slot.maskImage)) {
                    final ImageView imageView = new ImageView(this);
                    // Hidden until applyMaskHelperLayout gives it the grid's bounds; a black
                    // multiply filter at about half opacity darkens it over the photo.
                    imageView.setVisibility(View.GONE);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.LEFT |Gravity.TOP;
                    contentContainer.addView(imageView, params);
                    loadTemplateThumbnail(imageView, slot);
                    imageView.setColorFilter(getResources().getColor(R.color.clrBlack), PorterDuff.Mode.MULTIPLY);
                    imageView.setAlpha(0.5019608f);
                    // Keyed by slot name, so two slots with the same name keep only the last view
                    // in the map, although both stay in the container.
                    thumbnailViews.put(slot.name, imageView);
                }

            }
        }
    }

    private void applyMaskHelperLayout(PageEditHelper photoEditHelper) {
        // The border is drawn around the helper's content rectangle with the scaled bleed, and its
        // resulting frame rectangle then positions the grid and masks.
        final RectF clipRect = photoEditHelper.getContentRect();
        borderView.setContentRect(clipRect);
        borderView.setBleed(currentBleeding);
        borderView.a();
        borderView.invalidate();
        borderView.bringToFront();

        final RectF decoRect = borderView.getFrameRect();
        // Grid is the frame shrunk by one inset and shifted by half an inset; e.g. a 930 x 620
        // frame at (75, 591) with a 12 px inset gives 918 x 608 at (81, 597).
        final FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(
                (int) (decoRect.width() - frameInsetPx),
                (int) (decoRect.height() - frameInsetPx)
        );
        gridParams.leftMargin = (int) (decoRect.left + frameInsetPx / 2);
        gridParams.topMargin = (int) (decoRect.top + frameInsetPx / 2);
        gridParams.gravity = Gravity.LEFT | Gravity.TOP;

        gridView.setLayoutParams(gridParams);
        gridView.bringToFront();
        gridView.invalidate();

        // Mask overlays share the grid's params and are brought to front last, so they sit above
        // border and grid.
        if (thumbnailViews != null && thumbnailViews.size() > 0) {
            for (Map.Entry<String, ImageView> entry : thumbnailViews.entrySet()) {
                if (entry.getValue() != null) {
                    final ImageView maskImageView = entry.getValue();
                    maskImageView.setLayoutParams(gridParams);
                    maskImageView.setVisibility(View.VISIBLE);
                    maskImageView.bringToFront();
                }
            }
        }
    }

    private void prepareMaskHelper(PageEditHelper photoEditHelper) {
    }

    private void applyLoadedBitmap(ImageTouchView imageTouchView, Bitmap loadedBitmap) {
        // MATRIX is set first so that the placeholder branch in the loading listener no longer
        // applies.
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        PageEditHelper photoEditHelper = new PageEditHelper();
        prepareMaskHelper(photoEditHelper);
        photoEditHelper.setPage(page);
        // Source size is the container, target is the fitted photo area and crop is the scaled
        // bleed, the same geometry as refreshMaskHelper.
        photoEditHelper.setSourceSize(new SizeF(containerWidth, containerHeight));
        photoEditHelper.setCropRect(currentBleeding);
        photoEditHelper.setTargetSize(new SizeF(imageWidth, imageHeight));
        photoEditHelper.setFitInit(false);

        WDPhoto photoItem = photo;
        imageTouchView.setImageBitmap(loadedBitmap);
        // The image source carries the photo id and the decoded bitmap size; a null bitmap leaves
        // it unset.
        if (loadedBitmap != null) {
            PhotoEditHelperBase.ImageSource imageSource = new PhotoEditHelperBase.ImageSource(photoItem.getPhotoId(), loadedBitmap.getWidth(), loadedBitmap.getHeight());
            photoEditHelper.setImageSource(imageSource);
        }
        photoEditHelper.setPhotoPath(photoItem.findSlot().getPreview());
        setPhotoFitInit(photoSlot, photoItem, photoEditHelper);
        if (photoItem != null) {
            // An edited photo takes its stored meta as it is; an unedited one goes through
            // applyMeta instead.
            if (photoItem.isImageEdited()) {
                photoEditHelper.setMeta(photoItem.getImageMeta());
            } else {
                photoEditHelper.applyMeta(photoItem.getImageMeta(), false, false);
            }
            // setPhotoFitInit runs again after the meta is applied, so on covers the photo's
            // fitInit is the last value set before onReset.
            setPhotoFitInit(photoSlot, photoItem, photoEditHelper);
            photoEditHelper.onReset();
            imageTouchView.setInitialMaskHelper(photoEditHelper);
        }

        applyMaskHelperLayout(photoEditHelper);
    }

    private void refreshMaskHelper(ImageTouchView imageTouchView) {
        // Without an existing helper there is nothing to carry over, so this returns early.
        PageEditHelper oldAdjustHelper = imageTouchView.getMaskHelper();
        if (oldAdjustHelper == null)
            return;

        PhotoSlot photoSlot = imageTouchView.getPhotoSlot();
        PageEditHelper photoEditHelper = new PageEditHelper();
        prepareMaskHelper(photoEditHelper);

        photoEditHelper.setPage(page);
        photoEditHelper.setSourceSize(new SizeF(containerWidth, containerHeight));
        photoEditHelper.setCropRect(currentBleeding);
        photoEditHelper.setTargetSize(new SizeF(imageWidth, imageHeight));
        photoEditHelper.setFitInit(false);

        WDPhoto photoItem = photo;
        // Reuses the old helper's image source and raw meta, so rotation, flips and zoom made so
        // far survive a relayout with new container sizes.
        photoEditHelper.setImageSource(oldAdjustHelper.getImageSource());
        photoEditHelper.setPhotoPath(photoItem.findSlot().getPreview());
        setPhotoFitInit(photoSlot, photoItem, photoEditHelper);
        if (photoItem.isImageEdited()) {
            photoEditHelper.setMeta(oldAdjustHelper.getRawMeta());
        } else {
            photoEditHelper.applyMeta(oldAdjustHelper.getRawMeta(), false, false);
        }
        setPhotoFitInit(photoSlot, photoItem, photoEditHelper);
        photoEditHelper.onReset();
        imageTouchView.setInitialMaskHelper(photoEditHelper);

        applyMaskHelperLayout(photoEditHelper);
    }

    /**
     * Applies the photo's fit-init setting; only cover pages are affected.
     */
    public void setPhotoFitInit(PhotoSlot photoSlot, WDPhoto photoItem, PageEditHelper photoEditHelper) {
        // Callers have already set fitInit to false, so on pages other than the front or rear
        // cover, or without meta, that value stays.
        if (photoSlot == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }

        if (photoEditHelper == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
            return;
        }

        if (page.getPageType() == WDPage.PageType.CoverFront
                || page.getPageType() == WDPage.PageType.CoverRear) {
            if (photoItem != null && photoItem.getImageMeta() != null) {
                photoEditHelper.setFitInit(photoItem.getImageMeta().fitInit);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setHasUnsavedChanges(boolean hasUnsavedChanges) {
        this.hasUnsavedChanges = hasUnsavedChanges;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.string.done_legal:
            case android.R.id.home:
                if (hasUnsavedChanges) {
                    saveAndFinish();
                } else {
                    onBackPressed();
                }
                break;
            default:
                confirmAndFinish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never closes directly; it goes through the unsaved-changes check.
        confirmAndFinish();
    }

    private void confirmAndFinish() {
        // Only an edited screen asks; Save commits through saveAndFinish, while Don't save
        // re-links the backup to the book, puts it at the same index, stores the book and closes.
        if (hasUnsavedChanges) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(AppStrings.getString(R.string.DLG_TITLE_UNSAVED_CHANGES));
            dialog.setMessage(AppStrings.getString(R.string.DLG_TXT_ALERTTOSAVE));

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppStrings.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveAndFinish();
                    dialogInterface.cancel();                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppStrings.getString(R.string.BTN_DONOT_SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (backupPage != null && PhotoBookManager.getInstance().getCurrentBook() != null) {
                        backupPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
                        backupPage.attachPhotos();
                        PhotoBookManager.getInstance().getCurrentBook().setPageAt(backupPage, pageIndex);
                        PhotoBookManager.getInstance().getCurrentBook().updatePage(backupPage);
                        PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
                    }
                    finish();
                    dialogInterface.cancel();                }

            }
            );
            dialog.show();
         } else {
            finish();
        }
    }

    private void saveAndFinish() {
        // Saving needs a helper to read the meta from and a valid page index; otherwise the screen
        // just closes without setting a result.
        if (imageTouchView != null && imageTouchView.getMaskHelper() != null && pageIndex != -1) {
            Intent intent = new Intent();
            intent.putExtra("photoeditinfo", imageTouchView.getMaskHelper().getRawMeta());
            intent.putExtra("slot_name", slotName);

            // Tell editPage view by this boolean value whether has
            // replaced photo or not.
            intent.putExtra("has_replacephoto", hasReplacedPhoto);
            // Tell if change template
            intent.putExtra("has_changed_template", hasChangedTemplate);

            // Album and source are sent back only after a replacement, so the caller can reopen
            // the picker where it was.
            if (hasReplacedPhoto) {
                intent.putExtra("latestAlbum", latestAlbum);
                intent.putExtra("latestSource", latestSource);
            }

            // The photo is looked up again by slot in the live page, so the meta lands on the
            // page's own photo object and not on the parcelled or replacement copy held in photo.
            WDPhoto targetPhoto = page.findPhotoBySlot(photo.getSlot());
            if (imageTouchView.getMaskHelper() != null && targetPhoto != null) {
                targetPhoto.setImageMeta(imageTouchView.getMaskHelper().getRawMeta());
            }

            // The page is re-linked, set back at its index, updated in the book and stored before
            // RESULT_OK is returned.
            page.setBook(PhotoBookManager.getInstance().getCurrentBook());
            page.attachPhotos();
            PhotoBookManager.getInstance().getCurrentBook().setPageAt(page, pageIndex);
            PhotoBookManager.getInstance().getCurrentBook().updatePage(page);
            PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Compute the corresponding bleeding of current image view. We should scale
     * ratio matches to the original image view.
     */
    private RectF scaleBleeding(RectF oldBleeding) {
        // Scales all four edges by the same factor, the fitted width over the slot view width;
        // e.g. a 10 px bleed on a 600 px slot shown 930 px wide becomes 15.5 px. A null bleed is
        // returned as null.
        RectF newBleeding;
        if (oldBleeding == null) {
            Logger.e(TAG, "generateCurrentBleeding--->old_bleeding==null!");
            return oldBleeding;
        }
        float scale = imageWidth / imageViewWidth;
        newBleeding = new RectF(oldBleeding.left * scale, oldBleeding.top * scale, oldBleeding.right * scale,
                oldBleeding.bottom * scale);
        return newBleeding;
    }

    @Override
    public void onDone() {
        setHasUnsavedChanges(true);
        updateLowResWarning(page.getPhotoSlot(slotName));
    }

    public void setupMenu(boolean show) {
        // The menu view is created once and reused; show reveals it, false only hides its bar.
        if (menuView == null) {
            menuView = WDEditPhotoMenuView.createInstance(this, this);
        }
        if (show) {
            PageMenuStack.MenuInfo menuInfo = new PageMenuStack.MenuInfo();
            menuInfo.setMenuType(1);
            menuInfo.setMenuView(menuView);
            menuView.show(this, false);
        }else {
            menuView.setBarVisible(false);
        }
    }

    @Override
    public void showNotificationDialog() {
        if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            imageTouchView.rotateRight();
            setHasUnsavedChanges(true);
        }
    }

    @Override
    public void onReplace() {
        if (page == null) {
            Logger.e(TAG, "onReplacePhoto: mPage == null");
            return;
        }
        // The page layout is applied before the picker opens; the picker gets the slot, page
        // index, layout mode and last album, and its result comes back as request 1005.
        ChangeLayoutManager.instance().applyLayout(page, pageIndex);

        Intent intent = new Intent(this, WDReplacePhotoActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("singlemode", true);
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("selectedphotoname", slotName);
        intent.putExtra("page_index", pageIndex);
        intent.putExtra("layoutmode", page.getLayoutMode().getRawName());
        intent.putExtra("latestAlbum", latestAlbum);
        intent.putExtra("latestSource", latestSource);

        intent.putExtra("replacemode", 3);
        startActivityForResult(intent, 1005);
        overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
    }

    @Override
    public void onFlipHorizontal() {
        if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            imageTouchView.flipHorizontal();
            setHasUnsavedChanges(true);
        }
    }

    @Override
    public void onFlipVertical() {
        if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            imageTouchView.flipVertical();
            setHasUnsavedChanges(true);
        }
    }

    @Override
    public void onFilter() {
        if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            imageTouchView.toggleGrayscale();
            setHasUnsavedChanges(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x3ed is 1005, the request code used by onReplace. The change flag is set before the
        // null check, so an empty OK result still makes leaving ask to save.
        if (requestCode == 0x3ed && resultCode == RESULT_OK) {
            setHasUnsavedChanges(true);
            if (data == null) {
                return;
            }
            PhotoSlot photoSlot = (PhotoSlot) data.getSerializableExtra("photoslot");
            Photo newPhoto = (Photo) data.getSerializableExtra("photo");
            String albumNameTask = data.getStringExtra("albumName");
            // Album and source extras override the values from onCreate only when present.
            if (data.getExtras().containsKey("latestAlbum")) {
                latestAlbum = (Album) data.getExtras().get("latestAlbum");
            }

            if (data.getExtras().containsKey("latestSource")) {
                latestSource = (PhotoSource) data.getExtras().get("latestSource");
            }
            if (this.page == null) {
                return;
            }
            WDPhoto wdPhoto = new WDPhoto();
            wdPhoto.setReplaced(true);

            ImageTouchView imageView = this.imageTouchView;
            String tempslot = null;

            // Replacing the photo of an existing slot
            if (photoSlot != null) {
                tempslot = photoSlot.title;
                if (!TextUtils.isEmpty(tempslot)) {
                    if (imageView != null) {
                        imageView.reset();
                        imageView.setImageBitmap(null);
                    }
                }
            }

            // Otherwise the photo goes to the next free slot
            WDPage page = this.page;
            // Slot choice: the picker's slot title; otherwise the next unused template slot by
            // photo count, e.g. a 3-slot template holding 2 photos gets slot index 2; otherwise no
            // slot is set.
            if (tempslot != null && tempslot.length() != 0) {
                wdPhoto.setSlot(tempslot);
            } else if (page.getTemplate().getPhotoCount() > page.getPhotos().size()) {
                wdPhoto.setSlot(page.getTemplate().getPhotoSlots(page.getLayoutMode()).get(page.getPhotos().size()).title);
            }

            // The new photo is registered in the book as a cart item, and that item's id becomes
            // the photo id.
            CartItem item = page.getBook().addPhotoItem(wdPhoto, albumNameTask, newPhoto);
            wdPhoto.setPhotoId(item.getItemId());

            // If there is an item in the same slot, remove it
            if (tempslot != null && tempslot.length() != 0) {
                // Only one photo per slot is kept: the one already in the chosen slot is removed
                // before the new one is added.
                WDPhoto photoInTheSameSlot = page.findPhotoBySlot(tempslot);
                page.removePhoto(photoInTheSameSlot);
            }

            WDFaceResult faceResult = (WDFaceResult) data.getParcelableExtra("faceResult");
            // Face data from the picker fills the cart item and the photo only where they have
            // none yet.
            if ((item).getFace() == null && faceResult != null) {
                (item).setFaces(faceResult.getFaces());
                (item).setFaceCenterX(faceResult.getFaceCenter().x);
                (item).setFaceCenterY(faceResult.getFaceCenter().y);
            }

            if (wdPhoto.getFace() == null && faceResult != null) {
                wdPhoto.setFaces(faceResult.getFaces());
                wdPhoto.setFocusPoint(faceResult.getFaceCenter());
            }

            page.addPhotoToPage(wdPhoto);
            page.setMainPhoto(wdPhoto);

            LayoutTemplate template = page.getTemplate();
            boolean shouldFinish = false;
            // A front cover with an overlapping template never switches template; otherwise
            // shouldSwitchTemplate compares the old photo, still in the photo field here, with the
            // new one.
            if (page.getPageType() == WDPage.PageType.CoverFront && template != null && template.isOverlap()) {
                shouldFinish = false;
            } else {
                shouldFinish = shouldSwitchTemplate(page, photo.findSlot(), wdPhoto.findSlot(), page.getLayoutMode());
            }
            Logger.d("face_detect", "onActivityResult--->faceResult = " + item.getFace());
            // Default edit info is built from the new photo's pixel size before the book is
            // notified.
            page.initEditInfoDefault(wdPhoto.getSlot(), wdPhoto, new PhotoEditHelperBase.ImageSource((item).getItemId(), newPhoto.width, newPhoto.height));
            page.notifyBookChanged();

            photo = wdPhoto;
            hasReplacedPhoto = true;

            if (shouldFinish) {

                if (page.getTemplate() != null && page.getTemplate().isSocialBook()) {
                    page.initPhotoCaptions(wdPhoto, wdPhoto.findSlot());
                }
                PhotoSlot target_photo_slot = page.getPhotoSlot(wdPhoto.getSlot());
                // After a switch the slot view size is rebuilt from the page view size, e.g. page
                // 1000 x 700 with a 0.6 x 0.5 slot gives 600 x 350, and the bleed comes from the
                // face-detect rectangle, then the whole layout is redone.
                imageViewWidth = (int) ((float) pageViewWidth * target_photo_slot.width);
                imageViewHeight = (int) ((float) pageViewHeight * target_photo_slot.height);
                bleeding = page.getFaceDetectRect(target_photo_slot.title, new SizeF(pageViewWidth, pageViewHeight),
                        false);
                updateLayout();
                hasChangedTemplate = true;
            } else {
                // Without a switch the geometry is unchanged, so only the touch view is refreshed.
                updateImageTouchView();
            }
        }

        if (resultCode == RESULT_CANCELED) {
            // A cancelled picker may have browsed elsewhere, so the latest album is read again
            // from the selector.
            loadLatestAlbum();
        }
    }

    protected boolean shouldSwitchTemplate(WDPage page, CartItem old_photoItem, CartItem new_photoItem,
                                           WDPage.LayoutMode layoutMode) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // Only social books can switch; a missing book or missing new item gives false.
        if (book == null || !book.isSocialBook()) {
            Logger.e(TAG, "switchTemplateBetweenNormalAndSocial--->not a Social Book!");
            return false;
        }

        // Judge whether old and new photoItems are differences
        if (new_photoItem == null) {
            Logger.e(TAG, "switchTemplateBetweenNormalAndSocial--->current_photoItem==null!");
            return false;
        }

        // Taken together the four cases hold exactly when the new item is local or a non-null old
        // item is local; two non-local items, or no old item and a non-local new one, never
        // switch.
        if ((old_photoItem == null && new_photoItem.isLocalSource())
                || (old_photoItem != null &&  old_photoItem.isLocalSource() && new_photoItem.isLocalSource())
                || (old_photoItem != null &&  old_photoItem.isLocalSource() && !new_photoItem.isLocalSource())
                || (old_photoItem != null && !old_photoItem.isLocalSource() && new_photoItem.isLocalSource())) {
            return page.switchTemplateByPhoto(new_photoItem, false, layoutMode);
        }

        return false;
    }
    private void loadLatestAlbum() {
        latestAlbum = BaseAlbumSelector.getLatestAlbum();
        if (latestAlbum != null) {
            latestSource = latestAlbum.from;
            // An album without an id is dropped while its source is kept.
            if (latestAlbum.id == null) {
                latestAlbum = null;
            }
        }
    }

    private boolean isLowResolution(final PhotoSlot photoSlot) {
        // False whenever the check cannot be made: no touch view, helper, image source, meta, slot
        // or usable image size, or a Dropbox photo.
        if (imageTouchView == null) {
            return false;
        }
        PageEditHelper maskHelper = imageTouchView.getMaskHelper();

        PhotoEditHelperBase.ImageMeta meta;
        if (maskHelper == null) {
            meta = photo.getImageMeta();
        } else {
            meta = maskHelper.getRawMeta();
            if (maskHelper.getImageSource() == null) {
                return false;
            }
        }
        if (meta == null) return false;
        CartItem cartItem = photo.findSlot();
        if (cartItem != null && cartItem.getPhotoSource() == PhotoSource.Dropbox) {
            return false;
        }
        if (cartItem == null || cartItem.getImageWidth() <= 0 || cartItem.getImageHeight() <= 0) {
            return false;
        }
        int width = cartItem.getImageWidth();
        int height = cartItem.getImageHeight();
        // Counts as rotated a quarter turn when rotation is just above 89 up to 91, or strictly
        // between 269 and 271 degrees.
        boolean rotate90 = meta != null && ((meta.rotation > 89 && meta.rotation <= 91)
                || (meta.rotation > 269 && meta.rotation < 271));
        if (width < 1 || height < 1 || maskHelper == null || photoSlot == null) { return false; }

        float printWidth = DimensionHelper.getInstance().getCurrentPrintWidth();
        float printHeight = DimensionHelper.getInstance().getCurrentPrintHeight();
        float ratioW = 11.5f / printWidth;
        float ratioH = 8.5f / printHeight;

        // The print width and height cancel out, so x is the slot width fraction times 11.5 and y
        // the height fraction times 8.5; e.g. a 0.5 x 0.4 slot gives 5.75 x 3.4.
        float x = photoSlot.width * printWidth;
        float y = photoSlot.height * printHeight;
        x *= ratioW;
        y *= ratioH;

        PhotoEditHelperBase.ScaleMode scaleMode = maskHelper.getScaleMode();
        return WDPageView.isLowResolution(cartItem.getPhotoSource(), width, height, meta.zoom, rotate90, scaleMode, new RectF(0, 0, x, y));
    }

    private void updateLowResWarning(final PhotoSlot photoSlot) {
        // The badge exists at most once: created on the first low-resolution result, moved on
        // later ones, and hidden rather than removed when the photo is fine.
        if (isLowResolution(photoSlot)) {
            if (imageTouchView == null) {
                return;
            }
            final PageEditHelper helper = (PageEditHelper) imageTouchView.getMaskHelper();
            final RectF clipRect = helper.getContentRect();
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30f),
                    DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30f));
            // A 30dp square placed 4dp inside the bottom-right corner of the content rectangle; at
            // density 3 with right 1005 and bottom 1211 that is left 903, top 1109.
            params.leftMargin = (int) (clipRect.right - params.width - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4f));
            params.topMargin = (int) (clipRect.bottom - params.height - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4f));

            ImageView warnView = null;
            if (lowResWarnView != null) {
                pageViewContainer.updateViewLayout(lowResWarnView, params);
                warnView = lowResWarnView;
            } else {
                warnView = new ImageView(this);
                lowResWarnView = warnView;
                pageViewContainer.addView(warnView, params);
            }
            warnView.setPadding(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2f),
                    DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2f),
                    DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2f),
                    DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2f));
            warnView.setVisibility(View.VISIBLE);
            warnView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            warnView.setImageResource(R.drawable.btn_low_resolution_warn);
            // Tapping the badge opens an explanation dialog whose OK button only closes it.
            warnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WDEditEasierActivity.this);
                    String title = AppStrings.getString(R.string.low_resolution_title);
                    String message = AppStrings.getString(R.string.low_resolution_message);
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                }
            });
            warnView.bringToFront();
            warnView.invalidate();
        } else {
            if (lowResWarnView != null) {
                lowResWarnView.setVisibility(View.GONE);
            }
        }
    }

}
