/*
 * Shows a horizontal strip of layout template previews for one page of the current photo book and
 * applies the template the user taps. The ChangeLayoutManager singleton supplies the shared state:
 * the layouts, the selected photos, the page type and the page being changed with its index. The
 * host activity calls setScreenMetrics and setTopPercent, and updateLayoutSizes turns those values
 * into item sizes that the adapter reads on every bind. A tap writes the chosen page into the book
 * and saves it. It then either returns a result or opens the text editor, whose result
 * onActivityResult completes. Drags on the prompt and indicator areas are forwarded to the host's
 * LayoutCallback.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.PhotoPickerContract;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivity;
import com.zalrolix.wrenda.workflow.pages.edit.EditorActivity;
import com.zalrolix.wrendafr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the photo picker's callback, so photo selection changes rebuild the previews, and
 * as the editor's page-save listener, so edited pages can be cached on their preview.
 */
public class WDTemplatePagerFragment extends WDCLBaseFragment implements PhotoPickerContract.PhotoPickerCallback, EditorActivity.OnPageSaveListener {
    private static final String TAG = "WDTemplatePagerFragment";
    /**
     * Root view inflated in onCreateView, which also reports its size changes so the strip can be
     * resized.
     */
    protected DeskRootView rootView;
    /**
     * Host callback that receives the title height and the drag gestures; set through
     * setLayoutListener.
     */
    protected LayoutCallback layoutListener;

    /**
     * Circle indicator that updateIndicatorVisibility shows only in single-page mode on phones.
     */
    protected FakeCircleIndicator pageIndicator;
    private View indicatorBar = null;
    protected CustomRecyclerView recyclerView = null;
    private GridLayoutManager layoutManager = null;
    protected RelativeLayout declareLayout;
    protected LinearLayout indicatorContainer;
    protected TemplatePageAdapter adapter;

    /**
     * Becomes true after any photo selection change and false after onPageSave; while true,
     * onTemplateClick ignores the page cached on a preview.
     */
    protected boolean photoSelected = false;
    private PhotoSource photoSource;
    private Album selectedAlbum;
    /**
     * Item size in pixels computed by updateLayoutSizes; -1 means not computed yet, and the
     * adapter casts both to int for each item container.
     */
    private float itemWidth = -1;
    private float itemHeight = -1;
    /**
     * Size of the page view inside each item: the item width less 10dp, with the height derived
     * from the book's aspect ratio.
     */
    private float pageViewWidth = -1, pageViewHeight = -1;
    private float horizontalOffset = 0;
    private ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();

    /**
     * Size of the area the host grants this fragment, supplied through setScreenMetrics.
     */
    private float availableHeight = 0, availableWidth = 0, baseOffset = 0;// 子View可见区域的高和宽

    /**
     * Percent of availableHeight that the strip currently uses; 0 means the host has not set it,
     * and the size-change handler then does nothing.
     */
    private float currentPercent = 0;
    /**
     * Percent at which setTopPercent turns on single-page mode on phones; compared with ==, so
     * only an exactly equal value matches.
     */
    private float maxTopPercent;
    private float minTopPercent;


    private TextView declareText;
    /**
     * Measured height of the prompt text, used by updateLayoutSizes and reported to the host;
     * stays 0 until the text has been measured.
     */
    private int titleHeight = 0;

    /**
     * Item view last tapped, kept so onPageSave can tag its page view with the saved page.
     */
    private View clickedItemView; //hold the item when click
    /**
     * True only when the "changlayout" argument is set and the page being changed exists and is
     * not a social page; hides the prompt and narrows when previews appear.
     */
    private boolean changeLayoutMode = false;
    /**
     * Copied from the launching intent only when it has the key, and added to the result of the
     * 1007 request.
     */
    protected boolean jumpToEditPage = false;
    /**
     * True when the strip is at maxTopPercent on a phone; it switches which indicator is shown and
     * is passed to the recycler view.
     */
    private boolean singlePageMode = false; // 是否开启单页视图模式

    private boolean hasSingleSelection = false;

    /**
     * Layout mode the previews start from; the adapter falls back to ModeDefault and stores that
     * value here when it is null.
     */
    WDPage.LayoutMode layoutMode = null; // 图片所在原模板的排版信息 外部设置传入

    /**
     * Of the picker callbacks, this one and the next two give fixed answers (no confirm state, no
     * selection text, never at the maximum), and the four lifecycle hooks after them do nothing on
     * this screen.
     */
    @Override
    public SelectPhotoPicker.SelectState getConfirmStatus() {
        return null;
    }

    @Override
    public String getSelectionText(SelectPhotoPicker.SelectPhotoMode mode, int maxSelect) {
        return null;
    }

    @Override
    public boolean isMaxReached() {
        return false;
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    public void openSource(Activity activity, PhotoSource photoSource) {
    }

    @Override
    public void onCancel(Activity activity) {
    }

    @Override
    public void onFinish(Activity activity) {
    }

    @Override
    public void onFragmentAttached(Fragment f) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The extra is read only when the key is present, so a missing key leaves jumpToEditPage
        // at its current value.
        Intent intent = getActivity().getIntent();
        boolean containsJump = intent.getExtras().containsKey("jumptoeditpage");
        if (containsJump) {
            jumpToEditPage = intent.getBooleanExtra("jumptoeditpage", false);
        }
        if (getArguments() != null) {
            changeLayoutMode = getArguments().getBoolean("changlayout", false) && (ChangeLayoutManager.instance().getLayoutPage() != null) && !(ChangeLayoutManager.instance().getLayoutPage().isSocialPage());
        }
        // The title, indicator and recycler views are looked up below only after this null check.
        rootView = (DeskRootView) inflater.inflate(R.layout.fragment_template_pager, container, false);

        if (rootView == null) {
            return rootView;
        }

        pageIndicator = (FakeCircleIndicator) rootView.findViewById(R.id.indicator);
        indicatorBar = rootView.findViewById(R.id.indicator_bar);

        declareText = (TextView) rootView.findViewById(R.id.tv_change_layout_declare);

        if (changeLayoutMode) {
            declareText.setVisibility(View.GONE);
        }

        recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.recycler_view);
        declareLayout = (RelativeLayout) rootView.findViewById(R.id.declare);
        indicatorContainer = (LinearLayout) rootView.findViewById(R.id.indicator_container);
        // One span in a horizontal grid gives a single row of previews that scrolls sideways.
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
        // 查询初始时 recyclerView 可见区域的 width 和 height
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.e("gridview", "global layout observer");
                refreshActivityState();
                updateLayoutSizes();
                initAdapter();
                if ((itemHeight == 0) || (itemHeight == -1)) {
                    return;
                }

                // Before API 16 the removal method has the older name
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Waits until the prompt has a real height, reports it with the prompt's visibility to the
        // host, and then detaches so the report is made once; layoutListener is called here
        // without a null check.
        declareText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (declareText.getMeasuredHeight() > 0) {
                    titleHeight = declareText.getMeasuredHeight();
                    layoutListener.onPageSelected(titleHeight, declareText.getVisibility() == View.VISIBLE);
                    declareText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Resizing before the host has set a percent would compute sizes from 0%, so the rebuild
        // runs only once currentPercent is non-zero; setTopPercent reruns updateLayoutSizes with
        // the new root size.
        rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
            @Override
            public void onSizeChanged2(int width, int height, int oldw, int oldh) {
                Logger.d(TAG, "DeskRootView RootSizeChangedObserver onSizeChanged width:" + width + " height:" + height + "  oldw:" + oldw + " oldh:" + oldh);
                if (currentPercent != 0) {
                    notifyAdapterChanged();
                    refreshActivityState();
                    setTopPercent(currentPercent);
                }

            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 滚动停止后
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // After the scroll settles, the first visible item becomes the indicator's
                    // page; in single-page mode one item fills the width, so this is the page on
                    // screen.
                    int index = layoutManager.findFirstVisibleItemPosition();


                    // 设置指示器的滚动
                    if (pageIndicator != null) {
                        pageIndicator.setCurrentItem(index);
                    }
                }
            }
        });

        recyclerView.setOnItemClickListener(new CustomRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Exceptions are printed rather than thrown, so a failing tap leaves the screen
                // running.
                try {
                    onTemplateClick(position, v);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The adapter may still be null here; initAdapter, run from the layout listener, creates
        // it and attaches it.
        recyclerView.setAdapter(adapter);

        // 增加拖动监听事件
        indicatorContainer.setOnTouchListener(new DragTouchListener());
        declareLayout.setOnTouchListener(new DragTouchListener());
        View indicatorContainer = rootView.findViewById(R.id.indicator_container);
        indicatorContainer.setOnTouchListener(new DragTouchListener());

        templates = ChangeLayoutManager.instance().getLayouts();
        refreshActivityState();
        PhotoBookManager.getInstance().getCurrentBook();
        // True for front or rear covers, or when there is more than one selected item or more than
        // one layout.
        boolean allowMultiSelect = ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverFront || ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverRear || ChangeLayoutManager.instance().getSelectedItems().size() > 1 || ChangeLayoutManager.instance().getLayouts().size() > 1;

        showTemplatePreview(allowMultiSelect);
        return rootView;
    }

    /**
     * True when the screen is less than 1.2 item widths wide, e.g. 1080 / 1000 = 1.08. While
     * itemWidth is still the -1 sentinel the ratio is negative, so this also returns true.
     */
    public boolean isSmallScreen() {
        if (itemWidth != 0 && displayMetrics.widthPixels / itemWidth < 1.2f) {
            return true;
        }
        return false;
    }

    /**
     * Applies the tapped preview to the book page at ChangeLayoutManager's layout index. It then
     * either finishes the activity with the template id or opens the text editor when the new
     * template needs caption work.
     */
    private void onTemplateClick(int position, View v) {
        if (getActivity() != null && getActivity() instanceof WDChangeLayoutActivity) {
            WDChangeLayoutActivity mainActivity = (WDChangeLayoutActivity) getActivity();
            // The activity saves its photo selection state before the book is changed.
            mainActivity.saveSelectPhotoState();
        }

        clickedItemView = v;
        // Each item is a FrameLayout whose first child holds the item_pageview container, and the
        // page view is that container's first child, as bindItemView adds it.
        FrameLayout frameLayout = (FrameLayout) v;
        View itemContent = frameLayout.getChildAt(0);
        WDPageView pageView = (WDPageView) ((LinearLayout) itemContent.findViewById(R.id.item_pageview)).getChildAt(0);
        if (pageView == null) {
            Logger.e(TAG, "pageview is null");
            return;
        }

        WDPage selectedPage = pageView.getWDPage();
        WDPage cachedPage = (WDPage) pageView.getTag();
        boolean needUseCached = !photoSelected;
        // The page cached by onPageSave is used only when no selection changed since then, and
        // when it has the same photo count and a template id equal, ignoring case, to the preview;
        // otherwise the preview's freshly built page is used.
        if ((cachedPage == null) || (selectedPage.getPhotos().size() != cachedPage.getPhotos().size()) || (selectedPage.getTemplate().getVersionedId().compareToIgnoreCase(cachedPage.getTemplate().getVersionedId()) != 0)) {
            needUseCached = false;
        }
        Intent intent = new Intent();
        WDPage targetPage = (needUseCached ? cachedPage : selectedPage);

        List<CartItem> selectedItems = ChangeLayoutManager.instance().getSelectedItems();

        // With zero or one selected photo, the template must take exactly that many photos. For
        // example, 1 selected photo and a 2-slot template show the dialog and nothing is applied;
        // with two or more photos this check is skipped.
        if ((selectedItems.size() == 0 || selectedItems.size() == 1) && targetPage.getTemplate().getPhotoCount() != selectedItems.size()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.TXT_CHANGE_LAYOUT_DECLARE_FOR_TITLE)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            // Pages that take captions are switched to the caption variant of their layout mode
            // before being stored.
            if (targetPage.supportsCaption()) {
                targetPage.setLayoutMode(WDPage.LayoutMode.convertToCaptionMode(targetPage.getLayoutMode()));
            }

            // When the template really changes on a social page, line breaks are cleared from its
            // captions, since they were placed for the old layout.
            if (targetPage.getTemplate().getVersionedId().equals(ChangeLayoutManager.instance().getLayoutPage().getTemplate().getVersionedId()) == false) {
                if (targetPage.isSocialPage()) {
                    for (WDCaption caption : targetPage.sortCaptions()) {
                        caption.clearLinebreaks();
                    }
                }
            }

            // Decides between the text editor and returning at once. The editor opens when a
            // caption page with only default captions, or one that isAvailableIn reports true for,
            // gets a different template, or when a front or rear cover gets a template without
            // photos.
            boolean isNewTemplateApplied = false;
            // 如果选择的是新的模板
            if (targetPage.supportsCaption()) {
                if (targetPage.hasOnlyDefaultCaptions() || targetPage.isAvailableIn(getActivity())) {
                    if (targetPage.getTemplate().getVersionedId().equals(ChangeLayoutManager.instance().getLayoutPage().getTemplate().getVersionedId()) == false)
                        isNewTemplateApplied = true;
                }
            }

            if (targetPage.getPageType() == WDPage.PageType.CoverFront || targetPage.getPageType() == WDPage.PageType.CoverRear) {
                if (targetPage.getTemplate().hasNoPhotos()) {
                    isNewTemplateApplied = true;
                }
            }

            intent.putExtra("page_index", ChangeLayoutManager.instance().getLayoutIndex());
            // 将修改后的page，和修改了的caption都要update之前pageview上 刚刚更改好的地方
            targetPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
            targetPage.attachPhotos();
            PhotoBookManager.getInstance().getCurrentBook().setPageAt(targetPage, ChangeLayoutManager.instance().getLayoutIndex());
            PhotoBookManager.getInstance().getCurrentBook().setCoverPage(targetPage);
            PhotoBookManager.getInstance().getCurrentBook().saveToStorage();

            // Hidden pages get onBackgroundChanged(false) once their new template is stored.
            if (targetPage.isHiddenPage()) {
                targetPage.onBackgroundChanged(false);
            }

            if (isNewTemplateApplied) {
                Intent newIntent = new Intent(getActivity(), WDEditTextActivity.class);
                newIntent.putExtra("page_index", ChangeLayoutManager.instance().getLayoutIndex());
                // Single covers with photos open the editor as the cover screen under request 1007
                // and the other pages under 1011; onActivityResult handles each code differently.
                if (targetPage.isSingleCover() && !targetPage.getTemplate().hasNoPhotos()) {
                    newIntent.putExtra("from", WDSelectCoverActivity.TAG);
                    newIntent.putExtra("jumptoeditpage", true);
                    startActivityForResult(newIntent, 1007);
                    getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
                } else {
                    newIntent.putExtra("from", WDChangeLayoutActivity.TAG);
                    startActivityForResult(newIntent, 1011);
                    getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
                }
            } else {
                // No editor is needed, so the caller gets the template id, the selected slot's
                // title if any, the jump flag and a noCaption flag, and the activity finishes.
                intent.putExtra("templateID", targetPage.getTemplate().getVersionedId());
                if (pageView.getSelectedPhotoSlot() != null)
                    intent.putExtra("selectedPhotoSlotName", pageView.getSelectedPhotoSlot().title);
                intent.putExtra("jumptoeditpage", true);
                if (!targetPage.hasCaptions())
                    intent.putExtra("noCaption", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                // The picker's internal updater is cleared before finishing, as it also is in the
                // 1011 result path.
                SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
                getActivity().finish();
            }

            // amplitude helper
            AmplitudeTracker.pageChangeLayoutScreenLayoutConfirmed(targetPage.getTemplate().getVersionedId());
        }
    }

    /**
     * Scrolls to the first visible item so a partly scrolled item is brought fully into view.
     */
    public void scrollToFirstVisible() {
        if (layoutManager != null && recyclerView != null) {
            recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
        }
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pad mode is recomputed because rotation can change it. The sizes are then rebuilt, and
        // the prompt stays hidden on small screens and in pad mode.
        padMode = isPadMode();
        refreshActivityState();
        updateLayoutSizes();
        notifyAdapterChanged();
        setDeclareVisible(!isSmallScreen() && !isPadMode());
    }

    public void setSourceAndAlbum(PhotoSource photoSource1, Album album1) {
        photoSource = photoSource1;
        selectedAlbum = album1;
    }

    /**
     * Shows either the preview strip or the explanation layout and sets the prompt text to match
     * the selection. It then reports the title height to the host; the parameter is not read.
     */
    private void showTemplatePreview(boolean allowMultiSelect) {
        List<CartItem> selectedItems = ChangeLayoutManager.instance().getSelectedItems();
        boolean showPreview = false;
        int mSelectedCount = selectedItems.size();
        int recommendCount = ChangeLayoutManager.instance().getLayouts() == null ? 0 : ChangeLayoutManager.instance().getLayouts().size();
        Logger.d(TAG, "showTemplatePreview: photoCount = " + mSelectedCount + " templateCount = " + recommendCount);
        // Previews appear when there is at least one layout and either this is not change-layout
        // mode or more than one photo is selected; e.g. change-layout mode with one photo shows
        // the explanation instead.
        if (recommendCount > 0 && (!changeLayoutMode || mSelectedCount > 1)) {
            showPreview = true;
        }

        String message = AppStrings.getString(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG);

        // 选中图片为0时
        if (mSelectedCount == 0) {
            if (ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverFront
                    || ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverRear) {
                message = AppStrings.getString(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG_COVER);
            }
        }
        // 选中图片大于0时
        else {
            if (changeLayoutMode)
                message = AppStrings.getString(R.string.TXT_CHANGE_LAYOUT_DECLARE_FOR_TITLE);
            else
                message = AppStrings.getString(R.string.TXT_SELECT_PHOTO_DECLARE_FOR_TITLE);
        }
        declareText.setText(message);
        // 设置提示语
        setDeclareVisible(!isSmallScreen() && !isPadMode());

        // Posted so the height is read after the new text has been laid out; the log line below
        // may therefore print the previous height.
        declareText.post(new Runnable() {

            @Override
            public void run() {
                if (declareText.getMeasuredHeight() > 0) {
                    titleHeight = declareText.getMeasuredHeight();
                    layoutListener.onPageSelected(titleHeight,
                            declareText.getVisibility() == View.VISIBLE);
                }
            }
        });
        Logger.d(TAG, "showTemplatePreview: titleHeight " + titleHeight);

        // 是否显示图片
        if (showPreview) {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (indicatorContainer != null) {
                indicatorContainer.setVisibility(View.VISIBLE);
            }
            updateIndicatorVisibility(true);

            if (declareLayout != null) {
                declareLayout.setVisibility(View.GONE);
            }
            rootView.requestLayout();
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.INVISIBLE);
            }
            if (indicatorContainer != null) {
                indicatorContainer.setVisibility(View.GONE);
            }
            updateIndicatorVisibility(false);

            if (declareLayout != null) {
                declareLayout.setVisibility(View.VISIBLE);
            }
            rootView.requestLayout();
        }
        if (layoutListener != null) {
            layoutListener.onPageSelected(titleHeight, declareText.getVisibility() == View.VISIBLE);
        }

        rootView.requestLayout();
    }

    /**
     * Host-supplied screen metrics and percent limits; updateLayoutSizes, setTopPercent and
     * isSmallScreen read them, and displayMetrics is stored in the base class field.
     */
    public void setScreenMetrics(DisplayMetrics d, float availableWidth, float availableHeight, float maxTopPercent, float minTopPercent) {
        this.displayMetrics = d;
        this.availableHeight = availableHeight;
        this.availableWidth = availableWidth;
        this.maxTopPercent = maxTopPercent;
        this.minTopPercent = minTopPercent;
    }

    /**
     * Asks WDChangeLayoutActivity to relayout; it does nothing when the fragment is detached or
     * hosted elsewhere.
     */
    private void refreshActivityState() {
        if (getActivity() != null && getActivity() instanceof WDChangeLayoutActivity) {
            WDChangeLayoutActivity activity = (WDChangeLayoutActivity) getActivity();
            activity.requestLayout();
        }
    }

    /**
     * Derives the item and page-view sizes from the strip height and moves the prompt and recycler
     * view. For example, 1000px available at 40% with a 50px title, margins of 16 and a 24px
     * indicator gives itemHeight 400-66-16-24=294 and itemWidth 392 at 4:3.
     */
    public void updateLayoutSizes() {
        if (recyclerView == null) {
            return;
        }

        // 取类型设置的尺寸
        float declareSDKVerticalMargin = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);
        float declareMobileVerticalMargin = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);

        float fakeTextOffset = 0;
        float pagerIndicatorOffset;

        // Pad mode has no indicator row, so it reserves no height for it.
        if (isPadMode()) {
            // PADmode 不需要pagerIndicator
            pagerIndicatorOffset = 0;
        } else {
            pagerIndicatorOffset = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_indicator_height);
        }

        // The prompt's height and margin are reserved only while it is visible.
        if (declareText.getVisibility() == View.VISIBLE) {
            fakeTextOffset = titleHeight + declareSDKVerticalMargin;
        }

        // Width-to-height ratio of 4:3 for normal books and 1:1 for square books.
        float aspectRatio = 1.3333334f;

        // 设定square模式
        PhotoBook p = PhotoBookManager.getInstance().getCurrentBook();
        if ((p != null) && p.isSquare()) {
            aspectRatio = 1.0f;
        }

        // 高度扣除提示文字、边距和指示器所占的空间
        itemHeight = availableHeight * currentPercent / 100 - fakeTextOffset - declareMobileVerticalMargin - pagerIndicatorOffset;
        itemWidth = itemHeight * aspectRatio;

        // adapter 中 pageview 的宽高
        pageViewWidth = itemWidth - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0f);
        pageViewHeight = pageViewWidth / aspectRatio;

        horizontalOffset = (itemWidth - pageViewWidth) / 2;

        // A quarter of the vertical slack: (294 - 271.5) / 4 ≈ 5.6, so the prompt sits at 16 +
        // 5.6, truncated to 21.
        float topMarginOffset = (itemHeight - pageViewHeight) / 2 / 2;
        float declareTop = declareSDKVerticalMargin + topMarginOffset;

        // 设定tips的坐标
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) declareText.getLayoutParams();
        params.topMargin = (int) declareTop;
        params.bottomMargin = 0;
        declareText.setLayoutParams(params);

        // 设置recyclerview的坐标
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        // This is just the declare margin again (16 in the example); on phones the bottom margin
        // keeps the recycler clear of the indicator row.
        lp.topMargin = (int) (declareTop - topMarginOffset);
        if (isPadMode()) {
            lp.bottomMargin = 0;
        } else {
            lp.bottomMargin = (int) pagerIndicatorOffset;
        }
        recyclerView.setLayoutParams(lp);

        Logger.d(TAG, " screen width:" + displayMetrics.widthPixels + "   screen height: " + displayMetrics.heightPixels +
                " mCurPercent:" + currentPercent + "  minTopPercent:" + minTopPercent + "   maxTopPercent:" + maxTopPercent +
                " itemHeight " + itemHeight + "  itemWidth:" + itemWidth + "    pageViewHeight" + pageViewHeight + " pageViewWidth:" + pageViewWidth);

    }

    /**
     * Stores the percent, sets single-page mode only at exactly maxTopPercent on a phone, and
     * otherwise clears the recycler's left margin. It then recomputes sizes, rebinds every item
     * and refreshes the indicators.
     */
    public void setTopPercent(float percent) {
        this.currentPercent = percent;
        if (percent == maxTopPercent)
            singlePageMode = (!isPadMode());
        else {
            if (recyclerView != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                if (lp != null) {
                    lp.leftMargin = 0;
                }
            }
            singlePageMode = (false);
        }

        updateLayoutSizes();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateIndicatorVisibility(true);
        }
        if (recyclerView != null)
            recyclerView.setIsSinglePageMode(singlePageMode);
    }

    /**
     * On phones, single-page mode shows the circle indicator and keeps the bar's space as
     * INVISIBLE, and other modes show the bar. In pad mode, or when hiding, both views are GONE.
     */
    private void updateIndicatorVisibility(boolean show) {
        if (!isPadMode() && show) {
            if (show) {
                pageIndicator.setVisibility(singlePageMode ? View.VISIBLE : View.GONE);
                if (indicatorBar != null)
                    indicatorBar.setVisibility(singlePageMode ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            pageIndicator.setVisibility(View.GONE);
            indicatorBar.setVisibility(View.GONE);
        }
    }

    // 拖动手势监听
    private class DragTouchListener implements View.OnTouchListener {
        private boolean isDragging = false;
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In pad mode the touch is declined so other handlers can receive it.
            if (isPadMode())
                return false;

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dragDistance = Math.abs(downY - event.getRawY());

                    // 当拖动距离或是本次move已经验证过是拖动了
                    if (dragDistance > 20.f || isDragging) {
                        if (layoutListener != null) {
                            layoutListener.onScaleChanged(event.getRawY());
                        }
                        isDragging = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    float dragDistance2 = Math.abs(downY - event.getRawY());
                    // 当拖动距离或是本次move已经验证过是拖动了
                    if (dragDistance2 > 20.f || isDragging) {
                        if (layoutListener != null) {
                            layoutListener.onRotationChanged(event.getRawY() - downY);
                        }
                        isDragging = false;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    isDragging = false;
                    break;
            }
            // Every event is consumed, which is what keeps the later MOVE and UP events of the
            // gesture coming to this listener.
            return true;
        }
    }

    public void setLayoutListener(LayoutCallback listener) {
        layoutListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1003 returns the album and source last used in the picker, kept for later picker
        // launches.
        if (resultCode == Activity.RESULT_OK && requestCode == 1003) {
            if (data.getExtras().containsKey("latestAlbum")) {
                selectedAlbum = (Album) data.getExtras().get("latestAlbum");
            }
            if (data.getExtras().containsKey("latestSource")) {
                photoSource = (PhotoSource) data.getExtras().get("latestSource");
            }
        }

        // 1011 is the text editor opened from onTemplateClick. On OK the page, possibly edited, is
        // reread from the book at the layout index, stored and saved again, and the result is
        // returned to the caller.
        if (requestCode == 1011) {
            int index = ChangeLayoutManager.instance().getLayoutIndex();
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent();
                WDPage targetPage = PhotoBookManager.getInstance().getCurrentBook().getPageAt(index);
                if(targetPage == null){
                    return;
                }
                if (targetPage.isHiddenPage()) {
                    targetPage.onBackgroundChanged(false);
                }
                targetPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
                targetPage.attachPhotos();
                PhotoBookManager.getInstance().getCurrentBook().setPageAt(targetPage, ChangeLayoutManager.instance().getLayoutIndex());
                PhotoBookManager.getInstance().getCurrentBook().setCoverPage(targetPage);
                PhotoBookManager.getInstance().getCurrentBook().saveToStorage();

                intent.putExtra("page_index", index);
                intent.putExtra("templateID", targetPage.getTemplate().getVersionedId());
                intent.putExtra("jumptoeditpage", true);
                if (!targetPage.hasCaptions())
                    intent.putExtra("noCaption", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
                getActivity().finish();
            } else {
                // On cancel the original layout page from ChangeLayoutManager replaces the
                // template that onTemplateClick stored, and the previews are rebound.
                WDPage targetPage = ChangeLayoutManager.instance().getLayoutPage();
                targetPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
                targetPage.attachPhotos();
                PhotoBookManager.getInstance().getCurrentBook().setPageAt(targetPage, ChangeLayoutManager.instance().getLayoutIndex());
                PhotoBookManager.getInstance().getCurrentBook().setCoverPage(targetPage);
                PhotoBookManager.getInstance().getCurrentBook().saveToStorage();

                notifyAdapterChanged();
            }
        } else if (requestCode == 1007) {
            if (resultCode == Activity.RESULT_OK) {
                if (jumpToEditPage) {
                    data.putExtra("jumptoeditpage", true);
                }
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else {
                WDPage targetPage = ChangeLayoutManager.instance().getLayoutPage();
                targetPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
                targetPage.attachPhotos();
                PhotoBookManager.getInstance().getCurrentBook().setPageAt(targetPage, ChangeLayoutManager.instance().getLayoutIndex());
                PhotoBookManager.getInstance().getCurrentBook().setCoverPage(targetPage);
                PhotoBookManager.getInstance().getCurrentBook().saveToStorage();

                notifyAdapterChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onResume() {
        // Layouts may have changed while another screen was shown, so the list, the indicator's
        // page count and the preview state are refreshed.
        templates = ChangeLayoutManager.instance().getLayouts();
        if (pageIndicator != null && templates != null)
            pageIndicator.setmPageCount(templates.size());
        showTemplatePreview(false);
        super.onResume();
    }


    /**
     * The requested visibility is forced to hidden when there are no layouts or in change-layout
     * mode.
     */
    public void setDeclareVisible(boolean visible) {
        ArrayList<LayoutTemplate> templates1 = ChangeLayoutManager.instance().getLayouts();
        if ((templates1 != null) && (ChangeLayoutManager.instance().getLayouts().size() > 0) && (!changeLayoutMode)) {

        } else {
            visible = false;
        }
        if (declareText != null)
            declareText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // 检测能否选中
    @Override
    public SelectPhotoPicker.SelectState checkSelectable(String photoIndex, Photo photo) {
        // Covers always accept a photo, since a cover selection opens the cover chooser. Other
        // pages accept up to 6: 5 selected gives CAN_SELECT, and a 7th attempt gets a dialog state
        // whose texts are formatted with 6.
        List<CartItem> list = ChangeLayoutManager.instance().getSelectedItems();
        if (ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverFront ||
                ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverRear) {
            return SelectPhotoPicker.SelectState.COVER_CAN_SELECT;
        } else if (list == null || (list != null && list.size() < 6)) {
            return SelectPhotoPicker.SelectState.CAN_SELECT;
        } else {
            SelectPhotoPicker.SelectState selectState = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
            selectState.setTexts(String.format(AppStrings.getString(R.string.TXT_SELECT_COUNT_TITLE), 6), String.format(AppStrings.getString(R.string.TXT_DLG_MESSAGE_MAX_PHOTO_SELECTED), 6));
            return selectState;
        }
    }

    @Override
    public void onPhotoSelected(View view, String photoIndex, Photo photo) {
        // This callback removes the photo from the selection; adding is done in
        // onPhotoSelectedWithFace.
        ChangeLayoutManager.instance().removeSelectedPhoto(photoIndex, photo);

        List<LayoutTemplate> templateList = ChangeLayoutManager.instance().getLayouts();
        // With one layout left, hasSingleSelection becomes true when the backup list has 0 items,
        // or 1 item; any other case sets it false.
        if (templateList != null && templateList.size() <= 1) {
            List<CartItem> cartItems = ChangeLayoutManager.instance().getBackupItems();
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            if (cartItems != null && cartItems.size() == 0 && templateList.size() == 1) {
                hasSingleSelection = true;
                showTemplatePreview(true);
            } else if (cartItems != null && cartItems.size() == 1 && templateList.size() == 1) {
                hasSingleSelection = true;
                if (book != null && book.isSocialBook())
                    showTemplatePreview(true);
                else
                    showTemplatePreview(false);
            } else {
                hasSingleSelection = false;
                showTemplatePreview(false);
            }
        }

        // Runs whatever the branch above did, so the preview state always matches the new
        // selection.
        showTemplatePreview(false);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        pageIndicator.setmPageCount(ChangeLayoutManager.instance().getLayouts().size());

        // Marks that the selection changed, so the next tap rebuilds the page rather than reusing
        // a cached one.
        photoSelected = true;
    }

    @Override
    public void onPhotoSelectedWithFace(View view, String photoId, Photo photoObj, Album album, WDFaceResult faceResult) {
        // 封面不能多选，关闭当前选择图片的预览，直接进入选择封面模版页
        if (ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverFront ||
                ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverRear) {
            // The rear cover is the book's last page; the front cover, and any other case here, is
            // the first page.
            WDPage wdPage = PhotoBookManager.getInstance().getCurrentBook().getFirstPage();
            if (ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverRear) {
                wdPage = PhotoBookManager.getInstance().getCurrentBook().getLastPage();
            }

            WDPhoto photo = new WDPhoto();
            photo.setPage(wdPage);
            photo.setUseFaceInfo(true);
            photo.setPhotoId(wdPage.getBook().addPhotoItem(photo, photoId, photoObj).getItemId());

            FaceDetectionManager.getInstance().setFaceResult(faceResult, photoObj);

            // The chooser starts from the activity under request 1006, so its result goes to the
            // activity, not to onActivityResult here; a detached fragment falls back to the last
            // known activity.
            Activity activity = getActivity();
            if (activity == null) {
                activity = FBYActivity.getLastPossibleActivity();
            }
            Intent intent = new Intent(activity, WDSelectCoverActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("page_index", PhotoBookManager.getInstance().getCurrentBook().getPageIndex(wdPage));
            intent.putExtra("layoutmode", wdPage.getLayoutMode().getRawName());
            intent.putExtra("photo", photo);
            intent.putExtra("jumptoeditpage", true);
            intent.putExtra("coverTemplateListMode", ChangeLayoutManager.UpdateScope.All);
            activity.startActivityForResult(intent, 1006);
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
            return;
        } else {
            ChangeLayoutManager.instance().addSelectedPhoto(photoId, photoObj);
            FaceDetectionManager.getInstance().setFaceResult(faceResult, photoObj);

            List<LayoutTemplate> templateList = ChangeLayoutManager.instance().getLayouts();
            int counts = 0;
            if (templateList != null)
                counts = templateList.size();
            if (templateList != null && templateList.size() <= 1) {
                List<CartItem> cartItems = ChangeLayoutManager.instance().getBackupItems();
                PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
                if (cartItems != null && cartItems.size() == 0 && templateList.size() == 1) {
                    hasSingleSelection = true;
                    showTemplatePreview(true);
                } else if (cartItems != null && cartItems.size() == 1 && templateList.size() == 1) {
                    hasSingleSelection = true;
                    if (book != null && book.isSocialBook())
                        showTemplatePreview(true);
                    else
                        showTemplatePreview(false);
                } else {
                    hasSingleSelection = false;
                    showTemplatePreview(false);
                }
            } else {
                hasSingleSelection = false;
                if (templateList != null)
                    showTemplatePreview(true);
            }

            showTemplatePreview(true);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            pageIndicator.setmPageCount(ChangeLayoutManager.instance().getLayouts().size());
            // Remembers the photo's source and album, and marks the selection as changed.
            setSourceAndAlbum(photoObj.from, album);
            photoSelected = true;
        }
    }

    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists each selected item's id, or its photo id when the item id is empty. Duplicates are
     * dropped while the first-seen order is kept.
     */
    @Override
    public ArrayList<String> getSelectedList() {
        ArrayList<String> selectedList = new ArrayList<String>();

        List<CartItem> cartItems = ChangeLayoutManager.instance().getSelectedItems();
        for (CartItem item : cartItems) {
            String itemId = item.getItemId();
            if (TextUtils.isEmpty(itemId)) {
                if (!selectedList.contains(item.getPhotoId()))
                    selectedList.add(item.getPhotoId());
            } else {
                if (!selectedList.contains(itemId))
                    selectedList.add(itemId);
            }
        }
        return selectedList;
    }

    /**
     * After the editor saves a page with a valid index, the tapped preview caches that page in its
     * tag, and photoSelected is reset. A later tap on it can then reuse the edited page.
     */
    @Override
    public void onPageSave(WDPage page, int index) {
        if (index != -1 && page != null) {
            if (clickedItemView != null) {
                LinearLayout contentContainer = (LinearLayout) clickedItemView.findViewById(R.id.item_pageview);
                WDPageView view = (WDPageView) contentContainer.getChildAt(0);
                if (view != null) {
                    view.setTag(page);
                }
                photoSelected = false;
            }
        }
    }

    /**
     * Creates the adapter only once, and attaches it on that first call.
     */
    private void initAdapter() {
        if (adapter == null) {
            adapter = new TemplatePageAdapter(this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    public void setLayoutMode(WDPage.LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * Holds the fragment weakly so the adapter does not keep it alive. Each bind stops when the
     * fragment is gone. Items are read live from ChangeLayoutManager's layouts, so
     * notifyDataSetChanged is needed after that list changes.
     */
    private static class TemplatePageAdapter extends RecyclerView.Adapter {

        private WeakReference<WDTemplatePagerFragment> fragmentRef = null;

        public TemplatePageAdapter(WDTemplatePagerFragment pager) {
            super();
            fragmentRef = new WeakReference<>(pager);
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout pageContainer = null;

            public PageViewHolder(View itemView) {
                super(itemView);
                pageContainer = (LinearLayout) itemView.findViewById(R.id.item_pageview);
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((PageViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * The second argument is the view type passed on from onCreateViewHolder, not a position.
         */
        public PageViewHolder createItemViewHolder(ViewGroup parent, int position) {
            Logger.d("onCreateViewHolder", "  parent:" + parent);
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wd_pageview_grid_item, parent, false);
            PageViewHolder holder = new PageViewHolder(view);
            return holder;
        }

        /**
         * Sizes the item to the fragment's item size, works out a layout mode the template
         * supports, builds a preview page view at page-view size and puts it, centred, into the
         * item's container.
         */
        public void bindItemView(PageViewHolder holder, int position) {

            Logger.d("onBindViewHolder", "  position:" + position);
            if (fragmentRef.get() == null) {
                return;
            }


            // 设置 layout
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.pageContainer.getLayoutParams();
            lp.width = (int) fragmentRef.get().itemWidth;
            lp.height = (int) fragmentRef.get().itemHeight;
            holder.pageContainer.setLayoutParams(lp);


            LayoutTemplate template = ChangeLayoutManager.instance().getLayouts().get(position);

            WDPage.LayoutMode mode = fragmentRef.get().layoutMode;
            if (mode == null) {
                Logger.e("WDTemplatePagerFragment", "TemplatePageAdapter--->getView--->m_layoutMode==null!");
                mode = WDPage.LayoutMode.ModeDefault;
                fragmentRef.get().layoutMode = mode;
            }

            // adjust the layout mode if the target template is of a social page
            if (template.isSocialBook() && ChangeLayoutManager.instance().getLayoutPage() != null) {
                LayoutTemplate mainTemplate = ChangeLayoutManager.instance().getLayoutPage().getTemplate();
                if ((mainTemplate == null || !mainTemplate.isSocialBook()) &&
                        mode != WDPage.LayoutMode.ModeEnlarge && mode != WDPage.LayoutMode.ModeEnlargeCP) {
                    mode = LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(mode);
                }
            }

            WDPageView pageView;
            // adjust the layout mode if target template doesn't support it
            if (!template.hasSlotsFor(mode)) {
                mode = template.resolveMode(mode);
            }
            // Non-cover pages and covers whose templates have a thumbnail get a generic template
            // view; other covers are rendered from the book's real cover page.
            if ((ChangeLayoutManager.instance().getPageType() != WDPage.PageType.CoverFront && ChangeLayoutManager.instance().getPageType() != WDPage.PageType.CoverRear) || template.hasThumbnail()) {
                pageView = (WDPageView) ChangeLayoutManager.instance().createTemplateView(fragmentRef.get().getActivity(),
                        template, mode, (int) fragmentRef.get().pageViewWidth, (int) fragmentRef.get().pageViewHeight, new WDPageView.PageViewListener() {
                            @Override
                            public void onPageAttached(WDPageView p) {
                                p.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onBitmapReady(Bitmap bitmap, WDPageView p, PhotoSlot slot) {
                            }

                            @Override
                            public void onSlotSelected(WDPageView p, PhotoSlot s) {
                                p.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSlotDeselected(WDPageView p, PhotoSlot s) {
                            }

                        });
            } else {
                pageView = createCoverView(fragmentRef.get().getActivity(), template.getVersionedId(), (int) fragmentRef.get().pageViewWidth, (int) fragmentRef.get().pageViewHeight);
            }
            pageView.hideCoverBorder();

            pageView.showCoverBorder();
            // Inner-text-only cover previews get their slot border updated only when clearing the
            // page background reports a change.
            if ((ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverFront ||
                    ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverRear)) {
                if (pageView instanceof WDPageViewInnerTextOnly) {
                    WDPageViewInnerTextOnly real = (WDPageViewInnerTextOnly) pageView;
                    if (real.clearPageBackground()) {
                        real.updateSlotBorder();
                    }
                }
            }

            // The item is tagged with its template, and the preview is made non-interactive so
            // taps reach the item click listener.
            holder.itemView.setTag(template);
            ((WDPageView) pageView).setBorderVisible(false);
            pageView.disableTouch();
            // A view can belong to only one parent, so any existing parent releases it before it
            // is added here.
            if (pageView.getParent() != null) {
                ViewGroup vg = (ViewGroup) pageView.getParent();
                vg.removeView(pageView);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) fragmentRef.get().pageViewWidth, (int) fragmentRef.get().pageViewHeight);
            params.gravity = Gravity.CENTER;
            holder.pageContainer.removeAllViews();
            holder.pageContainer.addView(pageView, params);

        }

        @Override
        public int getItemCount() {
            return ChangeLayoutManager.instance().getLayouts() == null ? 0 : ChangeLayoutManager.instance().getLayouts().size();
        }

        /**
         * Item ids are simply the positions.
         */
        @Override
        public long getItemId(int p1) {
            return p1;
        }
    }

    /**
     * Builds a cover preview by applying the template to the front cover, or to the last page for
     * a rear cover. The listener is attached only when caption or raster colours need adjusting,
     * and it applies them once the view is attached.
     */
    public static WDPageView createCoverView(Context context, String tempId, int width, int height) {
        WDPage coverPage = PhotoBookManager.getInstance().getCurrentBook().getFirstPage();
        if (ChangeLayoutManager.instance().getPageType() == WDPage.PageType.CoverRear) {
            coverPage = PhotoBookManager.getInstance().getCurrentBook().getLastPage();
        }

        final WDPage coverPageF = ChangeLayoutManager.instance().applyTemplate(tempId, coverPage, null);
        applyCoverFlags(tempId, coverPageF, coverPage);
        WDPageView coverView = WDPageView.allocPageViewByPageType(context, coverPageF.getPageType());

        final boolean hasCompatible = hasCompatibleLayout(tempId, coverPage);

        coverView.bindPageWithFlags(coverPageF, width, height, (hasCompatible || coverPageF.needsRasterColor() || coverPageF.isNeedsRecolor()) ?
                new WDPageView.PageViewListener() {

                    @Override
                    public void onPageAttached(WDPageView p) {
                        if (hasCompatible == true || coverPageF.isNeedsRecolor()) {
                            WDPageView.getProperCaptionColorForCover(p, coverPageF);
                        }

                        if (coverPageF.needsRasterColor() || coverPageF.isNeedsRecolor()) {
                            WDPageView.getProperRasterColorForCoverPage(p, coverPageF);
                        }
                    }

                    @Override
                    public void onBitmapReady(Bitmap bitmap, WDPageView p, PhotoSlot s) {

                    }

                    @Override
                    public void onSlotSelected(WDPageView p, PhotoSlot s) {

                    }

                    @Override
                    public void onSlotDeselected(WDPageView p, PhotoSlot s) {

                    }

                } : null, false, false);
        return coverView;
    }

    /**
     * Flags the preview page: recolor when a single cover moves to a template with a default
     * background and no fixed background colour, unless the user set the cover colour by hand;
     * preferNoBorder whenever the template changes.
     */
    private static void applyCoverFlags(String tempId, final WDPage coverPageF, final WDPage coverPage) {
        if (coverPageF == null || coverPage == null) {
            return;
        }

        LayoutTemplate targetTemplate = LayoutTemplateManager.getInstance().getTemplate(tempId);
        LayoutTemplate currentTemplate = coverPage.getTemplate();
        if (coverPage.isSingleCover() && targetTemplate.getDefaultBackground() != null && !targetTemplate.hasFixedBgColor() && !coverPage.getBook().isCoverColorManuallySet()) {
            coverPageF.setNeedsRecolor(true);
        }

        if (currentTemplate == null || !TextUtils.equals(currentTemplate.getVersionedId(), targetTemplate.getVersionedId())) {
            coverPageF.setPreferNoBorder(true);
        }
    }

    /**
     * Returns true when the template overlaps text or has a foil caption slot for the cover's
     * layout mode. This holds when the cover has no captions and the first mode has caption slots.
     * When the cover has captions, the text colour must also be unchanged. Any other case, or an
     * exception, gives false.
     */
    private static boolean hasCompatibleLayout(String tempId, WDPage coverPage) {
        boolean hasCompatible = false;
        try {
            LayoutTemplate temp = LayoutTemplateManager.getInstance().getTemplate(tempId);
            ArrayList<TextSlot> captionSlots = temp.getCaptionSlots((WDPage.LayoutMode) temp.getModes().get(0));
            if (coverPage.sortCaptions().size() == 0 && captionSlots != null) {
                if (temp.isOverlap() || temp.hasFoilCaptionSlot(coverPage.getLayoutMode())) {
                    //有重叠文本模板
                    hasCompatible = true;
                } else {
                    //非重叠文本模板
                    hasCompatible = false;
                }
            } else {
                // Every pass checks the same condition, so the loop gives the same result as a
                // single check, and no captions with no caption slots leaves false.
                for (int i = 0; i < coverPage.sortCaptions().size(); i++) {
                    coverPage.getTemplate();
                    if (!coverPage.isTextColorChanged()) {
                        if (temp.isOverlap() || temp.hasFoilCaptionSlot(coverPage.getLayoutMode())) {
                            //有重叠文本模板
                            hasCompatible = true;
                        } else {
                            //非重叠文本模板
                            hasCompatible = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasCompatible;
    }
}
