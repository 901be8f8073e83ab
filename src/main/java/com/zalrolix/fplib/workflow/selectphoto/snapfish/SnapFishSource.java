/*
 * Connects the photo picker to a remote photo service that needs an OAuth token. While no token is
 * stored, getSourceName returns the sign-in URL. onSourceChanged takes the token out of the
 * redirect URL and saves it in PreferenceStore. supportsSearch then lists albums through
 * AlbumListTask into albumsById, and canSelect loads one album's photos page by page through
 * PhotoLoadTask and fetchPhotoPage into photosByAlbum. Both tasks report each item to the weakly
 * held listener as it arrives and end with shouldOpenAlbum or onLoadError. The token, the stage
 * flag and the endpoint settings are static and shared by every instance, and the authFailed flag
 * is shared by both tasks.
 */
package com.zalrolix.fplib.workflow.selectphoto.snapfish;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.TaskRunner;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.network.BuildInfo;
import com.zalrolix.fplib.tools.PreferenceStore;
import com.zalrolix.fplib.workflow.selectphoto.callback.HttpErrorListener;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapFishSource extends BaseAlbumSelector {
    /**
     * The constructor overwrites this default with the configured value. onSourceChanged matches
     * redirects against it, so it has to be the same redirect URI that is placed in the sign-in
     * URL.
     */
    static String callbackUrl = "https://callback.example/services/snapfish_callback.php";

    /**
     * Static, so each new instance replaces the client ids for all instances.
     */
    static String stageClientId;
    static String clientId;
    /**
     * The three %s slots take the client id, the redirect URI and the state label, which is
     * "Stage" or "Product".
     */
    static String stageAuthUrlFormat = "https://us.sf-stg.com/oauth2/auth?client_id=%s&redirect_uri=%s&state=%s";
    static String authUrlFormat = "https://www.snapfish.com/oauth2/auth?client_id=%s&redirect_uri=%s&state=%s";
    static String stageCollectionUrl = "https://pct.sf-stg.com/pict/v2/collection/";
    static String collectionUrl = "https://assets.snapfish.com/pict/v2/collection/";
    static String stageThumbnailUrl = "https://tnl.sf-stg.com/assetrenderer/v2/thumbnail/";
    static String thumbnailUrl = "https://tnl.snapfish.com/assetrenderer/v2/thumbnail/";

    /**
     * Albums in the order they were listed, keyed by id. Created by the first successful list; the
     * root album is added after the listed ones.
     */
    private LinkedHashMap<String, Album> albumsById = null;
    /**
     * Album id mapped to that album's photos. The inner map is keyed by Photo.id, which
     * fetchPhotoPage sets to the full-resolution URL.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photosByAlbum = null;

    private AsyncTask albumListTask = null;
    private AsyncTask photoLoadTask = null;
    /**
     * Used as the page limit and also as the full-page test that decides whether another page is
     * requested.
     */
    private int pageSize = 200;
    /**
     * Ids of albums whose photo load is in progress. canSelect refuses to start a second load for
     * an id in this list.
     */
    private ArrayList<String> loadingAlbumIds = new ArrayList<String>();

    /**
     * Refreshed from preferences by getSignStatus and getSourceName and sent with every request.
     */
    private static String accessToken = null;
    /**
     * Each URL builder below picks the stage endpoint and client id when this is true.
     */
    private static boolean useStage = false;

    /**
     * Written on the task's background thread and read by isLoading and supportsSearch.
     */
    private boolean albumsLoading = false;


    /**
     * Set by error callbacks in both tasks. It is reset only in onAlbumListLoaded after a failed
     * album list.
     */
    private boolean authFailed = false;

    public SnapFishSource(PhotoSelectionListener selectionListener) {
        clientId = AppContext.getInstance().getConfig().getSnapfishClientId();
        stageClientId = AppContext.getInstance().getConfig().getSnapfishStageClientId();
        callbackUrl = AppContext.getInstance().getConfig().getSnapfishCallbackUrl();
        if (loadingAlbumIds != null)
            loadingAlbumIds.clear();
        if (photosByAlbum != null)
            photosByAlbum.clear();
        if (albumsById != null)
            albumsById.clear();
        this.listener = new WeakReference<PhotoSelectionListener>(selectionListener);
    }

    public static void saveToken(String tokenValue) {
        PreferenceStore.instance().putString("snapfish-Token", tokenValue);
    }

    public static String readToken() {
        String token = PreferenceStore.instance().getString("snapfish-Token", null);
        return token;
    }

    /**
     * Clears both the stored token and the static copy, so requests stop sending the old token.
     */
    public static void clearToken() {
        PreferenceStore.instance().remove("snapfish-Token");
        accessToken = null;
    }

    @Override
    public boolean isLoggedIn() {
        return getSignStatus();
    }

    @Override
    public boolean isLoading() {
        return albumsLoading;
    }

    /**
     * Also caches the stored token in accessToken. An empty string counts as signed out, the same
     * as null.
     */
    public static boolean getSignStatus() {
        String token = readToken();
        accessToken = token;
        if (token == null || token.length() <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public String getSourceName() {
        // Returns the sign-in URL when no token is stored and null once signed in.
        String token = readToken();
        accessToken = token;
        if (token == null || token.length() <= 0) {
            return loadSelectedAlbums();
        }
        return null;
    }

    private String loadSelectedAlbums() {
        String authUrl = null;
        if (useStage)
            authUrl = String.format(stageAuthUrlFormat, stageClientId, callbackUrl, "Stage");
        else
            authUrl = String.format(authUrlFormat, clientId, callbackUrl, "Product");
        return BuildInfo.toStandIn(authUrl);
    }

    /**
     * Example: offset 200 and limit 200 give the collection URL followed by cid +
     * "/assets?skip=200&limit=200".
     */
    private String buildAssetsUrl(String cid, int offset, int limit) {
        if (useStage)
            return stageCollectionUrl + cid + "/assets?skip=" + offset + "&limit=" + limit;
        else
            return collectionUrl + cid + "/assets?skip=" + offset + "&limit=" + limit;
    }

    /**
     * Builds the 400-pixel-high thumbnail URL for a thumbnail id; fetchPhotoPage uses it for
     * thumbPath.
     */
    private String loadAlbum(String albumId) {
        if (useStage)
            return stageThumbnailUrl + albumId + "?height=400";
        else
            return thumbnailUrl + albumId + "?height=400";
    }

    /**
     * The same pattern at 600 pixels high, used for album covers and for lowResPath.
     */
    private String buildLargeThumbnailUrl(String albumId) {
        if (useStage)
            return stageThumbnailUrl + albumId + "?height=600";
        else
            return thumbnailUrl + albumId + "?height=600";
    }

    private void loadRootAlbums() {
        return;
    }

    /**
     * The album-list endpoint that AlbumListTask receives as its only parameter.
     */
    private String saveRootAlbums() {
        if (useStage)
            return stageCollectionUrl + "list?";
        else
            return collectionUrl + "list?";

    }

    @Override
    public void onSourceChanged(String newUrl) {
        // The token is the text between "#access_token=" and the first "&". Example: callbackUrl +
        // "#access_token=abc&x=1" gives "abc".
        if (newUrl.startsWith((callbackUrl + "#access_token="))) {
            String strToken = newUrl.substring((callbackUrl + "#access_token=").length(), newUrl.indexOf("&"));
            accessToken = strToken;
            saveToken(strToken);
            loadRootAlbums();
            if (hasListener())
                this.listener.get().onShowProgress();
        } else if (newUrl.startsWith(callbackUrl)) {
            // Any redirect to the callback that contains "error" only hides the progress
            // indicator; nothing is stored.
            int error = newUrl.indexOf("error");
            if (error != -1) {
                if (hasListener())
                    this.listener.get().onHideProgress();
            }
        }
    }

    /**
     * Also drives album listing. With a cached list it replays every album, including the root
     * entry, to onAlbumChanged, opens the root and returns true. Otherwise it starts a new list
     * task. It returns false when signed out or while a list is loading.
     */
    @Override
    public boolean supportsSearch() {
        if (isLoggedIn() == false)
            return false;
        if (albumsLoading)
            return false;
        if (albumsById != null && albumsById.size() > 0) {
            Iterator<String> keys = albumsById.keySet().iterator();
            while (keys.hasNext()) {
                Album cached = albumsById.get(keys.next());
                if (hasListener())
                    this.listener.get().onAlbumChanged(cached);
            }
            if (hasListener())
                this.listener.get().shouldOpenAlbum(getCurrentAlbum());
            return true;
        }
        // Cancels the earlier task so only one list request runs. The flag is reset here because a
        // cancelled task may not reach its own reset.
        if (albumListTask != null) {
            albumListTask.cancel(true);
            albumsLoading = false;
        }
        albumListTask = new AlbumListTask();
        TaskRunner.execute(albumListTask, new String[]{saveRootAlbums()});
        return true;
    }

    /**
     * Fetches the album list in doInBackground, reports each new album through onProgressUpdate
     * and finishes in onPostExecute on the UI thread.
     */
    private class AlbumListTask extends AsyncTask<String, Album, ArrayList<Album>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected ArrayList<Album> fetchAlbumList(String... params) {
            albumsLoading = true;
            String folder = params[0];
            if (TextUtils.isEmpty(folder)) {
                albumsLoading = false;
                return null;
            }
            ArrayList<Album> newAlbums = new ArrayList<Album>();
            JSONObject response = BuildInfo.get_snapfish(folder, accessToken, new HttpErrorListener() {
                @Override
                public void onError(int error, String message) {
                    // Only an HTTP 401 marks authentication as failed. Other errors just make the
                    // response null.
                    if (error == 401) {
                        authFailed = true;
                    }
                    return;
                }
            });
            if (response == null) {
                // Repeat the request once so an unauthorized reply is recorded
                BuildInfo.get_snapfish(folder, accessToken, new HttpErrorListener() {
                    @Override
                    public void onError(int error, String message) {
                        if (error == 401) {
                            authFailed = true;
                        }
                        return;
                    }
                });
                albumsLoading = false;
                return null;
            }
            // A stale authFailed left by a photo page fetch also fails this check. Returning null
            // makes onAlbumListLoaded report the error and clear the token.
            if ("false".equalsIgnoreCase(response.optString("result")) || authFailed) {
                albumsLoading = false;
                return null;
            } else {
                // A missing "entities" array leaves the loop empty, and the call still counts as a
                // success with no albums.
                JSONArray albumsArray = response.optJSONArray("entities");
                if (albumsById == null)
                    albumsById = new LinkedHashMap<String, Album>();
                for (int it = 0; albumsArray != null && it < albumsArray.length(); it++) {
                    try {
                        JSONObject subAlbum = (JSONObject) albumsArray.get(it);
                        String id = subAlbum.optString("id");
                        // Albums with an empty id or one already cached are skipped, so a repeated
                        // listing adds only new albums.
                        if (!TextUtils.isEmpty(id) && albumsById.get(id) == null) {
                            Album f = new Album();
                            f.from = PhotoSource.SnapFish;
                            f.parentID = "root";
                            f.id = id;
                            try {
                                JSONArray userTags = subAlbum.optJSONArray("userTags");
                                JSONArray assetIdList = subAlbum.optJSONArray("assetIdList");
                                JSONObject firstAssetId = subAlbum.optJSONObject("firstAssetId");

                                // The name is the value of the first user tag. An empty tag array
                                // throws here, and the catch below drops that album.
                                if (userTags != null)
                                    f.name = ((JSONObject) userTags.get(0)).optString("value");
                                if (firstAssetId != null) {
                                    String thumbId = firstAssetId.optString("thumbnailEncryption");
                                    f.path = BuildInfo.toStandIn(buildLargeThumbnailUrl(thumbId));
                                }
                                // This count is later replaced by the number of photos actually
                                // loaded.
                                if (assetIdList != null)
                                    f.count = assetIdList.length();
                                newAlbums.add(f);
                                // Each album reaches the listener through onAlbumChanged while the
                                // rest are still being parsed.
                                publishProgress(new Album[]{f});
                                albumsById.put(id, f);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e1) {

                        e1.printStackTrace();
                    }
                }
                // The root entry is added only when something is cached, so an empty listing
                // leaves the map empty and the next supportsSearch fetches again.
                if (albumsById.size() > 0) {
                    albumsById.put(getCurrentAlbum().id, getCurrentAlbum());
                }
                albumsLoading = false;
                // May be an empty list. Because it is not null, the listener is still told to open
                // the root album.
                return newAlbums;
            }

        }

        @Override
        protected ArrayList<Album> doInBackground(String... params) {
            return fetchAlbumList(params);
        }

        /**
         * A null result reports onLoadError. If a 401 was seen, it also signs out by clearing the
         * token, sends onNoPhotos and resets authFailed for the next attempt.
         */
        protected void onAlbumListLoaded(ArrayList<Album> result) {

            if (result == null) {
                if (hasListener())
                    listener.get().onLoadError();
                if (authFailed) {
                    SnapFishSource.clearToken();
                    if (hasListener())
                        listener.get().onNoPhotos();
                    authFailed = false;
                }
            } else {
                if (hasListener()) {
                    listener.get().shouldOpenAlbum(getCurrentAlbum());
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(ArrayList<Album> result) {
            onAlbumListLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Album... values) {
            onAlbumProgress(values);

        }

        /**
         * Only values[0] is read, because publishProgress is always called with exactly one album.
         */
        protected void onAlbumProgress(Album... values) {
            if (hasListener()) {
                listener.get().onAlbumChanged(values[0]);
            }
        }
    }

    /**
     * The album passed to the constructor is the one given to the listener. The album in the
     * execute parameters is the one fetched, and canSelect passes the same object to both.
     */
    private class PhotoLoadTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private Album album = null;

        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            return loadAllPhotos(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            onPhotosLoaded(photos);
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            onPhotoProgress(values);
        }

        public PhotoLoadTask(Album album) {
            this.album = album;
        }

        protected ArrayList<Photo> loadAllPhotos(Album... params) {
            Album f = params[0];
            // The album is marked as loading before the first request, so canSelect can refuse a
            // duplicate while this task runs.
            loadingAlbumIds.add(f.id);
            ArrayList<Photo> newPhotos = new ArrayList<Photo>();
            LinkedHashMap<String, Photo> photosForAlbum = new LinkedHashMap<String, Photo>();

            int offset = 0;
            ArrayList<Photo> results = null;
            if (f != null) {
                results = fetchPhotoPage(f, offset);
                if (results == null) {
                    loadingAlbumIds.remove(f.id);
                    return null;
                }

                while (results != null && results.size() > 0) {
                    for (int it = 0; it < results.size(); it++) {
                        try {
                            // Photos that share a full-resolution URL share one map key, so the
                            // later one replaces the earlier one. newPhotos still keeps both.
                            photosForAlbum.put(results.get(it).id, results.get(it));
                            newPhotos.add(results.get(it));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (int it = 0; it < results.size(); it++) {
                        publishProgress(new Photo[]{results.get(it)});
                    }
                    if (results.size() > 0)
                        album._hasPhotos = true;
                    // A short page ends the loop. Example: 450 photos come as pages of 200, 200
                    // and 50, so three requests. With exactly 400 photos the third request returns
                    // an empty page, which also ends the loop. A failed later page returns null
                    // and keeps the photos already loaded.
                    if (results.size() != pageSize) {
                        break;
                    }
                    results.clear();
                    // Offsets advance by pageSize, giving 0, 200, 400.
                    offset = offset + pageSize;
                    results = fetchPhotoPage(f, offset);
                }

                // If the first page fails, nothing is cached and null is returned, so the
                // listener gets onLoadError.
                if (photosByAlbum == null) {
                    photosByAlbum = new HashMap<String, LinkedHashMap<String, Photo>>();
                }

                // Replaces any earlier cache for this album, so a forced reload refreshes it.
                photosByAlbum.put(f.id, photosForAlbum);

                // The album count becomes the number of distinct cached photos, not the number
                // reported by the listing.
                f.count = photosForAlbum.size();

                loadingAlbumIds.remove(f.id);
                return newPhotos;

            } else {
                loadingAlbumIds.remove(f.id);
            }
            return null;
        }

        /**
         * On success the listener is told to open the album whose photos were already streamed
         * through onPhotoSelected.
         */
        protected void onPhotosLoaded(ArrayList<Photo> result) {
            if (result == null) {
                if (hasListener()) {
                    listener.get().onLoadError();
                }
            } else {
                if (hasListener()) {
                    listener.get().shouldOpenAlbum(album);
                }
            }
            super.onPostExecute(result);
        }

        protected void onPhotoProgress(Photo... values) {

            if (hasListener())
                listener.get().onPhotoSelected(album, values[0]);
        }
    }

    /**
     * Builds one page URL, fetches it with the current token and parses its "entities" into
     * photos. It returns null only when the request fails; a photo that cannot be parsed is left
     * out of the page.
     */
    private ArrayList<Photo> fetchPhotoPage(Album f, int offset) {
        String albumUrl = buildAssetsUrl(f.id, offset, pageSize);
        ArrayList<Photo> pagedPhotos = new ArrayList<Photo>();
        JSONObject response = BuildInfo.get_snapfish(albumUrl, accessToken, new HttpErrorListener() {
            @Override
            public void onError(int error, String message) {
                // Unlike the album list, any error code on a photo page sets authFailed, not only
                // 401.
                authFailed = true;
            }
        });
        if (response == null) {
            // Repeat the request once so the failure is recorded
            BuildInfo.get_snapfish(albumUrl, accessToken, new HttpErrorListener() {
                @Override
                public void onError(int error, String message) {
                    authFailed = true;
                }
            });
            return null;
        }
        JSONArray photosArray = response.optJSONArray("entities");
        for (int it = 0; photosArray != null && it < photosArray.length(); it++) {
            try {
                JSONObject iPhoto = (JSONObject) photosArray.get(it);
                String photoId = iPhoto.getString("id");

                JSONArray fileArray = iPhoto.optJSONArray("files");
                int width = 0;
                int height = 0;
                String hires = "";
                String thumbs = "";
                String title = "";
                // The HIRES file gives the path and size, and the THUMBNAIL file gives the id used
                // for both thumbnail URLs. If a type is missing, its value stays an empty string.
                if (fileArray != null && fileArray.length() > 0) {
                    for (int j = 0; j < fileArray.length(); j++) {
                        JSONObject file = (JSONObject) fileArray.get(j);
                        if (file == null)
                            continue;
                        if ("HIRES".equalsIgnoreCase(file.optString("fileType"))) {
                            hires = file.getString("url");
                            height = file.optInt("height");
                            width = file.optInt("width");
                        } else if ("THUMBNAIL".equalsIgnoreCase(file.optString("fileType"))) {
                            thumbs = file.getString("url");
                        } else if ("OLOWERS".equalsIgnoreCase(file.optString("fileType"))) {
                            file.getString("url");
                        }
                    }
                }

                // Both tag loops below skip this list when a photo has no userTags.
                JSONArray userTagsList = iPhoto.optJSONArray("userTags");
                // When the base class reports enabled, photos whose user tags name a PNG file are
                // left out of the page.
                if (getEnabled()) {
                    // Skip photos whose tag value names a PNG file
                    boolean isPng = false;
                    for (int k = 0; userTagsList != null && k < userTagsList.length(); k++) {
                        JSONObject file = (JSONObject) userTagsList.get(k);
                        if (file == null)
                            continue;
                        String value = file.optString("key");
                        if (value != null) {
                            String fileName = file.optString("value");
                            if (!TextUtils.isEmpty(fileName)) {
                                // Lowercasing lets ".PNG" and ".Png" match the check below.
                                fileName = fileName.toLowerCase();
                            }
                            if (fileName.endsWith(".png")) {
                                isPng = true;
                                break;
                            }
                        }
                    }
                    if (isPng)
                        continue;
                }

                // The value of the first tag with key "caption" (any case) becomes the photo name.
                // Without one, the name stays "".
                for (int k = 0; userTagsList != null && k < userTagsList.length(); k++) {
                    JSONObject file = (JSONObject) userTagsList.get(k);
                    if (file == null)
                        continue;
                    String value = file.optString("key");
                    if (value != null && value.equalsIgnoreCase("caption")) {
                        title = file.optString("value");
                        break;
                    }
                }
                Photo p = new Photo();
                p.from = PhotoSource.SnapFish;
                p.id = photoId;
                p.name = title;
                p.path = hires;

                // The id is replaced by the full-resolution URL, and this URL is the key used in
                // the photo caches.
                p.id = p.path;
                // The same thumbnail id gives a 400-pixel URL for thumbPath and a 600-pixel URL
                // for lowResPath.
                p.thumbPath = BuildInfo.toStandIn(loadAlbum(thumbs));
                p.lowResPath = BuildInfo.toStandIn(buildLargeThumbnailUrl(thumbs));
                p.width = width;
                p.height = height;
                if (iPhoto.optString("createDate") != null)
                    try {
                        // createDate is in seconds and is scaled to milliseconds, so "1000"
                        // becomes 1000000. A value that is not a number is caught, and the
                        // timestamp is left unset.
                        p.timestamp = Long.valueOf(iPhoto.getString("createDate")) * 1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                pagedPhotos.add(p);
            } catch (Exception ex) {
                // The photo that failed is dropped, and the album is taken off the loading list
                // before its load has finished.
                loadingAlbumIds.remove(f.id);
            }
        }

        return pagedPhotos;
    }

    /**
     * Returns false when signed out or when a load for this album is already running. For the same
     * album it re-runs the album listing and returns false. Cached photos are replayed unless
     * reload is true; otherwise a new PhotoLoadTask is started.
     */
    @Override
    public boolean canSelect(Album album, boolean reload) {
        if (isLoggedIn() == false)
            return false;
        if (listener != null && album != null) {
            if (isSameAlbum(album)) {
                supportsSearch();
                return false;
            }
        } else {
            return false;
        }
        // cycle through the cached photos
        if (reload == false && photosByAlbum != null && photosByAlbum.containsKey(album.id)) {
            Iterator<String> keyIterator = photosByAlbum.get(album.id).keySet().iterator();
            while (keyIterator.hasNext()) {
                Photo photo = photosByAlbum.get(album.id).get(keyIterator.next());
                if(hasListener()) {
                    listener.get().onPhotoSelected(album, photo);
                }
            }
            if (hasListener())
                listener.get().shouldOpenAlbum(album);
            return true;
        }
        // load photos
        else if (loadingAlbumIds.contains(album.id)) {
            // loading already
            return false;
        }
        // Sent before the task starts, so the listener hears about the folder change before any
        // photo arrives.
        if (hasListener())
            listener.get().onFolderChanged();

        photoLoadTask = new PhotoLoadTask(album);
        TaskRunner.execute(photoLoadTask, new Album[]{album});
        return true;
    }

    @Override
    public ArrayList<Album> getAlbums() {
        return super.getAlbums();
    }

    @Override
    public Album getCurrentAlbum() {
        // The id "root" matches the parentID given to every listed album, which lets resolveAlbum
        // map them back to this entry.
        Album r = new Album();
        r.from = PhotoSource.SnapFish;
        r.id = "root";
        r.name = "";
        r.count = 0;
        return r;
    }

    @Override
    public Album resolveAlbum(Album f) {
        // For a listed album this returns the root entry stored by the list task. It returns null
        // when the parent id is not cached.
        if (albumsById == null || f.parentID == null)
            return getCurrentAlbum();
        return albumsById.get(f.parentID);
    }

    @Override
    public void reload() {
        super.reload();
    }

    /**
     * Acts only while a token is stored. It then removes the token and deletes all cookies, so the
     * next sign-in does not reuse the previous session.
     */
    public static void signout() {
        if (getSignStatus()) {
            clearToken();
            DisplayUtils.deleteAllCookies();
        }
    }
}
