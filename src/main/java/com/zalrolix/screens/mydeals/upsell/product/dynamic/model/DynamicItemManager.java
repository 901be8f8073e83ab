/*
 * Keeps the items the user designs, in creation order and keyed by random ids, along with shared
 * flags: the product in use, add-another and from-cart. newItem is the only way other packages can
 * make an item, since DynamicItem's constructor is package-private. Callers then change an item's
 * fields directly through getItem, as DynamicFragment does for size, SKU and quantity.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import com.zalrolix.screens.mydeals.upsell.UpsellCatalog;

import java.util.LinkedHashMap;
import java.util.UUID;

/** The items of dynamic products the user designs: template, layout, size and quantity each. */
public class DynamicItemManager {
    private static DynamicItemManager instance;

    public static class DynamicItem {
        public final String itemId;
        public String templateId;
        public String layoutId;
        public String sizeKey;
        public String skuId;
        /**
         * Every new item starts at quantity 1, matching PcuViewModel's initial count.
         */
        public int quantity = 1;

        DynamicItem(String itemId) {
            this.itemId = itemId;
        }
    }

    /**
     * LinkedHashMap keeps creation order; nothing in this class removes an item.
     */
    private final LinkedHashMap<String, DynamicItem> items = new LinkedHashMap<>();
    private UpsellCatalog.ProductInfo currentProduct;
    private boolean addAnother;
    private boolean fromCart;

    public static synchronized DynamicItemManager getInstance() {
        if (instance == null) {
            instance = new DynamicItemManager();
        }
        return instance;
    }

    /** Starts a new item with the given template. */
    public DynamicItem newItem(String templateId, String layoutId) {
        // A random UUID per item keeps ids distinct without any counter.
        DynamicItem item = new DynamicItem(UUID.randomUUID().toString());
        item.templateId = templateId;
        item.layoutId = layoutId;
        items.put(item.itemId, item);
        return item;
    }

    public DynamicItem getItem(String itemId) {
        return items.get(itemId);
    }

    public void setCurrentProduct(UpsellCatalog.ProductInfo currentProduct) {
        this.currentProduct = currentProduct;
    }

    public UpsellCatalog.ProductInfo getCurrentProduct() {
        return currentProduct;
    }

    public void setAddAnother(boolean addAnother) {
        this.addAnother = addAnother;
    }

    public boolean isAddAnother() {
        return addAnother;
    }

    public void setFromCart(boolean fromCart) {
        this.fromCart = fromCart;
    }

    public boolean isFromCart() {
        return fromCart;
    }
}
