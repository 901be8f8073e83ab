/*
 * Shows a photo book as a two-page spread and animates page turns with a page-curl effect.
 * pageLayer holds live page views for the current spread, and the CurlView draws bitmaps of up to
 * six nearby pages during a turn. Pages come either from a local PhotoBook or from a list of image
 * URLs passed in the arguments; createPageView picks the source, and getPageView and
 * getCurlPageView share one soft-reference cache keyed by page index. updateLayout derives page
 * size and margins from the root size and orientation, then cacheCurlBitmaps renders the curl
 * bitmaps. Size observers, onResume and configuration changes trigger relayout, and
 * CurlPageFlipHandler moves curIndex, rebuilds the spread and slides the layer after each
 * completed turn. onCreate must read the arguments before onCreateView, because the page count and
 * the source come from them.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimations;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEditCallback;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlPageCallback;
import com.zalrolix.wrenda.workflow.pages.designphotobook.animation.CurlView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrendafr.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment showing a page-curl preview of a photo book.
 */
public class WDPhotoBookPreviewFragment extends FBYBaseFragment implements PhotoBook.PageListListener {
    private static final String TAG = "WDPhotoBookPreviewFragment";
    /**
     * Read once from the system ViewConfiguration. It serves both as the longest gap allowed
     * between the first tap's up and the second tap's down, and as the delay of the pending-tap
     * message in PageTouchHandler.
     */
    private static final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Holds one soft reference per page index and is sized to getPageCount(). initPageCount and
     * loadSpread(true) replace it with an empty array. Views may be collected under memory
     * pressure, and the next lookup then builds them again.
     */
    private SoftReference<View>[] pageViewCache;
    private LinearLayout pageLayer; // The page layer to animate
    private LinearLayout leftPageContainer; // The left page container
    private LinearLayout rightPageContainer; // The right page container
    /**
     * The live WDPageViews of the current spread in local mode, assigned in layoutSpreadViews.
     * Their borders are hidden while the scroll animation runs, and releaseListeners detaches
     * their listeners.
     */
    private WDPageView leftPageView;
    private WDPageView rightPageView;
    /**
     * Warning images shown over a page that reports a low-resolution photo slot. layoutSpreadViews
     * hides both, and then posts a check for each page it added.
     */
    private ImageView leftErrorBg;
    private ImageView rightErrorBg;
    private LinearLayout spineLayout;
    private ImageView coverBackground;
    private ImageView leftPageBackground;
    private ImageView rightPageBackground;
    private TextView leftPageLabel;
    private TextView rightPageLabel;
    private LinearLayout blankLayer;
    private View spineView;
    /**
     * Filled from the default display in onCreate. updateCoverLayout reads its density when it
     * sizes the inner page backgrounds.
     */
    protected DisplayMetrics displayMetrics;

    /**
     * Pixel margins of the spread and its offset from the bottom of the root. Each updateLayout
     * recomputes them, and updateCoverLayout reuses bottomOffset to line up the cover images.
     */
    float marginLeft;
    float marginRight;
    float bottomOffset;

    /**
     * Size of one page in pixels. updateLayout zeroes it and then derives it again from the root
     * width.
     */
    float pageWidth;
    float pageHeight;
    /**
     * Set only by the portrait branch of updateLayout, and the landscape pair only by the
     * landscape branch. When all four are zero no layout has run yet, so updateLayout takes the
     * orientation from the root aspect.
     */
    float scaledPageWidth;
    float scaledPageHeight;
    float landscapePageWidth;
    float landscapePageHeight;

    float rootWidth;
    float rootHeight;

    /**
     * 0 means both pages are on screen, which is landscape. In portrait, 2 shifts the layer left
     * by one page width so the right page shows, and 1 keeps the left page on screen.
     */
    private int screenMode = 2;
    /**
     * Updated from DisplayUtils in onCreate, in both size observers and in onConfigurationChanged.
     * updateLayout also sets it from the root aspect on the very first layout.
     */
    private boolean isLandscape = false;
    private BaseActivity activity = null;
    private CurlView curlView = null;
    private View rootView = null;

    private PhotoBook photoBook = null;
    private CurlPageProvider curlPageProvider = new CurlPageProvider();

    /**
     * Six curl slots, filled together by prepareCurlViews and cacheCurlBitmaps. The bitmap in slot
     * i is always rendered from the view in slot i. CurlPageProvider reads the bitmaps, and a null
     * slot is drawn as a plain colour.
     */
    private Bitmap curlBitmaps[] = new Bitmap[6];
    private View curlViews[] = new View[6];

    private ProgressBar leftProgress = null;
    private ProgressBar rightProgress = null;
    /**
     * Spread count is getPageCount()/2, so curIndex runs from 0 (the front cover alone on the
     * right) to spreadCount (the back cover alone on the left). lastIndex is the spread shown
     * before the latest completed turn.
     */
    private int spreadCount = 0;
    private int curIndex = 0;
    private int lastIndex = 0;

    private PreviewSource previewSource = PreviewSource.LOCAL;
    /**
     * Page image URLs for the web preview, with null placeholders inserted by onCreate. In web
     * mode its size is the page count.
     */
    private List<String> mUrls = new ArrayList<>(); // web preview
    private int m_pageCount = 0; // web preview
    private boolean softCover = false;
    private boolean is_square_book = false; // web preview
    /**
     * Page height divided by page width. onCreate replaces it with the ratio for the actual book
     * or web source.
     */
    private float pageRatio = DimensionHelper.getInstance().getPageRatio(null);
    /**
     * True only while loadSpread or onPageIndexChanged runs. It makes getPageView call refresh
     * instead of scaleToSize, and makes cached web curl views take onPageSizeChanged instead of
     * applyScale.
     */
    private boolean isRefreshing = false;
    private int curlIndex = 0;
    private int viewWidth = 0; // The page view width used for the curl bitmaps
    private int viewHeight = 0; // The page view height used for the curl bitmaps
    /**
     * Passed to updateLayout, which reads only topOffset and isTopAligned. onCreateView sets
     * topOffset to 35dp for square books. When isTopAligned is set, bottomOffset becomes topOffset
     * plus 90 pixels.
     */
    protected LayoutState mLayoutState = new LayoutState();
    /**
     * Set by animatePageScroll to true when the last scroll had a positive direction. It chooses
     * screenMode 1 or 2 in portrait, and the half-page shift in landscape when pageAlignMode is 0.
     */
    private boolean isLeftPage = false;

    /**
     * Only 0 and 1 are compared. layoutMode 1 makes portrait use the landscape branch of
     * updateLayout together with the scaled page sizes. pageAlignMode 1 forwards drags to the curl
     * view and gives the curl view equal side margins.
     */
    private int layoutMode = 0;
    private int pageAlignMode = 1;
    /**
     * One-shot flag: when set, the next landscape updateLayout skips the cover-centering shift and
     * then clears the flag.
     */
    boolean skipCenterShift = false;

    /**
     * Added to the page offsets only in the layout branches guarded by
     * activity.getSupportActionBar().e().
     */
    private int spineScrollAmount = 0;

    /**
     * needInit asks updateLayout to lay out the spread views again. It is set on an orientation
     * change and cleared once that has happened. firstInit makes the first successful updateLayout
     * jump to spread 0.
     */
    boolean needInit = true;
    private boolean firstInit = true;
    private boolean isInit = false;

    /**
     * Overwritten with the current book's dimension version on every curl-size change.
     */
    String dimensionVersion = "1.2";
    boolean isAnimating = false; // Is doing the scroll animation
    /**
     * Direction of the last scroll animation: 1 after a negative (leftward) scroll, 0 after a
     * positive one. The landscape layout sets it to -1 so that the next scroll runs whichever way
     * it goes. animatePageScroll ignores a request whose direction equals this value.
     */
    int lastAni_direction = 1;
    /**
     * Callback given to animatePageScroll. It receives onEditStarted when the animation starts,
     * and handleCurlMessage sends it onEditFinished and then clears it.
     */
    private PageEditCallback temp = null;
    /**
     * Subtracted from the layer's bottom margin when message 1002 computes the curl view's top
     * margin.
     */
    int bottomInset = 0;

    /**
     * Handles two message codes. 1002 shifts pageLayer and the curl view by half a page and brings
     * the layer to the front. 1001 finishes a scroll through handleCurlMessage.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1002: { // pageCenterAnimator
                    // Any running translate animation is cleared first, so the margin change below
                    // is not drawn on top of an animated offset.
                    pageLayer.clearAnimation();

                    FrameLayout.LayoutParams frp = null;
                    float left = 0;
                    float right = 0;
                    frp = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                    if (isLandscape || layoutMode == 1) {
                        if (msg.arg1 == 1) {
                            // arg1 picks the shift direction and arg2 reverses it. For example,
                            // arg1 1, arg2 0, leftMargin 100 and viewWidth 400 give a left margin
                            // of 300 and a right margin 200 smaller than before.
                            left = msg.arg2 == 0 ? frp.leftMargin + viewWidth / 2 : frp.leftMargin - viewWidth / 2;
                            right = msg.arg2 == 0 ? frp.rightMargin - viewWidth / 2 : frp.rightMargin + viewWidth / 2;
                        } else if (msg.arg1 == 0) {
                            left = msg.arg2 == 0 ? frp.leftMargin - viewWidth / 2 : frp.leftMargin + viewWidth / 2;
                            right = msg.arg2 == 0 ? frp.rightMargin + viewWidth / 2 : frp.rightMargin - viewWidth / 2;
                        }

                        // With pageAlignMode 1 the curl view gets the same margin on both sides.
                        if (pageAlignMode == 1)
                            right = left;

                        // Only portrait with layoutMode 1 writes the new margins to the layer
                        // here; landscape applies its own half-page shift further down.
                        if (!isLandscape && layoutMode == 1) {
                            frp.leftMargin = (int) left;
                            frp.rightMargin = (int) right;
                            pageLayer.setLayoutParams(frp);
                        }
                    } else {
                        // Portrait with any other layoutMode keeps the layer's current margins for
                        // the curl view.
                        left = frp.leftMargin;
                        right = frp.rightMargin;
                    }
                    final int oriBottomMargin = frp.bottomMargin;
                    // The value passed second to setMargins, which updateLayout passes as the top
                    // margin, is the layer's bottom margin minus bottomInset plus
                    // spineScrollAmount.
                    int bottomOffset = (int) (oriBottomMargin - bottomInset + spineScrollAmount);

                    curlView.setMargins(left, bottomOffset, right, oriBottomMargin);
                    if (curlView.getVisibility() != View.VISIBLE && pageAlignMode == 1) {
                    }

                    // In landscape the layer's own margins move by the same half page as the curl
                    // view's. setChromeVisible(false) then shows the layer, and bringToFront puts
                    // it above the curl view.
                    if (isLandscape) {
                        if (msg.arg1 == 1) {
                            FrameLayout.LayoutParams frp1 = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                            frp1.leftMargin = msg.arg2 == 0 ? frp1.leftMargin + viewWidth / 2
                                    : frp1.leftMargin - viewWidth / 2;
                            frp1.rightMargin = msg.arg2 == 0 ? frp1.rightMargin - viewWidth / 2
                                    : frp1.rightMargin + viewWidth / 2;
                            pageLayer.setLayoutParams(frp1);
                        } else if (msg.arg1 == 0) {
                            FrameLayout.LayoutParams frp1 = (FrameLayout.LayoutParams) pageLayer.getLayoutParams();
                            frp1.leftMargin = msg.arg2 == 0 ? frp1.leftMargin - viewWidth / 2
                                    : frp1.leftMargin + viewWidth / 2;
                            frp1.rightMargin = msg.arg2 == 0 ? frp1.rightMargin + viewWidth / 2
                                    : frp1.rightMargin - viewWidth / 2;
                            pageLayer.setLayoutParams(frp1);
                        }

                        setChromeVisible(false);
                        pageLayer.bringToFront();
                    } else {
                        Logger.e(TAG, "pageCenterAnimator handleMessage return--->isLandscape = " + isLandscape);
                        setChromeVisible(false);
                        pageLayer.bringToFront();
                    }

                }

                    break;
                case 1001: { // pageScrollAnimator
                    handleCurlMessage(msg);
                }

                    break;
            }

            // Passes the message on to the default Handler behaviour after the switch.
            super.handleMessage(msg);
        }

    };
    /**
     * Set to true when a curl begins.
     */
    private boolean m_bIsCurling = false;
    /**
     * Cleared after each completed turn to a new spread.
     */
    boolean pendingReset = false;

    /**
     * Page list changes are ignored here; the preview reloads only through its own refresh paths.
     */
    @Override
    public void onPagesChanged(ArrayList<WDPage> pages) {
    }

    /**
     * The labels match the "preview_source" argument that onCreate reads.
     */
    public enum PreviewSource {
        LOCAL("local"), WEB("web");

        private String label;

        private PreviewSource(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Uses an exact, case-sensitive match. Null or unknown text returns null, and onCreate
         * then falls back to LOCAL.
         */
        public static PreviewSource fromString(String text) {
            if (text == null) {
                return null;
            }

            for (PreviewSource pageType : PreviewSource.values()) {
                if (text.equals(pageType.label)) {
                    return pageType;
                }
            }

            return null;
        }
    }

    /**
     * Layout inputs for updateLayout. scrollOffset, pageOffset, isScrolling and extraPadding are
     * not read by the layout code.
     */
    class LayoutState {
        public float scrollOffset = 0.0f;
        public int pageOffset = 0;
        public boolean isScrolling = false;
        public boolean isTopAligned = false;
        public int topOffset = 0;
        public int extraPadding = 0;
    }

    /**
     * CurlPage provider
     */
    private class CurlPageProvider implements CurlView.CurlPageProviderInterface {
        /**
         * prepareCurlViews sets this to 2 on the first and last spread and to 4 on every other
         * spread.
         */
        private int pageCount = 0;

        public void setPageCount(int count) {
            pageCount = count;
        }

        @Override
        public int getPageCount() {
            return pageCount;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            Logger.i(TAG, "CurlPageProvider--->updatePage, count = " + pageCount + ", index = " + index + ", ["
                    + width + ", " + height + "]");

            // With two curl pages, curIndex tells the front cover from the back cover. At the
            // front, page 0 is slot 0 backed by slot 1, and page 1 is slot 2 backed by a plain
            // colour. At the back, page 0 is a plain colour backed by slot 0, and page 1 is slot 1
            // backed by slot 2. For any other curIndex this branch draws nothing.
            if (pageCount == 2) {
                if (curIndex == 0) {
                    if (index == 0) {
                        if (curlBitmaps[0] != null) {
                            page.setBitmap(curlBitmaps[0], 1);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(curlBitmaps[0]));
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0---");
                        }

                        if (curlBitmaps[1] != null) {
                            page.setBitmap(mirrorBitmap(curlBitmaps[1]), 2);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 1, " + String.valueOf(curlBitmaps[1]));
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 1---");
                        }
                    } else if (index == 1) {
                        if (curlBitmaps[2] != null) {
                            page.setBitmap(curlBitmaps[2], 1);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(curlBitmaps[2]));
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2---");
                        }

                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                    }
                } else if (curIndex == spreadCount) {
                    if (index == 0) {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                        if (curlBitmaps[0] != null) {
                            page.setBitmap(mirrorBitmap(curlBitmaps[0]), 2);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0, " + String.valueOf(curlBitmaps[0]));
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 0---");
                        }
                    } else if (index == 1) {
                        if (curlBitmaps[1] != null) {
                            page.setBitmap(curlBitmaps[1], 1);
                            Logger.i(TAG, "CurlPageProvider--->3-updatePage, 1, " + String.valueOf(curlBitmaps[1]));
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                            Logger.i(TAG, "CurlPageProvider--->3-updatePage, 1---");
                        }

                        if (curlBitmaps[2] != null) {
                            page.setBitmap(mirrorBitmap(curlBitmaps[2]), 2);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2, " + String.valueOf(curlBitmaps[2]));
                        } else {
                            page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                            Logger.i(TAG, "CurlPageProvider--->2-updatePage, 2---");
                        }
                    }
                }

            } else {
                // With four curl pages, page k shows slot 2k-1 on side 1 and the mirrored slot 2k
                // on side 2. For example, page 2 shows slots 3 and 4. Side 1 of page 0 and side 2
                // of page 3 have no slot and stay plain.
                if (index == 0) {
                    page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                    if (curlBitmaps[0] != null) {
                        page.setBitmap(mirrorBitmap(curlBitmaps[0]), 2);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 0");
                    } else {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 0---");
                    }
                } else if (index == 1) {

                    if (curlBitmaps[1] != null) {
                        page.setBitmap(curlBitmaps[1], 1);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 1");
                    } else {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 1---");
                    }

                    if (curlBitmaps[2] != null) {
                        page.setBitmap(mirrorBitmap(curlBitmaps[2]), 2);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 2");
                    } else {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 2---");
                    }
                } else if (index == 2) {
                    if (curlBitmaps[3] != null) {
                        page.setBitmap(curlBitmaps[3], 1);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 3");
                    } else {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 3---");
                    }

                    if (curlBitmaps[4] != null) {
                        page.setBitmap(mirrorBitmap(curlBitmaps[4]), 2);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 4");
                    } else {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 4---");
                    }
                } else if (index == 3) {
                    if (curlBitmaps[5] != null) {
                        page.setBitmap(curlBitmaps[5], 1);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 5");
                    } else {
                        page.setColor(getResources().getColor(R.color.clr_white_smoke), 1);
                        Logger.i(TAG, "CurlPageProvider--->updatePage, 5---");
                    }

                    page.setColor(getResources().getColor(R.color.clr_white_smoke), 2);
                }
            }

        }

    }

    /**
     * Caches the curl bitmap of a local page once its images are loaded.
     */
    public class PageImageListener implements WDPageView.PageViewListener {

        @Override
        public void onPageAttached(WDPageView pageView) {
            Logger.d(TAG, "onImageLoadingComplete--->index = " + pageView.getPageIndex());
            cacheCurlBitmap(pageView);
        }

        @Override
        public void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot photoSlot) {
        }

        @Override
        public void onSlotSelected(WDPageView pageView, PhotoSlot location) {
        }

        @Override
        public void onSlotDeselected(WDPageView pageView, PhotoSlot location) {
        }
    }

    /**
     * Web page loading listener.
     */
    public class WebPageListener implements WDWebPageView.PageListener {
        @Override
        public void onPageLoadStarted(WDWebPageView webPageView) {
        }

        @Override
        public void onPageLoaded(WDWebPageView webPageView, boolean success) {
            onWebPageLoaded(webPageView);
        }

        @Override
        public void onPageLoadFailed(WDWebPageView webPageView) {
            onWebPageLoaded(webPageView);
        }
    }

    /**
     * Receives CurlView events and keeps curIndex, the spread views and the curl bitmaps in step
     * with the page the user turned to.
     */
    private class CurlPageFlipHandler implements CurlPageCallback {

        @Override
        public void onCurlPageChanged(final int targetPageIndex) {
            // The work is wrapped in runOnUiThread because it changes views, which Android only
            // allows on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "onCurlPageChanged--->m_PB_curIndex  = " + curIndex);

                    // Targets outside 0..spreadCount are clamped. An in-range target is not
                    // applied here, and curIndex keeps the value that onNextPage or onPreviousPage
                    // already gave it.
                    int index = targetPageIndex;
                    if (index < 0) {
                        setCurIndex(0);
                    } else if (index > spreadCount) {
                        setCurIndex(spreadCount);
                    }

                    // A curl that lands back on the same spread only restores the labels and the
                    // static layer, without relayout or new bitmaps.
                    if (curIndex == lastIndex) {
                        Logger.e(TAG, " onCurlPageChanged ---> m_PB_curIndex == m_PB_lastIndex");
                        updatePageLabels(curIndex);
                        setBlankLayerVisible(true);
                        setChromeVisible(false);
                        return;
                    }

                    // Order matters: the spread views are replaced first, then the curl bitmaps
                    // are rendered from them, and only then is the curl view told its index (0 on
                    // the cover, 2 elsewhere).
                    leftProgress.setVisibility(View.GONE);
                    rightProgress.setVisibility(View.GONE);

                    layoutSpreadViews(rootView);
                    cacheCurlBitmaps(curIndex);
                    curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);

                    Logger.d(TAG, "onCurlPageChanged--->mScreenMode = " + screenMode);

                    // Shift the spread so that a single cover page stays centered
                    if (curIndex == 0) {
                        // The layer is two pages wide, so 0.25 of its width is half a page.
                        // Arriving at the front cover scrolls left and arriving at the back cover
                        // scrolls right. Leaving the back cover scrolls left and leaving the front
                        // cover scrolls right. Turns between inner spreads do not scroll.
                        animateScroll(-0.25f);
                    } else if (curIndex == spreadCount) {
                        animateScroll(0.25f);
                    } else if (lastIndex == spreadCount) {
                        animateScroll(-0.25f);
                    } else if (lastIndex == 0) {
                        animateScroll(0.25f);
                    }

                    if (pendingReset)
                        pendingReset = false;
                    // Updated only after the scroll choice above, because that choice reads the
                    // previous spread.
                    lastIndex = curIndex;

                    Logger.d(TAG, "onCurlPageChanged--->2 m_PB_lastIndex = " + lastIndex + ", m_PB_curIndex = "
                            + curIndex);

                    updatePageLabels(curIndex);
                    setBlankLayerVisible(true);
                    setChromeVisible(false);
                }
            });

        }

        /**
         * Neighbour pages are not drawn in three cases: target 1 from spread 1, target 2 from
         * spreadCount-1, and target 1 from the cover. Then setChromeVisible(true) hides the static
         * layer and backgrounds, so only the curl view shows while the page turns.
         */
        @Override
        public void onCurlPageStartCurl(int targetPageIdx, int targetSide) {

            Logger.e(TAG, "onCurlPageStartCurl--->page = " + targetPageIdx + ", m_PB_curIndex = " + curIndex);

            m_bIsCurling = true;
            if ((targetPageIdx == 1 && curIndex == 1) || (targetPageIdx == 2 && curIndex == spreadCount - 1)
                    || (targetPageIdx == 1 && curIndex == 0)) {
                Logger.e(TAG, "onCurlPageStartCurl--->disable DrawFrontRearNeighbourFlag");
                curlView.setDrawNeighbourPageFlag(false);
            }

            setBlankLayerVisible(false);
            setChromeVisible(true);

            for (int i = 0; i < curlBitmaps.length; i++) {
                Logger.d(TAG, "onCurlPageStartCurl: mCurlDatas[" + i + "] = " + String.valueOf(curlBitmaps[i]));
            }
        }

        @Override
        public void onCurlPageStartCurlAnimation(int targetPageIdx) {
        }

        /**
         * Both moves are bounded, so curIndex stays within 0..spreadCount.
         */
        @Override
        public void onNextPage() {
            if (curIndex < spreadCount) {
                setCurIndex(curIndex + 1);
            }
        }

        @Override
        public void onPreviousPage() {
            if (curIndex > 0) {
                setCurIndex(curIndex - 1);
            }
        }
    }

    /**
     * Relayouts the book when the curl view size changes.
     */
    private class CurlViewSizeObserver implements CurlView.CurlSizeListener {
        @Override
        public void onCurlSizeChanged(int w, int h) {
            isLandscape = DisplayUtils.isScreenLandScape(activity);
            // A size whose aspect contradicts the reported orientation is treated as transient and
            // dropped. In portrait, the cover shows the right page (mode 2), the spread before the
            // back shows the left page (mode 1), and other spreads follow isLeftPage.
            if ((isLandscape && w < h) || (!isLandscape && w > h)) {
                Logger.e(TAG, "CurlSizeChangedObserver--->Filtered, cause it is not real landscape");
                return;
            } else if (isLandscape) {
                screenMode = 0;
            } else {
                if (curIndex == 0) {
                    screenMode = 2;
                } else if (curIndex == spreadCount - 1) {
                    screenMode = 1;
                } else {
                    if (isLeftPage) {
                        screenMode = 1;
                    } else {
                        screenMode = 2;
                    }
                }
            }

            String name = null;
            String version = null;
            // The book is taken from PhotoBookManager rather than from photoBook. If anything
            // throws, name and version stay null, and the null version is still passed to
            // applyArrangeScale.
            try {
                PhotoBook pb = PhotoBookManager.getInstance().getCurrentBook();
                version = pb.getDimensionVersion();
                name = pb.getPhotoBookName();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.d(TAG, "book name = " + name + ", dimensionVersion = " + version);
            DimensionHelper.getInstance().applyArrangeScale(isSquareLayout(), (int) pageWidth, version);
            dimensionVersion = version;

            // Relayout comes before reloadSpreads(true), so the rebuilt page views are created at
            // the new viewWidth and viewHeight.
            refreshLayout();

            reloadSpreads(true);

            updatePageLabels(curIndex);

            // Posting with zero delay defers showing the curl view until after the current message
            // has run, so the relayout above is already in place when it appears.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setBlankLayerVisible(true);

                    setChromeVisible(false);

                    curlView.setBackgroundResource(android.R.color.transparent);
                    curlView.setVisibility(View.VISIBLE);

                    updateCoverLayout();

                }

            }, 0);

            // Both orientations set the same view mode.
            if (w > h) {
                curlView.setViewMode(2);
            } else {
                curlView.setViewMode(2);
            }

        }
    }

    /**
     * Shows the blank layer while the book is at rest and hides it while a curl or drag is in
     * progress.
     */
    private void setBlankLayerVisible(boolean flag) {
        if (flag) {
            blankLayer.setVisibility(View.VISIBLE);

        } else {
            blankLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Relayouts the book when the root view size changes before the curl view is shown.
     */
    private class DeskRootSizeObserver implements DeskRootView.SizeChangedObserver {
        @Override
        public void onSizeChanged2(final int w, final int h, final int oldw, final int oldh) {
            Logger.d(TAG,
                    "DeskRootSizeChangedObserver onSizeChanged " + " width:" + w + " height:" + h + " oldw:" + oldw
                            + " oldh:" + oldh);

            if (curlView.getVisibility() != View.VISIBLE) {

                isLandscape = DisplayUtils.isScreenLandScape(activity);
                if ((isLandscape && w < h) || (!isLandscape && w > h)) {
                    Logger.e(TAG, "RootSizeChangedObserver--->Filter onSizeChanged, cause it is not real landscape");
                    return;
                } else if (isLandscape) {
                    screenMode = 0;
                } else {

                    screenMode = 2;

                }

                refreshLayout();

                reloadSpreads(true);

            }
            pageLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards page touches to the curl view and detects taps.
     */
    private class PageTouchHandler extends Handler implements View.OnTouchListener {
        private long downTime = 0;
        private float downX = 0;
        private float downY = 0;
        private boolean isDown = false;

        private boolean isDoubleTap = false;

        private long lastClickTime = 0;
        private GestureDetector gestureScanner;
        private MotionEvent lastUpEvent, lastDownEvent;
        /**
         * 10000 is a radius of 100 pixels, squared.
         */
        private int doubleTapTouchSlopSquare = 10000;

        public PageTouchHandler() {
            super();
            gestureScanner = new GestureDetector(getActivity(), new TouchGestureListener());

        }

        @Override
        public void handleMessage(Message msg) {
            // Message 0 fires doubleTapTimeout after a quick tap that got no second down. It only
            // records lastClickTime, and skips even that if the previous record is less than 600
            // ms old.
            if (msg.what == 0 && lastDownEvent != null) {
                if ((System.currentTimeMillis() - lastClickTime) < 600) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
            }
        }

        /**
         * Counts as a double tap when the second down comes between 40 ms and doubleTapTimeout
         * after the first up, and lands within 100 px of the first down. For example, downs at
         * (10,10) and (70,90) give 60² + 80² = 10000, which is not below the limit, so that is no
         * double tap.
         */
        private boolean isDoubleTapGesture(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
            long doubleTapInterval = secondDown.getEventTime() - firstUp.getEventTime();
            if (doubleTapInterval > doubleTapTimeout) {
                return false;
            } else if (doubleTapInterval < 40) {
                return false;
            }

            int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
            int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
            return (deltaX * deltaX + deltaY * deltaY < doubleTapTouchSlopSquare);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Logger.e(TAG, "page onTouch");
            ViewGroup vg = ((ViewGroup) v);

            // A second finger cancels the pending press, and the event is consumed without being
            // forwarded.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                downTime = 0;
                isDown = false;
                return true;
            }

            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // A pending message 0 means a quick tap ended recently. Removing it stops the
                // timer, and the geometry check then decides whether this down completes a double
                // tap.
                boolean isDoubleTapping = hasMessages(0);
                if (isDoubleTapping) {
                    removeMessages(0);
                }
                isDoubleTap = lastDownEvent != null && lastUpEvent != null && isDoubleTapping
                        && isDoubleTapGesture(lastDownEvent, lastUpEvent, event);
                // The previous copy is recycled before it is replaced, because MotionEvent.obtain
                // takes events from a shared pool.
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }

                lastDownEvent = MotionEvent.obtain(event);
                downTime = System.currentTimeMillis();
                downX = event.getX();
                downY = event.getY();
                isDown = true;

                Logger.d(TAG, String.format("Action:%s, downPressed:%s", "down", isDown));

            } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                    && distance(downX, downY, event.getX(), event.getY()) < DisplayUtils.dipToPixels(
                            PurpleRainApp.getLastInstance(), 10)) {

                // An up within 10dp of the down is a tap and is never forwarded to the curl view.
                // A down-to-up time of 150 ms or less arms message 0 for doubleTapTimeout.
                MotionEvent up = MotionEvent.obtain(event);

                if (vg.getChildAt(0) != null) {
                    if (isDoubleTap) {
                        Logger.d(TAG, String.format("Action1:%s, downPressed:%s, ", "up", isDown));
                    } else if (System.currentTimeMillis() - downTime <= 150) {
                        Message.obtain().what = 0;
                        up = MotionEvent.obtain(event);
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, doubleTapTimeout);
                        downTime = 0;
                        isDown = false;
                        Logger.d(TAG, String.format("Action2:%s, downPressed:%s", "up", isDown));
                    } else {
                        Logger.d(TAG, String.format("Action4:%s, downPressed:%s", "up", isDown));
                    }
                }

                // The last up is kept for the next double-tap check, and the press state is reset
                // for the next gesture.
                if (lastUpEvent != null) {
                    lastUpEvent.recycle();
                }

                lastUpEvent = up;
                isDoubleTap = false;
                downTime = 0;
                isDown = false;

                return true;
            }

            // A press that has not yet moved 10dp from its down point is held back, so small
            // jitter does not start a curl.
            if (isDown && distance(downX, downY, event.getX(), event.getY()) < DisplayUtils.dipToPixels(
                    PurpleRainApp.getLastInstance(), 10)) {
                return true;
            }

            // Touch drag: forward the event to the curl view in its own coordinates
            if (pageAlignMode == 1) {
                // Coordinates are moved from the container into the curl view through their screen
                // positions. For example, a container at screen x 300 over a curl view at x 0
                // turns a touch at x 50 into x 350.
                MotionEvent en = MotionEvent.obtain(event);
                int[] xy1 = new int[2];
                int[] xy2 = new int[2];
                v.getLocationOnScreen(xy1);
                curlView.getLocationOnScreen(xy2);

                float newX = xy1[0] - xy2[0] + en.getX();
                float newY = xy1[1] - xy2[1] + en.getY();
                en.setLocation(newX, newY);

                // The real down was held back, so the first forwarded move is preceded by a
                // synthetic ACTION_DOWN at the same point. Clearing isDown makes this happen once
                // per gesture.
                if (isDown) {
                    setBlankLayerVisible(false);
                    MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_DOWN, newX, newY, 0);
                    curlView.dispatchTouchEvent(down);
                    down.recycle();
                    isDown = false;
                    Logger.d(TAG, "onTouch--->action down! m_bIsLeftPage = " + isLeftPage);
                }

                curlView.dispatchTouchEvent(en);
            }
            // Every event is reported as consumed, so the containers never pass touches to the
            // views behind them.
            return true;
        }
    }

    /**
     * Every callback does nothing and reports the event as not handled.
     */
    class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            return false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up in a set order: curlView must be bound before initPageCount and
        // setCurIndex so the counts reach it. Those calls read photoBook or mUrls, which onCreate
        // loads from the arguments.
        rootView = inflater.inflate(R.layout.fragment_photo_book_preview, container, false);
        ((DeskRootView) rootView).setSizeChangedObserver(new DeskRootSizeObserver());

        pageLayer = (LinearLayout) rootView.findViewById(R.id.layer_real_view); // Holds the two page contents
        // Square books leave a 35dp top offset above the spread.
        if (isSquareLayout()) {
            mLayoutState.topOffset = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 35);
        }

        spineLayout = (LinearLayout) rootView.findViewById(R.id.layout_spine);
        coverBackground = (ImageView) rootView.findViewById(R.id.cover_bg);
        leftPageBackground = (ImageView) rootView.findViewById(R.id.bg_page_left);
        rightPageBackground = (ImageView) rootView.findViewById(R.id.bg_page_right);
        leftPageLabel = (TextView) rootView.findViewById(R.id.txt_page_left);
        rightPageLabel = (TextView) rootView.findViewById(R.id.txt_page_right);

        leftPageContainer = (LinearLayout) rootView.findViewById(R.id.page_left);
        rightPageContainer = (LinearLayout) rootView.findViewById(R.id.page_right);

        // Each container gets its own handler, so tap and double-tap state is not shared between
        // the left and right page.
        leftPageContainer.setOnTouchListener(new PageTouchHandler());
        rightPageContainer.setOnTouchListener(new PageTouchHandler());

        leftProgress = (ProgressBar) rootView.findViewById(R.id.pb_left);
        rightProgress = (ProgressBar) rootView.findViewById(R.id.pb_right);

        leftErrorBg = (ImageView) rootView.findViewById(R.id.left_warning);
        rightErrorBg = (ImageView) rootView.findViewById(R.id.right_warning);

        curlView = (CurlView) rootView.findViewById(R.id.curl);
        initPageCount();

        setCurIndex(0); // Start with the first page.
        lastIndex = 0;
        updatePageLabels(curIndex);
        bindCurlView(rootView);

        // Found after the curl view is bound; the curl and touch callbacks that toggle this layer
        // come later.
        blankLayer = (LinearLayout) rootView.findViewById(R.id.layer_blank);

        return rootView;
    }

    /**
     * Euclidean distance; for example, from (0,0) to (3,4) it is 5.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Sizes the decorations for the current spread: the cover image and spine on the front spread,
     * the rear cover image on the back spread, and the left and right page backgrounds on inner
     * spreads. It does nothing once the fragment is detached.
     */
    private void updateCoverLayout() {
        if (activity == null) {
            return;
        }

        // The spine shows only for a hard-cover local front cover, as decided by isFrontCover.
        if (curIndex == 0) {
            coverBackground.setVisibility(View.VISIBLE);
            if (isFrontCover(curIndex))
                spineLayout.setVisibility(View.VISIBLE);

            if (isFrontCover(curIndex)) {
                if (isSquareLayout()) {
                    coverBackground.setImageResource(R.drawable.page_cover_front_bg_withspine_square);

                    // ratio_w scales the adapter's reference sizes to the current page width. If
                    // pageWidth is half of INNER_WIDTH_SPINE, every constant used below is halved
                    // before the dp trims are subtracted.
                    float ratio_w = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;
                    float coverWidth = PhotoBookArrangeAdapter.COVER_FULL_WIDTH_SPINE * ratio_w
                            - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);

                    float coverHeight = PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT_SPINE * ratio_w
                            - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 3);

                    FrameLayout.LayoutParams cvlp = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                    cvlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    cvlp.leftMargin = (int) (4 - PhotoBookArrangeAdapter.BADGE_SIZE_SMALL * ratio_w);
                    cvlp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset
                            - PhotoBookArrangeAdapter.SPINE_INNER_GAP * ratio_w);
                    coverBackground.setLayoutParams(cvlp);
                } else {
                    DimensionHelper.getInstance().applyArrangeScale(false, (int) pageWidth, "1.2", false);
                    coverBackground.setImageResource(R.drawable.page_cover_front_bg_withspine);

                    float ratio_w = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH;
                    float coverWidth = PhotoBookArrangeAdapter.COVER_FULL_WIDTH * ratio_w
                            - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);

                    float coverHeight = PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT * ratio_w;

                    FrameLayout.LayoutParams cvlp = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                    cvlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    cvlp.leftMargin = (int) (4 - PhotoBookArrangeAdapter.BADGE_SIZE_LARGE * ratio_w);
                    cvlp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset
                            - PhotoBookArrangeAdapter.SQ_COVER_GAP2 * ratio_w);
                    coverBackground.setLayoutParams(cvlp);
                }
            } else {
                // A soft-cover or web front cover uses an image chosen by width and shape. Its
                // size comes from fixed constants added to the page size, without ratio_w scaling.
                final String coverBgBackName = "page_cover_front_bg";
                coverBackground.setImageResource(DimensionHelper.getInstance()
                        .getDrawableId(activity, coverBgBackName, (int) pageWidth, isSquareLayout()));

                float coverWidth = (int) (pageWidth + PhotoBookArrangeAdapter.SQ_COVER_W
                        + PhotoBookArrangeAdapter.SQ_COVER_GAP - DisplayUtils.dipToPixels(
                                PurpleRainApp.getLastInstance(), 4));

                float coverHeight = (int) (pageWidth * pageRatio + PhotoBookArrangeAdapter.SQ_COVER_H
                        + PhotoBookArrangeAdapter.SQ_COVER_GAP2);

                FrameLayout.LayoutParams cvlp = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
                cvlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                cvlp.leftMargin = 4;
                cvlp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset
                        - PhotoBookArrangeAdapter.SQ_COVER_GAP2);
                coverBackground.setLayoutParams(cvlp);
            }
        } else if ((curIndex == (getPageCount() - 1) / 2 && (getPageCount() % 2 == 1))
                || (curIndex == spreadCount && (getPageCount() % 2 == 0))) {
            // Back cover spread. For an odd count, (n-1)/2 equals n/2 under integer division; 21
            // pages give 10 either way. Since spreadCount is n/2, both arms pick the spread at
            // spreadCount.
            coverBackground.setVisibility(View.VISIBLE);
            spineLayout.setVisibility(View.GONE);

            final String coverBgBackName = "page_cover_rear_bg";
            coverBackground.setImageResource(DimensionHelper.getInstance().getDrawableId(activity, coverBgBackName,
                    (int) pageWidth, isSquareLayout()));

            float coverWidth = (int) (pageWidth + PhotoBookArrangeAdapter.SQ_COVER_W
                    + PhotoBookArrangeAdapter.SQ_COVER_GAP);
            float coverHeight = (int) (pageWidth * pageRatio + PhotoBookArrangeAdapter.SQ_COVER_H
                    + PhotoBookArrangeAdapter.SQ_COVER_GAP2);

            FrameLayout.LayoutParams cvlp = new FrameLayout.LayoutParams((int) coverWidth, (int) coverHeight);
            cvlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            cvlp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset - PhotoBookArrangeAdapter.SQ_COVER_GAP2);
            coverBackground.setLayoutParams(cvlp);
        } else {
            coverBackground.setVisibility(View.GONE);
            spineLayout.setVisibility(View.GONE);

            // The image offset starts at 1dp, plus 2dp on screens of density 1.5 or less and on
            // tablets over 7 inches.
            int dimImgH = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
            if (displayMetrics.density <= 1.5f
                    || (PurpleRainApp.getLastInstance().isTablet() && PurpleRainApp.getLastInstance()
                            .getRealDiagonalInches() > 7)) {
                dimImgH += DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            }

            // Each page background is TOP_OFFSET taller than a page. Because pageHeight is
            // pageWidth times pageRatio, the bottom margin below works out to the label height
            // minus TOP_OFFSET plus dimImgH, give or take rounding.
            FrameLayout.LayoutParams cvlp = new FrameLayout.LayoutParams((int) pageWidth,
                    (int) (pageWidth * pageRatio + PhotoBookArrangeAdapter.TOP_OFFSET));
            cvlp.gravity = Gravity.BOTTOM;
            // The bottom margin aligns the page background precisely to the page bottom.
            cvlp.bottomMargin = (DisplayUtils.mathRound2Int(pageWidth * pageRatio
                    + PhotoBookArrangeAdapter.TOP_OFFSET) - DisplayUtils.mathRound2Int(pageHeight)
                    - leftPageLabel.getMeasuredHeight())
                    * (-1) + dimImgH;
            leftPageBackground.setLayoutParams(cvlp);

            final String leftPageBgName = "page_bg_left";
            leftPageBackground.setImageResource(DimensionHelper.getInstance().getDrawableId(activity, leftPageBgName,
                    (int) pageWidth, isSquareLayout()));

            FrameLayout.LayoutParams cvrp = new FrameLayout.LayoutParams((int) pageWidth,
                    (int) (pageWidth * pageRatio + PhotoBookArrangeAdapter.TOP_OFFSET));
            cvrp.gravity = Gravity.BOTTOM;
            cvrp.bottomMargin = (DisplayUtils.mathRound2Int(pageWidth * pageRatio
                    + PhotoBookArrangeAdapter.TOP_OFFSET) - DisplayUtils.mathRound2Int(pageHeight)
                    - leftPageLabel.getMeasuredHeight())
                    * -1 + dimImgH;
            rightPageBackground.setLayoutParams(cvrp);

            final String rightPageBgName = "page_bg_right";
            rightPageBackground.setImageResource(DimensionHelper.getInstance().getDrawableId(activity, rightPageBgName,
                    (int) pageWidth, isSquareLayout()));
        }
    }

    /**
     * Chooses label text and background visibility for the spread. Spread 0 labels only the right
     * side as front, and spread 1 pairs inside with page 1. The spread before the back depends on
     * the source and the page count, and spreadCount labels only the left side as back. Inner
     * spread i shows pages 2i-2 and 2i-1; spread 3 shows "4" and "5".
     */
    private void updatePageLabels(int index) {
        String leftPageLabelText = "";
        String rightPageLabelText = "";

        if (index == 0) {
            leftPageBackground.setVisibility(View.INVISIBLE);
            rightPageBackground.setVisibility(View.INVISIBLE);
            leftPageLabel.setVisibility(View.INVISIBLE);
            rightPageLabel.setVisibility(View.VISIBLE);
            rightPageLabelText = AppStrings.getString(R.string.TXT_PAGE_FRONT);
        } else if (index == 1) {
            leftPageBackground.setVisibility(View.VISIBLE);
            rightPageBackground.setVisibility(View.VISIBLE);
            leftPageLabel.setVisibility(View.VISIBLE);
            rightPageLabel.setVisibility(View.VISIBLE);
            leftPageLabelText = AppStrings.getString(R.string.TXT_PAGE_INSIDE);
            rightPageLabelText = AppStrings.getString(R.string.TXT_PAGE) + " " + (index * 2 - 1);
        } else if (index == spreadCount - 1) {
            if (previewSource == PreviewSource.LOCAL) {
                // In local mode, an odd add-page index leaves the left label empty and the right
                // one inside. Otherwise the left shows a page number and the right shows inside.
                if (photoBook != null && photoBook.getAddPageIndex() % 2 == 1) {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageLabel.setVisibility(View.VISIBLE);
                    rightPageLabel.setVisibility(View.VISIBLE);
                    rightPageLabelText = AppStrings.getString(R.string.TXT_PAGE_INSIDE);
                } else {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageLabel.setVisibility(View.VISIBLE);
                    rightPageLabel.setVisibility(View.VISIBLE);
                    leftPageLabelText = AppStrings.getString(R.string.TXT_PAGE) + " " + (index * 2 - 2);
                    rightPageLabelText = AppStrings.getString(R.string.TXT_PAGE_INSIDE);
                }
            } else {
                // In web mode the inside-only layout is used when this spread's slot in mUrls is a
                // null placeholder and the book has more than 20 pages, an odd number of them.
                if (mUrls != null && mUrls.get(index * 2) == null && m_pageCount > 20 && m_pageCount % 2 == 1) {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageLabel.setVisibility(View.VISIBLE);
                    rightPageLabel.setVisibility(View.VISIBLE);
                    rightPageLabelText = AppStrings.getString(R.string.TXT_PAGE_INSIDE);
                } else {
                    leftPageBackground.setVisibility(View.VISIBLE);
                    rightPageBackground.setVisibility(View.VISIBLE);
                    leftPageLabel.setVisibility(View.VISIBLE);
                    rightPageLabel.setVisibility(View.VISIBLE);
                    leftPageLabelText = AppStrings.getString(R.string.TXT_PAGE) + " " + (index * 2 - 2);
                    rightPageLabelText = AppStrings.getString(R.string.TXT_PAGE_INSIDE);
                }
            }
        } else if (index == spreadCount) {
            leftPageBackground.setVisibility(View.INVISIBLE);
            rightPageBackground.setVisibility(View.INVISIBLE);
            leftPageLabel.setVisibility(View.VISIBLE);
            rightPageLabel.setVisibility(View.VISIBLE);
            leftPageLabelText = AppStrings.getString(R.string.TXT_PAGE_BACK);
        } else {
            leftPageBackground.setVisibility(View.VISIBLE);
            rightPageBackground.setVisibility(View.VISIBLE);
            leftPageLabel.setVisibility(View.VISIBLE);
            rightPageLabel.setVisibility(View.VISIBLE);

            leftPageLabelText = AppStrings.getString(R.string.TXT_PAGE) + " " + (index * 2 - 2);
            rightPageLabelText = AppStrings.getString(R.string.TXT_PAGE) + " " + (index * 2 - 1);
        }

        leftPageLabel.setText(leftPageLabelText);
        rightPageLabel.setText(rightPageLabelText);
        // The labels are also pushed to the curl view, so the text matches while a page is
        // turning.
        if (curlView != null) {
            curlView.setPageLabels(leftPageLabelText, rightPageLabelText);
        }
    }

    /**
     * true hides the static layer, cover image, spine and page backgrounds, leaving only the curl
     * view. false shows only the layer again; updatePageLabels and updateCoverLayout restore the
     * rest.
     */
    private void setChromeVisible(boolean visible) {
        if (visible) {
            pageLayer.setVisibility(View.GONE);
            coverBackground.setVisibility(View.GONE);
            spineLayout.setVisibility(View.GONE);
            leftPageBackground.setVisibility(View.GONE);
            rightPageBackground.setVisibility(View.GONE);
        } else {
            pageLayer.setVisibility(View.VISIBLE);
        }
    }

    private void initPageCount() {
        // Resets the cache to one empty slot per page. It sets spreadCount to count/2, so 22 pages
        // give spreads 0..11, with page 21 alone on the back spread, and starts at spread 0.
        pageViewCache = new SoftReference[getPageCount()];
        setSpreadCount(getPageCount() / 2);
        setCurIndex(0);
    }

    /**
     * Binds the given CurlView to the listeners and page provider.
     */
    private void bindCurlView(View v) {
        // Falls back to a lookup in the given view when the field is not set yet.
        if (curlView == null) {
            curlView = (CurlView) v.findViewById(R.id.curl);
        }

        curlView.setCurlPageListener(new CurlPageFlipHandler());
        curlView.setPageProvider(curlPageProvider);
        curlView.setSizeChangedObserver(new CurlViewSizeObserver());
        // The curl view starts at index 0 on the cover and at 2 on any other spread, matching the
        // index set after each turn.
        curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);
        curlView.setClearColor(getResources().getColor(R.color.clr_white_smoke));
    }

    private void cacheCurlBitmaps(int index) {
        Logger.d(TAG, "initCurlViews--->index = " + index);

        // Each slot is rendered on its own, and a failure is only logged. A failed or null slot
        // keeps a null bitmap, which CurlPageProvider draws as plain colour.
        View[] views = prepareCurlViews(index);

        for (int i = 0; i < 6; i++) {
            try {
                if (views[i] == null) {
                    Logger.e(TAG, "initCurlViews--->index = " + index + ", i = " + i);
                }
                curlBitmaps[i] = createPageBitmap(views[i]);
            } catch (Exception e) {
                Logger.e(TAG, "initCurlViews--->Exception " + e.getMessage());
            }
        }
    }

    /**
     * Each call allocates a new ARGB_8888 bitmap at 4 bytes per pixel, so a 400×500 page takes
     * 800,000 bytes. A view that has never been measured is measured and laid out at the page size
     * first. Otherwise the bitmap takes its size from the layout params and the view draws at its
     * current bounds.
     */
    private Bitmap createPageBitmap(View v) {
        if (v == null) {
            Logger.e(TAG, "getCachedBmpOfView--->v==null!");
            return null;
        }
        int picWidth = viewWidth;
        int picHeight = viewHeight;

        if (v.getMeasuredHeight() <= 0) {

            int w = 0;
            int h = 0;

            if (!isLandscape && layoutMode == 1) {
                w = (int) scaledPageWidth;
                h = (int) scaledPageHeight;
            } else {
                w = picWidth;
                h = picHeight;
            }

            v.measure(w, h);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            int childLeft = 0;
            int childTop = 0;
            int childRight = w;
            int childBottom = h;
            v.layout(childLeft, childTop, childRight, childBottom);

            v.draw(c);

            return bmp;
        }

        Bitmap bitmap = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(canvas);
        return bitmap;
    }

    private void refreshLayout() {
        // updateLayout reads the root size, so nothing is done before onCreateView has created the
        // root.
        if (rootView == null) {
            Logger.e(TAG, "return updateLayout--->m_rootView==null");
            return;
        }
        updateLayout(mLayoutState);
    }

    @Override
    protected void releaseListeners() {
        if (leftPageView != null) {
            leftPageView.setPhotoBookListener(null);
        }
        if (rightPageView != null) {
            rightPageView.setPhotoBookListener(null);
        }
        if (curlViews != null && curlViews.length > 0) {
            for (View view : curlViews) {
                if (view != null && view instanceof WDPageView) {
                    ((WDPageView) view).setPageLoadingListener(null);
                }
            }
        }
    }

    /**
     * Central layout pass. It derives the page size, the layer and curl margins and the cover
     * decorations. It then re-renders the curl bitmaps and, when needed, rebuilds the spread views
     * or jumps to spread 0.
     */
    private void updateLayout(LayoutState state) {
        pageWidth = pageHeight = 0;
        rootWidth = rootView.getWidth();
        rootHeight = rootView.getHeight();

        // Before the root has a size, the pass stops with the page size zeroed.
        if (Float.compare(rootWidth, 0) == 0 && Float.compare(rootHeight, 0) == 0) {
            Logger.e(TAG, "-------------------------updateLayout---return-----------------------------");
            return;
        }

        if (Float.compare(landscapePageWidth, 0) == 0
                && Float.compare(landscapePageHeight, 0) == 0
                && Float.compare(scaledPageWidth, 0) == 0
                && Float.compare(scaledPageHeight, 0) == 0) {
            isLandscape = rootWidth > rootHeight;
        }

        final FrameLayout.LayoutParams params;

        // Because isLandscape is false inside, this branch is portrait with layoutMode other than
        // 1. Landscape and portrait with layoutMode 1 both take the landscape branch.
        if (!isLandscape && (isLandscape || layoutMode != 1)) {
            // Portrait
            Logger.i(TAG, "-------------------------updateLayout---Portrait-----------------------------");

            // The spacing to the left & right screen edges are both 0.1 * rootWidth.
            marginLeft = 0.1f * rootWidth;
            marginRight = marginLeft;
            // One page fills 80% of the width. For example, rootWidth 1000 gives margins of 100
            // and a page width of 800, and the layer is 1600 wide.
            pageWidth = rootWidth - marginLeft - marginRight;
            pageHeight = pageRatio * pageWidth;
            scaledPageWidth = pageWidth;
            scaledPageHeight = pageHeight;

            // Mode 0 only has meaning in landscape, so in portrait it becomes 1 or 2 according to
            // isLeftPage.
            if (screenMode == 0) {
                if (isLeftPage) {
                    screenMode = 1;
                } else {
                    screenMode = 2;
                }
            }

            // When activity.getSupportActionBar().e() is true, spineScrollAmount is also removed
            // from the free height. Otherwise the page is centred vertically below topOffset;
            // rootHeight 1600, topOffset 0 and pageHeight 1000 give a bottomOffset of 300.
            if (activity.getSupportActionBar().e()) {
                if (state.isTopAligned) {
                    bottomOffset = state.topOffset + 90;
                } else {
                    bottomOffset = state.topOffset + (rootHeight - state.topOffset - pageHeight - spineScrollAmount)
                            / 2.0f;
                }
            } else {
                if (state.isTopAligned) {
                    bottomOffset = state.topOffset + 90;
                } else {
                    bottomOffset = state.topOffset + (rootHeight - state.topOffset - pageHeight) / 2.0f;
                }
            }

            if (activity.getSupportActionBar().e()) {
                int top = DisplayUtils.mathRound2Int(bottomOffset - state.topOffset + spineScrollAmount);
                float bottom = rootHeight - state.topOffset - spineScrollAmount;
                FrameLayout.LayoutParams flpCurView = new FrameLayout.LayoutParams(
                        (int) (pageWidth * 2f + marginLeft + marginRight), (int) bottom);
                flpCurView.gravity = Gravity.BOTTOM;
                int curLeft = 0;
                int curRight = 0;
                // Mode 2 pushes the curl view left by one page less the margin; with margin 100
                // and page 800 the left margin is -700 and the right margin is 100. Mode 1 keeps
                // the left page at the margin.
                if (screenMode == 2) {
                    curLeft = (int) (marginLeft - pageWidth);
                    curRight = (int) marginRight;
                } else if (screenMode == 1) {
                    curLeft = (int) marginLeft;
                    curRight = (int) (marginLeft - pageWidth);
                }
                curlView.setMargins(curLeft, top, curRight, DisplayUtils.mathRound2Int(bottomOffset));
            } else {
                int curLeft = 0;
                int curRight = 0;
                int top = DisplayUtils.mathRound2Int(bottomOffset - state.topOffset);
                float bottom = rootHeight - state.topOffset;
                FrameLayout.LayoutParams flpCurView = new FrameLayout.LayoutParams(
                        (int) (pageWidth * 2f + marginLeft + marginRight), (int) bottom);
                flpCurView.gravity = Gravity.BOTTOM;

                if (screenMode == 2) {
                    curLeft = (int) (marginLeft - pageWidth);
                    curRight = (int) marginRight;
                } else if (screenMode == 1) {
                    curLeft = (int) marginLeft;
                    curRight = (int) (marginLeft - pageWidth);
                }

                curlView.setMargins(curLeft, top, curRight, DisplayUtils.mathRound2Int(bottomOffset));
            }

            // Layout all the pages
            params = new FrameLayout.LayoutParams((int) (pageWidth * 2f), (int) pageHeight);
            params.gravity = Gravity.BOTTOM;
            // The layer uses the same offsets, so in mode 2 with page 800 and margin 100 the right
            // page spans x 100 to 900.
            if (screenMode == 2) {
                params.rightMargin = (int) marginRight;
                params.leftMargin = (int) (marginLeft - pageWidth);
            } else if (screenMode == 1) {
                params.leftMargin = (int) marginLeft;
                params.rightMargin = (int) (marginLeft + pageWidth);
            }

            params.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset);
            ViewGroup vg = (ViewGroup) rootView;
            vg.updateViewLayout(pageLayer, params);
        } else {
            Logger.i(TAG, "-------------------------updateLayout---Landscape-----------------------------");
            // Setting -1 lets the next animatePageScroll run in either direction.
            lastAni_direction = -1;

            screenMode = 0;

            // Calculate the dimension of each page
            marginLeft = 0.1f * rootWidth;
            marginRight = marginLeft;
            // Two pages share 80% of the width. For example, rootWidth 2000 gives margins of 200
            // and two pages of 800.
            pageWidth = (rootWidth - marginLeft - marginRight) / 2.0f;
            pageHeight = pageRatio * pageWidth;
            landscapePageWidth = pageWidth;
            landscapePageHeight = pageHeight;

            // Shift the spread by half a page depending on which page is shown
            if (isLeftPage) {
                // With pageAlignMode 0 the spread also shifts half a page toward the page that was
                // last shown.
                if (pageAlignMode == 0) {
                    marginLeft = (int) marginLeft + landscapePageWidth / 2;
                    marginRight = (int) marginRight - landscapePageWidth / 2;
                }
            } else {
                if (pageAlignMode == 0) {
                    marginLeft = (int) marginLeft - landscapePageWidth / 2;
                    marginRight = (int) marginRight + landscapePageWidth / 2;
                }
            }

            if (activity.getSupportActionBar().e()) {
                if (state.isTopAligned) {
                    bottomOffset = state.topOffset + 90;
                } else {
                    bottomOffset = state.topOffset + (rootHeight - state.topOffset - pageHeight - spineScrollAmount)
                            / 2.0f;
                }
            } else {
                if (state.isTopAligned) {
                    bottomOffset = state.topOffset + 90;
                } else {
                    bottomOffset = state.topOffset + (rootHeight - state.topOffset - pageHeight) / 2.0f;
                }
            }
            // bottomOffset is the offset of bottom of pageLayer to the bottom of rootView

            // Center the single cover page
            if (!skipCenterShift) {
                if (curIndex == 0) {
                    // A lone cover is centred by moving the layer half a page. With margins 200
                    // and pages 800 the front cover's left margin becomes -200, which puts the
                    // right page at 600..1400, centred on a 2000-wide screen.
                    marginLeft = marginLeft - landscapePageWidth / 2.0f;
                    marginRight = marginRight + landscapePageWidth / 2.0f;
                } else if (curIndex == spreadCount) {
                    marginLeft = marginLeft + landscapePageWidth / 2.0f;
                    marginRight = marginRight - landscapePageWidth / 2.0f;
                }
            }
            // The flag is consumed, so the skip lasts for one layout only.
            if (skipCenterShift)
                skipCenterShift = false;

            if (activity.getSupportActionBar().e()) {
                FrameLayout.LayoutParams flpCurView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
                flpCurView.gravity = Gravity.BOTTOM | Gravity.LEFT;
                int top = DisplayUtils.mathRound2Int(bottomOffset - state.topOffset + spineScrollAmount);

                curlView.setMargins(marginLeft, top, marginRight, DisplayUtils.mathRound2Int(bottomOffset));
            } else {
                FrameLayout.LayoutParams flpCurView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT);
                flpCurView.gravity = Gravity.BOTTOM | Gravity.LEFT;
                int top = DisplayUtils.mathRound2Int(bottomOffset - state.topOffset);
                curlView.setMargins(marginLeft, top, marginRight, DisplayUtils.mathRound2Int(bottomOffset));
            }

            // The layer grows by the label height and its bottom margin drops by the same amount,
            // so the pages stay where they were and the labels fit below them.
            params = new FrameLayout.LayoutParams((int) (pageWidth * 2), (int) (pageHeight + leftPageLabel
                    .getMeasuredHeight()));
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.leftMargin = (int) marginLeft;
            params.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset) - leftPageLabel.getMeasuredHeight();
            ViewGroup vg = (ViewGroup) rootView;
            vg.updateViewLayout(pageLayer, params); // Set margin to pageLayer

            if (isFrontCover(curIndex) && spineView != null) {

                // spineView is added again on every landscape layout; a view can have only one
                // parent, so the old child is removed first.
                if (spineLayout.getChildCount() > 0)
                    spineLayout.removeAllViews();
                if (isSquareLayout()) {
                    float ratio_w = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;

                    FrameLayout.LayoutParams spinp = (FrameLayout.LayoutParams) spineLayout.getLayoutParams();
                    spinp.width = (int) pageWidth;
                    spinp.height = (int) pageHeight;
                    spinp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    // The spine strip is one page in size and shifted left by the badge size plus
                    // 25, scaled by ratio_w.
                    spinp.leftMargin = (int) (-(PhotoBookArrangeAdapter.BADGE_SIZE_SMALL + 25) * ratio_w);

                    spinp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset
                            - PhotoBookArrangeAdapter.SPINE_INNER_GAP + PhotoBookArrangeAdapter.SPINE_INNER_GAP);
                    spineLayout.setLayoutParams(spinp);
                } else {
                    DimensionHelper.getInstance().applyArrangeScale(false, (int) pageWidth, "1.2", false);
                    float ratio_w = pageWidth / PhotoBookArrangeAdapter.INNER_WIDTH;

                    FrameLayout.LayoutParams spinp = (FrameLayout.LayoutParams) spineLayout.getLayoutParams();
                    spinp.width = (int) pageWidth;
                    spinp.height = (int) pageHeight;
                    spinp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    spinp.leftMargin = (int) (4 - (PhotoBookArrangeAdapter.BADGE_SIZE_LARGE + 24) * ratio_w);

                    spinp.bottomMargin = DisplayUtils.mathRound2Int(bottomOffset
                            - PhotoBookArrangeAdapter.SQ_COVER_GAP2 + PhotoBookArrangeAdapter.SPINE_GAP);
                    spineLayout.setLayoutParams(spinp);
                }
                spineLayout.addView(spineView);
            }

            updateCoverLayout();
        }

        // Prepare bitmaps for flipping
        viewWidth = (int) pageWidth;
        viewHeight = (int) pageHeight;

        // The curl bitmaps are rebuilt on every pass because they must match the new viewWidth and
        // viewHeight.
        cacheCurlBitmaps(curIndex);

        // Layout the opened pages over the current pages
        boolean needRefresh = needInit;
        // The spread views are rebuilt only after the first init. In portrait on the back spread
        // with the right page showing, the layer scrolls half its width, one page, to the right,
        // and the left page becomes current.
        if (!firstInit && needRefresh) {
            layoutSpreadViews(rootView);

            needInit = false;
            if (!isLandscape && layoutMode != 1 && curIndex == spreadCount && !isLeftPage) {
                animateScroll(0.5f);
                screenMode = 1;
                isLeftPage = true;
            }
        }

        // The first successful pass sets up spread 0 once; clearing firstInit stops this from
        // running again.
        if (firstInit && !isInit) {
            initPageToIndex(0); // Should be 0 when first loaded
            if (firstInit)
                firstInit = false;
        }

        updatePageLabels(curIndex);
    }

    /**
     * Jumps to the provided spread.
     */
    private void initPageToIndex(int index) {
        Logger.e(TAG, "initPageToIndex--->index = " + index);
        setCurIndex(index);
        layoutSpreadViews(rootView);
        cacheCurlBitmaps(curIndex);
        curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);
    }

    /**
     * Puts the views of the current spread into the page containers.
     */
    private void layoutSpreadViews(View v) {
        boolean hasPages = curIndex >= 0 && curIndex <= spreadCount;
        if (!hasPages) {
            Logger.d(TAG, "initRealView--->m_PB_curIndex>m_PB_count! m_PB_curIndex = " + curIndex);
            return;
        }

        // Both containers are emptied and the warnings hidden, so each container holds only this
        // spread's view.
        leftPageContainer.removeAllViews();
        rightPageContainer.removeAllViews();
        leftErrorBg.setVisibility(View.GONE);
        rightErrorBg.setVisibility(View.GONE);

        View leftView = null;
        View rightView = null;

        if (curIndex == 0) {
            // special case for front view.
            leftPageContainer.setBackgroundColor(Color.TRANSPARENT);

            rightView = getPageView(curIndex);
            rightView.setTag("right");
            rightPageContainer.addView(rightView);

            final View coverView = rightView;
            if (isFrontCover(curIndex)) {
                if (previewSource == PreviewSource.LOCAL) {
                    WDPageView.ViewFlags cb = new WDPageView.ViewFlags();
                    cb.setHidden(true);
                    cb.setSelected(true);
                    cb.setHighlighted(true);

                    // A second view of the cover page, built at page size with the given view
                    // flags. The landscape layout places it in the spine strip.
                    spineView = (WDPageView) PageViewFactory.instance().getViewByIndex(activity,
                            ((WDPageView) coverView).getWDPage(), (int) pageWidth, (int) pageHeight, null, cb);
                } else {
                    spineView = createPageView(curIndex, (int) pageWidth, (int) pageHeight, null, false);
                }
            }

            // The low-resolution check is posted, so it runs after the current message has
            // finished with the new view.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (coverView instanceof WDPageView && ((WDPageView) coverView).hasLowResolutionPhotoSlot()) {
                        rightErrorBg.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (curIndex == spreadCount) {
            // special case for back view.
            leftView = getPageView(curIndex * 2 - 1);
            leftView.setTag("left");
            leftPageContainer.addView(leftView);

            rightPageContainer.setBackgroundColor(Color.TRANSPARENT);

            final View coverView = leftView;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (coverView instanceof WDPageView && ((WDPageView) coverView).hasLowResolutionPhotoSlot()) {
                        leftErrorBg.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            leftView = getPageView(curIndex * 2 - 1);
            leftView.setTag("left");
            leftPageContainer.addView(leftView);

            // For local books the container takes the page's solid colour behind the page view.
            if (previewSource == PreviewSource.LOCAL && PhotoBookManager.getInstance().getCurrentBook() != null
                    && leftView instanceof WDPageView) {
                int solidColor = ((WDPageView) leftView).getWDPage().getSolidColor();
                leftPageContainer.setBackgroundColor(solidColor);
            }

            final View leftPage = leftView;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (leftPage instanceof WDPageView && ((WDPageView) leftPage).hasLowResolutionPhotoSlot()) {
                        leftErrorBg.setVisibility(View.VISIBLE);
                    }
                }
            });

            rightView = getPageView(curIndex * 2);
            rightView.setTag("right");
            rightPageContainer.addView(rightView);

            if (previewSource == PreviewSource.LOCAL && PhotoBookManager.getInstance().getCurrentBook() != null
                    && rightView instanceof WDPageView) {
                int solidColor = ((WDPageView) rightView).getWDPage().getSolidColor();
                rightPageContainer.setBackgroundColor(solidColor);
            }

            final View rightPage = rightView;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (rightPage instanceof WDPageView && ((WDPageView) rightPage).hasLowResolutionPhotoSlot()) {
                        rightErrorBg.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // A progress bar shows only for a web page that is still loading without a bitmap.
        leftProgress.setVisibility(isWebPageBlank(leftView) ? View.VISIBLE : View.GONE);
        rightProgress.setVisibility(isWebPageBlank(rightView) ? View.VISIBLE : View.GONE);

        // Local page views share one PhotoBookEventHandler. Any exception from the casts or
        // listener calls is only printed.
        if (previewSource == PreviewSource.LOCAL) {
            try {
                PhotoBookEventHandler eventHandler = new PhotoBookEventHandler();
                leftPageView = (WDPageView) leftView;
                if (leftPageView != null) {
                    leftPageView.setPhotoBookListener(eventHandler);
                }

                rightPageView = (WDPageView) rightView;
                if (rightPageView != null) {
                    rightPageView.setPhotoBookListener(eventHandler);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Gets the page view shown in the page containers, from the cache if possible.
     */
    private View getPageView(int index) {
        int w = 0;
        int h = 0;

        if (!isLandscape && layoutMode == 1) {
            w = (int) scaledPageWidth;
            h = (int) scaledPageHeight;
        } else {
            w = viewWidth;
            h = viewHeight;
        }

        if (pageViewCache[index] != null && pageViewCache[index].get() != null) {
            if (previewSource == PreviewSource.LOCAL) {
                // Refresh the bitmaps to match new W/H
                if (isRefreshing)
                    ((WDPageView) pageViewCache[index].get()).refresh();
                else
                    ((WDPageView) pageViewCache[index].get()).scaleToSize(viewWidth, viewHeight, new PageImageListener());
            } else {
                WDWebPageView webPageView = ((WDWebPageView) pageViewCache[index].get());
                webPageView.onPageSizeChanged(viewWidth, viewHeight);
            }
            return pageViewCache[index].get();
        }

        View v = createPageView(index, w, h, null, false);
        pageViewCache[index] = new SoftReference<View>(v);
        return v;
    }

    /**
     * Fills the six curl slots with pages around spread index*2. For an inner spread 3 (page 6)
     * the slots hold pages 3 to 8, so the visible pages 5 and 6 sit in slots 2 and 3. The cover
     * takes pages 0 to 2, and spread 1 takes pages 0 to 4 from slot 1. The spread before the back
     * leaves slot 5 empty, and the last spread, with spreadCount 11, takes pages 19 to 21.
     */
    private View[] prepareCurlViews(int index) {
        clearCurlViews();

        curlIndex = index;
        int extra; // Used to pre-fetch previous and next views

        index = index * 2;
        extra = 1;
        if (index == 0) { // The cover page
            curlPageProvider.setPageCount(2);
            curlViews[0] = getCurlPageView(index);
            curlViews[1] = getCurlPageView(index + 1);
            curlViews[2] = getCurlPageView(index + 2);
            curlViews[3] = null;
            curlViews[4] = null;
            curlViews[5] = null;
        } else if (index == 2) {
            curlPageProvider.setPageCount(4);
            curlViews[0] = null;
            curlViews[1] = getCurlPageView(index - 2);
            curlViews[2] = getCurlPageView(index - 1);
            curlViews[3] = getCurlPageView(index);
            curlViews[4] = getCurlPageView(index + extra);
            curlViews[5] = getCurlPageView(index + extra + 1);
        } else if (index == (spreadCount - 1) * 2) { // The second to last spread
            curlPageProvider.setPageCount(4);
            curlViews[0] = getCurlPageView(index - extra - 2);
            curlViews[1] = getCurlPageView(index - extra - 1);
            curlViews[2] = getCurlPageView(index - extra);
            curlViews[3] = getCurlPageView(index);
            curlViews[4] = getCurlPageView(index + extra);
            curlViews[5] = null;

        } else if (index == spreadCount * 2) { // The last spread
            curlPageProvider.setPageCount(2);
            curlViews[0] = getCurlPageView(index - extra - 2);
            curlViews[1] = getCurlPageView(index - extra - 1);
            curlViews[2] = getCurlPageView(index - extra);
            curlViews[3] = null;
            curlViews[4] = null;
            curlViews[5] = null;
        } else {
            curlPageProvider.setPageCount(4);
            curlViews[0] = getCurlPageView(index - extra - 2);
            curlViews[1] = getCurlPageView(index - extra - 1);
            curlViews[2] = getCurlPageView(index - extra);
            curlViews[3] = getCurlPageView(index);
            curlViews[4] = getCurlPageView(index + extra);
            curlViews[5] = getCurlPageView(index + extra + 1);
        }
        return curlViews;
    }

    /**
     * Drops every bitmap and detaches the loading listener from each old slot view. The views
     * themselves stay in pageViewCache.
     */
    private void clearCurlViews() {
        for (int i = 0; i < 6; i++) {
            curlBitmaps[i] = null;

            if (curlViews[i] != null) {
                if (previewSource == PreviewSource.LOCAL) {
                    ((WDPageView) curlViews[i]).setPageLoadingListener(null);
                }
                curlViews[i] = null;
            }
        }
    }

    /**
     * Gets the page view used for the curl bitmaps, from the cache if possible.
     */
    private View getCurlPageView(int index) {
        int w = 0;
        int h = 0;

        if (!isLandscape && layoutMode == 1) {
            w = (int) scaledPageWidth;
            h = (int) scaledPageHeight;
        } else {
            w = viewWidth;
            h = viewHeight;
        }

        if (pageViewCache[index] != null && pageViewCache[index].get() != null) {
            if (previewSource == PreviewSource.LOCAL) {
                ((WDPageView) pageViewCache[index].get()).refresh();
            } else {
                if (isRefreshing)
                    ((WDWebPageView) pageViewCache[index].get()).onPageSizeChanged(viewWidth, viewHeight);
                else
                    ((WDWebPageView) pageViewCache[index].get()).applyScale(viewWidth, viewHeight);
            }
            return pageViewCache[index].get();
        }

        View v = createPageView(index, w, h, new PageImageListener(), false);
        pageViewCache[index] = new SoftReference<View>(v);
        return v;
    }

    /**
     * Creates a page view for the given index.
     */
    private View createPageView(int index, int width, int height, PageImageListener callback,
            boolean viewFrozen) {
        View view = null;

        switch (previewSource) {

            case LOCAL:
                view = photoBook.getPageAt(index).createPageViewLegacy(activity, width, height, callback, false);
                ((WDPageView) view).setCaptionsVisible(false);
                ((WDPageView) view).refresh();
                break;
            case WEB:
                WDWebPageView webView = new WDWebPageView(getContext());
                webView.setPage(mUrls.get(index), index, getPageCount(), width, height, new WebPageListener());
                view = webView;
                break;
        }

        return view;
    }

    public void reloadSpreads(boolean refresh) {
        // Reloads the spread currently shown.
        loadSpread(curIndex, refresh);
    }

    /**
     * isRefreshing stays true for the whole reload. With refresh, the cache and spreadCount are
     * rebuilt from the current page count, so every view is created again.
     */
    public void loadSpread(final int index, boolean refresh) {
        this.isRefreshing = true;

        // Clear the page cache
        if (refresh) {
            pageViewCache = new SoftReference[getPageCount()];

            setSpreadCount(getPageCount() / 2);
        }

        layoutSpreadViews(rootView);
        cacheCurlBitmaps(index);

        // The curl index is set in a posted runnable, so it runs after the work already queued.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                curlView.setCurrentIndex(index == 0 ? 0 : 2);
            }
        });

        this.isRefreshing = false;
    }

    private void animateScroll(float direction) {
        animatePageScroll(direction, null);
    }

    /**
     * Maps the last scroll direction to a screen mode: 1 gives mode 2 and 0 gives mode 1, while -1
     * leaves the mode as it was. It then relays out and clears the translate animation, so the
     * layer rests at its new margins.
     */
    private void handleCurlMessage(Message msg) {

        int direction = lastAni_direction;

        if (direction == 1) {
            screenMode = 2;
        } else if (direction == 0) {
            screenMode = 1;
        }

        refreshLayout();

        pageLayer.clearAnimation();

        if (temp != null) {
            temp.onEditFinished();
            temp = null;
        }
    }

    /**
     * Animates the spread when shifting the views after a curl.
     *
     * @param direction
     * fraction of the layer width to move by; positive moves to the right.
     */
    private void animatePageScroll(float direction, final PageEditCallback pageScrollHandler) {
        if (isAnimating) {
            Logger.e(TAG, "pageScrollAnimator return--->bIsAnimation = " + isAnimating + ", isLandscape = "
                    + isLandscape);
            return;
        }

        int direction_int = 1;
        isLeftPage = direction > 0;
        if (direction > 0) {
            direction_int = 0;
        }
        if (direction_int == lastAni_direction) {
            Logger.e(TAG, "pageScrollAnimator--->need not animation!");
            return;
        }
        lastAni_direction = direction_int;
        this.temp = pageScrollHandler;
        final Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.d(TAG, "pageScrollAnimator--->onAnimationEnd");

                // The 1001 message is handled directly here rather than sent through the handler.
                Message msg = Message.obtain(mHandler, 1001, lastAni_direction, 0);
                handleCurlMessage(msg);

                isAnimating = false;

                if (rightPageView != null) {
                    rightPageView.setBorderVisible(true);
                }
                if (leftPageView != null) {
                    leftPageView.setBorderVisible(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
                setBlankLayerVisible(true);

                if (rightPageView != null) {
                    rightPageView.setBorderVisible(false);
                }
                if (leftPageView != null) {
                    leftPageView.setBorderVisible(false);
                }

                if (temp != null) {
                    temp.onEditStarted();
                }
            }

        };

        // A 200 ms horizontal translate by the given fraction of the layer's own width; 0.25 moves
        // a two-page layer by half a page.
        int ani_duration = 200;

        ViewAnimations.doTranslateAnimation(pageLayer, ani_duration, true, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, direction, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                listener);

    }

    /**
     * Mirror image
     */
    private Bitmap mirrorBitmap(Bitmap bitmap) {

        if (null == bitmap) {
            return null;
        }
        try {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(1, -1);

            matrix.postRotate(-180);

            Bitmap socketBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            Canvas sockCanvas = new Canvas(socketBitmap);
            sockCanvas.drawBitmap(socketBitmap, new Rect(0, 0, socketBitmap.getWidth(), socketBitmap.getHeight()),
                    new Rect(0, 0, socketBitmap.getWidth(), socketBitmap.getHeight()), null);
            return socketBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only for a web page view that is still loading and has no bitmap in its image view.
     */
    private boolean isWebPageBlank(View pageView) {
        boolean r = false;

        if (pageView != null && previewSource == PreviewSource.WEB && pageView instanceof WDWebPageView) {
            WDWebPageView webPage = (WDWebPageView) pageView;

            boolean hasImage = webPage.getPageImageView() != null && webPage.getPageImageView().getDrawable() != null
                    && webPage.getPageImageView().getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) webPage.getPageImageView().getDrawable()).getBitmap() != null;

            if (webPage.isLoading() && !hasImage) {
                r = true;
            }
        }

        return r;
    }

    /**
     * Matches by identity, so only a view currently in a curl slot updates its bitmap.
     */
    private void cacheCurlBitmap(WDPageView vp) {
        for (int i = 0; i < curlViews.length; i++) {
            if (vp == curlViews[i]) {
                curlBitmaps[i] = vp.getCachedBmpOfView();
                break;
            }
        }
    }

    private void onWebPageLoaded(WDWebPageView vp) {
        // Pages that have been removed from their container keep their progress bar state.
        if ("left".equals(vp.getTag()) && vp.getParent() != null) {
            leftProgress.setVisibility(View.GONE);
        } else if ("right".equals(vp.getTag()) && vp.getParent() != null) {
            rightProgress.setVisibility(View.GONE);
        }

        for (int i = 0; i < curlViews.length; i++) {
            if (vp == curlViews[i]) {
                curlBitmaps[i] = createPageBitmap(curlViews[i]);
                Logger.d(TAG, "onImageLoadingComplete: mCurlDatas[" + i + "] == " + curlBitmaps[i] + "  view = " + vp);
                break;
            }
        }

        // Spread index of the loaded page
        int index_loading = vp.getIndex() / 2;

        if (vp.getIndex() % 2 == 1)
            index_loading = index_loading + 1;

        // Only a page from the current spread, or from spread 0, resets the curl index; other
        // loads only update their slot bitmap.
        if (Math.abs(index_loading - curIndex) >= 1 && index_loading != 0) {
            Logger.e(TAG, "onImageLoadingComplete--->index_loading != m_PB_curIndex" + ", load = " + index_loading
                    + ", current = " + curIndex);
            return;
        }

        curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);
    }

    /**
     * The index is stored even before the curl view exists, and passed on once it does.
     */
    public void setCurIndex(int index) {
        curIndex = index;
        if (curlView == null) {
            Logger.e(TAG, "setIndexOfBook--->mCurlView==null!");
            return;
        }
        curlView.setIndexOfBook(index);
    }

    public void setSpreadCount(int count) {
        spreadCount = count;
        if (curlView == null) {
            Logger.e(TAG, "setCountOfBook--->mCurlView==null!");
            return;
        }
        curlView.setCountOfBook(count);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is expected to be a BaseActivity; onDetach clears it again.
        activity = (BaseActivity) context;
    }

    /**
     * Listener for the live local page views. Only double taps, page index changes and page
     * selection do anything here.
     */
    private class PhotoBookEventHandler implements PageActionListener {
        @Override
        public void onPageAdded(WDPageView paramPageEntry) {
        }

        @Override
        public void onPageDeleted(WDPageView paramPageEntry) {
        }

        @Override
        public void onPageViewTouched(WDPageView v, View vv, boolean bT, boolean bL) {
        }

        @Override
        public void onPageDragged(WDPageView page, View v) {
        }

        @Override
        public void onPageDoubleTapped(WDPageView pageEntry, View v) {
            // Pages in mask mode are not enlarged or shrunk.
            if (pageEntry != null && pageEntry.getWDPage() != null && pageEntry.getWDPage().isMaskMode()) {

                Logger.e(TAG, "onPageDoubleClicked: page is mask mode, need not shrink or enlarge");
                return;
            }

            pageEntry.enlargeOrShrink();
        }

        @Override
        public void onPageIndexChanged(int index) {
            // Rebuilds the cache and moves to the spread of the given page: odd page 7 goes to
            // spread 4, and so does page 8. Then the spread views and curl bitmaps follow, in the
            // same order as a turn.
            isRefreshing = true;

            initPageCount();

            setCurIndex(index / 2);

            if (index % 2 == 1) {
                setCurIndex(index / 2 + 1);
            }

            layoutSpreadViews(rootView);
            cacheCurlBitmaps(curIndex);

            curlView.setCurrentIndex(curIndex == 0 ? 0 : 2);
            isRefreshing = false;
        }

        @Override
        public void setMenuEnabled(boolean enabled) {
        }

        @Override
        public void onPageSelected(WDPageView pageEntry) {

            if (pageEntry == null) {
                Logger.e(TAG, "onPageChanged--->pageView==null!");
                return;
            }

            // Odd page indices sit on the left in layoutSpreadViews, so they drive leftErrorBg,
            // and even ones drive rightErrorBg.
            int pageIndex = pageEntry.getPageIndex() % 2;
            boolean isRight = (pageIndex == 1);

            if (pageEntry.hasLowResolutionPhotoSlot()) {
                if (isRight) {
                    leftErrorBg.setVisibility(View.VISIBLE);
                } else {
                    rightErrorBg.setVisibility(View.VISIBLE);
                }
            } else {
                if (isRight) {
                    leftErrorBg.setVisibility(View.GONE);
                } else {
                    rightErrorBg.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean onMenuItemClicked(WDPageView base, View v, TextSlot index) {

            return false;
        }

        @Override
        public boolean onMenuItemLongClicked(WDPageView base, View v, GraphicSlot index) {

            return false;
        }

        @Override
        public void onPageViewClicked(WDPageView pageEntry, View galleryView) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after onAttach, so activity is already set when the orientation and display metrics
        // are read here.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        isLandscape = DisplayUtils.isScreenLandScape(activity);

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        Bundle bundle = getArguments();
        if (bundle != null && PreviewSource.fromString(bundle.getString("preview_source")) == PreviewSource.WEB) {
            previewSource = PreviewSource.WEB;

            try {
                // Placeholders are added before URL 1 and before the last URL. An odd count gets
                // one more before the last two entries: five URLs a to e become a, null, b, c, d,
                // null, null, e, which is eight pages and four spreads.
                JSONArray src_list = new JSONArray(bundle.getString("preview_book"));

                m_pageCount = bundle.getInt("page_count", src_list.length());

                is_square_book = bundle.getBoolean("is_purchased_book_square", false);

                for (int i = 0; i < src_list.length(); i++) {
                    if (i == 1 || i == (src_list.length() - 1))
                        mUrls.add(null);

                    mUrls.add(src_list.getString(i));
                }

                if (src_list.length() % 2 == 1 && mUrls.size() > 2) {
                    mUrls.add(mUrls.size() - 2, null);
                }

                // The web page ratio uses dimension version "1.2" and the square flag from the
                // arguments.
                pageRatio = DimensionHelper.getInstance().getPageRatioFor(isSquareLayout(), "1.2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            previewSource = PreviewSource.LOCAL;
            softCover = bundle.getBoolean("is_soft_cover", false);

            if (bundle != null && bundle.getString("uuid") != null && !bundle.getString("uuid").isEmpty()) {
                // The local book is looked up by the "uuid" argument, and the page ratio follows
                // that book.
                photoBook = PhotoBookManager.getInstance().getBookById(getArguments().getString("uuid"));
                pageRatio = DimensionHelper.getInstance().getPageRatio(photoBook);
            }
        }
    }

    private boolean isFrontCover(int curIndex) {
        // Only a local hard-cover book on spread 0 counts as a front cover with a spine.
        return curIndex == 0 && previewSource == PreviewSource.LOCAL && !softCover;
    }

    private boolean isSquareLayout() {
        // Local books report their own shape, while web previews use the flag read in onCreate.
        if (previewSource == PreviewSource.LOCAL && photoBook != null) {
            return photoBook.isSquare();
        }

        if (previewSource == PreviewSource.WEB) {
            return is_square_book;
        }
        return false;
    }

    private int getPageCount() {
        // Local mode counts pages with covers from photoBook; web mode counts mUrls, placeholders
        // included.
        if (previewSource == PreviewSource.LOCAL)
            return photoBook.getPageCountWithCover();
        else if (previewSource == PreviewSource.WEB)
            return mUrls.size();
        else
            return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The curl view resumes and the layout is recomputed, in case the size changed while
        // paused.
        curlView.onResume();
        refreshLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        curlView.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // An orientation flip sets needInit, so the next updateLayout rebuilds the spread views.
        // The reload with a fresh cache runs before the relayout.
        if (isLandscape != DisplayUtils.isScreenLandScape(activity)) {
            Logger.d(TAG, " orientation changed ");
            isLandscape = DisplayUtils.isScreenLandScape(activity);
            needInit = true;
        }

        reloadSpreads(true);

        refreshLayout();

        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both the next item and home close the activity. true is returned for every item.
        if (item.getItemId() == R.id.navigate_next) {
            Logger.d(TAG, "on next clicked");
            activity.finish();
        } else if (item.getItemId() == android.R.id.home) {
            Logger.d(TAG, "on home clicked");
            activity.finish();
        }
        return true;
    }
}
