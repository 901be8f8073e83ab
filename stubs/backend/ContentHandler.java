/*
 * Stand-in for the shop's server (part of the local backend stand-in): app launch data (country,
 * products, settings with the price tables of prices.json) from its data files, templates, photo
 * uploads kept and listed, word checks and every tracking call, which is kept as it came; the
 * template library update (the layouts of launch.json's "templates", served as a zip); the images
 * of the settings' background patterns and themes.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentHandler {
    /** While set (a test's call), photo uploads are turned away, as by a server that cannot store them. */
    public static volatile boolean refuseUploads = false;
    private final Store store;

    public ContentHandler(Store store) {
        this.store = store;
    }

    public Map<String, Object> handle(BackendServer.ApiRequest request) {
        synchronized (store) {
            switch (request.method) {
                case "app.launch": return launch(request);
                case "site.get_region": return Store.ok("region", region(request));
                case "site.get_products":
                case "products.list": return Store.ok("products", store.launch.get("products"), "country", country(request));
                case "site.app_upgrade": return upgrade(request);
                case "site.get_mydeals_drawer": return Store.ok("deals", store.launch.get("deals"));
                case "books.query_template_update_new": return templateUpdate(request);
                case "books.get_templates":
                case "padesign.get_templates_v2": return templates(request);
                case "books.fetch_template": return template(request);
                case "prints.upload.local": return uploadLocal(request);
                case "prints.upload.remote": return uploadRemote(request);
                case "slazzer.remove_image_background_with_binary": return cutout(uploadLocal(request));
                case "slazzer.remove_image_background": return cutout(request);
                case "albums.list": return albums(request);
                case "albums.album": return album(request);
                case "service.check_bad_words": return badWords(request);
                case "service.get_google_access_token": return googleToken(request);
                case "customer.smartystreets_address_auto_complete": return addresses(request);
                case "site.create_feedback": return feedback(request);
                case "site.register_push": return registerPush(request);
                default:
                    // Tracking, choice and event calls: kept with all their fields.
                    if (request.method.contains("track") || request.method.contains("choice")
                            || request.method.startsWith("site.") || request.method.startsWith("livechat.")
                            || request.method.startsWith("perks.") || request.method.startsWith("service.")
                            || request.method.startsWith("shutterstocks.")) {
                        return track(request);
                    }
                    return null;
            }
        }
    }

    /** The country: the region of "_language" (e.g. en-GB or de_AT gives GB or AT) when the shop sells there. */
    private String country(BackendServer.ApiRequest request) {
        String language = request.get("_language");
        int separator = Math.max(language.indexOf('-'), language.indexOf('_'));
        String region = separator >= 0 ? language.substring(separator + 1).toUpperCase(Locale.ROOT) : "";
        List<Object> countries = Store.asList(store.launch.get("countries"));
        return countries.contains(region) ? region : String.valueOf(store.launch.get("default_country"));
    }

    /** The request's country as the app names regions: "PB" and the code, the US as "BPUS", GB as "PBUK". */
    private String region(BackendServer.ApiRequest request) {
        String country = country(request);
        return country.equals("US") ? "BPUS" : "PB" + (country.equals("GB") ? "UK" : country);
    }

    /** "multiple_data" names the parts wanted ({"register":{..},"customer":{..}}); each is answered. */
    private Map<String, Object> launch(BackendServer.ApiRequest request) {
        Map<String, Object> wanted = Json.parseObject(request.get("multiple_data"));
        Map<String, Object> answer = Store.ok("country", country(request));
        if (wanted == null) wanted = Json.obj("register", null, "preferences", null);
        for (String part : wanted.keySet()) {
            if (part.equals("customer")) {
                Store.Account account = store.accountOf(request);
                answer.put("customer", account == null ? Json.obj() : AccountHandler.info(account, request.session()));
            } else if (part.equals("register")) {
                // The user's standing: orders placed by the session's account.
                Map<String, Object> register = new java.util.LinkedHashMap<>(Store.asMap(store.launch.get("register")));
                Store.Account account = store.accountOf(request);
                int orders = 0;
                for (Map<String, Object> order : store.orders.values()) {
                    if (account != null && account.email.equals(order.get("email"))) orders++;
                }
                register.put("order_count", orders);
                register.put("new_user", account == null || orders == 0);
                register.put("promo_overlay_info", promoOverlay(request, register.get("promo_overlay_info"), account == null || orders == 0));
                // The device's last push is repeated once, at its next launch.
                Map<String, String> push = store.lastPushes.remove(request.get("_device"));
                if (push != null) register.put("last_push", push);
                answer.put(part, register);
            } else if (part.equals("preferences")) {
                Map<String, Object> preferences = new java.util.LinkedHashMap<>(Store.asMap(store.launch.get(part)));
                preferences.put("products", DealsHandler.served(store.deals.get("upsell_products"), request.base));
                preferences.put("priceTable", priceTable(null));
                preferences.put("priceTable_pb_free57", priceTable(String.valueOf(store.prices.get("free_book"))));
                preferences.put("priceTable_pb_nofree57", priceTable(null));
                // The background images are named relative to this server.
                if (preferences.containsKey("wrendaSpecific")) {
                    preferences.put("wrendaSpecific", Json.parseObject(Json.write(preferences.get("wrendaSpecific"))
                            .replace("\"backgrounds/", "\"" + request.base + "backgrounds/")));
                }
                preferences.put("paymentMethods", Store.asMap(store.launch.get("payment_methods")).getOrDefault(country(request), List.of()));
                answer.put(part, preferences);
            } else if (store.launch.containsKey(part)) {
                answer.put(part, store.launch.get(part));
            }
        }
        store.events.add(Json.obj("method", request.method, "client_params", request.get("client_params"),
                "experiment_names", request.get("experiment_names")));
        return answer;
    }

    /**
     * The promo overlay of the campaign the shop runs (the register's "promo_overlay_info" in the
     * launch data: its promo code, page, start and end), for this user: the page's address on this
     * server, first_launch as the app's client_params say, new_customer from the orders. Without
     * a campaign, or when its code is no promo of promos.json, it holds no promo (the app then
     * drops the overlay it kept).
     */
    private Map<String, Object> promoOverlay(BackendServer.ApiRequest request, Object campaign, boolean newCustomer) {
        Map<String, Object> overlay = new java.util.LinkedHashMap<>(Store.asMap(campaign));
        String code = String.valueOf(overlay.remove("promo"));
        boolean known = false;
        for (Object promo : store.promos) known |= code.equalsIgnoreCase(String.valueOf(Store.asMap(promo).get("code")));
        if (!known) return Json.obj();
        Map<String, Object> client = Json.parseObject(request.get("client_params"));
        overlay.put("promo", code);
        overlay.put("url", request.base + overlay.remove("page") + "?promo=" + code);
        overlay.put("first_launch", client != null && "1".equals(client.get("first_launch")) ? 1 : 0);
        overlay.put("new_customer", newCustomer ? 1 : 0);
        return overlay;
    }

    /**
     * The book prices of prices.json as a price table the app reads, by product code: one tier
     * for any quantity; the free book (if any) comes with one free.
     */
    private Map<String, Object> priceTable(String freeBook) {
        Map<String, Object> table = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> product : Store.asMap(store.prices.get("products")).entrySet()) {
            Map<String, Object> item = Store.asMap(product.getValue());
            if (!item.containsKey("caption")) continue;
            table.put(product.getKey(), Json.obj("caption", item.get("caption"), "extraPagePrice", item.get("extra_page"),
                    "freeNum", product.getKey().equals(freeBook) ? 1 : 0,
                    "items", List.of(Json.obj("lowNum", 1, "highNum", 999, "price", item.get("price")))));
        }
        return table;
    }

    private Map<String, Object> upgrade(BackendServer.ApiRequest request) {
        String latest = String.valueOf(store.launch.get("latest_version"));
        boolean older = compareVersions(request.get("latest_version"), latest) < 0;
        return Store.ok("need_upgrade", older, "latest_version", latest);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? (int) Store.number(x[i], 0) : 0, q = i < y.length ? (int) Store.number(y[i], 0) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private Map<String, Object> templates(BackendServer.ApiRequest request) {
        Map<String, Object> templates = Store.asMap(store.launch.get("templates"));
        String version = String.valueOf(templates.get("version"));
        boolean update = compareVersions(request.get("version"), version) < 0;
        return Store.ok("version", version, "update", update, "templates", update || request.get("version").isEmpty() ? templates.get("list") : new ArrayList<>());
    }

    /**
     * The template library update as LayoutTemplateManager reads it: the library version, the
     * templates added since the app's version and the address of the zip that holds them.
     */
    private Map<String, Object> templateUpdate(BackendServer.ApiRequest request) {
        Map<String, Object> templates = Store.asMap(store.launch.get("templates"));
        String version = String.valueOf(templates.get("version"));
        List<Object> added = new ArrayList<>();
        if (compareVersions(request.get("template_lib_ver"), version) < 0) {
            for (Object item : Store.asList(templates.get("layouts"))) {
                added.add(Json.obj("id", layoutFileId(Store.asMap(item)), "slot", added.size()));
            }
        }
        return Store.ok("data", Json.obj("template_lib_ver", version, "added", added,
                "inc-package", added.isEmpty() ? "" : request.base + "templates/update.zip"));
    }

    private static String layoutFileId(Map<String, Object> layout) {
        return layout.get("id") + "." + layout.get("ver");
    }

    /** The zip of the library's layouts, one "id.ver.json" entry each. */
    private byte[] templateZip() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (Object item : Store.asList(Store.asMap(store.launch.get("templates")).get("layouts"))) {
                zip.putNextEntry(new java.util.zip.ZipEntry(layoutFileId(Store.asMap(item)) + ".json"));
                zip.write(Json.write(item).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private Map<String, Object> template(BackendServer.ApiRequest request) {
        for (Object item : Store.asList(Store.asMap(store.launch.get("templates")).get("list"))) {
            if (String.valueOf(Store.asMap(item).get("id")).equals(request.get("template"))) return Store.ok("data", item);
        }
        return Store.error(9, "No template " + request.get("template") + ".");
    }

    /** A photo file sent by the app is kept; its URL on this server is answered. */
    private Map<String, Object> uploadLocal(BackendServer.ApiRequest request) {
        if (request.files.isEmpty()) return Store.error(10, "No file was sent.");
        if (refuseUploads) return Store.error(13, "The photo could not be stored.");
        String field = request.files.keySet().iterator().next();
        String id = store.nextId("P");
        store.photoData.put(id, request.files.get(field));
        return keepPhoto(request, id, request.base + "photos/" + id, request.fileNames.get(field), request.files.get(field).length);
    }

    /** A photo the server is to fetch from its own address (cloud albums): kept by URL. */
    private Map<String, Object> uploadRemote(BackendServer.ApiRequest request) {
        String url = request.get("imageUrl").isEmpty() ? request.get("image_url") : request.get("imageUrl");
        if (url.isEmpty()) return Store.error(10, "No image URL was sent.");
        return keepPhoto(request, store.nextId("P"), url, request.get("fileName"), (long) Store.number(request.get("file_size"), 0));
    }

    private Map<String, Object> keepPhoto(BackendServer.ApiRequest request, String id, String url, String name, long size) {
        Map<String, Object> photo = Json.obj("photo_id", id, "guid", id, "url", url, "fileName", name, "size", size,
                "cartID", request.get("CartID"), "hash", request.get("hash"), "source", request.get("source"),
                "photoCreateTime", request.get("photoCreateTime"), "photobookid", request.get("photobookid"),
                "datetime", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        store.photos.put(id, photo);
        Map<String, Object> answer = Store.ok();
        answer.putAll(photo);
        answer.put("backup_url", url);
        answer.put("image_url", url);
        return answer;
    }

    /**
     * The background-removal engine's stand-in: the cut-out of a kept photo is the photo itself,
     * answered as the engine's output URL.
     */
    private Map<String, Object> cutout(Map<String, Object> uploaded) {
        if (Boolean.TRUE.equals(uploaded.get("result"))) {
            uploaded.put("data", Json.obj("output_image_url", uploaded.get("url")));
        }
        return uploaded;
    }

    private Map<String, Object> cutout(BackendServer.ApiRequest request) {
        Map<String, Object> photo = store.photos.get(request.get("guid"));
        if (photo == null) return Store.error(12, "No photo " + request.get("guid") + ".");
        return Store.ok("guid", request.get("guid"), "data", Json.obj("output_image_url", photo.get("url")));
    }

    /** Albums are the carts the photos were uploaded for. */
    private Map<String, Object> albums(BackendServer.ApiRequest request) {
        Map<String, Object> albums = new java.util.LinkedHashMap<>();
        for (Map<String, Object> photo : store.photos.values()) {
            Map<String, Object> album = Store.asMap(albums.computeIfAbsent(String.valueOf(photo.get("cartID")),
                    k -> Json.obj("album_id", k, "name", "Cart " + k, "count", 0L)));
            album.put("count", (long) Store.number(album.get("count"), 0) + 1);
            album.putIfAbsent("cover", Json.obj("sizes", sizes(photo)));
        }
        return Store.ok("albums", page(new ArrayList<>(albums.values()), request));
    }

    /** The photos of one album, each as the picker reads it: id, url, sizes, width, height, date. */
    private Map<String, Object> album(BackendServer.ApiRequest request) {
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> photo : store.photos.values()) {
            if (String.valueOf(photo.get("cartID")).equals(request.get("album_id"))) {
                Map<String, Object> listed = new java.util.LinkedHashMap<>(photo);
                listed.putAll(Json.obj("id", photo.get("photo_id"), "sizes", sizes(photo), "date", photo.get("datetime")));
                listed.putAll(dimensions(store.photoData.get(String.valueOf(photo.get("photo_id")))));
                photos.add(listed);
            }
        }
        return Store.ok("album_id", request.get("album_id"), "photos", page(photos, request), "total", photos.size());
    }

    /** The width and height of an image's bytes (0 for none or an unreadable image). */
    private static Map<String, Object> dimensions(byte[] image) {
        long width = 0, height = 0;
        try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(image == null ? new byte[0] : image))) {
            java.util.Iterator<javax.imageio.ImageReader> readers = javax.imageio.ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                javax.imageio.ImageReader reader = readers.next();
                reader.setInput(in);
                width = reader.getWidth(0);
                height = reader.getHeight(0);
                reader.dispose();
            }
        } catch (java.io.IOException e) {
            // an unreadable image has no size
        }
        return Json.obj("width", width, "height", height);
    }

    /** A kept photo's sizes (small "s" and medium "ms"): the photo itself. */
    private static Map<String, Object> sizes(Map<String, Object> photo) {
        return Json.obj("s", Json.obj("url", photo.get("url")), "ms", Json.obj("url", photo.get("url")));
    }

    /**
     * Google's token exchange as the shop's server does it for the picker: the sign-in's code (or a
     * refresh token) gives an access token, under "jsonObj".
     */
    private Map<String, Object> googleToken(BackendServer.ApiRequest request) {
        boolean refresh = request.get("grant_type").equals("refresh_token");
        String grant = refresh ? request.get("refresh_token") : request.get("code");
        if (grant.isEmpty()) return Store.error(11, "No code was sent.");
        // Unlike Google's token endpoint, which checks the code and issues its own opaque tokens,
        // this stub accepts any non-empty grant and builds the tokens from it: code abc gives
        // access token google-token-abc and refresh token google-refresh-abc. Such tokens are
        // never accepted by Google's APIs. A refresh with token r gives google-token-r and passes
        // r back as the refresh token.
        return Store.ok("success", true, "jsonObj", Json.obj("access_token", "google-token-" + grant, "token_type", "Bearer",
                "expires_in", 3600L, "refresh_token", refresh ? grant : "google-refresh-" + grant));
    }

    private static List<Object> page(List<Object> list, BackendServer.ApiRequest request) {
        int from = (int) Math.min(list.size(), Store.number(request.get("from"), 0));
        int limit = (int) Store.number(request.get("limit"), list.size());
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(0, limit))));
    }

    private Map<String, Object> badWords(BackendServer.ApiRequest request) {
        Map<String, Object> sentences = Json.parseObject(request.get("sentences"));
        boolean fullMatch = request.get("full_match").equals("1");
        Map<String, Object> found = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> sentence : (sentences == null ? Json.obj() : sentences).entrySet()) {
            List<Object> words = new ArrayList<>();
            String text = String.valueOf(sentence.getValue()).toLowerCase(Locale.ROOT);
            for (Object bad : Store.asList(store.launch.get("bad_words"))) {
                String word = String.valueOf(bad);
                // Each place the word stands, as the app marks it: where it starts and how long it is.
                String pattern = java.util.regex.Pattern.quote(word);
                java.util.regex.Matcher at = java.util.regex.Pattern.compile(fullMatch ? "\\b" + pattern + "\\b" : pattern).matcher(text);
                while (at.find()) words.add(Json.obj("word", word, "start_point", at.start(), "length", word.length()));
            }
            if (!words.isEmpty()) found.put(sentence.getKey(), words);
        }
        return Store.ok("has_bad_words", !found.isEmpty(), "badwords", found);
    }

    private Map<String, Object> addresses(BackendServer.ApiRequest request) {
        List<Object> hits = new ArrayList<>();
        String prefix = request.get("address1").toLowerCase(Locale.ROOT);
        for (Object item : Store.asList(store.launch.get("addresses"))) {
            Map<String, Object> address = Store.asMap(item);
            if (String.valueOf(address.get("address1")).toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (request.get("state").isEmpty() || request.get("state").equalsIgnoreCase(String.valueOf(address.get("state"))))) {
                hits.add(address);
            }
        }
        return Store.ok("suggestions", hits);
    }

    private Map<String, Object> feedback(BackendServer.ApiRequest request) {
        Map<String, Object> ticket = Json.obj("ticket", store.nextId("T"), "fields", request.fields, "files", new ArrayList<>(request.fileNames.values()));
        store.feedback.add(ticket);
        return Store.ok("ticket", ticket.get("ticket"));
    }

    private Map<String, Object> registerPush(BackendServer.ApiRequest request) {
        if (request.get("pushToken").isEmpty()) return Store.error(11, "No push token.");
        store.pushTokens.put(request.get("_device"), request.get("pushToken"));
        if (!request.get("cleanup_device_id").isEmpty()) store.pushTokens.remove(request.get("cleanup_device_id"));
        return Store.ok();
    }

    private Map<String, Object> track(BackendServer.ApiRequest request, Object... extra) {
        Map<String, Object> event = Json.obj("method", request.method);
        event.putAll(request.fields);
        store.events.add(event);
        return Store.ok(extra);
    }

    /**
     * The image of a background pattern or theme of the launch settings: a tile in its two
     * "tile" colours, the second as a disc on the first.
     */
    private byte[] background(String name) {
        Map<String, Object> info = Store.asMap(Store.asMap(Store.asMap(store.launch.get("preferences")).get("wrendaSpecific")).get("background_info"));
        Object entry = Store.asMap(info.get("patterns")).get(name);
        if (entry == null) entry = Store.asMap(info.get("themes")).get(name);
        if (entry == null) return null;
        List<Object> tile = Store.asList(Store.asMap(entry).get("tile"));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                boolean disc = (x - 32) * (x - 32) + (y - 32) * (y - 32) < 20 * 20;
                image.setRGB(x, y, Integer.parseInt(String.valueOf(tile.get(disc ? 1 : 0)).substring(1), 16));
            }
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", bytes);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Stored photo bytes for GET /photos/ID. */
    public byte[] file(String path) {
        synchronized (store) {
            if (path.equals("/templates/update.zip")) return templateZip();
            if (path.startsWith("/backgrounds/")) return background(path.substring("/backgrounds/".length()).replace(".png", ""));
            if (path.startsWith("/offers/")) return DealsHandler.image(store.deals, path.substring("/offers/".length()));
            return path.startsWith("/photos/") ? store.photoData.get(path.substring("/photos/".length())) : null;
        }
    }
}
