/*
 * Hosts the My Books screen, a ViewPager of book-list tabs. Which tabs appear, and in what order,
 * depends on login state, on whether the account has a last order number or premade books, and on
 * the show_premadebook_tab argument. updateTabPositions, addTabs and the adapter's a(int) all
 * apply this same rule, so tabPositions must be recomputed whenever the tab list is rebuilt. Tab
 * selection, the options menu and the premade-book listener use those indexes to find and refresh
 * the child fragment that is live. On resume it also checks the stored Instagram token, and it can
 * run the OAuth login in an embedded WebView.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.TabInfo;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtil;
import com.alnoro.wrenda.commonlibrary.tools.LogUtil;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.BackgroundTask;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendafr.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class WDProjectsFragment extends FBYBaseFragment {
    private static final String TAG = WDProjectsFragment.class.getSimpleName();
    /**
     * Static, so it can be set before this screen starts. onStart applies subJump's tab once and
     * then clears the flag.
     */
    public static boolean pendingTabSwitch = false;
    /**
     * Static, so once the expired-token dialog has been shown from the background check, later
     * resumes of any instance return early from checkInstagramToken for the rest of the process.
     */
    private static boolean tokenExpiredShown = false;
    /**
     * Read only in onConfigurationChanged, where a non-empty value is one of the conditions for
     * resizing the promo dialog.
     */
    private static String pendingMessage;
    private View rootView;
    private Context context;
    private PhotoBookManager.BookRecord selectedProject;
    /**
     * Set by releaseResources. Both WebView callbacks return early once it is true.
     */
    private boolean destroyed = false;
    private ProjectsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Starts as true, but initView overwrites it from the arguments when there are any;
     * Bundle.getBoolean gives false if the key is absent. refreshTabs can turn it off.
     */
    private boolean showPremadeTab = true;
    private String subJump;
    /**
     * Page index of each tab, or -1 when that tab is absent. Only updateTabPositions rewrites it,
     * so it is stale until that method runs after a change in login or book state.
     */
    private TabPositions tabPositions = new WDProjectsFragment.TabPositions();

    private FrameLayout authLayout;
    private WebView authWebView;
    private ProgressBar progressBar;
    private PromoOverlayDialog promoDialog;

    /**
     * The bundle is attached only when it is non-null; otherwise getArguments() stays null and
     * initView keeps its defaults. The context stored here is replaced with getActivity() in
     * onCreateView.
     */
    public static WDProjectsFragment newInstacne(Context context, Bundle bundle) {
        WDProjectsFragment f = new WDProjectsFragment();
        if (bundle != null) {
            f.setArguments(bundle);
        }
        f.context = context;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called; it adds the Edit and Create actions.
        setHasOptionsMenu(true);

        View resultView = inflater.inflate(R.layout.fragment_choose_photo_book, container, false);
        rootView = resultView;

        context = getActivity();
        // The adapter must exist before initView, because addTabs and the subJump handling both go
        // through pagerAdapter and viewPager. The cast requires the host activity to be a
        // BaseActivity.
        pagerAdapter = new ProjectsPagerAdapter((BaseActivity) context, getChildFragmentManager());
        viewPager = (ViewPager) resultView.findViewById(R.id.myprojects_viewpager);
        viewPager.setAdapter(pagerAdapter);

        initView(resultView);
        initAuth(resultView);
        // Registered here and removed in onDestroy. orderListener rebuilds the tabs when premade
        // books arrive.
        PremadeBookManager.getInstance().addListener(orderListener);
        return resultView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PremadeBookManager.getInstance().removeListener(orderListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the promo dialog only when it exists, is on screen and pendingMessage is
        // non-empty.
        if (promoDialog != null && !TextUtils.isEmpty(pendingMessage) && promoDialog.isShowing()) {
            promoDialog.updateLayoutSize();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tabs are refreshed first so that any dialog from the token check appears over the final
        // tab layout.
        refreshTabs();
        checkInstagramToken();
    }

    /**
     * Drops the premade tab once a logged-in user has no premade books left. Positions are
     * recomputed while showPremadeTab is already false, then the tab list is cleared and rebuilt
     * without that tab. This method never adds the tab back; orderListener does that. Any
     * exception is printed and swallowed.
     */
    public void refreshTabs() {
        try {
            if( com.zalrolix.wrenda.info.AccountManager.hasLogin()) {
                if (showPremadeTab) {
                    if (!PremadeBookManager.getInstance().hasBooks()) {
                        showPremadeTab = false;
                        updateTabPositions();
                        pagerAdapter.clearTabs();
                        addTabs(showPremadeTab);
                        pagerAdapter.c();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when back was used to close the visible Instagram login layout, so the caller
     * should not handle back itself.
     */
    public boolean handleBackPressed() {
        if ( authLayout != null && authLayout.getVisibility() == View.VISIBLE ) {
            showAuthLayout(false);
            return true;
        }
        return false;
    }

    private void initView(View mainView) {
        if( mainView == null ) {
            LogUtil.e( TAG, "initView--->view==null!" );
            return;
        }

        // Arguments are optional. When there are none, subJump stays null and showPremadeTab keeps
        // its current value.
        String subJump = null;
        if (getArguments() != null) {
            subJump = getArguments().getString("subjump");
            showPremadeTab = getArguments().getBoolean("show_premadebook_tab");
        }

        this.subJump = subJump;
        // Called before initTabs so that addTabs and later code see fresh indexes. On first
        // creation tabLayout is still null here, so the second call below is what sets the tab
        // strip's visibility.
        updateTabPositions();
        addTabs(showPremadeTab);
        initTabs(mainView);
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        updateTabPositions();

        // Maps the subJump argument to a starting tab. For example, "purchased" with 2 tabs
        // selects purchasedIndex 1. With a single logged-out tab, b() returns 1, the check fails
        // and the pager stays on page 0.
        if (subJump != null) {
            if (subJump.equalsIgnoreCase("freeprintsbooks")) {
                viewPager.setCurrentItem(tabPositions.freePrintsIndex);
            } else if (subJump.equalsIgnoreCase("inprogress")) {
                viewPager.setCurrentItem(tabPositions.inProgressIndex);
            } else if (subJump.equalsIgnoreCase("purchased")) {
                if (pagerAdapter.b() >= 2) {
                    viewPager.setCurrentItem(tabPositions.purchasedIndex);
                }
            }
        }
    }

    private void initTabs(View rootView) {
        // Runs only once per fragment instance. When orderListener later calls initView again, the
        // existing TabLayout is kept; its pager link updates the titles when the adapter's tab
        // list changes.
        if (tabLayout == null) {
            tabLayout = rootView.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int curTablePosition = tab.getPosition();
                    int freePrintsTabIndex = tabPositions.freePrintsIndex;
                    int inProgressTabIndex = tabPositions.inProgressIndex;
                    int purchasedTabIndex = tabPositions.purchasedIndex;

                    // Switching to the in-progress tab always clears its edit selection first, so
                    // the Edit action starts from an unselected list.
                    if (curTablePosition == inProgressTabIndex && inProgressTabIndex >= 0) {
                        WDMyProjectBookListFragment fragment = (WDMyProjectBookListFragment) pagerAdapter.getInProgressFragment();
                        if (fragment != null) {
                            fragment.setSelectionMode(-1, false);
                        }
                    }
                    viewPager.setCurrentItem(tab.getPosition());

                    if (getActivity() != null) {
                        // Rebuilds the menu, because which action appears depends on the tab now
                        // selected.
                        getActivity().invalidateOptionsMenu();// onCreateOptionsMenu() inner called here.
                    }

                    // An index of -1 never equals a tab position, but the >= 0 guard keeps an
                    // absent tab from matching.
                    if (curTablePosition == freePrintsTabIndex && freePrintsTabIndex >= 0) {
                        com.zalrolix.wrenda.helper.AmplitudeTracker.myBooksScreenPremadeBooksTabTapped();
                        refreshFreePrintsTab();
                    }else if (curTablePosition == purchasedTabIndex && purchasedTabIndex >= 0) {
                        com.zalrolix.wrenda.helper.AmplitudeTracker.myBooksScreenPurchasedTabTapped();
                        refreshPurchasedList();
                    }else if (curTablePosition == inProgressTabIndex && inProgressTabIndex >= 0) {
                        com.zalrolix.wrenda.helper.AmplitudeTracker.myBooksScreenInProgressTabTapped();
                        refreshInProgressTab();
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    /**
     * Reloads orders only when the purchased tab is the current page and its fragment already
     * exists in the child fragment manager.
     */
    public void refreshPurchasedList()
    {
        if(pagerAdapter != null && viewPager != null )
        {
            if(viewPager.getCurrentItem() == tabPositions.purchasedIndex) {
                Fragment curFragment = pagerAdapter.getPurchasedFragment();
                if (curFragment != null)
                    ((WDMyProjectBookListPurchasedFragment)curFragment).reloadOrders();
            }
        }
    }

    /**
     * Reloads the premade books and returns whether any exist. Returns false when logged out, when
     * the free-prints tab is not the current page, or when its fragment has not been created yet.
     * hasPremadeBooks is read before updateViews and refresh are called.
     */
    public boolean refreshFreePrintsTab()
    {
        if( com.zalrolix.wrenda.info.AccountManager.hasLogin() ) {
            if (pagerAdapter != null && viewPager != null) {
                if (viewPager.getCurrentItem() == tabPositions.freePrintsIndex) {
                    Fragment fragment = pagerAdapter.getFreePrintsFragment();
                    if (fragment != null) {
                        WDMyProjectBookListFragment myFragment = (WDMyProjectBookListFragment) fragment;
                        if (myFragment != null) {
                            myFragment.loadPremadeBooks();
                            boolean result = myFragment.hasPremadeBooks();
                            myFragment.updateViews();
                            myFragment.refresh();
                            return result;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Refreshes the in-progress list only for a logged-in user while that tab is the current page.
     */
    public void refreshInProgressTab()
    {
        if( com.zalrolix.wrenda.info.AccountManager.hasLogin() ) {
            if (pagerAdapter != null && viewPager != null) {
                if (viewPager.getCurrentItem() == tabPositions.inProgressIndex) {
                    Fragment fragment = pagerAdapter.getInProgressFragment();
                    if (fragment != null) {
                        WDMyProjectBookListFragment myFragment = (WDMyProjectBookListFragment) fragment;
                        if (myFragment != null) {
                            myFragment.refresh();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Edit appears on the in-progress tab when saved book records exist. Create appears on the
        // purchased tab, or on an empty in-progress tab. For example, with inProgressIndex 0 and
        // no records, the first test fails and the second adds Create. Other tabs, such as free
        // prints, get neither.
        if (viewPager != null && (viewPager.getCurrentItem() == tabPositions.inProgressIndex) && PhotoBookManager.getInstance().loadBookRecords().size() > 0) {
            menu.add(0, R.string.TXT_EDIT, 0, AppStrings.getString(R.string.TXT_EDIT)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (viewPager != null && (viewPager.getCurrentItem() == tabPositions.purchasedIndex || (viewPager.getCurrentItem() == tabPositions.inProgressIndex && PhotoBookManager.getInstance().loadBookRecords().size() == 0))) {
            menu.add(0, R.string.TXT_CREATE, 0, AppStrings.getString(R.string.TXT_CREATE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item ids reuse the string resource ids used for the titles.
        if (item.getItemId() == R.string.TXT_CREATE) {
            HomeFragment.startSelectPhoto(getActivity());
            return true;
        } else if (item.getItemId() == R.string.TXT_EDIT) {
            com.zalrolix.wrenda.helper.AmplitudeTracker.myBooksScreenEditButtonTapped();
            WDMyProjectBookListFragment fragment = (WDMyProjectBookListFragment) pagerAdapter.getInProgressFragment();
            if (fragment != null) {
                // -1 with true turns on edit mode in the in-progress list without preselecting a
                // row.
                fragment.setSelectionMode(-1, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports that the screen was shown, together with the current premade book count.
        com.zalrolix.wrenda.helper.AmplitudeTracker.myBooksScreenDisplayed(PremadeBookManager.getInstance().getBookCount());

        // Applies subJump's tab only when pendingTabSwitch was set. The flag is cleared even when
        // subJump is empty, and "purchased" is not handled on this path.
        if(pendingTabSwitch) {
            if (!TextUtils.isEmpty(subJump)) {
                if (subJump.equalsIgnoreCase("freeprintsbooks")) {
                    viewPager.setCurrentItem(tabPositions.freePrintsIndex);
                } else if (subJump.equalsIgnoreCase("inprogress")) {
                    viewPager.setCurrentItem(tabPositions.inProgressIndex);
                }
            }
            pendingTabSwitch = false;
        }

        // Flattens the action bar while this screen is shown, so it meets the tab strip without a
        // shadow; onStop sets the elevation again.
        if (getActivity() != null && (getActivity() instanceof BaseActivity) && ((BaseActivity) getActivity()).getSupportActionBar() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setElevation(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        com.zalrolix.wrenda.helper.AmplitudeTracker.myBooksScreenHidden();

        if (getActivity() != null && (getActivity() instanceof BaseActivity) && ((BaseActivity) getActivity()).getSupportActionBar() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setElevation(DisplayUtil.dipToPixels(PurpleRainApp.getLastInstance(), 0));
        }
    }

    /**
     * Drops references held by this fragment and sets destroyed, which the WebView callbacks
     * check.
     */
    @Override
    protected void releaseResources() {
        selectedProject = null;
        context = null;
        authWebView = null;
        destroyed = true;
        promoDialog = null;
    }

    /**
     * When a logged-in user's premade books load and the pager has at most 2 tabs, rebuilds the
     * tab set through initView. For example, 2 tabs (in progress, purchased) with
     * show_premadebook_tab true become 3 tabs. With 3 tabs already, nothing is rebuilt. initView
     * re-reads the arguments, so showPremadeTab is restored from them.
     */
    private PremadeBookManager.PremadeBookListener orderListener = new PremadeBookManager.PremadeBookListener() {

        @Override
        public void onBooksLoaded(ArrayList<PhotoBookManager.BookRecord> resultList) {
            if (!com.zalrolix.wrenda.info.AccountManager.hasLogin()) {
                return;
            }
            if ( resultList != null && resultList.size() > 0 && pagerAdapter != null && pagerAdapter.b() <= 2 ) {
                pagerAdapter.clearTabs();
                initView(rootView);
            }
        }

        @Override
        public void onBooksFailed(JSONObject error) {
        }
    };

    /**
     * Builds one page per TabInfo. a(Object) returns -2, so every change to the tab list recreates
     * all pages.
     */
    private class ProjectsPagerAdapter extends FragmentStatePagerAdapter {

        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        private Context context = null;
        /**
         * The child fragment manager. The lookup methods scan its live fragments instead of
         * keeping page references.
         */
        FragmentManager fragmentManager;

        public ProjectsPagerAdapter(BaseActivity context, FragmentManager fm) {
            super(fm);
            this.context = context;
            this.fragmentManager = fm;
        }

        /**
         * Titles come from TabInfo. The fragment class and arguments are used later by a(int).
         */
        public void addTab(String title, Class<? extends Fragment> clss, Bundle args) {
            TabInfo tab = new TabInfo(clss, args, title);
            tabs.add(tab);
            c();
        }

        public void clearTabs(){
            tabs.clear();
            c();
        }

        /**
         * Returns the first live list fragment whose BookMode is "FreePrintsBooks", the value
         * a(int) stamps on it. Returns null if that page has not been created.
         */
        public Fragment getFreePrintsFragment(){
            Fragment freePrintsFragement = null;
            if(fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0){
                for (Fragment f : fragmentManager.getFragments()){
                    if(f instanceof WDMyProjectBookListFragment && ((WDMyProjectBookListFragment)f).getBookMode().equals("FreePrintsBooks")){
                        freePrintsFragement = f;
                        break;
                    }
                }
            }
            return freePrintsFragement;
        }

        /**
         * Matches by class alone, since only the purchased tab uses
         * WDMyProjectBookListPurchasedFragment.
         */
        public Fragment getPurchasedFragment(){
            Fragment purchasedFragement = null;
            if(fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0){
                for (Fragment f : fragmentManager.getFragments()){
                    if(f instanceof WDMyProjectBookListPurchasedFragment){
                        purchasedFragement = f;
                        break;
                    }
                }
            }
            return purchasedFragement;
        }

        /**
         * Returns the first live list fragment whose BookMode is "InProgress", or null. The
         * free-prints tab uses the same class, so the mode check tells the two apart.
         */
        public Fragment getInProgressFragment(){
            Fragment inProgressFragment = null;
            if( fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0){
                for (Fragment f : fragmentManager.getFragments()){
                    if(f instanceof WDMyProjectBookListFragment && ((WDMyProjectBookListFragment)f).getBookMode().equals("InProgress")){
                        inProgressFragment = f;
                        break;
                    }
                }
            }
            return inProgressFragment;
        }

        @Override
        public Fragment a(int position) {
            try {
                TabInfo tab = tabs.get(position);
                Fragment f = Fragment.instantiate(context, tab.fragmentClass.getName(), tab.arguments);
                String bookMode = "";

                // addTabs passes null arguments, so a bundle must be created before the put calls
                // below.
                if (f.getArguments() == null) {
                    f.setArguments(new Bundle());
                }

                ArrayList<PhotoBookManager.BookRecord> prints = PremadeBookManager.getInstance().getBooks();
                if (com.zalrolix.wrenda.info.AccountManager.hasLogin() && ((!TextUtils.isEmpty(com.zalrolix.wrenda.info.AccountManager.getLastOrderNo())) || (prints != null && prints.size() > 0))) {
                    if (showPremadeTab) {
                        if (position == 0) {
                            bookMode = "FreePrintsBooks";
                        } else if (position == 1) {
                            bookMode = "InProgress";
                        } else if (position == 2) {
                            // Purchased pages default to from_my_books. The subJump "purchased"
                            // switches this to from_my_orders.
                            f.getArguments().putString("from_where", "from_my_books");

                            if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased"))
                                f.getArguments().putString("from_where", "from_my_orders");

                            bookMode = "Purchased";
                        }
                    } else {
                        if (position == 0) {
                            bookMode = "InProgress";
                        } else if (position == 1) {
                            f.getArguments().putString("from_where", "from_my_books");

                            if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased"))
                                f.getArguments().putString("from_where", "from_my_orders");

                            bookMode = "Purchased";
                        }
                    }
                } else if (!com.zalrolix.wrenda.info.AccountManager.hasLogin()) {
                    if (position == 0) {
                        bookMode = "InProgress";
                    }
                } else {
                    if (position == 0) {
                        bookMode = "InProgress";
                    } else if (position == 1) {
                        f.getArguments().putString("from_where", "from_my_books");

                        if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased"))
                            f.getArguments().putString("from_where", "from_my_orders");

                        bookMode = "Purchased";
                    }
                }
                // Stays empty when the position matches no case above.
                f.getArguments().putString("BookMode", bookMode);

                // getArguments() here is the outer fragment's bundle, so a non-empty order_item
                // argument is passed on to every page.
                if (getArguments() != null) {
                    String orderItem = getArguments().getString("order_item");
                    if (!TextUtils.isEmpty(orderItem)) {
                        f.getArguments().putString("order_item", orderItem);
                    }
                }
                return f;
            }catch (Exception ex){
                ex.printStackTrace();
                return new Fragment();
            }
        }

        @Override
        public int b() {
            if (tabs != null) {
                return tabs.size();
            }
            return 0;
        }

        @Override
        public CharSequence c(int position) {
            return tabs.get(position % tabs.size()).title;
        }

        @Override
        public int a(Object object) {
            // -2 (position none) makes the pager recreate every page when the data set changes
            return -2;
        }
    }

    /**
     * Tab rule: logged in with a last order number or premade books gives 3 tabs when
     * isShowPremadeTab is true, otherwise 2. Logged in without either gives 2 tabs. Logged out
     * gives only In Progress. Titles come from string resources, so this needs an attached
     * fragment.
     */
    private void addTabs(boolean isShowPremadeTab) {
        ArrayList<PhotoBookManager.BookRecord> prints = PremadeBookManager.getInstance().getBooks();

        if( com.zalrolix.wrenda.info.AccountManager.hasLogin() && ((!TextUtils.isEmpty(com.zalrolix.wrenda.info.AccountManager.getLastOrderNo()))||(prints != null && prints.size() > 0)))
        {
            if( isShowPremadeTab ) {
                pagerAdapter.addTab(getString(R.string.TXT_FREEPRINTS_BOOKS), WDMyProjectBookListFragment.class, null);
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), WDMyProjectBookListFragment.class, null);
                pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), WDMyProjectBookListPurchasedFragment.class, null);
            } else {
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), WDMyProjectBookListFragment.class, null);
                pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), WDMyProjectBookListPurchasedFragment.class, null);
            }
        } else {
            if (com.zalrolix.wrenda.info.AccountManager.hasLogin())
            {
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), WDMyProjectBookListFragment.class, null);
                pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), WDMyProjectBookListPurchasedFragment.class, null);
            }
            else
            {
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), WDMyProjectBookListFragment.class, null);
            }
        }
    }

    /**
     * Page indexes shared by the tab listener, the menu and the refresh methods. Each is -1 when
     * that tab is absent.
     */
    public static class TabPositions {
        public int freePrintsIndex = -1;
        int inProgressIndex = -1;
        int purchasedIndex = -1;
    }

    /**
     * Computes the indexes with the same rule as addTabs and must run whenever the tab set
     * changes. For example, logged in with premade books but showPremadeTab false gives free -1,
     * in progress 0, purchased 1.
     */
    private void updateTabPositions()
    {
        int freePrintsIndex = -1;
        int inProgressIndex = -1;
        int purchasedIndex = -1;

        ArrayList<PhotoBookManager.BookRecord> prints = PremadeBookManager.getInstance().getBooks();
        if(com.zalrolix.wrenda.info.AccountManager.hasLogin() && ((!TextUtils.isEmpty(com.zalrolix.wrenda.info.AccountManager.getLastOrderNo()))||(prints != null && prints.size() > 0))) {
            if( showPremadeTab ) {
                freePrintsIndex = 0;
                inProgressIndex = 1;
                purchasedIndex = 2;
            }
            else {
                inProgressIndex = 0;
                purchasedIndex = 1;
            }
        } else {
            if(com.zalrolix.wrenda.info.AccountManager.hasLogin()) {
                inProgressIndex = 0;
                purchasedIndex = 1;
            }
            else {
                inProgressIndex = 0;
            }
        }

        tabPositions.freePrintsIndex = freePrintsIndex;
        tabPositions.inProgressIndex = inProgressIndex;
        tabPositions.purchasedIndex = purchasedIndex;

        if( tabLayout != null ) {
            // Only the logged-out layout has just the in-progress tab, and there the tab strip is
            // hidden.
            if( inProgressIndex >= 0 && freePrintsIndex < 0 && purchasedIndex < 0 )
                tabLayout.setVisibility(View.GONE);
            else
                tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the stored Instagram token at most until one expired-token dialog has been shown. A
     * token already flagged as expired shows the dialog at once. Otherwise a live request tests
     * the token in the background.
     */
    private void checkInstagramToken() {
        // Return if not login through us
       if( !com.zalrolix.wrenda.info.AccountManager.hasLogin() ) return;
       if( tokenExpiredShown ) return;

        if (com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.isTokenExpired()) {
            showInstagramAuthDialog();
        } else {
            if( com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.hasLoggedIn() && !TextUtils.isEmpty(com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.readToken()) ) {

                // The media request URL is filled from the library's format with the fields and
                // the stored token.
                String url = String.format(com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.mediaUrlFormat, com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.mediaFields, com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.readToken());

                new BackgroundTask() {
                    // Carries the result from doInBackground to onFinished.
                    private boolean tokenExpired = false;

                    @Override
                    protected void doInBackground() {
                        JSONObject json = HttpHelper.getContainsError(url);
                        LogUtil.d(TAG, "onSuccess: json = "+ json);

                        // Only a meta.error_type equal to OAuthAccessTokenException, ignoring
                        // case, counts as expiry. A null response or any other error leaves the
                        // token as it is.
                        if (json != null && json.optJSONObject("meta") != null && "OAuthAccessTokenException".equalsIgnoreCase(json.optJSONObject("meta").optString("error_type"))) {
                            tokenExpired = true;
                        }
                    }

                    @Override
                    protected void onFinished() {
                        if (tokenExpired) {
                            // The token is flagged and signed out even if the fragment has since
                            // detached.
                            com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.setTokenExpired(true);
                            com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.signout();
                            // tokenExpiredShown is set only when the dialog can actually be shown,
                            // so a detached fragment will try again on a later resume.
                            if (getActivity() != null && isAdded()) {
                                tokenExpiredShown = true;
                                showInstagramAuthDialog();
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Shows the login layout and the progress bar before loading the authorize URL. Does nothing
     * if initAuth has not set up the WebView, or after releaseResources has cleared it.
     */
    public void startInstagramAuth() {
        if(authWebView != null ) {
            showAuthLayout(true);
            String title = AppStrings.getString(R.string.TXT_LOGIN)+"...";
            String message = AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG);
            showProgress(title, message);
            authWebView.requestFocus(View.FOCUS_DOWN);
            String url = getAuthorizeUrl();
            // getAuthorizeUrl returns null when a token is already stored, and then nothing is
            // loaded.
            if (url != null && url.length() > 0) {
                authWebView.loadUrl(url);
            }
            authWebView.requestFocus(View.FOCUS_DOWN);
        }
    }

    private void onAuthDialogCanceled() {
        showAuthLayout(false);
    }

    /**
     * OK starts the embedded login. No Thanks just closes the dialog. Cancelling, for example with
     * back, hides the auth layout.
     */
    private void showInstagramAuthDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());
        ad.setTitle(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_TITLE).
                setMessage(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_MESSAGE).
                setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startInstagramAuth();
                    }
                }).setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onAuthDialogCanceled();
            }
        });
        ad.show();
    }

    /**
     * Sets up the hidden auth layout, progress bar and WebView. It runs after initView in
     * onCreateView. JavaScript is enabled because the login pages are loaded in this view, and
     * password saving is turned off.
     */
    private void initAuth(View container) {
        if( container == null ) {
            LogUtil.e( TAG, "initAuth--->view==null!" );
            return;
        }

        authLayout = (FrameLayout) container.findViewById(R.id.layout_auth);
        progressBar = (ProgressBar) container.findViewById(R.id.progressIndicator);
        authWebView = (WebView) container.findViewById(R.id.web);
        authWebView.getSettings().setUseWideViewPort(true);
        authWebView.getSettings().setJavaScriptEnabled(true);
        authWebView.getSettings().setSavePassword(false);
        authWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //load url in internal WebView
                if (destroyed) return false;

                if (url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com")) {
                    hideProgress();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if( destroyed ) return;

                super.onPageFinished(view, url);
                hideProgress();

                // If decoding fails, the empty string matches neither branch below, so the page is
                // ignored.
                String decodedUrl = "";
                try {
                    decodedUrl = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A redirect carrying a code query parameter is passed to sGetToken as the full
                // decoded URL.
                if( decodedUrl.contains(com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.redirectUri + "?code=")) {
                    com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.sGetToken(decodedUrl);
                } else if(decodedUrl.startsWith(com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.redirectUri)) {
                    int errIndex = decodedUrl.indexOf("error");//Need to deal with error
                }
            }


        });
    }

    private void showAuthLayout(boolean bshow) {
        if (bshow) {
            authLayout.setVisibility(View.VISIBLE);
        } else {
            authLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when a token is already stored. Only the redirect URI is URL-encoded before
     * being placed in the format, together with the app id and scope.
     */
    public String getAuthorizeUrl() {
        String url = null;
        String token = com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.readToken();
        if (token == null || token.length() <= 0) {
            try {
                url = String.format(com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.authorizeUrlFormat, com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.appId, URLEncoder.encode(com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.redirectUri, "UTF-8"), com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource.scope);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Only makes the progress bar visible.
     */
    private void showProgress(String title, String detail) {
        if (progressBar != null) {
            if (progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from both WebView callbacks; does nothing if the bar is already hidden.
     */
    private void hideProgress() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE)
                progressBar.setVisibility(View.GONE);
        }
    }
}
