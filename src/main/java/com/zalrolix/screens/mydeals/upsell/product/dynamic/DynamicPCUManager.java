/*
 * Keeps the dynamic product pages by product type, remembers which type is current, and answers
 * template lookups for that type from TemplateManager's two maps. addPcu stores a page and builds
 * its templates at once, so they exist as soon as the loader returns. setCurrentType must be
 * called before getDynamicPCU, getProductInfo, getAllTemplates or getTemplate give anything
 * type-specific. Items themselves live in DynamicItemManager; getTemplate joins an item id to its
 * template through the item's templateId.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import com.zalrolix.screens.mydeals.upsell.UpsellCatalog;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The dynamic products (products the server describes with templates): their product pages
 * ("PCU") by type, the product being designed, and its templates.
 */
public class DynamicPCUManager {
    /**
     * Created lazily by getInstance and then shared process-wide.
     */
    private static DynamicPCUManager instance;

    /** A product's page: its names and the template descriptions it is built from. */
    public static class DynamicPCU {
        public String productType;
        public String productName;
        public String productNamePlural;
        public JSONObject fgTemplate;
        public JSONObject utdTemplates;
        public JSONObject utdJson;
        public UpsellCatalog.ProductInfo productInfo;

        public static DynamicPCU fromJson(JSONObject json) {
            DynamicPCU pcu = new DynamicPCU();
            // optString gives an empty string when "product_type" is missing, so such a page is
            // stored under the empty key.
            pcu.productType = json.optString("product_type");
            pcu.productName = json.optString("product_name");
            // When no plural is sent, the singular name is used.
            pcu.productNamePlural = json.optString("product_name_plural", pcu.productName);
            pcu.fgTemplate = json.optJSONObject("fg_template");
            pcu.utdTemplates = json.optJSONObject("utd_templates");
            pcu.utdJson = json.optJSONObject("utd");
            JSONObject product = json.optJSONObject("product");
            // A missing "product" yields an empty ProductInfo, so productInfo is never null;
            // addPcu calls getSkus on it directly.
            pcu.productInfo = product != null ? UpsellCatalog.ProductInfo.fromJson(product) : new UpsellCatalog.ProductInfo();
            return pcu;
        }
    }

    /**
     * Keyed by product type; adding a page of a type already present replaces the old one.
     */
    private final HashMap<String, DynamicPCU> pcus = new HashMap<>();
    private String currentType;

    public static synchronized DynamicPCUManager getInstance() {
        if (instance == null) {
            instance = new DynamicPCUManager();
        }
        return instance;
    }

    public HashMap<String, DynamicPCU> getPcus() {
        return pcus;
    }

    /** Keeps a product's page and builds its templates. */
    public void addPcu(DynamicPCU pcu) {
        pcus.put(pcu.productType, pcu);
        // The first SKU, or null when the product has none.
        UpsellCatalog.SkuInfo sku = pcu.productInfo.getSkus().isEmpty() ? null : pcu.productInfo.getSkus().get(0);
        // Uses the base URL DynamicPCULoader stored just before adding the pages.
        TemplateManager.getInstance().buildFromPcu(TemplateManager.getInstance().getBaseUrl(), pcu.productType, sku, pcu);
    }

    public void setCurrentType(String productType) {
        currentType = productType;
    }

    /** The page of the product being designed, or null. */
    public DynamicPCU getDynamicPCU() {
        // Null when no type is current or no page of that type has been added.
        return currentType == null ? null : pcus.get(currentType);
    }

    public UpsellCatalog.ProductInfo getCurrentProduct() {
        DynamicPCU pcu = getDynamicPCU();
        return pcu == null ? null : pcu.productInfo;
    }

    public UpsellCatalog.ProductInfo getProductInfo() {
        UpsellCatalog.ProductInfo info = getCurrentProduct();
        // Never null: falls back to an empty ProductInfo, which MDUpsellTemplateActivity relies on
        // when it reads SKUs.
        return info != null ? info : new UpsellCatalog.ProductInfo();
    }

    /** True while the user adds another item of a product already in the cart. */
    public boolean isAddAnotherMode() {
        return DynamicItemManager.getInstance().isAddAnother();
    }

    /** The current product's templates, by key. */
    public HashMap<String, DynamicTemplate> getAllTemplates() {
        // A fresh map on every call, so changes by the caller do not reach TemplateManager.
        HashMap<String, DynamicTemplate> all = new HashMap<>();
        if (currentType != null) {
            HashMap<String, DynamicTemplate> byKey = TemplateManager.getInstance().getTemplates().get(currentType);
            if (byKey != null) {
                all.putAll(byKey);
            }
            HashMap<String, DynamicTemplate> bySize = TemplateManager.getInstance().getUtdTemplates().get(currentType);
            if (bySize != null) {
                // The size index is copied second, so a key present in both maps ends up with the
                // size-index entry. One template can appear under its own key and under
                // "name--size" keys, which is why the template list dedupes.
                all.putAll(bySize);
            }
        }
        return all;
    }

    /** The template an item of the cart is designed with. */
    public DynamicTemplate getTemplate(String itemId) {
        DynamicItemManager.DynamicItem item = DynamicItemManager.getInstance().getItem(itemId);
        // Null when the item id is unknown or its template id is not among the current type's
        // templates.
        return item == null ? null : getAllTemplates().get(item.templateId);
    }

    /** The template with the given id (the layout id picks the layout within it). */
    public DynamicTemplate getLayout(String templateId, String layoutId) {
        // Searches only the current type's templates, so an id from another product type gives
        // null.
        return getAllTemplates().get(templateId);
    }
}
