/*
 * Supplies Facebook albums and photos to a photo picker through the Graph API. init registers a
 * login callback that re-requests missing read permissions once and, on full success, tells the
 * session manager and shows progress. supportsSearch posts a default album, then pages through
 * me/albums, and canSelect pages through one album's photos. Network callbacks parse the JSON into
 * Album and Photo objects, cache them in shared maps, and post them to two Handlers that forward
 * them to a weakly held PhotoSelectionListener. Photo paging depends on each request's own
 * callback storing lastResponse before its batch callback reads it.
 */
package com.zalrolix.fplib.workflow.selectphoto.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.CheckoutFactory;
import com.zalrolix.fplib.session.SessionManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumSource extends BaseAlbumSelector {
    private static final String TAG = "a";
    /**
     * Null until parseAlbums first finishes a page without error; after that it is the same map
     * object as albumsById, and supportsSearch replays it instead of fetching again.
     */
    private LinkedHashMap<String, Album> cachedAlbums;
    public Context context;
    public CallbackManager callbackManager;
    private Handler albumHandler;
    private Handler photoHandler;
    /**
     * Album id to that album's photos in load order; canSelect clears it before each network load,
     * so it only ever holds the album loaded most recently.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photosByAlbum;
    /**
     * Latest photo page response: written by request callbacks, read by batch callbacks and
     * loadNextPhotoPage, and set back to null once paging ends.
     */
    private GraphResponse lastResponse;
    private PhotoLoadCallback photoLoadCallback;
    /**
     * All three must be granted for isLoggedIn to return true and for a login result to take the
     * success path.
     */
    static final List<String> readPermissions = Arrays.asList("public_profile", "user_photos", "email");
    private LinkedHashMap<String, Album> albumsById = new LinkedHashMap();
    /**
     * Collects the photos from every page of the album being loaded; parsePhotos rebuilds the
     * album's map and count from the whole list after each page.
     */
    private ArrayList<Photo> photoList = new ArrayList();
    public Bundle savedState;
    /**
     * Limits the permission re-request to a single retry; the picker fragment sets it back to 0
     * when the user leaves login mode.
     */
    public int loginAttempts = 0;
    /**
     * Photo id to total like count, filled from the likes request's summary objects.
     */
    private Map<String, Integer> likeCounts = new HashMap();

    /**
     * Both Handlers are created with the no-argument constructor, so this must run on a thread
     * that has a Looper, and their messages are handled on that thread.
     */
    public FacebookAlbumSource(PhotoSelectionListener listener) {
        this.listener = new WeakReference(listener);
        this.loginAttempts = 0;
        this.albumHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A non-null obj is one album to add to the list; a null obj means album paging
                // has ended, so the root Facebook album is opened.
                if (msg.obj != null) {
                    if (FacebookAlbumSource.this.hasListener()) {
                        ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).onAlbumChanged((Album) msg.obj);
                    }
                } else if (FacebookAlbumSource.this.hasListener()) {
                    ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).shouldOpenAlbum(FacebookAlbumSource.this.getCurrentAlbum());
                }

            }
        };
        this.photoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The message carries a map with "album" and "photo" keys; the listener always
                // receives the photo first and then a request to open the album, and either value
                // may be null.
                HashMap<String, Object> map = (HashMap) msg.obj;
                if (FacebookAlbumSource.this.hasListener()) {
                    ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).onPhotoSelected((Album) map.get("album"), (Photo) map.get("photo"));
                    ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).shouldOpenAlbum((Album) map.get("album"));
                }

            }
        };
    }

    /**
     * The context is later cast to Activity for login calls, so it must be one; an existing token
     * is refreshed in the background.
     */
    public void init(Context context, Bundle savedInstanceState) {
        this.context = context;
        this.savedState = savedInstanceState;
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                this.handleLoginResult((LoginResult) result);
            }

            public void handleLoginResult(LoginResult result) {
                // If the granted set lacks any of the three permissions, the first failure asks
                // again (loginAttempts 0 becomes 1) and the second one only hides progress.
                if (!AccessToken.getCurrentAccessToken().getPermissions().containsAll(FacebookAlbumSource.readPermissions)) {
                    // Ask once more for the missing permissions before giving up
                    if (FacebookAlbumSource.this.loginAttempts < 1) {
                        FacebookAlbumSource.this.loginAttempts++;
                        LoginManager.getInstance().logInWithReadPermissions((Activity) FacebookAlbumSource.this.context, FacebookAlbumSource.readPermissions);
                    } else if (FacebookAlbumSource.this.hasListener()) {
                        ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).onHideProgress();
                    }

                } else {
                    FacebookAlbumSource.this.loadSelectedAlbums();
                    SessionManager.shareInstance().onLoginSuccess();
                    FacebookAlbumSource.registerTokenForFacebook();
                    if (FacebookAlbumSource.this.hasListener()) {
                        ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).onShowProgress();
                    }

                }
            }

            @Override
            public void onCancel() {
                if (FacebookAlbumSource.this.hasListener()) {
                    ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).onHideProgress();
                }

            }

            @Override
            public void onError(FacebookException e) {
                if (e != null) {
                    // Uses the exception message when present, otherwise its toString, so a toast
                    // is always shown for a non-null error.
                    ToastHelper.makeText(FacebookAlbumSource.this.context, e.getMessage() != null ? e.getMessage() : e.toString(), 0).show();
                }

                if (FacebookAlbumSource.this.hasListener()) {
                    ((PhotoSelectionListener) FacebookAlbumSource.this.listener.get()).onHideProgress();
                }

            }
        });
        // Refreshing needs an existing token, so nothing is refreshed before the first login.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }

    }

    public static void refreshFacebookToken() {
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    @Override
    public boolean isLoggedIn() {
        // Needs a token that holds every read permission and has not expired; a token missing just
        // email still counts as logged out.
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().containsAll(readPermissions) && !AccessToken.getCurrentAccessToken().isExpired();
    }

    @Override
    public String getSourceName() {
        // Starts the Facebook login flow with the read permissions when a context is set; after
        // reload clears the context it only logs an error.
        if (this.context == null) {
            Logger.e(TAG, "mContext == null");
        } else {
            LoginManager.getInstance().logInWithReadPermissions((Activity) this.context, readPermissions);
        }

        return "";
    }

    @Override
    public boolean supportsSearch() {
        // Cached path: every album is posted again in insertion order and the root album is
        // opened, all synchronously, which is what the true result signals.
        if (this.cachedAlbums != null) {

            for (Iterator<String> iterator = this.cachedAlbums.keySet().iterator(); iterator.hasNext(); ) {
                String albumId = iterator.next();
                if (this.hasListener()) {
                    this.listener.get().onAlbumChanged((Album) this.cachedAlbums.get(albumId));
                }
            }

            if (this.hasListener()) {
                this.listener.get().shouldOpenAlbum(this.getCurrentAlbum());
            }

            return true;
        } else {
            if (this.albumsById == null) {
                this.albumsById = new LinkedHashMap();
            }

            this.albumsById.clear();
            // The default "me" album is stored and posted before the network request, so it always
            // heads the list; its count of 20 is fixed here and not fetched.
            Album defaultAlbum = new Album();
            defaultAlbum.from = PhotoSource.Facebook;
            defaultAlbum.id = "me";
            defaultAlbum.name = AppContext.getInstance().getContext().getString(CheckoutFactory.string.facebookAlbumName);
            defaultAlbum.count = 20;
            this.albumsById.put(defaultAlbum.id, defaultAlbum);
            this.albumHandler.sendMessage(this.albumHandler.obtainMessage(0, defaultAlbum));
            Bundle params = new Bundle();
            // Albums are fetched 60 per page with only the fields parseAlbums reads.
            params.putString("limit", "60");
            params.putString("fields", "id,name,cover_photo,count");
            GraphRequest albumsRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/albums", new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // Parses this page first, then chains the next page request, so albums arrive
                    // page by page until the handler gets the null end marker.
                    FacebookAlbumSource.this.parseAlbums(response);
                    FacebookAlbumSource.this.loadNextAlbumPage(response);
                }
            });
            albumsRequest.setParameters(params);
            albumsRequest.executeAsync();
            // False means the albums will come asynchronously through albumHandler.
            return false;
        }
    }

    public void loadPhotos(PhotoLoadCallback callback, final Album album) {
        // The callback is kept in a field, so calling this again while an album is still paging
        // makes the earlier load report to the new callback.
        this.photoLoadCallback = callback;
        GraphRequest loadphotosReq = this.createPhotoRequest(album, 200);
        GraphRequest likeReq = this.createLikesRequest(album);
        // The batch holds only the first photo page, at 200 photos.
        GraphRequestBatch batch = new GraphRequestBatch(new GraphRequest[]{loadphotosReq});
        batch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch batch) {
                // By now the request's own callback has stored the response in lastResponse, which
                // is what gets passed on here.
                if (FacebookAlbumSource.this.photoLoadCallback != null) {
                    FacebookAlbumSource.this.photoLoadCallback.onPhotosPage(FacebookAlbumSource.this.lastResponse, album);
                }

                FacebookAlbumSource.this.loadNextPhotoPage(album);
                Logger.d(FacebookAlbumSource.TAG, "onBatchCompleted: batch" + batch);
            }
        });
        batch.executeAsync();
    }

    /**
     * Continues only when lastResponse has both paging.next and paging.cursors.after. For example,
     * {"paging":{"next":"…","cursors":{"after":"X"}}} requests the next 200 photos with after=X,
     * while a page with no next link, or no stored response, ends paging and reports completion.
     */
    public void loadNextPhotoPage(final Album album) {
        String nextPage = null;
        String afterPage = null;
        boolean done = false;
        if (this.lastResponse != null && this.lastResponse.getJSONObject() != null) {
            JSONObject paging = this.lastResponse.getJSONObject().optJSONObject("paging");
            if (paging != null) {
                nextPage = paging.optString("next");
                JSONObject cursors = paging.optJSONObject("cursors");
                if (cursors != null && !TextUtils.isEmpty(cursors.optString("after"))) {
                    afterPage = cursors.optString("after");
                } else {
                    done = true;
                }
            } else {
                done = true;
            }
        }

        if (TextUtils.isEmpty(nextPage) || TextUtils.isEmpty(afterPage)) {
            done = true;
        }

        if (!done) {
            Bundle params = new Bundle();
            params.putString("limit", "200");
            params.putString("fields", "data,page,id,name,count,picture,source,width,height,cover_photo,created_time,backdated_time,place,images");
            params.putString("after", afterPage);
            // This page's batch callback calls this method again, so paging loops until a response
            // lacks a cursor or next link.
            GraphRequest firstPageRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "" + album.id + "/photos", params, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    Logger.d(FacebookAlbumSource.TAG, "onCompleted: ");
                    FacebookAlbumSource.this.lastResponse = response;
                }
            });
            firstPageRequest.setBatchEntryName("first");
            firstPageRequest.setBatchEntryOmitResultOnSuccess(false);
            GraphRequestBatch batch = new GraphRequestBatch(new GraphRequest[]{firstPageRequest});
            batch.addCallback(new GraphRequestBatch.Callback() {
                @Override
                public void onBatchCompleted(GraphRequestBatch batch) {
                    if (FacebookAlbumSource.this.photoLoadCallback != null) {
                        FacebookAlbumSource.this.photoLoadCallback.onPhotosPage(FacebookAlbumSource.this.lastResponse, album);
                    }

                    FacebookAlbumSource.this.loadNextPhotoPage(album);
                }
            });
            batch.executeAsync();
            done = false;
        }

        if (done) {
            // Clearing the response keeps a later album from starting with this album's last page.
            this.lastResponse = null;
            if (this.photoLoadCallback != null) {
                this.photoLoadCallback.onPhotosComplete(album);
            }
        }

    }

    /**
     * Builds one photo page request for the album; naming the batch entry "first" lets other
     * requests in the same batch refer to its result.
     */
    public GraphRequest createPhotoRequest(Album album, int limit) {
        Bundle params = new Bundle();
        params.putString("limit", "" + limit);
        params.putString("fields", "data,page,id,name,count,picture,source,width,height,cover_photo,created_time,backdated_time,place,images");
        GraphRequest firstPageRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "" + album.id + "/photos", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookAlbumSource.this.lastResponse = response;
                Logger.d(FacebookAlbumSource.TAG, "onCompleted: response" + response);
            }
        });
        firstPageRequest.setBatchEntryName("first");
        firstPageRequest.setBatchEntryOmitResultOnSuccess(false);
        firstPageRequest.setParameters(params);
        return firstPageRequest;
    }

    /**
     * The ids parameter pulls every photo id out of the batch entry named "first", so this request
     * only works in a batch that also holds that entry, which setBatchEntryDependsOn runs first.
     */
    private GraphRequest createLikesRequest(Album album) {
        Bundle params = new Bundle();
        params.putString("summary", "total_count,can_like,has_liked");
        params.putString("ids", "{result=first:$.data.*.id}");
        GraphRequest secondRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "likes", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Each top-level key of the reply is an object id whose summary.total_count
                // becomes that id's like count; entries without a summary are skipped.
                if (response != null && response.getJSONObject() != null) {
                    JSONObject json = response.getJSONObject();
                    Iterator<?> keys = json.keys();

                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONObject innerObject = json.optJSONObject(key);
                        if (innerObject != null) {
                            JSONObject summary = innerObject.optJSONObject("summary");
                            if (summary != null) {
                                FacebookAlbumSource.this.likeCounts.put(key, summary.optInt("total_count"));
                            }
                        }
                    }
                }

                Logger.d(FacebookAlbumSource.TAG, "onCompleted: response " + response);
            }
        });
        secondRequest.setBatchEntryName("second");
        secondRequest.setBatchEntryOmitResultOnSuccess(false);
        secondRequest.setBatchEntryDependsOn("first");
        return secondRequest;
    }

    /**
     * Replaces the four English system album names with localized strings; any other name, and
     * null, come back unchanged, and if a lookup throws the English name is kept.
     */
    private String loadAlbum(String albumName) {
        if (albumName == null) {
            return albumName;
        } else {
            try {
                if (albumName.equals("Cover Photos")) {
                    albumName = AppContext.getInstance().getContext().getString(CheckoutFactory.string.coverPhotosName);
                } else if (albumName.equals("Timeline Photos")) {
                    albumName = AppContext.getInstance().getContext().getString(CheckoutFactory.string.timelinePhotosName);
                } else if (albumName.equals("Profile Pictures")) {
                    albumName = AppContext.getInstance().getContext().getString(CheckoutFactory.string.profilePicturesName);
                } else if (albumName.equals("Mobile Uploads")) {
                    albumName = AppContext.getInstance().getContext().getString(CheckoutFactory.string.mobileUploadsName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return albumName;
        }
    }

    /**
     * A null next-page request marks the last page; that case and any exception both post the null
     * end marker, so the listener still opens the root album when paging fails.
     */
    public void loadNextAlbumPage(GraphResponse response) {
        try {
            GraphRequest nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (nextPageRequest != null) {
                Bundle params = new Bundle();
                params.putString("limit", "60");
                params.putString("fields", "id,name,cover_photo,count");
                nextPageRequest.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookAlbumSource.this.parseAlbums(response);
                        FacebookAlbumSource.this.loadNextAlbumPage(response);
                    }
                });
                nextPageRequest.setParameters(params);
                nextPageRequest.executeAsync();
            } else if (this.albumHandler != null) {
                this.albumHandler.sendMessage(this.albumHandler.obtainMessage(0, (Object) null));
            }
        } catch (Exception e) {
            if (this.albumHandler != null) {
                this.albumHandler.sendMessage(this.albumHandler.obtainMessage(0, (Object) null));
            }
        }

    }

    /**
     * Albums already in albumsById keep their existing object but are still posted again; new ones
     * get the root album's id as parentID.
     */
    public void parseAlbums(GraphResponse response) {
        try {
            if (response.getJSONObject() == null) {
                return;
            }

            // If "data" is missing, get throws and the outer catch skips the rest, including the
            // cachedAlbums assignment, so the next supportsSearch fetches again.
            JSONArray jsonArray = (JSONArray) response.getJSONObject().get("data");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonAlbum = (JSONObject) jsonArray.get(i);
                    String id = (String) jsonAlbum.get("id");
                    Album album = (Album) this.albumsById.get(id);
                    if (album == null) {
                        album = new Album();
                        album.from = PhotoSource.Facebook;
                        album.parentID = this.getCurrentAlbum().id;
                        album.id = id;

                        try {
                            // A missing cover photo leaves coverPhotoID unset without logging
                            // anything.
                            JSONObject coverObject = jsonAlbum.getJSONObject("cover_photo");
                            album.coverPhotoID = coverObject.getString("id");
                        } catch (Exception e) {
                        }

                        try {
                            album.name = this.loadAlbum(jsonAlbum.getString("name"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // An album with count 0 is neither stored nor posted; if count is
                            // missing the error is printed and the album is still kept.
                            album.count = jsonAlbum.getInt("count");
                            // Empty albums are not listed
                            if (album.count == 0) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    this.albumsById.put(id, album);
                    this.albumHandler.sendMessage(this.albumHandler.obtainMessage(0, album));
                }
            }

            // Makes cachedAlbums the same map object as albumsById, so later pages added to
            // albumsById show up in it as well.
            this.cachedAlbums = this.albumsById;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean canSelect(Album album, boolean force) {
        if (this.isSameAlbum(album)) {
            // Selecting the current album lists the albums again instead of loading photos.
            this.supportsSearch();
            return false;
        } else if (album == null) {
            return false;
        } else {
            // force skips the cache and reloads the album's photos from the network.
            if (!force && this.photosByAlbum != null && this.photosByAlbum.containsKey(album.id)) {
                Iterator<String> photosIter = ((LinkedHashMap) this.photosByAlbum.get(album.id)).keySet().iterator();

                while (photosIter.hasNext()) {
                    String photoId = photosIter.next();
                    if (this.hasListener()) {
                        this.listener.get().onPhotoSelected(album, (Photo) ((LinkedHashMap) this.photosByAlbum.get(album.id)).get(photoId));
                    }
                }

                if (this.hasListener()) {
                    this.listener.get().shouldOpenAlbum(album);
                }

                return true;
            } else {
                if (this.hasListener()) {
                    this.listener.get().onFolderChanged();
                }

                // An album with a null or empty id has no photos endpoint, so it is opened without
                // loading anything.
                if (album.id != null && !album.id.isEmpty()) {
                    if (this.photosByAlbum == null) {
                        this.photosByAlbum = new HashMap();
                    }

                    // Clearing both containers here means photos of any previously loaded album
                    // are dropped and the new album's pages start from an empty list.
                    this.photosByAlbum.clear();
                    if (this.photoList == null) {
                        this.photoList = new ArrayList();
                    }

                    this.photoList.clear();
                    this.loadPhotos(new PhotoLoadCallback() {
                        @Override
                        public void onPhotosPage(GraphResponse response, Album album) {
                            FacebookAlbumSource.this.parsePhotos(album, response);
                        }

                        @Override
                        public void onPhotosComplete(Album album) {
                            HashMap<String, Object> map = new HashMap();
                            // An album found to have no photos is sent as null, and the listener
                            // receives that null album.
                            map.put("album", album != null && !album._hasPhotos ? null : album);
                            map.put("photo", null);
                            FacebookAlbumSource.this.photoHandler.sendMessage(FacebookAlbumSource.this.photoHandler.obtainMessage(0, map));
                        }
                    }, album);
                    return false;
                } else {
                    if (this.hasListener()) {
                        this.listener.get().shouldOpenAlbum(album);
                    }

                    return false;
                }
            }
        }
    }

    @Override
    public Album getCurrentAlbum() {
        Album album = new Album();
        album.from = PhotoSource.Facebook;
        album.id = PhotoSource.Facebook.getLabel();
        album.name = AppContext.getInstance().getContext().getString(CheckoutFactory.string.facebookAlbumName);
        return album;
    }

    @Override
    public void reload() {
        super.reload();
        // With the context cleared, getSourceName only logs until init sets a context again.
        this.context = null;
    }

    private void parsePhotos(Album album, GraphResponse response) {
        // Runs once for each photo page; each photo is posted to the listener as soon as it is
        // parsed.
        try {
            if (response.getJSONObject() == null) {
                return;
            }

            JSONArray jsonArray = response.getJSONObject().getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Photo photo = new Photo();
                photo.from = PhotoSource.Facebook;
                photo.id = jsonObject.getString("id");

                try {
                    photo.name = jsonObject.getString("name");
                } catch (Exception e) {
                }

                // The largest entry in images becomes both path and lowResPath, and the id is then
                // replaced by that URL, so photosByAlbum and the like-count lookup are keyed on
                // it.
                ImageInfo imageInfo = this.pickLargestImage(jsonObject.getJSONArray("images"));
                photo.lowResPath = imageInfo.url;
                photo.path = imageInfo.url;
                photo.id = photo.path;
                photo.width = imageInfo.width;
                photo.height = imageInfo.height;
                // The thumbnail prefers the "source" field and falls back to "picture".
                if (jsonObject.has("source")) {
                    photo.thumbPath = jsonObject.optString("source");
                } else {
                    photo.thumbPath = jsonObject.optString("picture");
                }

                this.photoList.add(photo);
                // Timestamps are parsed with this pattern into milliseconds since the epoch; a
                // string that fails to parse leaves the field unchanged and prints the error.
                SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ", Locale.getDefault());
                if (jsonObject.optString("created_time") != null && !"".equals(jsonObject.optString("created_time"))) {
                    try {
                        photo.timestamp = newFormat.parse(jsonObject.optString("created_time")) == null ? 0L : newFormat.parse(jsonObject.getString("created_time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(jsonObject.optString("updated_time"))) {
                    try {
                        photo.latestmodifieditemstamp = newFormat.parse(jsonObject.optString("updated_time")) == null ? 0L : newFormat.parse(jsonObject.getString("updated_time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Photos without a stored like count get 0.
                photo.likesCount = this.likeCounts.get(photo.id) == null ? 0 : (Integer) this.likeCounts.get(photo.id);
                photo.comment = photo.name;
                // Only the city from place.location is kept.
                if (jsonObject.optJSONObject("place") != null) {
                    JSONObject placeJSON = jsonObject.optJSONObject("place").optJSONObject("location");
                    if (placeJSON != null) {
                        photo.location = placeJSON.optString("city");
                    }
                }

                HashMap<String, Object> map = new HashMap();
                map.put("album", album);
                map.put("photo", photo);
                this.photoHandler.sendMessage(this.photoHandler.obtainMessage(0, map));
            }

            // Rebuilt from the whole photoList, so after pages of 200 and 50 photos the album
            // count is 250; entries that share a URL collapse into one map entry but still count.
            LinkedHashMap<String, Photo> photos = new LinkedHashMap();

            for (int i = 0; i < this.photoList.size(); ++i) {
                photos.put(((Photo) this.photoList.get(i)).id, (Photo) this.photoList.get(i));
            }

            album._hasPhotos = this.photoList.size() > 0;
            album.count = this.photoList.size();
            // When no photos have arrived so far, a message with a null album and null photo is
            // posted.
            if (!album._hasPhotos) {
                HashMap<String, Object> map = new HashMap();
                map.put("album", null);
                map.put("photo", null);
                this.photoHandler.sendMessage(this.photoHandler.obtainMessage(0, map));
            }

            this.photosByAlbum.put(album.id, photos);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static boolean getSignStatus() {
        return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().getPermissions().contains(readPermissions) && !AccessToken.getCurrentAccessToken().isExpired();
    }

    public static void registerTokenForFacebook() {
    }

    @Override
    public void onSourceChanged(String name) {
    }

    public static void signout() {
        // Logs out through LoginManager, after which isLoggedIn returns false.
        LoginManager.getInstance().logOut();
    }

    private void loadSelectedAlbums() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
            }
        });
        Bundle params = new Bundle();
        params.putString("fields", "email");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Returns the entry with the largest of width and height; because the test is >=, ties go to
     * the later entry (720x480 then 480x720 gives the second), and an empty array returns null.
     */
    private ImageInfo pickLargestImage(JSONArray images) {
        ImageInfo info = null;
        int lastSize = 0;

        try {
            for (int i = 0; i < images.length(); ++i) {
                JSONObject obj = images.getJSONObject(i);
                int w = obj.optInt("width");
                int h = obj.optInt("height");
                int nextSize = Math.max(w, h);
                if (nextSize >= lastSize) {
                    lastSize = nextSize;
                    info = new ImageInfo();
                    info.url = obj.optString("source");
                    info.width = w;
                    info.height = h;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * onPhotosPage runs after each photo page, and onPhotosComplete runs once after paging ends.
     */
    public interface PhotoLoadCallback {
        void onPhotosPage(GraphResponse response, Album album);

        void onPhotosComplete(Album album);
    }

    /**
     * Holds the URL and size of the image chosen by pickLargestImage.
     */
    private static class ImageInfo {
        public String url;
        public int width;
        public int height;
    }
}
