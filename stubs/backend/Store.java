/*
 * Stand-in for the shop's server (part of the local backend stand-in): the server's state, kept
 * in memory, and the data files it loads (price table, promo codes, launch data).
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Store {

    /** An account, keyed by lower-case e-mail. */
    public static class Account {
        public String email;
        public String passwordHash;
        public String firstName = "";
        public String lastName = "";
        public String phone = "";
        public String inviteCode;
        public String clientId;
        public String country = "US";
        public String socialId = "";
        public String resetToken;
        public int credits;
        /** The newest order's id ("" before the first order); the app's "returning user" test. */
        public String lastOrderNo = "";
        /** The server's switches of the drawer's My deals and holiday card rows for this account. */
        public boolean myDealsInDrawer = true;
        public boolean holidayCards = true;
        /** The card the user asked to remember (its last digits) and the agreement to charge it again. */
        public String ccNum = "";
        public String rechargeAgreementId = "";
        public final List<Map<String, Object>> earnHistory = new ArrayList<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Session key to account e-mail. */
    public final Map<String, String> sessions = new LinkedHashMap<>();
    /** Saved books (projects), by book id; each holds "email", "name", "state", "cart_id"... */
    public final Map<String, Map<String, Object>> books = new LinkedHashMap<>();
    /** Uploaded photos, by photo id; the bytes of local uploads are in photoData. */
    public final Map<String, Map<String, Object>> photos = new LinkedHashMap<>();
    public final Map<String, byte[]> photoData = new LinkedHashMap<>();
    /** Placed orders, by order id, in order of placing. */
    public final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    /** Every tracking call kept as it came: method plus fields. */
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    /** Every call's method name, in order (for a look at what the app asked). */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Every call's device id (its "_device" field), in the same order as calls. */
    public final List<String> devices = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    public final Map<String, String> pushTokens = new LinkedHashMap<>();
    /** The last push sent to each device (by its "_device" id), until its next launch repeats it. */
    public final Map<String, Map<String, String>> lastPushes = new LinkedHashMap<>();

    public final Map<String, Object> prices;
    public final List<Object> promos;
    public final Map<String, Object> launch;
    /** The deals: offers, designs and their price table (deals.json). */
    public final Map<String, Object> deals;

    private final AtomicLong sequence = new AtomicLong(1000);

    public Store(File dataDir) throws IOException {
        prices = readObject(new File(dataDir, "prices.json"));
        promos = asList(readObject(new File(dataDir, "promos.json")).get("promos"));
        launch = readObject(new File(dataDir, "launch.json"));
        deals = readObject(new File(dataDir, "deals.json"));
    }

    private static Map<String, Object> readObject(File file) throws IOException {
        Map<String, Object> map = Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (map == null) throw new IOException("not a JSON object: " + file);
        return map;
    }

    public synchronized void log(BackendServer.ApiRequest request) {
        calls.add(request.method);
        devices.add(request.fields.get("_device"));
    }

    /**
     * The shop's push tool: sends the data to the device (its "_device" id). The push gets its
     * message id ("msg_id") and names the order it is about ("order_id", empty for none), and is
     * kept as that device's last push; the returned fields are what the device's messaging service
     * receives.
     */
    public synchronized Map<String, String> sendPush(String device, Map<String, String> data) {
        Map<String, String> push = new LinkedHashMap<>(data);
        push.put("msg_id", nextId("M"));
        push.putIfAbsent("order_id", "");
        lastPushes.put(device, push);
        return push;
    }

    public String nextId(String prefix) {
        return prefix + sequence.incrementAndGet();
    }

    public synchronized String newSession(Account account) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, account.email);
        return key;
    }

    /** The account of the request's session key, or null when it has none or an unknown one. */
    public synchronized Account accountOf(BackendServer.ApiRequest request) {
        String email = sessions.get(request.session());
        return email == null ? null : accounts.get(email);
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> map = Json.obj(keyValues);
        map.put("result", true);
        return map;
    }

    /** The app reads "result" false, "error" (3 = session expired) and "message". */
    public static Map<String, Object> error(int code, String message) {
        return Json.obj("result", false, "error", code, "message", message);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    public static double number(Object value, double fallback) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return value == null ? fallback : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static double money(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
