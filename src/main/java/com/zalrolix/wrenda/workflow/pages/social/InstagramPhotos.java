/*
 * Reads the signed-in Instagram user's media list on a background task, following each page's next
 * link. Images and carousel items are filed as photos in the shared SocialPhotoSource store. When
 * the task ends, the source counts as loaded, the album callback is told, and the newest photo
 * goes to a waiting fetchPhotos caller. Later album requests answer at once until refresh clears
 * both the photos and the flag.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.text.TextUtils;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.BackgroundTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The signed-in Instagram account's media as a social photo source. All pages of the media list
 * are read with the stored token; images and carousel covers become photos dated by their
 * timestamp.
 */
public class InstagramPhotos extends SocialPhotoSource {

    private static InstagramPhotos instance;

    /**
     * Filled from the first kept media item that carries a username; stays empty until then.
     */
    private String userName = "";
    private boolean loaded;
    private PhotoCallback pendingPhotoCallback;

    public static synchronized InstagramPhotos getInstance() {
        if (instance == null) {
            instance = new InstagramPhotos();
        }
        return instance;
    }

    @Override
    public String getName() {
        return userName;
    }

    @Override
    public boolean isAvailable() {
        return InstagramPhotoSource.hasLoggedIn() && !TextUtils.isEmpty(InstagramPhotoSource.readToken());
    }

    @Override
    public void refresh() {
        clearPhotos();
        loaded = false;
    }

    @Override
    public void requestAlbums(final AlbumCallback callback) {
        if (loaded) {
            callback.onAlbumRequestError(null, null);
            callback.onAlbumReady(null);
            return;
        }
        // Read once on the calling thread and captured for the task.
        final String token = InstagramPhotoSource.readToken();
        new BackgroundTask() {
            @Override
            protected void doInBackground() {
                if (TextUtils.isEmpty(token)) {
                    // With no token nothing is read, yet onFinished still runs and marks the
                    // source loaded with no photos.
                    return;
                }
                String url = String.format(InstagramPhotoSource.mediaUrlFormat, InstagramPhotoSource.mediaFields, token);
                while (!TextUtils.isEmpty(url)) {
                    JSONObject json = HttpHelper.getContainsError(url);
                    if (json == null) {
                        // A failed page stops the loop; photos from earlier pages are kept.
                        break;
                    }
                    parseMedia(json.optJSONArray("data"));
                    JSONObject paging = json.optJSONObject("paging");
                    // A missing paging object or next link yields null, which ends the loop.
                    url = paging != null ? paging.optString("next", null) : null;
                }
            }

            @Override
            protected void onFinished() {
                loaded = true;
                // The month picker takes the end of the album request as the signal that all
                // photos are known.
                callback.onAlbumRequestError(null, null);
                callback.onAlbumReady(null);
                deliverLatest();
            }
        }.execute();
    }

    @Override
    public void requestAlbumDetails(AlbumCallback callback) {
        requestAlbums(callback);
    }

    @Override
    public void fetchPhotos(PhotoCallback callback) {
        // The latest caller replaces any earlier one. If nothing is loaded yet, it waits for the
        // task to end.
        pendingPhotoCallback = callback;
        if (loaded) {
            deliverLatest();
        }
    }

    private void deliverLatest() {
        if (pendingPhotoCallback != null && latestAlbum != null) {
            pendingPhotoCallback.onPhotoLoaded(latestAlbum);
            pendingPhotoCallback = null;
        }
    }

    void parseMedia(JSONArray data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String type = item.optString("media_type");
            // Videos and any other media type are skipped.
            if (!"IMAGE".equals(type) && !"CAROUSEL_ALBUM".equals(type)) {
                continue;
            }
            if (TextUtils.isEmpty(userName)) {
                userName = item.optString("username");
            }
            Photo photo = new Photo();
            photo.from = com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource.Instagram;
            photo.id = item.optString("id");
            photo.name = photo.id;
            photo.timestamp = parseTimestamp(item.optString("timestamp"));
            photo.path = item.optString("media_url");
            photo.pathFallBack = photo.path;
            // The thumbnail falls back to the full media link when the item has no thumbnail_url.
            photo.thumbPath = photo.lowResPath = item.optString("thumbnail_url", photo.path);
            photo.comment = item.optString("caption");
            addPhoto(photo);
        }
    }

    static long parseTimestamp(String timestamp) {
        try {
            // Parses times with a numeric zone such as +0000, and a missing or unreadable time
            // gives 0. FacebookPhotos uses the same parser.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(timestamp).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }
}
