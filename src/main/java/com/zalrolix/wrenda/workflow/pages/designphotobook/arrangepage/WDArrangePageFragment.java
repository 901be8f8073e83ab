/*
 * Shows the pages of the current photo book in a draggable grid and turns grid gestures, menu
 * picks and results from other screens into changes on the book held by PhotoBookManager.
 * updateDatas builds mDataList, a list of soft references to pages in which the first and last
 * page each appear twice, and the adapter draws its cells from that list, so grid positions run
 * one ahead of book page indexes. Page views carrying a PhotoBookListener send touches back here;
 * the touched view is kept in mMenuPageView, and results from the layout, cover and photo screens
 * are applied to that same view. After each structural edit the list is rebuilt or reshaped and
 * onBookLoaded redraws the grid.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PageAdder.PageInsertPosition;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.WrendaUtils;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.bottomsheet.AddPagesDialog;
import com.zalrolix.wrenda.workflow.pages.changelayout.ChangeLayoutManager;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageContextMenuBuilder;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageEditCallback;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.UndoRedoManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDPageNumberDialog;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.social.SelectMetadataActivity;
import com.zalrolix.wrendafr.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides being a fragment, it is the layout-menu, background-colour, page-number and adapter
 * listener, so those menus and the adapter call straight back into it. Much of its behaviour
 * branches on the hosting activity: WDDesignPhotoBookActivity, WDArrangePageActivity and
 * WDAddRemovePageActivity each take different paths in the options menu, the home button, drag
 * handling and progress display.
 */
public class WDArrangePageFragment extends WDPageBaseFragment implements WDLayoutMenuTabView.LayoutChangedListener,
        WDBackgroundColorAndPatternMenuView.OnColorSelectedListener, WDPageNumberDialog.PageNumberListener,
        PhotoBookArrangeAdapter.ArrangeListener {

    public static final String TAG = "WDArrangePageFragment";
    public static float DEFAULT_SCALE = 1.0f;

    /**
     * Created in onCreateView. Methods that can run before it, such as setGridDragable,
     * setCurrentPage and scrollToIndex, test it for null first.
     */
    protected DragGridViewNew mDragGridView;
    private Context mContext;
    /**
     * Chooses four grid columns when true and two when false. onConfigurationChanged and both size
     * observers set it again, the observers from isLandscape().
     */
    private boolean mIsLandscape;
    /**
     * Passed to showEditPage when a page view is clicked, deciding whether the caption editor
     * opens straight away.
     */
    private boolean mAutoShowEditCaption = false;

    /**
     * These six sizes are filled together by calculatePageSize from the root view's measured size;
     * getPageWidth and getScaledPageWidth trigger that calculation while the stored value is still
     * zero.
     */
    float mMarginLeft;
    float mMarginRight;
    float mPageWidth;// page width
    float mScaledPageWidth;
    float mDeskWidth;
    float mDeskHeight;

    /**
     * Only used by clearDragHelper, which clears it when set.
     */
    PageEditCallback mEditCallback;

    private DeskRootView mRootView;

    private int mUnusedMode = 2;
    /**
     * True only while onCreateView runs its first updateDatas, so that call can tell a recreate
     * that finds the list already filled apart from a normal rebuild.
     */
    private boolean mIsCreating = false;
    boolean mNeedRestoreScroll = true;// set when the orientation changes so the list position is restored
    /**
     * Cell size in pixels computed by updateDatas from the screen size; every page view made here
     * is created at this size, and getPageHeight returns the height.
     */
    private int mPageViewWidth = 0;
    private int mPageViewHeight = 0;
    /**
     * One entry per grid cell, in grid order. With a book of four pages it reads p0, p0, p1, p2,
     * p3, p3, six entries in all. Soft references may be cleared by the collector, so
     * getPageViewByIndex fetches the page again when get() returns null.
     */
    private ArrayList<SoftReference<WDPage>> mDataList = new ArrayList<>();
    private PhotoBookArrangeAdapter mAdapter;
    private int mActionBarHeight = 0;
    /**
     * Grid position to show. setCurrentPage clamps it at zero, setInitialIndex takes any value,
     * and scrollToIndexIfUnset only acts while it is negative.
     */
    private int mListIndex = 0;
    private WDSinglePageView mSinglePageView;
    /**
     * Kept by onMenuSwitched: the menu shown before the last switch and the one shown now, with
     * their heights in pixels, which are passed on to the single page view.
     */
    WDMenuViewBase mPreviousMenu = null;
    WDMenuViewBase mCurrentMenu = null;
    int mPreviousMenuHeight = 0;
    int mCurrentMenuHeight = 0;
    /**
     * Snapshot image shown over the grid during a transition; message 1001 with arg1 of one and
     * onPageLayoutUpdated hide it again.
     */
    private ImageView mAnimationView;
    /**
     * True while no cell is being dragged. updateDragMode keeps it in step with the menu bar,
     * which is hidden for the length of a drag.
     */
    private boolean mDragMode = true;
    /**
     * The page view the current action applies to. Touch handlers, gotoChangeLayout, onPagesMoved
     * and the foil-cover result set it; onActivityResult, the context menu and onLayoutChanged act
     * on it. A result for request 1003 clears it afterwards.
     */
    private WDPageView mMenuPageView;

    /**
     * Becomes true once pages are reordered inside WDArrangePageActivity; the home button returns
     * it to the caller as the "isOrderChanged" extra.
     */
    private boolean mOrderChanged = false;
    /**
     * Duplicate of the book made before a removal (and after an addition), only when none exists
     * yet; restoreBackup makes it the current book again.
     */
    private PhotoBook mBackupBook = null;
    /**
     * Read from the activity's "mode" extra in onCreateView and defaults to zero; modes one and
     * two turn off reordering and the help item.
     */
    private int mArrangeMode = 0;
    /** The background last picked from the menu bar, handed on to the design activity. */
    private MenuItem2 mSelectedMenuItem;
    /**
     * First visible grid position, stored by the scroll listener whenever scrolling stops; -1
     * means not yet known, and getRestorePosition then falls back to the grid's current first
     * visible position.
     */
    private int mRestorePosition = -1;
    /**
     * Passed to every smooth scroll started here so the position is recorded when that scroll
     * comes to rest.
     */
    private AbsListView.OnScrollListener mScrollListener = null;
    /**
     * When true, landscape in normal mode is laid out like the other cases instead of being
     * skipped, and the adapter starts in compact mode.
     */
    private boolean mForceLayout = false;
    /**
     * Runs on the main thread. It is handed to the adapter in onCreateView and the size observer
     * posts work to it; each message code below maps to one action on this fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Code 1001: with arg1 equal to one the animation snapshot is dropped and the
                // single page view is shown on top; any other arg1 shows and re-enables the grid.
                case 1001:
                    if (msg.arg1 == 1) {
                        mDragGridView.clearAnimation();
                        mAnimationView.setVisibility(View.GONE);
                        mSinglePageView.setVisibility(View.VISIBLE);
                        mSinglePageView.bringToFront();
                    } else {
                        mDragGridView.setVisibility(View.VISIBLE);
                        mDragGridView.setEnabled(true);
                    }
                    break;

                // Code 1002: marks a reorder, but only inside WDArrangePageActivity, the one host
                // that reads this flag.
                case 1002:
                    if (getActivity() != null && getActivity() instanceof WDArrangePageActivity) {
                        mOrderChanged = true;
                        ((WDArrangePageActivity) getActivity()).setOrderChanged(mOrderChanged);
                    }
                    break;

                // Code 1003: removes the book page behind grid position arg1 through removePage.
                // Code 1004 runs the full delete path of onPageDeleted instead, including cover
                // clearing and the minimum page count.
                case 1003:
                    int index = msg.arg1;
                    removePage(index);
                    break;
                case 1004:
                    int pageIndex = msg.arg1;
                    onPageDeleted(pageIndex);
                    break;
                // Code 2001: the page view carried in obj gets a fresh PhotoBookListener so its
                // touches are routed back to this fragment.
                case 2001:
                    WDPageView photoView = (WDPageView) msg.obj;
                    if (photoView != null) {
                        photoView.setPhotoBookListener(new PhotoBookListener());
                    }

                    break;

            }
            super.handleMessage(msg);
        }
    };
    /**
     * Filled by PageContextMenuBuilder each time the context menu opens and emptied when the rear
     * cover is dragged.
     */
    private List<WrendaUtils.MenuAction> mContextMenuItems = new ArrayList<>();
    /**
     * Recycled in onDestroy when still present and not already recycled.
     */
    private Bitmap mBitmap = null;
    float mDownX = 0.0f;
    float mDownY = 0.0f;
    boolean mIsMoving = false;
    boolean mIsPressed = false;
    private boolean mIsLayoutPending = false;
    /**
     * Set through setPendingRefresh. It stops a recreate from being reported as one in updateDatas
     * and is cleared by the next updateDatas call; the list is rebuilt either way.
     */
    private boolean mPendingRefresh = false;

    /**
     * The value is read again by updateLayout and the size observers on each call, but it reaches
     * the adapter's compact mode only in onCreateView, so it must be set before the view is
     * created for that part to apply.
     */
    public void setForceLayout(boolean force) {
        this.mForceLayout = force;
    }

    /**
     * Sets if all cells can be dragged
     */
    public void setGridDragable(boolean bEnable) {
        if (null != mDragGridView) {
            mDragGridView.setIsDragable(bEnable);
        }
    }

    public PhotoBookArrangeAdapter getAdapter() {
        return mAdapter;
    }

    public DragGridViewNew getGridView() {
        return mDragGridView;
    }

    /** The album and source the photo picker opens on. */
    public void setAlbum(Album album, PhotoSource source) {
        this.album = album;
        this.photoSource = source;
    }

    /** Shows the page at the index (a grid position). */
    public void setCurrentPage(int index) {
        // Negative input is clamped, so an index of -3 shows position 0.
        mListIndex = Math.max(0, index);
        if (mDragGridView != null) {
            mDragGridView.setSelection(mListIndex);
        }
    }

    /** Reads the book's pages again and redraws the grid. */
    public void refreshPages() {
        // The list must be rebuilt before the adapter is told to redraw, because the adapter draws
        // its cells from mDataList.
        updateDatas();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** The book being arranged. */
    public PhotoBook getPhotoBook() {
        return PhotoBookManager.getInstance().getCurrentBook();
    }

    /** Height of one page in the grid, in pixels. */
    public float getPageHeight() {
        return mPageViewHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        // The root view reports its size changes to DeskSizeObserver and is registered for a
        // long-press context menu, which onDestroy unregisters.
        mRootView = (DeskRootView) inflater.inflate(R.layout.wd_arrangepage, container, false);
        mRootView.setSizeChangedObserver(new DeskSizeObserver());
        registerForContextMenu(mRootView);

        // Stays zero in the code shown here; updateLayout copies it into the grid's top margin.
        mActionBarHeight = 0;

        mOrderChanged = false;
        mDragGridView = (DragGridViewNew) mRootView.findViewById(R.id.dragGridViewNew);
        mDragGridView.setVisibility(View.VISIBLE);
        mDragGridView.setSizeChangedObserver(new GridSizeObserver());
        mDragGridView.setGridViewListener(new DragGridViewNew.GridViewListener() {
        });
        mSinglePageView = (WDSinglePageView) mRootView.findViewById(R.id.singlepageview);
        // The single page view starts hidden and is shown by message 1001; it gets a reference
        // back to this fragment.
        mSinglePageView.setVisibility(View.GONE);

        mSinglePageView.setFragment(this);

        mAnimationView = (ImageView) mRootView.findViewById(R.id.animationview);
        mAnimationView.setVisibility(View.GONE);

        // The flag is raised just around this call so updateDatas can spot a recreate, then
        // lowered for every later call.
        mIsCreating = true;
        updateDatas();
        mIsCreating = false;

        mArrangeMode = getActivity().getIntent().getIntExtra("mode", 0);
        // The adapter is built after updateDatas so it starts with a filled list; updateDatas
        // clears and refills that same list object later instead of replacing it.
        mAdapter = new PhotoBookArrangeAdapter(mContext, mDataList, mHandler, this);
        mAdapter.setMode(mArrangeMode);
        mAdapter.setCompactMode(mForceLayout);
        mDragGridView.setAdapter(mAdapter);
        // Modes one and two show the pages without allowing them to be reordered.
        if (mArrangeMode == 1 || mArrangeMode == 2) {
            mDragGridView.setReorderEnabled(false);
        }

        mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // A drag hides the menu bar at start and shows it again at the end. Dropping an item on
        // the drag target deletes the page at that grid position through onPageDeleted.
        mDragGridView.setDragListener(new DragGridViewNew.DragListener() {

            @Override
            public void onDragStart(int position) {
                updateDragMode(false);
            }

            @Override
            public void onDragEnd(int position) {
                updateDragMode(true);
            }

            @Override
            public void onDragItem(int position) {
                onPageDeleted(position);
            }
        });

        // Records where the user stopped scrolling; onClickDeletePage hands that position to the
        // add/remove screen. The log line prints the value from before the update.
        mScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Logger.d("rotate_restore", "onScrollStateChanged--->1 mRestorePosition = " + mRestorePosition);
                    mRestorePosition = view.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };

        // Outside normal mode the add/remove action bar is shown; toggleAddRemoveBar does nothing
        // for other hosts.
        if (!mAdapter.isNormalMode()) {
            toggleAddRemoveBar(true);
        }

        if (getActivity() instanceof WDDesignPhotoBookActivity
                && ((WDDesignPhotoBookActivity) getActivity()).needsMenuReset()) {
            ((WDDesignPhotoBookActivity) getActivity()).resetMenus();
        }

        // Only the add/remove host jumps straight to mListIndex here; the others are moved by
        // updateLayout's posted scroll.
        if (getActivity() != null && (getActivity() instanceof WDAddRemovePageActivity))
            mDragGridView.setSelection(mListIndex);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        if (null != mRootView) {
            unregisterForContextMenu(mRootView);
        }
        // The bitmap is recycled only when present and not already recycled, then dropped.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    protected void releaseRefs() {
        // After this, updateDatas and getPageViewByIndex return early because mContext is null,
        // and branches guarded by photoBookActivity are skipped.
        photoBookActivity = null;
        mContext = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity as context for page views and window metrics; onDetach clears it
        // again.
        mContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu on every resume, since its items depend on the host and the
        // mode.
        refreshOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Screen shown and hidden events go to the analytics tracker in onStart and onStop, so
        // each visible period is counted once.
        AmplitudeTracker.designBookScreenDisplayed(AmplitudeTracker.getSource());
    }

    @Override
    public void onStop() {
        super.onStop();
        AmplitudeTracker.designBookScreenHidden();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // With no data the bundle is null, and the branches below check it before reading extras.
        Bundle bundle = data != null ? data.getExtras() : null;
        // clean the preference in case the layout selection was cancelled in the change layout activity
        if ((bundle != null && bundle.containsKey("jumptoeditpage"))
                || resultCode == Activity.RESULT_CANCELED) {
            // Only when the change-layout screen stored the cancel flag: the "jumptoeditpage" key
            // is removed from this bundle, which the later edit-page checks read, and the flag is
            // cleared so it acts once.
            if (AppPreferences.instance().getBoolean("isCancelSelectLayout", false)) {
                if (bundle != null) {
                    bundle.remove("jumptoeditpage");
                }
                AppPreferences.instance().remove("isCancelSelectLayout");
            }
        }
        // Result of the change-layout screen opened for an inner page. On success the page at
        // "page_index" is re-attached to the book and its photos, shown in mMenuPageView, selected
        // and refreshed, and the edit page may open. The view is cleared afterwards; a non-OK
        // result clears it at once.
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                if (bundle != null) {
                    int pageIndex = data.getIntExtra("page_index", 0);
                    WDPage newPage = PhotoBookManager.getInstance().getCurrentBook()
                            .getPageAt(pageIndex);
                    // The picker's most recent album and source are kept so the next picker opens
                    // where the user left off.
                    if (data.getExtras().containsKey("latestAlbum")) {
                        album = (Album) data.getExtras().get("latestAlbum");
                    }
                    if (data.getExtras().containsKey("latestSource")) {
                        photoSource = (PhotoSource) data.getExtras().get("latestSource");
                    }

                    if (newPage != null) {
                        newPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
                        newPage.attachPhotos();
                        if (mMenuPageView != null) {
                            mMenuPageView.getWDPage();
                            mMenuPageView.replacePage(newPage);
                            if (mMenuPageView != null) {
                                mMenuPageView.notifyPageSelected();
                                mMenuPageView.refresh();
                                if (bundle.containsKey("jumptoeditpage")) {
                                    showEditPage(mMenuPageView, bundle.getBoolean("auto_show_edit_caption", false));
                                }
                                mMenuPageView = null;

                            }
                            // Runs only when a target view was present, after its content has been
                            // replaced.
                            updateLayout();
                        }
                    }
                }
            } else {
                mMenuPageView = null;
            }
        } else if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
            String bookinfoid = "";
            try {
                bookinfoid = new StringBuilder().append(PhotoBookManager.getInstance().getCurrentBook().getBookId())
                        .append(", ").append(ServerConfig.getInstallID()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (data != null) {
                // A result flagged "undo_from_merge_page" skips the page update and is reported
                // the same way as a missing bundle.
                if (bundle != null && !bundle.getBoolean("undo_from_merge_page", false)) {
                    int pageIndex = data.getIntExtra("page_index", 0);
                    WDPage newPage = PhotoBookManager.getInstance().getCurrentBook()
                            .getPageAt(pageIndex);
                    if (newPage != null) {
                        newPage.setBook(PhotoBookManager.getInstance().getCurrentBook());
                        newPage.attachPhotos();
                        // Both foil flags retarget the work to grid position 1 when the page index
                        // is 0, and to position 0 otherwise. While the list keeps the shape built
                        // by updateDatas, both positions hold book page 0.
                        if (bundle.containsKey("isJumpFromFoilAlert") && data
                                .getBooleanExtra("isJumpFromFoilAlert", false)) {
                            mMenuPageView = getPageViewByIndex(pageIndex == 0 ? 1 : 0);
                        }
                        if (bundle.containsKey("isOnlyShowFoilCover") && data.getBooleanExtra("isOnlyShowFoilCover", false)) {
                            mMenuPageView = getPageViewByIndex(pageIndex == 0 ? 1 : 0);
                        }
                        if (mMenuPageView != null) {
                            mMenuPageView.replacePage(newPage);
                        } else {
                            // When either the target view or the returned page is missing, an
                            // analytics event is sent and no page is replaced.
                            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-menu_PageView error!", "bookID=" + bookinfoid, Long.valueOf(1));
                        }
                    } else {
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-newPage error!", "bookID=" + bookinfoid, Long.valueOf(1));
                    }
                    if (newPage != null) {
                        // The template is looked up by the new page's id and applied through
                        // onLayoutChanged to the target view and the single page view.
                        LayoutTemplate lt = LayoutTemplateManager.getInstance()
                                .getTemplate(newPage.getTemplate().getTemplateId());
                        // If the target is the rear cover but the returned page is an inner page,
                        // the standard page template for the book's shape is used instead and the
                        // mismatch is reported with the template and book ids.
                        if (mMenuPageView != null && mMenuPageView.getPageType() == WDPage.PageType.CoverRear
                                && newPage.getPageType() == WDPage.PageType.Page) {
                            try {
                                lt = LayoutTemplateManager.getInstance().getPageTemplate(
                                        PhotoBookManager.getInstance().getCurrentBook()
                                                .isSquare());
                                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Rear Cover Losing", "newPage type is not CoverRear!", "template=" + newPage.getTemplate().getTemplateId() + "."
                                        + newPage.getTemplate().getVersionedId() + ", book="
                                        + PhotoBookManager.getInstance().getCurrentBook().getBookId()
                                        + ", " + AccountManager.getEmail(), Long.valueOf(1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        onLayoutChanged(lt);
                    }

                    // Needs the edit flag still present in the bundle and a target view; the
                    // cancel check above may have removed the flag.
                    if (bundle.containsKey("jumptoeditpage") && mMenuPageView != null) {
                        showEditPage(mMenuPageView,
                                bundle.getBoolean("auto_show_edit_caption"));
                    }

                } else {
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-bundle error!", "bookID=" + bookinfoid, Long.valueOf(1));
                }
            } else {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDArragePageFragment-data error!", "bookID=" + bookinfoid, Long.valueOf(1));
            }
            // Whatever happened above, a remaining target gets a listener if it has none and is
            // selected and redrawn.
            if (mMenuPageView != null) {
                if (mMenuPageView.getPhotoBookListener() == null) {
                    mMenuPageView.setPhotoBookListener(new PhotoBookListener());
                }
                mMenuPageView.notifyPageSelected();
                mMenuPageView.refresh();
            }
        } else if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            // A photo was picked for a slot of mMenuPageView. The slot comes from the tag on the
            // page's gesture image view; with no tag, the next empty slot is used.
            Photo photo = (Photo) data.getSerializableExtra("photo");
            String albumOfPhotoID = data.getStringExtra("albumName");
            if (mMenuPageView != null) {
                WDPhoto image = new WDPhoto();
                image.setFromSource(true);
                ImageTouchView itv = mMenuPageView.getM_gesture_imageView();
                String tag = null;
                if (itv != null) {
                    tag = (String) itv.getTag();
                    itv.clearMaskHelper();
                }
                WDPage page = mMenuPageView.getWDPage();
                if (tag == null || tag.length() == 0) {
                    // Free slot by count: with a three-photo template holding one photo, photo
                    // slot 1 for the page's layout mode is taken. With every slot filled, no slot
                    // is set.
                    if (mMenuPageView.getWDPage().getTemplate()
                            .getPhotoCount() > page.getPhotos().size()) {
                        PhotoSlot slot = page.getTemplate()
                                .getPhotoSlots(page.getLayoutMode())
                                .get(page.getPhotos().size());
                        image.setSlot(slot.title);
                    }
                } else {
                    image.setSlot(tag);
                }
                // The photo becomes a cart item of the book first, and the item id links the page
                // photo to it.
                CartItem addedItem = page.getBook().addPhotoItem(image,
                        albumOfPhotoID, photo);
                image.setPhotoId(addedItem.getItemId());
                WDFaceResult faceResult = data.getParcelableExtra("faceResult");
                // Face data from the picker is copied to the cart item only when the item has none
                // yet, and to the page photo only when it has none.
                if (addedItem.faces == null) {
                    if (faceResult != null) {
                        addedItem.setFaces(faceResult.getFaces());
                        addedItem.setFaceCenterX(faceResult.getFaceCenter().x);
                        addedItem.setFaceCenterY(faceResult.getFaceCenter().y);
                    }
                }
                if (image.getFaces() == null && faceResult != null) {
                    image.setFaces(faceResult.getFaces());
                    image.setFocusPoint(faceResult.getFaceCenter());
                }
                // Whatever photo held the target slot is removed before the new one is added and
                // made the page's main photo.
                page.removePhoto(page.findPhotoBySlot(tag));
                page.addPhotoToPage(image);
                page.setMainPhoto(image);
                // Edit info starts from the cart item's uri and the picked photo's pixel size.
                PhotoEditHelperBase.ImageSource source = new PhotoEditHelperBase.ImageSource(addedItem.getUri(), photo.width,
                        photo.height);
                page.initEditInfoDefault(image.getSlot(), image,
                        source);
                page.notifyBookChanged();
                mMenuPageView.resetImageView(tag);
                mMenuPageView.refresh();
            }
        } else if (requestCode == 1008) {
            // The static flag is cleared for any result; only an OK result records an undo step
            // for the current page and rebinds the page listener.
            WDDesignPhotoBookActivity.sIsAddRemovePageShown = false;
            if (resultCode == Activity.RESULT_OK) {
                UndoRedoManager.INSTANCE.recordPageChange(PhotoBookManager.getInstance().getCurrentBook().getCurrentPageIndex());
                notifyPhotoBookUpdated();
            }
        } else if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            // Metadata choices are applied first, and the page and listener are refreshed only
            // when something was applied.
            if (applyMetadataFromIntent(data, requestCode)) {
                if (mMenuPageView != null) {
                    mMenuPageView.refreshPage();
                }
                notifyPhotoBookUpdated();
            }
        } else if (requestCode == 1012 && resultCode == Activity.RESULT_OK) {
            notifyPhotoBookUpdated();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The builder fills both the menu and mContextMenuItems; onContextItemSelected reads the
        // choice back.
        PageContextMenuBuilder.instance().populateContextMenu(menu, v, menuInfo, mContextMenuItems, true);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group one is handled here, matching items by the ordinal of their MenuAction. The
        // logo show and hide items toggle the grid on the rear cover recorded when it was dragged;
        // any other item returns false so other handlers can take it.
        if (item.getGroupId() == 1) {
            if (WrendaUtils.MenuAction.MENU_REAR_LOGO_SHOW.ordinal() == item.getItemId()) {
                Logger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
                mMenuPageView.setGridVisible(true);
                return true;
            } else if (WrendaUtils.MenuAction.MENU_REAR_LOGO_HIDE.ordinal() == item.getItemId()) {
                Logger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
                mMenuPageView.setGridVisible(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so repeated rebuilds do not stack items. The early returns
        // skip the super call, leaving the menu empty.
        if (!isAdded()) {
            Logger.e(TAG, "onCreateOptionsMenu: not attached to activity");
            return;
        }
        menu.clear();
        // Outside normal mode, WDArrangePageActivity gets no items and other hosts get help except
        // in modes one and two.
        if (!mAdapter.isNormalMode()) {
            if (getActivity() != null && (getActivity() instanceof WDArrangePageActivity)) {
                return;
            } else {
                if (mArrangeMode != 1 && mArrangeMode != 2) {
                    super.addHelpMenuItem(menu);
                }
            }
        } else {
            if ((getActivity() != null) && (getActivity() instanceof WDArrangePageActivity)) {
                return;
            }
            // In normal mode nothing is shown when sending to friends; otherwise help is added,
            // then Submit for a social book or Checkout for any other. The string resource ids
            // double as item ids, which onOptionsItemSelected compares against.
            if (photoBookActivity != null && photoBookActivity.isSendToFriends()) {
                return;
            } else {
                if (mArrangeMode != 1 && mArrangeMode != 2) {
                    super.addHelpMenuItem(menu);
                }
                if (PhotoBookManager.getInstance().getCurrentBook() != null
                        && PhotoBookManager.getInstance().getCurrentBook().isSocialPhotoBook()) {
                    menu.add(0, R.string.SS_SELF_SERVICE_SUBMIT, 0, getResources().getString(R.string.SS_SELF_SERVICE_SUBMIT))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(0, R.string.TXT_CHECKOUT, 0, getResources().getString(R.string.TXT_CHECKOUT))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home: in the design activity it goes back unless the edit page is visible;
        // WDArrangePageActivity returns the reorder flag with an OK result;
        // WDAddRemovePageActivity finishes with OK.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                if (getActivity() instanceof WDDesignPhotoBookActivity) {
                    if (((WDDesignPhotoBookActivity) getActivity()).isEditPageVisible()) {
                        return false;
                    }

                    ((WDDesignPhotoBookActivity) getActivity()).goBack();
                } else if (getActivity() instanceof WDArrangePageActivity) {

                    Intent intent = new Intent();
                    intent.putExtra("isOrderChanged", mOrderChanged);
                    getActivity().setResult(Activity.RESULT_OK, intent);

                    getActivity().finish();

                    return true;
                } else if (getActivity() instanceof WDAddRemovePageActivity) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    return true;
                }
            }
            return false;
        } else if (item.getItemId() == R.string.TXT_CHECKOUT) {
            if (getActivity() != null && (getActivity() instanceof WDDesignPhotoBookActivity)) {
                ((WDDesignPhotoBookActivity) getActivity()).proceedToCheckout();
            }
            return false;
        } else if (item.getItemId() == R.string.SS_SELF_SERVICE_SUBMIT) {
            if (getActivity() != null && (getActivity() instanceof WDDesignPhotoBookActivity)) {
                ((WDDesignPhotoBookActivity) getActivity()).proceedToCheckout();
            }
            return false;
        } else if (item.getItemId() == R.string.orderconfirm_done) {
            if (getActivity() != null && (getActivity() instanceof WDDesignPhotoBookActivity)) {
                if (((WDDesignPhotoBookActivity) getActivity()).isEditPageVisible()) {
                    return false;
                }
            }

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

            return true;
        } else if (item.getItemId() == 10001) {
            if (getActivity() != null && (getActivity() instanceof WDDesignPhotoBookActivity)) {
                if (((WDDesignPhotoBookActivity) getActivity()).isEditPageVisible()) {
                    AppPreferences.instance().putString("livechat_track_param", WDEditPageFragment.class.getSimpleName());
                }
                super.showHelpSheet("WDArrangePageFragment");
            }
            return false;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The scroll position is restored only when the orientation really changes, and the
        // adapter's compact mode follows landscape from here on.
        boolean bIsPrevLandscape = mIsLandscape;
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(TAG, "onConfigurationChanged--->Landscape!");
            mIsLandscape = true;
        } else {
            Logger.d(TAG, "onConfigurationChanged--->portrait!");
            mIsLandscape = false;
        }
        if (mIsLandscape != bIsPrevLandscape) {
            mNeedRestoreScroll = true;
        }
        if (null != mAdapter) {
            mAdapter.setCompactMode(mIsLandscape);
        }

        // The design activity in mode zero leaves the grid as it is in landscape and only ends
        // drag mode; all other cases set four or two columns and rebuild everything.
        if (mArrangeMode == 0 && (getActivity() instanceof WDDesignPhotoBookActivity) && mIsLandscape) {
            Logger.d(TAG, "onConfigurationChanged--->Landscape! return-----------------------");
            if (!mDragMode) {
                updateDragMode(true);
            }
            super.onConfigurationChanged(newConfig);
            return;
        }

        if (mIsLandscape) {
            mDragGridView.setNumColumns(4);
            if (!mDragMode) {
                updateDragMode(true);
            }
        } else {
            mDragGridView.setNumColumns(2);
        }
        refreshAll();
        super.onConfigurationChanged(newConfig);
    }

    public void cancelDrag() {
        if (null != mDragGridView) {
            mDragGridView.cancelDrag();
        }
    }

    @Override
    public void onPagesAdded(int count, int type) {
        // Pages are always appended at the end; the type argument is not consulted.
        addPagesToBook(PageInsertPosition.END, -1, count, null, null);
    }

    /**
     * Adds quantity pages at the chosen place, optionally filled with photos and given extra
     * slots, then rebuilds the list and scrolls to the first new page. A negative quantity is
     * rejected, while zero still runs the rebuild and scroll.
     */
    private void addPagesToBook(final PageInsertPosition currentPos, int beforeIndex, int quantity,
                                final ArrayList<String> photoPathList,
                                final ArrayList<String> slotNameList) {
        if (quantity < 0) {
            Logger.e(TAG, "setItemQuantity--->quantity < 0!");
            return;
        }

        int startIndex = -1;

        // The manager's backup is taken before the book changes.
        PhotoBookManager.getInstance().backupCurrentBook();
        if (photoPathList != null && !photoPathList.isEmpty()) {
            PhotoBookManager.getInstance().getCurrentBook()
                    .addPagesWithPhotosAt(currentPos, beforeIndex, quantity, photoPathList);
        } else {
            PhotoBookManager.getInstance().getCurrentBook()
                    .addPagesAt(currentPos, beforeIndex, quantity);
        }

        // Grid position of the first new page, worked out after the addition: BEGIN gives 2, AFTER
        // gives beforeIndex + 2, anything else the inner page count plus 3, so a book with 22
        // inner pages after adding gives 25.
        startIndex = PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() + 3;
        if (currentPos == PageInsertPosition.BEGIN) {
            startIndex = 2;
        } else if (currentPos == PageInsertPosition.AFTER) {
            startIndex = beforeIndex + 2;
        }

        // Every slot name is added to each of the quantity pages starting at that position;
        // missing pages are skipped.
        if (slotNameList != null && slotNameList.size() > 0) {
            for (String str : slotNameList) {
                for (int i = 0; i < quantity; i++) {
                    WDPage page = PhotoBookManager.getInstance().getCurrentBook()
                            .getPageAt(startIndex + i);
                    if (page != null) {
                        page.addSlot(str);
                    }
                }
            }
        }

        if (mBackupBook == null) {
            mBackupBook = PhotoBookManager.getInstance().getCurrentBook().duplicateBook(true);
        }
        updateDatas();
        onBookLoaded();
        if (startIndex >= 0) {
            final int finalStartIndex = startIndex;
            // Posted so the scroll runs after the adapter has processed the refresh above.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scrollToIndex(finalStartIndex);
                }
            });
        }
    }

    public void setCurrentPageView(View pageView) {
        mMenuPageView = (WDPageView) pageView;
    }

    public void refreshAll() {
        // Order matters: sizes first, then the list, then the adapter redraw, then the listener
        // rebind on the rebuilt first entry.
        updateLayout();
        updateDatas();
        onBookLoaded();
        notifyPhotoBookUpdated();
    }

    public void updateLayout() {
        // Landscape in normal mode is left alone unless forced, and nothing is done before the
        // grid exists.
        if (!mForceLayout && mIsLandscape && mAdapter.isNormalMode()) {
            Logger.e(TAG, "updateLayout--->isLandscape!");
            return;
        }
        if (mDragGridView == null) {
            Logger.e(TAG, "updateLayout--->mDragGridView==null!");
            return;
        }

        mActionBarHeight = 0;
        Logger.e(TAG, "updateLayout--->heightActionBar = " + mActionBarHeight);

        WindowManager windowManager = (WindowManager) PurpleRainApp.getLastInstance()
                .getSystemService(Context.WINDOW_SERVICE);
        // Columns take the full screen width: a screen 1080 px wide gives 540 px per column in
        // portrait and 270 px in landscape.
        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        if (mIsLandscape) {
            String str = "-------------------------updateLayout---Landscape-----------------------------";
            Logger.i(TAG, str);

            mDragGridView.setNumColumns(4);
            mDragGridView.setColumnWidth(screenWidth / 4);
            mAdapter.setCellWidth(screenWidth / 4);
        } else {
            String str = "-------------------------updateLayout---Portrait-----------------------------";
            Logger.i(TAG, str);

            mDragGridView.setNumColumns(2);
            mDragGridView.setColumnWidth(screenWidth / 2);
            mAdapter.setCellWidth(screenWidth / 2);
        }
        if (getActivity() != null && (getActivity() instanceof WDAddRemovePageActivity)) {
            Logger.d(TAG, "updateLayout--->is WDAddRemovePageActivity");
        } else {
            // Outside the add/remove host, one smooth scroll to mListIndex is posted after the
            // layout pass, and only while mNeedRestoreScroll is set; it is cleared once done.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    if (mNeedRestoreScroll) {
                        PageViewUtils.smoothScrollToPositionFromTop(mDragGridView, mListIndex, mScrollListener);
                        if (mSinglePageView.getVisibility() != View.VISIBLE) {
                            mSinglePageView.setVisibility(View.VISIBLE);
                            mSinglePageView.setVisibility(View.GONE);
                        }
                        mNeedRestoreScroll = false;
                    }
                }
            });
        }
        // The grid's top margin takes mActionBarHeight, and the target view and the single page
        // view's status bar height are refreshed.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mDragGridView.getLayoutParams();
        layoutParams.topMargin = mActionBarHeight;
        mDragGridView.setLayoutParams(layoutParams);
        if (mMenuPageView != null) {
            mMenuPageView.refresh();
        }
        mSinglePageView.setStatusBarHeight(getStatusBarHeight());
    }

    public void updateDatas() {
        // Without a context no window metrics can be read, so the list is left as it was.
        if (mContext == null) {
            Logger.e(TAG, "updateDatas--->m_context == null");
            return;
        }
        // A recreate that finds a filled list with the same page count and no pending refresh is
        // reported as an analytics event; the list is rebuilt in every case.
        if (mIsCreating) {
            if (mDataList != null && mDataList.size() > 0 && !isBookCountChanged() && !mPendingRefresh) {
                Logger.d(TAG, "updateDatas--->filter! just recreate");
                try {
                    String bookinfoid = PhotoBookManager.getInstance().getCurrentBook() != null
                            ? PhotoBookManager.getInstance().getCurrentBook().getBookId() : "";
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing",
                            "WDArragePageFragment-updateDatas!",
                            "book=" + bookinfoid + ", " + ServerConfig.getInstallID(), Long.valueOf(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mIsCreating = false;
            }
        }
        if (mPendingRefresh) {
            mPendingRefresh = false;
        }
        Logger.e("WREN-3644", "updateDatas!");

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // Wider than tall counts as landscape, with four cells per row; each cell loses two edge
        // margins and the height follows the page ratio. A portrait screen 1080 px wide with a
        // margin of 10 gives 540 - 20 = 520 px width.
        if (screenWidth > screenHeight) {
            mPageViewWidth = (int) ((screenWidth / 4) - (2 * PhotoBookArrangeAdapter.EDGE_MARGIN));
            mPageViewHeight = (int) (mPageViewWidth * DimensionHelper.getInstance().getCurrentPageRatio());
        } else {
            mPageViewWidth = (int) ((screenWidth / 2) - (2 * PhotoBookArrangeAdapter.EDGE_MARGIN));
            mPageViewHeight = (int) (mPageViewWidth * DimensionHelper.getInstance().getCurrentPageRatio());
        }
        // The list is cleared and refilled in place. Positions 0 and count - 1 are each added
        // twice, so the list holds count + 2 entries.
        mDataList.clear();
        int count = PageViewFactory.instance().getPhotoBookWidth();
        for (int i = 0; i < count; i++) {
            WDPage page = null;
            if (i == 0) {
                page = PageViewFactory.instance().getPageByIndex(0);
                mDataList.add(new SoftReference<WDPage>(page));
            } else if (i == (count - 1)) {
                page = PageViewFactory.instance().getPageByIndex(count - 1);
                mDataList.add(new SoftReference<WDPage>(page));
            }

            page = PageViewFactory.instance().getPageByIndex(i);
            mDataList.add(new SoftReference<WDPage>(page));
        }

        // The adapter's cache is evicted so cells are redrawn from the new entries.
        if (mAdapter != null) {
            mAdapter.evictCache();
        }
    }

    @Override
    public void onBookLoaded() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void closeBackgroundMenu() {
        // Only when the design activity reports blank photo slots: its background menu is closed
        // and the menu bar shown with no callback.
        if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
            if (((WDDesignPhotoBookActivity) getActivity()).hasBlankPhotoSlots()) {
                ((WDDesignPhotoBookActivity) getActivity()).toggleBackgroundMenu(false);
                ((WDDesignPhotoBookActivity) getActivity()).setMenuBarVisible(true,
                        (MenuBarCallbacks.MenuBarCallback) null);
            }
        }
    }

    @Override
    public void onPageIndexChanged(WDPageView pageView, int pageIndex) {
        // The book is backed up, the grid redrawn and the listener rebound; the view and index
        // passed in are not read.
        PhotoBookManager.getInstance().backupCurrentBook();
        onBookLoaded();
        notifyPhotoBookUpdated();
    }

    @Override
    public void onLayoutChanged(LayoutTemplate template) {
        // The template is applied both to the target view and to the page in the single page view,
        // and each notifies its book.
        if (mMenuPageView != null) {
            mMenuPageView.applyPageChange(template);
            if (mMenuPageView.getWDPage() != null) {
                mMenuPageView.getWDPage().notifyBookChanged();
            }
        }

        if (mSinglePageView != null && mSinglePageView.getPageView() != null) {
            mSinglePageView.getPageView().applyPageChange(template);
            if (mSinglePageView.getPageView().getWDPage() != null) {
                mSinglePageView.getPageView().getWDPage().notifyBookChanged();
            }
        }
    }

    /**
     * Keeps the previous and current menus and their heights and hands the heights to the single
     * page view before laying out again. Switching from a 300 px menu to a 200 px one passes
     * current 200 and previous 300.
     */
    public void onMenuSwitched(WDMenuViewBase newMenu) {
        if (mCurrentMenu == null) {
            Logger.e(TAG, "updateLayoutByMenuSwitch--->currentMenuContainerView==null!");
        }
        int nPreviouMenuHeight = 0, nCurrentMenuHeight = 0;
        // A null menu resets all menu state to nothing and zero.
        if (newMenu == null) {
            Logger.e(TAG, "updateLayoutByMenuSwitch--->newMenu==null!");
            mPreviousMenu = null;
            mCurrentMenu = null;
            mCurrentMenuHeight = 0;
            mPreviousMenuHeight = 0;
        } else {
            if (newMenu != null && mCurrentMenu != null) {
                try {
                    nCurrentMenuHeight = newMenu.getMenuTotalHeightInPixels();
                    nPreviouMenuHeight = mCurrentMenu.getMenuTotalHeightInPixels();
                    mPreviousMenu = mCurrentMenu;
                    mCurrentMenu = newMenu;
                    mCurrentMenuHeight = nCurrentMenuHeight;
                    mPreviousMenuHeight = nPreviouMenuHeight;
                } catch (Exception e) {
                    e.printStackTrace();
                    nPreviouMenuHeight = 0;
                    mCurrentMenu = newMenu;
                    mPreviousMenu = null;
                    mCurrentMenuHeight = nCurrentMenuHeight;
                    mPreviousMenuHeight = 0;
                }
            } else {
                // First menu, with no current one yet: it is recorded but both heights passed on
                // stay zero.
                mCurrentMenu = newMenu;
                mPreviousMenu = null;
                mCurrentMenuHeight = nCurrentMenuHeight;
                mPreviousMenuHeight = nPreviouMenuHeight;
            }
        }
        if (mSinglePageView != null) {
            mSinglePageView.setCurrentMenuHeight(nCurrentMenuHeight);
            mSinglePageView.setPreviousMenuHeight(nPreviouMenuHeight);
        }
        updateLayout();
    }

    private void calculatePageSize() {
        mDeskWidth = mRootView.getWidth();
        mDeskHeight = mRootView.getHeight();
        if (mIsLandscape) {
            String str = "-------------------------calculatePageSize---Landscape-----------------------------";
            Logger.i(TAG, str);

            // Ten percent margin on each side. A desk 1000 px wide gives 800 px in portrait and
            // two pages of 400 px in landscape; the scaled width multiplies that by the page
            // ratio.
            mMarginLeft = mDeskWidth * 0.1f;
            mMarginRight = mMarginLeft;
            mPageWidth = (mDeskWidth - mMarginLeft - mMarginRight) / 2.0f;
            mScaledPageWidth = mPageWidth * DimensionHelper.getInstance().getCurrentPageRatio();
        } else {
            String str = "-------------------------calculatePageSize---Portrait-----------------------------";
            Logger.i(TAG, str);

            mMarginLeft = mDeskWidth * 0.1f;
            mMarginRight = mMarginLeft;
            mPageWidth = (mDeskWidth - mMarginLeft - mMarginRight);
            mScaledPageWidth = mPageWidth * DimensionHelper.getInstance().getCurrentPageRatio();
        }
    }

    public float getScaledPageWidth() {
        // Computed lazily; while the root view is unmeasured the result stays zero and is computed
        // again on the next call.
        if (Float.compare(mScaledPageWidth, 0) == 0) {
            calculatePageSize();
        }

        return mScaledPageWidth;
    }

    public float getPageWidth() {
        if (Float.compare(mPageWidth, 0) == 0) {
            calculatePageSize();
        }

        return mPageWidth;
    }

    public void clearDragHelper() {
        if (null != mEditCallback) {
            mEditCallback.clear();
        }
    }

    @Override
    public void onPagesChanged(ArrayList<WDPage> updatedPage) {
        // A null or empty list does nothing; otherwise the grid scrolls to the first updated page,
        // the cache is evicted and the grid redrawn.
        if (updatedPage != null && updatedPage.size() > 0) {
            int mUpdatePageIndex = PhotoBookManager.getInstance().getCurrentBook()
                    .getPageIndex(updatedPage.get(0));
            if (mDragGridView != null) {
                mDragGridView.smoothScrollToPosition(mUpdatePageIndex);
            }
            mAdapter.evictCache();
            onBookLoaded();
        }
    }

    @Override
    public void onBookChanged() {
        super.onBookChanged();
        // Shows the portrait tips dialog; its OK button only closes it, and any exception from
        // building or showing it is printed and ignored.
        try {
            AlertDialog alerDialog = new AlertDialog.Builder(mContext).setTitle(R.string.TXT_TITLE_ARRANGEPAGES)
                    .setMessage(R.string.DLG_TEXT_ARRANGEPAGES_TIPS_INPORTRAIT)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    }).create();

            alerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPhotosChanged() {
        super.onPhotosChanged();
        // Whenever attached, the host is cast to the design activity to show its background menu.
        if (getActivity() != null) {
            ((WDDesignPhotoBookActivity) getActivity()).toggleBackgroundMenu(true);
        }
    }

    @Override
    public void onCoverChanged() {
        // Opens the add pages dialog. A book already at the maximum for its shape gets the warning
        // dialog instead.
        if (getActivity() == null) {
            Logger.e(TAG, "onClickAddPage--->getActivity()==null!");
            return;
        }
        super.onCoverChanged();

        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        if (photoBook == null) {
            return;
        }

        if (photoBook.getInnerPageCount() >= DeveloperPreference.pageMaxNum(photoBook.isSquare())) {
            PhotoBook.showMaximumWarningDialog(getActivity(), photoBook.isSquare());
        } else {
            // The dialog offers at most the remaining room: a maximum of 100 with 40 inner pages
            // allows 60 more.
            AddPagesDialog dlgAdd = AddPagesDialog.newInstance(AppStrings.getString(R.string.TXT_MENU_ADDPAGES),
                    PageInsertPosition.END, DeveloperPreference.pageMaxNum(photoBook.isSquare()) - photoBook.getInnerPageCount(),
                    1, PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount(), 1);
            dlgAdd.setPageAddListener(new AddPagesDialog.PageAddListener() {

                @Override
                public void onPagesChosen(PageInsertPosition currentPos, int beforeIndex, int quantity,
                                       ArrayList<String> photoPathList, ArrayList<String> slotNameList) {
                    // Chosen pages go through addPagesToBook, then the undo manager records the
                    // current page.
                    addPagesToBook(currentPos, beforeIndex, quantity, photoPathList, slotNameList);
                    UndoRedoManager.INSTANCE.recordPageChange(PhotoBookManager.getInstance().getCurrentBook().getCurrentPageIndex());
                }

            });
            dlgAdd.show(getActivity().getSupportFragmentManager(), "AddPagesDialog");
        }
    }

    @Override
    public void onClickDeletePage() {
        if (getActivity() == null) {
            Logger.e(TAG, "onClickDeletePage--->getActivity()==null!");
            return;
        }
        super.onClickDeletePage();

        // The add/remove screen opens in mode two at the last recorded scroll position; its result
        // arrives as request 1008.
        Intent intent = new Intent(getActivity(), WDAddRemovePageActivity.class);
        intent.putExtra("mode", 2);
        intent.putExtra("startindex", mRestorePosition);
        startActivityForResult(intent, 1008);
    }

    @Override
    public void onClickMetadata() {
        if (getActivity() == null || PhotoBookManager.getInstance().getCurrentBook() == null) {
            Logger.e(TAG, "onClickMetadata--->getActivity()==null || CurrentPhotoBook==null!");
            return;
        }
        super.onClickMetadata();

        // The current social metadata flags are passed so the screen opens with them preselected.
        // It is started from the activity, so this fragment sees the 1010 result only when the
        // activity passes it on.
        Intent intent = new Intent(getActivity(), SelectMetadataActivity.class);
        PhotoBook mCurrentPhotoBook = PhotoBookManager.getInstance().getCurrentBook();
        intent.putExtra("metadata_likes",
                mCurrentPhotoBook.isSocialLike());
        intent.putExtra("metadata_caption",
                mCurrentPhotoBook.isSocialComments());
        intent.putExtra("metadata_location",
                mCurrentPhotoBook.isSocialLocation());
        intent.putExtra("metadata_date", mCurrentPhotoBook.isSocialDate());
        getActivity().startActivityForResult(intent, 1010);
    }

    private void setBottomPadding(int padding) {
        // Bottom padding keeps the last row of cells above the menu bar.
        mDragGridView.setPadding(0, 0, 0, padding);
    }

    public void scrollToTop() {
        mDragGridView.smoothScrollToPosition(0);
        // Grid position 1 becomes the target when none is set.
        if (mMenuPageView == null) {
            mMenuPageView = getPageViewByIndex(1);
        }
    }

    private int getPreviousPageIndex(int pageIndex) {
        // Maps a grid position to a book page index. With 24 cells, position 5 gives page 4, while
        // positions 0 and 23 give -1.
        return pageIndex > 0 && pageIndex < mAdapter.getCount() - 1 ? pageIndex - 1 : -1;
    }

    @Override
    public void onColorSelected(MenuItem2 menuItem) {
        // Needs both a host and a book. The book is backed up before the colour is applied, and
        // the choice is kept and passed to the design activity so it survives there.
        if (photoBookActivity != null && PhotoBookManager.getInstance().getCurrentBook() != null) {
            photoBookActivity.setPendingEditFlag(true);
            PhotoBookManager.getInstance().backupCurrentBook();
            PhotoBookManager.getInstance().getCurrentBook().setBackgroundColor(menuItem);
            PhotoBookManager.getInstance().getCurrentBook()
                    .refreshViews(new PhotoBook.PhotoBookMarker() {
                    });

            this.mSelectedMenuItem = menuItem;
            if (getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity) getActivity()).setSelectedMenuItem(this.mSelectedMenuItem);
            }
            onBookLoaded();
        }
    }

    public void notifyPhotoBookUpdated() {
        // Binds a fresh listener to the view for grid position 0, or position 1 when that yields
        // no view, and marks it selected.
        if (mDataList != null && mDataList.size() > 0) {
            WDPageView photoView = getPageViewByIndex(0);
            if (photoView == null) {
                photoView = getPageViewByIndex(1);
            }
            if (photoView != null) {
                photoView.setPhotoBookListener(new PhotoBookListener());
                photoView.notifyPageSelected();
            }
        } else {
            Logger.e(TAG, "notifyPhotoBookUpdated---m_dataList==null");
        }
    }

    public int getRestorePosition() {
        // Falls back to the grid's first visible position the first time no scroll has been
        // recorded.
        if (mRestorePosition < 0) {
            mRestorePosition = mDragGridView.getFirstVisiblePosition();
        }
        return mRestorePosition;
    }

    public void setRestorePosition(int restore) {
        // Negative values are ignored, so a known position is never reset to unknown here.
        if (restore >= 0) {
            mRestorePosition = restore;
        }
    }

    public void scrollToIndex(final int index) {
        Logger.d("rotate_restore", "index = " + index + ", mRestorePosition = " + mRestorePosition);
        // The index is recorded before scrolling so a later layout pass restores the same place.
        mListIndex = index;
        if (mDragGridView != null) {
            PageViewUtils.smoothScrollToPositionFromTop(mDragGridView, index, mScrollListener);
        }
    }

    public void setSelectedIndex(final int index) {
        Logger.i("UndoRedoManager", "setSelection  index = " + index);
        // Negative indexes are ignored. The selection is posted to the grid so it runs after any
        // pending layout.
        if (index < 0) {
            return;
        }
        mListIndex = index;
        if (mDragGridView != null) {
            mDragGridView.post(new Runnable() {
                @Override
                public void run() {
                    mDragGridView.setSelection(index);
                }
            });
        }
    }

    public void scrollToIndexIfUnset(final int index) {
        Logger.d("rotate_restore", "index = " + index + ", mRestorePosition = " + mRestorePosition);
        // Acts only while mListIndex is negative, so a position set earlier wins.
        if (mListIndex >= 0) {
            return;
        }
        mListIndex = index;
        if (mDragGridView != null) {
            PageViewUtils.smoothScrollToPositionFromTop(mDragGridView, index, mScrollListener);
        }
    }

    public void setInitialIndex(int index) {
        Logger.d(TAG, "setInitListIndex index = " + index);
        // Only records the index; the next updateLayout scroll or onCreateView selection applies
        // it.
        mListIndex = index;
    }

    private WDPageView getPageViewByIndex(int index) {
        WDPage page = null;
        // Reads the soft reference at that grid position; an index out of range is caught and
        // treated like a cleared reference.
        if (mDataList != null && mDataList.size() > 0) {
            try {
                page = mDataList.get(index).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mContext == null) {
            Logger.e(TAG, "getPageViewByIndex--->m_context == null");
            return null;
        }

        // A cleared entry is fetched again from PageViewFactory by the same index and stored back
        // in the list when the index is in range.
        if (page == null) {
            Logger.e(TAG, "getPageViewByIndex--->page == null");
            page = PageViewFactory.instance().getPageByIndex(index);
            if (index >= 0 && index < mDataList.size()) {
                mDataList.set(index, new SoftReference<WDPage>(page));
            }
        }

        // The view is built at the cell size with a listener that ignores its events, then gets
        // touch and gesture handling.
        WDPageView pageView = page.createPageViewLegacy(mContext, mPageViewWidth, mPageViewHeight,
                new WDPageView.PageViewListener() {
                    @Override
                    public void onBitmapReady(Bitmap bm, WDPageView view, PhotoSlot slot) {
                    }

                    @Override
                    public void onPageAttached(WDPageView pageView) {
                    }

                    @Override
                    public void onSlotSelected(WDPageView pageView, PhotoSlot slot) {
                    }

                    @Override
                    public void onSlotDeselected(WDPageView pageView, PhotoSlot slot) {
                    }

                }, false);
        pageView.enableTouch();
        pageView.addGestureListener(false);
        return pageView;
    }

    private void loadLatestAlbum() {
        // The latest album is loaded with its source; an album without an id is dropped while its
        // source is kept.
        album = BaseAlbumSelector.getLatestAlbum();
        if (album != null) {
            photoSource = album.from;

            if (album.id == null) {
                album = null;
            }
        }
    }

    /**
     * Opens the layout screen for the page. Front and rear covers get a caption-only layout,
     * single mode and a jump to the edit page and answer as request 1006; inner pages answer as
     * request 1003. Both are started from the activity, so results reach onActivityResult only
     * when the activity passes them on.
     */
    public void gotoChangeLayout(WDPageView pageView) {
        Activity ac = getActivity();
        if (ac == null) {
            Logger.e(TAG, "gotoChangeLayout: activity = null");
            return;
        }

        loadLatestAlbum();
        mMenuPageView = pageView;
        Intent intent = new Intent(ac, WDChangeLayoutActivity.class);

        if (pageView.getM_gesture_imageView() != null) {
            intent.putExtra("slot", pageView.getM_gesture_imageView()
                    .getPhotoSlot());
        }
        intent.putExtra("halfscreenmode", true);
        intent.putExtra("page_index", pageView.getPageIndex());
        intent.putExtra("latestAlbum", album);
        intent.putExtra("latestSource", photoSource);
        if (pageView.getPageType() == WDPage.PageType.CoverFront
                || pageView.getPageType() == WDPage.PageType.CoverRear) {
            ChangeLayoutManager.instance().applyLayout(pageView.getWDPage(), pageView.getPageIndex(),
                    ChangeLayoutManager.UpdateScope.CaptionOnly);
            intent.putExtra("singlemode", true);
            intent.putExtra("jumptoeditpage", true);
            intent.putExtra("title", AppStrings.getString(R.string.TXT_SELECT_LAYOUT));
            intent.putExtra("coverTemplateListMode", ChangeLayoutManager.UpdateScope.CaptionOnly);
            ac.startActivityForResult(intent, 1006);
        } else {
            ChangeLayoutManager.instance().applyLayout(pageView.getWDPage(), pageView.getPageIndex());
            intent.putExtra("singlemode", false);
            ac.startActivityForResult(intent, 1003);
        }
        ac.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
    }

    /**
     * update Drag Mode according to given mode
     * @param dragMode
     * drag mode
     */
    private void updateDragMode(boolean dragMode) {
        // The flag is assigned and tested in one step. Ending a drag shows the menu bar and pads
        // the grid to the menu height once it is shown; starting one hides the bar. Both need
        // photoBookActivity and cast the host to the design activity.
        if ((mDragMode = dragMode)) {
            if (photoBookActivity != null) {
                ((WDDesignPhotoBookActivity) getActivity()).setMenuBarVisible(true,
                        new MenuBarCallbacks.MenuBarCallback() {

                            @Override
                            public void onMenuHidden(WDMenuViewBase menu, int width, int height) {
                            }

                            @Override
                            public void onMenuShown(WDMenuViewBase menu, int width, int height) {
                                if (mCurrentMenu != null) {
                                    setBottomPadding(mCurrentMenu.getMenuTotalHeightInPixels());
                                }
                            }
                        });
            }
        } else {
            if (photoBookActivity != null) {
                ((WDDesignPhotoBookActivity) getActivity()).setMenuBarVisible(false,
                        new MenuBarCallbacks.MenuBarCallback() {

                            @Override
                            public void onMenuHidden(WDMenuViewBase menu, int width, int height) {
                            }

                            @Override
                            public void onMenuShown(WDMenuViewBase menu, int width, int height) {
                            }
                        });
            }
        }
    }

    private void toggleAddRemoveBar(boolean bShow) {
        // Acts only in WDAddRemovePageActivity with an action bar: showing sets the tick home
        // indicator and hides the drawer layout, hiding shows it again.
        if ((getActivity() instanceof WDAddRemovePageActivity)) {
            ActionBar mActionBar = ((WDAddRemovePageActivity) getActivity())
                    .getSupportActionBar();
            if (mActionBar == null)
                return;
            RelativeLayout wd_draw_layout = (RelativeLayout) getActivity().findViewById(R.id.welcome_drawer_layout);
            if (bShow) {
                mActionBar.b(true);
                mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
                ((BaseActivity) getActivity()).setHomeIndicator(R.drawable.ic_action_tick, true);
                wd_draw_layout.setVisibility(View.GONE);
            } else {
                mActionBar.b(false);
                wd_draw_layout.setVisibility(View.VISIBLE);
            }
        }

    }

    public void restoreBackup() {
        // The duplicate becomes the current book and is refreshed; without one nothing changes.
        if (mBackupBook != null) {
            PhotoBookManager.getInstance().setCurrentBook(mBackupBook);
            PhotoBookManager.getInstance().getCurrentBook().refresh();
        }
    }

    public int getArrangeMode() {
        return mArrangeMode;
    }

    /** The single page view has been laid out again: it takes the place of the animation snapshot. */
    void onPageLayoutUpdated() {
        mAnimationView.setVisibility(View.GONE);
        mSinglePageView.bringToFront();
    }

    /** True while the landscape layout shows the grid beside the single page (normal mode, not forced). */
    private boolean isLandscapeOnlyPageFlag() {
        return mIsLandscape && !mForceLayout && mAdapter.isNormalMode();
    }

    public void setArrangeMode(int mode) {
        mArrangeMode = mode;
    }

    /**
     * Removes the book page behind a grid position, backing up first, then rebuilds the list and
     * redraws.
     */
    private void removePage(int index) {
        if (mBackupBook == null) {
            mBackupBook = PhotoBookManager.getInstance().getCurrentBook().duplicateBook(true);
        }
        int previousIndex = getPreviousPageIndex(index);
        PhotoBookManager.getInstance().getCurrentBook().removePage(PhotoBookManager.getInstance().getCurrentBook().getPageAt(previousIndex));
        updateDatas();
        onBookLoaded();
    }

    @Override
    public void onPageDeleted(int pageIndex) {
        // Grid positions 1 and count - 2 are the first and last book pages. They are never
        // removed: their photos and captions are cleared and the cover template for the book's
        // shape is applied again.
        if (pageIndex == 1 || pageIndex == (mAdapter.getCount() - 2)) {

            WDPage page = null;
            if (pageIndex == 1) {
                page = PhotoBookManager.getInstance().getCurrentBook().getFirstPage();
            } else {
                page = PhotoBookManager.getInstance().getCurrentBook().getLastPage();
            }

            // Progress and a backup happen only when the page had photos or captions to lose.
            if (page.hasPhotos() || page.hasCaptions()) {
                setProgressShown(true);
                if (mBackupBook == null) {
                    mBackupBook = PhotoBookManager.getInstance().getCurrentBook().duplicateBook(true);
                }
            }

            page.clearPhotos();
            page.clearCaptions();

            // The rear cover gets the default layout mode and every other page the enlarged one;
            // any foil cover is switched off.
            WDPage.LayoutMode layoutMode = WDPage.LayoutMode.ModeEnlarge;
            if (page.getPageType() == WDPage.PageType.CoverRear) {
                layoutMode = WDPage.LayoutMode.ModeDefault;
            }
            LayoutTemplate template = page.getTemplate();
            page.applyTemplate(LayoutTemplateManager.getInstance().getCoverTemplate(
                    PhotoBookManager.getInstance().getCurrentBook().isSquare()));
            page.setLayoutMode(layoutMode);
            if (PhotoBookManager.getInstance().getCurrentBook().isFoilCover()) {
                PhotoBookManager.getInstance().getCurrentBook().setFoilCover(false);
            }
            if (page.isCoverFront()) {
                MenuItem2 menuItem = page.getColorOption();
                MenuItem2 cusMenuItem = PhotoBookManager.getInstance().getCurrentBook().getBackgroundColor();
                // If this cover's background differs from the book's, the book background is
                // replaced with the color value -1 and the cover colour is marked as set by hand.
                // Otherwise that mark is cleared.
                if (menuItem != null && !menuItem.equals(cusMenuItem)) {
                    PhotoBookManager.getInstance().getCurrentBook()
                            .setBackgroundColor(new ColorBackgroundOption(DisplayUtils.hexStringForColor(-1)));
                    PhotoBookManager.getInstance().getCurrentBook().setCoverColorManuallySet(true);
                } else {
                    PhotoBookManager.getInstance().getCurrentBook().setCoverColorManuallySet(false);
                }
            }
            // The template from before the reset decides this: when it named a rear cover
            // template, the last page reloads its layout to match.
            if (page.isCoverFront()
                    && template != null
                    && template.hasRearCoverTemplateId()) {
                PhotoBookManager.getInstance().getCurrentBook().getLastPage().reloadTemplateLayout();
            }
            page.notifyBookChanged();
            onBookLoaded();
            notifyPhotoBookUpdated();
            return;
        }

        // A shown warning stops the deletion.
        if (confirmDeletePage(pageIndex)) {
            return;
        }

        setProgressShown(true);

        if (mBackupBook == null) {
            mBackupBook = PhotoBookManager.getInstance().getCurrentBook().duplicateBook(true);
        }
        boolean bIsMiniCount = false;
        // At exactly 20 inner pages the removal is followed by adding one page at the end, so the
        // count stays at 20 and the list is fully rebuilt.
        if (PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() == 20) {
            Logger.e(TAG, "onPageDeleted--->count is minimum!");
            bIsMiniCount = true;
        }
        int previousIndex = getPreviousPageIndex(pageIndex);
        if (previousIndex != -1) {
            WDPageView wdPageView = getPageViewByIndex(pageIndex);
            if (wdPageView != null) {
                wdPageView.setPhotoBookListener(null);
                wdPageView.saveAndRefresh();
                PhotoBookManager.getInstance().getCurrentBook().removePage(PhotoBookManager.getInstance().getCurrentBook().getPageAt(previousIndex));
                if (bIsMiniCount) {// at the minimum page count, add a page back to keep it
                    mDataList.remove(pageIndex);
                    PhotoBookManager.getInstance().getCurrentBook()
                            .addPagesAt(PageInsertPosition.END, -1, 1);
                    updateDatas();
                    PhotoBookManager.getInstance().getCurrentBook().updatePageNumbers();
                    onBookLoaded();
                    notifyPhotoBookUpdated();
                } else {
                    // mDataList is reshaped here to match the book, which is renumbered below. The
                    // entry at size - 4 is removed before the one at pageIndex, so the index is
                    // not shifted when pageIndex is lower. Reversing the two removals would take
                    // out a different entry.
                    if (PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() % 2 == 0) {
                        mDataList.remove(mDataList.size() - 4);
                        mDataList.remove(pageIndex);

                    } else {
                        // Odd count: the entry at pageIndex goes, and a page view from the factory
                        // for inner page count - 3 is inserted before the last three entries.
                        mDataList.remove(pageIndex);
                        WDPageView tempPageView = (WDPageView) PageViewFactory.instance()
                                .getViewByIndex(mContext, PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() - 3, mPageViewWidth, mPageViewHeight,
                                        false);
                        tempPageView.enableTouch();
                        tempPageView.addGestureListener(false);
                        mDataList.add(mDataList.size() - 3, new SoftReference<WDPage>(tempPageView.getWDPage()));
                    }

                    PhotoBookManager.getInstance().getCurrentBook().updatePageNumbers();
                    onBookLoaded();
                    notifyPhotoBookUpdated();
                }
            }
        }
    }

    /**
     * Called after pages are moved or merged. Below 20 inner pages one page is added at the end
     * and the list rebuilt; otherwise the list is reshaped in place around fromIndex just as in
     * onPageDeleted.
     */
    @Override
    public void onPagesMoved(int fromIndex, int toIndex, WDPage.PageType pageType) {
        setProgressShown(true);
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        if (photoBook == null) {
            Logger.e(TAG, "mergeItems--->photoBook==null!");
            return;
        }
        boolean bIsMiniCount = false;
        if (PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() < 20) {
            Logger.e(TAG, "onPageMerged--->count is less than minimum!");
            bIsMiniCount = true;
        }
        if (bIsMiniCount) {
            PhotoBookManager.getInstance().getCurrentBook()
                    .addPagesAt(PageInsertPosition.END, -1, 1);
            updateDatas();
            PhotoBookManager.getInstance().getCurrentBook().updatePageNumbers();
            onBookLoaded();
            notifyPhotoBookUpdated();
        } else {

            if (PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() % 2 == 0) {
                mDataList.remove(mDataList.size() - 4);
                mDataList.remove(fromIndex);

            } else {
                mDataList.remove(fromIndex);
                WDPageView tempPageView = (WDPageView) PageViewFactory.instance()
                        .getViewByIndex(mContext, PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() - 3, mPageViewWidth, mPageViewHeight, false);
                tempPageView.enableTouch();
                tempPageView.addGestureListener(false);
                mDataList.add(mDataList.size() - 3, new SoftReference<WDPage>(tempPageView.getWDPage()));
            }

            PhotoBookManager.getInstance().getCurrentBook().updatePageNumbers();
            onBookLoaded();
            notifyPhotoBookUpdated();
        }
        // When a cover was involved, the cover view becomes the target and the cover selection
        // screen opens for it with merge, restore-backup and jump-to-edit flags, answering as
        // request 1006.
        if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
            WDPage page = null;
            if (pageType == WDPage.PageType.CoverFront) {
                mMenuPageView = getPageViewByIndex(toIndex + 1);
                page = photoBook.getFirstPage();
            } else {
                // If a page was added to reach the minimum, the rear cover sits one position
                // further along.
                if (bIsMiniCount) {
                    mMenuPageView = getPageViewByIndex(toIndex + 1);
                } else {
                    mMenuPageView = getPageViewByIndex(toIndex);
                }
                page = photoBook.getLastPage();
            }

            Intent intent = new Intent(getActivity(), WDSelectCoverActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("page_index",
                    photoBook.getPageIndex(page));
            intent.putExtra("layoutmode", page.getLayoutMode().getRawName());
            intent.putExtra("jumptoeditpage", true);
            intent.putExtra("iscovermergemode", true);
            intent.putExtra("NEED_RESTORE_BACKUP", true);
            getActivity().startActivityForResult(intent, 1006);
            getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }
    }

    @Override
    public void onSpineTapped() {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        if (photoBook == null) {
            Logger.e(TAG, "onSpineClicked--->photoBook==null!");
            return;
        }
        // The spine belongs to the first page. Without photos that page is shown; with photos the
        // edit page opens for the spine slot.
        WDPage spinePage = photoBook.getFirstPage();
        if (spinePage != null && !spinePage.hasPhotos()) {
            if (mMenuPageView == null) {
                mMenuPageView = getPageViewByIndex(1);
            }

            showPage(spinePage);
        } else {
            WDEditPageFragment.EditInfo args = new WDEditPageFragment.EditInfo();
            args.pageIndex = photoBook.getPageIndex(spinePage);
            args.isSpine = true;
            args.slotTag = "spine_slot";
            args.photo = null;
            if (photoBookActivity != null) {
                photoBookActivity.openEditPage(args);
            }
        }
    }

    /**
     * At or below 20 inner pages, an editable inner page is not deleted: a warning is shown and
     * true is returned. The dialog's button only dismisses it.
     */
    private boolean confirmDeletePage(int pageIndex) {
        if (PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount() <= 20
                && getPreviousPageIndex(pageIndex) != -1) {
            WDPageView wdPageView = getPageViewByIndex(pageIndex);
            if (wdPageView != null && wdPageView.isPageEditable()) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(AppStrings.getString(R.string.TXT_DELETEPAGE_WARNING));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppStrings.getString(R.string.TXT_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                alertDialog.show();
                return true;
            }
        }

        return false;
    }

    private void setProgressShown(boolean shown) {
        // Only the add/remove host shows progress; other hosts ignore the call.
        if (getActivity() != null && (getActivity() instanceof WDAddRemovePageActivity)) {
            ((WDAddRemovePageActivity) getActivity()).setProgressShown(shown);
        }
    }

    @Override
    protected void applyBackCoverLogo(boolean isLogoVisible) {
        // Shows or hides the logo grid on the target view, the same as the context menu items;
        // nothing happens without a target.
        if (mMenuPageView == null) {
            Logger.e(TAG, "doShowBackCoverLogo--->menu_PageView==null!");
            return;
        }

        if (isLogoVisible) {
            Logger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_SHOW");
            mMenuPageView.setGridVisible(true);
        } else {
            Logger.d(TAG, "onContextItemSelected--->MENU_REAR_LOGO_HIDE");
            mMenuPageView.setGridVisible(false);
        }
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        mPendingRefresh = pendingRefresh;
    }

    /**
     * Compares the book's inner page count with the inner-page entries still alive in the list.
     * Both must be above zero: 22 against 20 is a change, while 22 against 0 is not.
     */
    private boolean isBookCountChanged() {
        int curCount = 0, preCount = 0;
        if (PhotoBookManager.getInstance().getCurrentBook() != null) {
            curCount = PhotoBookManager.getInstance().getCurrentBook().getInnerPageCount();
        }

        for (SoftReference<WDPage> sr : mDataList) {
            WDPage wdPage = sr.get();
            if (wdPage != null && wdPage.getPageType() == WDPage.PageType.Page) {
                preCount++;
            }
        }

        boolean ret = curCount > 0 && preCount > 0 && curCount != preCount;
        Logger.d(TAG, "isBookCountChanged--->cur = " + curCount + ", pre = " + preCount + ", ret = " + ret);

        return ret;
    }

    /**
     * Attached to page views so their touches, selections and reorders come back to this fragment.
     */
    private class PhotoBookListener implements PageActionListener {

        @Override
        public void onPageIndexChanged(int arrangePageUpdated) {
            Logger.d(TAG, "onPhotoBookChanged--->index = " + arrangePageUpdated);
            if (getActivity() != null && (getActivity() instanceof WDArrangePageActivity)) {
                mOrderChanged = true;
                ((WDArrangePageActivity) getActivity()).setOrderChanged(mOrderChanged);
            }

            updateDatas();
            onBookLoaded();
        }

        @Override
        public void onPageSelected(WDPageView pageView) {
            if (pageView == null) {
                Logger.e(TAG, "onPageChanged--->pageView==null!");
                return;
            }

            if (mDataList == null || mAdapter == null) {
                Logger.e(TAG, "onPageChanged--->m_dataList==null || mAdapter==null!");
                return;
            }
            // Grid positions run one ahead of page indexes, so page 3 is stored at position 4;
            // negative indexes are ignored.
            int pageIndex = pageView.getPageIndex();
            if (pageIndex >= 0) {
                int page = 1 + pageIndex;

                mDataList.set(page, new SoftReference<WDPage>(pageView.getWDPage()));
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPageViewTouched(WDPageView pageView, View view, boolean longClick, boolean pickupPhoto) {
            closeBackgroundMenu();
            String photoSlot = null;
            ImageTouchView imageTouchView = (ImageTouchView) view;

            if (imageTouchView != null) {
                photoSlot = (String) imageTouchView.getTag();
            }

            if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                ((WDDesignPhotoBookActivity) getActivity()).setCurrentPageIndex(pageView.getPageIndex());
            }
            if (pageView.getPageType() == WDPage.PageType.Page) {
                mMenuPageView = pageView;
                LayoutTemplate template = pageView.getWDPage().getTemplate();
                // Inner page: an empty slot or an inactive interactive page, touched with pickup
                // on an unlocked template, opens the layout screen. Otherwise a page with photos
                // is tapped and an empty one opens the layout screen.
                if (!pageView.isPhotoAdded(photoSlot) && pickupPhoto && !template.isLocked()) {
                    gotoChangeLayout(pageView);
                } else if (pageView.isInteractive() && !pageView.isPageActive() && pickupPhoto && !template.isLocked()) {
                    gotoChangeLayout(pageView);
                } else {
                    if (pageView.getWDPage().hasPhotos()) {
                        onPageTapped(pageView);
                    } else {
                        gotoChangeLayout(pageView);
                    }
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverFront) {
                mMenuPageView = pageView;
                // Front cover in WDArrangePageActivity: a short touch with pickup on an empty slot
                // of the active page picks a photo straight into it; otherwise the page is tapped
                // or shown.
                if (getActivity() != null && (getActivity() instanceof WDArrangePageActivity)
                        && pageView.isPageActive() && pageView.getWDPage().findPhotoBySlot(photoSlot) == null && !longClick && pickupPhoto) {
                    pageView.pickPhoto(view);
                } else {
                    if (pageView.getWDPage().hasPhotos()) {
                        onPageTapped(pageView);
                    } else {
                        showPage(pageView.getWDPage());
                    }
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverRear) {
                // The first rear cover touch stores that its badge was seen and redraws the grid
                // to drop the badge.
                if (!AppPreferences.instance().getBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), false)) {
                    AppPreferences.instance().putBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), true);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }

                mMenuPageView = pageView;
                // In the landscape layout the rear cover is only tapped; otherwise it follows the
                // same rules as the front cover.
                if (isLandscapeOnlyPageFlag()) {
                    onPageTapped(pageView);
                } else {
                    if (getActivity() != null && (getActivity() instanceof WDArrangePageActivity)
                            && pageView.isPageActive() && pageView.getWDPage().findPhotoBySlot(photoSlot) == null && !longClick && pickupPhoto) {
                        pageView.pickPhoto(view);
                    } else {
                        if (pageView.getWDPage().hasPhotos()) {
                            onPageTapped(pageView);
                        } else {
                            showPage(pageView.getWDPage());
                        }
                    }
                }
            } else if (pageView.getPageType() == WDPage.PageType.CoverFrontBack
                    || pageView.getPageType() == WDPage.PageType.CoverRearBack) {
                try {
                    AlertDialog alerDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.TXT_TITLE_ALERTINSIDECOVER)
                            .setMessage(R.string.DLG_TXT_ALERTINSIDECOVER)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                }
                            }).create();

                    alerDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMenuItemClicked(WDPageView pageView, View view, TextSlot slot) {
            // Only closes the background menu; false leaves the click to others.
            closeBackgroundMenu();
            return false;
        }

        @Override
        public void onPageDeleted(WDPageView pageView) {
        }

        @Override
        public void onPageAdded(WDPageView pageView) {
        }

        @Override
        public void onPageDoubleTapped(WDPageView pageView, View view) {
        }

        @Override
        public void setMenuEnabled(boolean editing) {
        }

        @Override
        public void onPageViewClicked(WDPageView view, View clickedView) {
            closeBackgroundMenu();
            // Active front and rear covers are ignored here; any other clicked page opens the edit
            // page.
            if ((view.getPageType() == WDPage.PageType.CoverFront || view.getPageType() == WDPage.PageType.CoverRear)
                    && view.isPageActive()) {
                Logger.e(TAG, "onPageDoubleClicked--->return by multislot cover!");
                return;
            }
            showEditPage(view, mAutoShowEditCaption);
        }

        @Override
        public boolean onMenuItemLongClicked(WDPageView pageView, View view, GraphicSlot slot) {
            return false;
        }

        @Override
        public void onPageDragged(WDPageView pageView, View draggedView) {
            closeBackgroundMenu();
            // Dragging the rear cover makes it the target for the logo show and hide context menu
            // items and empties the old menu entries.
            if (pageView.getPageType() == WDPage.PageType.CoverRear) {
                mMenuPageView = pageView;
                mContextMenuItems.clear();
                setMenuEnabled(pageView.getWDPage().isShowLogo());
            }
        }

    }

    private class DeskSizeObserver implements DeskRootView.SizeChangedObserver {

        @Override
        public void onSizeChanged2(int left, int top, int right, int bottom) {
            // The inherited ignoreSizeChange flag turns off all handling here.
            if (ignoreSizeChange) {
                return;
            }

            // With the grid visible only the bottom padding follows the current menu in normal
            // mode; otherwise the single page mode lays out again unless in unforced landscape
            // normal mode.
            if (mDragGridView.getVisibility() == View.VISIBLE) {
                if (mCurrentMenu != null && mAdapter.isNormalMode()) {
                    setBottomPadding(mCurrentMenu.getMenuTotalHeightInPixels());
                }
            } else {// Single Page Mode
                mIsLandscape = isLandscape();
                if (!mIsLandscape || mForceLayout || !mAdapter.isNormalMode()) {
                    updateLayout();
                    updateDatas();
                    onBookLoaded();
                }
            }
            // From Android N on, a full refresh is posted after every size change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshAll();
                    }
                });
            }
            // In portrait while the tutorial shows, its icons are hidden and the overlay and
            // arrange tutorial are shown again 50 ms later, after the new layout.
            if (photoBookActivity != null && photoBookActivity.isTutorialShowing() && !isLandscape()) {
                photoBookActivity.hideTutorialIcons();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        photoBookActivity.showTutorialOverlay();
                        photoBookActivity.showArrangeTutorial(mDragGridView, mAdapter, 0, 0, 0.0f, 0.0f);
                    }
                }, 50);
            }
        }

    }

    private class GridSizeObserver implements DragGridViewNew.SizeChangedObserver {

        @Override
        public void onSizeChanged(int left, int top, int right, int bottom) {
            if (ignoreSizeChange) {
                return;
            }
            // Lays out again on grid size changes, except in landscape normal mode when not
            // forced.
            mIsLandscape = isLandscape();
            if (!mIsLandscape || mForceLayout || !mAdapter.isNormalMode()) {
                updateLayout();
            }
        }
    }

}
