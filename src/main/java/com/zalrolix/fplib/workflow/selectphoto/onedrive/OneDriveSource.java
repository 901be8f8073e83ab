/*
 * Lists OneDrive folders and photos for a photo picker and feeds them to a selection listener,
 * caching folders and photos by folder id. A single static client is built lazily against the
 * remembered activity, and authCallback records the sign-in flag in shared preferences and toggles
 * progress. canSelect either replays a folder's cached children to the listener, or marks the
 * folder as loading and requests its children with thumbnails. The first page is parsed by
 * ItemsLoadTask and each further page by ChildrenLoadTask until no next page remains. Parsing runs
 * in a block synchronized on this instance, the same lock canSelect holds, because both read and
 * change the caches and loadingIds.
 */
package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.onedrive.sdk.extensions.ThumbnailSet;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.LoggerLevel;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Talks to the fragment through the inherited listener, which the constructor sets to a
 * WeakReference, so most calls check hasListener() before listener.get().
 */
public class OneDriveSource extends BaseAlbumSelector {
    private static final String logTag = "b";
    /**
     * Folder id mapped to that folder's photos, keyed by photo id in insertion order; later pages
     * are merged with putAll, so a repeated photo id replaces its value but keeps its first
     * position.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photoCache;
    /**
     * Album id mapped to Album, holding every folder seen in a listing plus every folder whose
     * listing was parsed; resolveAlbum and canSelect find parents and children here.
     */
    private HashMap<String, Album> albumCache;
    /**
     * Ids of folders with a listing in flight; canSelect refuses these, and they are removed when
     * the last page is parsed or the first request fails.
     */
    private ArrayList<String> loadingIds;
    /**
     * Held weakly so this source does not keep the fragment or activity reachable; refreshAuth
     * does nothing while mainFragmentRef is unset.
     */
    private WeakReference<SelectPhotoMainFragment> mainFragmentRef;
    private WeakReference<Activity> activityRef;

    /**
     * Static and overwritten by every constructor from the app config; both authenticators read it
     * each time they are asked, not when they are created.
     */
    public static String clientId;

    private static final String[] scopes = new String[] { "onedrive.readwrite", "onedrive.appfolder" };

    private String folderId;
    /**
     * Shared by all instances; set only by saveSignStatus and reset to false by isLoggedIn
     * whenever no client exists.
     */
    private static boolean signedIn = false;

    /**
     * One client for all instances; buildClient's callback sets it and a successful signout clears
     * it.
     */
    private static final AtomicReference<IOneDriveClient> oneDriveClient = new AtomicReference<IOneDriveClient>();

    /**
     * Success saves the signed-in flag and calls loadAlbum(null), which shows progress; failure
     * passes the error message to loadAlbum, which hides progress, then signs out.
     */
    private OneDriveCallback<Void> authCallback = new OneDriveCallback<Void>(null, null) {
        @Override
        public void a(Void result) {
            saveSignStatus(true);
            loadAlbum(null);
        }

        @Override
        public void a(ClientException error) {
            loadAlbum(error.getMessage());
            signout();
        }
    };

    public OneDriveSource(SelectPhotoFragment parent) {
        clientId = AppContext.getInstance().getAppConfig().getOneDriveClientId();
        photoCache = new HashMap<String, LinkedHashMap<String, Photo>>();
        albumCache = new HashMap<String, Album>();
        loadingIds = new ArrayList<String>();
        if(albumCache != null) {
            albumCache.clear();
        }
        if(photoCache != null) {
            photoCache.clear();
        }
        if(loadingIds != null){
            loadingIds.clear();
        }

        // The activity is captured once here; ensureClient builds a client only while this
        // reference still resolves.
        activityRef = new WeakReference<>(parent.mainFragment.getActivity());

        listener = new WeakReference<>(parent);
    }


    @Override
    public void onSourceChanged(String message) {

    }

    /**
     * Returns the cached parent of the album. If the parent is not cached, it falls back to the
     * current album, preferring the cached instance. For example, an album whose parentID is
     * "root" gets the Album that loadItems stored under "root" once the root listing has been
     * parsed. An album with no parentID always gets a fresh current album.
     */
    @Override
    public Album resolveAlbum(Album album) {
        if(album == null)
            return null;
        if(album.parentID != null && !album.parentID.isEmpty()) {
            Album resolved = albumCache.get(album.parentID);
            if (resolved == null) {
                resolved = getCurrentAlbum();
                if(albumCache.get(resolved.id) != null)
                    resolved = albumCache.get(resolved.id);
            }
            return resolved;
        }
            return getCurrentAlbum();
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public Album getCurrentAlbum() {
        // A new Album on each call, with name and id both taken from loadRootAlbums, so with no
        // folderId both are "root".
        Album album = new Album();
        album.name = loadRootAlbums();
        album.id = loadRootAlbums();
        album.from = PhotoSource.OneDrive;
        return album;
    }

    @Override
    public boolean isLoggedIn() {
        if( oneDriveClient.get() == null){
            signedIn = false;
            ensureClient();
        }else if(oneDriveClient.get() != null && !signedIn){
            refreshAuth();
        }
        return signedIn;

    }

    /**
     * Must be called before refreshAuth can do anything, since that method returns early while
     * mainFragmentRef is null.
     */
    public void setMainFragment(SelectPhotoMainFragment mainFragment) {
        this.mainFragmentRef = new WeakReference<SelectPhotoMainFragment>(mainFragment);
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Override
    public synchronized boolean canSelect(Album dir, boolean shouldScrollToTable) {
        if (hasListener() == false || dir == null) {
            return false;
        }
        // A folder already being listed is refused, so a second tap cannot start a parallel
        // request for the same id.
        if(this.loadingIds.contains(dir.id)){
            return false;
        }
        boolean handled = false;
        // Cached data is replayed only when shouldScrollToTable is false; when it is true, handled
        // stays false and the folder is always requested again.
        if (shouldScrollToTable == false) {
            if (this.albumCache != null) {
                // Every cached album whose parentID equals dir.id, ignoring case, is passed to
                // onAlbumChanged, and only when dir itself is cached; handled becomes true in that
                // case.
                for (String id : this.albumCache.keySet()) {
                    Album item = this.albumCache.get(id);
                    if (item != null && item.parentID != null && item.parentID.compareToIgnoreCase(dir.id) == 0) {
                        if (listener != null) {
                            if (albumCache.containsKey(dir.id) && hasListener()) {
                                listener.get().onAlbumChanged(item);
                            }
                            if (!handled)
                                handled = albumCache.containsKey(dir.id);
                        }
                    }
                }
            }
            // Cached photos go to onPhotoSelected in insertion order, followed by shouldOpenAlbum.
            if (photoCache != null && photoCache.containsKey(dir.id)) {
                for (String id : photoCache.get(dir.id).keySet()){
                    if (hasListener()) {
                        listener.get().onPhotoSelected(dir, photoCache.get(dir.id).get(id));
                    }
                    if (!handled)
                        handled = true;
                }
                if (hasListener())
                    listener.get().shouldOpenAlbum(dir);

                return true;
            }
        }
        // When subfolders were replayed but no photos are cached, handled is true, so no request
        // is made and false is returned.
        if (!handled) {
            loadingIds.add(dir.id);
            requestThumbnails(dir, dir.id);
        }
        return false;
    }

    @Override
    public void reload() {
        super.reload();
        this.listener = null;
        this.mainFragmentRef = null;
        this.activityRef.clear();
    }

    /**
     * Yields null whenever either nested field on the path is null, so photos may carry no
     * checksum.
     */
    private String getChecksum(Item item) {
        String result = null;
        if(item.f != null){
            if(item.f.a != null) {
                result = item.f.a.a;
            }
        }
        return result;
    }

    /**
     * Sends the children request for path with the "thumbnails" argument; if ensureClient has no
     * client yet, nothing is requested.
     */
    private void requestThumbnails(Album album, final String path) {
        IOneDriveClient client = ensureClient();
        if(client != null) {
            client.b().a(path).b().a().a("thumbnails").a(createPhotosCallback(album, path));
        }
    }

    /**
     * Only toggles progress: a null message shows progress and a non-null one hides it. Success
     * paths pass null and failure paths pass the error message.
     */
    private void loadAlbum(String msg) {
        if (listener == null) {
            Logger.e(OneDriveSource.class.getSimpleName(), "_resumeSelectPhotoFragment--->receiver == null!");
        } else {
            if (msg != null)
            {
                if(hasListener())
                    listener.get().onHideProgress();
            }
            else
            {
                if(hasListener())
                    listener.get().onShowProgress();

            }
        }
    }

    /**
     * "root" when folderId is null or empty, otherwise folderId itself.
     */
    private String loadRootAlbums() {
        if (TextUtils.isEmpty(folderId)) {
            return "root";
        } else {
            return folderId;
        }
    }

    /**
     * Updates the in-memory flag and persists it, using one string both as the preferences file
     * name and as the key; commit writes synchronously.
     */
    private static void saveSignStatus(boolean Status){
        signedIn = Status;
        String msg = "onedrive--pref";
        SharedPreferences settings = AppContext.getInstance().getContext().getSharedPreferences(msg, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(msg, Status);
        editor.commit();
    }

    /**
     * Reads the persisted flag and defaults to false when it was never saved; the value can differ
     * from the static signedIn.
     */
    public static boolean readInfo() {
        SharedPreferences settings = AppContext.getInstance().getContext().getSharedPreferences("onedrive--pref", Context.MODE_PRIVATE);
        return settings.getBoolean("onedrive--pref", false);
    }

    public static boolean getSignStatus() {
        return readInfo();
    }

    /**
     * Builds a new config on each call. The authenticator's c() returns the current static
     * clientId and d() returns the two scopes.
     */
    public static IClientConfig createConfig(){
        IClientConfig config = com.onedrive.sdk.core.DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String c() {
                return OneDriveSource.clientId;
            }

            @Override
            public String[] d() {
                return scopes;
            }
        });

        config.e().a(LoggerLevel.Debug);
        return config;
    }

    /**
     * Cookies are always deleted. With a shared client, success clears the client and persists
     * false, and failure is only logged. Without a client, a standalone authenticator is set up
     * just to sign out; any exception there is logged, not thrown.
     */
    public static void signout(){
        DisplayUtils.deleteAllCookies();
        if (oneDriveClient.get() != null) {
            oneDriveClient.get().a().b(new com.onedrive.sdk.concurrency.ICallback<Void>() {

                @Override
                public void a(final Void result) {
                    oneDriveClient.set(null);
                    saveSignStatus(false);
                }

                @Override
                public void a(final ClientException error) {
                    error.printStackTrace();
                    Logger.e(logTag, "failure: " + error.getMessage());
                }
            });
        }
        else{
            try {
                MSAAuthenticator authenticator = new MSAAuthenticator() {
                    @Override
                    public String c() {
                        return clientId;
                    }

                    @Override
                    public String[] d() {
                        return scopes;
                    }
                };
                IClientConfig config = createConfig();
                // Being static, this method has no activity field, so it takes the activity from
                // BaseActivity.
                authenticator.a(config.d(), config.b(), BaseActivity.getLastPossibleActivity(), config.e());

                authenticator.b(new com.onedrive.sdk.concurrency.ICallback<Void>() {
                    @Override
                    public void a(final Void result) {
                        Logger.d(logTag, "success: ");
                    }

                    @Override
                    public void a(final ClientException error) {
                        Logger.d(logTag, "failure: " + error);
                    }
                });
            }catch (Exception ex){
                Logger.e(logTag, ex.getMessage());
            }
        }

    }

    /**
     * Synchronized so two callers cannot both start a build. It returns whatever the shared
     * reference holds after the build call, which is null until the builder's callback has run.
     */
    private synchronized IOneDriveClient ensureClient(){
        if (oneDriveClient.get() == null && this.activityRef.get() != null) {
            buildClient(this.activityRef.get(), authCallback);
        }
        return oneDriveClient.get();
    }

    /**
     * Null before the first successful build and after a successful signout.
     */
    public static IOneDriveClient getOneDriveClient() {
        return oneDriveClient.get();
    }

    /**
     * Account info is fetched from the existing client, and both outcomes are routed through
     * authCallback, so success persists the flag and failure signs out.
     */
    private void refreshAuth() {
        try {

            if (oneDriveClient.get() == null || this.mainFragmentRef == null) return;

            oneDriveClient.get().a().a(new com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.authentication.IAccountInfo>() {
                @Override
                public void a(com.onedrive.sdk.authentication.IAccountInfo authorInfo) {
                    if (authCallback != null) {
                        ((OneDriveCallback<Void>) authCallback).a((Void) null);
                    }
                }

                @Override
                public void a(ClientException e) {
                    if (authCallback != null) {
                        authCallback.a(e);
                    }
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private synchronized void buildClient(Activity activity, final com.onedrive.sdk.concurrency.ICallback<Void> callback){
        // Stores the client before forwarding success, so code reached from authCallback sees it
        // through ensureClient or getOneDriveClient.
        OneDriveCallback<IOneDriveClient> fico = new OneDriveCallback<IOneDriveClient>(null, null) {
            @Override
            public void a(IOneDriveClient result) {
                oneDriveClient.set(result);
                callback.a((Void)null);
            }

            @Override
            public void a(ClientException error) {
                callback.a(error);
            }
        };

        new OneDriveClient.Builder()
                .a(createConfig())
                .a(activity, fico);
    }
    /**
     * Handles a folder's first page. doInBackground parses it under the source lock,
     * onProgressUpdate forwards each item, and onPostExecute opens the album and then requests the
     * next page, if any, through the children callback.
     */
    private class ItemsLoadTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private IItemCollectionPage response;
        private Album album;
        private String parentId;
        public ItemsLoadTask(Album album, IItemCollectionPage response, String parentId) {
            this.album = album;
            this.response = response;
            this.parentId = parentId;
        }

        /**
         * loadItems publishes one value per call, so only the first element is forwarded.
         */
        protected void publishPhotos(Photo... values) {
            if (hasListener() == true) {
                listener.get().onPhotoSelected(album, values[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            onLoaded(photos);
        }

        /**
         * The album is opened after the first page even when more pages follow; a non-null a() on
         * the page is used as the next page's request builder. The photos argument is not read.
         */
        protected void onLoaded(ArrayList<Photo> photos) {
            if (hasListener() == true) {
                listener.get().shouldOpenAlbum(album);
            }

            if (response.a() != null) {
                IItemCollectionRequestBuilder nextPageRequest = (IItemCollectionRequestBuilder) response.a();
                nextPageRequest.a().a(createChildrenCallback(album, parentId));
            }
            super.onPostExecute(photos);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            // Holds the same lock as canSelect and the other task, so changes to the caches and
            // loadingIds do not interleave.
            synchronized (OneDriveSource.this) {
                return loadItems(params);
            }
        }

        /**
         * Returns null when the response or its item list is missing, or when the page yields
         * neither photos nor folders; the return value is not used afterwards.
         */
        protected ArrayList<Photo> loadItems(Album... params) {
            Album album = params[0];
            String folderId = album.id;
            ArrayList<Photo> photos = new ArrayList<Photo>();
            List<Album> folders = new ArrayList<Album>();
            if (albumCache == null) {
                albumCache = new HashMap<String, Album>();
            }
            if (response == null || response.b() == null)
                return null;

            List<Item> items = response.b();

            for (Item item : items) {
                // Items with a non-null g become Albums, items with a non-null f are photo
                // candidates, and any other item is skipped.
                if (item.g != null) {
                    try {
                        Album folder = new Album();
                        folder.from = PhotoSource.OneDrive;
                        folder.id = item.b;
                        folder.path = "folder.jpg";
                        folder.thumbPath = "folder.jpg";
                        folder.name = item.c;
                        folder.count = item.g.a;
                        // Children of the root get the literal "root" as parent, matching the root
                        // album's id, so canSelect and resolveAlbum can find them.
                        if (params[0].id.equalsIgnoreCase("root")) {
                            folder.parentID = "root";
                        } else {
                            folder.parentID = item.d.a;
                        }
                        // A folder already cached is published as the cached instance, so the
                        // listener keeps receiving the same object.
                        if (!albumCache.containsKey(folder.id)) {
                            if (!folders.contains(folder))
                                folders.add(folder);
                            albumCache.put(folder.id, folder);
                        } else {
                            Album _album = albumCache.get(folder.id);
                            folders.add(_album);
                        }
                    } catch (Exception ex) {
                        Logger.e(logTag, ex.toString());
                    }

                } else {

                    if (item.f != null) {

                        Photo photo = new Photo();
                        photo.from = PhotoSource.OneDrive;

                        photo.id = item.b;
                        photo.name = item.c;
                        if(item.a != null) {
                            photo.timestamp = item.a.getTimeInMillis();
                        }
                        if(item.h != null) {
                            if (item.h.b > 0)
                                photo.width = item.h.b;
                            if (item.h.a > 0)
                                photo.height = item.h.a;
                        }

                        // The size is stored as a decimal string.
                        photo.size = item.e + "";
                        photo.checkSum = getChecksum(item);

                        try {
                            // PNG files are only accepted when getEnabled() is off
                            boolean hasOrigin = getEnabled();
                            // Suffix test on the lowercased name, with no dot required. For
                            // example, "A.PNG" is dropped when getEnabled() is true and accepted
                            // by the next branch when it is false; "b.JPG" is accepted either way.
                            if (hasOrigin && (item.f.b.toLowerCase().endsWith("jpg") ||  item.f.b.toLowerCase().endsWith("jpeg") || item.f.b.toLowerCase().endsWith("heif") || item.f.b.toLowerCase().endsWith("heic")))
                            {
                                try {
                                    // The download URL comes from the item's JSON key
                                    // "@content.downloadUrl"; optString gives an empty string if
                                    // the key is absent, and a parse failure leaves path null.
                                    JSONObject json = new JSONObject(item.a().toString());
                                    if(json != null)
                                        photo.path = json.optString("@content.downloadUrl");
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                if(item.l != null && item.l.b() != null && item.l.b().size() > 0){
                                    // The last thumbnail set in the list supplies both lowResPath
                                    // and thumbPath.
                                    ThumbnailSet thumb = (ThumbnailSet) item.l.b().get(item.l.b().size() - 1);
                                    if(thumb != null){
                                        photo.lowResPath = thumb.a.a;
                                        photo.thumbPath = thumb.a.a;

                                    }
                                }else {
                                    photo.lowResPath = photo.path;
                                    photo.thumbPath = photo.path;
                                }

                                if (!photos.contains(photo))
                                    photos.add(photo);
                            }
                            else if (!hasOrigin && (item.f.b.toLowerCase().endsWith("jpg") ||  item.f.b.toLowerCase().endsWith("jpeg") || item.f.b.toLowerCase().endsWith("heif") || item.f.b.toLowerCase().endsWith("heic")|| item.f.b.toLowerCase().endsWith("png")) ) {

                                try {
                                    JSONObject json = new JSONObject(item.a().toString());
                                    if(json != null)
                                        photo.path = json.optString("@content.downloadUrl");
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                if(item.l != null && item.l.b() != null && item.l.b().size() > 0){
                                    ThumbnailSet thumb = (ThumbnailSet) item.l.b().get(item.l.b().size() - 1);
                                    if(thumb != null){
                                        photo.lowResPath = thumb.a.a;
                                        photo.thumbPath = thumb.a.a;

                                    }
                                }else {
                                    photo.lowResPath = photo.path;
                                    photo.thumbPath = photo.path;
                                }

                                if (!photos.contains(photo))
                                    photos.add(photo);

                                // A PNG keeps its thumbnail as thumbPath, but lowResPath is reset
                                // to the full download URL.
                                if(!hasOrigin && item.f.b.toLowerCase().endsWith("png")){
                                    photo.lowResPath = photo.path;
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // For the root listing, the root album is cached. If the first item has a non-null d,
            // the id is removed and then re-added, leaving it in loadingIds exactly once until the
            // last page clears it.
            if (folderId.compareToIgnoreCase("root") == 0) {
                albumCache.put(album.id, album);
                if (response.b() != null && response.b().size() > 0 && response.b().get(0) != null) {
                    if (((Item) response.b().get(0)).d != null) {
                        loadingIds.remove(album.id);
                        loadingIds.add(album.id);
                    }
                }
            }

            albumCache.put(album.id, album);

            // Folders are published before photos, so the listener gets subfolders first. They
            // travel through publishProgress, which takes Photo, so Album must be a Photo subtype
            // and folders also reach onPhotoSelected.
            for (int i = 0; i < folders.size(); i++) {
                if (listener != null) {
                    publishProgress(folders.get(i));
                }
            }

            // Keyed by photo id: two photos with the same id on one page leave one entry, holding
            // the later object.
            LinkedHashMap<String, Photo> list = new LinkedHashMap<String, Photo>();
            for (int i = 0, len = photos.size(); i < len; i++) {
                try {
                    list.put(photos.get(i).id, photos.get(i));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            for(int i = 0, len = photos.size(); i < len; i++ ) {
                publishProgress(photos.get(i));
            }
            if(photos.size() > 0)
            {
                this.album._hasPhotos = true;
            }
            // Merges with earlier pages. For example, a first page of 3 photos and a second page
            // with 2 new ids give a count of 5. Folders are never counted here.
            if (photoCache.get(album.id) != null) {
                photoCache.get(album.id).putAll(list);
            } else {
                photoCache.put(album.id, list);
            }

            if (photoCache.get(album.id) != null) {
                album.count = photoCache.get(album.id).size();
            }
            // The loading mark is cleared only when the page has no next page, whether or not
            // anything was found, so a folder still paging stays refused by canSelect.
            if (photos.size() == 0 && folders.size() == 0) {
                if(this.response.a() == null){
                    loadingIds.remove(album.id);
                }
                return null;
            }else {
                if (this.response.a() == null) {
                    loadingIds.remove(album.id);
                }
                return photos;
            }

        }



        @Override
        protected void onProgressUpdate(Photo... params) {
            publishPhotos(params);
        }
    }
    /**
     * Handles every page after the first. It differs from ItemsLoadTask: the album is opened only
     * after the last page, the root gets no special handling, photos without thumbnail sets are
     * left out, and PNG photos keep the thumbnail as lowResPath.
     */
    private class ChildrenLoadTask extends AsyncTask<Album, Photo, ArrayList<Photo>> {
        private IItemCollectionPage response;
        private ArrayList<Item> items;
        private Album album;

        private String parentId;

        /**
         * items is a copy of the page's list made by createChildrenCallback.
         */
        public ChildrenLoadTask(Album album, IItemCollectionPage response, ArrayList<Item> items, String parentId) {
            this.album = album;
            this.response = response;
            this.items = items;
            this.parentId = parentId;
        }

        protected void publishPhotos(Photo... values) {
            if (hasListener() == true) {
                listener.get().onPhotoSelected(album, values[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            onLoaded(photos);
        }

        /**
         * Either chains the next page or, on the last page, tells the listener to open the album.
         */
        protected void onLoaded(ArrayList<Photo> photos) {
            if(response.a() != null) {
                IItemCollectionRequestBuilder nextPageRequest =  (IItemCollectionRequestBuilder) response.a();
                nextPageRequest.a().a(createChildrenCallback(album, parentId));
            }
            else{
                if(hasListener() == true)
                {
                    listener.get().shouldOpenAlbum(album);
                }
            }
            super.onPostExecute(photos);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params) {
            synchronized (OneDriveSource.this) {
                return loadItems(params);
            }
        }

        protected ArrayList<Photo> loadItems(Album... params) {
            Album album = params[0];
            ArrayList<Photo> photos = new ArrayList<Photo>();
            List<Album> folders = new ArrayList<Album>();
            if (albumCache == null) {
                albumCache = new HashMap<String, Album>();
            }
            // Only a null list returns early; an empty list runs through and ends in the
            // empty-result path.
            if (items == null || items.size() < 0)
                return null;

            for (Item item : items) {
                if (item.g != null) {
                    try {
                        Album folder = new Album();
                        folder.from = PhotoSource.OneDrive;
                        folder.id = item.b;
                        folder.path = "folder.jpg";
                        folder.thumbPath = "folder.jpg";
                        folder.name = item.c;
                        folder.count = item.g.a;
                        if (params[0].id.equalsIgnoreCase("root")) {
                            folder.parentID = "root";
                        } else {
                            folder.parentID = item.d.a;
                        }
                        if (!albumCache.containsKey(folder.id)) {
                            if (!folders.contains(folder))
                                folders.add(folder);
                            albumCache.put(folder.id, folder);
                        } else {
                            Album _album = albumCache.get(folder.id);
                            folders.add(_album);
                        }
                    } catch (Exception ex) {
                        Logger.e(logTag, ex.toString());
                    }

                } else {
                    if (item.f != null) {

                        Photo photo = new Photo();
                        photo.from = PhotoSource.OneDrive;

                        photo.id = item.b;
                        photo.name = item.c;
                        if(item.a != null)
                            photo.timestamp = item.a.getTimeInMillis();
                        photo.size = item.e + "";
                        photo.checkSum = getChecksum(item);

                        if(item.h != null) {
                            if (item.h.b > 0)
                                photo.width = item.h.b;
                            if (item.h.a > 0)
                                photo.height = item.h.a;
                        }

                        try {
                            String _fileName = item.f.b.toLowerCase();
                            // PNG files are only accepted when getEnabled() is off
                            boolean hasOrigin = getEnabled();
                            if (hasOrigin && (_fileName.endsWith("jpg") || _fileName.endsWith("jpeg") || _fileName.endsWith("heic") || _fileName.endsWith("heif"))) {
                                try {
                                    JSONObject json = new JSONObject(item.a().toString());
                                    if(json != null)
                                        photo.path = json.optString("@content.downloadUrl");
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                // On these pages a photo is added only inside the thumbnail check,
                                // so an item without thumbnail sets is never listed.
                                if(item.l != null && item.l.b() != null && item.l.b().size() > 0){
                                    ThumbnailSet thumb = (ThumbnailSet) item.l.b().get(item.l.b().size() - 1);
                                    if(thumb != null){
                                        photo.lowResPath = thumb.a.a;
                                        photo.thumbPath = thumb.a.a;
                                    }
                                    if (!photos.contains(photo))
                                        photos.add(photo);
                                }
                            }else if(!hasOrigin && (_fileName.endsWith("jpg") || _fileName.endsWith("jpeg")|| _fileName.endsWith("heic") || _fileName.endsWith("heif") || _fileName.endsWith("png"))){

                                try {
                                    JSONObject json = new JSONObject(item.a().toString());
                                    if(json != null)
                                        photo.path = json.optString("@content.downloadUrl");
                                }catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }

                                if (item.l != null && item.l.b() != null && item.l.b().size() > 0) {
                                    ThumbnailSet thumb = (ThumbnailSet) item.l.b().get(item.l.b().size() - 1);
                                    if (thumb != null) {
                                        photo.lowResPath = thumb.a.a;
                                        photo.thumbPath = thumb.a.a;
                                    }
                                    if (!photos.contains(photo))
                                        photos.add(photo);
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            }


            // Unlike the first page, the root is not treated specially here; the album is simply
            // re-cached under its own id.
            albumCache.put(album.id, album);

            for (int i = 0; i < folders.size(); i++) {
                if (listener != null) {
                    publishProgress(folders.get(i));
                }
            }

            LinkedHashMap<String, Photo> list = new LinkedHashMap<String, Photo>();
            for (int i = 0, len = photos.size(); i < len; i++) {
                try {
                    list.put(photos.get(i).id, photos.get(i));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            for(int i = 0, len = photos.size(); i < len; i++ ) {
                publishProgress(photos.get(i));
            }
            if(photos.size() > 0)
            {
                this.album._hasPhotos = true;
            }
            // Each page's photos accumulate into the same per-folder map, so count grows with each
            // page that brings new ids.
            if (photoCache.get(album.id) != null) {
                photoCache.get(album.id).putAll(list);
            } else {
                photoCache.put(album.id, list);
            }

            if (photoCache.get(album.id) != null) {
                album.count = photoCache.get(album.id).size();
            }
            // As on the first page, loadingIds is cleared only when no further page exists.
            if (photos.size() == 0 && folders.size() == 0) {
                if(this.response.a() == null) {
                    loadingIds.remove(album.id);
                }
                return null;
            }else {
                if (this.response.a() == null) {
                    loadingIds.remove(album.id);
                }
                return photos;
            }

        }



        @Override
        protected void onProgressUpdate(Photo... params) {
            publishPhotos(params);
        }
    }

    /**
     * On success the page is handed to a new ItemsLoadTask. On failure the folder's loading mark
     * is removed under the source lock, so canSelect can try again, and progress is hidden.
     */
    private OneDriveCallback<IItemCollectionPage> createPhotosCallback(Album album, final String folderId) {
        return new OneDriveCallback<IItemCollectionPage>(album, folderId) {
            @Override
            public void a(IItemCollectionPage response) {
                ItemsLoadTask task = new ItemsLoadTask(album, response, folderId);
                task.execute(album);
            }

            @Override
            public void a(ClientException error) {
                synchronized (OneDriveSource.this) {
                    loadingIds.remove(folderId);
                }
                loadAlbum(error.getMessage());
            }
        };
    }

    /**
     * Copies the page's items into a new list before starting ChildrenLoadTask. A failure only
     * logs a non-null message and leaves loadingIds unchanged.
     */
    private OneDriveCallback<IItemCollectionPage> createChildrenCallback(Album album, final String folderId) {
        return new OneDriveCallback<IItemCollectionPage>(album, folderId) {
            @Override
            public void a(IItemCollectionPage response) {
                ArrayList<Item> childrens = new ArrayList<>();
                childrens.addAll(response.b());
                ChildrenLoadTask task = new ChildrenLoadTask(album, response, childrens, folderId);
                task.execute(album);
            }

            @Override
            public void a(ClientException error) {
                if(error != null && error.getMessage() != null)
                    Logger.e(this.getClass().getSimpleName(), error.getMessage());
            }
        };
    }



}
