/*
 * Base for a source of photos, keeping what a subclass has learned in three views: a list, a map
 * keyed by photo id that keeps insertion order, and buckets keyed by a month/year pair. Fetching
 * is left to subclasses through asynchronous requests that report back via AlbumCallback and
 * PhotoCallback; nothing here fills the collections. The shared code derives the time range of the
 * known photos and looks up a month's photos.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.util.Pair;

import com.facebook.GraphResponse;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PhotoSource {

    private static final String TAG = "a";

    protected Photo latestAlbum;

    protected List<Photo> photos = new ArrayList<>();                                               // Known photos
    protected Map<String, Photo> photosById = new LinkedHashMap<>();                                // Known photos by id

    protected Map<Pair<Integer, Integer>, List<Photo>> photosByMonth = new HashMap<>();             // Maps a month/year Pair to an array of photos within it.


    public interface AlbumCallback {
        void onAlbumReady(Album album);
        void onAlbumRequestError(GraphResponse response, Album album);
        void onAlbumPhotosError(GraphResponse response, Album album);
        void onRequestError(GraphResponse errorResponse);
    }

    public interface PhotoCallback {
        void onPhotoLoaded(Photo photo);
    }

    public abstract String getName();

    public abstract boolean isAvailable();

    public long getEarliestTimestamp () {                                                             // Get the earliest timestamp of known photos. Returns the current timestamp if there are no photos.
        // Starts from the current time, so with no photos, or only photos stamped later than now,
        // the current time is returned; photo timestamps must be in milliseconds for the
        // comparison to hold.
        long earliestTimestamp = System.currentTimeMillis();
        if (!photos.isEmpty()) {
            for (Photo photo : photos) {
                if (photo.timestamp < earliestTimestamp)
                    earliestTimestamp = photo.timestamp;
            }
        }

        return earliestTimestamp;
    }

    public long getLatestTimestamp () {                                                               // Get the latest timestamp of known photos. Returns 0 if there are no photos.
        long latestTimestamp = 0;
        if (!photos.isEmpty()) {
            for (Photo photo : photos) {
                if (photo.timestamp > latestTimestamp)
                    latestTimestamp = photo.timestamp;
            }
        }

        return latestTimestamp;
    }

    public abstract void refresh();

    public abstract void requestAlbums(AlbumCallback callback);
    public abstract void requestAlbumDetails(AlbumCallback callback);

    public abstract void fetchPhotos(PhotoCallback callback);

    public List<Photo> getPhotosForMonth(long timestamp) {
        // The map lookup works with this freshly built Pair because Pair compares its two values
        // by equality.
        Pair<Integer, Integer> monthDate = DisplayUtils.getMonthAndYear(timestamp);
        List<Photo> photos = photosByMonth.get(monthDate);
        if (photos == null) {
            // A missing month yields a new empty list that is not put into the map, so adding to
            // it changes nothing here; a found month returns the stored list itself.
            photos = new ArrayList<>();
        }
        return photos;
    }
}
