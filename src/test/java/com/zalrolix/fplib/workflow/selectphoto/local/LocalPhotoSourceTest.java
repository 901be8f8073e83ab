/*
 * Feeds LocalPhotoSource from an in-memory image table and records what it reports to its
 * listener. ImagesProvider is registered under the MediaStore authority, so the source's queries
 * reach the rows the test inserts. Recorder keeps the albums and photos the source hands back. The
 * test puts three images in two buckets with PNG turned off, checks the album list and its counts,
 * then selects the second album and checks the one photo reported and its file path.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The app's own Application class is not in the build yet.
@Config(application = Application.class)
public class LocalPhotoSourceTest {

    /** The phone's image table as the test fills it. */
    public static class ImagesProvider extends ContentProvider {
        /**
         * Rows in insert order; query returns them in this order and ignores sortOrder. Each entry
         * is the caller's own ContentValues object, not a copy, so changing it afterwards changes
         * later query results.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true tells the framework the provider started; there is nothing else to
            // set up.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned Uri ends in the row's _ID, so the image with id 3 comes back as the
            // images Uri followed by /3.
            return Uri.withAppendedPath(uri, values.getAsString(MediaStore.Images.Media._ID));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns are exactly the requested projection, in its order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                // Any non-null selection is read as a bucket filter on args[0]; the selection text
                // itself is never parsed. For example args {"20"} keeps only image 3. When a
                // selection is given, args must hold the bucket id first.
                if (selection != null && !args[0].equals(row.getAsString(MediaStore.Images.Media.BUCKET_ID))) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A requested column the row lacks comes back as null in the cursor.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given, and deletes and updates change nothing; the source under test
            // only reads.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** What a photo source hands its listener: albums, photos, and whether it opened an album. */
    public static class Recorder implements PhotoSelectionListener {
        /**
         * Filled in the order onAlbumChanged is called, which is the order the assertions index
         * by.
         */
        public final List<Album> albums = new ArrayList<>();
        public final List<Photo> photos = new ArrayList<>();
        /**
         * Set on the first shouldOpenAlbum call and never cleared.
         */
        public boolean opened;

        @Override
        public void onPhotoSelected(Album album, Photo photo) {
            photos.add(photo);
        }

        @Override
        public boolean shouldOpenAlbum(Album selectedAlbum) {
            opened = true;
            // Always agrees, so the source is never refused an album it asks to open.
            return true;
        }

        @Override
        public void onAlbumChanged(Album album) {
            albums.add(album);
        }

        /**
         * Progress, empty, folder and error callbacks are ignored; only albums and photos are
         * checked.
         */
        @Override
        public void onShowProgress() {
        }

        @Override
        public void onHideProgress() {
        }

        @Override
        public void onNoPhotos() {
        }

        @Override
        public void onFolderChanged() {
        }

        @Override
        public void onLoadError() {
        }
    }

    /**
     * Width comes from size and height is fixed at 600. DATE_TAKEN is 1000 times the id, so a
     * higher id is a later date: id 3 gives 3000. The DATA path is built from the bucket and id,
     * e.g. /sdcard/DCIM/Holiday/IMG_3.jpg.
     */
    private static ContentValues image(long id, String bucketId, String bucket, String mime, int size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media._ID, id);
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/" + bucket + "/IMG_" + id + ".jpg");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + id + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.WIDTH, size);
        values.put(MediaStore.Images.Media.HEIGHT, 600);
        values.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * id);
        return values;
    }

    @Test
    public void listsTheFoldersAndTheirPhotosFromMediaStore() {
        ImagesProvider provider = Robolectric.setupContentProvider(ImagesProvider.class, MediaStore.AUTHORITY);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        provider.insert(images, image(1, "10", "Camera", "image/jpeg", 800));
        provider.insert(images, image(2, "10", "Camera", "image/png", 800));
        // Bucket "10" (Camera) holds one JPEG and one PNG; bucket "20" (Holiday) holds one JPEG.
        provider.insert(images, image(3, "20", "Holiday", "image/jpeg", 800));

        Recorder recorder = new Recorder();
        LocalPhotoSource source = new LocalPhotoSource(recorder);
        source.setNoPng(true);
        source.supportsSearch();

        // Albums are reported as soon as supportsSearch returns, with no waiting in between.
        assertEquals(2, recorder.albums.size());
        assertEquals("Camera", recorder.albums.get(0).name);
        // The count of 1 shows that the PNG (id 2) is left out once setNoPng(true) is set.
        assertEquals(1, recorder.albums.get(0).count);

        // The second album reported is Holiday, bucket "20".
        source.canSelect(recorder.albums.get(1), true);
        assertEquals(1, recorder.photos.size());
        assertEquals("file:///sdcard/DCIM/Holiday/IMG_3.jpg", recorder.photos.get(0).path);
    }
}
