/*
 * Backs the drag-and-drop grid that arranges the pages of the current photo book, one cell per
 * entry of a shared list of soft page references. getItemViewType gives position 0 the spine/tip
 * cell, the last position the trash cell, the one before it the rear cover, position 1 the
 * book-title cell, and the other positions page cells chosen by parity. getView inflates or reuses
 * a cell, then binds the background art, label, content box, add/delete button and a WDPageView
 * that loadPageView builds through PageViewFactory and keeps in an LRU cache keyed by the page's
 * string form. All geometry comes from the width passed to setCellWidth, which runs refreshLayout;
 * until then getView returns unbound views. The drag controller reports selection, moves, trash
 * visibility and merges through the ArrangePageCallback methods, which change the book, post
 * handler messages and record undo steps.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.WrendaUtils;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.UndoRedoManager;
import com.zalrolix.wrendafr.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

/**
 * Implements ArrangePageCallback so the drag grid controller can report selection, reordering,
 * trash visibility and merges back to the adapter, which then rewrites the book and redraws cells.
 */
public class PhotoBookArrangeAdapter extends BaseAdapter implements ArrangePageCallback {
    private static final String TAG = "a";

    /**
     * Plain int modes stored in mode. Any mode other than normal makes bindAddButton show a
     * per-page button; only add and delete give it an icon and a click action, and those two also
     * clear showFrontCover and showRearCover in updateEditFlags.
     */
    public static final class ArrangeMode {
        public static final int normal = 0;
        public static final int add = 1;
        public static final int delete = 2;
        public static final int change = 3;
    }

    /**
     * 15 dp in pixels, taken once when the class loads. refreshLayout, computeTextSizes and
     * bindTrash subtract it twice from the cell width, so at density 2 a 400 px cell leaves 400 -
     * 2 * 30 = 340 px... more exactly 340 px only when the cell is 400 wide and the density is 2;
     * the page box is always the cell width minus 2 * EDGE_MARGIN.
     */
    public static final float EDGE_MARGIN = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
    /**
     * 20 dp in pixels, the top offset of the page content box, the page background, the page label
     * and the low-resolution badge.
     */
    public static final int TOP_MARGIN = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);

    // Define view type. Total 6 view types.
    public final static int TYPE_BOOK_TITLE = 0;
    /**
     * The six values 0 to 5 must stay below getViewTypeCount (6), because the list view uses the
     * value returned by getItemViewType as an index into its per-type recycled views.
     */
    public final static int TYPE_TO_REAR_COVER = 1;
    public final static int TYPE_TO_PAGE = 2;
    public final static int TYPE_TO_INNER_COVER = 3;
    public final static int TYPE_SPINE = 4;
    public final static int TYPE_TRASH = 5;

    /**
     * Sizes of the cover and page background art, in the art's own units. computePageSizes turns
     * them into pixels by multiplying with alpha, the page width divided by INNER_WIDTH or
     * INNER_WIDTH_SPINE, so only their ratios to those widths matter.
     */
    public static int SPINE_NARROW_OFFSET = 35;
    public static int SPINE_WIDE_OFFSET = 35;
    public static int CELL_LEFT_MARGIN = 28;
    public static int CELL_RIGHT_MARGIN = 28;
    public static int TIP_MARGIN = 12;
    public static int TIP_TEXT_OFFSET = 13;
    public static int COVER_SMALL_WIDTH = 75;
    public static int COVER_SMALL_HEIGHT = 76;
    public static int TIP_X_OFFSET = 30;

    public static int SPINE_LEFT_OFFSET = 28;
    public static int TRASH_WIDTH_OFFSET = 47;
    public static int TRASH_HEIGHT_OFFSET = 46;
    public static int SPINE_GAP = 28;
    public static int SPINE_INNER_GAP = 26;
    public static int COVER_FULL_WIDTH = 507;
    public static int COVER_FULL_WIDTH_SPINE = 507;
    public static int PAGE_FULL_HEIGHT = 348;
    public static int PAGE_FULL_HEIGHT_SPINE = 442;
    /**
     * 507 - 75 - 47 = 385 art units of page width inside the front cover art; computePageSizes
     * divides the page width in pixels by this to get its scale.
     */
    public static int INNER_WIDTH = COVER_FULL_WIDTH - COVER_SMALL_WIDTH - TRASH_WIDTH_OFFSET;
    /**
     * 507 - 76 - 46 = 385 units for the square art, the divisor computePageSizes uses for square
     * books.
     */
    public static int INNER_WIDTH_SPINE = COVER_FULL_WIDTH_SPINE - COVER_SMALL_HEIGHT - TRASH_HEIGHT_OFFSET;
    /**
     * 348 - 30 - 28 = 290 units of page height inside the cover art.
     */
    public static int INNER_HEIGHT = PAGE_FULL_HEIGHT - TIP_X_OFFSET - SPINE_GAP;
    /**
     * 442 - 28 - 26 = 388 units of page height inside the square cover art.
     */
    public static int INNER_HEIGHT_SPINE = PAGE_FULL_HEIGHT_SPINE - SPINE_LEFT_OFFSET - SPINE_INNER_GAP;
    /**
     * 28 / 385, about 0.0727 of the inner width.
     */
    public static float WIDTH_RATIO = (float) (CELL_LEFT_MARGIN) / INNER_WIDTH;
    /**
     * 28 / 385 as well, about 0.0727, for the square art.
     */
    public static float WIDTH_RATIO_SPINE = (float) (CELL_RIGHT_MARGIN) / INNER_WIDTH_SPINE;
    /**
     * The front cover art with its spine, in the art's own units and taken at class
     * initialisation like the sizes above, so they keep the unscaled numbers when the arrange
     * scale changes INNER_WIDTH and the others. The page is coverPageWidth (385) wide. Left to
     * right the art holds a strip of the back cover up to
     * the spine (SPINE_NARROW_OFFSET), the spine itself up to the page (75 - 35 = 40) and the front
     * cover, the page and its right margin (507 - 75 = 432).
     */
    public static int coverPageWidth = INNER_WIDTH;
    public static int spineWidth = COVER_SMALL_WIDTH - SPINE_NARROW_OFFSET;
    public static int coverRightWidth = COVER_FULL_WIDTH - COVER_SMALL_WIDTH;
    /**
     * The art reaches further left of the page than right of it, so centred on the page it is
     * moved left by half the difference: (75 - 47) / 2 = 14 units, and (76 - 46) / 2 = 15 units
     * for the square art.
     */
    public static int spineLeftOffset = (COVER_SMALL_WIDTH - TRASH_WIDTH_OFFSET) / 2;
    public static int squareSpineLeftOffset = (COVER_SMALL_HEIGHT - TRASH_HEIGHT_OFFSET) / 2;

    /**
     * Pixel sizes, not art units, used by computePageSizes when spineMode is off: the front cover
     * art is widened by SQ_COVER_W on the left and SQ_COVER_GAP on the right, and heightened by
     * SQ_COVER_H above and SQ_COVER_GAP2 below the page.
     */
    public static int SQ_COVER_W = 38;
    public static int SQ_COVER_H = 30;
    public static int SQ_COVER_GAP = 39;
    public static int SQ_COVER_GAP2 = 28;

    public static int WIDE_COVER_W = 465;
    public static int WIDE_COVER_H = 348;
    /**
     * Evaluates to 465 - 38 - 39 = 388; the subtracted numbers equal SQ_COVER_W and SQ_COVER_GAP
     * but are written as literals, so changing those fields leaves this value as it is.
     */
    public static int WIDE_INNER_W = 465 - 38 - 39;
    /**
     * Evaluates to 348 - 30 - 28 = 290, with literals that equal SQ_COVER_H and SQ_COVER_GAP2.
     */
    public static int WIDE_INNER_H = 348 - 30 - 28;

    public static int SHORT_W = 37;
    public static int SHORT_H = 38;
    public static int LINE_GAP = 5;
    public static int LINE_GAP2 = 6;

    public static int BADGE_SIZE_LARGE = 18;
    public static int BADGE_SIZE_SMALL = 16;

    /**
     * Pixel sizes by which computePageSizes enlarges the rear cover background beyond the page:
     * ADD_W to the left, ADD_GAP to the right, ADD_H above and ADD_GAP2 below.
     */
    public static int ADD_W = 40;
    public static int ADD_H = 30;
    public static int ADD_GAP = 37;
    public static int ADD_GAP2 = 28;

    public static int FULL_W = 465;
    public static int FULL_H = 348;
    /**
     * Evaluates to 465 - 40 - 37 = 388, with literals equal to ADD_W and ADD_GAP rather than
     * references to them.
     */
    public static int FULL_INNER_W = 465 - 40 - 37;
    /**
     * Evaluates to 348 - 30 - 28 = 290, with literals equal to ADD_H and ADD_GAP2.
     */
    public static int FULL_INNER_H = 348 - 30 - 28;

    public static int TINY_GAP = 7;
    public static int TINY_GAP2 = 4;
    public static int TINY_GAP3 = 7;
    public static int TINY_GAP4 = 10;

    public static int BIG_W = 550;
    public static int BIG_H = 417;

    /**
     * Added in plain pixels, not dp, to the page background height in computePageSizes, so that
     * background runs this many pixels taller than the page content before a 2 dp trim.
     */
    public static int TOP_OFFSET = 52;

    /**
     * Callbacks out of the grid: onSpineTapped comes from the spine click area, onPageDeleted
     * carries the grid position of the cell whose delete button was pressed, and onPagesMoved
     * carries the page indexes (grid positions minus 1) of a merge together with the target page's
     * type.
     */
    public interface ArrangeListener {
        void onSpineTapped();

        void onPageDeleted(int index);

        void onPagesMoved(int start, int end, WDPage.PageType type);
    }

    // Context and resources.
    private Context context;
    /**
     * Receives every Message the adapter posts: what 2001 with arg1 = position, arg2 = page index
     * and obj = the bound page view, what 1003 with arg1 = position, and what 1002 with no
     * arguments. A null handler makes each send throw, and each send sits in a try that only logs.
     */
    private Handler handler;
    private LayoutInflater inflater;
    /**
     * A position value that loadPageView handles apart from all grid positions: it maps to page
     * index 1001 % 1001 = 0 and builds the view from a duplicate of that page, for the spread view
     * in the front cover cell.
     */
    final private int coverIndex = 1001;
    private DisplayMetrics metrics;

    // Cell size and position parameter.
    private float cellWidth;
    /**
     * Overwritten at the end of every getView with the bound view's current height, which is 0
     * before that view has been laid out.
     */
    private float cellHeight;
    /**
     * The page box of one cell, from (0, 0) to (cellWidth - 2 * EDGE_MARGIN, that width times the
     * page ratio). computePageSizes, computeCoverSizes and computeBackSizes read it, so
     * refreshLayout must set it before calling them.
     */
    private RectF cellRect;

    // Mode flags.
    private int mode = ArrangeMode.normal;
    /**
     * Set by onLayoutChanged and cleared by onDataChanged. While it is true getView ignores
     * convertView and inflates a fresh cell for every call.
     */
    private boolean mergeMode;

    // Bitmap and Drawable resources.
    private BitmapDrawable addIcon = null;
    /**
     * Both icons are only stored here by bindAddButton each time it loads one; the button itself
     * gets the drawable directly.
     */
    private BitmapDrawable deleteIcon = null;

    // Selection and tip data.
    private int selectedPosition = -1;
    /**
     * trashVisible is set by onOrderChanged and decides, outside add and delete modes, whether
     * bindTrash shows the trash bar; selectedPosition above is set by onPageChanged, is -1 when
     * nothing is selected, and makes getView draw that cell invisible.
     */
    private boolean trashVisible = false;

    // Set this flag true to disable all text and icons
    private boolean compactMode = false;

    // cache pageviews
    private LruCache<String, SoftReference<WDPageView>> pageViewCache;

    // Data source.
    private ArrayList<SoftReference<WDPage>> pages = new ArrayList<SoftReference<WDPage>>();
    /**
     * -2 means no add-page cell is known. bindPageView stores the grid position of the last
     * AddPage cell it binds, and getCurrentPosition hands it out only while the book has an odd
     * number of inner pages.
     */
    private int lastInsertPosition = -2;
    private ArrangeListener listener = null;

    // Edit flags.
    boolean showFrontCover = true;
    /**
     * Both flags are set only by updateEditFlags and passed into loadPageView, where showRearCover
     * becomes the page view's editable flag and showFrontCover its border visibility.
     */
    boolean showRearCover = true;

    // Sizes and positions.
    private int pageWidth = 0;
    /**
     * Recomputed by computePageSizes on every refreshLayout: pageHeight and pageTop lay out the
     * left and right page backgrounds, the spine* fields the rear cover background at position
     * getCount() - 2, and the cover* fields the front cover background at position 1.
     */
    private int pageHeight = 0;
    private int pageTop = 0;
    private int spineRight = 0;
    private int spineBottom = 0;
    private int spineTop = 0;
    private int spineRightMargin = 0;
    private int spineGravity = Gravity.LEFT | Gravity.TOP;
    private int coverWidth = 0;
    private int coverHeight = 0;
    private int coverTop = 0;
    private int coverLeftMargin = 0;
    private int coverGravity = Gravity.LEFT | Gravity.TOP;
    /**
     * Left margin of the spine spread container in bindContent, negative so the container starts
     * left of the cell; with the worked numbers in computePageSizes it is -38 or -39 px.
     */
    private int spineLeft = 0;

    /**
     * Taken from the current book, or from the latest dimension set when there is no book, and
     * passed to applyArrangeScale together with the page width.
     */
    private String dimensionVersion = null;

    /**
     * Set by computeTextSizes: width, top offset and side margin of the page label that bindTitle
     * positions under the page.
     */
    private int textWidth = 0;
    private int textTop = 0;
    private int textRightMargin = 0;
    /**
     * Size of the page content container in bindContent; both equal the cellRect size.
     */
    private int innerWidth = 0;
    private int innerHeight = 0;
    /**
     * Width and height handed to PageViewFactory for every page view; fullWidth also places the
     * low-resolution badge below the page. Both equal the cellRect size.
     */
    private int fullWidth = 0;
    private int fullHeight = 0;
    /**
     * Pixel size of the add/delete button, 24 dp, or 18 dp in compact mode; the half sizes centre
     * the button on a corner of the page box.
     */
    private int addWidth = 0;
    private int addHeight = 0;
    private float addHalfWidth = 0;
    private float addHalfHeight = 0;

    // if tablet offset.
    private int tabletOffset = 0;

    /**
     * Holds the child views of one cell, found once by createHolder and stored as the cell's tag
     * so reused cells skip the findViewById lookups.
     */
    private static class PageViewHolder {
        /**
         * Reused container views.
         */
        FrameLayout tipFrame;
        LinearLayout tipLinear;
        LinearLayout spineClickArea;
        FrameLayout trashFrame;
        FrameLayout contentFrame;
        LinearLayout pageViewContainer;
        LinearLayout pageViewSpine;

        /**
         * Reused child views.
         */
        TextView pageText;
        AutofitTextView tipText;
        AutofitTextView tipChangeOrderText;
        ImageView trashIcon;
        TextView trashText;

        ImageView backgroundImage;
        ImageView warningIcon;
        ImageView addDeleteButton;
        ImageView addAuthorIcon;

        /**
         * The compactMode value the cell was last fully bound with. getView compares it with
         * compactMode on reuse, so switching compact mode makes every reused cell go through a
         * full bind again.
         */
        boolean bound = false;
    }

    /**
     * cellWidth is still 0 here, so the sizes refreshLayout derives during construction are
     * computed from a zero-width cell; setCellWidth runs refreshLayout again with the real width.
     */
    public PhotoBookArrangeAdapter(Context context, ArrayList<SoftReference<WDPage>> pages, Handler handler, ArrangeListener listener) {
        // Holds at most 30 entries, counted one per entry. The values are soft references, so the
        // garbage collector may clear a cached view, and loadPageView then treats the entry as a
        // miss and builds a new view.
        pageViewCache = new LruCache<String, SoftReference<WDPageView>>(30);
        // Store parameters.
        this.context = context;
        this.pages = pages;
        this.handler = handler;

        // Resources.
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        // On PAD_3x4 devices 37 dp are kept aside: setCellWidth subtracts them from the cell width
        // and bindAddButton adds them back to the button margin.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            tabletOffset = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 37);
        }

        metrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
            metrics);

        // Resize related.
        PhotoBookManager.getInstance().getCurrentBook();
        // Must be set before refreshLayout, because computePageSizes chooses the spine art sizes
        // from it.
        spineMode = true;
        // updateEditFlags follows so the cover flags match the starting mode, normal, which turns
        // both flags on.
        refreshLayout();
        updateEditFlags();
    }

    /**
     * Drops every cached page view, exactly as evictCache does; the next bind rebuilds each view
     * through PageViewFactory.
     */
    public void trimCache() {
        if (pageViewCache != null) {
            pageViewCache.evictAll();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return, TYPE_BOOK_TITLE
        // through TYPE_TRASH.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order, so the last two positions win over parity. With getCount() =
        // 8: 0 spine, 1 book title, 2 page, 3 inner cover, 4 page, 5 inner cover, 6 rear cover, 7
        // trash. With getCount() = 3, position 1 is getCount() - 2 and becomes rear cover instead
        // of book title.
        int type;
        if (position == 0) {
            type = TYPE_SPINE;
        } else if (position == getCount() - 1) {
            type = TYPE_TRASH;
        } else if (position == getCount() - 2) {
            type = TYPE_TO_REAR_COVER;
        } else if (position % 2 == 0) {
            type = TYPE_TO_PAGE;
        } else {
            if (position == 1) {
                type = TYPE_BOOK_TITLE;
            } else {
                type = TYPE_TO_INNER_COVER;
            }
        }
        return type;
    }

    @Override
    public int getCount() {
        // arrange pages
        int pages = this.pages.size();
        // Every entry of pages is a cell, including the first and last, which getItemViewType
        // treats as the spine and the trash.
        return pages;
    }

    @Override
    public Object getItem(int position) {
        // Returns the soft reference itself, not the page; a caller has to call get() and can
        // receive null once the page has been collected.
        return this.pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a page's id changes when it is moved.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Get the real page index.

            int pageIndex = 0;
            // Grid position to page index: position 0 maps to 0, the last position to position -
            // 2, every other one to position - 1. With getCount() = 8, position 5 is page 4 and
            // the trash at position 7 maps to page 5, the same page as position 6.
            if (position == (getCount() - 1)) {
                // the last position, show trash
                pageIndex = position - 2;
            } else {
                if (position == 0) {
                    pageIndex = position;
                } else {
                    pageIndex = position - 1;
                }
            }

            // Convert view.
            PageViewHolder holder = null;
            // Set to true when the cell needs the full bind below instead of the lighter
            // bindItemView rebind.
            boolean needBind;

            // prevent from reuse view to optimize drag.
            if (mergeMode) {
                // During a merge drag, reusing a cell could show the wrong page while cells change
                // places, so a fresh one is inflated on every call.
                convertView = inflater.inflate(R.layout.wd_arrangepage_grid_item, parent, false);
                holder = createHolder(convertView);
                needBind = true;
            } else if (convertView == null) {
                convertView = inflater.inflate(R.layout.wd_arrangepage_grid_item, parent, false);
                holder = createHolder(convertView);
                needBind = true;
            } else {
                holder = (PageViewHolder) convertView.getTag();
                // A reused cell needs a full bind only when compact mode changed since its last
                // full bind; otherwise bindItemView refreshes its page, title and button.
                needBind = holder.bound != compactMode;

                // Bind view data.
                if (!needBind) {
                    bindItemView(convertView, holder, position, pageIndex);
                }
            }

            // Before setCellWidth has given a positive width the sizes are meaningless, so the
            // cell is returned without binding.
            if (cellWidth <= 0) {
                return convertView;
            }

            // Positions 0 and 1 always get the full bind; a reused cell at these positions is
            // therefore bound twice, once by bindItemView above and once below.
            if (position == 0 || position == 1) {
                // invalid type, refresh
                needBind = true;
            }

            // Background, title and content layout are set before the cell-type branch, since
            // bindAddButton below reads the content container's layout params that bindContent
            // sets.
            if (needBind) {
                bindPageBackground(holder, position);
                bindTitle(holder, position);
                bindContent(holder, position);
                // The warning is hidden first; bindPageView ends with bindWarning, which shows it
                // again when the page has a low-resolution slot.
                holder.warningIcon.setVisibility(View.GONE);
                Logger.d(TAG, "getView--->count = " + getCount() + ", position = " + position + ", pageIndex = "
                    + pageIndex + ", ChildCount = " + parent.getChildCount());
                // View drawing.
                if (position == 0) {
                    bindSpine(holder);
                } else if (position == getCount() - 1) {
                    bindTrash(holder, position);
                } else {
                    ((DragGridItemView) convertView).setIndex(pageIndex);

                    // Let's check if page has photo added
                    PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                    // Feeds the drag item the page's state. A front or rear cover whose template
                    // has no photo slots counts as having no photo even when hasPhotos is true.
                    if (photoBook != null) {
                        WDPage page = photoBook.getPageAt(pageIndex);
                        if (page != null) {
                            boolean hasPhoto = page.hasPhotos();
                            if (page.isCoverFront() || page.isCoverRear()) {
                                if (page.getTemplate() != null && page.getTemplate().hasNoPhotos()) {
                                    hasPhoto = false;
                                }
                            }
                            ((DragGridItemView) convertView).setHasPhotoAdded(hasPhoto);

                            if (((DragGridItemView) convertView).isSlotCountEnabled()) {
                                ((DragGridItemView) convertView).setPhotoSlotCount(page.getTemplate().getPhotoCount());
                            }
                            ((DragGridItemView) convertView).setIsTextOnly(page.isTextOnly());
                        }
                    }
                    bindPageView(holder, position, pageIndex);
                    bindAddButton(holder, position, pageIndex);
                }
                // Records the compact flag this cell was bound with, the value the reuse check
                // above compares against.
                holder.bound = compactMode;
            }

            // clear the changed flag.
            PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
            // After the cell is drawn, a page flagged for pending refresh has the flag cleared and
            // notifies the book once, so the notification does not repeat on later redraws.
            if (currentBook != null) {
                WDPage page = currentBook.getPageAt(pageIndex);
                if (page.isPendingRefresh()) {
                    page.setPendingRefresh(false);
                    page.notifyBookChanged();
                }
            }

            // Every other cell is set VISIBLE again, because a recycled cell may still carry
            // INVISIBLE from the time it held the selected position.
            if (position == selectedPosition) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            // Determine height.
            cellHeight = convertView.getHeight();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Every cell type inflates the same wd_arrangepage_grid_item layout, so one holder shape
     * serves all six view types; the tag set here is what getView reads back when a cell is
     * reused.
     */
    private PageViewHolder createHolder(View convertView) {
        PageViewHolder pageViewHolder = null;
        pageViewHolder = new PageViewHolder();
        pageViewHolder.addDeleteButton = (ImageView) convertView.findViewById(R.id.button_addordeletepage);
        pageViewHolder.warningIcon = (ImageView) convertView.findViewById(R.id.design_book_warning);
        pageViewHolder.trashIcon = (ImageView) convertView.findViewById(R.id.image_trashbin);
        pageViewHolder.backgroundImage = (ImageView) convertView.findViewById(R.id.layout_bg);
        pageViewHolder.contentFrame = (FrameLayout) convertView.findViewById(R.id.layout_content);
        pageViewHolder.tipFrame = (FrameLayout) convertView.findViewById(R.id.layout_tip);
        pageViewHolder.tipLinear = (LinearLayout) convertView.findViewById(R.id.llLayoutTip);
        pageViewHolder.spineClickArea = (LinearLayout) convertView.findViewById(R.id.spine_clickarea);
        pageViewHolder.trashFrame = (FrameLayout) convertView.findViewById(R.id.layout_trashbin);
        pageViewHolder.pageViewContainer = (LinearLayout) convertView.findViewById(R.id.item_pageview);
        pageViewHolder.pageViewSpine = (LinearLayout) convertView.findViewById(R.id.item_pageview_spine);
        pageViewHolder.pageText = (TextView) convertView.findViewById(R.id.item_text);
        pageViewHolder.tipText = (AutofitTextView) convertView.findViewById(R.id.txt_tip);
        pageViewHolder.tipChangeOrderText = (AutofitTextView) convertView.findViewById(R.id.txt_tip_changeorder);
        pageViewHolder.trashText = (TextView) convertView.findViewById(R.id.item_trashbin_text);
        pageViewHolder.addAuthorIcon = (ImageView) convertView.findViewById(R.id.ivAddAuthor);
        convertView.setTag(pageViewHolder);
        return pageViewHolder;
    }

    /**
     * Lighter rebind for a reused cell whose compact flag still matches. Unlike the full bind it
     * leaves the background image and the content container layout as the previous bind set them.
     */
    private void bindItemView(View convertView, PageViewHolder holder, int position, int pageIndex) {
        holder.warningIcon.setVisibility(View.GONE);
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case TYPE_BOOK_TITLE:
            case TYPE_TO_REAR_COVER:
            case TYPE_TO_INNER_COVER:
            case TYPE_TO_PAGE:
                bindPageView(holder, position, pageIndex);
                break;
            case TYPE_SPINE:
                bindSpine(holder);
                break;
            case TYPE_TRASH:
                bindTrash(holder, position);
                break;
        }

        // Same drag item state as in getView's full bind, including the rule that a cover with a
        // photo-less template counts as having no photo.
        if (itemViewType != TYPE_SPINE && itemViewType != TYPE_TRASH) {
            DragGridItemView dragGridItemView = (DragGridItemView) convertView;
            dragGridItemView.setIndex(pageIndex);

            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
            if (photoBook != null) {
                WDPage page = photoBook.getPageAt(pageIndex);
                if (page != null) {
                    boolean hasPhoto = page.hasPhotos();
                    if (page.isCoverFront() || page.isCoverRear()) {
                        if (page.getTemplate() != null && page.getTemplate().hasNoPhotos()) {
                            hasPhoto = false;
                        }
                    }
                    dragGridItemView.setHasPhotoAdded(hasPhoto);

                    if (dragGridItemView.isSlotCountEnabled()) {
                        dragGridItemView.setPhotoSlotCount(page.getTemplate().getPhotoCount());
                    }
                    dragGridItemView.setIsTextOnly(page.isTextOnly());
                }
            }
        }

        // Here bindTitle runs after bindPageView, so its label replaces the text bindPageView sets
        // for AddPage and CoverRearBack pages; the full bind in getView calls bindTitle first.
        bindTitle(holder, position);

        if (itemViewType != TYPE_SPINE && itemViewType != TYPE_TRASH) {
            bindAddButton(holder, position, pageIndex);
        }
    }

    /**
     * Derives every size from cellWidth. Example with cellWidth 400 px, density 2 and page ratio
     * 0.75: EDGE_MARGIN is 30 px, so cellRect is 340 px wide and 255 px high, and the compute
     * methods below build on that box.
     */
    public void refreshLayout() {
        // Cell size and position parameter.
        float cellWidth = this.cellWidth;
        cellWidth -= EDGE_MARGIN * 2;
        float cellHeight = cellWidth * DimensionHelper.getInstance().getCurrentPageRatio();
        setCellRect(new RectF(0, 0, cellWidth, cellHeight));
        // Without a current book the latest dimension set is used, and the arrange scale below is
        // skipped.
        PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
        if (currentBook != null) {
            dimensionVersion = currentBook.getDimensionVersion();
        } else {
            dimensionVersion = DimensionHelper.getInstance().getLatestDimension(false).version;
        }
        // cellRect is never null here, since setCellRect has just run; the scale is applied only
        // when a book is open.
        if (cellRect != null && currentBook != null) {
            DimensionHelper
                .getInstance()
                .applyArrangeScale(currentBook.isSquare(), (int) cellRect.width(), dimensionVersion);
        }
        // computePageSizes runs after applyArrangeScale because it reads the static art sizes.
        // computeButtonSizes reads compactMode, so setCompactMode alone does not change the button
        // size until refreshLayout runs again.
        computePageSizes();
        computeTextSizes();
        computeCoverSizes();
        computeBackSizes();
        computeButtonSizes();
    }

    /**
     * add and delete hide both covers; change, normal and any other value show them. setMode
     * evicts the page view cache before calling this, so views built afterwards pick up the new
     * flags.
     */
    public void updateEditFlags() {
        switch (mode) {
            case ArrangeMode.add:
            case ArrangeMode.delete:
                showFrontCover = false;
                showRearCover = false;
                break;
            case ArrangeMode.change:
                showFrontCover = true;
                showRearCover = true;
                break;
            default:
                showFrontCover = true;
                showRearCover = true;
                break;
        }
    }

    /**
     * Example with a 340 px page, ratio 0.75 and density 2: pageHeight = (int)(255 + 52) - 4 =
     * 303, and pageTop is TOP_MARGIN, 40 px.
     */
    private void computePageSizes() {
        pageWidth = (int) cellRect.width();
        float ratio = DimensionHelper.getInstance().getCurrentPageRatio();
        pageHeight = ((int) (pageWidth * ratio + TOP_OFFSET)) - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        pageTop = TOP_MARGIN;

        // Rear cover background in plain pixels: 340 + 40 + 37 = 417 wide, (int)(255 + 30 + 28) =
        // 313 high, right margin -37 so it reaches 37 px past the cell's right edge, and top 40 -
        // 30 = 10.
        spineRight = (int) (cellRect.width() + ADD_W + ADD_GAP);
        spineBottom = (int) (cellRect.width() * ratio + ADD_H + ADD_GAP2);
        spineRightMargin = -ADD_GAP;
        spineTop = pageTop - ADD_H;
        spineGravity = Gravity.RIGHT | Gravity.TOP;
        if (spineMode) {
            if (this.isSquareBook()) {
                // alpha converts art units to pixels. With a 340 px page and INNER_WIDTH_SPINE at
                // 385, alpha is about 0.883: coverWidth = (int)(507 * 0.883) = 447, coverHeight =
                // (int)(390.3 - 2) = 388, coverTop = (int)(40 - 24.7) = 15, coverLeftMargin =
                // -(int)(67.1) = -67 and spineLeft = (int)(-67 + 30.9) = -36, the cast cutting
                // toward zero.
                float alpha = pageWidth / (float) INNER_WIDTH_SPINE;
                coverWidth = (int) (COVER_FULL_WIDTH_SPINE * alpha);
                coverHeight = (int) (PAGE_FULL_HEIGHT_SPINE * alpha - DisplayUtils.dipToPixels(
                    PurpleRainApp.getLastInstance(), 1));
                coverTop = (int) (pageTop - SPINE_LEFT_OFFSET * alpha);
                // A negative left margin with LEFT|TOP gravity places the art's left edge that
                // many pixels left of the cell's left edge.
                coverLeftMargin = (int) (COVER_SMALL_HEIGHT * alpha) * -1;
                coverGravity = Gravity.LEFT | Gravity.TOP;
                spineLeft = (int) (coverLeftMargin + SPINE_WIDE_OFFSET * alpha);
            } else {
                // Same scaling for the non-square art. With a 340 px page and INNER_WIDTH at 385,
                // alpha is about 0.883: coverWidth = (int)(447.7 - 2) = 445, coverHeight =
                // (int)(307.3 - 2) = 305, coverTop = (int)(40 - 26.5) = 13, coverLeftMargin =
                // -(int)(66.2) = -66 and spineLeft = (int)(-66 + 30.9) = -35.
                float alpha = pageWidth / (float) INNER_WIDTH;
                coverWidth = (int) (COVER_FULL_WIDTH * alpha - DisplayUtils.dipToPixels(
                    PurpleRainApp.getLastInstance(), 1));
                coverHeight = (int) (PAGE_FULL_HEIGHT * alpha - DisplayUtils.dipToPixels(
                    PurpleRainApp.getLastInstance(), 1));
                coverTop = (int) (pageTop - TIP_X_OFFSET * alpha);
                coverLeftMargin = (int) (COVER_SMALL_WIDTH * alpha) * -1;
                coverGravity = Gravity.LEFT | Gravity.TOP;
                spineLeft = (int) (coverLeftMargin + SPINE_NARROW_OFFSET * alpha);
            }
        } else {
            // Without spineMode the front cover art is widened in plain pixels instead: 340 + 38 +
            // 39 = 417 wide and shifted 38 px left, and it starts 30 px above the page.
            coverWidth = (int) (cellRect.width() + SQ_COVER_W + SQ_COVER_GAP);
            coverHeight = (int) (cellRect.width() * ratio + SQ_COVER_H + SQ_COVER_GAP2);
            coverLeftMargin = -SQ_COVER_W;
            coverTop = pageTop - SQ_COVER_H;
            coverGravity = Gravity.LEFT | Gravity.TOP;
        }
    }

    /**
     * With cellWidth 400, density 2 and ratio 0.75: textWidth = 340, textTop = (int)(340 * 0.75 +
     * 40) + 4 = 299, just below the page box, and textRightMargin = 400 - 340 = 60.
     */
    private void computeTextSizes() {
        float cellWidth = this.cellWidth;
        textWidth = (int) (cellWidth - EDGE_MARGIN * 2);
        textTop = (int) (((cellWidth - EDGE_MARGIN * 2) * DimensionHelper.getInstance().getCurrentPageRatio()) + TOP_MARGIN)
            + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        textRightMargin = (int) (this.cellWidth - textWidth);
    }

    /**
     * The content container takes the page box size exactly.
     */
    private void computeCoverSizes() {
        innerWidth = (int) cellRect.width();
        innerHeight = (int) cellRect.height();

    }

    /**
     * Page views are built at the page box size, the same as the content container, so they fill
     * it.
     */
    private void computeBackSizes() {
        fullWidth = (int) cellRect.width();
        fullHeight = (int) cellRect.height();
    }

    /**
     * At density 2 the button is 48 px square, or 36 px in compact mode, and the halves are 24 or
     * 18 px.
     */
    private void computeButtonSizes() {
        addWidth = DisplayUtils
            .dipToPixels(PurpleRainApp.getLastInstance(), compactMode ? 18 : 24);
        addHeight = DisplayUtils
            .dipToPixels(PurpleRainApp.getLastInstance(), !compactMode ? 24 : 18);
        addHalfWidth = addWidth / 2.0f;
        addHalfHeight = addHeight / 2.0f;
    }

    /**
     * Positions 0 and last get no image and keep their layout params. Every other position gets
     * fresh params, so nothing from an earlier bind of a recycled cell carries over.
     */
    private void bindPageBackground(PageViewHolder holder, int position) {
        // View drawing.
        ImageView pageBgImageView = holder.backgroundImage;
        if (position == 0 || position == getCount() - 1) {
            // draw nothing, already been empty page.
            pageBgImageView.setImageBitmap(null);
        } else {
            FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameLayoutParam.width = pageWidth;

            String dimVersion = null;
            String bookName = null;
            // The book name and dimension version serve only the log line below; a collected soft
            // reference makes this throw, which is caught so only the logged values are lost.
            try {
                WDPage wdPage = pages.get(position).get();
                dimVersion = wdPage.getBook().getDimensionVersion();
                bookName = wdPage.getBook().getPhotoBookName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.d(TAG, "book name = " + bookName + ", dimensionVersion = " + dimVersion);
            // The branches below read book.isSquare(), so they need an open book; without one the
            // exception is caught by getView's try and the cell stays partly bound.
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            // The rear cover test comes before the parity test: with getCount() = 8, position 6 is
            // even but still gets the rear cover art and its larger frame.
            if (position == getCount() - 2) {
                frameLayoutParam.width = spineRight;
                frameLayoutParam.height = spineBottom;
                frameLayoutParam.rightMargin = spineRightMargin;
                frameLayoutParam.topMargin = spineTop;
                frameLayoutParam.gravity = spineGravity;
                int id = DimensionHelper.getInstance().getDrawableId(context, "page_cover_rear_bg",
                    (int) cellRect.width(), book.isSquare());
                DisplayUtils.setImageResource(context, pageBgImageView, id);
            } else if (position % 2 == 0) {
                // even position, layout from left to right
                frameLayoutParam.height = pageHeight;
                frameLayoutParam.topMargin = pageTop;
                int id = DimensionHelper.getInstance().getDrawableId(context, "page_bg_left",
                    (int) cellRect.width(), book.isSquare());
                DisplayUtils.setImageResource(context, pageBgImageView, id);
                frameLayoutParam.gravity = Gravity.RIGHT;
            } else if (position == 1) {
                // inner cover
                frameLayoutParam.width = coverWidth;
                frameLayoutParam.height = coverHeight;
                frameLayoutParam.leftMargin = coverLeftMargin;
                frameLayoutParam.topMargin = coverTop;
                frameLayoutParam.gravity = coverGravity;
                // In spine mode the front cover art is a fixed drawable chosen only by squareness,
                // while the other branches look their drawable up by name, page width and
                // squareness.
                if (spineMode) {
                    if (this.isSquareBook())
                        pageBgImageView.setImageResource(R.drawable.page_cover_front_bg_withspine_square);
                    else
                        pageBgImageView.setImageResource(R.drawable.page_cover_front_bg_withspine);
                } else {
                    int id = DimensionHelper.getInstance().getDrawableId(context, "page_cover_front_bg",
                        (int) cellRect.width(), book.isSquare());
                    DisplayUtils.setImageResource(context, pageBgImageView, id);
                }
            } else {
                frameLayoutParam.height = pageHeight;
                frameLayoutParam.topMargin = pageTop;
                int id = DimensionHelper.getInstance().getDrawableId(context, "page_bg_right",
                    (int) cellRect.width(), book.isSquare());
                DisplayUtils.setImageResource(context, pageBgImageView, id);
                frameLayoutParam.gravity = Gravity.LEFT;
            }
            pageBgImageView.setLayoutParams(frameLayoutParam);
        }
    }

    /**
     * getPageView goes through the cache, so for a cell that was just bound this returns the same
     * view bindPageView attached.
     */
    private void bindWarning(PageViewHolder holder, int position) {
        // add low resolution badge for each page, skipping the first and last positions.
        if (!(position == 0 || position == getCount() - 1)) {
            WDPageView pageView = getPageView(position, showFrontCover, showRearCover);

            ImageView warningImageView = holder.warningIcon;
            if (pageView.hasLowResolutionPhotoSlot()) {
                bindLowResBadge(pageView, warningImageView);
            } else {
                warningImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only while a current book exists and is a social book; bindLowResBadge and
     * isPageWarnable decide warnings from it.
     */
    private boolean hasBookFlag() {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        return photoBook != null && photoBook.isSocialBook();
    }

    /**
     * False when no book is open, which makes computePageSizes and bindPageBackground use the
     * non-square art.
     */
    private boolean isSquareBook() {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        return photoBook != null && photoBook.isSquare();
    }

    /**
     * Mutates the label's existing layout params in place and writes width, top margin, side
     * margins and gravity on every path, so no value from an earlier bind of the cell survives.
     */
    private void bindTitle(PageViewHolder holder, int position) {
        TextView pageNumberTextView = holder.pageText;
        FrameLayout.LayoutParams frameLayoutParam = (FrameLayout.LayoutParams) pageNumberTextView.getLayoutParams();
        frameLayoutParam.width = textWidth;
        frameLayoutParam.topMargin = textTop;

        // Spine and trash cells get an empty label. Its margin goes on the left for position 0 or
        // an even count: with getCount() = 8 the trash at 7 gets leftMargin 60, with 9 it gets
        // rightMargin 60.
        if (position == 0 || position == getCount() - 1) {
            pageNumberTextView.setText("");
            frameLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
            if (position == 0 || getCount() % 2 == 0) {
                frameLayoutParam.leftMargin = textRightMargin;
                frameLayoutParam.rightMargin = 0;
            } else {
                frameLayoutParam.leftMargin = 0;
                frameLayoutParam.rightMargin = textRightMargin;
            }

            pageNumberTextView.setLayoutParams(frameLayoutParam);
        } else {
            int pageIndex = 0;
            boolean shouldShowPage = true;
            if ((position % 2) == 0) {
                frameLayoutParam.rightMargin = 0;
                frameLayoutParam.leftMargin = textRightMargin;
                frameLayoutParam.gravity = Gravity.RIGHT | Gravity.TOP;
            } else if ((position % 2) == 1) {
                frameLayoutParam.leftMargin = 0;
                frameLayoutParam.rightMargin = textRightMargin;
                frameLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
            }
            // The text gravity LEFT set here is replaced by CENTER further down; only the frame
            // gravity LEFT|TOP stays for these two cells.
            if (position == 1 || position == getCount() - 2) {
                frameLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
                pageNumberTextView.setGravity(Gravity.LEFT);
                if (position == getCount() - 2) {
                    pageNumberTextView.setText(AppStrings.getString(R.string.TXT_PAGE_BACK));
                } else {
                    pageNumberTextView.setText(AppStrings.getString(R.string.TXT_PAGE_FRONT));
                }
            } else if (position == 2 || position == getCount() - 3) {
                pageNumberTextView.setText(AppStrings.getString(R.string.TXT_PAGE_INSIDE)); // show "Inside".
            } else {
                // Positions 0 and the last one were handled in the first branch, so here pageIndex
                // always ends up as position - 1.
                if (position == getCount() - 1) {
                    // last position, trash bar, offset by 1
                    pageIndex = position - 2;
                } else {
                    if (position == 0) {
                        pageIndex = position;
                    } else {
                        pageIndex = position - 1;
                    }
                }

                WDPage page = PageViewFactory.instance().getPageByIndex(pageIndex);
                // A placeholder page of type AddPage carries no label.
                if (page != null && page.getPageType() == WDPage.PageType.AddPage) {
                    pageNumberTextView.setText("");
                    shouldShowPage = false;
                }
                if (shouldShowPage) {
                    // The number is position - 2, not the page index: with getCount() = 10,
                    // position 3 reads page 1 and position 6 reads page 4.
                    String pageText = String.format(Locale.getDefault(), "%s %d",
                        AppStrings.getString(R.string.TXT_PAGE), (position - 2));
                    pageNumberTextView.setText(pageText);
                }
            }
            pageNumberTextView.setGravity(Gravity.CENTER);
            pageNumberTextView.setLayoutParams(frameLayoutParam);
            pageNumberTextView.setVisibility(View.VISIBLE);

            // The dialog handler is attached only while the warning icon is visible at the time of
            // binding; its OK button only closes the dialog.
            if (holder.warningIcon.getVisibility() == View.VISIBLE) {
                pageNumberTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        String title = context.getResources().getString(R.string.low_resolution_title);
                        String message = context.getResources().getString(R.string.low_resolution_message);
                        builder.setTitle(title).setMessage(message)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        builder.show();
                    }
                });
            }
        }
    }

    /**
     * Even positions align the content box to the right of the cell and odd positions to the left,
     * matching the side the page backgrounds use.
     */
    private void bindContent(PageViewHolder holder, int position) {
        LinearLayout pageViewContainer = holder.pageViewContainer;
        FrameLayout.LayoutParams contentParam = (FrameLayout.LayoutParams) pageViewContainer.getLayoutParams();
        contentParam.topMargin = TOP_MARGIN;
        contentParam.width = innerWidth;
        contentParam.height = innerHeight;
        if (position % 2 == 0) {
            contentParam.gravity = Gravity.RIGHT;
        } else if (position % 2 == 1) {
            contentParam.gravity = Gravity.LEFT;
        }
        FrameLayout contentFrameLayout = holder.contentFrame;
        contentFrameLayout.updateViewLayout(pageViewContainer, contentParam);

        // Spine layout
        if (position == 1) {
            if (spineMode) {
                LinearLayout pageViewSpine = holder.pageViewSpine;
                pageViewSpine.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams spineParam = (FrameLayout.LayoutParams) pageViewSpine.getLayoutParams();
                spineParam.topMargin = contentParam.topMargin;
                spineParam.leftMargin = spineLeft;
                spineParam.width = contentParam.width;
                spineParam.height = contentParam.height;
                spineParam.gravity = Gravity.LEFT;
                contentFrameLayout.updateViewLayout(pageViewSpine, spineParam);
            } else {
                holder.pageViewSpine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the spine cell: only the tip panel is shown, and in add or delete mode the whole cell
     * is made invisible and the method returns before the spine click listener is set.
     */
    private void bindSpine(PageViewHolder holder) {
        setPanelVisibility(holder, false, true, false, false);

        LinearLayout pageViewContainer = holder.pageViewContainer;
        pageViewContainer.removeAllViews();

        FrameLayout tipFrameLayout = holder.tipFrame;
        FrameLayout trashFrameLayout = holder.trashFrame;
        FrameLayout contentFrameLayout = holder.contentFrame;
        if (getMode() == ArrangeMode.normal || getMode() == ArrangeMode.change) {
            // Set tip.
            FrameLayout.LayoutParams layoutTipParams = (FrameLayout.LayoutParams) tipFrameLayout.getLayoutParams();
            layoutTipParams.leftMargin = (int) (EDGE_MARGIN * 2);
            tipFrameLayout.setLayoutParams(layoutTipParams);
            tipFrameLayout.setVisibility(View.VISIBLE);

            AutofitTextView tipTextView = holder.tipText;
            AutofitTextView tipTextViewChangeOrder = holder.tipChangeOrderText;
            LinearLayout tipRootView = holder.tipLinear;
            FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) tipRootView.getLayoutParams();
            LinearLayout.LayoutParams tipTextParams = (LinearLayout.LayoutParams) tipTextView.getLayoutParams();
            LinearLayout.LayoutParams tipOrderParams = (LinearLayout.LayoutParams) tipTextViewChangeOrder
                .getLayoutParams();

            final int X_OFFSET = 15;
            // The tip margins come from getAdaptiveSize, which needs the context to be a
            // FragmentActivity; another context type makes this cast throw.
            tipTextParams.rightMargin = DisplayUtils.getAdaptiveSize((FragmentActivity) context, X_OFFSET);
            tipOrderParams.rightMargin = DisplayUtils.getAdaptiveSize((FragmentActivity) context, X_OFFSET);
            rootLayoutParams.rightMargin = DisplayUtils.getAdaptiveSize((FragmentActivity) context, 12);
            // On screens that are not large both tips use 10 sp text; otherwise they keep the size
            // their layout gives.
            if (!PurpleRainApp.getLastInstance().isLargeScreen()) {
                tipTextView.setTextSize(10);
                tipTextViewChangeOrder.setTextSize(10);
            }
            // in compact mode show only "change order"
            if (this.compactMode) {
                tipTextView.setVisibility(View.GONE);
                tipTextViewChangeOrder.setVisibility(View.VISIBLE);
            } else {
                tipTextView.setVisibility(View.VISIBLE);
                tipTextViewChangeOrder.setVisibility(View.VISIBLE);
            }
        } else {
            tipFrameLayout.setVisibility(View.INVISIBLE);
            trashFrameLayout.setVisibility(View.INVISIBLE);
            contentFrameLayout.setVisibility(View.INVISIBLE);
            return;
        }
        // INVISIBLE rather than GONE, so the trash and content panels hidden by setPanelVisibility
        // still take up their space in the cell.
        trashFrameLayout.setVisibility(View.INVISIBLE);
        contentFrameLayout.setVisibility(View.INVISIBLE);
        // In spine mode a tap on the spine area is forwarded to the listener; otherwise the click
        // listener is removed so a recycled cell does not keep an old one.
        if (spineMode) {
            holder.spineClickArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.d(TAG, "spine---click");
                    if (listener != null) {
                        listener.onSpineTapped();
                    }
                }
            });
        } else {
            holder.spineClickArea.setOnClickListener(null);
        }
    }

    /**
     * In add and delete mode the trash cell shows nothing. Otherwise the bar gets the page box
     * width, cellWidth - 2 * EDGE_MARGIN, lines up with the page side by parity and is visible
     * only while trashVisible is set.
     */
    private void bindTrash(PageViewHolder holder, int position) {
        LinearLayout pageViewContainer = holder.pageViewContainer;
        pageViewContainer.removeAllViews();
        setPanelVisibility(holder, false, false, true, false);

        FrameLayout tipFrameLayout = holder.tipFrame;
        FrameLayout trashFrameLayout = holder.trashFrame;
        FrameLayout contentFrameLayout = holder.contentFrame;
        if (getMode() == ArrangeMode.delete || getMode() == ArrangeMode.add) {
            tipFrameLayout.setVisibility(View.INVISIBLE);
            contentFrameLayout.setVisibility(View.INVISIBLE);
            trashFrameLayout.setVisibility(View.INVISIBLE);

        } else {
            // Set trash bar.
            FrameLayout.LayoutParams layoutTrashParams = (FrameLayout.LayoutParams) trashFrameLayout
                .getLayoutParams();

            layoutTrashParams.width = (int) (cellWidth - EDGE_MARGIN * 2);
            if (position % 2 == 0) {
                layoutTrashParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else if (position % 2 == 1) {
                layoutTrashParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }

            trashFrameLayout.setLayoutParams(layoutTrashParams);
            trashFrameLayout.setVisibility(trashVisible ? View.VISIBLE : View.GONE);
            tipFrameLayout.setVisibility(View.INVISIBLE);
            contentFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Spread view first, then the page view is fetched from the cache or built, coloured, moved
     * into this cell's container, announced to the handler and refreshed; bindWarning runs last so
     * it sees the view already attached.
     */
    private void bindPageView(PageViewHolder holder, int position, int pageIndex) {
        bindSpreadView(holder, position, pageIndex);

        LinearLayout pageViewContainer = holder.pageViewContainer;
        pageViewContainer.removeAllViews();
        setPanelVisibility(holder, true, false, false, false);
        WDPageView pageView = getPageView(position, showFrontCover, showRearCover);
        pageView.enableTouch();
        pageView.addGestureListener(false);
        // Both cover back types use the fixed inside-cover colour; every other page shows its own
        // solid colour behind the page view.
        if (pageView.getPageType() == WDPage.PageType.CoverFrontBack
            || pageView.getPageType() == WDPage.PageType.CoverRearBack) {
            pageViewContainer.setBackgroundColor(context.getResources().getColor(R.color.clr_insidecover));
        } else {
            pageViewContainer.setBackgroundColor(pageView.getWDPage().getSolidColor());
        }
        // The rear cover gets a badge image loaded from the back cover config's snipe URL, but
        // only while that URL is set and the stored flag says the badge has not been clicked yet.
        if (pageView.getPageType() == WDPage.PageType.CoverRear) {
            BackCoverConfig config = DeveloperPreference.getBackCoverPreference();
            if (config != null && !TextUtils.isEmpty(config.getSnipe())
                && !AppPreferences.instance().getBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), false)) {
                ImageLoader.getInstance().displayImage(config.getSnipe(), holder.addAuthorIcon, null);
                holder.addAuthorIcon.setVisibility(View.VISIBLE);
            } else {
                holder.addAuthorIcon.setVisibility(View.GONE);
            }
        } else {
            holder.addAuthorIcon.setVisibility(View.GONE);
        }

        TextView pageNumberTextView = holder.pageText;
        if (pageView.getPageType() == WDPage.PageType.AddPage) {
            // Remembers where the add-page cell is, for getCurrentPosition.
            lastInsertPosition = position;
            pageNumberTextView.setText("");
        } else if (pageView.getPageType() == WDPage.PageType.CoverRearBack) {
            pageNumberTextView.setText(AppStrings.getString(R.string.TXT_PAGE_INSIDE));
        }
        // A cached view may still sit in another cell's container, and an Android view can have
        // only one parent, so addView would throw IllegalStateException without this removal.
        if (pageView.getParent() != null) {
            ((ViewGroup) pageView.getParent()).removeView(pageView);
        }

        pageViewContainer.addView(pageView);
        pageViewContainer.setVisibility(View.VISIBLE);

        try {
            // notify that the page view was created
            Message message = Message.obtain(handler, 2001, position, pageIndex, pageView);
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        pageView.refreshPage();
        bindWarning(holder, position);
    }

    /**
     * Only the front cover cell in spine mode gets a spread view: a highlighted view of a
     * duplicate of page 0, loaded through coverIndex.
     */
    private void bindSpreadView(PageViewHolder holder, int position, int pageIndex) {
        if (position == 1 && spineMode) {
            LinearLayout pageViewContainer = holder.pageViewSpine;
            pageViewContainer.removeAllViews();
            setPanelVisibility(holder, true, false, false, false);
            WDPageView pageView = loadPageView(coverIndex, showFrontCover, showRearCover, true);
            pageView.enableTouch();
            pageView.addGestureListener(false);
            pageViewContainer.setBackgroundColor(pageView.getWDPage().getSolidColor());

            if (pageView.getParent() != null) {
                ((ViewGroup) pageView.getParent()).removeView(pageView);
            }

            pageViewContainer.addView(pageView);
            pageViewContainer.setVisibility(View.VISIBLE);

            pageView.refreshPage();
            // The background art and the label are raised above the spread view so they draw over
            // it.
            holder.backgroundImage.bringToFront();
            holder.pageText.bringToFront();
        }
    }

    /**
     * Places an add or delete button on the top inner corner of the page box. Normal mode hides
     * it, as do cover backs and AddPage placeholders in every mode.
     */
    private void bindAddButton(final PageViewHolder holder, final int position, final int pageIndex) {
        ImageView addButton = holder.addDeleteButton;
        if (getMode() == ArrangeMode.normal) {
            addButton.setVisibility(View.GONE);
        } else {
            WDPageView pageView = getPageView(position, showFrontCover, showRearCover);
            if (pageView.getPageType() == WDPage.PageType.CoverFrontBack
                || pageView.getPageType() == WDPage.PageType.CoverRearBack
                || pageView.getPageType() == WDPage.PageType.AddPage) {
                addButton.setVisibility(View.GONE);
            } else {
                addButton.setVisibility(View.VISIBLE);
                BitmapDrawable bitmap = null;
                // In add mode a tap posts what 1003 with the grid position in arg1.
                if (getMode() == ArrangeMode.add) {
                    bitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_action_addpage);
                    addIcon = bitmap;
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "add page--->position = " + position);
                            try {
                                // request adding a page at this position
                                Message message = Message.obtain(handler, 1003, position, 0);
                                handler.sendMessage(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (getMode() == ArrangeMode.delete) {
                    WDPage page = PhotoBookManager.getInstance().getCurrentBook().getLastPage();
                    if (pageView.getPageType() == WDPage.PageType.CoverRear
                        && page.getTemplate().hasRearCoverTemplateId()) {
                        // hide the delete button of Rear Cover
                        addButton.setVisibility(View.GONE);
                    }
                    // A front or rear cover keeps its delete button only while its view reports
                    // hasSlotsToFill; every other page type shows it.
                    if (pageView.getPageType() == WDPage.PageType.CoverRear
                        || pageView.getPageType() == WDPage.PageType.CoverFront) {
                        if (pageView.hasSlotsToFill()) {
                            addButton.setVisibility(View.VISIBLE);
                        } else {
                            addButton.setVisibility(View.GONE);
                        }
                    } else {
                        addButton.setVisibility(View.VISIBLE);
                    }

                    bitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_action_deletepage);
                    deleteIcon = bitmap;
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "delete page--->position = " + position);
                            if (listener != null) {
                                // The listener receives the grid position, not the page index.
                                listener.onPageDeleted(position);
                            }
                        }
                    });
                }
                // In change mode neither branch above runs, so bitmap is still null here and the
                // button is shown with its image cleared.
                addButton.setImageDrawable(bitmap);
                FrameLayout.LayoutParams addParams = (FrameLayout.LayoutParams) addButton.getLayoutParams();
                addParams.width = addWidth;
                addParams.height = addHeight;
                FrameLayout.LayoutParams layoutContentParams = (FrameLayout.LayoutParams) holder.pageViewContainer
                    .getLayoutParams();

                // Centres the button on the content box's top corner. With cellWidth 400, a 340 px
                // box, a 24 px half width and no tablet offset: leftMargin = 400 - 340 - 24 = 36,
                // putting the centre at x = 60, the left edge of a right-aligned box; topMargin =
                // 40 - 24 = 16. Odd cells mirror this with rightMargin.
                if (position % 2 == 0) {
                    addParams.gravity = Gravity.LEFT | Gravity.TOP;
                    addParams.leftMargin = (int) (cellWidth - layoutContentParams.width - addHalfWidth + tabletOffset);
                    addParams.topMargin = (int) (layoutContentParams.topMargin - addHalfHeight);
                } else {
                    addParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    addParams.rightMargin = (int) (cellWidth - layoutContentParams.width - addHalfWidth) + tabletOffset;
                    addParams.topMargin = (int) (layoutContentParams.topMargin - addHalfHeight);
                }

                addButton.setLayoutParams(addParams);
            }
        }
    }

    /**
     * Every caller passes showAdd as false, so the button is hidden here and bindAddButton decides
     * later whether to show it; bringToFront keeps it drawn above the page content.
     */
    private void setPanelVisibility(PageViewHolder holder, boolean showPage, boolean showTip, boolean showTrash,
        boolean showAdd) {
        holder.contentFrame.setVisibility(showPage ? View.VISIBLE : View.GONE);
        holder.tipFrame.setVisibility(showTip ? View.VISIBLE : View.GONE);
        holder.trashFrame.setVisibility(showTrash ? View.VISIBLE : View.GONE);
        holder.addDeleteButton.setVisibility(showAdd ? View.VISIBLE : View.GONE);
        holder.addDeleteButton.bringToFront();
    }

    // --------------------------------------------------------------------//
    // Callback Interface for a Controller class //
    // --------------------------------------------------------------------//
    @Override
    public void onPageMoved(int from, int to) {
        // Drops the cached view of every position between the two ends, so the moved cells are
        // rebuilt for their new pages. Moving 5 to 2 evicts positions 2 to 5; each getPageView
        // call may itself build and cache a view just to find its key.
        int tmpFrom = Math.min(from, to);
        int tmpto = Math.max(from, to);
        for (; tmpFrom <= tmpto; tmpFrom++) {
            WDPageView pageView = getPageView(tmpFrom, showFrontCover, showRearCover);
            if (pageView != null && pageView.getWDPage() != null) {
                pageViewCache.remove(pageView.getWDPage().toString());
            }
        }

        // Grid positions become page indexes by subtracting 1, so a move from position 5 to 2 is
        // passed on as 4 to 1.
        int correctFrom = from - 1;
        int correctTo = to - 1;

        Logger.e(TAG, "reorderItems--->from = " + correctFrom + ", to = " + correctTo);

        PageViewFactory.instance().setPhotoBookSize(correctFrom, correctTo);
        PhotoBookManager.getInstance().broadcastBookEdited();
        // The move is an undo step, as a merge is.
        UndoRedoManager.INSTANCE.recordPageChange(to);

        // Send Message to update page view and save data.
        try {
            Message message = Message
                .obtain(handler, 1002, 0, 0);
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageChanged(int selectedPosition) {
        // notifyDataSetChanged redraws the grid, and getView then draws this position invisible.
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public void onOrderChanged(boolean trashVisible) {
        // Takes effect through bindTrash when the grid redraws after notifyDataSetChanged.
        this.trashVisible = trashVisible;
        notifyDataSetChanged();
    }

    @Override
    public void onLayoutChanged() {
        // From here until onDataChanged, getView inflates a new cell on every call; a missing book
        // is only logged.
        mergeMode = true;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book == null) {
            Logger.e(TAG, "mergeItems--->photoBook==null!");
        }
    }

    @Override
    public void onDataChanged() {
        // Cells are reused again from the next getView.
        mergeMode = false;
    }

    /**
     * On PAD_3x4 devices the tablet offset is taken off before the sizes are derived; at density 2
     * a 400 px width becomes 400 - 74 = 326.
     */
    public void setCellWidth(float cellWidth) {
        Logger.e(TAG, "setCellWidth--->width = " + cellWidth);
        this.cellWidth = cellWidth;
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            this.cellWidth -= tabletOffset;
        }
        refreshLayout();
    }

    @Override
    public int getPageCount() {
        // The controller's page count is the full cell count, spine and trash included.
        return getCount();
    }

    public int getCurrentPosition() {
        // An add-page position is kept only while the book has an odd number of inner pages; with
        // an even number the stored position is reset to -2 and -2 is returned.
        if (!hasOddPages()) {
            lastInsertPosition = -2;
        }
        return lastInsertPosition;
    }

    /**
     * Any failure, such as there being no current book, is logged and answers false.
     */
    protected boolean hasOddPages() {
        boolean ret = false;
        try {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
            if (photoBook.getInnerPageCount() % 2 == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setCompactMode(boolean newUI) {
        // Cells pick this up on their next bind through holder.bound; the button size follows only
        // after refreshLayout runs again.
        this.compactMode = newUI;
    }

    // mode begin
    public void setMode(int mode) {
        // Cached views carry border and editable flags from the old mode, so they are dropped
        // before the new flags are set; views are built lazily, after both steps.
        this.mode = mode;
        evictCache();
        updateEditFlags();
    }

    private WDPageView getPageView(int position, boolean showFrontCover, boolean showRearCover) {
        return loadPageView(position, showFrontCover, showRearCover, false);
    }

    /**
     * Maps the position to a page index as getView does, looks the view up in the cache by the
     * page's string form, and on a miss builds it through PageViewFactory and caches it. Position
     * coverIndex duplicates page 0 instead of using the list.
     */
    private WDPageView loadPageView(final int position, boolean showFrontCover, boolean showRearCover,
        boolean isSpreadView) {
        int pageIndex = 0;
        if (position == getCount() - 1) {
            // last position
            pageIndex = position - 2;
        } else {
            if (position == 0) {
                pageIndex = position;
            } else {
                pageIndex = position - 1;
            }
        }

        WDPage page = null;
        if (position == coverIndex) {
            pageIndex = position % coverIndex;
            page = PageViewFactory.instance().getPageByIndex(pageIndex).duplicatePage();
        } else {
            page = PageViewFactory.instance().getPageByIndex(pageIndex);
        }
        WDPageView pageView = null;
        // An empty cache skips the lookup; a lookup failure, such as a null page, is logged and
        // treated as a miss.
        if (pageViewCache != null && pageViewCache.size() > 0) {
            try {
                SoftReference<WDPageView> ref = pageViewCache.get(page.toString());
                if (ref != null) {
                    pageView = ref.get();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pageView == null) {
            Logger.d("WREN-3644", "getView--->getPageViewByIndex New, " + position);
            WDPageView.PageViewListener listener = new WDPageView.PageViewListener() {
                @Override
                public void onPageAttached(WDPageView pageView) {
                    // When a cover view is attached without a raster colour one is computed for
                    // it. A view with a low-resolution slot searches the group two levels above it
                    // for the warning icon and badges it if that icon is found there.
                    if (pageView.getWDPage() != null
                        && (pageView.getWDPage().isCoverFront() || pageView.getWDPage().isCoverRear())
                        && !pageView.getWDPage().hasRasterColor()) {
                        WDPageView.getProperRasterColorForCoverPage(pageView, pageView.getWDPage());
                    }

                    if (pageView.hasLowResolutionPhotoSlot()) {
                        ViewGroup viewContContainer = (ViewGroup) pageView.getParent();
                        if (viewContContainer != null) {
                            ViewGroup viewContainer = (ViewGroup) viewContContainer.getParent();
                            if (viewContainer != null && viewContainer.findViewById(R.id.design_book_warning) != null) {
                                ImageView warningImageView = (ImageView) viewContainer
                                    .findViewById(R.id.design_book_warning);
                                bindLowResBadge(pageView, warningImageView);
                            }
                        }
                    }
                }

                @Override
                public void onSlotSelected(WDPageView pageView, PhotoSlot selectedSlot) {
                }

                @Override
                public void onSlotDeselected(WDPageView pageView, PhotoSlot deselectedSlot) {
                }

                @Override
                public void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot partiallyLoadedSlot) {
                }
            };
            // The flags depend on showRearCover and showFrontCover, which is why setMode must
            // evict the cache when the mode changes.
            WDPageView.ViewFlags flags = new WDPageView.ViewFlags();
            flags.setEditable(showRearCover);
            flags.setSelected(true);
            if (isSpreadView) {
                flags.setHighlighted(true);
                // The spread view is built from the duplicated page object; other views are built
                // from the page index.
                pageView = (WDPageView) PageViewFactory.instance().getViewByIndex(context, page, fullWidth,
                    fullHeight, listener, flags);
            } else {
                pageView = (WDPageView) PageViewFactory.instance().getViewByIndex(context, pageIndex, fullWidth,
                    fullHeight, listener, flags);
            }
            pageView.enableTouch();
            pageView.addGestureListener(false);
            // editingMode
            if (mode != ArrangeMode.normal) {
                pageView.setBorderVisible(false);
            } else {
                pageView.setBorderVisible(true);
            }

            pageView.setBorderVisible(showFrontCover);

            WDPage p = pageView.getWDPage();
            // The spread view is cached under the duplicate's key. For other positions the list
            // entry at the grid position is replaced by a soft reference to the page the new view
            // shows, and the view is cached under that page's key.
            if (position == coverIndex) {
                pageViewCache.put(page.toString(), new SoftReference<WDPageView>(pageView));
            } else {
                pages.set(position, new SoftReference<WDPage>(p));
                pageViewCache.put(p.toString(), new SoftReference<WDPageView>(pageView));
            }

        }
        return pageView;
    }

    /**
     * Shows the badge for every page of a non-social book, and in a social book only for pages
     * isPageWarnable accepts. The badge sits below the page: with fullWidth 340, ratio 0.75 and
     * density 2 its top margin is (int)(255 + 40) + 4 = 299.
     */
    private void bindLowResBadge(final WDPageView pageView, ImageView warningImageView) {

        pageView.getWDPage();
        if (!hasBookFlag() || isPageWarnable(pageView)) {
            warningImageView.setVisibility(View.VISIBLE);
        } else {
            warningImageView.setVisibility(View.GONE);
        }
        int currentIndex = pageView.getPageIndex();

        // An even page index (index + 1 odd) gets a right margin of 2 * EDGE_MARGIN; an odd index
        // sits flush right, so index 4 gets 60 px at density 2 and index 3 gets 0.
        if ((currentIndex + 1) % 2 == 1) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) warningImageView
                .getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.topMargin = (int) (fullWidth * DimensionHelper.getInstance().getCurrentPageRatio() + TOP_MARGIN)
                + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            layoutParams.rightMargin = (int) (EDGE_MARGIN * 2);
            warningImageView.setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) warningImageView
                .getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.topMargin = (int) (fullWidth * DimensionHelper.getInstance().getCurrentPageRatio() + TOP_MARGIN)
                + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            layoutParams.rightMargin = 0;
            warningImageView.setLayoutParams(layoutParams);
        }

        warningImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String title = context.getResources().getString(R.string.low_resolution_title);
                String message = context.getResources().getString(R.string.low_resolution_message);
                builder.setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                builder.show();
            }
        });
    }

    /**
     * Pages without photos never warn. bindLowResBadge calls this only after hasBookFlag()
     * returned true, so there every cover, cover back and AddPage page with photos answers false,
     * and a plain Page answers true unless it is a social page.
     */
    private boolean isPageWarnable(WDPageView pageView) {
        WDPage pPage = pageView.getWDPage();
        if (pPage == null) {
            return false;
        }
        if (pPage.hasPhotos()) {
            return !(((pPage.getPageType() == WDPage.PageType.Page && pPage.isSocialPage())
                || (pPage.getPageType() == WDPage.PageType.CoverFront && hasBookFlag())
                || (pPage.getPageType() == WDPage.PageType.CoverRear && hasBookFlag())
                || (pPage.getPageType() == WDPage.PageType.CoverFrontBack && hasBookFlag())
                || (pPage.getPageType() == WDPage.PageType.CoverRearBack && hasBookFlag())
                || (pPage.getPageType() == WDPage.PageType.AddPage && hasBookFlag())));
        } else {
            return false;
        }
    }

    public int getMode() {
        return mode;
    }

    public boolean isNormalMode() {
        return mode == ArrangeMode.normal;
    }

    // mode end

    public void evictCache() {
        if (pageViewCache != null) {
            pageViewCache.evictAll();
        }
    }

    /**
     * Copies the rectangle so later changes to the caller's RectF do not alter the stored page
     * box.
     */
    private void setCellRect(RectF cellRect) {
        this.cellRect = new RectF(cellRect.left, cellRect.top, cellRect.right, cellRect.bottom);
    }

    /**
     * Set to true in the constructor and not assigned anywhere else in this class;
     * computePageSizes, bindPageBackground, bindContent, bindSpine and bindSpreadView read it.
     */
    private boolean spineMode;

    /**
     * merge startPosition(from) into endPosition(to), direction is from->to;
     */
    @Override
    public void onRangeUpdated(int startPosition, int endPosition) {
        // No merge without an open book or in a social photo book; both cases are only logged.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        if (photoBook == null) {
            Logger.e(TAG, "mergeItems--->photoBook==null!");
            return;
        } else if (photoBook.isSocialPhotoBook()) {
            Logger.e(TAG, "mergeItems--->photoBook isSelfServiceBook!");
            return;
        }
        // Grid positions become page indexes: a drag from position 5 onto 3 merges page 4 into
        // page 2. They are final so the dialog's click handler can capture them.
        final int from = startPosition - 1;
        final int to = endPosition - 1;

        Logger.d(TAG, "mergeItems--->from = " + from + ", to = " + to);

        WDPage toPage = photoBook.getPageAt(to);
        WDPage draggedPage = photoBook.getPageAt(from);

        LayoutTemplate toTemplate = toPage.getTemplate();
        LayoutTemplate draggedTemplate = draggedPage.getTemplate();

        boolean hasSocialType = toTemplate.isSocialBook() || draggedTemplate.isSocialBook();

        // Plain pages merge at once; if either template is a social one the user first confirms in
        // a dialog, and Cancel only closes it.
        if (!hasSocialType) {
            doMergePages(from, to);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppStrings.getString(R.string.TXT_MERGE_PAGES)).setMessage(AppStrings.getString(R.string.TXT_MSG_MERGE_PAGES)).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                doMergePages(from, to);

            }
        }).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Merges the page at from into the page at to.
     *
     * @param from index of the dragged page
     * @param to index of the target page
     */
    private void doMergePages(int from, int to) {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        if (photoBook == null) {
            Logger.e(TAG, "mergeItems--->photoBook==null!");
            return;
        }
        Logger.d(TAG, "mergeItems--->from = " + from + ", to = " + to);
        WDPage toPage = photoBook.getPageAt(to);
        WDPage draggedPage = photoBook.getPageAt(from);
        LayoutTemplate toTemplate = toPage.getTemplate();
        LayoutTemplate draggedTemplate = draggedPage.getTemplate();

        // Merging onto a front or rear cover moves one photo into the cover's slot instead of
        // matching templates.
        if (toPage.getPageType() == WDPage.PageType.CoverFront
            || toPage.getPageType() == WDPage.PageType.CoverRear) {
            ArrayList<PhotoSlot> slots = toTemplate.getPhotoSlots(toPage.getLayoutMode());
            String templateName = null;
            // A cover template without photo slots borrows the first slot title of the default
            // cover template for a front cover, or of the default page template for a rear cover.
            if (toTemplate.hasNoPhotos()) {
                if (toPage.getPageType() == WDPage.PageType.CoverFront) {
                    templateName = LayoutTemplateManager.getInstance()
                        .getCoverTemplate(photoBook.isSquare())
                        .getPhotoSlots(WDPage.LayoutMode.ModeEnlarge).get(0).title;
                } else if (toPage.getPageType() == WDPage.PageType.CoverRear) {
                    templateName = LayoutTemplateManager.getInstance()
                        .getPageTemplate(photoBook.isSquare())
                        .getPhotoSlots(WDPage.LayoutMode.ModeEnlarge).get(0).title;
                }

            } else {
                // A cover template with photos but no slots for the page's layout mode cannot take
                // the photo: the case is reported as an analytics event and the merge stops before
                // anything is changed.
                if (slots != null && slots.size() > 0) {
                    // use original template
                } else {
                    try {
                        String DATA_FORMAT = "index:old=%d,new=%d, template:old=%s,drag=%s, layoutmode:page=%s,drag=%s";
                        String msg = String.format(Locale.getDefault(), DATA_FORMAT, from, to,
                            toTemplate.getVersionedId(), draggedTemplate.getVersionedId(), toPage.getLayoutMode(),
                            draggedPage.getLayoutMode());

                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Merge pages",
                            "doMergePages--->photoSlots null!", msg + ", book=" + photoBook.getBookId() + ", "
                                + ServerConfig.getInstallID(), 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            // Only the dragged page's first photo is carried over; the dragged page, with any
            // other photos, is removed below.
            if (draggedPage.getPhotos().size() > 0) {
                WDPhoto photo = (WDPhoto) draggedPage.getPhotos().get(0);
                // ensure photo has corresponding slot in new page.
                if (slots != null && slots.size() > 0 || TextUtils.isEmpty(templateName)) {
                    photo.setSlot(slots.get(0).title);
                } else {
                    photo.setSlot(templateName);
                }

                // The photo's image meta is cleared before it joins the cover, and
                // initEditInfoDefault then gives it default edit info from its slot's uri and
                // image size when findSlot finds that slot.
                photo.clearImageMeta();
                toPage.addPhotoToPage(photo);
                // give the moved photo initial edit information
                if (photo != null && photo.findSlot() != null) {
                    toPage.initEditInfoDefault(photo.getSlot(), photo, new PhotoEditHelperBase.ImageSource(
                        photo.findSlot().getUri(), photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));
                }
            }
            // The cover path removes the dragged page, notifies, tells the listener the target's
            // page type and returns here, so unlike the plain path it records no undo step.
            photoBook.removePage(draggedPage);
            toPage.notifyBookChanged();
            if (listener != null) {
                listener.onPagesMoved(from, to, toPage.getPageType());
            }
            return;
        }

        boolean isSocial = toTemplate.isSocialBook() || draggedTemplate.isSocialBook();
        TemplateMatcher change = new TemplateMatcher();

        // The matcher picks a template that fits the target page with the dragged page's content,
        // and applyMerge applies it. A match without a template stops the merge before any page is
        // removed; a null result applies no template change and the code goes on to remove the
        // dragged page.
        TemplateMatcher.MatchResult newIndex = change.matchForMerge(draggedPage, toPage);
        if (newIndex != null) {
            LayoutTemplate newTemplate = newIndex.getTemplate();
            if (newTemplate == null) {
                Logger.e(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
                return;
            }
            Logger.d(TAG, "changeLayoutByRemoveImage--->old template = " + toTemplate.getVersionedId() + ", new template = "
                + newTemplate.getVersionedId());
            change.applyMerge();
        }

        // After a merge involving a social template, a target with more than one slot leaves the
        // CP layout modes for their plain counterparts, and the mode is applied again.
        if (isSocial && toPage.getPhotoSlotList() != null && toPage.getPhotoSlotList().size() > 1) {
            if (toPage.getLayoutMode() == WDPage.LayoutMode.ModeDefaultCP) {
                toPage.setLayoutMode(WDPage.LayoutMode.ModeDefault);
            } else if (toPage.getLayoutMode() == WDPage.LayoutMode.ModeEnlargeCP) {
                toPage.setLayoutMode(WDPage.LayoutMode.ModeEnlarge);
            }
            toPage.applyLayoutMode(toPage.getLayoutMode());

        }

        // The dragged page is removed before the listener hears of the move, and the book is
        // notified after it, so listeners see the book already one page shorter.
        photoBook.removePage(draggedPage);
        if (listener != null) {
            listener.onPagesMoved(from, to, WDPage.PageType.Page);
        }
        toPage.notifyBookChanged();

        // Records the merge as an undo step under the target page index.
        UndoRedoManager.INSTANCE.recordPageChange(to);

    }
}
