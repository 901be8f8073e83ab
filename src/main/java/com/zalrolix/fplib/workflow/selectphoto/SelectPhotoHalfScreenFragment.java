/*
 * Hosts a photo-selection screen that shares space between a subclass-supplied content fragment
 * and a SelectPhotoMainFragment, and animates the layout between collapsed, half-screen and
 * full-screen constraint sets. onCreateView sets up face detection and builds the layout.
 * initLayout configures the main fragment, lets the subclass set contentFragment, then attaches
 * both children. Event-bus events received between onStart and onStop change the screen state and
 * call the abstract button and photo hooks. The chosen source and album are kept across a stop and
 * restart, and activity results go either to the main fragment or to the Facebook source.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.tools.LogUtils;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.events.HalfScreenEvent;
import com.zalrolix.fplib.events.TakePhotoEvent;
import com.zalrolix.fplib.events.TopBarLeftEvent;
import com.zalrolix.fplib.events.TopBarRightEvent;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.tools.AppEventBus;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;
import com.squareup.otto.Subscribe;

public abstract class SelectPhotoHalfScreenFragment extends FBYBaseFragment {

    private static final String TAG = com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity.class.getSimpleName();
    /**
     * Set by subclasses in initSubclassViews. It must be non-null and must implement
     * SelectPhotoMainFragment.SelectPhotoCallback, because showChildFragments and onResume cast it
     * to that type.
     */
    protected Fragment contentFragment;

    private SelectPhotoMainFragment mainFragment;
    private View rootView;
    private ConstraintLayout rootLayout;
    private ConstraintSet collapsedConstraints;
    private ConstraintSet halfScreenConstraints;
    private ConstraintSet fullScreenConstraints;

    /**
     * Source and album are saved from the main fragment in onStop and handed back to it in
     * onStart, so a stop and restart keeps the same place.
     */
    private Album album;
    private PhotoSource source;

    /**
     * Tracked so that setScreenState can skip repeated requests; it is COLLAPSE until an event
     * arrives.
     */
    private ScreenState screenState = ScreenState.COLLAPSE;

    public enum ScreenState {
        COLLAPSE,    // Default state
        HALFSCREEN,
        FULLSCREEN,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_photo_half_screen, container, false);
        // Face detection is set up with this fragment's context before initLayout creates the
        // child fragments.
        FaceDetectionManager.getInstance().init(getContext());

        initLayout();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limits event handling to the time the
        // fragment is started.
        AppEventBus.getDefault().register(eventSubscriber);
        try {
            // Restores the pair saved in onStop. When neither value was saved, as on the first
            // start, the local source is shown with no album. Any exception thrown here is printed
            // and then ignored.
            if (mainFragment != null && (album != null || source != null)) {
                mainFragment.setCurrentSource(source, album);
            } else {
                mainFragment.setCurrentSource(PhotoSource.Local, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppEventBus.getDefault().unregister(eventSubscriber);
        if (mainFragment != null) {
            // Saved after unregistering, so the next onStart can restore the same source and
            // album.
            source = mainFragment.getCurrentSource();
            album = mainFragment.getCurrentAlbum();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the static updater back at the content fragment on every resume, because
        // SelectPhotoPicker also writes that same static slot.
        if (contentFragment != null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater((SelectPhotoMainFragment.SelectPhotoCallback) contentFragment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 goes to the main fragment. Any other result is offered to the Facebook
        // source, and a failure there, such as a missing adapter or one of another type, is only
        // logged.
        if (requestCode == 101) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            // Other results go to the Facebook source's callback manager.
            try {
                ((FacebookAlbumSource) mainFragment.getAdapters().get(PhotoSource.Facebook)).callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                LogUtils.e(TAG, e.toString());
            }
        }
    }

    private void initLayout() {

        collapsedConstraints = new ConstraintSet();
        halfScreenConstraints = new ConstraintSet();
        fullScreenConstraints = new ConstraintSet();

        rootLayout = rootView.findViewById(R.id.select_photo_root);
        collapsedConstraints.b(rootLayout);
        // The half-screen and full-screen constraint sets are loaded from separate layout
        // resources.
        halfScreenConstraints.load(getContext(), R.layout.select_photo_half_screen);
        fullScreenConstraints.load(getContext(), R.layout.select_photo_full_screen);

        // Marks the shared app context as half-screen; SelectPhotoPicker clears this flag when it
        // launches its full picker activity.
        AppContext.getInstance().setHalfScreenMode(true);

        // The main fragment is configured before it is attached. initSubclassViews must set
        // contentFragment before showChildFragments runs, because that method dereferences it.
        mainFragment = new SelectPhotoMainFragment();
        mainFragment.setForceFinish(true);
        mainFragment.setSingleMode(false);
        mainFragment.setPhotoBookEditing(true);

        initSubclassViews();
        showChildFragments();
    }

    /**
     * Subclass hook, run during onCreateView, that must assign contentFragment.
     */
    public abstract void initSubclassViews();

    /**
     * A null or unchanged state returns early, so repeated events cause no animation. Example:
     * from COLLAPSE, a HALFSCREEN request updates screenState and animates, while a second
     * HALFSCREEN request returns at once.
     */
    public void setScreenState(ScreenState newState) {
        if (newState == null || (null != newState && screenState == newState)) {
            return;
        }
        screenState = newState;
        // Each change begins a 250 ms delayed AutoTransition on rootLayout before the constraint
        // call, so the layout change that follows is animated.
        AutoTransition transition = new AutoTransition();
        transition.setDuration(250);
        switch (newState) {
            case HALFSCREEN:
                TransitionManager.beginDelayedTransition(rootLayout, transition);
                halfScreenConstraints.c(rootLayout);
                break;

            case FULLSCREEN:
                TransitionManager.beginDelayedTransition(rootLayout, transition);
                fullScreenConstraints.c(rootLayout);
                break;

            // COLLAPSE is handled by the default branch.
            default:
                TransitionManager.beginDelayedTransition(rootLayout, transition);
                collapsedConstraints.c(rootLayout);
                break;
        }
    }

    private void showChildFragments() {
        // The transaction call chosen for each child depends on whether that child is already
        // added; a child that is not yet added is given its container id.
        FragmentTransaction trans = getChildFragmentManager().a();
        if (contentFragment.isAdded()) {
            trans.c(contentFragment);
        } else {
            trans.b(R.id.content_fragment_container, contentFragment);
        }

        if (mainFragment.isAdded()) {
            trans.c(mainFragment);
        } else {
            trans.b(R.id.main_fragment_container, mainFragment);
        }
        // An IllegalStateException from this call is printed and not rethrown, so the static
        // updater below is still set.
        try {
            trans.c();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // contentFragment must implement SelectPhotoCallback, or this cast throws.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater((SelectPhotoMainFragment.SelectPhotoCallback) contentFragment);
    }

    /**
     * Otto subscriber held in a field, so the same object is registered in onStart and
     * unregistered in onStop.
     */
    private final Object eventSubscriber = new Object() {

        @Subscribe
        public void onSelectPhotoTopBarLeftButtonEvent(TopBarLeftEvent event) {
            setScreenState(ScreenState.COLLAPSE);
            onLeftButtonClicked();
        }

        // A right-bar tap collapses the panel and runs both hooks, left first and then right, so
        // onLeftButtonClicked runs for either button.
        @Subscribe
        public void onSelectPhotoTopBarRightButtonEvent(TopBarRightEvent event) {
            setScreenState(ScreenState.COLLAPSE);
            onLeftButtonClicked();
            onRightButtonClicked();
        }

        @Subscribe
        public void onSelectPhotoFullScreenEvent(FullScreenEvent event) {
            setScreenState(ScreenState.FULLSCREEN);
        }

        @Subscribe
        public void onSelectPhotoHalfScreenEvent(HalfScreenEvent event) {
            setScreenState(ScreenState.HALFSCREEN);
        }

        @Subscribe
        public void onSelectPhotoTakePhotoEvent(TakePhotoEvent event) {
            // Null events are ignored; the event's photo is passed on without a check.
            if (event == null) {
                return;
            }
            Photo photo = event.getPhoto();
            onPhotoTaken(photo);
        }
    };
    /**
     * Subclass hooks, called from the subscriber above after the screen state has been set.
     */
    public abstract void onLeftButtonClicked();
    public abstract void onRightButtonClicked();
    public abstract void onPhotoTaken(com.zalrolix.fplib.workflow.selectphoto.common.Photo photo);
}
