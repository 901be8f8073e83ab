// Stand-in for the Facebook SDK's GraphRequest. Requests are answered on this machine: "me" is the
// signed-in plain account (sdkstubs.StubAccount); "me/albums", "{album}/photos", "me/photos",
// "me/picture" and "{photo}" are computed from the albums folder (sdkstubs.AlbumsFolder, the
// system property "stubs.albums.dir"); "likes" holds no likes. Without a current token the answer
// is an error, as the Graph API gives.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sdkstubs.AlbumsFolder;
import sdkstubs.MainThread;
import sdkstubs.StubAccount;

public class GraphRequest {
    private AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;
    private String batchEntryName;
    private String batchEntryDependsOn;
    private boolean batchEntryOmitResultOnSuccess = true;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public String getGraphPath() {
        return graphPath;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public String getBatchEntryName() {
        return batchEntryName;
    }

    public void setBatchEntryName(String batchEntryName) {
        this.batchEntryName = batchEntryName;
    }

    public String getBatchEntryDependsOn() {
        return batchEntryDependsOn;
    }

    public void setBatchEntryDependsOn(String batchEntryDependsOn) {
        this.batchEntryDependsOn = batchEntryDependsOn;
    }

    public boolean getBatchEntryOmitResultOnSuccess() {
        return batchEntryOmitResultOnSuccess;
    }

    public void setBatchEntryOmitResultOnSuccess(boolean omit) {
        this.batchEntryOmitResultOnSuccess = omit;
    }

    /** Answers the request and calls its callback on the calling thread. */
    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /** Answers the request later on the main looper, as the SDK delivers its callbacks. */
    public void executeAsync() {
        // Returns void and answers on the main looper; the SDK's executeAsync returns a
        // GraphRequestAsyncTask and sends the request from a background thread.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    GraphResponse answer() {
        AccessToken token = accessToken != null ? accessToken : AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            return GraphResponse.error(this, 190, "An active access token must be used to query information about the current user.");
        }
        try {
            JSONObject json = answerJson();
            if (json == null) {
                return GraphResponse.error(this, 803, "Unknown path components: /" + graphPath);
            }
            return new GraphResponse(this, json, null);
        } catch (JSONException e) {
            return GraphResponse.error(this, 1, e.getMessage());
        }
    }

    private JSONObject answerJson() throws JSONException {
        // The HTTP method is never read, so POST and DELETE get the same answer as GET, where the
        // SDK would send them to the server.
        String path = graphPath == null ? "" : graphPath;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.equals("me")) {
            // The "fields" parameter is ignored and these five fields always come back; the Graph
            // API gives only id and name unless fields are asked for.
            JSONObject me = new JSONObject();
            me.put("id", StubAccount.id());
            me.put("name", StubAccount.displayName());
            me.put("first_name", StubAccount.firstName());
            me.put("last_name", StubAccount.lastName());
            me.put("email", StubAccount.email());
            return me;
        }
        if (path.equals("me/albums")) {
            return page(albumObjects(), "60");
        }
        if (path.equals("me/picture")) {
            List<File> photos = ownPhotos();
            JSONObject data = new JSONObject();
            data.put("url", photos.isEmpty() ? "" : AlbumsFolder.uriOf(photos.get(0)));
            return new JSONObject().put("data", data);
        }
        if (path.equals("likes")) {
            return new JSONObject();
        }
        if (path.endsWith("/photos")) {
            String albumId = path.substring(0, path.length() - "/photos".length());
            List<File> photos;
            if (albumId.equals("me")) {
                photos = ownPhotos();
            } else {
                File album = AlbumsFolder.fileOfId(albumId);
                if (album == null || !album.isDirectory()) {
                    return null;
                }
                photos = AlbumsFolder.photos(album);
            }
            JSONArray objects = new JSONArray();
            for (File photo : photos) {
                objects.put(photoObject(photo));
            }
            return page(objects, "25");
        }
        File photo = AlbumsFolder.fileOfId(path);
        if (photo != null && photo.isFile()) {
            return photoObject(photo);
        }
        return null;
    }

    private static List<File> ownPhotos() {
        return AlbumsFolder.photos(AlbumsFolder.root());
    }

    private static JSONArray albumObjects() throws JSONException {
        JSONArray albums = new JSONArray();
        for (File folder : AlbumsFolder.albums()) {
            List<File> photos = AlbumsFolder.photos(folder);
            JSONObject album = new JSONObject();
            album.put("id", AlbumsFolder.idOf(folder));
            album.put("name", folder.getName());
            album.put("count", photos.size());
            if (!photos.isEmpty()) {
                album.put("cover_photo", new JSONObject().put("id", AlbumsFolder.idOf(photos.get(0))));
            }
            albums.put(album);
        }
        return albums;
    }

    private static JSONObject photoObject(File file) throws JSONException {
        int[] size = AlbumsFolder.size(file);
        String uri = AlbumsFolder.uriOf(file);
        JSONObject image = new JSONObject();
        image.put("source", uri);
        image.put("width", size[0]);
        image.put("height", size[1]);
        String time = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ", Locale.getDefault()).format(new Date(file.lastModified()));
        JSONObject photo = new JSONObject();
        photo.put("id", AlbumsFolder.idOf(file));
        photo.put("name", file.getName());
        photo.put("picture", uri);
        photo.put("source", uri);
        photo.put("width", size[0]);
        photo.put("height", size[1]);
        photo.put("images", new JSONArray().put(image));
        photo.put("created_time", time);
        photo.put("updated_time", time);
        return photo;
    }

    /** One page of a list, after the "after" cursor and at most "limit" long, with paging. */
    private JSONObject page(JSONArray all, String defaultLimit) throws JSONException {
        int start = 0;
        int limit;
        try {
            String after = parameters.getString("after");
            if (after != null && !after.isEmpty()) {
                start = Integer.parseInt(after);
            }
            limit = Integer.parseInt(parameters.getString("limit", defaultLimit));
        } catch (NumberFormatException e) {
            limit = Integer.parseInt(defaultLimit);
        }
        JSONArray data = new JSONArray();
        int end = Math.min(all.length(), start + Math.max(1, limit));
        for (int i = start; i < end; i++) {
            data.put(all.get(i));
        }
        JSONObject result = new JSONObject();
        result.put("data", data);
        if (end < all.length()) {
            JSONObject paging = new JSONObject();
            paging.put("cursors", new JSONObject().put("before", String.valueOf(start)).put("after", String.valueOf(end)));
            paging.put("next", "graph://" + graphPath + "?after=" + end);
            result.put("paging", paging);
        }
        return result;
    }

    /** The request for another page of this request's list, or null when there is none. */
    GraphRequest requestForPage(String after) {
        Bundle next = new Bundle(parameters);
        next.putString("after", after);
        return new GraphRequest(accessToken, graphPath, next, httpMethod, callback);
    }

    @Override
    public String toString() {
        return "{Request graphPath:" + graphPath + " parameters:" + parameters + "}";
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
