/*
 * Reads the device's images through the content resolver and reports them to a picker listener
 * held weakly. One query routine serves both jobs: given a folder id it returns that folder's
 * photos, and given none it walks every image and groups the photos into albums by bucket.
 * supportsSearch() pushes the album list and then opens the current album; canSelect() pushes one
 * album's photos and then opens it, falling back to the album list for a top-level album. Every
 * listener call is guarded by hasListener(), so a listener that is gone gets nothing.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.FpLibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's photos, read from the MediaStore images table: one album per folder (bucket), the
 * newest photo first, each album's cover its newest photo.
 */
public class LocalPhotoSource extends BaseAlbumSelector implements FpLibManager.AlbumLoader {
    /**
     * Columns asked of the images table; the string(), integer() and number() readers below
     * tolerate any of them being absent from the cursor.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    /**
     * Hands itself to FpLibManager as its album loader on construction.
     */
    public LocalPhotoSource(PhotoSelectionListener selectionListener) {
        // Only a weak reference is kept, so the source does not keep the listener alive; every use
        // goes through hasListener() first.
        this.listener = new WeakReference<>(selectionListener);
        FpLibManager.getInstance().setAlbumLoader(this);
    }

    /** The phone's photos need no sign-in. */
    @Override
    public boolean isLoggedIn() {
        return true;
    }

    /**
     * Lists the folders to the listener, then opens the top level.
     */
    @Override
    public boolean supportsSearch() {
        // queryAlbums() scans the whole images table on each call; albums arrive in the order
        // their newest photo appears, so the album with the newest photo comes first.
        for (Album album : queryAlbums()) {
            if (hasListener()) {
                listener.get().onAlbumChanged(album);
            }
        }
        if (hasListener()) {
            // The album is opened only after every album has been reported.
            listener.get().shouldOpenAlbum(getCurrentAlbum());
        }
        return true;
    }

    /**
     * Hands the album's photos to the listener, then opens it; the top level lists the folders.
     */
    @Override
    public boolean canSelect(Album album, boolean forceReload) {
        // An empty id counts as the top level, the same as null.
        if (album == null || TextUtils.isEmpty(album.id)) {
            return supportsSearch();
        }
        List<Photo> photos = queryPhotos(album.id);
        // Set from the filtered list, so an album whose photos are all PNGs (with noPng) or all
        // square (without square support) is marked as having none.
        album._hasPhotos = !photos.isEmpty();
        // No photos still ends in shouldOpenAlbum below, after onNoPhotos.
        if (photos.isEmpty()) {
            if (hasListener()) {
                listener.get().onNoPhotos();
            }
        }
        for (Photo photo : photos) {
            if (hasListener()) {
                listener.get().onPhotoSelected(album, photo);
            }
        }
        if (hasListener()) {
            listener.get().shouldOpenAlbum(album);
        }
        return true;
    }

    /** Lists the shown album (or the folders) again. */
    @Override
    public void reload() {
        // A null current album lists the folders instead.
        canSelect(getCurrentAlbum(), true);
    }

    @Override
    public void load() {
        supportsSearch();
    }

    @Override
    public String getSourceName() {
        return PhotoSource.Local.getLabel();
    }

    /** The folders holding photos, each with its photo count and newest photo as cover. */
    public List<Album> queryAlbums() {
        Map<String, Album> albums = new LinkedHashMap<>();
        // A null bucket id scans all images; passing the map makes query() build the albums as it
        // goes, and the photo list it returns is dropped here.
        query(null, albums);
        return new ArrayList<>(albums.values());
    }

    /**
     * The photos of one folder (all folders for a null id), newest first, without PNGs when noPng
     * is set and without square ones unless square photos are supported.
     */
    public List<Photo> queryPhotos(String bucketId) {
        // No map is passed, so no album bookkeeping is done.
        return query(bucketId, null);
    }

    /** The photos of the folder (all for null); each photo also counts into its album if asked. */
    private List<Photo> query(String bucketId, Map<String, Album> albums) {
        List<Photo> photos = new ArrayList<>();
        ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
        // Null selection and arguments mean no filter; otherwise the bucket id is bound as a
        // parameter rather than written into the selection text.
        String selection = bucketId == null ? null : MediaStore.Images.Media.BUCKET_ID + " = ?";
        String[] args = bucketId == null ? null : new String[]{bucketId};
        // Sorted by date taken, newest first, which is what makes the first photo seen for a
        // bucket its cover.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, args,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // The resolver can return null; that yields an empty list and leaves the album map
        // untouched.
        if (cursor == null) {
            return photos;
        }
        try {
            while (cursor.moveToNext()) {
                String mimeType = string(cursor, MediaStore.Images.Media.MIME_TYPE);
                // PNG filtering is by MIME type, case-insensitive, and happens before any photo is
                // built; noPng and supportSquarePhoto are inherited flags.
                if (noPng && "image/png".equalsIgnoreCase(mimeType)) {
                    continue;
                }
                Photo photo = new Photo();
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                photo.id = String.valueOf(id);
                photo.from = PhotoSource.Local;
                photo.name = string(cursor, MediaStore.Images.Media.DISPLAY_NAME);
                String data = string(cursor, MediaStore.Images.Media.DATA);
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                photo.path = TextUtils.isEmpty(data) ? contentUri.toString() : Uri.fromFile(new java.io.File(data)).toString();
                // Thumbnail and low-resolution paths reuse the full path; no smaller image is made
                // here.
                photo.thumbPath = photo.path;
                photo.lowResPath = photo.path;
                photo.width = integer(cursor, MediaStore.Images.Media.WIDTH);
                photo.height = integer(cursor, MediaStore.Images.Media.HEIGHT);
                // Square needs a known, positive width: 1080x1080 is square, while 0x0 (size
                // unknown) is not.
                photo.isSquare = photo.width > 0 && photo.width == photo.height;
                // Square photos are skipped only after width and height are read; skipped photos
                // are not counted into any album either.
                if (!supportSquarePhoto && photo.isSquare) {
                    continue;
                }
                photo.orientation = integer(cursor, MediaStore.Images.Media.ORIENTATION);
                // SIZE is kept as text, as read by string(); a missing value stays null.
                photo.size = string(cursor, MediaStore.Images.Media.SIZE);
                photo.timestamp = number(cursor, MediaStore.Images.Media.DATE_TAKEN);
                photo.latestmodifieditemstamp = number(cursor, MediaStore.Images.Media.DATE_MODIFIED);
                // lastmodified repeats DATE_MODIFIED; both fields hold the same value.
                photo.lastmodified = photo.latestmodifieditemstamp;
                photos.add(photo);
                if (albums != null) {
                    // Albums are keyed by bucket id; rows without one all share the null key.
                    String albumId = string(cursor, MediaStore.Images.Media.BUCKET_ID);
                    Album album = albums.get(albumId);
                    // The first photo of a bucket creates its album, so name, cover and timestamp
                    // come from that bucket's newest included photo.
                    if (album == null) {
                        album = new Album();
                        album.id = albumId;
                        album.name = string(cursor, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        album.from = PhotoSource.Local;
                        album.path = photo.path;
                        album.thumbPath = photo.thumbPath;
                        album.timestamp = photo.timestamp;
                        albums.put(albumId, album);
                    }
                    // Incremented for every included photo, so the count already reflects the PNG
                    // and square filters.
                    album.count++;
                    album._hasPhotos = true;
                }
            }
        } finally {
            // Closed in finally so a failing lookup such as getColumnIndexOrThrow for _ID still
            // releases the cursor.
            cursor.close();
        }
        return photos;
    }

    /**
     * A missing column or a null value gives null; integer() and number() below give 0 in the same
     * cases.
     */
    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static int integer(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }
}
