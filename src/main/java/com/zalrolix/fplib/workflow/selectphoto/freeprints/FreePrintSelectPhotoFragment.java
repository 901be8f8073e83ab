/*
 * Adapts the shared photo-selection fragment to the FreePrints source. checkReady wraps banner
 * handling around the base readiness check, and loadStartUrl binds the provider and the print
 * config to the host activity.
 */
package com.zalrolix.fplib.workflow.selectphoto.freeprints;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.CheckoutFactory;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

public class FreePrintSelectPhotoFragment extends SelectPhotoFragment {

    /**
     * Returns false without touching the helper when providers are missing or the fragment is
     * detached. The helper sets up its banner only after the base refresh succeeds.
     */
    @Override
    public boolean checkReady() {
        if (mainFragment.fragmentsBySource == null) {
            Logger.e(LOG_TAG, "onPageScrolled--->providers==null!");
            return false;
        }
        if (!isAdded()) {
            return false;
        }
        // The banner's visibility is updated before the base check runs, whatever that check
        // returns.
        if (helper != null) {
            helper.updateBannerVisibility();
        }
        boolean result = super.checkReady();
        // The banner is hidden only when the base check succeeds. A false result leaves it as
        // updated above.
        if (result && helper != null) {
            helper.hideBanner();
        }
        return result;
    }

    @Override
    protected void loadStartUrl() {
        ((FreePrintPhotoProvider) getAlbumManager()).setActivity(mainFragment.getActivity(), PhotoSource.FreePrints);
        // Attaching is skipped when no print configuration has been set.
        if (AppContext.getInstance().getPrintConfig() != null) {
            AppContext.getInstance().getPrintConfig().attachActivity((BaseActivity) mainFragment.getActivity());
        }
    }

    @Override
    protected String getEmptyMessage() {
        return getString(CheckoutFactory.string.empty_message);
    }
}
