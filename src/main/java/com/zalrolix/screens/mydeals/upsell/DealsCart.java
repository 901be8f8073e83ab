/*
 * Subclasses name the product type. The base keeps the designs, the selection, the quantity and
 * the address as mutable fields that the product page, the cart page and the checkout request all
 * read. addItem also selects, getPrices derives the amounts from the selection, and
 * getCheckoutParams flattens everything into string fields for the upload.
 */
package com.zalrolix.screens.mydeals.upsell;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the holiday card and self-ink stamp carts share: the designs added, the one selected, the
 * quantity, the prices (each design's price from the server's table, times the quantity) and the
 * shipping address (kept as its fields, so any address type can be put in and read back).
 */
public abstract class DealsCart {
    /**
     * Replaced as a whole by putShippingAddress. getShippingAddress answers this live map, not a
     * copy.
     */
    protected HashMap<String, String> shippingAddress = new HashMap<>();
    /**
     * Never below 1: setQuantity clamps it and clear resets it to 1.
     */
    protected int quantity = 1;
    protected final List<DealsTemplate> items = new ArrayList<>();
    protected DealsTemplate selectedItem;

    /** The cart's amounts. */
    public static class Prices {
        private final double subtotal;
        private final double total;

        public Prices(double subtotal, double total) {
            this.subtotal = subtotal;
            this.total = total;
        }

        public double getSubtotal() {
            return subtotal;
        }

        public double getTotal() {
            return total;
        }
    }

    /** The cart as its page shows it. */
    public class CartInfo {
        /**
         * Reads the outer cart's fields on every call, so one CartInfo stays current after later
         * changes to the quantity or the selection.
         */
        public Prices getPrices() {
            return DealsCart.this.getPrices();
        }

        public DealsTemplate getItem() {
            return selectedItem;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    /** Adds a design (once) and selects it. */
    public void addItem(DealsTemplate item) {
        // Membership uses equals, which DealsTemplate does not override. Only the same object
        // counts as already added, so an equal-looking design from a fresh load is added again.
        if (!items.contains(item)) {
            items.add(item);
        }
        selectedItem = item;
    }

    public List<DealsTemplate> getItems() {
        return items;
    }

    public DealsTemplate getSelectedItem() {
        return selectedItem;
    }

    public void clear() {
        items.clear();
        selectedItem = null;
        quantity = 1;
    }

    public Prices getPrices() {
        // Only the selected design is priced: price 2.5 with quantity 3 gives a subtotal of 7.5.
        // The total equals the subtotal, with nothing added here.
        double subtotal = selectedItem == null ? 0 : selectedItem.price * quantity;
        return new Prices(subtotal, subtotal);
    }

    public CartInfo getCartInfo() {
        return new CartInfo();
    }

    /** The order's fields for the checkout request: product, design, quantity and address. */
    public HashMap<String, String> getCheckoutParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("product_type", productType());
        if (selectedItem != null) {
            params.put("template_id", selectedItem.id);
            params.put("sku", selectedItem.sku);
        }
        params.put("quantity", String.valueOf(quantity));
        // Sent through String.valueOf, so 7.5 goes as "7.5", not rounded to two places.
        params.put("total", String.valueOf(getPrices().getTotal()));
        for (Map.Entry<String, String> field : shippingAddress.entrySet()) {
            // Each address field gets a prefix, so "city" becomes "shipping_city".
            params.put("shipping_" + field.getKey(), field.getValue());
        }
        return params;
    }

    protected abstract String productType();

    /** The fields of an address object by name; nested values are left out. */
    public static HashMap<String, String> addressFields(Object address) {
        HashMap<String, String> fields = new HashMap<>();
        if (address == null) {
            return fields;
        }
        // Gson leaves out null fields by default, so they never become keys. Nested objects and
        // arrays are skipped below, and a non-object value gives an empty map.
        JsonElement tree = new Gson().toJsonTree(address);
        if (tree.isJsonObject()) {
            JsonObject object = tree.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    fields.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return fields;
    }

    public void putShippingAddress(Object address) {
        shippingAddress = addressFields(address);
    }

    public HashMap<String, String> getShippingAddress() {
        return shippingAddress;
    }

    /** The kept address as an object of the given type, or null when there is none. */
    public <T> T getAddressObj(Class<T> type) {
        if (shippingAddress.isEmpty()) {
            return null;
        }
        Gson gson = new Gson();
        // The string map is turned back into a tree and mapped by field name onto the given type.
        return gson.fromJson(gson.toJsonTree(shippingAddress), type);
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = Math.max(1, quantity);
    }
}
