/*
 * Stand-in for the shop's server (part of the local backend stand-in): app launch data (country,
 * products, settings with the price tables of prices.json) from its data files, templates, photo
 * uploads kept and listed, word checks and every tracking call, which is kept as it came; the
 * template library update (the layouts of launch.json's "templates", served as a zip).
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContentHandler {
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

    /** The country: the region of "_language" (e.g. en-GB gives GB) when the shop sells there. */
    private String country(BackendServer.ApiRequest request) {
        String language = request.get("_language");
        String region = language.contains("-") ? language.substring(language.indexOf('-') + 1).toUpperCase(Locale.ROOT) : "";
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
                answer.put(part, register);
            } else if (part.equals("preferences")) {
                Map<String, Object> preferences = new java.util.LinkedHashMap<>(Store.asMap(store.launch.get(part)));
                preferences.put("priceTable", priceTable(null));
                preferences.put("priceTable_pb_free57", priceTable(String.valueOf(store.prices.get("free_book"))));
                preferences.put("priceTable_pb_nofree57", priceTable(null));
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
            album.putIfAbsent("cover", photo.get("url"));
        }
        return Store.ok("albums", page(new ArrayList<>(albums.values()), request));
    }

    private Map<String, Object> album(BackendServer.ApiRequest request) {
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> photo : store.photos.values()) {
            if (String.valueOf(photo.get("cartID")).equals(request.get("album_id"))) photos.add(photo);
        }
        return Store.ok("album_id", request.get("album_id"), "photos", page(photos, request), "total", photos.size());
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

    /** Stored photo bytes for GET /photos/ID. */
    public byte[] file(String path) {
        synchronized (store) {
            if (path.equals("/templates/update.zip")) return templateZip();
            return path.startsWith("/photos/") ? store.photoData.get(path.substring("/photos/".length())) : null;
        }
    }
}
