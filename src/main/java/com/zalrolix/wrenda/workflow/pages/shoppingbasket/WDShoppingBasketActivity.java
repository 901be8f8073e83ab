/*
 * Runs the photo book "select options" basket: a RecyclerView shows one row per cart book item,
 * plus a trailing buttons row, with a cover preview, size caption, summed price, quantity and
 * switchable upsell options taken from a price request. fromWhere picks the data source: 1 reads
 * and writes through UpsellManager, any other value through the PBCart held in cart. Each quantity
 * change, upsell toggle or removal updates that source and calls refreshCart, which disables the
 * rows and asks OrderPriceHelper for prices. The callback then reaches onCartLoaded, whose
 * syncCart copies the returned CartSummary back into the source before the rows are enabled and
 * rebound. Checkout runs checkCoverPages, then continueCheckout's foil and cover checks, then
 * proceedToCheckout, which caches page renders and opens the next screen.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingbasket;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.format.PriceFormatter;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.OrderPriceHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.NCClearButton;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.utilities.networking.PromoCodeHelper;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.preview.WDPhotoBookPreviewActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartState;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.zalrolix.wrendafr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WDShoppingBasketActivity extends FBYActivity {
    /**
     * Also serves as the "from" extra passed to the choose-book screen and as the log tag inside
     * TitleGestureListener.
     */
    public static final String TAG = "WDShoppingBasketActivity";

    /**
     * Data source whenever fromWhere is not 1; assigned once in onCreate from CartOrderManager.
     */
    private PBCart cart;
    /**
     * Rows are built from this list and getItemCount reads its size, so onCreate assigns it
     * through showNotificationDialog before the adapter is attached. After a removal it is fetched
     * again from the active source.
     */
    private List<PBCart.BookItem> bookItems;

    private BasketAdapter adapter;
    /**
     * Maps a book id to the preview page view bound into that book's row, filled only in
     * onBindViewHolder. Weak references do not keep views that RecyclerView has dropped from being
     * collected, so proceedToCheckout checks for a live referent before using one.
     */
    private HashMap<String, WeakReference<View>> viewCache = new HashMap<>();
    RecyclerView.LayoutManager layoutManager = null;

    /**
     * Issues the price requests and keeps the last order info that syncCart reads through
     * getOrderInfo; its callback is set in setupCallbacks.
     */
    private OrderPriceHelper cartLoader = new OrderPriceHelper();
    /**
     * Created lazily on the first getPromoHelper call and reused for later requests.
     */
    private PromoCodeHelper networkHandler;
    /**
     * Stays null until the first successful load, so readers in the adapter check it for null
     * first.
     */
    protected CartSummary cartSummary = null;
    /**
     * Set from the loader's setLoading callback and by a failed network check in
     * proceedToCheckout; while true, the next checkout attempt only refreshes the cart, and a
     * successful load clears it.
     */
    protected boolean needsReload = false;

    // the remove button that is currently opened, closed again by a touch outside of it
    private boolean touchActive = false;
    private View touchedView = null;
    /**
     * Read from the "fromWhere" extra, default 0. Value 1 switches every read and write to
     * UpsellManager, hides the banner and makes back and up return RESULT_OK; value 2 only hides
     * the row edit controls.
     */
    private int fromWhere = 0;
    /**
     * Kept only to be forwarded, along with the next four fields, to UpsellShoppingCartActivity in
     * openUpsellCart.
     */
    protected String orderId;
    /**
     * Static, so it is shared by every instance in the process: the bucket promo overlay in
     * onCartLoaded shows at most once per process, not once per screen.
     */
    private static boolean coverDialogShown;
    /**
     * Each dialog is stored with the URL it shows (foilDialog with coverMessage, infoDialog with
     * linkUrl) so onConfigurationChanged can rebuild it with the same content.
     */
    private PromoOverlayDialog foilDialog;
    private String coverMessage;
    private PromoOverlayDialog infoDialog;
    private String linkUrl;
    protected CheckoutFactory.UpsellType productType = CheckoutFactory.UpsellType.NORMAL_CART;
    protected CheckoutFactory.CheckoutType checkoutWay = CheckoutFactory.CheckoutType.NORMAL;
    protected CheckoutFactory.PaymentMethod payMethod = CheckoutFactory.PaymentMethod.CREDIT_CARD;
    protected boolean proceedAsNewOrder = false;
    /**
     * Set by showNotificationDialog before any holder is created; the holder constructors read it
     * to hide the edit control and the new-book button.
     */
    private boolean hasUnsupportedBook = false;
    
    /**
     * The current book at creation time; back and up restore it as current because row actions
     * (edit, preview, remove) can make another book current.
     */
    private PhotoBook photoBook = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppingbasket);
        //load PBCart data to cart
        cart = CartOrderManager.getInstance().getPBCart();
        ExperimentManager.sharedInstance().refresh();
        com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().trackMarketCollectScreen(com.zalrolix.wrenda.tools.AnalyticsTracker.CollectScreen.INDEX_SHOPPINGCART);

        // Each extra that is missing leaves its field at the declared default, so a bare start
        // behaves like the plain cart flow with a normal checkout by credit card.
        Intent inIntent = getIntent();
        if (inIntent != null) {
            Bundle inputBundle = inIntent.getExtras();

            if (inputBundle != null) {
                fromWhere = inputBundle.getInt("fromWhere", 0);

                // Serializable extras are cast straight to the enum types, so a caller must put
                // these exact enum values under these keys.
                Object obj = inputBundle.getSerializable("INTENT_PARAM_PRODUCT");
                if (obj != null) {
                    productType = (CheckoutFactory.UpsellType)obj;
                }
                this.orderId = inputBundle.getString("INTENT_PARAM_ORDER_ID");

                Object checkoutWayObj = inputBundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                if (checkoutWayObj != null) {
                    checkoutWay = (CheckoutFactory.CheckoutType) checkoutWayObj;
                }

                proceedAsNewOrder = inputBundle.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
                Object methodObj = inputBundle.getSerializable("PayMethod");
                if (methodObj != null) {
                    payMethod = (CheckoutFactory.PaymentMethod) methodObj;
                }
            }
        }
        // no address, open the address book
        if (handleEmptyAddress()) {
            // handleEmptyAddress returns true only after it has started new address entry, so the
            // activity ends before any view or list is set up.
            finish();
            return;
        }
        // Cleared on every creation; binding a row that shows a gift box option sets it back to
        // true.
        PBCart.getInstance().setGiftBoxViewed(false);
        needsReload = false;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b(true);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }
        // The shared layout carries a welcome drawer that this screen does not use.
        View v = findViewById(R.id.welcome_drawer_layout);
        v.setVisibility(View.GONE);
        setTitle(AppStrings.getString(R.string.TXT_SELECT_OPTIONS));
        invalidateOptionsMenu();

        // Captured before any row action can change the current book.
        photoBook = PhotoBookManager.getInstance().getCurrentBook();

        // Shows no dialog: it assigns bookItems and hasUnsupportedBook, both needed by the adapter
        // and its holders, so it must run before setAdapter.
        showNotificationDialog();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BasketAdapter();
        recyclerView.setAdapter(adapter);

        TextView txtBanner = (TextView) findViewById(R.id.txt_banner);
        txtBanner.setTypeface(FontManager.getInstance().findFont("Slabo").getTypeface(), Typeface.NORMAL);
        // The banner is hidden only in the upsell flow.
        if (fromWhere == 1) {
            txtBanner.setVisibility(View.GONE);
        } else {
            txtBanner.setVisibility(View.VISIBLE);
        }

        // The price callback has to be registered before onResume calls refreshCart, which sends
        // the first request.
        setupCallbacks();

        // Posted to the main thread's queue so the foil check runs after onCreate returns; its
        // result is ignored here, and the call only syncs the foil flags and may show the foil
        // alert.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkFoilSupport();
            }
        });
    }

    /**
     * Only the first item whose book PhotoBookManager can find decides hasUnsupportedBook, since
     * the loop breaks there; items without a book are skipped and the flag keeps its prior value
     * when none is found.
     */
    protected void showNotificationDialog(){
        if (fromWhere == 1) {
            bookItems = UpsellManager.getInstance().getBookItems();
        } else {
            bookItems = cart.getBookItems();
        }

        if (null != bookItems) {
            PhotoBook book;
            for (int i = 0; i < bookItems.size(); i++) {
                PBCart.BookItem bookItem = bookItems.get(i);
                book = PhotoBookManager.getInstance().getBookById(bookItem.getBookId());

                if (null != book) {
                    hasUnsupportedBook = !SelfServiceDialogs.getInstance().isDefaultLocale(book.getLocale());
                    break;
                }
            }
        }
    }

    @Override
    protected void onCustomAction() {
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
    protected void onStart() {
        super.onStart();
        AmplitudeTracker.selectOptionsScreenDisplayed();
    }

    @Override
    protected void onStop() {
        // The hidden event is sent before the superclass stops the activity.
        AmplitudeTracker.selectOptionsScreenHidden();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        // Every resume re-prices the cart, so returning from the editor, preview or picker screens
        // shows fresh prices; rows show spinners until the callback arrives.
        refreshCart();

        reportScreenEntered("shoppingbasket");
        AnalyticsTracker.sendTaplyticsView(this, "ShoppingCart");
        AnalyticsTracker.sendView(this, "sc_shopping_cart");
        AnalyticsTracker.sendView(this, "and_pb_shopping_cart");
        AnalyticsTracker.sendView(this, "com_pb_shopping_cart");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinding recomputes the cover and text widths from the current display metrics after
        // rotation.
        adapter.notifyDataSetChanged();
        
        // A non-null result replaces the stored dialog; null keeps the one already stored.
        PromoOverlayDialog dlg = (PromoOverlayDialog)PromoOverlayDialog.refresh(infoDialog, linkUrl, this);
        if (dlg != null) {
            infoDialog = dlg;
        }
        dlg = (PromoOverlayDialog)PromoOverlayDialog.refresh(foilDialog, coverMessage, this);
        if (dlg != null) {
            foilDialog = dlg;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.addHelpMenuItem(menu);
        MenuItem nextItem;
        // The item id is the string resource id navigate_next itself, which onOptionsItemSelected
        // matches; in DE and AT the checkout label is shown instead of the next label.
        if (!AppStrings.isDE() && !AppStrings.isAT()) {
            nextItem = menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, getResources().getString(R.string.navigate_next));
        } else {
            nextItem = menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, getResources().getString(R.string.TXT_CHECKOUT));
        }

        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up restores the creation-time current book just as onBackPressed does, then either
        // returns RESULT_OK to the upsell caller or just finishes.
        if (item.getItemId() == android.R.id.home) {
            if (photoBook != null){
                PhotoBookManager.getInstance().setCurrentBook(photoBook);
            }

            if (fromWhere == 1) {
                finishWithResult();
            } else {
                finish();
            }
            return true;
        } else if (item.getItemId() == R.string.navigate_next) {
            startCheckoutFlow(); return true;
        } else if (item.getItemId() == 10001) {
            super.showLiveChatHelpSheet(); return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupCallbacks() {
        // Routes loader events to overridable hooks: start goes to onCartLoadStarted, promo reset
        // to onCartLoadFailed, and results to onCartLoaded with the job id dropped. setLoading
        // writes needsReload directly.
        OrderPriceHelper.PriceCallback callback = new OrderPriceHelper.PriceCallback() {
            @Override
            public void onStart() {
                onCartLoadStarted();
            }
            @Override
            public void onErrorCode(int errorCode) {
                handleErrorCode(errorCode);
            }
            @Override
            public void onPromoReset() {
                onCartLoadFailed();
            }
            @Override
            public void onResult(boolean success, int jobId, String errorString, String errorDesc, boolean hasLocalPdf) {
                onCartLoaded(success, errorString, errorDesc, hasLocalPdf);
            }
            @Override
            public void setLoading(boolean isNeedReload) {
                needsReload = isNeedReload;
            }

            @Override
            public PromoCodeHelper getPromoHelper() {
                if (networkHandler == null) {
                    networkHandler = new PromoCodeHelper();
                }

                return networkHandler;
            }

            @Override
            public void onFreeUpgrade(int progress) {
            }

            @Override
            public void onSuccess() {
            }
        };
        cartLoader.setCallback(callback);
    }

    protected void handleErrorCode(int responseCode) {
        // The condition reduces to responseCode == 5, the only code that shows the promo overlay;
        // every other code is ignored.
        if (11 != responseCode && responseCode == 5) { // promo code
            PromoOverlayManager.getInstance().showPromoOverlay(WDShoppingBasketActivity.this);
        }
    }

    /**
     * On success the summary is synced and the rows are enabled. On failure the rows are set back
     * to loading, so spinners stay and buttons and switches stay disabled until a later refresh
     * works. Either way a non-empty error description is toasted with duration 1, the
     * once-per-process overlay is checked and the rows are rebound. Any exception is logged, not
     * thrown.
     */
    protected void onCartLoaded(boolean success, String errorString, String errorDesc, boolean hasLocalPdf) {
        try {
            // set adapter loading to false
            setAdapterLoading(false);
            if (success) {
                syncCart();

                // needsReload is cleared only by a successful load, so after a failure the next
                // checkout tap refreshes first.
                if (needsReload) {
                    needsReload = false;
                }
                if (errorDesc != null && !errorDesc.isEmpty()) {
                    ToastHelper.makeText(this, errorDesc, 1).show();
                }
            } else {
                setAdapterLoading(true);
                if (errorDesc != null && !errorDesc.isEmpty()) {
                    ToastHelper.makeText(this, errorDesc, 1).show();
                }
            }
            // Runs on both branches, so after a failed load it reads whichever summary the last
            // successful sync stored.
            if (!TextUtils.isEmpty(cartSummary.bucketPromoOverlay) && !coverDialogShown) {
                coverMessage = cartSummary.bucketPromoOverlay;
                // The overlay's URL is the summary's bucketPromoOverlay value itself.
                foilDialog = new PromoOverlayDialog(this) {
                    @Override
                    protected String getPromoUrl() {
                        return cartSummary.bucketPromoOverlay;
                    }
                };
                foilDialog.show();
                coverDialogShown = true;
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.log(TAG, e.toString());
        }
    }

    protected void onCartLoadStarted() {

    }

    protected void onCartLoadFailed() {

    }

    public void reloadCart() {
        // The price source is UPSELL in the upsell flow and SHOPPING_CART otherwise; the two
        // boolean arguments are the same on every call from this class.
        cartLoader.requestPriceWithFlag(true, (fromWhere == 1) ? WrendaApiClient.PriceSource.UPSELL : WrendaApiClient.PriceSource.SHOPPING_CART, false);
    }

    public void refreshCart() {
        // Rows are disabled and rebound before the request, so spinners replace prices and
        // switches stop taking taps until onCartLoaded enables them again.
        setAdapterLoading(true);
        adapter.notifyDataSetChanged();
        reloadCart();
    }

    protected void setAdapterLoading(boolean loading) {
        try {
            // Loading and enabled are opposites: setAdapterLoading(true) stores cartEnabled false.
            // The change only shows after a rebind, which each caller triggers.
            adapter.setCartEnabled(!loading);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checkout stops at the first failed gate: no network (which also sets needsReload), a pending
     * reload (which refreshes instead), or a deleted layout. Only after these does it render
     * thumbnails and pick the next screen.
     */
    protected void proceedToCheckout() {
        if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            needsReload = true;
            ToastHelper.makeText(this, R.string.DLG_TEXT_NETWORK_ERROR, 1).show();
            return;
        }
        if (needsReload) {
            refreshCart();
            return;
        }
        // A true result ends the attempt with no message from this class.
        if (PhotoBookManager.haveDeletedLayout(null, false)) {
            return;
        }
        // render the cover and page thumbnails of each book before checkout
        for (int i = 0; i < bookItems.size(); i++) {
            PBCart.BookItem bookItem = bookItems.get(i);
            PhotoBook book = PhotoBookManager.getInstance().getBookById(bookItem.getBookId());
            if (book != null) {
                // Records the confirmed options of each book that still exists.
                AmplitudeTracker.selectOptionsScreenOptionsConfirmed(bookItem.getQuantity(), bookItem.hasG2mUpgrade(),
                        bookItem.hasSh2sfUpgrade(), bookItem.hasGiftBoxUpgrade(), bookItem.hasUvPageUpgrade(),
                        book.getInnerPageCount());
            }
            if (book != null) {
                // Page 0 is rendered and saved as the cover thumbnail under the plain book id.
                cachePageThumbnail(book, 0);
            }
            // Enlarged renders are made only for books whose row preview is still alive in
            // viewCache. Page 11 is always tried; when page 12 has no photos, cacheEnlargedPage
            // returns false and pages 2 and 3 are rendered instead.
            if (viewCache.containsKey(bookItem.getBookId())) {
                WeakReference<View> reference = viewCache.get(bookItem.getBookId());
                if (reference != null && reference.get() != null && reference.get() instanceof WDPageView) {
                    if (reference.get() != null && book != null) {
                        cacheEnlargedPage(book, 11);
                        if (!cacheEnlargedPage(book, 12)) {
                            cacheEnlargedPage(book, 2);
                            cacheEnlargedPage(book, 3);
                        }
                    }
                } else if (reference != null && reference.get() != null && reference.get() instanceof ImageView) {
                    ImageView imageView = (ImageView) reference.get();
                    if (imageView != null) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Width is the shorter screen side times 260/720, the same sizing as the
                        // row covers. For example a 1080 by 1920 display gives 1080 * 260 / 720 =
                        // 390 px, and the height is 390 times the book's page ratio.
                        int width = (dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels) * 260 / 720;
                        if (DisplayUtils.getCachedBmpOfView(imageView, width,
                                (int) (width * DimensionHelper.getInstance().getPageRatio(book)), -2) != null
                                && PhotoBookManager.getInstance().getBookById(bookItem.getBookId()) != null) {
                            cacheEnlargedPage(book, 11);
                            if (!cacheEnlargedPage(book, 12)) {
                                cacheEnlargedPage(book, 2);
                                cacheEnlargedPage(book, 3);
                            }
                        }
                    }
                }
            }
        }
        // An upload still in progress sends the user to the progress screen. A logged-in user
        // reaches the shopping cart with the current summary. Otherwise the shopping cart gets a
        // ForwardPage name.
        if (!CartOrderManager.getInstance().isUploadFinished()) {
            Intent intent = new Intent();
            intent.setClass(this, FBYUploadingProgressActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else if (AccountManager.hasLogin()) {
            Intent intent = new Intent(this, ShoppingCartActivity.class);
            intent.putExtra("OrderSummary", cartSummary);
            intent.addCategory("android.intent.category.DEFAULT");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            new Bundle().putInt("SelectPage", 1);
            Intent intent = new Intent(this, ShoppingCartActivity.class);
            // The forward name is the payment class name without the package prefix, for example
            // com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity becomes
            // workflow.pages.payment.PaymentActivity.
            intent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
            intent.addCategory("android.intent.category.DEFAULT");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Rendering is asynchronous: the bitmap is saved only when the listener reports the page view
     * attached and the view gives a non-null bitmap. The other listener methods are left empty.
     */
    private void cachePageThumbnail(final PhotoBook book, int pageIndex) {
        PageViewUtils.getPageViewByWDPageForPCU(this, book.getPageAt(pageIndex), new WDPageView.PageViewListener() {
            @Override
            public void onPageAttached(WDPageView pageView) {
                if (pageView != null) {
                    Bitmap bitmap = pageView.getCachedBmpOfView();
                    if (bitmap != null) {
                        book.saveCoverThumbnail(bitmap, book.getBookId());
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
        });
    }

    /**
     * Returns false without rendering when the page has no photos. Otherwise it renders a
     * duplicate in enlarge mode with the book's background color and returns true as soon as
     * rendering is requested, before the bitmap is saved. The save key is the book id, an
     * underscore and the index, for example "abc_12" for page 12.
     */
    private boolean cacheEnlargedPage(final PhotoBook book, final int pageIndex) {
        WDPage page = book.getPageAt(pageIndex);
        if (page.getPhotoItems().size() <= 0) {
            return false;
        }
        // Color and layout mode are set on the duplicate returned by duplicatePage rather than on
        // the book's page.
        WDPage enlargedPage = page.duplicatePage();
        enlargedPage.setColorOption(book.getBackgroundColor());
        enlargedPage.setLayoutMode(WDPage.LayoutMode.ModeEnlarge);
        PageViewUtils.getPageViewByWDPageForPCU(this, enlargedPage, new WDPageView.PageViewListener() {
            @Override
            public void onPageAttached(WDPageView pageView) {
                if (pageView != null) {
                    Bitmap bitmap = pageView.getCachedBmpOfView();
                    if (bitmap != null) {
                        book.saveCoverThumbnail(bitmap, book.getBookId() + "_" + pageIndex);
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
        });
        return true;
    }

    /**
     * Order matters: the summary has to be stored before the two passes that read it, and
     * selections are written before keys the server no longer offers are dropped.
     */
    protected void syncCart() {
        cartSummary = cartLoader.getOrderInfo();
        applyUpsellSelections();
        removeDeselectedItems();
    }

    /**
     * For each group, each option's selected, selectable, disabled and modified flags are written
     * into the active source under the group's name; a null summary or group map does nothing.
     */
    private void applyUpsellSelections() {
        if (cartSummary == null || cartSummary.groupsByKey == null) return;

        Set<String> ids = cartSummary.groupsByKey.keySet();
        for (String id : ids) {
            ShoppingCartState state = cartSummary.groupsByKey.get(id);
            if (state != null && state.getOptions() != null) {
                for (CartSummary.Upselling upselling : state.getOptions()) {
                    if (upselling != null) {
                        if (fromWhere == 1) {
                            UpsellManager.getInstance().setBookItemOptions(state.getName(), upselling.key, upselling.selected, upselling.selectable, upselling.disabled, upselling.modified);
                        } else {
                            cart.setUpsellFinalResult(state.getName(), upselling.key, upselling.selected, upselling.selectable, upselling.disabled, upselling.modified);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every upsell key an item carries that its group in the summary does not list as
     * selectable. For example, an item holding "upgrade_giftbox" and "x" whose group lists only
     * upgrade_giftbox as selectable loses "x".
     */
    private void removeDeselectedItems() {
        List<String> itemsToRemove = new ArrayList<>();
        List<PBCart.BookItem> items;

        if (fromWhere == 1) {
            items = UpsellManager.getInstance().getBookItems();
        } else {
            items = cart.getBookItems();
        }

        for (PBCart.BookItem item : items) {
            if (item == null || item.getUpsellings() == null) continue;

            // Iterates a copy, so the loop is not affected if the removal calls change the item's
            // own list.
            ArrayList<String> cloneUpsellings = new ArrayList<String>(item.getUpsellings());
            for (String string : cloneUpsellings) {
                // Without a summary or group map every key is skipped and nothing is removed.
                if (cartSummary == null || cartSummary.groupsByKey == null) continue;
                boolean hasSelectable = false;
                // Groups are looked up by book id; when an item has no group, no key counts as
                // selectable and all of its upsells are removed.
                ShoppingCartState state = cartSummary.groupsByKey.get(item.getBookId());
                if (state != null && state.getOptions() != null) {
                    for (CartSummary.Upselling upselling : state.getOptions()) {
                        if (upselling != null && upselling.key.equals(string) && upselling.selectable) {
                            hasSelectable = true;
                            break;
                        }
                    }
                }
                if (!hasSelectable) {
                    if (fromWhere == 1) {
                        UpsellManager.getInstance().setBookItemExtra(item.getBookId(), string);
                    } else {
                        cart.removeUpsell(item.getBookId(), string);
                    }
                }
            }
        }
    }
    
    /**
     * Index of the first book the current checkout pass still checks; reset by startCheckoutFlow
     * and raised by one on each checkout tap in the cover dialog.
     */
    private int coverCheckIndex = 0;
    private void startCheckoutFlow(){
        coverCheckIndex = 0;
        checkCoverPages();
    }

    private void checkCoverPages() {

        // Indices below coverCheckIndex are skipped. With one book whose cover is empty, the first
        // pass shows the dialog; a checkout tap sets the index to 1, and the rerun skips that book
        // and reaches continueCheckout.
        for (int i = 0; i < bookItems.size(); i++) {
            if (coverCheckIndex > i) {
                continue;
            }
            PBCart.BookItem bookItem = bookItems.get(i);
            final PhotoBook photoBook = PhotoBookManager.getInstance().getBookById(bookItem.getBookId());
            if (null != photoBook) {
                WDPage coverPage = photoBook.getFirstPage();
                LayoutTemplate coverTemp = coverPage.getTemplate();

                boolean hasSetCover = false;
                List<?> photos = coverPage.getPhotoItems();
                // A cover counts as set once it has at least one photo item; a template with no
                // photo slots never prompts.
                if (null != photos && photos.size() >= 1) {
                    hasSetCover = true;
                }

                // The method returns after showing the dialog, and the flow goes on only from its
                // buttons: checkout resumes the scan and review opens the designer on that book. A
                // touch outside the dialog cancels it and nothing resumes.
                if (false == hasSetCover && !coverTemp.hasNoPhotos())  {
                    String strMessage = getResources().getString(R.string.TXT_CUSTOMIZE_PHOTO_COVER);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.TITLE_CUSTOMIZE_FRONT_COVER);
                    builder.setMessage(strMessage);

                    builder.setNegativeButton(R.string.common_checkout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            coverCheckIndex++;
                            checkCoverPages();
                        }
                    });
                    builder.setPositiveButton(R.string.TXT_BTN_REVIEW, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            PhotoBookManager.getInstance().setCurrentBook(photoBook);
                            Intent intent = new Intent(WDShoppingBasketActivity.this, WDDesignPhotoBookActivity.class);
                            intent.putExtra("isJumpFromShoppingCart", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    return;
                }
            }
        }

        continueCheckout();
    }

    private void continueCheckout() {
        // The upsell flow skips the foil and cover checks and opens the upsell cart.
        if (fromWhere == 1) {
            openUpsellCart();
            return;
        }

        // A false result means checkFoilSupport has already shown its blocking alert, so checkout
        // stops there.
        if (checkFoilSupport()) {
            showErrorCoverWarning();
        }
    }

    // Closes the opened remove button when the touch lands outside of its parent.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Compares the event's coordinates with the on-screen bounds of the button's parent. A
        // touch strictly inside, or any touch while the button is not open, leaves it alone; an
        // outside touch closes it and ends tracking. The event is still dispatched, so that touch
        // also reaches its target.
        if (touchActive && touchedView != null) {
            // Only remove buttons are ever stored in touchedView, so the cast holds.
            NCClearButton clearButton = ((NCClearButton) touchedView);
            boolean modeOpen = clearButton.isOpen();
            int touchX = (int) ev.getX();
            int touchY = (int) ev.getY();
            View parent = (View) touchedView.getParent();
            if (parent != null) {
                int[] location = new int[2];
                int[] locationInWindow = new int[2];
                parent.getLocationOnScreen(location);
                parent.getLocationInWindow(locationInWindow);
                int parentWidth = parent.getWidth();
                int parentHeight = parent.getHeight();

                int left = location[0];
                int right = location[0] + parentWidth;
                int top = location[1];
                int bottom = location[1] + parentHeight;
                if ((touchX > left && touchX < right && touchY > top && touchY < bottom) || (!modeOpen)) {
                }else {
                    ((NCClearButton) touchedView).close();
                    touchActive = false;
                    touchedView = null;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showErrorCoverWarning() {
        boolean hasError = false;
        String bookID = "";
        PhotoBook errorBook = null;
        List<PhotoBook> books = new ArrayList<PhotoBook>();

        // Scans the PBCart items, since this path runs only outside the upsell flow; books that
        // can't be found are skipped and the scan stops at the first book whose cover counts as
        // invalid.
        for (PBCart.BookItem bookItem : cart.getBookItems()) {
            bookID = bookItem.getBookId();
            errorBook = PhotoBookManager.getInstance().getBookById(bookID);
            if (errorBook == null) {
                continue;
            }

            hasError = isCoverInvalid(errorBook);
            if (hasError) {
                break;
            }
        }

        // With no invalid cover, checkout goes on directly without a dialog.
        if (hasError == false) {
            proceedToCheckout();
            return;
        }

        // Final copies let the listeners use the flagged book after the loop variables have moved
        // on.
        final PhotoBook bookToReview = errorBook;
        final String reviewBookId = bookID;
        new AlertDialog.Builder(this).setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO)
                .setMessage(R.string.DLG_TXT_ERRORCOVER_WARN_MSG)
                .setPositiveButton(R.string.TXT_REVIEW, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        PhotoBookManager.getInstance().setCurrentBook(bookToReview);

                        // Clears the cover photos' image data and saves the book before the
                        // designer opens on it.
                        resetCoverEditInfo(bookToReview);

                        // The event label includes the flagged book id and the install id.
                        AnalyticsTracker.sendEvent(WDShoppingBasketActivity.this, "Error Cover", "Review", "error bookid = " + reviewBookId + ", Account = " + ServerConfig.getInstallID(), 1L);

                        Intent intent = new Intent();
                        intent.setClass(WDShoppingBasketActivity.this, WDDesignPhotoBookActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.TXT_CHECKOUT, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.sendEvent(WDShoppingBasketActivity.this, "Error Cover", "Continue", "Account = " + ServerConfig.getInstallID(), 1L);
                        // Continuing keeps the cover as it is and runs the same checkout gates.
                        proceedToCheckout();
                    }
                }).create().show();
    }

    /**
     * Returns true when the book's isFitinitMissing reports false; a null book is logged and
     * treated as valid.
     */
    private boolean isCoverInvalid(PhotoBook errorBook) {
        if (errorBook == null) {
            Logger.e(TAG, "isFitinitMissing--->photoBook == null!");
            return false;
        }

        return !errorBook.isFitinitMissing();
    }

    /**
     * Acts only when the first page is a front cover: each photo's image meta is cleared and then
     * the book is saved once. A null book, page or photo list is logged and nothing is saved.
     */
    private void resetCoverEditInfo(PhotoBook photoBook) {
        if (photoBook == null) {
            Logger.e(TAG, "resetCoverEditInfo--->photoBook == null!");
            return;
        }

        WDPage pageCover = photoBook.getFirstPage();
        if (pageCover == null) {
            Logger.e(TAG, "resetCoverEditInfo--->page == null!");
            return;
        }

        WDPage.PageType pageType = pageCover.getPageType();
        if (pageType == WDPage.PageType.CoverFront) {
            List<WDPhoto> wdphotos = pageCover.getPhotos();
            if (wdphotos == null) {
                Logger.e(TAG, "resetCoverEditInfo--->photos == null!");
                return;
            }

            for (WDPhoto wdPhoto : wdphotos) {
                wdPhoto.clearImageMeta();
            }

            photoBook.saveToStorage();
        }
    }

    private boolean checkFoilSupport() {
        // Each item takes two steps: its book's foil flag is first synced to the front cover
        // template's isFoil value and saved when they differ. Then, if the book is foil and the
        // item's print type does not support foil, a non-cancelable alert is shown and false is
        // returned at that first book. An empty list returns true.
        for (PBCart.BookItem bookItem : bookItems) {
            PhotoBook book = PhotoBookManager.getInstance().getBookById(bookItem.getBookId());
            if (book != null) {
                WDPage page = book.getFirstPage();
                if (page != null && page.getPageType() == WDPage.PageType.CoverFront) {
                    LayoutTemplate template = page.getTemplate();
                    if (template != null) {
                        if (template.isFoil() != book.isFoilCover()) {
                            book.setFoilCover(template.isFoil());
                            book.saveToStorage();
                        }
                    }
                }
            }
            if (book != null) {
                if (book.isFoilCover() && DeveloperPreference.notSupportFoil(bookItem.getPrintType())) {
                    // The message is picked from the book's print type, while the support check
                    // above used the item's print type.
                    try {
                        // The alert's choices are choosing a new cover in the designer or choosing
                        // another book on the choose-book screen; the second also finishes this
                        // screen.
                        new AlertDialog.Builder(this).setTitle(R.string.DLG_TITLE_FOIL_ALERT)
                                .setMessage(getFoilAlertContent(book.getPrintType())).setCancelable(false)
                                .setPositiveButton(R.string.DLG_BTN_FOIL_SELECTNEWCOVER, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        PhotoBookManager.getInstance().setCurrentBook(book);
                                        Intent i = new Intent(WDShoppingBasketActivity.this, WDDesignPhotoBookActivity.class);
                                        i.putExtra("isJumpFromFoilAlert", true);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                }).setNegativeButton(R.string.DLG_BTN_FOIL_SELECTNEWBOOK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        PhotoBookManager.getInstance().setCurrentBook(book);
                                        Intent i = new Intent(WDShoppingBasketActivity.this, WDChooseYourPhotoBookAcitivity.class);
                                        i.putExtra("bookID", book.getBookId());
                                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(i);
                                        finish();
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // False is returned even when showing the alert threw, so the caller still
                    // stops.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * LargeHard and SquareLargeHard each have their own message; every other print type, null
     * included, gets the square soft one.
     */
    public static int getFoilAlertContent(PhotoBook.PrintType printType) {
        if (printType == PhotoBook.PrintType.LargeHard) {
            return R.string.DLG_TXT_FOIL_ALERT_SHOPPINGBASKET;
        }
        if (printType == PhotoBook.PrintType.SquareLargeHard) {
            return R.string.DLG_TXT_FOIL_ALERT_SHOPPINGBASKET_SQUARE;
        }
        return R.string.DLG_TXT_FOIL_ALERT_SHOPPINGBASKET_SQUARE_SOFT;
    }

    /**
     * Forwards the creation-time extras under the same keys onCreate reads, so the upsell cart
     * receives them unchanged.
     */
    public final void openUpsellCart() {
        AmplitudeTracker.selectOptionsScreenNextButtonTapped();

        Intent intent = new Intent(this, UpsellShoppingCartActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", productType);
        intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutWay);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", proceedAsNewOrder);
        intent.putExtra("PayMethod", payMethod);
        startActivity(intent);
    }

    private final void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Row actions may have made another book current, so the creation-time book is restored
        // before leaving.
        if (photoBook != null){
            PhotoBookManager.getInstance().setCurrentBook(photoBook);
        }

        if (fromWhere == 1) {
            finishWithResult();
        } else {
            super.onBackPressed();
        }
        AmplitudeTracker.selectOptionsScreenBackButtonTapped();
    }

    /**
     * Returns true only when there is no shipping address and no saved address, after starting new
     * address entry; the caller then finishes. A saved address is copied into the cart as the
     * shipping address and false is returned. Analytics failures are caught, so they never change
     * the result.
     */
    private boolean handleEmptyAddress() {
        if (CartOrderManager.getInstance().getShippingAddress() == null) {
            try {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "WDShoppingBasketActivity Empty address", "Enter", ServerConfig.getInstallID(), 1L,
                        true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // no default address
            if (AccountManager.getAddressBook().getSavedAddress() == null) {
                // create a new one
                AccountManager.getAddressBook().startNewAddressEntry(this);
                try {
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "WDShoppingBasketActivity Empty address", "Jump to New Address", ServerConfig
                            .getInstallID(), 1L, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // get default address
            CartOrderManager.getInstance().setShippingAddress(AccountManager.getAddressBook().getSavedAddress());
            try {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "WDShoppingBasketActivity Empty address", "Get selected address: "
                        + AccountManager.getAddressBook().getSavedAddress().toString(), ServerConfig.getInstallID(), 1L, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Positions 0 to n-1 bind book items and position n binds the buttons row. cartEnabled
     * controls whether rows show data or spinners, while selectedPosition, selectedFlags and
     * switchStates carry upsell choices across rebinds.
     */
    class BasketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row whose options selectedFlags describes; -1 before any choice.
         */
        private int selectedPosition = -1;
        /**
         * Starts false, so rows show spinners until the first successful load enables them.
         */
        private boolean cartEnabled = false;
        /**
         * One flag per upsell option of the selectedPosition row, counting options that are not
         * selectable too; rebuilt when the row or the option count changes.
         */
        private boolean[] selectedFlags = null;
        /**
         * Keyed by row position joined with the option key, for example "0upgrade_giftbox". It
         * keeps the last state the user saw, so switches rebuilt while loading show that state
         * instead of the previous server value.
         */
        private HashMap<String, Boolean> switchStates = new HashMap<>();

        /**
         * Holders are reused by RecyclerView, so the visibility set in the constructor comes from
         * the flags at creation time; binding overrides the edit control whenever the row has a
         * summary state.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            NCClearButton removeButton;
            TextView sizeText;
            TextView addPageText;
            TextView priceText;
            TextView countText;
            TextView previewText;
            TextView editText;
            TextView addMoreSizeText;
            LinearLayout upsellLayout;
            LinearLayout buttonsLayout;
            LinearLayout textLayout;
            FrameLayout shadowFrame;

            RelativeLayout infoLayout;
            RelativeLayout imageLayout;

            LinearLayout coverLayout;
            ImageView coverImage;

            LinearLayout removeLayout;
            ImageButton infoButton;
            
            ProgressBar addPageProgress;
            ProgressBar sizeProgress;
            ProgressBar priceProgress;
            ProgressBar coverProgress;

            View rootView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                titleText = (TextView) itemView.findViewById(R.id.txt_title);
                removeButton = (NCClearButton) itemView.findViewById(R.id.btn_remove);
                removeLayout = (LinearLayout) itemView.findViewById(R.id.layout_remove);
                sizeText = (TextView) itemView.findViewById(R.id.photobook_size);
                infoButton = (ImageButton) itemView.findViewById(R.id.cart_info);
                addPageText = (TextView) itemView.findViewById(R.id.photobook_addpage);
                priceText = (TextView) itemView.findViewById(R.id.photobook_price);
                countText = (TextView) itemView.findViewById(R.id.photobook_count);
                previewText = (TextView) itemView.findViewById(R.id.txtPreview);
                editText = (TextView) itemView.findViewById(R.id.txtEdit);
                addMoreSizeText = (TextView) itemView.findViewById(R.id.photobook_addmoresize);
                upsellLayout = (LinearLayout) itemView.findViewById(R.id.upsellLayout);
                buttonsLayout = (LinearLayout) itemView.findViewById(R.id.layout_buttons);
                textLayout = (LinearLayout) itemView.findViewById(R.id.txtLayout);
                shadowFrame = (FrameLayout) itemView.findViewById(R.id.bookshadowed);

                infoLayout = (RelativeLayout) itemView.findViewById(R.id.photobook_info);
                imageLayout = (RelativeLayout) itemView.findViewById(R.id.photobook_image);

                coverLayout = (LinearLayout) itemView.findViewById(R.id.bookcover);
                coverImage = (ImageView) itemView.findViewById(R.id.bookcoverWeb);

                addPageProgress = (ProgressBar) itemView.findViewById(R.id.wheel_addpage);
                sizeProgress = (ProgressBar) itemView.findViewById(R.id.wheel_size);
                priceProgress = (ProgressBar) itemView.findViewById(R.id.wheel_price);
                coverProgress = (ProgressBar) itemView.findViewById(R.id.wheel_bookcover);

                // Outside the US, UK and IE, long localized captions may wrap to a second line.
                if (!(AppStrings.isUS() || AppStrings.isUK() || AppStrings.isIE())) {
                    addMoreSizeText.setMaxLines(2);
                    sizeText.setMaxLines(2);
                }

                // Holiday gifting hides edit, add-size and the divider. The upsell flow, fromWhere
                // 2 and an unsupported book hide only edit and the divider.
                if (CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING == UpsellManager.getInstance().getLastProduct()) {
                    editText.setVisibility(View.INVISIBLE);
                    addMoreSizeText.setVisibility(View.INVISIBLE);
                    itemView.findViewById(R.id.line_divide).setVisibility(View.INVISIBLE);
                } else if (fromWhere == 1 || fromWhere == 2 || hasUnsupportedBook) {
                    editText.setVisibility(View.INVISIBLE);
                    itemView.findViewById(R.id.line_divide).setVisibility(View.INVISIBLE);
                } else {
                    editText.setVisibility(View.VISIBLE);
                    addMoreSizeText.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.line_divide).setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Holds the trailing row's buttons; the new-book button is hidden for holiday gifting, the
         * upsell flow, self-service mode or an unsupported book.
         */
        class ButtonsViewHolder extends RecyclerView.ViewHolder {
            Button newButton;
            Button checkoutButton;

            LinearLayout buttonsLayout;
            LinearLayout checkoutLayout;

            public ButtonsViewHolder(View itemView) {
                super(itemView);
                newButton = (Button) itemView.findViewById(R.id.btn_new);
                checkoutButton = (Button) itemView.findViewById(R.id.btn_checkout);
                buttonsLayout = (LinearLayout) itemView.findViewById(R.id.buttons_layout);
                checkoutLayout = (LinearLayout) itemView.findViewById(R.id.checkout_layout);

                if (CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING == UpsellManager.getInstance().getLastProduct()
                        || fromWhere == 1
                        || SelfServiceCart.INSTANCE.isSelfServiceMode()
                        || hasUnsupportedBook) {
                    newButton.setVisibility(View.GONE);
                } else {
                    newButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the buttons row; with three books the count is 4 and position 3
            // is type 1.
            if (getItemCount() - 1 == position) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // An empty list shows no rows at all, so no buttons row either.
            if (bookItems.size() == 0) {
                return 0;
            } else {
                return bookItems.size() + 1; // including the buttons cell
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == 1) {
                View v = LayoutInflater.from(WDShoppingBasketActivity.this).inflate(R.layout.item_shoppingbasket_buttons, parent, false);
                vh = new ButtonsViewHolder(v);
            } else {
                View v = LayoutInflater.from(WDShoppingBasketActivity.this).inflate(R.layout.item_shoppingbasket, parent, false);
                vh = new ItemViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Listeners are attached again on every bind, and both buttons follow cartEnabled, so
            // neither works while prices load.
            if (position == getItemCount() - 1) {// button layout
                final ButtonsViewHolder buttonsViewHolder = (ButtonsViewHolder) holder;
                buttonsViewHolder.newButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new book is started only when no cart book blocks on foil support;
                        // otherwise the foil alert shows instead.
                        if (checkFoilSupport()) {
                            BaseStartActivity.pendingHomeShow = true;
                            Intent i = new Intent(WDShoppingBasketActivity.this, BaseStartActivity.getWorkingStartActivity());
                            i.putExtra("startSelectPhoto", true);
                            i.addCategory("android.intent.category.DEFAULT");
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }
                });
                buttonsViewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCheckoutFlow();
                    }
                });
                buttonsViewHolder.newButton.setEnabled(cartEnabled);
                buttonsViewHolder.checkoutButton.setEnabled(cartEnabled);

                DisplayUtils.setContentWidth(buttonsViewHolder.checkoutLayout, WDShoppingBasketActivity.this);
            } else {
                // Setup data.
                final PBCart.BookItem bookItem = bookItems.get(position);
                ShoppingCartState state = null;
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                DisplayUtils.setContentWidth(itemViewHolder.infoLayout, WDShoppingBasketActivity.this);
                DisplayUtils.setContentWidth(itemViewHolder.buttonsLayout, WDShoppingBasketActivity.this);

                // The state is looked up only when the summary has groups. With none, most of the
                // row keeps what it showed before and only the loading toggles at the end run.
                if (cartSummary != null && cartSummary.groupsByKey != null && cartSummary.groupsByKey.size() > 0) {
                    state = cartSummary.groupsByKey.get(bookItem.getBookId());
                }

                final PhotoBook photoBook = PhotoBookManager.getInstance().getBookById(bookItem.getBookId());

                // pgCount stays 0 for a missing book, so the page-count checks treat it as not
                // above the minimum.
                int pgCount = 0;
                if (null != photoBook) {
                    itemViewHolder.titleText.setText(photoBook.getPhotoBookName());
                    pgCount = photoBook.getInnerPageCount();
                } else{
                    Logger.e(TAG, "onBindViewHolder--->photoBook==null! position = "+position);
                }

                // Taps go to removeLayout, which makes removal two-step: in mode 0 the button
                // opens and is registered for outside-touch closing; in mode 1 the item is
                // removed.
                itemViewHolder.removeButton.setClickable(false);
                itemViewHolder.removeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemViewHolder.removeButton.getMode() == 0) {
                            itemViewHolder.removeButton.open();
                            touchActive = true;
                            touchedView = itemViewHolder.removeButton;
                        } else if (itemViewHolder.removeButton.getMode() == 1) {
                            Logger.d(TAG, "onRemove! position = "+position);
                            itemViewHolder.removeButton.close();

                            // The book id comes from the layout's tag at click time, so it names
                            // the item currently bound to this holder; position is the value
                            // captured at bind time.
                            String bookId = (String) itemViewHolder.removeLayout.getTag();
                            if (bookId != null && (!TextUtils.isEmpty(bookId))) {
                                if (fromWhere == 1) {
                                    UpsellManager.getInstance().removeBookItem(bookId);
                                } else {
                                    cart.removeBookItem(bookId);
                                }
                                // Summary groups are removed by the row's position, so groups must
                                // line up with bookItems by index.
                                if (cartSummary != null && cartSummary.groups != null) {
                                    cartSummary.groups.remove(position);
                                }
                                if (fromWhere == 1) {
                                    bookItems = UpsellManager.getInstance().getBookItems();
                                } else {
                                    bookItems = cart.getBookItems();
                                    // make the first remaining book the current one
                                    if (bookItems != null && bookItems.size() > 0) {
                                        PBCart.BookItem bookItem = bookItems.get(0);
                                        PhotoBook book = PBCart.getInstance().getPhotoBook(bookItem.getBookId());
                                        if (book != null) {
                                            PhotoBookManager.getInstance().setCurrentBook(book);
                                        }
                                    } else {
                                        PBCart.getInstance().clearAllItems();
                                    }
                                }

                                notifyDataSetChanged();
                            }

                            // An empty cart leaves the screen: the upsell flow returns RESULT_OK.
                            // Holiday gifting opens the first stored order's confirmation, or home
                            // when there is no order. Other flows go home. A non-empty cart is
                            // re-priced.
                            if (bookItems.size() <= 0) {
                                if (fromWhere == 1) {
                                    finishWithResult();
                                } else {
                                    if (CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING == UpsellManager.getInstance().getLastProduct()) {
                                        String shippingMethodId = CartOrderManager.getInstance().getShippingMethodId();
                                        List orderList = CartOrderManager.getInstance().getOrderList();

                                        if (null == orderList || orderList.size() <= 0) {
                                            BaseStartActivity.pendingHomeShow = true;
                                            Intent i = new Intent(WDShoppingBasketActivity.this, BaseStartActivity.getWorkingStartActivity());
                                            i.addCategory("android.intent.category.DEFAULT");
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            return;
                                        }

                                        // The order list is untyped, so its first element is cast
                                        // to OrderEntry.
                                        CartOrderManager.OrderEntry order = (CartOrderManager.OrderEntry) orderList.get(0);

                                        Intent intent = new Intent(WDShoppingBasketActivity.this, OrderConfirmActivity.class);

                                        intent.putExtra("orderInfo", order.getOrderRef());
                                        intent.putExtra("OrderSummary", order.getShoppingCart());
                                        intent.putExtra("ShippingMethod", shippingMethodId);
                                        intent.putExtra("PayMethod", order.getOrderTitle());
                                        intent.addCategory("android.intent.category.DEFAULT");
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    } else {
                                        BaseStartActivity.pendingHomeShow = true;
                                        Intent i = new Intent(WDShoppingBasketActivity.this, BaseStartActivity.getWorkingStartActivity());
                                        i.addCategory("android.intent.category.DEFAULT");
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }

                                }
                            } else {
                                refreshCart();
                            }
                        }
                    }
                });
                itemViewHolder.removeLayout.setTag(bookItem.getBookId());

                // All content below, up to the loading toggles, is bound only when the summary has
                // a group for this book.
                if (state != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The cover width is the shorter screen side times 260/720; a 720 px wide
                    // phone gives 260 px. The height is the width times the book's page ratio, and
                    // the shadow frame adds the square-cover offsets to both.
                    int cellWidth = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
                    int width = cellWidth * 260 / 720;
                    int height = (int) (width * DimensionHelper.getInstance().getPageRatio(photoBook));
                    DimensionHelper.getInstance().applyArrangeScale(photoBook.isSquare(), width, "1.2");
                    RelativeLayout.LayoutParams frameParams;
                    frameParams = new RelativeLayout.LayoutParams(width, height);
                    frameParams.width = PhotoBookArrangeAdapter.SQ_COVER_W + width + PhotoBookArrangeAdapter.SQ_COVER_GAP;
                    frameParams.height = height + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2;
                    itemViewHolder.shadowFrame.setLayoutParams(frameParams);

                    itemViewHolder.shadowFrame.setBackgroundResource(DimensionHelper.getInstance().getDrawableId(WDShoppingBasketActivity.this, "page_cover_front_bg", width, photoBook.isSquare()));
                    itemViewHolder.shadowFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The preview gets is_soft_cover from the item's print type and the
                            // book id only when the book exists.
                            Intent intent = new Intent(WDShoppingBasketActivity.this, WDPhotoBookPreviewActivity.class);

                            intent.putExtra("is_soft_cover", bookItem.getPrintType() != null &&
                                    bookItem.getPrintType().isSoftCover());

                            if (null != photoBook) {
                                intent.putExtra("uuid", photoBook.getBookId());
                            }

                            startActivity(intent);
                        }
                    });

                    // The holder may hold an earlier book's preview, so it is cleared before a new
                    // preview view is made and recorded in viewCache for the checkout renders.
                    itemViewHolder.coverLayout.removeAllViews();
                    WDPageView pageView = PageViewFactory.instance().createPreviewView(WDShoppingBasketActivity.this, width, state.getName());
                    if (pageView != null) {
                        itemViewHolder.coverLayout.addView(pageView);
                        viewCache.put(bookItem.getBookId(), new WeakReference<>((View)pageView));
                    }
                    itemViewHolder.coverLayout.setVisibility(View.VISIBLE);
                    itemViewHolder.coverImage.setVisibility(View.GONE);
                    itemViewHolder.coverProgress.setVisibility(View.GONE);

                    final ArrayList<CartItem> items = state.getItems();
                    final ArrayList<CartSummary.Upselling> upsellings = state.getOptions();
                    if (items != null && items.size() > 0) {
                        if (!(AppStrings.isUS() || AppStrings.isUK() || AppStrings.isIE())) {
                            itemViewHolder.sizeText.setMaxLines(2);
                        }
                        // The first cart item's caption is the size text; literal
                        // backslash-r-backslash-n sequences become real line breaks, for example
                        // "A4\r\nHard" (typed with backslashes) shows as two lines.
                        String description = items.get(0).caption;
                        if (description != null) {
                            description = description.replace("\\r\\n", "\r\n");
                        }
                        itemViewHolder.sizeText.setText(description);
                        itemViewHolder.sizeText.setVisibility(View.VISIBLE);
                        itemViewHolder.infoButton.setVisibility(View.VISIBLE);
                        itemViewHolder.infoButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The link is also stored in linkUrl so a configuration change can
                                // rebuild the dialog.
                                linkUrl = PurpleRainApp.getLastInstance().getString(R.string.LINK_WELCOME1_INFO);
                                infoDialog = new PromoOverlayDialog(WDShoppingBasketActivity.this) {
                                    @Override
                                    protected String getPromoUrl() {
                                        return linkUrl;
                                    }
                                };
                                infoDialog.setCancelable(true);
                                infoDialog.show();
                            }
                        });

                        // The add-page message needs more inner pages than the minimum and at
                        // least two cart items; the first non-empty item message is shown, and
                        // none hides the text.
                        if (pgCount > DeveloperPreference.pageMinNum() && items.size() >= 2) {
                            String message = findFirstMessage(items);
                            if (TextUtils.isEmpty(message)) {
                                itemViewHolder.addPageText.setVisibility(View.GONE);
                            } else {
                                itemViewHolder.addPageText.setText(message);
                                itemViewHolder.addPageText.setVisibility(View.VISIBLE);
                                itemViewHolder.addPageProgress.setVisibility(View.GONE);
                            }
                        } else {
                            itemViewHolder.addPageText.setVisibility(View.GONE);
                        }

                        // Sums the item prices as floats; for example items of 19.99 and 5.00 show
                        // as 24.99 in regional format, while a total of zero or less shows the
                        // free label in the accent color.
                        float totalPrice = 0.0f;
                        for (int i = 0; i < items.size(); i++) {
                            totalPrice += items.get(i).price;
                        }
                        if (totalPrice <= 0.0f) {
                            itemViewHolder.priceText.setText(getResources().getText(R.string.TXT_FREE));
                            itemViewHolder.priceText.setTextColor(ContextCompat.getColor(WDShoppingBasketActivity.this, R.color.colorAccent));
                        } else {
                            itemViewHolder.priceText.setText(AppStrings.getRegionPrice(totalPrice));
                            // Resets the color from sizeText because a reused holder may still
                            // carry the accent color of a free row.
                            itemViewHolder.priceText.setTextColor(itemViewHolder.sizeText.getTextColors());
                        }
                        itemViewHolder.priceText.setVisibility(View.VISIBLE);
                        itemViewHolder.countText.setText(String.valueOf(bookItem.getQuantity()));
                        // The picker starts from the item's quantity and product code. Picking a
                        // print type without foil support stops when the foil alert dialog reports
                        // it showed. Otherwise the source is updated, the count is shown at once,
                        // the option flags for this row are reset, and the cart is re-priced.
                        itemViewHolder.countText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SizeAndCountPickerDialog dlg = new SizeAndCountPickerDialog();
                                dlg.setPickerCallback(new SizeAndCountPickerDialog.PickerCallback() {

                                    @Override
                                    public void onPicked(int count, PhotoBook.PrintType printType) {
                                        if (DeveloperPreference.notSupportFoil(printType) && PageViewUtils.showFoilAlertDlg(WDShoppingBasketActivity.this, printType, photoBook.getBookId(), false, null, null)) {
                                            return;
                                        }
                                        if (null != photoBook) {
                                            if (fromWhere == 1) {
                                                UpsellManager.getInstance().updateBookItem(photoBook.getBookId(), printType, count);
                                            } else {
                                                cart.setBookPrint(photoBook.getBookId(), printType, count);
                                            }
                                        }
                                        itemViewHolder.countText.setText(String.valueOf(count));

                                        selectedFlags = new boolean[upsellings.size()];
                                        selectedPosition = position;
                                        refreshCart();
                                    }
                                });
                                Bundle bundle = new Bundle();
                                bundle.putInt("count", bookItem.getQuantity());
                                bundle.putString("size", bookItem.getPrintType().getProductCode());
                                bundle.putString("bookId", bookItem.getBookId());
                                bundle.putSerializable("product_type", UpsellManager.getInstance().getLastProduct());

                                dlg.setArguments(bundle);

                                dlg.show(getSupportFragmentManager(),
                                        "SizeAndCountPickerDialog");
                            }
                        });

                        if (!(AppStrings.isUS() || AppStrings.isUK() || AppStrings.isIE())) {
                            itemViewHolder.addMoreSizeText.setMaxLines(2);
                        }
                        // In the upsell flow this returns to the caller; otherwise the choose-book
                        // screen opens for this book without staying in history.
                        itemViewHolder.addMoreSizeText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fromWhere == 1) {
                                    finishWithResult();
                                } else {
                                    Intent i = new Intent(WDShoppingBasketActivity.this, WDChooseYourPhotoBookAcitivity.class);
                                    i.putExtra("from", TAG);
                                    i.putExtra("bookID", bookItem.getBookId());
                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivity(i);
                                }
                            }
                        });

                        boolean hasGiftbox = false;
                        // The holder may carry option views from an earlier bind.
                        itemViewHolder.upsellLayout.removeAllViews();
                        
                        if (upsellings != null && upsellings.size() > 0) {
                            // An existing, non-empty flag array is resized when this row's option
                            // count differs.
                            if (selectedFlags != null && selectedFlags.length > 0) {
                                if (upsellings.size() != selectedFlags.length) {
                                    selectedFlags = new boolean[upsellings.size()];
                                }
                            }

                            // the upselling items
                            int upsellItems = 0;
                            // Only selectable options get a view; their count is stored as the
                            // layout's tag, and the index i still refers to the full option list.
                            for (int i = 0; i < upsellings.size(); i++) {
                                CartSummary.Upselling upselling = upsellings.get(i);

                                if (upselling.selectable) {
                                    LinearLayout linearLayout = (LinearLayout)buildUpsellItemView(photoBook, upselling, upsellings.size(), i, itemViewHolder, position);
                                    itemViewHolder.upsellLayout.addView(linearLayout);
                                    final int widthPixels = dm.widthPixels;
                                    final String back = upselling.title;
                                    ViewTreeObserver vto = itemViewHolder.upsellLayout.getViewTreeObserver();
                                    // The one-shot layout listener removes itself on its first
                                    // call. It measures the title against a box of (screen width
                                    // minus 32dp) * 4/5 minus 30dp; at 3x density on a 1080 px
                                    // screen that is (1080 - 96) * 4 / 5 - 90 = 697 px. When the
                                    // fitter reports more than one line, the title is set to 14sp
                                    // with a 60dp right margin.
                                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            itemViewHolder.upsellLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            try {
                                                final int expectTolerant = (widthPixels - DeviceUtils.DeviceInfo.dp2px(32.0f)) * 4 / 5 - DeviceUtils.DeviceInfo.dp2px(30.0f);
                                                TextPaint mPaint = new TextPaint();
                                                mPaint.setTextSize(DeviceUtils.DeviceInfo.sp2px(14.0f));
                                                mPaint.setAntiAlias(true);
                                                mPaint.setStyle(Paint.Style.STROKE);//set text stroke

                                                final TextView mText = (TextView) linearLayout.findViewById(R.id.txtUpsellTitle);

                                                CaptionTextFitter.TextLayoutParam param = new CaptionTextFitter.TextLayoutParam();

                                                param.paint = mPaint;
                                                param.boxWidth = expectTolerant;
                                                param.boxHeight = mText.getMeasuredHeight();
                                                param.maxLines = 2;
                                                param.lineSpacing = 0.0f;

                                                CaptionTextFitter.MultiLineFontParam font = CaptionTextFitter.validateComments(back, param);
                                                if (font != null && font.maxLineCount > 1) {
                                                    mText.setTextSize(14.0f);
                                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mText.getLayoutParams();
                                                    params.rightMargin = DeviceUtils.DeviceInfo.dp2px(60.0f);
                                                    mText.setLayoutParams(params);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    upsellItems ++;

                                    // The key is compared case-insensitively; any selectable gift
                                    // box option marks the gift box as viewed.
                                    if (upselling.key.equalsIgnoreCase("upgrade_giftbox")) {
                                        hasGiftbox = true;
                                    }
                                }
                            }

                            itemViewHolder.upsellLayout.setTag(upsellItems);
                        }
                        if (hasGiftbox){
                            PBCart.getInstance().setGiftBoxViewed(true);
                        }
                    }

                    itemViewHolder.textLayout.setVisibility(View.VISIBLE);
                    // Self-service mode hides both preview and edit; the upsell flow hides only
                    // edit.
                    if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                        itemViewHolder.previewText.setVisibility(View.GONE);
                        itemViewHolder.editText.setVisibility(View.GONE);
                    } else {
                        itemViewHolder.previewText.setVisibility(View.VISIBLE);
                        if (fromWhere == 1) {
                            itemViewHolder.editText.setVisibility(View.GONE);
                        } else {
                            itemViewHolder.editText.setVisibility(View.VISIBLE);
                        }
                    }

                    itemViewHolder.previewText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != photoBook) {
                                PhotoBookManager.getInstance().setCurrentBook(photoBook);
                                Intent intent = new Intent(WDShoppingBasketActivity.this, WDPhotoBookPreviewActivity.class);

                                intent.putExtra("is_soft_cover", bookItem.getPrintType() != null &&
                                        bookItem.getPrintType().isSoftCover());

                                intent.putExtra("uuid", photoBook.getBookId());
                                startActivity(intent);
                            }
                        }
                    });
                    
                    itemViewHolder.editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A missing cover spine is rebuilt before the book is made current and
                            // opened in the designer.
                            if (photoBook.getCoverSpine() == null) {
                                photoBook.resetCoverSpine();
                            }

                            PhotoBookManager.getInstance().setCurrentBook(photoBook);

                            Intent intent = new Intent(WDShoppingBasketActivity.this, WDDesignPhotoBookActivity.class);
                            intent.putExtra("isJumpFromShoppingCart", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                }

                // These toggles run for every item row, even without a summary state: while
                // disabled, the spinners show and the texts are hidden; when enabled, the reverse.
                // When the page count is not above the minimum, only the add-page spinner is
                // removed and the text keeps its earlier visibility.
                if (pgCount > DeveloperPreference.pageMinNum()) {
                    itemViewHolder.addPageProgress.setVisibility(cartEnabled ? View.INVISIBLE : View.VISIBLE);
                    itemViewHolder.addPageText.setVisibility(cartEnabled ? View.VISIBLE : View.INVISIBLE);
                } else {
                    itemViewHolder.addPageProgress.setVisibility(View.GONE);
                }

                itemViewHolder.priceProgress.setVisibility(cartEnabled ? View.INVISIBLE : View.VISIBLE);
                itemViewHolder.priceText.setVisibility(cartEnabled ? View.VISIBLE : View.INVISIBLE);
                itemViewHolder.removeLayout.setEnabled(cartEnabled);
                itemViewHolder.infoButton.setVisibility(cartEnabled ? View.VISIBLE : View.INVISIBLE);
                itemViewHolder.sizeProgress.setVisibility(cartEnabled ? View.INVISIBLE : View.VISIBLE);
                itemViewHolder.sizeText.setVisibility(cartEnabled ? View.VISIBLE : View.INVISIBLE);

                if (!(AppStrings.isUS() || AppStrings.isUK() || AppStrings.isIE())) {
                    itemViewHolder.sizeText.setMaxLines(2);
                    // While loading, outside the US, UK and IE, the size text has width 0 and is
                    // emptied; when enabled it is 140dp wide on PHONE_1x2 devices and 150dp on
                    // others.
                    if (!cartEnabled) {
                        itemViewHolder.sizeText.setWidth(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.0f));
                    } else {
                        itemViewHolder.sizeText.setWidth(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2 ? 140.0f : 150.0f));
                    }
                }
                if (!cartEnabled) {
                    itemViewHolder.sizeText.setText("");
                }
            }
        }

        /**
         * Returns the first non-empty item message, or an empty string when none has one.
         */
        private String findFirstMessage(ArrayList<CartItem> items) {
            for (CartItem item : items) {
                if (!TextUtils.isEmpty(item.message)) {
                    return item.message;
                }
            }

            return "";
        }

        /**
         * Only stores the flag; the rows change after the next rebind.
         */
        public void setCartEnabled(boolean cartEnabled) {
            this.cartEnabled = cartEnabled;
        }

        /**
         * Builds one option row. Variant "B" of selectOptionUiExperiment changes the layout,
         * thumbnail size, title split, discount underline and price wording. The switch and tap
         * handling depend on cartEnabled, so an option built while loading stays inert until the
         * next rebind.
         */
        private ViewGroup buildUpsellItemView(final PhotoBook photoBook, final CartSummary.Upselling upselling, final int size, final int i, final ItemViewHolder itemViewHolder, final int position) {
            int layoutId = R.layout.upsell_item_view;
            if ("B".equalsIgnoreCase(cartSummary.selectOptionUiExperiment)) { // select option page, ui variant B
                layoutId = R.layout.pb_layout_upsell_item_view;
            }
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(layoutId, itemViewHolder.upsellLayout, false);
            TextView titleText = (TextView) layout.findViewById(R.id.txtUpsellTitle);
            ImageView thumbnail = (ImageView) layout.findViewById(R.id.ImageView_Thumbnail);
            
            //set icon height = width * (186 / 250);
            if ("B".equalsIgnoreCase(cartSummary.selectOptionUiExperiment)) {
                // Uses the screen height in landscape and the width in portrait, capped at 600dp,
                // then halves it and subtracts 26dp. At 2x density a 1440 px screen is capped to
                // 1200, giving 1200 / 2 - 52 = 548 px wide and 548 * 186 / 250 = 407 px high.
                int width;
                if (DeviceUtils.DeviceInfo.isScreenLandscape(WDShoppingBasketActivity.this)) {
                    width = DeviceUtils.DeviceInfo.getScreenHeight(WDShoppingBasketActivity.this);
                } else {
                    width = DeviceUtils.DeviceInfo.getScreenWidth();
                }
                int max_width = DeviceUtils.DeviceInfo.dp2px(600.0f);
                if (width > max_width) {
                    width = max_width;
                }

                width = width /2  - DeviceUtils.DeviceInfo.dp2px(26.0f);

                int height = width * 186/250 ;
                ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
                params.width = width;
                params.height = height;
                thumbnail.setLayoutParams(params);
            }

            ImageLoader.getInstance().displayImage(upselling.thumbnail, thumbnail, new DisplayImageOptions.Builder().cacheInMemory(true)
                    .build());

            if ("B".equalsIgnoreCase(cartSummary.selectOptionUiExperiment)) {
                // Variant B splits the title after its second word; titles of one or two words are
                // set as they are.
                if (!splitTitleIntoTwoLines(upselling.title, titleText)) {
                    titleText.setText(upselling.title);
                }
            } else {
                titleText.setText(upselling.title);
            }
            TextView discountText = (TextView) layout.findViewById(R.id.txtdiscount);
            discountText.setText(upselling.discount);
            // The discount is red when there is no link and underlined in variant B when there is
            // one; a color sent by the server replaces either.
            if (TextUtils.isEmpty(upselling.link)) {
                discountText.setTextColor(ContextCompat.getColor(WDShoppingBasketActivity.this, R.color.clrRed));
            } else {
                if ("B".equalsIgnoreCase(cartSummary.selectOptionUiExperiment)) {
                    discountText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                    discountText.getPaint().setAntiAlias(true);
                }
            }
            if (!TextUtils.isEmpty(upselling.color)) {
                discountText.setTextColor(DisplayUtils.colorWithHexString(upselling.color));
            }
            TextView priceText = (TextView) layout.findViewById(R.id.txtUpsellPrice);

            // Variant B on PAD_3x4 devices uses larger text and 18dp side margins for the button
            // area.
            if ("B".equalsIgnoreCase(cartSummary.selectOptionUiExperiment)
                    && DeviceUtils.DeviceInfo.checkDeviceType(AppContext.getApplication()) == DisplayUtils.DeviceType.PAD_3x4) {
                priceText.setTextSize(16.0f);
                discountText.setTextSize(15.0f);
                View layout_btn = layout.findViewById(R.id.layout_btn);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_btn.getLayoutParams();
                params.leftMargin = DeviceUtils.DeviceInfo.dp2px(18.0f);
                params.rightMargin = DeviceUtils.DeviceInfo.dp2px(18.0f);
                layout_btn.setLayoutParams(params);
            }

            // A server price description is formatted by PriceFormatter and falls back to HTML
            // rendering if that throws. Without one, a positive price is shown with its amount
            // description, as a per-each amount when quantity exceeds 1, or as an added amount;
            // zero or less shows the free label in red.
            if (!TextUtils.isEmpty(upselling.priceDesc)) {
                try {
                    priceText.setText(new PriceFormatter().format(PurpleRainApp.getLastInstance(), upselling.priceDesc));
                } catch (Exception e) {
                    priceText.setText(HtmlCompat.fromHtml(upselling.priceDesc, 0));
                }
            } else {
                if (upselling.price > 0.0f) {
                    if (!TextUtils.isEmpty(upselling.amountDescription)) {
                        priceText.setText(String.format(Locale.getDefault(), "%s%s", upselling.amountDescription, AppStrings.getRegionPrice_EvendollarToInt(upselling.price)));
                    } else if (bookItems.get(position).getQuantity() > 1) {
                        priceText.setText(getString(R.string.TXT_CART_ADD_EACH, AppStrings.getRegionPrice_EvendollarToInt(upselling.price)));
                    } else {
                        if ("B".equalsIgnoreCase(cartSummary.selectOptionUiExperiment)) {
                            priceText.setText("+ " +AppStrings.getRegionPrice_EvendollarToInt(upselling.price));
                        } else {
                            priceText.setText(getString(R.string.TXT_CART_ADD_AMOUNT, AppStrings.getRegionPrice_EvendollarToInt(upselling.price)));
                        }

                    }
                } else {
                    priceText.setText(getString(R.string.TXT_FREE));
                    priceText.setTextColor(ContextCompat.getColor(WDShoppingBasketActivity.this, R.color.clrRed));
                }
            }
            // A server amount color replaces whichever color was chosen above.
            if (!TextUtils.isEmpty(upselling.amountColor)) {
                priceText.setTextColor(DisplayUtils.colorWithHexString(upselling.amountColor));
            }
            TextView freeText = (TextView) layout.findViewById(R.id.text_free_flag);
            freeText.setVisibility(upselling.isNew ? View.VISIBLE : View.GONE);

            // setEnabled is called twice, so the switch's final enabled state is
            // !upselling.disabled; clickability and the listener follow cartEnabled.
            final SwitchCompat upsellToggleView = (SwitchCompat) layout.findViewById(R.id.upsell_switch);
            upsellToggleView.setEnabled(cartEnabled);
            // When enabled, the switch shows the server's selection and records it. While loading,
            // it shows the recorded state if there is one, so a toggled switch does not jump back
            // during the reload.
            if (cartEnabled) {
                upsellToggleView.setChecked(upselling.selected);
                switchStates.put(position + upselling.key, upselling.selected);
            } else {
                if (switchStates.get(position + upselling.key) != null) {
                    upsellToggleView.setChecked(switchStates.get(position + upselling.key));
                } else {
                    upsellToggleView.setChecked(upselling.selected);
                }
            }
            // Each enabled bind writes the server's selection into the active source: selected
            // options are added and others removed.
            if (cartEnabled) {
                if (upselling.selected) {
                    if (fromWhere == 1) {
                        UpsellManager.getInstance().setBookItemValue(photoBook.getBookId(), upselling.key);
                    } else {
                        cart.addUpsell(photoBook.getBookId(), upselling.key);
                    }
                } else {
                    if (fromWhere == 1) {
                        UpsellManager.getInstance().setBookItemExtra(photoBook.getBookId(), upselling.key);
                    } else {
                        cart.removeUpsell(photoBook.getBookId(), upselling.key);
                    }
                }
            }
            upsellToggleView.setClickable(cartEnabled);
            upsellToggleView.setEnabled(!upselling.disabled);
            // No listener while loading, so switch changes then do not touch the cart.
            upsellToggleView.setOnCheckedChangeListener(cartEnabled ? new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchStates.put(position + upselling.key, isChecked);
                    onUpsellToggled(upselling, photoBook, position, size, i);
                }
            } : null);

            // Arguments are positional: discountText fills the listener's priceView slot and
            // priceText its descriptionView slot. Taps in the thumbnail, title or discount columns
            // open the option's link, if any; taps in the price or switch columns toggle the
            // option.
            TitleGestureListener gestureListener = new TitleGestureListener(layout, thumbnail, titleText, discountText, priceText, upsellToggleView, new TitleGestureListener.TitleTapListener() {
                @Override
                public void onTitleTapped(View v, MotionEvent e) {
                    if (TextUtils.isEmpty(upselling.link)) return;

                    linkUrl = upselling.link;
                    infoDialog = new PromoOverlayDialog(WDShoppingBasketActivity.this) {
                        @Override
                        protected String getPromoUrl() {
                            return upselling.link;
                        }
                    };
                    infoDialog.setCancelable(true);
                    infoDialog.show();
                }

                @Override
                public void onOutsideTitleTapped(View v, MotionEvent e) {
                    onUpsellToggled(upselling, photoBook, position, size, i);
                }
            });
            final GestureDetector detector = new GestureDetector(WDShoppingBasketActivity.this, gestureListener);
            // Touches reach the gesture detector only while the cart is enabled.
            layout.setOnTouchListener(cartEnabled ? new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            } : null);

            return layout;
        }

        /**
         * Breaks at the second space when there are more than two words; "Premium Gift Box
         * Upgrade" becomes "Premium Gift" and "Box Upgrade" on two lines. Two words or fewer, an
         * empty title or an exception return false.
         */
        private boolean splitTitleIntoTwoLines(final String content, TextView textView) {
            try {
                if (!TextUtils.isEmpty(content)) {
                    String[] words = content.split(" ");
                    if (words.length > 2){
                        int index = content.indexOf( " ", words[0].length() + 1);
                        if (index > 0){
                            textView.setText(content.substring(0,index) + "\n" + content.substring(index + 1));
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Flips the option based on its selected flag from the last summary, not the switch:
         * selected options are removed and others added. The flags for this row are rebuilt when
         * the row or size changes, flag i is set to the new value, recorded in the source and the
         * cart re-priced. For example, toggling index 1 of 3 unselected options yields flags
         * false, true, false.
         */
        private void onUpsellToggled(CartSummary.Upselling upselling, PhotoBook photoBook, int position, int size, int i) {
            if (upselling.selected) {
                if (fromWhere == 1) {
                    UpsellManager.getInstance().setBookItemExtra(photoBook.getBookId(), upselling.key);
                } else {
                    cart.removeUpsell(photoBook.getBookId(), upselling.key);
                }
            } else {
                if (fromWhere == 1) {
                    UpsellManager.getInstance().setBookItemValue(photoBook.getBookId(), upselling.key);
                } else {
                    cart.addUpsell(photoBook.getBookId(), upselling.key);
                }
            }

            if (selectedPosition != position) {
                selectedFlags = new boolean[size];
                selectedPosition = position;
            }
            if (selectedFlags != null && selectedFlags.length > 0) {
                if (size != selectedFlags.length) {
                    selectedFlags = new boolean[size];
                }
            }
            try {
                // An out-of-range index is caught here.
                selectedFlags[i] = !upselling.selected;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fromWhere == 1) {
                UpsellManager.getInstance().setBookItemFlag(photoBook.getBookId(), upselling.key, selectedFlags[i]);
            } else {
                cart.setUpsellResult(photoBook.getBookId(), upselling.key, selectedFlags[i]);
            }
            refreshCart();
        }
    }

    /**
     * Decides by horizontal position alone, comparing the tap's x with the columns of the option
     * row's child views.
     */
    private static class TitleGestureListener extends GestureDetector.SimpleOnGestureListener {
        public interface TitleTapListener {
            void onTitleTapped(View v, MotionEvent e);
            void onOutsideTitleTapped(View v, MotionEvent e);
        }

        private final ViewGroup container;
        private ImageView coverImage;
        private TextView titleView;
        private final TextView priceView;
        private TextView descriptionView;
        private SwitchCompat switchView;
        private TitleTapListener listener;

        public TitleGestureListener(ViewGroup container, ImageView coverImage, TextView titleView, TextView priceView, TextView descriptionView, SwitchCompat switchView, TitleTapListener listener) {
            this.coverImage = coverImage;
            this.titleView = titleView;
            this.descriptionView = descriptionView;
            this.switchView = switchView;
            this.container = container;
            this.priceView = priceView;
            this.listener = listener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A missing container, priceView or listener consumes the tap without action.
            if (priceView == null || container == null || listener == null) return true;

            Rect relativeCoverRect = getRelativeRect(container, coverImage);
            Rect relativeTitleRect = getRelativeRect(container, titleView);
            Rect relativePriceRect = getRelativeRect(container, priceView);
            Rect relativeDescriptionRect = getRelativeRect(container, descriptionView);
            Rect relativeSwitchRect = getRelativeRect(container, switchView);
            if (listener != null) {
                // The title group is checked first, so a tap in a column both groups share counts
                // as a title tap; a tap outside every column does nothing.
                if (e.getX() >= relativeCoverRect.left && e.getX() <= relativeCoverRect.right
                        || e.getX() >= relativeTitleRect.left && e.getX() <= relativeTitleRect.right
                        || e.getX() >= relativePriceRect.left && e.getX() <= relativePriceRect.right) {
                    Logger.d(TAG, "in title, onSingleTapConfirmed: e " + e);
                    listener.onTitleTapped(container, e);
                } else if (e.getX() >= relativeDescriptionRect.left && e.getX() <= relativeDescriptionRect.right
                        || e.getX() >= relativeSwitchRect.left && e.getX() <= relativeSwitchRect.right) {
                    Logger.d(TAG, "out title, onSingleTapConfirmed: e " + e);
                    listener.onOutsideTitleTapped(container, e);
                }
            }
            return true;
        }

        /**
         * Maps the child's origin into the container's coordinates and sizes the rect by the
         * child's measured size; a child 16 px from the left and 100 px wide gives left 16 and
         * right 116.
         */
        private Rect getRelativeRect(ViewGroup container, View childView) {
            Rect rect = new Rect();
            container.offsetDescendantRectToMyCoords(childView, rect);
            rect.set(rect.left, rect.top, rect.left + childView.getMeasuredWidth(), rect.top + childView.getMeasuredHeight());
            return rect;
        }
    }
}
