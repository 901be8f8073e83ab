/*
 * Runs the home screen: it inflates the layout, sizes the welcome pager and the start buttons, and
 * sends taps to photo selection, the saved-books list or the cart. Book state comes from
 * PhotoBookManager's records and from PremadeBookManager's list, which is cached in the static
 * premadeBooks. refreshHomeData runs from onResume, the premade listener and a local broadcast; it
 * sets the new badge and tip text and calls updateStartButtons, which ends in updateViewSize. The
 * static entry points startSelectPhoto and showChooseDialog wait for LayoutTemplateManager's
 * restore status before opening the picker or designer, and show a shared loading dialog while
 * they wait. Receivers and the premade listener are registered in onCreateView and onResume, and
 * removed in onPause, onDestroyView and onDestroy.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.DoneCallback;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.info.WelcomePage;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.ChoiceDialog;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.ServerUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.utilities.networking.UploadSessionManager;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectStyleActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.welcome.ScrollViewPager;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomePageIndicator;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeResourceManager;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomePagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DoneCallback because the price-error retry passes this fragment to
 * DeveloperPreference.update, so onDone below runs when that update reports back.
 */
public class HomeFragment extends BaseHomeFragment implements DoneCallback {
    private static final String logTag = "HomeFragment";

    /**
     * The debug-log views exist only when the inflated layout contains debuglogLayout; every use
     * of them first checks mDebuglogLayout for null.
     */
    RelativeLayout mDebuglogLayout;
    TextView mDebuglogView;
    Button mDebuglogClearBtn;
    InviteEarnDialog mWaitDialog;
    private DeskRootView mRootView;
    private LinearLayout mStartInfoLayout;
    private LinearLayout mGetStartedLayout;
    private FrameLayout mContinuePrebookLayout;
    private TextView mContinueTipView;
    private TextView mPadContinueTipView;
    private LiveText mHomeBanner;
    private TextView mGetStartDescView;
    private ImageView mNewBadgeImage;

    /**
     * Created when the fragment is constructed. It is used only to delay the retry and done tasks
     * by 300 ms.
     */
    Handler handler = new Handler();
    private ProgressDialog connectingDialog;
    private View mView1;

    private TextView mCartNumberView;
    private ImageView mCartHomeIcon;

    private FrameLayout mCartContainer;
    /**
     * Static flag read by refreshCartButton. When it is false, the cart container is hidden on any
     * activity other than the designer.
     */
    public static boolean showCartBadge = true;
    /** Cleared by the designer when it leaves; the home screen is rebuilt on its own resume. */
    public static boolean shouldRefresh = false;
    public static boolean needsReload = false;

    private Context mContext;
    /**
     * Recomputed in onCreateView and onConfigurationChanged. updateViewSize reads it to pick
     * heights, and updateTipText reads it to pick the tip font size.
     */
    private boolean isLandScape = DisplayUtils.isScreenLandScape(getActivity());
    private ScrollViewPager mWelcomePager;
    private WelcomePageIndicator mPageIndicator;
    /**
     * Static, so the overlay and its URL are kept by the class rather than by one fragment
     * instance. onConfigurationChanged rebuilds the overlay from them, and releaseDialog clears
     * it.
     */
    private static PromoOverlayDialog infoDialog;
    private static String welcomeInfoUrl;
    /**
     * Keeps the last non-empty page list. updateViewSize does nothing while this list is empty, so
     * nothing is sized until welcome pages have arrived.
     */
    private List<WelcomePage> welcomePages = new ArrayList<>();
    private WelcomePagerAdapter mWelcomeAdapter;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateHomeBanner();
        refreshWelcomePager();
        isLandScape = DisplayUtils.isScreenLandScape(getActivity());
        // PromoOverlayDialog.refresh may return null. In that case the existing infoDialog
        // reference is kept rather than overwritten.
        PromoOverlayDialog rebuilt = (PromoOverlayDialog) PromoOverlayDialog.refresh(infoDialog, welcomeInfoUrl, getContext());
        if (rebuilt != null) {
            infoDialog = rebuilt;
        }
        updateTipText(premadeBooks != null && premadeBooks.size() > 0);
    }

    private void observeWelcomePages() {
        // The observer is bound to the view lifecycle, so it is dropped when the view is destroyed
        // and attached again on the next onCreateView. The load starts only after the observer is
        // attached.
        WelcomeResourceManager.INSTANCE.getPagesLiveData().observe(getViewLifecycleOwner(), new Observer<List<WelcomePage>>() {
            @Override
            public void onChanged(List<WelcomePage> welcomePages) {
                // An empty emission is ignored, so the pager keeps showing the previous pages
                // instead of being reset to nothing.
                if (welcomePages.isEmpty()) {
                    return;
                }
                // The emitted list is copied into the existing field list rather than assigned.
                // welcomePages therefore stays the same list object that the adapter and the size
                // checks use.
                HomeFragment.this.welcomePages.clear();
                HomeFragment.this.welcomePages.addAll(welcomePages);

                refreshWelcomePager();
            }
        });
        WelcomeResourceManager.INSTANCE.loadWelcomeResources();
    }

    @Override
    public void onWelcomePagesUpdated() {
        refreshWelcomePager();
    }

    /**
     * A new adapter is built on every call, then the view is resized and the indicator is
     * recentred, which also restarts auto-scroll. The call does nothing while mWelcomePager is
     * null, that is, before onCreateView or after onDestroy.
     */
    private void refreshWelcomePager() {
        if (mWelcomePager != null) {
            mWelcomeAdapter = new WelcomePagerAdapter(HomeFragment.this, welcomePages);
            mWelcomePager.setAdapter(mWelcomeAdapter);
            updateViewSize();
            updateIndicator();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mContext = getActivity();
        isLandScape = DisplayUtils.isScreenLandScape(getActivity());
        // Registered on the app instance's LocalBroadcastManager. This registration is undone only
        // in onDestroy, not in onPause.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(mRefreshHomeBadgeReceiver ,
                new IntentFilter("refresh_premadebook_homebadge"));
        PremadeBookManager.getInstance().addListener(mPremadeListener);
        // Lookups below that can fail are null-checked where they are used later. The debug,
        // start-info, continue and get-started layouts are the optional ones.
        View view = inflater.inflate(com.zalrolix.wrendafr.R.layout.welcome_home_btest_fragment, container, false);
        mDebuglogLayout = view.findViewById(com.zalrolix.wrendafr.R.id.debuglogLayout);
        if (mDebuglogLayout != null) {
            mDebuglogView = view.findViewById(com.zalrolix.wrendafr.R.id.debuglogView);
            mDebuglogClearBtn = view.findViewById(com.zalrolix.wrendafr.R.id.debuglogClearBtn);
            mDebuglogClearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.clearScreenLog();
                    mDebuglogView.setText(Logger.getScreenLog());
                }
            });
        }
        updateDebugLog();
        mHomeBanner = view.findViewById(com.zalrolix.wrendafr.R.id.homeBanner);
        mWelcomePager = view.findViewById(com.zalrolix.wrendafr.R.id.welcome_fragment_viewpager);
        mPageIndicator = view.findViewById(com.zalrolix.wrendafr.R.id.indicator);
        mStartInfoLayout = view.findViewById(com.zalrolix.wrendafr.R.id.startinfo);
        mGetStartedLayout = view.findViewById(com.zalrolix.wrendafr.R.id.getStarted);
        mContinuePrebookLayout = view.findViewById(com.zalrolix.wrendafr.R.id.continueprebook);
        mContinueTipView = view.findViewById(com.zalrolix.wrendafr.R.id.continue_tip);
        mPadContinueTipView = view.findViewById(com.zalrolix.wrendafr.R.id.pad_continue_tip);
        mGetStartDescView = view.findViewById(com.zalrolix.wrendafr.R.id.tv_get_start_des);
        mView1 = view.findViewById(com.zalrolix.wrendafr.R.id.view1);
        // The cart container is looked up in the host activity's layout rather than in this
        // fragment's view. This call therefore needs getActivity() to be non-null here.
        mCartContainer = getActivity().findViewById(com.zalrolix.wrendafr.R.id.cart_container);
        mNewBadgeImage = view.findViewById(com.zalrolix.wrendafr.R.id.image_new);

        mRootView = view.findViewById(com.zalrolix.wrendafr.R.id.layout_root);
        // On every size change of the root view, updateViewSize is posted to a fresh Handler. It
        // then runs after the current size callback returns instead of changing layout params from
        // inside it.
        mRootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
            @Override
            public void onSizeChanged2(int w, int h, int oldw, int oldh) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateViewSize();
                    }
                });
            }
        });

        // Seeds the static premadeBooks list. The new badge starts hidden, and the tip text is
        // chosen by whether any premade book is already cached.
        premadeBooks = PremadeBookManager.getInstance().getBooks();
        updateNewBadge(false);
        updateTipText(premadeBooks != null && premadeBooks.size() > 0);

        // The observer fills the pager when pages arrive. The direct refresh right after shows any
        // pages this instance already holds from an earlier view.
        observeWelcomePages();
        refreshWelcomePager();

        updateStartButtons();
        // Reports entry to the home screen once per view creation, while trackHomeView reports on
        // every resume.
        FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen","home",null);

        return view;
    }

    /**
     * Chooses between two layouts. The simple layout is used when there is no saved book record
     * and either the user is logged out or no premade book is cached. Example: 0 records, logged
     * in, 2 premade books gives the two-button layout; 0 records and logged out gives the simple
     * one.
     */
    private void updateStartButtons() {
        List<PhotoBookManager.BookRecord> records = PhotoBookManager.getInstance().loadBookRecords();
        if ((records == null || records.size() < 1) && (!AccountManager.hasLogin() || premadeBooks == null || premadeBooks.size() <= 0)) {
            if (mContinuePrebookLayout != null) {
                mContinuePrebookLayout.setVisibility(View.GONE);
            }
            // In the simple layout the whole start-info area is the click target and the continue
            // area is hidden.
            if (mStartInfoLayout != null) {
                mStartInfoLayout.setBackground(getResources().getDrawable(com.zalrolix.wrendafr.R.drawable.linearlayout_click));
                mStartInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startSelectPhoto(getActivity());
                    }
                });
            }
            if (mGetStartedLayout != null) {
                // mView1 is hidden with INVISIBLE rather than GONE, so it still takes up layout
                // space.
                if (mView1 != null) {
                    mView1.setVisibility(View.INVISIBLE);
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mGetStartedLayout.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
                mGetStartedLayout.setLayoutParams(lp);
            }
        } else {
            // In the two-button layout only the get-started area opens the picker; the continue
            // area opens the saved-books list.
            if (mGetStartedLayout != null) {
                mGetStartedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startSelectPhoto(getActivity());
                        AmplitudeTracker.homeScreenButtonTapped("Get Started");
                    }
                });
            }
            // This line has no null check, unlike the other views touched in this method.
            mContinuePrebookLayout.setVisibility(View.VISIBLE);
            if (mView1 != null) {
                mView1.setVisibility(View.VISIBLE);
            }
            if (mGetStartedLayout != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mGetStartedLayout.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
                mGetStartedLayout.setLayoutParams(lp);

                mContinuePrebookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores has_click_mybooks, which refreshHomeData reads as its starting
                        // badge value.
                        AppPreferences.instance().putBoolean("has_click_mybooks", true);
                        AmplitudeTracker.homeScreenButtonTapped("My Books");
                        // The saved-books list opens only after layout templates are restored. If
                        // the status is null or false, a loading dialog is shown and the list
                        // opens on the first true emission, observed with the activity as
                        // lifecycle owner.
                        Boolean bIsRestoredDone = LayoutTemplateManager.getInstance().getRestoreStatus().getValue();
                        if (bIsRestoredDone != null && bIsRestoredDone) {
                            openMyProjects(getActivity());
                        } else {
                            showLoadingDialog(getActivity());
                            LayoutTemplateManager.getInstance().getRestoreStatus().observe(getActivity(), new Observer<Boolean>() {
                                @Override
                                public void onChanged(Boolean isRestored) {
                                    if (isRestored != null && isRestored) {
                                        dismissLoadingDialog();
                                        openMyProjects(getActivity());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        // Runs after the layout choice because updateViewSize sizes the continue area and the
        // badge only when books exist, and centres the start info otherwise.
        updateViewSize();
    }

    /**
     * Static helper for other screens. It shows a choice between editing the book with this id or
     * editing a duplicate of it; either way it launches the designer with a slide-in animation and
     * then runs callback if one was given.
     */
    public static void showChooseDialog(final FragmentActivity activity, final String bookid, final Runnable callback) {
        ChoiceDialog.show(activity, new ChoiceDialog.ChoiceCallback() {
            @Override
            public void onEditExisting() {
                // openBook may return null. The designer is still launched, just without the
                // previous-screen extra.
                PhotoBook currentPhotoBook = PhotoBookManager.getInstance().openBook(bookid);
                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                if (currentPhotoBook != null) {
                    String premadeBookID = currentPhotoBook.getPremadeBookId();
                    String reorderID = currentPhotoBook.getReorderBookId();
                    // A premade id takes precedence over a reorder id, so a book with both is
                    // tagged "premade". A book with neither gets no extra.
                    if( !TextUtils.isEmpty(premadeBookID) ) {
                        intent.putExtra("designphotobook_previous_screen", "premade");
                    } else if( !TextUtils.isEmpty(reorderID) ) {
                        intent.putExtra("designphotobook_previous_screen", "reorder");
                    }
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(com.zalrolix.wrendafr.R.anim.slide_in_right, com.zalrolix.wrendafr.R.anim.no_animation);

                if (callback != null)
                    callback.run();
            }

            @Override
            public void onEditCopy() {
                // The duplicate is made the current book before launch, so the designer edits the
                // copy rather than the original bookid.
                PhotoBook newPhotoBook = PhotoBookManager.getInstance().duplicateBook(bookid);
                PhotoBookManager.getInstance().setCurrentBook(newPhotoBook);
                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                if (newPhotoBook != null) {
                    String premadeBookID = newPhotoBook.getPremadeBookId();
                    String reorderID = newPhotoBook.getReorderBookId();
                    if( !TextUtils.isEmpty(premadeBookID) ) {
                        intent.putExtra("designphotobook_previous_screen", "premade");
                    } else if( !TextUtils.isEmpty(reorderID) ) {
                        intent.putExtra("designphotobook_previous_screen", "reorder");
                    }
                }

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(com.zalrolix.wrendafr.R.anim.slide_in_right, com.zalrolix.wrendafr.R.anim.no_animation);

                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void onBookDataChanged() {
        updateStartButtons();
        refreshHomeData();
    }

    @Override
    public void onPause() {
        stopAutoScroll();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(mHomeBannerReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        trackHomeView();
        updateHomeBanner();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(mHomeBannerReceiver, new IntentFilter("showHomeBanner"));
        refreshCartButton(getActivity());
        updateDebugLog();
        updateStartButtons();
        refreshHomeData();
        try {
            PromoOverlayManager.getInstance().showPromoOverlay(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Data requests are made only when the app allows API calls. A BaseStartActivity host runs
        // its own multi-data request; any other host registers the device and fetches promos
        // directly.
        if (PurpleRainApp.canInvokeApis) {
            if (getActivity() instanceof BaseStartActivity) {
                BaseStartActivity.requestMultiData(true);
            } else {
                PurpleRainApp.deviceRegisterAndGetPromo();
            }
        }

        if (getActivity() != null) {
            DisplayUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        }
    }

    /**
     * Reads the banner JSON saved under the "homeBanner" preference. A missing value or one that
     * fails to parse hides the banner; valid JSON shows it, using the "emergency_banner" key and
     * the current orientation.
     */
    public void updateHomeBanner() {
        if (mHomeBanner == null)
            return;
        String bannerString = AppPreferences.instance().getString("homeBanner", (String) null);
        if (bannerString != null) {
            try {
                JSONObject banner = new JSONObject(bannerString);
                mHomeBanner.setVisibility(View.VISIBLE);
                mHomeBanner.setContent(banner, "emergency_banner", DisplayUtils.isScreenLandScape(getActivity()));
                // Returns early so that the GONE fallback below runs only on the missing or
                // malformed path.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mHomeBanner.setVisibility(View.GONE);
    }

    @Override
    public void refreshCartButton(Activity activity) {
        if (activity instanceof WDDesignPhotoBookActivity) {
            if (mCartContainer != null) {
                mCartContainer.setVisibility(View.GONE);
            }
        } else if (showCartBadge) {
            if (mCartContainer != null) {
                mCartNumberView = (TextView) activity.findViewById(com.zalrolix.wrendafr.R.id.cart_number);
                mCartHomeIcon = (ImageView) activity.findViewById(com.zalrolix.wrendafr.R.id.cart_home);

                // pruneMissingBooks returns the count shown on the badge. The click handler calls
                // it again, so the count is re-checked at tap time.
                final int numBooks = PBCart.getInstance().pruneMissingBooks();

                if (numBooks > 0) {
                    mCartContainer.setVisibility(View.VISIBLE);
                    mCartNumberView.setText(String.format(Locale.getDefault(), "%d", numBooks));
                    mCartHomeIcon.setAlpha(1.0f);
                    mCartNumberView.setVisibility(View.VISIBLE);
                    // The multipliers start from the badge's original text size. Example: 24 px
                    // stays 24 for 1–9 books, becomes 21.6 for 10–99, and 24 × 0.9 × 0.8 = 17.28
                    // for 100 or more.
                    Object baseSize = mCartNumberView.getTag(com.zalrolix.wrendafr.R.id.cart_number);
                    // The original size is cached in a view tag on first use. Without it, each
                    // refresh would apply the 0.9 and 0.8 factors on top of an already reduced
                    // size, and the badge would keep shrinking.
                    if (!(baseSize instanceof Float)) {
                        baseSize = mCartNumberView.getTextSize();
                        mCartNumberView.setTag(com.zalrolix.wrendafr.R.id.cart_number, baseSize);
                    }
                    // Resets to the cached base size first, so the multipliers below always start
                    // from the same value.
                    mCartNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) baseSize * 10 / 10.f);
                    if (numBooks > 9) {
                        mCartNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCartNumberView.getTextSize() * 9 / 10.f);
                    }
                    if (numBooks > 99) {
                        mCartNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCartNumberView.getTextSize() * 8 / 10.f);
                    }
                    mCartContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PBCart.getInstance() != null && PBCart.getInstance().pruneMissingBooks() > 0) {
                                // If developer preferences are not ready yet, a loading dialog is
                                // shown and the basket opens once the status leaves NotReady. The
                                // status is observed with the view lifecycle owner.
                                if (DeveloperPreference.PreferenceStatus.NotReady == DeveloperPreference.getPreferenceStatus().getValue()) {
                                    HomeFragment.showLoadingDialog(HomeFragment.this.getActivity());
                                    DeveloperPreference.getPreferenceStatus().observe(HomeFragment.this.getViewLifecycleOwner(), status -> handlePreferenceStatus(status));
                                } else {
                                    openShoppingBasket();
                                }
                            }
                        }

                        private void handlePreferenceStatus(DeveloperPreference.PreferenceStatus preferenceStatus) {
                            if (DeveloperPreference.PreferenceStatus.NotReady != preferenceStatus) {
                                HomeFragment.dismissLoadingDialog();
                                HomeFragment.this.openShoppingBasket();
                            }
                        }
                    });
                } else {
                    // With zero books the container stays visible but at half opacity with the
                    // number hidden. No new click listener is set in this branch.
                    mCartNumberView.setVisibility(View.GONE);
                    mCartContainer.setVisibility(View.VISIBLE);
                    mCartHomeIcon.setAlpha(0.5f);
                }
            }
        } else {
            if (mCartContainer != null) {
                mCartContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the debug log only when Logger.logEnabled is true. The observer routes each text
     * update through PurpleRainApp.getLastInstance().runOnUiThread before it touches the view.
     */
    public void updateDebugLog() {
        if (mDebuglogLayout != null) {
            if (Logger.logEnabled) {
                mDebuglogLayout.setVisibility(View.VISIBLE);
                mDebuglogView.setText(Logger.getScreenLog());
                // An observer is added each time this runs, and it runs from both onCreateView and
                // onResume.
                Logger.addScreenLogObserver(new Logger.ScreenLogObserver() {
                    @Override
                    public void onScreenLogChanged() {
                        PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDebuglogView.setText(Logger.getScreenLog());
                            }
                        });
                    }
                });
            } else {
                mDebuglogLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static entry point for starting a new book. It opens the picker at once if layout templates
     * are restored; otherwise it shows the loading dialog and waits for a true restore status,
     * observed with the activity as owner.
     */
    public static void startSelectPhoto(final FragmentActivity activity) {
        Boolean bIsRestoredDone = LayoutTemplateManager.getInstance().getRestoreStatus().getValue();
        if (bIsRestoredDone != null && bIsRestoredDone) {
            startSelectPhotoInternal(activity);
        } else {
            showLoadingDialog(activity);
            LayoutTemplateManager.getInstance().getRestoreStatus().observe(activity, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isRestored) {
                    if (isRestored != null && isRestored) {
                        dismissLoadingDialog();
                        startSelectPhotoInternal(activity);
                    }
                }
            });
        }
    }

    /**
     * A single static dialog is shared by every caller and built with the first activity passed
     * in. Later calls reuse it and only call show again.
     */
    private static ProgressDialog loadingDialog;
    private static void showLoadingDialog(FragmentActivity activity) {
        // Exceptions from creating or showing the dialog are printed and dropped, so the selection
        // flow continues without it.
        try {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(activity);
                loadingDialog.setMessage(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_GETTING_HISTORY_MSG));
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a BaseStartActivity host react first. It then clears the last album, root albums,
     * selected albums and the upload session before opening the picker with no preset source.
     */
    public static void startSelectPhotoInternal(FragmentActivity activity) {
        if (activity instanceof BaseStartActivity) {
            ((BaseStartActivity)activity).onStartSelectPhoto();
        }

        BaseAlbumSelector.removeLastAlbumFromPersitData();
        BaseAlbumSelector._removeAllRootAlbums();
        BaseAlbumSelector._removeAllSelectedAlbums();
        UploadSessionManager.sharedInstance().reset();

        startSelectPhotoFlow(activity, null);
    }

    /**
     * Clears the same album state as startSelectPhotoInternal but leaves the upload session and
     * the host activity untouched. It passes the given source to the picker.
     */
    public static void startSelectPhotoForSocialBook(FragmentActivity activity, PhotoSource source) {
        BaseAlbumSelector.removeLastAlbumFromPersitData();
        BaseAlbumSelector._removeAllRootAlbums();
        BaseAlbumSelector._removeAllSelectedAlbums();

        startSelectPhotoFlow(activity, source);
    }

    private static void startSelectPhotoFlow(FragmentActivity activity, PhotoSource source) {

        // Nothing opens while the promo overlay reports that its start-up dialog is shown.
        if (PromoOverlayManager.getInstance().isDialogShownOnStart()) {
            return;
        }

        // When square books are enabled, an extra empty book is created before the regular one.
        // The listener's two-book branches below run only when both the primary and secondary
        // books exist.
        if (PromoOverlayManager.getInstance().isSquareBookEnabled()) {
            PhotoBookManager.getInstance().createEmptyBook(true, true);
        }
        PhotoBookManager.getInstance().createEmptyBook(true, false);

        // The internal updater is cleared only when no picker is showing, so an open picker keeps
        // its updater.
        if (!SelectPhotoPicker.isShown()) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        }

        SelectPhotoPicker.show(activity, false, false, source, null, true, new SelectPhotoPicker.SelectPhotoListener() {
            boolean selectionPending = false;

            @Override
            public void onPickerDismissed(Activity activity) {

            }

            @Override
            public void onFragmentAttached(Fragment fragment) {

            }

            @Override
            public String getModeTitle(SelectPhotoPicker.SelectPhotoMode mode, int sourceType) {
                return null;
            }

            @Override
            public void onSourceChanged(Activity activity, PhotoSource source) {

            }

            @Override
            public boolean hasSelectedPhotos() {
                return false;
            }

            @Override
            public SelectPhotoPicker.SelectState checkSelectState(Photo photo) {
                PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
                // The page limit is an equality test. Example: with a limit of 100, the 101st pick
                // is refused once copyPhotoItems() holds exactly 100 items.
                if (book != null && book.copyPhotoItems() != null && book.copyPhotoItems().size() == DeveloperPreference.pageMaxNum(book.isSquare())) {
                    SelectPhotoPicker.SelectState state = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
                    state.setTexts(null, String.format(AppStrings.getString(com.zalrolix.wrendafr.R.string.MAXIMUN_PAGE_MSG), DeveloperPreference.pageMaxNum(book.isSquare())));
                    return state;
                }

                // photo.size is parsed as a decimal string. An empty size skips the size check
                // entirely.
                if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 50 * 1024 * 1024) {
                    SelectPhotoPicker.SelectState state = SelectPhotoPicker.SelectState.CANNOT_SELECT_DIALOG;
                    String info = AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_INFO);
                    state.setTexts(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_FILE_TOO_LARGE_TITLE), info);
                    return state;
                }

                return SelectPhotoPicker.SelectState.CAN_SELECT;
            }

            @Override
            public SelectPhotoPicker.SelectState getDefaultSelectState() {
                return SelectPhotoPicker.SelectState.CAN_SELECT;
            }

            @Override
            public void onPickerClosed() {
                PhotoBookManager.getInstance().deleteCurrentBooks();
            }

            @Override
            public void onPhotoSelected(String bookId, final Photo photo, Album album, WDFaceResult facePoints) {
                if (PhotoBookManager.getInstance().getSecondaryBook() == null || PhotoBookManager.getInstance().getPrimaryBook() == null) {
                    PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
                    book.addPhotoItem(bookId, photo);
                } else {
                    PhotoBookManager.getInstance().getSecondaryBook().addPhotoItem(bookId, photo);
                    PhotoBookManager.getInstance().getPrimaryBook().addPhotoItem(bookId, photo);
                }
            }

            @Override
            public void onPhotoClicked(final Photo photo) {
                if (PhotoBookManager.getInstance().getSecondaryBook() == null || PhotoBookManager.getInstance().getPrimaryBook() == null) {
                    PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
                    final CartItem cartItem = book.findByItemId(photo.id);
                    if (cartItem != null) {
                        PhotoBookManager.getInstance().getCurrentBook().removePhotoItem(cartItem);

                        if (PhotoBookManager.getInstance().getCurrentBook().isSocialPhotoBook() == true) {
                            ServerUploadController.sharedController().cancelUpload(cartItem);
                        } else {
                            UploadController.sharedController().cancelUpload(cartItem);
                        }
                    }
                } else {
                    PhotoBook coverBook = PhotoBookManager.getInstance().getSecondaryBook();
                    PhotoBook duplicateBook = PhotoBookManager.getInstance().getPrimaryBook();
                    CartItem cartItem = coverBook.findByItemId(photo.id);
                    CartItem dupcartItem = duplicateBook.findByItemId(photo.id);

                    if (cartItem != null) {
                        PhotoBookManager.getInstance().getSecondaryBook().removePhotoItem(cartItem);
                        if (PhotoBookManager.getInstance().getSecondaryBook().isSocialPhotoBook() == true) {
                            ServerUploadController.sharedController().cancelUpload(cartItem);
                        } else {
                            UploadController.sharedController().cancelUpload(cartItem);
                        }
                    }
                    if (dupcartItem != null) {
                        PhotoBookManager.getInstance().getPrimaryBook().removePhotoItem(dupcartItem);
                        if (PhotoBookManager.getInstance().getPrimaryBook().isSocialPhotoBook() == true) {
                            ServerUploadController.sharedController().cancelUpload(dupcartItem);
                        } else {
                            UploadController.sharedController().cancelUpload(dupcartItem);
                        }
                    }
                }
            }

            @Override
            public void onPickerFinished(Context context) {
                if (PhotoBookManager.getInstance().getSecondaryBook() == null || PhotoBookManager.getInstance().getPrimaryBook() == null) {
                    PhotoBookManager.getInstance().getCurrentBook().rebuildPhotoSlots();
                    PhotoBookManager.getInstance().updateBookType(PhotoBookManager.getInstance().getCurrentBook(), false);
                    Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(com.zalrolix.wrendafr.R.anim.slide_in_right, com.zalrolix.wrendafr.R.anim.no_animation);
                } else {
                    PhotoBookManager.getInstance().getPrimaryBook().rebuildPhotoSlots();
                    PhotoBookManager.getInstance().updateBookType(PhotoBookManager.getInstance().getPrimaryBook(), false);
                    PhotoBookManager.getInstance().getSecondaryBook().rebuildPhotoSlots();
                    PhotoBookManager.getInstance().updateBookType(PhotoBookManager.getInstance().getSecondaryBook(), false);
                    SelectStyleActivity.showSelectStyleActivity(activity);
                }

                DropboxController.sharedController().clearSelection();
            }

            // Returns the photo ids of the current book, skipping empty ids and duplicates while
            // keeping first-seen order. Example: ids a, b, a, "" give [a, b].
            @Override
            public ArrayList<String> getSelectedPaths() {
                ArrayList<String> photoArray = new ArrayList<String>();
                List<CartItem> items = PhotoBookManager.getInstance().getCurrentBook().copyPhotoItems();
                for (int i = 0; i < items.size(); ++i) {
                    CartItem item = items.get(i);
                    item.getPhotoSource();
                    String path = item.getPhotoId();
                    if (!TextUtils.isEmpty(path)) {
                        if (!photoArray.contains(path)) {
                            photoArray.add(path);
                        }
                    }
                }
                return photoArray;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            PremadeBookManager.getInstance().removeListener(mPremadeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateViewSize() {
        // Does nothing until the context, pager, start info, continue layout and welcome pages are
        // all present. That is why this method is called from several places, including the
        // deferred size observer.
        if (mContext == null || mWelcomePager == null || mStartInfoLayout == null
                || mContinuePrebookLayout == null || welcomePages.isEmpty()) {
            Logger.e(logTag, "updateViewSize: view is not initialized yet");
            return;
        }
        int finalHeight;
        // The row height is a dimension resource in landscape and on 3x4 tablets. On 1x2 phones it
        // is the screen height divided by 7.5, for example 1920 / 7.5 = 256 px; on any other
        // device it is 65 dp.
        if (isLandScape) {
            finalHeight = (int) getResources().getDimension(com.zalrolix.wrendafr.R.dimen.home_start_info_mini_height);
        } else {
            if (DeviceUtils.DeviceInfo.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
                float width = DeviceUtils.DeviceInfo.getScreenHeight(getActivity()) / 7.5f;
                finalHeight = (int) width;
            } else if (DeviceUtils.DeviceInfo.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
                finalHeight = (int) (getResources().getDimension(com.zalrolix.wrendafr.R.dimen.home_start_info_mini_height));
            } else {
                finalHeight = DeviceUtils.DeviceInfo.dp2px(65.0f);
            }
        }
        Logger.i(logTag, "finalHeight = " + finalHeight);
        List<PhotoBookManager.BookRecord> records = PhotoBookManager.getInstance().loadBookRecords();
        boolean hasMyBooks = records != null && records.size() > 0;
        boolean hasLocalPremadeBooks = premadeBooks != null && premadeBooks.size() > 0;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mStartInfoLayout.getLayoutParams();
        LinearLayout.LayoutParams getStartParams = (LinearLayout.LayoutParams)mGetStartedLayout.getLayoutParams();
        getStartParams.height = finalHeight;
        // The start-info block is twice the row height, so it holds the get-started row plus one
        // more row of the same height.
        layoutParams.height = (int)(finalHeight * 2f);
        if (hasMyBooks || hasLocalPremadeBooks) {
            mContinuePrebookLayout.getLayoutParams().height = finalHeight;
            ViewGroup.LayoutParams newBadgeParams = mNewBadgeImage.getLayoutParams();
            // The badge side is max(min(60 dp, height), height × factor), with factor 0.75 in
            // portrait and 0.95 in landscape. Example: height 256 and 60 dp = 180 px gives
            // max(180, 192) = 192 px, square.
            newBadgeParams.height = (int)Math.max(Math.min(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60.0f), finalHeight), finalHeight * (isLandScape ? 0.95f : 0.75f));
            newBadgeParams.width = newBadgeParams.height;
            mNewBadgeImage.setLayoutParams(newBadgeParams);
        } else {
            // With no books there is only one row, so the start-info contents are centred.
            mStartInfoLayout.setGravity(Gravity.CENTER);
        }

        // The pager fills the space between the banner and the start-info block. New params are
        // built each time, so rules from earlier calls are not kept.
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        pagerParams.addRule(RelativeLayout.BELOW, mHomeBanner.getId());
        pagerParams.addRule(RelativeLayout.ABOVE, mStartInfoLayout.getId());
        mWelcomePager.setLayoutParams(pagerParams);
    }

    @Override
    public void onDestroy() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        PhotobookLogger.error("HomeFragment: onDestroy");
        super.onDestroy();
        if (mPageIndicator != null) {
            mPageIndicator.setOnPageChangeListener(null);
            mPageIndicator = null;
        }
        mContext = null;
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(mRefreshHomeBadgeReceiver);
        PremadeBookManager.getInstance().removeListener(mPremadeListener);
        mWelcomePager = null;
        mWelcomeAdapter = null;
    }

    @Override
    public void startAutoScroll() {
        if (mWelcomePager != null && welcomePages.size() > 1) {
            mWelcomePager.resumeAutoScroll();
        }
    }

    @Override
    public void stopAutoScroll() {
        if (mWelcomePager != null) {
            mWelcomePager.pauseAutoScroll();
        }
    }

    @Override
    protected void releaseDialog() {
        infoDialog = null;
    }

    /**
     * Binds the indicator to the real page count. With several pages it moves a pager still at
     * item 0 to the middle of the adapter count (count 10 goes to item 5) and shows the indicator;
     * with one page it hides the indicator. Auto-scroll is then restarted.
     */
    private void updateIndicator() {
        mPageIndicator.setViewPager(mWelcomePager);
        mPageIndicator.setRealSize(welcomePages.size());
        if (welcomePages.size() > 1) {
            if (mWelcomePager.getCurrentItem() == 0) {
                mWelcomePager.setCurrentItem(mWelcomeAdapter.getCount() / 2);
            }
            mPageIndicator.setVisibility(View.VISIBLE);
        } else {
            mPageIndicator.setVisibility(View.INVISIBLE);
        }
        startAutoScroll();
    }

    /**
     * Pauses auto-scroll and opens the welcome info overlay for the stored URL. Dismissing it
     * restarts auto-scroll. The dialog and URL are stored statically so that a configuration
     * change can rebuild them.
     */
    public void showWelcomeDialog() {
        stopAutoScroll();
        welcomeInfoUrl = PurpleRainApp.getLastInstance().getString(com.zalrolix.wrendafr.R.string.LINK_WELCOME1_INFO);
        infoDialog = new PromoOverlayDialog(this.getActivity()) {
            @Override
            protected String getPromoUrl() {
                return welcomeInfoUrl;
            }
        };
        infoDialog.setCancelable(true);
        infoDialog.show();
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startAutoScroll();
            }
        });
    }

    /**
     * Reuses one dialog per fragment and replaces its title and message on each call. Errors are
     * logged rather than thrown.
     */
    public void showProgress(String title, String message) {
        try {
            if (connectingDialog == null) {
                connectingDialog = new ProgressDialog(getActivity());
            }
            connectingDialog.setTitle(title);
            connectingDialog.setMessage(message);
            connectingDialog.show();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    public void hideProgress() {
        try {
            if (connectingDialog != null) {
                connectingDialog.dismiss();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * The message depends on network state: the network-error text when offline, the server-error
     * text otherwise. "Later" only closes the dialog. "Again" waits 300 ms, shows progress and
     * calls DeveloperPreference.update with this fragment, which leads back to onDone.
     */
    private void showPriceErrorDialog() {
        try {
            String errorMessage = "";
            boolean networkAvailable = DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance());
            if (!networkAvailable) {
                errorMessage = AppStrings.getString(com.zalrolix.wrendafr.R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            } else {
                errorMessage = AppStrings.getString(com.zalrolix.wrendafr.R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(com.zalrolix.wrendafr.R.string.strGetPriceErrorTitle)
                    .setMessage(errorMessage)
                    .setNegativeButton(com.zalrolix.wrendafr.R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(com.zalrolix.wrendafr.R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(AppStrings.getString(com.zalrolix.wrendafr.R.string.DLG_TITLE_CONNTECTING_TO_SERVER),
                                            AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_GETTING_HISTORY_MSG));
                                    DeveloperPreference.update(HomeFragment.this);
                                }
                            };
                            handler.postDelayed(task, 300);
                        }
                    });
            dialog.create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDone() {
        try {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (DeveloperPreference.isReady()) {
                        openShoppingBasket();
                    } else {
                        showPriceErrorDialog();
                    }
                }
            };
            handler.postDelayed(task, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openShoppingBasket() {
        // A logged-in user with a shipping address goes to the basket, and one without an address
        // goes to address entry. A logged-out user goes to sign-in with the basket as the forward
        // page and the sign-in page number preset to 1. Failures are printed and dropped.
        try {
            if (AccountManager.hasLogin()) {
                CartOrderManager cartOrderManager = CartOrderManager.getInstance();
                if (cartOrderManager.getShippingAddress() == null) {
                    AccountManager.getAddressBook().startAddressEntry(getActivity());
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), WDShoppingBasketActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(com.zalrolix.wrendafr.R.anim.slide_in_right,
                            com.zalrolix.wrendafr.R.anim.no_animation);
                }
            } else {
                AppPreferences.instance().putInt("CreateAccountSign_page_number", 1);
                Intent intent = new Intent(getActivity(), SigninActivity.class);
                intent.putExtra("ForwardPage", "WDShoppingBasketActivity");
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the static premade list before choosing a tab. It opens "inprogress" when no premade
     * book is unread and either none is cached or saved records exist; otherwise it opens
     * "freeprintsbooks". Example: 0 unread, 3 premade, 0 records gives "freeprintsbooks".
     */
    private static void openMyProjects(FragmentActivity activity) {
        boolean hasNewPremadeBooks = PremadeBookManager.getInstance().hasUnreadBooks();
        premadeBooks = PremadeBookManager.getInstance().getBooks();
        Logger.d(logTag, "doContinueBook--->hasNewPremadeBook = " + hasNewPremadeBooks);
        List<PhotoBookManager.BookRecord> records = PhotoBookManager.getInstance().loadBookRecords();
        // A null records list passes the records test just as a non-empty one does, so it leads to
        // the "inprogress" tab.
        if (!hasNewPremadeBooks && (premadeBooks == null || premadeBooks.size() <= 0 || records == null || records.size() > 0)) {
            Intent intent = new Intent(activity, WDMyProjectsActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("subjump", "inprogress");
            // In the "inprogress" case, the premade tab is shown only when premade books are
            // cached.
            intent.putExtra("show_premadebook_tab", premadeBooks != null && premadeBooks.size() > 0);
            activity.startActivity(intent);
            activity.overridePendingTransition(com.zalrolix.wrendafr.R.anim.slide_in_right,
                    com.zalrolix.wrendafr.R.anim.no_animation);
        } else {
            Intent intent = new Intent(activity, WDMyProjectsActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("subjump", "freeprintsbooks");
            intent.putExtra("show_premadebook_tab", true);
            activity.startActivity(intent);
            activity.overridePendingTransition(com.zalrolix.wrendafr.R.anim.slide_in_right,
                    com.zalrolix.wrendafr.R.anim.no_animation);
        }
    }

    @Override
    public void refreshHomeData() {
        if (AccountManager.hasLogin()) {
            premadeBooks = PremadeBookManager.getInstance().getBooks();
            if (premadeBooks != null && premadeBooks.size() > 0) {
                boolean showNewBadge = !AppPreferences.instance().getBoolean("has_click_mybooks", false);
                // The loop always runs here, so the badge depends only on whether a "normal" book exists.
                for (PhotoBookManager.BookRecord record : premadeBooks) {
                    if (!TextUtils.isEmpty(record.note) && record.note.equalsIgnoreCase("normal")) {
                        showNewBadge = true;
                        break;
                    }
                    showNewBadge = false;
                }
                updateStartButtons();
                updateNewBadge(showNewBadge);
                updateTipText(true);
            } else {
                updateStartButtons();
                updateNewBadge(false);
                updateTipText(false);
            }
        } else {
            updateStartButtons();
            updateNewBadge(false);
            updateTipText(false);
        }
        updateTipText(premadeBooks != null && premadeBooks.size() > 0);
    }

    /**
     * Shows or hides the new badge. When the badge is shown, a logged-in email is present and that
     * email's "_premade_shown" flag is unset, the server is told that the badge was seen.
     */
    private void updateNewBadge(boolean isShowNew) {
        mNewBadgeImage.setVisibility(isShowNew ? View.VISIBLE : View.GONE);
        if (isShowNew && AccountManager.getEmail() != null && !AppPreferences.instance().getBoolean(
                AccountManager.getEmail() + "_premade_shown", false)) {
            requestPremadeBadge();
        }
    }

    private void requestPremadeBadge() {
        // The static guard allows one request at a time. Success stores the per-email flag so that
        // later badges skip the request; failure only clears the guard, so the next badge display
        // tries again.
        if (!isPremadeRequesting) {
            isPremadeRequesting = true;
            WrendaApiClient.getsInstance().updatePreMadeState((ArrayList<String>) null, "home_view", new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    AppPreferences.instance().putBoolean(AccountManager.getEmail() + "_premade_shown", true);
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "PreMadeHomeNewBadge", "Success", ServerConfig.getInstallID(), (long) 1);
                    isPremadeRequesting = false;
                }

                @Override
                public void onError(JSONObject resp) {
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "PreMadeHomeNewBadge", "Failed", ServerConfig.getInstallID(), (long) 1);
                    isPremadeRequesting = false;
                }
            });
        }
    }

    /**
     * Without premade books it shows the My Books tip. With them it shows the source text, and
     * when the text names both sources it switches to the tablet tip view instead.
     */
    private void updateTipText(boolean isShow) {
        if (isShow) {
            String badgeText = getPremadeBadgeText();
            if (badgeText.equals(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM))) {
                mContinueTipView.setVisibility(View.GONE);
                mPadContinueTipView.setVisibility(View.VISIBLE);
                mPadContinueTipView.setText(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM));
                // In landscape or on 3x4 tablets, the tablet tip is 0.8 of the normal tip size,
                // for example 40 px becomes 32 px. Otherwise it matches the get-started
                // description size.
                if (isLandScape || DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
                    mPadContinueTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContinueTipView.getTextSize() * 0.8f);
                } else if (!isLandScape){
                    mPadContinueTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mGetStartDescView.getTextSize());
                }

            } else {
                mContinueTipView.setText(badgeText);
            }
        } else {
            mContinueTipView.setText(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_MY_BOOKS_TIP));
        }
    }

    /**
     * Picks the text from the two counts. Both above zero names both sources; one above zero names
     * that source; neither falls back to the My Books tip. Example: 2 and 0 gives the
     * FreePrints-only text.
     */
    private String getPremadeBadgeText() {
        int fromFreePrints = PremadeBookManager.getInstance().getFreeprintsCount();
        int fromInstagram = PremadeBookManager.getInstance().getInstagramCount();
        if (fromFreePrints > 0 && fromInstagram > 0) {
            return AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM);
        } else if (fromFreePrints <= 0 && fromInstagram > 0) {
            return AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_PREMADE_FROM_INSTAGRAM);
        } else if (fromFreePrints > 0 && fromInstagram <= 0) {
            return AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_PREMADE_FROM_FREEPRINTS);
        }
        return AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_MY_BOOKS_TIP);
    }

    /**
     * Records two page views on each resume, plus the experiment call, whose success and error
     * callbacks both just log the server response.
     */
    public void trackHomeView() {
        trackPageView("home");
        trackPageView("home_view");
        WrendaApiClient.getsInstance().trackCraftyClicksExperiment("home", "", new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject serverResponse) {
                PhotobookLogger.log("trackCraftyClickExperiment", "home" + serverResponse);
            }

            @Override
            public void onError(JSONObject serverResponse) {
                PhotobookLogger.log("trackCraftyClickExperiment", "home" + serverResponse);
            }
        });
    }

    @Override
    public void updateCartBadge(ArrayList<WDPage> list) {

    }

    /**
     * Registered in onResume and unregistered in onPause, so the banner reloads from preferences
     * only while this fragment is resumed.
     */
    private final BroadcastReceiver mHomeBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHomeBanner();
        }
    };

    private PremadeBookManager.PremadeBookListener mPremadeListener = new PremadeBookManager.PremadeBookListener() {
        // A successful premade load triggers refreshHomeData, which updates the static list, the
        // badge, the tip and the buttons.
        @Override
        public void onBooksLoaded(ArrayList<PhotoBookManager.BookRecord> records) {
            refreshHomeData();
        }

        @Override
        public void onBooksFailed(JSONObject data) {

        }
    };

    /**
     * Registered in onCreateView and unregistered in onDestroy, so it keeps refreshing home data
     * while the fragment is paused.
     */
    private final BroadcastReceiver mRefreshHomeBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(logTag, "mRefreshHomeBadgeReceiver--->Successfully");
            refreshHomeData();
        }
    };

    /**
     * Static, so the static openMyProjects and every instance share one cached list.
     * refreshHomeData, onCreateView and openMyProjects reassign it.
     */
    private static ArrayList<PhotoBookManager.BookRecord> premadeBooks = new ArrayList<>();
    /**
     * Static guard shared by all instances, so at most one badge request is in flight app-wide.
     */
    private static boolean isPremadeRequesting = false;

}
