/*
 * Abstract activity that shows the photo picker as a panel moving between collapsed, half-screen
 * and full-screen layouts. onCreate registers a bus subscriber, inflates the layout and starts
 * face detection. It then builds the three constraint sets and the main fragment, lets the
 * subclass set up its views and attaches both fragments. Bus events, menu items and back presses
 * drive setPanelState and the abstract hooks. onStop saves the fragment's source and album, and
 * onStart restores them. addPhotoFragment is set as the fragment class's static updater on attach
 * and on resume, and cleared on destroy unless the intent says otherwise.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.zalrolix.fplib.AppContext;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.fplib.R2;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.events.HalfScreenEvent;
import com.zalrolix.fplib.events.TakePhotoEvent;
import com.zalrolix.fplib.events.TopBarLeftEvent;
import com.zalrolix.fplib.events.TopBarRightEvent;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.tools.EventBus;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;

/**
 * Select photo panel in three states:
 * 1. collapsed.
 * 2. half screen.
 * 3. full screen.
 * */
public abstract class SelectPhotoHalfScreenActivity extends FBYActivity {
    private final static String TAG = "SelectPhotoHalfScreenActivity";

    /**
     * One ConstraintSet per PanelState; setPanelState passes rootLayout to the set that matches
     * the new state.
     */
    private androidx.constraintlayout.widget.ConstraintSet collapsedSet;
    private androidx.constraintlayout.widget.ConstraintSet halfScreenSet;
    private androidx.constraintlayout.widget.ConstraintSet fullScreenSet;
    private ConstraintLayout rootLayout;

    private SelectPhotoMainFragment mainFragment;

    // currently selected source
    private Album album;
    private PhotoSource source;

    // panel status
    public static enum PanelState {
        COLLAPSE, HALFSCREEN, FULLSCREEN
    }
    /**
     * Starts at COLLAPSE, matching the collapsed panel that onCreate makes visible.
     */
    private PanelState panelState = PanelState.COLLAPSE;

    /**
     * Read once in initLayouts to set the fragment's addToPop and the opposite popMode.
     */
    protected boolean collapsible = true;

    /**
     * Must be non-null when attachFragments runs, right after onSetupViews, because its isAdded is
     * called there.
     */
    protected AddPhotoFragment addPhotoFragment;

    /**
     * Registered in onCreate and unregistered in onDestroy, so events still arrive while the
     * activity is stopped.
     */
    private final Object busSubscriber = new Object() {
        @com.squareup.otto.Subscribe
        public void onSelectPhotoTopBarLeftButtonEvent(TopBarLeftEvent e) {
            setPanelState(PanelState.COLLAPSE);
            onCollapsed();
        }
        @com.squareup.otto.Subscribe
        public void onSelectPhotoTopBarRightButtonEvent(TopBarRightEvent e) {
            setPanelState(PanelState.COLLAPSE);
            onCollapsed();
            clearSelection();
        }
        @com.squareup.otto.Subscribe
        public void onSelectPhotoFullScreenEvent(FullScreenEvent e) {
            setPanelState(PanelState.FULLSCREEN);
        }
        @com.squareup.otto.Subscribe
        public void onSelectPhotoHalfScreenEvent(HalfScreenEvent e) {
            setPanelState(PanelState.HALFSCREEN);
        }

        @com.squareup.otto.Subscribe
        public void onSelectPhotoTakePhotoEvent(TakePhotoEvent event){
            // A null event is ignored before getPhoto is called.
            if(event==null)
                return;
            Photo photo=event.getPhoto();
            onPhotoTaken(photo);
        }
    };

    @Override
    protected void releaseFragment(){
        // Resets Dropbox when a fragment exists, but keeps the reference.
        if (mainFragment != null) {
            DropboxController.sharedController().reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(busSubscriber);

        setContentView(R2.LayoutIds.selectPhotoHalfScreen);

        findViewById(R2.IdResource.collapsedPanel).setVisibility(View.VISIBLE);

        FaceDetector.getInstance().init(this);

        initLayouts();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(busSubscriber);

        // Unless the notReplacePhotoByEdit extra is true, the static updater set in
        // attachFragments and onResume is reset to null.
        boolean needpreserve = false;
        if(getIntent() != null) {
            needpreserve = getIntent().getBooleanExtra("notReplacePhotoByEdit", false);
        }

        if (!needpreserve){
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On first start both fields are null, so the fragment gets Local; after a stop they hold
        // what onStop read back.
        try {
            if (mainFragment != null) {
                if (album != null || source != null)
                    mainFragment.setCurrentSource(source, album);
                else
                    mainFragment.setCurrentSource(PhotoSource.Local, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the fragment's selection so the next onStart can restore it.
        if (mainFragment != null) {
            source = mainFragment.getCurrentSource();
            album = mainFragment.getCurrentAlbum();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, not only at attach time.
        if(addPhotoFragment!=null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(addPhotoFragment);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code goes to the Facebook callback manager; any failure is only printed.
        try {
            FacebookAlbumSource fbActivity = (FacebookAlbumSource) (mainFragment.getAdapters().get(PhotoSource.Facebook));
            fbActivity.callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps FULLSCREEN to HALFSCREEN. From HALFSCREEN it collapses and calls onCollapsed,
        // but only if the fragment can leave its current source. From COLLAPSE it leaves the
        // activity.
        if (panelState==PanelState.COLLAPSE){
            super.onBackPressed();
        }else if (panelState==PanelState.FULLSCREEN){
            setPanelState(PanelState.HALFSCREEN);
        }else {
            if (mainFragment.canLeaveCurrentSource()){
                setPanelState(PanelState.COLLAPSE);
                onCollapsed();
            }
        }
    }

    private void initLayouts() {
        collapsedSet = new androidx.constraintlayout.widget.ConstraintSet();
        halfScreenSet = new androidx.constraintlayout.widget.ConstraintSet();
        fullScreenSet = new androidx.constraintlayout.widget.ConstraintSet();

        rootLayout = (ConstraintLayout) findViewById(R2.IdResource.rootLayout);

        collapsedSet.b(rootLayout);
        halfScreenSet.a(this, R2.LayoutIds.selectPhotoHalfScreenHalf);
        fullScreenSet.a(this, R2.LayoutIds.selectPhotoHalfScreenFull);

        // Embedded mode is switched on before the fragment is created.
        AppContext.getInstance().setEmbeddedMode(true);
        mainFragment = new SelectPhotoMainFragment();
        mainFragment.setForceFinish(true);
        mainFragment.setSingleMode(false);
        mainFragment.setPhotoBookEditing(true);
        // collapsible true gives addToPop true and popMode false; false gives the reverse.
        mainFragment.setAddToPop(collapsible);
        mainFragment.setPopMode(!collapsible);

        // The subclass hook runs before attachFragments, so it can supply addPhotoFragment.
        onSetupViews();
        attachFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are cleared before the superclass fills the menu.
        menu.clear();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1000, 1001 and 1002 select COLLAPSE, HALFSCREEN and FULLSCREEN; other items are
        // still reported as handled.
        if (item.getItemId()==1000)
            setPanelState(PanelState.COLLAPSE);
        else if (item.getItemId()==1001)
            setPanelState(PanelState.HALFSCREEN);
        else if (item.getItemId()==1002)
            setPanelState(PanelState.FULLSCREEN);
        return true;
    }

    /**
     * A null state or the current state changes nothing. Otherwise a 250 ms AutoTransition starts
     * on rootLayout before the matching set is used, so the layout change animates. onCollapsed is
     * not called here; callers that collapse call it themselves.
     */
    public void setPanelState(PanelState state) {
        if (state!=null) {
            if (state==null || panelState != state) {
                panelState = state;
                AutoTransition transition = new AutoTransition();
                transition.setDuration(250);
                switch (state) {
                    case FULLSCREEN:
                        TransitionManager.beginDelayedTransition(rootLayout, transition);
                        fullScreenSet.c(rootLayout);
                        break;
                    case HALFSCREEN:
                        TransitionManager.beginDelayedTransition(rootLayout, transition);
                        halfScreenSet.c(rootLayout);
                        break;
                    default:
                        TransitionManager.beginDelayedTransition(rootLayout, transition);
                        collapsedSet.c(rootLayout);
                        break;
                }
                // The collapsed panel shows only in COLLAPSE and is gone in both other states.
                findViewById(R2.IdResource.collapsedPanel).setVisibility(state==PanelState.COLLAPSE?View.VISIBLE:View.GONE);
            }
        }
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void showHalfScreen() {
        // The subclass hook runs before the switch to HALFSCREEN.
        prepareHalfScreen();
        setPanelState(PanelState.HALFSCREEN);
    }

    public void collapsePanel() {
        setPanelState(PanelState.COLLAPSE);
        onCollapsed();
    }

    public void refreshMainFragment() {
        if (mainFragment != null) {
            // Only asks the fragment to save its state.
            mainFragment.saveState();
        }
    }

    private void attachFragments() {
        // Both fragments go into one transaction.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addPhotoFragment.isAdded()) {
            transaction.c(addPhotoFragment);
        } else {
            transaction.b(R2.IdResource.addPhotoContainer, addPhotoFragment);
        }

        if (mainFragment.isAdded()) {
            transaction.c(mainFragment);
        } else {
            transaction.b(R2.IdResource.mainFragmentContainer, mainFragment);
        }
        // An IllegalStateException is only printed.
        try {
            transaction.c();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        }

        // The updater is set even when the transaction threw.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(addPhotoFragment);
    }

    /**
     * Set if the panel is collapsible. It should be set before super.onCreate.
     * Default value is true.*/
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    /** Called when a photo is taken from the add photo fragment. */
    public abstract void onPhotoTaken(Photo photo);

    /** Called while the layouts are set up, before the fragments are attached.*/
    public abstract void onSetupViews();

    /** Hook called before the panel switches to half screen.*/
    public abstract void prepareHalfScreen();

    /** Hook when panel is collapsed.*/
    public abstract void onCollapsed();

    /** Called when the top bar right button collapses the panel.*/
    public abstract void clearSelection();
}
