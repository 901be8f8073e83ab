/*
 * Google Photos variant of the photo picker fragment, which puts a login screen in front of the
 * album grid. checkReady decides between loading albums and asking for sign-in. The loginRequested
 * flag links the steps: onNoPhotos sets it, so the next checkReady starts sign-in at once while
 * setState keeps the login view hidden, and a logged-in checkReady clears it. Sign-in results come
 * back through onActivityResult.
 */
package com.zalrolix.fplib.workflow.selectphoto.picasa;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.tools.EventBus;
import com.zalrolix.fplib.workflow.selectphoto.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;

public class PicasaSelectPhotoFragment extends SelectPhotoFragment {
    //region Login view
    public ScrollView loginView;
    private Button loginButton;
    /**
     * True once sign-in should start without waiting for the button; while it is set, the login
     * view stays hidden.
     */
    public boolean loginRequested = false;
    //endregion

    //region Fragment lifecycle events
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loginView = (ScrollView) rootView.findViewById(R.id.login_scroll_view);
        loginButton = (Button) rootView.findViewById(R.id.login_button);
        // The button may be absent from the layout; a click shows a loading indicator and starts
        // sign-in with this fragment as the callback target.
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading(getString(R.string.loading_title), getString(R.string.loading_message));
                    GoogleSignInHelper.getInstance().connectClient(PicasaSelectPhotoFragment.this);
                }
            });
        }
        return rootView;
    }
    //endregion

    //region Implement SelectPhotoFragment
    @Override
    public void setState(SelectMode state) {
        super.setState(state);
        if (loginView != null) {
            // The login view shows only in Login state and only while no sign-in has been
            // requested.
            boolean isVisible = (SelectMode.Login == state) && !loginRequested;
            loginView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }
    //endregion

    @Override
    public boolean checkReady() {
        boolean logged = false;
        // Returns false without changing state when the source fragments are not set up or the
        // fragment is not attached.
        if (mainFragment.fragmentsBySource == null){
            Logger.e(LOG_TAG, "onPageScrolled--->providers==null!");
            return logged;
        }
        if (!isAdded()) {
            return logged;
        }
        // The login result here is exactly what the album manager's isLoggedIn() returns.
        logged = getAlbumManager().isLoggedIn();
        if (logged) {
            // Load albums.
            loginRequested = false;
            showLoading(getString(R.string.loading_title), getString(R.string.loading_message));
            // Logged in: the request flag is cleared, the fragment switches to the photo list, and
            // the grid is built without forcing a reload.
            setState(SelectMode.PhotoList);
            boolean isForce = false;
            setupGridSource(isForce);
        } else {
            // Not logged in: a FullScreenEvent is posted in both branches; with loginRequested
            // set, sign-in starts at once behind a loading indicator, otherwise the login view is
            // shown.
            EventBus.getDefault().post(new FullScreenEvent());
            if (loginRequested) {
                // Login requested.
                showLoading(getString(R.string.loading_title), getString(R.string.loading_message));
                // So need show login page
                setState(SelectMode.Login);
                // google login callback onActivityResult will on this
                GoogleSignInHelper.getInstance().connectClient(this);
            } else {
                setState(SelectMode.Login);
            }
        }
        return logged;
    }

    @Override
    public void onNoPhotos() {
        // Set before delegating, so the next checkReady starts sign-in directly instead of showing
        // the login button.
        loginRequested = true;
        super.onNoPhotos();
    }

    @Override
    protected void showNetworkError() {
        super.showNetworkError();
        hideProgressBar();
    }

    //region Activity Result Callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 291 goes to the sign-in helper; every result still reaches the
        // superclass.
        if (requestCode == 291) {
            GoogleSignInHelper.getInstance().handleSignInResultWithCallback(requestCode, data, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

}
