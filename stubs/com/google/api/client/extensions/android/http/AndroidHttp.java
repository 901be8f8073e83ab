// Stand-in for google-http-client-android's AndroidHttp. The served Drive client
// (google-api-services-drive) sends its requests through the transport made here, which answers
// the Drive v3 file listing and media download from the albums folder on this machine
// (sdkstubs.AlbumsFolder, the system property "stubs.albums.dir"; each subfolder a Drive folder)
// instead of a Google host. Nothing is shared with the account ("sharedWithMe" is empty).
package com.google.api.client.extensions.android.http;

import android.util.Base64;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.DateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sdkstubs.AlbumsFolder;

public class AndroidHttp {
    private AndroidHttp() {
    }

    public static HttpTransport newCompatibleTransport() {
        return new AlbumsFolderDriveTransport();
    }

    /** Answers Drive v3 "files" requests from the albums folder. */
    static final class AlbumsFolderDriveTransport extends HttpTransport {
        static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
        static final int PAGE_SIZE = 100;
        private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");

        @Override
        protected LowLevelHttpRequest buildRequest(String method, final String url) {
            return new MockLowLevelHttpRequest(url) {
                @Override
                public LowLevelHttpResponse execute() throws IOException {
                    return answer(url);
                }
            };
        }

        private LowLevelHttpResponse answer(String url) throws IOException {
            URI uri;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                return error(400, "Bad request");
            }
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            int at = path.indexOf("/drive/v3/files");
            if (at < 0) {
                return error(404, "Not found");
            }
            String rest = path.substring(at + "/drive/v3/files".length());
            try {
                if (rest.isEmpty() || rest.equals("/")) {
                    return json(listing(query));
                }
                String id = URLDecoder.decode(rest.substring(1), "UTF-8");
                File file = fileOfId(id);
                if (file == null) {
                    return error(404, "File not found: " + id);
                }
                if ("media".equals(query.get("alt"))) {
                    MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                    response.setContentType(AlbumsFolder.mimeType(file));
                    response.setContent(read(file));
                    return response;
                }
                return json(fileObject(file));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private JSONObject listing(Map<String, String> query) throws JSONException {
            String q = query.get("q") == null ? "" : query.get("q");
            List<File> children = new ArrayList<>();
            Matcher parent = PARENT.matcher(q);
            if (parent.find()) {
                File folder = fileOfId(parent.group(1));
                if (folder != null && folder.isDirectory()) {
                    // Only the "'<id>' in parents" term of q is read: subfolders are always listed
                    // and a photo only when q holds "mimeType contains '<its type>'", so other
                    // terms such as trashed or name tests are ignored.
                    children.addAll(AlbumsFolder.albums(folder));
                    for (File photo : AlbumsFolder.photos(folder)) {
                        String mimeType = AlbumsFolder.mimeType(photo);
                        if (q.contains("mimeType contains '" + mimeType + "'")) {
                            children.add(photo);
                        }
                    }
                }
            }
            int start = 0;
            try {
                if (query.get("pageToken") != null) {
                    start = Integer.parseInt(query.get("pageToken"));
                }
            } catch (NumberFormatException e) {
                start = 0;
            }
            // Pages always hold up to 100 entries and the page token is a plain start index; the
            // pageSize parameter Drive accepts is ignored.
            int end = Math.min(children.size(), start + PAGE_SIZE);
            JSONArray files = new JSONArray();
            for (int i = start; i < end; i++) {
                files.put(fileObject(children.get(i)));
            }
            JSONObject list = new JSONObject();
            list.put("kind", "drive#fileList");
            list.put("files", files);
            if (end < children.size()) {
                list.put("nextPageToken", String.valueOf(end));
            }
            return list;
        }

        /**
         * Every field is filled whatever the fields parameter asks, unlike Drive, which returns
         * only the requested ones; createdTime is taken from the file's last-modified time.
         */
        private JSONObject fileObject(File file) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("kind", "drive#file");
            object.put("id", idOf(file));
            object.put("name", file.getName());
            File parent = file.getParentFile();
            if (parent != null && AlbumsFolder.root() != null && !file.equals(AlbumsFolder.root())) {
                object.put("parents", new JSONArray().put(idOf(parent)));
            }
            object.put("createdTime", new DateTime(file.lastModified()).toStringRfc3339());
            if (file.isDirectory()) {
                object.put("mimeType", FOLDER_MIME_TYPE);
            } else {
                object.put("mimeType", AlbumsFolder.mimeType(file));
                object.put("size", String.valueOf(file.length()));
                object.put("md5Checksum", md5(file));
                object.put("thumbnailLink", AlbumsFolder.uriOf(file));
                int[] size = AlbumsFolder.size(file);
                object.put("imageMediaMetadata", new JSONObject().put("width", size[0]).put("height", size[1]));
            }
            return object;
        }

        /** Drive ids: "root" for the albums folder, else the relative path in URL-safe Base64. */
        static String idOf(File file) {
            File root = AlbumsFolder.root();
            if (root != null && root.equals(file)) {
                return "root";
            }
            return Base64.encodeToString(AlbumsFolder.relativePath(file).getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }

        static File fileOfId(String id) {
            if ("root".equals(id)) {
                return AlbumsFolder.root();
            }
            try {
                return AlbumsFolder.resolve(new String(Base64.decode(id, Base64.URL_SAFE), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private static Map<String, String> parseQuery(String rawQuery) throws IOException {
            Map<String, String> query = new HashMap<>();
            if (rawQuery == null) {
                return query;
            }
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.put(key, value);
            }
            return query;
        }

        private static LowLevelHttpResponse json(JSONObject object) {
            MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
            response.setContentType("application/json; charset=UTF-8");
            response.setContent(object.toString());
            return response;
        }

        private static LowLevelHttpResponse error(int code, String message) {
            MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
            response.setStatusCode(code);
            response.setReasonPhrase(message);
            response.setContentType("application/json; charset=UTF-8");
            response.setContent("{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}");
            return response;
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

        private static String md5(File file) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] hash = digest.digest(read(file));
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    hex.append(String.format(Locale.US, "%02x", b));
                }
                return hex.toString();
            } catch (IOException | NoSuchAlgorithmException e) {
                return null;
            }
        }
    }
}
