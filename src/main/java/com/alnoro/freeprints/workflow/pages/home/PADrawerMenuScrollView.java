/*
 * Supplies the content of a side navigation drawer. It inflates the drawer layout into itself,
 * sends taps on most rows through one delayed click handler, and either puts fragments into the
 * activity's root_layout container or starts other activities. The hosting activity drives it
 * through onShow, onHide, closeDrawer, onEnterHome and onExitHome. These recompute the rows that
 * depend on login, the remaining-count badge, the upgrade-cover promo, the springboard links and
 * the notice dots that the activity shows. Badge state lives in AppPreferences keys that the
 * update methods, clearDrawerHints and the click handlers share. curFragment and homeFragment
 * track what is on screen, and setTitle uses the static class-name map to highlight the matching
 * row.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.view.SweepstakesDrawerView;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDeals;
import com.zalrolix.MyDeals.MyDealsStatusListener;
import com.zalrolix.MyDealsManager;
import com.zalrolix.mydeaslib.HolidaySource;
import com.zalrolix.repository.PreferenceRepository;
import com.zalrolix.screens.mydeals.upsell.DealsUtil;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProducts;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.ViewIds;
import com.zalrolix.wrenda.helper.FontManager;
import com.zalrolix.wrenda.helper.NetworkAvailabilityChecker;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.info.SweepStake;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.LogoutController;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarController;
import com.zalrolix.wrenda.workflow.pages.account.ChangePasswordFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.BaseHomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionTempFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsFragment;
import com.zalrolix.wrenda.workflow.pages.home.SettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.FcSpringboardItem;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.FpSpringboardItem;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.GiftSpringboardItem;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.InkSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.PtSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringBoardItemView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringboardUpdater;
import com.zalrolix.wrenda.workflow.pages.tellafriend.FBYInviteAndEarnFragmentB;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Drawer view that also acts as the click listener for its own menu rows. Its views are looked up
 * once in setup, and each later refresh call assumes those lookups succeeded.
 */
@SuppressLint("NonConstantResourceId")
public class PADrawerMenuScrollView extends BaseDrawerMenuScrollView implements View.OnClickListener{

    /**
     * Maps a fragment or activity class name to the id of the menu row that should be highlighted
     * for it. It is filled once in the static initializer and read only by setTitle.
     */
    private static ArrayMap<String, Integer> fragmentMenuIds;
    /**
     * Supplied later by the activity through setDrawerLayout, so it may still be null. Click
     * handling checks it before use, but the imprint and product-info cases call it directly.
     */
    protected DrawerLayout drawerLayout;

    /**
     * Top menu row. closeDrawer also rewrites its top margin to make room for the status bar.
     */
    protected ViewGroup homeLayout;
    protected ViewGroup loginLayout = null;
    protected ViewGroup accountLayout = null;
    protected ViewGroup shareLayout = null;
    protected ViewGroup accountInfoLayout = null;
    protected ViewGroup holidayCartLayout = null;
    protected ImageView holidayCartIcon = null;
    protected TextView holidayCartText = null;
    protected ViewGroup myDealsLayout = null;
    /**
     * Dot on the account row, shown by setAccountInfoVisibility when the email status is non-zero.
     */
    private ImageView accountNoticeIcon;
    protected ViewGroup faqsLayout = null;
    protected ViewGroup productInfoLayout = null;
    protected ViewGroup contactUsLayout = null;
    protected ViewGroup inviteEarnLayout = null;
    protected ViewGroup writeReviewLayout = null;
    protected ViewGroup spareLayout = null;
    protected ViewGroup settingsLayout = null;
    protected ViewGroup myOrdersLayout = null;
    protected ViewGroup myBooksLayout = null;
    protected ViewGroup fpLogoLayout = null;
    protected ViewGroup unusedLayout = null;
    private RelativeLayout imprintLayout = null;
    /**
     * Created on the first imprint tap and then reused, so the web page is built only once per
     * drawer instance.
     */
    private WebViewFragment imprintFragment = null;
    protected TextView welcomeTitle = null;
    protected FrameLayout remainingCountFrame = null;
    protected LinearLayout logoLayout = null;
    protected ViewGroup pbLogoLayout = null;
    protected ImageView welcomeLogo = null;
    protected TextView remainingCountText = null;
    protected TextView remainingTitle = null;

    /**
     * The settings, password, feedback, FAQ and invite fragments are all created lazily on the
     * first tap of their row and reused after that. showFragment2 then either shows them again or
     * adds them.
     */
    protected SettingsFragment settingsFragment = null;
    protected ChangePasswordFragment changePasswordFragment = null;
    protected FeedbackQuestionTempFragment feedbackFragment = null;
    protected PrivacyTermsFragment privacyTermsFragment = null;
    private FBYInviteAndEarnFragmentB inviteFragment = null;
    /**
     * The five springboard tiles. Each is bound in bindSpringBoardViews and refreshed in
     * bindSpringBoardItems.
     */
    private SpringBoardItemView springBoardPt, springBoardFc, springBoardFp, springBoardInk, springBoardGift;
    private SweepstakesDrawerView sweepstakesView;
    /**
     * Upgrade-cover promo views. refresh shows or hides them, and layoutUpgradeCover sizes them.
     */
    private ViewGroup upgradeCoverContainer;
    private TextView upgradeCoverTitle;
    private TextView upgradeCoverDesc;
    private ImageView upgradeCoverIcon;

    // Hidden gesture: repeated taps on the welcome title
    private long lastMenuTapTime = 0;
    /**
     * Counts taps that land within 5000 ms of lastMenuTapTime. The window is measured from the tap
     * that opened it, not from the most recent tap.
     */
    private long menuTapCount = 0;

    /**
     * Both constructors pass their arguments to the superclass and then run init, so the view
     * hierarchy exists as soon as construction returns.
     */
    public PADrawerMenuScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PADrawerMenuScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Parses the attributes, inflates the layout, binds views, puts the home fragment in place and
     * subscribes to sweepstakes updates. The context must be the hosting activity; null or any
     * other context type throws IllegalArgumentException before anything is inflated.
     */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (!(context instanceof FBYActivity)) {
            throw new IllegalArgumentException();
        }

        // To parser custom attributes
        if (null != attrs)
        {
            // Reads the DrawerMenuScrollView styleable with defStyleAttr as the default style.
            // With null attrs this whole block is skipped and enabled and rootLayoutId keep the
            // values they already had.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewIds.StyleAttributes.DrawerMenuScrollView, defStyleAttr, 0);
            try
            {
                // Index 1 decides whether the home fragment is shown at start and defaults to
                // true. Index 0 is the root container id and defaults to R.id.root_layout.
                enabled = typedArray.getBoolean(1, true);
                rootLayoutId = typedArray.getInteger(0, R.id.root_layout);
            }
            finally
            {
                // Recycled in finally so that the TypedArray is returned even if a getter throws.
                typedArray.recycle();
            }
        }

        // Cast only after the instanceof check above, because all later navigation calls go
        // through this activity reference.
        activity = (FBYDrawerBaseActivity)context;
        layoutInflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children directly, which every
        // findViewById in setup relies on.
        layoutInflater.inflate(R.layout.pa_drawer_scroll_view, this);

        // setup must run before closeDrawer, because closeDrawer dereferences homeLayout,
        // myDealsLayout and the other views that setup binds.
        setup();
        closeDrawer();

        // Created through an overridable factory so that subclasses can supply a different home
        // fragment.
        homeFragment = createHomeFragment();

        // Only the enabled branch records homeFragment as curFragment. In the other branch
        // isHomeShowing stays false until some fragment is shown.
        if (enabled)
        {
            // Both branches place homeFragment into R.id.root_layout, not into the parsed
            // rootLayoutId.
            activity.getSupportFragmentManager().a().b(R.id.root_layout, homeFragment).b();
            curFragment = homeFragment;
        } else
        {
            activity.getSupportFragmentManager().a().a(R.id.root_layout, homeFragment).b(homeFragment).b();
        }

        // Starts loading the sweepstakes info. The observer below then receives each new
        // SweepStake and passes it to the drawer view.
        AccountManager.loadSweepstakesDrawerInfo();
        // sweepstakesView is bound in setup, which has already run, so the callback can use it
        // directly.
        SweepstakesDrawerHelper.instance.getSweepStakeLiveData().a(activity, new Observer<SweepStake>() {
            @Override
            public void onChanged(SweepStake sweepStake) {
                Logger.i("SweepstakesDrawer", "onChanged");
                sweepstakesView.setData(sweepStake);
            }
        });
    }

    /**
     * Subclasses override this to supply their own home fragment. This class returns a plain
     * HomeFragment.
     */
    public BaseHomeFragment createHomeFragment(){
        return new HomeFragment();
    }

    /**
     * Stores the drawer container so that click handling can call it before it switches screens.
     */
    @Override
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Runs when the drawer hides. It resets the layout state, refreshes the sweepstakes entry and
     * clears the first-open flag for the holiday card.
     */
    @Override
    public void onHide() {
        closeDrawer();
        sweepstakesView.refresh();
        // The flag is cleared only while the holiday row exists and should be shown. After that,
        // updateHolidayCardDrawerItem no longer turns on the holiday-card notice.
        if(holidayCartLayout != null &&
                AccountManager.shouldShowHolidayCard() &&
                AppPreferences.instance().getBoolean("is_first_open_drawer_holidaycard", true)){
            AppPreferences.instance().putBoolean("is_first_open_drawer_holidaycard", false);
        }
    }

    /**
     * clearDrawerHints runs first and writes false to each "drawer_has_show*" key whose badge
     * would show. The update calls that follow then read those keys, so each notice turns off once
     * the drawer has been seen. For example, an unclicked PT link that is not installed gets
     * drawer_has_showpt set to false, and updatePtDrawerItem then hides its notice.
     */
    @Override
    public void onShow() {
        clearDrawerHints();
        updateFpDrawerItem();
        updatePtDrawerItem();
        updateFcDrawerItem();
        updateInkDrawerItem();
        updateGiftDrawerItem();
        updateMyDealsDrawerItem();
        updateHolidayCardDrawerItem();
        refreshMyDealsIcon();
    }

    /**
     * Identity comparison, so a second HomeFragment instance counts as home only after
     * showFragment has stored it in homeFragment.
     */
    @Override
    public boolean isHomeShowing() {
        return (curFragment == homeFragment);
    }

    /**
     * Shows a fragment on top of whatever is current. A fragment that is already added takes the
     * f() path; a new one is added into R.id.root_layout. A null fragment is ignored. curFragment
     * is updated even when the commit throws IllegalStateException, because that exception is only
     * printed.
     */
    public void showFragment2(Fragment frag)
    {
        if (null == frag){
            return;
        }

        if (null != frag)
        {
            setTitle(frag.getClass().getName());
        }
        // All of the changes below go into this one transaction, which is committed once in the
        // try block.
        FragmentTransaction tran = activity.getSupportFragmentManager().a();
        // Reused fragments, such as the lazily created settings or FAQ fragments, reach this
        // branch on their second and later uses.
        if (frag.isAdded())
        {
            tran.f(frag);
        }
        else
        {
            // The extra manager call and the c() step on a hidden home fragment happen only when
            // leaving a screen other than home.
            if (curFragment != homeFragment)
            {
                activity.getSupportFragmentManager().d();
                if(homeFragment != null && homeFragment.isHidden()) {
                    tran.c(homeFragment);
                }
            }
            // The new fragment goes into the same root_layout container as the home fragment.
            tran.a(R.id.root_layout, frag);
            tran.a((String) null);
        }

        // A failing commit is printed and swallowed, so the caller still proceeds as if the
        // fragment were shown.
        try{
            tran.b();
        }catch(IllegalStateException e){
            e.printStackTrace();
        }

        // The projects fragment reloads its purchased list each time it is brought forward through
        // this path.
        if (frag instanceof WDProjectsFragment)
        {
            ((WDProjectsFragment)frag).refreshPurchasedList();
        }

        // Recorded after the commit attempt so that setTitle, lockDrawer and isHomeShowing see the
        // new screen.
        curFragment = frag;
    }

    /**
     * Replaces the current screen with frag after first running the manager's a(null, 1) and b()
     * calls once for each counted entry. A commit failure leads to onBackPressed and a retry
     * through c(). Showing a HomeFragment also updates homeFragment and resets the title.
     */
    @Override
    public void showFragment(Fragment frag) {
        if (null == frag) {
            return;
        }

        if (null != frag) {
            setTitle(frag.getClass().getName());
        }

        // The loop bound calls f() again on each pass. If the count falls while the loop runs, it
        // stops after fewer passes than the starting count; if f() is 0 at the start, the loop is
        // skipped.
        if (activity.getSupportFragmentManager().f() != 0) {
            for (int i = 0; i < activity.getSupportFragmentManager().f(); i++) {
                try {
                    activity.getSupportFragmentManager().a(null, 1);
                    activity.getSupportFragmentManager().b();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The map is keyed by full class names, so this simple-name call matches no key. Its only
        // effect is to clear the highlight from every mapped row, and the final setTitle call
        // below restores the matching one.
        if (null != frag) {
            setTitle(frag.getClass().getSimpleName());
        }

        // Unlike showFragment2, a fragment that is not yet added goes in with b(R.id.root_layout,
        // frag) and not with a().
        FragmentTransaction tran = activity.getSupportFragmentManager().a();
        if (frag.isAdded()) {
            tran.f(frag);
        } else {
            tran.b(R.id.root_layout, frag);
        }

        // On IllegalStateException the activity's back action runs and c() is tried on the same
        // transaction. Any error there, or any other exception from the first attempt, is logged
        // through PhotobookLogger.
        try {
            tran.a((String) null);
            tran.b();
        } catch (IllegalStateException e) {
            try {
                activity.onBackPressed();
                tran.c();
            } catch (Exception e1) {
                PhotobookLogger.error(e.toString());
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        // A HomeFragment passed in here replaces the stored homeFragment only when one already
        // exists, so a null homeFragment stays null.
        if (frag instanceof HomeFragment) {
            if (null != homeFragment) {
                if (homeFragment != frag) {
                    homeFragment = (HomeFragment) frag;
                }
            }
            changeTitle(0);
        }

        // Set regardless of whether the commit succeeded.
        curFragment = frag;

        setTitle(frag.getClass().getName());

    }

    /**
     * Despite its name, this body re-lays out and refreshes the drawer's contents. It updates
     * account visibility, the top margin, the count badge, the springboards, the upgrade cover,
     * the holiday row and the My Deals row. init calls it once, and onHide calls it on every hide.
     */
    @Override
    public void closeDrawer() {
        // Runs first so that the rows reflect the current login state before the count badge and
        // links are recomputed.
        setAccountInfoVisibility(AccountManager.hasLogin());

        // In portrait, the top margin equals the status bar height so the first row starts below
        // the status bar. In landscape the margin is 0. For example, a status bar of 72 px gives
        // homeLayout a top margin of 72 px.
        final int statusBarHeight = DisplayUtils.getStatusHeight(getContext());
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) homeLayout.getLayoutParams();
        if(!PageViewUtils.isScreenLandscape(getContext())){
            lp.topMargin = statusBarHeight;
        }else{
            lp.topMargin = 0;
        }
        homeLayout.setLayoutParams(lp);

        // onExitHome updates the remaining count, the notice dots and the springboards.
        // bindSpringBoardItems then runs a second time, right after it.
        onExitHome();
        bindSpringBoardItems();
        refresh();
        updateHolidayCardEntry();
        // The My Deals row shows only while AccountManager allows it from the drawer. Its icon is
        // refreshed only when the row is visible, since setMyDealsIcon needs the row's image view.
        myDealsLayout.setVisibility(AccountManager.isMyDealsFromDrawerEnabled() ? View.VISIBLE : View.GONE);
        if (myDealsLayout.getVisibility() == View.VISIBLE) {
            ImageView menuIcon = myDealsLayout.findViewById(R.id.sliding_menu_mydeals_icon);
            setMyDealsIcon(menuIcon);
        }
    }

    /**
     * Wraps each tile in its product-specific adapter and asks SpringboardUpdater to refresh it.
     * The tile fields must already be bound by bindSpringBoardViews.
     */
    protected void bindSpringBoardItems() {
        SpringboardUpdater.create(new PtSpringboardView(springBoardPt)).refresh();
        SpringboardUpdater.create(new FpSpringboardItem(springBoardFp)).refresh();
        SpringboardUpdater.create(new FcSpringboardItem(springBoardFc)).refresh();
        SpringboardUpdater.create(new InkSpringboardView(springBoardInk)).refresh();
        SpringboardUpdater.create(new GiftSpringboardItem(springBoardGift)).refresh();
    }

    /**
     * Decides whether the upgrade-cover promo shows, using the large hardcover price. Prices stay
     * 0 unless the server price table is loaded and ready, and with both at 0 the discount check
     * fails, so the promo is hidden.
     */
    @Override
    public void refresh() {

        // 0 is the default, so when the prices are not ready Float.compare(0, 0) returns 0 and the
        // condition below is false.
        float normalPrice = 0f, discountPrice = 0f;

        // The server price table must have been received and DeveloperPreference must report ready
        // before any price is read.
        if(DeveloperPreference.isIsPriceTableGotFromServer() && DeveloperPreference.isReady()){
            normalPrice = Price.getPrintBookOriginalPrice(PhotoBook.PrintType.LargeHard);
            discountPrice = Price.getPrintBookPrice(PhotoBook.PrintType.LargeHard);
        }

        // All four must hold: a non-baseline "pb_drawer" variation, a server price table, a
        // discount below the normal price and a logged-in user. For example, normal 39.99 and
        // discount 29.99 pass, while equal prices fall through to GONE.
        if(!FPABTestNormal.isVariationBaseline("pb_drawer")
                && DeveloperPreference.isIsPriceTableGotFromServer()
                && Float.compare(discountPrice, normalPrice) < 0
                && AccountManager.hasLogin()){
            // When the model or a ViewGroup parent is missing, nothing below runs and the
            // container keeps whatever visibility it already had.
            final FPABTestNormal.ABTestModel abTestModel = FPABTestNormal.getABTestModel("pb_drawer");
            if(abTestModel != null){
                // Layout is posted to the parent so that it runs after a measure pass, because
                // layoutUpgradeCover reads the parent's measured width.
                final ViewParent parent = getParent();
                if(parent instanceof ViewGroup){
                    // Copied into an effectively final local so that the lambda can capture it.
                    final float finalDiscountPrice = discountPrice;
                    ((ViewGroup)parent).post(() -> layoutUpgradeCover(parent, abTestModel, finalDiscountPrice));
                    // The listener is set again on every qualifying refresh. A tap starts photo
                    // selection and then asks the activity to close the drawer.
                    upgradeCoverContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(activity != null){
                                HomeFragment.startSelectPhoto(activity);
                                activity.closeDrawer();
                            }
                        }
                    });
                }
            }
        }else{
            // Any failed condition hides the promo.
            upgradeCoverContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the title and description to the space beside the icon, fills in their text and then
     * shows the container.
     */
    private void layoutUpgradeCover(ViewParent parent, FPABTestNormal.ABTestModel abTestModel, float discountPrice) {
        // Depends on the parent having been measured, which is why refresh posts this call.
        int measuredWidth = ((ViewGroup) parent).getMeasuredWidth();
        Logger.d("drawer", "nav width = " + measuredWidth);
        int coverIconWidth = upgradeCoverIcon.getLayoutParams().width;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) upgradeCoverTitle.getLayoutParams();
        // Width equals the parent width minus the icon width minus 30 dp. For example, at density
        // 3 a 1080 px parent and a 120 px icon give 1080 - 120 - 90 = 870 px.
        layoutParams.width = measuredWidth - coverIconWidth - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);
        upgradeCoverTitle.setLayoutParams(layoutParams);
        upgradeCoverTitle.setText(abTestModel.getUpgradeCoverTitle());

        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) upgradeCoverDesc.getLayoutParams();
        layoutParams1.width = measuredWidth - coverIconWidth - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);
        String upgradeCoverDesc = abTestModel.getUpgradeCoverDesc();
        // Every "%@" in the description is replaced by the discount price formatted for the
        // region. A null description or one without the placeholder is set unchanged.
        if (null != upgradeCoverDesc && upgradeCoverDesc.contains("%@")) {
            upgradeCoverDesc = upgradeCoverDesc.replace("%@", AppStrings.getRegionPrice(discountPrice, true));
        }

        this.upgradeCoverDesc.setText(upgradeCoverDesc);
        this.upgradeCoverDesc.setLayoutParams(layoutParams1);
        // Shown only after the text and widths are in place, so the promo never appears with stale
        // content.
        upgradeCoverContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the holiday-card row, with its name from PreferenceRepository, only when
     * AccountManager says to. The icon and colour are refreshed in both cases.
     */
    private void updateHolidayCardEntry(){
        if(holidayCartLayout != null){
            if(AccountManager.shouldShowHolidayCard()){
                holidayCartLayout.setVisibility(View.VISIBLE);
                holidayCartText.setText(PreferenceRepository.getNameForHCPCU());
            }else {
                holidayCartLayout.setVisibility(View.GONE);
            }
            updateHolidayCardIcon();
        }
    }

    /**
     * Uses the normal icon and black text once a holiday-card order exists for this year, and the
     * red icon with the highlight colour before that.
     */
    private void updateHolidayCardIcon(){
        if(holidayCartLayout != null){
            if(AccountManager.hasPlacedHolidayCardOrderThisYear()){
                holidayCartIcon.setImageResource(R.drawable.ic_drawer_holidaycarts);
                holidayCartText.setTextColor(Color.BLACK);
            }else{
                holidayCartIcon.setImageResource(R.drawable.ic_drawer_holidaycarts_red);
                holidayCartText.setTextColor(getResources().getColor(R.color.holidaycard_draw_text));
            }
        }
    }

    /**
     * Switches the header between its logged-in and logged-out forms. The logged-in form shows the
     * greeting, the count frame and the orders row; the logged-out form shows the login row and a
     * larger logo and turns off every notice on the activity.
     */
    @Override
    public void setAccountInfoVisibility(boolean flag)	{
        if (flag)
        {
            loginLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
            // A non-zero email status shows both the activity's top icon and the account dot. Zero
            // hides them. Each view is null-checked because either may be absent.
            if (AccountManager.getEmailStatus() != 0) {
                if (activity.getTopIcon() != null) {
                    activity.getTopIcon().setVisibility(View.VISIBLE);
                }
                if (accountNoticeIcon != null) {
                    accountNoticeIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (activity.getTopIcon() != null) {
                    activity.getTopIcon().setVisibility(View.GONE);
                }
                if (accountNoticeIcon != null) {
                    accountNoticeIcon.setVisibility(View.GONE);
                }
            }
            // MENU_HI is used as a format string that receives the account first name.
            welcomeTitle.setText(String.format(AppStrings.getString(R.string.MENU_HI),
                    AccountManager.getAccountFirstName()));
            remainingCountFrame.setVisibility(View.VISIBLE);
            ViewGroup parent = (ViewGroup) logoLayout.getParent();
            ViewGroup pbParent = (ViewGroup) pbLogoLayout.getParent();
            // The logo container is 74 dp tall when logged in and 64 dp when logged out. The logo
            // itself is 145×26 dp when logged in and 178×32 dp when logged out.
            if (null != pbParent) {
                pbParent.getLayoutParams().height = PageViewUtils.dipToPixels(74);
            }
            welcomeLogo.getLayoutParams().width = PageViewUtils.dipToPixels(145);
            welcomeLogo.getLayoutParams().height = PageViewUtils.dipToPixels(26);
            remainingCountText.setVisibility(View.VISIBLE);
            remainingTitle.setVisibility(View.VISIBLE);

            myOrdersLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // The logged-out branch reverses the visibility of the rows set in the logged-in
            // branch.
            loginLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.GONE);

            welcomeTitle.setText(AppStrings.getString(R.string.MENU_WELCOME));
            // A negative bottom margin of -12 dp pulls the next view up under the welcome title.
            // This margin is written only in this branch.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) welcomeTitle.getLayoutParams();
            params.bottomMargin = PageViewUtils.dipToPixels(-12);
            remainingCountFrame.setVisibility(View.GONE);

            ViewGroup parent = (ViewGroup) logoLayout.getParent();
            ViewGroup pbParent = (ViewGroup) pbLogoLayout.getParent();
            if (null != pbParent) {
                pbParent.getLayoutParams().height = PageViewUtils.dipToPixels(64);
            }
            welcomeLogo.getLayoutParams().width = PageViewUtils.dipToPixels(178);
            welcomeLogo.getLayoutParams().height = PageViewUtils.dipToPixels(32);
            remainingCountText.setVisibility(View.GONE);
            remainingTitle.setVisibility(View.GONE);

            myOrdersLayout.setVisibility(View.GONE);
            // When logged out, every product notice is forced off, whatever the preference keys
            // say.
            activity.setFreePrintsNoticeVisible(false);
            activity.setPhotoTilesNoticeVisible(false);
            activity.setFreePrintCardNoticeVisible(false);
            activity.setFreePrintGiftNoticeVisible(false);
            activity.setMyDealsNoticeVisible(false);
            activity.setHolidayCardNoticeVisible(false);
        }
    }

    /**
     * Refreshes the My Deals icon only while its row is visible, so that a hidden row is never
     * touched.
     */
    private void refreshMyDealsIcon() {
        if (myDealsLayout != null && myDealsLayout.getVisibility() == View.VISIBLE) {
            ImageView myDealsIcon = myDealsLayout.findViewById(R.id.sliding_menu_mydeals_icon);
            setMyDealsIcon(myDealsIcon);
        }
    }

    @Override
    public BaseHomeFragment getHomeFragment()
    {
        return homeFragment;
    }

    /**
     * Intentionally left with an empty body here.
     */
    @Override
    public void openDrawer() {

    }

    /**
     * Opens the feedback fragment with the contact-us title. The contact-us row and the rating
     * dialog's "disliked" choice both lead here.
     */
    @Override
    public void toggleDrawer() {
        if (null == feedbackFragment) {
            feedbackFragment = new FeedbackQuestionTempFragment();
        }

        // On the design screen the menu bar is hidden first, with no callbacks.
        if(activity instanceof WDDesignPhotoBookActivity){
            ((WDDesignPhotoBookActivity) activity).showMenuBar(false, (MenuBarController.MenuBarCallbacks) null);
        }
        // showFragment2 keeps the current screen underneath instead of clearing everything the way
        // showFragment does.
        showFragment2(feedbackFragment);
        changeTitle(R.string.contact_us);
    }

    @Override
    public Fragment getCurFragment()
    {
        return curFragment;
    }

    @Override
    public void setCurFragment(Fragment fragment)
    {
        curFragment = fragment;
    }


    /**
     * Returns to the home fragment. It does nothing when home is already current; otherwise it
     * runs the activity's back action and, once the manager's f() reports 0, applies c() to the
     * home fragment and makes it current.
     */
    @Override
    public void lockDrawer() {
        // Leaving early here prevents a back action from running while the home fragment is
        // already on screen.
        if (curFragment == homeFragment) {
            return;
        }
        activity.onBackPressed();
        if (homeFragment != null) {
            // curFragment moves to home only when f() returns 0. Otherwise it still points at the
            // previous fragment, while the highlight below is reset for home.
            if ((activity.getSupportFragmentManager().f() == 0)) {
                activity.getSupportFragmentManager().a().c(homeFragment)
                        .b();
                curFragment = homeFragment;
                changeTitle(0);
            }
        }

        // Called even when curFragment did not change, so that row highlighting follows the home
        // fragment's class name.
        setTitle(homeFragment.getClass().getName());
    }

    /**
     * Binds every drawer view and connects click handling. It must run after inflation and before
     * any refresh, because later methods use these fields without null checks.
     */
    @Override
    protected void setup() {

        homeLayout = (ViewGroup) findViewById(R.id.menu_home_layout);
        homeLayout.setOnClickListener(this);

        loginLayout = (ViewGroup) findViewById(R.id.menu_login_layout);
        loginLayout.setOnClickListener(this);

        holidayCartLayout = (ViewGroup) findViewById(R.id.sliding_menu_holidaycart_layout);
        holidayCartLayout.setOnClickListener(this);
        holidayCartText = findViewById(R.id.sliding_menu_holidaycart);
        holidayCartIcon = findViewById(R.id.sliding_menu_holidaycart_icon);

        accountLayout = (ViewGroup) findViewById(R.id.menu_account_layout);
        accountLayout.setOnClickListener(this);

        myDealsLayout = (ViewGroup) findViewById(R.id.menu_mydeals_layout);
        myDealsLayout.setOnClickListener(this);

        accountNoticeIcon=  findViewById(R.id.account_notice_drawer);


        myOrdersLayout = (ViewGroup) findViewById(R.id.menu_myorders_layout);
        myOrdersLayout.setOnClickListener(this);

        myBooksLayout = (ViewGroup) findViewById(R.id.menu_mybooks_layout);
        myBooksLayout.setOnClickListener(this);

        productInfoLayout = (ViewGroup) findViewById(R.id.menu_productinfo_layout);
        productInfoLayout.setOnClickListener(this);

        faqsLayout = (ViewGroup) findViewById(R.id.menu_faqs_layout);
        faqsLayout.setOnClickListener(this);

        contactUsLayout = (ViewGroup) findViewById(R.id.menu_contactus_layout);
        contactUsLayout.setOnClickListener(this);

        settingsLayout = (ViewGroup) findViewById(R.id.menu_settings_layout);
        settingsLayout.setOnClickListener(this);

        inviteEarnLayout = (ViewGroup) findViewById(R.id.menu_inviteearn_layout);
        shareLayout = (ViewGroup) findViewById(R.id.menu_share_layout);

        // For French or Polish text, the home label shrinks uniformly between 5 and 18 sp in 1 sp
        // steps so that longer words fit.
        if (AppStrings.isLaunguageFR() || AppStrings.isLaunguagePL()) {
            AppCompatTextView homeText = findViewById(R.id.welcome_home_logo_text);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(homeText, 5, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        // Both the share and product-info rows are always made visible here.
        shareLayout.setVisibility(View.VISIBLE);

        inviteEarnLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        productInfoLayout.setVisibility(View.VISIBLE);

        TextView intiteEarnText = findViewById(R.id.sliding_menu_inviteearn);
        // The invite row's label is replaced with the bonus-prints text, whatever the layout
        // defines.
        intiteEarnText.setText(R.string.TXT_EARN_BONUS_PRINTS);

        writeReviewLayout = (ViewGroup) findViewById(R.id.menu_writereview_layout);
        writeReviewLayout.setOnClickListener(this);

        accountInfoLayout = (ViewGroup) findViewById(R.id.menu_account_information);

        welcomeTitle = (TextView) findViewById(R.id.menu_welcome_title);
        // This listener counts rapid taps on the welcome title. A tap that comes more than 5000 ms
        // after lastMenuTapTime restarts the count at 0. Each later tap in that window adds 1, so
        // the 16th tap within 5 seconds of the first makes the count 15 and triggers the action.
        welcomeTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap ever also takes this branch, because lastMenuTapTime starts at 0.
                if (System.currentTimeMillis() - lastMenuTapTime > 5000) {
                    lastMenuTapTime = System.currentTimeMillis();
                    menuTapCount = 0;
                } else {
                    // lastMenuTapTime is not updated here, so the 5-second window stays anchored
                    // to the tap that opened it.
                    menuTapCount++;
                    // Requires an activity, because LogoutController is built from it.
                    if (menuTapCount >= 15) {
                        if (activity != null) {
                            new LogoutController(activity).ensureStoragePermission();
                        }

                        // Resetting both values means another 16 taps are needed before the action
                        // runs again.
                        lastMenuTapTime = System.currentTimeMillis();
                        menuTapCount = 0;
                    }
                }
            }
        });

        welcomeLogo = (ImageView) findViewById(R.id.welcome_home_logo);
        remainingCountText = (TextView) findViewById(R.id.sliding_menu_remaining_count);
        remainingCountFrame = (FrameLayout) findViewById(R.id.remaining_count_frame);
        logoLayout = (LinearLayout) findViewById(R.id.layout_logo);
        pbLogoLayout = findViewById(R.id.layout_pb_logo);
        // Both lookups write the same field, so remainingTitle ends up as the remaining_title_pb
        // view.
        remainingTitle = (TextView) findViewById(R.id.remaining_title);
        remainingTitle = (TextView) findViewById(R.id.remaining_title_pb);

        fpLogoLayout = (ViewGroup) findViewById(R.id.sliding_menu_fplogo);
        // The plain logo block is hidden and the pb logo block shown, so
        // setAccountInfoVisibility's size changes apply to the visible pb logo.
        logoLayout.setVisibility(View.GONE);
        pbLogoLayout.setVisibility(View.VISIBLE);

        imprintLayout = findViewById(R.id.menu_imprint_layout);
        // The imprint row is visible only for the German and Austrian regions.
        if (imprintLayout != null) {
            imprintLayout.setVisibility(AppStrings.isDE() || AppStrings.isAT() ? View.VISIBLE : View.GONE);
        }

        sweepstakesView = findViewById(R.id.mSweepstakesDrawerView);

        // Springboard and upgrade-cover views are bound last. bindUpgradeCoverViews immediately
        // calls refresh, which needs the other header views already bound.
        bindSpringBoardViews();
        bindUpgradeCoverViews();
    }

    /**
     * Looks up the five springboard tiles and routes their taps, and the imprint row's taps, to
     * onClick.
     */
    private void bindSpringBoardViews() {
        springBoardFc = findViewById(R.id.SpringBoardItemView_fc);

        springBoardPt = findViewById(R.id.SpringBoardItemView_pt);
        springBoardFp = findViewById(R.id.SpringBoardItemView_fp);
        springBoardInk = findViewById(R.id.SpringBoardItemView_ink);
        springBoardGift = findViewById(R.id.SpringBoardItemView_gift);

        springBoardPt.setOnClickListener(this);
        springBoardFc.setOnClickListener(this);
        springBoardFp.setOnClickListener(this);
        springBoardInk.setOnClickListener(this);
        springBoardGift.setOnClickListener(this);
        imprintLayout.setOnClickListener(this);
    }

    /**
     * Binds the upgrade-cover views and runs refresh at once, so the promo's visibility is right
     * before the first show.
     */
    @SuppressLint("WrongViewCast")
    private void bindUpgradeCoverViews() {
        upgradeCoverContainer = (ViewGroup) findViewById(R.id.container_upgrade_cover);
        upgradeCoverTitle = (TextView) findViewById(R.id.tv_upgrade_cover_title);
        upgradeCoverDesc = (TextView) findViewById(R.id.tv_upgrade_cover_desc);
        upgradeCoverIcon = (ImageView) findViewById(R.id.icon_drawer_upgrade_cover);
        refresh();
    }

    /**
     * Sends the event id to FreePrintsApi's sendMarketCollect, with both other arguments null.
     */
    private void logEvent(String eventId){
        FreePrintsApi.getsInstance().sendMarketCollect(eventId, null, null);
    }

    /**
     * The view is disabled at once and the real work runs 300 ms later. This blocks repeated taps
     * while the drawer animates; handleMenuClick enables the view again when it finishes.
     */
    @Override
    public void onClick(final View v) {
        v.setEnabled(false);
        postDelayed(() -> handleMenuClick(v), 300);
    }

    /**
     * Dispatches on the tapped view's id. Each case either shows a fragment, starts an activity or
     * opens an external link. The view is enabled again after the switch, even for cases that do
     * their work later in a posted runnable.
     */
    private void handleMenuClick(View v) {
        // c() is called on the drawer container before any navigation, whenever it has been set.
        if(drawerLayout != null){
            drawerLayout.c();
        }

        // Anti-tap-screen
        v.setEnabled(false);
        // Ids that match no case fall through the switch, and the view is simply enabled again.
        final int resId = v.getId();
        switch (resId)
        {
            // Home delegates to the activity's navigateHome.
            case R.id.menu_home_layout:
                activity.navigateHome();
                break;
            // Sets the sign-in flow's page number to 1 before opening sign-in with email.
            case R.id.menu_login_layout:
                AppPreferences.instance().putInt("CreateAccountSign_page_number",1);
                AppContext.SignWithEmail(getContext(), activity);
                break;
            // The rating dialog opens only when a network is available; otherwise the checker
            // shows its own alert. forceShow displays it no matter what the library's own timing
            // would allow.
            case R.id.menu_writereview_layout:
                if (NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                    com.obrilin.ratememaybe.RateMeMaybe rateMeMaybe = new com.obrilin.ratememaybe.RateMeMaybe(activity, true);
                    rateMeMaybe.setAdditionalListener(new com.obrilin.ratememaybe.RateMeMaybe.OnRMMUserChoiceListener() {
                        @Override
                        public void onRated() {

                        }

                        @Override
                        public void onDeclined() {

                        }

                        @Override
                        public void onLater() {
                        }

                        // Of the dialog callbacks, only "disliked" does anything: it sends the
                        // user to the feedback screen.
                        @Override
                        public void onDislikedApp() {
                            toggleDrawer();
                        }

                        @Override
                        public void onUnused() {

                        }
                    });
                    rateMeMaybe.setDialogMessage(AppStrings.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
                    rateMeMaybe.setDialogTitle(AppStrings.getString(R.string.DLG_TITLE_RATE_ASK));
                    rateMeMaybe.setPositiveBtn(AppStrings.getString(R.string.BTN_RATE));
                    rateMeMaybe.setNegativeBtn(AppStrings.getString(R.string.BTN_NO_THANKS));
                    rateMeMaybe.setNeutralBtn(AppStrings.getString(R.string.BTN_LATER));
                    rateMeMaybe.forceShow();
                }
                break;
            // Waits another 300 ms on the drawer container before it builds or reuses the imprint
            // web fragment, so the work runs after the drawer starts moving. This dereferences
            // drawerLayout without a null check.
            case R.id.menu_imprint_layout:
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (imprintFragment == null) {
                            imprintFragment = WebViewFragment
                                    .newInstacne(getContext(), -1, ServerConfig.urlImprint(), false);
                        }

                        showFragment2(imprintFragment);
                        changeTitle(R.string.TXT_IMPRINT);
                        activity.getSupportActionBar().d(0);
                    }
                }, 300);
                break;
            // Opens the change-password fragment and then sets the activity title to the
            // account-settings string.
            case R.id.menu_account_layout:
                openChangePassword();

                activity.setTitle(AppStrings.getString(R.string.account_settings));
                break;
            // The notice flag is set to false before the upsell starts, so the row's "new" icon is
            // gone on the next refresh.
            case R.id.menu_mydeals_layout:
                markMyDealsNoticeRead();
                AppPreferences.instance().putBoolean("mydeals_notice", false);
                // The listener decides what happens during the deals flow. A status change
                // refreshes MyDealsManager, a request to show an activity opens the deals screen,
                // and checkout depends on whether the cart holds a photobook.
                UpsellFlowManager.getInstance().startUpsell(activity, new MyDealsStatusListener() {
                    @Override
                    public void onStatusChanged(MyDeals.StatusType type, MyDeals.StatusName name) {
                        MyDealsManager.getInstance().refreshStatus();
                    }

                    @Override
                    public void onShowActivity(FragmentActivity activity) {
                        UpsellFlowManager.getInstance().showDeals(activity);
                    }

                    @Override
                    public void onCheckout(boolean entireGroupFree) {
                        // With no photobook in PBCart, checkout starts from address entry.
                        // Otherwise the saved address is opened for editing.
                        if (PBCart.getInstance().getFirstPhotoBook() == null) {
                            UpsellFlowManager.getInstance().openCheckoutAddress(PADrawerMenuScrollView.this.activity);
                        } else {
                            AccountManager.getAddressBook().editSavedAddress(PADrawerMenuScrollView.this.activity);
                        }
                    }
                });
                break;
            case R.id.menu_productinfo_layout:
                // Product info opens only after a 300 ms delay on the drawer container.
                drawerLayout.postDelayed(() -> openProductInfo(), 300);
                break;
            // The FAQ row shows PrivacyTermsFragment, created with index 0, and the FAQs title.
            case R.id.menu_faqs_layout:
                if (privacyTermsFragment == null) {
                    privacyTermsFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
                }

                showFragment2(privacyTermsFragment);
                changeTitle(R.string.FAQs);
                break;
            case R.id.menu_contactus_layout:
                toggleDrawer();
                break;
            // Settings reuses one SettingsFragment for the life of this view.
            case R.id.menu_settings_layout:
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                }

                showFragment2(settingsFragment);
                changeTitle(R.string.TXT_SETTINGS);
                break;
            // Both the books row and the orders row open the projects activity, with the starting
            // tab chosen from the book state.
            case R.id.menu_mybooks_layout:
            case R.id.menu_myorders_layout: {
                // Static flag read by WDProjectsFragment. It is set before the activity starts.
                WDProjectsFragment.pendingTabSwitch = true;
                Intent intentmabbangFragmentActivity = new Intent(activity,
                        WDMyProjectsActivity.class);
                List<PhotoBookManager.BookRecord> bookRecords = PhotoBookManager.getInstance().loadBookRecords();
                boolean hasUnread = PremadeBookManager.getInstance().hasUnreadBooks();
                boolean hasBooks = PremadeBookManager.getInstance().hasBooks();
                // The premade-books tab is chosen when there are unread books, or when books exist
                // and the saved record list is empty. A null record list with no unread books
                // leads to "inprogress". For example, hasUnread=false, hasBooks=true and 0 records
                // gives "freeprintsbooks".
                if (hasUnread || (hasBooks && bookRecords != null && bookRecords.size() <= 0)) {
                    intentmabbangFragmentActivity.putExtra("subjump", "freeprintsbooks");
                } else {
                    intentmabbangFragmentActivity.putExtra("subjump", "inprogress");
                }

                // The premade tab is shown only when any premade books exist.
                intentmabbangFragmentActivity.putExtra("show_premadebook_tab", hasBooks);

                // FLAG_ACTIVITY_CLEAR_TOP replaces all other flags, so an existing instance of the
                // projects activity is reused instead of stacking a second one.
                intentmabbangFragmentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentmabbangFragmentActivity.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intentmabbangFragmentActivity);
                activity.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);

                // The current activity is finished unless it is a BaseStartActivity.
                if(!(activity instanceof BaseStartActivity)) {
                    activity.finish();
                }
            } break;
            // The holiday-card promo is set up and launched in openHolidayCardPromo.
            case R.id.sliding_menu_holidaycart_layout:
                openHolidayCardPromo();
                break;
            // Invite and earn opens only with network available, and reuses one fragment instance.
            case R.id.menu_inviteearn_layout:
                if (NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext())) {
                    if (inviteFragment == null) {
                        inviteFragment = FBYInviteAndEarnFragmentB.newInstacne();
                    }

                    showFragment2(inviteFragment);
                    changeTitle(R.string.INVITE_FRIENDS);
                }
                break;
            // Share starts WDShareActivity directly, with no fragment involved.
            case R.id.menu_share_layout:
                activity.startActivity(new Intent(activity, WDShareActivity.class));
                break;
            // Every springboard case does three things: it sets the "key_clicked_*" preference,
            // which stops shouldShowLinkBadge from showing that badge again; it logs a drawer
            // click event; and it opens the link from DeveloperPreference.
            case R.id.SpringBoardItemView_pt:
                AppPreferences.instance().putBoolean("key_clicked_pt", true);
                logEvent("click_pt_springboard_drawer_d");
                openExternalLink(DeveloperPreference.getPTLink());
                break;
            case R.id.SpringBoardItemView_fc:
                AppPreferences.instance().putBoolean("key_clicked_fc", true);
                logEvent("click_fc_springboard_drawer_d");
                openExternalLink(DeveloperPreference.getFCLink());
                break;
            case R.id.SpringBoardItemView_fp:
                AppPreferences.instance().putBoolean("key_clicked_fp", true);
                logEvent("click_fp_springboard_drawer_d");
                openExternalLink(DeveloperPreference.getFPLink());
                break;
            case R.id.SpringBoardItemView_ink:
                AppPreferences.instance().putBoolean("key_clicked_ink", true);
                logEvent("click_ink_springboard_drawer_d");
                openExternalLink(DeveloperPreference.getInkLink());
                break;
            case R.id.SpringBoardItemView_gift:
                AppPreferences.instance().putBoolean("key_clicked_gift", true);
                logEvent("click_gift_springboard_drawer_d");
                openExternalLink(DeveloperPreference.getFGLink());
                break;
        }

        // Re-enable click view.
        v.setEnabled(true);
    }

    /**
     * Starts WebViewActivity on the static "preview.php" page with the product-info title, with
     * DoneActionBar set to false, and slides it in from the right.
     */
    private void openProductInfo() {
        final String urlProductInfo = ServerConfig.urlForStaticPage("preview.php");
        final Intent webActivityIntent = new Intent(activity, WebViewActivity.class);
        webActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
        final Bundle bundle = new Bundle();
        bundle.putString("WebData", urlProductInfo);
        bundle.putString("Title", AppStrings.getString(R.string.product_info));
        bundle.putBoolean("DoneActionBar", false);
        webActivityIntent.putExtras(bundle);
        activity.startActivity(webActivityIntent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Opens the link in a new task when it is non-empty. Any exception from parsing or starting is
     * printed. In every case it then navigates home and calls c() on the drawer, so even an empty
     * link returns the user to home.
     */
    private void openExternalLink(final String link){
        if(!TextUtils.isEmpty(link)){
            try{
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                // FLAG_ACTIVITY_NEW_TASK sends the link to a separate task, outside this app's
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        activity.navigateHome();
        if(drawerLayout != null){
            drawerLayout.c();
        }
    }

    /**
     * Resets the upsell state and fills it for a holiday-card promo that starts from the drawer.
     * It registers a status listener and then opens either the card screen or a full-screen intro
     * image.
     */
    private void openHolidayCardPromo(){
        // Resetting first clears any product, type or address left by an earlier upsell before the
        // new values are set.
        MDUpsellManager.getInstance().reset();
        MyDealsManager.getInstance().setSource(DealsUtil.PCU_FROM_DRAWER);
        MDUpsellManager.getInstance().setUpsellType(UpsellType.HOLIDAY_CARD, (UpsellProducts.ProductInfo) null);
        MDCardCacheManager.getInstance().setHolidaySource(HolidaySource.drawer_holidaycard);
        // A saved shipping address is passed on only for logged-in users, and only if one exists.
        if(AccountManager.hasLogin()){
            ShippingAddress address = AccountManager.getAddressBook().getSavedAddress();
            if(address != null){
                MDUpsellManager.getInstance().setShippingAddress(address);
            }
        }

        // This listener is registered through a static setter on MyDeals, so it replaces any
        // listener set before. Its checkout path goes to the holiday-card checkout.
        MyDeals.setMyDealsStatusListener(new MyDealsStatusListener() {
            @Override
            public void onStatusChanged(MyDeals.StatusType code, MyDeals.StatusName isNotTest) {
                MyDealsManager.getInstance().refreshStatus();
            }

            @Override
            public void onShowActivity(FragmentActivity activity) {
                UpsellFlowManager.getInstance().showDeals(activity);
            }

            @Override
            public void onCheckout(boolean entireGroupFree) {
                UpsellFlowManager.getInstance().startHolidayCardCheckout(PADrawerMenuScrollView.this.activity);
            }
        });

        // Once the PCU has been shown, the card screen opens directly. Before that, the
        // full-screen image opens with screen index 0 and with the My Deals origin set to false.
        if(MDCardCacheManager.getInstance().hasPCUShown()){
            Intent intent = new Intent(activity, MDHolidayCardActivity.class);
            intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
        }else{
            Intent fullScreenImageIntent = new Intent(activity, MDFullScreenImageActivity.class);
            fullScreenImageIntent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            fullScreenImageIntent.putExtra("INTENT_PARAM_SRCEEN", 0);
            fullScreenImageIntent.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
            fullScreenImageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(fullScreenImageIntent);
        }
    }

    /**
     * Asks AccountManager for an account update and, on success, re-renders the account section
     * through onExitHome. Errors are ignored, so the drawer keeps its last values.
     */
    @Override
    public void onEnterHome() {
        AccountManager.requestUpdate(new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                PADrawerMenuScrollView.this.onExitHome();
            }

            @Override
            public void onError(JSONObject json) {
                // Do nothing
            }
        });
    }

    /**
     * Recomputes the remaining-count badge and every notice dot from the current account state,
     * then rebinds the springboards. Any exception is printed and reported as a failed account
     * update.
     */
    @Override
    public void onExitHome() {
        try{
            if(AccountManager.hasLogin())
            {
                accountInfoLayout.setVisibility(View.VISIBLE);
                Typeface fontTypeface = FontManager.getInstance().getTypefaceById(R.raw.roboto_light, true);
                if (null != fontTypeface) {
                    remainingCountText.setTypeface(fontTypeface);
                }
                // The badge width and right margin depend on the digit count. Over 99 gives 92 dp
                // and -6. From 0 to 9 gives 32 dp with a margin that depends on the locale.
                // Everything else, meaning 10 to 99 or a negative count, gives 62 dp and -22.
                int remaining = AccountManager.getFreeCount();
                if (remaining > 99) {
                    ((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = PageViewUtils.dipToPixels(-6);
                    remainingCountFrame.getLayoutParams().width = PageViewUtils.dipToPixels(92);
                } else if (remaining >= 0 && remaining < 10) {
                    // For a one-digit count, the listed European locales and French Belgium get a
                    // -3 dp margin, and all other locales get -42 dp.
                    if (AppStrings.isDE() || AppStrings.isAT()
                            || AppStrings.isFR() || AppStrings.isES()
                            || AppStrings.isIT() || AppStrings.isPL()
                            || (AppStrings.isBE() && AppStrings.isLaunguageFR())) {
                        ((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = PageViewUtils.dipToPixels(-3);
                    } else {
                        ((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = PageViewUtils.dipToPixels(-42);
                    }
                    remainingCountFrame.getLayoutParams().width = PageViewUtils.dipToPixels(32);
                } else {
                    ((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = PageViewUtils.dipToPixels(-22);
                    remainingCountFrame.getLayoutParams().width = PageViewUtils.dipToPixels(62);
                }
                // A count of 0 or less hides the whole account info block. The number text is
                // still set below.
                if(remaining <= 0){
                    accountInfoLayout.setVisibility(View.GONE);
                }
                remainingCountText.setText(String.valueOf(remaining));
                remainingCountText.setVisibility(View.VISIBLE);
                // With a count shown the logo is centred, and without login it is aligned left and
                // vertically centred.
                logoLayout.setGravity(Gravity.CENTER);
            }else
            {
                accountInfoLayout.setVisibility(View.GONE);
                remainingCountText.setVisibility(View.GONE);
                logoLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
            updateFpDrawerItem();
            updatePtDrawerItem();
            updateFcDrawerItem();
            updateInkDrawerItem();
            updateGiftDrawerItem();
            updateMyDealsDrawerItem();
            updateHolidayCardDrawerItem();
            bindSpringBoardItems();
        }catch (Exception e)
        {
            // A failure anywhere above is reported through
            // broadcastResultOfUpdateAccountInfo(false) instead of being thrown.
            e.printStackTrace();
            AccountManager.broadcastResultOfUpdateAccountInfo(false);
        }
    }

    /**
     * Creates the password fragment once from the activity and shows it on top of the current
     * screen.
     */
    public void openChangePassword() {
        if (changePasswordFragment == null) {
            changePasswordFragment = ChangePasswordFragment.newInstacne(activity);
        }

        showFragment2(changePasswordFragment);
    }

    /**
     * A link is unavailable when empty or when logged out. "fp" and "pt" follow their drawer
     * flags, "fc" needs the UK region and its flag, and "ink" needs the US region and its flag.
     * Any other non-empty key, such as "gift", counts as available.
     */
    private boolean isLinkAvailable(String link) {
        if(TextUtils.isEmpty(link)){
            return false;
        }

        if(!AccountManager.hasLogin()){
            return false;
        }

        if(link.equalsIgnoreCase("fp")){
            return DeveloperPreference.showFPLinkInDrawer();
        }else if(link.equalsIgnoreCase("pt")){
            return DeveloperPreference.showPTLinkInDrawer();
        }else if(link.equalsIgnoreCase("fc")){
            if(!AppStrings.isUK()){
                return false;
            }
            return DeveloperPreference.showFCLinkInDrawer();
        }else if(link.equalsIgnoreCase("ink")){
            if(!AppStrings.isUS()){
                return false;
            }else{
                return DeveloperPreference.showInkLinkInDrawer();
            }
        }

        return true;
    }

    /**
     * A badge shows only for an available link the user has not bought on, has not clicked and has
     * not installed. For example, "pt" with key_clicked_pt false and the app not installed gives
     * true. Keys other than the five known ones give false.
     */
    private boolean shouldShowLinkBadge(String link){
        if(!isLinkAvailable(link)){
            return false;
        }

        // A purchase on the linked product suppresses its badge before the click and install
        // checks run.
        if(link.equalsIgnoreCase("fp")){
            if(AccountManager.isUserBuyOnFP()){
                return false;
            }
        }else if(link.equalsIgnoreCase("pt")){
            if(AccountManager.isUserBuyOnPT()){
                return false;
            }
        }else if(link.equalsIgnoreCase("fc")){
            if(AccountManager.isUserBuyOnFcuk()){
                return false;
            }
        }else if(link.equalsIgnoreCase("ink")){
            if(AccountManager.isUserBuyOnInk()){
                return false;
            }
        }else if(link.equalsIgnoreCase("gift")){
            if(AccountManager.isUserBuyOnGift()){
                return false;
            }
        }

        // Clicking the tile or having its app installed turns the badge off for good.
        if(link.equalsIgnoreCase("fp")){
            return !(AppPreferences.instance().getBoolean("key_clicked_fp", false) || PageViewUtils.isFPInstalled(getContext()));
        }else if(link.equalsIgnoreCase("pt")){
            return !(AppPreferences.instance().getBoolean("key_clicked_pt", false) || PageViewUtils.isPTInstalled(getContext()));
        }else if(link.equalsIgnoreCase("fc")){
            return !(AppPreferences.instance().getBoolean("key_clicked_fc", false) || PageViewUtils.isFCUKInstalled(getContext()));
        }else if(link.equalsIgnoreCase("ink")){
            return !(AppPreferences.instance().getBoolean("key_clicked_ink", false) || PageViewUtils.isInkUSInstalled(getContext()));
        }else if(link.equalsIgnoreCase("gift")){
            return !(AppPreferences.instance().getBoolean("key_clicked_gift", false) || PageViewUtils.isGiftInstalled(getContext()));
        }

        return false;
    }

    /**
     * Visibility of a link's notice follows its badge rule exactly.
     */
    private boolean checkLinkVisible(String link){
        return shouldShowLinkBadge(link);
    }

    /**
     * Each product notice shows only while its badge rule holds and its "drawer_has_show*" key is
     * still true. The key defaults to true, and clearDrawerHints sets it to false when the drawer
     * is shown.
     */
    private void updateFcDrawerItem() {
        activity.setFreePrintCardNoticeVisible(checkLinkVisible("fc")
                && AppPreferences.instance().getBoolean("drawer_has_showfc", true));
    }

    private void updatePtDrawerItem() {
        activity.setPhotoTilesNoticeVisible(checkLinkVisible("pt")
                && AppPreferences.instance().getBoolean("drawer_has_showpt", true));
    }

    private void updateFpDrawerItem() {
        activity.setFreePrintsNoticeVisible(checkLinkVisible("fp")
                && AppPreferences.instance().getBoolean("drawer_has_showfp", true));
    }

    private void updateInkDrawerItem(){
        activity.setFreePrintInkNoticeVisible(checkLinkVisible("ink")
                && AppPreferences.instance().getBoolean("drawer_has_showink", true));
    }

    private void updateGiftDrawerItem(){
        activity.setFreePrintGiftNoticeVisible(checkLinkVisible("gift")
                && AppPreferences.instance().getBoolean("drawer_has_showgift", true));
    }

    /**
     * The My Deals notice uses its own preference only while the row exists and is enabled from
     * the drawer, and is off otherwise.
     */
    private void updateMyDealsDrawerItem(){
        if(myDealsLayout != null && AccountManager.isMyDealsFromDrawerEnabled()){
            activity.setMyDealsNoticeVisible(AppPreferences.instance().getBoolean("drawer_has_showmy_deals", true));
        }else {
            activity.setMyDealsNoticeVisible(false);
        }
    }

    /**
     * The holiday-card notice needs three things: the holiday card should be shown, the user is
     * logged in, and the first-open flag is still true. onHide clears that flag.
     */
    private void updateHolidayCardDrawerItem(){
        if(AccountManager.shouldShowHolidayCard()){
            if(AccountManager.hasLogin() &&
                    AppPreferences.instance().getBoolean("is_first_open_drawer_holidaycard", true)){
                activity.setHolidayCardNoticeVisible(true);
            }else{
               activity.setHolidayCardNoticeVisible(false);
            }
        }else {
            activity.setHolidayCardNoticeVisible(false);
        }
    }

    static {
        // Filled once when the class loads. Both My Deals variants point at WDMyProjectsActivity,
        // told apart by the "Purchased" suffix.
        fragmentMenuIds = new ArrayMap<>();
        fragmentMenuIds.put(ChangePasswordFragment.class.getName(), R.id.menu_account_layout);
        fragmentMenuIds.put(PrivacyTermsFragment.class.getName(), R.id.menu_faqs_layout);
        fragmentMenuIds.put(FeedbackQuestionTempFragment.class.getName(), R.id.menu_contactus_layout);
        fragmentMenuIds.put(SettingsFragment.class.getName(), R.id.menu_settings_layout);
        fragmentMenuIds.put(WDMyProjectsActivity.class.getName(), R.id.menu_mybooks_layout);
        fragmentMenuIds.put(WDMyProjectsActivity.class.getName() + "Purchased", R.id.menu_myorders_layout);
        fragmentMenuIds.put(WDShareActivity.class.getName(), R.id.menu_share_layout);
    }

    /**
     * Highlights the menu row mapped to classFullName and un-highlights every other mapped row. A
     * name with no entry leaves nothing highlighted.
     */
    @Override
    public void setTitle(String classFullName) {
        if (fragmentMenuIds != null) {
            Integer resId = fragmentMenuIds.get(classFullName);
            // The first TextView child of the matching row turns bold and the row gets the dark
            // gray background. Only that first TextView is changed.
            if (resId != null) {
                ViewGroup menuItem = (ViewGroup) findViewById(resId);
                for (int i = 0; menuItem != null && i< menuItem.getChildCount(); i++) {
                    View view = menuItem.getChildAt(i);
                    if (view instanceof TextView) {
                        TextView textView = (TextView)view;
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                        menuItem.setBackgroundColor(ContextCompat.getColor(PurpleRainApp.getLastInstance(), R.color.gray_colors_page_background_dark));
                        break;
                    }
                }
            }

            // ArrayMap index access walks the keys in the map's internal order. The matching key
            // is skipped so its highlight stays.
            for (int i = 0; i < fragmentMenuIds.size(); i++) {
                String key = fragmentMenuIds.keyAt(i);
                if (!TextUtils.isEmpty(key)) {
                    if (!TextUtils.equals(classFullName, key)) {
                        resId = fragmentMenuIds.valueAt(i);
                        if (resId != null) {
                            ViewGroup menuItem = (ViewGroup) findViewById(resId);
                            for (int k = 0; menuItem != null && k < menuItem.getChildCount(); k++) {
                                View view = menuItem.getChildAt(k);
                                if (view instanceof TextView) {
                                    TextView textView = (TextView) view;
                                    // Typefaces are compared by reference. The scan stops at the
                                    // first TextView already using Typeface.DEFAULT; other
                                    // TextViews are reset along with the row background.
                                    if (textView.getTypeface() == Typeface.DEFAULT)
                                        break;
                                    menuItem.setBackgroundColor(ContextCompat.getColor(PurpleRainApp.getLastInstance(), R.color.transparent));
                                    textView.setTypeface(Typeface.DEFAULT);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes false to each "drawer_has_show*" key whose badge would currently show, so that update
     * calls made later in onShow hide those notices. The My Deals key is cleared whenever its row
     * exists and is enabled.
     */
    private void clearDrawerHints() {
        if (shouldShowLinkBadge("pt")) {
            AppPreferences.instance().putBoolean("drawer_has_showpt", false);
        }

        if (shouldShowLinkBadge("fc")) {
            AppPreferences.instance().putBoolean("drawer_has_showfc", false);
        }

        if (shouldShowLinkBadge("gift")) {
            AppPreferences.instance().putBoolean("drawer_has_showgift", false);
        }

        if (shouldShowLinkBadge("fp")) {
            AppPreferences.instance().putBoolean("drawer_has_showfp", false);
        }

        if (shouldShowLinkBadge("ink")) {
            AppPreferences.instance().putBoolean("drawer_has_showink", false);
        }

        if (myDealsLayout != null && AccountManager.isMyDealsFromDrawerEnabled()) {
            AppPreferences.instance().putBoolean("drawer_has_showmy_deals", false);
        }
    }

    /**
     * Shows the "new" My Deals icon while the "mydeals_notice" preference is true, which is its
     * default. Otherwise it shows the normal icon.
     */
    public void setMyDealsIcon(ImageView iconView) {
        boolean showTag = AppPreferences.instance().getBoolean("mydeals_notice", true);
        iconView.setImageResource(showTag?R.drawable.mydeals_drawer_menu_new_icon:R.drawable.ic_drawer_mydeals);
    }

    /**
     * Setting "mydeals_notice" to false switches setMyDealsIcon to the normal icon on its next
     * call.
     */
    public void markMyDealsNoticeRead() {
        AppPreferences.instance().putBoolean("mydeals_notice", false);
    }
}
