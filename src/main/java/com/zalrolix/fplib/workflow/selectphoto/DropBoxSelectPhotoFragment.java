/*
 * Hosts two Dropbox photo-picking pages in a non-scrolling ViewPager, switched by a bottom
 * navigation bar, and forwards most selection, album and progress calls to the page that is
 * current. newDropboxInstance stores the parent and two option flags. onCreateView reads the flags
 * and builds both internal pages. onViewCreated wires the pager, the title toggle, the camera
 * buttons and the navigation listener. An album that arrives before both pages exist is held in
 * pendingSource and pendingAlbum and handed to the pages when they are built or when
 * setSelectedSource runs. onResume checks the Dropbox token and sign-in status and, once signed
 * in, saves selected albums and loads the current page's grid; the last chosen tab index is kept
 * in PreferenceStore.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.android.Auth;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.fplib.LibResources;
import com.zalrolix.fplib.R2;
import com.zalrolix.fplib.tools.MediaUtils;
import com.zalrolix.fplib.tools.PreferenceStore;
import com.zalrolix.fplib.tools.ToastUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.common.SelectPhotoView;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropBoxSelectPhotoInternalFragment;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxPhotoSource;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Most interface methods below delegate to internalFragments at the pager's current item. The rest
 * return fixed values or do nothing.
 */
public class DropBoxSelectPhotoFragment extends FBYBaseFragment implements MyImageView.ImageViewListener, PhotoSelectionListener, SelectPhotoView, SelectPhotoChecker
{
    protected static final String TAG = "DropBoxSelectPhotoFragment";
    /**
     * Set only as a plain field by newDropboxInstance. When it is still null as the view is
     * created, onCreateView finishes the activity.
     */
    public SelectPhotoMainFragment mainFragment;
    protected PhotoSource source;
    /**
     * Starts as Unknown from the factory and is set to PhotoList in onCreateView.
     */
    public SelectMode state;
    protected Album currentAlbum;
    protected TextView titleText;
    protected View headerLayout;
    protected BottomNavigationView bottomNavigation;
    protected ImageView cameraButton;
    /**
     * Recorded by onSourceChanged while either page slot is still null. Replayed to both pages in
     * createInternalFragments and to one page in setSelectedSource.
     */
    public Album pendingAlbum;
    public PhotoSource pendingSource;
    /**
     * Assigned in onViewCreated. Its current item (0 or 1) is the index used by every delegating
     * method.
     */
    NonScrollViewPager viewPager;
    DropBoxPagerAdapter pagerAdapter;
    protected View footerView;
    /**
     * Both flags are read from the arguments in onCreateView before createInternalFragments passes
     * them to the new pages.
     */
    private boolean noPng;
    private boolean supportSquarePhoto;

    /**
     * Copied into each page when createInternalFragments builds it. setBottomBarVisible changes
     * only this field, and updateBottomNavigation reads it.
     */
    protected boolean bottomBarVisible = false;
    protected Bundle savedState = null;
    // Page 0 shows DropboxListAll, page 1 shows Dropbox.
    private DropBoxSelectPhotoInternalFragment internalFragments[] = { null, null };
    /**
     * Path returned by MediaUtils.openCamera. It is passed to the main fragment when the camera
     * activity returns RESULT_OK.
     */
    protected String cameraImagePath = "";

    /**
     * Set by the first setSelectedSource(DropboxListAll). While it is set and dropboxSelected is
     * false, choosing the list-all tab attempts signInToDropbox.
     */
    private boolean listAllRequested = false;
    public boolean dropboxSelected = false;
    /**
     * Set by setSelectedSource(Dropbox). Together with dropboxLoaded being false and source being
     * Dropbox, it makes the Dropbox tab attempt sign-in.
     */
    private boolean dropboxRequested = false;
    public boolean dropboxLoaded = false;
    /**
     * Tab index loaded from the "DropboxSelectPhotoPosition" preference, or 1 if that key is
     * absent. It is rewritten on every tab choice and steers which tab setSelectedSource selects.
     */
    private int selectedPosition = 0;

    /**
     * Only the two flags go into the arguments Bundle. Parent, source, state and album are plain
     * fields on the new instance.
     */
    public static DropBoxSelectPhotoFragment newDropboxInstance(SelectPhotoMainFragment parent, PhotoSource type, boolean noPng, boolean noSquarePhoto) {
        DropBoxSelectPhotoFragment valueDropboxSelectPhotoFragment = new DropBoxSelectPhotoFragment();
        valueDropboxSelectPhotoFragment.mainFragment = parent;
        valueDropboxSelectPhotoFragment.source = type;
        valueDropboxSelectPhotoFragment.state = SelectMode.Unknown;
        valueDropboxSelectPhotoFragment.currentAlbum = null;

        // The keys are read back in onCreateView, where the defaults are false for "noPNG" and
        // true for "isSupportSquarePhoto".
        Bundle arg = new Bundle();
        arg.putBoolean("noPNG", noPng);
        arg.putBoolean("isSupportSquarePhoto", noSquarePhoto);
        valueDropboxSelectPhotoFragment.setArguments(arg);
        return valueDropboxSelectPhotoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate: source = " + source + " this = " + this);
    }

    /**
     * Each slot is filled only if empty, so a second onCreateView keeps the existing pages. Page 0
     * is built for DropboxListAll with listAllMode on, and page 1 for Dropbox. Each page gets a
     * back link to this fragment, any pending album, the current bottomBarVisible value and a
     * handler from SelectPhotoHandler.Factory. Page 1's handler uses the source field, which
     * onCreateView sets to Dropbox just before calling here.
     */
    private void createInternalFragments() {
        if (internalFragments[0] == null) {
            // The cast lets the Dropbox-only fields dropBoxFragment, listAllMode and helper be set
            // on the page.
            DropBoxSelectPhotoInternalFragment newFragment = (DropBoxSelectPhotoInternalFragment) SelectPhotoFragment.newInstance(mainFragment, PhotoSource.DropboxListAll, noPng, supportSquarePhoto);
            newFragment.dropBoxFragment = this;
            // onSourceChanged always records both pending fields together, so either being
            // non-null means an album is waiting.
            if (pendingAlbum != null || pendingSource != null) {
                newFragment.onSourceChanged(pendingSource, pendingAlbum);
            }
            newFragment.listAllMode = true;
            internalFragments[0] = newFragment;
            internalFragments[0].setBottomBarVisible(bottomBarVisible);
            newFragment.helper = SelectPhotoHandler.Factory.createHandler(PhotoSource.DropboxListAll);
        }

        if (internalFragments[1] == null) {
            DropBoxSelectPhotoInternalFragment newFragment = (DropBoxSelectPhotoInternalFragment) SelectPhotoFragment.newInstance(mainFragment, PhotoSource.Dropbox, noPng, supportSquarePhoto);
            newFragment.dropBoxFragment = this;
            if (pendingAlbum != null || pendingSource != null) {
                newFragment.onSourceChanged(pendingSource, pendingAlbum);
            }
            internalFragments[1] = newFragment;
            newFragment.helper = SelectPhotoHandler.Factory.createHandler(source);
            internalFragments[1].setBottomBarVisible(bottomBarVisible);
        }
    }

    /**
     * Returns false when the pager, its current item or that page is missing. Otherwise the
     * current page handles back, then the adapter's c() is called whatever the page returned.
     */
    public boolean handleBackPressed() {
        if (viewPager == null || viewPager.getCurrentItem() == -1 || internalFragments == null || internalFragments[viewPager.getCurrentItem()] == null) {
            return false;
        }
        boolean result = internalFragments[viewPager.getCurrentItem()].onBackPressed();
        pagerAdapter.c();
        return result;
    }

    /**
     * Uses the same guard as handleBackPressed, so it reports not ready before onViewCreated or
     * while the current slot is empty.
     */
    @Override
    public boolean checkReady() {
        if (viewPager == null || viewPager.getCurrentItem() == -1 || internalFragments == null || internalFragments[viewPager.getCurrentItem()] == null) {
            return false;
        }
        return internalFragments[viewPager.getCurrentItem()].checkReady();
    }

    /**
     * Reaches both pages, not just the current one, and skips slots that are still null.
     */
    @Override
    public void setPremadeEnabled(boolean enabled) {
        for (DropBoxSelectPhotoInternalFragment page : internalFragments) {
            if (page != null) {
                page.setPremadeEnabled(enabled);
            }
        }
    }

    /**
     * The isEdit argument is not forwarded; the current page always receives false.
     */
    @Override
    public void setupGridSource(boolean isEdit) {
        if (viewPager == null || viewPager.getCurrentItem() == -1 || internalFragments == null || internalFragments[viewPager.getCurrentItem()] == null) {
            return;
        }
        internalFragments[viewPager.getCurrentItem()].setupGridSource(false);
    }

    /**
     * When bottomBarVisible is true, the parent-bottom rule is removed only outside a flow and the
     * bar is shown. Otherwise layoutBottomNavigation picks the alignment from the header's
     * visibility.
     */
    public void updateBottomNavigation() {
        if (bottomBarVisible && bottomNavigation != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomNavigation.getLayoutParams();
            if (!mainFragment.isInFlow()) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            layoutBottomNavigation();
        }
    }

    /**
     * In RelativeLayout, addRule with subject 0 removes ALIGN_PARENT_BOTTOM and 1 sets it. The bar
     * sticks to the parent bottom only when the header is absent or not VISIBLE.
     */
    private void layoutBottomNavigation() {
        if (bottomNavigation != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomNavigation.getLayoutParams();
            if (headerLayout != null && headerLayout.getVisibility() == View.VISIBLE) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            }
            bottomNavigation.setLayoutParams(layoutParams);
            bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the header when adding pages or outside a flow. In a flow, the title and camera button
     * are hidden while the camera action and confirm button are shown. Each lookup is
     * null-checked, so a layout without one of these ids still works.
     */
    public void updateHeaderView() {
        if (headerLayout != null) {
            if (mainFragment != null && (mainFragment.isAddPages() || !mainFragment.isInFlow())) {
                headerLayout.setVisibility(View.GONE);
            } else {
                headerLayout.setVisibility(View.VISIBLE);
                headerLayout.setBackgroundResource(R2.ColorIds.header_background);
                TextView headerTitle = headerLayout.findViewById(R2.IdResource.title_text);
                if (headerTitle != null)
                    headerTitle.setVisibility(View.GONE);
                ImageView cameraButton = headerLayout.findViewById(R2.IdResource.camera_button);
                if (cameraButton != null)
                    cameraButton.setVisibility(View.GONE);
                View cameraOverlay = headerLayout.findViewById(R2.IdResource.camera_action);
                if (cameraOverlay != null)
                    cameraOverlay.setVisibility(View.VISIBLE);
                View confirmButton = headerLayout.findViewById(R2.IdResource.confirm_button);
                if (confirmButton != null)
                    confirmButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike checkReady, this and the plain delegates below index internalFragments directly. They
     * need onViewCreated to have run and the current slot to hold a page.
     */
    @Override
    public Album getCurrentAlbum()
    {
        return internalFragments[viewPager.getCurrentItem()].getCurrentAlbum();
    }

    @Override
    public boolean goBackAlbum()
    {
        return internalFragments[viewPager.getCurrentItem()].goBackAlbum();
    }

    /**
     * Needs viewPager to be set. Returns false when no item is current or its slot is empty, and
     * does not call the adapter afterwards as handleBackPressed does.
     */
    @Override
    public boolean onBackPressed()
    {
        if (viewPager.getCurrentItem() == -1) {
            return false;
        }
        if (internalFragments[viewPager.getCurrentItem()] != null) {
            return internalFragments[viewPager.getCurrentItem()].onBackPressed();
        } else
            return false;
    }

    @Override
    public boolean hasUnselectedDate(String name)
    {
        return internalFragments[viewPager.getCurrentItem()].hasUnselectedDate(name);
    }

    @Override
    public void onShowProgress()
    {
        internalFragments[viewPager.getCurrentItem()].onShowProgress();
    }

    @Override
    public void onHideProgress()
    {
        internalFragments[viewPager.getCurrentItem()].onHideProgress();
    }

    @Override
    public boolean isSelectionComplete()
    {
        if (viewPager == null || viewPager.getCurrentItem() == -1 || internalFragments == null || internalFragments[viewPager.getCurrentItem()] == null) {
            return false;
        }
        return internalFragments[viewPager.getCurrentItem()].isSelectionComplete();
    }

    @Override
    public void onPhotoUpdated(Photo photo, boolean selected, int index, boolean uploading)
    {
        internalFragments[viewPager.getCurrentItem()].onPhotoUpdated(photo, selected, index, uploading);
    }

    @Override
    public void reloadAlbums()
    {
        internalFragments[viewPager.getCurrentItem()].reloadAlbums();
    }

    @Override
    public void onFolderChanged()
    {
        internalFragments[viewPager.getCurrentItem()].onFolderChanged();
    }

    @Override
    public void setBottomBarVisible(boolean visible)
    {
        bottomBarVisible = visible;
    }

    /**
     * The album's own from field picks the page; the source argument is ignored. While either page
     * is missing, the album is parked for createInternalFragments. Afterwards only pendingSource
     * is updated. For example, an album with from == Dropbox goes to page 1, and any other value
     * only changes pendingSource.
     */
    @Override
    public void onSourceChanged(PhotoSource source, Album album)
    {
        if (album == null)
            return;
        if (internalFragments[0] == null || internalFragments[1] == null) {
            pendingSource = album.from;
            pendingAlbum = album;
            return;
        }
        pendingSource = album.from;
        if (pendingSource == PhotoSource.DropboxListAll)
            internalFragments[0].onSourceChanged(pendingSource, album);
        else if (pendingSource == PhotoSource.Dropbox)
            internalFragments[1].onSourceChanged(pendingSource, album);
    }

    @Override
    public void hideProgressBar() {
        internalFragments[viewPager.getCurrentItem()].hideProgressBar();
    }

    /**
     * These path checks and the list queries that follow return fixed values: false, null, or
     * nothing at all.
     */
    @Override
    public boolean isPathValid(String path)
    {
        return false;
    }

    @Override
    public boolean isPathLocal(String path)
    {
        return false;
    }

    @Override
    public boolean isPathRemote(String path)
    {
        return false;
    }

    @Override
    public void onNoPhotos()
    {

    }

    @Override
    public void onLoadError()
    {

    }

    public void onRefreshRequested()
    {

    }

    @Override
    public boolean isMultiSelect()
    {
        return false;
    }

    @Override
    public ArrayList<String> getSelectedItems()
    {
        return null;
    }

    @Override
    public boolean canDrag()
    {
        return false;
    }

    @Override
    public void onPhotoSelected(Album album, Photo photo)
    {
        internalFragments[viewPager.getCurrentItem()].onPhotoSelected(album, photo);
    }

    /**
     * The position picks the page directly, 0 for list-all and 1 for Dropbox. Any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onPhotoSelectedAtPosition(Album album, Photo photo, int position){
        internalFragments[position].onPhotoSelected(album, photo);
    }

    @Override
    public void onPositionChanged(int position) {

    }

    /**
     * Always returns null; no access state is computed here.
     */
    @Override
    public SelectPhotoPicker.SelectState checkPhotoAccess(String source, Activity activity) {
        return null;
    }

    @Override
    public boolean shouldOpenAlbum(Album album) {
        return internalFragments[viewPager.getCurrentItem()].shouldOpenAlbum(album);
    }

    @Override
    public void onAlbumChanged(Album album) {
        internalFragments[viewPager.getCurrentItem()].onAlbumChanged(album);
    }

    @Override
    public PhotoSource getSource()
    {
        return source;
    }

    @Override
    public SelectMode getState()
    {
        return state;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.d(TAG, "onCreateView: parentActivity = " + mainFragment + "  source = " + source + "this = " + this);
        // A fragment re-created from saved state through its no-arg constructor has no
        // mainFragment, because the factory sets it as a plain field. In that case the activity is
        // finished and no view is returned. An exception here is logged and setup continues.
        try {
            if (mainFragment == null) {
                getActivity().finish();
                return null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both fields are reset on every view creation, so the saved-state restore below, which
        // fills only null fields, leaves them unchanged.
        source = PhotoSource.Dropbox;
        state = SelectMode.PhotoList;
        savedState = savedInstanceState;

        // Without arguments, the flags keep their field defaults of false.
        if(getArguments() != null)
        {
            noPng = getArguments().getBoolean("noPNG", false);
            supportSquarePhoto = getArguments().getBoolean("isSupportSquarePhoto", true);
        }

        // Must follow reading the flags, since the pages are built with noPng and
        // supportSquarePhoto.
        createInternalFragments();

        // Uses SelectPhotoActivity's themed context when hosted there, and otherwise wraps the
        // activity with select_photo_theme. The cloned inflater applies that theme to the inflated
        // views.
        Context contextThemeWrapper = getActivity() instanceof SelectPhotoActivity ? ((SelectPhotoActivity) getActivity()).getThemedContext() : new ContextThemeWrapper(getActivity(), R2.StyleIds.select_photo_theme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        // Inflate the layout for this fragment
        View view = localInflater.inflate(mainFragment.isInFlow() ? R2.LayoutIds.fragment_dropbox_select_photo_flow : R2.LayoutIds.fragment_dropbox_select_photo, container, false);
        try {
            if (mainFragment == null)
                mainFragment = (SelectPhotoMainFragment)getParentFragment();

            // The saved bundle holds enum ordinals under "source" and "state" and a Serializable
            // under "album". For example, a stored "state" of 1 becomes SelectMode.values()[1]. An
            // out-of-range ordinal throws and is caught and logged below.
            if (savedState != null) {
                if (source == null) {
                    int typeIndex = savedState.getInt("source");
                    source = PhotoSource.values()[typeIndex];
                }
                if (state == null) {
                    int typeIndex = savedState.getInt("state");
                    state = SelectMode.values()[typeIndex];
                }
                if (currentAlbum == null) {
                    Serializable value = savedState.getSerializable("album");
                    if (value != null)
                        currentAlbum = (Album) value;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Uses the child fragment manager, so the two pages are children of this fragment.
        pagerAdapter = new DropBoxPagerAdapter(getChildFragmentManager());
        viewPager = (NonScrollViewPager) view.findViewById(R2.IdResource.view_pager);

        viewPager.setAdapter(pagerAdapter);
        // With this transformer, mid-swipe positions such as -0.4 or 0.6 both give alpha 0, so
        // pages never blend. A page at exactly 1, the neighbour waiting on the right, stays
        // opaque.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            // Only a page resting exactly in place is shown.
            @Override
            public void transformPage(View page, float position) {
                if (position < -1){
                    page.setAlpha(0);
                }else if (position < 0){         // [-1,0)
                    page.setAlpha(0);
                }else if (position == 0){        // 0
                    page.setAlpha(1);
                }else if (position < 1){         // (0,1)
                    page.setAlpha(0);
                }else if(position == 1) {        // 1
                    page.setAlpha(1);
                }else{
                    page.setAlpha(0);
                }
            }
        });
        // With only two pages, a limit of 2 keeps both attached, so switching tabs does not
        // destroy either page.
        viewPager.setOffscreenPageLimit(2);
        // setNestedScrollingEnabled exists on View only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            viewPager.setNestedScrollingEnabled(false);

        titleText = view.findViewById(R2.IdResource.title_text);

        // The toggle compares the label's displayed text. If it reads deselect_all, it switches to
        // select_all and reloads the current page's albums. Otherwise it switches to deselect_all
        // and confirms the selection.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R2.StringIds.deselect_all).equals(titleText.getText().toString())) {
                    titleText.setText(getString(R2.StringIds.select_all));
                    internalFragments[viewPager.getCurrentItem()].reloadAlbums();
                } else {
                    titleText.setText(getString(R2.StringIds.deselect_all));
                    internalFragments[viewPager.getCurrentItem()].confirmSelection();
                }
            }
        });

        // Without a stored value, the Dropbox tab (index 1) is treated as the last one chosen.
        selectedPosition = PreferenceStore.instance().getInt("DropboxSelectPhotoPosition", 1);

        headerLayout = view.findViewById(R2.IdResource.header_layout);
        bottomNavigation = view.findViewById(R2.IdResource.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The list-all tab copies the current album from the main fragment's entry for
                // source, which is Dropbox after onCreateView, and mirrors it into currentAlbum.
                // It saves index 0 and refreshes the DropboxListAll adapter.
                if (menuItem.getItemId() == R2.IdResource.nav_list_all) {
                    viewPager.setCurrentItem(0);
                    internalFragments[0].setState(SelectMode.PhotoList);
                    internalFragments[0].currentAlbum = mainFragment.fragmentsBySource.get(source).getCurrentAlbum();
                    currentAlbum = internalFragments[0].getCurrentAlbum();
                    if (listAllRequested && !dropboxSelected) {
                        signInToDropbox();
                        internalFragments[0].setupGridSource(false);
                    }
                    selectedPosition = 0;
                    PreferenceStore.instance().putInt("DropboxSelectPhotoPosition", selectedPosition);
                    mainFragment.adaptersBySource.get(PhotoSource.DropboxListAll).notifyDataSetChanged();
                } else if (menuItem.getItemId() == R2.IdResource.nav_dropbox) {
                    viewPager.setCurrentItem(1);
                    internalFragments[1].setState(SelectMode.PhotoList);
                    if (dropboxRequested &&!dropboxLoaded && source == PhotoSource.Dropbox) {
                            signInToDropbox();
                            internalFragments[1].setupGridSource(false);
                    }
                    selectedPosition = 1;
                    PreferenceStore.instance().putInt("DropboxSelectPhotoPosition", selectedPosition);
                    mainFragment.adaptersBySource.get(PhotoSource.Dropbox).notifyDataSetChanged();
                }
                // Returning true tells BottomNavigationView to show the tapped item as selected.
                return true;
            }
        });

        // View.setOnClickListener marks the view clickable even with a null listener, so taps on
        // the header are consumed there.
        headerLayout.setOnClickListener(null);
        cameraButton = (ImageView)view.findViewById(R2.IdResource.camera_button);

        // Opens the last selected item on whichever page is current; it does nothing before the
        // pager has a current item.
        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(viewPager == null || viewPager.getCurrentItem() == -1)
                    return;
                internalFragments[viewPager.getCurrentItem()].openLastSelected();
            }
        });

        pagerAdapter.c();
        // The footer and the header camera action exist only in the flow layout inflated in
        // onCreateView.
        if (mainFragment.isInFlow()) {
            View footer = view.findViewById(R2.IdResource.footer_layout);
            footerView = footer;
            footerView.setVisibility(View.VISIBLE);

            updateHeaderView();
            View cameraActionItem = headerLayout.findViewById(R2.IdResource.camera_action);
            if (cameraActionItem != null) {
                cameraActionItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener can fire after the fragment is detached, when getContext()
                        // is null.
                        if (getContext() == null)
                            return;
                        // Request code 156 is matched in onRequestPermissionsResult, which repeats
                        // this camera launch after a grant.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 156);
                        } else {
                            // 0x364 is the request code onActivityResult checks. A null path skips
                            // the media scan.
                            cameraImagePath = MediaUtils.openCamera(DropBoxSelectPhotoFragment.this, LibResources.getString(R2.StringIds.camera_directory), LibResources.getString(R2.StringIds.camera_file_name), 0x364);
                            if (cameraImagePath != null)
                                MediaUtils.scanMedia(getActivity(), new File(cameraImagePath));
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing if already signed in. Otherwise, when Auth holds a non-empty OAuth2 token, it
     * saves the Dropbox source's selected albums and marks it logged in. A failure there is
     * logged.
     */
    private void signInToDropbox() {
        if (!DropboxPhotoSource.getSignStatus()) {
            // The main fragment's entry for PhotoSource.Dropbox is cast to DropboxPhotoSource.
            DropboxPhotoSource dropboxPhotoSource = (DropboxPhotoSource) mainFragment.fragmentsBySource.get(PhotoSource.Dropbox);

            if (!TextUtils.isEmpty(Auth.getOAuth2Token()) || DropboxPhotoSource.getSignStatus()) {
                try {
                    dropboxPhotoSource.saveSelectedAlbums();
                    DropboxPhotoSource.setLoggedIn(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * For list-all, only the first call acts. It posts work that replays the pending album to its
     * page once both exist, then picks a tab. Examples: pendingSource DropboxListAll selects
     * list-all. pendingSource null with selectedPosition 0 also selects list-all, while with
     * selectedPosition 1 the tab stays. For Dropbox, every call runs: pendingSource Dropbox, or
     * null with selectedPosition 1, selects the Dropbox tab. Selecting an item id runs the
     * navigation listener set in onViewCreated.
     */
    public void setSelectedSource(PhotoSource source)
    {
        if (source == PhotoSource.DropboxListAll) {
            if (!listAllRequested) {
                listAllRequested = true;
                // runOnUiThread runs at once on the UI thread and posts otherwise. getActivity()
                // must be non-null here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (internalFragments[0] != null && internalFragments[1] != null)
                        {
                            if (pendingSource == PhotoSource.DropboxListAll) {
                                internalFragments[0].onSourceChanged(pendingSource, pendingAlbum);
                            }
                            else if (pendingSource == PhotoSource.Dropbox) {
                                internalFragments[1].onSourceChanged(pendingSource, pendingAlbum);
                            }
                        }
                        if (pendingSource == PhotoSource.DropboxListAll) {
                            bottomNavigation.setSelectedItemId(R2.IdResource.nav_list_all);
                        } else if (pendingSource == PhotoSource.Dropbox || pendingSource == PhotoSource.DropboxListAll || selectedPosition != 0) {

                        }
                        else {
                            bottomNavigation.setSelectedItemId(R2.IdResource.nav_list_all);
                        }
                    }
                });
            }
        } else if (source == PhotoSource.Dropbox) {
            if (!dropboxRequested) {
                dropboxRequested = true;
            }

            if (pendingSource == PhotoSource.Dropbox) {
                bottomNavigation.setSelectedItemId(R2.IdResource.nav_dropbox);
            } else if (pendingSource == PhotoSource.DropboxListAll || pendingSource == PhotoSource.Dropbox || selectedPosition != 1) {

            } else {
                bottomNavigation.setSelectedItemId(R2.IdResource.nav_dropbox);
            }
        }
    }

    /**
     * Returns -1 before onViewCreated has assigned the pager.
     */
    public int getCurrentPageIndex()
    {
        return viewPager != null ? viewPager.getCurrentItem() : -1;
    }

    @Override
    public void onResume()
    {
        Logger.d(TAG, "onResume:  this = " + this);
        try {
            super.onResume();
            // With no token and no sign-in, it hides progress only if the main fragment's current
            // source is a Dropbox one, and clears AuthStarted.
            if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxPhotoSource.getSignStatus()) {
                if (mainFragment.getCurrentSource() == PhotoSource.Dropbox || mainFragment.getCurrentSource() == PhotoSource.DropboxListAll)
                    onHideProgress();
                DropboxPhotoSource.AuthStarted = false;
            } else {
                // With a token or sign-in, it saves albums. While GetLoggedIn() is false, it
                // resets the current page to PhotoList and loads its grid, then calls
                // setLoggedIn(true).
                try {
                    ((DropboxPhotoSource) mainFragment.fragmentsBySource.get(PhotoSource.Dropbox)).saveSelectedAlbums();
                    if (viewPager != null && viewPager.getCurrentItem() != -1 && !DropboxPhotoSource.GetLoggedIn()) {
                        internalFragments[viewPager.getCurrentItem()].setState(SelectMode.PhotoList);
                        // A missing or pathless album is taken from the main fragment.
                        // DropboxListAll is looked up under the Dropbox entry.
                        if (internalFragments[viewPager.getCurrentItem()].currentAlbum == null || internalFragments[viewPager.getCurrentItem()].currentAlbum.path == null)
                            internalFragments[viewPager.getCurrentItem()].currentAlbum = mainFragment.fragmentsBySource.get(source == PhotoSource.DropboxListAll ? PhotoSource.Dropbox : source).getCurrentAlbum();
                        internalFragments[viewPager.getCurrentItem()].setupGridSource(false);
                    }
                    DropboxPhotoSource.setLoggedIn(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Runs even after the blocks above log an exception. It needs bottomNavigation from
        // onViewCreated.
        updateBottomNavigation();
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a RESULT_OK for the camera request code forwards the path stored when the camera
        // was opened.
        if (requestCode == 0x364) {
            if (resultCode == Activity.RESULT_OK) {
                notifyMainFragment(cameraImagePath);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 156) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial
            // and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraImagePath = MediaUtils.openCamera(DropBoxSelectPhotoFragment.this, LibResources.getString(R2.StringIds.camera_directory), LibResources.getString(R2.StringIds.camera_file_name), 0x364);
                if (cameraImagePath != null)
                    MediaUtils.scanMedia(getActivity(), new File(cameraImagePath));
            } else {
                ToastUtils.showLong(getContext(), LibResources.getString(R2.StringIds.camera_permission_denied));
            }
        }
    }

    private void notifyMainFragment(String photoPath)
    {
        if (mainFragment != null)
            mainFragment.addLocalPhoto(photoPath);
    }

    /**
     * Needs both a saved photo and a saved album from the main fragment. It deselects the photo
     * with a false flag, then refreshes the main title.
     */
    @Override
    public void updateSelectionInfo()
    {
        if (mainFragment == null)
            return;
        Photo photo = mainFragment.getSavedPhoto();
        Album album = mainFragment.getSavedAlbum();
        if (photo == null || album == null)
            return;
        mainFragment.deselectIfSelected(album.name, photo, album, false);
        mainFragment.updateTitle();
    }

    /**
     * The header shows only when the current page has photos. The title is hidden in single,
     * force-finish and add-pages modes. Otherwise it reads deselect_all when the selection is
     * complete, matching the click toggle. Always returns true.
     */
    public boolean updateTitleVisibility()
    {
        int count = getCurrentFragment().getPhotoAdapter().getPhotoCount();
        if (count > 0) {
            headerLayout.setVisibility(View.VISIBLE);
            if (mainFragment.isSingleMode() || mainFragment.isForceFinish() || mainFragment.isAddPagesMode())
                titleText.setVisibility(View.GONE);
            else {
                titleText.setVisibility(View.VISIBLE);
                if (isSelectionComplete()) {
                    titleText.setText(getString(R2.StringIds.deselect_all));
                } else {
                    titleText.setText(getString(R2.StringIds.select_all));
                }
            }
        } else
            headerLayout.setVisibility(View.GONE);

        return true;
    }

    /**
     * No bounds or null check; it needs the pager set and the current slot filled.
     */
    private SelectPhotoFragment getCurrentFragment()
    {
        SelectPhotoFragment fragment = internalFragments[viewPager.getCurrentItem()];
        return fragment;
    }

    /**
     * b() reports the array length, 2. a(position) returns the existing page, or builds one for
     * DropboxListAll at 0 and Dropbox at 1 and stores it. Pages built here get only the back link;
     * listAllMode, helper, pending album and bar visibility are set in createInternalFragments,
     * which onCreateView runs before this adapter exists.
     */
    class DropBoxPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        public DropBoxPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int b()
        {
            return internalFragments.length;
        }

        @Override
        public Fragment a(int position)
        {
            try {
                DropBoxSelectPhotoInternalFragment fragment = internalFragments[position];
                if(fragment == null)
                {
                    fragment = (DropBoxSelectPhotoInternalFragment) SelectPhotoFragment.newInstance(mainFragment, position == 0 ? PhotoSource.DropboxListAll : PhotoSource.Dropbox, noPng, supportSquarePhoto);
                    fragment.dropBoxFragment = DropBoxSelectPhotoFragment.this;
                    internalFragments[position] = fragment;
                }
                return fragment;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return new Fragment();
            }
        }
    }
}
