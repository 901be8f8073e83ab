/*
 * Facebook photo-picker screen that, when the user backs out or returns to the album list while in
 * login mode, resets the album source's login retry counter before the parent's usual handling
 * runs, so the next login again gets its one permission re-request.
 */
package com.zalrolix.fplib.workflow.selectphoto.facebook;

import com.zalrolix.fplib.workflow.selectphoto.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

public class FaceBookSelectPhotoFragment extends SelectPhotoFragment {
    @Override
    public boolean onBackPressed() {
        if (this.state == SelectMode.Login) {
            ((FacebookAlbumSource) getAlbumManager()).loginAttempts = 0;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean goBackAlbum() {
        if (this.state == SelectMode.Login) {
            ((FacebookAlbumSource) getAlbumManager()).loginAttempts = 0;
        }
        return super.goBackAlbum();
    }
}
