/*
 * Stand-in for the shop's server (part of the local backend stand-in): the "my deals" offers
 * after an order, the holiday card and stamp designs with their prices from the deals price table,
 * and the dynamic products with their templates, all from data/deals.json.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DealsHandler {
    private final Map<String, Object> deals;

    public DealsHandler(Store store) {
        deals = store.deals;
    }

    public Map<String, Object> handle(BackendServer.ApiRequest request) {
        switch (request.method) {
            case "mydeals.get_products": return Store.ok("products", priced(Store.asList(deals.get("products"))));
            case "mydeals.get_templates": return templates(request);
            case "mydeals.get_dynamic_products": return Store.ok("base_url", "", "products", deals.get("dynamic_products"));
            default: return null;
        }
    }

    /** The designs of a product ("product_type"), each with its price from the table. */
    private Map<String, Object> templates(BackendServer.ApiRequest request) {
        Object list = Store.asMap(deals.get("templates")).get(request.get("product_type"));
        if (list == null) return Store.error(9, "No designs for " + request.get("product_type") + ".");
        List<Object> templates = new ArrayList<>();
        for (Object item : Store.asList(list)) {
            Map<String, Object> template = new LinkedHashMap<>(Store.asMap(item));
            template.put("price", price(String.valueOf(template.get("sku"))));
            templates.add(template);
        }
        return Store.ok("holiday_id", deals.get("holiday_id"), "templates", templates);
    }

    /** Products with each SKU (and each size) priced from the table. */
    private List<Object> priced(List<Object> products) {
        List<Object> out = new ArrayList<>();
        for (Object item : products) {
            Map<String, Object> product = new LinkedHashMap<>(Store.asMap(item));
            List<Object> skus = new ArrayList<>();
            for (Object skuItem : Store.asList(product.get("skus"))) {
                Map<String, Object> sku = new LinkedHashMap<>(Store.asMap(skuItem));
                sku.put("price", price(String.valueOf(sku.get("sku_id"))));
                List<Object> sizes = new ArrayList<>();
                for (Object sizeItem : Store.asList(sku.get("sizes"))) {
                    Map<String, Object> size = new LinkedHashMap<>(Store.asMap(sizeItem));
                    size.put("price", price(String.valueOf(size.get("sku_id"))));
                    sizes.add(size);
                }
                if (!sizes.isEmpty()) sku.put("sizes", sizes);
                skus.add(sku);
            }
            product.put("skus", skus);
            out.add(product);
        }
        return out;
    }

    private double price(String sku) {
        return Store.number(Store.asMap(deals.get("prices")).get(sku), 0);
    }
}
