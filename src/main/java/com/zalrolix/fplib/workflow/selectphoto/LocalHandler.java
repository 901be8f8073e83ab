package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of the phone's photos: the shared behaviour of SelectPhotoHandler.
 */
public class LocalHandler extends SelectPhotoHandler {
}
