/*
 * A lazily created single instance holds the state of the current deals flow across screens.
 * setUpsellType starts a flow, resetState ends it but keeps the product, and reset wipes
 * everything. The entry source is not stored here; it is read from MyDealsManager on each call.
 */
package com.zalrolix.screens.mydeals.upsell;

import com.zalrolix.MyDealsManager;

import java.util.HashMap;

/**
 * The deals product flow in progress: which product is offered, where the flow was entered from,
 * the shipping address chosen for it and whether it is still running.
 */
public class MDUpsellManager {
    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from
     * creating two. The fields themselves are not locked.
     */
    private static MDUpsellManager instance;

    private UpsellType upsellType;
    private UpsellCatalog.ProductInfo productInfo = new UpsellCatalog.ProductInfo();
    private HashMap<String, String> shippingAddress = new HashMap<>();
    private boolean active;
    private String currentDeal;

    public static synchronized MDUpsellManager getInstance() {
        if (instance == null) {
            instance = new MDUpsellManager();
        }
        return instance;
    }

    /** Forgets the product, address and state of an earlier flow. */
    public void reset() {
        upsellType = null;
        productInfo = new UpsellCatalog.ProductInfo();
        shippingAddress = new HashMap<>();
        active = false;
        currentDeal = null;
    }

    /** Ends the running flow but keeps the product, so "add another" starts it again. */
    public void resetState() {
        active = false;
    }

    public void setUpsellType(UpsellType upsellType, UpsellCatalog.ProductInfo productInfo) {
        this.upsellType = upsellType;
        // A null product info becomes an empty one, so getProductInfo never answers null.
        this.productInfo = productInfo != null ? productInfo : new UpsellCatalog.ProductInfo();
        active = true;
    }

    public UpsellType getUpsellType() {
        return upsellType;
    }

    public UpsellCatalog.ProductInfo getProductInfo() {
        return productInfo;
    }

    /** Keeps the address's fields (an address object of any type, read by its field names). */
    public void setShippingAddress(Object address) {
        // Flattens the address the same way as DealsCart: primitive fields only, and a null
        // address gives an empty map.
        shippingAddress = DealsCart.addressFields(address);
    }

    public HashMap<String, String> getShippingAddress() {
        return shippingAddress;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Where the flow was entered from (see DealsUtil): the deals session's source; a running deals
     * session that names none was entered from the post-order offer.
     */
    public String getEntrySource() {
        String source = MyDealsManager.getInstance().getSource();
        // A null or empty source while a deals session runs gives "mydeals". "drawer" passes
        // through as it is, and null stays null outside a deals session.
        if ((source == null || source.isEmpty()) && MyDealsManager.getInstance().isMyDealsFlow()) {
            return DealsUtil.PCU_FROM_DEALS;
        }
        return source;
    }

    public String getEntryPoint() {
        return getEntrySource();
    }

    public String getUpsellSource() {
        return getEntrySource();
    }

    /** The deal the product was picked in: DealsUtil.PCU_FROM_DEALS once picked on the deals page. */
    public void setCurrentDeal(String currentDeal) {
        this.currentDeal = currentDeal;
    }

    public String getCurrentDeal() {
        return currentDeal;
    }
}
