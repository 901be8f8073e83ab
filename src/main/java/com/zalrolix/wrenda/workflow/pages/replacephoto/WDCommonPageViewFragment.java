/*
 * Shows one photo-book page in a WDPageView for editing, sized to the screen, and applies photo
 * choices and edit results to it. Layout runs through relayout, called from the root view's size
 * observer and after an edited page comes back: it measures the display, sets the page and
 * container sizes with one of two calculations chosen by actionBarLayout, then builds a fresh page
 * view for the current page. pageMode, set before that view is built, decides what the view
 * allows: full editing in mode 0, slot selection only in modes 1 and 2, nothing in mode 3. In mode
 * 0 a click on a filled slot opens WDEditEasierActivity with request code 1009, and its result is
 * written back into the page and book before the view is rebuilt. Photos chosen with a face result
 * go into the selected slot or the next free slot and become cart items of the current book.
 */
package com.zalrolix.wrenda.workflow.pages.replacephoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.fplib.PhotoPickerContract;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.utilities.networking.AlternateUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.changelayout.ChangeLayoutManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditEasierActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

/**
 * Acts both as the host of one page view and as the photo picker's callback; most picker queries
 * get fixed answers, while a photo chosen with a face result feeds the page.
 */
public class WDCommonPageViewFragment extends WDPageBaseFragment implements PhotoPickerContract.PhotoPickerCallback {
    private static final String logTag = "WDCommonPageViewFragment";

    /**
     * Runs from the page view's attach callback, before the start slot is selected; set together
     * with the page mode.
     */
    protected LoadedCallback loadedCallback;

    protected Context context;
    protected WDPageView pageView;
    protected WDPage page;
    private DeskRootView rootView;
    protected FrameLayout pageContainer;
    /**
     * Receives onDone when the page view enables its menu; while null, nobody is told.
     */
    protected ImageTouchView.ImageChangeListener gestureListener = null;
    protected ProgressBar loadingBar;

    /**
     * Last photo source and album handed back by the edit activity's result.
     */
    protected PhotoSource latestSource;
    protected Album latestAlbum;
    private String pageTag;
    /** The slot to select once the page view is attached, null for none. */
    private String slotName;

    /**
     * When true, every size calculation uses calculateLandscapeLayout instead of
     * calculatePortraitLayout, whatever the screen's actual orientation.
     */
    private boolean actionBarLayout;
    private boolean interactive;

    /**
     * Display size in pixels, measured again by each layout calculation.
     */
    private float screenWidth, screenHeight;
    /**
     * Size in pixels the page view is created with; the container and background are pageScale
     * times larger.
     */
    private float pageWidth, pageHeight;
    private float topBarHeight;
    private float statusBarHeight;
    /**
     * Gap above the page, used to size the page and to place the tip text below it.
     */
    private float pageTopOffset;
    /**
     * Top margin given to the page container, derived from pageTopOffset.
     */
    private float pageTopMargin;
    // size of the page background and container relative to the page
    private final float pageScale = 1.0299625f;

    float translateX = 0f;
    float translateY = 0f;
    float scale = 1f;
    float rotation = 0f;

    private ImageView background;

    private boolean isPortrait = false;
    /**
     * 0 gives full editing, 1 and 2 selection only, 3 no slot interaction; mode 2 also uses its
     * own offsets and page margin.
     */
    private int pageMode = 0;

    public void setGestureListener(ImageTouchView.ImageChangeListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public WDCommonPageViewFragment() {
    }

    public WDPageView getPageView() {
        return pageView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root must be a DeskRootView, since its size observer drives the layout.
        rootView = (DeskRootView) inflater.inflate(R.layout.fragment_template_preview, container, false);
        if (rootView == null) {
            return null;
        }

        // No page view is built here; the first size change this observer reports calls relayout,
        // which creates it.
        rootView.setSizeChangedObserver(new SizeChangedListener());

        // Kept for isLandscape() and calculateLandscapeLayout(), so neither can run before this.
        context = getActivity();

        pageContainer = (FrameLayout) rootView.findViewById(R.id.layout_container);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);

        tipTextContainer = (LinearLayout) rootView.findViewById(R.id.container_tip_text);
        tipText1 = (TextView) rootView.findViewById(R.id.tip_txt1);
        tipText2 = (TextView) rootView.findViewById(R.id.tip_txt2);

        this.isPortrait = !isLandscape();

        return rootView;
    }

    public void setInteractive(boolean b) {
        this.interactive = b;
    }

    /**
     * Must come before the page view is built: createPageView reads the mode for slot abilities
     * and the page margin, and the callback fires when that view attaches.
     */
    public void setPageMode(int i, LoadedCallback callback) {
        pageMode = i;
        this.loadedCallback = callback;
    }

    public void setActionBarLayout(boolean actionBarLayout) {
        this.actionBarLayout = actionBarLayout;
    }

    /**
     * A null page is ignored, so the previous page stays.
     */
    public void setPage(WDPage page) {
        if (page != null)
            this.page = page;
    }

    public WDPage getPage() {
        return page;
    }

    public void setPageTag(String tag) {
        this.pageTag = tag;
    }

    /** Names the slot the page opens with selected, as selectSlot does once the page is shown. */
    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    /**
     * Each image edit here acts on the page view's selected image and does nothing when no slot is
     * selected; refreshPageView is reached only then, so pageView is non-null there.
     */
    public void rotateLeft() {
        if (getSelectedImageView() != null) {
            getSelectedImageView().rotateLeft();
            refreshPageView();
        }
    }

    public void rotateRight() {
        if (getSelectedImageView() != null) {
            getSelectedImageView().rotateRight();
            refreshPageView();
        }
    }

    public void resetImage() {
        if (getSelectedImageView() != null) {
            getSelectedImageView().resetImage();
            refreshPageView();
        }
    }

    public void flipImage() {
        if (getSelectedImageView() != null) {
            getSelectedImageView().flip();
            refreshPageView();
        }
    }

    public void flipVertical() {
        if (getSelectedImageView() != null) {
            getSelectedImageView().flipVertical();
            refreshPageView();
        }
    }

    /** Switches the selected photo between black and white and colour. */
    public void applyFilter() {
        if (getSelectedImageView() != null) {
            getSelectedImageView().toggleGrayscale();
            refreshPageView();
        }
    }

    /**
     * Redraws the images only; callers have already checked that a page view exists.
     */
    private void refreshPageView() {
        pageView.refreshImages();
    }

    /**
     * getSelectionText, getSelectedList, isMaxReached and getConfirmStatus give fixed answers: no
     * text, no list, never at the limit, no confirm state.
     */
    @Override
    public String getSelectionText(SelectPhotoPicker.SelectPhotoMode newState, int selectedCount) {
        return null;
    }

    @Override
    public boolean isLandscape() {
        // Compares the default display's pixel width and height, so a square display counts as
        // portrait; for example 1080 by 2160 gives false.
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);

        boolean landscape = (metric.widthPixels > metric.heightPixels) ? true : false;

        return landscape;
    }

    @Override
    public ArrayList<String> getSelectedList() {
        return null;
    }

    @Override
    public boolean isMaxReached() {
        return false;
    }

    @Override
    public SelectPhotoPicker.SelectState getConfirmStatus() {
        return null;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for 1009, the code PageClickListener starts
        // WDEditEasierActivity with, is handled; cancelled or other results leave the page as it
        // is.
        if (resultCode == Activity.RESULT_OK) {
            // result of WDEditEasierActivity
            if (requestCode == 1009) {
                handleReplacePhotoResult(data);
            }
        }
    }

    /**
     * Replaces the shown page with the edited one from the "page" extra and rebuilds the page
     * view. When that extra or the page view is missing, only the album and source are updated and
     * the existing view is cleared and refreshed.
     */
    private void applyEditedPage(final Intent data, int requestCode) {
        if (null != data) {
            Bundle bundle = data.getExtras();
            WDPage page = null;
            if (null != bundle) {
                page = (WDPage) bundle.getParcelable("page");
                // A missing key resets the stored album or source to null instead of keeping the
                // old value.
                if (data.getExtras().containsKey("latestAlbum")) {
                    latestAlbum = (Album) data.getExtras().get("latestAlbum");
                } else {
                    latestAlbum = null;
                }

                if (data.getExtras().containsKey("latestSource")) {
                    latestSource = (PhotoSource) data.getExtras().get("latestSource");
                } else {
                    latestSource = null;
                }

            }

            // Load page' data
            if ((page != null) && pageView != null) {
                // The photo book must be attached before restoreSlots and the page view use the page.
                page.setBook(PhotoBookManager.getInstance().getCurrentBook());
                page.attachPhotos();
                // Captions are cleared only when the result sets "noCaption" to true; the default
                // false keeps them.
                if (data.getBooleanExtra("noCaption", false))
                    page.clearCaptions();
                // The old view takes the new page first, so the book can be refreshed and updated
                // from the view's page before that view is dropped.
                pageView.replacePage(page);
                PhotoBookManager.getInstance().getCurrentBook().refresh();
                PhotoBookManager.getInstance().getCurrentBook().updatePage(pageView.getWDPage());
                // Read now, because the old view is about to be replaced.
                boolean isDrawFocusBorder = pageView.isDrawFocusBorder();

                this.page = page;
                // Cleared so that for request 1007 nothing below touches the old view; for other
                // codes relayout assigns a new one.
                pageView = null;

                if (requestCode != 1007) {
                    relayout();
                    // relayout() creates a new page view; keep the focus border setting of the old one
                    pageView.setIsDrawFocusBorder(isDrawFocusBorder);
                }
            }
        }

        // After a relayout this clears selection on the new view; with no page in the result it
        // acts on the view already shown.
        if (pageView != null) {
            pageView.clearSelection();
            pageView.refresh();
        }
    }

    /**
     * Applies two independent parts of an edit result: a replaced page when "has_replacephoto" is
     * true, passed on as request 1003 so the view is rebuilt, then edit metadata for one slot.
     */
    private void handleReplacePhotoResult(Intent data) {
        if (null != data) {
            Bundle bundle = data.getExtras();
            boolean hasReplacePhoto = false;
            if (null != bundle) {
                hasReplacePhoto = bundle.getBoolean("has_replacephoto");
                if (hasReplacePhoto) {
                    applyEditedPage(data, 1003);
                }

                PhotoEditHelperBase.ImageMeta imageMeta = (PhotoEditHelperBase.ImageMeta) bundle.getParcelable("photoeditinfo");
                String currentPhotoSlotName = bundle.getString("slot_name");

                // Needs both the metadata and a non-empty slot name; the photo is looked up on the
                // current view's page, which after a replacement is the new one.
                if (null != imageMeta && !TextUtils.isEmpty(currentPhotoSlotName)) {//just recovery photoeditinfo
                    WDPhoto wdPhoto = pageView.getWDPage().findPhotoBySlot(currentPhotoSlotName);
                    if (wdPhoto != null) {
                        // The photo is marked as edited and given the returned metadata, then the
                        // view is redrawn with it.
                        wdPhoto.setImageEdited(true);
                        wdPhoto.setImageMeta(imageMeta);
                        pageView.refresh();
                    }
                }
            }
        }
    }

    @Override
    public SelectPhotoPicker.SelectState checkSelectable(String filePath, Photo p) {
        // Front and rear covers report COVER_CAN_SELECT; other pages and a null page report
        // CAN_SELECT, so no photo is ever refused.
        if (page != null) {
            if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                return SelectPhotoPicker.SelectState.COVER_CAN_SELECT;
            }
        }

        return SelectPhotoPicker.SelectState.CAN_SELECT;
    }

    @Override
    public void onPhotoSelected(View DrawerGridView, String imagePath, Photo photo) {
        // A plain selection does not add anything to the page: it removes the photo's cart item
        // from the current book and cancels its upload.
        deletePhoto(photo);
    }

    /**
     * Recomputes the sizes, then builds a new page view; either calculation returns early when
     * there is no activity, and the old sizes are then used.
     */
    private void relayout() {
        if (actionBarLayout)
            calculateLandscapeLayout();
        else
            calculatePortraitLayout();
        createPageView();
    }

    /**
     * Looks the cart item up by photo.id, and a missing item means nothing happens. The upload is
     * cancelled on the controller matching the book type, the alternate one for social books.
     */
    private void deletePhoto(Photo photo) {
        CartItem cartItem = PhotoBookManager.getInstance().getCurrentBook().findByItemId(photo.id);
        if (cartItem != null) {
            PhotoBookManager.getInstance().getCurrentBook().removePhotoItem(cartItem);
            if (PhotoBookManager.getInstance().getCurrentBook().isSocialPhotoBook())
                AlternateUploadController.sharedController().cancelUpload(cartItem);
            else
                UploadController.sharedController().cancelUpload(cartItem);
        }
    }

    @Override
    public void openSource(Activity context, PhotoSource srcSource) {
    }

    @Override
    public void onCancel(Activity context) {
    }

    @Override
    public void onFinish(Activity context) {
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {

    }

    @Override
    public void onPagesChanged(ArrayList<WDPage> pages) {
    }

    /**
     * Sets the screen, page and offset fields for the full-height layout. The top bar height comes
     * from the activity when it is a BaseActivity; any exception while reading it leaves 0.
     */
    private void calculatePortraitLayout() {
        topBarHeight = 0;
        try {
            topBarHeight = ((BaseActivity) getActivity()).getTopBarHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Height of the menu bar, converted from dp to pixels.
        int menuHeader = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp);

        if (getActivity() == null) return;
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        pageWidth = 0;
        pageHeight = 0;
        pageTopOffset = 0;

        // The status bar height is fetched once and then kept while it is positive.
        if (statusBarHeight <= 0)
            statusBarHeight = PurpleRainApp.getHeightStatusBar();

        if (screenWidth > screenHeight) {
            // Landscape
            pageHeight = screenHeight - topBarHeight - menuHeader;
            // The page takes the height left after the top bar and menu, minus an equal gap above
            // and below, and its width follows from the ratio, here height over width. Example:
            // 1000 pixels left gives an offset of about 57.08 and a page height of about 885.84.
            pageTopOffset = pageHeight * 0.057077624f;
            pageHeight = pageHeight - pageTopOffset * 2;

            pageWidth = pageHeight / DimensionHelper.getInstance().getCurrentPageRatio();
            if (pageMode == 2)
                pageTopOffset = (screenHeight - topBarHeight - menuHeader - pageHeight) / 2;
            pageTopMargin = pageTopOffset - 6.179775f;
        } else {
            // Portrait
            float availableHeight = screenHeight - statusBarHeight - topBarHeight - menuHeader;
            // Example: screenWidth 1080 and availableHeight 1752 give 1752 * 20 / 438 = 80 on each
            // side, so pageWidth = 1080 - 160 = 920, and pageHeight is 920 times the page ratio.
            pageWidth = screenWidth - availableHeight * 20 / 438 * 2;
            pageHeight = pageWidth * DimensionHelper.getInstance().getCurrentPageRatio();

            // Mode 2 uses a fixed 20 pixel offset instead of one scaled to the available height.
            if (pageMode != 2)
                pageTopOffset = availableHeight * 0.054421768f;
            else
                pageTopOffset = 20f;
            pageTopMargin = pageTopOffset - 6.179775f;
        }
    }

    /**
     * Sizes the page to about half the height left under the top bar, for layouts with an action
     * bar. The styled attribute array is read only in the landscape branch and recycled at the
     * end.
     */
    private void calculateLandscapeLayout() {
        // get the size of height of ActionBar
        TypedArray actionbarSizeTypedArray = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        topBarHeight = 0;
        try {
            topBarHeight = ((BaseActivity) getActivity()).getTopBarHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int menuHeader = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp);

        if (getActivity() == null) return;
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        pageWidth = 0;
        pageHeight = 0;
        pageTopOffset = 0;

        if (statusBarHeight <= 0)
            statusBarHeight = PurpleRainApp.getHeightStatusBar();

        if (screenWidth > screenHeight) {
            // Landscape
            int h = (int) actionbarSizeTypedArray.getDimension(0, 0);
            topBarHeight = h;

            pageTopOffset = (screenHeight - topBarHeight - menuHeader) * 0.027210884f;
            // Half the height under the top bar, minus the gap above and below; with 1080 - 168 =
            // 912 that is 456 minus twice the offset.
            pageHeight = (screenHeight - topBarHeight) / 2 - pageTopOffset * 2;

            pageWidth = pageHeight / DimensionHelper.getInstance().getCurrentPageRatio();
            // Unlike calculatePortraitLayout, the container margin here equals the offset with no
            // shift.
            pageTopMargin = pageTopOffset;
        } else {
            // Portrait
            pageTopOffset = (screenHeight - statusBarHeight - topBarHeight - menuHeader) * 0.054421768f;
            // Portrait also subtracts the status bar before halving.
            pageHeight = (screenHeight - topBarHeight - statusBarHeight) / 2 - pageTopOffset * 2;
            pageWidth = pageHeight / DimensionHelper.getInstance().getCurrentPageRatio();
            pageTopMargin = pageTopOffset;
        }
        actionbarSizeTypedArray.recycle();
    }

    /**
     * Builds the page view for page at the computed size and refills the container with the
     * background first and the page view after it, so the background lies beneath. Nothing happens
     * while page is null.
     */
    private void createPageView() {
        if (page == null)
            return;
        pageView = (WDPageView) ChangeLayoutManager.instance().createPageView(
                getActivity(), page, (int) pageWidth, (int) pageHeight, new WDPageView.PageViewListener() {
                    @Override
                    public void onPageAttached(final WDPageView onlinePageView) {
                        // The caller's callback runs first, then the slot named by setSlotName is
                        // selected; a null or empty name selects nothing.
                        if (loadedCallback != null)
                            loadedCallback.onLoaded();
                        selectSlot(slotName);
                    }

                    @Override
                    public void onBitmapReady(Bitmap bitmap, WDPageView onlinePageView, PhotoSlot currentPhotoSlot) {
                    }

                    @Override
                    public void onSlotSelected(WDPageView displayPageView, PhotoSlot photoSlot) {
                    }

                    @Override
                    public void onSlotDeselected(WDPageView displayPageView, PhotoSlot photoSlot) {
                    }
                });
        // From here page is the view's own page object, which later edits and lookups use.
        page = pageView.getWDPage();

        // Removing all children also drops the previous page view and background.
        if (pageContainer.getChildCount() > 0) {
            pageContainer.removeAllViews();
        }
        addBackground();

        // Only runs when setTipVisible(true) came before the view is built.
        if (tipVisible)
            updateTipVisibility();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) pageWidth, (int) pageHeight);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The margin is pageWidth / 534 times 6: a 920 pixel page gives about 10.34, truncated to
        // 10. Mode 2 uses a fixed 10.
        float f = pageWidth / 534;
        if (pageMode != 2)
            layoutParams.topMargin = (int) (f * 6);
        else
            layoutParams.topMargin = 10;

        pageView.prepareContainers();
        // Mode 0 enables editing and every slot gesture; modes 1 and 2 tag the page and allow
        // selection only; mode 3 tags it and allows nothing. Other values skip the switch.
        switch (pageMode) {
            case 0:
                pageView.enableEditMode();
                pageView.setSlotSelectable(true);
                pageView.setSlotDraggable(true);
                pageView.setSlotScalable(true);
                pageView.setSlotRotatable(true);
                pageView.setSlotMenuEnabled(true);
                break;
            case 1:
            case 2:
                pageView.setPageTag(pageTag);

                pageView.setSlotSelectable(true);
                pageView.setSlotDraggable(false);
                pageView.setSlotScalable(false);
                pageView.setSlotRotatable(false);
                pageView.setSlotMenuEnabled(false);
                break;
            case 3:
                pageView.setPageTag(pageTag);

                pageView.setSlotSelectable(false);
                pageView.setSlotDraggable(false);
                pageView.setSlotScalable(false);
                pageView.setSlotRotatable(false);
                pageView.setSlotMenuEnabled(false);
                break;
        }
        // Clicks and touches on the page go to PageClickListener, which decides by pageMode and
        // page type.
        pageView.setPhotoBookListener(new PageClickListener());
        pageContainer.addView(pageView, layoutParams);

        // The container is resized to pageScale times the page, so 920 by 1300 becomes 947 by
        // 1338, and moved down by the rounded pageTopMargin.
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                (int) (pageWidth * pageScale), (int) (pageHeight * pageScale));
        containerLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        containerLayoutParams.topMargin = DisplayUtils.mathRound2Int(pageTopMargin);
        pageContainer.setLayoutParams(containerLayoutParams);
    }

    /**
     * Adds a new background view the size of the container plus 6 pixels in height, centred at the
     * top; a 920 by 1300 page gives 947 by 1344.
     */
    private void addBackground() {
        background = new ImageView(getActivity());
        background.setBackgroundResource(R.drawable.page_edit_bg);
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(
                (int) (pageWidth * pageScale), (int) (pageHeight * pageScale + 6));
        backLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if (background.getParent() != null)
            pageContainer.updateViewLayout(background, backLayoutParams);
        else
            pageContainer.addView(background, backLayoutParams);
    }

    private LinearLayout tipTextContainer;
    private TextView tipText1;
    private TextView tipText2;

    /**
     * Places the tips below the page in portrait and hides their container in landscape; which tip
     * texts show then depends on the page's photo slots.
     */
    private void updateTipVisibility() {
        if (screenWidth > screenHeight) {
            tipTextContainer.setVisibility(View.GONE);
        } else {
            tipTextContainer.setVisibility(View.VISIBLE);
            int menuHeader = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp);
            // Height left below the page; the tips sit at pageHeight plus half of it. Example:
            // 1800 pixels under the bars, a 1300 pixel page and an offset of 100 leave 400, so the
            // top margin is 1500.
            float textMargin = screenHeight - statusBarHeight - topBarHeight - menuHeader - pageHeight - pageTopOffset;
            FrameLayout.LayoutParams groupTextParams = (FrameLayout.LayoutParams) tipTextContainer.getLayoutParams();
            groupTextParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            groupTextParams.topMargin = (int) (pageHeight + textMargin / 2);
            tipTextContainer.setLayoutParams(groupTextParams);
        }

        // The first tip shows only for pages with photo slots, the second whenever there is a page
        // view; without one both keep their current visibility.
        if (pageView != null && pageView.hasPhotoSlots()) {
            tipText1.setVisibility(View.VISIBLE);
            tipText2.setVisibility(View.VISIBLE);
        } else if (pageView != null && !pageView.hasPhotoSlots()) {
            tipText1.setVisibility(View.GONE);
            tipText2.setVisibility(View.VISIBLE);
        }
    }

    private boolean tipVisible = false;

    public void setTipVisible(boolean tipVisible) {
        this.tipVisible = tipVisible;
    }

    public interface LoadedCallback {
        void onLoaded();
    }

    public ImageTouchView getSelectedImageView() {
        // The selected image is the page view's gesture image view; null when there is no page
        // view.
        return (pageView != null) ? pageView.getM_gesture_imageView() : null;
    }

    /** The photo in the selected slot, null when none is selected. */
    public WDPhoto getCurrentPhoto() {
        ImageTouchView imageView = getSelectedImageView();
        return imageView != null ? imageView.getPhoto() : null;
    }

    /**
     * Null when there is no page view or no slot is selected.
     */
    public PhotoSlot getSelectedPhotoSlot() {
        if (pageView == null || pageView.getM_gesture_imageView() == null)
            return null;
        else
            return pageView.getM_gesture_imageView().getPhotoSlot();
    }

    // replace photo use
    public void selectSlot(String photoSlot) {
        // Makes the named slot's image view the gesture view, which the image edits and
        // getCurrentPhoto then act on; an empty name or no page view changes nothing.
        if (pageView != null && !TextUtils.isEmpty(photoSlot)) {
            ImageTouchView imageView = (ImageTouchView) pageView.getImageViewByPhotoSlotName(photoSlot);
            pageView.setM_gesture_imageView(imageView);
        }
    }

    /**
     * Puts the chosen photo into the selected slot, otherwise into the next free slot of the
     * layout. It becomes a new cart item of the page's book, its face result is stored, and the
     * page is redrawn, on covers only after the image loads so caption and raster colours can be
     * picked from it.
     */
    @Override
    public void onPhotoSelectedWithFace(View DrawerGridView, String imagePath, Photo photo, Album album, WDFaceResult wdFaceResult) {
        // when add photo to void slot, need new WDPhoto
        WDPhoto newPhotoBeenAdded = new WDPhoto();
        String currentPhotoSlotName = null;
        ImageTouchView imageView = getSelectedImageView();
        if (imageView != null) {
            // The image view's tag holds its slot name; its current photo is cleared before the
            // new one is placed.
            currentPhotoSlotName = (String) imageView.getTag();
            imageView.clearPhoto();
        }

        // Without a page view there is no page to add to, so nothing is added to the book.
        if (pageView != null)
            page = pageView.getWDPage();
        else {
            Logger.e(logTag, "internalPhotoSelected: currentpageView = null");
            return;
        }

        // Example for the free-slot case: a template with 4 photo slots and 2 photos uses slot
        // index 2 of the current layout mode. With no selection and no free slot the photo gets no
        // slot.
        if (currentPhotoSlotName != null && currentPhotoSlotName.length() != 0) {
            newPhotoBeenAdded.setSlot(currentPhotoSlotName);
        } else if (page.getTemplate().getPhotoCount() > page.getPhotos().size()) {
            // no slot selected: use the next free slot of the layout
            newPhotoBeenAdded.setSlot(page.getTemplate().getPhotoSlots(page.getLayoutMode()).get(page.getPhotos().size()).title);
        }
        newPhotoBeenAdded.setAdded(true);

        // Create new cartItem of photo
        CartItem cartItem = page.getBook().addPhotoItem(newPhotoBeenAdded, imagePath, photo);

        FaceDetectionManager.getInstance().saveFaceResult(wdFaceResult, photo);

        // The page photo is linked to its new cart item by id.
        newPhotoBeenAdded.setPhotoId(cartItem.getItemId());

        // Both removals keep one photo per slot: first whatever held the selected slot, then any
        // photo already in the slot the new photo takes, which matters when a free slot was
        // chosen.
        if (imageView != null && imageView.getPhotoSlot() != null) {
            page.removePhoto(page.findPhotoBySlot(imageView.getPhotoSlot().title));
        }
        page.getPhotos().remove(page.findPhotoBySlot(newPhotoBeenAdded.getSlot()));
        page.addPhotoToPage(newPhotoBeenAdded);
        // Default edit info is built from the cart item's URI and the picked photo's pixel size.
        page.initEditInfoDefault(newPhotoBeenAdded.getSlot(), newPhotoBeenAdded, new PhotoEditHelperBase.ImageSource(cartItem.getUri(), photo.width, photo.height));

        // Sizes are recomputed for the current screen, but the existing view is kept and only
        // switched with changeLayout.
        if (actionBarLayout)
            calculateLandscapeLayout();
        else
            calculatePortraitLayout();

        pageView.changeLayout(currentPhotoSlotName);
        LayoutTemplate layoutTemplate = page.getTemplate();

        // Only covers whose template overlaps or whose changed slot is the main photo slot wait
        // for the image load; the listener then sets caption and raster colours for the cover
        // before refreshing. A failed load goes to the base handler and does not refresh.
        if ((page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear)
                && layoutTemplate != null && (layoutTemplate.isOverlap() || page.isMainPhotoSlot(currentPhotoSlotName))) {
            // File paths and other URIs get different thumbnail display options.
            final boolean isFile = (ImageSource.ImagePathType.ofUri(cartItem.getUri()) == ImageSource.ImagePathType.FILE);
            ImageLoader.getInstance().loadImage(cartItem.getUri(), PurpleRainApp.getThumbnailDisplayOptions(isFile), new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    super.onLoadingFailed(s, view, failReason);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap loadedImage) {

                    WDPageView.getProperCaptionColorForCover(pageView, page);
                    WDPageView.getProperRasterColorForCoverPage(pageView, page);
                    pageView.refresh();
                }
            });
        } else {
            pageView.refresh();
        }
    }

    /**
     * Receives the page view's events; only clicks, touches and menu enabling act, and menu item
     * clicks report false.
     */
    private class PageClickListener implements PageActionListener {

        @Override
        public void onPageSelected(WDPageView currentPageView) {
        }

        @Override
        public void onPageDeleted(WDPageView currentPageView) {
        }

        @Override
        public void onPageAdded(WDPageView currentPageView) {
        }

        @Override
        public void onPageIndexChanged(int currentPageIndex) {

        }

        @Override
        public void onPageViewClicked(WDPageView currentPageView, View imageView) {
            // In mode 0 a click opens WDEditEasierActivity for the clicked slot; its result
            // returns through request 1009.
            if (pageMode == 0) {
                if (imageView == null) {
                    Logger.e(logTag, "onPageDoubleClicked--->imageView==null!");
                    return;
                }

                ImageTouchView imageTouchView = (ImageTouchView) imageView;
                String slotName = null;
                if (imageTouchView != null) {
                    slotName = (String) imageTouchView.getTag();
                }
                // Empty slots are not opened for editing.
                if (!pageView.isPhotoAdded(slotName)) {
                    Logger.e(logTag, "onPageDoubleClicked--->isSelectedPhotoSlotAdded==false!");
                    return;
                }

                Intent intent = new Intent(getActivity(), WDEditEasierActivity.class);
                intent.putExtra("page", pageView.getWDPage().duplicatePage());
                intent.putExtra("page_index", pageView.getPageIndex());
                intent.putExtra("slot_name", slotName);
                intent.putExtra("imageview_width", imageTouchView.getWidth());
                intent.putExtra("imageview_height", imageTouchView.getHeight());
                intent.putExtra("photo", currentPageView.getWDPage().findPhotoBySlot(slotName));
                intent.putExtra("bleeding", pageView.getSlotRect(slotName));
                getActivity().startActivityForResult(intent, 1009);
                getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
            } else {
                // Outside mode 0 a click toggles the page between enlarged and shrunk, except for
                // pages in mask mode.
                if (currentPageView.getWDPage() != null && currentPageView.getWDPage() != null && currentPageView.getWDPage().isMaskMode()) {
                    Logger.e(logTag, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
                    return;
                }
                currentPageView.enlargeOrShrink();
            }
        }

        @Override
        public void onPageDoubleTapped(WDPageView currentPageView, View imageView) {

        }

        @Override
        public void onPageDragged(WDPageView currentPageView, View imageView) {

        }

        @Override
        public boolean onMenuItemClicked(WDPageView currentPageView, View textSlotFrame, TextSlot textSlot) {
            return false;
        }

        @Override
        public boolean onMenuItemLongClicked(WDPageView currentPageView, View frame, GraphicSlot graphicSlot) {
            return false;
        }

        @Override
        public void setMenuEnabled(boolean enable) {
            // Enabling the menu tells the gesture listener the gesture is done; disabling does
            // nothing.
            if (enable && gestureListener != null) {
                gestureListener.onDone();
            }
        }

        @Override
        public void onPageViewTouched(WDPageView currentPageView, View imageView, boolean clickable, boolean selected) {

            // Regular pages and outer covers let the page view pick a photo for the touched slot
            // when its own isInteractive() is true; inside covers only show an alert whose OK
            // button just closes it; other page types are ignored.
            if (currentPageView.getPageType() == WDPage.PageType.Page
                    || currentPageView.getPageType() == WDPage.PageType.CoverFront
                    || currentPageView.getPageType() == WDPage.PageType.CoverRear) {
                if (currentPageView.isInteractive()) {
                    currentPageView.pickPhoto(imageView);
                }
            } else if (currentPageView.getPageType() == WDPage.PageType.CoverFrontBack
                    || currentPageView.getPageType() == WDPage.PageType.CoverRearBack) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER)
                        .setMessage(R.string.DLG_TXT_ALERTINSIDECOVER)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            // OK button
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        }).create().show();
            }
        }
    }

    /**
     * Rebuilds the page when a size change comes with a change of orientation.
     */
    private class SizeChangedListener implements DeskRootView.SizeChangedObserver {

        @Override
        public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight) {
            // onCreateView sets isPortrait to the opposite of isLandscape(), so a first size
            // change in the same orientation relayouts; after that the field holds the last
            // isLandscape() value and a relayout follows only when it flips, as on rotation.
            if (isPortrait != isLandscape()) {
                isPortrait = isLandscape();
                relayout();
            }
        }
    }
}
