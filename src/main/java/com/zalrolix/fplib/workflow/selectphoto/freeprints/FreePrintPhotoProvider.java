/*
 * Supplies albums and photos from the FreePrints web service to a photo picker and reports them
 * through a weakly held PhotoSelectionListener. supportsSearch either replays the cached album map
 * or starts AlbumLoadTask. canSelect either replays an album's cached photos or starts
 * PhotoLoadTask. Both tasks page through the service with blocking Retrofit calls on a background
 * thread and publish each parsed item as progress on the main thread. They then store their result
 * in the albums or photosByAlbum field and ask the listener to open an album.
 */
package com.zalrolix.fplib.workflow.selectphoto.freeprints;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.zalrolix.fplib.AccountManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class FreePrintPhotoProvider extends BaseAlbumSelector {

    /**
     * Album cache keyed by album id in service order. It stays null until an album load finds at
     * least one album, and a null cache is what makes supportsSearch start a load.
     */
    private LinkedHashMap<String, Album> albums;
    /**
     * Photo cache keyed by album id, then by photo id. Each photo load replaces the whole map, so
     * it only ever holds the album loaded last.
     */
    private HashMap<String,LinkedHashMap<String,Photo>> photosByAlbum;


    public FreePrintPhotoProvider(PhotoSelectionListener listener) {
        super();
        // The listener is held weakly, so every callback below checks hasListener before using
        // listener.get().
        this.listener = new WeakReference<PhotoSelectionListener>(listener);
    }

    @Override
    public boolean isLoggedIn() {
        return AccountManager.hasLogin();
    }

    @Override
    public boolean supportsSearch() {
        // With the cache filled, each album is replayed synchronously and true is returned.
        // Otherwise the load runs asynchronously, the listener hears from onPostExecute later, and
        // false is returned.
        if (albums != null) {
            for (String key : albums.keySet()) {
                if (hasListener()) {
                    listener.get().onAlbumChanged(albums.get(key));
                }
            }
            if (hasListener()) {
                listener.get().shouldOpenAlbum(getCurrentAlbum());
            }
            return true;
        } else {
            AlbumLoadTask albumloadTask = new AlbumLoadTask();
            // An empty String array is passed so the cast to String[] in doInBackground holds.
            albumloadTask.execute(new String[0]);
            return false;
        }
    }

    public void setActivity(Activity activity, PhotoSource photoSource) {

    }

    @Override
    public boolean canSelect(Album album, boolean forceRefresh) {
        // When isSameAlbum matches, the album list is re-delivered or reloaded instead of photos,
        // and false is returned.
        if (isSameAlbum(album)) {
            this.supportsSearch();
            return false;
        }
        // forceRefresh bypasses the cache. A cache hit replays each stored photo, opens the album
        // at once and returns true.
        if (!forceRefresh && photosByAlbum != null && photosByAlbum.containsKey(album.id)) {
            for (String id: photosByAlbum.get(album.id).keySet()) {
                if (hasListener()) {
                    listener.get().onPhotoSelected(album, photosByAlbum.get(album.id).get(id));
                }
            }
            if (hasListener()) {
                listener.get().shouldOpenAlbum(album);
            }
            return true;
        }
        // On a miss the listener gets onFolderChanged before the asynchronous load starts
        // delivering photos.
        if (hasListener()) {
            listener.get().onFolderChanged();
        }
        PhotoLoadTask photoLoadTask = new PhotoLoadTask(album);
        photoLoadTask.execute(new String[0]);
        return false;
    }

    @Override
    public void onSourceChanged(String source) {

    }

    @Override
    public Album getCurrentAlbum() {
        // A new Album with id "root" is built on every call. It is the album the listener is asked
        // to open after an album load.
        Album album = new Album();
        album.id = "root";
        return album;
    }

    @Override
    public String getSourceName() {
        return null;
    }

    /**
     * Blocks on call.execute(), so it must run off the main thread, as the album task does. It
     * returns null when no call is obtained or an IOException occurs, and Retrofit's body() is
     * null for a non-success response.
     */
    public JSONObject fetchAlbumList(String offset, String limit) {
        JSONObject result = null;
        try {
            Call<JSONObject> call = RetrofitClient.getService(FPApiStores.class).getAlbumList(offset, limit);
            if (call != null) {
                Response<JSONObject> response = call.execute();
                result = response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same blocking pattern as fetchAlbumList; the photo task calls it with include_album "0".
     */
    public JSONObject fetchAlbumInfo(String albumId, String includeAlbum, String offset, String limit) {
        JSONObject result = null;
        try {
            Call<JSONObject> call = RetrofitClient.getService(FPApiStores.class).getAlbumInfo(albumId, includeAlbum, offset, limit);
            if (call != null) {
                Response<JSONObject> response = call.execute();
                result = response.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private class AlbumLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            ArrayList<Album> response = loadAlbumsInBackground((String[]) objects);
            return response;
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverAlbumList((ArrayList<Album>) obj);
        }

        @Override
        protected void onProgressUpdate(Object[] albums) {
            deliverAlbum(((Album[])albums));
        }

        protected ArrayList<Album> loadAlbumsInBackground(String... strings) {
            LinkedHashMap<String, Album> albumMap = new LinkedHashMap<String, Album>();
            fetchAlbumPage(albumMap, 0, 1000);
            // keep paging while every previous page came back full
            int offset = 1000;
            // Worked example: a first page of 1000 new albums gives size 1000 ≥ offset 1000, so
            // the page at 1000 is fetched. If that page adds 400, size 1400 < offset 2000 ends the
            // loop. Duplicate ids add nothing, which also stops paging, and 100000 albums is the
            // upper cap.
            while(albumMap.size() >= offset && albumMap.size() < 1000 * 100) {
                fetchAlbumPage(albumMap, offset, 1000);
                offset += 1000;
            }
            if (albumMap.size() <= 0)  {
                // A null progress reaches deliverAlbum, which drops it, so the listener is not
                // called here.
                publishProgress((Album[])null);
                return null;
            }
            publishProgress((Album[])null);

            // The cache is set only when albums were found, so an empty result leaves albums null
            // and the next supportsSearch loads again.
            albums = albumMap;
            ArrayList<Album> list = new ArrayList<Album>();
            for (String key : albumMap.keySet()) {
                if (albumMap.get(key) != null) {
                    list.add(albumMap.get(key));
                }
            }
            return list;
        }

        protected void deliverAlbum(Album... albums) {
            // Only the first element is delivered, because each progress call from fetchAlbumPage
            // carries exactly one album.
            if (albums == null || albums[0] == null) {
                return;
            }
            if (hasListener()) {
                listener.get().onAlbumChanged(albums[0]);
            }
        }

        protected void deliverAlbumList(ArrayList<Album> list) {
            if (hasListener()) {
                // The root album is opened even when the load returned null.
                listener.get().shouldOpenAlbum(getCurrentAlbum());
            }
            super.onPostExecute(list);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private void fetchAlbumPage(LinkedHashMap<String, Album> albumMap, int offset, int limit) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("from", String.valueOf(offset));
            params.put("limit", String.valueOf(limit));

            JSONObject response = fetchAlbumList(String.valueOf(offset), String.valueOf(limit));
            // A page counts only when the body's result flag is true. Otherwise it adds nothing,
            // which ends the paging loop.
            if (response != null && response.optBoolean("result")) {
                try {
                    JSONArray r = response.getJSONArray("albums");
                    for (int i = 0; i < r.length(); i++) {
                        JSONObject json = r.getJSONObject(i);
                        String id = json.getString("album_id");
                        Album album = albumMap.get(id);
                        if (album == null) {
                            album = new Album();
                            album.from = PhotoSource.FreePrints;
                            album.id = id;
                            album.name = json.getString("name");
                            album.count = json.getInt("count");
                            // A missing cover size or any other required field throws. The catch
                            // below then abandons the rest of the page but keeps the albums
                            // already added.
                            album.path = json.getJSONObject("cover").getJSONObject("sizes").getJSONObject("s").getString("url");
                            album.thumbPath = album.path;
                            // Each new album reaches the listener through onProgressUpdate before
                            // the full list is done.
                            publishProgress(new Album[]{album});
                            albumMap.put(id, album);
                        } else {
                            // A repeated id only raises the stored album's count and is not
                            // published again.
                            album.count++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class PhotoLoadTask extends AsyncTask {

        private Album album;

        public PhotoLoadTask(Album album) {
            super();
            this.album = album;
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            ArrayList<Photo> response = loadPhotosInBackground((String[]) objects);
            return response;
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverPhotoList((ArrayList<Photo>) obj);
        }

        @Override
        protected void onProgressUpdate(Object[] photos) {
            deliverPhotos(((Photo[])photos));
        }

        protected ArrayList<Photo> loadPhotosInBackground(String... strings) {
            // Without an album or an id, the null progress makes deliverPhotos report a null
            // photo. The null result then keeps deliverPhotoList from opening the album.
            if (album == null) {
                publishProgress((Photo[])null);
                return null;
            }
            String albumId = album.id;
            if (albumId == null || albumId.length() == 0) {
                publishProgress((Photo[])null);
                return null;
            }
            ArrayList<Photo> photoList = new ArrayList<Photo>();
            fetchPhotoPage(photoList, albumId, 0, 1000);
            // keep paging while every previous page came back full
            int offset = 1000;
            // album.count adds a stop. With count 1500, the first page gives 1000, so offset 1000
            // is fetched, and size 1500 ends the loop. With count 1000, no second page is
            // requested.
            while((photoList.size() >= offset) &&
                    (photoList.size() < album.count && photoList.size() < 1000 * 100)) {
                fetchPhotoPage(photoList, albumId, offset, 1000);
                offset += 1000;
            }
            if (photoList.size() <= 0)  {
                publishProgress((Photo[])null);
                return null;
            }

            // Keyed by photo id, so a repeated id keeps its first position but holds the later
            // Photo object.
            LinkedHashMap<String, Photo> photos = new LinkedHashMap<String, Photo>();
            for (int i=0; i <photoList.size(); i++) {
                photos.put(photoList.get(i).id, photoList.get(i));
            }
            if (photoList.size() > 0) {
                album._hasPhotos = true;
            }
            // A fresh map drops any previously cached album, so canSelect only finds a cache hit
            // for the album loaded last.
            photosByAlbum = new HashMap<String, LinkedHashMap<String, Photo>>();
            photosByAlbum.put(album.id, photos);

            return photoList;
        }

        protected void deliverPhotos(Photo... photos) {
            // A null batch still reaches the listener as onPhotoSelected with a null photo.
            // Otherwise only the first photo of the batch is passed on.
            if (photos == null) {
                if (hasListener()) {
                    listener.get().onPhotoSelected(album, null);
                }
            } else if (hasListener()) {
                listener.get().onPhotoSelected(album, photos[0]);
            }
        }

        protected void deliverPhotoList(ArrayList<Photo> list) {
            super.onPostExecute(list);
            if (list != null && hasListener()) {
                listener.get().shouldOpenAlbum(album);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private void fetchPhotoPage(ArrayList<Photo> photoList, String albumId, int offset, int limit) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("album_id", albumId);
            params.put("include_album", "0");
            params.put("from", String.valueOf(offset));
            params.put("limit", String.valueOf(limit));

            JSONObject respose = fetchAlbumInfo(albumId, "0", String.valueOf(offset), String.valueOf(limit));
            if (respose != null && respose.optBoolean("result")) {
                JSONArray r;
                try {
                    // Without a photos array the listener gets a null photo and this page is
                    // abandoned.
                    r = respose.getJSONArray("photos");
                } catch (Exception e) {
                    publishProgress((Photo[])null);
                    return;
                }
                try {
                    for (int i = 0; i < r.length(); i++) {
                        JSONObject json = r.getJSONObject(i);

                        String id = json.getString("id");
                        Photo photo = new Photo();
                        photo.from = PhotoSource.FreePrints;
                        photo.id = id;
                        if (TextUtils.isEmpty(photo.id)) {
                        }
                        photo.path = json.getString("url");
                        // The thumbnail uses the s size and the low-resolution path uses the ms
                        // size. A missing size throws and ends the page.
                        photo.thumbPath = json.getJSONObject("sizes").getJSONObject("s").getString("url");
                        photo.lowResPath = json.getJSONObject("sizes").getJSONObject("ms").getString("url");
                        photo.height = json.getInt("height");
                        photo.width = json.getInt("width");
                        if (json.optString("date") != null && !"".equals(json.getString("date"))) {
                            try {
                                // Dates are parsed as yyyy-MM-dd HH:mm:ss in the device locale. A
                                // parse failure leaves timestamp unset, but the photo is still
                                // added.
                                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                Date date = sdf.parse(json.getString("date"));
                                if (date != null) {
                                    photo.timestamp = date.getTime();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        photoList.add(photo);

                        // Each photo is published as soon as it is parsed, so the listener sees
                        // the album fill in page by page.
                        publishProgress(new Photo[]{photo});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
