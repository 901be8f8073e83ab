/*
 * Lets a user browse and pick photos stored in a Dropbox account, in one of two modes: folder by
 * folder, or one recursive listing of everything under a folder. canSelect first tries to answer
 * from in-memory caches and replays cached subfolders and photos to the PhotoSelectionListener;
 * otherwise it starts an AlbumLoadTask on a shared thread pool. The task pages through the Dropbox
 * v2 list-folder calls and turns each entry into JSON. parseEntries builds Album and Photo objects
 * from that JSON, which the task streams to the listener as progress while it queues thumbnails
 * and fills the caches. Login state is the access token stored in shared preferences, and one
 * static DbxClientV2 is built lazily from that token.
 */
package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderBuilder;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.alnoro.wrenda.commonlibrary.data.ApplicationHolder;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.utils.BuildInfo;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds per-source caches and a weak listener reference. The client, thread pool,
 * login flags and app key are static, so every instance shares them and they outlive any one of
 * them.
 */
public class DropboxPhotoSource extends BaseAlbumSelector
{

    private final String mLogTag = this.toString();
    /**
     * Static flag that getSourceName reads to choose between signing out and starting auth;
     * isLoggedIn ignores it and checks the stored token instead.
     */
    private static boolean mLoggedIn;
    /**
     * Set from the app config by every constructor call and passed to the OAuth2 start; being
     * static, the value from the latest instance is the one used.
     */
    private static String mAppKey;
    public static DropboxAPI<AndroidAuthSession> mDBApi;
    public Context mContext;
    public static int RequestCode = -1;
    /**
     * Set when an OAuth2 flow is started, so repeated getSourceName calls do not launch it twice;
     * the sign-out path clears it again.
     */
    public static boolean AuthStarted;
    /**
     * true selects list-all mode: a recursive listing tagged DropboxListAll, with results in
     * mCacheSelArryItems. false selects folder mode: one level per load tagged Dropbox, with
     * results in mCacheAlbumsPhotos and loads tracked in mLoadingIds.
     */
    public boolean isList_Selected_Albums_selected_Tree_Mode = true;

    /**
     * Folder-mode cache mapping album id to that album's photos keyed by photo id; insertion order
     * is kept, so a replay follows listing order.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> mCacheAlbumsPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
    /**
     * Albums seen in folder mode, keyed by folder id for subfolders and by path for listed
     * parents. It is accessed under its own lock through cachedAlbums, cacheHasAlbum and
     * cacheAlbum because load tasks write it off the main thread.
     */
    private LinkedHashMap<String, Album> mCacheAlbum = new LinkedHashMap<String, Album>();
    /**
     * List-all cache mapping album id to every photo the recursive listing found under it.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> mCacheSelArryItems = new HashMap<String, LinkedHashMap<String, Photo>>();
    /**
     * Ids of folder-mode loads still running. Each id is added before its task starts and removed
     * on every exit path, so membership means "in progress".
     */
    private ArrayList<String> mLoadingIds = new ArrayList<String>();
    /**
     * Shared by all instances; created by the first executeTask and shut down by reload, which
     * also interrupts running loads.
     */
    private static ExecutorService mThreadPool;

    public DropboxPhotoSource(PhotoSelectionListener main)
    {
        mAppKey = AppContext.getInstance().getConfig().getDropboxAppKey();

        if (mCacheAlbumsPhotos != null) {
            mCacheAlbumsPhotos.clear();
        }
        if (mLoadingIds != null) {
            mLoadingIds.clear();

        }
        // Held weakly, so this source does not keep the listener alive; callbacks check
        // hasListener before calling it.
        listener = new WeakReference<PhotoSelectionListener>(main);
    }

    @Override
    public boolean isLoggedIn()
    {
        // Logged in here means a non-empty token is stored, not that mLoggedIn is set.
        return DropboxPhotoSource.getSignStatus();
    }

    @Override
    public String getSourceName()
    {
        // Returns null on every path and acts as a login toggle. With mLoggedIn set it signs out;
        // otherwise it starts the Dropbox OAuth2 activity, but only once until AuthStarted is
        // reset. Exceptions are only logged.
        try {
            if (mLoggedIn) {
                loadSelectedAlbums();
            } else {
                if (!AuthStarted) {
                    AuthStarted = true;
                    Auth.startOAuth2Authentication(ApplicationHolder.getApplication(),
                            mAppKey);
                }
            }
        } catch (Exception e) {
            Logger.e(mLogTag, e.toString());
        }
        return null;
    }

    // Clears the stored token and resets the login state.
    private static void loadSelectedAlbums()

    {
        // Preferences are cleared first, so getSignStatus turns false. Then the client is dropped,
        // and finally the auth guard and AuthActivity's stored result are reset, so a later login
        // starts fresh.
        saveRootAlbums();
        DropboxPhotoSource.setLoggedIn(false);
        AuthStarted = false;
        AuthActivity.result = null;
    }

    public static boolean GetLoggedIn()
    {
        return mLoggedIn;
    }

    public static void setLoggedIn(boolean loggedIn)
    {
        mLoggedIn = loggedIn;
        // getClient already builds the client from the stored token when none exists, and init
        // only builds when client is null, so this branch leaves an existing client as it is.
        if (loggedIn) {
            if (DropboxClientHolder.getClient() != null) {
                SharedPreferences prefs = AppContext.getInstance().getContext()
                        .getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String accessToken = prefs.getString("ACCESS_SECRET", null);
                DropboxClientHolder.init(accessToken);
            }
        } else {
            // Dropping the client makes the next getClient rebuild it from whatever token is
            // stored at that point.
            DropboxClientHolder.uninit();

        }
    }

    /**
     * Holds one static DbxClientV2 built from the stored access token; uninit discards it, so a
     * token change takes effect on the next getClient.
     */
    public static class DropboxClientHolder
    {

        private static DbxClientV2 client;

        public static void init(String accessToken)
        {
            if (client == null) {
                // The client identifier includes the app version. Requests go through OkHttp 3,
                // and failed calls are retried automatically up to 3 times.
                DbxRequestConfig requestConfig = DbxRequestConfig
                        .newBuilder(String.format("FPPB Android/%s", BuildInfo.getVersionName()))
                        .withHttpRequestor(
                                new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                        .withAutoRetryEnabled(3)
                        .build();
                client = new DbxClientV2(requestConfig, accessToken);
            }
        }

        public static DbxClientV2 getClient()
        {
            // Lazy path: it logs that the client was missing, then builds it from the token in
            // preferences, which may be null when signed out.
            if (client == null) {
                Logger.e("DropBox", "Client not initialized.");
                SharedPreferences prefs = AppContext.getInstance().getContext()
                        .getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String accessToken = prefs.getString("ACCESS_SECRET", null);
                init(accessToken);
            }
            return client;
        }

        public static void uninit()
        {
            client = null;
        }
    }

    @Override
    public Album getCurrentAlbum()
    {
        // Synthetic root with id and name "/" and path "", which the v2 list-folder call treats as
        // the account root; the source tag follows the current mode.
        Album album = new Album();
        album.name = "/";
        album.id = "/";
        if (isList_Selected_Albums_selected_Tree_Mode) {
            album.from = PhotoSource.DropboxListAll;
        } else {
            album.from = PhotoSource.Dropbox;
        }
        album.path = "";
        return album;
    }

    // Stores the OAuth2 token obtained from the Dropbox auth flow.
    public void saveSelectedAlbums()
    {

        try {
            // Reads the token left by the OAuth2 flow; a null or empty token leaves the stored
            // token unchanged.
            String accessToken = Auth.getOAuth2Token();
            if (TextUtils.isEmpty(accessToken) == false)

            {
                SharedPreferences prefs = AppContext.getInstance().getContext()
                        .getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ACCESS_SECRET", accessToken);
                editor.apply();
            }
        } catch (Exception e) {
            Logger.e(mLogTag, e.toString());
        }
    }

    // Clears all stored preferences, including the access token.
    private static void saveRootAlbums()
    {
        SharedPreferences prefs = AppContext.getInstance().getContext()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in the "prefs" file, not only the token, and apply writes to
        // disk asynchronously.
        editor.clear();
        editor.apply();
    }

    @Override
    public boolean canSelect(Album album, boolean refresh)
    {

        // Returns true when the album's content was replayed from cache. Returns false when
        // nothing could be shown; in that case a background load starts unless one is already
        // running for this id. The album is only handled when a token is stored, a listener is
        // live and the album is non-null.
        if (this.isLoggedIn() == false) {
            return false;
        }

        if (hasListener() == false) {
            return false;
        }

        if (album == null) {
            return false;
        }

        boolean hasPhotos = false;
        boolean hasListedSubFolder = false;
        // refresh true skips every cache and goes straight to the load decision at the end.
        if (refresh == false) {
            // Taken only in folder mode while a load for this album is running: it replays what
            // the task has cached so far instead of starting another load.
            if (isLoading(album.id) && isList_Selected_Albums_selected_Tree_Mode == false) {

                Logger.d(mLogTag, "searching ==" + album.path + "--"
                        + isList_Selected_Albums_selected_Tree_Mode);
                if (mCacheAlbum != null) {
                    for (Album una : cachedAlbums()) {
                        // A cached album counts as a child when its parentID equals this album's
                        // id, compared ignoring case.
                        if (una != null && una.parentID != null) {

                            if (una.parentID.compareToIgnoreCase(album.id) == 0) {
                                if (isList_Selected_Albums_selected_Tree_Mode == false
                                        && hasListener()) {
                                    listener.get().onAlbumChanged(una);
                                }
                                if (hasListedSubFolder == false) {
                                    hasListedSubFolder = true;
                                }
                            }
                        } else {

                            // Albums without a parentID, other than "/", count as children of the
                            // root, so they are replayed only when the root is requested.
                            if (una != null && una.parentID == null) {
                                if (una.id.compareToIgnoreCase("/") != 0) {
                                    if (album.id.compareToIgnoreCase("/") == 0) {
                                        if (isList_Selected_Albums_selected_Tree_Mode == false) {
                                            if (hasListener()) {
                                                listener.get().onAlbumChanged(una);
                                            }
                                            if (hasListedSubFolder == false) {
                                                hasListedSubFolder = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Photos cached so far are replayed, and _hasPhotos becomes true if any subfolder
                // or photo was replayed. With no cached photos the method returns false even if
                // subfolders were replayed, and no new load starts.
                if (mCacheAlbumsPhotos != null && mCacheAlbumsPhotos.containsKey(album.id)) {

                    ArrayList<Photo> photos = new ArrayList<Photo>();
                    for (String key : mCacheAlbumsPhotos.get(album.id).keySet()) {
                        if (hasListener()) {
                            listener.get().onPhotoSelected(album,
                                    mCacheAlbumsPhotos.get(album.id).get(key));
                        }
                        if (hasPhotos == false) {
                            hasPhotos = true;
                        }
                    }
                    album._hasPhotos = hasListedSubFolder || hasPhotos;
                    if (hasListener()) {
                        listener.get().shouldOpenAlbum(album);
                    }

                    return true;
                }
                return false;

            } else {

                // Not loading, or list-all mode: cached subfolders are replayed only if this
                // album's own path was cached as a parent by parseEntries, that is, only if it was
                // listed before.
                if (mCacheAlbum != null) {
                    for (Album una : cachedAlbums()) {
                        if (una != null && una.parentID != null) {

                            if (una.parentID.compareToIgnoreCase(album.id) == 0) {
                                if (cacheHasAlbum(album.path)) {

                                    if (listener != null
                                            && isList_Selected_Albums_selected_Tree_Mode == false) {
                                        if (hasListener()) {
                                            listener.get().onAlbumChanged(una);
                                        }
                                        if (hasListedSubFolder == false) {
                                            hasListedSubFolder = true;
                                        }
                                    }
                                }
                            }
                        } else {

                            // Root-level albums replayed here do not set hasListedSubFolder, so on
                            // their own they do not stop a fresh load below.
                            if (una != null && una.parentID == null) {
                                if (una.id.compareToIgnoreCase("/") != 0) {
                                    if (album.id.compareToIgnoreCase("/") == 0) {
                                        if (listener != null
                                                && isList_Selected_Albums_selected_Tree_Mode == false) {
                                            if (hasListener()) {
                                                listener.get().onAlbumChanged(una);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Folder mode with cached photos: replay them, open the album and return true.
                if (mCacheAlbumsPhotos != null && mCacheAlbumsPhotos.containsKey(album.id)
                        && isList_Selected_Albums_selected_Tree_Mode == false) {


                    ArrayList<Photo> photos = new ArrayList<Photo>();
                    for (String key : mCacheAlbumsPhotos.get(album.id).keySet()) {

                        if (hasListener()) {
                            listener.get().onPhotoSelected(album,
                                    mCacheAlbumsPhotos.get(album.id).get(key));
                        }
                        if (hasPhotos == false) {
                            hasPhotos = true;
                        }
                    }
                    if (hasListener()) {
                        listener.get().shouldOpenAlbum(album);
                    }
                    Logger.d(mLogTag, "cache ==" + album.path + "--"
                            + isList_Selected_Albums_selected_Tree_Mode);

                    return true;
                }

                // List-all mode uses its own cache, filled by the recursive task; a hit replays
                // every photo and returns without calling shouldOpenAlbum.
                if (mCacheSelArryItems != null && isList_Selected_Albums_selected_Tree_Mode) {
                    if (mCacheSelArryItems.containsKey(album.id)) {
                        Logger.d(mLogTag, "list all from cache");
                        ArrayList<Photo> photos = new ArrayList<Photo>();
                        for (String key : mCacheSelArryItems.get(album.id).keySet()) {

                            if (hasListener()) {
                                listener.get().onPhotoSelected(album,
                                        mCacheSelArryItems.get(album.id).get(key));
                            }
                            if (hasPhotos == false) {
                                hasPhotos = true;
                            }
                        }
                        return true;
                    }
                }
            }
        }

        // Nothing was replayed. Example: on a first visit to "/trip" in folder mode there are no
        // cache entries and the id is not loading. The id is marked loading, a task starts and
        // false is returned; a second call while the task runs takes the loading branch above.
        if (hasPhotos == false && hasListedSubFolder == false) {
            if (!isLoading(album.id)) {
                // Only folder mode marks the id, and loadFolder does not mark it in list-all mode
                // either. isLoading therefore stays false for list-all ids, and repeated calls can
                // start more tasks.
                if (isList_Selected_Albums_selected_Tree_Mode == false) {
                    setLoading(album.id, true);
                }
                AlbumLoadTask albumLoadTask = new AlbumLoadTask(album,
                        isList_Selected_Albums_selected_Tree_Mode);
                Logger.d(mLogTag, "start task of " + album.path + "mode="
                        + isList_Selected_Albums_selected_Tree_Mode);
                executeTask(albumLoadTask, album);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Turns one page of list-folder entries (JSON from Metadata.toStringMultiline, with the entry
     * kind in ".tag") into objects. Subfolders become Album objects added to subalbums, and photo
     * files become Photo objects appended to items. Both lists belong to the caller and grow
     * across pages. Entries tagged neither folder nor file are ignored.
     */
    private void parseEntries(List<JSONObject> entries, Album parentalbum, boolean isListAll,
                              DbxClientV2 client, ArrayList<Photo> items, List<Album> subalbums)
    {
        for (int k = 0; k < entries.size(); k++) {
            JSONObject entry = entries.get(k);
            String type = entry.optString(".tag");
            String name = entry.optString("name");
            if ("folder".equals(type)) {

                Album folder = new Album();
                // The source tag records which mode produced the album.
                if (isListAll) {
                    folder.from = PhotoSource.DropboxListAll;
                } else {
                    folder.from = PhotoSource.Dropbox;
                }
                folder.id = entry.optString("id");
                // The lower-cased path serves as both path and thumbPath.
                folder.thumbPath = folder.path = entry.optString("path_lower");
                folder.name = entry.optString("name");

                if (mCacheAlbum == null) {
                    mCacheAlbum = new LinkedHashMap<String, Album>();
                }
                folder.parentID = parentalbum.id;
                // Folders are cached by id here, while parents are cached by path below. Both
                // kinds of key share mCacheAlbum.
                if (!cacheHasAlbum(folder.id)) {
                    // contains uses Album.equals; in list-all mode folders are never cached, only
                    // returned in subalbums.
                    if (!subalbums.contains(folder)) {
                        subalbums.add(folder);
                    }
                    if (isListAll == false) {
                        cacheAlbum(folder.id, folder);
                    }

                } else {
                    if (!subalbums.contains(folder)) {
                        subalbums.add(folder);
                    }
                }
            } else if ("file".equals(type)) {
                // Case-insensitive suffix test without a leading dot: only names ending in jpg,
                // jpeg, png, heic or heif become photos, and other files are skipped.
                if (name.toLowerCase().endsWith("jpg")
                        || name.toLowerCase().endsWith("jpeg")
                        || name.toLowerCase().endsWith("png")
                        || name.toLowerCase().endsWith("heic")
                        || name.toLowerCase().endsWith("heif")) {
                    Photo photo = new Photo();
                    if (isListAll) {
                        photo.from = PhotoSource.DropboxListAll;
                    } else {
                        photo.from = PhotoSource.Dropbox;
                    }

                    photo.id = entry.optString("id");

                    photo.name = entry.optString("name");
                    photo.size = entry.optString("size");
                    // onlyName is the text after the last slash, or the whole name when there is
                    // none.
                    int index = photo.name.lastIndexOf("/");
                    String onlyName = photo.name.substring(index + 1);
                    // The thumbnail key joins the lower-cased path, "/thumb-", the revision and
                    // the name. For example, path "/trip/a.jpg", rev "r1" and name "a.jpg" give
                    // "dropboxthumbnail:\/trip/a.jpg/thumb-r1a.jpg".
                    photo.thumbPath = "dropboxthumbnail:\\"
                            + entry.optString("path_lower")
                            + "/thumb-"
                            + entry.optString("rev")
                            + onlyName;

                    try {
                        if (client == null) {
                            client = loadRootAlbums();
                        }
                        photo.path = "https://db.tt"
                                + entry.optString("path_lower");

                        // lowResPath reuses the thumbnail key.
                        photo.lowResPath = photo.thumbPath;
                        try {
                            // The capture time from media_info metadata time_taken overrides
                            // client_modified when present. Both are parsed with the default
                            // locale and time zone; a ParseException leaves timestamp unset but
                            // keeps the photo.
                            String createTime = entry.optString("client_modified");
                            JSONObject mediaInfo = (JSONObject)entry.opt("media_info");
                            if(mediaInfo != null && mediaInfo.opt("metadata") != null) {
                                JSONObject metadata = (JSONObject)mediaInfo.opt("metadata");
                                if(metadata != null && metadata.opt("time_taken") != null) {
                                    createTime = metadata.optString("time_taken");
                                }
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                            Date d = sdf.parse(createTime);
                            photo.timestamp = d.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // content_hash is kept as the checksum, and the photo is appended only if
                        // items holds no equal one. Any other exception in this block drops the
                        // photo.
                        photo.checkSum = entry.optString("content_hash");
                        if (!items.contains(photo)) {
                            items.add(photo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // In folder mode the parent is cached under its path, which is the key that canSelect's
        // cacheHasAlbum(album.path) and resolveAlbum look up.
        if (mCacheAlbum == null) {
            mCacheAlbum = new LinkedHashMap<String, Album>();
        }
        if (isListAll == false) {
            cacheAlbum(parentalbum.path, parentalbum);
        }
    }

    /**
     * Loads one album off the main thread; recursive true means list-all mode. Progress values are
     * the subfolders and photos streamed to the listener. The result is the photo list: empty when
     * nothing was found, null on failure.
     */
    private class AlbumLoadTask extends AsyncTask<Album, Photo, ArrayList<Photo>>
    {
        private Album album;
        private boolean recursive = false;

        /**
         * Called from onProgressUpdate on the main thread; the position argument is 0 in list-all
         * mode and 1 in folder mode.
         */
        protected void publishPhotos(Photo... item)
        {
            if (hasListener()) {
                if (recursive) {
                    listener.get().onPhotoSelectedAtPosition(album, item[0], 0);
                } else {
                    listener.get().onPhotoSelectedAtPosition(album, item[0], 1);
                }
            }
        }

        protected void onListLoaded(ArrayList<Photo> photos)
        {
            if (hasListener()) {
                try {
                    // null comes only from the exception path of loadFolder and is reported as a
                    // load error; an empty list still opens the album.
                    if (photos == null) {
                        listener.get().onLoadError();
                    } else {
                        listener.get().shouldOpenAlbum(album);
                    }
                    super.onPostExecute(photos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos)
        {
            onListLoaded(photos);
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params)
        {
            return loadFolder(params);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected ArrayList<Photo> loadFolder(Album... params)
        {
            ArrayList<Photo> photos = new ArrayList<Photo>();
            try {
                // canSelect passes the same album to the constructor and to execute, so album and
                // this.album refer to one object here.
                Album album = params[0];
                if (!recursive) {
                    setLoading(album.id, true);
                }

                ListFolderResult folderducs = null;

                List<JSONObject> entries = new ArrayList<JSONObject>();


                List<Album> subalbums = new ArrayList<Album>();
                LinkedHashMap<String, Photo> showingItems = new LinkedHashMap<String, Photo>();

                DbxClientV2 client = null;
                // Without a stored token no request is made: folderducs stays null, the paging
                // loop is skipped and an empty list is returned.
                if (!TextUtils.isEmpty(getAccessToken())) {
                    client = loadRootAlbums();

                    try {
                        // List-all mode asks for a recursive listing with media info, excluding
                        // deleted entries and shared-member flags. Folder mode lists one level
                        // without media info, so time_taken is unavailable there and
                        // client_modified is used.
                        if (recursive) {
                            ListFolderBuilder flb = client.files().listFolderBuilder(this.album.path);
                            flb.withRecursive(true);
                            flb.withIncludeMediaInfo(true);
                            flb.withIncludeDeleted(false);
                            flb.withIncludeHasExplicitSharedMembers(false);
                            folderducs = flb.start();
                        } else {
                            folderducs = client.files().listFolder(this.album.path);
                        }
                        for (Metadata file : folderducs.getEntries()) {
                            // Each Metadata is converted to JSON so that parseEntries can read its
                            // fields by their wire names.
                            entries.add(new JSONObject(file.toStringMultiline()));
                        }
                        parseEntries(entries, album, recursive, client, photos, subalbums);
                        // Only folder mode streams subfolders to the listener.
                        if(!recursive) {
                            for (int i = 0; i < subalbums.size(); i++) {
                                Photo one = (Photo) subalbums.get(i);
                                publishProgress(one);
                            }
                        }

                        // showingItems is keyed by photo id, so a repeated id keeps a single
                        // entry.
                        for (int i = 0; i < photos.size(); i++) {
                            try {
                                Photo photo = photos.get(i);
                                showingItems.put(photo.id, photos.get(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // For the first page, each photo's thumbnail is queued and the photo is
                        // streamed before downloads start.
                        for (int i = 0; i < photos.size(); i++) {
                            Photo one = (Photo) photos.get(i);
                            DropboxController.sharedController().enqueueThumbnail(one.thumbPath);
                            publishProgress(one);
                        }
                        DropboxController.sharedController().startThumbnailDownloads();

                        if (photos.size() > 0) {
                            this.album._hasPhotos = true;
                        }
                        // The cache is written after every page, so canSelect can replay a partial
                        // listing while the task is still paging.
                        if (recursive == false) {
                            mCacheAlbumsPhotos.put(album.id, showingItems);
                            album.count = showingItems.size();
                        } else {
                            mCacheSelArryItems.put(album.id, showingItems);
                            album.count = showingItems.size();
                        }
                    } catch (JSONException | DbxException e) {
                        e.printStackTrace();
                        // Rethrown so that the outer catch clears the loading mark and returns
                        // null.
                        throw e;
                    }
                }
                // Paging continues while the server reports more entries and the thread is not
                // interrupted. reload's shutdownNow interrupts pool threads, which stops paging at
                // the next page boundary.
                while (folderducs != null
                        && folderducs.getHasMore()
                        && !Thread.currentThread().isInterrupted()) {

                    entries.clear();
                    subalbums.clear();
                    // siz marks where this page's photos start in the accumulated list, so only
                    // the new photos are queued and streamed. Example: 100 photos after page one
                    // and 40 more on page two make i run from 100 to 139.
                    int siz = photos.size();
                    folderducs = client.files().listFolderContinue(folderducs.getCursor());
                    for (Metadata file : folderducs.getEntries()) {
                        entries.add(new JSONObject(file.toStringMultiline()));
                    }
                    parseEntries(entries, album, recursive, client, photos, subalbums);
                    if(!recursive) {
                        for (int i = 0; i < subalbums.size(); i++) {
                            Photo one = (Photo) subalbums.get(i);
                            publishProgress(one);
                        }
                    }

                    // All photos are put again, which changes nothing for existing ids because the
                    // keys are ids.
                    for (int i = 0; i < photos.size(); i++) {
                        try {
                            Photo photo = photos.get(i);
                            showingItems.put(photo.id, photos.get(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (int i = siz; i < photos.size(); i++) {
                        Photo one = (Photo) photos.get(i);
                        DropboxController.sharedController().enqueueThumbnail(one.thumbPath);
                        publishProgress(one);
                    }
                    if (photos.size() > 0) {
                        this.album._hasPhotos = true;
                    }
                    if (recursive == false) {
                        mCacheAlbumsPhotos.put(album.id, showingItems);
                        album.count = showingItems.size();
                    } else {
                        mCacheSelArryItems.put(album.id, showingItems);
                        album.count = showingItems.size();
                    }
                }

                // The loading mark is cleared before every normal return.
                if (photos.size() == 0 && subalbums.size() == 0) {
                    setLoading(album.id, false);
                    return new ArrayList<Photo>();
                }
                setLoading(album.id, false);
                if (photos.size() != 0) {
                    return photos;
                } else {
                    // In folder mode, a folder with only subfolders gets one blank Photo so that
                    // the result is non-empty.
                    if (photos.size() == 0 && subalbums.size() > 0) {
                        if (!recursive) {
                            photos.add(new Photo());
                        }
                    }
                    return photos;
                }

            } catch (Exception e) {
                // Any failure, including a rethrown Dropbox or JSON error, clears the loading mark
                // for params[0] and yields null, which onListLoaded turns into onLoadError.
                e.printStackTrace();
                setLoading(params[0].id, false);
                return null;
            }
        }

        protected void onProgressUpdate(Photo... item)
        {
            this.publishPhotos(item);
        }

        public AlbumLoadTask(Album album, boolean recursive)
        {
            super();
            this.album = album;
            this.recursive = recursive;
        }
    }

    @Override
    public boolean supportsSearch()
    {
        return false;
    }

    @Override
    public void reload()
    {
        // After the base reload, stops the shared pool, interrupting running loads, and cancels
        // thumbnail downloads; the next executeTask creates a new pool. This class's caches are
        // not cleared here.
        super.reload();
        mContext = null;
        try {
            if (mThreadPool != null) {
                mThreadPool.shutdownNow();
                mThreadPool = null;
            }
            DropboxController.sharedController().cancelThumbnailDownloads();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * executeOnExecutor with a cached pool runs loads in parallel instead of on AsyncTask's
     * default serial executor. An exception, such as the one from executing a task twice, is only
     * printed.
     */
    private <T> void executeTask(AsyncTask<T, ?, ?> asyncTask, T... params)
    {
        try {
            if (mThreadPool == null) {
                mThreadPool = Executors.newCachedThreadPool();
            }
            asyncTask.executeOnExecutor(mThreadPool, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Album resolveAlbum(Album album)
    {

        // Finds an album's parent from its path. Example: "/trip/day1" has its last slash at index
        // 5, so the parent path is "/trip", which is looked up among albums cached by path. A
        // top-level path such as "/trip" has its slash at 0 and yields the cached "" album or the
        // synthetic root.
        int index = album.path.lastIndexOf("/");

        if (index == 0) {

            if (mCacheAlbum != null) {
                Album una = mCacheAlbum.get("");
                if (una == null) {
                    una = getCurrentAlbum();
                }
                return una;
            }
        }
        String parentPath = album.path.substring(0, index);

        Album una = mCacheAlbum.get(parentPath);
        // If no parent is cached, a new Album is built from the parent path and the child's
        // parentID and tagged with the folder-mode source.
        if (una == null) {
            una = new Album();
            una.id = album.parentID;
            una.name = parentPath;
            una.path = parentPath;
            una.from = PhotoSource.Dropbox;
        }
        return una;

    }

    @Override
    public void onSourceChanged(String source)
    {

    }

    /**
     * Reads preferences on every call, so the sign-in state follows the stored token right after
     * saveSelectedAlbums or sign-out.
     */
    public static boolean getSignStatus()
    {
        SharedPreferences prefs = AppContext.getInstance().getContext()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("ACCESS_SECRET", null);
        return !TextUtils.isEmpty(accessToken);
    }

    private String getAccessToken()
    {
        SharedPreferences prefs = AppContext.getInstance().getContext()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String token = prefs.getString("ACCESS_SECRET", null);
        return token;
    }

    public static void signout()
    {
        // Skips the reset when no token is stored, so calling it while signed out leaves
        // AuthStarted and mLoggedIn unchanged.
        if (DropboxPhotoSource.getSignStatus()) {
            DropboxPhotoSource.loadSelectedAlbums();
        }
    }

    /**
     * Returns the shared client from DropboxClientHolder, which builds it on first use.
     */
    private DbxClientV2 loadRootAlbums()
    {
        DbxClientV2 mDbxClient = DropboxClientHolder.getClient();
        return mDbxClient;
    }

    private ArrayList<Album> cachedAlbums()
    {
        // Returns a copy taken under the cache lock, so callers can iterate while load tasks add
        // albums.
        synchronized (mCacheAlbum) {
            return new ArrayList<Album>(mCacheAlbum.values());
        }
    }

    private boolean cacheHasAlbum(String key)
    {
        synchronized (mCacheAlbum) {
            return mCacheAlbum.containsKey(key);
        }
    }

    private void cacheAlbum(String key, Album album)
    {
        synchronized (mCacheAlbum) {
            mCacheAlbum.put(key, album);
        }
    }

    private boolean isLoading(String id)
    {
        synchronized (mLoadingIds) {
            return mLoadingIds.contains(id);
        }
    }

    private void setLoading(String id, boolean loading)
    {
        // Adding keeps ids unique; removing an id that is not present does nothing.
        synchronized (mLoadingIds) {
            if (loading == false) {
                mLoadingIds.remove(id);
            } else if (!mLoadingIds.contains(id)) {
                mLoadingIds.add(id);
            }
        }
    }

}
