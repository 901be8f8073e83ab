package com.zalrolix.fplib.workflow.selectphoto.snapfish;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

/**
 * Picker page of Snapfish; the sign-in page runs in the page's web view and SnapFishSource takes
 * the redirect.
 */
public class SnapFishSelectPhotoFragment extends SelectPhotoFragment {
}
