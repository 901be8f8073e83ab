/*
 * Stand-in for the shop's server: a small HTTP server on localhost (JDK com.sun.net.httpserver)
 * that answers the app's API calls. Every call names its API method in the "_method" query
 * parameter (or in the path after "/api/"); the fields come as a form or multipart body. One
 * dispatcher hands each method to the handler that owns it: accounts, shop (books, prices,
 * carts, orders) or content (launch data, uploads, tracking).
 *
 * Start: java -cp target/classes backend.BackendServer [port] [dataDir]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Store store;
    private final AccountHandler accounts;
    private final ShopHandler shop;
    private final ContentHandler content;
    private final DealsHandler deals;

    private BackendServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        accounts = new AccountHandler(store);
        shop = new ShopHandler(store);
        content = new ContentHandler(store);
        deals = new DealsHandler(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        PhotoApiHandler.register(server);
        server.setExecutor(executor);
    }

    /** Starts a server on the port (0 picks a free one), with the data files in dataDir. */
    public static BackendServer start(int port, File dataDir) throws IOException {
        BackendServer backend = new BackendServer(port, dataDir);
        backend.server.start();
        return backend;
    }

    /**
     * The port the first server of this process took: later ones start on it again, as the app
     * keeps the network services it built (per country) with the server address of that time.
     */
    private static int firstPort;

    /**
     * Starts with the data files shipped beside this class (stubs/backend/data), on a free port the
     * first time and on that same port afterwards.
     */
    public static BackendServer start() throws IOException {
        BackendServer backend = start(firstPort, defaultDataDir());
        firstPort = backend.port();
        return backend;
    }

    public static File defaultDataDir() {
        String dir = System.getProperty("backend.data");
        return new File(dir != null ? dir : "stubs/backend/data");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's server setting points at, e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = args.length > 1 ? new File(args[1]) : defaultDataDir();
        BackendServer backend = start(port, dataDir);
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        int status = 200;
        byte[] raw = null;
        String contentType = "application/json; charset=utf-8";
        try {
            ApiRequest request = ApiRequest.read(exchange);
            if (request.method.isEmpty()) {
                // A plain GET of a stored file (an uploaded photo's URL) or a static page.
                String page = PageHandler.page(exchange.getRequestURI().getPath(), request.fields);
                raw = page != null ? page.getBytes(StandardCharsets.UTF_8) : content.file(exchange.getRequestURI().getPath());
                if (page != null) {
                    contentType = "text/html; charset=utf-8";
                    answer = null;
                } else if (raw == null) {
                    status = 404;
                    answer = Store.error(404, "not found: " + exchange.getRequestURI().getPath());
                } else {
                    contentType = "application/octet-stream";
                    answer = null;
                }
            } else {
                answer = dispatch(request);
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = Store.error(500, String.valueOf(e));
        }
        byte[] body = raw != null ? raw : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The one dispatcher: the method's prefix names the service that owns it. */
    Map<String, Object> dispatch(ApiRequest request) {
        store.log(request);
        Map<String, Object> answer = accounts.handle(request);
        if (answer == null) answer = shop.handle(request);
        if (answer == null) answer = content.handle(request);
        if (answer == null) answer = deals.handle(request);
        if (answer == null) answer = Store.error(404, "unknown method " + request.method);
        return answer;
    }

    /** One API call: its method name, its fields (query and body) and its uploaded files. */
    public static class ApiRequest {
        public String method = "";
        /** This server's address as the request named it, e.g. http://127.0.0.1:8080/ */
        public String base = "";
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();

        public String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        public String session() {
            return get("_sessionKey");
        }

        static ApiRequest read(HttpExchange exchange) throws IOException {
            ApiRequest request = new ApiRequest();
            request.base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            parseForm(exchange.getRequestURI().getRawQuery(), request.fields);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), request.fields);
            }
            String method = request.fields.get("_method");
            if (method == null) {
                String path = exchange.getRequestURI().getPath();
                method = path.startsWith("/api/") ? path.substring(5) : "";
            }
            request.method = method.trim();
            return request;
        }

        static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = decode(pair.substring(0, eq));
                String value = decode(pair.substring(eq + 1));
                // Repeated list fields ("bookIDs[]=a&bookIDs[]=b") are kept comma-joined.
                if (key.endsWith("[]") && into.containsKey(key)) value = into.get(key) + "," + value;
                into.put(key, value);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** Splits a multipart body; parts with a filename become files, the others fields. */
        static void parseMultipart(byte[] body, String boundary, ApiRequest into) {
            byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, marker, 0);
            while (start >= 0) {
                int partStart = start + marker.length;
                if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
                partStart += 2; // CRLF after the boundary line
                int next = indexOf(body, marker, partStart);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                if (headerEnd < 0 || headerEnd > next) break;
                String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                int dataEnd = next - 2; // CRLF before the next boundary
                byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                String name = headerValue(headers, "name");
                String fileName = headerValue(headers, "filename");
                if (name != null) {
                    if (fileName != null) {
                        into.files.put(name, data);
                        into.fileNames.put(name, fileName);
                    } else {
                        into.fields.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                start = next;
            }
        }

        private static String headerValue(String headers, String key) {
            String token = " " + key + "=\"";
            int i = headers.indexOf(token);
            if (i < 0) token = ";" + key + "=\"";
            i = headers.indexOf(token);
            if (i < 0) return null;
            int from = i + token.length();
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
