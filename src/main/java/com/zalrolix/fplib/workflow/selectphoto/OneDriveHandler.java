package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of OneDrive: the shared behaviour of SelectPhotoHandler.
 */
public class OneDriveHandler extends SelectPhotoHandler {
}
