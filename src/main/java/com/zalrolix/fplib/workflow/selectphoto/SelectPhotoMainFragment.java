/*
 * Runs a tabbed photo picker: initSources turns the app's source configuration into an ordered
 * list of photo sources, initSourceFragments builds one child view and one album provider per
 * source, and onViewCreated puts the children into a pager driven by an icon tab strip. Taps in a
 * child come back through onPhotoClicked, which uses the mode flags and the static callback to
 * select, deselect, ask for confirmation, run face detection or finish. The selection is kept as
 * photo ids in selectedPaths, while alreadyPaths and otherPaths mark photos already used
 * elsewhere, which getBorderState reports. onCreateView must run initSources before
 * initSourceFragments, the bus subscriber lives from onCreate to onDestroy, and the network
 * observer lives from onResume to onPause.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppEnvironment;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.fplib.PhotoPickerContract;
import com.zalrolix.fplib.PrintProvider;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.StringResources;
import com.zalrolix.fplib.events.EnableFilterEvent;
import com.zalrolix.fplib.events.HalfScreenEvent;
import com.zalrolix.fplib.events.LaunchLoginViewWithinFlowEvent;
import com.zalrolix.fplib.events.LoggedInContinueFlowEvent;
import com.zalrolix.fplib.events.TakePhotoEvent;
import com.zalrolix.fplib.events.TopBarLeftEvent;
import com.zalrolix.fplib.events.TopBarRightEvent;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.tools.BackgroundTask;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.tools.NetConnectionChangedReceiver;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectPhotoMode;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.SelectState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.AlbumProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.common.SelectPhotoView;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;
import com.zalrolix.fplib.workflow.selectphoto.freeprints.FreePrintPhotoProvider;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GoogleDriveAlbumProvider;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveSource;
import com.zalrolix.fplib.workflow.selectphoto.picasa.PicasaPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.recentvirtual.RecentPhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishSource;
import com.zalrolix.fplib.workflow.selectphoto.viewpagerindicator.FPTabPageIndicator;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.IconTitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Implements Observer so the network receiver's observable can call update when connectivity
 * changes; the fragment adds itself as an observer in onResume and removes itself in onPause, so
 * updates arrive only while it is resumed.
 */
public class SelectPhotoMainFragment extends FBYBaseFragment implements Observer {
    private static final String TAG = "SelectPhotoMainFragment";
    /**
     * Static, so a value set through setInternalSelectPhotoUpdater is seen by every instance and
     * outlives any single fragment; the event subscriber, onDoneClicked and most selection steps
     * read it directly, and each of them falls back to simpler behaviour when it is null.
     */
    public static SelectPhotoCallback callback;
    /**
     * Written only by setupImageSize2 together with sImageHeight, as the last cell size pushed to
     * the grid adapters.
     */
    public static int sImageWidth;
    public static int sImageHeight;
    /**
     * Holds the single Dropbox child that createFragment hands out for both Dropbox and
     * DropboxListAll, so both source kinds share one view.
     */
    private Fragment dropboxFragment;
    /**
     * Parallel to sources: slot i holds the icon for sources[i] when its tab is the current one,
     * and normalIcons holds the icon for the other tabs.
     */
    private int[] selectedIcons;
    private int[] normalIcons;
    /**
     * Ten fixed slots; slot i holds the child view for sources[i], and slots at or beyond
     * sources.length stay null. initSources replaces the array with a fresh one of the same
     * length, and release2 nulls every slot.
     */
    private SelectPhotoView[] fragments = new SelectPhotoView[]{null, null, null, null, null, null, null, null, null, null};
    private PhotoSource[] sources;
    /**
     * Set true in onResume and written by setActive when a host shows or hides the picker in
     * place.
     */
    public boolean resumed = false;
    /**
     * Set through setPendingFlag; onPhotoPickedFromConfirm raises it after a photo used elsewhere
     * is selected through the confirm dialog.
     */
    private boolean pendingFlag = false;
    private TextView tipsView;
    SelectPhotoPagerAdapter pagerAdapter;
    /**
     * Ids of the selected photos, as returned by getPhotoId. A copy-on-write list lets the list be
     * iterated while the selection changes; in MODE_SELECTPHOTO and MODE_SINGLECHOICE it is
     * replaced by a copy of callback.getSelectedIds in onViewCreated and onResume.
     */
    private List<String> selectedPaths = new CopyOnWriteArrayList<String>();
    /**
     * Ids of photos already in use elsewhere; getBorderState reports them as OTHER_PAGE_SELECTED,
     * and onPhotoClicked then asks for confirmation before selecting them.
     */
    private ArrayList<String> alreadyPaths = new ArrayList<String>();
    /**
     * Keys compared by getBorderState against a file-name form of each photo: the text after the
     * last colon of the id for one source kind, and the item id plus ".jpg" for the others.
     */
    private ArrayList<String> otherPaths = new ArrayList<String>();
    private NetConnectionChangedReceiver networkReceiver = new NetConnectionChangedReceiver();
    /**
     * Index of the visible tab, shared by sources, fragments and the icon arrays; most selection
     * steps act on fragments[currentIndex].
     */
    private int currentIndex;
    private int maxSelection = 5;
    private boolean finished = false;
    private TextView doneButton;
    private TextView backButton;
    private TextView confirmButton;
    private FPTabPageIndicator tabIndicator;
    private boolean selectionLocked = false;
    private View rootView;
    private View emptyView;
    private Photo savedPhoto;
    private Album savedAlbum;
    private boolean forceFinish = false;
    private int savedPosition;
    private View contentView;
    private LinearLayout tabContainer;
    /**
     * Maps each source to its album provider; the Dropbox tab adds a second entry under
     * DropboxListAll. initSourceFragments fills it only while it is null or empty, and release2
     * clears it and sets it to null.
     */
    public HashMap<PhotoSource, AlbumProvider> fragmentsBySource = new HashMap<PhotoSource, AlbumProvider>();
    /**
     * One grid adapter per source kind, created for every kind whether or not its tab exists, so
     * selectPhoto and deselectPhoto can look up photo.from without checking for a missing entry.
     */
    public HashMap<PhotoSource, PhotoAlbumRecycleViewAdapter> adaptersBySource;
    /**
     * Tab titles keyed by the tab's normal icon resource id rather than by position.
     */
    public SparseArray<String> sourceTitles = new SparseArray<String>();
    private SelectPhotoMode mode = SelectPhotoMode.MODE_SELECTPHOTO;
    private boolean singleMode = false;
    private boolean allowMultiple = true;
    private boolean photoBookEditing = false;
    private boolean addToPop = false;
    private boolean popMode = false;
    private boolean addPages = false;
    private boolean printMode = false;
    /**
     * Stays -1 until the first layout pass finds a tab titled "google photos"; while it is -1 no
     * tab position matches, so the text colour changes in onPageScrolled and selectTab never run.
     */
    private int googlePhotosIndex = -1;
    /**
     * Must be set before onCreateView runs initSources for the Recent tab to be added; it also
     * makes resetToDefaultTab choose index 1 instead of 0.
     */
    private boolean showRecent = false;
    private boolean noPng = false;
    private boolean supportSquarePhoto = true;

    public View getContentView() {
        return contentView;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setShowRecent(boolean show) {
        this.showRecent = show;
    }

    public boolean isShowRecent() {
        return showRecent;
    }

    /**
     * Contract with the host that owns the selection; the fragment asks it whether a photo may be
     * selected, what title to show and what selection state applies, and reports selections,
     * deselections and the end of picking to it.
     */
    public interface SelectPhotoCallback {
        /**
         * The returned state decides the branch taken in onPhotoClicked; through this fragment's
         * checkSelectable, CANNOT_SELECT_DIALOG and FILE_TOO_LARGE also open a dialog.
         */
        SelectState checkSelectable(String sourcePath, Photo photo);

        /**
         * An empty result makes updateTitle fall back to its own "select photos" or "n selected"
         * text.
         */
        String getSelectionTitle(SelectPhotoMode mode, int count);

        void onSelectionFinished(Activity activity);

        void launchLogin(Activity activity, PhotoSource source);

        void onPhotoDeselected(View view, String sourcePath, Photo photo);

        void onPhotoSelected(View view, String sourcePath, Photo photo, Album album, WDFaceResult faceResult);

        void onSelectionDone(Fragment fragment);

        void onSelectionCancelled(Activity activity);

        void onClose();

        /**
         * Read in onViewCreated and onResume; depending on the mode the list becomes the working
         * selection or the already-used ids.
         */
        ArrayList<String> getSelectedIds();

        boolean hasSelectionLimit();

        /**
         * Read by saveAndFinish: ASK_CONFIRM_SELECT opens a confirmation dialog, a state that is
         * not selectable stops the finish, and anything else, null included, lets the picker
         * close.
         */
        SelectState getSelectState();

        /** The picker activity came back to the front; nothing to do unless overridden. */
        default void onActivityResumed(Activity activity) {
        }
    }

    /**
     * Adds notifications for the bottom bar buttons and for photos taken through addLocalPhoto;
     * they are sent only when the static callback implements this interface.
     */
    public interface SelectPhotoEventListener extends SelectPhotoCallback {
        void onPhotoAdded(int selectPhotoContentViewId, Photo photo);

        void onConfirmed();

        void onRetry();
    }

    /**
     * Adds the hook run when the enabled done button in the bottom bar is tapped.
     */
    public interface SelectPhotoFlowListener extends SelectPhotoEventListener {
        void onFlowContinued();
    }

    /**
     * Receives the outcome of detectFaces once the background step has finished, whether it came
     * from the detector's cache or from a new detection.
     */
    private interface FaceDetectionCallback {
        void onFacesDetected(WDFaceResult faceResult);
    }

    /**
     * Static so it can serve as a method reference for the done button's click listener; it does
     * nothing unless the callback is a SelectPhotoFlowListener.
     */
    private static void onDoneClicked(View v) {
        if (callback instanceof SelectPhotoFlowListener) {
            SelectPhotoFlowListener flowListener = (SelectPhotoFlowListener) callback;
            flowListener.onFlowContinued();
        }
    }

    /**
     * A separate object is registered with the bus instead of the fragment itself, so only these
     * subscriber methods receive events; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final Object eventSubscriber = new Object() {
        @Subscribe
        public void onLoggedInContinueFlowEvent(LoggedInContinueFlowEvent event) {
            // The current slot can be null, for example after release2, so progress is shown only
            // when a child exists.
            if (fragments[currentIndex] != null) {
                fragments[currentIndex].onShowProgress();
            }
        }

        @Subscribe
        public void onLaunchLoginViewWithinFlowEvent(LaunchLoginViewWithinFlowEvent event) {
            // The login screen is opened only when both the callback and the event's activity
            // reference exist.
            if (callback != null && event.getActivityRef() != null) {
                callback.launchLogin((Activity) event.getActivityRef().get(), event.getSource());
            }
        }

        @Subscribe
        public void onEnableFilterEvent(EnableFilterEvent event) {
            // The relative compound drawables come back as start, top, end, bottom, so index 0 is
            // the start icon; an existing icon is reused so its tint can be changed, and the arrow
            // is loaded only when none is set.
            Drawable[] drawables = doneButton.getCompoundDrawablesRelative();
            Drawable imageDrawable;
            if (drawables[0] == null) {
                imageDrawable = ResourcesCompat.getDrawable(SelectPhotoMainFragment.this.getResources(), R.drawable.next_arrow, null);
            } else {
                imageDrawable = drawables[0];
            }
            // The label is the same in both states; only the enabled flag, the click listener and
            // the tint of text and icon change, matching what updateDoneButton does for the
            // selection count.
            doneButton.setText(StringResources.getString(R.string.next_step));
            if (event.isEnabled()) {
                doneButton.setEnabled(true);
                doneButton.setOnClickListener(SelectPhotoMainFragment::onDoneClicked);
                doneButton.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
                doneButton.setTextColor(getResources().getColor(R.color.text_accent));
                imageDrawable.setColorFilter(getResources().getColor(R.color.text_accent), PorterDuff.Mode.SRC_IN);
            } else {
                doneButton.setEnabled(false);
                doneButton.setOnClickListener(null);
                doneButton.setTextColor(getResources().getColor(R.color.text_disabled));
                doneButton.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
                imageDrawable.setColorFilter(getResources().getColor(R.color.text_disabled), PorterDuff.Mode.SRC_IN);
            }
        }
    };
    private Handler handler = new Handler();
    /**
     * Cache of the Local provider's albums, filled by refreshLocalAlbums.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    /**
     * Set by setCurrentSource; restoreLastAlbum reads it after the view is built to reopen that
     * album and its tab.
     */
    private Album selectedAlbum = null;

    /**
     * Replaces the static callback for every instance, including fragments already showing.
     */
    public static void setInternalSelectPhotoUpdater(SelectPhotoCallback callback) {
        SelectPhotoMainFragment.callback = callback;
    }

    /**
     * Stored by setCreateNewBook, which also passes the flag on to each child.
     */
    private boolean createNewBook = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Builds sources, the tab order, once. A configured list is used only when it has more than
     * one entry: ["local", "Dropbox"] gives Local then Dropbox, matched without regard to case,
     * while a single-entry list falls back to the defaults below. Unknown names are skipped, and a
     * failed read of one entry is ignored so the remaining entries still count.
     */
    private void initSources() {
        // Returning early keeps the tab order stable when the view is recreated, since sources
        // outlives the view.
        if (sources != null && sources.length > 0) {
            return;
        }
        List<PhotoSource> allSources = new ArrayList<PhotoSource>();
        JSONArray  sourceJsonString = (AppContext.getInstance().getPhotoSources());
        if (sourceJsonString != null && sourceJsonString.length() > 1) {
            for (int i=0; i<sourceJsonString.length(); i++) {
                try {
                    String str = sourceJsonString.getString(i);
                    if (str.compareToIgnoreCase("Local") == 0) {
                        allSources.add(PhotoSource.Local);
                    } else if (str.compareToIgnoreCase("Facebook") == 0) {
                        allSources.add(PhotoSource.Facebook);
                    } else if (str.compareToIgnoreCase("Instagram") == 0) {
                        allSources.add(PhotoSource.Instagram);
                    } else if (str.compareToIgnoreCase("Dropbox") == 0) {
                        allSources.add(PhotoSource.Dropbox);
                    } else if (str.compareToIgnoreCase("Picasa") == 0) {
                        allSources.add(PhotoSource.Picasa);
                    } else if (str.compareToIgnoreCase("OneDrive") == 0) {
                        allSources.add(PhotoSource.OneDrive);
                    } else if (str.compareToIgnoreCase("GoogleDrive") == 0) {
                        allSources.add(PhotoSource.GoogleDrive);
                    } else if (str.compareToIgnoreCase("FreePrints") == 0) {
                        allSources.add(PhotoSource.FreePrints);
                    }else if (str.compareToIgnoreCase("SnapFish") == 0) {
                        allSources.add(PhotoSource.SnapFish);
                    }
                } catch (Exception e) {

                }
            }
        }
        // With nothing usable configured, the order depends on the print provider: provider flows
        // get a fixed list without Recent, even when showRecent is set; otherwise showRecent puts
        // Recent first in front of the same seven sources.
        if (allSources.size() < 1) {
            if (AppContext.getInstance().getPrintProvider().isProviderFlow()) {
                if (AppContext.getInstance().getPrintProvider().getType() == PrintProvider.PrintProviderType.INK || AppContext.getInstance().getPrintProvider().getType() == PrintProvider.PrintProviderType.POSTGRAM) {
                    this.sources = new PhotoSource[]{PhotoSource.Local, PhotoSource.Facebook, PhotoSource.Instagram, PhotoSource.Dropbox, PhotoSource.GoogleDrive};
                } else {
                    this.sources = new PhotoSource[]{PhotoSource.Local, PhotoSource.Facebook, PhotoSource.Instagram, PhotoSource.FreePrints, PhotoSource.Dropbox, PhotoSource.GoogleDrive};
                }

            } else if (showRecent) {
                this.sources = new PhotoSource[]{PhotoSource.RecentPhotos, PhotoSource.Local, PhotoSource.Facebook, PhotoSource.Instagram, PhotoSource.Dropbox, PhotoSource.FreePrints, PhotoSource.GoogleDrive, PhotoSource.OneDrive};
            } else {
                this.sources = new PhotoSource[]{PhotoSource.Local, PhotoSource.Facebook, PhotoSource.Instagram, PhotoSource.Dropbox, PhotoSource.FreePrints, PhotoSource.GoogleDrive, PhotoSource.OneDrive};
            }

        } else {
            // Recent goes in at index 0, so a configured list that starts with Local shows Local
            // at index 1, the index resetToDefaultTab picks when showRecent is set.
            if (showRecent) {
                allSources.add(0, PhotoSource.RecentPhotos);
            }
            this.sources = allSources.toArray(new PhotoSource[]{});
        }

        // A fresh array of the same ten slots drops any children from an earlier view; the icon
        // arrays are sized to the number of sources.
        this.fragments = new SelectPhotoView[this.fragments.length];
        this.normalIcons = new int[this.sources.length];
        this.selectedIcons = new int[this.sources.length];
        int len = this.sources.length;
        // Fills both icon arrays by position; every source this method can add has a case, so no
        // slot is left at zero.
        for (int i = 0; i < len; i++) {
            switch (this.sources[i]) {
                case Local:
                    this.normalIcons[i] = R.drawable.tab_local;
                    this.selectedIcons[i] = R.drawable.tab_local_selected;
                    break;
                case Instagram:
                    this.normalIcons[i] = R.drawable.tab_instagram;
                    this.selectedIcons[i] = R.drawable.tab_instagram_selected;
                    break;
                case Facebook:
                    this.normalIcons[i] = R.drawable.tab_facebook;
                    this.selectedIcons[i] = R.drawable.tab_facebook_selected;
                    break;
                case Picasa:
                    this.normalIcons[i] = R.drawable.tab_picasa;
                    this.selectedIcons[i] = R.drawable.tab_picasa_selected;
                    break;
                case Dropbox: {
                    this.normalIcons[i] = R.drawable.tab_dropbox;
                    this.selectedIcons[i] = R.drawable.tab_dropbox_selected;
                    break;
                }
                case OneDrive:
                    this.normalIcons[i] = R.drawable.tab_onedrive;
                    this.selectedIcons[i] = R.drawable.tab_onedrive_selected;
                    break;
                case GoogleDrive:
                    this.normalIcons[i] = R.drawable.tab_google_drive;
                    this.selectedIcons[i] = R.drawable.tab_google_drive_selected;
                    break;
                case FreePrints:
                    this.normalIcons[i] = R.drawable.tab_freeprints;
                    this.selectedIcons[i] = R.drawable.tab_freeprints_selected;
                    break;
                case RecentPhotos:
                    this.normalIcons[i] = R.drawable.tab_recent;
                    this.selectedIcons[i] = R.drawable.tab_recent_selected;
                    break;
                case SnapFish:
                    this.normalIcons[i] = R.drawable.tab_snapfish;
                    this.selectedIcons[i] = R.drawable.tab_snapfish_selected;
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pairs with the unregister call in onDestroy; events that arrive before the view exists
        // still reach the subscriber, which reads doneButton and fragments.
        BusProvider.getDefault().register(eventSubscriber);

        // The options menu is requested only when photo book editing was set before onCreate;
        // setting it later leaves the menu on.
        if (!isPhotoBookEditing()) {
            this.setHasOptionsMenu(true);
        }
        Logger.d(TAG, "onCreate: " + this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Logger.d(TAG, "onCreateView: ");
        LayoutInflater localInflater = inflater;
        // Inflating through a themed context gives the layout the picker's theme: the hosting
        // SelectPhotoActivity supplies its own themed context, and any other host gets
        // select_photo_theme wrapped around the activity.
        if (getActivity() instanceof SelectPhotoActivity) {
            SelectPhotoActivity activity = (SelectPhotoActivity) getActivity();
            localInflater = inflater.cloneInContext(activity.getThemedContext());
        } else {
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.select_photo_theme);
            localInflater = inflater.cloneInContext(contextThemeWrapper);
        }

        rootView = localInflater.inflate(R.layout.fragment_select_photo_main, container, false);
        if (AppEnvironment.getLocaleManager() != null) {
            AppEnvironment.getLocaleManager().updateLocale();
        }
        if (rootView == null) {
            return null;
        }

        // Must run before initSourceFragments and refreshLocalAlbums, which walk sources and
        // normalIcons.
        initSources();

        emptyView = rootView.findViewById(R.id.bottom_bar);
        confirmButton = (TextView) rootView.findViewById(R.id.confirm_button);
        backButton = (TextView) rootView.findViewById(R.id.back_button);
        doneButton = (TextView) rootView.findViewById(R.id.done_button);

        // The bottom bar is shown only when the app is in flow mode, and only then get its buttons
        // listeners.
        if (this.isInFlow()) {
            emptyView.setVisibility(View.VISIBLE);
            this.bindButtons(); // sets the click listeners of the bottom bar buttons
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // Created here, so showProgress called before onCreateView finds no dialog and its catch
        // only logs the failure.
        progressDialog = new ProgressDialog(getActivity());
        this.initSourceFragments(bundle);
        // Reads the Local provider that initSourceFragments has just registered, so the order of
        // these two calls matters.
        refreshLocalAlbums(); // caches local albums

        return rootView;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager is used because the pages are children of this fragment.
        pagerAdapter = new SelectPhotoPagerAdapter(getChildFragmentManager());

        NonScrollViewPager  nonScrollViewPager = (NonScrollViewPager) rootView.findViewById(R.id.view_pager);
        nonScrollViewPager.setAdapter(pagerAdapter);
        // Only a page sitting exactly at position 0 or 1 is opaque; every page between stops, for
        // example at 0.4 or -0.3, has alpha 0, so a tab change shows as a cut rather than a slide.
        nonScrollViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position < -1) {
                    // This page is way off-screen to the left.
                    page.setAlpha(0);
                } else if (position < 0) {
                    page.setAlpha(0);

                } else if (position == 0) {
                    page.setAlpha(1);
                } else if (position < 1) {
                    page.setAlpha(0);
                } else if (position == 1) {
                    page.setAlpha(1);
                } else {
                    // This page is way off-screen to the right.
                    page.setAlpha(0);
                }
            }
        });

        tipsView = (TextView) rootView.findViewById(R.id.tips_text);

        Intent intent = null;

        if (getActivity() != null) {
            intent = getActivity().getIntent();
        }

        if (intent != null) {
            // Intent extras override the setters: noPNG and isSupportSquarePhoto are always read,
            // while singlemode is read only when single mode is still off, so a host that set it
            // to true keeps it.
            this.noPng = intent.getBooleanExtra("noPNG", false);
            this.supportSquarePhoto = intent.getBooleanExtra("isSupportSquarePhoto", true);
            if (!this.isSingleMode()) {
                setSingleMode(intent.getBooleanExtra("singlemode", false));
            }
            String tips = intent.getStringExtra("tips");
            // tipsView was looked up just above; setTips does nothing while it is null.
            setTips(tips);
            // Runs after initSourceFragments has filled the child slots, which setCreateNewBook
            // walks.
            setCreateNewBook(intent.getBooleanExtra("is_createnewbook", false));
        }

        tabContainer = (LinearLayout) rootView.findViewById(R.id.tab_container);
        // Applies the tab bar height from resources; onConfigurationChanged calls it again so the
        // height follows the new configuration.
        adjustTabHeight();

        tabIndicator = (FPTabPageIndicator) rootView.findViewById(R.id.tab_indicator);

        // When a fling of the tab strip ends, this snaps the strip. The left of tab 1 serves as
        // the tab width; iDisLeftPos is how far the visible strip reaches past the last tab's left
        // edge. With six 200 px tabs, a 1000 px strip and scroll 90, the last tab's left is 1000
        // and iDisLeftPos is 90, no more than half a tab, so the loop looks for a tab near the
        // scroll position.
        tabIndicator.setOnEndScrollListener(new FPTabPageIndicator.OnTabPageEndScrollListener() {

            @Override
            public void onEndScroll(FPTabPageIndicator indicator, int nScrollLeftPos) {
                int normalTabWidth = indicator.getCurrentLeftPos(1);

                int lastTabLeftPos = indicator.getCurrentLeftPos(normalIcons.length - 1);
                final int iDisLeftPos = indicator.getWidth() + nScrollLeftPos - lastTabLeftPos;
                if (iDisLeftPos <= (normalTabWidth / 2)) {
                    // snap to the tab closest to the current scroll position
                    for (int i = 0; i < normalIcons.length; i++) {
                        int left = indicator.getCurrentLeftPos(i);
                        int iDis = Math.abs(left - nScrollLeftPos);
                        if (iDis <= (normalTabWidth / 2)) {

                            final int iPosIndex = i;

                            int iScrollLeft = (normalIcons.length - i - 1) * normalTabWidth + normalTabWidth / 2;
                            DisplayMetrics dm = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int screenWidth = dm.widthPixels;
                            boolean bLandscape = isLandscape();
                            if (bLandscape) {
                                screenWidth = dm.heightPixels;
                            }
                            int iCalLeftPos = iScrollLeft;
                            int iDisRight = iCalLeftPos - screenWidth;
                            if (iDisRight < 10) {
                                break;
                            } else {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            tabIndicator.smoothScrollTo(tabIndicator.getCurrentLeftPos(iPosIndex), 0);
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    }
                } else {

                    // When more than half of the last tab shows, the strip scrolls so that the
                    // right edge of the last tab meets the right edge of the tab container.
                    int iScrollLeft = lastTabLeftPos + normalTabWidth;

                    final int scrollTo = iScrollLeft - tabContainer.getLayoutParams().width;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                tabIndicator.smoothScrollTo(scrollTo, 0);
                            }
                        });
                    }
                }
            }
        });

        // The listener is given the tapped position; tapping the tab already shown sends a back
        // step to that tab's child, for example from an album's photos back to its album list,
        // instead of switching tabs.
        tabIndicator.setOnTabReselectedListener(new IconTitlePageIndicator.c() {
            @Override
            public void a(int pos) {
                if (pos == currentIndex) {
                    SelectPhotoView fragment        = fragments[currentIndex];
                    if (fragment != null) {
                        fragment.onBackPressed();
                    }

                }
            }
        });

        // Binding the pager starts at the first page, so currentIndex is reset to match; with
        // showRecent and no source restored yet, resetToDefaultTab moves on to index 1.
        tabIndicator.setViewPager(nonScrollViewPager);
        currentIndex = 0;

        if (showRecent) {
            if (currentSource == null) {
                resetToDefaultTab();
            }
        }
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // The text colour changes only for provider types other than EASYTILES and
                // PHOTOTILES, and only for the tab found under googlePhotosIndex.
                if ((AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.EASYTILES) && (AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.PHOTOTILES)) {
                    int pos = arg0;
                    if (pos == googlePhotosIndex) {
                        final TextView textView = tabIndicator.getTextViewByIndex(pos);
                        if (textView != null) {
                            textView.setTextColor(getResources().getColor(R.color.tab_text_scrolling));
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int index) {

                // All tab switches, whether by tap or by swipe, go through selectTab.
                SelectPhotoMainFragment.this.selectTab(index);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Runs once, on the first layout pass, since it removes itself. It shrinks the "google
        // photos" tab text by one unit and records its index, then widens every tab by 20 percent;
        // when not all tabs fit, the width is first set so that the last visible tab shows only in
        // part.
        tabIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (tabIndicator == null) {
                    return;
                }
                tabIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                boolean bLandscape = isLandscape();

                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                if (bLandscape) {
                    screenWidth = dm.heightPixels;
                }

                for (int i = 0; i < normalIcons.length; i++) {
                    TextView textView = tabIndicator.getTextViewByIndex(i);
                    if (textView != null) {
                        if (textView.getText().toString().equalsIgnoreCase("google photos")) {
                            textView.setTextSize(textView.getTextSize() - 1);

                            googlePhotosIndex = i;
                            break;
                        }
                    }
                }

                int tabWidth = tabIndicator.getCurrentLeftPos(1);
                // A tab width of zero or less means the tabs are not laid out yet, so the width is
                // left as it is.
                if (tabWidth <= 0) {
                    return;
                }
                // With a 1080 px screen and 200 px tabs for six sources, j is 5 and k is 80. Since
                // 5 is fewer than 6 tabs and 80 is under half a tab, the width becomes 1080 / 5.5
                // = 196 and then 196 × 1.2 = 235. With 300 px tabs, k is 180, at least half a tab,
                // so the width is simply 300 × 1.2 = 360.
                int j = screenWidth / tabWidth;
                int k = screenWidth % tabWidth;

                if (j < normalIcons.length && k < (tabWidth / 2)) {

                    tabWidth = (int) (screenWidth / (j + 0.5));
                    tabWidth = (int) (tabWidth * 1.2);
                    tabIndicator.SetSubTabWidth(tabWidth);
                    tabIndicator.notifyDataSetChanged();
                } else {
                    tabWidth = (int) (tabWidth * 1.2);
                    tabIndicator.SetSubTabWidth(tabWidth);
                    tabIndicator.notifyDataSetChanged();

                }

            }
        });
        if (this.getActivity() != null) {
            // An Integer kept by the activity across a configuration change becomes restoredIndex,
            // which getSavedSource uses; when none was kept, restoredIndex stays 0.
            Object obj = this.getActivity().getLastCustomNonConfigurationInstance();
            if (obj != null) {
                restoredIndex = (Integer) obj;
            }
        }

        // The host's list seeds the selection in the two plain select modes; in the no-duplicate
        // and add-pages modes it marks photos already used instead, and the list returned by the
        // callback is kept as it is.
        if (mode == SelectPhotoMode.MODE_SELECTPHOTO || mode == SelectPhotoMode.MODE_SINGLECHOICE) {
            if (callback != null && callback.getSelectedIds() != null) {
                selectedPaths = new CopyOnWriteArrayList<String>(callback.getSelectedIds());
            }
        }
        if (mode == SelectPhotoMode.MODE_SINGLECHOICE_NODUPLICATE) {
            if (callback != null && callback.getSelectedIds() != null) {
                alreadyPaths = callback.getSelectedIds();
            }
        }
        if (mode == SelectPhotoMode.MODE_SELECTPHOTO_POP_NODUPLICATE) {
            if (callback != null && callback.getSelectedIds() != null) {
                alreadyPaths = callback.getSelectedIds();
            }
        }
        if (mode == SelectPhotoMode.MODE_SELECTPHOTO_ADDPAGES) {
            if (callback != null && callback.getSelectedIds() != null) {
                alreadyPaths = callback.getSelectedIds();
            }
        }
        // For an existing photo book the pick result replaces both used-photo lists, overriding
        // whatever the mode checks above assigned.
        if (AppContext.getInstance().getPrintProvider().getType() == PrintProvider.PrintProviderType.PHOTOBOOKS) {
            if (AppContext.getInstance().getBookSession() != null) {
                if (!AppContext.getInstance().getBookSession().isNewBook()) {
                    alreadyPaths = getPhotoBookPaths();
                    otherPaths = getOtherPaths();
                }
            }

        }
        latestAlbum = BaseAlbumSelector.getLatestAlbum();
        // Posted to the root view's queue so the album is restored after onViewCreated has
        // returned and the pager and tab strip are set up.
        rootView.post(() -> restoreLastAlbum());
    }

    /**
     * Does nothing unless setCurrentSource stored an album earlier. A DropboxListAll album is
     * mapped to the Dropbox tab, since only Dropbox appears in sources; its child is told about
     * the album before the tab is selected.
     */
    private void restoreLastAlbum() {
        if (selectedAlbum != null) {
            PhotoSource photoSource = selectedAlbum.from;
            if (selectedAlbum.from == PhotoSource.DropboxListAll) {
                photoSource = PhotoSource.Dropbox;
            }

            currentSource = photoSource;
            setCurrentSource(currentSource, selectedAlbum);
            selectCurrentTab();
        }
    }

    /**
     * Switches to the tab at index. Offline, the switch is refused for every tab, Local included:
     * a toast shows, the index and icons are updated briefly, and 100 ms later resetToDefaultTab
     * moves back to the default tab, with any failure there only logged.
     */
    private void selectTab(int index) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        if (!DisplayUtils.isNetworkAvailable(getContext())) {
            ToastHelper.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
            if (currentIndex != index) {
                currentIndex = index;
                tabIndicator.notifyDataSetChanged();
            }
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   try {
                       resetToDefaultTab();
                   } catch (Exception e) {
                       Logger.e(TAG, e.toString());
                   }
               }
           }, 100);
            return;
        }

        // hide the keyboard if there is input focus somewhere
        if (currentIndex != index) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                DisplayUtils.hideSoftKeyboard(getActivity(), view);
            }
        }

        SelectPhotoView fragment        = fragments[index];

        // Each child gets default arguments only when it has none yet, so arguments given when it
        // was created are kept; Dropbox children use their own fragment class, so the cast
        // differs.
        if (fragment != null) {
            if (fragment.getSource() == PhotoSource.Dropbox || fragment.getSource() == PhotoSource.DropboxListAll) {
                DropBoxSelectPhotoFragment dropboxFragment = (DropBoxSelectPhotoFragment) fragment;
                Bundle bundle = dropboxFragment.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                    bundle.putBoolean("noPNG", this.noPng);


                    bundle.putBoolean("isSupportSquarePhoto", this.supportSquarePhoto);
                    dropboxFragment.setArguments(bundle);
                }

            }else {
                SelectPhotoFragment selectPhotoFragment = (SelectPhotoFragment) fragment;
                Bundle bundle = selectPhotoFragment.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                    bundle.putBoolean("noPNG", this.noPng);


                    bundle.putBoolean("isSupportSquarePhoto", this.supportSquarePhoto);
                    selectPhotoFragment.setArguments(bundle);
                }
            }
            // Remote sources check whether they are ready, for example whether the user is logged
            // in. The Local tab needs no check: it shrinks a full-screen half-screen panel back,
            // refreshes its grid, and shows the confirm text only while its child is in the
            // PhotoList state.
            if (sources[index] != PhotoSource.Local) {
                fragment.checkReady();

            } else {

                if (getActivity() instanceof SelectPhotoHalfScreenActivity
                        && ((SelectPhotoHalfScreenActivity) getActivity()).getPanelState() == SelectPhotoHalfScreenActivity.PanelState.FULLSCREEN) {
                    BusProvider.getDefault().post(new HalfScreenEvent());
                }
                fragment.setupGridSource(false);

                setConfirmText(fragment.getState() == SelectMode.PhotoList ? StringResources.getString(R.string.confirm_button_text) : null);
            }
            // The index changes only when a child exists for it; the icon refresh then lets the
            // icon method pick the selected icon for the new tab.
            currentIndex = index;
            tabIndicator.notifyDataSetChanged();
        }
        if ((AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.EASYTILES) && (AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.PHOTOTILES)) {
            if (index == googlePhotosIndex) {
                final TextView textView = tabIndicator.getTextViewByIndex(index);
                if (textView != null) {
                    textView.setTextColor(getResources().getColor(R.color.tab_text_selected));
                }
            }
        }

        if (getActivity() != null) {
            // Rebuilds the options menu, which depends on the current child's state.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Failures, for example layout params that are not LinearLayout params, are ignored and the
     * height stays as inflated.
     */
    private void adjustTabHeight() {
        try {
            LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) tabContainer.getLayoutParams();
            containerParams.height = this.getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
            tabContainer.setLayoutParams(containerParams);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 toggles the current child's progress on the result code; request code 3
        // is handed to the Google Drive provider. The two checks are independent of each other.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                fragments[currentIndex].onShowProgress();
            } else {
                fragments[currentIndex].hideProgressBar();
            }
        }
        if (requestCode == 3) {
            GoogleDriveAlbumProvider source = (GoogleDriveAlbumProvider) this.fragmentsBySource.get(PhotoSource.GoogleDrive);
            if (source != null) {
                source.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Uses index 1 when showRecent is set, skipping the Recent tab that initSources puts first
     * when it adds one, and index 0 otherwise; the menu is rebuilt for the new tab.
     */
    public void resetToDefaultTab() {
        NonScrollViewPager viewPager = (NonScrollViewPager) rootView.findViewById(R.id.view_pager);
        if (showRecent) {
            currentIndex = 1;
            tabIndicator.setCurrentItem(1);
            tabIndicator.notifyDataSetChanged();
        } else {
            currentIndex = 0;
            tabIndicator.setCurrentItem(0);
            tabIndicator.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Stores the album and source, then notifies only the first child whose source matches. A
     * source with no tab, such as DropboxListAll, changes only the fields, which is why
     * restoreLastAlbum maps it to Dropbox first.
     */
    public void setCurrentSource(PhotoSource source, Album album) {
        this.selectedAlbum = album;
        this.currentSource = source;
        for (int i=0; i<sources.length; i++) {
            if (sources[i] == source) {
                fragments[i].onSourceChanged(source, album);
                break;
            }
        }
    }

    /**
     * Moves the pager to the tab of currentSource, treating DropboxListAll as Dropbox; when no tab
     * matches, nothing changes.
     */
    public void selectCurrentTab() {
        PhotoSource currentSrc = currentSource;
        if (currentSource == PhotoSource.DropboxListAll) {
            currentSrc = PhotoSource.Dropbox;
        }
        for (int i=0; i<sources.length; i++) {
            if (sources[i] == currentSrc) {
                final int index = i;
                currentIndex = index;
                tabIndicator.setCurrentItem(index);
                tabIndicator.notifyDataSetChanged();
                break;
            }
        }
    }

    // album containing the latest photo selected
    public void setLatestAlbum(Album latestAlbum) {
        this.latestAlbum = latestAlbum;
    }
    ProgressDialog progressDialog;

    /**
     * Failures, such as a missing dialog before onCreateView or a window that is gone, are only
     * logged.
     */
    public void showProgress(String title, String msg) {
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.show();
        } catch (Exception ex) {
            Logger.e(TAG, ex.toString());
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            Logger.e(TAG, ex.toString());
        }
    }

    /**
     * Sets the title from the selection count. For photo books it uses the activity title, "select
     * photo" or "select photos" when nothing is picked and "n selected" otherwise; editing leaves
     * the title alone. Elsewhere the callback's text wins, and in flow mode the text goes to the
     * bottom done button instead of the title. Any failure is logged and the old title stays.
     */
    public void updateTitle() {
        try {
            if (AppContext.getInstance().getPrintProvider().getType() == PrintProvider.PrintProviderType.PHOTOBOOKS) {
                if (photoBookEditing) {
                    return;
                }
                String message;
                int myCount = getSelectedPaths().size();
                if (myCount == 0) {

                    if (getActivity() != null) {
                        if (singleMode) {
                            if (hasSelectLimit()) {
                                getActivity().setTitle(StringResources.getString(R.string.select_photo_title));
                            } else {
                                getActivity().setTitle(StringResources.getString(R.string.select_photo_title));
                            }
                        } else {
                            if (isAddPagesMode()) {
                                getActivity().setTitle(StringResources.getString(R.string.select_photo_title));
                            } else {
                                getActivity().setTitle(R.string.select_photos_title);
                            }
                        }
                    }

                } else {

                    // The count picks the singular or plural format: 1 gives the "selected photo"
                    // string and 3 gives the "selected photos" string, each formatted with the
                    // count.
                    if (myCount == 1) {
                        message = String.format(getString(R.string.selected_photo_count), myCount);
                    } else {
                        message = String.format(getString(R.string.selected_photos_count), myCount);
                    }

                    if (getActivity() != null) {
                        getActivity().setTitle(message);
                    }
                }
            } else {
                int myCount = getSelectedPaths().size();
                String message = "";
                if (callback != null) {
                    message = callback.getSelectionTitle(mode, myCount);
                }
                // Example: three photos selected outside flow mode and not in single mode, with
                // the callback returning an empty string, gives the plural count text for 3; in
                // flow mode or single mode the plain "select photos" text is used instead.
                if (TextUtils.isEmpty(message)) {
                    if ((myCount == 0) || singleMode || isInFlow()) {
                        message = StringResources.getString(R.string.select_photos_title);
                    } else {
                        if (myCount == 1) {
                            message = String.format(getString(R.string.selected_photo_count), myCount);
                        } else {
                            message = String.format(getString(R.string.selected_photos_count), myCount);
                        }
                    }
                }
                if (isInFlow()) {

                    showBottomText(message);
                } else {
                    if (getActivity() != null) {
                        getActivity().setTitle(message);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Makes a Photo for a newly taken local file, with the hash of the path as its id and the path
     * wrapped as a file path, and announces it on the main thread, first to an event listener
     * callback and then on the bus; it does not add the photo to selectedPaths. The content view
     * id is -1 when there is no view.
     */
    public void addLocalPhoto(final String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        AppContext.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Photo photo = new Photo();
                photo.from = PhotoSource.Local;
                photo.id = FileHashUtil.getStringHash(path);
                photo.path = ImageSource.ImagePathType.FILE.wrap(path);
                int selectPhotoContentViewId = getContentView() == null ? -1 : getContentView().getId();
                if (callback != null && callback instanceof SelectPhotoEventListener) {
                    ((SelectPhotoEventListener) callback).onPhotoAdded(selectPhotoContentViewId, photo);
                }
                BusProvider.getDefault().post(new TakePhotoEvent(photo, selectPhotoContentViewId));
            }
        });
    }

    /**
     * Wired only in flow mode. The confirm button acts only when canLeaveCurrentSource returns
     * true, which may itself step the current tab back one album level; it then sends onRetry and
     * a TopBarLeftEvent. The back button always sends onConfirmed and a TopBarRightEvent.
     */
    public void bindButtons() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canLeaveCurrentSource()) {
                    if (callback != null && callback instanceof SelectPhotoEventListener) {
                        ((SelectPhotoEventListener) callback).onRetry();
                    }
                    BusProvider.getDefault().post(new TopBarLeftEvent());
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null && callback instanceof SelectPhotoEventListener) {
                    ((SelectPhotoEventListener) callback).onConfirmed();
                }
                BusProvider.getDefault().post(new TopBarRightEvent());
            }
        });
    }

    /**
     * Looks the done button up again on each call so it works after the view is recreated. In
     * provider flows it keeps the next-step label once set, leaving visibility alone; otherwise an
     * empty message makes the button invisible while it keeps its space.
     */
    public void showBottomText(String message) {
        doneButton = (TextView) rootView.findViewById(R.id.done_button);

        if (doneButton == null) {
            return;
        }
        if (AppContext.getInstance().getPrintProvider().isProviderFlow()) {
            if (!TextUtils.equals(doneButton.getText().toString(), StringResources.getString(R.string.next_step))) {
                doneButton.setText(message);
            }

            return;
        } else {
            if ((message != null) && (message.length() > 0)) {
                doneButton.setText(message);
                doneButton.setVisibility(View.VISIBLE);
            } else {
                doneButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Brings the title and the done button up to date with the selection. */
    public void updateSelectionViews() {
        updateTitle();
        updateDoneButton();
    }

    /**
     * Only provider flows other than GIFTS get this styling. The button reads "next step" in both
     * states: with nothing selected it is disabled, grey and has no listener; with one or more
     * photos it is enabled, takes the accent colour and runs onDoneClicked.
     */
    public void updateDoneButton() {
        doneButton = (TextView) rootView.findViewById(R.id.done_button);

        if (doneButton == null) {
            return;
        }
        if (!AppContext.getInstance().getPrintProvider().isProviderFlow()) {
            return;
        }
        if (AppContext.getInstance().getPrintProvider().getType() == PrintProvider.PrintProviderType.GIFTS) {
            return;
        }
        Drawable[] drawables = doneButton.getCompoundDrawablesRelative();
        Drawable imageDrawable;
        if (drawables[0] == null) {
            imageDrawable = ResourcesCompat.getDrawable(SelectPhotoMainFragment.this.getResources(), R.drawable.next_arrow, null);
        } else {
            imageDrawable = drawables[0];
        }
        boolean bNext = true;
        if (getSelectedPaths().size() < 1) {
            bNext = false;
        }
        doneButton.setTypeface(Typeface.DEFAULT);
        doneButton.setEnabled(bNext);

        doneButton.setText(StringResources.getString(R.string.next_step));
        if (bNext) {
            doneButton.setOnClickListener(SelectPhotoMainFragment::onDoneClicked);
            doneButton.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
            doneButton.setTextColor(getResources().getColor(R.color.text_accent));
            imageDrawable.setColorFilter(getResources().getColor(R.color.text_accent), PorterDuff.Mode.SRC_IN);
        } else {
            doneButton.setOnClickListener(null);
            doneButton.setTextColor(getResources().getColor(R.color.text_disabled));
            doneButton.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
            imageDrawable.setColorFilter(getResources().getColor(R.color.text_disabled), PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A null or empty message hides the button but keeps its space.
     */
    public void setConfirmText(String message) {
        confirmButton = (TextView) rootView.findViewById(R.id.confirm_button);

        if (confirmButton == null) {
            return;
        }
        if ((message != null) && (message.length() > 0)) {
            confirmButton.setText(message);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Saved under the "LatestAlbum" key together with the current tab's source by saveAndFinish,
     * saveState, finishPicking and onOptionsItemSelected.
     */
    private Album latestAlbum; // album containing the latest photo selected
    private PhotoSource currentSource;

    // save photos for later picking
    public void saveAndFinish() {
        // Album choices are saved first, so they persist even when the steps below stop before
        // finishing.
        BaseAlbumSelector.saveAllSelectedAlbumsToPersitData();
        if (getSelectedPaths().size() <= 0) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        // The host's state decides: ASK_CONFIRM_SELECT opens a dialog whose OK finishes through
        // onConfirmAccepted and whose other button only closes it; a state that is not selectable
        // returns without finishing; a null state or no callback finishes at once.
        SelectState state = null;
        if (callback != null) {
            state = callback.getSelectState();
            if (state == SelectState.ASK_CONFIRM_SELECT) {
                showConfirmDialog(state, getActivity(), (dialogInterface, i) -> onConfirmAccepted(dialogInterface, i), null);
                return;
            } else {

                if (state != null && !state.isSelectable()) {
                    return;
                }
            }
        }
        if (callback != null) {
            callback.onSelectionFinished(getActivity());
        }
        // finish only schedules the close, so the latest album is still saved after it; the
        // confirm dialog path finishes without that save.
        if (getActivity() != null) {
            getActivity().finish();
        }
        BaseAlbumSelector.saveAlbumToPersitData(latestAlbum, "LatestAlbum", sources[currentIndex]);
    }

    private void onConfirmAccepted(DialogInterface dialog, int which) {
        if (callback != null) {
            callback.onSelectionFinished(getActivity());
        }
        getActivity().finish();
    }


    /**
     * The same two saves as on finishing, without closing anything; the up button calls it before
     * going back.
     */
    public void saveState() {
        BaseAlbumSelector.saveAllSelectedAlbumsToPersitData();
        BaseAlbumSelector.saveAlbumToPersitData(latestAlbum, "LatestAlbum", sources[currentIndex]);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume: this = " + this);

        resumed = true;

        // Dismisses any progress dialog from showProgress that was left open while the picker was
        // away.
        hideProgress();

        // Reloads the host's selection on each resume, since the host may have changed it while
        // the picker was paused.
        if (mode == SelectPhotoMode.MODE_SELECTPHOTO || mode == SelectPhotoMode.MODE_SINGLECHOICE) {
            if (callback != null && callback.getSelectedIds() != null) {
                selectedPaths = new CopyOnWriteArrayList<String>(callback.getSelectedIds());
            }
        }
        this.updateTitle();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        // Registered here and undone in onPause, so connectivity updates reach update only while
        // the fragment is resumed.
        if (networkReceiver != null) {
            networkReceiver.getObservable().addObserver(this);
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(networkReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * A host that shows and hides the picker in place (no resume on show) marks it active when it
     * comes up: the title, done button and menu follow the selection again.
     */
    public void setActive(boolean active) {
        resumed = active;
        // Before the view exists only the flag is stored; the views catch up on the next resume.
        if (active && rootView != null) {
            updateSelectionViews();
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public boolean isSingleMode() {
        return singleMode;
    }

    /**
     * Setting it to true before onViewCreated stops the "singlemode" intent extra from overriding
     * it.
     */
    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }

    public boolean isAllowMultiple() {
        return allowMultiple;
    }

    public boolean isPhotoBookEditing() {
        return photoBookEditing;
    }

    public void setPhotoBookEditing(boolean photoBookEditing) {
        this.photoBookEditing = photoBookEditing;
    }

    public boolean isAddToPop() {
        return this.addToPop;
    }

    public void setAddToPop(boolean flag) {
        this.addToPop = flag;
    }

    public void setPopMode(boolean flag) {
        this.popMode = flag;
    }

    public void setAddPages(boolean flag) {
        this.addPages = flag;
    }

    public boolean isAddPages() {
        return this.addPages;
    }


    public void setPrintMode(boolean flag) {
        this.printMode = flag;
    }

    public boolean isPrintMode() {
        return this.printMode;
    }

    /** Picking a photo to replace one in the editor: one at a time, no swipe selection. */
    private boolean replaceMode = false;

    public void setReplaceMode(boolean replaceMode) {
        this.replaceMode = replaceMode;
    }

    public boolean isReplaceMode() {
        return replaceMode;
    }

    public boolean isForceFinish() {
        return forceFinish;
    }

    public void setForceFinish(boolean forceFinish) {
        this.forceFinish = forceFinish;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate, so the subscriber object is not left on the
        // bus.
        BusProvider.getDefault().unregister(eventSubscriber);
        Logger.d(TAG, "onDestroy: this = " + this);

        // Clears the shared image loader's memory cache, which other screens using that loader
        // also lose.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.d(TAG, "onAttach: this = " + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach: this = " + this);
    }

    /**
     * Tears down the per-source state. Each provider is reloaded before the map is cleared and set
     * to null, which lets a later initSourceFragments build new ones; the content observers of
     * local children are unregistered while the activity is still there; then every child slot and
     * the adapter map are dropped.
     */
    @Override
    protected void release2() {
        Logger.d(TAG, "release: this = " + this);

        if (fragmentsBySource != null && !fragmentsBySource.isEmpty()) {
            for (PhotoSource key : fragmentsBySource.keySet()) {
                AlbumProvider provider = fragmentsBySource.get(key);
                if (provider != null) {
                    provider.reload();
                }
            }
            fragmentsBySource.clear();
            fragmentsBySource = null;
        }

        Logger.d(TAG, "release() called with: getActivity() " + getActivity());
        if (getActivity() != null) {
            for (int i = 0; i < fragments.length; i++) {
                if (fragments[i] instanceof LocalSelectPhotoFragment) {
                    LocalSelectPhotoFragment localSelectPhotoFragment = (LocalSelectPhotoFragment) fragments[i];
                    if (localSelectPhotoFragment.updateHintLayout() != null) {
                        getActivity().getContentResolver().unregisterContentObserver(localSelectPhotoFragment.updateHintLayout());
                    }
                }
            }
        }

        if (fragments != null) {
            for (int i = 0; i < fragments.length; i++) {
                if (fragments[i] != null) {
                    fragments[i] = null;

                }
            }
        }


        if (adaptersBySource != null) {
            adaptersBySource.clear();
            adaptersBySource = null;
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause: this = " + this);

        if (networkReceiver != null) {
            // Mirrors onResume, so the receiver is not left registered with the local broadcast
            // manager; album choices are saved on every pause.
            networkReceiver.getObservable().deleteObserver(this);
            if (getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(networkReceiver);
            }
        }
        BaseAlbumSelector.saveAllSelectedAlbumsToPersitData();
    }

    /**
     * Handles a request to leave. With nothing selected, the no-duplicate and add-pages modes
     * either show a hint, when a selection limit applies, or close; other modes show a hint and
     * stay. With a selection, photo books outside add-pages mode ask whether to finish or
     * continue, and everything else goes to saveAndFinish.
     */
    public void onBackRequested() {

        int count = getSelectedPaths().size();
        if (count <= 0) {

            if (mode == SelectPhotoMode.MODE_SELECTPHOTO_POP_NODUPLICATE || mode == SelectPhotoMode.MODE_SINGLECHOICE_NODUPLICATE || mode == SelectPhotoMode.MODE_SELECTPHOTO_ADDPAGES) {
                if (hasSelectLimit()) {
                    ToastHelper.makeText(getActivity(), StringResources.getString(R.string.select_hint), Toast.LENGTH_SHORT).show();
                } else if (mode == SelectPhotoMode.MODE_SELECTPHOTO_ADDPAGES) {
                    if (callback != null) {
                        callback.onClose();
                    }
                    saveAndFinish();
                } else {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                    if (callback != null) {
                        callback.onClose();
                    }
                }

            } else {
                // The hint text for the tiles app type differs from the one used everywhere else.
                if (AppEnvironment.getAppName() == AppType.EasyTitle) {
                    ToastHelper.makeText(getActivity(), StringResources.getString(R.string.select_hint_tiles), Toast.LENGTH_SHORT).show();
                } else {

                    ToastHelper.makeText(getActivity(), StringResources.getString(R.string.select_hint), Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            if (AppEnvironment.getAppName() == AppType.PhotoBooks && !isAddPagesMode()) {
                try {
                    // Both buttons reset the Dropbox controller and finish the same way; the only
                    // difference is the value stored in the pick result, 2 for finish and 1 for
                    // continue.
                    AlertDialog dialog = new AlertDialog.Builder(this.getContext())
                            .setTitle(R.string.leave_book_title)
                            .setMessage(R.string.leave_book_message)
                            .setPositiveButton(R.string.leave_book_finish, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhotoPickerContract.PickResult result = AppContext.getInstance().getPickResult();
                                    if (result != null) {
                                        result.setResult(2);
                                    }
                                    DropboxController.sharedController().reset();
                                    saveAndFinish();
                                }
                            }).setNegativeButton(R.string.leave_book_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhotoPickerContract.PickResult result = AppContext.getInstance().getPickResult();
                                    if (result != null) {
                                        result.setResult(1);
                                    }
                                    DropboxController.sharedController().reset();
                                    saveAndFinish();
                                }
                            })
                            .create();
                    dialog.show();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                saveAndFinish();
            }
        }
    }

    /**
     * The selection tracker is flushed and reset before anything else. Photo books go through
     * onBackRequested. Elsewhere the callback decides via onSelectionDone, even with nothing
     * selected, when only a hint toast is added; without a callback, onBackRequested handles it.
     */
    public void finishSelection() {
        if (AppContext.getInstance().getSelectionTracker() != null) {
            AppContext.getInstance().getSelectionTracker().flush();
            AppContext.getInstance().getSelectionTracker().reset();
        }
        if (AppEnvironment.getAppName() == AppType.PhotoBooks) {
            onBackRequested();
        } else {
            if (callback != null) {
                if (getSelectedPaths().size() <= 0) {
                    ToastHelper.makeText(getActivity(), StringResources.getString(R.string.select_hint), Toast.LENGTH_SHORT).show();
                }
                callback.onSelectionDone(this);
            } else {
                onBackRequested();
            }
        }

    }

    public void notifyPendingFlow() {
        // The local variable shadows the static field and is set only when the callback also
        // implements the pick contract's callback.
        PhotoPickerContract.PhotoPickerCallback callback = (SelectPhotoMainFragment.callback instanceof PhotoPickerContract.PhotoPickerCallback) ? (PhotoPickerContract.PhotoPickerCallback) SelectPhotoMainFragment.callback : null;
        if (callback != null) {
            callback.onPendingFlow();
        }
    }


    public Album getCurrentAlbum() {

        // An index outside the slot array gives null.
        if (currentIndex > -1 && currentIndex < fragments.length) {
            return fragments[currentIndex].getCurrentAlbum();
        }
        return null;
    }

    public boolean canLeaveCurrentSource() {

        try {

            // A missing child means there is no album level to step back through, so the activity
            // goes back and the callback is told at once.
            final SelectPhotoView fragment        = fragments[currentIndex];
            if (fragment == null) {
                getActivity().onBackPressed();
                if (callback != null) {
                    callback.onClose();
                }
                return true;
            }
            // goBackAlbum returns true when the tab keeps the user here, so the result is inverted,
            // and onClose fires only when leaving.
            boolean stay = fragment.goBackAlbum();
            if (!stay) {
                if (callback != null) {
                    callback.onClose();
                }
            }
            // Any exception is printed and treated as permission to leave, so the caller proceeds.
            return !stay;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The overflow action with id 10001 is added outside provider flows, for all but one
        // provider type; onOptionsItemSelected opens the action sheet for it.
        if (!AppContext.getInstance().getPrintProvider().isProviderFlow() && AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.FREEPRINTS) {
            MenuItem undoItem = menu.add(Menu.NONE, 10001, Menu.NONE, null).setIcon(R.drawable.menu_more);
            undoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // Photo books get one text action. In add-pages mode it reads "continue" while nothing is
        // selected and "add" after that; otherwise "done" appears unless single mode or editing is
        // on, and forceFinish brings it back either way, so single mode with forceFinish still
        // shows it. Menu item ids reuse the string resource ids, which onOptionsItemSelected
        // matches.
        if (AppEnvironment.getAppName() == AppType.PhotoBooks) {
            if (isAddPagesMode()) {
                if (getSelectedPaths().size() == 0) {
                    menu.add(Menu.NONE, R.string.menu_continue, Menu.NONE, R.string.menu_continue).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(Menu.NONE, R.string.menu_add, Menu.NONE, R.string.menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            } else {
                if (!isSingleMode() && !isPhotoBookEditing() || forceFinish) {
                    menu.add(Menu.NONE, R.string.menu_done, Menu.NONE, R.string.menu_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            for (int i = 0; i < menu.size(); i++) {
                int id = menu.getItem(i).getItemId();
                if (id == R.string.menu_group) {

                }
            }

            if (fragments[currentIndex] == null) {
                return;
            }
            boolean canSelectAll = false;
            if (isSingleMode() || isPhotoBookEditing() || isSingleChoiceNoDuplicate()) {

                // While editing, the done item is hidden even if forceFinish added it.
                if (isPhotoBookEditing()) {
                    MenuItem item = menu.findItem(R.string.menu_done);
                    if (item != null) {
                        item.setVisible(false);
                    }
                }
                super.onCreateOptionsMenu(menu, inflater);
                return;
            }

            if (fragments[currentIndex] != null){
                canSelectAll = !fragments[currentIndex].isSelectionComplete();
            }
            if ((!canSelectAll || !pendingFlag) && !canSelectAll) {
                boolean pending = pendingFlag;
            }


        } else if (AppEnvironment.getAppName() == AppType.PhotoTitles
                || AppEnvironment.getAppName() == AppType.EasyTitle || AppEnvironment.getAppName() == AppType.FreePrints) {
            // For the tiles and prints app types, multi-select shows "add" in the pop no-duplicate
            // mode and "done" in other modes; single mode shows no text action.
            if (!isSingleMode()) {
                if (getMode() == SelectPhotoMode.MODE_SELECTPHOTO_POP_NODUPLICATE) {
                    menu.add(Menu.NONE, R.string.menu_add, Menu.NONE, R.string.menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                } else {
                    menu.add(Menu.NONE, R.string.menu_done, Menu.NONE, R.string.menu_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onOptionsDone() {
        finishSelection();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Album choices are saved for every item before it is handled, including items this method
        // does not recognise.
        BaseAlbumSelector.saveAlbumToPersitData(latestAlbum, "LatestAlbum", sources[currentIndex]);
        BaseAlbumSelector.saveAllSelectedAlbumsToPersitData();
        if (item.getItemId() == R.string.menu_done || item.getItemId() == R.string.menu_continue || item.getItemId() == R.string.menu_add) {

            // "continue" first tells the host about the pending flow; all three text actions then
            // finish through finishSelection.
            if (item.getItemId() == R.string.menu_continue) {
                notifyPendingFlow();
            }
            onOptionsDone();
        } else if (item.getItemId() == android.R.id.home) {

            // Returning false when the current tab keeps the user, for example by stepping back
            // one album level, leaves the up item unconsumed; otherwise state is saved and the
            // activity goes back.
            boolean canLeave = canLeaveCurrentSource();
            if (canLeave) {
                saveState();
                getActivity().onBackPressed();
            }
            return canLeave;

        } else if (item.getItemId() == (10001)) {

            if (AppContext.getInstance().getActionSheet() != null) {
                AppContext.getInstance().getActionSheet().show(this.getChildFragmentManager(), isSingleMode(), isPhotoBookEditing());
            }

        }

        // All other items, and the handled ones, are reported as consumed.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        try {
            // Failures while applying the new configuration are printed and ignored, so a rotation
            // does not crash the picker.
            super.onConfigurationChanged(newConfig);
            adjustTabHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one child per source through createFragment and wraps it in its album provider, keyed
     * by source; titles are stored by icon id. Runs only while the provider map is null or empty,
     * so calling it again does nothing until release2 drops the map.
     */
    public void initSourceFragments(Bundle savedInstanceState) {

        if (fragmentsBySource != null && fragmentsBySource.size() > 0) {
            return;
        }
        this.fragmentsBySource = new HashMap<PhotoSource, AlbumProvider>();
        if (sourceTitles == null) {
            sourceTitles = new SparseArray<String>();
        }
        BaseAlbumSelector selector = null;
        for (int i = 0; i < this.sources.length; i++) {
            PhotoSource source = this.sources[i];
            SelectPhotoView fragment        = (SelectPhotoView) this.createFragment(source);
            fragments[i] = fragment;

            // Every source except Dropbox is cast to the generic child class, which createFragment
            // returns for those sources; the Facebook provider also needs the activity and saved
            // state to start.
            switch (source) {
                case Local:
                    selector = new LocalPhotoSource((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], getActivity().getResources().getString(R.string.tab_photos));
                    break;
                case Instagram:
                    selector = new InstagramPhotoSource((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "Instagram");
                    break;
                case Facebook:

                    selector = new FacebookAlbumSource((SelectPhotoFragment) fragments[i]);
                    ((FacebookAlbumSource) selector).init(getActivity(), savedInstanceState);
                    sourceTitles.put(this.normalIcons[i], "Facebook");
                    break;
                case Picasa:
                    selector = new PicasaPhotoSource((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "Picasa");
                    break;

                case Dropbox:
                    // The Dropbox child gets two providers, one under DropboxListAll and one under
                    // Dropbox, both wrapping the same shared child.
                    fragmentsBySource.put(PhotoSource.DropboxListAll, new DropboxPhotoSource((DropBoxSelectPhotoFragment) fragments[i]));

                    selector = new DropboxPhotoSource((DropBoxSelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "Dropbox");
                    break;

                case OneDrive:
                    selector = new OneDriveSource((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "OneDrive");
                    break;
                case GoogleDrive:
                    selector = new GoogleDriveAlbumProvider((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "Google Drive");
                    break;
                case FreePrints:
                    selector = new FreePrintPhotoProvider((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "FreePrints");
                    break;
                case RecentPhotos:
                    selector = new RecentPhotoSource((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "Recent");
                    break;
                case SnapFish:
                    selector = new SnapFishSource((SelectPhotoFragment) fragments[i]);
                    sourceTitles.put(this.normalIcons[i], "Snapfish");
                    break;
            }
            fragmentsBySource.put(source, selector);
            // Cleared on each pass so a source without a case would be mapped to null rather than
            // to the previous source's provider.
            selector = null;
        }

        // Adapters exist for all eleven source kinds regardless of which tabs are shown; the
        // DropboxListAll adapter is built with the Dropbox source.
        adaptersBySource = new HashMap<PhotoSource, PhotoAlbumRecycleViewAdapter>();
        PhotoAlbumRecycleViewAdapter adapter = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.Local);
        adaptersBySource.put(PhotoSource.Local, adapter);
        PhotoAlbumRecycleViewAdapter adapter1 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.Instagram);
        adaptersBySource.put(PhotoSource.Instagram, adapter1);
        PhotoAlbumRecycleViewAdapter adapter2 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.Facebook);
        adaptersBySource.put(PhotoSource.Facebook, adapter2);
        PhotoAlbumRecycleViewAdapter adapter3 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.Picasa);
        adaptersBySource.put(PhotoSource.Picasa, adapter3);
        PhotoAlbumRecycleViewAdapter adapter4 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.Dropbox);
        adaptersBySource.put(PhotoSource.Dropbox, adapter4);
        PhotoAlbumRecycleViewAdapter adapter5 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.Dropbox);
        adaptersBySource.put(PhotoSource.DropboxListAll, adapter5);
        PhotoAlbumRecycleViewAdapter adapter6 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.OneDrive);
        adaptersBySource.put(PhotoSource.OneDrive, adapter6);
        PhotoAlbumRecycleViewAdapter adapter7 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.GoogleDrive);
        adaptersBySource.put(PhotoSource.GoogleDrive, adapter7);
        PhotoAlbumRecycleViewAdapter adapter8 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.FreePrints);
        adaptersBySource.put(PhotoSource.FreePrints, adapter8);
        PhotoAlbumRecycleViewAdapter adapter9 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.RecentPhotos);
        adaptersBySource.put(PhotoSource.RecentPhotos, adapter9);
        PhotoAlbumRecycleViewAdapter adapter10 = new PhotoAlbumRecycleViewAdapter(this, PhotoSource.SnapFish);
        adaptersBySource.put(PhotoSource.SnapFish, adapter10);
    }

    /**
     * Stores the cell size in the static fields and passes it to each adapter in turn; a null map
     * or a missing entry throws, the error is printed, and the adapters after that point keep
     * their old size.
     */
    public void setupImageSize2(int tcount, int vcount) {
        try {
            sImageWidth = tcount;
            sImageHeight = vcount;
            adaptersBySource.get(PhotoSource.Local).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.Facebook).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.Picasa).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.Instagram).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.Dropbox).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.OneDrive).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.GoogleDrive).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.FreePrints).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.RecentPhotos).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.DropboxListAll).setupImageSize(tcount, vcount);
            adaptersBySource.get(PhotoSource.SnapFish).setupImageSize(tcount, vcount);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // Acts only when the network is gone: the current child's progress is hidden, and a
            // long toast is shown for any tab other than Local.
            if (!DisplayUtils.isNetworkAvailable(getActivity())) {
                SelectPhotoView fragment            = fragments[currentIndex];
                if (fragment == null) {
                    return;
                }
                fragment.onHideProgress();

                // local photos need no network, so no toast for them
                if (fragment.getSource() == PhotoSource.Local) {
                } else {
                    ToastHelper.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void setPendingFlag(boolean ispending) {
        this.pendingFlag = ispending;
    }

    /**
     * Replaces the cached list with whatever the Local provider returns.
     */
    private void refreshLocalAlbums() {
        AlbumProvider provider = fragmentsBySource.get(PhotoSource.Local);
        albums = provider.getAlbums();

    }

    public ArrayList<Album> getAlbums() {
        // An empty cache triggers a new query, so a device with no albums is queried again on
        // every call.
        if (albums.size() == 0) {
            refreshLocalAlbums();
        }
        return this.albums;
    }

    public PhotoSource getCurrentSource() {
        PhotoSource ps = null;
        try {
            // Any failure, such as sources not built yet, is logged and gives null.
            ps = sources[currentIndex];
        } catch (Exception ex) {
            Logger.e(TAG, ex.toString());
        }
        return ps;
    }
    public PhotoSource getSavedSource() {
        PhotoSource ps = null;
        try {
            // restoredIndex defaults to 0, so without a saved index this gives the first source.
            ps = sources[restoredIndex];
        } catch (Exception ex) {
            Logger.e(TAG, ex.toString());
        }
        return ps;
    }

    /**
     * Asks the host and shows the dialog some states need: an OK dialog for CANNOT_SELECT_DIALOG
     * and a close-only alert for FILE_TOO_LARGE. Without a callback every photo counts as
     * CAN_SELECT.
     */
    public SelectState checkSelectable(String url, Photo photo, Activity activity) {
        if (callback != null) {
            SelectState state = callback.checkSelectable(url, photo);
            if (state == SelectState.CANNOT_SELECT_DIALOG) {
                showOkDialog(state, activity);
            } else if (state == SelectState.FILE_TOO_LARGE) {
                showPageAlert(state, activity);
            }
            return state;
        } else {
            return SelectState.CAN_SELECT;
        }
    }

    public List<String> getSelectedPaths() {
        // Never returns null: a missing list is replaced by an empty one.
        if (selectedPaths == null) {
            this.selectedPaths = new CopyOnWriteArrayList<String>();
        }
        return this.selectedPaths;
    }

    public ArrayList<String> getPhotoBookPaths() {
        // When a pick result exists its used-photo ids replace the list; otherwise the current
        // list is returned unchanged.
        if (AppContext.getInstance().getPickResult() != null) {
            alreadyPaths = AppContext.getInstance().getPickResult().getUsedPhotoIds();
        }
        return this.alreadyPaths;
    }

    public ArrayList<String> getOtherPaths() {
        if (AppContext.getInstance().getPickResult() != null) {
            otherPaths = AppContext.getInstance().getPickResult().getOtherPhotoFiles();
        }
        return this.otherPaths;
    }

    /**
     * Returns the text after the last colon: "a:b:photo1.jpg" gives "photo1.jpg". A string with no
     * colon, or one ending in a colon such as "a:", gives null.
     */
    private String extractAfterColon(String str) {
        if (str != null && str.contains(":")) {
            int lastColonIndex = str.lastIndexOf(":");
            if (str.length() > lastColonIndex + 1) {
                return str.substring(lastColonIndex + 1);
            }
        }
        return null;
    }

    /**
     * Checks in a fixed order: selected here, then already used, then present in otherPaths, and
     * only then the mode. A photo matching none gives NO_CHANGES in the two single-choice modes
     * and NONE_SELECTED in the rest.
     */
    public BorderImageView.SelectionStatus getBorderState(final Photo photos) {
        String url = getPhotoId(photos);
        if (getSelectedPaths().contains(url)) {
            return BorderImageView.SelectionStatus.PAGE_SELECTED;
        } else if (alreadyPaths.contains(url)) {
            return BorderImageView.SelectionStatus.OTHER_PAGE_SELECTED;
        } else {
            // FreePrints ids carry the file name after the last colon
            String str = "";
            // For this one source the key is the file name after the id's last colon,
            // "x:y:123.jpg" giving "123.jpg"; every other photo is keyed by its item id plus
            // ".jpg".
            if (photos.from == PhotoSource.FreePrints) {
                str = extractAfterColon(photos.id);
            } else {
                str = getItemIDByPhoto(photos) + ".jpg";
            }

            if (otherPaths.contains(str)) {
                return BorderImageView.SelectionStatus.OTHER_PAGE_SELECTED;
            }
            if (this.getMode() == SelectPhotoMode.MODE_SINGLECHOICE_NODUPLICATE || this.getMode() == SelectPhotoMode.MODE_SINGLECHOICE) {
                return BorderImageView.SelectionStatus.NO_CHANGES;
            }
            return BorderImageView.SelectionStatus.NONE_SELECTED;
        }
    }

    /**
     * Returns whether the photo was selected, deselecting it when it was; the album argument plays
     * no part.
     */
    public boolean deselectIfSelected(String sourcePath, Photo photo, Album album, boolean alpha) {
        String url = getPhotoId(photo);
        if (getSelectedPaths().contains(url)) {
            deselectPhoto(sourcePath, photo, url, alpha);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles a tap on a photo and returns the border the grid should draw. The branch depends on
     * the flags: multi-select, single pick with face detection, pop without duplicates,
     * multi-select while editing, or a plain single pick. Work done after a dialog or face
     * detection happens later, so the returned border can differ from the final state.
     */
    public BorderImageView.SelectionStatus onPhotoClicked(final String sourcePath, final Photo photo, final Album album, final BorderImageView imageView, final boolean alpha) {
        // In add-to-pop mode the current child refreshes its selection info and folder before the
        // tap is handled.
        if (isAddToPop()) {
            fragments[currentIndex].updateSelectionInfo();
            fragments[currentIndex].onFolderChanged();
        }
        if (!isSingleMode() && !isPhotoBookEditing() && !isSingleChoiceNoDuplicate()) {
            BorderImageView.SelectionStatus result = BorderImageView.SelectionStatus.NONE_SELECTED;
            if (photo == null) {
                return result;
            }
            final String url = getPhotoId(photo);
            // Outside flow mode a second tap deselects; in flow mode a selected photo goes through
            // the checks again and selectPhoto ignores the repeat.
            if (getSelectedPaths().contains(url) && !this.isInFlow()) {
                deselectPhoto(sourcePath, photo, url, true);
                result = getBorderState(photo);
            } else if (callback != null) {
                SelectState state = checkSelectable(sourcePath, photo, getActivity());
                if (state.isSelectable()) {
                    // A photo used elsewhere, other than as a cover, needs the user's OK; it is
                    // selected only when the dialog's OK is pressed, so the border returned now is
                    // still its current one.
                    if (state != SelectState.COVER_CAN_SELECT && getBorderState(photo) == BorderImageView.SelectionStatus.OTHER_PAGE_SELECTED) {
                        showFaceDialog(sourcePath, photo, album, imageView, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectPhoto(sourcePath, photo, album, url, null, alpha);
                                onPhotoPickedFromConfirm();
                            }
                        });
                        result = getBorderState(photo);
                    } else {
                        result = BorderImageView.SelectionStatus.PAGE_SELECTED;
                        selectPhoto(sourcePath, photo, album, url, null, alpha);

                        // With a selection limit, each immediate selection ends the selection at
                        // once.
                        if (hasSelectLimit()) {
                            this.finishSelection();
                        }
                    }
                } else if (state == SelectState.ASK_CONFIRM_SELECT) {
                    // For ASK_CONFIRM_SELECT, OK selects the photo; the other button dismisses the
                    // dialog and ends the selection.
                    showConfirmDialog(state, getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectPhoto(sourcePath, photo, album, url, null, alpha);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishSelection();
                        }
                    });
                    result = BorderImageView.SelectionStatus.NO_CHANGES;
                } else {
                    result = BorderImageView.SelectionStatus.NO_CHANGES;
                }
            } else {
                // With no callback, the id is only added to the list: no host notice and no grid
                // update.
                getSelectedPaths().add(url);
                result = BorderImageView.SelectionStatus.PAGE_SELECTED;
            }
            return result;
        } else if (isSingleMode() && isPhotoBookEditing() || isSingleChoiceNoDuplicate()) {
            BorderImageView.SelectionStatus result = BorderImageView.SelectionStatus.NONE_SELECTED;

            final String url = getPhotoId(photo);

            if (getSelectedPaths().contains(url) && !this.isInFlow()) {
                deselectPhoto(sourcePath, photo, url, true);
                result = getBorderState(photo);
            } else if (callback != null) {
                SelectState sharedSelected = checkSelectable(sourcePath, photo, getActivity());
                if (sharedSelected.isSelectable()) {
                    // Faces are detected first; the photo is selected and picking finished only in
                    // the detection callback, while PAGE_SELECTED is returned at once.
                    if (sharedSelected == SelectState.COVER_CAN_SELECT || getBorderState(photo) != BorderImageView.SelectionStatus.OTHER_PAGE_SELECTED) {
                        result = BorderImageView.SelectionStatus.PAGE_SELECTED;
                        detectFaces(photo, album, sourcePath, callback, new FaceDetectionCallback() {
                            @Override
                            public void onFacesDetected(WDFaceResult face) {
                                selectPhoto(sourcePath, photo, album, url, face, alpha);
                                finishPicking();
                            }
                        });
                        return result;
                    }
                    // Without a title and a message of its own, the state gets the generic
                    // already-selected dialog; otherwise its own text is shown. Both run face
                    // detection and finish picking on OK.
                    if (TextUtils.isEmpty(sharedSelected.title) || TextUtils.isEmpty(sharedSelected.message)) {
                        showFaceDialog(sourcePath, photo, album, imageView, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detectFaces(photo, album, sourcePath, callback, new FaceDetectionCallback() {
                                    @Override
                                    public void onFacesDetected(WDFaceResult face) {
                                        selectPhoto(sourcePath, photo, album, url, face, alpha);
                                        finishPicking();
                                    }
                                });
                            }
                        });
                    } else {
                        showSelectDialog(sharedSelected.message, sharedSelected.title, sourcePath, photo, album, imageView, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                detectFaces(photo, album, sourcePath, callback,
                                        new FaceDetectionCallback() {
                                            @Override
                                            public void onFacesDetected(WDFaceResult face) {
                                                selectPhoto(sourcePath, photo, album, url, face, alpha);
                                                finishPicking();

                                            }
                                        });
                            }
                        });
                    }
                    result = BorderImageView.SelectionStatus.NO_CHANGES;

                } else if (sharedSelected == SelectState.ASK_CONFIRM_SELECT) {
                    showConfirmDialog(sharedSelected, getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            detectFaces(photo, album, sourcePath, callback,
                                    new FaceDetectionCallback() {
                                        @Override
                                        public void onFacesDetected(WDFaceResult face) {
                                            selectPhoto(sourcePath, photo, album, url, face, alpha);
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishSelection();
                        }
                    });

                    result = BorderImageView.SelectionStatus.NO_CHANGES;
                }
                // Runs after every callback-based outcome of this branch, so the child's summary
                // reflects the tap even when a dialog is still pending.
                fragments[currentIndex].updateSelectionInfo();

            } else {
                getSelectedPaths().add(url);
                result = BorderImageView.SelectionStatus.PAGE_SELECTED;
            }
            return result;
        } else if (isPopNoDuplicate()) {
            BorderImageView.SelectionStatus result =
                    BorderImageView.SelectionStatus.NONE_SELECTED;
            if (photo == null) {
                return result;
            }
            final String url = getPhotoId(photo);
            if (callback != null) {
                SelectState state = this.checkSelectable(sourcePath, photo, getActivity());
                if (state.isSelectable()) {
                    if (getBorderState(photo) == BorderImageView.SelectionStatus.OTHER_PAGE_SELECTED) {
                        showFaceDialog(sourcePath, photo, album, imageView, (dialog, which) -> {
                            selectPhotoOnConfirm(sourcePath, photo, album, url, alpha, dialog, which);
                        });
                        result = BorderImageView.SelectionStatus.NO_CHANGES;

                    } else {
                        if (getSelectedPaths().contains(url)) {
                            deselectPhoto(sourcePath, photo, url, true);
                            result = getBorderState(photo);
                        } else {
                            if (!getSelectedPaths().contains(url)) {
                                getSelectedPaths().add(url);
                            }
                            result = BorderImageView.SelectionStatus.PAGE_SELECTED;
                            this.latestAlbum = album;
                            callback.onPhotoSelected(contentView, sourcePath, photo, album, null);
                        }
                    }
                } else if (state == SelectState.ASK_CONFIRM_SELECT) {
                    showConfirmDialog(state, getActivity(), (dialog, which) -> {
                        selectPhotoOnConfirm(sourcePath, photo, album, url, alpha, dialog, which);
                    }, (dialog, which) -> onConfirmCancel(dialog, which));
                } else if (state == SelectState.CANNOT_SELECT_DIALOG) {
                    result = getBorderState(photo);
                }

                return result;
            }
        } else {
            // Multi-select while editing works like plain multi-select without a selection limit;
            // an immediate selection also records position, photo and album for add-to-pop, and
            // finishes picking in print mode.
            if (!isSingleMode() && isPhotoBookEditing()) {
                BorderImageView.SelectionStatus result = BorderImageView.SelectionStatus.NONE_SELECTED;

                final String url = getPhotoId(photo);

                if (getSelectedPaths().contains(url) && !this.isInFlow()) {
                    deselectPhoto(sourcePath, photo, url, true);
                    result = getBorderState(photo);
                } else if (callback != null) {
                    SelectState sharedSelected = checkSelectable(sourcePath, photo, getActivity());
                    if (sharedSelected.isSelectable()) {
                        if (sharedSelected != SelectState.COVER_CAN_SELECT && getBorderState(photo) == BorderImageView.SelectionStatus.OTHER_PAGE_SELECTED) {
                            {
                                showFaceDialog(sourcePath, photo, album, imageView, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectPhoto(sourcePath, photo, album, url, null, alpha);
                                        onPhotoPickedFromConfirm();
                                    }
                                });
                            }
                            result = getBorderState(photo);

                        } else {
                            result = BorderImageView.SelectionStatus.PAGE_SELECTED;
                            final WDFaceResult faceResult = null;
                            selectPhoto(sourcePath, photo, album, url, faceResult, alpha);
                            if (isAddToPop()) {
                                savedPosition = currentIndex;
                                savedPhoto = photo;
                                savedAlbum = album;
                            }
                            if (this.printMode) {
                                finishPicking();
                            }
                        }

                    } else if (sharedSelected == SelectState.ASK_CONFIRM_SELECT) {
                        showConfirmDialog(sharedSelected, getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectPhoto(sourcePath, photo, album, url, null, alpha);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishSelection();
                            }
                        });

                        result = getBorderState(photo);
                    } else if (sharedSelected == SelectState.CANNOT_SELECT_DIALOG) {
                        return getBorderState(photo);

                    }

                } else {
                    getSelectedPaths().add(url);
                    result = BorderImageView.SelectionStatus.PAGE_SELECTED;
                }
                return result;
            } else if (callback != null) {


                final String url = getPhotoId(photo);
                // Plain single pick: a selectable photo runs face detection, then selection and
                // finishing; any other state, ASK_CONFIRM_SELECT included, returns NONE_SELECTED
                // without a dialog.
                final SelectState sharedSelected = this.checkSelectable(sourcePath, photo, getActivity());
                if (sharedSelected.isSelectable()) {
                    detectFaces(photo, album, sourcePath, callback, new FaceDetectionCallback() {
                        @Override
                        public void onFacesDetected(WDFaceResult face) {
                            selectPhoto(sourcePath, photo, album, url, face, alpha);
                            finishPicking();
                        }
                    });
                    return BorderImageView.SelectionStatus.PAGE_SELECTED;

                }
                return BorderImageView.SelectionStatus.NONE_SELECTED;
            } else {
                // With no callback the picker closes without recording the photo.
                finishPicking();
                return BorderImageView.SelectionStatus.PAGE_SELECTED;
            }
        }

        return BorderImageView.SelectionStatus.NONE_SELECTED;
    }

    /**
     * The dialog and button arguments are ignored; the photo is selected without a face result.
     */
    private void selectPhotoOnConfirm(String sourcePath, Photo photo, Album album, String url, boolean alpha, DialogInterface dialog, int which) {
        selectPhoto(sourcePath, photo, album, url, null, alpha);
    }

    private void confirmAlbumSelect(String url, Album album, DialogInterface dialog, int which) {
        if (!getSelectedPaths().contains(url)) {
            getSelectedPaths().add(url);
        }
        this.latestAlbum = album;
    }

    /**
     * The dialog is dismissed before the selection ends, so it does not stay open over the closing
     * screen.
     */
    private void onConfirmCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        finishSelection();
    }

    protected void deselectPhoto(String sourcePath, Photo photo, String url, boolean alpha) {
        // The grid position is looked up in the adapter for the photo's source kind, and the
        // redraw goes to the current tab's child, which assumes the photo belongs to the visible
        // tab. Only with alpha set is the title refreshed too.
        int position = adaptersBySource.get(photo.from).getPositionFromPhoto(photo);
        getSelectedPaths().remove(url);
        fragments[currentIndex].onPhotoUpdated(photo, false, position, alpha);
        if (alpha) {
            updateTitle();
        }
        if (callback != null) {
            callback.onPhotoDeselected(contentView, sourcePath, photo);
        }
    }

    public void selectPhoto(String sourcePath, Photo photo, Album album, String url, WDFaceResult face, boolean alpha) {
        // add photo to selected list
        if (getSelectedPaths().contains(url)) {
            return;
        }
        getSelectedPaths().add(url);
        this.latestAlbum = album;

        // callback
        if (callback != null) {
            long t1 = System.currentTimeMillis();
            // The host hears of the selection before the grid redraws, and latestAlbum is already
            // updated by then.
            callback.onPhotoSelected(contentView, sourcePath, photo, album, face);
            long t2 = System.currentTimeMillis();
        }

        // select
        int position = adaptersBySource.get(photo.from).getPositionFromPhoto(photo);
        fragments[currentIndex].onPhotoUpdated(photo, true, position, alpha);
        if (alpha) {
            updateTitle();
        }
    }

    /**
     * Uses the detector's cached result when there is one and shows a non-cancelable progress
     * dialog only when there is none; detection runs in the background step only in that case. The
     * listener is called afterwards even when the activity is finishing, in which case only the
     * dialog dismissal is skipped.
     */
    private void detectFaces(final Photo photo, Album album, final String sourcePath, final SelectPhotoCallback callback, final FaceDetectionCallback listener) {
        new BackgroundTask() {
            private WDFaceResult faceResult;
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if ((faceResult = FaceDetector.getInstance().getCachedResult(photo)) == null) {
                    dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getString(R.string.detecting_faces));
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            @Override
            protected void doInBackground() {
                if (faceResult == null) {
                    faceResult = FaceDetector.getInstance().detect(photo);
                }
            }

            @Override
            protected void onPostExecute() {
                if (getActivity() != null && !getActivity().isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onFacesDetected(faceResult);
                }
            }
        }.execute();
    }

    /**
     * A non-cancelable OK and Cancel dialog with the caller's title and message; Cancel only
     * dismisses. The buttons are tinted after show, because an AlertDialog has no buttons to fetch
     * before it is shown.
     */
    private void showSelectDialog(String message, String title, String sourcePath, Photo photo, Album album, BorderImageView imageView, DialogInterface.OnClickListener onClickListener) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.dialog_ok, onClickListener)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextColor(getResources().getColor(R.color.text_accent));
        Button btnneg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnneg.setTextColor(getResources().getColor(R.color.text_accent));
    }

    private void showFaceDialog(String sourcePath, Photo photo, Album album, BorderImageView imageView, DialogInterface.OnClickListener onClickListener) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // The message depends on whether the host imposes a selection limit.
        builder.setMessage(hasSelectLimit() ? R.string.already_selected_limited_message : R.string.already_selected_message);
        builder.setTitle(R.string.already_selected_title);
        builder.setPositiveButton(R.string.dialog_ok, onClickListener)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextColor(getResources().getColor(R.color.text_accent));
        Button btnneg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnneg.setTextColor(getResources().getColor(R.color.text_accent));
    }
    /**
     * The already-selected dialog for any context, always with the unlimited-selection message.
     */
    public void showAlert(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(R.string.already_selected_message);
        builder.setTitle(R.string.already_selected_title);
        builder.setPositiveButton(R.string.dialog_ok, onClickListener)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setTextColor(getResources().getColor(R.color.text_accent));
        Button btnneg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnneg.setTextColor(getResources().getColor(R.color.text_accent));
    }

    private void onPhotoPickedFromConfirm() {
        // Marks the picker as pending and refreshes the title and menu to match the new selection.
        setPendingFlag(true);
        updateTitle();
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Ends a single pick: the latest album is saved and the activity result set, with the original
     * intent for single-mode editing. Outside flow mode the host is told and the activity closes;
     * in flow mode with print mode the confirm notice and a TopBarRightEvent are sent, and the
     * host is told it finished even when no activity is attached.
     */
    public void finishPicking() {
        BaseAlbumSelector.saveAlbumToPersitData(latestAlbum, "LatestAlbum", sources[this.currentIndex]);

        if (getActivity() != null) {

            if (isSingleMode() && isPhotoBookEditing()) {
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
            } else {
                getActivity().setResult(Activity.RESULT_OK);

            }
            if (!isInFlow()) {
                if (callback != null) {
                    callback.onSelectionFinished(getActivity());
                }
                getActivity().finish();
            } else {
                if (this.isPrintMode()) {
                    if (callback != null && callback instanceof SelectPhotoEventListener) {
                        ((SelectPhotoEventListener) callback).onConfirmed();
                    }
                    BusProvider.getDefault().post(new TopBarRightEvent());
                }
            }

        }


        if (isInFlow()) {
            if (callback != null) {
                callback.onSelectionFinished(getActivity());
            }
        }

    }

    /**
     * Static so it can be used without an instance. It builds the dialog on the main thread from
     * the state's title and message; event1 is run by OK and event2 by the no button, and a null
     * event2 only closes the dialog.
     */
    public static void showConfirmDialog(final SelectState state, final Activity activity,
                                         final DialogInterface.OnClickListener event1,
                                         final DialogInterface.OnClickListener event2) {

        AppContext.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                if (state.title != null) {
                    builder.setTitle(state.title);
                }
                builder.setMessage(state.message);
                builder.setPositiveButton(activity.getString(R.string.dialog_ok), event1);
                builder.setNegativeButton(activity.getString(R.string.dialog_no), event2);

                AlertDialog dialog = builder.create();
                dialog.show();
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn.setTextColor(activity.getResources().getColor(R.color.text_accent));
                Button btnneg = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnneg.setTextColor(activity.getResources().getColor(R.color.text_accent));
            }
        });

    }

    /**
     * Kept so showPageAlert and showOkDialog can each skip a new dialog while their previous one
     * is still showing.
     */
    AlertDialog pageAlertDialog;
    AlertDialog alertDialog;

    /**
     * Shows the state's message with only a close button, at most one at a time.
     */
    public void showPageAlert(final SelectState state, final Activity activity) {
        AppContext.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (pageAlertDialog != null) {
                    if (pageAlertDialog.isShowing()) {
                        return;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (state.title != null) {
                    builder.setTitle(state.title);
                }
                builder.setMessage(state.message);

                builder.setNegativeButton(SelectPhotoMainFragment.this.getString(R.string.dialog_close), null);
                pageAlertDialog = builder.create();
                pageAlertDialog.show();

            }
        });

    }

    /**
     * Shows the state's message with a single "OK" button that only closes it, at most one at a
     * time.
     */
    public void showOkDialog(final SelectState state, final Activity activity) {
        AppContext.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (state.title != null) {
                    builder.setTitle(state.title);
                }

                builder.setMessage(state.message);
                builder.setNegativeButton("OK", null);
                alertDialog = builder.create();
                alertDialog.show();

            }
        });

    }

    /**
     * Selection lists compare photos by this id alone, so two photos with the same id count as
     * one.
     */
    private String getPhotoId(Photo photo) {
        return photo.id;
    }

    /**
     * Null hides the tips line; before the view exists this does nothing.
     */
    public void setTips(String message) {
        if (tipsView == null) {
            return;
        }
        if (message != null) {
            tipsView.setText(message);
            tipsView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is stored even before sources exist; afterwards each child, one per source index,
     * gets it, so the children must already be built.
     */
    public void setCreateNewBook(boolean createNew) {
        createNewBook = createNew;
        if (sources == null) {
            return;
        }
        for (int i=0; i<sources.length; i++) {
            fragments[i].setPremadeEnabled(createNew);
        }
    }

    /**
     * Pager adapter that also supplies the tab strip's titles and icons.
     */
    class SelectPhotoPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter implements com.viewpagerindicator.IconPagerAdapter {

        public SelectPhotoPagerAdapter(FragmentManager fm) {
            super(fm, 1);
        }

        @Override
        public Fragment a(int i) {
            try {
                Fragment f = null;
                int index = (i % sources.length);
                PhotoSource source = sources[index];

                f = (Fragment) fragments[index];

                if (f == null) {
                    f = createFragment(source);
                    fragments[index] = (SelectPhotoView) f;
                }

                if (source == PhotoSource.Dropbox) {
                    f = (DropBoxSelectPhotoFragment)fragments[index];
                } else {
                    f = (SelectPhotoFragment) fragments[index];
                }


                return f;
            } catch (Exception ex) {
                ex.printStackTrace();
                Fragment fragment = new Fragment();
                return fragment;
            }

        }
        @Override
        public int b() {
            if (sources != null) {
                return sources.length;
            } else {
                return 0;
            }
        }

        @Override
        public CharSequence c(int position) {
            String title = "";
            if (sources[position].getLabel().equalsIgnoreCase("Photos")) {
                title = getString(R.string.tab_photos);
            } else if (sources[position].getLabel().equalsIgnoreCase("Recent")) {
                title = getString(R.string.tab_recent);
            } else {
                title = sources[position].getLabel();
            }
            return title;
        }

        @Override
        public int e(int position) {
            if (currentIndex == position) {
                return selectedIcons[position % normalIcons.length];
            }
            return normalIcons[position % normalIcons.length];
        }
    }


    public void setNoPng(boolean noPng) {
        this.noPng = noPng;
    }
    public void setSupportSquarePhoto(boolean supportSquarePhoto) {
        this.supportSquarePhoto = supportSquarePhoto;
    }

    /**
     * Builds a stable item key for a photo. Ids that start with "FREEPRINTS" are returned
     * unchanged; otherwise it hashes the id for the cloud sources listed when an id exists, else
     * the low-resolution path for Dropbox and the path for the rest. A local photo's key is
     * therefore the hash of its path, and a null photo gives null.
     */
    public static String getItemIDByPhoto(Photo photo) {
        if (photo == null) {
            return null;
        }
        // FreePrints items already carry their item id
        if (photo.id != null) {
            if (photo.id.startsWith("FREEPRINTS")) {
                return photo.id;
            }
        }


        String path = (photo.from == PhotoSource.Dropbox || photo.from == PhotoSource.DropboxListAll) ? photo.lowResPath : photo.path;

        if (!TextUtils.isEmpty(photo.id) && (photo.from == PhotoSource.OneDrive || photo.from == PhotoSource.Dropbox || photo.from == PhotoSource.DropboxListAll || photo.from == PhotoSource.GoogleDrive || photo.from == PhotoSource.FreePrints)) {
            path = photo.id;
        }
        path = FileHashUtil.getStringHash(path);
        return path;
    }

    /**
     * Both Dropbox kinds share one child that is created on first use and linked back to this
     * fragment; every other source gets a new child on each call.
     */
    private Fragment createFragment(PhotoSource source) {
        Fragment fragment = null;
        switch (source) {
            case Dropbox:
            case DropboxListAll: {
                // only one Dropbox fragment is created
                if (dropboxFragment == null) {
                    fragment = DropBoxSelectPhotoFragment.newDropboxInstance(this, source, this.noPng, this.supportSquarePhoto);

                    ((DropBoxSelectPhotoFragment)fragment).mainFragment = this;
                    dropboxFragment = fragment;
                }

                fragment = dropboxFragment;

                break;
            }
            default: {
                fragment = SelectPhotoFragment.newInstance(this, source, this.noPng, this.supportSquarePhoto);
                break;
            }
        }
        return fragment;
    }


    /**
     * Returns the source-to-provider map, which is null after release2.
     */
    public HashMap<PhotoSource, AlbumProvider> getAdapters() {
        return fragmentsBySource;
    }

    public boolean canSelectInCurrent(String path) {
        // Only the Local, Picasa and Dropbox tabs answer from their child; every other tab returns
        // false.
        if (fragments[currentIndex].getSource() == PhotoSource.Local || fragments[currentIndex].getSource() == PhotoSource.Picasa || fragments[currentIndex].getSource() == PhotoSource.Dropbox) {
            return fragments[currentIndex].hasUnselectedDate(path);
        } else {
            return false;
        }
    }

    public boolean isLandscape() {
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        Logger.d("SelectPhotoActivity", "isLandscape--->metrics = (" + width + ", " + height + ")");

        // Landscape means the display metrics are wider than they are tall.
        return width > height;
    }

    public boolean isSingleChoiceNoDuplicate() {
        return mode == SelectPhotoMode.MODE_SINGLECHOICE_NODUPLICATE;
    }
    public boolean isPopNoDuplicate() {
        return mode == SelectPhotoMode.MODE_SELECTPHOTO_POP_NODUPLICATE;
    }

    public boolean isAddPagesMode() {
        return mode == SelectPhotoMode.MODE_SELECTPHOTO_ADDPAGES;
    }

    public SelectPhotoMode getMode() {
        return mode;
    }

    public void setMode(SelectPhotoMode mode) {
        this.mode = mode;
    }

    public Photo getSavedPhoto() {
        return savedPhoto;
    }

    public Album getSavedAlbum() {
        return savedAlbum;
    }

    private int restoredIndex;

    public boolean isInFlow() {
        // Flow mode is an app-wide setting, not a per-fragment one.
        return AppContext.getInstance().isFlowMode();
    }

    public boolean hasSelectLimit() {
        // Without a callback no selection limit applies.
        if (callback != null) {
            return callback.hasSelectionLimit();
        }
        return false;

    }
}
