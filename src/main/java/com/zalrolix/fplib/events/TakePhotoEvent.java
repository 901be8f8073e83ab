/*
 * Immutable event pairing a photo with the int id of the content view it belongs to; both are
 * fixed at construction and never checked.
 */
package com.zalrolix.fplib.events;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

/**
 * A photo taken with the camera (or picked) to add, and the id of the picker view it came from.
 */
public class TakePhotoEvent {
    private final Photo photo;
    private final int contentViewId;

    public TakePhotoEvent(Photo photo, int contentViewId) {
        this.photo = photo;
        this.contentViewId = contentViewId;
    }

    public Photo getPhoto() {
        return photo;
    }

    public int getContentViewId() {
        return contentViewId;
    }
}
