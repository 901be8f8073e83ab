/*
 * Keeps one shared upsell state for the app: the offer list and the offers the user dismissed, the
 * A/B variation read from server config, the last product chosen, per-book upsell choices, seen
 * flags and three preview URLs. The pending upsell order lives in a field and is mirrored in
 * AppPreferences under "upsell_order_id" and "order_pending_upsell", so it survives a restart.
 * enterUpsellMode sets both values, and requestResetPay clears them only after the server accepts
 * the reset. reset clears offers, dismissals and the last product, while clearState clears book
 * items and previews, and every caller reaches the same object through getInstance.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UpsellManager {

    /**
     * Receives the progress of a reset-pay request: onStart runs before the request is sent, and
     * onResult gets the server JSON on success and on failure alike.
     */
    public interface UpsellCallback {
        void onStart();

        void onResult(JSONObject jsonObject);
    }

    public static boolean enabled;

    /** Told, besides the caller's own callback, when a pending upsell order is reset. */
    private UpsellCallback callback;

    public void setCallback(UpsellCallback callback) {
        this.callback = callback;
    }

    /**
     * Offers still on show; dismissOffer and removeGiftBoxOffers take entries out of it, and reset
     * empties it.
     */
    private ArrayList<UpsellConfig.UpsellSelection> offers = new ArrayList<>();

    public UpsellConfig.UpsellSelection getCurrentOffer() {
        return currentOffer;
    }

    /**
     * Each dismissed offer is held once; only dismissOffer adds to this list and only reset clears
     * it.
     */
    private ArrayList<UpsellConfig.UpsellSelection> dismissedOffers = new ArrayList<>();
    /**
     * Read from the config key mydealsShowAfterPcuNoThanks, and stays true until parseConfig says
     * otherwise.
     */
    private boolean showAfterNoThanks = true;
    private boolean upsellMode = false;
    /**
     * Null until parseConfig runs; hasOffers treats only VARIATION_A as having no offers.
     */
    private AbVariation variation;
    private String orderId;
    private static final String logTag = "b";
    private boolean giftBoxHidden = false;
    /**
     * Static, so it is shared at class level; setLastProductFrom also stores its enum name under
     * "last_product" in preferences.
     */
    private static CheckoutFactory.UpsellType lastProduct;
    private UpsellConfig.UpsellSelection currentOffer;

    public ArrayList<UpsellConfig.UpsellSelection> getOffers() {
        return offers;
    }

    private String promoCode = null;

    public boolean hasOffers(){

        // VARIATION_A hides every offer and returns before any pruning, while a null variation,
        // seen before parseConfig runs, falls through to the list check.
        if (variation == AbVariation.VARIATION_A)
            return false;

        // Gift boxes are pruned first, so a list that holds only gift boxes while giftBoxHidden is
        // true reports no offers.
        removeGiftBoxOffers();
        return (offers != null && offers.size() > 0);
    }

    /**
     * Returns whether anything was removed; when giftBoxHidden is false the loop removes nothing.
     */
    public boolean removeGiftBoxOffers(){
        boolean changed = false;
        for(int i = 0; i < offers.size(); i++){
            UpsellConfig.UpsellSelection offer = offers.get(i);
            if (giftBoxHidden){
                if (offer.getType() == UpsellConfig.UpsellType.GIFT_BOX){
                    offers.remove(offer);
                    // Step back because remove shifts the next item into index i. With [GIFT_BOX,
                    // GIFT_BOX, FRAME], removing at 0 moves the second gift box to index 0, and
                    // i-- followed by i++ checks index 0 again, leaving [FRAME].
                    i--;
                    changed = true;
                }
            }
        }
        return changed;
    }

    public void dismissOffer(UpsellConfig.UpsellSelection offer){
        if (offer == null) {
            return;
        }
        // contains keeps each dismissed offer listed once, even when the same offer is dismissed
        // twice.
        if (!dismissedOffers.contains(offer)) {
            dismissedOffers.add(offer);
        }

        //remove the first offer of the same type
        for (UpsellConfig.UpsellSelection offerItem : offers) {
            // Only the first offer of that type goes, even when it is not the same object as the
            // one passed in. The break leaves the for-each right after remove, which keeps its
            // iterator from throwing ConcurrentModificationException.
            if (offerItem.getType() == offer.getType()) {
                offers.remove(offerItem);
                break;
            }
        }
    }
    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and the JVM runs
     * class initialisation only once, even across threads.
     */
    private static class InstanceHolder {
        private static final UpsellManager INSTANCE = new UpsellManager();
    }

    private String lastSource;
    private boolean pcuAccepted = false;

    public void onVisibilityChanged(boolean visible){
    }

    public void onAvailabilityChanged(boolean available){
    }

    public enum AbVariation{
        VARIATION_A,
        VARIATION_B,
        VARIATION_C
    }

    public static UpsellManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * True when any UpsellConfig check claims the product id; the || chain stops at the first
     * match.
     */
    public boolean isUpsellProduct(String productToCheck){
        return UpsellConfig.getInstance().isGiftBox(productToCheck)
                || UpsellConfig.getInstance().isFrame(productToCheck)
                || UpsellConfig.getInstance().isEasel(productToCheck)
                || UpsellConfig.getInstance().isCanvas(productToCheck)
                || UpsellConfig.getInstance().isPhotoBook(productToCheck)
                || UpsellConfig.getInstance().isTShirt(productToCheck)
                || UpsellConfig.getInstance().isMoreBooks(productToCheck)
                || UpsellConfig.getInstance().isMoreBooksSquare(productToCheck)
                || UpsellConfig.getInstance().isSmallHardUpgrade(productToCheck)
                || UpsellConfig.getInstance().isLargeHardUpgrade(productToCheck)
                || UpsellConfig.getInstance().isSquareSmallHardUpgrade(productToCheck)
                || UpsellConfig.getInstance().isSquareLargeHardUpgrade(productToCheck)
                || UpsellConfig.getInstance().isHolidayGifting(productToCheck)
                || UpsellConfig.getInstance().isPhotoTile(productToCheck)
                || UpsellConfig.getInstance().isFcCard(productToCheck)
                || UpsellConfig.getInstance().isInk(productToCheck)
                || UpsellConfig.getInstance().isGiftGif(productToCheck)
                || UpsellConfig.getInstance().isGift(productToCheck);
    }

    public boolean isShowAfterNoThanks() {
        return showAfterNoThanks;
    }

    public void setUpsellMode(boolean upsellMode) {
        this.upsellMode = upsellMode;
    }
    /**
     * Prunes at once, so offers already in the list drop out as soon as gift boxes are hidden;
     * hasOffers prunes again later.
     */
    public void setGiftBoxHidden(boolean hidden){
        giftBoxHidden = hidden;
        removeGiftBoxOffers();
    }

    private UpsellManager() {
    }

    public boolean isUpsellMode() {
        return upsellMode;
    }

    public AbVariation getVariation() {
        return variation;
    }

    /**
     * A missing key defaults to "A". Matching ignores case, so "b" gives VARIATION_B, and any
     * other value, such as "D", also falls back to VARIATION_A.
     */
    public void parseConfig(JSONObject config) {
        String abTest = config.optString("mydealsAbtest", "A");
        if (abTest.equalsIgnoreCase("A")){
            variation = AbVariation.VARIATION_A;
        } else if (abTest.equalsIgnoreCase("B")){
            variation = AbVariation.VARIATION_B;
        } else if (abTest.equalsIgnoreCase("C")){
            variation = AbVariation.VARIATION_C;
        }
        else
        {
            variation = AbVariation.VARIATION_A;
        }

        showAfterNoThanks = config.optBoolean("mydealsShowAfterPcuNoThanks", true);
    }

    public CheckoutFactory.UpsellType getLastProduct() {
        return lastProduct;
    }

    public void setLastProduct(CheckoutFactory.UpsellType product, UpsellConfig.UpsellSelection offer) {
        setLastProductFrom(product, offer, null);
    }

    /**
     * source may be null. A null product removes the stored name instead of writing one, and
     * lastProduct.name() is only reached when product is non-null.
     */
    public void setLastProductFrom(CheckoutFactory.UpsellType product, UpsellConfig.UpsellSelection offer, String source) {
        lastProduct = product;
        currentOffer = offer;
        lastSource = source;
        if (product != null)
            (AppPreferences.instance()).putString("last_product", lastProduct.name());
        else
            (AppPreferences.instance()).remove("last_product");
    }

    /**
     * Clears offers, dismissals and the gift-box flag, and drops the last product together with
     * its offer and source. Book items, previews, seen flags, the promo code and the pending order
     * are left as they are.
     */
    public void reset() {
        if (offers != null)
            offers.clear();
        if (dismissedOffers != null)
            dismissedOffers.clear();
        giftBoxHidden = false;
        setLastProductFrom(null, null, null);
    }

    /**
     * A null id removes the preference instead of storing null, so getOrderId then falls back to
     * the "" default.
     */
    private void setOrderId(String orderId) {
        this.orderId = orderId;
        if (orderId == null)
            (AppPreferences.instance()).remove("upsell_order_id");
        else
            (AppPreferences.instance()).putString("upsell_order_id", this.orderId);
    }

    private void setOrderPending(boolean pending) {
        (AppPreferences.instance()).putBoolean("order_pending_upsell", pending);
    }

    private boolean isOrderPending() {
        return (AppPreferences.instance()).getBoolean("order_pending_upsell", false);
    }

    /**
     * The field wins when it is set. After a process restart the field is null, so the stored id
     * is returned, or "" when none is stored.
     */
    public String getOrderId() {
        if (orderId != null) {
            return orderId;
        }
        return (AppPreferences.instance()).getString("upsell_order_id", "");
    }

    public void enterUpsellMode(String orderId) {
        setOrderId(orderId);
        setOrderPending(true);
    }

    public void leaveUpsellMode() {
        Logger.d(logTag, "leaveUpsellMode");
        setOrderPending(false);
        setOrderId(null);
    }

    public boolean hasPendingUpsellOrder() {
        // Needs both a non-empty id and the pending flag; TextUtils.isEmpty also covers the ""
        // default from getOrderId.
        return !TextUtils.isEmpty(getOrderId()) && isOrderPending();
    }

    public void leaveUpsellModeAndNotify(final UpsellCallback callback) {
        Logger.d(logTag, "leaveUpsellModeAndNotifyServer");
        String currentOrderId = getOrderId();
        // With no pending order nothing is sent, and callback is never called.
        if (hasPendingUpsellOrder())
            requestResetPay(callback, currentOrderId);

        Logger.d("==================", "leaveUpsellModeAndNotifyServer");
    }

    public void requestResetPay(final UpsellCallback pageCallback, String orderId) {
        Logger.d(logTag, "request_ResetPay");
        // Captured now, so a setCallback call made while the request is running does not change
        // which listener is told.
        final UpsellCallback registered = this.callback;
        final UpsellCallback callback = new UpsellCallback() {
            @Override
            public void onStart() {
                if (pageCallback != null)
                    pageCallback.onStart();
                // Skips the registered callback when it is the same object as the page callback,
                // so one listener is not told twice.
                if (registered != null && registered != pageCallback)
                    registered.onStart();
            }

            @Override
            public void onResult(JSONObject jsonObject) {
                if (pageCallback != null)
                    pageCallback.onResult(jsonObject);
                if (registered != null && registered != pageCallback)
                    registered.onResult(jsonObject);
            }
        };
        // Runs on the calling thread before the network request starts.
        callback.onStart();

        WrendaApiClient.getsInstance().resetPay(orderId, new WrendaApiClient.JsonCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                // optJSONObject yields null when "customerInfo" is absent, and that value is
                // passed on as it is.
                AccountManager.updateDirectly(response.optJSONObject("customerInfo"));
                callback.onResult(response);
                // Pending state is cleared only after the listeners have seen the success. On
                // failure it stays, so hasPendingUpsellOrder still holds and a later
                // leaveUpsellModeAndNotify sends the request again.
                leaveUpsellMode();
            }

            @Override
            public void onFailure(JSONObject response) {
                callback.onResult(response);
            }
        });
    }

    public void sendChoice(String tag) {

        // The choice is logged to analytics before the server call, so it is recorded even when
        // the update fails.
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOBOOK-PCU_ACTION", "CHOICE", tag, 1L, false);

        WrendaApiClient.getsInstance().updateCustomType(tag, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success needs a non-null response whose "result" is true; either way the outcome
                // is only logged.
                if (response != null && response.optBoolean("result")){
                    Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                }else{
                    Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }

    /**
     * Keyed by book id. LinkedHashMap keeps insertion order, so getBookItems lists books in the
     * order they were first added.
     */
    private LinkedHashMap<String, PBCart.BookItem> bookItems =
            new LinkedHashMap<String, PBCart.BookItem>();

    private PBCart.BookItem getOrCreateBookItem(String id){
        if (bookItems.containsKey(id))
            return bookItems.get(id);
        else {
            PBCart.BookItem bookItem = new PBCart.BookItem();
            bookItem.setBookId(id);

            bookItems.put(id, bookItem);
            return bookItem;
        }
    }

    /**
     * Creates the item when the id is absent, then overwrites its print type and sets its quantity
     * to pageCount.
     */
    public void updateBookItem(String id, PhotoBook.PrintType printType, int pageCount){
        PBCart.BookItem item;
        if (bookItems.containsKey(id))
            item = bookItems.get(id);
        else
            item = getOrCreateBookItem(id);
        item.setPrintType(printType);
        item.setQuantity(pageCount);
    }

    public void removeBookItem(String id){
        if (bookItems.containsKey(id))
            bookItems.remove(id);
    }

    public List<PBCart.BookItem> getBookItems(){
        ArrayList<PBCart.BookItem> bookItems = new ArrayList<PBCart.BookItem>();
        // Returns a new list, so callers can change it without touching the map, though the
        // BookItem objects themselves are shared.
        bookItems.addAll(this.bookItems.values());
        return bookItems;
    }

    /**
     * The book must already exist through updateBookItem; an unknown id reaches throw null, which
     * raises a NullPointerException. The three setters below follow the same rule.
     */
    public void setBookItemValue(String id, String value){
        if (bookItems.containsKey(id))
            bookItems.get(id).addUpselling(value);
        else
            throw null;
    }

    public void setBookItemExtra(String id, String value){
        if (bookItems.containsKey(id))
            bookItems.get(id).removeUpselling(value);
        else
            throw null;
    }

    public void setBookItemFlag(String id, String flagKey, boolean flagValue){
        if (bookItems.containsKey(id))
            bookItems.get(id).setUpsellingResult(flagKey, flagValue);
        else
            throw null;
    }

    public void setBookItemOptions(String id, String value, boolean acid, boolean melamine, boolean adhesive, boolean wax){
        if (bookItems.containsKey(id))
            bookItems.get(id).setUpsellingFinalResult(value, acid, melamine, adhesive, wax);
        else
            throw null;
    }

    /**
     * Ids marked through markSeen; only true is ever stored, and clearSeen empties the map.
     */
    private Map<String, Boolean> seenFlags = new HashMap<String, Boolean>();

    public void setPendingPage(String productId){
        pendingPage = productId;
    }

    public String getPendingPage(){
        return pendingPage;
    }

    private String pendingPage = null;

    public void setPcuAccepted(boolean accepted){
        pcuAccepted = accepted;
    }

    public boolean isPcuAccepted(){
        return pcuAccepted;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    private String referrer = "";

    public void markSeen(String id){
        seenFlags.put(id, true);
    }

    public boolean isSeen(String id){
        Boolean flag = seenFlags.get(id);
        // A missing id gives null, and checking for it before unboxing returns false instead of
        // throwing.
        return (flag != null && flag);
    }

    public void clearSeen(){
        seenFlags.clear();
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    private ArrayList<String> previewUrls = new ArrayList<String>();

    public void loadPreviews(String albumId){
        loadPreviewsWithFlag(albumId, false);
    }

    /**
     * Exactly three cached URLs count as already built. A later call with another album or flag
     * therefore returns early until clearState empties the list.
     */
    public void loadPreviewsWithFlag(String albumId, boolean useForFrames){
        //don't copy if urls fetched
        if (previewUrls.size() == 3)
            return;

        previewUrls.clear();

        // 3 copies of the book
        for(int i = 0 ; i < 3; i++){
            // Each pass copies the album and keeps only the preview URL of that copy.
            PhotoBook copy = PhotoBookManager.getInstance().copyBook(albumId, false);
            if (useForFrames) {
                // Set before getPreviewUrl is read, so the flag is already in place when the URL
                // is taken.
                copy.setHolidayGifting(true);
            }
            previewUrls.add(copy.getPreviewUrl());
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getPreviewUrls(){
        return previewUrls;
    }

    /**
     * Empties previews and book items only; offers and order state are handled by reset and
     * leaveUpsellMode.
     */
    public void clearState(){
        if (previewUrls!=null)
            previewUrls.clear();

        if (bookItems!=null)
            bookItems.clear();


    }

}
