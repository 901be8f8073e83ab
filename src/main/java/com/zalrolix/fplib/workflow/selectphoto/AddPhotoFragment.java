package com.zalrolix.fplib.workflow.selectphoto;

import androidx.fragment.app.Fragment;

/**
 * The host screen's content above the half-screen picker: a fragment that also takes the picker's
 * selection callbacks (SelectPhotoHalfScreenActivity installs it as the picker's updater).
 */
public abstract class AddPhotoFragment extends Fragment implements SelectPhotoMainFragment.SelectPhotoCallback {
}
