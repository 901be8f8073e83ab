package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of Snapfish: the shared behaviour of SelectPhotoHandler.
 */
public class SnapFishHandler extends SelectPhotoHandler {
}
