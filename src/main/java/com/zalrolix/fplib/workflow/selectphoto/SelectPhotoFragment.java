/*
 * Shows one photo source as a grid of album rows followed by photos inside a parent picker
 * fragment, and turns taps, long presses and drag swipes into selection changes on that parent. A
 * static factory picks the subclass for the source, then onCreateView wires the grid, a WebView
 * used for the source's login page, the bottom bar and a local broadcast receiver. Photo data is
 * not held here: the adapter and the album manager are looked up by source in maps owned by the
 * parent, and items come back through callbacks such as onPhotoSelected, onAlbumChanged and
 * shouldOpenAlbum. Bulk select and unselect run on one-thread AsyncTasks that post grid updates
 * back to the UI thread, and the full-screen browser calls back through the SelectPhotoChecker
 * methods to test and toggle paths.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.device.DeviceInfo;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.fplib.LibraryManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.databinding.FragmentSelectPhotoBinding;
import com.zalrolix.fplib.events.LoginFinishedEvent;
import com.zalrolix.fplib.events.ShowLoginEvent;
import com.zalrolix.fplib.tools.CameraTools;
import com.zalrolix.fplib.tools.EventDispatcher;
import com.zalrolix.fplib.tools.PreferenceStore;
import com.zalrolix.fplib.tools.ToastUtils;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectPhotoMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.SelectionStatus;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.common.RecyclerItemClickSupport;
import com.zalrolix.fplib.workflow.selectphoto.common.SelectPhotoView;
import com.zalrolix.fplib.workflow.selectphoto.common.SpacingItemDecoration;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropBoxSelectPhotoInternalFragment;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FaceBookSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.freeprints.FreePrintSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GDriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.picasa.PicasaSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.recentvirtual.RecentSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishSelectPhotoFragment;
import com.zalrolix.imaging.core.PhotoLoader;
import com.zalrolix.imaging.core.download.UriScheme;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

/**
 * Base grid page for one source; newInstance returns a subclass for most sources, and subclasses
 * adjust behaviour through the protected hooks such as isAlbumAt, getLowResPath, getEmptyMessage,
 * acceptsPendingAlbum and createWebViewClient.
 */
public class SelectPhotoFragment extends FBYBaseFragment implements MyImageView.ImageViewListener, PhotoSelectionListener, SelectPhotoView, SelectPhotoChecker {
    protected static final String LOG_TAG = "SelectPhotoFragment";
    /**
     * Static, so every instance shares one column count; initGrid and onSizeChanged overwrite it
     * with 8 in landscape, or 3 in print mode and 4 otherwise in portrait, and createLayoutManager
     * reads it when it builds the layout manager.
     */
    protected static int gridColumns = 3;
    /**
     * Keys for the arguments bundle (PNG and square-photo flags) and for the saved-state bundle,
     * where source and state are stored as enum ordinals and the album as a Serializable.
     */
    private static final String BUNDLE_NOPNG = "noPNG";
    private static final String BUNDLE_IS_SUPPORT_SQUARE_PHOTO = "isSupportSquarePhoto";
    private static final String BUNDLE_STATE = "state";
    private static final String BUNDLE_SOURCE = "source";
    private static final String BUNDLE_ALBUM = "album";
    /**
     * Request code given to the camera intent and matched in onActivityResult; the permission
     * request code below is matched in onRequestPermissionsResult.
     */
    private static final int CAMERA_REQEST = 868;
    private static final int CAMERA_PERMISSION_REQUEST = 156;
    // Storage Permissions variables
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    // clean reload of the grid source on resume
    private static boolean initialLoad = true;
    // clean reload of the grid source when an album is opened
    private static boolean reloadOnOpen = false;
    /**
     * Parent picker; newInstance sets it, but onCreateView reads it again from getParentFragment,
     * since a fragment rebuilt by the framework through its no-argument constructor has this field
     * null.
     */
    public SelectPhotoMainFragment mainFragment;
    /**
     * Low-resolution paths of the page's non-album photos, rebuilt by openFullScreenBrowser and
     * handed to the browser through getSelectedItems.
     */
    protected ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Page mode; newInstance sets Unknown, setState moves it between Login and PhotoList, and its
     * ordinal is saved across recreation.
     */
    public SelectMode state;
    protected ProgressBar progressBar;
    protected RelativeLayout emptyView;
    protected GridLayoutCustomRecyclerView photoGrid;
    protected CusGridLayoutManager gridLayoutManager;
    /**
     * Key into the parent's adaptersBySource and fragmentsBySource maps, so almost every method
     * needs it set; it is restored from saved state when null.
     */
    protected PhotoSource source;
    /**
     * Bottom bar holding the select, preview and camera buttons.
     */
    protected View bottomBar;
    /**
     * Set through setBottomBarVisible; when false, updateBottomBar hides the bar whatever the
     * mode, provided the parent is known.
     */
    protected boolean bottomBarVisible = true;
    protected TextView selectButton;
    protected ViewGroup rootView;
    protected ImageView previewButton;
    protected TextView topHint;
    protected TextView bottomHint;
    /**
     * File path returned by CameraTools.openCamera; onActivityResult hands it to the parent only
     * after the camera reports RESULT_OK.
     */
    protected String cameraImagePath = "";
    // handle select mode
    protected boolean selectingSingle;
    /**
     * Count of paths the parent had selected when the view was built; in single mode a tap is
     * ignored once the selection has grown by one beyond this count.
     */
    protected int initialSelectedCount;
    /**
     * Set by release; once true, loader callbacks and the WebView client return early so a
     * released page stops touching its views.
     */
    public boolean released = false;
    /**
     * Checked by each bulk loop over the adapter; the select dialog's cancel listener sets it
     * through setPendingCancel, and the bulk loaders reset it to false before they start.
     */
    protected boolean cancelled;
    protected boolean noPng;
    protected boolean supportSquarePhoto;
    /**
     * The bundle onCreateView received; used there to restore source, state and album.
     */
    protected Bundle savedState = null;
    /**
     * Created in newInstance only for the AppType.PhotoBooks app, so every use checks it for null.
     */
    protected SelectPhotoHandler helper;
    protected FragmentSelectPhotoBinding binding;
    // pending album remembered for later
    protected Album pendingAlbum;
    // pending source remembered for later
    protected PhotoSource pendingSource;
    /**
     * Album the grid shows; restored from saved state, replaced when an album is opened or back
     * navigation runs, and carrying latestPosition and lastSelectedPhotoPosition for scroll
     * restore.
     */
    protected Album currentAlbum;
    // loading helper
    private AsyncTask<String, Void, Boolean> photoLoadTask = null;
    /**
     * The running bulk-select task (photoLoadTask) and bulk-unselect task (albumLoadTask);
     * starting either cancels both, and onDestroy cancels whichever is still referenced.
     */
    private AsyncTask<String, Void, Boolean> albumLoadTask = null;
    /**
     * Adapter position of the photo last long-pressed into the full-screen browser, or -1;
     * refreshGridFromSource scrolls to it plus the browser's offset, and a normal tap clears it.
     */
    protected int pendingPosition = -1;
    /**
     * Start cell of the current drag-select, or -1 when none; the long-press handler does nothing
     * while it is set, and onSwipeRangeEnd resets it 500 ms after the drag ends.
     */
    protected int swipeBeginPosition = -1;
    /**
     * True when the drag started on a photo already selected for this page, so the drag unselects;
     * cells inside the range get the opposite of this flag and cells left behind get this flag.
     */
    protected boolean swipeSelectStatus = false;
    protected boolean selectionStarted = false;
    /**
     * initGrid stores the longer display edge in screenWidth and the shorter one in screenHeight
     * in either orientation; updateHintLayout compares screenHeight against 120 dp.
     */
    protected int screenWidth = 0;
    protected int screenHeight = 0;
    /**
     * Window soft-input mode saved before setSoftInputAdjust switches to ADJUST_RESIZE for the
     * login page, and whether it is currently switched; -1 means nothing is saved.
     */
    protected boolean softInputChanged = false;
    protected int originalSoftInputMode = -1;
    /**
     * One-shot listener: it removes itself on the first layout pass, then feeds the default
     * display's size into onSizeChanged so the column count and cell size match the screen.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            photoGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width;
            int height;
            width = dm.widthPixels;
            height = dm.heightPixels;
            onSizeChanged(width, height);
        }
    };
    /**
     * Registered in onCreateView for the local cart_date_updated broadcast and unregistered in
     * onDestroyView; each broadcast triggers a clean grid reload, and errors are only logged.
     */
    BroadcastReceiver cartDateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setupGridSource(true);
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.toString());
            }
        }
    };
    protected WebView webView;

    /**
     * Maps the source to its page class; Dropbox and DropboxListAll share one class and any
     * unlisted source gets this base class. Parent, source and the Unknown state are set as plain
     * fields, so only this instance has them and onCreateView recovers them after recreation; only
     * the two flags go into the arguments bundle.
     */
    public static SelectPhotoFragment newInstance(SelectPhotoMainFragment mainFragment, PhotoSource source, boolean noPng, boolean supportSquarePhoto) {
        // selected fragment
        SelectPhotoFragment fragment = null;
        if (source == PhotoSource.Local) {
            fragment = new LocalSelectPhotoFragment();
        } else if (source == PhotoSource.Instagram) {
            fragment = new InstagramSelectPhotoFragment();
        } else if (source == PhotoSource.Facebook) {
            fragment = new FaceBookSelectPhotoFragment();
        } else if (source == PhotoSource.Picasa) {
            fragment = new PicasaSelectPhotoFragment();
        } else if (source == PhotoSource.OneDrive) {
            fragment = new OneDriveSelectPhotoFragment();
        } else if (source == PhotoSource.GoogleDrive) {
            fragment = new GDriveSelectPhotoFragment();
        } else if (source == PhotoSource.FreePrints) {
            fragment = new FreePrintSelectPhotoFragment();
        } else if (source == PhotoSource.RecentPhotos) {
            fragment = new RecentSelectPhotoFragment();
        } else if (source == PhotoSource.SnapFish) {
            fragment = new SnapFishSelectPhotoFragment();
        } else if (source == PhotoSource.Dropbox || source == PhotoSource.DropboxListAll) {
            fragment = new DropBoxSelectPhotoInternalFragment();
        } else {
            fragment = new SelectPhotoFragment();
        }
        fragment.mainFragment = mainFragment;
        fragment.source = source;
        fragment.state = SelectMode.Unknown;
        if (AppContext.getAppName().equals(AppType.PhotoBooks)) {
            fragment.helper = SelectPhotoHandler.Factory.createHandler(source);
        }
        // Set fragment arguments
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_NOPNG, noPng);
        args.putBoolean(BUNDLE_IS_SUPPORT_SQUARE_PHOTO, supportSquarePhoto);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Enum fields are saved as ordinals, so reordering the PhotoSource or SelectMode constants
     * changes what onCreateView reads back; the album is written even when it is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (source != null) {
            outState.putInt(BUNDLE_SOURCE, source.ordinal());
        }
        if (state != null) {
            outState.putInt(BUNDLE_STATE, state.ordinal());
        }
        outState.putSerializable(BUNDLE_ALBUM, currentAlbum);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG, "onCreateView: parentActivity = " + mainFragment + "  source = " + source + "this = " + this);
        try {
            // With no parent picker the host activity is finished and no view is created; an
            // exception here also yields no view.
            mainFragment = getMainFragment();
            if (mainFragment == null) {
                getActivity().finish();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        savedState = savedInstanceState;

        // Inflation uses the picker activity's themed context when hosted there, and otherwise
        // wraps the activity in the crop style so the layout's theme attributes resolve.
        inflater = inflater.cloneInContext(getActivity() instanceof SelectPhotoActivity ?  ((SelectPhotoActivity) getActivity()).getThemedContext() : new ContextThemeWrapper(getActivity(), R.style.CustomCropActivityStyle));

        binding = FragmentSelectPhotoBinding.inflate(inflater, container, false);
        rootView = binding.getRoot();
        if (helper != null) {
            helper.bind(binding, mainFragment);
        }
        if (AppContext.getLocaleManager() != null)
            AppContext.getLocaleManager().refresh();

        // Size changes of the root layout are posted to a new Handler on the calling thread's
        // looper, so onSizeChanged runs later rather than inside the layout callback.
        binding.rootLayout.setSizeChangedObserver((w, h, oldw, oldh) -> {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onSizeChanged(w, h);
                }
            });
        });

        // Without an arguments bundle both flags keep their field default of false; with one, a
        // missing square-photo flag reads as true.
        if (getArguments() != null) {
            noPng = getArguments().getBoolean(BUNDLE_NOPNG, false);
            supportSquarePhoto = getArguments().getBoolean(BUNDLE_IS_SUPPORT_SQUARE_PHOTO, true);
        }
        try {
            // init the SelectPhotoMainFragment ref
            if (mainFragment == null) {
                mainFragment = (SelectPhotoMainFragment) getParentFragment();
            }
            // After recreation source and state are null, so they are rebuilt from the saved
            // ordinals; the saved album is restored only while isSameAlbum(currentAlbum) holds,
            // the same test back navigation uses for the top level.
            if (savedState != null) {
                if (source == null) {
                    // Bundle.getInt gives 0 for a missing key, so a bundle saved without a source
                    // restores the first PhotoSource constant.
                    int sourceIndex = savedState.getInt(BUNDLE_SOURCE);
                    source = PhotoSource.values()[sourceIndex];
                }
                if (state == null) {
                    int stateIndex = savedState.getInt(BUNDLE_STATE);
                    state = SelectMode.values()[stateIndex];
                }
                // check album
                if (getAlbumManager().isSameAlbum(currentAlbum)) {
                    Serializable obj = savedState.getSerializable(BUNDLE_ALBUM);
                    if (obj != null) {
                        currentAlbum = (Album) obj;
                    }
                }
            }
            // Falls back to the album manager's current album when neither the factory nor saved
            // state supplied one.
            if (currentAlbum == null) {
                currentAlbum = getAlbumManager().getCurrentAlbum();
            }
            if (helper != null) {
                helper.hideBanner();
            }
            webView = binding.webView;
            // The WebView shows the source's login page, so a wide viewport and JavaScript are
            // turned on and password saving is turned off.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSavePassword(false);
            progressBar = binding.progressBar;
            initGrid(rootView);
            // Set after initGrid; the client holds this fragment only through a weak reference.
            webView.setWebViewClient(createWebViewClient());
            emptyView = binding.emptyView;
            // The local page starts loading at once; any other page starts only when it is the
            // parent's current tab, and otherwise waits for checkReady to be called again, as
            // onNoPhotos does.
            if (source == PhotoSource.Local) {
                checkReady();
            }
            if ((source != PhotoSource.Local) && (source == mainFragment.getCurrentSource())) {
                checkReady();
            }
            selectButton = binding.selectButton;
            // The button branches on its own label: showing the select text it switches to the
            // cancel text and runs reloadAlbums, which unselects this page's photos in the
            // background; otherwise it switches back and runs confirmSelection, which selects
            // them. It is disabled around the call so a double tap is not handled twice.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton.setEnabled(false);
                    if (getString(R.string.text_select).equals(selectButton.getText().toString())) {
                        selectButton.setText(getString(R.string.text_cancel));
                        reloadAlbums();
                    } else {
                        selectButton.setText(getString(R.string.text_select));
                        confirmSelection();
                    }
                    selectButton.setEnabled(true);
                }
            });
            bottomBar = binding.bottomBar;
            // Setting a listener, even a null one, marks the bar clickable, so taps on its
            // background are consumed instead of reaching the views behind it.
            bottomBar.setOnClickListener(null);
            previewButton = binding.previewButton;
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLastSelected();
                }
            });
            topHint = binding.topHint;
            bottomHint = binding.bottomHint;
            // Taken before any tap so the single-mode limit counts only picks made on this page.
            initialSelectedCount = mainFragment.getSelectedPaths().size();
            // In print mode the bottom bar becomes a camera bar. The camera tap does nothing
            // without a context, asks for the CAMERA permission when it is missing, and otherwise
            // opens the camera directly and queues a media scan of the target file.
            if (mainFragment.isPrintMode()) {
                updateBottomBar();
                View cameraBtn = binding.cameraButton;
                if (cameraBtn != null) {
                    cameraBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getContext() != null)
                                // Ask for the camera permission before opening the camera
                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // The answer arrives in onRequestPermissionsResult, which
                                    // opens the camera the same way when access is granted.
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                                } else {
                                    cameraImagePath = CameraTools.openCamera(SelectPhotoFragment.this, AppResources.getString(R.string.photo_app_name), AppResources.getString(R.string.photo_app_custom_path_base), CAMERA_REQEST);
                                    if (cameraImagePath != null) {
                                        CameraTools.scanMedia(getActivity(), new File(cameraImagePath));
                                    }
                                }
                        }
                    });
                }
            }
            // Registered on the parent's activity; onDestroyView unregisters it through the same
            // parent lookup.
            LocalBroadcastManager.getInstance(mainFragment.getActivity()).registerReceiver(cartDateReceiver,
                    new IntentFilter("cart_date_updated"));
        } catch (Exception e) {
            // Any failure while wiring is printed and the inflated root is still returned.
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * init grid
     *
     * @param view root view
     */
    protected void initGrid(View view) {
        photoGrid = binding.photoGrid;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = 0;
        int height = 0;
        // Column count follows orientation: 8 when the display is wider than tall, otherwise 3 in
        // print mode or 4. Example: a 1080x2340 portrait display stores screenWidth 2340,
        // screenHeight 1080 and 4 columns.
        if (dm.widthPixels > dm.heightPixels) {
            width = dm.widthPixels;
            height = dm.heightPixels;
            gridColumns = 8;
        } else {
            width = dm.heightPixels;
            height = dm.widthPixels;
            gridColumns = mainFragment.isPrintMode() ? 3 : 4;
        }
        screenWidth = width;
        screenHeight = height;
        if (photoGrid != null) {
            // Built after gridColumns is set, because createLayoutManager reads the static count.
            gridLayoutManager = createLayoutManager(photoGrid);
            // Raises the recycled-view pool cap for five adapter view types above the RecyclerView
            // default of five, so more off-screen cells are reused while scrolling.
            photoGrid.getRecycledViewPool().setMaxRecycledViews(4, 30);
            photoGrid.getRecycledViewPool().setMaxRecycledViews(1, 30);
            photoGrid.getRecycledViewPool().setMaxRecycledViews(3, 30);
            photoGrid.getRecycledViewPool().setMaxRecycledViews(0, 20);
            photoGrid.getRecycledViewPool().setMaxRecycledViews(2, 20);
            photoGrid.setLayoutManager(gridLayoutManager);
            photoGrid.addItemDecoration(new SpacingItemDecoration(0));
            photoGrid.setAdapter(getPhotoAdapter());
        }
        // The one-shot layout listener sizes the cells once the grid has its first layout.
        photoGrid.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setupSwipeSelection();

        // setup click event
        RecyclerItemClickSupport.addTo(photoGrid).setOnItemClickListener(new RecyclerItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, final View view) {
                Logger.d(LOG_TAG, "click on " + position);
                // A tap clears the remembered long-press position so a later resume does not
                // scroll back to it.
                pendingPosition = -1;
                if (getPhotoAdapter().getItem(position) == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (view != null) {
                            Photo photo = getPhotoAdapter().getItem(position);
                            if (photo == null) {
                                Logger.e(LOG_TAG, "photo = null");
                                return;
                            }
                            // control single select mode
                            if (mainFragment.isSingleMode() && selectingSingle) {
                                // already selecting single, ignore this photo
                                return;
                            }
                            // control max selection mode
                            if (mainFragment.isSingleMode() && (mainFragment.getSelectedPaths().size() - initialSelectedCount >= 1)) {
                                // In single mode one new pick is the limit: with 2 paths selected
                                // when the view was built and 3 now, 3 - 2 = 1, so further taps
                                // stop here.
                                return;
                            }

                            // selectingSingle brackets the tap in single mode so a second tap
                            // arriving meanwhile is dropped; each later exit, the unselectable
                            // cell and the normal end, clears it again.
                            if (mainFragment.isSingleMode()) {
                                // start selection
                                selectingSingle = true;
                            }
                            // check if selectable
                            BorderImageView img = (BorderImageView) view.findViewById(R.id.image);
                            // Cells that the image view marks unselectable end the tap here.
                            if (img != null && !img.isCanSelected()) {
                                selectingSingle = false;
                                return;
                            }
                            if (isAlbumAt(photo, position)) {
                                //  if photo is album, open album
                                openAlbum(photo);
                            } else {
                                // check selected status
                                selectPhoto(photo, img);
                            }
                            // Only photo taps record the album's position and source with the
                            // parent, which shouldOpenAlbum later uses to scroll back to the
                            // tapped cell.
                            if (!photo.isAlbum()) {
                                currentAlbum.latestPosition = position;
                                currentAlbum.from = getSource();
                                mainFragment.setLatestAlbum(currentAlbum);
                            }
                            // After any tap the parent refreshes its pending flag, selection views
                            // and title, the photo's date-group header is redrawn and the options
                            // menu is rebuilt.
                            mainFragment.setPendingFlag(true);
                            mainFragment.updateSelectionViews();
                            mainFragment.updateTitle();
                            if (photo != null) {
                                getPhotoAdapter().invalidateDateTitle(photo.dateTitle);
                            }
                            mainFragment.getActivity().invalidateOptionsMenu();
                            if (!photo.isAlbum()) {
                                getAlbumManager().rememberPosition(currentAlbum, source, position);
                            }
                            // end selection
                            if (mainFragment.isSingleMode()) {
                                selectingSingle = false;
                            }
                        }
                    }
                });
            }
        });
        // Long press opens the full-screen browser at the pressed photo, but only when no
        // drag-select is running or waiting for its delayed reset. A position of -1 is replaced by
        // the first fully visible item, stepping forward past album rows. The handler returns
        // false in every case.
        RecyclerItemClickSupport.addTo(photoGrid).setOnItemLongClickListener(new RecyclerItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, int position, View view) {
                if (!photoGrid.isDragSelecting()) {
                    if (swipeBeginPosition == -1) {
                        if (position == -1) {
                            position = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                            while (getPhotoAdapter().getItem(position).isAlbum()) {
                                position++;
                            }
                        }
                        Photo photo = getPhotoAdapter().getItem(position);
                        if (photo != null && !photo.isAlbum()) {
                            pendingPosition = position;
                            // The browser counts photos only, so the adapter position is converted
                            // by getPhotoIndex, which skips album rows.
                            int index = getPhotoIndex(photo);
                            openFullScreenBrowser(index);
                        }
                    }
                }
                return false;
            }
        });
        // Drag-select is turned off in single, add-to-pop and replace modes and turned on in every
        // other mode.
        if (mainFragment.isSingleMode() || mainFragment.isAddToPop()) {
            photoGrid.setEnableSwipeMove(false);
        } else {
            if (mainFragment.isReplaceMode()) {
                photoGrid.setEnableSwipeMove(false);
            } else {
                photoGrid.setEnableSwipeMove(true);
            }
        }
    }

    /**
     * Warms the image loader with the thumbnail, choosing display options by whether the URI is a
     * local file, before the parent toggles the selection. In no-duplicate single choice and
     * replace modes reselectNeighbor then rebinds another cell still shown as selected for this
     * page.
     */
    protected void selectPhoto(Photo photo, BorderImageView img) {
        // preload the thumbnail
        boolean isLocalFile = UriScheme.ofUri(photo.lowResPath) == UriScheme.FILE;
        PhotoLoader.getInstance().loadImage(photo.lowResPath, LibraryManager.getThumbnailDisplayOptions(isLocalFile), null);
        // toggle the selection of the photo
        mainFragment.onPhotoClicked(currentAlbum.name, photo, currentAlbum, img, true);
        if (mainFragment.getMode() == SelectPhotoMode.MODE_SINGLECHOICE_NODUPLICATE || mainFragment.isReplaceMode()) {
            reselectNeighbor(photo);
        }
    }

    /**
     * Switches the page to the tapped album, records it with the parent and reloads the grid;
     * reloadOnOpen decides whether that reload is clean.
     */
    protected void openAlbum(Photo photo) {
        currentAlbum = (Album) photo;
        if (!photo.isAlbum()) {
            getAlbumManager().rememberPosition(currentAlbum, source, 0);
        }
        if (mainFragment != null) {
            mainFragment.setLatestAlbum(currentAlbum);
        }
        setupGridSource(reloadOnOpen);
    }

    private void setupSwipeSelection() {
        // Translates drag ranges into per-cell selection: from is the start cell, to the current
        // cell, and min and max bound cells reported earlier or are -1. Cells between from and to
        // get the opposite of the start state, and cells from min to max outside that range are
        // set back to the start state, so dragging back undoes earlier cells.
        photoGrid.setSwipeMoveListener(new GridLayoutCustomRecyclerView.SwipeMoveListener() {
            @Override
            public void onSwipeRangeChanged(int from, int to, int min, int max) {
                Logger.d(LOG_TAG + "swipe", "from is: " + from + " to is:" + to);
                // The drag is back on its start cell, so every other cell from min to max is set
                // back to the start state.
                if (from == to) {
                    for (; min <= max; min++) {
                        if (min != from) {
                            setItemSelected(min, swipeSelectStatus);
                        }
                    }
                    return;
                }
                // Dragging upward: with from 10, to 6 and max 12, cells 6 to 10 get the flipped
                // state and cells 11 and 12 are set back; cells from min up to 5 are also set
                // back.
                if (to < from) {
                    // The start state is read once per drag, when from first differs from the
                    // remembered start; a null item at from is skipped forward to the next
                    // non-null item.
                    if (swipeBeginPosition != from) {
                        // find the first photo at or after the start of the swipe
                        Photo photo = getPhotoAdapter().getItem(from);
                        int index = from;
                        while (photo == null) {
                            Logger.e(LOG_TAG, "photo = null");
                            index++;
                            photo = getPhotoAdapter().getItem(index);
                        }
                        // The flag only turns true here; onSwipeRangeEnd resets it to false for
                        // the next drag.
                        if (mainFragment.getBorderState(photo) == SelectionStatus.PAGE_SELECTED) {
                            swipeSelectStatus = true;
                        }
                        Logger.d(LOG_TAG + "swipe", "begin is: " + from + " select status is:" + swipeSelectStatus);
                        swipeBeginPosition = from;
                    }
                    for (int i = to; i <= from; i++) {
                        setItemSelected(i, !swipeSelectStatus);
                    }
                    if (min > -1 && min < to) {
                        for (; min < to; min++) {
                            if (min != from) {
                                setItemSelected(min, swipeSelectStatus);
                            }
                        }
                    }
                    if (max > -1) {
                        for (int i = from + 1; i <= max; i++) {
                            setItemSelected(i, swipeSelectStatus);
                        }
                    }
                } else {
                    // Dragging downward mirrors the upward case: with from 4, to 9 and max 12,
                    // cells 4 to 9 get the flipped state, cells 10 to 12 are set back, and cells
                    // from min up to 3 are set back.
                    if (swipeBeginPosition != from) {
                        // find the first photo at or after the start of the swipe
                        Photo photo = getPhotoAdapter().getItem(from);
                        int index = from;
                        while (photo == null) {
                            Logger.e(LOG_TAG, "photo = null");
                            index++;
                            photo = getPhotoAdapter().getItem(index);
                        }
                        if (mainFragment.getBorderState(photo) == SelectionStatus.PAGE_SELECTED) {
                            swipeSelectStatus = true;
                        }
                        Logger.d(LOG_TAG + "swipe", "begin is: " + from + " select status is:" + swipeSelectStatus);
                        swipeBeginPosition = from;
                    }
                    for (int i = from; i <= to; i++) {
                        setItemSelected(i, !swipeSelectStatus);
                    }
                    if (max > -1 && max > to) {
                        Logger.d(LOG_TAG + "swipe", "Unselect items: ");
                        for (int i = to + 1; i <= max; i++) {
                            if (i != from) {
                                setItemSelected(i, swipeSelectStatus);
                            }
                        }
                    }
                    if (min > -1) {
                        Logger.d(LOG_TAG + "swipe", "min > -1: ");
                        for (; min < from; min++) {
                            setItemSelected(min, swipeSelectStatus);
                        }
                    }
                }
            }

            @Override
            public void onSwipeRangeEnd() {
                // The reset waits 500 ms, so a long press arriving within that window still sees
                // swipeBeginPosition set and does not open the browser.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeBeginPosition = -1;
                        swipeSelectStatus = false;
                        Logger.d(LOG_TAG + "swipe", "_swipeBeginPosition set to -1");
                    }
                }, 500L);
            }
        });
        photoGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Album rows span the whole row: positions below the adapter's album count take every column
     * and all others take one cell. Albums therefore come first in the adapter, an order the
     * position arithmetic elsewhere (adapter position = photo index + album count) also relies on.
     * An adapter exception falls back to one cell.
     */
    protected CusGridLayoutManager createLayoutManager(RecyclerView recyclerView) {
        final CusGridLayoutManager layoutManager = new CusGridLayoutManager(recyclerView.getContext(), gridColumns, 1, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    // albums take the whole row
                    if (position < getPhotoAdapter().getAlbumCount()) {
                        return layoutManager.getSpanCount();
                    }
                } catch (Exception e) {
                }
                return 1;
            }
        });
        return layoutManager;
    }

    /**
     * Rebinds one photo cell only when it is currently laid out; off-screen positions are rebound
     * by the RecyclerView when they scroll in, and album rows are left alone.
     */
    protected void refreshItem(int position) {
        Photo photo = getPhotoAdapter().getItem(position);
        if (photo == null) {
            Logger.e(LOG_TAG, "photo = null");
            return;
        }
        View holder = gridLayoutManager.findViewByPosition(position);
        if (holder == null)
            return;
        if (!isAlbumAt(photo, position)) {
            getPhotoAdapter().notifyItemChanged(position);
        }
    }

    /**
     * set images to select status
     *
     * @param position
     * @param selected
     */
    protected void setItemSelected(int position, boolean selected) {
        // Brings one position to the wanted state and returns at once when the parent already
        // reports PAGE_SELECTED exactly when selected is true. Off-screen cells change through
        // selectPhotoAt or unselectPhotoAt and are rebound on the UI thread; visible cells go
        // through the parent's click toggle with their image view.
        Logger.d(LOG_TAG, "position:" + position + "is selected:" + selected);
        if (currentAlbum == null)
            return;
        Photo photo = getPhotoAdapter().getItem(position);
        if (photo == null) {
            Logger.e(LOG_TAG, "photo = null");
            return;
        }
        if ((mainFragment.getBorderState(photo) == SelectionStatus.PAGE_SELECTED) == selected) {
            return;
        }
        View holder = gridLayoutManager.findViewByPosition(position);
        if (holder == null) {
            Logger.d(LOG_TAG, "setSelected position:" + position + "is null\ufffd\ufffd");
            if (selected) {
                selectPhotoAt(position, mainFragment.getActivity(), currentAlbum, false);
            } else {
                unselectPhotoAt(position);
            }
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getPhotoAdapter().notifyItemChanged(position);
                }
            });
            return;
        }
        BorderImageView img = (BorderImageView) holder.findViewById(R.id.image);
        if (img != null) {
            // A drag may pass over cells marked unselectable; they are made selectable before the
            // toggle.
            if (!img.isCanSelected()) {
                img.setCanSelected(true);
            }
            // The parent's toggle flips state, so it is skipped when the view already shows the
            // wanted state; a cell selected on another page counts as selected here.
            if ((img.getSelectedStatus() == SelectionStatus.PAGE_SELECTED || img.getSelectedStatus() == SelectionStatus.OTHER_PAGE_SELECTED) && selected) {
                return;
            }
            if (img.getSelectedStatus() == SelectionStatus.NONE_SELECTED && !selected) {
                return;
            }
            // check selectable
            if (!isAlbumAt(photo, position)) {
                // preload the thumbnail
                boolean isLocalFile = UriScheme.ofUri(photo.lowResPath) == UriScheme.FILE;
                PhotoLoader.getInstance().loadImage(photo.lowResPath, LibraryManager.getThumbnailDisplayOptions(isLocalFile), null);
                mainFragment.onPhotoClicked(currentAlbum.name, photo, currentAlbum, img, false);
                getAlbumManager().rememberPosition(currentAlbum, source, position);
                currentAlbum.latestPosition = position;
                mainFragment.setLatestAlbum(currentAlbum);
                updateSelectButton();
                getActivity().runOnUiThread(() -> notifyItemAt(position));
            }
            mainFragment.setPendingFlag(true);
            mainFragment.updateSelectionViews();
            mainFragment.getActivity().invalidateOptionsMenu();
        }
        // Every path that reaches the end updates the remembered position and the date-group
        // header, including album cells and cells without an image view.
        currentAlbum.latestPosition = position;
        getAlbumManager().rememberPosition(currentAlbum, source, position);
        getPhotoAdapter().invalidateDateTitle(photo.dateTitle);
    }

    private void notifyItemAt(int position){
        getPhotoAdapter().notifyItemChanged(position);
    }

    @Override
    public Album getCurrentAlbum() {
        return currentAlbum;
    }

    @Override
    public void onSourceChanged(PhotoSource newSource, Album album) {
        // Remembers the source and album the parent is switching to; clearPendingAlbum later drops
        // them and reselects the parent's tab once this page's loading reports back. Subclasses
        // can refuse to adopt the album by overriding acceptsPendingAlbum.
        pendingSource = newSource;
        pendingAlbum = album;
        if (acceptsPendingAlbum()) {
            currentAlbum = pendingAlbum;
        }
    }

    /**
     * Parses a query string into a Bundle of UTF-8-decoded strings. Example: a=1&b&c=x=y gives a
     * mapped to 1 and b mapped to an empty value, while c splits into three parts and is dropped;
     * a later duplicate key overwrites an earlier one, and null input gives an empty Bundle.
     */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2) {
                        params.putString(URLDecoder.decode(v[0], "UTF-8"),
                                URLDecoder.decode(v[1], "UTF-8"));
                    } else if (v.length == 1) {
                        params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }

    /**
     * Hook for subclasses; the base version uses the item's own album flag and treats null as not
     * an album.
     */
    protected boolean isAlbumAt(Photo photo, int position) {
        if (photo == null) return false;
        return photo.isAlbum();
    }

    /**
     * binding is cleared after super. onPhotoSelected and shouldOpenAlbum test it for null to detect
     * a destroyed view.
     */
    @Override
    public void onDestroyView() {
        // The layout listener only removes itself after its first layout, so it is removed here in
        // case that never happened.
        if (photoGrid != null) {
            photoGrid.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (mainFragment != null && mainFragment.getActivity() != null) {
            LocalBroadcastManager.getInstance(mainFragment.getActivity()).unregisterReceiver(cartDateReceiver);
        }
        super.onDestroyView();
        binding = null;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.d(LOG_TAG, "onAttach: source = " + source + " this = " + this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(LOG_TAG, "onCreate: source = " + source + " this = " + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(LOG_TAG, "onPause: source = " + source + " this = " + this);
        // Leaving the page restores any soft-input mode the login state changed.
        setSoftInputAdjust(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(LOG_TAG, "onDestroy: source = " + source + " this = " + this);
        // Helper bitmaps are recycled and both bulk tasks are cancelled with interruption allowed;
        // failures are only printed.
        if (helper != null) {
            helper.recycleBitmaps();
        }
        try {
            if (albumLoadTask != null) {
                albumLoadTask.cancel(true);
            }
            if (photoLoadTask != null) {
                photoLoadTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(LOG_TAG, "onDetach() called with:   source = " + source + " this = " + this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // photo captured with the camera
        if (requestCode == CAMERA_REQEST && resultCode == Activity.RESULT_OK) {
            onPhotoCaptured(cameraImagePath);
        }
    }

    private void onPhotoCaptured(String path) {
        if (mainFragment != null) {
            mainFragment.addLocalPhoto(path);
        }
    }

    public void release() {
        // Detaches click handling and the adapter from the grid and sets released, after which
        // loader callbacks and the WebView client return early.
        Logger.d(LOG_TAG, "release() called with:   source = " + source + " this = " + this);
        webView = null;
        released = true;
        if (photoGrid != null) {
            RecyclerItemClickSupport.removeFrom(photoGrid);
            photoGrid.setAdapter(null);
        }
    }

    // Select Photo Init Implements --------------------------------

    @Override
    public boolean checkReady() {
        // Chooses between login and photo list: a logged-in album manager moves the page to
        // PhotoList and loads the grid; otherwise, when a WebView exists, it posts ShowLoginEvent,
        // shows the login page and loads the start URL. It returns the login state, and false
        // early when the parent has no album managers or this fragment is not added.
        if (mainFragment.fragmentsBySource == null) {
            Logger.e(LOG_TAG, "onPageScrolled--->providers==null!");
            return false;
        }
        // bypass if not attached
        if (!isAdded()) {
            return false;
        }
        boolean avA = getAlbumManager().isLoggedIn();
        if (avA) {
            showLoading(getString(R.string.app_connecting),
                    getString(R.string.select_loading_label));
            setState(SelectMode.PhotoList);
            setupGridSource(false);
        } else if (webView != null) {
            EventDispatcher.getDefault().post(new ShowLoginEvent());
            setState(SelectMode.Login);
            showLoading(getString(R.string.app_connecting),
                    getString(R.string.select_loading_label));
            // Load navigator start url
            currentAlbum = getAlbumManager().getCurrentAlbum();
            loadStartUrl();
        }
        return avA;
    }

    protected void loadStartUrl() {
        webView.requestFocus(View.FOCUS_DOWN);
        // The start URL comes from the album manager's getSourceName; an empty value loads
        // nothing.
        String url = getAlbumManager().getSourceName();
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    protected void refreshOnResume() {
        // When not in print mode and the full-screen browser flagged changes, the grid is
        // refreshed from the browser's result; otherwise the list reloads cleanly while
        // initialLoad is true, or just rebinds, and the grid scrolls to the album's latest
        // position unless that is -1 or 0.
        try {
            if (!mainFragment.isPrintMode() && FullScreenPhotoBrowserActivity.needsRefresh) {
                refreshGridFromSource();
            } else {
                refreshPhotoList(initialLoad);
                // scroll to proper position
                if (currentAlbum != null) {
                    if (currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0) {
                        photoGrid.scrollToPosition(currentAlbum.latestPosition);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void refreshPhotoList(boolean cleanState) {
        // Acts only in PhotoList state; a clean request asks the album manager for a full reload,
        // otherwise the existing items are rebound.
        if (state == SelectMode.PhotoList) {
            if (cleanState) {
                setupGridSource(cleanState);
            } else {
                getPhotoAdapter().notifyDataSetChanged();
            }
        }
    }

    protected void refreshGridFromSource() {
        // Applies the browser's result only when its saved source is this page's: the grid
        // rebinds, the flag is cleared and the scroll target becomes the long-pressed position, or
        // the album's last selected one, plus the browser's offset. Example: pendingPosition 12
        // with offset 3 scrolls to 15. Other pages just refresh their grid.
        if ((mainFragment.adaptersBySource != null)) {
            if (FullScreenPhotoBrowserActivity.needsRefresh && mainFragment.getSavedSource() == source) {
                onFolderChanged();
                FullScreenPhotoBrowserActivity.needsRefresh = false;
                if (pendingPosition != -1) {
                    currentAlbum.latestPosition = pendingPosition +
                            FullScreenPhotoBrowserActivity.positionOffset;
                } else {
                    currentAlbum.latestPosition = currentAlbum.lastSelectedPhotoPosition +
                            FullScreenPhotoBrowserActivity.positionOffset;
                }
                photoGrid.scrollToPosition(currentAlbum.latestPosition);
            } else {
                Logger.d(getClass().getSimpleName(), "onResume refreshGridSource()");
                refreshGridSource();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes back inside a sub-album by jumping to the album manager's current album and
        // reloading; at the top level, in Login or in any other state it returns false so the
        // caller handles back.
        if (state != SelectMode.Login) {
            if (state == SelectMode.PhotoList) {
                if (getAlbumManager().isSameAlbum(currentAlbum)) {
                    // already top level album
                    return false;
                }
                currentAlbum = getAlbumManager().getCurrentAlbum();
                pendingAlbum = null;
                onFolderChanged();
                setupGridSource(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean goBackAlbum() {
        // Works like onBackPressed, but moves to the album resolveAlbum gives for the current one
        // instead of the manager's current album.
        if (state != SelectMode.Login) {
            if (state == SelectMode.PhotoList) {
                if (getAlbumManager().isSameAlbum(currentAlbum)) {
                    // already top level album
                    return false;
                }
                currentAlbum = getAlbumManager().resolveAlbum(currentAlbum);
                pendingAlbum = null;
                onFolderChanged();
                setupGridSource(false);
                return true;
            }
        }
        return false;
    }

    // ProgressBar Implements --------------------------------
    public void showProgressBar() {
        if (progressBar != null) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Show progress bar
     *
     * @param title   null if you don't need title
     * @param message
     */
    public void showLoading(String title, String message) {
        if (progressBar != null) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void hideProgressBar() {
        // INVISIBLE rather than GONE keeps the bar's layout space, so the grid does not shift when
        // it hides.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    //--SetState Implements---------------------------------------------------------------------------------

    public void setState(SelectMode state) {
        // The WebView is visible only in Login, and entering Login clears the parent's pending
        // flag. In print mode Login switches the window to resize for the keyboard and any other
        // state restores the saved mode, while the parent's confirm text is shown only in
        // PhotoList; exceptions are printed and swallowed.
        try {
            if (webView != null) {
                webView.setVisibility(SelectMode.Login == state ? View.VISIBLE : View.INVISIBLE);
                if (SelectMode.Login == state) {
                    mainFragment.setPendingFlag(false);
                    webView.requestFocus(View.FOCUS_DOWN);
                }
            }
            this.state = state;
            updateSelectButton();
            if (mainFragment.isPrintMode()) {
                if (state == SelectMode.Login) {
                    setSoftInputAdjust(true);
                } else {
                    setSoftInputAdjust(false);
                }
                if (SelectMode.PhotoList == state) {// show confirm button
                    mainFragment.setConfirmText(AppResources.getString(R.string.text_confirm));
                } else {
                    mainFragment.setConfirmText(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean updateSelectButton() {
        // With no photos the bottom bar is hidden. Otherwise it is shown; the select button is
        // hidden in single, add-to-pop and no-duplicate pop modes, and in other modes it shows the
        // select text when isSelectionComplete holds and the cancel text otherwise. The result is
        // always true.
        bottomBar = binding.bottomBar;
        int photoCount = getPhotoAdapter().getPhotoCount();
        if (photoCount > 0) {
            bottomBar.setVisibility(View.VISIBLE);
            if (mainFragment.isSingleMode() || mainFragment.isAddToPop() || mainFragment.isPopNoDuplicate()) {
                selectButton.setVisibility(View.GONE);
            } else {
                selectButton.setVisibility(View.VISIBLE);
                if (isSelectionComplete()) {
                    selectButton.setText(getString(R.string.text_select));
                } else {
                    selectButton.setText(getString(R.string.text_cancel));
                }
            }
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * In picker mode the bar shows only the camera button and the divider. It is hidden when
     * setBottomBarVisible(false) hid it or outside picker mode.
     */
    @Override
    public void setBottomBarVisible(boolean show) {
        bottomBarVisible = show;
        updateBottomBar();
    }

    public void updateBottomBar() {
        // The bar is hidden when the parent is known and either the caller hid it or print mode is
        // off; otherwise it becomes a camera bar with select and preview hidden and camera and
        // divider shown. Without a bar view nothing happens.
        if (bottomBar != null) {
            if (mainFragment != null && (!bottomBarVisible || !mainFragment.isPrintMode())) {
                bottomBar.setVisibility(View.GONE);
            } else {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.setBackgroundResource(R.color.bottom_bar_background);
                TextView button = binding.selectButton;
                if (button != null) {
                    button.setVisibility(View.GONE);
                }
                ImageView preview = binding.previewButton;
                if (preview != null) {
                    preview.setVisibility(View.GONE);
                }
                View camera = binding.cameraButton;
                if (camera != null) {
                    camera.setVisibility(View.VISIBLE);
                }
                View divider = binding.divider;
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //--Refresh Implements-------------------------------------------------------------------------------
    /**
     * refresh grid data
     */
    public void refreshGridSource() {
        // An adapter that already holds items is only reattached and rebound; an empty or missing
        // adapter triggers a non-clean load.
        if (mainFragment == null) {
            Logger.e(LOG_TAG, "refreshGridSource: parentActivity = null");
            return;
        }
        PhotoAlbumRecycleViewAdapter adapter = getPhotoAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            photoGrid.setAdapter(getPhotoAdapter());
            getPhotoAdapter().notifyDataSetChanged();
        } else {
            setupGridSource(false);
        }
    }

    @Override
    public void setupGridSource(boolean cleanState) {
        // The spinner is shown first, and the load is skipped while the album manager reports it
        // is loading, leaving the running load in charge. The log line reads state, so state must
        // not be null here.
        Logger.d("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + (currentAlbum != null
                ? currentAlbum.id : null));
        showProgressBar();
        if (photoGrid != null && getPhotoAdapter() != null && !getAlbumManager().isLoading()) {
            loadGridSource(cleanState);
        }
    }

    protected void loadGridSource(boolean cleanState) {
        // Empties the adapter and the grid's child views, pushes the PNG and square-photo flags to
        // the album manager, then hands the current album and cleanState to its canSelect; the
        // adapter is refilled only by callbacks such as onPhotoSelected, which add items.
        try {
            photoGrid.setVerticalScrollBarEnabled(true);
            photoGrid.setAdapter(getPhotoAdapter());
            getPhotoAdapter().clear();
            photoGrid.removeAllViews();
            // show grid
            photoGrid.setVisibility(View.VISIBLE);
            getAlbumManager().setNoPng(noPng);
            getAlbumManager().setSupportSquarePhoto(supportSquarePhoto);
            getAlbumManager().canSelect(currentAlbum, cleanState);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.e(LOG_TAG, "SelectPhotoFragment->setupGridSource->PhotoList:");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any permission result records in preferences that a request was shown. For the camera
        // code a grant opens the camera as the button does, and a denial or an empty result, which
        // a cancelled request gives, shows a long toast.
        PreferenceStore.instance().putBoolean("have_showed_permission_request", true);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraImagePath = CameraTools.openCamera(this, AppResources.getString(R.string.photo_app_name), AppResources.getString(R.string.photo_app_custom_path_base), CAMERA_REQEST);
                if (cameraImagePath != null) {
                    CameraTools.scanMedia(getActivity(), new File(cameraImagePath));
                }
            } else {
                ToastUtils.showLong(getContext(), AppResources.getString(R.string.permission_denial));
            }
        }
    }

    //--Event Implements--------------------------------------------------------------

    @Override
    public void onShowProgress() {
        // On the UI thread it posts LoginFinishedEvent, switches to PhotoList, hides the keyboard
        // opened for the WebView, falls back to the manager's current album when the current one
        // has no path, and loads the grid.
        if (released)
            return;
        mainFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.getDefault().post(new LoginFinishedEvent());
                hideProgressBar();
                showLoading(getString(R.string.app_connecting),
                        getString(R.string.select_loading_label));
                setState(SelectMode.PhotoList);
                DeviceInfo.hideSoftKeyboard(getActivity(), webView);
                if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty()) {
                    currentAlbum = getAlbumManager().getCurrentAlbum();
                }
                setupGridSource(false);
            }
        });
    }

    @Override
    public void onHideProgress() {
        if (released)
            return;
        // After 200 ms it shows a network-error toast only when no network is available, and in
        // every case asks the parent to hide its progress dialog.
        LibraryManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                showNetworkError();
            }
        }, 200L);
    }

    protected void showNetworkError() {
        if (!DisplayUtils.isNetworkAvailable(getContext())) {
            if (getActivity() != null) {
                ToastHelper.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
        try {
            mainFragment.hideProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNoPhotos() {
        // An empty source is handled like a logged-out one: the page returns to Login and
        // checkReady decides again whether to load the grid or the login page.
        setState(SelectMode.Login);
        checkReady();
    }

    @Override
    public void onAlbumChanged(Album album) {
        // After release only the pending tab switch is resolved. Otherwise an album that
        // isChildAlbum accepts is added unless an album row with its id already exists, a null
        // album just rebinds the grid, and then the spinner hides and the pending switch is
        // resolved.
        if (released) {
            clearPendingAlbum();
            return;
        }
        if (isChildAlbum(album, currentAlbum) && mainFragment.adaptersBySource != null) {
            if (album != null) {
                boolean isInList = false;
                for (int i = 0; i < getPhotoAdapter().getAlbumCount(); i++) {
                    // The cast relies on albums occupying the first getAlbumCount adapter
                    // positions.
                    Album item = (Album) getPhotoAdapter().getItem(i);
                    if (album.id.equals(item.id)) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) getPhotoAdapter().AddAlbum(album);
            } else {
                getPhotoAdapter().notifyDataSetChanged();
            }
        }
        hideProgressBar();
        clearPendingAlbum();
    }

    protected void clearPendingAlbum() {
        // Acts only when the parent was switching to another source: the pending pair is dropped
        // and the parent reselects its current tab; a pending switch to this same source is kept.
        if (pendingSource != null && pendingSource != source && mainFragment != null) {
            pendingSource = null;
            pendingAlbum = null;
            mainFragment.selectCurrentTab();
        }
    }

    boolean isChildAlbum(Album album, Album parent) {
        // With no parent album, the album counts when its resolved album passes isSameAlbum, the
        // top-level test; otherwise the resolved album's id must equal the parent's id. An album
        // that resolves to null never counts.
        if (parent == null) {
            return getAlbumManager().isSameAlbum(getAlbumManager().resolveAlbum(album));
        }
        if (getAlbumManager().resolveAlbum(album) != null) {
            return TextUtils.equals(parent.id, getAlbumManager().resolveAlbum(album).id);
        }
        return false;
    }

    void checkEmpty() {
        // The count includes album rows, so a page with only albums is not shown as empty.
        if (getPhotoAdapter().getItemCount() <= 0) {
            showEmptyView();
        }
    }

    @Override
    public void onPhotoSelected(Album album, final Photo photo) {
        // Adds one reported item. It is ignored once the view is destroyed or the page is
        // released, and, except on the recent-photos page, when the photo belongs to another
        // source.
        if (photo == null || mainFragment == null)
            return;
        if (binding == null)
            return;
        try {
            Logger.d(LOG_TAG, "gotPhoto start ");
            Logger.d(LOG_TAG, "gotPhoto timestamp: " + photo.timestamp);
            if (released) {
                // abort if released
                Logger.d(LOG_TAG, "gotPhoto end for released!");
                return;
            }
            if (source != PhotoSource.RecentPhotos) {
                if (photo.from != source)
                    return;
            }

            try {
                // Items for the displayed album are added, albums as album rows and photos with
                // the parent's border state copied in; items for any other album only cause a
                // rebind.
                if (matchesAlbum(currentAlbum, album)) {
                    // hide empty view
                    if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                        emptyView.setVisibility(View.INVISIBLE);
                        photoGrid.setVisibility(View.VISIBLE);
                    }
                    // add new Photo
                    if (photo.isAlbum()) {
                        getPhotoAdapter().AddAlbum((Album) photo);
                    } else {
                        // Marking the album as holding photos lets the check below raise the
                        // parent's pending flag.
                        currentAlbum._hasPhotos = true;
                        photo.currentBorderState = mainFragment.getBorderState(photo);
                        getPhotoAdapter().AddPhoto(photo);
                    }
                } else {
                    // update data changes
                    getPhotoAdapter().notifyDataSetChanged();
                }
                // continue loading if have not hit max
                if (matchesAlbum(currentAlbum, album) && album._hasPhotos) {
                    // A loaded album raises the parent's pending flag only when a callback is set
                    // and it reports no selection limit.
                    if (SelectPhotoMainFragment.callback != null && !SelectPhotoMainFragment.callback.hasSelectionLimit()) {
                        mainFragment.setPendingFlag(true);
                    }
                }
            } catch (NullPointerException nex) {
                nex.printStackTrace();
            }
            Logger.d(LOG_TAG, "gotPhoto end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean matchesAlbum(Album album, Album other) {
        // Compares by id; when either album is null, the other one must pass the manager's
        // top-level test instead.
        if (other == null) {
            return getAlbumManager().isSameAlbum(album);
        }
        if (album == null) {
            return getAlbumManager().isSameAlbum(other);
        }
        return TextUtils.equals(album.id, other.id);
    }

    protected void showEmptyView() {
        // Swaps the grid for the empty view with the page's empty message, repositions the hints,
        // hides the spinner and clears the parent's pending flag.
        if (binding.topHint != null) {
            binding.topHint.setText(getEmptyMessage());
        }
        emptyView.setVisibility(View.VISIBLE);
        updateHintLayout();
        photoGrid.setVisibility(View.INVISIBLE);
        hideProgressBar();
        mainFragment.setPendingFlag(false);
    }

    @Override
    public void onFolderChanged() {
        // Undoes the empty-view swap only if the empty view is showing, then rebinds the grid;
        // errors are printed.
        try {
            if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.INVISIBLE);
                photoGrid.setVisibility(View.VISIBLE);
            }
            getPhotoAdapter().notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected String getEmptyMessage() {
        // Overridable text shown in the top hint when the page has no items.
        return getString(R.string.emptyFolder);
    }

    public void setPendingCancel(boolean cancel) {
        cancelled = cancel;
    }

    protected void notifyItemsChanged(ArrayList<Integer> ids, SelectionStatus newStatus, ArrayList<Integer> selectedIds) {
        // Rebinds each adapter position in ids, in list order; nothing happens when the parent or
        // its adapter map is missing.
        if (mainFragment == null || mainFragment.adaptersBySource == null) {
            Logger.e(LOG_TAG, "AnimatorsTogether: parent activity is null");
            return;
        }
        int startVisible = gridLayoutManager.findFirstVisibleItemPosition();
        int endVisible = gridLayoutManager.findLastVisibleItemPosition();
        for (int i = 0; i < ids.size(); i++) {
            getPhotoAdapter().notifyItemChanged(ids.get(i));
        }
    }

    @Override
    public void onPhotoUpdated(final Photo photo, final boolean changes, final int index, final boolean added) {
        // Runs on the UI thread: added decides whether the select button and grid refresh, index
        // picks the cell to rebind with -1 meaning the whole grid, and changes decides whether
        // index is stored as the album's last selected position.
        getActivity().runOnUiThread(() -> updateAfterSelect(added, index, changes));
    }

    private void updateAfterSelect(boolean refresh, int position, boolean keepPosition) {
        if (refresh) {
            updateSelectButton();
            if (position != -1) {
                getPhotoAdapter().notifyItemChanged(position);
            } else {
                getPhotoAdapter().notifyDataSetChanged();
            }
        }
        if (keepPosition) {
            currentAlbum.lastSelectedPhotoPosition = position;
        }
    }

    // --notify data changes--------------------------------------------------------------
    public void loadPhotosInBackground() {
        // Background half of the unselect task: walks photo slots, unselects each and records its
        // adapter position, and stops when the user cancels or once as many unselections as the
        // parent had selected paths have happened. Example: with 3 selected paths the loop ends
        // after the third successful unselect; rebinding is then posted to the UI thread.
        cancelled = false;
        final ArrayList<Integer> positions = new ArrayList<>();
        final ArrayList<Integer> selectedPositions = new ArrayList<>();
        int rest = mainFragment.getSelectedPaths().size();
        int numberPhotos = getPhotoAdapter().getPhotoCount();
        int numberAlbums = getPhotoAdapter().getAlbumCount();
        for (int i = 0; i < numberPhotos && !cancelled; i++) {
            if (getPhotoAdapter().getItem(i) != null) {
                // Adapter positions are offset by the album rows: with 2 albums, photo slot 0 is
                // position 2.
                int index = i + numberAlbums;
                boolean selected = unselectPhotoAt(index);
                if (selected) {
                    rest--;
                }
                positions.add(index);
                if (rest == 0) {
                    break;
                }
            }
        }
        if (mainFragment != null) {
            mainFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    notifyItemsChanged(positions, SelectionStatus.NONE_SELECTED, selectedPositions);
                    mainFragment.getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void reloadAlbums() {
        // Starts the background task whose loop unselects this page's photos.
        startAlbumTask();
    }

    @Override
    public void updateSelectionInfo() {
        // Deselects the photo and album the parent saved, only when both exist, and refreshes the
        // parent's selection views.
        if (mainFragment == null)
            return;
        Photo photo = mainFragment.getSavedPhoto();
        Album album = mainFragment.getSavedAlbum();
        if (photo != null && album != null) {
            mainFragment.deselectIfSelected(album.name, photo, album, false);
            mainFragment.updateSelectionViews();
        }
    }

    protected boolean unselectPhotoAt(int index) {
        // Returns whether the parent actually deselected the item at index; a missing parent,
        // adapter map or item, or any exception, gives false.
        try {
            if (mainFragment == null || mainFragment.adaptersBySource == null) {
                return false;
            }
            Photo photo = getPhotoAdapter().getItem(index);
            if (photo != null) {
                return mainFragment.deselectIfSelected(currentAlbum.name, photo, currentAlbum, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    boolean hasSelectedPhotos() {
        // True when any photo on the page has an id listed in the parent's other paths;
        // confirmSelection uses it to decide whether to ask first.
        for (final Photo photo : getPhotoAdapter().getPhotoList()) {
            Object match = CollectionsKt.firstOrNull(mainFragment
                    .getOtherPaths(), s -> matchesId(photo, s));
            if (match != null) {
                return true;
            }
        }
        return false;
    }

    private static Boolean matchesId(Photo p, String s) {
        return p.id.equals(s);
    }

    // --ConfirmSelection-----------------------------------------------------------------
    public void confirmSelection() {
        // When some of these photos are already in the parent's other paths, the parent's alert is
        // shown on the UI thread and its listener starts the select task; otherwise the task
        // starts at once.
        if (hasSelectedPhotos()) {
            getActivity().runOnUiThread(() -> showConfirmDialog());
        } else {
            startSelectTask();
        }
    }

    private void showConfirmDialog() {
        mainFragment.showAlert(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSelectTask();
            }
        });
    }

    protected void loadSelectedPhotos() {
        // Background half of the select task: tries to select each photo slot without confirmation
        // and, for every accepted one, records its position and stores it as the album's
        // remembered position, so the last accepted photo wins. The rebinding runs on the UI
        // thread afterwards.
        cancelled = false;
        final ArrayList<Integer> positions = new ArrayList<>();
        final ArrayList<Integer> selectedPositions = new ArrayList<>();
        int numberAlbums = getPhotoAdapter().getAlbumCount();
        int numberPhotos = getPhotoAdapter().getPhotoCount();
        for (int i = 0; i < numberPhotos && !cancelled; i++) {
            if (getPhotoAdapter().getItem(i) != null) {
                int index = i + numberAlbums;
                // select from start
                SelectState selected = selectPhotoAt(index, mainFragment.getActivity(), currentAlbum, false);
                if (selected != null && selected.isSelectable()) {
                    if (currentAlbum != null) {
                        positions.add(index);
                        currentAlbum.latestPosition = index;
                        currentAlbum.from = getSource();
                        getAlbumManager().rememberPosition(currentAlbum, source, currentAlbum.latestPosition);
                        mainFragment.setLatestAlbum(currentAlbum);
                    }
                }
            }
        }
        getActivity().runOnUiThread(() -> onSelectionPrepared(positions, selectedPositions));
    }

    private void onSelectionPrepared(ArrayList<Integer> positions, ArrayList<Integer> selectedPositions) {
        mainFragment.updateSelectionViews();
        notifyItemsChanged(positions, SelectionStatus.PAGE_SELECTED,
                selectedPositions);
    }

    protected SelectState selectPhotoAt(final int index, final Activity activity, final Album album, final boolean confirm) {
        // Asks the parent whether the photo may be selected and, if so, selects it. With confirm
        // set, a photo selected on another page (outside the cover case) raises an alert and
        // returns CANNOT_SELECT at once, and the selection happens in the alert's listener. Single
        // mode outside print mode finishes the given activity and then runs isMultiSelect;
        // exceptions give CANNOT_SELECT.
        try {
            if (mainFragment == null || mainFragment.adaptersBySource == null || album == null) {
                return SelectState.CANNOT_SELECT;
            }
            final Photo photo = getPhotoAdapter().getItem(index);
            if (photo == null) {
                return SelectState.CANNOT_SELECT;
            }
            // The check uses currentAlbum's name and the selection uses the album argument; every
            // caller here passes currentAlbum for it.
            SelectState selectState = mainFragment.checkSelectable(currentAlbum.name, photo, activity);
            if (selectState.isSelectable()) {
                if (selectState != SelectState.COVER_CAN_SELECT && mainFragment.getBorderState(photo) == SelectionStatus.OTHER_PAGE_SELECTED && confirm) {
                    mainFragment.showAlert(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainFragment.selectPhoto(album.name, photo, album, photo.id,
                                    null, confirm);
                            activity.invalidateOptionsMenu();
                            if (mainFragment.isSingleMode() && !mainFragment.isPrintMode()) {
                                activity.finish();
                                isMultiSelect();
                            }
                            try {
                                // When the alert was raised from the full-screen browser, the
                                // browser's own selection display is refreshed.
                                if (activity instanceof FullScreenPhotoBrowserActivity) {
                                    ((FullScreenPhotoBrowserActivity) activity).refreshSelection();
                                }
                            } catch (Exception e) {
                                Logger.e(LOG_TAG, e.toString());
                            }
                        }
                    });
                    return SelectState.CANNOT_SELECT;
                }
                mainFragment.selectPhoto(album.name, photo, album, photo.id, null, confirm);
                if (mainFragment.isSingleMode() && !mainFragment.isPrintMode()) {
                    activity.finish();
                    isMultiSelect();
                }
            }
            return selectState;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SelectState.CANNOT_SELECT;
    }

    @Override
    public PhotoSource getSource() {
        return source;
    }

    @Override
    public SelectMode getState() {
        return state;
    }

    public void setMainLoading(boolean busy) {
        mainFragment.setPendingFlag(busy);
    }

    @Override
    public boolean shouldOpenAlbum(Album album) {
        hideProgressBar();
        if (!released && mainFragment != null && mainFragment.fragmentsBySource != null) {
            if (binding == null) {
                return false;
            }
            if (matchesAlbum(currentAlbum, album)) {
                mainFragment.setPendingFlag(getPhotoAdapter().getPhotoCount() > 0);
            }
            updateSelectButton();
            checkEmpty();
            // restore the positions remembered for the current album
            if (mainFragment.isReplaceMode() || AppContext.getAppName() != AppType.PhotoBooks
                    || mainFragment.getMode() == SelectPhotoMode.MODE_SELECTPHOTO_ADDPAGES) {
                // The first saved album with the same id supplies both remembered positions.
                for (Album saved : mainFragment.getAlbums()) {
                    if (matchesAlbum(currentAlbum, saved)) {
                        currentAlbum.latestPosition = saved.latestPosition;
                        currentAlbum.lastSelectedPhotoPosition = saved.lastSelectedPhotoPosition;
                        break;
                    }
                }
            }
            // A position from the album manager wins; without one (-1), the album's own
            // latestPosition is used, and -1 or 0 there scrolls to the top and stores 0. Example:
            // manager -1 with latestPosition 25 scrolls to 25.
            int savedPosition = getAlbumManager().getLatestPosition(currentAlbum, source);
            if (savedPosition == -1 && (currentAlbum == null || currentAlbum.latestPosition == -1
                    || currentAlbum.latestPosition == 0)) {
                if (photoGrid != null) {
                    photoGrid.scrollToPosition(0);
                }
                if (currentAlbum != null) {
                    currentAlbum.latestPosition = 0;
                }
            } else if (photoGrid != null) {
                photoGrid.scrollToPosition(savedPosition == -1 ? currentAlbum.latestPosition : savedPosition);
            }
            if (mainFragment != null) {
                mainFragment.setLatestAlbum(currentAlbum);
            }
            if (currentAlbum == null) {
                return false;
            }
            clearPendingAlbum();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getPhotoAdapter().notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return false;
        }
        clearPendingAlbum();
        return false;
    }

    protected int getSelectedCount() {
        // Count passed to the browser: the parent's selected paths plus its other paths.
        return mainFragment.getSelectedPaths().size() + mainFragment.getOtherPaths().size();
    }

    @Override
    public boolean hasUnselectedDate(String datetitle) {
        // Returns false at the first photo whose date title matches, ignoring case, and whose
        // border state is NONE_SELECTED; otherwise true, so an empty group, a cancelled scan or a
        // missing parent map gives true.
        int numberAlbums = getPhotoAdapter().getAlbumCount();
        int numberPhotos = getPhotoAdapter().getPhotoCount();
        for (int i = 0; i < numberPhotos && !cancelled; i++) {
            if (mainFragment == null || mainFragment.adaptersBySource == null) {
                break;
            }
            Photo photo = getPhotoAdapter().getItem(i + numberAlbums);
            if (photo != null && !TextUtils.isEmpty(photo.dateTitle) && photo.dateTitle
                    .equalsIgnoreCase(datetitle)) {
                final SelectionStatus status = mainFragment.getBorderState(photo);
                if (status == SelectionStatus.NONE_SELECTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getLastSelectedIndex() {
        // Converts the album's last selected adapter position into a photo-only index by
        // subtracting the album rows, with -1 or a negative result giving 0. Example: position 7
        // with 3 album rows gives 4.
        if (currentAlbum.lastSelectedPhotoPosition != -1) {
            int photoIndex = currentAlbum.lastSelectedPhotoPosition - getPhotoAdapter().getAlbumCount();
            return photoIndex >= 0 ? photoIndex : 0;
        }
        return 0;
    }

    // only select 1 photo and maintain cover
    private void reselectNeighbor(Photo current) {
        // Finds the first other photo the parent shows as selected on some page but neither NONE
        // nor OTHER_PAGE, and when both it and the current photo are PAGE_SELECTED rebinds that
        // cell so its border is redrawn.
        int offset = getPhotoAdapter().getAlbumCount();
        int photoCount = getPhotoAdapter().getPhotoCount();
        Photo pageSelected = null;
        int position = -1;
        for (int i = 0; i < photoCount && !cancelled; i++) {
            if (mainFragment == null || mainFragment.adaptersBySource == null) {
                break;
            }
            pageSelected = getPhotoAdapter().getItem(i + offset);
            if (pageSelected != null && pageSelected.id != current.id && mainFragment.getBorderState(pageSelected) != SelectionStatus
                    .NONE_SELECTED && mainFragment.getBorderState(pageSelected) != SelectionStatus.OTHER_PAGE_SELECTED) {
                position = getPhotoAdapter().getPositionFromPhoto(pageSelected);
                break;
            }
        }
        if (position != -1 && mainFragment.getBorderState(pageSelected) == SelectionStatus.PAGE_SELECTED && mainFragment.getBorderState(current) == SelectionStatus
                .PAGE_SELECTED) {
            refreshItem(position);
        }
    }

    /**
     * check if selection complete
     *
     * @return true if already reached max quota
     */
    @Override
    public boolean isSelectionComplete() {
        // True when every non-null photo on the page has an id among the parent's selected paths,
        // or when a quota exists and its used count has reached its limit. Example: 50 of 50 used
        // gives true even with unselected photos, while no quota or 49 of 50 falls back to the
        // per-photo check; an empty page counts as complete.
        int numberAlbums = getPhotoAdapter().getAlbumCount();
        int numberPhotos = getPhotoAdapter().getPhotoCount();
        boolean available = true;
        for (int i = 0; i < numberPhotos && !cancelled; i++) {
            if (mainFragment == null || mainFragment.adaptersBySource == null) {
                break;
            }
            Photo photo = getPhotoAdapter().getItem(i + numberAlbums);
            if (photo == null)
                continue;
            Object match = CollectionsKt.firstOrNull(mainFragment
                    .getSelectedPaths(), s -> isSamePhotoId(photo, s));
            if (match == null) {
                available = false;
                break;
            }
        }
        if (LibraryManager.getInstance()
                .getQuota() == null || LibraryManager.getInstance().getQuota().getUsed() < LibraryManager.getInstance().getQuota().getLimit()) {
            return available;
        } else {
            return true;
        }
    }

    private static Boolean isSamePhotoId(Photo p, String s) {
        return p.id.equals(s);
    }

    public boolean openLastSelected() {
        // Opens the browser at getLastSelectedIndex; errors are printed and the result is always
        // false.
        try {
            openFullScreenBrowser(getLastSelectedIndex());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

//---------------------------------------------------------------------------------------------

    public boolean openFullScreenBrowser(int index) {
        // Never opens in print mode or when the page has no photos. It collects the photo paths
        // into photoPaths, passes mode flags, the start index and the selected count in a Bundle,
        // and registers this fragment as the browser's static select-status manager before
        // starting it, so the browser can reach the checker methods below. The result is always
        // false.
        try {
            if (mainFragment.isPrintMode()) {
                return false;
            }
            photoPaths = getSelectedItemsForPreview();
            if (photoPaths == null || photoPaths.size() <= 0)
                return false;
            Intent intent = new Intent(mainFragment.getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFromHalfScreenSelectPhoto", mainFragment.isInFlow());
            bundle.putBoolean("isFromSingleModeSelectPhoto", mainFragment.isSingleMode());
            bundle.putInt("CurrentPosition", index);
            bundle.putInt("SelectedItems", getSelectedCount());
            bundle.putBoolean("singlemode", mainFragment.isSingleMode());
            bundle.putInt("mode", mainFragment.getMode().ordinal());
            bundle.putBoolean("forceEnableSelectMode", mainFragment.isAllowMultiple());
            bundle.putBoolean("IsLocalPhotoPreview", getSource() == PhotoSource.Local);
            intent.putExtras(bundle);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            mainFragment.getActivity().startActivity(intent);
            mainFragment.getActivity().overridePendingTransition(R.anim.fullscreen_enter, R.anim.fullscreen_exit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected ArrayList<String> getSelectedItemsForPreview() {
        // Lists the low-resolution paths of every non-album photo in adapter order, selected or
        // not, so an index into this list matches getPhotoIndex.
        ArrayList<String> paths = new ArrayList<String>();
        if (getPhotoAdapter() != null) {
            List<Photo> photos = getPhotoAdapter().getPhotoList();
            if (photos != null) {
                for (Photo photo : photos) {
                    if (!photo.isAlbum()) {
                        paths.add(getLowResPath(photo));
                    }
                }
            }
        }
        return paths;
    }

    protected String getLowResPath(Photo p) {
        // Overridable path used for preview lists and for the url comparisons in findPhotoIndex
        // and isSamePath.
        if (p != null)
            return p.lowResPath;
        return null;
    }

    @Override
    public boolean isPathValid(String url) {
        // True when the photo at url is selected in any state other than NONE_SELECTED; an unknown
        // url or missing parent map gives false.
        if ((mainFragment == null) || (mainFragment.adaptersBySource == null))
            return false;
        int index = findPhotoIndex(url);
        if (index == -1)
            return false;
        Photo photo = getPhotoAdapter().getItem(index);
        if (photo != null && mainFragment.getBorderState(photo) != SelectionStatus.NONE_SELECTED) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPathLocal(String url) {
        // True when the photo at url is PAGE_SELECTED; unlike isPathValid, an unknown url gives
        // true.
        if ((mainFragment == null) || (mainFragment.adaptersBySource == null))
            return false;
        int index = findPhotoIndex(url);
        if (index == -1)
            return true;
        Photo photo = getPhotoAdapter().getItem(index);
        if (photo != null && mainFragment.getBorderState(photo) == SelectionStatus.PAGE_SELECTED) {
            return true;
        }
        return false;
    }

    @Override
    public SelectState checkPhotoAccess(String path, Activity activity) {
        // Selects the photo at path with confirmation, so a photo selected on another page raises
        // the alert, and records its position as the album's latest; an unknown path returns
        // CANNOT_SELECT.
        int index = findPhotoIndex(path);
        SelectState selectState = SelectState.CANNOT_SELECT;
        if (index != -1) {
            selectState = selectPhotoAt(index, activity, currentAlbum, true);
            selectState.isSelectable();
            if (currentAlbum != null && mainFragment != null) {
                currentAlbum.latestPosition = index;
                currentAlbum.from = getSource();
                try {
                    getAlbumManager().rememberPosition(currentAlbum, source, index);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mainFragment.setLatestAlbum(currentAlbum);
            }
        }
        return selectState;
    }

    @Override
    public boolean isPathRemote(String path) {
        // Unselects the photo at path and records its position as the album's latest; the result
        // is false in every case.
        int index = findPhotoIndex(path);
        if (index != -1) {
            unselectPhotoAt(index);
            if (currentAlbum != null && mainFragment != null) {
                currentAlbum.latestPosition = index;
                getAlbumManager().rememberPosition(currentAlbum, source, index);
                mainFragment.setLatestAlbum(currentAlbum);
            }
        }
        return false;
    }

    @Override
    public boolean isMultiSelect() {
        // Ends a pick: single mode saves and finishes unless pages are being added; otherwise the
        // host activity finishes when in the flow, or the parent's selection views refresh. Always
        // returns true.
        if (mainFragment.isSingleMode()) {
            // in single select mode, save and close panel
            if (mainFragment.getMode() != SelectPhotoMode.MODE_SELECTPHOTO_ADDPAGES) {
                mainFragment.saveAndFinish();
            }
        } else {
            if (mainFragment.isInFlow()) {
                // opened from the half screen picker, close it
                mainFragment.getActivity().finish();
            } else {
                // otherwise show the button panel
                mainFragment.updateSelectionViews();
            }
        }
        return true;
    }

    @Override
    public ArrayList<String> getSelectedItems() {
        // Paths gathered by the most recent openFullScreenBrowser call; an empty list before any
        // call.
        return photoPaths;
    }

    protected int findPhotoIndex(String url) {
        // Returns the adapter position, album rows included, of the first photo whose
        // low-resolution path equals url ignoring case, or -1 for a null or unknown url; without
        // the parent's adapter map it returns 0, and an exception keeps the last value found.
        if ((mainFragment == null) || (mainFragment.adaptersBySource == null))
            return 0;
        int index = -1;
        if (url == null) return index;
        try {
            int numberAlbums = getPhotoAdapter().getAlbumCount();
            int numberPhotos = getPhotoAdapter().getPhotoCount();
            for (int i = 0; i < numberPhotos; i++) {
                Photo photo = getPhotoAdapter().getItem(i + numberAlbums);
                if (photo == null)
                    continue;
                if (photo.isAlbum()) continue;
                if (isSamePath(url, photo)) {
                    index = i + numberAlbums;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return index;
    }

    protected boolean isSamePath(String url, Photo photo) {
        // An empty url never matches.
        if (TextUtils.isEmpty(url)) return false;
        boolean ret = url.equalsIgnoreCase(getLowResPath(photo));
        return ret;
    }

    protected int getPhotoIndex(Photo photo) {
        // Converts a photo into its index among photos only, walking the positions after the album
        // rows. Example: with 2 album rows, the photo at adapter position 5 gives 3; when nothing
        // matches the result is one past the last photo walked.
        int numberAlbums = getPhotoAdapter().getAlbumCount();
        int numberPhotos = getPhotoAdapter().getPhotoCount();
        int index = 0;
        for (int i = numberAlbums; i < numberPhotos + numberAlbums; i++, index++) {
            Photo p = getPhotoAdapter().getItem(i);
            if (p != null) {
                if (p.isAlbum()) {
                    index--;
                } else if (isSamePhoto(p, photo)) {
                    return index;
                }
            }
        }
        return index;
    }

    protected boolean isSamePhoto(Photo p1, Photo p2) {
        // Two photos match on equal non-empty full paths or equal non-empty low-resolution paths,
        // ignoring case; nulls never match.
        if (p1 != null && p2 != null) {
            if (!TextUtils.isEmpty(p1.path) && !TextUtils.isEmpty(p2.path)
                    && p1.path.equalsIgnoreCase(p2.path)) {
                return true;
            }
            if (!TextUtils.isEmpty(p1.lowResPath) && !TextUtils.isEmpty(p2.lowResPath)
                    && p1.lowResPath.equalsIgnoreCase(p2.lowResPath)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLandscape() {
        // Landscape here means the default display is wider than tall in pixels.
        Display display = ((WindowManager) getActivity().getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Logger.d("SelectPhotoFragment", "isLandscape--->metrics = (" + width + ", " + height + ")");
        boolean landscape = width > height;
        return landscape;
    }

    @Override
    public void setPremadeEnabled(boolean enabled) {
        // Forwarded to the helper, so it has no effect outside the app type that creates one.
        if (helper != null)
            helper.setPremadeEnabled(enabled);
    }


    private void onSizeChanged(int width, int height) {
        // Recomputes columns and cell size: landscape uses 8 columns and divides the given width,
        // portrait uses 3 in print mode or 4, swaps the edges so screenWidth holds the larger, and
        // divides the shorter edge minus the column count. Example: portrait 1080x2340 with 4
        // columns gives (1080 - 4) / 4 = 269 pixels.
        if (photoGrid != null && getActivity() != null) {
            if (isLandscape()) {
                this.screenWidth = width;
                this.screenHeight = height;
                gridColumns = 8;
            } else {
                this.screenWidth = height;
                this.screenHeight = width;
                gridColumns = mainFragment.isPrintMode() ? 3 : 4;
                width = this.screenHeight - gridColumns;
            }
            gridLayoutManager.setSpanCount(gridColumns);
            int photoWidth = width / gridColumns;
            if (mainFragment != null) {
                // The parent gets a square cell size, the same value for width and height.
                mainFragment.setupImageSize2(photoWidth, photoWidth);
            }
            updateHintLayout();
        }
    }

    private void updateHintLayout() {
        // In landscape with a laid-out grid shorter than 120 dp, or a short screen edge under 120
        // dp, the top hint hides and the bottom hint is centred; otherwise the bottom hint sits
        // above the llBottom view and the top hint shows. A grid not yet laid out, height 0, takes
        // the last branch.
        if (photoGrid.getHeight() > 0 && (photoGrid.getHeight() < DisplayUtils.dipToPixels(getContext(), 120.0F) ||
                /*virtual button*/
                screenHeight < DisplayUtils.dipToPixels(getContext(), 120.0F)) && isLandscape()) {
            //place at center
            if (topHint != null) {
                topHint.setVisibility(View.INVISIBLE);
            }
            if (bottomHint != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomHint
                        .getLayoutParams();
                // A value of 0 clears a rule, so each branch clears the rule the other branch set
                // instead of stacking both.
                layoutParams.addRule(RelativeLayout.ABOVE, 0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                bottomHint.setLayoutParams(layoutParams);
            }
        } else if (photoGrid.getHeight() >= DisplayUtils.dipToPixels(getContext(), 120.0F) && !isLandscape()) {
            //place at bottom
            if (bottomHint != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomHint
                        .getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.llBottom);
                bottomHint.setLayoutParams(layoutParams);
            }
            if (topHint != null) {
                topHint.setVisibility(View.VISIBLE);
            }
        } else {
            //place above bottom
            if (bottomHint != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomHint
                        .getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.llBottom);
                bottomHint.setLayoutParams(layoutParams);
            }
            if (topHint != null) {
                topHint.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void loadUrl(final String url) {
        // Loads on the UI thread and skips when the activity is gone or finishing.
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    private void setSoftInputAdjust(boolean enable) {
        // Enabling saves the window's mode only when none is saved and switches to ADJUST_RESIZE,
        // so repeated enables keep the first saved mode; disabling restores that mode only if this
        // fragment changed it, then forgets it.
        if (enable) {
            if (getActivity() != null) {
                if (originalSoftInputMode < 0) {
                    originalSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
                }
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                softInputChanged = true;
            }
        } else {
            if (getActivity() != null && softInputChanged && originalSoftInputMode >= 0) {
                getActivity().getWindow().setSoftInputMode(originalSoftInputMode);
                softInputChanged = false;
                originalSoftInputMode = -1;
            }
        }
    }

    protected PhotoAlbumRecycleViewAdapter getPhotoAdapter() {
        // Looked up in the parent's map on every call, so it needs mainFragment and its map to be
        // non-null; many callers check adaptersBySource first for this reason.
        return mainFragment.adaptersBySource.get(source);
    }

    protected BaseAlbumSelector getAlbumManager() {
        // With no album manager registered for this source the host activity is finished and null
        // is returned.
        BaseAlbumSelector ap = (BaseAlbumSelector) mainFragment.fragmentsBySource.get(source);
        if (ap == null) {
            try {
                getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ap;
    }

    protected SelectPhotoMainFragment getMainFragment() {
        return (SelectPhotoMainFragment) getParentFragment();
    }

    protected WebViewClient createWebViewClient() {
        // Overridable factory for the login page client.
        return new WebViewClient(this);
    }

    @Override
    public void onLoadError() {
    }

    protected boolean acceptsPendingAlbum() {
        // Hook read by onSourceChanged; the base class always adopts the pending album.
        return true;
    }

    /**
     * Login page client that holds the fragment weakly, so a pending page load does not keep the
     * fragment alive; when a page finishes on a live, unreleased fragment it hides the spinner and
     * hands the URL to the album manager.
     */
    public static class WebViewClient extends android.webkit.WebViewClient {

        protected WeakReference<SelectPhotoFragment> fragmentRef;

        WebViewClient(SelectPhotoFragment fragment) {
            if (fragment != null)
                fragmentRef = new WeakReference<>(fragment);
        }

        public WebViewClient() {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SelectPhotoFragment fragment = fragmentRef.get();
            if (fragment != null && !fragment.released) {
                super.onPageFinished(view, url);
                fragment.hideProgressBar();
                fragment.getAlbumManager().onSourceChanged(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself.
            return false;
        }
    }

    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public boolean canDrag() {
        return false;
    }

    public void startSelectTask() {
        // Each call builds a fresh one-thread executor, so the task does not queue behind
        // AsyncTasks on the shared serial executor; any running select or unselect task is
        // cancelled first, so at most one bulk task is referenced.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        int CORE_POOL_SIZE = 1;
        int MAX_THREAD_NUMBER = 1;
        long KEEP_ALIVE_TIME = 0;
        TimeUnit keepAliveUnit = TimeUnit.MILLISECONDS;
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_THREAD_NUMBER,
                KEEP_ALIVE_TIME, keepAliveUnit, queue);

        if (photoLoadTask != null) {
            photoLoadTask.cancel(true);
            photoLoadTask = null;
        }

        if (albumLoadTask != null) {
            albumLoadTask.cancel(true);
            albumLoadTask = null;
        }

        photoLoadTask = new SelectPhotosTask();
        photoLoadTask.executeOnExecutor(threadPoolExecutor);
    }

    public void startAlbumTask() {
        // Same setup as startSelectTask, but runs the unselect task instead.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        int CORE_POOL_SIZE = 1;
        int MAX_THREAD_NUMBER = 1;
        long KEEP_ALIVE_TIME = 0;
        TimeUnit keepAliveUnit = TimeUnit.MILLISECONDS;
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_THREAD_NUMBER,
                KEEP_ALIVE_TIME, keepAliveUnit, queue);

        if (photoLoadTask != null) {
            photoLoadTask.cancel(true);
            photoLoadTask = null;
        }

        if (albumLoadTask != null) {
            albumLoadTask.cancel(true);
            albumLoadTask = null;
        }

        albumLoadTask = new RefreshPhotosTask();
        albumLoadTask.executeOnExecutor(threadPoolExecutor);
    }

    /**
     * Background select: shows a cancelable progress dialog, runs loadSelectedPhotos off the UI
     * thread, then refreshes the parent, hides the dialog and rebinds the grid; errors after
     * execution are swallowed.
     */
    private class SelectPhotosTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... args) {
            // start task now
            loadSelectedPhotos();
            return true;
        }

        @Override
        protected void onPreExecute() {
            mainFragment.showProgress(getString(R.string.loading_title),
                    getString(R.string.select_loading_label));
            // Cancelling sets the flag the loop checks between items, so photos already selected
            // stay selected, and the dialog is hidden at once.
            mainFragment.progressDialog.setCancelable(true);
            mainFragment.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    setPendingCancel(true);
                    mainFragment.hideProgress();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                setMainLoading(true);
                mainFragment.updateSelectionViews();
                if (mainFragment.getActivity() != null)
                    mainFragment.getActivity().invalidateOptionsMenu();
                mainFragment.hideProgress();
                getPhotoAdapter().notifyDataSetChanged();
                super.onPostExecute(result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Background unselect with a non-cancelable dialog: runs loadPhotosInBackground and sets the
     * parent's pending flag on the worker thread, then refreshes the parent, the select button and
     * the grid when done.
     */
    private class RefreshPhotosTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... args) {
            // start task now
            System.currentTimeMillis();
            loadPhotosInBackground();
            mainFragment.setPendingFlag(true);
            return true;
        }

        @Override
        protected void onPreExecute() {
            mainFragment.showProgress(getString(R.string.reload_title),
                    getString(R.string.select_loading_label));
            mainFragment.progressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mainFragment.updateSelectionViews();
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
            updateSelectButton();
            mainFragment.hideProgress();
            getPhotoAdapter().notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }
}
