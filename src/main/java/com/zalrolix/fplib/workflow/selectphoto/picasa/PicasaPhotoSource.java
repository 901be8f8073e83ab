/*
 * Loads Google Photos albums and their photos through the Photos Library REST endpoints, and
 * passes each item to the fragment's listener as soon as it is parsed. supportsSearch and
 * canSelect are the entry points. Each answers from albumCache or photoCache when the cache holds
 * data, and returns true only when the listener was fed before returning; otherwise it starts one
 * of three AsyncTasks and returns false. AlbumListTask fills albumCache and AlbumPhotosTask fills
 * photoCache on background threads, while their progress callbacks relay each item on the UI
 * thread; PhotoEmitTask replays large cached albums at a paced rate. Both fetch tasks refresh a
 * stale access token first, and a failed refresh resets the login status and reports onNoPhotos.
 */
package com.zalrolix.fplib.workflow.selectphoto.picasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.net.BuildInfo;
import com.zalrolix.fplib.tools.ColorUtils;
import com.zalrolix.fplib.tools.PreferenceStore;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.common.SelectPhotoLoginHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener callback in this class is guarded by hasListener(), so results are dropped when
 * no listener is attached.
 */
public class PicasaPhotoSource extends SelectPhotoLoginHandler {
    /**
     * Albums keyed by id in fetch order, with the synthetic all-photos album first; replaced as a
     * whole at the end of a successful AlbumListTask and cleared by loadSelectedAlbums.
     */
    private LinkedHashMap<String, Album> albumCache;
    /**
     * Photos per album id, each map in server order and keyed by photo id; an album gets an entry
     * only when its fetch returned at least one photo, so an empty album is fetched again on every
     * selection.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photoCache;
    /**
     * Only one task of each kind runs at a time: starting a new one cancels the previous instance
     * held in these fields.
     */
    private AsyncTask albumListTask;
    private AsyncTask photoListTask;
    private AsyncTask photoEmitTask;
    /**
     * Counts failed token refreshes during album loading; once it reaches 1, the next stale-token
     * or empty-result run gives up and resets it to 0, so runs alternate between one retry and one
     * give-up.
     */
    private int albumRetryCount = 0;
    /**
     * Set whenever album loading gives up instead of retrying.
     */
    private boolean retryExhausted = false;

    public PicasaPhotoSource(SelectPhotoFragment fragment)
    {
        super(fragment);
    }

    @Override
    public boolean supportsSearch() {
        // Cache hit: every cached album is replayed in insertion order, then the listener is asked
        // to open the root album; true tells the caller everything was delivered before returning.
        if (albumCache != null && albumCache.size() > 0) {
            for (String id : albumCache.keySet()) {
                if (hasListener()) {
                    listener.get().onAlbumChanged(albumCache.get(id));
                }
            }
            if (hasListener()) {
                listener.get().shouldOpenAlbum(getCurrentAlbum());
            }
            return true;
        } else {
            // Cache miss: the album fetch restarts, and results arrive later through AlbumListTask
            // callbacks, hence false.
            if (albumListTask != null) {
                albumListTask.cancel(true);
            }
            albumListTask = new AlbumListTask();
            TaskExecutor.execute(albumListTask, new Void[]{null});

            return false;
        }
    }

    @Override
    public boolean canSelect(Album album, boolean forceReload) {
        boolean isSuccess;

        // When isSameAlbum holds, the album list is replayed or fetched again through
        // supportsSearch instead of loading photos.
        if (isSameAlbum(album)) {
            supportsSearch();
            isSuccess = false;
        } else {
            // A forced reload, or an album with no cache entry, goes to the network;
            // onFolderChanged is sent before the task starts, ahead of any photo callbacks.
            if (forceReload || (photoCache == null) || (!photoCache.containsKey(album.id))) {
                if (hasListener()) {
                    listener.get().onFolderChanged();
                }

                if (photoListTask != null) {
                    photoListTask.cancel(true);
                }
                photoListTask = new AlbumPhotosTask(album);
                TaskExecutor.execute(photoListTask, new Void[]{null});

                isSuccess = false;
            } else {
                LinkedHashMap<String, Photo> photos = photoCache.get(album.id);
                // Up to 1000 cached photos are emitted synchronously on the calling thread; larger
                // albums go to PhotoEmitTask, so 1001 photos already take the task path.
                if (photos.size() <= 1000) {
                    for (String key : photos.keySet()) {
                        Photo p = photos.get(key);
                        if (hasListener()) {
                            listener.get().onPhotoSelected(album, p);
                        }
                    }
                    if (hasListener()) {
                        listener.get().shouldOpenAlbum(album);
                    }

                    isSuccess = true;
                } else {
                    if (photoEmitTask != null) {
                        photoEmitTask.cancel(true);
                    }
                    photoEmitTask = new PhotoEmitTask(album);
                    TaskExecutor.execute(photoEmitTask, photos);

                    isSuccess = false;
                }
            }
        }

        return isSuccess;
    }

    @Override
    public Album getCurrentAlbum() {
        Album album = new Album();
        album.id = "pacasa_root";
        return album;
    }

    /**
     * Drops all cached albums and photos so the next supportsSearch and canSelect calls fetch
     * again; the fetch tasks call it before a token refresh.
     */
    private void loadSelectedAlbums() {
        if (albumCache != null)
            albumCache.clear();
        if (photoCache != null) {
            photoCache.clear();
        }
    }

    /**
     * Replays an already cached photo map to the listener, one photo per progress update, then
     * opens the album.
     */
    private class PhotoEmitTask extends AsyncTask<LinkedHashMap<String, Photo>, Photo, Void> {
        private Album album;

        public PhotoEmitTask(Album album) {
            this.album = album;
        }

        @Override
        protected Void doInBackground(LinkedHashMap<String, Photo>... params)
        {
            // Sleeping 100 ms before every 50th photo paces delivery: 1200 cached photos give 24
            // pauses, about 2.4 s of added delay.
            int msSleep = 100;
            int totalCount = 50;
            long count = 0;
            LinkedHashMap<String, Photo> photos = params[0];

            for (String id : photos.keySet()) {
                Photo p = photos.get(id);
                count++;
                // Pause briefly every few photos so the UI can keep up
                if (count % totalCount == 0) {
                    try {
                        Thread.sleep(msSleep);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                publishProgress(p);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Photo... photos)
        {
            onPhotoProgress(photos);
        }

        @Override
        protected void onPostExecute(Void photos)
        {
            finishLoading(photos);
        }

        /**
         * Runs on the UI thread; each update carries one photo, so only photos[0] is read.
         */
        protected void onPhotoProgress(Photo... photos) {
            if (photos == null) {
                if (hasListener()) {
                    listener.get().onPhotoSelected(album, null);
                }
            } else {
                if (hasListener()) {
                    listener.get().onPhotoSelected(album, photos[0]);
                }
            }
        }

        /**
         * Runs after the last photo has been published and opens the album this task was created
         * for.
         */
        protected void finishLoading(Void photos) {
            super.onPostExecute(photos);
            if (hasListener()) {
                listener.get().shouldOpenAlbum(album);
            }
        }
    }

    /**
     * Downloads every page of one album's photos in the background, relays each accepted photo as
     * it is parsed, and caches the full set when the fetch ends.
     */
    private class AlbumPhotosTask extends AsyncTask<Void, Photo, ArrayList<Photo>> {
        private Album album;

        public AlbumPhotosTask(Album album) {
            this.album = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(Void... params) {
            return fetchPhotos(params);
        }

        @Override
        protected void onProgressUpdate(Photo... photos)
        {
            onPhotoProgress(photos);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos)
        {
            finishLoading(photos);
        }

        /**
         * Returns null when there is no signed-in user, no album or a failed token refresh; the
         * first two also publish a null progress, so the listener receives onPhotoSelected(album,
         * null). onPostExecute still runs on a null result and opens the album.
         */
        protected ArrayList<Photo> fetchPhotos(Void... params) {
            // Get Photos
            ArrayList<Photo> photos = null;
            String user = GoogleSignInHelper.getInstance().getUserId();
            if (user == null) {
                publishProgress((Photo[]) null);
                return null;
            }
            if (album == null) {
                publishProgress((Photo[]) null);
                return null;
            }
            String albumId = album.id;
            photos = new ArrayList<Photo>();
            String nextPageToken = "";
            // check access token
            if (!GoogleSignInHelper.getInstance().isTokenFresh()) {
                // Both caches are cleared before refreshing, so later selections fetch again
                // rather than reuse cached entries.
                loadSelectedAlbums();
                if (!GoogleSignInHelper.getInstance().refreshAccessToken()) {
                    // This method runs on the background thread, so the login reset and onNoPhotos
                    // are posted to the UI thread.
                    AppContext.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GoogleSignInHelper.resetLoginStatus();
                            if (hasListener()) {
                                listener.get().onNoPhotos();
                            }
                        }
                    });
                    return null;
                } else {
                    // execute after refresh token
                    nextPageToken = fetchPhotoPage(photos, "", album);
                }
            } else {
                nextPageToken = fetchPhotoPage(photos, "", album);
            }

            // Each page returns the next token; an empty token, or null from a failed request,
            // ends the loop.
            while (!TextUtils.isEmpty(nextPageToken)) {
                nextPageToken = fetchPhotoPage(photos, nextPageToken, album);
            }

            // Photos are re-keyed by id in a LinkedHashMap that keeps server order; a repeated id
            // keeps its first position but holds the later object, so the cache can hold fewer
            // entries than the returned list.
            if (photos.size() > 0) {
                // Add all photos of this album to cache
                if (photoCache == null) {
                    photoCache = new HashMap<String, LinkedHashMap<String, Photo>>();
                }
                LinkedHashMap<String, Photo> photoMap = new LinkedHashMap<String, Photo>();
                for (int i = 0; i < photos.size(); i++) {
                    photoMap.put(photos.get(i).id, photos.get(i));
                }

                if (photos.size() > 0) {
                    album._hasPhotos = true;
                }
                photoCache.put(album.id, photoMap);
            }

            return photos;
        }

        /**
         * Fetches one page of up to 100 media items for the album, appends and publishes each
         * accepted image, and returns the next page token.
         */
        private String fetchPhotoPage(ArrayList<Photo> photos, String nextPageToken, Album album) {
            if (photos == null || album == null) return null;
            String PHOTOS_URL = "https://photoslibrary.googleapis.com/v1/mediaItems:search?access_token=";
            PHOTOS_URL = TextUtils.concat(PHOTOS_URL, GoogleSignInHelper.getInstance().getAccessToken()).toString();

            JSONObject json = null;
            try {

                HashMap<String, String> searchFilter = new HashMap<String, String>(2);
                searchFilter.put("pageToken", nextPageToken);
                // The synthetic all-photos album is not a server album, so its id is replaced by
                // an empty albumId in the request.
                searchFilter.put("albumId", TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom") ? "" : album.id);
                searchFilter.put("pageSize", String.valueOf(100));
                searchFilter.put("fields", "mediaItems(baseUrl,id,filename,mediaMetadata(creationTime,height,width),mimeType),nextPageToken");
                json = BuildInfo.ask(PHOTOS_URL, searchFilter);

            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getPhotos", ColorUtils.getExceptionLocationInfo(e));
            }

            // A failed request publishes a null photo and returns null, which ends the caller's
            // paging loop.
            if (json == null) {
                publishProgress((Photo[]) null);
                logMessage("getPhotos", "json==null!");
                return null;
            }

            JSONArray jsonArrayPhotos = null;
            String pageToken = nextPageToken;
            try {
                try {
                    jsonArrayPhotos = json.optJSONArray("mediaItems");
                    // optString yields an empty string when nextPageToken is absent, which marks
                    // the last page.
                    pageToken = json.optString("nextPageToken");
                } catch (Exception e) {
                    publishProgress((Photo[]) null);
                    logMessage("getPhotos", ColorUtils.getExceptionLocationInfo(e));
                }

                // A page without mediaItems adds nothing, but its token is still returned, so
                // paging continues.
                if (jsonArrayPhotos == null) {
                    return pageToken;
                }

                Photo photo;
                for (int i = 0; i < jsonArrayPhotos.length(); i++) {
                    try {
                        JSONObject jsonObj = jsonArrayPhotos.getJSONObject(i);
                        // Items are skipped when they have no mimeType, are not images, are PNGs
                        // while getEnabled() holds, or are images other than png, jpeg, jpg, heic
                        // and heif. Each skip lowers album.count, except that for the all-photos
                        // album only the missing-mimeType case does.
                        if (jsonObj.isNull("mimeType")) {
                            album.count--;
                            continue;
                        }

                        String id = jsonObj.getString("id");
                        String mimeType = jsonObj.getString("mimeType");

                        if (!mimeType.contains("image")) {
                            logMessage("getPhotos", "mimeType = image : " + mimeType);
                            if (!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom")) {
                                album.count--;
                            }
                            continue;
                        }
                        if (((getEnabled() && mimeType.equalsIgnoreCase("image/png")))) {
                            logMessage("getPhotos", "mimeType = image/png : " + mimeType);
                            if (!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom")) {
                                album.count--;
                            }
                            continue;
                        }
                        if (!mimeType.equalsIgnoreCase("image/png") && !mimeType.equalsIgnoreCase("image/jpeg") && !mimeType.equalsIgnoreCase("image/jpg") && !mimeType.equalsIgnoreCase("image/heic") && !mimeType.equalsIgnoreCase("image/heif")) {
                            logMessage("getPhotos", "mimeType != image/png && image/jpeg : " + mimeType);
                            if (!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom")) {
                                album.count--;
                            }
                            continue;
                        }

                        JSONObject jsonMediaObj = jsonObj.getJSONObject("mediaMetadata");
                        photo = new Photo();
                        photo.from = PhotoSource.Picasa;

                        photo.id = id;
                        photo.name = jsonObj.getString("filename");
                        photo.height = jsonMediaObj.getInt("height");
                        // Width and height feed the download URL below, which asks for the
                        // original size: a baseUrl with width 4032 and height 3024 becomes
                        // baseUrl=w4032-h3024.
                        photo.width = jsonMediaObj.getInt("width");

                        // download
                        photo.path = TextUtils.concat(jsonObj.getString("baseUrl"), "=w", Integer.toString(photo.width), "-", "h", Integer.toString(photo.height)).toString();
                        if (photo.path.endsWith(".heic") || photo.path.endsWith(".HEIC")) {
                            logMessage("getPhotos", "mimeType = image/heic : " + photo.path);

                            if (!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom")) {
                                album.count--;
                            }

                            continue;
                        }

                        // preview
                        // summary
                        String summaryUrl = jsonObj.getString("baseUrl");
                        // The preview URLs ask for bounded sizes from the same baseUrl: =w256-h256
                        // for the thumbnail and =w800-h800 for the low-resolution image.
                        photo.thumbPath = TextUtils.concat(summaryUrl, "=w256-h256").toString();
                        photo.lowResPath = TextUtils.concat(summaryUrl, "=w800-h800").toString();

                        // timestamp
                        String timestamp = jsonMediaObj.getString("creationTime");
                        // An empty creationTime leaves photo.timestamp unset.
                        if (!TextUtils.isEmpty(timestamp)) {
                            photo.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).parse(timestamp).getTime();
                        }
                        // The all-photos album starts at a count of 100 set in fetchAlbums and
                        // grows by one per accepted photo, while real albums start at
                        // mediaItemsCount and shrink by one per skipped item.
                        if (TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom")) {
                            album.count++;
                        }


                        photos.add(photo);
                        publishProgress(photo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logMessage("getPhotos", ColorUtils.getExceptionLocationInfo(e));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getPhotos", ColorUtils.getExceptionLocationInfo(e));
            }
            return pageToken;
        }

        /**
         * A null varargs array comes from publishProgress((Photo[]) null) on a failed fetch and
         * reaches the listener as a null photo; otherwise each update carries one photo in
         * photos[0].
         */
        protected void onPhotoProgress(Photo... photos)
        {
            if (photos == null) {
                if (hasListener()) {
                    listener.get().onPhotoSelected(album, null);
                }
            } else {
                if (hasListener()) {
                    listener.get().onPhotoSelected(album, photos[0]);
                }
            }
        }

        /**
         * Called with the full list or with null; in both cases the listener is told to open the
         * album.
         */
        protected void finishLoading(ArrayList<Photo> photos)
        {
            super.onPostExecute(photos);
            if (hasListener()) {
                listener.get().shouldOpenAlbum(album);
            }
        }
    }

    /**
     * Lists the signed-in user's albums page by page and relays each new album through progress
     * updates; the returned list is always null, so results reach callers only through those
     * updates and albumCache.
     */
    private class AlbumListTask extends AsyncTask<Void, Album, ArrayList<Album>> {
        @Override
        protected ArrayList<Album> doInBackground(Void... params)
        {
            return fetchAlbums(params);
        }

        @Override
        protected void onProgressUpdate(Album... albums)
        {
            onAlbumProgress(albums);
        }

        @Override
        protected void onPostExecute(ArrayList<Album> albums)
        {
            finishLoading(albums);
        }

        protected void onAlbumProgress(Album... albums) {
            if (albums == null) {
                if (hasListener()) {
                    listener.get().onAlbumChanged(null);
                }
            } else {
                if (hasListener()) {
                    listener.get().onAlbumChanged(albums[0]);
                }
            }
        }

        /**
         * Opens the root album from getCurrentAlbum once loading ends, whether or not any albums
         * were found.
         */
        protected void finishLoading(ArrayList<Album> albums)
        {
            super.onPostExecute(albums);
            if (hasListener()) {
                listener.get().shouldOpenAlbum(getCurrentAlbum());
            }
        }

        protected ArrayList<Album> fetchAlbums(Void... params) {
            // Get Albums
            LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
            String user = GoogleSignInHelper.getInstance().getUserId();
            if (user == null) {
                publishProgress((Album[]) null);
                return null;
            }
            // A synthetic all-photos album is published and inserted first, so it heads both the
            // listener's list and albumCache.
            Album thisAllPhotoAlbum = new Album();
            thisAllPhotoAlbum.id = "Picasa-Default-AlbumId-ByRandom";
            thisAllPhotoAlbum.count = 100;
            thisAllPhotoAlbum.name = AppContext.getInstance().getContext().getString(R.string.all_photos);
            thisAllPhotoAlbum.from = PhotoSource.Picasa;

            // Its cover comes from the stored picture preference, and the default drawable is used
            // when the stored value is empty.
            String thumbPath = PreferenceStore.instance().getString("picture", "drawable://" + R.drawable.default_album_thumb);
            if (TextUtils.isEmpty(thumbPath)) {
                thumbPath = "drawable://" + R.drawable.default_album_thumb;
            }
            thisAllPhotoAlbum.thumbPath = thumbPath;
            thisAllPhotoAlbum.path = thumbPath;
            publishProgress(thisAllPhotoAlbum);
            albums.put(thisAllPhotoAlbum.id, thisAllPhotoAlbum);

            String nextPageToken = "";
            // check access token
            if (!GoogleSignInHelper.getInstance().isTokenFresh()) {
                // Only one refresh failure is tolerated: the next stale-token run gives up without
                // refreshing or calling onNoPhotos, and resets the counter for the attempt after
                // it.
                if (albumRetryCount >= 1) {
                    retryExhausted = true;
                    albumRetryCount = 0;
                    return null;
                }

                loadSelectedAlbums();
                if (!GoogleSignInHelper.getInstance().refreshAccessToken()) {
                    // Counted so that the next run reaches the give-up branch above.
                    albumRetryCount++;
                    AppContext.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GoogleSignInHelper.resetLoginStatus();
                            if (hasListener()) {
                                listener.get().onNoPhotos();
                            }
                        }
                    });

                    return null;
                } else {
                    // execute after refresh token
                    nextPageToken = fetchAlbumPage(albums, "");
                }
            } else {
                nextPageToken = fetchAlbumPage(albums, "");
            }

            // If has no albums, try for best result
            if (albums.size() == 1) {
                // A size of 1 means only the synthetic album is present and the first page added
                // no real album, so the token is refreshed once and page one is fetched again,
                // under the same one-failure limit.
                if (albumRetryCount >= 1) {
                    retryExhausted = true;
                    albumRetryCount = 0;
                    return null;
                }

                if (!GoogleSignInHelper.getInstance().refreshAccessToken()) {
                    albumRetryCount++;
                    AppContext.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GoogleSignInHelper.resetLoginStatus();
                            if (hasListener()) {
                                listener.get().onNoPhotos();
                            }
                        }
                    });

                    return null;
                }

                nextPageToken = fetchAlbumPage(albums, "");
            }

            // Paging ends on an empty or null token; null comes from a failed request or from a
            // page without albums.
            while (!TextUtils.isEmpty(nextPageToken)) {
                nextPageToken = fetchAlbumPage(albums, nextPageToken);
            }

            if (albums.size() <= 0) {
                retryExhausted = true;
                return null;
            }

            // The null progress reaches the listener as onAlbumChanged(null) after the last album.
            publishProgress((Album[]) null);

            // albumCache is replaced only on this path, so supportsSearch answers from the cache
            // only after a run reaches this point.
            albumCache = albums;
            return null;
        }

        /**
         * Requests one page of up to 50 albums with the access token in the query string,
         * publishes and stores each new album, and returns the next page token.
         */
        private String fetchAlbumPage(LinkedHashMap<String, Album> albums, String nextPageToken) {
            JSONObject json = null;
            try {
                String ALBUMS_URL = "https://content-photoslibrary.googleapis.com/v1/albums?access_token=";
                ALBUMS_URL = TextUtils.concat(ALBUMS_URL, GoogleSignInHelper.getInstance().getAccessToken(), "&pageSize=50").toString();
                ALBUMS_URL = TextUtils.concat(ALBUMS_URL, "&fields=albums(coverPhotoBaseUrl,id,mediaItemsCount,title),nextPageToken").toString();
                String url = ALBUMS_URL;
                // Page one omits pageToken; later pages append it.
                if (!TextUtils.isEmpty(nextPageToken)) {
                    url = TextUtils.concat(url, "&pageToken=", nextPageToken).toString();
                }

                json = BuildInfo.get(url.toString());
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getAlbums", ColorUtils.getExceptionLocationInfo(e));
            }

            // A failed request returns null, which ends paging without a null progress update.
            if (json == null) {
                logMessage("getAlbums", "json==null!");
                return null;
            }

            JSONArray jsonArrayAlbums = null;
            String pageToken = nextPageToken;
            try {
                jsonArrayAlbums = json.optJSONArray("albums");
                pageToken = json.optString("nextPageToken");

                if (jsonArrayAlbums == null) return null;

                for (int i = 0; i < jsonArrayAlbums.length(); i++) {
                    try {
                        JSONObject jsonObj = jsonArrayAlbums.getJSONObject(i);
                        String id = jsonObj.getString("id");
                        Album cached = albums.get(id);
                        // An id seen before is not rebuilt; its count is incremented instead.
                        if (cached == null) {
                            Album album = new Album();
                            album.from = PhotoSource.Picasa;
                            album.id = id;

                            String title = jsonObj.getString("title");
                            // A title equal to Auto Backup, in any letter case, is shown under the
                            // all-photos name and flagged isAutoBackupOfGoogle.
                            if (!TextUtils.isEmpty(title) && title.equalsIgnoreCase("Auto Backup")) {
                                title = AppContext.getInstance().getContext().getString(R.string.all_photos);
                                album.isAutoBackupOfGoogle = true;
                            }
                            album.name = title;
                            // A missing mediaItemsCount counts as 0.
                            if (jsonObj.isNull("mediaItemsCount")) {
                                album.count = 0;
                            } else {
                                album.count = jsonObj.getInt("mediaItemsCount");
                            }

                            // The cover base URL serves as both thumbnail and path.
                            album.thumbPath = jsonObj.getString("coverPhotoBaseUrl");
                            album.path = album.thumbPath;
                            publishProgress(album);
                            albums.put(id, album);
                        } else {
                            cached.count++;
                        }
                    } catch (Exception e) {
                        // A failure on one album is logged under TAG3, and the loop moves on to
                        // the next album.
                        Logger.e(TAG3, e.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getAlbums", ColorUtils.getExceptionLocationInfo(e));
            }

            return pageToken;
        }
    }

    private void logMessage(String function, String msg) {}
    private static final String TAG3 = "a";
}
