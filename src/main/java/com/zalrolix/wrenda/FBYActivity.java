/*
 * Abstract base activity for the app's screens. It records the most recently created or resumed
 * activity in a static context. It keeps a single local image update receiver registered from
 * create or resume until destroy, styles the toolbar and switches fullscreen with orientation. On
 * resume, standard pages also show the dialog for any stored notification. Subclasses get helpers
 * to add the help menu item, open the help sheet and report entered screens.
 */
package com.zalrolix.wrenda;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.gcm.NotificationDialogHelper;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.help.HelpBottomSheetDialogFragment;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;

public abstract class FBYActivity extends BaseActivity {
    /**
     * This is null until registerLocalImageReceiver runs, and null again after
     * unregisterLocalImageReceiver. The null check on it stops onResume from registering a second
     * receiver after onCreate.
     */
    protected AppStartup.LocalImageUpdateReceiver localImageUpdateReceiver;

    /**
     * This returns whichever activity last ran onCreate or onResume. Nothing here clears the
     * value, so it can still point at an activity after its onDestroy.
     */
    @Deprecated
    public static Context getContext() {
        return currentContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentContext = this;
        PurpleRainApp.getLastInstance().checkFacebookInitialized();
        // Also called from onResume. A receiver already stored in the field is kept, so onDestroy
        // unregisters the only one registered.
        registerLocalImageReceiver();

        // The starting orientation is applied here; onConfigurationChanged reapplies it later.
        applyFullscreenForOrientation(getResources().getConfiguration());
    }

    @Override
    public void setupToolbar(int toolbarId) {
        // setupActionBar uses this stored toolbar for its background colour, so calling it without
        // a toolbar having been set fails.
        toolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(toolbar);
        setupActionBar();
    }

    @Override
    public void setupActionBar() {
        getSupportActionBar().b(true);
        getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().e(R.drawable.ic_action_arrow_left);
        getSupportActionBar().getThemedContext().getTheme().applyStyle(R.style.MyToolbarStyle, true);

        TypedValue tv = new TypedValue();
        // resolveAttribute with resolveRefs true follows references, so tv.data holds the final
        // colour value.
        getTheme().resolveAttribute(com.facebook.R.attr.colorPrimary, tv, true);
        int toolbarColor = tv.data;

        toolbar.setBackgroundColor(toolbarColor);
        try {
            // findViewById returns null on layouts without this drawer. The resulting exception is
            // caught and printed, so setup still completes on those pages.
            View welcomeDrawer = findViewById(R.id.welcome_drawer_layout);
            welcomeDrawer.setVisibility(View.GONE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("FBYActivity", "onApplyWindowInsets onStart: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d("FBYActivity", "onApplyWindowInsets onStop: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("FBYActivity", "onApplyWindowInsets onResume: ");
        // The context is refreshed because another activity may have replaced the static value
        // while this one was in the background.
        currentContext = this;
        Logger.d("isBackgroundForNotification", "" + PurpleRainApp.sessionActive);
        // A page that is not a standard screen (the notification alert itself) shows none.
        if (isStandardPage()) {
            showNotificationDialog();
        }
        registerLocalImageReceiver();

        final View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // setSystemUiVisibility replaces the whole flag set, so any other system UI flags set
            // earlier are dropped here.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        hasResumed = true;
    }

    @Override
    protected void onCustomAction() {
        // Nothing to do here
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /** Hook a page calls at the end of its own onPause, once its pause work is done. */
    protected void afterPause() {
    }

    /** Hook a page calls at the end of its own onResume, once its resume work is done. */
    protected void afterResume() {
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        PurpleRainApp.onUserLeaveHint();
    }

    public void registerLocalImageReceiver() {
        if (localImageUpdateReceiver != null) {
            return;
        }
        localImageUpdateReceiver = new AppStartup.LocalImageUpdateReceiver(this);
        // The field is set before registering, so a repeated call returns early at the null check.
        AppStartup.registerLocalImageUpdateReceiver(this, localImageUpdateReceiver);
    }

    public void unregisterLocalImageReceiver() {
        AppStartup.unregisterLocalImageUpdateReceiver(this, localImageUpdateReceiver);
        // Clearing the field lets a later registerLocalImageReceiver register a new receiver.
        localImageUpdateReceiver = null;
    }

    @Override
    protected void onScreenStarted() {
        PromoOverlayManager.getInstance().onStartScreen(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocalImageReceiver();
    }

    // Shows the dialog that matches the stored notification msgid, if any
    private void showNotificationDialog() {
        // The message id is null when none is stored; the helper receives that value unchanged.
        String value = AppPreferences.instance().getString("notification_msgid", (String) null);
        NotificationDialogHelper.willShownNotificationDialog(this, value);
    }

    private void applyFullscreenForOrientation(Configuration configuration) {
        // Landscape hides the status bar through FLAG_FULLSCREEN. Portrait, and any other
        // orientation value, clears the flag.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            isLandscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Country settings are reapplied to the activity after the configuration changes.
        CountryManager.sharedManager().applyToContext(this);

        // The toolbar is null when setupToolbar never ran, so the height adjustment is skipped on
        // such pages.
        if (toolbar != null) {
            // Fix the ActionBar's height once orienation changed
            final ViewGroup.LayoutParams newTabLayoutParams = toolbar.getLayoutParams();
            // The action bar height is read again because dimension resources can differ by
            // orientation.
            newTabLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.actionBarHeight);
            toolbar.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.actionBarHeight));
            toolbar.setLayoutParams(newTabLayoutParams);
        }

        applyFullscreenForOrientation(newConfig);
        PromoOverlayManager.adjustResizeDialog(this);
    }

    private boolean isLandscape = false;
    private static Context currentContext;

    protected void addHelpMenuItem(Menu menu) {
        // The item is added without a title and shows as an icon in the bar when there is room.
        MenuItem liveChatItem = menu.add(0, 10001, 0, null);
        liveChatItem.setIcon(R.drawable.ic_help_livechat);
        liveChatItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    protected void showHelpSheet(FragmentManager fragmentManager) {
        if (fragmentManager == null)
            return;

        // Both help sheet entry points pass true for showing live chat.
        showHelpSheetWithOptions(fragmentManager, true);
    }

    protected void showLiveChatHelpSheet() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Uses this activity's own fragment manager, unlike showHelpSheet, which takes one from
        // the caller.
        showHelpSheetWithOptions(fragmentManager, true);
    }

    private void showHelpSheetWithOptions(FragmentManager fragmentManager, boolean showLiveChat) {
        if (fragmentManager == null)
            return;

        HelpBottomSheetDialogFragment bottomSheetDialogFragment = new HelpBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("showLiveChat", showLiveChat);
        // The screen name is the runtime subclass's simple name, for example
        // DeepLinkWatchDogActivity.
        args.putString("screen_name", getClass().getSimpleName());
        bottomSheetDialogFragment.setArguments(args);
        bottomSheetDialogFragment.show(fragmentManager, "tag");
    }

    /**
     * Reports to the server that the user entered the given screen.
     * 
     * @param screenName
     *            The screen name that user entered.
     */
    public void reportScreenEntered(String screenName) {
        // Both callbacks are empty, so the response and any error are ignored and the report is
        // fire-and-forget.
        WrendaApiClient.getsInstance().trackPoStatus("enter_screen", screenName, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(JSONObject errorResponse) {

            }
        });
    }

}
