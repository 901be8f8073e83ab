package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of Google Photos: the shared behaviour of SelectPhotoHandler.
 */
public class PicasaHandler extends SelectPhotoHandler {
}
