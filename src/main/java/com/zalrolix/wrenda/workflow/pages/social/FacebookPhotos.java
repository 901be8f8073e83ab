/*
 * Loads the current Facebook user's uploaded photos through paged Graph API calls and files each
 * one into the shared photo store of SocialPhotoSource. requestAlbums follows the next-page link
 * with the same callback until none remains. finishLoading then marks the source loaded, signals
 * the album callback and hands the newest photo to any fetchPhotos caller that was waiting. The
 * loaded flag acts as the cache: later requests answer at once until refresh clears the photos.
 * loadPhotoLikes runs separately, as one batch of per-photo requests that writes like counts onto
 * the given Photo objects.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in Facebook account's uploaded photos as a social photo source, read page by page
 * through the Graph API. Like counts are loaded on demand for the photos a book is made of.
 */
public class FacebookPhotos extends SocialPhotoSource {

    /**
     * The fields requested for each photo; parsePhotos reads exactly id, created_time, images and
     * name.
     */
    static final String PHOTO_FIELDS = "id,created_time,images,name";

    private static FacebookPhotos instance;

    /**
     * Set after the last page or after an error. While it is true, requestAlbums answers from the
     * photos already held.
     */
    private boolean loaded;
    /**
     * A fetchPhotos caller that asked before a newest photo existed; finishLoading delivers to it
     * and clears it.
     */
    private PhotoCallback pendingPhotoCallback;

    public static synchronized FacebookPhotos getInstance() {
        if (instance == null) {
            instance = new FacebookPhotos();
        }
        return instance;
    }

    @Override
    public String getName() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getUserId() : "";
    }

    @Override
    public boolean isAvailable() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // An expired token counts as signed out, so requestAlbumDetails skips the network.
        return token != null && !token.isExpired();
    }

    @Override
    public void refresh() {
        clearPhotos();
        // Clearing the flag makes the next requestAlbums read every page again.
        loaded = false;
    }

    @Override
    public void requestAlbums(final AlbumCallback callback) {
        if (loaded) {
            finishLoading(callback, null);
            return;
        }
        Bundle params = new Bundle();
        params.putString("type", "uploaded");
        params.putString("fields", PHOTO_FIELDS);
        params.putString("limit", "200");
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/photos", null);
        request.setParameters(params);
        request.setCallback(new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null || response.getJSONObject() == null) {
                    callback.onRequestError(response);
                    // An error on any page ends the read. Photos from earlier pages stay, and the
                    // source still counts as loaded until refresh.
                    finishLoading(callback, response);
                    return;
                }
                parsePhotos(response.getJSONObject().optJSONArray("data"));
                GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                if (next != null) {
                    // The same callback handles every page, so parsing and paging repeat until a
                    // response has no next page.
                    next.setCallback(this);
                    next.executeAsync();
                } else {
                    finishLoading(callback, response);
                }
            }
        });
        request.executeAsync();
    }

    /** Without a usable token there is nothing to read: the picker gets an empty account. */
    @Override
    public void requestAlbumDetails(AlbumCallback callback) {
        if (isAvailable()) {
            requestAlbums(callback);
        } else {
            finishLoading(callback, null);
        }
    }

    private void finishLoading(AlbumCallback callback, GraphResponse response) {
        loaded = true;
        // The month picker takes the end of the album request as the signal that all photos are
        // known.
        callback.onAlbumRequestError(response, null);
        callback.onAlbumReady(null);
        // With no photos at all there is no newest photo, so a waiting callback stays pending.
        if (pendingPhotoCallback != null && latestAlbum != null) {
            pendingPhotoCallback.onPhotoLoaded(latestAlbum);
            pendingPhotoCallback = null;
        }
    }

    @Override
    public void fetchPhotos(PhotoCallback callback) {
        if (loaded && latestAlbum != null) {
            callback.onPhotoLoaded(latestAlbum);
        } else {
            // Kept until loading finishes; a later call replaces an earlier waiting one.
            pendingPhotoCallback = callback;
        }
    }

    /**
     * Reads the like count of each photo; when all answers are in, the callback's
     * onRequestError gets the last response (the picker builds the book from there).
     */
    public void loadPhotoLikes(List<Photo> selected, final AlbumCallback callback) {
        // A one-slot array so the inner callbacks can record whichever response arrives last.
        final GraphResponse[] lastResponse = new GraphResponse[1];
        List<GraphRequest> requests = new ArrayList<>();
        for (final Photo photo : selected) {
            Bundle params = new Bundle();
            params.putString("fields", "likes.summary(true)");
            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), photo.id, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // Recorded before the null check, so a failed answer can also be the one
                    // passed on at the end.
                    lastResponse[0] = response;
                    JSONObject json = response.getJSONObject();
                    if (json == null) {
                        callback.onAlbumPhotosError(response, null);
                        return;
                    }
                    JSONObject likes = json.optJSONObject("likes");
                    JSONObject summary = likes != null ? likes.optJSONObject("summary") : null;
                    // A photo with no likes summary gets 0.
                    photo.likesCount = summary != null ? summary.optInt("total_count") : 0;
                }
            });
            request.setParameters(params);
            requests.add(request);
        }
        GraphRequestBatch batch = new GraphRequestBatch(requests.toArray(new GraphRequest[0]));
        batch.addCallback(new GraphRequestBatch.Callback() {
            @Override
            public void onBatchCompleted(GraphRequestBatch batch) {
                callback.onRequestError(lastResponse[0]);
            }
        });
        batch.executeAsync();
    }

    void parsePhotos(JSONArray data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) {
                continue;
            }
            JSONArray images = item.optJSONArray("images");
            // The first image entry is taken as the full-size image and the last as the thumbnail.
            // An item without images is skipped.
            JSONObject largest = images != null ? images.optJSONObject(0) : null;
            if (largest == null) {
                continue;
            }
            Photo photo = new Photo();
            photo.from = com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource.Facebook;
            photo.id = item.optString("id");
            // An empty or missing name falls back to the photo id.
            photo.name = TextUtils.isEmpty(item.optString("name")) ? photo.id : item.optString("name");
            photo.timestamp = InstagramPhotos.parseTimestamp(item.optString("created_time"));
            photo.path = largest.optString("source");
            photo.pathFallBack = photo.path;
            photo.width = largest.optInt("width");
            photo.height = largest.optInt("height");
            JSONObject smallest = images.optJSONObject(images.length() - 1);
            photo.thumbPath = photo.lowResPath = smallest != null ? smallest.optString("source") : photo.path;
            addPhoto(photo);
        }
    }
}
