package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of Facebook: the shared behaviour of SelectPhotoHandler.
 */
public class FacebookHandler extends SelectPhotoHandler {
}
