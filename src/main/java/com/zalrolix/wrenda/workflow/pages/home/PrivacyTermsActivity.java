/*
 * Shows the privacy policy and the terms pages as two swipeable tabs, each a WebViewFragment that
 * gets its page address under "WebData" from ServerConfig. The launching intent's "SelectPage"
 * extra picks the first tab shown, with 0 as the fallback. That index is written to preferences on
 * pause and applied to the pager on each resume. Back and the up button both finish with
 * RESULT_OK. The app bar is flat while the screen is started and gets 5dp of elevation again on
 * stop.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.model.TabEntry;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

/**
 * Shows the privacy policy and the terms pages as tabs.
 */
public class PrivacyTermsActivity extends FBYActivity{
    /**
     * Holds this activity, assigned first in onCreate, so later lookups such as the title string
     * have a context.
     */
    protected Context context;
    public static String policyTermsAction = "android.intent.action.policyterms";
    protected ViewPager viewPager;
    protected PrivacyTermsActivity.TermsPagerAdapter pagerAdapter;
    /**
     * Index of the tab to show: 0 is privacy, 1 is terms, following the order of the addTab calls
     * in onCreate.
     */
    private int selectedPage;
    /**
     * Read only by the adapter when it builds a tab fragment; this class never assigns it.
     */
    private String forwardPage;
    private ActionBar actionBar;

    public PrivacyTermsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.fragment_privacy_terms);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b(true);
            // The title is set only when a support action bar exists.
            setTitle(context.getResources().getString(R.string.privacy_terms));
        }

        viewPager = findViewById(R.id.privacyterms_viewpager);
        // The adapter takes this activity so it can use its support fragment manager and context.
        pagerAdapter = new PrivacyTermsActivity.TermsPagerAdapter(this);

        Bundle privacyData = new Bundle();
        privacyData.putString("WebData", ServerConfig.urlForStaticPage("privacy_policy.php"));
        // Both tabs use the same fragment class and differ only in the "WebData" address, so tab
        // order alone fixes which page each index shows.
        pagerAdapter.addTab(AppStrings.getString(R.string.TXT_TAB_PRIVACY), WebViewFragment.class, privacyData);

        Bundle termsData = new Bundle();
        termsData.putString("WebData", ServerConfig.urlForStaticPage("terms.php"));
        pagerAdapter.addTab(AppStrings.getString(R.string.TXT_TAB_TERMS), WebViewFragment.class, termsData);


        // The adapter is attached after both tabs are added, so the pager starts with a count of
        // 2.
        viewPager.setAdapter(pagerAdapter);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // getExtras returns null when the intent has no extras, and getInt then throws; the catch
        // logs this and falls back to page 0. Extras without "SelectPage" also give 0.
        try {
            Bundle bundle = this.getIntent().getExtras();
            selectedPage = bundle.getInt("SelectPage");
        } catch (Exception e) {
            selectedPage = 0;
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK, so the caller sees the same result whether the user
        // pressed back or the up button.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.instance().getInt("PrivacyTerms_page_number", selectedPage);
        // Runs on every resume, so returning to the screen always shows selectedPage; for example,
        // a launch with SelectPage 1 opens and reopens on the terms tab.
        viewPager.setCurrentItem(selectedPage);
        AnalyticsTracker.sendTaplyticsView(this, "Home-PrivacyTerms");
    }

    /**
     * The empty body means the base class's drawer release does nothing for this screen.
     */
    @Override
    protected void releaseDrawer()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (getAppBar() != null) {
            // The app bar is flat, at 0dp, while this screen is visible; onStop restores 5dp.
            getAppBar().setElevation(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.0F));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getAppBar() != null) {
            getAppBar().setElevation(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button takes the same path as back, including RESULT_OK.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            AppContext.CommangMenuOperation(this, this, 0, item);
        }
        // Returns true for every item, including those passed to the shared menu handler.
        return true;
    }

    /**
     * Keeps one TabEntry per tab and builds each tab's fragment from the entry's class name and
     * arguments when the pager asks for it.
     */
    private class TermsPagerAdapter extends FragmentPagerAdapter {

        private final ArrayList<TabEntry> tabs = new ArrayList<TabEntry>();
        private final Context context;

        public TermsPagerAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
            this.context = activity;
        }

        public void addTab(String title, Class<? extends Fragment> fragmentClass, Bundle arguments) {
            TabEntry info = new TabEntry(fragmentClass, arguments, title);
            tabs.add(info);
            c();
        }

        @Override
        public Fragment a(int position) {
            try {
                TabEntry tabInfo = tabs.get(position);
                // An out-of-range position or a failed instantiation is caught below, and a plain
                // empty Fragment is returned instead.
                Fragment f = Fragment.instantiate(context, tabInfo.fragmentClass.getName(), tabInfo.arguments);

                // When forwardPage is set, every tab gets it under "ForwardPage" with each
                // "com.zalrolix.wrenda." removed, e.g. "com.zalrolix.wrenda.Foo" becomes "Foo".
                if (forwardPage != null) {
                    // A bundle is created for a tab that has no arguments, so the forward page can
                    // still be added to it.
                    if (f.getArguments() == null) {
                        f.setArguments(new Bundle());
                    }
                    f.getArguments().putString("ForwardPage", forwardPage.replace("com.zalrolix.wrenda.", ""));
                }

                return f;
            } catch (Exception ex) {
                return new Fragment();
            }
        }

        @Override
        public int b() {
            if(tabs != null){
                // After onCreate this is 2.
                return tabs.size();
            }
            return 0;
        }

        @Override
        public CharSequence c(int position) {
            // The modulo keeps the index in range: with 2 tabs, position 3 gives index 1, the
            // terms title. With no tabs, the modulo by zero throws ArithmeticException.
            int index = position % tabs.size();
            return tabs.get(index).title;
        }
    }

}
