// Stand-in for dropbox-core-sdk's OkHttp3Requestor. This source takes the place of the served
// jar's class of the same name (compiled sources come first on the class path), so that the served
// DbxClientV2 built by the app answers from this machine instead of a Dropbox host: the Dropbox
// API v2 calls files/list_folder (+ /continue), files/get_metadata, files/download,
// files/get_temporary_link (its link: the file's file: URI) and files/get_thumbnail(_v2) are
// served from the albums folder (sdkstubs.AlbumsFolder, the system
// property "stubs.albums.dir"; "" is its root, each subfolder a Dropbox folder). A request without
// a bearer token is refused as an invalid access token.
package com.dropbox.core.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import sdkstubs.AlbumsFolder;

/**
 * Nothing goes over the network. answer serves every call in-process: it reads the bearer token
 * and the call argument (the Dropbox-API-Arg header, else the JSON body) and routes on the path
 * after "/2/". The OkHttp client is only stored, while Dropbox's requestor sends each call through
 * it.
 */
public class OkHttp3Requestor extends HttpRequestor {
    private final OkHttpClient client;

    public OkHttp3Requestor(OkHttpClient client) {
        if (client == null) {
            throw new NullPointerException("client");
        }
        this.client = client;
    }

    public static OkHttpClient defaultOkHttpClient() {
        // Builds a client with OkHttp's plain defaults; Dropbox's version also sets its own
        // connect, read and write timeouts.
        return new OkHttpClient.Builder().build();
    }

    public OkHttpClient getClient() {
        return client;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return answer(url, headers, new byte[0]);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new LocalUploader(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new LocalUploader(url, headers);
    }

    private final class LocalUploader extends Uploader {
        private final String url;
        private final Iterable<Header> headers;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        LocalUploader(String url, Iterable<Header> headers) {
            this.url = url;
            this.headers = headers;
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
            body.reset();
        }

        @Override
        public Response finish() throws IOException {
            return answer(url, headers, body.toByteArray());
        }
    }

    private static Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String token = null;
        String apiArg = null;
        for (Header header : headers) {
            if ("Authorization".equalsIgnoreCase(header.getKey()) && header.getValue().startsWith("Bearer ")) {
                token = header.getValue().substring("Bearer ".length()).trim();
            } else if ("Dropbox-API-Arg".equalsIgnoreCase(header.getKey())) {
                apiArg = header.getValue();
            }
        }
        try {
            // Any non-empty token passes, and only a missing or empty one gets the 401; Dropbox
            // checks the token itself.
            if (token == null || token.isEmpty()) {
                return error(401, "invalid_access_token", null);
            }
            int at = url.indexOf("/2/");
            String endpoint = at < 0 ? "" : url.substring(at + 3);
            int query = endpoint.indexOf('?');
            if (query >= 0) {
                endpoint = endpoint.substring(0, query);
            }
            JSONObject arg = apiArg != null ? new JSONObject(apiArg)
                    : new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            switch (endpoint) {
                case "files/list_folder":
                    return listFolder(arg.optString("path"), arg.optBoolean("recursive"), arg.optBoolean("include_media_info"));
                case "files/list_folder/continue":
                    return listFolderContinue(arg.optString("cursor"));
                case "files/get_metadata": {
                    File file = fileAt(arg.optString("path"));
                    if (file == null) {
                        return error(409, "path", "not_found");
                    }
                    return json(200, metadata(file, arg.optBoolean("include_media_info")), null);
                }
                case "files/get_temporary_link": {
                    File file = fileAt(arg.optString("path"));
                    if (file == null || !file.isFile()) {
                        return error(409, "path", "not_found");
                    }
                    return json(200, new JSONObject().put("metadata", metadata(file, false)).put("link", AlbumsFolder.uriOf(file)), null);
                }
                case "files/download":
                case "files/get_thumbnail":
                case "files/get_thumbnail_v2": {
                    String path = arg.optJSONObject("resource") != null
                            ? arg.optJSONObject("resource").optString("path") : arg.optString("path");
                    File file = fileAt(path);
                    if (file == null || !file.isFile()) {
                        return error(409, "path", "not_found");
                    }
                    Map<String, List<String>> responseHeaders = new HashMap<>();
                    String result = metadata(file, false).toString();
                    responseHeaders.put("dropbox-api-result", Collections.singletonList(result));
                    responseHeaders.put("Content-Type", Collections.singletonList("application/octet-stream"));
                    // Thumbnail calls return the whole file unscaled, where Dropbox sends a
                    // resized image.
                    return new Response(200, new ByteArrayInputStream(read(file)), responseHeaders);
                }
                default:
                    // Any other call, such as an upload, fails here with a 400 instead of reaching
                    // Dropbox.
                    return error(400, "Unknown API function: " + endpoint, null);
            }
        } catch (JSONException e) {
            return error(400, "Error in call: " + e.getMessage(), null);
        }
    }

    private static Response listFolder(String path, boolean recursive, boolean mediaInfo) throws JSONException {
        File folder = fileAt(path);
        if (folder == null || !folder.isDirectory()) {
            return error(409, "path", "not_found");
        }
        JSONArray entries = new JSONArray();
        addEntries(folder, recursive, mediaInfo, entries);
        JSONObject result = new JSONObject();
        result.put("entries", entries);
        result.put("cursor", "done:" + AlbumsFolder.relativePath(folder));
        // Every entry comes in one page, and the cursor only names the folder, so continuing never
        // reports a change made after the listing.
        result.put("has_more", false);
        return json(200, result, null);
    }

    private static Response listFolderContinue(String cursor) throws JSONException {
        if (cursor == null || !cursor.startsWith("done:")) {
            return error(409, "reset", null);
        }
        JSONObject result = new JSONObject();
        result.put("entries", new JSONArray());
        result.put("cursor", cursor);
        result.put("has_more", false);
        return json(200, result, null);
    }

    private static void addEntries(File folder, boolean recursive, boolean mediaInfo, JSONArray entries) throws JSONException {
        for (File sub : AlbumsFolder.albums(folder)) {
            entries.put(metadata(sub, mediaInfo));
            if (recursive) {
                addEntries(sub, true, mediaInfo, entries);
            }
        }
        for (File photo : AlbumsFolder.photos(folder)) {
            entries.put(metadata(photo, mediaInfo));
        }
    }

    /** The file below the albums folder at a Dropbox path ("" or "/" for the root). */
    private static File fileAt(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("id:")) {
            return AlbumsFolder.fileOfId(path.substring(3));
        }
        File root = AlbumsFolder.root();
        if (root == null) {
            return null;
        }
        String wanted = path.startsWith("/") ? path.substring(1) : path;
        if (wanted.isEmpty()) {
            return root;
        }
        File found = AlbumsFolder.resolve(wanted);
        if (found != null) {
            return found;
        }
        // Dropbox paths are case-insensitive (path_lower): look the names up ignoring case.
        File current = root;
        for (String name : wanted.split("/")) {
            File next = null;
            File[] children = current.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(name)) {
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    private static JSONObject metadata(File file, boolean mediaInfo) throws JSONException {
        String display = "/" + AlbumsFolder.relativePath(file);
        if (display.equals("/")) {
            display = "";
        }
        JSONObject entry = new JSONObject();
        entry.put(".tag", file.isDirectory() ? "folder" : "file");
        entry.put("name", file.getName());
        entry.put("id", "id:" + AlbumsFolder.idOf(file));
        entry.put("path_lower", display.toLowerCase(Locale.ROOT));
        entry.put("path_display", display);
        if (file.isFile()) {
            String time = time(file.lastModified());
            entry.put("client_modified", time);
            entry.put("server_modified", time);
            // The rev is the low 48 bits of the modification time as 15 hex digits, so it changes
            // only when that time does; Dropbox assigns revs itself.
            entry.put("rev", String.format(Locale.US, "%015x", file.lastModified() & 0xffffffffffffL));
            entry.put("size", file.length());
            String hash = contentHash(file);
            if (hash != null) {
                entry.put("content_hash", hash);
            }
            if (mediaInfo) {
                int[] size = AlbumsFolder.size(file);
                JSONObject photo = new JSONObject();
                photo.put(".tag", "photo");
                photo.put("dimensions", new JSONObject().put("height", size[1]).put("width", size[0]));
                photo.put("time_taken", time);
                entry.put("media_info", new JSONObject().put(".tag", "metadata").put("metadata", photo));
            }
        }
        return entry;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis / 1000 * 1000));
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
    private static String contentHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[4 * 1024 * 1024];
            while (true) {
                int filled = 0;
                int n;
                while (filled < block.length && (n = in.read(block, filled, block.length - filled)) > 0) {
                    filled += n;
                }
                if (filled == 0) {
                    break;
                }
                MessageDigest blockDigest = MessageDigest.getInstance("SHA-256");
                blockDigest.update(block, 0, filled);
                overall.update(blockDigest.digest());
                if (filled < block.length) {
                    break;
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : overall.digest()) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Response json(int status, JSONObject object, Map<String, List<String>> headers) {
        Map<String, List<String>> responseHeaders = headers != null ? headers : new HashMap<String, List<String>>();
        responseHeaders.put("Content-Type", Collections.singletonList("application/json"));
        return new Response(status, new ByteArrayInputStream(object.toString().getBytes(StandardCharsets.UTF_8)), responseHeaders);
    }

    /** A Dropbox API error: 401 for auth, 409 with a route error (".tag" then a nested tag), 400 plain text. */
    private static Response error(int status, String tag, String nestedTag) {
        try {
            if (status == 400) {
                Map<String, List<String>> headers = new HashMap<>();
                headers.put("Content-Type", Collections.singletonList("text/plain"));
                return new Response(400, new ByteArrayInputStream(tag.getBytes(StandardCharsets.UTF_8)), headers);
            }
            JSONObject error = new JSONObject().put(".tag", tag);
            if (nestedTag != null) {
                error.put(tag, new JSONObject().put(".tag", nestedTag));
            }
            JSONObject object = new JSONObject();
            object.put("error_summary", tag + (nestedTag != null ? "/" + nestedTag : "") + "/");
            object.put("error", error);
            return json(status, object, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
