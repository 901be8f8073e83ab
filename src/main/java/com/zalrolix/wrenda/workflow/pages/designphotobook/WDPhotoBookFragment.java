/*
 * Drives the photo book design screen: the current spread of a book is shown as live page views in
 * a two-page layer, and a page-curl view, fed from bitmaps of up to six page views, replaces that
 * layer while a page turns. Spreads are counted by curIndex, from 0 for the front cover to
 * pageCount for the rear cover; spread i holds page view 2i−1 on the left and 2i on the right, and
 * setIndexOfBook and setCountOfBook keep the curl view in step. updateLayout sizes the pages from
 * the root view, the menu height and the orientation, then re-renders the curl bitmaps, and the
 * curl listener rebuilds the real views once a turn settles. PageTouchHandler sorts touches on the
 * page layer into taps, double taps and long presses and forwards the rest to the curl view. Page
 * actions open the edit, change-layout, arrange, add and delete screens, whose results return
 * through onActivityResult.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimations;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PageAdder;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WrendaUtils;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesDialog;
import com.zalrolix.wrenda.workflow.pages.changelayout.ChangeLayoutManager;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDPageNumberDialog;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPageCallback;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.social.SelectMetadataActivity;
import com.zalrolix.wrendafr.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WDPhotoBookFragment extends WDPageBaseFragment implements
        WDLayoutMenuTabView.LayoutChangedListener,
        WDBackgroundColorAndPatternMenuView.OnColorSelectedListener,
        WDPageNumberDialog.OnListDlgSelectedListener {

    public static final String LOG_TAG = "WDPhotoBookFragment";

    /**
     * Share of the view width kept as the minimum side margin: 0.15 on devices that DisplayUtils
     * classes as PHONE_1x2 and 0.1 elsewhere. In portrait it is taken from each side of a single
     * page, so on a 1080 px wide phone the page is 1080 − 2×162 = 756 px wide.
     */
    private static final float EDGE_RATIO = DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2 ? 0.15F : 0.1F;
    /**
     * System timeouts read once when the class loads. PageTouchHandler uses the first to delay the
     * long-press message. It uses the second both as the double-tap window and as the delay before
     * a single tap is delivered.
     */
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Page width and height from the last landscape pass of updateLayout. While these and the
     * saved portrait size are all still zero, updateLayout decides the orientation from the root
     * view's shape instead of keeping the current flag.
     */
    float landscapeWidth;
    float landscapeOffset;
    float viewWidth;
    float viewHeight;
    /**
     * Height of the magnifier layer in portrait: the gap between the menu and the bottom of the
     * page, which is bottomOffset minus the menu height.
     */
    int auBottomHeight;
    private View rootView;
    private int actionBarHeight;
    private int actionBarOffset;
    private CurlView curlView;
    /**
     * Page view that menu, context-menu and activity-result actions apply to. Touches set it, as
     * do initRealView on the cover spreads and showChangeLayout; a change-layout result clears it.
     */
    private WDPageView selectedPageView;
    /**
     * Extra view of the front cover page that is shown in spineLayout beside the cover.
     * initRealView builds it and the landscape layout repositions it.
     */
    private WDPageView spinePageView;
    /**
     * Page views keyed by page view index and sized to the book's photoBookWidth. Soft references
     * let the views be reclaimed, and getPageView builds a missing one again. Replacing the array,
     * as resetPageViews and refreshToIndex do, drops every cached view.
     */
    private SoftReference<View>[] pageViewCache;
    private LinearLayout realViewLayer;
    private LinearLayout pageLeftLayout;
    private LinearLayout pageRightLayout;
    private WDPageView leftPageView;
    private WDPageView rightPageView;
    private PageViewFactory pageViewFactory;
    private LinearLayout spineLayout;
    private ImageView coverBgImage;
    private ImageView bgPageLeft;
    private ImageView bgPageRight;
    private TextView txtPageLeft;
    private TextView txtPageRight;
    private ImageView leftWarning;
    private ImageView rightWarning;
    private RelativeLayout buttonsLayer;
    private LinearLayout magnifierLayer;
    private Button magnifierButton;
    private LinearLayout blankLayer;
    /**
     * Left and right margins of the spread in pixels. Landscape moves them by half a page to
     * centre a lone cover page; portrait keeps both equal to the edge margin.
     */
    float pageLeftX;
    float pageRightX;
    /**
     * Distance from the bottom of the root view to the bottom of the pages, in pixels. It places
     * the page layer, the curl margins, the cover backgrounds and the magnifier.
     */
    float bottomOffset;
    float pageWidth;
    float pageHeight;
    /**
     * Page size from the last portrait pass. Views and curl bitmaps use it instead of
     * realWidth/realHeight when the screen is not landscape and viewMode is 1.
     */
    float savedPageWidth;
    float savedPageHeight;
    /**
     * Value 1 adds a Done item to the options menu and makes the home button return to the common
     * menu; 0 is the normal menu with help and checkout.
     */
    private int menuMode = 0;
    /**
     * Which half of the two-page layer shows in portrait: 2 puts the right page on screen, 1 the
     * left page, and 0 is used in landscape, where both show. It is set by handleFlipMessage, by
     * both size observers and by updateLayout.
     */
    private int pageAlignment = 2;
    /**
     * With viewMode 1, portrait keeps the real view layer visible and uses the saved portrait page
     * size. It is tested alongside the landscape flag in several places.
     */
    private int viewMode = 0;
    /**
     * Touches reach the page and the curl view only when this is 1. When it is 0, the landscape
     * layout shifts the margins by half a page toward the chosen side.
     */
    private int touchMode = 1;
    /**
     * True when the touched or revealed page is the left one. The portrait layout and the curl
     * size observer turn it into pageAlignment.
     */
    private boolean isLeftPage = false;
    private RectF bounds = new RectF();
    private CurlPageProvider pageProvider = new CurlPageProvider();
    private boolean autoShowEditCaption = false;
    /**
     * Page views behind the curl view's textures. Slots 0 and 1 hold the previous spread, 2 and 3
     * the current spread, and 4 and 5 the next one; a null slot renders as a blank side.
     * curlBitmaps holds the matching bitmaps at the same positions.
     */
    private View[] curlViews = new View[6];
    private Bitmap[] curlBitmaps = new Bitmap[6];
    /**
     * Page size in whole pixels from the last updateLayout. New page views and curl bitmaps are
     * made at this size.
     */
    private int realWidth = 0;
    private int realHeight = 0;
    /**
     * Number of spreads after the front cover, set to photoBookWidth / 2, so curIndex runs from 0
     * (front cover) to pageCount (rear cover). A width of 8 gives pageCount 4 and spreads 0 to 4.
     */
    private int pageCount = 0;
    /**
     * Spread now shown, 0 for the front cover. Spread i holds page view 2i−1 on the left and 2i on
     * the right. Change it through setIndexOfBook so the curl view follows.
     */
    private int curIndex = 0;
    /**
     * Spread that was settled before the current turn. The curl listener compares it with curIndex
     * to tell whether a turn moved onto or off a cover.
     */
    private int lastIndex = 0;
    WDMenuViewBase previousMenuView = null;
    WDMenuViewBase currentMenuView = null;
    /**
     * Set when the orientation changes; the next updateLayout rebuilds the real page views once
     * and then clears it.
     */
    boolean needsRelayout = true;
    boolean pageTouchEnabled = true;
    boolean tapEnabled = true;
    /**
     * True until the first updateLayout with a non-zero root size, which then schedules the
     * opening jump to spread 0 or spread 1.
     */
    private boolean isFirstLayout = true;
    /**
     * True only while onCreateView fills the first labels and isFirstLayout was already false.
     * setPageBgVisible then keeps the page backgrounds hidden.
     */
    private boolean isInitialLayout = true;
    /**
     * When set, the next updateLayout schedules a jump to the first page after 200 ms and clears
     * the flag.
     */
    private boolean hasPostLayoutAction = false;
    /**
     * Read from the intent extra jumpfromselectsamecover. When it is set, the fragment opens at
     * spread 0 instead of spread 1.
     */
    private boolean jumpFromSelectSameCover = false;
    private List<WrendaUtils.MenuAction> selectedItems = new ArrayList<>();
    /**
     * When true, the curl listener skips the half-page slide on cover turns and goes straight to
     * onCurlPageChangeFinished. flipToFront clears it.
     */
    boolean skipFlip = false;
    /**
     * Set while a landscape flip from the rear cover slides the spread. The next landscape layout
     * then skips the half-page cover shift once and clears the flag.
     */
    boolean isLandscapeFlipPending = false;
    /**
     * Spread the curl slots were last filled for. Moving to another spread first releases the old
     * slot views, except when the previous spread was 0.
     */
    private int displayedIndex = 0;
    /**
     * True while views are rebuilt for a page index change or a refresh. getPageView then calls
     * refreshPage on cached views instead of rescaling them.
     */
    private boolean isReloading = false;
    /**
     * Set by notifyFlipToPageByIndex and setCurrentPageIndexFromPortrait, and cleared by the
     * delayed task in notifyFlipToPageByIndex. While it is set, the first layout does not jump to
     * spread 1.
     */
    private boolean isFlipNotifying = false;
    /**
     * Poll task built on the first checkTutorialReady call and reused afterwards, so it keeps the
     * layout params that the first call passed.
     */
    private Runnable tutorialCheckRunnable = null;
    /**
     * Callback for the slide of the page layer now in progress. It is called when the slide starts
     * and once when it finishes, and handleFlipMessage then clears it.
     */
    private PageEditCallback pageScrollListener = null;
    /**
     * Handler that holds only a weak reference to the fragment. It runs the tutorial poll and the
     * second layout pass posted by the curl size observer.
     */
    private final FragmentHandler handler = new FragmentHandler(this);
    /**
     * Set when a slide animation starts and cleared when it ends; animatePageScroll refuses new
     * slides while it is set.
     */
    boolean isAnimating = false;
    /**
     * Direction of the last slide: 1 shows the right page and 0 the left page. A landscape layout
     * sets −1, so either next slide is accepted.
     */
    int scrollDirection = 1;
    /**
     * Settings object reused by updateLayout(), which fills it before each layout pass.
     */
    private LayoutState layoutState = new LayoutState();
    boolean pendingUpdate = false;
    /**
     * Height of the common menu, read from that menu when it is still zero or below.
     */
    int menuTotalHeight = 0;
    int bottomMenuHeight = 0;
    int topMenuHeight = 0;
    private MenuViewState menuState = new MenuViewState();
    /**
     * Whether the landscape spread has its left half in view. The curl listener flips it so that a
     * turn to or from a cover slides the layer once; notifyFlipToPageByIndex and initPageToIndex
     * set it to index > 0.
     */
    private boolean hasLeftPage = true;

    /**
     * Returns the layout that holds the right-hand page.
     */
    public LinearLayout onDone() {
        return pageRightLayout;
    }

    /**
     * Sets the inherited optionsEnabled flag to true for landscape and false otherwise, before the
     * superclass handles the change. A changed flag marks needsRelayout, so the next updateLayout
     * rebuilds the page views for the new shape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean newOptionsEnabled = false;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(LOG_TAG, "onConfigurationChanged--->Landscape!");
            newOptionsEnabled = true;
        } else {
            Logger.d(LOG_TAG, "onConfigurationChanged--->portrait!");
        }
        if (newOptionsEnabled != optionsEnabled) {
            needsRelayout = true;
        }
        optionsEnabled = newOptionsEnabled;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WDDesignPhotoBookActivity) {
            this.photoBookActivity = (WDDesignPhotoBookActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is registered and the action bar values are reset before the superclass
        // runs, and the page view factory singleton is kept for later layout work.
        setHasOptionsMenu(true);
        resetActionBarHeight();
        pageViewFactory = PageViewFactory.instance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A failure while the view is built is reported and printed. The method still returns
        // rootView, which may then be null or only partly set up.
        try {
            rootView = inflater.inflate(R.layout.wd_photobook_fragment, container, false);
            ((DeskRootView) rootView).setSizeChangedObserver(new RootSizeChangedObserver());
            // swallow long presses on the root view
            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            blankLayer = (LinearLayout) rootView.findViewById(R.id.layer_blank);
            realViewLayer = (LinearLayout) rootView.findViewById(R.id.layer_real_view);
            spineLayout = (LinearLayout) rootView.findViewById(R.id.layout_spine);
            coverBgImage = (ImageView) rootView.findViewById(R.id.cover_bg);
            bgPageLeft = (ImageView) rootView.findViewById(R.id.bg_page_left);
            bgPageRight = (ImageView) rootView.findViewById(R.id.bg_page_right);
            txtPageLeft = (TextView) rootView.findViewById(R.id.txt_page_left);
            txtPageRight = (TextView) rootView.findViewById(R.id.txt_page_right);
            // Shared by both warning icons: shows an alert with the low-resolution title and
            // message, and its OK button only closes it.
            View.OnClickListener showLowResWarning = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String title = getContext().getResources().getString(R.string.low_resolution_title);
                    String message = getContext().getResources().getString(R.string.low_resolution_message);
                    builder.setTitle(title).setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            };
            leftWarning = (ImageView) rootView.findViewById(R.id.left_warning);
            rightWarning = (ImageView) rootView.findViewById(R.id.right_warning);
            leftWarning.setOnClickListener(showLowResWarning);
            rightWarning.setOnClickListener(showLowResWarning);
            // Starts with the blank layer visible and the real page layer shown.
            hideCurlView(true);
            hideRealView(false);

            pageLeftLayout = (LinearLayout) rootView.findViewById(R.id.page_left);
            // Each side gets its own PageTouchHandler, so tap and double-tap state for the left
            // page is kept apart from the right page.
            pageLeftLayout.setOnTouchListener(new PageTouchHandler());
            pageRightLayout = (LinearLayout) rootView.findViewById(R.id.page_right);
            pageRightLayout.setOnTouchListener(new PageTouchHandler());

            curlView = (CurlView) rootView.findViewById(R.id.curl);

            // Sizes the view cache and sets the page count before any index is chosen. Without a
            // same-cover jump the book opens at spread 1, which is also recorded as the settled
            // spread.
            resetPageViews();
            jumpFromSelectSameCover = getActivity().getIntent().getIntExtra("jumpfromselectsamecover", 0) > 0;
            if (!jumpFromSelectSameCover) {
                setIndexOfBook(1);
                lastIndex = 1;
            }
            initCurlView(rootView);
            // isInitialLayout is true for this single label update only when isFirstLayout was
            // already false, so the page backgrounds stay hidden in that case.
            isInitialLayout = !isFirstLayout;
            updatePageLabels(curIndex);
            isInitialLayout = false;
            buttonsLayer = (RelativeLayout) rootView.findViewById(R.id.layer_buttons);
            buttonsLayer.setVisibility(View.GONE);
            magnifierLayer = (LinearLayout) rootView.findViewById(R.id.layer_magnifer);
            magnifierButton = (Button) rootView.findViewById(R.id.button_magnifer);

            // The root view owns the context menu; onDestroy unregisters it.
            registerForContextMenu(rootView);
            // In preview mode the activity's handleClose is called as soon as the view is built.
            if (((WDDesignPhotoBookActivity) getActivity()).isPreviewMode()) {
                ((WDDesignPhotoBookActivity) getActivity()).handleClose();
            }
            setPageTouchEnabled(true);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onListDlgSelected(int pageCount, int orientation) {
        addPages(PageAdder.PageInsertPosition.END, -1, pageCount, null, null);
    }

    /**
     * Adds pages to the current book and moves to the first new one. A negative count is logged
     * and ignored, and the book is backed up before any change. In landscape, adding while the
     * front or rear cover is shown is remembered, and after the spread is rebuilt a posted slide
     * of a quarter of the layer undoes the cover centring.
     */
    private void addPages(PageAdder.PageInsertPosition insertPosition, int selectedIndex, int pageCount, ArrayList<String> thumbArrayList, ArrayList<String> selectedVariations) {
        if (pageCount < 0) {
            Logger.e(LOG_TAG, "setItemQuantity--->quantity < 0!");
            return;
        }
        PhotoBookManager.getInstance().backupCurrentBook();
        // Landscape only. From the front cover the layer later slides right, and from the rear
        // cover it slides left; in the rear case lastIndex is reset to 0.
        boolean jumpFrontCover = false;
        boolean jumpEndCover = false;
        if (optionsEnabled) {
            if (lastIndex == 0) {
                jumpFrontCover = true;
            } else if (lastIndex == this.pageCount) {
                lastIndex = 0;
                jumpEndCover = true;
            }
        }

        // When photo thumbs are passed, the new pages are filled with them; otherwise the pages
        // are added empty.
        if (thumbArrayList != null && !thumbArrayList.isEmpty()) {
            PhotoBookManager.getInstance().getCurrentBook().addPagesWithPhotosAt(insertPosition, selectedIndex, pageCount, thumbArrayList);
        } else {
            PhotoBookManager.getInstance().getCurrentBook().addPagesAt(insertPosition, selectedIndex, pageCount);
        }

        // Page view index of the first new page. END uses the book's page count after adding, less
        // the new pages, plus 2. BEGIN gives view 2, which is the right page of spread 1. AFTER
        // lands two views past the selected position.
        int pageIndex = PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() - pageCount + 2;
        if (insertPosition == PageAdder.PageInsertPosition.BEGIN) {
            pageIndex = 2;
        } else if (insertPosition == PageAdder.PageInsertPosition.AFTER) {
            pageIndex = selectedIndex + 2;
        }
        // Each chosen variation becomes a slot on every new page, counted from pageIndex.
        if (selectedVariations != null && selectedVariations.size() > 0) {
            for (String variation : selectedVariations) {
                for (int i = 0; i < pageCount; i++) {
                    PhotoBookManager.getInstance().getCurrentBook().getPageAt(pageIndex + i).addSlot(variation);
                }
            }
        }

        if (pageIndex >= 0) {
            resetPageViews();
            setCountOfBook(PageViewFactory.instance().getPhotoBookWidth() / 2);
            // Converts a page view index to its spread: view 18 gives spread 9 (views 17 and 18),
            // and view 19 gives spread 10 (views 19 and 20).
            int index = pageIndex / 2;
            setIndexOfBook(index);
            if (pageIndex % 2 == 1) {
                setIndexOfBook(index + 1);
            }

            updatePageLabels(curIndex);
            initPageToIndex(curIndex);
            // The slide is posted, so it starts after this call has returned and the rebuilt
            // spread is in place.
            if (optionsEnabled) {
                final boolean scrollToEnd = jumpEndCover;
                final boolean scrollToFront = jumpFrontCover;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollToEnd) {
                            scrollPageBy(-0.25F);
                        } else if (scrollToFront) {
                            scrollPageBy(0.25F);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPageIndexChanged(WDPageView pageView, int index) {
        PhotoBookManager.getInstance().backupCurrentBook();
        if (pageView == null) {
            refreshVisiblePage();
        } else {
            pageView.refreshPage();
        }
    }

    /**
     * Sets isLeftPage from the touched page, then hides the page's tags and lets it handle the
     * event; nothing happens unless touchMode is 1. The rear cover counts as left and the front
     * cover as right. On inner spreads an odd page view index is the left page, for example view 5
     * on spread 3.
     */
    private void handleTouchOnPage(MotionEvent event, WDPageView pageView, boolean isDoubleTap) {
        if (touchMode == 1) {
            Logger.i("menu !!!", "onTouch--->pageView = " + pageView.getPageIndex());
            if (curIndex == pageCount) {
                Logger.d(LOG_TAG, "onPageTouched--->click, rear cover!");
                isLeftPage = true;
            } else if (curIndex == 0) {
                Logger.d(LOG_TAG, "onPageTouched--->click, front cover!");
                isLeftPage = false;
            } else {
                isLeftPage = pageView.getPageIndex() % 2 == 1;
                Logger.d(LOG_TAG, "onPageTouched--->m_bIsLeftPage = " + isLeftPage);
            }
            pageView.hideTags();
            pageView.handleTouch(event, isDoubleTap);
        }
    }

    /**
     * Straight-line distance between two points; (0,0) to (3,4) gives 5.
     */
    private static float getTouchDistance(float x1, float y1, float x2, float y2) {
        float x = (x2 - x1), y = (y2 - y1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < 6; i++) {
            try {
                if (curlBitmaps[i] != null && !curlBitmaps[i].isRecycled()) {
                    curlBitmaps[i].recycle();
                    curlBitmaps[i] = null;
                }
            } catch (Exception e) {
                PhotobookLogger.sendExceptionToGA(e);
                e.printStackTrace();
            }
        }
        System.gc();
        if (rootView != null) {
            unregisterForContextMenu(rootView);
        }
        super.onDestroy();
    }

    @Override
    protected void releaseActivity() {
        photoBookActivity = null;
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        curlView.onPause();
    }

    @Override
    public void onResume() {
        // Clears HomeFragment.needsReload, resumes the curl view's rendering, then calls
        // onBookClosed.
        super.onResume();
        HomeFragment.needsReload = false;
        curlView.onResume();
        onBookClosed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 1) {
            if (WrendaUtils.MenuAction.MENU_REAR_LOGO_SHOW.ordinal() == item.getItemId()) {
                Logger.d(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
                selectedPageView.setGridVisible(true);
                return true;
            }
            if (WrendaUtils.MenuAction.MENU_REAR_LOGO_HIDE.ordinal() == item.getItemId()) {
                Logger.d(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
                selectedPageView.setGridVisible(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        PageContextMenuBuilder.instance().populateContextMenu(menu, view, menuInfo, selectedItems, false);
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * The front cover is spread 0, and the rear cover is spread pageCount.
     */
    public boolean isFrontCover() {
        return curIndex == 0;
    }

    public boolean isRearCover() {
        return curIndex == pageCount;
    }

    // Page views
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void resetPageViews() {
        // Starts a fresh view cache sized to the book, recomputes pageCount and returns to spread
        // 0. Callers that want another spread set the index afterwards.
        pageViewCache = new SoftReference[PageViewFactory.instance().getPhotoBookWidth()];
        setCountOfBook(PageViewFactory.instance().getPhotoBookWidth() / 2);
        setIndexOfBook(0);
    }

    // Rebuilds the left/right page views for the current spread.
    private void initRealView(View rootView) {
        // An index outside 0..pageCount is only logged. Inside that range the fragment must be
        // attached and have resources; both side layouts are emptied and both warning icons hidden
        // before they are filled again.
        if (curIndex >= 0 && curIndex <= pageCount) {
            if (!isAdded()) {
                Logger.e(LOG_TAG, "initRealView: is not attached to activity");
                return;
            }
            if (getResources() == null) {
                Logger.e(LOG_TAG, "initRealView--->getResources==null");
                return;
            }

            Logger.d("pagination", "initRealView--->m_PB_curIndex = " + curIndex);

            pageLeftLayout.removeAllViews();
            pageRightLayout.removeAllViews();
            leftWarning.setVisibility(View.GONE);
            rightWarning.setVisibility(View.GONE);
            View currLeftView;
            View currRightView;
            // Front cover: the cover view goes alone on the right, and the left side is
            // transparent.
            if (curIndex == 0) {
                pageLeftLayout.setBackgroundColor(Color.TRANSPARENT);
                final View coverView = getPageView(curIndex);
                pageRightLayout.addView(coverView);

                // The spine view is built from the cover's own page with hidden, selected and
                // highlighted flags. It is removed from any former parent before being added,
                // because adding a view that still has a parent throws; any failure is printed and
                // skipped.
                if (isFrontCoverAt(curIndex)) {
                    WDPageView.ViewFlags viewFlags = new WDPageView.ViewFlags();
                    viewFlags.setHidden(true);
                    viewFlags.setSelected(true);
                    viewFlags.setHighlighted(true);
                    spinePageView = (WDPageView) PageViewFactory.instance().getViewByIndex(activity, ((WDPageView) coverView).getWDPage(), (int) pageWidth, (int) pageHeight, null, viewFlags);

                    try {
                        if (spineLayout.getChildCount() > 0) {
                            spineLayout.removeAllViews();
                        }
                        if (spinePageView.getParent() != null) {
                            ((ViewGroup) spinePageView.getParent()).removeView(spinePageView);
                        }
                        spineLayout.addView(spinePageView);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                if (coverView != null) {
                    selectedPageView = (WDPageView) coverView;
                }
                // The low-resolution check is posted, so it runs after this pass returns; both
                // inner pages below are checked the same way.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (coverView instanceof WDPageView && ((WDPageView) coverView).hasLowResolutionPhotoSlot()) {
                            rightWarning.setVisibility(View.VISIBLE);
                        }
                    }
                });
                currRightView = coverView;
                currLeftView = null;
            } else if (curIndex == pageCount) {
                currLeftView = getPageView(curIndex * 2 - 1);
                pageLeftLayout.addView(currLeftView);
                pageRightLayout.setBackgroundColor(Color.TRANSPARENT);
                if (currLeftView != null) {
                    selectedPageView = (WDPageView) currLeftView;
                }
                currRightView = null;
            } else {
                // Inner spread: the left page is view 2i−1 and the right page 2i, and each side
                // takes its page's solid colour as background. Spread 3, for example, shows views
                // 5 and 6.
                currLeftView = getPageView(curIndex * 2 - 1);
                pageLeftLayout.addView(currLeftView);
                final View tempView = currLeftView;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (tempView instanceof WDPageView && ((WDPageView) tempView).hasLowResolutionPhotoSlot()) {
                            leftWarning.setVisibility(View.VISIBLE);
                        }
                    }
                });
                if (PhotoBookManager.getInstance().getCurrentBook() != null) {
                    pageLeftLayout.setBackgroundColor(((WDPageView) currLeftView).getWDPage().getSolidColor());
                }

                currRightView = getPageView(curIndex * 2);
                pageRightLayout.addView(currRightView);
                final View tempView2 = currRightView;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (tempView2 instanceof WDPageView && ((WDPageView) tempView2).hasLowResolutionPhotoSlot()) {
                            rightWarning.setVisibility(View.VISIBLE);
                        }
                    }
                });
                if (PhotoBookManager.getInstance().getCurrentBook() != null) {
                    pageRightLayout.setBackgroundColor(((WDPageView) currRightView).getWDPage().getSolidColor());
                }
            }
            Logger.d("pagination", "initRealView--->vleft = " + currLeftView + ", vright = " + currRightView);

            {
                String s = "";
                if (currLeftView != null) {
                    s += "l = " + ((WDPageView) currLeftView).getPageIndex() + ", ";
                }
                if (currRightView != null) {
                    s += "r = " + ((WDPageView) currRightView).getPageIndex() + ", ";
                }

                Logger.d(LOG_TAG, "RealViews : " + s);
            }

            // One PhotoBookListener serves both pages. The left and right page view fields follow
            // the views just placed, and a side without a view leaves its field null.
            try {
                PhotoBookListener photoBookListener = new PhotoBookListener();
                leftPageView = (WDPageView) currLeftView;
                if (leftPageView != null) {
                    leftPageView.setPhotoBookListener(photoBookListener);
                }

                rightPageView = (WDPageView) currRightView;
                if (rightPageView != null) {
                    rightPageView.setPhotoBookListener(photoBookListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        Logger.d(LOG_TAG, "initRealView--->m_PB_curIndex>m_PB_count! m_PB_curIndex = " + curIndex);
    }

    /**
     * Runs the same rebuild as a page index change to view 0, which lands on the front cover.
     */
    private void jumpToFirstPage() {
        new PhotoBookListener().onPageIndexChanged(0);
    }

    /**
     * Only landscape refreshes; portrait just logs.
     */
    public void doUIRefresh(boolean needReloadPageViews) {
        if (isLandscape()) {
            refreshToIndex(curIndex, needReloadPageViews);
        } else {
            Logger.e(LOG_TAG, "doUIRefresh--->Portrait mode!");
        }
    }

    @Override
    public void refreshUI() {
        doUIRefresh(true);
    }

    /**
     * Rebuilds the real views, labels and curl bitmaps for a spread with isReloading set, so
     * cached views refresh their content. When asked, the view cache is replaced first, so every
     * view is made again. The curl position is posted: 0 for the front cover and 2 for any other
     * spread.
     */
    public void refreshToIndex(final int index, boolean needReloadPageViews) {
        isReloading = true;
        if (needReloadPageViews) {
            pageViewCache = new SoftReference[PageViewFactory.instance().getPhotoBookWidth()];
            setCountOfBook(PageViewFactory.instance().getPhotoBookWidth() / 2);
        }
        initRealView(rootView);
        updatePageLabels(index);
        initCurlViews(index);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                curlView.setCurrentIndex(index == 0 ? 0 : 2);
            }
        });
        isReloading = false;
    }

    /**
     * Collapses the activity's expanded menu back to the normal menu bar; nothing happens when it
     * is not expanded.
     */
    private void collapseMenu() {
        if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity
                && ((WDDesignPhotoBookActivity) getActivity()).isMenuExpanded()) {
            ((WDDesignPhotoBookActivity) getActivity()).setMenuExpanded(false);
            ((WDDesignPhotoBookActivity) getActivity()).switchMenu(true, (MenuBarCallbacks.MenuBarCallback) null);
        }
    }

    /**
     * Called when a turn has settled. It re-renders the six curl bitmaps for the new spread,
     * records that spread as settled, updates the labels, swaps back to the real views and enables
     * curl touch again.
     */
    private void onCurlPageChangeFinished() {
        Logger.d(LOG_TAG, "onCurlPageChanged--->" + bounds);
        initCurlViews(curIndex);
        curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);
        lastIndex = curIndex;
        Logger.d(LOG_TAG, "onCurlPageChanged--->2 m_PB_lastIndex = " + lastIndex + ", m_PB_curIndex = " + curIndex);
        updatePageLabels(curIndex);
        hideCurlView(true);
        hideRealView(false);
        curlView.setEnableTouch(true);
    }

    /**
     * Connects the curl view to this fragment: page callbacks, the bitmap provider and size
     * changes. Position 0 keeps both cover sheets on the right for spread 0; position 2 leaves two
     * sheets on the left for any other spread.
     */
    private void initCurlView(View view) {
        if (curlView == null) {
            curlView = (CurlView) view.findViewById(R.id.curl);
        }

        curlView.setCurlPageListener(new CurlPageListener());
        curlView.setPageProvider(pageProvider);
        curlView.setSizeChangedObserver(new CurlSizeChangedObserver());
        curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);
        curlView.setClearColor(ContextCompat.getColor(activity, R.color.clr_white_smoke));
        curlView.setDisplayMetrix(displayMetrics);
    }

    /**
     * Renders a page view to a bitmap at the current page size, using the saved portrait size in
     * portrait with viewMode 1. The background colour is the page's solid colour when the view is
     * a WDPageView with a page and a book is open, and −2 otherwise. A null view gives null.
     */
    private Bitmap getCachedBitmap(View pageView) {
        if (pageView == null) {
            Logger.e(LOG_TAG, "getCachedBmpOfView--->v==null!");
            return null;
        }
        int desireWidth;
        int desireHeight;
        if (!optionsEnabled && viewMode == 1) {
            desireWidth = (int) savedPageWidth;
            desireHeight = (int) savedPageHeight;
        } else {
            desireWidth = realWidth;
            desireHeight = realHeight;
        }
        int bgColor = -2;
        if (pageView instanceof WDPageView && PhotoBookManager.getInstance().getCurrentBook() != null) {
            if (((WDPageView) pageView).getWDPage() != null) {
                bgColor = ((WDPageView) pageView).getWDPage().getSolidColor();
            }
        }
        return DisplayUtils.getCachedBmpOfView(pageView, desireWidth, desireHeight, bgColor);
    }

    /**
     * Flipped copy, used for the back side of each curl sheet.
     */
    private Bitmap flipBitmap(Bitmap bitmap) {
        return DisplayUtils.getBitmapFlipper(bitmap);
    }

    /**
     * Fills the six curl slots for a spread and renders each one. An empty slot is logged, and a
     * failure only logs, so the other slots still render.
     */
    private void initCurlViews(int index) {
        Logger.d(LOG_TAG, "initCurlViews--->index = " + index);
        updateCurlViewsForIndex(index);
        for (int i = 0; i < 6; i++) {
            try {
                if (curlViews[i] == null) {
                    Logger.e(LOG_TAG, "initCurlViews--->index = " + index + ", i = " + i);
                }
                curlBitmaps[i] = getCachedBitmap(curlViews[i]);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "initCurlViews--->Exception");
            }
        }
    }

    /**
     * Jumps straight to a spread without animation: sets hasLeftPage for landscape, then rebuilds
     * the real views and the curl bitmaps and positions the curl view.
     */
    private void initPageToIndex(int index) {
        Logger.e(LOG_TAG, "initPageToIndex--->index = " + index);
        hasLeftPage = index > 0;
        setIndexOfBook(index);
        initRealView(rootView);
        initCurlViews(curIndex);
        curlView.setCurrentIndex(curIndex != 0 ? 2 : 0);
    }

    /**
     * In landscape nothing happens on the front cover. From the rear cover the layer first slides
     * a quarter to the left, and the flip runs when that slide finishes. On other spreads, and in
     * portrait, the flip runs at once.
     */
    public void onFlipRequested() {
        if (optionsEnabled) {
            if (curIndex == 0) {
                return;
            }
            if (curIndex == pageCount) {
                hideCurlView(false);
                hideRealView(true);
                isLandscapeFlipPending = true;
                animatePageScroll(-0.25F, new PageEditCallback() {
                    @Override
                    public void onEditFinished() {
                        WDPhotoBookFragment.this.flipToFront();
                    }

                    @Override
                    public void onEditStarted() {
                    }
                });
            } else {
                flipToFront();
            }
        } else {
            flipToFront();
        }
    }

    /**
     * Animates a turn back to the front cover. The curl view is shown with two sheets from the
     * rear cover and four from other spreads; slot 0 is emptied and slot 1 takes the front cover.
     * The book index becomes 0 at once, and after 500 ms the curl view turns back and is cut to
     * the two cover sheets without an extra render.
     */
    private void flipToFront() {
        if (curIndex <= 0) {
            Logger.e(LOG_TAG, "flipToFront--->index<=0");
            return;
        }
        Logger.e(LOG_TAG, "flipToFront");
        isLeftPage = false;
        skipFlip = false;
        hideCurlView(false);
        hideRealView(true);
        pageProvider.setPageCount(curIndex == pageCount ? 2 : 4);
        curlViews[0] = null;
        curlViews[1] = getPageViewWithListener(0);
        curlBitmaps[0] = getCachedBitmap(curlViews[0]);
        curlBitmaps[1] = getCachedBitmap(curlViews[1]);
        curlView.reloadPageTextures();
        resetPageViews();
        setIndexOfBook(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                curlView.startFlipBack();
                pageProvider.setPageCount(2);
                curlView.setCurrentIndexNotRender(0);
            }
        }, 500L);
    }

    /**
     * Fills curlViews for spread i with d = 2i. A middle spread takes views d−3 to d+2, so spread
     * 3 takes views 3 to 8. Spread 0 uses views 0 to 2 on two sheets, spread 1 leaves slot 0
     * empty, spread pageCount−1 leaves slot 5 empty, and spread pageCount uses views d−3 to d−1 on
     * two sheets. Spread 1 is tested before pageCount−1, so a book with pageCount 2 takes the
     * spread 1 case.
     */
    private View[] updateCurlViewsForIndex(int index) {
        // The old slot views lose their loading listener before new ones are chosen, unless the
        // previous spread was 0.
        if (displayedIndex != index) {
            if (displayedIndex != 0) {
                recycleCurlViews();
            }
        }
        displayedIndex = index;

        int doubledIndex = index * 2;

        if (index == 0) {
            pageProvider.setPageCount(2);
            curlViews[0] = getPageViewWithListener(0);
            curlViews[1] = getPageViewWithListener(1);
            curlViews[2] = getPageViewWithListener(2);
            curlViews[3] = null;
            curlViews[4] = null;
            curlViews[5] = null;
        } else if (index == 1) {
            pageProvider.setPageCount(4);
            curlViews[0] = null;
            curlViews[1] = getPageViewWithListener(0);
            curlViews[2] = getPageViewWithListener(1);
            curlViews[3] = getPageViewWithListener(doubledIndex);
            curlViews[4] = getPageViewWithListener(doubledIndex + 1);
            curlViews[5] = getPageViewWithListener(doubledIndex + 2);
        } else if (index == (pageCount - 1)) {
            pageProvider.setPageCount(4);
            curlViews[0] = getPageViewWithListener(doubledIndex - 3);
            curlViews[1] = getPageViewWithListener(doubledIndex - 2);
            curlViews[2] = getPageViewWithListener(doubledIndex - 1);
            curlViews[3] = getPageViewWithListener(doubledIndex);
            curlViews[4] = getPageViewWithListener(doubledIndex + 1);
            curlViews[5] = null;
        } else if (index == pageCount) {
            pageProvider.setPageCount(2);
            curlViews[0] = getPageViewWithListener(doubledIndex - 3);
            curlViews[1] = getPageViewWithListener(doubledIndex - 2);
            curlViews[2] = getPageViewWithListener(doubledIndex - 1);
            curlViews[3] = null;
            curlViews[4] = null;
            curlViews[5] = null;
        } else {
            pageProvider.setPageCount(4);
            curlViews[0] = getPageViewWithListener(doubledIndex - 3);
            curlViews[1] = getPageViewWithListener(doubledIndex - 2);
            curlViews[2] = getPageViewWithListener(doubledIndex - 1);
            curlViews[3] = getPageViewWithListener(doubledIndex);
            curlViews[4] = getPageViewWithListener(doubledIndex + 1);
            curlViews[5] = getPageViewWithListener(doubledIndex + 2);
        }
        return curlViews;
    }

    /**
     * Detaches this fragment's loading listener from each slot view and empties the slot.
     */
    private void recycleCurlViews() {
        for (int i = 0; i < 6; i++) {
            if (curlViews[i] != null) {
                ((WDPageView) curlViews[i]).setPageLoadingListener(null);
                curlViews[i] = null;
            }
        }
    }

    /**
     * Gives a page view that reports its attach to the curl bitmaps; getPageView(int) passes no
     * listener.
     */
    private View getPageViewWithListener(int index) {
        return getPageView(index, new CurlPageLoadingListener());
    }

    private View getPageView(int index) {
        return getPageView(index, (CurlPageLoadingListener) null);
    }

    /**
     * Returns the cached view for a page view index, or builds a new one at the current page size.
     * A page that is pending refresh is cleared first. A cached view is refreshed while reloading
     * and otherwise rescaled to realWidth by realHeight with the given listener; a new view is
     * stored under a soft reference. The index must lie inside the cache, which is sized to
     * photoBookWidth.
     */
    private View getPageView(int index, CurlPageLoadingListener pageViewListener) {
        clearSlotMarker(index);
        int width;
        int height;
        if (!optionsEnabled && viewMode == 1) {
            width = (int) savedPageWidth;
            height = (int) savedPageHeight;
        } else {
            width = realWidth;
            height = realHeight;
        }
        SoftReference<View>[] cache = this.pageViewCache;
        if (cache.length > 0 && cache[index] == null || cache[index].get() == null) {
            if (activity == null) {
                activity = getActivity();
            }
            View view = PageViewFactory.instance().getViewByIndex(activity, index, width, height, pageViewListener, false);
            pageViewCache[index] = new SoftReference<>(view);
            return view;
        }
        if (isReloading) {
            ((WDPageView) pageViewCache[index].get()).refreshPage();
        } else {
            ((WDPageView) pageViewCache[index].get()).scaleToSize(realWidth, realHeight, pageViewListener);
        }
        return pageViewCache[index].get();
    }

    /**
     * A page flagged for refresh has the flag cleared and notifies the book, before its view is
     * fetched.
     */
    private void clearSlotMarker(int index) {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        if (photoBook != null) {
            WDPage page = photoBook.getPageAt(index);
            if (page != null && page.isPendingRefresh()) {
                page.setPendingRefresh(false);
                page.notifyBookChanged();
            }
        }
    }

    /**
     * Searches the curl slots for the view; a view that is not in them changes nothing. On a match
     * the slot takes the view's cached bitmap, and the curl view reloads its textures and redraws.
     */
    private void onPageLoadingComplete(WDPageView pageView) {
        int i = 0;
        while (true) {
            if (i >= curlViews.length) {
                return;
            }
            if (pageView == curlViews[i]) {
                break;
            }
            i++;
        }
        curlBitmaps[i] = pageView.getCachedBmpOfView();
        Logger.d(LOG_TAG, "LoadingComplete--->pageindex = " + ((WDPageView) curlViews[i]).getPageIndex() + ", i = " + i);
        curlView.reloadPageTextures();
        curlView.refreshCurl();
    }

    /**
     * Fills the shared LayoutState from the menu heights and runs the layout; nothing happens
     * before the root view exists. menuHeight is the top menu height that updateLayoutByMenuSwitch
     * sets.
     */
    public void updateLayout() {
        if (rootView == null) {
            Logger.d(LOG_TAG, "return updateLayout--->m_rootView==null");
            return;
        }

        layoutState.reset();
        layoutState.fixedBottomOffset = false;
        layoutState.menuChanged = isMenuChanged();
        layoutState.contentHeight = getContentHeight();
        layoutState.scrollOffset = 0.0F;
        layoutState.menuHeight = topMenuHeight;
        layoutState.previousMenuHeight = bottomMenuHeight;
        updateLayout(layoutState);
    }

    /**
     * Sizes and places the pages for the current spread. Portrait shows one page of the two-page
     * layer; landscape shows both, with cover centring and cover or page background art.
     * Afterwards the page size is stored, the curl bitmaps are rebuilt, the real views are rebuilt
     * when needsRelayout is set, and the opening jumps are scheduled.
     */
    private void updateLayout(LayoutState settings) {
        pageWidth = 0.0F;
        pageHeight = 0.0F;

        viewWidth = rootView.getWidth();
        viewHeight = rootView.getHeight();

        // A root view that has not been measured reports zero in both directions; layout then
        // stops early and the page size stays zero.
        if (Float.compare(viewWidth, 0.0F) == 0 && Float.compare(viewHeight, 0.0F) == 0) {
            Logger.e(LOG_TAG, "-------------------------updateLayout---return-----------------------------");
            return;
        }

        // Only before any layout has stored a page size: the orientation follows the root view's
        // shape, so 2000×1000 counts as landscape.
        if (Float.compare(landscapeWidth, 0.0F) == 0 && Float.compare(landscapeOffset, 0.0F) == 0
                && Float.compare(savedPageWidth, 0.0F) == 0 && Float.compare(savedPageHeight, 0.0F) == 0) {
            optionsEnabled = viewWidth > viewHeight;
        }

        if (menuTotalHeight <= 0 && commonMenuView != null) {
            menuTotalHeight = commonMenuView.getMenuTotalHeightInPixels();
        }

        // The real page layer shows in landscape or with viewMode 1, and is hidden in plain
        // portrait.
        if (optionsEnabled || viewMode == 1) {
            hideRealView(false);
        } else {
            hideRealView(true);
        }

        if (!optionsEnabled && viewMode != 1) {
            Logger.i(LOG_TAG, "-------------------------updateLayout---Portrait-----------------------------");
            float width = viewWidth;
            // Portrait: one page fills the width less an edge on each side, and its height follows
            // the page ratio. A width of 1080 with ratio 0.15 gives edge 162 and a 756 px page.
            float edge = EDGE_RATIO * width;
            pageLeftX = edge;
            pageRightX = edge;
            pageHeight = (pageWidth = width - edge - edge) * DimensionHelper.getInstance().getCurrentPageRatio();
            savedPageWidth = pageWidth;
            savedPageHeight = pageHeight;
            // When coming from landscape alignment 0, a page last marked as left picks alignment
            // 1; otherwise alignment 2.
            if (pageAlignment == 0) {
                if (isLeftPage) {
                    pageAlignment = 1;
                } else {
                    pageAlignment = 2;
                }
            }

            // Pages are centred in the space above the menu, less actionBarOffset when the action
            // bar's e() is true; fixedBottomOffset instead puts them 90 px above the menu. With
            // height 1800, menu 300 and page 756: 300 + (1800 − 300 − 756) / 2 = 672.
            if (photoBookActivity.getSupportActionBar().e()) {
                if (settings.fixedBottomOffset) {
                    bottomOffset = settings.menuHeight + 90;
                } else {
                    bottomOffset = settings.menuHeight + (viewHeight - settings.menuHeight - pageHeight - actionBarOffset) / 2.0F;
                }
            } else if (settings.fixedBottomOffset) {
                bottomOffset = settings.menuHeight + 90;
            } else {
                bottomOffset = settings.menuHeight + (viewHeight - settings.menuHeight - pageHeight) / 2.0F;
            }

            // The curl margins match the page that is shown. Alignment 2 pushes the left page off
            // to the left with a left margin of pageLeftX − pageWidth (162 − 756 = −594 in the
            // example); alignment 1 keeps the left margin at pageLeftX.
            if (photoBookActivity.getSupportActionBar().e()) {
                int bezierMarginTop = DisplayUtils.mathRound2Int(bottomOffset - settings.menuHeight + actionBarOffset);
                float realContentHeight = viewHeight - settings.menuHeight - actionBarOffset;
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams((int) (pageWidth * 2.0F + pageLeftX + pageRightX), (int) realContentHeight);
                curlParams.gravity = Gravity.BOTTOM;
                int marginRight;
                int marginLeft;
                if (pageAlignment == 2) {
                    marginRight = (int) pageRightX;
                    marginLeft = (int) (pageLeftX - pageWidth);
                } else if (pageAlignment == 1) {
                    marginLeft = (int) pageLeftX;
                    marginRight = (int) (pageLeftX - pageWidth);
                } else {
                    marginRight = 0;
                    marginLeft = 0;
                }
                curlView.setPageMargins(marginLeft, bezierMarginTop, marginRight, DisplayUtils.mathRound2Int(bottomOffset));
            } else {
                int bezierMarginTop = DisplayUtils.mathRound2Int(bottomOffset - settings.menuHeight);
                float realContentHeight = viewHeight - settings.menuHeight;
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams((int) (pageWidth * 2.0F + pageLeftX + pageRightX), (int) realContentHeight);
                curlParams.gravity = Gravity.BOTTOM;
                int marginRight;
                int marginLeft;
                if (pageAlignment == 2) {
                    marginRight = (int) pageRightX;
                    marginLeft = (int) (pageLeftX - pageWidth);
                } else if (pageAlignment == 1) {
                    marginLeft = (int) pageLeftX;
                    marginRight = (int) (pageLeftX - pageWidth);
                } else {
                    marginRight = 0;
                    marginLeft = 0;
                }
                curlView.setPageMargins(marginLeft, bezierMarginTop, marginRight, DisplayUtils.mathRound2Int(bottomOffset));
            }

            // The two-page layer is twice the page width, so the same negative left margin under
            // alignment 2 leaves only the right page on screen.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (pageWidth * 2.0F), (int) pageHeight);
            params.gravity = Gravity.BOTTOM;
            if (pageAlignment == 2) {
                params.rightMargin = (int) pageRightX;
                params.leftMargin = (int) (pageLeftX - pageWidth);
            } else if (pageAlignment == 1) {
                params.leftMargin = (int) pageLeftX;
                params.rightMargin = (int) (pageLeftX + pageWidth);
            }
            params.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset);
            ((ViewGroup) rootView).updateViewLayout(realViewLayer, params);
        } else {
            Logger.i("bugtest", "-------------------------updateLayout---Landscape-----------------------------");

            // Landscape shows both pages, so alignment is 0, and the slide direction is reset to
            // −1 so that either next slide is accepted.
            scrollDirection = -1;
            pageAlignment = 0;

            // Page width comes from the height limit or the edge rule, whichever leaves the wider
            // margin. Height allows (viewHeight − 2 label heights − menu) / ratio. A 2000×1000
            // view with label 60, menu 200 and ratio 1 allows 680; the margins are max(200, (2000
            // − 1360) / 2) = 320, so each page is (2000 − 640) / 2 = 680 px wide.
            int labelHeight = txtPageLeft.getMeasuredHeight() + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
            float maxPageWidthAllowed = (viewHeight - labelHeight * 2 - settings.menuHeight) / DimensionHelper.getInstance().getCurrentPageRatio();
            float width = viewWidth;
            float minExtraHorizontalSpace = Math.max(width * EDGE_RATIO, (width - maxPageWidthAllowed * 2.0F) / 2.0F);

            pageLeftX = minExtraHorizontalSpace;
            pageRightX = minExtraHorizontalSpace;

            pageHeight = (pageWidth = (viewWidth - minExtraHorizontalSpace - minExtraHorizontalSpace) / 2.0F) * DimensionHelper.getInstance().getCurrentPageRatio();

            // Stored so that later passes stop inferring the orientation from the view shape.
            landscapeWidth = pageWidth;
            landscapeOffset = pageHeight;

            // Only when touchMode is 0: the spread moves half a page so the chosen side is
            // centred.
            if (isLeftPage) {
                if (touchMode == 0) {
                    pageLeftX = (int) pageLeftX + pageWidth / 2.0F;
                    pageRightX = (int) pageRightX - pageWidth / 2.0F;
                }
            } else if (touchMode == 0) {
                pageLeftX = (int) pageLeftX - pageWidth / 2.0F;
                pageRightX = (int) pageRightX + pageWidth / 2.0F;
            }

            // Same vertical centring rule as in portrait.
            if (photoBookActivity.getSupportActionBar().e()) {
                if (settings.fixedBottomOffset) {
                    bottomOffset = settings.menuHeight + 90;
                } else {
                    bottomOffset = settings.menuHeight + (viewHeight - settings.menuHeight - pageHeight - actionBarOffset) / 2.0F;
                }
            } else if (settings.fixedBottomOffset) {
                bottomOffset = settings.menuHeight + 90;
            } else {
                bottomOffset = settings.menuHeight + (viewHeight - settings.menuHeight - pageHeight) / 2.0F;
            }

            // On the cover spreads the spread moves half a page so the lone cover page sits in the
            // middle: left for the front cover, right for the rear. A pending flip from the rear
            // cover skips this once; that slide ends in handleFlipMessage, whose layout is this
            // pass.
            boolean flipPending = isLandscapeFlipPending;
            if (!flipPending) {
                if (curIndex == 0) {
                    pageLeftX -= pageWidth / 2.0F;
                    pageRightX += pageWidth / 2.0F;
                } else if (curIndex == pageCount) {
                    pageLeftX += pageWidth / 2.0F;
                    pageRightX -= pageWidth / 2.0F;
                }
            }

            if (flipPending) {
                isLandscapeFlipPending = false;
            }

            // The curl margins use the centred left and right positions; the top margin differs
            // only by actionBarOffset when the action bar's e() is true.
            if (photoBookActivity.getSupportActionBar().e()) {
                float realContentHeight = viewHeight - settings.menuHeight - actionBarOffset;
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams((int) viewWidth, (int) realContentHeight);
                curlParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                int bezierMarginTop = DisplayUtils.mathRound2Int(bottomOffset - settings.menuHeight + actionBarOffset);
                curlView.setPageMargins(pageLeftX, bezierMarginTop, pageRightX, DisplayUtils.mathRound2Int(bottomOffset));
            } else {
                float realContentHeight = viewHeight - settings.menuHeight - actionBarOffset;
                FrameLayout.LayoutParams curlParams = new FrameLayout.LayoutParams((int) viewWidth, (int) realContentHeight);
                curlParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                int bezierMarginTop = DisplayUtils.mathRound2Int(bottomOffset - settings.menuHeight);
                curlView.setPageMargins(pageLeftX, bezierMarginTop, pageRightX, DisplayUtils.mathRound2Int(bottomOffset));
            }

            // The layer height is the larger of 0.88 × pageWidth and label plus page height, and
            // labelOffset is the part beyond the page. A page 680 px wide and high with a 40 px
            // label gives 598 < 720, so the layer is 720 high and labelOffset is 40.
            int measuredLabelHeight = txtPageLeft.getMeasuredHeight();
            int minLayerHeight = (int) (pageWidth * 0.88F);
            float currentPageHeight = pageHeight;
            int fullLayerHeight = (int) (measuredLabelHeight + currentPageHeight);
            int layerHeight = minLayerHeight > fullLayerHeight ? minLayerHeight : fullLayerHeight;
            int labelOffset = minLayerHeight > fullLayerHeight ? (int) (minLayerHeight - currentPageHeight) : measuredLabelHeight;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (pageWidth * 2.0F), layerHeight);
            // An odd size loses one pixel so the width splits into two equal whole pages; 1361
            // becomes 1360.
            if (params.width % 2 == 1) {
                params.width--;
            }
            if (params.height % 2 == 1) {
                params.height--;
            }
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.leftMargin = (int) pageLeftX;
            // Lowering the layer by labelOffset keeps the bottom edge of the page at bottomOffset,
            // with the extra height below it.
            params.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset) - labelOffset;
            ((ViewGroup) rootView).updateViewLayout(realViewLayer, params);

            // When the activity has a tutorial pending, it is prepared and shown once the layer
            // reaches these params.
            if (photoBookActivity != null && photoBookActivity.isTutorialPending()) {
                photoBookActivity.prepareTutorial();
                checkTutorialReady(params);
            }

            // Front cover spine: removed from any parent, sized like a page and shifted by the
            // square or regular spine offsets, scaled to the page width, then added back with a
            // click handler.
            if (isFrontCoverAt(curIndex) && spinePageView != null) {
                if (spineLayout.getChildCount() > 0) {
                    spineLayout.removeAllViews();
                }

                if (spinePageView.getParent() != null) {
                    ((ViewGroup) spinePageView.getParent()).removeView(spinePageView);
                }

                if (isSquareBook()) {
                    float curPageRatio = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) spineLayout.getLayoutParams();
                    lp.width = (int) pageWidth;
                    lp.height = (int) pageHeight;
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    lp.leftMargin = (int) (-(PhotoBookArrangeAdapter.squareSpineLeftOffset + 25) * curPageRatio);
                    lp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset - PhotoBookArrangeAdapter.SPINE_INNER_GAP + PhotoBookArrangeAdapter.SPINE_INNER_GAP);
                    spineLayout.setLayoutParams(lp);
                } else {
                    DimensionHelper.getInstance().applyArrangeScale(false, (int) pageWidth, "1.2", false);

                    float curPageRatio = pageWidth / PhotoBookArrangeAdapter.coverPageWidth;
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) spineLayout.getLayoutParams();
                    lp.width = (int) pageWidth;
                    lp.height = (int) pageHeight;
                    lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    lp.leftMargin = (int) (4.0F - (PhotoBookArrangeAdapter.spineLeftOffset + 24) * curPageRatio);
                    lp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset - PhotoBookArrangeAdapter.SQ_COVER_GAP2 + PhotoBookArrangeAdapter.SPINE_GAP);
                    spineLayout.setLayoutParams(lp);
                }
                spineLayout.addView(spinePageView);

                // Tapping the spine: if the book's first page is not active it becomes the current
                // page and the book flips to it; otherwise that page's spine slot opens in the
                // edit page.
                spineLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.d(WDPhotoBookFragment.LOG_TAG, "onSpineClicked!");
                        WDPage page = PhotoBookManager.getInstance().getCurrentBook().getFirstPage();
                        if (page != null && !page.isActive()) {
                            PhotoBookManager.getInstance().getCurrentBook().setCurrentPageIndex(PhotoBookManager.getInstance().getCurrentBook().getPageIndex(page));
                            WDPhotoBookFragment.this.notifyFlipToPageByIndex(PhotoBookManager.getInstance().getCurrentBook().getCurrentPageIndex());
                        } else {
                            WDEditPageFragment.EditInfo editInfo = new WDEditPageFragment.EditInfo();
                            editInfo.pageIndex = PhotoBookManager.getInstance().getCurrentBook().getPageIndex(page);
                            editInfo.isSpine = true;
                            editInfo.slotTag = "spine_slot";
                            editInfo.photo = null;
                            photoBookActivity.openEditPage(editInfo);
                        }
                    }
                });
            }

            // Book name and dimension version are read for logging and scaling. With no open book
            // both stay null and photoBook stays null.
            String bookName = null;
            String dimensionVersion = null;
            PhotoBook photoBook = null;
            try {
                photoBook = PhotoBookManager.getInstance().getCurrentBook();
                dimensionVersion = photoBook.getDimensionVersion();
                bookName = photoBook.getPhotoBookName();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.d(LOG_TAG, "book name = " + bookName + ", dimensionVersion = " + dimensionVersion);

            // The arrange scale is applied for this page width before the ratio is read for the
            // background sizes.
            DimensionHelper.getInstance().applyArrangeScale(isSquareBook(), (int) pageWidth, dimensionVersion);
            float currentScale = getDimensionScale();
            // Front cover: the cover background is sized from PhotoBookArrangeAdapter constants,
            // scaled by the page width over the layout's base width, using the spine artwork when
            // the cover shows a spine. The inner page backgrounds are shrunk to zero.
            if (curIndex == 0) {
                coverBgImage.setVisibility(View.VISIBLE);
                if (isFrontCoverAt(curIndex)) {
                    spineLayout.setVisibility(View.VISIBLE);
                }

                if (isFrontCoverAt(curIndex)) {
                    if (isSquareBook()) {
                        coverBgImage.setImageResource(R.drawable.page_cover_front_bg_withspine_square);

                        float pageScale = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;
                        float backCoverWidth = (int) (pageWidth + (PhotoBookArrangeAdapter.COVER_SMALL_HEIGHT + PhotoBookArrangeAdapter.TRASH_HEIGHT_OFFSET) * pageScale);
                        float backCoverHeight = (int) (pageWidth * currentScale + (PhotoBookArrangeAdapter.SPINE_LEFT_OFFSET + PhotoBookArrangeAdapter.SPINE_INNER_GAP) * pageScale);
                        FrameLayout.LayoutParams coverArea = new FrameLayout.LayoutParams((int) backCoverWidth, (int) backCoverHeight);
                        coverArea.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        coverArea.leftMargin = (int) (-PhotoBookArrangeAdapter.squareSpineLeftOffset * pageScale);
                        coverArea.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset - PhotoBookArrangeAdapter.SPINE_INNER_GAP * pageScale);
                        coverBgImage.setLayoutParams(coverArea);
                    } else {
                        DimensionHelper.getInstance().applyArrangeScale(false, (int) pageWidth, dimensionVersion, false);

                        coverBgImage.setImageResource(R.drawable.page_cover_front_bg_withspine);

                        float pageScale = pageWidth / PhotoBookArrangeAdapter.coverPageWidth;
                        float coverWidth = (int) ((PhotoBookArrangeAdapter.SPINE_NARROW_OFFSET + PhotoBookArrangeAdapter.spineWidth + PhotoBookArrangeAdapter.coverRightWidth) * pageScale);
                        float coverHeight = (int) (PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT * pageScale);
                        FrameLayout.LayoutParams coverArea = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                        coverArea.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        coverArea.leftMargin = (int) (4.0F - PhotoBookArrangeAdapter.spineLeftOffset * pageScale);
                        coverArea.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset - PhotoBookArrangeAdapter.SQ_COVER_GAP2 * pageScale);
                        coverBgImage.setLayoutParams(coverArea);
                    }
                } else {
                    coverBgImage.setImageResource(DimensionHelper.getInstance().getDrawableId(activity, "page_cover_front_bg", (int) pageWidth, photoBook.isSquare()));
                    float coverWidth = (int) (pageWidth + PhotoBookArrangeAdapter.SQ_COVER_W + PhotoBookArrangeAdapter.SQ_COVER_GAP);
                    float coverHeight = (int) (pageWidth * currentScale + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2);
                    FrameLayout.LayoutParams coverArea = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                    coverArea.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    coverArea.leftMargin = 4;
                    coverArea.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset - PhotoBookArrangeAdapter.SQ_COVER_GAP2);
                    coverBgImage.setLayoutParams(coverArea);
                }

                FrameLayout.LayoutParams mlp1 = new FrameLayout.LayoutParams(0, 0);
                bgPageLeft.setLayoutParams(mlp1);
                bgPageRight.setLayoutParams(mlp1);
            } else if ((curIndex == (pageCount - 1) && PageViewFactory.instance().getPhotoBookWidth() % 2 == 1)
                    || (curIndex == pageCount && PageViewFactory.instance().getPhotoBookWidth() % 2 == 0)) {
                // Rear cover art is chosen at spread pageCount when the book width is even and at
                // pageCount − 1 when it is odd: width 8 gives spread 4, and width 7 gives spread
                // 2.
                coverBgImage.setVisibility(View.VISIBLE);
                spineLayout.setVisibility(View.GONE);
                coverBgImage.setImageResource(DimensionHelper.getInstance().getDrawableId(activity, "page_cover_rear_bg", (int) pageWidth, photoBook.isSquare()));

                float coverWidth = (int) (pageWidth + PhotoBookArrangeAdapter.SQ_COVER_W + PhotoBookArrangeAdapter.SQ_COVER_GAP);
                float coverHeight = (int) (pageWidth * currentScale + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2);
                FrameLayout.LayoutParams coverArea = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                coverArea.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                coverArea.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset - PhotoBookArrangeAdapter.SQ_COVER_GAP2);
                coverBgImage.setLayoutParams(coverArea);
            } else {
                // Inner spreads hide the cover art and size a background behind each page. Its
                // bottom margin is minus (background height − page height − labelOffset), plus 1
                // dp, or 3 dp on densities of 1.5 or less and on tablets larger than 7 inches.
                coverBgImage.setVisibility(View.GONE);
                spineLayout.setVisibility(View.GONE);

                int offset = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0F);
                if (displayMetrics.density <= 1.5F
                        || PurpleRainApp.getLastInstance().isTablet() && PurpleRainApp.getLastInstance().getRealDiagonalInches() > 7.0) {
                    offset += DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0F);
                }
                FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams((int) pageWidth, (int) (pageWidth * currentScale + PhotoBookArrangeAdapter.TOP_OFFSET));
                mlp.gravity = Gravity.BOTTOM;
                mlp.bottomMargin = (DisplayUtils.mathRound2Int(pageWidth * currentScale + PhotoBookArrangeAdapter.TOP_OFFSET) - DisplayUtils.mathRound2Int(pageHeight) - labelOffset) * -1 + offset;
                bgPageLeft.setLayoutParams(mlp);
                bgPageLeft.setImageResource(DimensionHelper.getInstance().getDrawableId(activity, "page_bg_left", (int) pageWidth, photoBook.isSquare()));

                FrameLayout.LayoutParams mlp2 = new FrameLayout.LayoutParams((int) pageWidth, (int) (pageWidth * currentScale + PhotoBookArrangeAdapter.TOP_OFFSET));
                mlp2.gravity = Gravity.BOTTOM;
                mlp2.bottomMargin = (DisplayUtils.mathRound2Int(pageWidth * currentScale + PhotoBookArrangeAdapter.TOP_OFFSET) - DisplayUtils.mathRound2Int(pageHeight) - labelOffset) * -1 + offset;
                bgPageRight.setLayoutParams(mlp2);
                bgPageRight.setImageResource(DimensionHelper.getInstance().getDrawableId(activity, "page_bg_right", (int) pageWidth, photoBook.isSquare()));
            }
        }

        // New views and curl bitmaps use this size from now on.
        realWidth = (int) pageWidth;
        realHeight = (int) pageHeight;
        initCurlViews(curIndex);

        // The real views are rebuilt only after an orientation change, not on every layout.
        if (needsRelayout) {
            initRealView(rootView);
            needsRelayout = false;
        }

        // In portrait the magnifier fills the gap between the menu and the bottom of the page.
        if (!optionsEnabled && viewMode != 1) {
            auBottomHeight = (int) (bottomOffset - settings.menuHeight);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) magnifierLayer.getLayoutParams();
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = auBottomHeight;
            params.bottomMargin = settings.menuHeight;
            magnifierLayer.setLayoutParams(params);
        }

        // First layout only, after 200 ms: a same-cover jump opens spread 0 and selects the
        // focused page; otherwise spread 1 opens, unless a flip notification is pending.
        if (isFirstLayout) {
            if (jumpFromSelectSameCover) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initPageToIndex(0);
                        onPageViewFocused(getActivity().getCurrentFocus());
                    }
                }, 200L);
            } else if (!isFlipNotifying) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initPageToIndex(1);
                    }
                }, 200L);
            }
            if (isFirstLayout) {
                isFirstLayout = false;
            }
        }
        // Requested through setPostLayoutAction: after 200 ms, jumps to page view 0 and flips
        // there, once.
        if (hasPostLayoutAction) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    jumpToFirstPage();
                    notifyFlipToPageByIndex(0);
                }
            }, 200L);
            hasPostLayoutAction = false;
        }
    }

    public void setPostLayoutAction(boolean hasPostLayoutAction) {
        this.hasPostLayoutAction = hasPostLayoutAction;
    }

    /**
     * Moves to the spread that holds a page view index: view 5 and view 6 both give spread 3. An
     * index past the rear cover falls back to 0. Labels change at once; after 200 ms the settled
     * spread, layout and views follow, unless an earlier call's task has already cleared the flag.
     */
    public void notifyFlipToPageByIndex(int index) {
        Logger.d(LOG_TAG, "notifyFlipToPageByIndex--->index = " + index);
        hasLeftPage = index > 0;
        isFlipNotifying = true;

        setCountOfBook(PageViewFactory.instance().getPhotoBookWidth() / 2);
        int curPageIndex = index / 2;
        setIndexOfBook(curPageIndex);
        if (index % 2 == 1) {
            setIndexOfBook(curPageIndex + 1);
        }

        if (curIndex > pageCount) {
            Logger.e(LOG_TAG, "notifyFlipToPageByIndex--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + curIndex + ", m_PB_count = " + pageCount);
            setIndexOfBook(0);
        }

        final int targetIndex = curIndex;
        updatePageLabels(targetIndex);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFlipNotifying) {
                    Logger.d(LOG_TAG, "notifyFlipToPageByIndex--->m_PB_curIndex = " + curIndex + ", m_PB_lastIndex = " + lastIndex);
                    setIndexOfBook(targetIndex);
                    lastIndex = targetIndex;
                    try {
                        if (getActivity() != null) {
                            updateLayout();
                            refreshToIndex(curIndex, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isFirstLayout = false;
                    isFlipNotifying = false;
                }
            }
        }, 200L);
    }

    /**
     * Sets the spread from a page view index the same way as notifyFlipToPageByIndex, but
     * schedules no rebuild. It sets isFlipNotifying, which stops the first layout from jumping to
     * spread 1; only the delayed task in notifyFlipToPageByIndex clears that flag.
     */
    public void setCurrentPageIndexFromPortrait(int index) {
        Logger.d(LOG_TAG, "setCurrentPageIndexFromPortrait--->index = " + index);
        isFlipNotifying = true;
        int curPageIndex = index / 2;
        setIndexOfBook(curPageIndex);
        if (index % 2 == 1) {
            setIndexOfBook(curPageIndex + 1);
        }
    }

    // Polls until the page layer, menu and thumbnail are laid out, then shows the tutorial.
    private void checkTutorialReady(final FrameLayout.LayoutParams params) {
        // Checks every 50 ms that the page layer has the requested size and is visible, and that
        // the common menu has its full height and the view's width and sits at x 0 with its top at
        // viewHeight plus the status bar height less its height. It also checks that the right
        // page's default image has a non-zero margin. Polling stops when the activity is gone or
        // no tutorial is pending.
        if (tutorialCheckRunnable == null) {
            tutorialCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (photoBookActivity == null) {
                        Logger.e(LOG_TAG, "m_activity == null");
                        return;
                    }
                    boolean isPageLayoutSetupFinished = realViewLayer != null && realViewLayer.getWidth() == params.width
                            && realViewLayer.getHeight() == params.height && realViewLayer.getVisibility() == View.VISIBLE;
                    View decorView;
                    Point locationInAncestor;
                    boolean isMenuSetupFinished = commonMenuView.getHeight() == commonMenuView.getMenuTotalHeightInPixels()
                            && commonMenuView.getWidth() == viewWidth
                            && (decorView = photoBookActivity.getWindow().getDecorView()) != null
                            && (locationInAncestor = PageViewUtils.getLocationInAncestor((ViewGroup) decorView.findViewById(android.R.id.content), commonMenuView)).x == 0
                            && locationInAncestor.y == viewHeight + photoBookActivity.getStatusBarHeight() - commonMenuView.getMenuTotalHeightInPixels();
                    boolean isThumbnailReady = true;
                    if (rightPageView != null && rightPageView.getDefaultImageLayoutParam() != null) {
                        FrameLayout.LayoutParams lp = rightPageView.getDefaultImageLayoutParam();
                        if (lp.leftMargin == 0 && lp.topMargin == 0) {
                            isThumbnailReady = false;
                        }
                    } else {
                        isThumbnailReady = false;
                    }

                    Logger.d(LOG_TAG, "tutorial ui status : " + isPageLayoutSetupFinished + " " + isMenuSetupFinished + " " + isThumbnailReady);

                    // The guide gets the layer's horizontal middle, its top measured from the top
                    // of the view, half its width and the page height.
                    if (isPageLayoutSetupFinished && isMenuSetupFinished && isThumbnailReady && photoBookActivity != null) {
                        photoBookActivity.showTutorialGuide(null, null, (int) (params.leftMargin + params.width / 2.0F),
                                (int) (viewHeight - params.bottomMargin - params.height), params.width / 2.0F, pageHeight);
                    } else if (photoBookActivity != null && photoBookActivity.isTutorialPending()) {
                        handler.postDelayed(this, 50L);
                    }
                }
            };
        }
        handler.postDelayed(tutorialCheckRunnable, 50L);
    }

    /**
     * Ends a slide: direction 1 keeps the right page visible in portrait and direction 0 the left.
     * The layout is then redone, the animation cleared, touch enabled again, and the slide's
     * callback runs once.
     */
    private void handleFlipMessage(Message msg) {
        if (scrollDirection == 1) {
            pageAlignment = 2;
        } else if (scrollDirection == 0) {
            pageAlignment = 1;
        }
        updateLayout();
        realViewLayer.clearAnimation();
        setPageTouchEnabled(true);
        curlView.setEnableTouch(true);

        PageEditCallback listener = this.pageScrollListener;
        if (listener != null) {
            listener.onEditFinished();
            this.pageScrollListener = null;
        }
    }

    /**
     * Slides the real-view layer horizontally by dx of its own width over 200 ms; type 1 is
     * Animation.RELATIVE_TO_SELF. On the two-page layer, 0.25 is half a page. A positive dx moves
     * right and sets direction 0. The scroll is refused while another one runs, or when it repeats
     * the last direction. In that case the callback is never called, so anything chained on
     * onEditFinished does not happen.
     */
    private void animatePageScroll(float dx, PageEditCallback callback) {
        if (isAnimating) {
            Logger.e(LOG_TAG, "pageScrollAnimator return--->bIsAnimation = " + isAnimating + ", isLandscape = " + optionsEnabled);
            return;
        }
        int direction = 1;
        // isLeftPage is set before the direction test, so a refused slide still changes it.
        isLeftPage = dx > 0.0F;
        if (dx > 0.0F) {
            direction = 0;
        }
        if (direction == scrollDirection) {
            Logger.e(LOG_TAG, "pageScrollAnimator--->need not animation!");
            return;
        }
        scrollDirection = direction;
        pageScrollListener = callback;
        // Translation type 1 in each pair is relative to the layer's own size, and only the x end
        // value moves.
        ViewAnimations.doTranslateAnimation(realViewLayer, 200, true, 1, 0.0F, 1, dx, 1, 0.0F, 1, 0.0F, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.d(LOG_TAG, "pageScrollAnimator--->onAnimationEnd");
                // The flip message is handled here directly instead of being sent to the handler.
                Message message = Message.obtain(handler, 1001, scrollDirection, 0);
                handleFlipMessage(message);
                isAnimating = false;
                if (rightPageView != null) {
                    rightPageView.setBorderVisible(true);
                }
                if (leftPageView != null) {
                    leftPageView.setBorderVisible(true);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // While the layer slides, the blank layer covers the curl view, page and curl
                // touch are off, and the page borders are hidden.
                isAnimating = true;
                hideCurlView(true);
                setPageTouchEnabled(false);
                curlView.setEnableTouch(false);
                if (rightPageView != null) {
                    rightPageView.setBorderVisible(false);
                }
                if (leftPageView != null) {
                    leftPageView.setBorderVisible(false);
                }
                if (pageScrollListener != null) {
                    pageScrollListener.onEditStarted();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Slide with no callback.
     */
    private void scrollPageBy(float dx) {
        animatePageScroll(dx, null);
    }

    /**
     * Height of the previous menu minus the height of the new one.
     */
    private int getContentHeight() {
        return bottomMenuHeight - topMenuHeight;
    }

    /**
     * A background colour menu counts as unchanged; any other menu counts as changed when it is
     * not the common menu.
     */
    private boolean isMenuChanged() {
        WDCommonMenuView commonMenu = commonMenuView;
        WDMenuViewBase current = currentMenuView;
        boolean changed = commonMenu != current;
        return current == null || current == null || !(current instanceof WDBackgroundColorMenuView) ? changed : false;
    }

    /**
     * Handles results of the screens started here and by the activity; resultCode −1 is RESULT_OK
     * and 0 is RESULT_CANCELED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Bundle bundle = intent != null ? intent.getExtras() : null;
        // When isCancelSelectLayout is stored and the result asks to jump to the edit page or was
        // cancelled, the jump extra and the preference are removed, so the change-layout branch
        // below does not open the edit page.
        if (((bundle != null && bundle.containsKey("jumptoeditpage")) || resultCode == 0)
                && AppPreferences.instance().getBoolean("isCancelSelectLayout", false)) {
            if (bundle != null) {
                bundle.remove("jumptoeditpage");
            }
            AppPreferences.instance().remove("isCancelSelectLayout");
        }

        // For request 1002 with OK, the selected page is redrawn, or the whole spread when no page
        // is selected.
        if (requestCode == 1002 && resultCode == -1) {
            if (selectedPageView != null) {
                selectedPageView.refreshPage();
            } else {
                doUIRefresh(false);
            }
        } else if (requestCode != 1004 || resultCode != -1) {
            // Change layout (1003 with OK): the selected view takes the returned page and the
            // latest album and source are kept; the edit page opens when asked, the selection is
            // cleared and the layout is redone. With no selected view nothing more happens.
            // Request 1004 with OK matches no branch.
            if (requestCode == 1003 && resultCode == -1) {
                if (bundle != null) {
                    int pageIndex = intent.getIntExtra("page_index", 0);
                    WDPage newPage = PhotoBookManager.getInstance().getCurrentBook().getPageAt(pageIndex);
                    if (intent.getExtras().containsKey("latestAlbum")) {
                        album = (Album) intent.getExtras().get("latestAlbum");
                    }
                    if (intent.getExtras().containsKey("latestSource")) {
                        photoSource = (PhotoSource) intent.getExtras().get("latestSource");
                    }
                    if (newPage != null) {
                        if (selectedPageView == null) {
                            return;
                        }
                        selectedPageView.setWDPage(newPage);
                        if (selectedPageView != null) {
                            selectedPageView.refreshPage();
                            if (bundle.containsKey("jumptoeditpage")) {
                                showEditPage(selectedPageView, false);
                            }
                        }
                        selectedPageView = null;
                        updateLayout();
                    }
                }
            } else if (requestCode == 1001) {
                // Arrange pages (1001): a full refresh with reloaded views, only when the order
                // changed.
                if (intent != null && intent.getBooleanExtra("isOrderChanged", false)) {
                    doUIRefresh(true);
                }
            } else if (requestCode == 1006 && resultCode == -1) {
                if (intent != null) {
                    // Request 1006 with OK: unless the result undoes a page merge, the returned
                    // page goes into the selected view, or into view 0 for the foil cover cases,
                    // and its template is applied. Undoing a merge only refreshes.
                    if (bundle != null && !bundle.getBoolean("undo_from_merge_page", false)) {
                        int pageIndex = intent.getIntExtra("page_index", 0);
                        WDPage newPage = PhotoBookManager.getInstance().getCurrentBook().getPageAt(pageIndex);
                        if (newPage != null) {
                            if (bundle.containsKey("isJumpFromFoilAlert") && intent.getBooleanExtra("isJumpFromFoilAlert", false)) {
                                selectedPageView = (WDPageView) getPageView(0);
                            }
                            if (bundle.containsKey("isOnlyShowFoilCover") && intent.getBooleanExtra("isOnlyShowFoilCover", false)) {
                                selectedPageView = (WDPageView) getPageView(0);
                            }
                            if (selectedPageView == null) {
                                return;
                            }
                            selectedPageView.setWDPage(newPage);
                        }

                        LayoutTemplate lt = LayoutTemplateManager.getInstance().getTemplate(newPage.getTemplate().getTemplateId());
                        // A rear cover view that receives an inner page gets the book's plain page
                        // template instead, and an analytics event records the template id and
                        // version, the book id and the install id.
                        if (selectedPageView.getPageType() == WDPage.PageType.CoverRear && newPage.getPageType() == WDPage.PageType.Page) {
                            try {
                                lt = LayoutTemplateManager.getInstance().getPageTemplate(PhotoBookManager.getInstance().getCurrentBook().isSquare());
                                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
                                        "Rear Cover Losing", "newPage type is not CoverRear!",
                                        "template=" + newPage.getTemplate().getTemplateId() + "." + newPage.getTemplate().getVersion()
                                                + ", book=" + PhotoBookManager.getInstance().getCurrentBook().getBookId() + ", " + ServerConfig.getInstallID(),
                                        Long.valueOf(1L));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        onLayoutChanged(lt);
                        if (bundle.containsKey("jumptoeditpage")) {
                            if (selectedPageView != null) {
                                showEditPage(selectedPageView, bundle.getBoolean("auto_show_edit_caption"));
                            }
                        }
                        if (bundle.containsKey("isOnlyShowFoilCover") && intent.getBooleanExtra("isOnlyShowFoilCover", false)) {
                            doUIRefresh(true);
                        }
                    } else if (bundle != null && bundle.getBoolean("undo_from_merge_page", false)) {
                        doUIRefresh(true);
                    }
                }
            } else if (requestCode == 1008) {
                // Add/remove page screen (1008): the shown flag is cleared on any result. On OK
                // the spread count is recomputed and an index past the new rear cover moves onto
                // it; views reload, the page change is recorded for undo, and the front cover gets
                // a relayout for its spine.
                WDDesignPhotoBookActivity.isAddRemovePageShown = false;
                if (resultCode == -1) {
                    setCountOfBook(PageViewFactory.instance().getPhotoBookWidth() / 2);
                    if (curIndex > pageCount) {
                        setIndexOfBook(pageCount);
                        lastIndex = pageCount;
                    }
                    doUIRefresh(true);
                    UndoRedoManager.INSTANCE.recordPageChange(getCurrentPageIndex());
                    if (isFrontCoverAt(curIndex)) {
                        updateLayout();
                    }
                }
            } else if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
                // Metadata (1010 with OK): refreshes only when applyMetadataFromIntent reports a
                // change.
                if (applyMetadataFromIntent(intent, requestCode)) {
                    if (selectedPageView != null) {
                        selectedPageView.refreshPage();
                    }
                    doUIRefresh(true);
                }
            } else if (requestCode == 1012 && resultCode == Activity.RESULT_OK) {
                // Request 1012 with OK: full refresh.
                doUIRefresh(true);
            }
        }
    }

    /**
     * Height of the menu being left, later used as previousMenuHeight.
     */
    public void setBottomMenuHeight(int height) {
        bottomMenuHeight = height;
    }

    /**
     * Height of the menu now shown; 0 falls back to the common menu's full height.
     */
    public void setTopMenuHeight(int height) {
        topMenuHeight = height;
        if (height == 0 && commonMenuView != null) {
            topMenuHeight = commonMenuView.getMenuTotalHeightInPixels();
        }
    }

    /**
     * Switches the layout to a new menu. It records the new and old menu heights, tracks the
     * previous and current menus and redoes the layout. A null menu is ignored, and an unknown
     * current menu starts as the common menu. If reading a height or laying out fails, only the
     * new height and menu are kept. Going back to the common menu turns off caption editing on the
     * selected page.
     */
    public void updateLayoutByMenuSwitch(WDMenuViewBase newMenu) {
        if (newMenu == null) {
            Logger.e(LOG_TAG, "updateLayoutByMenuSwitch--->newMenu==null!");
            return;
        }
        if (currentMenuView == null) {
            Logger.e(LOG_TAG, "updateLayoutByMenuSwitch--->currentMenuView==null!");
            currentMenuView = commonMenuView;
        }
        int height = 0;
        try {
            height = newMenu.getMenuTotalHeightInPixels();
            int oldHeight = currentMenuView.getMenuTotalHeightInPixels();
            setTopMenuHeight(height);
            setBottomMenuHeight(oldHeight);
            previousMenuView = currentMenuView;
            currentMenuView = newMenu;
            updateLayout();
        } catch (Exception e) {
            e.printStackTrace();
            setTopMenuHeight(height);
            currentMenuView = newMenu;
        }

        if (newMenu == commonMenuView) {
            if (selectedPageView != null) {
                selectedPageView.setCaptionEditable(false);
            }
        }
    }

    // Menu methods implements
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onClickBackground() {
        // After the superclass handling, opens the background menu through the activity.
        super.onClickBackground();
        if (photoBookActivity != null) {
            photoBookActivity.toggleBackgroundMenu(true);
        }
    }

    /**
     * Starts the arrange screen in mode 3 from the activity with request 1001.
     */
    @Override
    public void onClickArrangePages() {
        super.onClickArrangePages();
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), WDArrangePageActivity.class);
            intent.putExtra("mode", 3);
            getActivity().startActivityForResult(intent, 1001);
        }
    }

    /**
     * Expands the activity's menu bar.
     */
    @Override
    public void onClickMoreMenu() {
        super.onClickMoreMenu();
        if (photoBookActivity != null) {
            photoBookActivity.setMenuExpanded(true);
            photoBookActivity.switchMenu(true, (MenuBarCallbacks.MenuBarCallback) null);
        }
    }

    /**
     * Stops with a warning when the book already has its maximum page count, which depends on
     * whether the book is square. Otherwise the dialog offers up to the remaining count and adds
     * at the end by default; the chosen pages are added and the change is recorded for undo.
     */
    @Override
    public void onClickAddPages() {
        super.onClickAddPages();
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        int pageMaxNum = DeveloperPreference.pageMaxNum(book != null && book.isSquare());
        if (book != null && book.getInnerPageCount() >= pageMaxNum) {
            PhotoBook.showMaximumWarningDialog(getActivity(), book.isSquare());
            return;
        }
        AddPagesDialog dialog = AddPagesDialog.newInstance(AppStrings.getString(R.string.TXT_MENU_ADDPAGES),
                PageAdder.PageInsertPosition.END, pageMaxNum - PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount(), 1,
                PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount(), 1);
        dialog.setPageAddListener(new AddPagesDialog.PageAddListener() {
            @Override
            public void onPagesChosen(PageAdder.PageInsertPosition insertPosition, int startPageNumber, int pagesCount,
                    ArrayList<String> thumbs, ArrayList<String> variations) {
                WDPhotoBookFragment.this.addPages(insertPosition, startPageNumber, pagesCount, thumbs, variations);
                UndoRedoManager.INSTANCE.recordPageChange(getCurrentPageIndex());
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "AddPagesDialog");
    }

    /**
     * Opens the add/remove page screen in mode 2 at the current spread's right page view with
     * request 1008; spread 3 gives start index 6.
     */
    @Override
    public void onClickDeletePage() {
        super.onClickDeletePage();
        if (getActivity() == null) {
            Logger.e(LOG_TAG, "onClickDeletePage: getActivity() == null");
            return;
        }
        Intent intent = new Intent(getActivity(), WDAddRemovePageActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("startindex", curIndex * 2);
        startActivityForResult(intent, 1008);
    }

    /**
     * Sends the book's four social flags to the metadata screen with request 1010; with no
     * activity or no book it only logs.
     */
    @Override
    public void onClickMetadata() {
        if (getActivity() != null && PhotoBookManager.getInstance().getCurrentBook() != null) {
            super.onClickMetadata();
            Intent intent = new Intent(getActivity(), SelectMetadataActivity.class);
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            intent.putExtra("metadata_likes", book.isSocialLike());
            intent.putExtra("metadata_caption", book.isSocialComments());
            intent.putExtra("metadata_location", book.isSocialLocation());
            intent.putExtra("metadata_date", book.isSocialDate());
            getActivity().startActivityForResult(intent, 1010);
            return;
        }
        Logger.e(LOG_TAG, "onClickMetadata--->getActivity()==null || CurrentPhotoBook==null!");
    }

    /**
     * Done mode adds the Done item. Otherwise help is added unless the book list status is 2, and
     * a checkout item, labelled for submission on social books, is added unless the activity hides
     * checkout. The string resource id is also the item id.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        if (menuMode == 1) {
            AppContext.CommonMenuCreation(menu, R.string.TXT_DONE, R.drawable.ic_action_tick);
            super.onCreateOptionsMenu(menu, menuInflater);
        } else {
            if (((WDDesignPhotoBookActivity) getActivity()).getBookListState().getStatus() != 2) {
                super.addHelpMenuItem(menu);
            }
            if (photoBookActivity != null && photoBookActivity.isCheckoutHidden()) {
                return;
            }
            int checkoutMenuStrId = R.string.TXT_CHECKOUT;
            if (PhotoBookManager.getInstance().getCurrentBook() != null && PhotoBookManager.getInstance().getCurrentBook().isSocialPhotoBook()) {
                checkoutMenuStrId = R.string.SS_SELF_SERVICE_SUBMIT;
            }
            menu.add(0, checkoutMenuStrId, 0, AppStrings.getString(checkoutMenuStrId)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            super.onCreateOptionsMenu(menu, menuInflater);
        }
    }

    /**
     * Home goes back through the activity, or in Done mode returns to the common menu. Outside
     * Done mode, checkout and submit both call checkout. Item 10001 outside Done mode shows the
     * help sheet; any other item closes the book activity and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // In preview mode, a back press that the activity consumes ends here with false;
            // otherwise goBack runs.
            if (((WDDesignPhotoBookActivity) getActivity()).isPreviewMode()) {
                if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                    if (((WDDesignPhotoBookActivity) getActivity()).handleBackPressed()) {
                        return false;
                    }
                    ((WDDesignPhotoBookActivity) getActivity()).goBack();
                } else {
                    ((WDDesignPhotoBookActivity) getActivity()).goBack();
                }
            } else if (menuMode == 1) {
                menuMode = 0;
                WDMenuViewBase menuView = this.commonMenuView;
                if (menuView != null && !menuView.isMenuVisible()) {
                    menuView.show(activity, true);
                }
            } else {
                if (((WDDesignPhotoBookActivity) getActivity()).handleBackPressed()) {
                    return false;
                }
                ((WDDesignPhotoBookActivity) getActivity()).goBack();
            }
        } else if (item.getItemId() == R.string.TXT_CHECKOUT) {
            if (menuMode != 1) {
                photoBookActivity.checkout();
            }
        } else if (item.getItemId() == R.string.SS_SELF_SERVICE_SUBMIT) {
            if (menuMode != 1) {
                photoBookActivity.checkout();
            }
        } else {
            if (item.getItemId() != 10001) {
                closeBookActivity(null);
                return false;
            }
            if (menuMode != 1) {
                if (((WDDesignPhotoBookActivity) getActivity()).handleBackPressed()) {
                    AppPreferences.instance().putString("livechat_track_param", WDEditPageFragment.class.getSimpleName());
                }
                super.showHelpSheet("WDPhotoBookFragment");
            }
        }
        return true;
    }

    /**
     * Closes through the activity when one is attached.
     */
    private void closeBookActivity(View view) {
        if (photoBookActivity != null) {
            photoBookActivity.handleClose();
        }
    }

    /**
     * Applies a template to the selected page view and tells the book that the page changed; with
     * no selection nothing happens.
     */
    @Override
    public void onLayoutChanged(LayoutTemplate template) {
        WDPageView pageView = this.selectedPageView;
        if (pageView != null) {
            pageView.applyPageChange(template);
            if (this.selectedPageView.getWDPage() != null) {
                this.selectedPageView.getWDPage().notifyBookChanged();
            }
        }
    }

    /**
     * Marks the background as changed and backs up the book. It then stores the item as the
     * selected background in both the activity and the book, redraws the book's views and
     * refreshes the spread; on the front cover it also redraws the spine.
     */
    @Override
    public void onColorSelected(MenuItem2 newMenuItem) {
        if (photoBookActivity != null) {
            photoBookActivity.setBackgroundChanged(true);
        }
        PhotoBookManager.getInstance().backupCurrentBook();
        this.menuListener = newMenuItem;
        if (getActivity() instanceof WDDesignPhotoBookActivity) {
            ((WDDesignPhotoBookActivity) getActivity()).setSelectedBackground(this.menuListener);
        }
        PhotoBookManager.getInstance().getCurrentBook().setBackgroundColor(newMenuItem);
        PhotoBookManager.getInstance().getCurrentBook().refreshViews(new PhotoBook.PhotoBookMarker() {
        });
        doUIRefresh(false);
        if (isFrontCoverAt(curIndex)) {
            WDPageView spineView = this.spinePageView;
            if (spineView != null) {
                spineView.refreshPage();
            }
        }
    }

    /**
     * Takes the latest album and its source from the selector; an album without an id is dropped,
     * but its source is kept.
     */
    private void loadLatestAlbum() {
        album = BaseAlbumSelector.getLatestAlbum();
        if (album != null) {
            photoSource = album.from;
            if (album.id == null) {
                album = null;
            }
        }
    }

    /**
     * Prepares ChangeLayoutManager for the page, then opens the change-layout screen in
     * half-screen mode with its photo slot, page index and latest album, through the activity with
     * request 1003.
     */
    public void showChangeLayout(WDPageView selectedPageView) {
        loadLatestAlbum();
        this.selectedPageView = selectedPageView;
        ChangeLayoutManager.instance().applyLayout(selectedPageView.getWDPage(), selectedPageView.getPageIndex());
        Intent intent = new Intent(getActivity(), WDChangeLayoutActivity.class);
        intent.putExtra("slot", selectedPageView.getM_gesture_imageView().getPhotoSlot());
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("singlemode", false);
        intent.putExtra("page_index", selectedPageView.getPageIndex());
        intent.putExtra("latestAlbum", album);
        intent.putExtra("latestSource", photoSource);
        getActivity().startActivityForResult(intent, 1003);
        getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    /**
     * Gates PageTouchHandler; false makes every page touch return as unhandled.
     */
    public void setPageTouchEnabled(boolean enable) {
        pageTouchEnabled = enable;
    }

    /**
     * Both values become zero, and nothing else in the class assigns them, so the layout's
     * action-bar branches subtract nothing.
     */
    private void resetActionBarHeight() {
        actionBarHeight = 0;
        actionBarOffset = 0;
        Logger.d(LOG_TAG, "getActionBarHeight--->Actionbar h = " + actionBarHeight);
    }

    //  Realview and curlview dynamic switching
    //////////////////////////////////////////////////////////////////////////
    private void hideCurlView(boolean hide) {
        // Only toggles blankLayer: hiding makes the blank layer visible and showing removes it;
        // the curl view's own visibility does not change here.
        Logger.d("bugtest", "hide CurlView--->" + hide);
        if (hide) {
            blankLayer.setVisibility(View.VISIBLE);
        } else {
            blankLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding also hides the cover art, the spine and the page backgrounds. Showing restores only
     * the layer; the others return through updateLayout, updatePageLabels and the curl listener.
     */
    private void hideRealView(boolean hide) {
        Logger.d("bugtest", "hide RealView--->" + hide);
        if (hide) {
            realViewLayer.setVisibility(View.GONE);
            coverBgImage.setVisibility(View.GONE);
            spineLayout.setVisibility(View.GONE);
            bgPageLeft.setVisibility(View.GONE);
            bgPageRight.setVisibility(View.GONE);
        } else {
            realViewLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the labels under both pages and on the curl view for a spread, looking the label views
     * up again if they are missing. Inner spread i reads Page 2i−2 and Page 2i−1, so spread 3
     * shows Page 4 and Page 5; spread 1 shows the inside cover and Page 1.
     */
    private void updatePageLabels(int curLocationId) {
        if (rootView != null && txtPageLeft == null) {
            txtPageLeft = (TextView) rootView.findViewById(R.id.txt_page_left);
        }
        if (txtPageLeft == null) {
            return;
        }
        if (rootView != null && txtPageRight == null) {
            txtPageRight = (TextView) rootView.findViewById(R.id.txt_page_right);
        }
        if (txtPageRight == null) {
            return;
        }

        if (curLocationId == 0) {
            setPageBgVisible(false);
            txtPageLeft.setText("");
            txtPageLeft.setVisibility(View.INVISIBLE);
            txtPageRight.setText(AppStrings.getString(R.string.TXT_PAGE_FRONT));
            txtPageRight.setVisibility(View.VISIBLE);
            curlView.setPageLabels("", AppStrings.getString(R.string.TXT_PAGE_FRONT));
        } else if (curLocationId == 1) {
            setPageBgVisible(true);
            txtPageLeft.setText(AppStrings.getString(R.string.TXT_PAGE_INSIDE));
            txtPageLeft.setVisibility(View.VISIBLE);
            txtPageRight.setText(String.format(Locale.getDefault(), "%s %d", AppStrings.getString(R.string.TXT_PAGE), (curLocationId * 2) - 1));
            txtPageRight.setVisibility(View.VISIBLE);
            curlView.setPageLabels(AppStrings.getString(R.string.TXT_PAGE_INSIDE), AppStrings.getString(R.string.TXT_PAGE) + " " + ((curLocationId * 2) - 1));
        } else {
            // Last inner spread: with an odd inner page count the left label is empty, otherwise
            // it reads Page 2i−2; the right label is the inside cover.
            if (curLocationId == pageCount - 1) {
                if (PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() % 2 == 1) {
                    setPageBgVisible(true);
                    txtPageLeft.setText("");
                    txtPageLeft.setVisibility(View.VISIBLE);
                    txtPageRight.setText(AppStrings.getString(R.string.TXT_PAGE_INSIDE));
                    txtPageRight.setVisibility(View.VISIBLE);
                    curlView.setPageLabels("", AppStrings.getString(R.string.TXT_PAGE_INSIDE));
                } else {
                    setPageBgVisible(true);
                    txtPageLeft.setText(String.format(Locale.getDefault(), "%s %d", AppStrings.getString(R.string.TXT_PAGE), (curLocationId * 2) - 2));
                    txtPageLeft.setVisibility(View.VISIBLE);
                    txtPageRight.setText(AppStrings.getString(R.string.TXT_PAGE_INSIDE));
                    txtPageRight.setVisibility(View.VISIBLE);
                    curlView.setPageLabels(AppStrings.getString(R.string.TXT_PAGE) + " " + ((curLocationId * 2) - 2), AppStrings.getString(R.string.TXT_PAGE_INSIDE));
                }
            } else if (curLocationId == pageCount) {
                // Rear cover: the back label on the left and an empty label on the right.
                setPageBgVisible(false);
                txtPageLeft.setText(AppStrings.getString(R.string.TXT_PAGE_BACK));
                txtPageLeft.setVisibility(View.VISIBLE);
                txtPageRight.setText("");
                txtPageRight.setVisibility(View.VISIBLE);
                curlView.setPageLabels(AppStrings.getString(R.string.TXT_PAGE_BACK), "");
            } else {
                // Errors here are printed and reported instead of thrown.
                try {
                    setPageBgVisible(true);

                    txtPageLeft.setText(String.format(Locale.getDefault(), "%s %d", AppStrings.getString(R.string.TXT_PAGE),
                            (curLocationId * 2) - 2));
                    txtPageLeft.setVisibility(View.VISIBLE);

                    txtPageRight.setText(String.format(Locale.getDefault(), "%s %d", AppStrings.getString(R.string.TXT_PAGE),
                            (curLocationId * 2) - 1));
                    txtPageRight.setVisibility(View.VISIBLE);
                    curlView.setPageLabels(AppStrings.getString(R.string.TXT_PAGE) + " " + ((curLocationId * 2) - 2),
                            AppStrings.getString(R.string.TXT_PAGE) + " " + ((curLocationId * 2) - 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    PhotobookLogger.sendExceptionToGA(e);
                }
            }
        }
    }

    /**
     * Both page backgrounds show only when asked and not during the initial label pass; otherwise
     * they are INVISIBLE and keep their space.
     */
    private void setPageBgVisible(boolean visible) {
        if (visible && !isInitialLayout) {
            if (bgPageLeft != null) {
                bgPageLeft.setVisibility(View.VISIBLE);
            }
            if (bgPageRight != null) {
                bgPageRight.setVisibility(View.VISIBLE);
            }
        } else {
            if (bgPageLeft != null) {
                bgPageLeft.setVisibility(View.INVISIBLE);
            }
            if (bgPageRight != null) {
                bgPageRight.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Dialog callback
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPagesChanged(ArrayList<WDPage> pageList) {
        // Refreshes everything, then moves to the first changed page; a null or empty list does
        // nothing.
        if (pageList != null && pageList.size() > 0) {
            refreshUI();
            notifyFlipToPageByIndex(PhotoBookManager.getInstance().getCurrentBook().getPageIndex(pageList.get(0)));
        }
    }

    /**
     * Redraws the left page, or the right one when there is no left page.
     */
    public void refreshVisiblePage() {
        if (leftPageView != null) {
            leftPageView.refreshPage();
        } else if (rightPageView != null) {
            rightPageView.refreshPage();
        }
    }

    /**
     * Right page view index of the spread; spread 3 gives 6.
     */
    public int getCurrentPageIndex() {
        return curIndex * 2;
    }

    public void setFirstLayout(boolean isFirstLayout) {
        this.isFirstLayout = isFirstLayout;
    }

    private boolean hasLeftPageFlag() {
        return hasLeftPage;
    }

    /**
     * Shows or hides the grid on the selected page view for the back cover logo action; without a
     * selection it only logs.
     */
    @Override
    protected void applyBackCoverLogo(boolean show) {
        if (selectedPageView == null) {
            Logger.e(LOG_TAG, "doShowBackCoverLogo--->menu_PageView==null!");
            return;
        }
        if (show) {
            Logger.d(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
            selectedPageView.setGridVisible(true);
        } else {
            Logger.d(LOG_TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
            selectedPageView.setGridVisible(false);
        }
    }

    /**
     * Keeps the fragment's spread index and the curl view's in step; without a curl view only the
     * field changes.
     */
    public void setIndexOfBook(int index) {
        this.curIndex = index;
        CurlView view = curlView;
        if (view == null) {
            Logger.e(LOG_TAG, "setIndexOfBook--->mCurlView==null!");
            return;
        }
        view.setIndexOfBook(index);
    }

    /**
     * Keeps the spread count in step with the curl view the same way.
     */
    public void setCountOfBook(int count) {
        this.pageCount = count;
        CurlView view = curlView;
        if (view == null) {
            Logger.e(LOG_TAG, "setCountOfBook--->mCurlView==null!");
            return;
        }
        view.setCountOfBook(count);
    }

    /**
     * Height-to-width ratio of a page from DimensionHelper, used here to scale backgrounds.
     */
    private float getDimensionScale() {
        return DimensionHelper.getInstance().getCurrentPageRatio();
    }

    /**
     * False when no book is open.
     */
    private boolean isSquareBook() {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        return photoBook != null && photoBook.isSquare();
    }

    /**
     * Only spread 0 counts as the front cover.
     */
    private boolean isFrontCoverAt(int index) {
        return index == 0;
    }

    /**
     * Menu view and enabled flag, reset to null and true on creation and by reset.
     */
    class MenuViewState {
        public WDMenuViewBase menuView = null;
        public boolean enabled = true;

        public MenuViewState() {
            reset();
        }

        public void reset() {
            menuView = null;
            enabled = true;
        }
    }

    /**
     * Inputs for one updateLayout pass. The layout reads menuHeight, the height of the current
     * menu, and fixedBottomOffset, which puts the pages 90 px above that menu.
     */
    public static class LayoutState {
        public float scrollOffset = 0.0F;
        public int contentHeight = 0;
        public boolean menuChanged = false;
        public boolean fixedBottomOffset = false;
        public int menuHeight = 0;
        public int previousMenuHeight = 0;

        public void reset() {
            scrollOffset = 0.0F;
            contentHeight = 0;
            menuChanged = false;
            fixedBottomOffset = false;
            menuHeight = 0;
            previousMenuHeight = 0;
        }
    }

    /**
     * Handler that holds the fragment through a weak reference, so a queued message does not keep
     * it alive; while the fragment exists, message 1001 goes to handleFlipMessage.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<WDPhotoBookFragment> fragmentRef;

        public FragmentHandler(WDPhotoBookFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WDPhotoBookFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (msg.what == 1001) {
                    fragment.handleFlipMessage(msg);
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Root size changes relayout only while the curl view is not visible and the fragment is not
     * paused, and a size whose shape disagrees with the reported orientation is ignored. In
     * portrait the alignment follows the side view that is selected, and an index past the rear
     * cover resets to 0.
     */
    private class RootSizeChangedObserver implements DeskRootView.SizeChangedObserver {
        @Override
        public void onSizeChanged2(int width, int height, int oldWidth, int oldHeight) {
            if (paused) {
                return;
            }
            if (curlView.getVisibility() != View.VISIBLE) {
                optionsEnabled = isLandscape();
                if (optionsEnabled && width < height || !optionsEnabled && width > height) {
                    Logger.e(LOG_TAG, "RootSizeChangedObserver--->Filter onSizeChanged, cause it is not real landscape");
                    return;
                }
                resetActionBarHeight();
                if (optionsEnabled) {
                    optionsEnabled = true;
                    pageAlignment = 0;
                } else {
                    optionsEnabled = false;
                    if (selectedPageView == leftPageView) {
                        pageAlignment = 1;
                    } else if (selectedPageView == rightPageView) {
                        pageAlignment = 2;
                    }
                }
                if (curIndex > pageCount) {
                    Logger.e(LOG_TAG, "RootSizeChangedObserver--->m_PB_curIndex > m_PB_count! m_PB_curIndex = "
                            + curIndex + ", m_PB_count = " + pageCount);
                    setIndexOfBook(0);
                }
                updateLayout();
                refreshUI();
            }
        }
    }

    /**
     * Attached to curl slot views. When one attaches, WDPageView.getProperRasterColorForCoverPage
     * is called for a cover page that has no raster colour, and then the view's bitmap is copied
     * into its curl slot.
     */
    public class CurlPageLoadingListener implements WDPageView.PageViewListener {

        @Override
        public void onPageAttached(WDPageView pageView) {
            if (pageView.getWDPage() != null && (pageView.getWDPage().isCoverFront() || pageView.getWDPage().isCoverRear())
                    && !pageView.getWDPage().hasRasterColor()) {
                WDPageView.getProperRasterColorForCoverPage(pageView, pageView.getWDPage());
            }

            for (int i = 0; i < curlViews.length; i++) {
                if (pageView == curlViews[i]) {
                    curlBitmaps[i] = pageView.getCachedBmpOfView();
                    break;
                }
            }
        }

        @Override
        public void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot slot) {
        }

        @Override
        public void onSlotSelected(WDPageView pageView, PhotoSlot slot) {
        }

        @Override
        public void onSlotDeselected(WDPageView pageView, PhotoSlot slot) {
        }
    }

    /**
     * Receives curl view events and keeps the spread index and the real views in step.
     */
    private class CurlPageListener implements CurlPageCallback {
        @Override
        public void onCurlPageChanged(final int pageIndex) {
            // On the UI thread, clamps the index the curl view reports into 0..pageCount. If the
            // spread did not change, the real views return with the matching cover art and curl
            // touch is enabled again. Otherwise the real views are rebuilt, and in landscape or
            // with viewMode 1 a turn onto or off a cover slides the layer half a page before
            // finishing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("bugtest", "onCurlPageChanged--->m_PB_curIndex  = " + curIndex + ", m_PB_lastIndex = " + lastIndex);
                    Logger.d("pagination", "onCurlPageChanged--->m_PB_curIndex  = " + curIndex + ", m_PB_lastIndex = " + lastIndex);
                    if (pageIndex < 0) {
                        setIndexOfBook(0);
                    } else if (pageIndex > pageCount) {
                        setIndexOfBook(pageCount);
                    }
                    if (curIndex == lastIndex) {
                        Logger.e(LOG_TAG, "onCurlPageChanged--->m_PB_curIndex==m_PB_lastIndex");
                        updatePageLabels(curIndex);
                        hideCurlView(true);
                        hideRealView(false);
                        if (curIndex != 0
                                && (curIndex != pageCount - 1 || PageViewFactory.instance().getPhotoBookWidth() % 2 != 1)
                                && (curIndex != pageCount || PageViewFactory.instance().getPhotoBookWidth() % 2 != 0)) {
                            coverBgImage.setVisibility(View.INVISIBLE);
                            spineLayout.setVisibility(View.GONE);
                        } else {
                            coverBgImage.setVisibility(View.VISIBLE);
                            if (isFrontCoverAt(curIndex)) {
                                spineLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        curlView.setEnableTouch(true);
                        return;
                    }

                    initRealView(rootView);

                    if (!skipFlip && (optionsEnabled || !optionsEnabled && viewMode == 1)) {
                        if (curIndex == 0 && lastIndex != curIndex
                                || curIndex == pageCount && lastIndex != curIndex
                                || lastIndex == pageCount || lastIndex == 0) {

                            // hasLeftPage is forced to the value that lets the posted slide run:
                            // cleared for an inner spread and set for a cover. Opening from the
                            // front cover to spread 1 clears it, so the task slides right by 0.25
                            // and sets it again; closing onto the front cover sets it, so the task
                            // slides left and clears it.
                            if (curIndex != 0 && curIndex != pageCount) {
                                if (hasLeftPage) {
                                    hasLeftPage = false;
                                }
                            } else if (!hasLeftPage) {
                                hasLeftPage = true;
                            }

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (curIndex == 0 && lastIndex != curIndex) {
                                        if (hasLeftPageFlag()) {
                                            scrollPageBy(-0.25F);
                                            hasLeftPage = false;
                                        }
                                    } else if (curIndex == pageCount && lastIndex != curIndex) {
                                        if (hasLeftPageFlag()) {
                                            scrollPageBy(0.25F);
                                            hasLeftPage = false;
                                        }
                                    } else if (lastIndex == pageCount) {
                                        if (!hasLeftPageFlag()) {
                                            scrollPageBy(-0.25F);
                                            hasLeftPage = true;
                                        }
                                    } else if (lastIndex == 0 && !hasLeftPageFlag()) {
                                        scrollPageBy(0.25F);
                                        hasLeftPage = true;
                                    }
                                    onCurlPageChangeFinished();
                                }
                            });
                        } else {
                            onCurlPageChangeFinished();
                        }
                    } else {
                        onCurlPageChangeFinished();
                    }
                }
            });
        }

        /**
         * Turning page 1 on spread 1 or on the front cover, or page 2 on spread pageCount−1, turns
         * off neighbour drawing. Any curl swaps the real views out for the curl view.
         */
        @Override
        public void onCurlPageStartCurl(int page, int direction) {
            Logger.d(LOG_TAG, "onCurlPageStartCurl--->page = " + page + ", m_PB_curIndex = " + curIndex);
            if (page == 1 && curIndex == 1
                    || page == 2 && curIndex == pageCount - 1
                    || page == 1 && curIndex == 0) {
                Logger.e(LOG_TAG, "onCurlPageStartCurl--->disable DrawFrontRearNeighbourFlag");
                curlView.setDrawNeighbourPageFlag(false);
            }
            hideCurlView(false);
            hideRealView(true);
        }

        /**
         * Curl touch stays off until onCurlPageChangeFinished or the unchanged-spread path turns
         * it back on.
         */
        @Override
        public void onCurlPageStartCurlAnimation(int index) {
            Logger.d("bugtest", "onCurlPageStartCurlAnimation--->index = " + index);
            curlView.setEnableTouch(false);
        }

        /**
         * Moves one spread forward or back without leaving 0..pageCount.
         */
        @Override
        public void onNextPage() {
            if (curIndex < pageCount) {
                setIndexOfBook(curIndex + 1);
            }
        }

        @Override
        public void onPreviousPage() {
            if (curIndex > 0) {
                setIndexOfBook(curIndex - 1);
            }
        }
    }

    /**
     * Curl view size changes are ignored while paused or when the shape disagrees with the
     * orientation. In portrait the alignment shows the right page on the front cover, the left
     * page on the last inner spread, and otherwise the side given by isLeftPage. After relayout
     * and refresh, landscape posts a second pass.
     */
    private class CurlSizeChangedObserver implements CurlView.CurlSizeListener {
        @Override
        public void onSizeChanged(int currentWidth, int currentHeight) {
            if (paused) {
                return;
            }

            optionsEnabled = isLandscape();
            if ((optionsEnabled && currentWidth < currentHeight) || (!optionsEnabled && currentWidth > currentHeight)) {
                Logger.e(LOG_TAG, "CurlSizeChangedObserver--->Filtered, cause it is not real landscape");
                return;
            }

            resetActionBarHeight();

            if (optionsEnabled) {
                optionsEnabled = true;
                pageAlignment = 0;
            } else {
                optionsEnabled = false;
                if (curIndex == 0) {
                    pageAlignment = 2;
                } else if (curIndex == pageCount - 1) {
                    pageAlignment = 1;
                } else if (isLeftPage) {
                    pageAlignment = 1;
                } else {
                    pageAlignment = 2;
                }
            }

            if (curIndex > pageCount) {
                Logger.e(LOG_TAG, "SizeChangedObserver--->m_PB_curIndex > m_PB_count! m_PB_curIndex = " + curIndex + ", m_PB_count = " + pageCount);
                setIndexOfBook(0);
            }

            updateLayout();
            refreshUI();
            if (currentWidth > currentHeight) {
                curlView.setViewMode(2);
            } else {
                curlView.setViewMode(2);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isLandscape()) {
                        updateLayout();
                        refreshUI();
                    }
                }
            });
        }
    }

    /**
     * Serves curl sheets from curlBitmaps. Side 1 is the front of a sheet and side 2 its back,
     * which gets a flipped bitmap, and a missing bitmap becomes white smoke. The covers use two
     * sheets and other spreads four.
     */
    private class CurlPageProvider implements CurlView.CurlPageProviderInterface {

        private int page_count = 0;

        public void setPageCount(int page_count) {
            this.page_count = page_count;
        }

        @Override
        public int getPageCount() {
            return page_count;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, count = " + page_count + ", index = " + index + ", [" + width + ", " + height + "]");
            // Two sheets on the front cover: sheet 0 is the cover (slot 0) with view 1 on its
            // back, and sheet 1 is view 2 with a blank back. On the rear cover, sheet 0 has a
            // blank front and slot 0 on its back, and sheet 1 carries slots 1 and 2. Other spreads
            // draw nothing in this mode.
            if (page_count == 2) {
                if (curIndex == 0) {
                    if (index == 0) {
                        if (curlBitmaps[0] != null) {
                            page.setTexture(curlBitmaps[0], 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(curlBitmaps[0]));
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 0---");
                        }
                        if (curlBitmaps[1] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[1]), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 1, " + String.valueOf(curlBitmaps[1]));
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 1---");
                        }
                    } else if (index == 1) {
                        if (curlBitmaps[2] != null) {
                            page.setTexture(curlBitmaps[2], 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(curlBitmaps[2]));
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 2---");
                        }
                        page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                    }
                } else if (curIndex == pageCount) {
                    if (index == 0) {
                        page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                        if (curlBitmaps[0] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[0]), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(curlBitmaps[0]));
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 0---");
                        }
                    } else if (index == 1) {
                        if (curlBitmaps[1] != null) {
                            page.setTexture(curlBitmaps[1], 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->3-updatePage, 1, " + String.valueOf(curlBitmaps[1]));
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->3-updatePage, 1---");
                        }
                        if (curlBitmaps[2] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[2]), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(curlBitmaps[2]));
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->2-updatePage, 2---");
                        }
                    }
                }
            } else {
                // Four sheets: sheet 0 has slot 0 on its back, sheet 1 is slot 1 over slot 2,
                // sheet 2 is slot 3 over slot 4, and sheet 3 is slot 5 with a blank back. For
                // spread 3 that is views 3 | 4,5 | 6,7 | 8.
                switch (index) {
                    case 0:
                        page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                        if (curlBitmaps[0] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[0]), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 0");
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 0---");
                        }
                        break;

                    case 1:
                        if (curlBitmaps[1] != null) {
                            page.setTexture(curlBitmaps[1], 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 1");
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 1---");
                        }

                        if (curlBitmaps[2] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[2]), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 2");
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 2---");
                        }
                        break;

                    case 2:
                        if (curlBitmaps[3] != null) {
                            page.setTexture(curlBitmaps[3], 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 3");
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 3---");
                        }

                        if (curlBitmaps[4] != null) {
                            page.setTexture(flipBitmap(curlBitmaps[4]), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 4");
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 4---");
                        }
                        break;

                    case 3:
                        if (curlBitmaps[5] != null) {
                            page.setTexture(curlBitmaps[5], 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 5");
                        } else {
                            page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 1);
                            Logger.i(LOG_TAG, "CurlPageProvider--->updatePage, 5---");
                        }
                        page.setColor(ContextCompat.getColor(activity, R.color.clr_white_smoke), 2);
                        break;
                }
            }
        }
    }

    /** True while the front cover spread shows the spine beside the cover. */
    private boolean hasSpine() {
        return spineLayout != null && spineLayout.getChildCount() > 0;
    }

    /**
     * The book has opened on the front cover: a focused page view becomes the selected one, and the
     * selected page reports its index to its listener.
     */
    private void onPageViewFocused(View focusedView) {
        if (focusedView instanceof WDPageView) {
            selectedPageView = (WDPageView) focusedView;
        }
        if (selectedPageView != null) {
            selectedPageView.notifyPageSelected();
        }
    }

    /**
     * Receives page view events for the shown spread and routes them to edit, change-layout and
     * flip actions.
     */
    private class PhotoBookListener implements PageActionListener {

        /**
         * Rebuilds everything for a page view index with reloading on, so view 5 maps to spread 3.
         * Unlike notifyFlipToPageByIndex, it replaces the view cache and works at once.
         */
        @Override
        public void onPageIndexChanged(int index) {
            isReloading = true;
            resetPageViews();
            int curPageIndex = index / 2;
            setIndexOfBook(curPageIndex);
            if (index % 2 == 1) {
                setIndexOfBook(curPageIndex + 1);
            }
            initRealView(rootView);
            initCurlViews(curIndex);
            curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);
            isReloading = false;
        }

        /**
         * Copies the view's bitmap into the curl slots when the view is one of them, then shows or
         * hides the warning on its side; an odd page view index is a left page.
         */
        @Override
        public void onPageSelected(WDPageView pageView) {
            onPageLoadingComplete(pageView);
            if (pageView == null) {
                Logger.e(LOG_TAG, "onPageChanged--->pageView==null!");
                return;
            }
            boolean isLeftPageView = pageView.getPageIndex() % 2 == 1;
            if (pageView.hasLowResolutionPhotoSlot()) {
                if (isLeftPageView) {
                    leftWarning.setVisibility(View.VISIBLE);
                } else {
                    rightWarning.setVisibility(View.VISIBLE);
                }
            } else if (isLeftPageView) {
                leftWarning.setVisibility(View.GONE);
            } else {
                rightWarning.setVisibility(View.GONE);
            }
        }

        /**
         * Collapses the menu, selects the page and tells the activity its index. An inner page
         * opens change layout when the touched slot is empty or the page is editable but inactive,
         * opens the edit page when the page is active, and otherwise opens change layout. Covers
         * open the edit page when active and otherwise become current and are flipped to. The rear
         * cover also records its badge click and edits whenever a spine is shown. Inside cover
         * pages only show an alert.
         */
        @Override
        public void onPageViewTouched(WDPageView page, View v, boolean isDown, boolean isTouchedOnContent) {
            collapseMenu();
            selectedPageView = page;
            ImageTouchView gestureImageView = (ImageTouchView) v;
            String gestureTag = gestureImageView != null ? (String) gestureImageView.getTag() : null;
            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity) getActivity()).setCurrentPageIndex(page.getPageIndex());
            }
            if (page.getPageType() == WDPage.PageType.Page) {
                if (!page.isPhotoAdded(gestureTag) && isTouchedOnContent) {
                    showChangeLayout(page);
                } else if (page.isPageEditable() && !page.isPageActive() && isTouchedOnContent) {
                    showChangeLayout(page);
                } else if (page.getWDPage().isActive()) {
                    showEditPage(page, false);
                } else {
                    showChangeLayout(page);
                }
            } else if (page.getPageType() == WDPage.PageType.CoverFront) {
                if (page.getWDPage().isActive()) {
                    showEditPage(page, false);
                } else {
                    PhotoBookManager.getInstance().getCurrentBook().setCurrentPageIndex(PhotoBookManager.getInstance().getCurrentBook().getPageIndex(page.getWDPage()));
                    WDPhotoBookFragment.this.notifyFlipToPageByIndex(PhotoBookManager.getInstance().getCurrentBook().getCurrentPageIndex());
                }
            } else if (page.getPageType() == WDPage.PageType.CoverRear) {
                if (!AppPreferences.instance().getBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), false)) {
                    AppPreferences.instance().putBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), true);
                }
                selectedItems.clear();
                if (hasSpine()) {
                    showEditPage(page, false);
                } else if (page.getWDPage().isActive()) {
                    showEditPage(page, false);
                } else {
                    PhotoBookManager.getInstance().getCurrentBook().setCurrentPageIndex(PhotoBookManager.getInstance().getCurrentBook().getPageIndex(page.getWDPage()));
                    WDPhotoBookFragment.this.notifyFlipToPageByIndex(PhotoBookManager.getInstance().getCurrentBook().getCurrentPageIndex());
                }
            } else if (page.getPageType() == WDPage.PageType.CoverFrontBack || page.getPageType() == WDPage.PageType.CoverRearBack) {
                new AlertDialog.Builder(WDPhotoBookFragment.this.getActivity()).setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER)
                        .setMessage(R.string.DLG_TXT_ALERTINSIDECOVER)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        }

        @Override
        public boolean onMenuItemClicked(WDPageView page, View v, TextSlot slot) {
            collapseMenu();
            return false;
        }

        /**
         * Opens the edit page, with caption editing as autoShowEditCaption sets it, for any page
         * except an active front or rear cover.
         */
        @Override
        public void onPageViewClicked(WDPageView wdPageView, View v) {
            collapseMenu();
            if (wdPageView.getPageType() != WDPage.PageType.CoverFront && wdPageView.getPageType() != WDPage.PageType.CoverRear
                    || !wdPageView.isPageActive()) {
                showEditPage(wdPageView, autoShowEditCaption);
                return;
            }
            Logger.e(LOG_TAG, "onPageDoubleClicked--->return by multislot cover!");
        }

        /**
         * A drag on the rear cover offers to switch its logo to the state opposite its current
         * one.
         */
        @Override
        public void onPageDragged(WDPageView page, View v) {
            collapseMenu();
            selectedItems.clear();
            if (page.getPageType() == WDPage.PageType.CoverRear) {
                showBackCoverLogoDialog(!page.getWDPage().isShowLogo());
            }
        }

        @Override
        public void setMenuEnabled(boolean enabled) {
        }

        @Override
        public boolean onMenuItemLongClicked(WDPageView currentPage, View v, GraphicSlot graphicSlot) {
            return false;
        }

        @Override
        public void onPageDeleted(WDPageView page) {
        }

        @Override
        public void onPageAdded(WDPageView page) {
        }

        @Override
        public void onPageDoubleTapped(WDPageView page, View v) {
        }
    }

    // Detects taps, double taps and long presses on a page and forwards other touches to the curl view.
    private class PageTouchHandler extends Handler implements View.OnTouchListener {
        /**
         * Page view under the last down or quick up; the delayed messages act on it.
         */
        private WDPageView touchedPage;
        /**
         * Copy of the last down event, owned here and recycled when replaced.
         */
        private MotionEvent downEvent;
        /**
         * Copy of the last qualifying up event, kept for double-tap timing and recycled when
         * replaced.
         */
        private MotionEvent lastUpEvent;
        /**
         * Wall-clock time of the last down, set to 0 once used.
         */
        private long downTime = 0L;
        private float downX = 0.0F;
        private float downY = 0.0F;
        /**
         * True from a down until it becomes a tap or is forwarded to the curl view; while true,
         * small moves stay here.
         */
        private boolean downPressed = false;
        private boolean isDoubleTap = false;
        /**
         * Set once a move goes beyond 10 dp; the up of such a gesture goes on to the curl view.
         */
        private boolean isLongMoving = false;
        /**
         * Time the last tap or long press was delivered; another within 600 ms is dropped.
         */
        private long lastHandledTime = 0L;
        private GestureDetector gestureDetector = new GestureDetector(WDPhotoBookFragment.this.getActivity(), new GestureListener());
        /**
         * Square of the double-tap radius: 100 px.
         */
        private int doubleTapSlopSquare = 10000;

        public PageTouchHandler() {
        }

        /**
         * Message 0 is a single tap, sent DOUBLE_TAP_TIMEOUT after a quick up. Message 1 is sent
         * LONG_PRESS_TIMEOUT after a down and delivers the down with the double-tap flag set. Both
         * need a page and a down event, and both are dropped within 600 ms of the last delivery.
         */
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 0) {
                if (what == 1 && touchedPage != null && downEvent != null) {
                    if (System.currentTimeMillis() - lastHandledTime < 600L) {
                        return;
                    }
                    handleTouchOnPage(downEvent, touchedPage, true);
                    lastHandledTime = System.currentTimeMillis();
                }
            } else if (touchedPage != null && downEvent != null) {
                if (System.currentTimeMillis() - lastHandledTime < 600L) {
                    return;
                }
                handleTouchOnPage(downEvent, touchedPage, false);
                lastHandledTime = System.currentTimeMillis();
            }
        }

        /**
         * The second down counts when it comes between 40 ms and DOUBLE_TAP_TIMEOUT after the
         * first up and lands within 100 px of the first down; offsets of 60 and 70 give 8500 <
         * 10000.
         */
        private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
            long delta = secondDown.getEventTime() - firstUp.getEventTime();
            long timeout = DOUBLE_TAP_TIMEOUT;
            boolean result = false;
            if (delta <= timeout && delta >= 40L) {
                int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
                int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
                if (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Classifies each event, then either keeps it or forwards it to the curl view; it returns
         * false only when page touch is disabled.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!pageTouchEnabled) {
                Logger.e(LOG_TAG, "page onTouch--->mEnablePageTouch is false.");
                return false;
            }
            // With taps disabled, a down removes the blank layer at once.
            if (!tapEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
                hideCurlView(false);
            }
            Logger.e(LOG_TAG, "page onTouch");
            ViewGroup group = (ViewGroup) view;
            // A second finger cancels the tap in progress and is consumed.
            if ((event.getAction() & 0xff) == MotionEvent.ACTION_POINTER_DOWN) {
                downTime = 0L;
                downPressed = false;
                return true;
            }
            if ((event.getAction() & 0xff) == MotionEvent.ACTION_DOWN) {
                // A double tap needs the first tap's message still pending, which means the second
                // down came before the single tap fired; that pending tap is cancelled.
                boolean hasPendingTap = hasMessages(0);
                if (hasPendingTap) {
                    removeMessages(0);
                }
                MotionEvent previousDown = downEvent;
                MotionEvent previousUp;
                if (previousDown != null && (previousUp = lastUpEvent) != null && hasPendingTap
                        && isConsideredDoubleTap(previousDown, previousUp, event)) {
                    isDoubleTap = true;
                } else {
                    isDoubleTap = false;
                }
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                downTime = System.currentTimeMillis();
                downX = event.getX();
                downY = event.getY();
                downPressed = true;
                // The page is the side layout's first child. Any pending tap is cancelled, and a
                // long-press message is scheduled.
                WDPageView childAt = (WDPageView) group.getChildAt(0);
                Message.obtain().what = 1;
                touchedPage = childAt;
                if (hasMessages(0)) {
                    removeMessages(0);
                }
                if (hasMessages(1)) {
                    removeMessages(1);
                }
                sendEmptyMessageDelayed(1, LONG_PRESS_TIMEOUT);
                Logger.d(LOG_TAG, String.format("Action:%s, downPressed:%s", "down", Boolean.valueOf(downPressed)));
            } else if ((event.getAction() & 0xff) == MotionEvent.ACTION_UP && getTouchDistance(downX, downY, event.getX(), event.getY())
                    < DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F)) {
                // Up within 10 dp: a double tap gives haptic feedback with constant 6, cancels the
                // long press and opens the edit page. An up within 150 ms of the down schedules a
                // single tap after DOUBLE_TAP_TIMEOUT, and a slower up does nothing. In every case
                // the up becomes lastUpEvent.
                MotionEvent upEvent = MotionEvent.obtain(event);
                Logger.d(LOG_TAG, "touchtest : ACTION_UP");
                if (!isLongMoving) {
                    Logger.d(LOG_TAG, "touchtest : ACTION_UP--->not isLongMoving");
                    WDPageView childAt = (WDPageView) group.getChildAt(0);
                    if (childAt != null && tapEnabled) {
                        if (isDoubleTap) {
                            childAt.performHapticFeedback(6);
                            removeMessages(1);
                            collapseMenu();
                            showEditPage(childAt, autoShowEditCaption);
                            Logger.d(LOG_TAG, String.format("Action1:%s, downPressed:%s, ", "up", Boolean.valueOf(downPressed)));
                        } else if (System.currentTimeMillis() - downTime <= 150L) {
                            Message.obtain().what = 0;
                            touchedPage = childAt;
                            upEvent = MotionEvent.obtain(event);
                            if (hasMessages(0)) {
                                removeMessages(0);
                            }
                            if (hasMessages(1)) {
                                removeMessages(1);
                            }
                            sendEmptyMessageDelayed(0, DOUBLE_TAP_TIMEOUT);
                            downTime = 0L;
                            downPressed = false;
                            Logger.d(LOG_TAG, String.format("Action2:%s, downPressed:%s", "up", Boolean.valueOf(downPressed)));
                        } else {
                            Logger.d(LOG_TAG, String.format("Action4:%s, downPressed:%s", "up", Boolean.valueOf(downPressed)));
                        }
                    }
                }
                if (lastUpEvent != null) {
                    lastUpEvent.recycle();
                }
                lastUpEvent = upEvent;
                isDoubleTap = false;
                downTime = 0L;
                downPressed = false;
                // Short gestures end here; an up after a long move goes on to the curl view.
                if (!isLongMoving) {
                    return true;
                }
                Logger.d(LOG_TAG, "touchtest : ACTION_UP--->isLongMoving");
                isLongMoving = false;
            } else if ((event.getAction() & 0xff) == MotionEvent.ACTION_MOVE && getTouchDistance(downX, downY, event.getX(), event.getY())
                    > DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F)) {
                // Beyond 10 dp the gesture is a drag, so the pending tap and long press are
                // cancelled.
                isLongMoving = true;
                if (hasMessages(0)) {
                    removeMessages(0);
                }
                if (hasMessages(1)) {
                    removeMessages(1);
                }
            }
            // Small moves while still pressed stay here, so a tap does not start a curl.
            if (downPressed && getTouchDistance(downX, downY, event.getX(), event.getY())
                    < DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F)) {
                Logger.d(LOG_TAG, "touchtest : onTouch--->return");
                return true;
            }
            // Forwards the event to the curl view in its own coordinates: a view at screen x 300
            // over a curl view at x 0 turns x 50 into 350. The first forwarded event is preceded
            // by a synthetic down at the same point, with the blank layer removed first, so the
            // curl starts where the finger left the tap area.
            if (touchMode == 1) {
                MotionEvent curlEvent = MotionEvent.obtain(event);
                int[] viewLocation = new int[2];
                int[] curlLocation = new int[2];
                view.getLocationOnScreen(viewLocation);
                curlView.getLocationOnScreen(curlLocation);
                float x = viewLocation[0] - curlLocation[0] + curlEvent.getX();
                float y = viewLocation[1] - curlLocation[1] + curlEvent.getY();
                curlEvent.setLocation(x, y);
                if (downPressed) {
                    hideCurlView(false);
                    MotionEvent downCurlEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 1L,
                            MotionEvent.ACTION_DOWN, x, y, 0);
                    curlView.dispatchTouchEvent(downCurlEvent);
                    downCurlEvent.recycle();
                    downPressed = false;
                    Logger.d(LOG_TAG, "onTouch--->action down! m_bIsLeftPage = " + isLeftPage);
                }
                Logger.d(LOG_TAG, String.format("touchtest :%s, downPressed:%s", Integer.valueOf(event.getAction() & 0xff),
                        Boolean.valueOf(downPressed)));
                curlView.dispatchTouchEvent(curlEvent);
                if ((event.getAction() & 0xff) == MotionEvent.ACTION_UP) {
                    isLongMoving = false;
                }
            }
            return true;
        }
    }

    /**
     * Gesture callbacks that report nothing as handled.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }
}
