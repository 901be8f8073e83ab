/*
 * Shows the three print sizes of one photo book and either records the chosen print type before
 * checkout or, when the "from" extra equals the basket activity's TAG, collects quantities for
 * extra sizes to add to the basket. A three-page LoopViewPager of sample images scrolls by itself
 * on a Handler until the user touches it, while a column of indicator views and a column of
 * content views, one per size, are rebuilt from the size list whenever it loads. Each resume
 * fetches size prices asynchronously through Price, and the callback fills bookSizes, picks a
 * default, rebuilds the views, restarts auto-scroll and logs pricing state. Layout sizes are
 * recomputed from the root view's size on creation, rotation and size changes, and are written
 * into static fields of ChooseYourPhotoBookSizeView.PrintSizeMetrics that the size views read.
 * Leaving the screen writes the selection into the shared PBCart, duplicating and linking books
 * when extra sizes need their own cart item.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.reporting.ErrorReporter;
import com.alnoro.wrenda.commonlibrary.tools.FixedSpeedScroller;
import com.alnoro.wrenda.commonlibrary.tools.LoopViewPager;
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.utilities.networking.PromoCodeStore;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.UndoRedoManager;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.SizeAndCountPickerDialog;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendafr.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Size-dependent state is kept in three parallel slots, index 0 to 2, in the order of bookSizes
 * and of the pager's pages; indicatorSizeViews, contentSizeViews and pageIndicators are refilled
 * together by populateSizeViews, and the badge logic reads slots 1 and 2 by position.
 */
public class WDChooseYourPhotoBookAcitivity extends FBYActivity {
    public static final String TAG = "WDChooseYourPhotoBookAcitivity";

    private LoopViewPager viewPager;
    private Runnable autoScrollRunnable;
    private Handler autoScrollHandler;
    /**
     * Filled by populateSizeViews; the badge methods null-check each slot because the arrays start
     * empty until the first price callback.
     */
    private ChooseYourPhotoBookSizeView[] indicatorSizeViews = new ChooseYourPhotoBookSizeView[3];
    /**
     * In basket mode these hold quantity pickers, otherwise checkable items; addSelectionToBasket
     * and updateQuantityHighlight read quantities from them.
     */
    private ChooseYourPhotoBookSizeView[] contentSizeViews = new ChooseYourPhotoBookSizeView[3];
    private LinearLayout indicatorLayout;
    private FrameLayout viewPagerLayout;
    private LinearLayout contentLayout;
    private DeskRootView rootView;
    private PromoOverlayDialog promoDialog;
    private PromoOverlayDialog advertiseDialog;
    private String promoUrl;
    private String advertiseUrl;

    private int[] set1Drawables = {R.drawable.smallsoft1, R.drawable.smallhard1, R.drawable.largehard1};
    private int[] set1SquareDrawables = {R.drawable.smallsoft1_square, R.drawable.smallhard1_square, R.drawable.largehard1_square};
    private int[] set1LandscapeDrawables = {R.drawable.smallsoft1_land, R.drawable.smallhard1_land, R.drawable.largehard1_land};
    private int[] set1LandscapeSquareDrawables = {R.drawable.smallsoft1_land_square, R.drawable.smallhard1_land_square, R.drawable.largehard1_land_square};
    private int[] set2Drawables = {R.drawable.smallsoft2, R.drawable.smallhard2, R.drawable.largehard2};
    private int[] set2SecondaryDrawables = {R.drawable.smallsoft2, R.drawable.smallhard2, R.drawable.largehard2};
    private int[] set3Drawables = {R.drawable.smallsoft3, R.drawable.smallhard3, R.drawable.largehard3};
    private int[] set3SecondaryDrawables = {R.drawable.smallsoft3, R.drawable.smallhard3, R.drawable.largehard3};
    /**
     * Holds the pager's own scroller, read by reflection, so a touch can put it back in place of
     * fixedScroller.
     */
    private Scroller scroller;
    private FixedSpeedScroller fixedScroller;

    /**
     * Replaced wholesale on each price callback; populateSizeViews and ensureDefaultSelection
     * index into it directly, so it must hold at least three entries by then.
     */
    private ArrayList<BookSizeInfo> bookSizes = new ArrayList<BookSizeInfo>();

    /**
     * One indicator per size column, each bound to the same pager; the page-change listener
     * forwards every pager event to all non-null entries.
     */
    private CirclePageIndicator[] pageIndicators = new CirclePageIndicator[3];
    private String sourceScreen;
    private String bookId;
    /**
     * Null means nothing chosen; the Next button then shows a prompt instead of continuing.
     */
    private PhotoBook.PrintType selectedPrintType;
    /**
     * Kept so the touch listener can swap the scroller back without looking the field up again;
     * stays null if the lookup threw.
     */
    private Field scrollerField;

    /**
     * Supplies the three pages of sample images; a new instance is made whenever orientation may
     * have changed, because the image set for page 0 is chosen once, in the constructor.
     */
    private class SizePagerAdapter extends PagerAdapter {

        /**
         * Keys 0, 1 and 2 are inserted in order, so valueAt(position) in instantiateItem returns
         * the set for that page.
         */
        SparseArray<int[]> drawablesByPage = new SparseArray<int[]>();

        public SizePagerAdapter() {
            super();

            int[] diDrawables = null;
            int[] highlightDrawables = null;
            // The first image of diDrawables and of highlightDrawables is used only for measuring,
            // below; the page sets depend on shape and, for page 0 alone, on orientation.
            if (isSquare) {
                diDrawables = set1SquareDrawables;
                highlightDrawables = set1LandscapeSquareDrawables;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    drawablesByPage.put(0, set1LandscapeSquareDrawables);
                } else {
                    drawablesByPage.put(0, set1SquareDrawables);
                }
                drawablesByPage.put(1, set2SecondaryDrawables);
                drawablesByPage.put(2, set3SecondaryDrawables);
            } else {
                diDrawables = set1Drawables;
                highlightDrawables = set1LandscapeDrawables;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    drawablesByPage.put(0, set1LandscapeDrawables);
                } else {
                    drawablesByPage.put(0, set1Drawables);
                }
                drawablesByPage.put(1, set2Drawables);
                drawablesByPage.put(2, set3Drawables);
            }

            // Get the image block size.
            if (ChooseYourPhotoBookSizeView.PrintSizeMetrics.portraitWidth == 0) {
                // The measured sizes live in static fields, so they are filled once per process,
                // from the first shape that builds an adapter; a zero portraitWidth marks them as
                // unset.
                Bitmap bmp = BitmapFactory.decodeResource(
                        getResources(),
                        diDrawables[0]);
                Bitmap highlightBmp = BitmapFactory.decodeResource(
                        getResources(),
                        highlightDrawables[0]);

                ChooseYourPhotoBookSizeView.PrintSizeMetrics.portraitWidth = bmp.getWidth();
                ChooseYourPhotoBookSizeView.PrintSizeMetrics.portraitHeight = bmp.getHeight();
                ChooseYourPhotoBookSizeView.PrintSizeMetrics.landscapeWidth = highlightBmp.getWidth();
                ChooseYourPhotoBookSizeView.PrintSizeMetrics.landscapeHeight = highlightBmp.getHeight();

                // The bitmaps are decoded only to read their dimensions, so they are released at
                // once.
                bmp.recycle();
                highlightBmp.recycle();

                // Clean up.
                System.gc();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HashMap<Integer, Object> dataMap = new HashMap<Integer, Object>();
            // data map key: 1 -- drawables
            dataMap.put(1, drawablesByPage.valueAt(position));
            ChooseYourPhotoBookSizeView sizeView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, dataMap, bookId, position, isSquare);
            // set when not from shopping basket
            if (!WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
                // Picking a type on a page mirrors the content column: the matching content view
                // is checked and every other one unchecked, then the badges move.
                sizeView.setViewPagerListener(new ChooseYourPhotoBookSizeView.ViewPagerListener() {
                    @Override
                    public void onPrintTypeSelected(final PhotoBook.PrintType printType) {
                        // foil warning
                        if (DeveloperPreference.notSupportFoil(printType)) {
                            // A true result from the foil dialog stops here, so selectedPrintType
                            // and the checks are left unchanged.
                            if (checkFoilAlert(printType, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })) {
                                return;
                            }
                        }

                        for (ChooseYourPhotoBookSizeView sview : contentSizeViews) {
                            if (sview != null) {
                                sview.setCheckedState(sview.getPrintType() == printType);
                            }
                        }
                        selectedPrintType = printType;

                        updateSizeSelection(selectedPrintType);
                    }
                });
            }
            container.addView(sizeView);
            return sizeView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the three drawable sets and the three size slots.
            return 3;
        }

    };

    private SizePagerAdapter pagerAdapter = null;
    /**
     * Auto-scroll cursor; 2 is the start value, and every stop (touch, onStop, rotation) resets it
     * there so the next run begins with the normal 3000 ms delay.
     */
    private int currentAutoScrollPage = 2;

    private ProgressDialog loadingDialog = null;
    /**
     * Set from the "action_from" extra; only one of these two flags can be set by onCreate.
     */
    private boolean fromSendToFriends = false;
    private boolean fromOtherLocale = false;
    private boolean isSquare = false;
    private PhotoBook currentBook;
    private PBCart.BookItem bookItem;
    /**
     * Remembers picked quantities by print type so the quantity views, which are rebuilt on
     * rotation, get their values back.
     */
    private Map<PhotoBook.PrintType, Integer> quantitiesByPrintType = new HashMap<>();
    private PBCart cart;
    /**
     * Static, so an advertise overlay already shown for a URL is not shown again by later
     * instances in the same process.
     */
    private static String lastAdvertiseUrl;

    /**
     * Builds the screen for the book named by the "bookID" extra, or for the current book when
     * that extra is empty; prices are not loaded here but in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the cart status first
        cart = CartOrderManager.getInstance().getPBCart();

        // Clean up before booting
        UndoRedoManager.INSTANCE.clearBackups();

        // Must precede the findViewById calls below; they return views from this layout.
        setContentView(R.layout.activity_choose_your_photobook);

        rootView = (DeskRootView) findViewById(R.id.root);
        // Any size change of the root view reruns the layout, since updateLayoutForOrientation
        // sizes the columns from the root view's width and height.
        rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
            @Override
            public void onSizeChanged2(int w, int h, int oldw, int oldh) {
                refreshLayout();
            }
        });

        getSupportActionBar().b(true);

        // Intent extras: "from" picks basket mode, "bookID" the book, and "action_from" sets
        // fromSendToFriends or fromOtherLocale for the checkout path.
        final Intent it = getIntent();
        if (it != null) {
            sourceScreen = it.getStringExtra("from");
            bookId = it.getStringExtra("bookID");
            String fromSource = it.getStringExtra("action_from");
            if (!TextUtils.isEmpty(fromSource)) {
                if (fromSource.equals("send_to_friends")) {
                    fromSendToFriends = true;
                } else if (fromSource.equals("from_other_locale")) {
                    fromOtherLocale = true;
                }
            }
        }

        currentBook = findBook(bookId);
        // With no book there is nothing to show; finish() inside onCreate makes Android go
        // straight to onDestroy, so onResume, which dereferences currentBook, never runs.
        if (currentBook == null) {
            finish();
            return;
        }
        // Fills in the id of the current book so later cart lookups and size views always get a
        // real id.
        if (TextUtils.isEmpty(bookId)) {
            bookId = currentBook.getBookId();
        }
        // May be null when the book is not yet in the cart; the basket-mode code falls back to a
        // chosen count of 0 in that case.
        bookItem = cart.getBookItem(bookId);

        isSquare = currentBook.isSquare();

        if (WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
            setTitle(R.string.TXT_TITLE_ADDMORESIZE);
        } else {
            setTitle(R.string.TXT_TITLE_SELECTBOOK);
        }

        ExperimentManager.sharedInstance().refresh();

        viewPager = (LoopViewPager) findViewById(R.id.viewpager);
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        viewPagerLayout = (FrameLayout) findViewById(R.id.viewpager_layout);

        boolean inRotatedLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Runs before the first layout pass, when the root view may still report zero size;
        // refreshLayout at the end repeats this from a posted task.
        updateLayoutForOrientation(inRotatedLandscape);

        setupViewPager();

        // show the promo overlay once for each new promo code
        if (AccountManager.ospoCode != null) {
            // accountOspo records the last code shown, so the overlay appears once per new promo
            // code rather than on each visit.
            if (AccountManager.accountOspo == null || !AccountManager.accountOspo.equals(AccountManager.ospoCode)) {
                promoUrl = AccountManager.ospoCode;

                promoDialog = new PromoOverlayDialog(this) {
                    @Override
                    protected String getPromoUrl() {
                        return promoUrl;
                    }
                };
                promoDialog.setCancelable(true);
                promoDialog.show();

                AccountManager.accountOspo = AccountManager.ospoCode;
            }
        }

        // Posted to the root view, so the layout and pager are redone after the views have been
        // measured.
        refreshLayout();
    }

    /**
     * Installs the adapter, swaps in a fixed-duration scroller for the automatic slides, forwards
     * page events to the size indicators and stops auto-scroll on touch.
     */
    private void setupViewPager() {
        pagerAdapter = new SizePagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        viewPager.post(new Runnable() {
            @Override
            public void run() {
                Log.e(WDChooseYourPhotoBookAcitivity.this.viewPager.getWidth() + "", WDChooseYourPhotoBookAcitivity.this.viewPager.getHeight() + "");
            }
        });

        // Swap the pager's scroller for one with a fixed scroll duration
        try {
            // Reads the ViewPager's private field "m" by reflection, keeps its current value in
            // scroller and installs fixedScroller with a 400 ms duration; if anything throws, the
            // pager keeps its own scroller.
            scrollerField = ViewPager.class.getDeclaredField("m");
            scrollerField.setAccessible(true);
            fixedScroller = new FixedSpeedScroller(viewPager.getContext(), new AccelerateInterpolator());
            scroller = (Scroller) scrollerField.get(viewPager);
            scrollerField.set(viewPager, fixedScroller);
            fixedScroller.setScrollDuration(400);
        } catch (Exception e) {
            e.getStackTrace();
        }

        // The indicators are created later, by populateSizeViews, so each one is null-checked; all
        // of them follow the single shared pager.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (int i = 0; i < 3; i++) {
                    if (pageIndicators[i] != null) {
                        pageIndicators[i].onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < 3; i++) {
                    if (pageIndicators[i] != null) {
                        pageIndicators[i].onPageSelected(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (int i = 0; i < 3; i++) {
                    if (pageIndicators[i] != null) {
                        pageIndicators[i].onPageScrollStateChanged(state);
                    }
                }
            }
        });

        // The first touch puts the original scroller back, so manual swipes use normal speed,
        // cancels the pending auto-scroll step and rewinds the cursor to 2.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (autoScrollHandler != null && viewPager != null) {
                    try {
                        scrollerField.set(viewPager, scroller);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    autoScrollHandler.removeCallbacks(autoScrollRunnable);
                    currentAutoScrollPage = 2;
                }
                // Returning false leaves the touch to the pager itself, so swiping still works.
                return false;
            }
        });
    }

    /**
     * Picks the large hardcover advertise URL for the book's shape and shows it only if it is
     * non-empty and differs from the URL shown last in this process; empty means no overlay.
     */
    private void showAdvertiseOverlay() {
        boolean isSquare = currentBook.isSquare();
        this.advertiseUrl = isSquare ? Price.getPrintBookAdvertiseUrl(PhotoBook.PrintType.SquareLargeHard) :
                Price.getPrintBookAdvertiseUrl(PhotoBook.PrintType.LargeHard);
        Log.d(TAG, "overlayURL_LargeHardUpgrade = " + this.advertiseUrl);
        if (!TextUtils.isEmpty(this.advertiseUrl) &&
                (TextUtils.isEmpty(lastAdvertiseUrl) || !lastAdvertiseUrl.equals(this.advertiseUrl))) {
            this.advertiseDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getPromoUrl() {
                    return WDChooseYourPhotoBookAcitivity.this.advertiseUrl;
                }
            };
            this.advertiseDialog.setCancelable(true);
            this.advertiseDialog.show();
            // Recorded after showing, so the price callback on every later resume skips this URL.
            lastAdvertiseUrl = this.advertiseUrl;
        }
    }

    /**
     * Called on each resume: seeds the selection from the book's stored print type, shows a
     * progress dialog and requests size data; all view building happens in the callback.
     */
    private void loadBookSizes() {
        selectedPrintType = currentBook.getPrintType();

        // Retrieve the size information of every book size.
        try {
            // The dialog is dismissed only in the callback; if the request throws synchronously
            // the catch logs it and the dialog is left showing.
            showLoadingDialog(this);
            Price.getAllBookSizeInformation(currentBook, new Price.BookSizeListener() {

                @Override
                public void onBookSizeInformationReady(List<BookSizeInfo> sizes) {
                    dismissLoadingDialog();

                    showAdvertiseOverlay();

                    // The list is replaced, not merged, so a repeated resume cannot leave stale or
                    // duplicate sizes.
                    bookSizes.clear();
                    bookSizes.addAll(sizes);

                    // Must run before populateSizeViews, which checks the content view whose type
                    // equals selectedPrintType.
                    ensureDefaultSelection();

                    // Refresh all views.
                    populateSizeViews();

                    if (WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
                        updateQuantityHighlight();
                    }

                    // Started only after the views exist; a repeated call cancels the pending step
                    // and posts again, so only one scroll chain runs.
                    startAutoScroll();

                    logPriceTable();
                }

            });
        } catch (Exception e) {
            ErrorReporter.getInstance().logException(e, null);
            e.printStackTrace();
        }
    }

    /**
     * Reuses one ProgressDialog for the activity's lifetime; exceptions from showing are printed
     * and ignored.
     */
    private void showLoadingDialog(FragmentActivity activity) {
        try {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(activity);
                loadingDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when no dialog was ever created; the null check makes it a no-op then.
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only fills a missing selection: a free first size picks small softcover, and a free second
     * size then overrides it with small hardcover. With prices 0 and 0 the result is small
     * hardcover; with neither at 0 it stays null.
     */
    private void ensureDefaultSelection() {
        if (selectedPrintType == null) {
            // Float.compare(...) == 0 is an exact test for a price of 0 (it also treats 0.0 and
            // -0.0 as different).
            if (Float.compare(bookSizes.get(0).price, 0) == 0) {
                selectedPrintType = currentBook.isSquare() ? PhotoBook.PrintType.SquareSmallSoft : PhotoBook.PrintType.SmallSoft;
            }
            if (Float.compare(bookSizes.get(1).price, 0) == 0) {
                selectedPrintType = currentBook.isSquare() ? PhotoBook.PrintType.SquareSmallHard : PhotoBook.PrintType.SmallHard;
            }
        }
    }

    /**
     * Gathers the cart items, free count, promo overlay, deep link and price table keys into one
     * map and sends it as a single JSON-string event; any failure is printed and otherwise
     * ignored.
     */
    private void logPriceTable() {
        try {
            HashMap<String, Object> priceTableLog = new HashMap<>();
            priceTableLog.put("isSquare", isSquare);
            // Reads the cart through PBCart.getInstance(), not through the cart field set in
            // onCreate.
            List<PBCart.BookItem> bookItems = PBCart.getInstance().getBookItems();
            List<HashMap<String, Object>> bookItemLogs = new ArrayList<>();
            for (int i = 0; i < bookItems.size(); i++) {
                PBCart.BookItem bookItem = bookItems.get(i);
                HashMap<String, Object> bookItemLog = new HashMap<>();
                bookItemLog.put("id", bookItem.getBookId());
                bookItemLog.put("quantity", bookItem.getQuantity());
                bookItemLog.put("printType", bookItem.getPrintType() != null ? bookItem.getPrintType().getProductCode() : null);
                bookItemLogs.add(bookItemLog);
            }
            priceTableLog.put("bookItem", bookItemLogs);
            priceTableLog.put("freeNumber", AccountManager.getFreeCount());

            priceTableLog.put("isActiveForApply", PromoOverlayManager.getInstance().isEligibleForOverlay());
            priceTableLog.put("hasAppliedCurrentPromoOverlay", PromoOverlayManager.getInstance().hasAppliedPromoOverlay());
            priceTableLog.put("hasAppliedPromoOverlayOnCurrentLaunch", PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch());

            priceTableLog.put("hasActiveDeepLink", DeepLinkController.sharedController().hasPromoCode());
            priceTableLog.put("hasActivePromoCode", PromoCodeStore.sharedController().isPromoPending());

            priceTableLog.put("priceTableKey", PromoOverlayManager.getInstance().getPriceTableKey());
            priceTableLog.put("extraPriceTableKey", PromoOverlayManager.getInstance().getPriceTableExtraKey());
            List<String> supportSizes = PromoOverlayManager.getInstance().getSupportSizes();
            if (supportSizes != null) {
                priceTableLog.put("supportSizes", supportSizes);
            }

            HashMap<String, Object> log = new HashMap<>();
            // The whole map is flattened into one JSON string under a single key, so the reporter
            // gets one value per event.
            log.put("androidPriceTableLog", GsonHolder.getGsonInstance().toJson(priceTableLog));
            ErrorReporter.getInstance().logEvent(log, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Price loading lives here, not in onCreate, so sizes and prices are fetched again on every
     * return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadBookSizes();

        // Forces onCreateOptionsMenu to run again; it clears and rebuilds the items for the
        // current mode.
        this.invalidateOptionsMenu();

        reportScreenEntered("select_book");

        AnalyticsTracker.sendTaplyticsView(this, "ChooseYourPhotoBook");

        AnalyticsTracker.sendView(this, "sc_select_book_size");
        AnalyticsTracker.sendView(this, "and_select_book_size");
        AnalyticsTracker.sendView(this, "com_select_book_size");

        // The screen name sent depends on the book's shape: square books report
        // "select_book_size", others "select_book_size_rectangle".
        if (currentBook.isSquare()) {
            WrendaApiClient.getsInstance().trackPoStatus("enter_screen", "select_book_size", null);
        } else {
            WrendaApiClient.getsInstance().trackPoStatus("enter_screen", "select_book_size_rectangle", null);
        }
    }

    /**
     * Creates the handler and the step runnable on first use; later calls only re-post it,
     * cancelling any pending step first.
     */
    private void startAutoScroll() {
        if (autoScrollHandler == null) {
            autoScrollHandler = new Handler();

            if (autoScrollRunnable == null) {
                autoScrollRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // No delay after wrapping back to the first page
                        if (currentAutoScrollPage == 2 || LoopViewPager.toRealPosition(currentAutoScrollPage, 4) != 0) {
                            // The runnable schedules its own next step before moving, so the chain
                            // runs until its callbacks are removed. At cursor 2, or when
                            // toRealPosition maps the cursor to a page other than 0, the next step
                            // waits 3000 ms; when it maps to page 0 the next step follows at once.
                            autoScrollHandler.postDelayed(this, 3000);
                        } else {
                            autoScrollHandler.postDelayed(this, 0);
                        }
                        // Moves to the page that toRealPosition gives for the cursor over 4
                        // positions, then advances the cursor; e.g. the first step uses cursor 2
                        // and leaves it at 3.
                        viewPager.setCurrentItem(LoopViewPager.toRealPosition(currentAutoScrollPage++, 4), true);
                    }
                };
            }

            autoScrollHandler.post(autoScrollRunnable);
        } else {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
            autoScrollHandler.post(autoScrollRunnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AmplitudeTracker.selectBookScreenDisplayed(isSquare);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.selectBookScreenHidden(isSquare);
        // Clears every pending message on the handler, rewinds the cursor and jumps the pager to
        // page 0, so the next resume starts auto-scroll from a known state.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
            autoScrollHandler.removeCallbacksAndMessages(null);

            currentAutoScrollPage = 2;
            viewPager.setCurrentItem(0);
        }
        // Resets the Price flag on leaving the screen; nothing in this class sets it to true.
        Price.setUseSelectBookPrice(false);
    }

    /**
     * Item ids reuse string resource ids, which onOptionsItemSelected matches; basket mode shows
     * Add, otherwise a help item plus Next.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        if (WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
            MenuItem addBtn = menu.add(Menu.NONE, R.string.add, 0, getResources().getString(R.string.add));
            addBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            super.addHelpMenuItem(menu);
            MenuItem nextBtn = menu.add(Menu.NONE, R.string.navigate_next, 0, getResources().getString(R.string.navigate_next));
            nextBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still falls through to the superclass call at the end.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else if (item.getItemId() == R.string.add) {
            if (WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
                addSelectionToBasket();
            }
        } else if (item.getItemId() == R.string.navigate_next) {
            AmplitudeTracker.selectBookScreenNextButtonTapped(isSquare);
            // Next requires a selection; without one the user gets a prompt and nothing is written
            // to the cart.
            if (selectedPrintType != null) {
                showNotificationDialog();

                // record book size in amplitude event
                AmplitudeTracker.selectBookScreenBookSizeConfirmed(selectedPrintType.name(), isSquare);
            } else {
                // show alert dialog tell customer to select a book size
                showSelectBookDialog();
            }
        } else if (item.getItemId() == 10001) {
            super.showLiveChatHelpSheet();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds everything that depends on orientation: column widths, a new adapter with the right
     * page-0 images, the size columns and any open overlays.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean inRotatedLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        updateLayoutForOrientation(inRotatedLandscape);

        if (viewPager != null) {
            // The old page views are removed before a new adapter is set; the cursor goes back to
            // 2 like any other auto-scroll reset.
            viewPager.removeAllViews();

            pagerAdapter = new SizePagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            currentAutoScrollPage = 2;
        }


        // populateSizeViews clears these layouts itself as well; it also re-binds each new
        // indicator to the pager.
        contentLayout.removeAllViews();
        indicatorLayout.removeAllViews();
        populateSizeViews();

        // refresh may return a replacement dialog; a non-null result replaces the held reference,
        // so later rotations refresh the dialog actually on screen.
        PromoOverlayDialog newPromoDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(promoDialog, promoUrl, this);
        if (newPromoDialog != null) {
            promoDialog = newPromoDialog;
        }

        PromoOverlayDialog newAdvertiseDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(advertiseDialog, advertiseUrl, this);
        if (newAdvertiseDialog != null) {
            advertiseDialog = newAdvertiseDialog;
        }

        // Posted to the root view, so it runs again once the rotated layout has its new size.
        refreshLayout();
    }

    /**
     * Runs the superclass back handling first, then the tracking, then the cleanup below.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AmplitudeTracker.selectBookScreenBackButtonTapped(isSquare);
        // In the other-locale flow the current book's cart item is removed on the way back, so a
        // book brought in for that flow does not stay in the cart.
        if (fromOtherLocale) {
            String currentBookId = PhotoBookManager.getInstance().getCurrentBook().getBookId();
            if (!TextUtils.isEmpty(currentBookId)) {
                cart.removeBookItem(currentBookId);
            }
        }
    }

    /**
     * Runs after the pending layout: re-applies column widths from PageViewUtils' landscape check,
     * then replaces the adapter and returns to the page that was showing.
     */
    private void refreshLayout() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                updateLayoutForOrientation(PageViewUtils.isScreenLandscape(WDChooseYourPhotoBookAcitivity.this));

                // Read before the new adapter is set, which would otherwise reset the pager to its
                // first page.
                int previousPage = viewPager != null ? viewPager.getCurrentItem() : 0;

                // A fresh adapter is needed because the page-0 image set and the static image
                // metrics are fixed when an adapter is built.
                WDChooseYourPhotoBookAcitivity.this.pagerAdapter = new SizePagerAdapter();
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(previousPage);

                if (WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
                    updateQuantityHighlight();
                }
            }
        });
    }

    /**
     * Shown when Next is tapped with no size chosen; its only button just closes it.
     */
    private void showSelectBookDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.select_book_dialog_title)
                    .setMessage(R.string.select_book_dialog_body)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both size columns from bookSizes, indexes 0 to 2. Any exception, such as a list
     * shorter than three, is printed and the remaining views are not built.
     */
    private void populateSizeViews() {
        try {
            indicatorLayout.removeAllViews();
            contentLayout.removeAllViews();

            // Add size views
            for (int p = 0; p < 3; ++p) {
                // Indicator views get the size data under key 5 in basket mode and key 2
                // otherwise; the key selects how the size view lays itself out.
                HashMap<Integer, Object> dataMap = new HashMap<Integer, Object>();
                if (WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
                    // data map key: 5 -- print size info
                    dataMap.put(5, bookSizes.get(p));
                } else {
                    // data map key: 2 -- print size info
                    dataMap.put(2, bookSizes.get(p));
                }

                // Weight 1 on each of the three views shares the column height equally.
                LinearLayout.LayoutParams sizeViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

                // Position -1 marks a column view rather than a pager page; only pager pages get a
                // real position.
                ChooseYourPhotoBookSizeView indicatorSizeView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, dataMap, bookId, -1, isSquare);
                indicatorLayout.addView(indicatorSizeView, sizeViewLayoutParams);

                indicatorSizeViews[p] = indicatorSizeView;

                // Each indicator view makes its own CirclePageIndicator for the shared pager and
                // hands it back so page events can be forwarded to it.
                CirclePageIndicator pageIndicator = indicatorSizeView.bindViewPager(viewPager);
                pageIndicators[p] = pageIndicator;

                // use different layout
                HashMap<Integer, Object> sizeMap = new HashMap<Integer, Object>();
                if (WDShoppingBasketActivity.TAG.equals(sourceScreen)) {
                    // Basket mode: key 4 makes a quantity view, and tapping it opens a picker
                    // pre-filled with the current count and with the count already in the cart.
                    sizeMap.put(4, bookSizes.get(p));

                    // add quantity size views
                    final int sizeIndx = p;
                    ChooseYourPhotoBookSizeView contentSizeView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, sizeMap, bookId, -1, isSquare);
                    contentSizeView.setContentItemListener(new ChooseYourPhotoBookSizeView.ContentItemListener() {
                        @Override
                        public void onQuantityChanged(View view, final PhotoBook.PrintType printType, final int quantity) {
                            SizeAndCountPickerDialog sizeAndCountPickerDialog = new SizeAndCountPickerDialog();
                            sizeAndCountPickerDialog.setPickerCallback(new SizeAndCountPickerDialog.PickerCallback() {
                                @Override
                                public void onPicked(int qty, PhotoBook.PrintType type) {
                                    // foil warning
                                    if (DeveloperPreference.notSupportFoil(type) && PageViewUtils.showFoilAlertDlg(WDChooseYourPhotoBookAcitivity.this, type, currentBook.getBookId(), false, null, null)) {
                                        return;
                                    }

                                    // Stored by type so rebuilt views can restore it; the view in
                                    // this slot is updated, and the badges follow the new counts.
                                    quantitiesByPrintType.put(type, qty);
                                    if (contentSizeViews.length > sizeIndx && contentSizeViews[sizeIndx] != null) {
                                        contentSizeViews[sizeIndx].setQuantity(qty);
                                    }

                                    updateQuantityHighlight();
                                }
                            });
                            // The picker is told the product code, book and current count;
                            // choseCount is the quantity already in the cart for this book at the
                            // tapped print type.
                            Bundle bundle = new Bundle();
                            bundle.putInt("count", quantity);
                            bundle.putString("size", printType.getProductCode());
                            bundle.putString("bookId", bookId);
                            bundle.putBoolean("isAddMoreSize", true);
                            // exclude the current print type book, and count the other same sized book
                            if (bookItem != null) {
                                if (printType == bookItem.getPrintType()) {
                                    bundle.putInt("choseCount", bookItem.getQuantity());
                                } else {
                                    String bId = cart.findBookIdWithType(bookId, printType);
                                    boolean hassameBook = !TextUtils.isEmpty(bId);
                                    if (hassameBook) {
                                        PBCart.BookItem bookItem = cart.getBookItem(bId);
                                        if (bookItem != null) {
                                            bundle.putInt("choseCount", bookItem.getQuantity());
                                        } else {
                                            bundle.putInt("choseCount", 0);
                                        }
                                    } else {
                                        bundle.putInt("choseCount", 0);
                                    }
                                }
                            } else {
                                bundle.putInt("choseCount", 0);
                            }
                            sizeAndCountPickerDialog.setArguments(bundle);
                            sizeAndCountPickerDialog.show(getSupportFragmentManager(), "SizeAndCountPickerDialog");
                        }
                    });
                    // Restores a quantity picked before a rebuild; a type never picked keeps the
                    // view's default.
                    if (contentSizeView.getPrintType() != null && quantitiesByPrintType.get(contentSizeView.getPrintType()) != null) {
                        contentSizeView.setQuantity(quantitiesByPrintType.get(contentSizeView.getPrintType()));
                    }
                    contentLayout.addView(contentSizeView, sizeViewLayoutParams);

                    contentSizeViews[p] = contentSizeView;
                } else {
                    // Non-basket mode: key 3 makes a checkable view; only the one whose type
                    // equals selectedPrintType starts checked.
                    sizeMap.put(3, bookSizes.get(p));

                    // add selectable size views
                    final int sizeIndx = p;
                    ChooseYourPhotoBookSizeView contentSizeView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, sizeMap, bookId, -1, isSquare);
                    if (selectedPrintType == bookSizes.get(p).type) {
                        contentSizeView.setCheckedState(true);
                    }

                    // Refresh best value badges
                    updateSizeSelection(selectedPrintType);

                    // A tap checks this view and unchecks all others by slot, then records its
                    // type and moves the badges; a true result from the foil dialog cancels the
                    // tap.
                    contentSizeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            ChooseYourPhotoBookSizeView cview = (ChooseYourPhotoBookSizeView) clickedView;
                            final PhotoBook.PrintType printType = cview.getPrintType();

                            // foil warning
                            if (DeveloperPreference.notSupportFoil(printType) && checkFoilAlert(printType, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })) {
                                return;
                            }
                            cview.setCheckedState(true);

                            for (int i = 0; i < contentSizeViews.length; ++i) {
                                if (i != sizeIndx) {
                                    contentSizeViews[i].setCheckedState(false);
                                }
                            }
                            selectedPrintType = cview.getPrintType();

                            updateSizeSelection(selectedPrintType);
                        }
                    });

                    contentLayout.addView(contentSizeView, sizeViewLayoutParams);

                    contentSizeViews[p] = contentSizeView;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the shared foil dialog for this book; its first listener opens the design
     * screen with CLEAR_TOP and "isJumpFromFoilAlert", the second is the caller's. Callers treat a
     * true result as "do not apply the selection".
     */
    private boolean checkFoilAlert(final PhotoBook.PrintType printType, final DialogInterface.OnClickListener onClickListener) {
        return PageViewUtils.showFoilAlertDlg(WDChooseYourPhotoBookAcitivity.this, printType, currentBook.getBookId(), true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(WDChooseYourPhotoBookAcitivity.this, WDDesignPhotoBookActivity.class);
                intent.putExtra("isJumpFromFoilAlert", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }, onClickListener);
    }

    /**
     * Splits the root width into an image column and a size column. The image column is a third of
     * the height below the action bar, widened to the sample image's aspect ratio.
     */
    public void updateLayoutForOrientation(boolean isRotatedLandscape) {
        // Set view sizes
        int width = rootView.getWidth();
        int height = rootView.getHeight();

        PointF sizeF = ChooseYourPhotoBookSizeView.getsOriginalDrawable(isRotatedLandscape, isSquare);
        float photoWidth = sizeF.x;
        float photoHeight = sizeF.y;
        // E.g. a root height of 1920 px and an action bar of 168 px give 1752 / 3 = 584 px per
        // row.
        float viewHeight = (height - getResources().getDimension(R.dimen.actionBarHeight)) / 3;
        // Keeps the image's aspect ratio: a 600 x 800 image at 584 px high is 600 * 584 / 800 =
        // 438 px wide, and the size column gets the rest of the root width.
        float viewWidth = photoWidth * viewHeight / photoHeight;

        LinearLayout.LayoutParams viewPagerLayoutParams = (LinearLayout.LayoutParams) viewPagerLayout.getLayoutParams();
        LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        viewPagerLayoutParams.width = (int) viewWidth;
        contentLayoutParams.width = (int) (width - viewWidth);

        // Static, shared with every size view, so they scale their images to this cell size.
        ChooseYourPhotoBookSizeView.PrintSizeMetrics.imageWidth = viewWidth;
        ChooseYourPhotoBookSizeView.PrintSizeMetrics.imageHeight = viewHeight;
    }

    /**
     * Despite its name, writes the chosen print type into the cart, then routes to sign-in,
     * address entry or the basket depending on login, address and entry flow; exceptions go to the
     * analytics logger.
     */
    public void showNotificationDialog() {
        try {
            // If deleted layout, won't call next
            if (PhotoBookManager.haveDeletedLayout(null, false)) {
                return;
            }

            PhotoBookManager photoBookManager = PhotoBookManager.getInstance();
            PhotoBook currentBook = photoBookManager.getCurrentBook();
            // Make it same as currently choose
            int quantity = 1;
            // A stored print quantity of 0 counts as unset, so 1 is used instead.
            if (currentBook != null && currentBook.getPrintQuantity() != 0) {
                quantity = currentBook.getPrintQuantity();
            }
            // The other-locale flow empties the cart first, so only this book's item remains.
            if (fromOtherLocale) {
                cart.clearAllItems();
            }
            // Uses the current book from PhotoBookManager, not currentBook, which may differ when
            // the screen was opened with a "bookID" extra.
            cart.setBookPrint(PhotoBookManager.getInstance().getCurrentBook().getBookId(), selectedPrintType, quantity);
            // Reordered books carry their add-ons into the cart; the loop iterates over a copy of
            // the list.
            if (currentBook != null && currentBook.isReorder()) {
                ArrayList<String> upsellings = currentBook.getUpsellings();
                if (upsellings != null) {
                    ArrayList<String> temp = new ArrayList<>(upsellings);
                    for (String upsellingId : temp) {
                        cart.addUpsell(currentBook.getBookId(), upsellingId);
                    }
                }
            }

            Bundle bundle = new Bundle();
            if (AccountManager.hasLogin()) {
                // The send-to-friends flow has its own routing and returns here when it handled
                // navigation.
                if (proceedToAddressIfNeeded()) {
                    return;
                }
                // With no shipping address the user enters one first; otherwise the basket opens,
                // flagged with "fromWhere" 2 in the other-locale flow.
                if (CartOrderManager.getInstance().getShippingAddress() == null) {
                    AccountManager.getAddressBook().startAddressEntry(this);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(WDChooseYourPhotoBookAcitivity.this, WDShoppingBasketActivity.class);
                    if (fromOtherLocale) {
                        intent.putExtra("fromWhere", 2);
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            } else {
                bundle.putInt("SelectPage", 1);

                Intent intent = new Intent(this, SigninActivity.class);
                // The forward page is the class name without the "com.zalrolix.wrenda." prefix,
                // i.e. "workflow.pages.shoppingcart.ShoppingCartActivity".
                intent.putExtra("ForwardPage",
                        ShoppingCartActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Returns true, after starting address entry or the basket, only in the send-to-friends flow;
     * false tells the caller to route normally.
     */
    private boolean proceedToAddressIfNeeded() {
        if (!fromSendToFriends) {
            return false;
        }
        if (CartOrderManager.getInstance().getShippingAddress() == null) {
            AccountManager.getAddressBook().startAddressEntry(this);
        } else {
            Intent intent = new Intent();
            intent.setClass(WDChooseYourPhotoBookAcitivity.this, WDShoppingBasketActivity.class);
            if (fromOtherLocale) {
                intent.putExtra("fromWhere", 2);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        return true;
    }

    /**
     * For each size with a non-zero quantity, adds to an existing cart item of that type, else
     * duplicates the book, links the copy to the original and gives it that type; then returns to
     * the basket.
     */
    private void addSelectionToBasket() {
        for (ChooseYourPhotoBookSizeView sizeView : contentSizeViews) {
            if (sizeView != null) {
                PhotoBook.PrintType printType = sizeView.getPrintType();
                int qty = sizeView.getQuantity();
                if (qty == 0) {
                    // skip zero
                } else {
                    // Same type as the screen's own item: quantities add up, e.g. SmallSoft x2 in
                    // the cart plus 3 picked gives 5.
                    if (bookItem != null && bookItem.getPrintType() == sizeView.getPrintType()) {
                        cart.setBookPrint(bookId, printType, qty + bookItem.getQuantity());
                    } else {
                        boolean hasAdded = false;
                        // A linked book already printed at this type gets the quantity added
                        // instead of creating another copy.
                        String bId = cart.findBookIdWithType(bookId, sizeView.getPrintType());
                        boolean hassameBook = !TextUtils.isEmpty(bId);
                        if (hassameBook) {
                            PBCart.BookItem bookItem = cart.getBookItem(bId);
                            if (bookItem != null) {
                                cart.setBookPrint(bId, printType, qty + bookItem.getQuantity());
                                hasAdded = true;
                            }
                        }
                        if (!hasAdded) {
                            // A type with no cart item gets a new book, so each print type has its
                            // own item; linkItems ties it to the original for later lookups by
                            // type.
                            PhotoBook p = PhotoBookManager.getInstance().duplicateBook(bookId);
                            cart.setBookPrint(p.getBookId(), printType, qty);
                            cart.linkItems(bookId, p.getBookId());

                            // If original book have addons, should add it when duplicate
                            ArrayList<String> upsellings = bookItem != null ? bookItem.getUpsellings() : null;
                            // The copy takes over the original item's add-ons; with no original
                            // cart item there are none to copy.
                            if (upsellings != null) {
                                ArrayList<String> temp = new ArrayList<>(upsellings);
                                for (String upsellingId : temp) {
                                    cart.addUpsell(p.getBookId(), upsellingId);
                                }
                            }
                        }
                    }
                }
            }
        }
        Intent back2ShoppingBasket = new Intent(this, WDShoppingBasketActivity.class);
        if (fromOtherLocale) {
            back2ShoppingBasket.putExtra("fromWhere", 2);
        }
        // CLEAR_TOP returns to the basket instance already in the back stack; finish() then closes
        // this screen.
        back2ShoppingBasket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(back2ShoppingBasket);
        finish();
    }

    /**
     * Drops the auto-scroll handler, runnable and adapter; a later startAutoScroll would create a
     * new handler and runnable.
     */
    @Override
    protected void releaseReferences() {
        autoScrollHandler = null;
        autoScrollRunnable = null;
        pagerAdapter = null;
    }

    /**
     * A null or empty id means the current book; otherwise the lookup is by id and may return
     * null.
     */
    private PhotoBook findBook(String bookId) {
        if (bookId == null || "".equals(bookId)) {
            return PhotoBookManager.getInstance().getCurrentBook();
        } else {
            return PhotoBookManager.getInstance().getBookById(bookId);
        }
    }

    // Moves the best value badge according to the selected book size
    private void updateSizeSelection(PhotoBook.PrintType printType) {
        // Badges move only when no large hardcover promotion, no price promotion and no baseline
        // variant of the "return_select_book_1910" test is active.
        if (indicatorSizeViews != null && indicatorSizeViews.length > 0 && !Price.isLargeHardPromotionOn() &&
                !Price.hasAvailablePricePO() && !FPABTestNormal.isVariationBaseline("return_select_book_1910")) {
            // Any type other than SmallHard or LargeHard puts the badge on slot 1; those two put
            // it on slot 2.
            if (printType != PhotoBook.PrintType.SmallHard && printType != PhotoBook.PrintType.LargeHard) {
                if (indicatorSizeViews[0] != null) {
                    indicatorSizeViews[0].updateBestValueBadge(false);
                }
                if (indicatorSizeViews[1] != null) {
                    indicatorSizeViews[1].updateBestValueBadge(true);
                }
                if (indicatorSizeViews[2] != null) {
                    indicatorSizeViews[2].updateBestValueBadge(false);
                }
            } else {
                if (indicatorSizeViews[0] != null) {
                    indicatorSizeViews[0].updateBestValueBadge(false);
                }
                if (indicatorSizeViews[1] != null) {
                    indicatorSizeViews[1].updateBestValueBadge(false);
                }
                if (indicatorSizeViews[2] != null) {
                    indicatorSizeViews[2].updateBestValueBadge(true);
                }
            }
        }
    }

    /**
     * Basket-mode counterpart of updateSizeSelection: the badge follows the entered quantities
     * instead of a selection, under the same promotion and experiment gates.
     */
    private void updateQuantityHighlight() {
        if (contentSizeViews == null || contentSizeViews.length <= 0 || indicatorSizeViews == null || indicatorSizeViews.length <= 0) {
            return;
        }
        // All three quantity views must exist, since slots 1 and 2 are read below.
        if (contentSizeViews[0] == null || contentSizeViews[1] == null || contentSizeViews[2] == null) {
            return;
        }
        if (Price.isLargeHardPromotionOn()) {
            return;
        }
        if (Price.hasAvailablePricePO()) {
            return;
        }
        if (FPABTestNormal.isVariationBaseline("return_select_book_1910")) {
            return;
        }
        contentSizeViews[0].getQuantity();
        int hardCount = contentSizeViews[1].getQuantity();
        int largeHardCount = contentSizeViews[2].getQuantity();
        // Any quantity in slot 1 or 2 moves the badge to slot 2; e.g. counts 0, 1, 0 give slot 2,
        // while 4, 0, 0 leave it on slot 1.
        if (hardCount > 0 || largeHardCount > 0) {
            if (indicatorSizeViews[0] != null) {
                indicatorSizeViews[0].updateBestValueBadge(false);
            }
            if (indicatorSizeViews[1] != null) {
                indicatorSizeViews[1].updateBestValueBadge(false);
            }
            if (indicatorSizeViews[2] != null) {
                indicatorSizeViews[2].updateBestValueBadge(true);
            }
        } else {
            if (indicatorSizeViews[0] != null) {
                indicatorSizeViews[0].updateBestValueBadge(false);
            }
            if (indicatorSizeViews[1] != null) {
                indicatorSizeViews[1].updateBestValueBadge(true);
            }
            if (indicatorSizeViews[2] != null) {
                indicatorSizeViews[2].updateBestValueBadge(false);
            }
        }
    }
}
