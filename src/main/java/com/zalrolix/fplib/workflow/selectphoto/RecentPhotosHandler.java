package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of the recent photos: the shared behaviour of SelectPhotoHandler.
 */
public class RecentPhotosHandler extends SelectPhotoHandler {
}
