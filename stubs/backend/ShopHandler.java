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
                case "products.checkout":
                case "prints.checkout_upsell": return checkout(request);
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
                case "selfservice.cancel_order": return changeOrder(request, "status", "cancelled");
                case "selfservice.change_order_address": return changeOrder(request, "addressID", request.get("addressID"));
                case "selfservice.add_gift_message": return changeOrder(request, "giftMessage", request.get("giftMessage"));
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
                double unit = Store.number(product.get("price"), 0);
                subtotal += unit * quantity;
                count += quantity;
                lines.add(Json.obj("bookID", book.getKey(), "print", entry.getKey(), "name", product.get("name"),
                        "quantity", quantity, "unit_price", unit, "price", Store.money(unit * quantity)));
                groupItems.put(entry.getKey(), Json.obj("caption", product.get("name"), "qty", quantity,
                        "price", unit, "amount", Store.money(unit * quantity), "free", 0));
            }
        }
        Map<String, Object> shippingTable = Store.asMap(store.prices.get("shipping"));
        String method = String.valueOf(cart.getOrDefault("shippingMethod", "standard"));
        double shipping = count == 0 ? 0 : Store.number(shippingTable.getOrDefault(method, shippingTable.get("standard")), 0);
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
        Map<String, Object> shippingNames = Store.asMap(store.prices.get("shipping_names"));
        return Store.ok("currency", store.prices.get("currency"), "items", groups, "lines", lines, "quantity", count,
                // shipMethod names the method: the cart and the confirmation show it as the shipping line's label.
                "shippingMethod", method, "shipMethod", shippingNames.getOrDefault(method, shippingNames.get("stdship")),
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
        return priceCart(cart, promoOf(request, cart));
    }

    private Map<String, Object> preCheckout(BackendServer.ApiRequest request) {
        Map<String, Object> cart = cartOf(request);
        Map<String, Object> price = priceCart(cart, promoOf(request, cart));
        if (Store.number(price.get("quantity"), 0) == 0) return Store.error(4, "The cart is empty.");
        price.put("cartID", cart.getOrDefault("cartID", request.get("cartID")));
        return price;
    }

    private Map<String, Object> checkout(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        Map<String, Object> cart = cartOf(request);
        Map<String, Object> price = priceCart(cart, promoOf(request, cart));
        if (Store.number(price.get("quantity"), 0) == 0) return Store.error(4, "The cart is empty.");
        if (Store.number(price.get("total"), 0) > 0 && !paymentsApproved) {
            return Store.error(5, "The payment was declined.");
        }
        String orderId = store.nextId("FP");
        Map<String, Object> order = Json.obj("orderID", orderId, "id", orderId, "type", "FP", "order_type", "FP", "status", "placed",
                "email", account != null ? account.email : request.get("email"),
                "cartID", cart.getOrDefault("cartID", request.get("cartID")),
                "date", LocalDate.now().toString(), "date_ordered", LocalDate.now().toString(),
                "ShippingAddress", cart.get("ShippingAddress"), "ship", cart.get("ShippingAddress"),
                "books", new ArrayList<>(Store.asMap(cart.get("photobooks")).keySet()), "summary", price,
                "total", price.get("total"), "amount", price.get("total"), "currency", price.get("currency"),
                "method", request.method);
        store.orders.put(orderId, order);
        for (Object bookId : Store.asList(order.get("books"))) {
            Map<String, Object> book = store.books.computeIfAbsent(String.valueOf(bookId), k -> Json.obj("bookID", k, "name", "Photo book"));
            book.put("state", "purchased");
            book.put("orderID", orderId);
            book.put("email", order.get("email"));
        }
        Map<String, Object> orderInfo = new LinkedHashMap<>(price);
        orderInfo.put("orderID", orderId);
        Map<String, Object> answer = Store.ok("orderID", orderId, "orderInfo", orderInfo, "order", order);
        answer.putAll(Json.obj("total", price.get("total"), "is_first_order", countOrders(order.get("email")) == 1));
        return answer;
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
            List<Object> books = new ArrayList<>();
            for (Object line : Store.asList(Store.asMap(order.get("summary")).get("lines"))) {
                Map<String, Object> item = Store.asMap(line);
                Map<String, Object> book = Store.asMap(store.books.get(String.valueOf(item.get("bookID"))));
                books.add(Json.obj("id", item.get("bookID"), "book_name", book.getOrDefault("name", item.get("name")),
                        "size", item.get("print"), "quantity", item.get("quantity"), "amount", item.get("price")));
            }
            list.add(Json.obj("id", order.get("orderID"), "orderID", order.get("orderID"), "order_type", order.get("order_type"),
                    "state", state, "status", order.get("status"), "date_ordered", order.get("date_ordered"),
                    "amount", order.get("amount"), "currency", order.get("currency"), "ship", order.get("ship"),
                    "books", books, "quantity", Store.asMap(order.get("summary")).get("quantity")));
        }
        return Store.ok("orders", list);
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
        Map<String, Object> answer = Store.ok();
        answer.putAll(order);
        answer.put("result", true);
        answer.put("state", shipmentState(order));
        if (!request.get("bookID").isEmpty()) answer.put("book", store.books.get(request.get("bookID")));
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

    private Map<String, Object> invoice(BackendServer.ApiRequest request) {
        Map<String, Object> order = store.orders.get(request.get("order_id"));
        if (order == null) return Store.error(6, "No order " + request.get("order_id") + ".");
        Map<String, Object> summary = Store.asMap(order.get("summary"));
        StringBuilder text = new StringBuilder("Invoice for order " + order.get("orderID") + " of " + order.get("date") + "\n");
        for (Object line : Store.asList(summary.get("lines"))) {
            Map<String, Object> item = Store.asMap(line);
            text.append(item.get("quantity")).append(" x ").append(item.get("name")).append(": ").append(item.get("price")).append('\n');
        }
        text.append("Shipping: ").append(summary.get("shipping")).append("\nDiscount: ").append(summary.get("discount"))
                .append("\nTotal: ").append(summary.get("total")).append(' ').append(summary.get("currency"));
        return Store.ok("orderID", order.get("orderID"), "type", request.get("type"), "invoice", text.toString(), "summary", summary);
    }

    private Map<String, Object> giftMessageLink(BackendServer.ApiRequest request) {
        Map<String, Object> order = store.orders.get(request.get("order_id"));
        if (order == null) return Store.error(6, "No order " + request.get("order_id") + ".");
        return Store.ok("link", "gift/" + order.get("orderID"), "giftMessage", order.getOrDefault("giftMessage", ""));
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

    private Map<String, Object> reorder(BackendServer.ApiRequest request) {
        List<Object> copies = new ArrayList<>();
        for (String id : bookIds(request)) {
            Map<String, Object> book = store.books.get(id);
            if (book == null) return Store.error(8, "No book " + id + ".");
            Map<String, Object> copy = new LinkedHashMap<>(book);
            copy.put("bookID", store.nextId("B"));
            copy.put("state", "saved");
            copy.put("reorder_of", id);
            copy.remove("orderID");
            store.books.put(String.valueOf(copy.get("bookID")), copy);
            copies.add(copy);
        }
        return Store.ok("books", copies);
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
