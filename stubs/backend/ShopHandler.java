/*
 * Stand-in for the shop's server (part of the local backend stand-in): saved books, the price
 * table, promo codes, cart pricing, checkout, orders with history, invoices and self service.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopHandler {
    private final Store store;
    /** Payment answers declined unless a test's own call approves it. */
    public static volatile boolean paymentsApproved = false;

    public ShopHandler(Store store) {
        this.store = store;
    }

    public Map<String, Object> handle(BackendServer.ApiRequest request) {
        synchronized (store) {
            switch (request.method) {
                case "padesign.get_price_table": return Store.ok("price_table", store.prices);
                case "prints.get_price":
                case "products.get_price":
                case "prints.select_book": return price(request);
                case "prints.pre_checkout": return preCheckout(request);
                case "prints.checkout":
                case "products.checkout": return checkout(request);
                case "prints.checkout_upsell": return checkoutUpsell(request);
                case "prints.no_upsell": return noUpsell(request);
                case "prints.get_bt_token": return Store.ok("token", "sandbox-token-" + request.session().hashCode());
                case "prints.get_bt_3ds_nonce":
                case "prints.vault_credit_card": return paymentNonce(request);
                case "site.query_order": return queryOrder(request);
                case "customer.get_orders": return orderHistory(request);
                case "customer.get_order": return order(request.get("orderID"), request);
                case "customer.get_order_preview": return orderPreview(request);
                case "customer.get_invoice": return invoice(request);
                case "customer.get_gift_message_link": return giftMessageLink(request);
                case "site.heartbeat": return heartBeat(request);
                case "selfservice.cancel_order": return changeOrder(request, "status", "cancelled");
                case "selfservice.change_order_address": return changeOrder(request, "addressID", request.get("addressID"));
                case "selfservice.add_gift_message": return addGiftMessage(request);
                case "books.rename": return renameBook(request);
                case "books.track_status": return trackBook(request);
                case "books.reorder": return reorder(request);
                case "customer.get_premade_books": return books(request);
                case "customer.get_premade_book": return book(request);
                case "customer.update_premade_book_state": return updateBooks(request);
                default: return null;
            }
        }
    }

    /** The cart the app sends as the uploaded file (its order data, gzipped), else the form fields. */
    private Map<String, Object> cartOf(BackendServer.ApiRequest request) {
        for (byte[] file : request.files.values()) {
            Map<String, Object> cart = Json.parseObject(new String(unzipped(file), StandardCharsets.UTF_8));
            if (cart != null) return cart;
        }
        Map<String, Object> cart = Json.parseObject(request.get("cart"));
        return cart != null ? cart : new LinkedHashMap<>(request.fields);
    }

    /** The file's bytes, un-gzipped when they carry the gzip magic number. */
    private static byte[] unzipped(byte[] file) {
        if (file.length < 2 || (file[0] & 0xff) != 0x1f || (file[1] & 0xff) != 0x8b) return file;
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(file))) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            return file;
        }
    }

    /** Prices each book of the cart from the table, then applies the promo code and shipping. */
    Map<String, Object> priceCart(Map<String, Object> cart, String promoCode) {
        return priceCart(cart, promoCode, null);
    }

    /** The same, with each book at the offer's price when one is given (shipped with its order, so free). */
    private Map<String, Object> priceCart(Map<String, Object> cart, String promoCode, Double offerPrice) {
        Map<String, Object> products = Store.asMap(store.prices.get("products"));
        List<Object> lines = new ArrayList<>();
        // The cart's groups as the app reads them: by book, then by print type.
        Map<String, Object> groups = new java.util.LinkedHashMap<>();
        double subtotal = 0;
        int count = 0;
        for (Map.Entry<String, Object> book : Store.asMap(cart.get("photobooks")).entrySet()) {
            Map<String, Object> print = Store.asMap(Store.asMap(book.getValue()).get("print"));
            Map<String, Object> groupItems = new java.util.LinkedHashMap<>();
            groups.put(book.getKey(), Json.obj("index", groups.size(), "items", groupItems));
            for (Map.Entry<String, Object> entry : print.entrySet()) {
                Map<String, Object> product = Store.asMap(products.containsKey(entry.getKey())
                        ? products.get(entry.getKey()) : products.get("default"));
                int quantity = (int) Store.number(entry.getValue(), 1);
                double unit = offerPrice != null ? offerPrice : Store.number(product.get("price"), 0);
                subtotal += unit * quantity;
                count += quantity;
                lines.add(Json.obj("bookID", book.getKey(), "print", entry.getKey(), "name", product.get("name"),
                        "quantity", quantity, "unit_price", unit, "price", Store.money(unit * quantity)));
                groupItems.put(entry.getKey(), Json.obj("caption", product.get("name"), "qty", quantity,
                        "price", unit, "amount", Store.money(unit * quantity), "free", 0));
            }
        }
        Map<String, Object> shippingTable = Store.asMap(store.prices.get("shipping"));
        // Shipping by the app's method codes (stdship, expship, ovnship).
        String method = String.valueOf(cart.getOrDefault("shippingMethod", "stdship"));
        double shipping = count == 0 || offerPrice != null ? 0 : Store.number(shippingTable.getOrDefault(method, shippingTable.get("stdship")), 0);
        Map<String, Object> promo = findPromo(promoCode);
        String promoMessage = "";
        double discount = 0;
        if (promoCode != null && !promoCode.isEmpty()) {
            if (promo == null) {
                promoMessage = "The promo code " + promoCode + " is not valid.";
            } else if (!String.valueOf(promo.getOrDefault("expires", "9999-12-31")).isEmpty()
                    && LocalDate.parse(String.valueOf(promo.getOrDefault("expires", "9999-12-31"))).isBefore(LocalDate.now())) {
                promoMessage = "The promo code " + promoCode + " has expired.";
                promo = null;
            } else if (subtotal < Store.number(promo.get("min_total"), 0)) {
                promoMessage = "The promo code " + promoCode + " needs an order of at least " + promo.get("min_total") + ".";
                promo = null;
            } else {
                String type = String.valueOf(promo.get("type"));
                double value = Store.number(promo.get("value"), 0);
                if (type.equals("percent")) discount = subtotal * value / 100.0;
                else if (type.equals("amount")) discount = Math.min(value, subtotal);
                else if (type.equals("free_shipping")) discount = shipping;
                promoMessage = String.valueOf(promo.getOrDefault("description", ""));
            }
        }
        double tax = (subtotal - Math.min(discount, subtotal)) * Store.number(store.prices.get("tax_rate"), 0);
        double total = Math.max(0, subtotal + shipping + tax - discount);
        // The cart is priced in the currency of the country it ships to.
        Object country = Store.asMap(cart.get("ShippingAddress")).get("country");
        Object currency = Store.asMap(store.prices.get("currencies")).getOrDefault(String.valueOf(country), store.prices.get("currency"));
        Map<String, Object> shippingNames = Store.asMap(store.prices.get("shipping_names"));
        Object shippingName = shippingNames.getOrDefault(method, shippingNames.get("stdship"));
        // The cart offers the faster shipping as its option of the "shipping" group, chosen while the cart asks for it.
        Map<String, Object> upsellings = new LinkedHashMap<>();
        if (count > 0) {
            upsellings.put("expship", Json.obj("title", shippingNames.get("expship"), "upselling_group", "shipping", "selectable", true,
                    "selected", method.equals("expship"), "amount", Store.money(Store.number(shippingTable.get("expship"), 0) - Store.number(shippingTable.get("stdship"), 0))));
        }
        return Store.ok("currency", currency, "items", groups, "lines", lines, "quantity", count,
                // shipMethod and shipping_name name the method: the cart and the confirmation show it as the shipping line's label.
                "shippingMethod", method, "shipMethod", shippingName, "shipping_name", shippingName, "upsellings", upsellings,
                "subtotal", Store.money(subtotal), "shipping", Store.money(shipping), "tax", Store.money(tax),
                "discount", Store.money(discount), "total", Store.money(total),
                // The cart shows the amounts before the promo code beside the ones after it.
                "subtotal_without_code", Store.money(subtotal), "shipping_without_code", Store.money(shipping),
                "tax_without_code", Store.money(subtotal * Store.number(store.prices.get("tax_rate"), 0)),
                "promoCode", promo == null ? "" : promoCode, "promoType", promo == null ? "" : promo.get("type"),
                "promo_valid", promo != null, "message", promoMessage);
    }

    private Map<String, Object> findPromo(String code) {
        if (code == null) return null;
        for (Object promo : store.promos) {
            if (String.valueOf(Store.asMap(promo).get("code")).equalsIgnoreCase(code.trim())) return Store.asMap(promo);
        }
        return null;
    }

    private String promoOf(BackendServer.ApiRequest request, Map<String, Object> cart) {
        String code = request.get("promoCode");
        if (code.isEmpty()) code = request.get("promo_code");
        if (code.isEmpty() && cart.get("promoCode") != null) code = String.valueOf(cart.get("promoCode"));
        return code;
    }

    private Map<String, Object> price(BackendServer.ApiRequest request) {
        Map<String, Object> cart = cartOf(request);
        Map<String, Object> price = priceCart(cart, promoOf(request, cart));
        priceDealsProduct(cart, price);
        return price;
    }

    private Map<String, Object> preCheckout(BackendServer.ApiRequest request) {
        Map<String, Object> cart = cartOf(request);
        Map<String, Object> price = priceCart(cart, promoOf(request, cart));
        priceDealsProduct(cart, price);
        if (Store.number(price.get("quantity"), 0) == 0) return Store.error(4, "The cart is empty.");
        price.put("cartID", cart.getOrDefault("cartID", request.get("cartID")));
        // A local payment (the app sends its payment id) is logged; the app then asks it approved.
        if (!request.get("paymentID").isEmpty()) price.put("payment_log_id", store.nextId("PL"));
        return price;
    }

    private Map<String, Object> checkout(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        Map<String, Object> cart = cartOf(request);
        Map<String, Object> price = priceCart(cart, promoOf(request, cart));
        priceDealsProduct(cart, price);
        if (Store.number(price.get("quantity"), 0) == 0) return Store.error(4, "The cart is empty.");
        if (Store.number(price.get("total"), 0) > 0 && !paymentsApproved) {
            return Store.error(5, "The payment was declined.");
        }
        // A book cart's order is a book order (PB: any type but FP, which the app reads with its
        // books); the deals products' orders are FP orders of items.
        Map<String, Object> photobooks = Store.asMap(cart.get("photobooks"));
        String type = photobooks.isEmpty() || "FP".equals(price.get("order_type")) ? "FP" : "PB";
        String orderId = store.nextId(type);
        Map<String, Object> order = Json.obj("orderID", orderId, "id", orderId, "type", type, "order_type", type, "status", "placed",
                "email", account != null ? account.email : request.get("email"),
                "cartID", cart.getOrDefault("cartID", request.get("cartID")),
                "date", LocalDate.now().toString(), "date_ordered", LocalDate.now().toString(),
                "ShippingAddress", cart.get("ShippingAddress"), "ship", cart.get("ShippingAddress"),
                "books", new ArrayList<>(photobooks.keySet()), "summary", price,
                "total", price.get("total"), "amount", price.get("total"), "currency", price.get("currency"),
                "method", request.method);
        if (type.equals("PB")) order.put("photobooks", photobooks);
        store.orders.put(orderId, order);
        // The offer the order is answered with; taken, it is checked out as its upsell.
        Map<String, Object> offer = postOrderOffer(order);
        if (offer != null) order.put("offer", offer);
        if (account != null) keepOnAccount(account, orderId, request);
        for (Object bookId : Store.asList(order.get("books"))) {
            Map<String, Object> book = store.books.computeIfAbsent(String.valueOf(bookId), k -> Json.obj("bookID", k, "name", "Photo book"));
            book.put("state", "purchased");
            book.put("orderID", orderId);
            book.put("email", order.get("email"));
        }
        Map<String, Object> orderInfo = new LinkedHashMap<>(price);
        orderInfo.put("orderID", orderId);
        Map<String, Object> answer = Store.ok("orderID", orderId, "orderInfo", orderInfo, "order", order,
                "post_upsell", DealsHandler.served(offer, request.base));
        answer.putAll(Json.obj("total", price.get("total"), "is_first_order", countOrders(order.get("email")) == 1));
        if (account != null) {
            Map<String, Object> customer = AccountHandler.info(account, request.session());
            customer.put("defaultValues", cart.get("ShippingAddress"));
            // A free book comes with the first order only.
            customer.put("freeNum", countOrders(account.email) == 0 ? 1 : 0);
            answer.put("customerInfo", customer);
        }
        return answer;
    }

    /**
     * The offer taken after an order (its "orig_order"): the upsell cart's books at the price of
     * the offer's product (deals.json "prices"). Asked for its price ("pretend_post_upsell") it is
     * answered as an offer the app can still take (can_upsell); paid, it is stored as a book order
     * linked to the original one and answered as upsold.
     */
    private Map<String, Object> checkoutUpsell(BackendServer.ApiRequest request) {
        Map<String, Object> original = store.orders.get(request.get("orig_order"));
        if (original == null) return Store.error(6, "No order " + request.get("orig_order") + ".");
        List<Object> products = Store.asList(Store.asMap(original.get("offer")).get("products"));
        Object unit = products.isEmpty() ? null : Store.asMap(store.deals.get("prices")).get(String.valueOf(products.get(0)));
        if (unit == null) return Store.error(4, "Order " + original.get("orderID") + " has no offer.");
        Map<String, Object> cart = cartOf(request);
        Map<String, Object> price = priceCart(cart, "", Store.number(unit, 0));
        if (Store.number(price.get("quantity"), 0) == 0) return Store.error(4, "The cart is empty.");
        if (request.get("pretend_post_upsell").equals("1")) {
            price.put("can_upsell", true);
            return price;
        }
        if (!paymentsApproved) return Store.error(5, "The payment was declined.");
        Map<String, Object> photobooks = Store.asMap(cart.get("photobooks"));
        String orderId = store.nextId("PB");
        Map<String, Object> order = Json.obj("orderID", orderId, "id", orderId, "type", "PB", "order_type", "PB", "status", "placed",
                "email", original.get("email"), "orig_order", original.get("orderID"), "offer", products.get(0),
                "cartID", cart.getOrDefault("cartID", request.get("cartID")), "date_ordered", LocalDate.now().toString(),
                "ShippingAddress", original.get("ShippingAddress"), "books", new ArrayList<>(photobooks.keySet()), "photobooks", photobooks,
                "summary", price, "total", price.get("total"), "amount", price.get("total"), "currency", price.get("currency"), "method", request.method);
        store.orders.put(orderId, order);
        original.put("upsell", orderId);
        Map<String, Object> orderInfo = new LinkedHashMap<>(price);
        orderInfo.putAll(Json.obj("orderID", orderId, "orig_order", original.get("orderID"), "status", "UPSOLD"));
        Store.Account account = store.accountOf(request);
        return Store.ok("orderID", orderId, "orderInfo", orderInfo, "order", order,
                "customerInfo", account == null ? null : AccountHandler.info(account, request.session()));
    }

    private static void addToPrice(Map<String, Object> price, int quantity, double amount) {
        price.put("quantity", (int) Store.number(price.get("quantity"), 0) + quantity);
        price.put("subtotal", Store.money(Store.number(price.get("subtotal"), 0) + amount));
        price.put("subtotal_without_code", Store.money(Store.number(price.get("subtotal_without_code"), 0) + amount));
        price.put("total", Store.money(Store.number(price.get("total"), 0) + amount));
    }

    /** The account's newest order, and the card paid with when the user asked to remember it. */
    private void keepOnAccount(Store.Account account, String orderId, BackendServer.ApiRequest request) {
        account.lastOrderNo = orderId;
        if (request.get("remembered_for_user").equals("1")) {
            account.ccNum = request.get("cc_num_last4");
            account.rechargeAgreementId = request.get("recharge_agreement_id").isEmpty() ? store.nextId("RA") : request.get("recharge_agreement_id");
        }
    }

    /**
     * The deals cart's products, priced from the deals table (no shipping) and added to the cart's
     * price: the designed products of a deals session, as its cart's "items" (answered as the
     * priced item list of an "FP" order, as the app reads it), or a holiday card or stamp, sent as fields: "product_type",
     * "sku", "quantity" and the address as "shipping_*" (the confirmation names both).
     */
    private void priceDealsProduct(Map<String, Object> cart, Map<String, Object> price) {
        List<Object> priced = new ArrayList<>();
        for (Object entry : Store.asList(cart.get("items"))) {
            Map<String, Object> item = Store.asMap(entry);
            // A book cart's "items" are its books' photos, priced with their books: only a deals item names its product (abbr).
            if (!item.containsKey("abbr")) continue;
            Object unit = Store.asMap(store.deals.get("prices")).get(String.valueOf(item.get("abbr")));
            int quantity = (int) Store.number(item.get("qty"), 1);
            double amount = Store.money(Store.number(unit, 0) * quantity);
            priced.add(Json.obj("abbr", item.get("abbr"), "caption", item.get("caption"), "qty", quantity, "price", unit,
                    "amount", amount, "voucher", 0, "upsold", false, "is_cancelled", false));
            Store.asList(price.get("lines")).add(Json.obj("product_type", item.get("product_type"), "sku", item.get("abbr"),
                    "template_id", item.get("template_id"), "name", item.get("caption"), "quantity", quantity, "unit_price", unit, "price", amount));
            addToPrice(price, quantity, amount);
        }
        if (!priced.isEmpty()) {
            price.put("items", priced);
            price.put("order_type", "FP");
        }
        String sku = String.valueOf(cart.getOrDefault("sku", ""));
        Object unitPrice = Store.asMap(store.deals.get("prices")).get(sku);
        if (unitPrice == null) return;
        String type = String.valueOf(cart.get("product_type"));
        Object name = type;
        for (Object product : Store.asList(store.deals.get("products"))) {
            if (type.equals(Store.asMap(product).get("type"))) name = Store.asMap(product).get("name");
        }
        int quantity = (int) Store.number(cart.get("quantity"), 1);
        double amount = Store.money(Store.number(unitPrice, 0) * quantity);
        List<Object> lines = Store.asList(price.get("lines"));
        lines.add(Json.obj("product_type", type, "sku", sku, "template_id", cart.get("template_id"), "name", name,
                "quantity", quantity, "unit_price", unitPrice, "price", amount));
        addToPrice(price, quantity, amount);
        price.put("productName", name);
        price.put("address", String.join(", ", List.of(String.valueOf(cart.getOrDefault("shipping_firstName", "")) + " "
                + cart.getOrDefault("shipping_lastName", ""), String.valueOf(cart.getOrDefault("shipping_address1", "")),
                cart.getOrDefault("shipping_city", "") + " " + cart.getOrDefault("shipping_state", "") + " " + cart.getOrDefault("shipping_zip", ""))));
    }

    /**
     * The offer after a book order (deals.json "post_upsell"): from the customer's "from_order"th
     * order on, the offers in turn, one more with each order; none for other orders.
     */
    private Map<String, Object> postOrderOffer(Map<String, Object> order) {
        Map<String, Object> postUpsell = Store.asMap(store.deals.get("post_upsell"));
        List<Object> offers = Store.asList(postUpsell.get("offers"));
        int turn = countOrders(order.get("email")) - (int) Store.number(postUpsell.get("from_order"), 1);
        if (Store.asList(order.get("books")).isEmpty() || offers.isEmpty() || turn < 0) return null;
        return Store.asMap(offers.get(turn % offers.size()));
    }

    private int countOrders(Object email) {
        int n = 0;
        for (Map<String, Object> order : store.orders.values()) if (String.valueOf(order.get("email")).equals(String.valueOf(email))) n++;
        return n;
    }

    private Map<String, Object> noUpsell(BackendServer.ApiRequest request) {
        Map<String, Object> order = store.orders.get(request.get("orig_order_id").isEmpty() ? request.get("orderID") : request.get("orig_order_id"));
        if (order != null) order.put("upsell", "declined");
        Store.Account account = store.accountOf(request);
        return Store.ok("customerInfo", account == null ? null : AccountHandler.info(account, request.session()));
    }

    private Map<String, Object> paymentNonce(BackendServer.ApiRequest request) {
        if (!paymentsApproved) return Store.error(5, "The card was declined.");
        return Store.ok("3ds_nonce", "nonce-" + Math.abs((request.get("nonce") + request.get("recharge_agreement_id")).hashCode()));
    }

    private Map<String, Object> queryOrder(BackendServer.ApiRequest request) {
        for (Map<String, Object> order : store.orders.values()) {
            if (String.valueOf(order.get("cartID")).equals(request.get("cart_id"))) {
                return Store.ok("has_order", true, "orderID", order.get("orderID"), "is_first_order", countOrders(order.get("email")) == 1);
            }
        }
        return Store.ok("has_order", false);
    }

    private Map<String, Object> orderHistory(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        if (account == null) return Store.error(3, "The session has expired, please log in again.");
        List<String> states = new ArrayList<>();
        for (Object state : Store.asList(Json.parse(request.get("order_state").isEmpty() ? "[]" : request.get("order_state")))) states.add(String.valueOf(state));
        List<Object> list = new ArrayList<>();
        boolean started = request.get("bottom_last_id").isEmpty();
        List<Map<String, Object>> newestFirst = new ArrayList<>(store.orders.values());
        java.util.Collections.reverse(newestFirst);
        for (Map<String, Object> order : newestFirst) {
            if (!started) { started = order.get("orderID").equals(request.get("bottom_last_id")); continue; }
            if (!account.email.equals(order.get("email"))) continue;
            String state = shipmentState(order);
            if (!states.isEmpty() && !states.contains(state)) continue;
            boolean open = stateCode(order) == 16;
            Map<String, Object> summary = summaryOf(order);
            Map<String, Object> entry = Json.obj("id", order.get("orderID"), "orderID", order.get("orderID"), "order_type", order.get("order_type"),
                    "state", stateCode(order), "status", order.get("status"), "date_ordered", order.get("date_ordered"),
                    "amount", summary.get("total"), "currency", summary.get("currency"), "address_id", order.getOrDefault("addressID", ""),
                    "ship", ships(order), "quantity", summary.get("quantity"),
                    // The shop's books are ready to preview and reorder once ordered; an order can be
                    // changed until it ships.
                    "is_printable_ready", true, "is_album_ready", true, "show_reorder_button", true,
                    "can_cancel", open, "show_cancel_button", open, "can_change_address", open, "show_change_address_button", open);
            if ("FP".equals(order.get("order_type"))) {
                List<Object> items = new ArrayList<>();
                for (Object line : Store.asList(summary.get("lines"))) {
                    Map<String, Object> item = Store.asMap(line);
                    items.add(Json.obj("id", item.get("bookID") + "-" + item.get("print"), "title", item.get("name"),
                            "quantity", item.get("quantity"), "attempt", 1, "state", stateCode(order)));
                }
                entry.put("items", items);
            } else {
                List<Object> books = new ArrayList<>();
                for (Map.Entry<String, Object> book : photobooksOf(order).entrySet()) {
                    Map<String, Object> json = Store.asMap(book.getValue());
                    Map<String, Object> saved = Store.asMap(store.books.get(book.getKey()));
                    int pages = 0;
                    for (String key : Store.asMap(json.get("PAGES")).keySet()) if (key.startsWith("p")) pages++;
                    String print = Store.asMap(json.get("print")).keySet().stream().findFirst().orElse("default");
                    books.add(Json.obj("id", book.getKey(), "book_name", saved.containsKey("renamed") ? saved.get("name") : json.get("book_name"), "pages", pages,
                            "size", Store.asMap(Store.asMap(store.prices.get("products")).get(print)).get("name"), "attempt", 1,
                            "cover", "", "can_edit", open, "dimension_version", json.get("dimensionVersion")));
                }
                Map<String, Object> address = Store.asMap(order.get("ShippingAddress"));
                entry.putAll(Json.obj("books", books, "show_add_gift_message_button", open, "gift_message", order.getOrDefault("giftMessage", ""),
                        "gift_recipient", (address.getOrDefault("firstName", "") + " " + address.getOrDefault("lastName", "")).trim(),
                        "gift_from", (account.firstName + " " + account.lastName).trim(), "gift_message_max_limit", GIFT_MESSAGE_LIMIT));
            }
            list.add(entry);
        }
        return Store.ok("orders", list);
    }

    /** The longest gift message the shop prints. */
    static final int GIFT_MESSAGE_LIMIT = 200;

    /** The order's state as the app's order parsers read it: 9 cancelled, 6 shipped, 16 placed. */
    static int stateCode(Map<String, Object> order) {
        return "cancelled".equals(order.get("status")) ? 9 : order.containsKey("shipped") ? 6 : 16;
    }

    /** The order's one shipment: shipped or printing, with its state and the day it arrives by. */
    static List<Object> ships(Map<String, Object> order) {
        LocalDate ordered = LocalDate.parse(String.valueOf(order.get("date_ordered")));
        return new ArrayList<>(Arrays.asList(Json.obj("attempt", "1", "is_shipped", order.containsKey("shipped"), "is_delivered", false,
                "shipped", order.getOrDefault("shipped", ""), "delivered", ordered.plusDays(10).toString(), "state", shipmentState(order))));
    }

    /** The books of the order as its cart carried them (the book data the app uploaded), by book id. */
    static Map<String, Object> photobooksOf(Map<String, Object> order) {
        return Store.asMap(order.get("photobooks"));
    }

    /** The order's prices as its checkout worked them out, else worked out now from its books. */
    Map<String, Object> summaryOf(Map<String, Object> order) {
        if (order.containsKey("summary")) return Store.asMap(order.get("summary"));
        return priceCart(Json.obj("photobooks", photobooksOf(order), "shippingMethod", order.getOrDefault("shippingMethod", "stdship")),
                String.valueOf(order.getOrDefault("promoCode", "")));
    }

    /** The order's shipment state as the app asks for it: by age, or Cancelled. */
    static String shipmentState(Map<String, Object> order) {
        if ("cancelled".equals(order.get("status"))) return "Cancelled";
        long days = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(String.valueOf(order.get("date_ordered"))), LocalDate.now());
        return days < 10 ? "Not Late" : days < 20 ? "Late" : days < 60 ? "Very Late" : "Dormant";
    }

    private Map<String, Object> order(String orderId, BackendServer.ApiRequest request) {
        Map<String, Object> order = store.orders.get(orderId);
        if (order == null) return Store.error(6, "No order " + orderId + ".");
        Map<String, Object> summary = summaryOf(order);
        Map<String, Object> answer = Store.ok();
        answer.putAll(summary);
        answer.putAll(Json.obj("orderID", order.get("orderID"), "order_type", order.get("order_type"), "date_ordered", order.get("date_ordered"),
                "orderState", stateCode(order) == 9 ? "Cancelled" : stateCode(order) == 6 ? "Shipped" : "Processing"));
        if (order.containsKey("payments")) answer.put("payments", order.get("payments"));
        if ("FP".equals(order.get("order_type"))) {
            // An FP order's summary lists its items flat.
            List<Object> items = new ArrayList<>();
            for (Object line : Store.asList(summary.get("lines"))) {
                Map<String, Object> item = Store.asMap(line);
                items.add(Json.obj("abbr", item.get("print"), "caption", item.get("name"), "qty", item.get("quantity"),
                        "price", item.get("unit_price"), "amount", item.get("price"), "voucher", 0));
            }
            answer.put("items", items);
        }
        if (!request.get("bookID").isEmpty()) {
            // The self-service menu of one book of the order, and the order's cart to edit it in.
            List<Object> menu = new ArrayList<>();
            if (stateCode(order) == 16 && photobooksOf(order).containsKey(request.get("bookID"))) {
                menu.add(Json.obj("id", "edit_book", "option_title", "Make changes to my book", "target_screen", "sub_page", "option_type", "edit",
                        "client_param", new ArrayList<>(), "sub_page", Json.obj("sub_title", "What would you like to change?", "list", new ArrayList<>(Arrays.asList(
                                Json.obj("id", "edit_design", "option_title", "Change photos, pages or captions", "target_screen", "book_design",
                                        "option_type", "edit", "client_param", new ArrayList<>()),
                                Json.obj("id", "change_size", "option_title", "Change the size", "target_screen", "book_change_size",
                                        "option_type", "edit", "client_param", new ArrayList<>()))))));
            }
            answer.put("pss_list", menu);
            answer.put("cart", Json.obj("cartID", order.get("cartID"), "photobooks", photobooksOf(order), "ShippingAddress", order.get("ShippingAddress"),
                    "shippingMethod", summary.get("shippingMethod"), "promoCode", summary.get("promoCode")));
        }
        return answer;
    }

    private Map<String, Object> orderPreview(BackendServer.ApiRequest request) {
        String bookId = request.get("bookID");
        List<Object> pages = new ArrayList<>();
        for (Map<String, Object> photo : store.photos.values()) {
            if (bookId.isEmpty() || bookId.equals(photo.get("photobookid")) || String.valueOf(photo.get("cartID")).equals(String.valueOf(Store.asMap(store.orders.get(request.get("orderID"))).get("cartID")))) {
                pages.add(photo.get("url"));
            }
        }
        return Store.ok("orderID", request.get("orderID"), "bookID", bookId, "pages", pages);
    }

    /** The order's invoice, made as a PDF or a JPEG as asked and served at the link the app reads. */
    private Map<String, Object> invoice(BackendServer.ApiRequest request) {
        Map<String, Object> order = store.orders.get(request.get("order_id"));
        if (order == null) return Store.error(6, "No order " + request.get("order_id") + ".");
        Map<String, Object> summary = summaryOf(order);
        List<String> lines = new ArrayList<>();
        lines.add("Invoice for order " + order.get("orderID") + " of " + order.get("date_ordered"));
        for (Object line : Store.asList(summary.get("lines"))) {
            Map<String, Object> item = Store.asMap(line);
            lines.add(item.get("quantity") + " x " + item.get("name") + ": " + item.get("price"));
        }
        lines.add("Shipping: " + summary.get("shipping"));
        lines.add("Discount: " + summary.get("discount"));
        lines.add("Total: " + summary.get("total") + " " + summary.get("currency"));
        String type = request.get("type").equals("pdf") ? "pdf" : "jpg";
        String file = "invoice-" + order.get("orderID") + "." + type;
        store.photoData.put(file, type.equals("pdf") ? Documents.pdf(lines) : Documents.jpeg(lines));
        return Store.ok("orderID", order.get("orderID"), "type", type, "invoice_link", request.base + "photos/" + file);
    }

    /** The order's gift message card, served at the link the app reads; a message when it has none. */
    private Map<String, Object> giftMessageLink(BackendServer.ApiRequest request) {
        Map<String, Object> order = store.orders.get(request.get("order_id"));
        if (order == null) return Store.error(6, "No order " + request.get("order_id") + ".");
        String message = String.valueOf(order.getOrDefault("giftMessage", ""));
        if (message.isEmpty()) return Store.ok("message", "Order " + order.get("orderID") + " has no gift message.");
        String file = "gift-" + order.get("orderID") + ".jpg";
        store.photoData.put(file, Documents.jpeg(Arrays.asList("Gift message of order " + order.get("orderID"), message)));
        return Store.ok("gift_message_link", request.base + "photos/" + file);
    }

    private Map<String, Object> addGiftMessage(BackendServer.ApiRequest request) {
        Map<String, Object> answer = changeOrder(request, "giftMessage", request.get("giftMessage"));
        if (Boolean.TRUE.equals(answer.get("result"))) answer.put("message", "The gift message of order " + answer.get("orderID") + " is saved.");
        return answer;
    }

    /** The app holds a book for self-service editing while it beats; the shop keeps who edits it. */
    private Map<String, Object> heartBeat(BackendServer.ApiRequest request) {
        Map<String, Object> editing = Store.asMap(Store.asMap(Json.parseObject(request.get("data"))).get("pb_books_editing"));
        Map<String, Object> book = store.books.computeIfAbsent(String.valueOf(editing.get("bookID")), k -> Json.obj("bookID", k));
        book.put("editing_session", request.session());
        return Store.ok("pb_books_editing", Json.obj("result", true, "bookID", editing.get("bookID"), "update_time", 60));
    }

    private Map<String, Object> changeOrder(BackendServer.ApiRequest request, String key, Object value) {
        Map<String, Object> order = store.orders.get(request.get("orderID"));
        if (order == null) return Store.error(6, "No order " + request.get("orderID") + ".");
        if ("cancelled".equals(order.get("status"))) return Store.error(7, "The order was cancelled.");
        order.put(key, value);
        if (!request.get("reason").isEmpty()) order.put("cancelReason", request.get("reason"));
        return Store.ok("orderID", order.get("orderID"), "status", order.get("status"), "state", shipmentState(order));
    }

    private Map<String, Object> renameBook(BackendServer.ApiRequest request) {
        Map<String, Object> book = store.books.computeIfAbsent(request.get("book_id"), k -> Json.obj("bookID", k));
        book.put("name", request.get("new_name"));
        book.put("renamed", true);
        return Store.ok("book", book);
    }

    /** The app reports a book's state (opened, edited, in cart...) with its cart id. */
    private Map<String, Object> trackBook(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        Map<String, Object> book = store.books.computeIfAbsent(request.get("book_id"), k -> Json.obj("bookID", k, "name", "Photo book"));
        book.put("cart_id", request.get("cart_id"));
        book.put("status", request.get("status"));
        if (!book.containsKey("state")) book.put("state", "saved");
        if (account != null) book.put("email", account.email);
        return Store.ok("book", book);
    }

    private List<String> bookIds(BackendServer.ApiRequest request) {
        String ids = request.get("bookIDs[]");
        return ids.isEmpty() ? new ArrayList<>() : Arrays.asList(ids.split(","));
    }

    /** New saved books copied from ordered ones, each with the book data its order's cart carried. */
    private Map<String, Object> reorder(BackendServer.ApiRequest request) {
        List<Object> copies = new ArrayList<>();
        Map<String, Object> reorderBooks = new LinkedHashMap<>();
        for (String id : bookIds(request)) {
            Map<String, Object> json = null;
            for (Map<String, Object> order : store.orders.values()) {
                if (photobooksOf(order).containsKey(id)) json = Store.asMap(photobooksOf(order).get(id));
            }
            Map<String, Object> book = store.books.get(id);
            if (book == null && json == null) return Store.error(8, "No book " + id + ".");
            Map<String, Object> copy = new LinkedHashMap<>(book == null ? Json.obj("name", json.get("book_name")) : book);
            copy.put("bookID", store.nextId("B"));
            copy.put("state", "saved");
            copy.put("reorder_of", id);
            copy.remove("orderID");
            store.books.put(String.valueOf(copy.get("bookID")), copy);
            copies.add(copy);
            if (json != null) {
                Map<String, Object> reordered = new LinkedHashMap<>(json);
                reordered.put("photobookID", copy.get("bookID"));
                reorderBooks.put(String.valueOf(copy.get("bookID")), reordered);
            }
        }
        return Store.ok("books", copies, "reorderBook", reorderBooks);
    }

    private Map<String, Object> books(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        String email = account != null ? account.email : request.get("email");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> book : store.books.values()) {
            if (email.equalsIgnoreCase(String.valueOf(book.get("email"))) && !"deleted".equals(book.get("state"))) list.add(book);
        }
        return Store.ok("books", list);
    }

    private Map<String, Object> book(BackendServer.ApiRequest request) {
        Map<String, Object> book = store.books.get(request.get("bookId"));
        if (book == null) return Store.error(8, "No book " + request.get("bookId") + ".");
        return Store.ok("book", book);
    }

    private Map<String, Object> updateBooks(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        String action = request.get("action");
        List<String> ids = bookIds(request);
        int changed = 0;
        for (Map<String, Object> book : store.books.values()) {
            boolean mine = account != null && account.email.equalsIgnoreCase(String.valueOf(book.get("email")));
            if ((ids.isEmpty() && mine) || ids.contains(String.valueOf(book.get("bookID")))) {
                book.put("state", action.equals("delete") ? "deleted" : book.getOrDefault("state", "saved"));
                book.put("last_action", action);
                changed++;
            }
        }
        return Store.ok("changed", changed);
    }
}
