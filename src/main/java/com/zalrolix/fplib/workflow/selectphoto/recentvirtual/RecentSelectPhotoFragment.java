package com.zalrolix.fplib.workflow.selectphoto.recentvirtual;

import com.alnoro.wrenda.commonlibrary.tools.LogUtil;
import com.zalrolix.fplib.CheckoutFactory;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

/**
 * Shows recent photos from the app's photo list provider inside the shared photo picker.
 */
public class RecentSelectPhotoFragment extends SelectPhotoFragment {
    @Override
    public boolean checkReady() {
        // Bails out before the loading dialog is shown, so a false return never leaves a spinner
        // on screen. The attached check also comes first because getString needs an attached
        // fragment.
        if (mainFragment.fragmentsBySource == null) {
            LogUtil.e(LOG_TAG, "onPageScrolled--->providers==null!");
            return false;
        }
        if (!isAdded()) {
            return false;
        }
        showLoading(getString(CheckoutFactory.strings.loadingTitle), getString(CheckoutFactory.strings.loadingMessage));
        setState(SelectMode.PhotoList);
        currentAlbum = getAlbumManager().getCurrentAlbum();
        setupGridSource(false);

        return true;
    }

    @Override
    protected void clearPendingAlbum () {
        // Only acts when the active source differs from the pending one. It then makes Recent the
        // pending source and asks the main fragment to bring its title and done button up to date
        // (the tab stays on Recent).
        if (source != pendingSource && mainFragment != null) {
            pendingSource = PhotoSource.RecentPhotos;
            mainFragment.updateSelectionViews();
        }
    }
}
