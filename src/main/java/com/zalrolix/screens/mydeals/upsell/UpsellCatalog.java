/*
 * Parses the server's product list into a three-level tree in which a ProductInfo holds SkuInfo
 * entries and each SkuInfo holds SizeInfo entries. Parsing runs top-down through the fromJson
 * methods, and each level passes a default down: the product's type becomes a SKU's type when the
 * SKU has none, and the SKU's id becomes each size's skuId. Array entries that are not JSON
 * objects are skipped, and a missing array leaves its list empty.
 */
package com.zalrolix.screens.mydeals.upsell;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The products the deals pages offer, as the server lists them, with their SKUs and sizes. */
public class UpsellCatalog {

    public static class ProductInfo {
        public String id;
        public String name;
        public String type;
        public String previewUrl;
        /**
         * Final and filled only by fromJson; getSkus answers this list itself, so a caller that
         * changes it changes the product.
         */
        private final List<SkuInfo> skus = new ArrayList<>();

        public List<SkuInfo> getSkus() {
            return skus;
        }

        public static ProductInfo fromJson(JSONObject json) {
            ProductInfo info = new ProductInfo();
            info.id = json.optString("id");
            info.name = json.optString("name");
            info.type = json.optString("type");
            info.previewUrl = json.optString("preview_url");
            JSONArray skus = json.optJSONArray("skus");
            if (skus != null) {
                for (int i = 0; i < skus.length(); i++) {
                    JSONObject sku = skus.optJSONObject(i);
                    if (sku != null) {
                        info.skus.add(SkuInfo.fromJson(sku, info.type));
                    }
                }
            }
            return info;
        }
    }

    public static class SkuInfo {
        public String skuId;
        private String type;
        private String width;
        private String height;
        public double price;
        public List<SizeInfo> sizes = new ArrayList<>();

        public String getType() {
            return type;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public static SkuInfo fromJson(JSONObject json, String productType) {
            SkuInfo sku = new SkuInfo();
            // Prefers "sku_id" and falls back to "id", and this resolved id is what the sizes
            // below inherit.
            sku.skuId = json.optString("sku_id", json.optString("id"));
            sku.type = json.optString("type", productType);
            sku.width = json.optString("width");
            sku.height = json.optString("height");
            // A missing price reads as 0 here, unlike SizeInfo, which keeps Double.MIN_VALUE.
            sku.price = json.optDouble("price", 0);
            JSONArray sizes = json.optJSONArray("sizes");
            if (sizes != null) {
                for (int i = 0; i < sizes.length(); i++) {
                    JSONObject size = sizes.optJSONObject(i);
                    if (size != null) {
                        // Passes this SKU's resolved id so that sizes without their own sku_id
                        // take it.
                        sku.sizes.add(SizeInfo.fromJson(size, sku.skuId));
                    }
                }
            }
            return sku;
        }
    }
}
