/*
 * Keeps one process-wide deals session. parseResponse stores the "post_upsell" offer of a checkout
 * response and takes its cart, order list and product types from it, and the checks and getters
 * read those fields back. The session flags are set by start and restart and cleared by
 * finishDeals, by init() and, when no deals remain, by refreshDeals. isEnabled needs both a
 * context from the three-argument init and a started session. Deals screens open through
 * showDeals, and status changes go out through MyDeals.notifyStatus. Each register method keeps a
 * photo picker callback here and hands it on to the picker's AppContext singleton.
 */
package com.zalrolix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.PhotoPickerContract;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Holds the "my deals" session: the post-order upsell offer from the checkout response, the deals
 * cart, the drawer promo, and the callbacks the photo picker reaches the app through.
 */
public class MyDealsManager {
    private static MyDealsManager instance;
    /**
     * Holds the preview URLs of the current offer's products. cachePreLoadList rebuilds it whole.
     * It is static and guarded by its own lock, not by the manager instance.
     */
    private static final List<String> preLoadList = new ArrayList<>();

    private Context context;
    private AppType appType;
    private String country;
    private LibConfig libConfig;

    /**
     * Holds the "post_upsell" object of the last non-null response passed to parseResponse, or
     * null when that response had none.
     */
    private JSONObject postUpsell;
    /**
     * Never null: it starts as an empty object, is replaced only by a non-null "cart" from an
     * offer, and is reset to an empty object by restart, onOrderPlaced and setOrderId. The cart
     * getters and hasDeals rely on this and skip null checks.
     */
    private JSONObject cartData = new JSONObject();
    private JSONArray pcuOrder = new JSONArray();
    private JSONObject upsellTypeUpdate;
    private ArrayList<CartItemInfo> cartItems;
    private String orderId;
    /**
     * Starts empty. start keeps the earlier value when it is given null. The value goes to the
     * deals page as its "source" extra.
     */
    private String source = "";
    private String drawerPo = "";
    private String salesBanner = "";
    private boolean showSalesBanner;
    private boolean holidayTheme;
    /**
     * This is the value that hasSession, isActive, isMyDealsFlow and isMyDealsMode return.
     */
    private boolean sessionStarted;
    private boolean ready;
    private boolean checkout;
    private boolean photoFlowBusy;
    private UpsellType upsellType;
    private UpsellType productType;
    private boolean dynamicProduct;

    private String sessionKey;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * These keep the last registered picker callbacks. AppContext receives the same callbacks when
     * they are registered.
     */
    private Supplier<?> selectedPhotosSupplier;
    private BiConsumer<WDFaceResult, Photo> faceResultConsumer;
    private PhotoPickerContract.FlowCallback flowCallback;
    private PhotoPickerContract.ScreenCallback screenCallback;
    private PhotoPickerContract.AccessCallback accessCallback;
    private PhotoPickerContract.ContentCallback contentCallback;

    /** What the photo picker library needs to know about the host app. */
    public static class LibConfig {
        public final String packageName;
        public final String cacheDir;

        /**
         * The package name and the absolute cache path are read once, here.
         */
        public LibConfig(Context context) {
            packageName = context.getPackageName();
            cacheDir = context.getCacheDir().getAbsolutePath();
        }
    }

    /** One item of the order the deals are offered for. */
    public static class CartItemInfo {
        public String itemId;
        public String preview;
        public int imageWidth;
        public int imageHeight;
    }

    /**
     * Creates the manager on first use. The method is synchronized, so concurrent first calls
     * share one instance.
     */
    public static synchronized MyDealsManager getInstance() {
        if (instance == null) {
            instance = new MyDealsManager();
        }
        return instance;
    }

    /** Drops the per-launch state of an earlier start. */
    public void init() {
        sessionStarted = false;
        ready = false;
        checkout = false;
        photoFlowBusy = false;
    }

    public MyDealsManager init(Context context, AppType appType, String country) {
        // The application context, which outlives any Activity passed in, is preferred. The given
        // context is the fallback when it is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appType = appType;
        this.country = country;
        return this;
    }

    public void setLibConfig(LibConfig libConfig) {
        this.libConfig = libConfig;
    }

    /** Keeps the products of the current offer so the cart can show them at once. */
    public static void cachePreLoadList() {
        MyDealsManager manager = getInstance();
        synchronized (preLoadList) {
            // The list is cleared first, so no entry from an earlier offer remains, and no offer
            // or no "products" array leaves it empty.
            preLoadList.clear();
            JSONArray products = manager.postUpsell != null ? manager.postUpsell.optJSONArray("products") : null;
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.optJSONObject(i);
                    if (product != null) {
                        // Each non-null product adds one entry: its "preview", else its "image",
                        // else "". For example, three products that have only "image" give three
                        // image URLs.
                        preLoadList.add(product.optString("preview", product.optString("image", "")));
                    }
                }
            }
        }
    }

    // ---- offer ----

    /** Reads the "post_upsell" part of a checkout response. */
    public void parseResponse(JSONObject response) {
        // A null response leaves every field as it was.
        if (response == null) {
            return;
        }
        // This is overwritten even when the key is absent. A response without "post_upsell"
        // therefore clears the offer, while the cart, order list and types from the earlier offer
        // stay.
        postUpsell = response.optJSONObject("post_upsell");
        if (postUpsell == null) {
            return;
        }
        // The cart and the order list are replaced only when present; a missing key keeps the
        // previous value.
        JSONObject cart = postUpsell.optJSONObject("cart");
        if (cart != null) {
            cartData = cart;
        }
        JSONArray order = postUpsell.optJSONArray("pcu_order");
        if (order != null) {
            pcuOrder = order;
        }
        upsellTypeUpdate = postUpsell.optJSONObject("upsellType");
        // With a null fallback, a missing key gives null. isEmpty treats null and "" alike, so the
        // earlier type stays.
        String type = postUpsell.optString("upsell_type", null);
        if (!TextUtils.isEmpty(type)) {
            // An unrecognised name gives null here, which clears the earlier type.
            upsellType = parseType(type);
        }
        String product = postUpsell.optString("product_type", null);
        if (!TextUtils.isEmpty(product)) {
            productType = parseType(product);
        }
        // Unlike the types, this falls back to false whenever the key is missing.
        dynamicProduct = postUpsell.optBoolean("dynamic_product", false);
    }

    /**
     * Compares the name with UpsellType constant names, ignoring case. Returns null when nothing
     * matches.
     */
    private static UpsellType parseType(String name) {
        for (UpsellType type : UpsellType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /** Deals are there: the offer names products, or the deals cart holds some. */
    public boolean hasDeals() {
        // The deals cart is checked first, so items added through addCartItem count even after the
        // offer is gone.
        JSONArray items = cartData.optJSONArray("items");
        if (items != null && items.length() > 0) {
            return true;
        }
        // isNull is true both for a missing key and for JSON null.
        if (postUpsell == null || postUpsell.isNull("products")) {
            return false;
        }
        JSONArray products = postUpsell.optJSONArray("products");
        return products != null && products.length() > 0;
    }

    public boolean shouldShowDeals() {
        return isEnabled() && hasDeals();
    }

    /**
     * The deals are on while their session runs (started from the drawer or after an order) and
     * the offer did not switch them off; its carts are then the deals carts, priced by item.
     */
    public boolean isEnabled() {
        // context is null until the three-argument init runs, so nothing is enabled before that.
        // "enabled" falls back to true, so only an explicit false in the offer turns the deals
        // off.
        return context != null && sessionStarted && (postUpsell == null || postUpsell.optBoolean("enabled", true));
    }

    public boolean isDealsEnabled() {
        return isEnabled() && hasDeals();
    }

    /**
     * The session flags end once no deals remain. The preview list is rebuilt from the current
     * offer in either case.
     */
    public void refreshDeals() {
        if (!hasDeals()) {
            sessionStarted = false;
            ready = false;
        }
        cachePreLoadList();
    }

    // ---- session ----

    public void start(Activity activity, MyDeals.MyDealsStatusListener listener, String source) {
        // The listener is installed before the STARTED status goes out.
        MyDeals.setMyDealsStatusListener(listener);
        if (source != null) {
            this.source = source;
        }
        sessionStarted = true;
        ready = true;
        checkout = false;
        MyDeals.notifyStatus(MyDeals.StatusType.STARTED, MyDeals.StatusName.SESSION,
                MyDeals.DealsStatus.ACTIVE, MyDeals.ForwardAction.SHOW_DEALS);
        showDeals(activity);
    }

    public void resume(Activity activity) {
        showDeals(activity);
    }

    public void restart(Activity activity) {
        // Unlike start, this empties the deals cart and order list and keeps the current listener
        // and source.
        cartData = new JSONObject();
        pcuOrder = new JSONArray();
        sessionStarted = true;
        ready = true;
        checkout = false;
        MyDeals.notifyStatus(MyDeals.StatusType.STARTED, MyDeals.StatusName.SESSION,
                MyDeals.DealsStatus.ACTIVE, MyDeals.ForwardAction.SHOW_DEALS);
        showDeals(activity);
    }

    /**
     * Clears the checkout and photo-flow flags but leaves the session running.
     */
    public void prepareToContinue() {
        checkout = false;
        photoFlowBusy = false;
    }

    /**
     * Goes on once the shipping address is chosen: a product in the deals cart goes on to its
     * cart, else the deals show again (as after an order paid in them).
     */
    public void continueDeals(Activity activity) {
        // The items held by UpsellFlowManager decide the branch, not this manager's cartData.
        if (UpsellFlowManager.getInstance().hasUpsellItems()) {
            UpsellFlowManager.getInstance().openShoppingCart(activity);
        } else {
            showDeals(activity);
        }
    }

    /**
     * Does nothing without an activity. Otherwise it opens the deals page with the source as an
     * extra, plus the order id when one is set.
     */
    private void showDeals(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MDUpsellActivity.class);
        intent.putExtra("source", source);
        if (orderId != null) {
            intent.putExtra("order_id", orderId);
        }
        activity.startActivity(intent);
    }

    public void refresh() {
        MyDeals.notifyStatus(MyDeals.StatusType.UPDATED, MyDeals.StatusName.CART,
                MyDeals.DealsStatus.ACTIVE, MyDeals.ForwardAction.NONE);
    }

    public void refreshStatus() {
        // ready follows sessionStarted, so it is false after finishDeals and true again only once
        // a session is started.
        ready = sessionStarted;
    }

    /**
     * Empties the cart but keeps sessionStarted and the order id. Listeners get a FINISHED ORDER
     * status with the ORDER_CONFIRM action.
     */
    public void onOrderPlaced() {
        checkout = false;
        cartData = new JSONObject();
        pcuOrder = new JSONArray();
        MyDeals.notifyStatus(MyDeals.StatusType.FINISHED, MyDeals.StatusName.ORDER,
                MyDeals.DealsStatus.FINISHED, MyDeals.ForwardAction.ORDER_CONFIRM);
    }

    /**
     * Also drops the status listener and the order id. The offer, cart and registered callbacks
     * stay until they are replaced.
     */
    public void finishDeals() {
        orderId = null;
        sessionStarted = false;
        ready = false;
        checkout = false;
        photoFlowBusy = false;
        MyDeals.setMyDealsStatusListener(null);
    }

    public boolean hasSession() {
        return sessionStarted;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isActive() {
        return sessionStarted;
    }

    public boolean isMyDealsActive() {
        return sessionStarted && isEnabled();
    }

    public boolean isMyDealsFlow() {
        return sessionStarted;
    }

    public boolean isMyDealsMode() {
        return sessionStarted;
    }

    public boolean isMyDealsCheckout() {
        // True only while a started session also has the checkout flag set.
        return sessionStarted && checkout;
    }

    public boolean isPhotoFlowBusy() {
        return photoFlowBusy;
    }

    // ---- cart ----

    public JSONObject getCartData() {
        return cartData;
    }

    public String getCartId() {
        // Returns "" until an offer cart or addCartItem supplies a "cartID".
        return cartData.optString("cartID", "");
    }

    public int getCartVersion() {
        // 0 for a fresh cart. addCartItem raises it by one per call: two adds to an empty cart
        // give 2.
        return cartData.optInt("cartVersion", 0);
    }

    public JSONArray getPcuOrder() {
        return pcuOrder;
    }

    public JSONObject getUpsellTypeUpdate() {
        return upsellTypeUpdate;
    }

    public void setCartItems(ArrayList<CartItemInfo> cartItems) {
        this.cartItems = cartItems;
    }

    /** The order just paid, or the one the offers follow: the deals cart starts over empty. */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
        cartData = new JSONObject();
        pcuOrder = new JSONArray();
    }

    /** The order the deals follow, or the one paid in this session; null when there is none. */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Puts a designed product in the deals cart ("items", the cart's id and version), so the cart
     * screen and its checkout carry it.
     */
    public void addCartItem(JSONObject item) {
        try {
            // The "items" array is created and stored on the first add. Later puts fill that same
            // array, which cartData holds by reference.
            JSONArray items = cartData.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
                cartData.put("items", items);
            }
            items.put(item);
            // A random UUID id is assigned on the first add to a cart that has none; later adds
            // keep it.
            if (cartData.optString("cartID", "").isEmpty()) {
                cartData.put("cartID", java.util.UUID.randomUUID().toString());
            }
            cartData.put("cartVersion", cartData.optInt("cartVersion", 0) + 1);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /** The product the deals flow is on: the one picked on the deals page, else the offer's. */
    public UpsellType getUpsellType() {
        // A type picked on the deals page wins over the offer's "upsell_type"; productType is not
        // consulted here.
        UpsellType picked = MDUpsellManager.getInstance().getUpsellType();
        return picked != null ? picked : upsellType;
    }

    public UpsellType getProductType() {
        return productType;
    }

    public boolean isDynamicProduct() {
        return dynamicProduct;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    // ---- drawer ----

    public String getDefaultDrawerPo() {
        // Read from the current offer on each call. Returns "" when there is no offer or no
        // "drawer_po".
        return postUpsell != null ? postUpsell.optString("drawer_po", "") : "";
    }

    public void setDrawerPo(String drawerPo) {
        this.drawerPo = drawerPo;
    }

    public void setHolidayTheme(boolean holidayTheme) {
        this.holidayTheme = holidayTheme;
    }

    public void setShowSalesBanner(boolean showSalesBanner) {
        this.showSalesBanner = showSalesBanner;
    }

    public void setSalesBanner(String salesBanner) {
        this.salesBanner = salesBanner;
    }

    public void updateUserInfo(String sessionKey, String userId, String firstName, String email, String lastName) {
        this.sessionKey = sessionKey;
        this.firstName = firstName;
        this.email = email;
        this.lastName = lastName;
    }

    // ---- photo picker ----

    public void registerPickerCallback(Supplier<?> selectedPhotos, BiConsumer<WDFaceResult, Photo> faceResult) {
        // A null supplier also clears the picker's provider. Otherwise the supplier is called
        // again on each request, and its result is cast to List<Photo> without a check, so other
        // element types fail only where the photos are read.
        this.selectedPhotosSupplier = selectedPhotos;
        this.faceResultConsumer = faceResult;
        // The selected photos are the picker's recent photos source.
        AppContext.getInstance().setPhotoListProvider(selectedPhotos == null ? null
                : () -> (List<Photo>) selectedPhotos.get());
    }

    /**
     * In AppContext a null callback clears the hooks built from it.
     */
    public void registerFlowCallback(PhotoPickerContract.FlowCallback callback) {
        this.flowCallback = callback;
        AppContext.getInstance().setFlowCallback(callback);
    }

    public void registerScreenCallback(PhotoPickerContract.ScreenCallback callback) {
        this.screenCallback = callback;
        AppContext.getInstance().setScreenCallback(callback);
    }

    public void registerAccessCallback(PhotoPickerContract.AccessCallback callback) {
        this.accessCallback = callback;
        AppContext.getInstance().setAccessCallback(callback);
    }

    public void registerContentCallback(PhotoPickerContract.ContentCallback callback) {
        this.contentCallback = callback;
        AppContext.getInstance().setContentCallback(callback);
    }
}
