/*
 * Keeps the shared photo collections of a social source in step with each other. addPhoto files a
 * photo in the list, the id map and its month bucket, and tracks the newest one. clearPhotos
 * empties all of them together.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.util.Pair;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PhotoSource} of a social account (Facebook, Instagram), under the name the month
 * picker uses; the picker has its own PhotoSource enum, so this name keeps the two apart.
 */
public abstract class SocialPhotoSource extends PhotoSource {

    /** Files a photo under its id and its month; the newest photo becomes latestAlbum. */
    protected void addPhoto(Photo photo) {
        // A repeated id is ignored, so the first copy read wins and any overlap between pages adds
        // nothing.
        if (photosById.containsKey(photo.id)) {
            return;
        }
        photos.add(photo);
        photosById.put(photo.id, photo);
        Pair<Integer, Integer> month = DisplayUtils.getMonthAndYear(photo.timestamp);
        List<Photo> monthPhotos = photosByMonth.get(month);
        if (monthPhotos == null) {
            monthPhotos = new ArrayList<>();
            photosByMonth.put(month, monthPhotos);
        }
        monthPhotos.add(photo);
        // Only a strictly newer photo takes over, so on equal timestamps the photo added first
        // stays latest.
        if (latestAlbum == null || photo.timestamp > latestAlbum.timestamp) {
            latestAlbum = photo;
        }
    }

    protected void clearPhotos() {
        photos.clear();
        photosById.clear();
        photosByMonth.clear();
        latestAlbum = null;
    }
}
