/*
 * Shows the device's own photos in the picker grid, but only loads them once storage permission is
 * granted; until then it shows a permission prompt inside the grid. onCreateView starts listening
 * for MediaStore image changes, finds the prompt and sets up its layout listener, then calls
 * checkReady, which clears the grid, switches to PhotoList and calls setupGridSource.
 * setupGridSource either shows the prompt and stops, or hands loading to the superclass.
 * refreshOnResume and the prompt's button ask for permission with request code 1, and a grant
 * reloads the albums and the grid. Each media change reloads the current album through
 * LocalAlbumManager until onDestroyView stops listening.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import android.Manifest;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.zalrolix.fplib.FpLibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.events.HalfScreenEvent;
import com.zalrolix.fplib.tools.EventBus;
import com.zalrolix.fplib.tools.PreferenceStore;
import com.zalrolix.fplib.workflow.selectphoto.NetworkManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

public class LocalSelectPhotoFragment extends SelectPhotoFragment {

    /**
     * Hidden when the view is created; setupGridSource shows it only when permission is missing
     * and the "have_showed_permission_request" preference is true.
     */
    protected ViewGroup vgPermissionPrompt;// 权限提醒

    /**
     * Created and registered in onCreateView and unregistered in onDestroyView, so it is only
     * active while the view exists.
     */
    protected MediaStoreObserver mMediaStoreObserver;

    @Override
    public boolean checkReady() {
        // With no source map there is nothing to load, so the caller gets false and no loading UI
        // is shown.
        if (mainFragment.fragmentsBySource == null) {
            Logger.e(LOG_TAG, "onPageScrolled--->providers==null!");
            return false;
        }

        if (!isAdded()) {
            return false;
        }

        if (getActivity() instanceof SelectPhotoHalfScreenActivity &&
                ( (SelectPhotoHalfScreenActivity)getActivity() ).getPanelState() == SelectPhotoHalfScreenActivity.PanelState.FULLSCREEN) {
            EventBus.getDefault().post(new HalfScreenEvent());
        }
        showLoading(getString(R.string.loading_title), getString(R.string.loading_message));

        // The adapter is cleared before the album is switched, so photos from the previous album
        // are not shown while the new ones load.
        getPhotoAdapter().clear();
        pendingAlbum = currentAlbum;

        setState(SelectMode.PhotoList);

        setupGridSource(false);
        return true;
    }

    /**
     * The permission check only blocks on Android M and later; on older versions loading always
     * goes to the superclass.
     */
    @Override
    public void setupGridSource(boolean refresh) {

        // 判断是否有存储读/写权限，没有则显示权限提示
        if ( !PermissionHelper.getInstance().hasPermission(mainFragment.getActivity(), PERMISSIONS) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

            // The prompt appears only after a permission request has been recorded in preferences,
            // so it is not shown before the first request.
            if (vgPermissionPrompt != null &&
                    PreferenceStore.instance().getBoolean("have_showed_permission_request", false)) {
                vgPermissionPrompt.setVisibility(View.VISIBLE);
            }

            // 及时的 hide progress bar
            hideProgressBar();

            return;
        } else {

            // 隐藏权限提示

            if (vgPermissionPrompt != null) {
                vgPermissionPrompt.setVisibility(View.INVISIBLE);
            }
        }


        super.setupGridSource(refresh);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 监听相册变化
        mMediaStoreObserver = new MediaStoreObserver(new Handler());
        if (mainFragment != null && mMediaStoreObserver != null) {
            // Passing true for descendants means a change to any single image URI under the
            // external images URI also fires onChange; the Handler is created on the thread
            // running onCreateView, so callbacks run there.
            mainFragment.getActivity().getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                    mMediaStoreObserver);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        //================= 权限相关 =========================
        vgPermissionPrompt = rootView.findViewById(R.id.vg_permission_prompt);

        Button btnConfirmPermission = rootView.findViewById(R.id.btn_confirm_permission);
        // The layout listener needs vgPermissionPrompt, so it can only be added after the lookup
        // above; with a null prompt it just logs and returns.
        showConfirmDialog();
        vgPermissionPrompt.setVisibility(View.INVISIBLE);// 默认隐藏
        btnConfirmPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If permission was granted some other way, the grid loads at once; otherwise the
                // request uses code 1, which onRequestPermissionsResult handles.
                if (PermissionHelper.getInstance().hasPermission(getContext(), PERMISSIONS)) {
                    setupGridSource(false);
                } else {
                    PermissionHelper.getInstance().requestPermission(LocalSelectPhotoFragment.this, PERMISSIONS,
                            1, true, false);
                }
            }
        });

        // Starts the first load; on a missing permission this leaves the prompt hidden or shown as
        // setupGridSource decides.
        checkReady();

        return this.rootView;
    }

    /**
     * Called from MediaStoreObserver.onChange. It does nothing after release and outside
     * PhotoList. If the album manager reports the current album as the same one, it reloads it;
     * otherwise it loads currentAlbum. In both branches the grid is cleared and the progress bar
     * shown.
     */
    public void setupSwipeSelection() {
        if (this.released) return;
        switch (this.state) {
            case PhotoList:
                this.getAlbumManager().setCurrentAlbum(this.getCurrentAlbum());
                if (this.getAlbumManager().isSameAlbum(this.currentAlbum)) {
                    this.getPhotoAdapter().clear();
                    showProgressBar();
                    ( (LocalAlbumManager)this.getAlbumManager() ).reload();
                } else {
                    showProgressBar();
                    this.getPhotoAdapter().clear();
                    ( (LocalAlbumManager)this.getAlbumManager() ).loadAlbum(this.currentAlbum);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroyView() {

        // The activity may already be gone when the view is destroyed, so it is checked before its
        // ContentResolver is used.
        if (mainFragment != null && mMediaStoreObserver != null && mainFragment.getActivity() != null) {
            mainFragment.getActivity().getContentResolver().unregisterContentObserver(mMediaStoreObserver);
        }
        super.onDestroyView();
    }

    public MediaStoreObserver updateHintLayout() {
        return this.mMediaStoreObserver;
    }

    /**
     * An inner class, so each change notification acts on this fragment's state.
     */
    public class MediaStoreObserver extends ContentObserver {

        public MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange( boolean selfChange ) {
            // selfChange is ignored, so every notification reloads the album.
            setupSwipeSelection();
        }
    }

    /**
     * 计算权限提示文字的top位置
     */
    protected void showConfirmDialog() {
        if (vgPermissionPrompt == null) {
            Logger.e(LOG_TAG, "onGlobalLayout: vgPermissionPrompt = null");
            return;
        }
        vgPermissionPrompt.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (vgPermissionPrompt == null) {
                    Logger.e(LOG_TAG, "onGlobalLayout: vgPermissionPrompt = null");
                    return;
                }

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // 注意：只在宽度等于屏幕宽度时计算
                if (vgPermissionPrompt.getWidth() == metrics.widthPixels) {

                    // Removed first so that changing the layout params below does not recompute
                    // the margin again.
                    vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    TextView tvInviteMsg = vgPermissionPrompt.findViewById(R.id.tv_invite_msg);
                    Button btnConfirm = vgPermissionPrompt.findViewById(R.id.btn_confirm_permission);
                    TextView tvDenyMsg = vgPermissionPrompt.findViewById(R.id.tv_deny_msg);

                    LinearLayout.LayoutParams inviteLPs = (LinearLayout.LayoutParams)tvInviteMsg.getLayoutParams();

                    inviteLPs.topMargin =
                            (int)( ( vgPermissionPrompt.getHeight() - tvDenyMsg.getHeight()
                                    - tvInviteMsg.getHeight() - btnConfirm.getHeight()
                                    - DisplayUtils.dipToPixels(getContext(),35.0f) ) * 0.5f * 0.6f );

                    tvInviteMsg.setLayoutParams(inviteLPs);
                }
            }
        });
    }

    /**
     * The screen size may have changed, so the listener is added again and the margin is
     * recomputed on the next full-width layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showConfirmDialog();
    }


    @Override
    protected void refreshOnResume() {

        Logger.d(LOG_TAG, "onResume:  this = " + this);

        /*
         *  检测系统是否弹出了对话框，如果显示了，我们就不要显示我们自己的请求权限对话框
         *  特别处理下android Q
         */
        boolean isPermissionShowed = PreferenceStore.instance().getBoolean("have_showed_permission_request", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later, having write permission without the full set counts as "already
            // shown", which can force the request path below.
            if(PermissionHelper.getInstance().hasPermission(mainFragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !PermissionHelper.getInstance().hasPermission(mainFragment.getActivity(), PERMISSIONS) ) {

                isPermissionShowed = true;
            }
        }

        // android Q 上未授权且已显示过时，仍然请求权限
        boolean requestPermisison = false;
        // Example on Q with nothing granted and the preference true: requestPermisison becomes
        // true and isPermissionShowed false, so the condition below passes and the request is made
        // with the last flag set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !PermissionHelper.getInstance().hasPermission(mainFragment.getActivity(), PERMISSIONS) &&
                isPermissionShowed) {
            requestPermisison = true;
            isPermissionShowed = false;
        }

        // selectionStarted is set once the request is made, so the request is not repeated while
        // that flag stays true.
        if (mainFragment != null &&
                !PermissionHelper.getInstance().hasPermission(mainFragment.getActivity(), PERMISSIONS) &&
                !selectionStarted &&
                (PermissionHelper.getInstance().shouldShowRationale(mainFragment.getActivity(), PERMISSIONS) || !isPermissionShowed)) {

            // 只会弹一次权限请求框
            PermissionHelper.getInstance().requestPermission( this, PERMISSIONS, 1,
                    false, requestPermisison);
            selectionStarted = true;
        }

        if (mainFragment != null) {
            refreshGridSource();
        }
        super.refreshOnResume();
    }

    @Override
    protected String getLowResPath(Photo photo) {
        if (photo != null) {
            return photo.path;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used by both request sites in this fragment.
        if (requestCode == 1) {
            if (PermissionHelper.getInstance().isGranted(grantResults)) {

                /*
                 * 权限通过后，重新加载相册列表
                 */
                if (FpLibManager.getInstance().getAlbumLoader() != null) {
                    // After a grant the album list is reloaded as well, not just the grid.
                    FpLibManager.getInstance().getAlbumLoader().load();
                }

                refreshGridSource();
            } else {
                // On denial the grid is not reloaded, so the progress bar is hidden here.
                hideProgressBar();
                Logger.e(this.getClass().getSimpleName(), "permission denied");
            }
        }
    }

    @Override
    protected void refreshGridFromSource() {
        if (mainFragment.fragmentsBySource != null) {
            // Each refresh puts a new LocalAlbumManager bound to this fragment into the map,
            // replacing any earlier one for the Local source.
            mainFragment.fragmentsBySource.put(PhotoSource.Local, new LocalAlbumManager(this));
            super.refreshGridFromSource();
        }
    }

    @Override
    protected void refreshPhotoList(boolean refresh) {
        if (state == SelectMode.PhotoList) {
            // The shared pendingRefresh flag is cleared before use, so one pending request forces
            // exactly one refresh=true load.
            if (NetworkManager.getInstance().pendingRefresh) {
                NetworkManager.getInstance().pendingRefresh = false;
                setupGridSource(true);
            } else {
                setupGridSource(refresh);
            }
        }
    }

    @Override
    protected boolean isSamePhoto(Photo left,  Photo right) {
        // Null or empty paths never match, so two photos that both lack a path are treated as
        // different.
        if (left == null || right == null ||
                TextUtils.isEmpty(left.path) || TextUtils.isEmpty(right.path) ) {
            return false;
        }

        // Paths are compared without regard to case, so paths differing only in case count as the
        // same photo.
        return left.path.equalsIgnoreCase(right.path);
    }

}
