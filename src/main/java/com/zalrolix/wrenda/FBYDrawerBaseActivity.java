/*
 * Provides the shared base for screens that host a navigation drawer. It lays the window out under
 * a transparent status bar and lets the subclass install its content through initContent. It then
 * binds the custom action bar views and wires a DrawerLayout toggle whose close, open and slide
 * callbacks are forwarded to overridable hooks. Two local broadcast receivers refresh the drawer
 * menu: one for account refresh results, registered for the activity's whole life, and one for
 * sale refreshes, registered only between onStart and onStop. Option items, the hardware menu and
 * back keys, localized drawer labels and badge images all go through fields captured during setup,
 * so setupActionBar and setupDrawer must run before any of them is used.
 */
package com.zalrolix.wrenda;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.GravityCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.FileHashUtil;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.LogoutController;
import com.zalrolix.wrenda.tools.PermissionManager;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.BaseHomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.SettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringBoardItemView;
import com.zalrolix.wrenda.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply initContent, navigateHome and onLoginStateChanged; everything else here works
 * on views found by id in the layout that initContent installs.
 */
public abstract class FBYDrawerBaseActivity extends FBYActivity {
    private static final String logTag = "FBYDrawerBaseActivity";
    /**
     * Static, so the retry budget is shared by every drawer activity in the process: failures on
     * one screen use up retries for the next, and only a successful refresh sets it back to 0.
     */
    public static int accountRetryCount = 0;
    protected DrawerLayout drawerLayout = null;
    protected BaseDrawerMenuScrollView drawerMenu = null;
    protected NavigationView navView = null;
    protected ActionBarDrawerToggle drawerToggle = null;
    protected ImageView drawerIcon = null;
    protected ImageView brandingImage = null;
    protected TextView subtitleView = null;
    private ImageView topIcon;
    protected Button welcomeDrawerButton = null;
    /**
     * When true, the continue menu item shows the loading dialog and stops there instead of
     * reading saved book records.
     */
    protected boolean loadingHistory = false;
    /**
     * Read only by the menu key in onKeyDown; setDrawerEnabled changes it together with the
     * drawer's lock mode.
     */
    private boolean drawerEnabled = true;
    /**
     * Created on first use by showLoadingDialog and reused on later calls.
     */
    protected ProgressDialog progressDialog;

    /**
     * Badge images in the action bar. They are assigned only on the standard path of
     * setupActionBar, so they stay null on screens that return early there, which is why each
     * visibility setter below checks for null.
     */
    private ImageView holidayCardNotice;
    private ImageView freePrintsNotice;
    private ImageView photoTilesNotice;
    private ImageView freePrintCardNotice;
    private ImageView freePrintInkNotice;
    private ImageView freePrintGiftNotice;
    private ImageView myDealsNotice;

    protected FBYDrawerBaseActivity() {}

    /**
     * Called from onCreate right after super.onCreate and before the action bar and drawer views
     * are looked up, so it must put the layout holding those ids in place.
     */
    protected abstract void initContent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the status bar setup is already applied when the base
        // activity and the content are created.
        showNotificationDialog();
        super.onCreate(savedInstanceState);
        // initContent has to come first: setupActionBar and setupDrawer find their views in the
        // layout it installs, and a missing drawer_layout or drawer_menu would fail on the first
        // call made on it.
        initContent();
        setupActionBar(true);
        setupDrawer();
        // Registered once per instance here and removed in onDestroy, so account results still
        // arrive while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountInfoReceiver,
                new IntentFilter("refresh_remain_count"));
    }
    // Lay the content out behind a transparent status bar
    private void showNotificationDialog() {
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content extend under the status bar, and
        // clearing the translucent flag while drawing system bar backgrounds is what lets
        // setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags((WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        window.setStatusBarColor(getResources().getColor(R.color.transparent));
    }

    @Override
    public void setTitle(CharSequence title) {
        // If setupActionBar took a custom path, brandingImage and subtitleView are still null; the
        // exception this raises is caught and printed, and the title is simply not shown.
        try {

            // A null or empty title brings the branding image back; INVISIBLE rather than GONE
            // keeps the subtitle's space in the bar.
            if (title == null || title.equals("")) {
                brandingImage.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.INVISIBLE);
            } else {
                brandingImage.setVisibility(View.GONE);
                subtitleView.setText(title);
                subtitleView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showAppName sets the starting state: true shows the branding image, and false shows the
     * subtitle view for a later setTitle.
     */
    public void setupActionBar(boolean showAppName) {

        // A design photo book screen with its own custom or secondary action bar sets itself up;
        // these early returns skip every lookup below and the final invalidateOptionsMenu.
        if (this instanceof WDDesignPhotoBookActivity) {
            WDDesignPhotoBookActivity activity = (WDDesignPhotoBookActivity) this;
            if (activity.hasCustomActionBar()) {
                activity.setupCustomActionBar();
                return;
            }
        }
        if (this instanceof WDDesignPhotoBookActivity) {
            WDDesignPhotoBookActivity activity = (WDDesignPhotoBookActivity) this;
            if (activity.hasSecondaryActionBar()) {
                activity.setupSecondaryActionBar();
                return;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar nothing below runs, leaving drawerIcon, brandingImage,
        // subtitleView and every badge field null.
        if (actionBar != null) {
            actionBar.e(true);
            actionBar.d(true);
            actionBar.b(false);
            actionBar.a(true);
            drawerIcon = findViewById(R.id.drawer_icon);
            drawerIcon.setVisibility(View.VISIBLE);

            actionBar.a(0, 2);
            findViewById(R.id.welcome_drawer_layout).setVisibility(View.VISIBLE);
            brandingImage = findViewById(R.id.welcome_action_bar_branding);

            subtitleView = findViewById(R.id.home_subtitle);
            if (showAppName) {
                brandingImage.setVisibility(View.VISIBLE);
                subtitleView.setVisibility(View.GONE);
            } else {
                brandingImage.setVisibility(View.GONE);
                subtitleView.setVisibility(View.VISIBLE);
            }

            // These are the only assignments of the badge fields in this class.
            holidayCardNotice = findViewById(R.id.holidaycard_notice);
            freePrintsNotice = findViewById(R.id.freeprints_notice);
            photoTilesNotice = findViewById(R.id.photo_tiles_notice);
            freePrintCardNotice = findViewById(R.id.freeprint_card_notice);
            freePrintGiftNotice = findViewById(R.id.freeprint_gift_notice);
            myDealsNotice = findViewById(R.id.mydeals_notice);
            freePrintInkNotice = findViewById(R.id.freeprint_ink_notice);
        }

        // Makes the framework build the options menu again, so its items match the bar just set
        // up.
        invalidateOptionsMenu();
    }

    // Retries the account refresh at most twice while logged in
    private final BroadcastReceiver accountInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as a failure.
            boolean isRefreshSuccess = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            Logger.d("remaincount", "mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = " + isRefreshSuccess);
            if (isRefreshSuccess) {
                // Success resets the shared counter, so a later run of failures gets a fresh two
                // retries.
                accountRetryCount = 0;
                drawerMenu.onExitHome();
            } else {
                if (AccountManager.hasLogin() && !AccountManager.accountUpdating) {
                    // Retries only while logged in and with no account update already running. For
                    // example, three failed results in a row raise the count to 1 and then 2,
                    // calling onEnterHome each time, and the third leaves it at 2 with no call.
                    if (accountRetryCount < 2) {
                        accountRetryCount++;
                        drawerMenu.onEnterHome();
                    }
                }
            }
        }
    };

    /**
     * Refreshes the drawer menu when the sale refresh action arrives; the null check covers a menu
     * dropped by releaseDrawer.
     */
    private final BroadcastReceiver saleRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (drawerMenu != null) {
                drawerMenu.refresh();
            }
        }
    };

    @Override protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so sale refreshes reach the menu only while the
        // activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(saleRefreshReceiver, new IntentFilter("action.refresh_8x11_sale"));
    }

    @Override protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(saleRefreshReceiver);
    }

    @Override
    protected void refreshHomeFragment(boolean homeModify) {
        if (getHomeFragment() != null) {
            getHomeFragment().refreshContent();
        }
    }

    protected void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        drawerMenu = findViewById(R.id.drawer_menu);
        // Titles chosen inside the drawer menu flow back through updateTitle to setTitle, which
        // swaps the branding image and the subtitle.
        drawerMenu.setTitleChangeListener(title -> {
            updateTitle(title);
        });
        drawerMenu.setDrawerLayout(drawerLayout);

        navView = findViewById(R.id.nav_view);

        drawerLayout.a(R.drawable.drawer_shadow, GravityCompat.START);
        // Each toggle callback is forwarded to this activity's protected hooks, so subclasses can
        // override them without installing their own listener.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                FBYDrawerBaseActivity.this.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                FBYDrawerBaseActivity.this.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                FBYDrawerBaseActivity.this.onDrawerSlide(drawerView, slideOffset);
            }
        };
        // Installs the toggle as the drawer listener; without it the onDrawerClosed,
        // onDrawerOpened and onDrawerSlide hooks are never called.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.c();

        welcomeDrawerButton = findViewById(R.id.welcome_drawer_button);
        // Not every layout has the welcome button, so the click handler is attached only when the
        // view exists.
        if (welcomeDrawerButton != null) {
            welcomeDrawerButton.setOnClickListener(v -> {
                toggleDrawer(v);
            });
        }
    }

    private void updateTitle(final String title) {
        setTitle(title);
    }

    /**
     * Click handler for the welcome button. It branches on drawerLayout.j(navView), and in the
     * branch that calls h it also scrolls the drawer menu back to the origin.
     */
    private void toggleDrawer(View view) {
        if (drawerLayout.j(navView)) {
            drawerLayout.c();
            drawerMenu.isHomeShowing();
        } else {
            drawerMenu.isHomeShowing();
            drawerLayout.h(navView);
            drawerMenu.scrollTo(0, 0);
        }
    }

    /**
     * Empty by default; subclasses override it to react to the slide offset passed through from
     * the toggle.
     */
    protected void onDrawerSlide(View drawerView, float slideOffset) {}

    /**
     * Reached through the toggle. It tells the menu to hide, sets the sweepstakes helper to
     * loading, rebuilds the options menu and reports the event.
     */
    protected void onDrawerOpened(View view) {
        drawerMenu.onHide();
        SweepstakesDrawerHelper.instance.setLoading(true);

        invalidateOptionsMenu();
        // The analytics label is FileHashUtil.getStringHash of the account email, or an empty
        // string when no email is set.
        String temp = "";
        if (!TextUtils.isEmpty(AccountManager.getEmail())) {
            temp = FileHashUtil.getStringHash(AccountManager.getEmail());
        }

        FreePrintsApi.getsInstance().sendMarketCollect("click_drawer", "", null);

        // Sent with category Left Drawer, action Open and a value of 1.
        AnalyticsTracker.sendEvent(FBYDrawerBaseActivity.this, "Left Drawer",
                "Open", temp, 1L, false);
    }

    /**
     * Reverses onDrawerOpened: the menu is shown again and sweepstakes loading is set back to
     * false. The null check covers a menu released before the close callback arrives.
     */
    protected void onDrawerClosed(View view) {

        if (drawerMenu != null) {
            drawerMenu.onShow();
        }

        SweepstakesDrawerHelper.instance.setLoading(false);

        invalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the server label always reflects ServerConfig at the moment the
        // screen comes back.
        drawerMenu.closeDrawer();

        showServerKind();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerMenu.closeDrawer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(logTag, "onDestroy: ");
        // Matches the registration in onCreate; the sale receiver was already removed in onStop.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountInfoReceiver);
    }

    @Override
    protected void releaseDrawer() {
        if (drawerMenu != null) {
            drawerMenu.openDrawer();
            drawerMenu = null;
        }

        drawerLayout = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key returns true even while the drawer is disabled, so the key is consumed
        // either way. The back key navigates home and is consumed when the menu is not on its home
        // page; otherwise the default back handling runs.
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            if (drawerEnabled) {

                if (drawerLayout.j(navView)) {
                    drawerLayout.c();
                } else {
                    drawerLayout.h(navView);
                }
            }
            return true;
        case KeyEvent.KEYCODE_BACK:
            if (!drawerMenu.isHomeShowing()) {
                navigateHome();
                return true;
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched on their ids, which here include string resource ids as well as view
        // ids; every handled branch that does not return early ends in return true.
        int curId = item.getItemId();
        if (curId == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else if (curId == R.string.navigate_share) {
            Intent intent = new Intent(this, FBYInviteAndEarnActivity.class);
            intent.setAction("DRAWER");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (curId == R.id.navigate_next) {
            // The next item goes only to a SettingsFragment currently shown in the drawer menu; on
            // any other fragment it goes to the superclass.
            if (drawerMenu.getCurFragment() != null && drawerMenu.getCurFragment() instanceof SettingsFragment) {
                SettingsFragment fragment = (SettingsFragment) drawerMenu.getCurFragment();
                fragment.onOptionsItemSelected(item);
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else if (curId == R.string.BTN_BEGIN) {
            HomeFragment.startSelectPhoto(this);
        } else if (curId == R.string.commmon_continue) {
            // While history is loading, the blocking dialog is shown and the book records are not
            // read.
            if (loadingHistory) {
                showLoadingDialog();
                return true;
            }

            List<PhotoBookManager.BookRecord> bookRecords = PhotoBookManager.getInstance().loadBookRecords();
            // More than one saved book opens the projects list, and exactly one is opened directly
            // in the designer; in both cases this activity finishes. With no records nothing
            // happens, but the item is still reported as handled.
            if (bookRecords.size() > 1) {
                Intent intent = new Intent(this, WDMyProjectsActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                finish();
            } else if (bookRecords.size() == 1) {
                // The single record's bookId is opened in PhotoBookManager before the designer
                // activity starts.
                PhotoBookManager.BookRecord bookRecord = bookRecords.get(0);
                PhotoBookManager.getInstance().openBook(bookRecord.bookId);
                Intent intent = new Intent(this, WDDesignPhotoBookActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                finish();
            }
        } else if (curId == R.string.TXT_LOG_OUT) {
            // Logs out and passes the keys ab, register and preferences as the ignore list to
            // RequestMerger.merge. It then hides the account info in the drawer and returns home.
            AccountManager.logoutByUser();

            List<String> ignoreKeyList = new ArrayList<String>();
            ignoreKeyList.add("ab");
            ignoreKeyList.add("register");
            ignoreKeyList.add("preferences");
            RequestMerger.getInstance().merge(true, false, ignoreKeyList, null);

            drawerMenu.setAccountInfoVisibility(false);
            navigateHome();

        } else {
            // Any other item is handed to AppContext.CommangMenuOperation, and its result is
            // returned.
            return AppContext.CommangMenuOperation(FBYDrawerBaseActivity.this, this, 0, item);
        }
        return true;
    }

    @Override
    public void refreshMenuTexts() {
        super.refreshMenuTexts();

        try {
            // On the start screen a received region is handled once: the flag is cleared before
            // onLoginStateChanged runs, so a repeat refresh does not call it again.
            if (this instanceof StartActivity) {
                if (CountryManager.sharedManager().regionReceived) {
                    CountryManager.sharedManager().regionReceived = false;
                    onLoginStateChanged();
                }
            }

            if (drawerMenu != null) {
                drawerMenu.closeDrawer();
            }

            if (findViewById(R.id.sliding_menu_home) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_home);
                tv.setText(AppStrings.getString(R.string.TXT_HOME));
            }

            // Logged-in users get MENU_HI formatted with their first name; everyone else gets
            // MENU_WELCOME.
            if (AccountManager.hasLogin()) {
                if (findViewById(R.id.menu_welcome_title) != null) {
                    TextView tv = (TextView) findViewById(R.id.menu_welcome_title);
                    tv.setText(
                            String.format(AppStrings.getString(R.string.MENU_HI), AccountManager.getAccountFirstName()));
                }
            } else {
                if (findViewById(R.id.menu_welcome_title) != null) {
                    TextView tv = (TextView) findViewById(R.id.menu_welcome_title);
                    tv.setText(AppStrings.getString(R.string.MENU_WELCOME));
                }
            }

            if (findViewById(R.id.remaining_title) != null) {
                TextView tv = (TextView) findViewById(R.id.remaining_title);
                tv.setText(AppStrings.getString(R.string.remain_this_month));
            }

            if (findViewById(R.id.sliding_menu_mug) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_mug);
                tv.setText(AppStrings.getString(R.string.TXT_FREE_PHOTO_MUG));
            }

            if (findViewById(R.id.sliding_menu_holidaycart) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_holidaycart);
                tv.setText(AppStrings.getString(R.string.TXT_RESTORE_HOLIDAY_CART));
            }

            if (findViewById(R.id.sliding_menu_reward) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_reward);
                tv.setText(AppStrings.getString(R.string.TXT_MY_REWARDS));
            }

            if (findViewById(R.id.sliding_menu_inviteearn) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_inviteearn);
                tv.setText(AppStrings.getString(R.string.TXT_TITLE_INVITE_AND_EARN));
            }

            if (findViewById(R.id.sliding_menu_mybooks) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_mybooks);
                tv.setText(AppStrings.getString(R.string.TXT_MY_BOOKS_DRAWER));
            }

            if (findViewById(R.id.sliding_menu_mydeals) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_mydeals);
                tv.setText(AppStrings.getString(R.string.MY_DEALS_TITLE));
            }

            if (findViewById(R.id.sliding_menu_welcome) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_welcome);
                tv.setText(AppStrings.getString(R.string.Welcome));
            }

            if (findViewById(R.id.sliding_menu_accountsettings) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_accountsettings);
                tv.setText(AppStrings.getString(R.string.account_settings));
            }

            if (findViewById(R.id.sliding_menu_sign_photaffection) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_sign_photaffection);
                tv.setText(AppStrings.getString(R.string.str_log_in));
            }

            if (findViewById(R.id.sliding_menu_faqs) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_faqs);
                tv.setText(AppStrings.getString(R.string.FAQs));
            }

            if (findViewById(R.id.sliding_menu_feedbacksupport) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_feedbacksupport);
                tv.setText(AppStrings.getString(R.string.contact_us));
            }

            if (findViewById(R.id.sliding_menu_writereview) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_writereview);
                tv.setText(AppStrings.getString(R.string.TXT_WRITE_REVIEW));
            }

            if (findViewById(R.id.sliding_menu_imprint) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_imprint);
                tv.setText(AppStrings.getString(R.string.TXT_IMPRINT));
            }

            if (findViewById(R.id.sliding_menu_settings) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_settings);
                tv.setText(AppStrings.getString(R.string.TXT_SETTINGS));
            }

            if (findViewById(R.id.sliding_menu_shoppingcart) != null) {
                Button tv = (Button) findViewById(R.id.sliding_menu_shoppingcart);
                tv.setText(AppStrings.getString(R.string.shopping_cart));
            }

            if (findViewById(R.id.welcome_home_loginout_txt) != null) {
                Button tv = (Button) findViewById(R.id.welcome_home_loginout_txt);
                tv.setText(AppStrings.getString(R.string.signout_alnoro));
            }

            if (findViewById(R.id.sliding_menu_share) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_share);
                tv.setText(AppStrings.getString(R.string.navigate_share));
            }

            // Auto sizing is switched off before setText. For French or Polish, a uniform range of
            // 5 to 18 sp with a step of 1 is configured before the posted runnable switches auto
            // sizing back on.
            if (findViewById(R.id.welcome_home_logo_text) != null) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) findViewById(R.id.welcome_home_logo_text),
                        TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                ((TextView) findViewById(R.id.welcome_home_logo_text)).setText(AppStrings.getString(R.string.TXT_FREE_PHOTOBOOK));
                if (AppStrings.isLaunguageFR() || AppStrings.isLaunguagePL()) {
                    TextViewCompat
                            .setAutoSizeTextTypeUniformWithConfiguration(
                                    (AppCompatTextView) findViewById(R.id.welcome_home_logo_text),
                                    5, 18,
                                    1, TypedValue.COMPLEX_UNIT_SP);
                }
                // Re-enable auto sizing once the new text has been laid out
                ((TextView) findViewById(R.id.welcome_home_logo_text)).post(new Runnable() {
                    @Override
                    public void run() {
                        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) findViewById(R.id.welcome_home_logo_text),
                                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                });

            }

            if (findViewById(R.id.sliding_menu_productinfo_txt) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_productinfo_txt);
                tv.setText(AppStrings.getString(R.string.product_info));
            }

            if (findViewById(R.id.sliding_menu_orderhistory) != null) {
                TextView tv = (TextView) findViewById(R.id.sliding_menu_orderhistory);
                tv.setText(AppStrings.getString(R.string.TXT_MY_ORDERS));
            }

            // Uses the same off, set and post-to-restore pattern as the logo text, with the size
            // fixed at 17 dip while auto sizing is off.
            if (findViewById(R.id.remaining_title_pb) != null) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) findViewById(R.id.remaining_title_pb),
                        TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                ((TextView) findViewById(R.id.remaining_title_pb)).setText(AppStrings.getString(R.string.remain_this_month));
                ((TextView) findViewById(R.id.remaining_title_pb)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                ((TextView) findViewById(R.id.remaining_title_pb)).post(new Runnable() {
                    @Override
                    public void run() {
                        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) findViewById(R.id.remaining_title_pb),
                                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                });
            }

            // Each springboard item present in the layout gets the TXT_NEW title.
            if (findViewById(R.id.SpringBoardItemView_fc) != null) {
                ((SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fc)).setTitle(AppStrings.getString(R.string.TXT_NEW));
            }

            if (findViewById(R.id.SpringBoardItemView_pt) != null) {
                ((SpringBoardItemView) findViewById(R.id.SpringBoardItemView_pt)).setTitle(AppStrings.getString(R.string.TXT_NEW));
            }

            if (findViewById(R.id.SpringBoardItemView_fp) != null) {
                ((SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fp)).setTitle(AppStrings.getString(R.string.TXT_NEW));
            }

            if (findViewById(R.id.SpringBoardItemView_ink) != null) {
                ((SpringBoardItemView) findViewById(R.id.SpringBoardItemView_ink)).setTitle(AppStrings.getString(R.string.TXT_NEW));
            }

            // Makes the options menu be built again, so its items are created with the strings now
            // in effect.
            invalidateOptionsMenu();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when back is pressed away from the menu's home page and after logging out from the
     * options menu.
     */
    public abstract void navigateHome();

    /**
     * Called from refreshMenuTexts on the start screen once a region has been received.
     */
    public abstract void onLoginStateChanged();

    /**
     * Reuses one dialog per activity. It is not cancelable, so back presses and outside touches do
     * not close it.
     */
    protected void showLoadingDialog() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setTitle(R.string.TXT_LOADING);
        progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when the drawer views are missing or released; otherwise it calls c only when j
     * reports navView.
     */
    public void closeDrawer() {
        if (drawerLayout != null && navView != null) {
            if (drawerLayout.j(navView)) {
                drawerLayout.c();
            }
        }
    }

    /**
     * The flag and the lock mode change only when both views exist. Disabling passes
     * LOCK_MODE_LOCKED_CLOSED for navView and enabling passes LOCK_MODE_UNLOCKED, and the flag
     * also gates the menu key in onKeyDown.
     */
    public void setDrawerEnabled(boolean enable) {
        if (drawerLayout != null && navView != null) {
            drawerEnabled = enable;
            drawerLayout.a(!enable ?
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                    DrawerLayout.LOCK_MODE_UNLOCKED, navView);
        }
    }

    /**
     * Returns null once releaseDrawer has run, or whatever the drawer menu reports otherwise.
     */
    public BaseHomeFragment getHomeFragment() {
        if (drawerMenu != null) {
            return drawerMenu.getHomeFragment();
        }

        return null;
    }

    /**
     * LIVE hides server_kind_text, while any other kind shows its enum constant name there;
     * screens without the view are skipped, and exceptions are caught and printed.
     */
    public void showServerKind() {

        try {

            TextView tv = findViewById(R.id.server_kind_text);
            if (tv != null) {
                if (ServerConfig.serverKind() == ServerKind.LIVE) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setText(ServerConfig.serverKind().name());
                    tv.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1
                && PermissionManager.getInstance().allGranted(grantResults)) {
            new LogoutController(this)
                    .restoreOldUserId()
                    .showPasswordDialog();
        }
    }

    public ImageView getTopIcon() {
        return topIcon;
    }

    /**
     * Each notice setter uses GONE rather than INVISIBLE, so a hidden badge takes no space. It
     * does nothing on screens where setupActionBar skipped the lookup.
     */
    public void setFreePrintsNoticeVisible(boolean visible) {
        if (freePrintsNotice != null) {
            freePrintsNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setPhotoTilesNoticeVisible(boolean visible) {
        if (photoTilesNotice != null) {
            photoTilesNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setFreePrintCardNoticeVisible(boolean visible) {
        if (freePrintCardNotice != null) {
            freePrintCardNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setFreePrintInkNoticeVisible(boolean visible) {
        if (freePrintInkNotice != null) {
            freePrintInkNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setFreePrintGiftNoticeVisible(boolean visible) {
        if (freePrintGiftNotice != null) {
            freePrintGiftNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setMyDealsNoticeVisible(boolean visible) {
        if (myDealsNotice != null) {
            myDealsNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setHolidayCardNoticeVisible(boolean visible) {
        if (holidayCardNotice != null) {
            holidayCardNotice.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
