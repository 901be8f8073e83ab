/*
 * Stand-in for the shop's server (part of the local backend stand-in): the "my deals" offers
 * after an order, the holiday card and stamp designs with their prices from the deals price table,
 * and the dynamic products with their templates, all from data/deals.json; the offers' pictures
 * (deals.json "offer_images": one solid disc in its colour) at /offers/NAME.png (or .gif).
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

    /** The data with the offers' picture addresses ("offers/...") made addresses of this server. */
    static Object served(Object data, String base) {
        return Json.parse(Json.write(data).replace("\"offers/", "\"" + base + "offers/"));
    }

    /** The picture of an offer at /offers/NAME.EXT: a disc of its colour on white, in its size and format. */
    static byte[] image(Map<String, Object> deals, String file) {
        String name = file.substring(0, Math.max(0, file.lastIndexOf('.')));
        Map<String, Object> spec = Store.asMap(Store.asMap(deals.get("offer_images")).get(name));
        if (spec.isEmpty()) return null;
        int width = (int) Store.number(spec.get("width"), 100), height = (int) Store.number(spec.get("height"), 100);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(java.awt.Color.decode(String.valueOf(spec.get("color"))));
        int size = Math.min(width, height) * 4 / 5;
        g.fillOval((width - size) / 2, (height - size) / 2, size, size);
        g.dispose();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, file.substring(file.lastIndexOf('.') + 1), bytes);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private double price(String sku) {
        return Store.number(Store.asMap(deals.get("prices")).get(sku), 0);
    }
}
