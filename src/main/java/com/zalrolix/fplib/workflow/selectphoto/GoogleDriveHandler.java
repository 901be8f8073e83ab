package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of Google Drive: the shared behaviour of SelectPhotoHandler.
 */
public class GoogleDriveHandler extends SelectPhotoHandler {
}
