/*
 * Draws a paged book and animates turning one sheet at a time. getPage builds sheets lazily: it
 * asks the provider to fill a CurlPage sized to one page slot and caches it by index until
 * reloadPageTextures or a size change clears the cache. A horizontal swipe past the touch slop, or
 * startFlipBack, calls startTurn. startTurn records the turning sheet and direction and runs an
 * animator that drives turnProgress from 0 to 1, and onDraw reads that state on every frame. When
 * a turn ends without a cancel, currentIndex moves by the direction and the callback hears the new
 * index.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Shows the book's sheets and turns them. In view mode 2 the back of the sheet before the current
 * one is on the left and the front of the current sheet on the right; in view mode 1 only the
 * current sheet's front. A swipe turns a sheet: the sheet folds over the spine (drawn by narrowing
 * it towards the spine and opening its other side) and the callback hears the new index. Sheets
 * come from the page provider, which fills a CurlPage for each index.
 */
public class CurlView extends View {

    /** Fills the sheets. */
    public interface CurlPageProviderInterface {
        int getPageCount();

        /**
         * Called once per uncached index from getPage, with the pixel size of one page slot; the
         * provider fills page with bitmaps or colours.
         */
        void updatePage(CurlPage page, int width, int height, int index);
    }

    /** Told the view's new size (under either name). */
    public interface CurlSizeListener {
        /**
         * CurlView calls both methods, this one first, with the new view size in pixels.
         */
        default void onSizeChanged(int width, int height) {
        }

        default void onCurlSizeChanged(int width, int height) {
        }
    }

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;
    /**
     * Length of a whole turn in milliseconds.
     */
    private static final long TURN_DURATION = 300;

    private CurlPageProviderInterface pageProvider;
    private CurlPageCallback curlPageListener;
    private CurlSizeListener sizeListener;
    private final SparseArray<CurlPage> pages = new SparseArray<>();

    /**
     * Sheet whose front is on the right in two-page mode, or alone in one-page mode; the left
     * shows the back of currentIndex - 1. It may equal the page count, which leaves only the last
     * sheet's back showing.
     */
    private int currentIndex = 0;
    private int viewMode = SHOW_TWO_PAGES;
    private boolean enableTouch = true;
    /**
     * When false, the sheets under a turning sheet are not swapped for its neighbours, so beneath
     * it the view keeps the sheets it shows at rest.
     */
    private boolean drawNeighbourPage = true;
    private int clearColor = Color.WHITE;
    private float marginLeft, marginTop, marginRight, marginBottom;
    private String leftLabel = "";
    private String rightLabel = "";
    private int indexOfBook = 0;
    private int countOfBook = 0;
    private DisplayMetrics displayMetrics;

    /** The sheet being turned (-1: none), its direction and how far (0..1). */
    private int turningIndex = -1;
    private int turnDirection = 0;
    private float turnProgress = 0f;
    /**
     * Kept after a turn ends; only a running animator blocks a new turn, and the next startTurn
     * replaces it.
     */
    private ValueAnimator turnAnimator;
    /**
     * X of the last ACTION_DOWN; ACTION_UP measures the swipe from here.
     */
    private float downX;
    private boolean dragging = false;
    /**
     * Pixels the finger must move horizontally before a release counts as a swipe rather than a
     * tap.
     */
    private final int touchSlop;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled pixels converted to pixels, so the labels follow the user's font size;
        // setDisplayMetrix redoes this with other metrics.
        labelPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        // Translucent black laid over the narrowing side in the first half of a turn.
        shadePaint.setColor(Color.argb(40, 0, 0, 0));
    }

    // ---- settings ----------------------------------------------------------------------------

    public void setPageProvider(CurlPageProviderInterface provider) {
        this.pageProvider = provider;
        // The cache is dropped so every sheet is asked of the new provider on the next draw.
        reloadPageTextures();
    }

    public void setCurlPageListener(CurlPageCallback listener) {
        this.curlPageListener = listener;
    }

    public void setSizeChangedObserver(CurlSizeListener listener) {
        this.sizeListener = listener;
    }

    /** Moves to the sheet and draws it; see {@link #reportRestingPage}. */
    public void setCurrentIndex(int index) {
        setCurrentIndexNotRender(index);
        reloadPageTextures();
        reportRestingPage();
    }

    /** Moves to the sheet without drawing again yet. */
    public void setCurrentIndexNotRender(int index) {
        int count = getPageCount();
        // Clamps to 0..count, not 0..count - 1: with 10 sheets, 12 becomes 10 and -3 becomes 0.
        // With no provider or no sheets only the lower bound applies.
        currentIndex = Math.max(0, count > 0 ? Math.min(index, count) : index);
    }

    public void setViewMode(int viewMode) {
        // Any value other than 1 gives two-page mode.
        this.viewMode = viewMode == SHOW_ONE_PAGE ? SHOW_ONE_PAGE : SHOW_TWO_PAGES;
        invalidate();
    }

    public void setEnableTouch(boolean enable) {
        this.enableTouch = enable;
    }

    public void setDrawNeighbourPageFlag(boolean draw) {
        this.drawNeighbourPage = draw;
        invalidate();
    }

    public void setClearColor(int color) {
        this.clearColor = color;
        invalidate();
    }

    public void setDisplayMetrix(DisplayMetrics metrics) {
        this.displayMetrics = metrics;
        if (metrics != null) {
            // 12 scaled pixels in the given metrics, replacing the size set in the constructor.
            labelPaint.setTextSize(12 * metrics.scaledDensity);
        }
    }

    /** Space around the pages, in pixels; see {@link #reportRestingPage}. */
    public void setPageMargins(float left, float top, float right, float bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        invalidate();
        reportRestingPage();
    }

    /**
     * Once the pages are drawn again (moved to a sheet or placed anew), the listener hears the
     * index the view rests on, as at the end of a turn that left the index unchanged; not while a
     * turn runs.
     */
    private void reportRestingPage() {
        // Removing the pending report first means several calls before the message loop runs give
        // a single report on a later pass.
        removeCallbacks(restingPageReport);
        post(restingPageReport);
    }

    private final Runnable restingPageReport = new Runnable() {
        @Override
        public void run() {
            // Skipped when a turn has started in the meantime; that turn reports its own end.
            if (turningIndex < 0 && curlPageListener != null) {
                curlPageListener.onCurlPageChanged(currentIndex);
            }
        }
    };

    public void setMargins(float left, float top, float right, float bottom) {
        setPageMargins(left, top, right, bottom);
    }

    /** The texts shown under the left and the right page. */
    public void setPageLabels(String left, String right) {
        leftLabel = left == null ? "" : left;
        rightLabel = right == null ? "" : right;
        invalidate();
    }

    public void setIndexOfBook(int index) {
        this.indexOfBook = index;
    }

    public void setCountOfBook(int count) {
        this.countOfBook = count;
    }

    // ---- sheets ------------------------------------------------------------------------------

    private int getPageCount() {
        return pageProvider != null ? pageProvider.getPageCount() : 0;
    }

    /** Asks the provider again for every sheet. */
    public void reloadPageTextures() {
        pages.clear();
        invalidate();
    }

    public void refreshCurl() {
        invalidate();
    }

    private CurlPage getPage(int index) {
        // Out-of-range indices, such as -1 on the first spread or the count on the last, give
        // null, and drawSide draws nothing for null.
        if (pageProvider == null || index < 0 || index >= getPageCount()) {
            return null;
        }
        CurlPage page = pages.get(index);
        if (page == null) {
            page = new CurlPage();
            RectF area = getPageArea();
            // Two-page mode gives each sheet half the page area, so an 800 x 600 area gives 400 x
            // 600. Both sizes are at least 1, so the provider is never asked for a zero size.
            int width = Math.max(1, (int) (viewMode == SHOW_TWO_PAGES ? area.width() / 2 : area.width()));
            pageProvider.updatePage(page, width, Math.max(1, (int) area.height()), index);
            // Cached until reloadPageTextures or onSizeChanged clears the array.
            pages.put(index, page);
        }
        return page;
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    /** Stops a running turn where it is. */
    public void onPause() {
        if (turnAnimator != null) {
            // ValueAnimator reports a cancel and then an end. The end handler sees the cancel,
            // resets turnProgress to 0 and leaves currentIndex unchanged.
            turnAnimator.cancel();
        }
    }

    public void onResume() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cached sheets were filled for the old size, so they are all asked for again.
        pages.clear();
        if (sizeListener != null) {
            sizeListener.onSizeChanged(w, h);
            sizeListener.onCurlSizeChanged(w, h);
        }
    }

    // ---- turning -------------------------------------------------------------------------------

    /** Turns back one sheet, as a swipe to the right would. */
    public void startFlipBack() {
        if (currentIndex > 0) {
            // Turns sheet currentIndex - 1 from the left back onto the right.
            startTurn(-1);
        }
    }

    private void startTurn(final int direction) {
        // One turn at a time; a swipe during a turn is ignored.
        if (turnAnimator != null && turnAnimator.isRunning()) {
            return;
        }
        // A forward turn takes the sheet on the right (currentIndex) and a back turn the one on
        // the left (currentIndex - 1); at index 3, forward turns sheet 3 and back turns sheet 2.
        final int index = direction > 0 ? currentIndex : currentIndex - 1;
        if (index < 0 || index >= getPageCount()) {
            return;
        }
        turningIndex = index;
        turnDirection = direction;
        if (curlPageListener != null) {
            curlPageListener.onCurlPageStartCurl(index, direction);
            curlPageListener.onCurlPageStartCurlAnimation(index);
        }
        // Starts from turnProgress, which the end handler resets to 0, so every turn animates from
        // 0 to 1.
        turnAnimator = ValueAnimator.ofFloat(turnProgress, 1f);
        turnAnimator.setDuration(TURN_DURATION);
        turnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                turnProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        turnAnimator.addListener(new AnimatorListenerAdapter() {
            // Each turn adds a fresh listener, so this flag belongs to this turn only.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the callbacks, so a pending resting-page report or a listener
                // sees no turn running.
                turningIndex = -1;
                turnProgress = 0f;
                if (cancelled) {
                    invalidate();
                    return;
                }
                // The index moves before the listener hears it: a forward turn from 3 reports
                // onNextPage, then onCurlPageChanged(4).
                currentIndex += direction;
                invalidate();
                if (curlPageListener != null) {
                    if (direction > 0) {
                        curlPageListener.onNextPage();
                    } else {
                        curlPageListener.onPreviousPage();
                    }
                    curlPageListener.onCurlPageChanged(currentIndex);
                }
            }
        });
        turnAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableTouch) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance counts; once past the slop, the gesture stays a drag
                // until the next down.
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    float dx = event.getX() - downX;
                    // A left swipe goes forward and a right swipe back; startTurn checks the range
                    // again with the sheet index.
                    if (dx < 0 && currentIndex < getPageCount()) {
                        startTurn(1);
                    } else if (dx > 0 && currentIndex > 0) {
                        startTurn(-1);
                    }
                } else {
                    // A release without a drag counts as a click, so click listeners still fire on
                    // a tap.
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // ---- drawing -------------------------------------------------------------------------------

    /** The pages fill the space inside the margins; their labels go under them. */
    private RectF getPageArea() {
        // Each side is at least one pixel, even when the margins are larger than the view: a width
        // of 100 with left and right margins of 60 gives a right edge of max(61, 40) = 61.
        return new RectF(marginLeft, marginTop, Math.max(marginLeft + 1, getWidth() - marginRight),
                Math.max(marginTop + 1, getHeight() - marginBottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(clearColor);
        RectF area = getPageArea();
        if (viewMode == SHOW_ONE_PAGE) {
            // A forward turn uncovers the next sheet underneath; a back turn keeps the current
            // sheet under it.
            int underSheet = turningIndex >= 0 && turnDirection > 0 && drawNeighbourPage ? currentIndex + 1 : currentIndex;
            drawSide(canvas, getPage(underSheet), CurlPage.SIDE_FRONT, area);
            if (turningIndex >= 0) {
                // The left slot lies just outside the page area, so the spine is the area's left
                // edge and the opening back side extends to the left of it.
                drawTurningSheet(canvas, new RectF(area.left - area.width(), area.top, area.left, area.bottom), area);
            }
            drawLabel(canvas, rightLabel, area.centerX(), area.bottom);
            return;
        }
        float spine = area.centerX();
        RectF left = new RectF(area.left, area.top, spine, area.bottom);
        RectF right = new RectF(spine, area.top, area.right, area.bottom);
        // Under a sheet turning forward the next sheet shows on the right; under one turning back
        // the sheet before shows on the left.
        int leftSheet = currentIndex - 1;
        int rightSheet = currentIndex;
        if (turningIndex >= 0 && drawNeighbourPage) {
            if (turnDirection > 0) {
                rightSheet = currentIndex + 1;
            } else {
                leftSheet = currentIndex - 2;
            }
        }
        // The left slot shows a sheet's back and the right a sheet's front, as in an open book.
        drawSide(canvas, getPage(leftSheet), CurlPage.SIDE_BACK, left);
        drawSide(canvas, getPage(rightSheet), CurlPage.SIDE_FRONT, right);
        if (turningIndex >= 0) {
            // Drawn after the still pages, so it covers the half it is turning away from.
            drawTurningSheet(canvas, left, right);
        }
        drawLabel(canvas, leftLabel, left.centerX(), area.bottom);
        drawLabel(canvas, rightLabel, right.centerX(), area.bottom);
    }

    /** The turning sheet: its first half narrows towards the spine, then its other side opens. */
    private void drawTurningSheet(Canvas canvas, RectF left, RectF right) {
        CurlPage sheet = getPage(turningIndex);
        float spine = right.left;
        // First half: the side being turned away narrows from full width to nothing at the spine;
        // progress 0.25 gives half the page width.
        if (turnProgress < 0.5f) {
            float width = (1f - turnProgress * 2f);
            if (turnDirection > 0) {
                RectF r = new RectF(spine, right.top, spine + right.width() * width, right.bottom);
                drawSide(canvas, sheet, CurlPage.SIDE_FRONT, r);
                canvas.drawRect(r, shadePaint);
            } else {
                RectF r = new RectF(spine - left.width() * width, left.top, spine, left.bottom);
                drawSide(canvas, sheet, CurlPage.SIDE_BACK, r);
                canvas.drawRect(r, shadePaint);
            }
        } else {
            // Second half: the other side widens from the spine on the opposite half, unshaded;
            // progress 0.75 gives half width.
            float width = (turnProgress - 0.5f) * 2f;
            if (turnDirection > 0) {
                RectF r = new RectF(spine - left.width() * width, left.top, spine, left.bottom);
                drawSide(canvas, sheet, CurlPage.SIDE_BACK, r);
            } else {
                RectF r = new RectF(spine, right.top, spine + right.width() * width, right.bottom);
                drawSide(canvas, sheet, CurlPage.SIDE_FRONT, r);
            }
        }
    }

    private void drawSide(Canvas canvas, CurlPage page, int side, RectF rect) {
        // A missing sheet or an empty rect leaves the clear colour showing.
        if (page == null || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        Bitmap bitmap = page.getBitmap(side);
        if (bitmap != null && !bitmap.isRecycled()) {
            // The whole bitmap is stretched to fit the rect, so it squeezes as the rect narrows
            // during a turn.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, bitmapPaint);
        } else {
            fillPaint.setColor(page.getColor(side));
            canvas.drawRect(rect, fillPaint);
        }
    }

    private void drawLabel(Canvas canvas, String label, float x, float pagesBottom) {
        if (label != null && !label.isEmpty()) {
            // The baseline sits 1.2 text sizes below the page area, inside the bottom margin; a 36
            // px text size puts it 43.2 px below.
            canvas.drawText(label, x, pagesBottom + labelPaint.getTextSize() * 1.2f, labelPaint);
        }
    }
}
