package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import com.zalrolix.fplib.workflow.selectphoto.DriveSelectPhotoFragment;

/**
 * Picker page of OneDrive; its OneDriveSource signs in through the OneDrive SDK.
 */
public class OneDriveSelectPhotoFragment extends DriveSelectPhotoFragment {
}
