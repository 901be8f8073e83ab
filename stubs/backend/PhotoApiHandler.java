/*
 * Stand-in for the web APIs the photo picker calls itself: Instagram (token and media list),
 * Google sign-in and Google Photos (albums and media search), Snapfish (collections and their
 * assets). The picker sends each call to BASE/photo-api/<service host>/<path> (its setting
 * "photo_api_base"); the listings are computed from a folder of image files, one subfolder an
 * album (stubs/backend/photos by default, or the system property "photo.api.photos"), and the
 * images themselves are served under /photo-api/files/<album>/<file> (Snapfish thumbnails by their
 * asset id, Drive files by their id too). The sign-in pages (Snapfish, Instagram) sign the user in at once: they send the
 * web view back to the app's redirect address with a token or code.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotoApiHandler {
    static final String PREFIX = "/photo-api/";

    private final File photosDir;

    PhotoApiHandler(File photosDir) {
        this.photosDir = photosDir;
    }

    /** Serves the photo APIs on the server, from the folder of image files. */
    public static void register(HttpServer server) {
        String dir = System.getProperty("photo.api.photos");
        PhotoApiHandler handler = new PhotoApiHandler(new File(dir != null ? dir : "stubs/backend/photos"));
        server.createContext(PREFIX, handler::handle);
    }

    void handle(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + PREFIX;
        Map<String, String> fields = new LinkedHashMap<>();
        BackendServer.ApiRequest.parseForm(exchange.getRequestURI().getRawQuery(), fields);
        BackendServer.ApiRequest.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
        if (rest.startsWith("files/")) {
            sendFile(exchange, rest.substring("files/".length()));
            return;
        }
        String signedIn = signInRedirect(rest, fields);
        if (signedIn != null) {
            exchange.getResponseHeaders().set("Location", signedIn);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        File thumbnail = snapfishThumbnail(rest);
        if (thumbnail == null) {
            thumbnail = driveMedia(rest);
        }
        if (thumbnail != null) {
            sendFile(exchange, thumbnail.getParentFile().getName() + "/" + thumbnail.getName());
            return;
        }
        Object answer = answer(rest, fields, base);
        byte[] body = Json.write(answer != null ? answer : Json.obj("error", Json.obj("message", "not served: " + rest)))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Where a sign-in page sends the web view back to; null for any other call. */
    String signInRedirect(String rest, Map<String, String> fields) {
        String redirect = fields.get("redirect_uri");
        if (redirect == null) {
            return null;
        }
        if (rest.equals("www.snapfish.com/oauth2/auth") || rest.equals("us.sf-stg.com/oauth2/auth")) {
            return redirect + "#access_token=standin-snapfish-token&token_type=bearer&state=" + fields.getOrDefault("state", "");
        }
        if (rest.equals("api.instagram.com/oauth/authorize")) {
            return redirect + "?code=standin-instagram-code";
        }
        return null;
    }

    /** The image a Snapfish thumbnail address names by its asset id; null for any other call. */
    File snapfishThumbnail(String rest) {
        for (String prefix : new String[]{"tnl.snapfish.com/assetrenderer/v2/thumbnail/", "tnl.sf-stg.com/assetrenderer/v2/thumbnail/"}) {
            if (rest.startsWith(prefix)) {
                String asset = rest.substring(prefix.length());
                for (File image : images(null)) {
                    if (id("snapfish", image).equals(asset)) {
                        return image;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Google Drive's file list: the folders (one an album) shared with the user, or the images of
     * the folder the query names as parent.
     */
    private Object driveFiles(String query, String base) {
        List<Object> files = new ArrayList<>();
        for (File album : albums()) {
            if (query.contains("sharedWithMe")) {
                files.add(Json.obj("kind", "drive#file", "id", album.getName(), "name", album.getName(),
                        "mimeType", "application/vnd.google-apps.folder", "parents", Arrays.asList("root")));
            } else if (query.contains("'" + album.getName() + "' in parents")) {
                for (File image : images(album.getName())) {
                    // Every file gets the same fixed createdTime and a size of 1024 by 768,
                    // whatever the image holds, where Drive reports each file's own creation time
                    // and pixel size.
                    files.add(Json.obj("kind", "drive#file", "id", id("drive", image), "name", image.getName(),
                            "mimeType", mimeType(image), "parents", Arrays.asList(album.getName()),
                            "thumbnailLink", url(base, image, "drive"), "createdTime", "2024-06-01T10:00:00.000Z",
                            "size", String.valueOf(image.length()),
                            "imageMediaMetadata", Json.obj("width", 1024L, "height", 768L)));
                }
            }
        }
        // The list never carries a nextPageToken, so all matches come back in one answer, where
        // Drive pages long listings.
        return Json.obj("kind", "drive#fileList", "files", files);
    }

    /** A Drive file's content by its id; null for any other call. */
    File driveMedia(String rest) {
        String prefix = "www.googleapis.com/drive/v3/files/";
        // Any path under files/ sends the image's bytes, with no alt=media needed, where Drive v3
        // answers a plain files/<id> call with the file's metadata as JSON.
        if (rest.startsWith(prefix)) {
            String fileId = rest.substring(prefix.length());
            for (File image : images(null)) {
                if (id("drive", image).equals(fileId)) {
                    return image;
                }
            }
        }
        return null;
    }

    /** The answer to one call, by service host and path; null for a call not served. */
    Object answer(String rest, Map<String, String> fields, String base) {
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        switch (host) {
            case "api.instagram.com":
            case "graph.instagram.com":
                // Any path ending in access_token, on either host, returns this one fixed token
                // without checking the code or token sent, where Instagram exchanges only a code
                // or token it issued itself.
                if (path.endsWith("access_token")) {
                    return Json.obj("access_token", "standin-instagram-token", "user_id", 1L, "expires_in", 5184000L);
                }
                if (path.startsWith("/me/media")) {
                    List<Object> data = new ArrayList<>();
                    for (File image : images(null)) {
                        data.add(Json.obj("id", id("instagram", image), "media_type", "IMAGE", "media_url", url(base, image, "instagram"),
                                "timestamp", "2024-06-01T10:00:00+0000", "username", "standin"));
                    }
                    // Every image of every album comes in one page with an empty paging object,
                    // and each item has the same timestamp and username, where Instagram pages
                    // long listings with cursors and dates each post on its own.
                    return Json.obj("data", data, "paging", Json.obj());
                }
                return null;
            case "accounts.google.com":
                // Every call to this host gets the same fixed access and refresh tokens, whatever
                // its path or fields. Google's token endpoint checks the code or refresh token it
                // is sent before it issues any.
                return Json.obj("access_token", "standin-google-token", "refresh_token", "standin-google-refresh",
                        "expires_in", 3600L, "token_type", "Bearer");
            case "www.googleapis.com":
                if (path.equals("/drive/v3/files")) {
                    return driveFiles(fields.getOrDefault("q", ""), base);
                }
                // Any other path on this host, not only a profile call, answers with this one
                // fixed user.
                return Json.obj("id", "1", "email", "photos@example.com", "name", "Photo User");
            case "content-photoslibrary.googleapis.com":
            case "photoslibrary.googleapis.com":
                // A call for a single album (/v1/albums/<id>) also gets the whole album list,
                // where Google Photos answers it with that album alone.
                if (path.startsWith("/v1/albums")) {
                    List<Object> albums = new ArrayList<>();
                    for (File album : albums()) {
                        List<File> images = images(album.getName());
                        albums.add(Json.obj("id", album.getName(), "title", album.getName(),
                                "mediaItemsCount", String.valueOf(images.size()),
                                "coverPhotoBaseUrl", images.isEmpty() ? "" : url(base, images.get(0), "photos")));
                    }
                    return Json.obj("albums", albums);
                }
                if (path.startsWith("/v1/mediaItems")) {
                    String albumId = fields.get("albumId");
                    List<Object> items = new ArrayList<>();
                    for (File image : images(albumId == null || albumId.isEmpty() ? null : albumId)) {
                        // Every item has the same creationTime and a size of 1024 by 768, whatever
                        // the file holds. All items come in one answer with no nextPageToken,
                        // where Google Photos reports each item's own metadata and pages its
                        // results.
                        items.add(Json.obj("id", id("photos", image), "baseUrl", url(base, image, "photos"), "filename", image.getName(),
                                "mimeType", mimeType(image), "mediaMetadata",
                                Json.obj("creationTime", "2024-06-01T10:00:00Z", "width", "1024", "height", "768")));
                    }
                    return Json.obj("mediaItems", items);
                }
                return null;
            case "assets.snapfish.com":
            case "pct.sf-stg.com":
                if (path.startsWith("/pict/v2/collection/list")) {
                    List<Object> entities = new ArrayList<>();
                    for (File album : albums()) {
                        List<Object> assets = new ArrayList<>();
                        for (File image : images(album.getName())) {
                            assets.add(id("snapfish", image));
                        }
                        entities.add(Json.obj("id", album.getName(),
                                "userTags", Arrays.asList(Json.obj("key", "name", "value", album.getName())),
                                "assetIdList", assets,
                                "firstAssetId", Json.obj("thumbnailEncryption", assets.isEmpty() ? "" : assets.get(0))));
                    }
                    return Json.obj("entities", entities);
                }
                if (path.startsWith("/pict/v2/collection/") && path.endsWith("/assets")) {
                    String album = path.substring("/pict/v2/collection/".length(), path.length() - "/assets".length());
                    List<Object> entities = new ArrayList<>();
                    for (File image : images(album)) {
                        entities.add(Json.obj("id", id("snapfish", image), "createDate", "1717236000",
                                "files", Arrays.asList(
                                        Json.obj("fileType", "HIRES", "url", url(base, image, "snapfish"), "width", 1024L, "height", 768L),
                                        Json.obj("fileType", "THUMBNAIL", "url", id("snapfish", image))),
                                "userTags", Arrays.asList(Json.obj("key", "fileName", "value", image.getName()))));
                    }
                    return Json.obj("entities", entities);
                }
                return null;
            default:
                return null;
        }
    }

    private List<File> albums() {
        File[] dirs = photosDir.listFiles(File::isDirectory);
        List<File> albums = new ArrayList<>(dirs == null ? List.of() : Arrays.asList(dirs));
        albums.sort(null);
        return albums;
    }

    /** The images of one album, or of all albums for null. */
    private List<File> images(String album) {
        List<File> images = new ArrayList<>();
        for (File dir : albums()) {
            if (album != null && !dir.getName().equals(album)) {
                continue;
            }
            File[] files = dir.listFiles((d, name) -> name.matches("(?i).*\\.(jpe?g|png)"));
            if (files != null) {
                List<File> sorted = new ArrayList<>(Arrays.asList(files));
                sorted.sort(null);
                images.addAll(sorted);
            }
        }
        return images;
    }

    /** An image's id at one service (each service names its photos its own way). */
    private static String id(String service, File image) {
        return service + "-" + image.getParentFile().getName() + "-" + image.getName();
    }

    /** An image's address at one service (each service's addresses are its own). */
    private static String url(String base, File image, String service) {
        return base + "files/" + image.getParentFile().getName() + "/" + image.getName() + "?from=" + service;
    }

    private static String mimeType(File image) {
        return image.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    /** An image file; Google Photos' size suffix ("=w256-h256") is ignored. */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        int suffix = name.indexOf('=');
        String clean = suffix < 0 ? name : name.substring(0, suffix);
        File file = new File(photosDir, clean);
        boolean inside = file.getCanonicalPath().startsWith(photosDir.getCanonicalPath() + File.separator);
        byte[] body = inside && file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", mimeType(file));
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
