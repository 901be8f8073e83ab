/*
 * Fetches the dynamic products with one blocking DealsApi call and hands each to
 * DynamicPCUManager.addPcu, which in turn has TemplateManager build that product's templates. The
 * base URL is stored before any product is added because addPcu reads it while building templates.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import com.zalrolix.screens.mydeals.upsell.DealsApi;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/** Loads the dynamic products' pages from the server into DynamicPCUManager. */
public final class DynamicPCULoader {
    /**
     * Only static use: no instances.
     */
    private DynamicPCULoader() {
    }

    /**
     * Asks the server (on the calling thread) and builds the products' templates; answers false
     * when the server could not be asked.
     */
    public static boolean load() {
        try {
            JSONObject response = DealsApi.call("mydeals.get_dynamic_products", new HashMap<String, String>());
            // optString yields an empty string when "base_url" is absent.
            TemplateManager.getInstance().setBaseUrl(response.optString("base_url"));
            JSONArray list = response.optJSONArray("products");
            // Without a "products" array the call reports false, though the base URL has already
            // been replaced.
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (item != null) {
                    DynamicPCUManager.getInstance().addPcu(DynamicPCUManager.DynamicPCU.fromJson(item));
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
