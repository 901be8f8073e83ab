/*
 * Hosts the photo picker's main fragment in a full-screen activity and configures it from intent
 * extras. onCreate reads the extras and picks a starting album, either the latest album or one
 * built from a target source. onResume then hands that album to the fragment. Start, stop, back
 * and resume events are passed to the listener, callback and controller held by AppContext.
 * onActivityResult sends request codes 101 and 3 to the fragment, and every other code to the
 * Facebook source, with a reload as the fallback.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.fplib.R2;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;

import java.io.Serializable;

public class SelectPhotoActivity extends FBYActivity {
    private static final String TAG = "SelectPhotoActivity";

    /**
     * Stays null when the fragment container view is missing, and releaseFragment sets it back to
     * null; reloadPhotos and onBackPressed check for that.
     */
    private SelectPhotoMainFragment mainFragment;

    // currently selected source
    private Album album;
    /**
     * Refreshed from album.from on each resume while album is non-null.
     */
    private PhotoSource source;
    /**
     * -1 means no theme extra was given; getThemedContext then falls back to the default theme.
     */
    private int themeResId = -1;

    /**
     * Keeps the fragment's current index across a configuration change, or 0 when there is no
     * fragment.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return (mainFragment == null) ? 0 : mainFragment.getCurrentIndex();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate:  this = " + this);
        Intent intent = getIntent();

        // FG style requested
        if (intent.getBooleanExtra("isFGStyle", false)) {
            themeResId = R2.StyleRes.fgTheme;
            setTheme(themeResId);
        }

        // setting up views
        setContentView(R2.LayoutIds.selectPhotoActivity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b(true);
        }

        // Without this container no fragment is built, so every later mainFragment use sees null.
        FrameLayout fragmentCavnas = (FrameLayout) findViewById(R2.IdResource.fragmentContainer);
        if (fragmentCavnas != null) {
            mainFragment = new SelectPhotoMainFragment();

            if (intent != null) {
                // The mode travels as an int, defaulting to MODE_SELECTPHOTO's ordinal, and is
                // turned back into a mode by the enum's valueOf(int).
                SelectPhotoPicker.SelectPhotoMode mode = SelectPhotoPicker.SelectPhotoMode.valueOf(intent.getIntExtra("mode", SelectPhotoPicker.SelectPhotoMode.MODE_SELECTPHOTO.ordinal()));
                boolean isSingleMode = intent.getBooleanExtra("singlemode", false);
                boolean isAllowMultiple = intent.getBooleanExtra("forceEnableSelectMode", true);
                boolean isNoPng = intent.getBooleanExtra("noPNG", false);
                boolean isSupportSquarePhoto = intent.getBooleanExtra("isSupportSquarePhoto", true);

                mainFragment.setNoPng(isNoPng);
                mainFragment.setSupportSquarePhoto(isSupportSquarePhoto);
                mainFragment.setMode(mode);
                mainFragment.setSingleMode(isSingleMode);
                mainFragment.setAllowMultiple(isAllowMultiple);

                // Both flags must be true: singlemode=true with forceEnableSelectMode left at its
                // default true enters here, while singlemode=true with forceEnableSelectMode=false
                // takes the target-source branch.
                if (isSingleMode && isAllowMultiple) {
                    // single photo mode
                    if (intent.hasExtra("isSupportRecent")) {
                        boolean isSupportRecent = intent.getBooleanExtra("isSupportRecent", false);
                        mainFragment.setShowRecent(isSupportRecent);
                    } else if (AppConfig.getAppName() == AppType.PhotoBooks) {
                        mainFragment.setShowRecent(isSingleMode);
                    }
                    album = BaseAlbumSelector.getLatestAlbum();
                } else {
                    // A serializable PhotoSource extra yields an Album with only from set and no
                    // id, which onResume treats as source-only.
                    Serializable targetSourceObj = intent.getSerializableExtra("target_source");
                    if (targetSourceObj != null) {
                        PhotoSource targetSource = (PhotoSource) targetSourceObj;
                        album = new Album();
                        album.from = targetSource;
                    } else {
                        album = BaseAlbumSelector.getLatestAlbum();
                    }
                }
                mainFragment.setTips(intent.getStringExtra("tips"));
            }



            // A freshly built fragment is normally not added yet, so the else branch is the usual
            // path.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (mainFragment.isAdded()) {
                transaction.c(mainFragment);
            } else {
                transaction.b(R2.IdResource.fragmentContainer, mainFragment);
            }

            // An IllegalStateException here is only printed, and onCreate carries on to the auth
            // check.
            try {
                transaction.b();
            } catch (java.lang.IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // The Dropbox controller is reset only when a handler exists and reports that it consumed
        // this intent.
        if (AppContext.getInstance().getAuthResultHandler() != null) {
            if (AppContext.getInstance().getAuthResultHandler().handleAuthResult(this, intent)) {
                DropboxController.sharedController().reset();
            }
        }

    }

    @Override
    protected void releaseFragment() {
        // Only drops the reference; later callbacks then see mainFragment as null.
        mainFragment = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause: this = " + this);
        afterPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume: this = " + this);
        // set current source
    	if (album != null) {
            source = album.from;
            if (album.id == null) {
                album = null;
            }
            mainFragment.setCurrentSource(source,album);
            if (album == null) {
                // A target source has no album for restoreLastAlbum to reopen: its tab is picked here.
                mainFragment.selectCurrentTab();
            }
        }

        if (mainFragment != null && !mainFragment.isSingleMode()) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
        }

        // The resume callback fires only in MODE_SELECTPHOTO and only when the fragment has a
        // callback.
        if(mainFragment != null && mainFragment.getMode()== SelectPhotoPicker.SelectPhotoMode.MODE_SELECTPHOTO && mainFragment.callback!=null){
                mainFragment.callback.onActivityResumed(this);
        }

        // Registered on every resume; unregisterController removes it again.
        if (AppContext.getInstance().getActivityController() != null) {
            AppContext.getInstance().getActivityController().register(this);
        }
        afterResume();
    }

    @Override
    protected void unregisterController() {
        if (AppContext.getInstance().getActivityController() != null) {
            AppContext.getInstance().getActivityController().unregister(this);
        }
    }

    /**
     * Wraps this activity in the theme requested by isFGStyle, or in the default theme when
     * themeResId is still -1.
     */
    protected Context getThemedContext() {
        return new ContextThemeWrapper(this, themeResId == -1 ? R2.StyleRes.defaultTheme : themeResId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // An IllegalStateException from super.onStart or the listener sends the user to the main
        // launcher activity and finishes this one.
        try {
            super.onStart();
            if (AppContext.getInstance().getSelectPhotoListener() != null) {
                AppContext.getInstance().getSelectPhotoListener().onStart();
            }
        }catch (IllegalStateException e){
            DisplayUtils.launchMainLauncherActivity(this);
            this.finish();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        if (AppContext.getInstance().getSelectPhotoListener() != null) {
            AppContext.getInstance().getSelectPhotoListener().onStop();
        }
        // Clears the picker's shown flag whenever this activity stops.
        if(SelectPhotoPicker.isShown()){
            SelectPhotoPicker.resetIsShown();
        }
    }

    // Helpers for show dialog
    public static void showConfirmDialog(final SelectPhotoPicker.SelectState state, final Activity activity, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener) {
        // All dialog work runs in a Runnable handed to AppContext.runOnMainThread. A null title is
        // skipped, but the message is always set.
        AppContext.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (state.title != null) {
                    builder.setTitle(state.title);
                }

                builder.setMessage(state.message);
                builder.setPositiveButton(activity.getString(R2.StringRes.positiveButton), listener);
                builder.setNegativeButton(activity.getString(R2.StringRes.negativeButton),cancelListener);
                AlertDialog dialog = builder.create();
                dialog.show();

                // The dialog buttons can only be fetched after show(), so the colors are set
                // afterwards.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R2.ColorIds.dialogButtonText));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R2.ColorIds.dialogButtonText));
            }
        });

    }

    /**
     * Returns the fragment to its default tab; does nothing when there is no fragment.
     */
    public void reloadPhotos(){
        if (mainFragment != null) {
            mainFragment.resetToDefaultTab();
        }
    }

	@Override
	public void onBackPressed() {
		// Without a fragment, back always goes through. With one, it goes through only when
		// canLeaveCurrentSource is true. The listener hears only the presses that went through.
		if (mainFragment == null) {
			super.onBackPressed();
			if (AppContext.getInstance().getSelectPhotoListener() != null) {
                AppContext.getInstance().getSelectPhotoListener().onBackPressed();
            }
		} else {
			if (mainFragment.canLeaveCurrentSource()) {
				super.onBackPressed();
				if (AppContext.getInstance().getSelectPhotoListener() != null) {
                    AppContext.getInstance().getSelectPhotoListener().onBackPressed();
                }
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 101 and 3 go to the fragment; every other code is treated as a Facebook
        // result.
        if(requestCode!=101&&requestCode!=3){
            //fb
            try {
                // Any exception from fetching the Facebook adapter or calling its callbackManager
                // lands in the catch. The catch, on the UI thread, shows a toast when the network
                // is down and reloads the photos. Errors from that reload are ignored.
                FacebookAlbumSource fbActivity = (FacebookAlbumSource) (mainFragment.getAdapters().get(PhotoSource.Facebook));
                fbActivity.callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DisplayUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                            ToastHelper.makeText(SelectPhotoActivity.this, R2.StringRes.networkUnavailable, Toast.LENGTH_SHORT).show();
                        }
                        try {
                            reloadPhotos();
                        } catch (Exception e) {
                        }
                    }
                });
                Logger.e(TAG, e.toString());
            }
        }else{
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }

    }
}
