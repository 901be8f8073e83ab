/*
 * Adapts the shared photo-selection screen for Instagram: how an album change settles, when the
 * page counts as ready, which path serves as the low-resolution image, how the bottom bar is shown
 * and which web navigations are intercepted. The web client holds the fragment weakly and treats
 * reaching the Instagram home page as the signal to run checkReady.
 */
package com.zalrolix.fplib.workflow.selectphoto.instagram;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.lang.ref.WeakReference;

public class InstagramSelectPhotoFragment extends SelectPhotoFragment {

    @Override
    public void onAlbumChanged(Album album){
        // A released fragment only drops its pending album and leaves the view untouched.
        if(released){
            clearPendingAlbum();
            return;
        }

        // A null album keeps the current one, but progress is still hidden and the pending album
        // cleared.
        if(album != null){
            this.currentAlbum = album;
        }

        hideProgressBar();

        clearPendingAlbum();

    }

    @Override
    public boolean checkReady() {
        if(mainFragment.fragmentsBySource == null) {
            Logger.e(LOG_TAG,"onPageScrolled--->providers==null!");
            return false;
        }
        if (!isAdded())
            return false;
        // Old bitmaps are recycled before the refresh; the helper is rebound only when the refresh
        // reports success.
        if (helper != null)
            helper.recycleBitmaps();
        boolean isRefreshed = super.checkReady();

        if (isRefreshed && (helper != null))
            helper.bind(binding, mainFragment);
        return isRefreshed;
    }

    @Override
    protected String getLowResPath(Photo photo) {
        // Instagram photos use pathFallBack as their low-resolution image.
        return (photo != null) ? photo.pathFallBack : null;
    }
    @Override
    protected boolean isSamePath(String targetPath, Photo photo) {
        if (TextUtils.isEmpty(targetPath))
            return false;
        // An empty target never matches; otherwise either path matches ignoring case.
        return targetPath.equalsIgnoreCase(photo.path) || targetPath.equalsIgnoreCase(photo.pathFallBack);
    }

    @Override
    public void updateBottomBar() {
        if(bottomBar != null) {

            // Shown when there is no main fragment, or when the bar is meant to be visible in
            // print mode.
            if(mainFragment == null || (bottomBarVisible && mainFragment.isPrintMode())) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.setBackgroundResource(R.drawable.bottom_bar_background);

                TextView tv = bottomBar.findViewById(R.id.bottom_bar_title);
                if(tv != null) tv.setVisibility(View.GONE);
                ImageView iv = bottomBar.findViewById(R.id.bottom_bar_icon);
                if(iv != null)  iv.setVisibility(View.GONE);
                View view = bottomBar.findViewById(R.id.bottom_bar_hide_marker);
                // When the hide marker view exists the whole bar is hidden again, overriding the
                // VISIBLE set above.
                if(view != null)  bottomBar.setVisibility(View.GONE);
                view = bottomBar.findViewById(R.id.bottom_bar_content);
                if(view != null)  view.setVisibility(View.VISIBLE);

            }
            else{
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected WebViewClient createWebViewClient(){
        return new InstagramWebClient(this);
    }


    static class InstagramWebClient extends SelectPhotoFragment.WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SelectPhotoFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.released) {
                // The bare home URL is consumed, not loaded, and triggers checkReady instead.
                if (url.equalsIgnoreCase("https://www.instagram.com/")) {
                    fragment.checkReady();
                    return true;
                }

                // The OAuth page hides the progress bar but is still loaded normally.
                if (url.startsWith("https://instagram.com/oauth")) {
                    fragment.hideProgressBar();
                }
            }

            return false;
        }

        InstagramWebClient(SelectPhotoFragment fragment) {
            super();
            // A weak reference lets the fragment be collected while the WebView still holds this
            // client.
            fragmentRef = new WeakReference<>(fragment);
        }
    }
}
