/*
 * Builds a side navigation menu for the app's drawer activities and runs every screen change that
 * starts from it. The constructors call init, which inflates the menu layout and places the home
 * fragment. init then calls setup to find the menu rows and closeDrawer to attach their click
 * handlers. Most handlers close the drawer, wait a short delay, and then either start another
 * activity or swap a fragment into R.id.root_layout through showFragment3. The inherited
 * curFragment and homeFragment fields, plus the static HomeFragment.showCartBadge flag, record
 * which screen is current and whether the cart badge and cart container should show.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.obrilin.ratememaybe.RateMeMaybe;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.ViewIds;
import com.zalrolix.wrenda.helper.NetworkAvailabilityChecker;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.account.ChangePasswordFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.BaseHomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionTempFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsFragment;
import com.zalrolix.wrenda.workflow.pages.home.SettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectBookListFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.tellafriend.FBYInviteAndEarnFragmentB;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is marked deprecated but still works: constructing it from layout XML sets up the
 * whole menu and the home screen.
 */
@Deprecated
public class DrawMenuScrollView extends BaseDrawerMenuScrollView {
    private static final String TAG = "DrawMenuScrollView";
    /**
     * Supplied later through setDrawerLayout. Only the home and product-info handlers check it for
     * null; the others dereference it when tapped, so it must be set before the menu is used.
     */
    private DrawerLayout drawerLayout = null;

    private LinearLayout homeMenuItem = null;            //home
    private LinearLayout signInMenuItem = null;        //sign in
    private TextView accountInfoText = null;            //account
    private LinearLayout myBooksMenuItem = null;        //my books
    private LinearLayout productInfoMenuItem = null;    //product info
    private LinearLayout faqsMenuItem = null;            //FAQs
    private LinearLayout feedbackMenuItem = null;        //feedback support
    private LinearLayout shareMenuItem = null;            //share
    private LinearLayout earnBonusMenuItem = null;        //earn bonus
    private LinearLayout writeReviewMenuItem = null;    //write review
    private LinearLayout policyTermsMenuItem = null;    //policy terms
    private LinearLayout imprintMenuItem = null;    //imprint
    private LinearLayout settingsMenuItem = null;
    private LinearLayout myOrdersMenuItem = null;
    private Button accountButton = null;

    private WDProjectsFragment projectsFragment = null;
    /**
     * changePasswordFragment, inviteFragment, imprintFragment, settingsFragment and
     * feedbackFragment are created on first use and reused afterwards. privacyTermsFragment is
     * replaced by a new instance on every FAQs or policy-terms tap.
     */
    private ChangePasswordFragment changePasswordFragment = null;
    private WebViewFragment webViewFragment = null;
    private FeedbackQuestionTempFragment feedbackFragment = null;
    private PrivacyTermsFragment privacyTermsFragment = null;
    private WebViewFragment imprintFragment = null;
    private FBYInviteAndEarnFragmentB inviteFragment = null;
    private SettingsFragment settingsFragment = null;
    private List<Fragment> fragments = new ArrayList<Fragment>();

    public DrawMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passes 0 as the default style, so init reads attributes only from the XML attribute set.
        init(context, attrs, 0);
    }

    public DrawMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public Fragment getCurFragment() {
        return curFragment;
    }

    @Override
    public void setCurFragment(Fragment curFragment) {
        this.curFragment = curFragment;
    }

    @Override
    public boolean isHomeShowing() {
        // This is a reference comparison, so it is true only while the exact HomeFragment instance
        // created in init or set later is current.
        return curFragment == homeFragment;
    }

    @Override
    public BaseHomeFragment getHomeFragment() {
        return homeFragment;
    }

    public void setHomeFragment(HomeFragment fragment) {
        this.homeFragment = fragment;
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        if (null == context) {
            throw new IllegalArgumentException();
        }

        if (!(context instanceof FBYActivity)) {
            throw new IllegalArgumentException();
        }

        if (null != attrs) {
            // Index 1 of the styled attributes gives enabled, defaulting to true. Index 0 gives
            // rootLayoutId, defaulting to R.id.root_layout. Without an attribute set, both keep
            // whatever the base class holds.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewIds.StyleAttributes.drawMenuScrollView, defStyle, 0);
            try {
                this.enabled = typedArray.getBoolean(1, true);
                this.rootLayoutId = typedArray.getInteger(0,
                        R.id.root_layout);
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading an attribute
                // throws.
                typedArray.recycle();
            }
        }

        this.activity = (FBYDrawerBaseActivity) context;
        this.layoutInflater = LayoutInflater.from(context);

        this.layoutInflater.inflate(R.layout.dm_scroll_view, this);

        this.setup();
        closeDrawer();

        homeFragment = new HomeFragment();
        // curFragment is set to home only in the enabled branch. When the view is disabled, home
        // is handed to the fragment manager but curFragment is left as it was.
        if (enabled) {
            this.activity.getSupportFragmentManager().a().b(R.id.root_layout, homeFragment).b();
            curFragment = homeFragment;
        } else {
            this.activity.getSupportFragmentManager().a().a(R.id.root_layout, homeFragment).b(homeFragment).b();
        }
        // Width is set after the first layout pass, once display metrics and the parent are
        // available. The listener removes itself at the end, so it runs only once.
        DrawMenuScrollView.this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(DrawMenuScrollView.this.activity);
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                int divisor;
                if (DrawMenuScrollView.this.meetsMinimumVersion()) {
                    divisor = 4;
                } else {
                    divisor = 3;
                }
                // The menu width is the shorter screen side divided by the divisor. For a
                // 1080x1920 portrait screen with a divisor of 4, the width is 1080 / 4 = 270. For
                // the same screen in landscape (1920x1080), height is used: 1080 / 4 = 270. With a
                // divisor of 3, the width is 360 either way.
                int w = width / divisor;
                if (width > height) {
                    w = height / divisor;
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) DrawMenuScrollView.this.getLayoutParams();
                if (layoutParams!=null)
                    layoutParams.width = w;
                DrawMenuScrollView.this.setLayoutParams(layoutParams);

                // When the menu sits inside a NavigationView, that parent gets the same width, so
                // the drawer panel matches the menu instead of keeping its own width.
                if (DrawMenuScrollView.this.getParent() != null
                        && DrawMenuScrollView.this.getParent() instanceof NavigationView) {
                    DrawerLayout.LayoutParams navigationLayoutParams = (DrawerLayout.LayoutParams) ((NavigationView)DrawMenuScrollView.this.getParent()).getLayoutParams();
                    navigationLayoutParams.width = w;
                    ((NavigationView)DrawMenuScrollView.this.getParent()).setLayoutParams(navigationLayoutParams);
                }
                DrawMenuScrollView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * My books shows when the user is logged in or at least one book record exists. My orders
     * shows only when logged in and there are book records or a saved last order number. It copies
     * My books' visibility, which is VISIBLE whenever login holds. Earn bonus depends on login
     * alone.
     */
    private void updateMenuVisibility() {
        boolean showMyBooksMenu = false;
        boolean showMyOrdersMenu = false;
        List<PhotoBookManager.BookRecord> bookRecords = PhotoBookManager.getInstance().loadBookRecords();
        // A null list and an empty list are treated the same: neither counts as having books.
        if (null != bookRecords && bookRecords.size() > 0) {
            showMyBooksMenu = true;
        }

        if (!TextUtils.isEmpty(AccountManager.getLastOrderNo())) {
            showMyOrdersMenu = true;
        }

        if (null != myBooksMenuItem) {
            if (AccountManager.hasLogin() || showMyBooksMenu) {
                myBooksMenuItem.setVisibility(VISIBLE);
            } else {
                myBooksMenuItem.setVisibility(GONE);
            }
        }

        if (null != myOrdersMenuItem) {
            if (AccountManager.hasLogin() && (showMyBooksMenu || showMyOrdersMenu)) {
                myOrdersMenuItem.setVisibility(myBooksMenuItem.getVisibility());
            } else {
                myOrdersMenuItem.setVisibility(GONE);
            }
        }

        if (null != earnBonusMenuItem) {
            if (AccountManager.hasLogin()) {
                earnBonusMenuItem.setVisibility(VISIBLE);
            } else {
                earnBonusMenuItem.setVisibility(GONE);
            }
        }
    }

    /**
     * The cart container is looked up in the activity, not in this menu. If the activity has no
     * such view, nothing happens.
     */
    private void setCartContainerVisible(boolean visible) {
        FrameLayout cartContainer = (FrameLayout) activity.findViewById(R.id.cart_container);
        if (null != cartContainer) {
            if (visible) {
                cartContainer.setVisibility(View.VISIBLE);
            } else {
                cartContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setup() {
        // All rows are looked up inside the inflated R.layout.dm_scroll_view. closeDrawer relies
        // on these fields being assigned first.
        homeMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_home);
        signInMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_sign_photaffection);
        accountInfoText = (TextView) findViewById(R.id.tv_sing_abt);
        myBooksMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_mybooks);
        productInfoMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_productinfo);
        faqsMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_faqs);
        feedbackMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_feedbacksupport);
        shareMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_share);
        earnBonusMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_earn_bonus);
        writeReviewMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_writereview);
        policyTermsMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_policyterms);
        imprintMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_imprint);
        settingsMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_settings);
        myOrdersMenuItem = (LinearLayout) findViewById(R.id.sliding_menu_myorders);

        // When meetsMinimumVersion() is true, rows get 30 dp of bottom padding, converted through
        // DisplayUtils. The sign-in row also gets top padding. Share, earn bonus and my orders are
        // not padded. All icons are then enlarged by 1.3.
        if (meetsMinimumVersion()) {
            int paddings = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0f);
            signInMenuItem.setPadding(0, paddings, 0, paddings);
            homeMenuItem.setPadding(0, 0, 0, paddings);
            myBooksMenuItem.setPadding(0, 0, 0, paddings);
            productInfoMenuItem.setPadding(0, 0, 0, paddings);
            faqsMenuItem.setPadding(0, 0, 0, paddings);
            feedbackMenuItem.setPadding(0, 0, 0, paddings);
            writeReviewMenuItem.setPadding(0, 0, 0, paddings);
            policyTermsMenuItem.setPadding(0, 0, 0, paddings);
            imprintMenuItem.setPadding(0, 0, 0, paddings);
            settingsMenuItem.setPadding(0, 0, 0, paddings);
            setImageViewSize(DrawMenuScrollView.this);
        }
    }

    /**
     * Walks the whole view tree recursively and scales each ImageView's layout width and height by
     * 1.3. The int cast truncates toward zero: 40 becomes 52 and 25 becomes 32. Negative size
     * constants survive the scaling: -1 becomes -1.3, truncated back to -1, and -2 becomes -2.6,
     * truncated back to -2.
     */
    public void setImageViewSize(ViewGroup viewGroup) {
        int nCount = viewGroup.getChildCount();
        for (int i = 0; i < nCount; ++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setImageViewSize((ViewGroup) child);
            } else if (child instanceof ImageView) {
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                layoutParams.width = (int) (layoutParams.width * 1.3f);
                layoutParams.height = (int) (layoutParams.height * 1.3f);
                child.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Despite its name, this attaches the click handler of every menu row and sets the sign-in
     * row's top margin and account texts. Handlers that change screens mostly close the drawers
     * first and post the change 300 ms later, so the closing animation runs before the new screen
     * appears.
     */
    @Override
    public void closeDrawer() {
        if (null != homeMenuItem) {
            //Home
            homeMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is re-enabled within the same click, before the posted runnable runs
                    // 300 ms later. The book-data and badge refresh below run at once, even when
                    // drawerLayout is null.
                    homeMenuItem.setEnabled(false);

                    if (null != drawerLayout) {
                        drawerLayout.closeDrawers();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeFragment.showCartBadge = true;
                                activity.navigateHome();
                            }
                        }, 300);
                    }
                    homeMenuItem.setEnabled(true);
                    homeFragment.onBookDataChanged();
                    homeFragment.updateCartBadge(activity);
                }
            });

        }
        if (null != signInMenuItem) {
            //Sign account
            signInMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
        int statusBarHeight = DisplayUtils.getStatusHeight(getContext());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) signInMenuItem.getLayoutParams();
        boolean island = DisplayUtils.isScreenLandScape(activity);
        // In portrait, the sign-in row is pushed down by the status bar height so it clears the
        // status bar. In landscape, the top margin is zero.
        if (!island) {
            layoutParams.topMargin = statusBarHeight;
        } else {
            layoutParams.topMargin = 0;
        }
        signInMenuItem.setLayoutParams(layoutParams);

        if (AccountManager.hasLogin()) {
            setAccountInfoVisibility(true);
            // accountButton is only used when non-null. Every use in this class checks for null
            // first.
            if (null != accountButton) {
                accountButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

            }

        } else {
            setAccountInfoVisibility(false);

        }

        if (null != myBooksMenuItem) {
            //My books
            myBooksMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing happens when there is no network; the checker raises its own alert
                    // in that case.
                    if (NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                        drawerLayout.closeDrawers();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The static pendingTabSwitch flag is set just before the projects
                                // activity starts.
                                WDProjectsFragment.pendingTabSwitch = true;
                                Intent intent = new Intent(activity, WDMyProjectsActivity.class);

                                List<PhotoBookManager.BookRecord> workingBooks = PhotoBookManager.getInstance().loadBookRecords();
                                boolean shouldDisplayLearningWheelTab = PremadeBookManager.getInstance().hasBooks();
                                boolean isLearningWheelTabVisibleAfterPurchase = PremadeBookManager.getInstance().isPremadeBookTabVisible();
                                // Because the first term requires no premade books, the condition
                                // reduces to: no premade books and (the premade tab is not visible
                                // after purchase, or the record list is null, or it is non-empty).
                                // For example, with no premade books, the tab visible after
                                // purchase, and an empty record list, every term is false, so
                                // "freeprintsbooks" is chosen. With one working book, "inprogress"
                                // is chosen.
                                if (!shouldDisplayLearningWheelTab && (shouldDisplayLearningWheelTab || !isLearningWheelTabVisibleAfterPurchase ||
                                        workingBooks == null || workingBooks.size() > 0)) {
                                    intent.putExtra("subjump", "inprogress");
                                } else {
                                    intent.putExtra("subjump", "freeprintsbooks");
                                }
                                intent.putExtra("show_premadebook_tab", isLearningWheelTabVisibleAfterPurchase);
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing WDMyProjectsActivity
                                // in the task rather than stacking a second copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                // The current activity is finished unless it is a
                                // BaseStartActivity, so that one stays in the back stack beneath
                                // the projects screen.
                                if (!(activity instanceof BaseStartActivity)) {
                                    activity.finish();
                                }
                            }
                        }, 300);
                    }
                }
            });
        }

        if (null != myOrdersMenuItem) {
            //My Orders
            myOrdersMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // My orders has no network check, unlike My books. It always opens the
                    // projects activity on the "purchased" subjump.
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WDProjectsFragment.pendingTabSwitch = true;
                            Intent intent = new Intent(activity, WDMyProjectsActivity.class);
                            intent.putExtra("subjump", "purchased");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            if (!(activity instanceof BaseStartActivity)) {
                                activity.finish();
                            }
                        }
                    }, 300);
                }
            });
        }

        OnClickListener accountMenuClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The view is disabled and re-enabled within the same click. It is already enabled
                // again when the posted runnable runs.
                view.setEnabled(false);
                if (!AccountManager.hasLogin()) {
                    // Logged-out taps store page number 1 under "CreateAccountSign_page_number"
                    // before the sign-in flow starts.
                    AppPreferences.instance().putInt("CreateAccountSign_page_number", 1);

                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.SignWithEmail(getContext(), activity);
                        }
                    }, 300);
                } else {
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Logged-in taps open the account-settings screen, reusing one
                            // ChangePasswordFragment across taps.
                            if (null == changePasswordFragment) {
                                changePasswordFragment = ChangePasswordFragment.newInstacne(getContext());
                            }
                            showFragment3(changePasswordFragment);
                            changeTitle(R.string.account_settings);
                            activity.getSupportActionBar().d(0);
                        }
                    }, 300);
                }
                view.setEnabled(true);
            }
        };
        if (null != signInMenuItem) {
            //Sign in
            signInMenuItem.setOnClickListener(accountMenuClickListener);
        }

        if (null != productInfoMenuItem) {
            //Product info
            productInfoMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                        return;
                    }
                    if (null == drawerLayout) {
                        return;
                    }

                    // Product info waits 200 ms before closing the drawers and another 300 ms
                    // before starting WebViewActivity, about 500 ms in all. The page URL comes
                    // from ServerConfig.urlForStaticPage and is passed in the "WebData" extra.
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawers();
                            drawerLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    String webData = ServerConfig.urlForStaticPage("preview.php");
                                    Intent intent = new Intent(activity, WebViewActivity.class);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    Bundle bd = new Bundle();
                                    bd.putString("WebData", webData);
                                    bd.putString("Title", AppStrings
                                            .getString(R.string.product_info));
                                    bd.putBoolean("DoneActionBar", false);
                                    intent.putExtras(bd);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                                }
                            }, 300);
                        }
                    }, 200);
                }
            });
        }

        if (null != faqsMenuItem) {
            //FAQs
            faqsMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                        return;
                    }
                    drawerLayout.closeDrawers();

                    // Even with a 0 ms delay, the runnable is posted, so it runs after this click
                    // returns rather than inside it.
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This builds the same PrivacyTermsFragment as the policy-terms row,
                            // with argument 0; only the title set afterwards differs.
                            privacyTermsFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
                            showFragment3(privacyTermsFragment);
                            changeTitle(R.string.FAQs);
                        }
                    }, 0);
                }
            });
        }

        if (null != feedbackMenuItem) {
            //Feedback support
            feedbackMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                        return;
                    }
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // toggleDrawer here opens the contact-us fragment rather than moving
                            // the drawer.
                            toggleDrawer();
                        }
                    }, 300);
                }
            });
        }

        if (null != shareMenuItem) {
            //Share
            shareMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Share starts WDShareActivity at once, with no network check and no delay
                    // after closing the drawers.
                    drawerLayout.closeDrawers();

                    Intent intent = new Intent(activity, WDShareActivity.class);
                    activity.startActivity(intent);
                }
            });
        }

        if (null != earnBonusMenuItem) {
            //earn bonus
            earnBonusMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                        return;
                    }
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == inviteFragment) {
                                inviteFragment = FBYInviteAndEarnFragmentB.newInstacne();
                            }

                            showFragment3(inviteFragment);
                            changeTitle(R.string.INVITE_FRIENDS);
                        }
                    }, 300);
                }
            });
        }

        if (null != writeReviewMenuItem) {
            //Write review
            writeReviewMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                        return;
                    }
                    // The try block covers only closing the drawers and posting the runnable. The
                    // rating dialog is built later on the view's message queue, so exceptions
                    // thrown there are not caught here.
                    try {
                        drawerLayout.closeDrawers();

                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                RateMeMaybe rateMe = new RateMeMaybe(activity, true);

                                // Of these callbacks only onDislikedApp() does anything: it opens the contact
                                // screen through toggleDrawer.
                                rateMe.setAdditionalListener(new RateMeMaybe.OnRMMUserChoiceListener() {

                                    @Override
                                    public void onDislikedApp() {
                                        toggleDrawer();
                                    }

                                    @Override
                                    public void onRated() {
                                    }

                                    @Override
                                    public void onDeclined() {
                                    }

                                    @Override
                                    public void onLater() {
                                    }

                                    @Override
                                    public void onUnused() {
                                    }

                                });
                                rateMe.setDialogMessage(AppStrings.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
                                rateMe.setDialogTitle(AppStrings.getString(R.string.DLG_TITLE_RATE_ASK));
                                rateMe.setPositiveBtn(AppStrings.getString(R.string.BTN_RATE));
                                rateMe.setNegativeBtn(AppStrings.getString(R.string.BTN_NO_THANKS));
                                rateMe.setNeutralBtn(AppStrings.getString(R.string.BTN_LATER));
                                // forceShow is used so the dialog appears whenever the row is
                                // tapped.
                                rateMe.forceShow();
                            }
                        }, 300);

                    } catch (Exception e) {
                        PhotobookLogger.error(e.toString());
                    }
                }
            });

        }

        if (null != policyTermsMenuItem) {
            //Policy Terms
            policyTermsMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                        return;
                    }
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            privacyTermsFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
                            showFragment3(privacyTermsFragment);
                            changeTitle(R.string.policy_terms);
                        }
                    }, 300);
                }
            });
        }

        if (null != imprintMenuItem) {
            // The imprint row shows only when AppStrings reports DE or AT; in every other case it
            // is GONE.
            imprintMenuItem.setVisibility(AppStrings.isDE() || AppStrings.isAT() ? View.VISIBLE : View.GONE);
            imprintMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The imprint URL is read from ServerConfig once, on the first tap,
                            // and kept in the cached fragment.
                            if (null == imprintFragment) {
                                imprintFragment = WebViewFragment.newInstacne(getContext(),
                                        -1, ServerConfig.urlImprint(), false);
                            }
                            showFragment3(imprintFragment);
                            changeTitle(R.string.TXT_IMPRINT);
                            activity.getSupportActionBar().d(0);
                        }
                    }, 300);
                }
            });
        }

        if (null != settingsMenuItem) {
            //settings
            settingsMenuItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null == settingsFragment) {
                                settingsFragment = new SettingsFragment();
                            }
                            showFragment3(settingsFragment);
                            changeTitle(R.string.TXT_SETTINGS);
                            activity.getSupportActionBar().d(0);
                        }
                    }, 300);
                }
            });
        }

    }

    @Override
    public void openDrawer() {

    }

    @Override
    public void toggleDrawer() {
        if (null == feedbackFragment) {
            feedbackFragment = new FeedbackQuestionTempFragment();
        }
        if (activity instanceof WDDesignPhotoBookActivity) {
            ((WDDesignPhotoBookActivity) activity).showMenuBar(false, (MenuBarCallbacks.Listener) null);
        }
        showFragment3(feedbackFragment);
        changeTitle(R.string.contact_us);
        activity.getSupportActionBar().d(0);
    }

    @Override
    public void setAccountInfoVisibility(boolean showDetails) {
        if (showDetails) {
            if (null != accountButton) {
                accountButton.setVisibility(VISIBLE);
            }

            if (null != myBooksMenuItem) {
                updateMenuVisibility();
            }

            if (null != signInMenuItem) {
                accountInfoText.setText(this.getResources().getString(R.string.create_account_account));
            }

        } else {
            if (null != accountButton) {
                accountButton.setVisibility(GONE);
            }
            if (null != myBooksMenuItem) {
                updateMenuVisibility();
            }

            if (null != signInMenuItem) {
                signInMenuItem.setVisibility(VISIBLE);
                accountInfoText.setText(this.getResources().getString(R.string.str_log_in));
            }
        }
    }

    @Override
    public void lockDrawer() {
        if (this.curFragment == homeFragment) {
            return;
        }
        if (this.curFragment instanceof WDProjectsFragment) {
            // Leaving the projects screen shows the cart badge only when
            // WDMyProjectBookListFragment is not in delete mode.
            HomeFragment.showCartBadge = !WDMyProjectBookListFragment.deleteModeActive;
            homeFragment.onBookDataChanged();
        }
        this.activity.onBackPressed();
        if (homeFragment != null && activity.getSupportFragmentManager().f() == 0) {
            activity.getSupportFragmentManager().a().c(homeFragment).b();
            this.curFragment = homeFragment;
            HomeFragment.showCartBadge = true;
            homeFragment.updateCartBadge(activity);
            homeFragment.onBookDataChanged();
            changeTitle(0);
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        // A null fragment is ignored, leaving curFragment unchanged.
        if (null == fragment) {
            return;
        }
        FragmentTransaction fragmentTransaction = activity
                .getSupportFragmentManager().a();

        // A fragment that is already added is passed to f() on the transaction. A new one is
        // placed into R.id.root_layout with b().
        if (fragment.isAdded()) {
            fragmentTransaction.f(fragment);
        } else {
            fragmentTransaction.b(R.id.root_layout,
                    fragment);
        }
        try {
            fragmentTransaction.b();
        } catch (IllegalStateException e) {
            try {
                fragmentTransaction.c();
            } catch (Exception e1) {
                PhotobookLogger.error(e.toString());
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }


        // Passing a HomeFragment here replaces the stored homeFragment and resets the title with
        // 0.
        if (fragment instanceof HomeFragment) {
            homeFragment = (HomeFragment) fragment;
            changeTitle(0);
        }
        curFragment = fragment;
    }

    /**
     * Used by every menu handler that opens an in-activity screen. The fragment is added over
     * R.id.root_layout rather than replacing it. curFragment is then updated, and the cart badge
     * and cart container are shown only when the new screen is home.
     */
    public void showFragment3(Fragment fragment) {
        if (null == fragment) {
            return;
        }
        FragmentTransaction fragmentTransaction = activity
                .getSupportFragmentManager().a();

        if (fragment.isAdded()) {
            fragmentTransaction.f(fragment);
        } else {
            // When the current screen is not home, d() is called on the fragment manager before
            // the add. If homeFragment is hidden, c(homeFragment) is added to the same
            // transaction.
            if (curFragment != homeFragment) {
                activity.getSupportFragmentManager().d();
                if (homeFragment != null && homeFragment.isHidden()) {
                    fragmentTransaction.c(homeFragment);
                }
            }
            fragmentTransaction.a(R.id.root_layout, fragment);
            // a((String) null) is applied only to newly added fragments; reshown fragments skip
            // this path.
            fragmentTransaction.a((String) null);
        }
        try {
            fragmentTransaction.b();
        } catch (IllegalStateException e) {
            // An IllegalStateException here is printed and ignored, and the state below is still
            // updated as if the transaction succeeded.
            e.printStackTrace();
        }

        // The purchased list is refreshed each time a projects fragment is shown, whether or not
        // it was already added.
        if (fragment instanceof WDProjectsFragment) {
            ((WDProjectsFragment) fragment).refreshPurchasedList();
        }

        curFragment = fragment;
        // Uses the same reference comparison as isHomeShowing. The static badge flag and the
        // activity's cart container always agree after this call.
        if (curFragment != homeFragment) {
            HomeFragment.showCartBadge = false;
            setCartContainerVisible(false);
        } else {
            HomeFragment.showCartBadge = true;
            setCartContainerVisible(true);
        }
    }

}
