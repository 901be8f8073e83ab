/*
 * Runs the app's start screen and the work done at each launch. onCreate does several things in
 * turn: it tries an auto login with credentials shared by related apps, reads deep links from
 * AppsFlyer, from Facebook deferred app links and from the launch intent, counts launches, starts
 * push registration, wires the photo-picker callbacks and shows the privacy prompt until it is
 * accepted. Two static gates, PurpleRainApp.autoLoginDone and isAppsflyerReady, hold back
 * requestMultiData, so the merged register/preferences/ab/customer request leaves only after both
 * auto login and attribution have finished, whichever ends last. Home is shown when an
 * A/B-experiment-loaded broadcast runs showHomeRunnable, and onResume takes over if the activity
 * was stopped at that moment. Static fields share state across instances, such as which instance
 * owns a handled deep link.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.facebook.applinks.AppLinkData;
import com.facebook.bolts.AppLinks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.autologin.AutoLoginCredentials;
import com.alnoro.wrenda.commonlibrary.autologin.AutoLoginInfo;
import com.alnoro.wrenda.commonlibrary.autologin.AutoLoginPackage;
import com.alnoro.wrenda.commonlibrary.autologin.AutoLoginParser;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.tools.AppEventTracker;
import com.alnoro.wrenda.commonlibrary.tools.GaidHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationAnalytics;
import com.alnoro.wrenda.commonlibrary.tools.deeplink.DeepLinkParser;
import com.alnoro.wrenda.commonlibrary.tools.storage.DeviceInfo;
import com.zalrolix.MyDealsManager;
import com.zalrolix.common.launch.LaunchManager;
import com.zalrolix.fplib.PhotoPickerContract;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CheckoutFactory;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.gcm.NotificationDialogHelper;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.FPABTestFromPO;
import com.zalrolix.wrenda.helper.FontManager;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.helper.PushTokenHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.AppVersionChecker;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.LogoutController;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyAcceptDialog;
import com.zalrolix.wrenda.workflow.pages.home.LaunchFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendafr.R;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * getWorkingStartActivity returns StartActivity.class, whose type bound shows it is a concrete
 * subclass of this start screen.
 */
public abstract class BaseStartActivity extends FBYDrawerBaseActivity {
    /**
     * Built during field initialisation with the no-argument constructor, so it posts to the
     * looper of the thread that creates the activity, and showHomeRunnable runs there.
     */
    protected Handler handler = new Handler();
    /**
     * True only between onStart and onStop; showHomeRunnable navigates only while it holds, and
     * otherwise leaves the work to onResume through pendingHomeShow.
     */
    protected boolean started = false;
    /**
     * Set by handleDeepLinkUrl when this instance took a link from its intent, and cleared by the
     * Facebook deferred callback; onResume pairs it with deepLinkOwner to decide whether this
     * instance should finish.
     */
    protected boolean deepLinkHandled = false;
    /**
     * Static, so one value is shared by every start-screen instance; onPause clears it.
     */
    public static boolean active = true;
    /**
     * Static; true from onPause until the next onResume of any instance.
     */
    public static boolean activityPaused = false;
    /**
     * Second gate of requestMultiData: false while an AppsFlyer conversion is awaited, then set
     * true by markAppsFlyerDone or at once when AppsFlyer is disabled.
     */
    public static boolean isAppsflyerReady;
    /**
     * The instance that last took an intent deep link; it is compared by equals in onResume, and
     * the Facebook and AppsFlyer paths set it to null so they finish no instance.
     */
    public static Object deepLinkOwner = null;
    public static boolean sessionFlag;
    /**
     * Static and written only while still 0, so it keeps the time of the first onCreate in the
     * process, not of later instances.
     */
    public static long launchTimeMillis;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so success
     * broadcasts reach it only while the activity is in the foreground.
     */
    protected AutoLoginReceiver autoLoginReceiver;

    // Set when the home page should be shown once the activity is resumed
    public static boolean pendingHomeShow;
    /**
     * When set together with pendingHomeShow, onResume calls onLoginStateChanged, which puts in a
     * new HomeFragment, instead of calling navigateHome; onResume clears both flags afterwards.
     */
    public static boolean pendingHomeFragment;

    /**
     * Show home page.
     *
     */
    private final Runnable showHomeRunnable = new Runnable() {
        // Makes the home page set-up run only once
        private boolean shown = false;

        @Override
        public void run() {
            // Runs on every call, even repeated ones, so the window background turns white
            // whenever the runnable fires.
            getWindow().setBackgroundDrawableResource(R.color.clrWhite);
            // The receiver's removeCallbacks drops only a run that is still queued; this
            // per-instance flag keeps the screen-view event and the navigation to the first run
            // that actually executes.
            if (!shown) {
                AnalyticsTracker.sendView(BaseStartActivity.this, "sc_home");
                getMainContainer().setVisibility(View.VISIBLE);

                if (started) {
                    // Navigates only when there is no drawer, no current fragment yet, or the
                    // launch fragment is still showing, so a page the user has already opened is
                    // not replaced by home.
                    if (drawerMenu == null || drawerMenu.getCurFragment() == null
                            || drawerMenu.getCurFragment() instanceof LaunchFragment) {
                        navigateHome();
                    }
                } else {
                    // Stopped activities must not change fragments, so the request is parked in
                    // the static flag and onResume performs it later.
                    pendingHomeShow = true;
                }

                // Set even when navigation was deferred, so a second broadcast in this instance
                // will not queue the deferral twice.
                shown = true;
            }
        }
    };

    /**
     * Receiver which will be notified when the AB test data has been loaded.
     */
    private final BroadcastReceiver homeReadyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing before posting means a burst of broadcasts leaves at most one queued run.
            handler.removeCallbacks(showHomeRunnable);
            handler.post(showHomeRunnable);
        }
    };

    /**
     * Dynamically register for the above receiver.
     */
    protected void registerHomeReceiver() {
        // The main container is made visible as soon as the receiver is registered, before any
        // broadcast arrives.
        getMainContainer().setVisibility(View.VISIBLE);
        // Registered with LocalBroadcastManager, so only senders in this process can trigger it;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(homeReadyReceiver,
                new IntentFilter(FPABTestFromPO.actionAbExperimentLoaded));
    }

    /**
     * Does nothing when there is no drawer menu.
     */
    public void refreshHome() {
        if (drawerMenu != null) {
            drawerMenu.refresh();
        }
    }

    /**
     * Static, so callers can get the concrete start-screen class without an instance.
     */
    public static Class<? extends BaseStartActivity> getWorkingStartActivity() {
        return StartActivity.class;
    }

    @Override
    public void navigateHome() {
        // Set before the drawer check, so the cart badge flag is raised even when home is already
        // showing or there is no drawer.
        HomeFragment.showCartBadge = true;

        // Skips showHome when home is already visible, so calling this twice does not rebuild the
        // page.
        if (drawerMenu != null && !drawerMenu.isHomeShowing()) {
            drawerMenu.showHome();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher MAIN intent arriving at an instance that is not the task root means the task
        // is already running below; finishing here, before any of the set-up below, keeps a second
        // start screen from stacking on top of it.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }
        // Runs first; every path ends in doneAutoLogin, either right away or from a network
        // callback, and that is what sets PurpleRainApp.autoLoginDone for requestMultiData.
        checkAutoLogin();
        MyDealsManager.getInstance().init();
        // Registers the picker callbacks right after MyDealsManager is initialised, before any
        // photo flow can begin.
        setupFpCallbacks();

        // Only the first instance in a process sets this, because the static field stays non-zero
        // afterwards.
        if (launchTimeMillis == 0) {
            launchTimeMillis = System.currentTimeMillis();
        }

        // Created here but registered only in onResume, so it never receives a broadcast before
        // the activity is in front.
        autoLoginReceiver = new AutoLoginReceiver();
        HashMap<String, Object> ph = new HashMap<String, Object>();
        ph.put("first_launch", PurpleRainApp.getLastInstance().isNewInstall);
        // Milliseconds since app launch turned into seconds; for example, 2500 ms elapsed gives
        // 2.5.
        ph.put("time_from_launch", (float) (System.currentTimeMillis() - PurpleRainApp.launchStartTime) / 1000.0f);
        WrendaApiClient.getsInstance().trackEvent("home_create", ph, null);

        // Comes after checkAutoLogin, so when AppsFlyer is disabled its requestMultiData call goes
        // out here if auto login already finished; otherwise the later of the two completions
        // sends the request.
        handleLaunchIntent(getIntent());
        fetchRegion();

        // Home is displayed only after the experiment-loaded broadcast reaches this receiver.
        registerHomeReceiver();
        AccountManager.checkDuplicatedCartID();
        // Re-applies the stored shipping mode as the cart's shipping method id.
        CartOrderManager.getInstance().setShippingMethodId(CartOrderManager.getInstance().getShippingMethodMode());
        // Restores the saved promo code into the cart's promo object at each start.
        PBCart.getInstance().getPromoCodeObject().setCode(PBCart.getInstance().getSavedPromoCode());

        PremadeBookManager.getInstance().refresh();

        NotificationDialogHelper.sharedController().checkNotifications();
        CheckoutFactory.getInstance().init();
        com.zalrolix.wrenda.helper.ExperimentManager.sharedInstance().refresh();

        recordAppLaunch();
        startFcmRegistration();
        saveNotificationMsgId(getIntent());
        // The low-storage warning has only an OK button, which just dismisses it; the start
        // continues either way.
        if (DeviceInfo.isStorageLow(this)) {
            new AlertDialog.Builder(this).setMessage(R.string.TXT_STORAGE_NOT_ENOUGH)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
        // The privacy prompt shows at each start until it is accepted (saveLicenseAccept keeps it).
        if (!getSharedPreferences("StartLicenseAcceptMark", MODE_PRIVATE).getBoolean("accept", false)) {
            // The dialog is added through the support fragment manager under the tag
            // "PrivacyAcceptDialog", with this activity set as its host.
            PrivacyAcceptDialog privacyPrompt = new PrivacyAcceptDialog();
            privacyPrompt.hostActivity = this;
            privacyPrompt.show(getSupportFragmentManager(), "PrivacyAcceptDialog");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // From here until onStop, showHomeRunnable may navigate directly.
        started = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
        active = false;
        // Pairs with the registration in onResume, so auto-login success broadcasts sent while
        // paused are missed; onResume refreshes the drawer state to catch up.
        unregisterAutoLoginReceiver(this, autoLoginReceiver);
        Logger.d("===========", "======================StartActivity Paused: "
                + (System.currentTimeMillis() - PurpleRainApp.launchStartTime));
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
        registerAutoLoginReceiver(this, autoLoginReceiver);

        // Carries out a home navigation that showHomeRunnable deferred while the activity was
        // stopped; both flags are then cleared so it happens only once.
        if (pendingHomeShow) {
            if (pendingHomeFragment) {
                onLoginStateChanged();
            } else {
                navigateHome();
            }
            pendingHomeShow = false;
            pendingHomeFragment = false;
        }
        // Rebuilds the options menu on every resume, so it reflects any login change made
        // meanwhile.
        invalidateOptionsMenu();
        if (drawerMenu != null) {
            drawerMenu.refreshState();
        }
        if (deepLinkHandled) {
            Logger.d("deeplink", this.toString());
        } else {
            Logger.d("deeplink", this.toString());
        }
        // Finishes an older instance: if A took a link (owner A) and a newer B then took another
        // (owner B), then when A resumes its flag is true and the owner is B, so A clears the
        // owner and finishes while B stays.
        if (deepLinkHandled && deepLinkOwner != null && !deepLinkOwner.equals(this)) {
            Logger.d("deeplink", "finish--->" + this);
            deepLinkOwner = null;
            finish();
        }

        // Starts the advertising-id task on every resume.
        GaidHelper.startGetGAIDTask();

        MyDealsManager.getInstance().refreshDeals();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Later showHomeRunnable calls will defer through pendingHomeShow until the activity is
        // visible again.
        started = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration done in registerHomeReceiver during onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeReadyReceiver);
    }

    @Override
    public void onLoginStateChanged() {
        HomeFragment.showCartBadge = true;
        // Any exception from the fragment swap, including one raised when drawerMenu is null, is
        // logged here rather than thrown.
        try {
            if (pendingHomeFragment) {
                HomeFragment homeFragment = new HomeFragment();
                drawerMenu.replaceFragment(homeFragment);
                // Cleared only after the replace succeeds, so a failed swap leaves the flag set.
                pendingHomeFragment = false;
            }

        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    protected void releaseDrawer() {
    }

    /**
     * Reuses a single dialog and returns early when it is already showing; it cannot be cancelled,
     * so dismissProgress must close it, and exceptions such as those from a finishing window are
     * only printed.
     */
    public void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            if (progressDialog.isShowing()) {
                return;
            }
            progressDialog.setTitle(R.string.TXT_LOADING);
            progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The page container of the start layout; it stays hidden until the home page is ready. */
    protected View getMainContainer() {
        return findViewById(R.id.main_container);
    }

    /** Keeps the user's answer to the privacy prompt, as the start's license mark. */
    public void setPrivacyAccepted(boolean accepted) {
        // Writes through saveLicenseAccept; passing false leaves the prompt to appear again at the
        // next start.
        saveLicenseAccept(accepted);
    }

    /** The photo picker is opening from home: the drawer is closed so it is not open on return. */
    public void onStartSelectPhoto() {
        // Closes the drawer so it is shut when the user comes back from the picker.
        closeDrawer();
    }

    /** Opens the contact page of the drawer menu. */
    public void showContactUs() {
        // Toggles the drawer and does nothing when there is no drawer menu.
        if (drawerMenu != null) {
            drawerMenu.toggleDrawer();
        }
    }

    /**
     * Dismisses only an existing dialog, and prints any exception rather than throwing it.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record Application launch: counts the launches and, on the first launch, records the current version code.
     */
    private void recordAppLaunch() {
        AppPreferences appPrefs = AppPreferences.instance();
        // A count of 0 marks the first launch; the count is read before being incremented.
        int appLaunchCount = appPrefs.getInt("App_Launch_Time", 0);
        if (appLaunchCount == 0) { // first launch
            LaunchManager.getInstance().onFirstLaunch();

            int currentVersionCode = AppVersionChecker.getVersionCode(this);
            // Stored only on the first launch, so it keeps the version code the app first ran
            // with.
            appPrefs.putInt("version_code", currentVersionCode);
            AnalyticsTracker.doGADimensionByAppLaunch(true);
        } else {
            AnalyticsTracker.doGADimensionByAppLaunch(false);
        }
        // For example, a count of 0 takes the first-launch branch and stores 1; the next start
        // reads 1, takes the other branch and stores 2.
        appLaunchCount++;
        appPrefs.putInt("App_Launch_Time", appLaunchCount);
    }

    /**
     * Three link sources are checked in turn: the AppsFlyer listener and the Facebook deferred
     * fetch, which both answer asynchronously, and then the intent's own app link or data URI,
     * which is handled right away.
     */
    protected void handleLaunchIntent(Intent intent) {
        // 1. check app flyer
        if (!DeveloperPreference.isClientAppsFlyerDisable()) {
            // isAppsflyerReady is cleared before the listener registers, so requestMultiData waits
            // for a conversion callback. With AppsFlyer disabled it is marked done and the request
            // is tried at once, still subject to autoLoginDone.
            isAppsflyerReady = false;
            registerAppsFlyer();
        } else {
            isAppsflyerReady = true;
            requestMultiData(false);
        }

        // 2. get deeplink from facebook.
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {

                // A null result means no deferred link exists, and nothing happens.
                if (appLinkData != null) {
                    String source = appLinkData.getTargetUri().toString();
                    if (!TextUtils.isEmpty(source)) {
                        // Records the link with Facebook as its source before deciding whether to
                        // navigate.
                        DeepLinkController.sharedController().handleUrl(source,
                                DeepLinkController.AttributionSource.FACEBOOK);

                        // A deferred link does not make this instance an owner, so onResume will
                        // finish no instance because of it.
                        BaseStartActivity.this.deepLinkHandled = false;
                        BaseStartActivity.deepLinkOwner = null;
                        DeepLinkController deepLinkController = DeepLinkController.sharedController();
                        // Only a URL that DeepLinkController recognises leads to navigation and
                        // the promo-success broadcast; the attribution is recorded either way.
                        if (deepLinkController.matchesDeepLinkUrl(source)) {
                            navigateDeepLink(deepLinkController, source);
                            try {
                                // Called after navigation, and any exception is only printed so
                                // the callback completes.
                                PromoOverlayManager.getInstance().broadcastPromoSuccess();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        });

        // AppLinks.getAppLinkData reads the app-link bundle from the intent and DeepLinkParser
        // takes the target URL from it; if that yields null, the raw data URI is used instead.
        Uri deepLink = DeepLinkParser.getTargetUrlFromInboundIntent(AppLinks.getAppLinkData(intent));
        if (deepLink != null) {
            String source = deepLink.toString();
            if (!TextUtils.isEmpty(source)) {
                DeepLinkController.sharedController().handleUrl(source,
                        DeepLinkController.AttributionSource.FACEBOOK);
                handleDeepLinkUrl(source);
            }
        } else {
            String dataString = intent.getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                // Data containing af_deeplink=true is attributed to AppsFlyer and logged as an
                // event; any other data hands the whole intent to the controller.
                if (dataString.contains("af_deeplink=true")) {
                    DeepLinkController.sharedController().handleUrl(dataString,
                            DeepLinkController.AttributionSource.APPSFLYER);

                    HashMap<String, Object> params = new HashMap<>();
                    params.put("apps_flyer_intent_data", dataString);
                    WrendaApiClient.getsInstance().trackEvent("AppsFlyer", params, null);
                } else {
                    DeepLinkController.sharedController().handleIntent(intent);
                }
                // Both branches end here, so this instance takes deep-link ownership for any
                // non-empty data string.
                handleDeepLinkUrl(dataString);
            }
        }
    }

    public void handleDeepLinkUrl(String url) {
        // Ownership is taken before matching, so even a URL that does not match makes this the
        // owner, and older instances will finish when they resume.
        deepLinkHandled = true;
        BaseStartActivity.deepLinkOwner = this;
        DeepLinkController deepLinkController = DeepLinkController.sharedController();
        if (deepLinkController.matchesDeepLinkUrl(url)) {
            navigateDeepLink(deepLinkController, url);
        }
    }

    /**
     * Requests the merged register/preferences/ab/customer data once auto login and AppsFlyer are done.
     *
     * @param forceRefresh
     *            passed on to the merge request.
     */
    public static void requestMultiData(boolean forceRefresh) {
        // Both gates return without side effects; doneAutoLogin and markAppsFlyerDone call this
        // again, so for example if auto login ends first the call made then returns at the second
        // gate, and the request leaves when AppsFlyer finishes.
        if (!PurpleRainApp.autoLoginDone) {
            return;
        }

        if (!isAppsflyerReady) {
            return;
        }

        Logger.d("===========", "======================home requestMultiData:"
                + (System.currentTimeMillis() - PurpleRainApp.launchStartTime));
        // The four commands go to RequestMerger as one list, together with forceRefresh.
        List<String> commands = new ArrayList<>();
        commands.add("register");
        commands.add("preferences");
        commands.add("ab");
        commands.add("customer");
        // Both callbacks only log the response; nothing here consumes the merged result.
        RequestMerger.getInstance().merge(true, forceRefresh, commands, new WrendaApiClient.JsonCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.d("merge api", "onSuccess = " + response);
            }

            @Override
            public void onFailed(JSONObject response) {
                Logger.d("merge api", "onFailed = " + response);
            }
        });
    }

    void navigateDeepLink(DeepLinkController deepLinkController, String source) {
        // Passes this activity to the controller as the context to navigate from.
        deepLinkController.navigateToDeepLink(this, source);
    }

    /**
     * Control AutoLogin flow, using the login data of the other installed apps.
     */
    public static void checkAutoLogin() {
        // When auto login should not be tried, the else branch still calls doneAutoLogin(false),
        // so the first gate of requestMultiData always opens.
        if (PurpleRainApp.getLastInstance().shouldAutoLogin()) {
            Logger.d("StartActivity", "checkAutoLogin");
            PurpleRainApp.getLastInstance().markAutoLoginChecked();

            // Each lookup returns a package whose non-null context is treated below as that
            // related app being available.
            AutoLoginPackage motherPkg = AutoLoginPackage.getMatchedFPPackage(
                    CountryManager.sharedManager(), PurpleRainApp.getLastInstance());
            AutoLoginPackage motherPkgPT = AutoLoginPackage.getMatchedPTPackage(PurpleRainApp.getLastInstance());
            AutoLoginPackage motherPkgFC = AutoLoginPackage.getMatchedFCPackage(PurpleRainApp.getLastInstance());
            AutoLoginPackage motherPkgGift = AutoLoginPackage.getMatchedGiftPackage(PurpleRainApp.getLastInstance());
            AutoLoginPackage motherPkgInk = AutoLoginPackage.getMatchedInkPackage(PurpleRainApp.getLastInstance());

            String sessionKey = null;
            String countryCode = null;
            String languageCode = null;
            String installID = null;
            // Starts as "fp" and becomes "pt" once the first package gave no session key or no
            // install id, even if the PT package then supplies nothing, in which case the values
            // read earlier stay in place.
            String productKey = "fp";

            if (motherPkg.context != null) {
                AutoLoginInfo loginInfo = new AutoLoginInfo(motherPkg);
                loginInfo = loginInfo.load(PurpleRainApp.getLastInstance());
                installID = loginInfo.getInstallId();
                sessionKey = loginInfo.getSessionKey();
                countryCode = loginInfo.getCountryCode();
                languageCode = loginInfo.getLanguageCode();
            }

            // Either value missing is enough to fall back to the PT package's stored login.
            if (TextUtils.isEmpty(sessionKey) || TextUtils.isEmpty(installID)) {
                productKey = "pt";

                if (motherPkgPT.context != null) {
                    AutoLoginInfo loginInfo = new AutoLoginInfo(motherPkgPT);
                    loginInfo = loginInfo.load(PurpleRainApp.getLastInstance());
                    installID = loginInfo.getInstallId();
                    sessionKey = loginInfo.getSessionKey();
                    countryCode = loginInfo.getCountryCode();
                    languageCode = loginInfo.getLanguageCode();
                }
            }

            // The install id is saved, set as the Crashlytics user id and handed to AccountManager
            // before any login request, so it stays even if the login later fails.
            if (!TextUtils.isEmpty(installID)) {
                InstallIdStore.writeInstalledId(installID, true);
                FirebaseCrashlytics.getInstance().setUserId(installID);
                AccountManager.setAutoLoginInstallId(installID);
            }

            // country code comes first from the FC, gift and ink apps
            if (motherPkgFC.context != null) {
                // The FC package forces GB/en regardless of any shared country; the gift and ink
                // packages use the shared country or fall back to US/en.
                CountryManager.sharedManager().setCountry("GB", "en");
            } else if (motherPkgGift.context != null) {
                if (TextUtils.isEmpty(countryCode)) {
                    CountryManager.sharedManager().setCountry("US", "en");
                } else {
                    CountryManager.sharedManager().setCountry(countryCode, languageCode);
                }
            } else if (motherPkgInk.context != null) {
                if (TextUtils.isEmpty(countryCode)) {
                    CountryManager.sharedManager().setCountry("US", "en");
                } else {
                    CountryManager.sharedManager().setCountry(countryCode, languageCode);
                }
            } else {
                // With none of these three packages present, a missing country ends auto login as
                // a failure and skips the login request entirely.
                if (TextUtils.isEmpty(countryCode)) {
                    doneAutoLogin(false);
                    return;
                }
                // The comparison ignores case, so "uk" or "UK" both become "GB" before the country
                // is set.
                if ("UK".equalsIgnoreCase(countryCode)) {
                    countryCode = "GB";
                }
                CountryManager.sharedManager().setCountry(countryCode, languageCode);
            }

            if (TextUtils.isEmpty(sessionKey)) {
                // 1. if no autoLogin key and we still have some other apps installed
                Logger.e("StartActivity", "checkAutoLogin--->sessionkey == null!");
                // The FC, gift and ink packages are tried in that order; the first that starts a
                // request returns here, and its callback later calls doneAutoLogin.
                if (tryAutoLoginPackage(motherPkgFC, "82", "fc", "AutoLogin.FC")) {
                    return;
                }

                if (tryAutoLoginPackage(motherPkgGift, "70", "fg", "AutoLogin.GIFT")) {
                    return;
                }

                // The ink package has an empty prefix, so a key built from a password starts with
                // ":".
                if (tryAutoLoginPackage(motherPkgInk, "", "ink", "AutoLogin.INK")) {
                    return;
                }

                // Reached only when no package could start a request, so auto login is closed here
                // at once.
                doneAutoLogin(false);

            } else { // 2. has a FP or PT key
                Logger.d("StartActivity", "checkAutoLogin--->sessionkey present");
                // A final copy of productKey so the callback can read it.
                final String product = productKey;
                Logger.d("===========", "======================autologin request:"
                        + (System.currentTimeMillis() - PurpleRainApp.launchStartTime));
                AccountManager.tryAutoLogin(productKey, sessionKey, new AccountManager.AccountCallback() {

                    @Override
                    public void onFailure(JSONObject response) {
                        Logger.d("===========", "======================autologin fail:"
                                + (System.currentTimeMillis() - PurpleRainApp.launchStartTime));
                        doneAutoLogin(false);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        AmplitudeTracker.setUserProperty("LoginType",
                                product.equals("fp") ? "AutoLogin.FP" : "AutoLogin.PT");
                        doneAutoLogin(true);
                    }
                });
            }

        } else {
            doneAutoLogin(false);
        }
    }

    /**
     * Returns true only after sending a login request, whose callback always calls doneAutoLogin;
     * a false return lets checkAutoLogin try the next package.
     */
    private static boolean tryAutoLoginPackage(AutoLoginPackage pkg, final String loginKeyPrefix, String loginType,
            final String loginProperty) {
        if (pkg.context == null) {
            return false;
        }

        AutoLoginParser parser = new AutoLoginParser();
        parser.setCredentials(new AutoLoginCredentials());
        AutoLoginCredentials loginCredentials = (AutoLoginCredentials) parser.parse(pkg,
                PurpleRainApp.getLastInstance());
        if (loginCredentials == null) {
            return false;
        }

        String login_key = loginCredentials.getLoginKey();
        String password = loginCredentials.getPassword();

        // Fails only when both values are empty; a login key alone is enough to continue.
        if (TextUtils.isEmpty(password) && TextUtils.isEmpty(login_key)) {
            return false;
        }

        if (TextUtils.isEmpty(login_key)) {
            // With only a password, the key is built as prefix:password:seconds; for example
            // prefix "82" and currentTimeMillis 1234567 give "82:<password>:1234", the seconds cut
            // down by integer division.
            login_key = TextUtils.concat(loginKeyPrefix, ":",
                    password, ":", String.valueOf((long) (System.currentTimeMillis() / 1000))).toString();
        }

        AccountManager.tryAutoLoginWithFcInfo(loginType, login_key, new AccountManager.AccountCallback() {

            @Override
            public void onFailure(JSONObject response) {
                doneAutoLogin(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                AppEventTracker.setUserProperty("LoginType", loginProperty);
                doneAutoLogin(true);
            }
        });

        return true;
    }

    public static void doneAutoLogin(boolean loginSucded) {
        // The flag is set before requestMultiData, so that call passes the first gate and then
        // depends only on isAppsflyerReady.
        PurpleRainApp.autoLoginDone = true;
        requestMultiData(false);
        // preload content before main page created.
        LayoutTemplateManager.getInstance().checkForUpdates();
        PremadeBookManager.getInstance().loadBooks(null, true);
        if (loginSucded) {
            // Only a successful login uploads the push token and broadcasts the success action
            // that AutoLoginReceiver listens for.
            PushTokenHelper.uploadPushTokenDirectly(PurpleRainApp.getLastInstance());

            Intent intent = new Intent();
            intent.setAction("action.autologin.success");
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
        }
    }

    public static void registerAutoLoginReceiver(Context context, AutoLoginReceiver autoLoginReceiver) {
        // The filter matches only the action string sent by doneAutoLogin.
        IntentFilter filter = new IntentFilter("action.autologin.success");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(autoLoginReceiver, filter);
    }

    public static void unregisterAutoLoginReceiver(Context context, AutoLoginReceiver autoLoginReceiver) {
        // Static helper used by onPause to undo registerAutoLoginReceiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(autoLoginReceiver);
    }

    /**
     * An inner class, so it reaches drawerMenu of the activity that created it.
     */
    public class AutoLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.autologin.success")) {
                if (drawerMenu != null) {
                    Logger.d("===========", "======================autologin broadcast received:"
                            + (System.currentTimeMillis() - PurpleRainApp.launchStartTime));
                    // Shows or hides the drawer's account section to match the login state, then
                    // reloads the drawer content and the home data.
                    drawerMenu.setAccountInfoVisibility(AccountManager.hasLogin());
                    drawerMenu.refreshContent();
                    if (drawerMenu.getHomeFragment() != null) {
                        drawerMenu.getHomeFragment().refreshHomeData();
                    }
                }
            }
        }
    }

    /**
     * Saves whether the license was accepted.
     *
     * @param isAccept
     *            True if accepted, else false.
     */
    public void saveLicenseAccept(boolean isAccept) {
        // Uses the same file and key that onCreate reads to decide whether to show the privacy
        // prompt.
        SharedPreferences sharedPre = getSharedPreferences("StartLicenseAcceptMark", MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPre.edit();
        edit.putBoolean("accept", isAccept);
        // commit writes synchronously, so the next onCreate already sees the answer.
        edit.commit();
    }

    private void startFcmRegistration() {
        try {
            // Registration uses the application context, and any exception is printed so onCreate
            // goes on.
            PushTokenHelper.startRegistryFCM(PurpleRainApp.getLastInstance().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Saves the message id of the notification that opened the app
    protected void saveNotificationMsgId(Intent intent) {
        // A null intent or an empty id leaves the stored value untouched; a new id replaces the
        // old one.
        if (intent != null) {
            String messageId = intent.getStringExtra("msgid_from_notification");
            if (!TextUtils.isEmpty(messageId)) {
                AppPreferences.instance().putString("msgid_from_notification", messageId);
            }
        }
    }

    private void fetchRegion() {
        // Asks CountryManager for the region during onCreate.
        CountryManager.sharedManager().requestRegion();
    }

    private void registerAppsFlyer() {
        // The listener calls instance methods of this activity, so every result is applied through
        // this instance.
        RegistrationAnalytics.registerConversionListener(PurpleRainApp.getLastInstance().getApplicationContext(),
                new AppsFlyerConversionListener() {

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        // With no data there is no link to look for, but the gate still has to
                        // open.
                        if (conversionData == null) {
                            markAppsFlyerDone();
                            return;
                        }
                        // The same click id as last time is treated as a repeat delivery: the gate
                        // opens and the link is not applied again; a new id is stored before the
                        // click-time check.
                        if (conversionData.containsKey("click_id")) {
                            AppPreferences appPrefs = AppPreferences.instance();
                            String lastClickId = appPrefs.getString("last_click_id", "");
                            String currentClickId = String.valueOf(conversionData.get("click_id"));
                            if (lastClickId != null && lastClickId.equals(currentClickId)) {
                                markAppsFlyerDone();
                                return;
                            } else {
                                appPrefs.putString("last_click_id", currentClickId);
                            }
                        }

                        if (conversionData.containsKey("click_time")) {
                            AppPreferences appPrefs = AppPreferences.instance();
                            String lastClickTime = appPrefs.getString("last_click_time", "");
                            String currentClickTime = String.valueOf(conversionData.get("click_time"));
                            // An identical click time ends the same way as a repeated click id.
                            if (lastClickTime != null && lastClickTime.equals(currentClickTime)) {
                                markAppsFlyerDone();
                                return;
                            } else {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                try {
                                    Date lastTime = sdf.parse(lastClickTime);
                                    Date currTime = sdf.parse(currentClickTime);
                                    // A stored time at or after the new one marks a stale click;
                                    // for example a stored 10:00:05.000 and a new 10:00:04.000 end
                                    // here without saving the new time.
                                    if (lastTime.getTime() >= currTime.getTime()) {
                                        // stale click
                                        markAppsFlyerDone();
                                        return;
                                    }
                                } catch (Exception e) {
                                    // A parse failure, for instance when no time was stored yet,
                                    // is printed and falls through to saving the new time.
                                    e.printStackTrace();
                                }
                                appPrefs.putString("last_click_time", currentClickTime);
                            }
                        }

                        String rs = null;
                        JSONObject json = null;
                        try {
                            // Kept apart from the copy stored below, because extractDeepLinkValue
                            // removes keys from this object, and the stored attribution data must
                            // stay whole.
                            json = new JSONObject(conversionData);
                        } catch (Exception e) {
                        }
                        try {
                            JSONObject stringAppsflyer = new JSONObject(conversionData);

                            // The full conversion data is kept for the cart and sent as an
                            // AppsFlyer event.
                            CartOrderManager.getInstance().setAppsFlyerData(stringAppsflyer);
                            HashMap<String, Object> ph = new HashMap<String, Object>();
                            ph.put("app_open_attribution", stringAppsflyer);
                            WrendaApiClient.getsInstance().trackEvent("AppsFlyer", ph, null);
                        } catch (Exception e) {

                        }

                        if (json != null) {
                            rs = extractDeepLinkValue(json);
                        }
                        // A found link goes through applyAppsFlyerLink, which marks AppsFlyer done
                        // itself; without a link, the gate is opened here.
                        if (!TextUtils.isEmpty(rs)) {
                            applyAppsFlyerLink(rs, json);
                        } else {
                            markAppsFlyerDone();
                        }
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        // A failed conversion still opens the gate, so the merged request is not
                        // held back forever.
                        markAppsFlyerDone();
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> attributionData) {

                        String rs = null;
                        JSONObject json = null;
                        try {
                            // As in the conversion path, this copy can have keys removed, while
                            // the stored copy is built separately.
                            json = new JSONObject(attributionData);
                        } catch (Exception e) {
                        }
                        try {
                            JSONObject stringAppsflyer = new JSONObject(attributionData);

                            CartOrderManager.getInstance().setAppsFlyerData(stringAppsflyer);

                            HashMap<String, Object> ph = new HashMap<String, Object>();
                            ph.put("app_open_attribution", stringAppsflyer);
                            WrendaApiClient.getsInstance().trackEvent("AppsFlyer", ph, null);
                        } catch (Exception e) {

                        }
                        if (json != null) {
                            rs = extractDeepLinkValue(json);
                            if (!TextUtils.isEmpty(rs)) {
                                // copy the query parameters of the link into the attribution data
                                String link = json.optString("link");
                                if (!TextUtils.isEmpty(link)) {
                                    HashMap<String, String> map = DeepLinkController.urlGetParameters(link);
                                    if (map != null) {
                                        Set<String> keys = map.keySet();
                                        for (String key : keys) {
                                            // Keys already present in the attribution data win
                                            // over the link's query parameters from
                                            // urlGetParameters.
                                            if (!json.has(key)) {
                                                try {
                                                    json.put(key, map.get(key));
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                }
                                // On this path AppsFlyer is marked done only through
                                // applyAppsFlyerLink, that is, only when a link was found.
                                applyAppsFlyerLink(rs, json);
                            }
                        }
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                    }
                });
    }

    private void applyAppsFlyerLink(String afValue, JSONObject conversionData) {
        // An empty value does nothing, and in that case does not mark AppsFlyer done either.
        if (!TextUtils.isEmpty(afValue)) {

            // The attribution data goes along with the link so the controller can use its
            // parameters.
            DeepLinkController.sharedController().applyDeepLinkWithParams(afValue, conversionData,
                    DeepLinkController.AttributionSource.APPSFLYER);

            // Clearing the owner means onResume finishes no instance because of this link.
            deepLinkOwner = null;
            DeepLinkController.sharedController().navigateToDeepLink(this, afValue);

            markAppsFlyerDone();
        }
    }

    /**
     * Keys are tried in list order, so deep_link_value takes precedence over af_dp and then
     * af_sub1 to af_sub5.
     */
    private String extractDeepLinkValue(JSONObject json) {
        // the first value that looks like a full deep link wins
        if (json == null) {
            return null;
        }
        String listKeys[] = new String[] { "deep_link_value", "af_dp", "af_sub1", "af_sub2", "af_sub3", "af_sub4",
                "af_sub5" };
        for (String key : listKeys) {
            // isNull is true for both a missing key and a JSON null, so such keys are skipped.
            if (!json.isNull(key)) {
                String ret = json.optString(key);
                if (!TextUtils.isEmpty(ret)) {
                    try {
                        ret = URLDecoder.decode(ret, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ret != null && ret.contains("://") && !ret.endsWith("://")) {
                        // The chosen key is removed, so the data later passed with the link no
                        // longer contains it.
                        json.remove(key);
                        return ret;
                    }
                }
            }
        }
        return null;
    }

    private void markAppsFlyerDone() {
        // Only the first call while the flag is false sends the request; later calls do nothing
        // until handleLaunchIntent resets the flag.
        if (!isAppsflyerReady) {
            isAppsflyerReady = true;
            requestMultiData(false);
        }
    }

    private static ArrayList buildSelectedPhotos() {
        // Builds one Photo for each item of the current book, in book order.
        ArrayList photos = new ArrayList();
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
        for (CartItem item : photoBook.copyPhotoItems()) {
            Photo p = new Photo();
            p.id = item.getItemId();
            p.from = item.getPhotoSource();
            p.path = item.getUri();
            // The item's thumbnail serves as both the thumbnail path and the low-resolution path.
            p.thumbPath = item.getThumbnail();
            p.lowResPath = item.getThumbnail();
            p.width = item.getImageWidth();
            p.height = item.getImageHeight();
            p.latestmodifieditemstamp = item.latestModifiedStamp;
            photos.add(p);
        }
        return photos;
    }

    private void setupFpCallbacks() {
        // Both lambdas are supplied to MyDealsManager: one builds the current selection, the other
        // stores face results.
        MyDealsManager.getInstance().registerPickerCallback(() -> buildSelectedPhotos(),
                (result, photo) -> onFaceResult(result, photo));

        MyDealsManager.getInstance().registerFlowCallback(new PhotoPickerContract.FlowCallback() {
            @Override
            public void onRestoreUser() {
                LogoutController logoutController = new LogoutController(BaseStartActivity.this);
                // Restores the previous user id through LogoutController when the picker asks for
                // it.
                logoutController.restoreOldUserId();
            }

            @Override
            public void onActivityShown(Activity activity) {
                if (activity != null) {
                    // The promo overlay is attached to each picker activity when it is shown and
                    // detached when it is hidden.
                    PromoOverlayManager.getInstance().attach(activity);
                }
            }

            @Override
            public void onActivityHidden(Activity activity) {
                PromoOverlayManager.getInstance().detach(activity);
            }

            @Override
            public void onShowHelp(FragmentManager fragmentManager, boolean replacePhoto, boolean forMetadata) {
                // Only help requests made for metadata record a screen: the change-layout screen
                // when not replacing a photo, the replace-photo screen when replacing; otherwise
                // the last stored value stays.
                if (!replacePhoto && forMetadata) {
                    AppPreferences.instance().putString(
                            "livechat_track_param",
                            WDChangeLayoutActivity.class.getSimpleName());
                } else if (replacePhoto && forMetadata) {
                    AppPreferences.instance().putString(
                            "livechat_track_param",
                            WDReplacePhotoActivity.class.getSimpleName());
                }
                showHelpSheet(fragmentManager);
            }
        });

        MyDealsManager.getInstance().registerScreenCallback(new PhotoPickerContract.ScreenCallback() {
            @Override
            public void onScreenDisplayed() {
                // Screen events go to AppEventTracker, and the display event carries
                // AmplitudeTracker's current source.
                AppEventTracker.photoSelectionScreenDisplayed(
                        AmplitudeTracker.getSource());
            }

            @Override
            public void onHomeButtonTapped() {
                AppEventTracker.photoSelectionScreenHomeButtonTapped();
            }

            @Override
            public void onNextButtonTapped() {
                AppEventTracker.photoSelectionScreenNextButtonTapped();
            }

            @Override
            public void onPhotosConfirmed() {
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                // No book, or a book with no items, sends no confirmation event.
                if (photoBook == null) {
                    return;
                }
                ArrayList<CartItem> cartItems = (ArrayList<CartItem>) photoBook.copyPhotoItems();
                if (cartItems == null || cartItems.size() <= 0) {
                    return;
                }
                AppEventTracker.SelectionCounts selectionCounts = new AppEventTracker.SelectionCounts();
                for (CartItem item : cartItems) {
                    // Each item adds one to the counter for its source; sources outside these
                    // eight cases are not counted, so the totals can be fewer than the items.
                    switch (item.getPhotoSource()) {
                        case Local:
                            selectionCounts.local++;
                            break;
                        case Facebook:
                            selectionCounts.facebook++;
                            break;
                        case Picasa:
                            selectionCounts.picasa++;
                            break;
                        case Instagram:
                            selectionCounts.instagram++;
                            break;
                        case Dropbox:
                            selectionCounts.dropbox++;
                            break;
                        case FreePrints:
                            selectionCounts.freePrints++;
                            break;
                        case GoogleDrive:
                            selectionCounts.googleDrive++;
                            break;
                        case OneDrive:
                            selectionCounts.oneDrive++;
                            break;
                        default:
                            break;
                    }
                }
                AmplitudeTracker.photoSelectionPhotosConfirmed(selectionCounts);
            }

            @Override
            public void onScreenHidden() {
                AppEventTracker.photoSelectionScreenHidden();
            }
        });

        MyDealsManager.getInstance().registerAccessCallback(new PhotoPickerContract.AccessCallback() {
            @Override
            public boolean isBusy() {
                // Each query is answered live by the matching manager, so the picker always sees
                // the current state.
                return MyDealsManager.getInstance().isPhotoFlowBusy();
            }

            @Override
            public boolean isPremadeFlow() {
                return PremadeBookManager.getInstance().isPremadeFlow();
            }

            @Override
            public boolean isPremadeEditing() {
                return PremadeBookManager.getInstance().isPremadeEditing();
            }

            @Override
            public int getMinPhotoCount() {
                return PremadeBookManager.getInstance().getMinPhotoCount();
            }

            @Override
            public int getMaxPhotoCount() {
                return PremadeBookManager.getInstance().getMaxPhotoCount();
            }

            @Override
            public Typeface getTypeface(Activity activity, int styleId) {
                // The picker's style id is converted through FontManager.valueOf before the
                // typeface is looked up.
                return FontManager.getInstance().getTypeface(activity, FontManager.valueOf(styleId));
            }

            @Override
            public void requestLogin(Activity activity) {
                // Opens sign-in only for a logged-out user, on page 1 and without going straight
                // to login, with request code 101; launch errors are reported instead of thrown.
                if (!AccountManager.hasLogin()) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("SelectPage", 1);
                        bundle.putBoolean("DirectToLogin", false);
                        Intent intent = new Intent(activity, SigninActivity.class);
                        intent.putExtras(bundle);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivityForResult(intent, 101);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }
            }

            @Override
            public boolean handleRedirect(Activity activity, Intent intent) {
                // Always returns false, so the picker never has a redirect handled here.
                return false;
            }

            @Override
            public void onIntent(Intent intent) {
            }
        });

        MyDealsManager.getInstance().registerContentCallback(new PhotoPickerContract.ContentCallback() {
            @Override
            public ArrayList<String> getSelectedPhotoIds() {
                ArrayList<String> selectedIds = new ArrayList<String>();
                // While the photo flow is busy this returns an empty list instead of reading the
                // book.
                if (MyDealsManager.getInstance().isPhotoFlowBusy()) {
                    return selectedIds;
                }
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                if (photoBook != null) {
                    for (CartItem item : photoBook.copyPhotoItems()) {
                        item.getPhotoSource();
                        String id = item.getItemId();
                        // Empty ids are skipped and each id is kept once, in the order it first
                        // appears.
                        if (!TextUtils.isEmpty(id) && !selectedIds.contains(id)) {
                            selectedIds.add(id);
                        }
                    }
                }
                return selectedIds;
            }

            @Override
            public int getMaxPageCount() {
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                // A square book and a non-square one may have different page limits; with no book,
                // the non-square limit is used.
                return DeveloperPreference.pageMaxNum(photoBook != null && photoBook.isSquare());
            }

            @Override
            public void onSortChanged(int sort) {
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                if (photoBook != null) {
                    // Sort type 1 sorts the items by creation time first; every type is then saved
                    // with the book.
                    if (sort == 1) {
                        photoBook.sortPhotoItems();
                    }
                    photoBook.sortType = sort;
                    photoBook.refresh();
                }
            }

            @Override
            public int getSelectedCount() {
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                // Returns 0 when there is no current book.
                return photoBook != null ? photoBook.copyPhotoItems().size() : 0;
            }

            @Override
            public ArrayList<String> getOnlineItemIds() {
                ArrayList<String> selectedIds = new ArrayList<String>();
                if (MyDealsManager.getInstance().isPhotoFlowBusy()) {
                    return selectedIds;
                }
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
                if (photoBook != null && photoBook.copyPhotoItems() != null) {
                    for (CartItem item : PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems()) {
                        // Only items whose photo id yields an online image id are included, and
                        // duplicates are kept.
                        String imageId = PageViewUtils.extactItemIdFromOnline(item.getPhotoId());
                        if (imageId != null) {
                            selectedIds.add(imageId);
                        }
                    }
                }
                return selectedIds;
            }
        });
    }

    private static void onFaceResult(WDFaceResult faces, Photo photo) {
        // Stores the face-detection result for the given photo with FaceDetectionManager.
        FaceDetectionManager.getInstance().saveResult(faces, photo);
    }

}
