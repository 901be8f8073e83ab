/*
 * Lists Google Drive folders and images for a photo picker, fetches a folder's children on a
 * background task and caches them for later visits. canSelect is the entry point: it ignores
 * albums already loading, replays cached sub-albums and photos to the listener when an album was
 * loaded before and reload is false, and otherwise starts a LoadAlbumTask. The task pages through
 * a Drive files query, records folders in albumsById and photos in photosByFolder keyed by parent
 * id, then publishes the album's children and either opens the album or reports no photos. A
 * virtual root album and a shared-with-me album, parented to root, form the top of the hierarchy.
 */
package com.zalrolix.fplib.workflow.selectphoto.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.net.HttpRequester;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.common.SelectPhotoLoginHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleDriveAlbumProvider extends SelectPhotoLoginHandler {
    private static final String TAG2 = "a";


    /**
     * Virtual top album; its id "root" is also sent as the parent id in the Drive query, and
     * resolveAlbum falls back to it.
     */
    private Album rootAlbum = new Album();
    private Album sharedWithMeAlbum = new Album();
    /**
     * Ids whose last load succeeded; only these are served from the cache by canSelect when reload
     * is false.
     */
    private List<String> loadedAlbumIds = new ArrayList<>();
    /**
     * Captured here and refreshed on every canSelect; a null session or null drive makes the fetch
     * fail and the error path run.
     */
    GoogleSignInHelper.DriveSession driveHolder = null;
    /**
     * Parent folder id to photos keyed by file id; LinkedHashMap keeps Drive's listing order for
     * replay, and a file listed again under the same parent replaces its entry instead of
     * duplicating it.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photosByFolder = new HashMap<>();
    /**
     * Written from the background task and read on the UI thread, so every access below locks on
     * this map; the first album stored for an id is kept.
     */
    private HashMap<String,Album> albumsById = new HashMap<>();
    /**
     * Ids with a task in flight; canSelect refuses to start a second load for any of them.
     */
    private ArrayList<String> loadingAlbumIds = new ArrayList<>();

    public GoogleDriveAlbumProvider(SelectPhotoFragment fragment) {
        super(fragment);

        rootAlbum.name = "root";
        rootAlbum.id = ("root");

        sharedWithMeAlbum.name = ("sharedWithMe");
        sharedWithMeAlbum.id = ("sharedWithMe");
        sharedWithMeAlbum.path = ("folder.jpg");
        sharedWithMeAlbum.thumbPath = ("folder.jpg");
        sharedWithMeAlbum.name = ("sharedWithMe");
        sharedWithMeAlbum.from = PhotoSource.GoogleDrive;
        // Parented to root so it is published among root's children once root loads.
        sharedWithMeAlbum.parentID = "root";
        // The displayed name finally comes from the string resource, replacing the plain names set
        // above.
        sharedWithMeAlbum.name = AppContext.getInstance().getContext().getString(R.string.shared_with_me);

        rootAlbum.from = PhotoSource.GoogleDrive;

        driveHolder = GoogleSignInHelper.getInstance().getDriveSession();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent dagta) {
        // Only request code 3 ending in anything other than RESULT_OK hides the progress
        // indicator; every other result is ignored.
        if(requestCode == 3 && resultCode != Activity.RESULT_OK) {
            if(hasListener()) listener.get().onHideProgress();
        }

        return;
    }

    @Override
    public Album getCurrentAlbum() {
        return rootAlbum;
    }

    /**
     * Fetches on a worker thread, hands each found item to the listener through progress updates,
     * then opens the album or reports failure on the UI thread.
     */
    private class LoadAlbumTask extends AsyncTask<Album,Photo,Boolean>{
        private Album album;

        public LoadAlbumTask(Album album){
            this.album = album;
        }

        @Override
        protected Boolean doInBackground(Album... params) {
            return fetchFolderContents(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            finishLoad(aBoolean);
        }

        @Override
        protected void onProgressUpdate(Photo... params) {
            publishPhotos(params);
        }

        /**
         * Only the first element is forwarded; each publishProgress call in fetchFolderContents
         * carries exactly one item, so every item still reaches the listener.
         */
        protected void publishPhotos(Photo... photo) {
            if (hasListener()) {
                listener.get().onPhotoSelected(album, photo[0]);
            }
        }

        /**
         * After 100 ms the session is cleared, so the next canSelect fetches a fresh one, and the
         * listener is told there are no photos.
         */
        private void showLoadError() {
            AppContext.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(driveHolder != null) GoogleSignInHelper.getInstance().clearDriveSession();
                    if(hasListener()) listener.get().onNoPhotos();
                }
            },100L);
        }

        protected void finishLoad(Boolean result) {

            // Cleared on both outcomes so a failed album can be retried.
            loadingAlbumIds.remove(album.id);
            // With no listener nothing is reported and the album is not marked loaded, so the next
            // selection loads it again.
            if (listener != null) {
                if (!result) {
                    showLoadError();
                }
                else{
                    if (hasListener()) {
                        listener.get().shouldOpenAlbum(album);
                    }
                    loadedAlbumIds.add(album.id);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Marks the album busy and drops any earlier cached status before the fetch starts.
            loadingAlbumIds.add(album.id);
            loadedAlbumIds.remove(album.id);
            super.onPreExecute();
        }

        protected Boolean fetchFolderContents(Album... params) {
            Album album = params[0];

            boolean ret = false;
            try {
                // Returning false here sends finishLoad down the error path.
                if (driveHolder == null || driveHolder.drive == null) {
                    return ret;
                }

                Drive.Files.List request = driveHolder.drive.files().list();
                // The shared listing filters by the sharedWithMe flag instead of a parent id; when
                // getEnabled() is true, image/png is left out of the accepted types in both
                // queries.
                if(album.id.equals(sharedWithMeAlbum.id)){
                    if(getEnabled())
                        request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and sharedWithMe");
                    else
                        request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and sharedWithMe");

                }
                else{
                    if(getEnabled()) request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and '"+album.id+"' in parents");
                    else request.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and '"+album.id+"' in parents");
                }
                // nextPageToken must be among the requested fields or the paging loop below would
                // stop after the first page.
                request.setFields("kind,nextPageToken,files(kind,id,name,mimeType,parents,webViewLink,webContentLink,thumbnailLink,createdTime,md5Checksum,size,imageMediaMetadata(width,height))");
                // Runs once per page and stops when Drive returns a null or empty page token.
                do {
                    FileList files = request.execute();
                    for (com.google.api.services.drive.model.File item : files.getFiles()) {
                        // Folders are matched by exact type; anything else the query let through
                        // is treated as a photo.
                        if(item.getMimeType().equals("application/vnd.google-apps.folder")) {
                            Album folder = new Album();
                            folder.id = item.getId();
                            folder.path = ("folder.jpg");
                            folder.thumbPath = ("folder.jpg");
                            folder.name = item.getName();
                            folder.from = PhotoSource.GoogleDrive;

                            List<String> parents = item.getParents();
                            // Only the first parent is used; in the root listing the folder is
                            // attached to the virtual root id instead of Drive's real parent id.
                            if(parents != null && parents.size()>0){
                                String parentID = parents.get(0);
                                //the album is from root(can access from My Drive menu) , the parent is mapped to the vitural root
                                if(album.id.equals(rootAlbum.id)) {
                                    folder.parentID = rootAlbum.id;
                                }
                                else{
                                    folder.parentID = parentID;
                                }
                            }else {
                                // A parentless folder gets the shared album as parent only in the
                                // shared listing; elsewhere its parentID stays null and it is
                                // never published.
                                if(album.id.equals(sharedWithMeAlbum.id)) {
                                    folder.parentID = sharedWithMeAlbum.id;
                                }
                            }

                            // Keeps the first Album object for an id, so an entry cached by an
                            // earlier load is not replaced.
                            synchronized (albumsById) {
                                if(!albumsById.containsKey(folder.id))
                                    albumsById.put(folder.id, folder);
                            }

                        }
                        else{
                            Photo photo = new Photo();
                            photo.from = PhotoSource.GoogleDrive;
                            photo.id = item.getId();
                            photo.name = item.getName();

                            // Created time is optional; without it the timestamp keeps its
                            // default.
                            if(item.getCreatedTime() != null) {
                                photo.timestamp = item.getCreatedTime().getValue();
                            }
                            photo.checkSum = item.getMd5Checksum();

                            File.ImageMediaMetadata meta = item.getImageMediaMetadata();
                            if(meta != null) {
                                photo.width = meta.getWidth();
                                photo.height = meta.getHeight();
                            }
                            // A missing size becomes the text "null" through String.valueOf.
                            photo.size = String.valueOf(item.getSize());
                            // Both paths start as the thumbnail; lowResPath may be enlarged below.
                            photo.lowResPath = photo.thumbPath = item.getThumbnailLink();
                            // Items without a thumbnail link are skipped entirely, neither cached
                            // nor published.
                            if(TextUtils.isEmpty(photo.thumbPath)) continue;

                            // The full-size URL embeds the file id and the access token current at
                            // listing time.
                            photo.path = HttpRequester.toStandIn(String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s", item.getId(), GoogleSignInHelper.getInstance().getAccessToken()));
                            Logger.d("GoogleDrive:thumb", ""+photo.thumbPath);
                            // the source url carries the access token, so only the file id is logged
                            Logger.d("GoogleDrive:source", item.getId() + " ");

                            //change the thumbnail size
                            if(photo.thumbPath != null && photo.thumbPath.endsWith("=s220")) {
                                // For a link ending "...=s220", lastIndexOf points just past the
                                // "=", so the low-res path becomes "...=s640".
                                int pos = photo.thumbPath.lastIndexOf("s220");
                                photo.lowResPath = photo.thumbPath.substring(0, pos)+"s640";
                            }

                            List<String> parents = item.getParents();
                            // Parentless photos default to "root" unless this is the shared
                            // listing; e.g. a parentless photo from the shared query is filed
                            // under sharedWithMe.
                            String parentID = "root";
                            if(parents != null && parents.size()>0){
                                parentID = parents.get(0);
                                // Same root remapping as for folders, so root photos are filed
                                // under the virtual id that root lookups use.
                                if(album.id.equals(rootAlbum.id)) parentID = rootAlbum.id;

                            }else {
                                if(album.id.equals(sharedWithMeAlbum.id)) parentID = sharedWithMeAlbum.id;
                            }

                            LinkedHashMap<String,Photo> photos = null;
                            // Creates the per-folder map on first use; later pages and loads add
                            // to it.
                            if(photosByFolder.containsKey(parentID)){
                                photos = photosByFolder.get(parentID);
                            }
                            else{
                                photos = new LinkedHashMap<String, Photo>();
                                photosByFolder.put(parentID, photos);
                            }
                            photos.put(photo.id, photo);
                        }
                    }

                    // more photo files
                    request.setPageToken(files.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            }
            catch (UserRecoverableAuthIOException e) {
                // Caught before IOException because it is a subclass; fails quietly without a
                // stack trace.
                return ret;
            }
            catch (IOException e) {
                e.printStackTrace();
                return ret;
            }

            // After listing, registers the album itself, adds the shared album under root once,
            // then publishes every known folder whose parent is this album, including folders
            // cached by earlier loads.
            if(albumsById != null)
            synchronized (albumsById) {
                if(!albumsById.containsKey(album.id))
                    albumsById.put(album.id, album);

                if(album.id.equals(rootAlbum.id) && !albumsById.containsKey(sharedWithMeAlbum.id)) {
                    albumsById.put(sharedWithMeAlbum.id, sharedWithMeAlbum);
                }
                Collection<Album> folders = albumsById.values();
                for(Album subAlbum:folders){
                    if(subAlbum.parentID != null && subAlbum.parentID.equals(album.id)) {
                        //publish sub album
                        publishProgress(subAlbum);
                        // Marks the task's album as having content as soon as any child is
                        // published.
                        if(!this.album._hasPhotos) this.album._hasPhotos = true;
                    }
                }
            }

            // find photos from its parents' id
            if (photosByFolder != null && photosByFolder.containsKey(album.id)) {
                // Photos are published in the order they were first stored.
                LinkedHashMap<String,Photo> photos = photosByFolder.get(album.id);
                Collection<Photo> allPhotos = photos.values();
                for(Photo photo:allPhotos){
                    publishProgress(photo);
                    if(!this.album._hasPhotos) this.album._hasPhotos = true;
                }
            }
            // An empty folder is still a success, so the album opens with no children.
            return true;
        }
    }

    @Override
    public boolean canSelect(Album album,boolean reload){
        // A missing listener or album means nothing can be reported, so selection is refused.
        if(listener == null || album == null) return false;

        // Picks up a new session after showLoadError cleared the old one.
        driveHolder = GoogleSignInHelper.getInstance().getDriveSession();

        // A repeated tap during a load is ignored.
        if(loadingAlbumIds.contains(album.id)) {
            return false;
        }

        // Cache replay: sub-albums matched by parent id ignoring case, then photos in stored
        // order, then the album is opened; true means the answer was given synchronously.
        if(!reload && loadedAlbumIds.contains(album.id)){
            //already load the album, response with the cache
            if(albumsById != null) {
                synchronized (albumsById) {
                Collection keys = albumsById.keySet();
                for(Object key:keys){
                    Album subAlbum = albumsById.get(key);
                    if(subAlbum != null && subAlbum.parentID != null && subAlbum.parentID.compareToIgnoreCase(album.id) ==0){
                        if(hasListener()) listener.get().onAlbumChanged(subAlbum);
                    }
                }
                }
            }
            if(photosByFolder != null && photosByFolder.containsKey(album.id)){
                LinkedHashMap<String,Photo> photos = photosByFolder.get(album.id);
                for(String id:photos.keySet()){
                    if(hasListener()) listener.get().onPhotoSelected(album, photos.get(id));
                }
            }

            if(hasListener()) listener.get().shouldOpenAlbum(album);
            return true;
        }

        // Returns false because results arrive later through the task's callbacks.
        new LoadAlbumTask(album).execute(album);
        return false;
    }

    @Override
    public boolean supportsSearch(){
        return false;
    }

    @Override
    public void reload() {
        super.reload();
        // Clears the listener after the base reload, so canSelect returns false until a listener
        // is set again.
        listener = null;
    }

    @Override
    public Album resolveAlbum(Album album) {
        // Returns the cached parent when it is known; an unknown or null parent falls back to the
        // virtual root.
        if(albumsById != null && album.parentID != null) {
            Album ret = albumsById.get(album.parentID);
            if(ret != null) return ret;
        }

        return getCurrentAlbum();
    }
}
