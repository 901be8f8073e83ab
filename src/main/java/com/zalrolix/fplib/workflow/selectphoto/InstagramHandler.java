package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of Instagram: the shared behaviour of SelectPhotoHandler.
 */
public class InstagramHandler extends SelectPhotoHandler {
}
