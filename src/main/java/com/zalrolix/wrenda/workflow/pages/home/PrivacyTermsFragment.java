/*
 * Shows the FAQ page as the only tab of a pager inside a fragment, reusing the privacy/terms
 * layout but hiding that layout's own action bar and the host activity's home button. newInstacne
 * stores the starting page under "SelectPage", and onCreateView moves the pager there, falling
 * back to 0. Each page is a WebViewFragment built through the child fragment manager, with this
 * fragment as its page listener, so onSelected calls come back here. The page index is written to
 * preferences on pause and on stop. When the host is a BaseActivity, its app bar is flat while
 * this fragment is resumed and returns to 5dp on stop.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

/**
 * Shows the FAQ page in a tab pager.
 */
public class PrivacyTermsFragment extends FBYBaseFragment implements  ViewPager.OnPageChangeListener, PageListener {
    /**
     * Last page reported through onSelected; it is stored here only.
     */
    private int pendingPage;
    /**
     * Taken from the "SelectPage" argument or set to 0, then written to preferences on pause and
     * on stop.
     */
    private int selectedPage;
    protected ViewPager viewPager;
    private ActionBar actionBar;
    protected FaqPagerAdapter pagerAdapter;
    /**
     * Assigned only by newInstacne.
     */
    private Context context;

    public PrivacyTermsFragment() {
    }

    /**
     * The starting page goes into the arguments bundle, which the framework keeps when it
     * recreates the fragment; the context field is set directly on the instance.
     */
    public static PrivacyTermsFragment newInstacne(Context context, int selected)
    {
        PrivacyTermsFragment fragment = new PrivacyTermsFragment();
        Bundle args = new Bundle();
        args.putInt("SelectPage", selected);
        fragment.setArguments(args);
        fragment.context = context;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_privacy_terms, container, false);
        // The layout's own action bar view is hidden because the host activity's action bar is the
        // one in use.
        v.findViewById(R.id.actionbar).setVisibility(View.GONE);

        viewPager = v.findViewById(R.id.privacyterms_viewpager);

        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException.
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.a(true);
            // Hide the home button and its parent
            View homeView = getActivity().findViewById(android.R.id.home);
            if (homeView != null) {
                if (homeView.getParent() != null) {
                    ((View)homeView.getParent()).setVisibility(View.GONE);
                }
                homeView.setVisibility(View.GONE);
            }
        }

        // Lets this fragment take part in the host's options menu.
        setHasOptionsMenu(true);

        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        pagerAdapter = new FaqPagerAdapter(getActivity(), getChildFragmentManager());
        // Only one tab is added, so the pager's count is 1.
        pagerAdapter.addTab(AppStrings.getString(R.string.FAQs), ServerConfig.urlFAQ());

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        viewPager.setAdapter(pagerAdapter);

        try {
            // getArguments is null when the fragment was built without newInstacne; the resulting
            // exception is caught and the page falls back to 0.
            Bundle bundle = this.getArguments();
            selectedPage = bundle.getInt("SelectPage");
        } catch (Exception e) {
            selectedPage = 0;
            PhotobookLogger.error(e.toString());
        }

        // The starting page is applied at once, while the view is built.
        viewPager.setCurrentItem(selectedPage);

        return v;
    }

    /**
     * Keeps addresses and titles in two lists that share an index, so both lists must always be
     * added to together.
     */
    private class FaqPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<String> urls = new ArrayList<String>();
        private ArrayList<String> titles = new ArrayList<String>();

        private Context context;

        public FaqPagerAdapter(FragmentActivity activity, FragmentManager fm) {
            super(fm);
            context = activity;
        }

        public void addTab(String title, String url) {
            urls.add(url);
            titles.add(title);
            c();
        }

        @Override
        public Fragment a(int position) {
            WebViewFragment webFragment = WebViewFragment.newInstacne(context, 0, urls.get(position));
            // Making this fragment the page listener routes the web page's onSelected calls to the
            // method below; targetId records which position the page sits at.
            webFragment.pageListener = PrivacyTermsFragment.this;
            webFragment.targetId = position;
            return webFragment;
        }

        @Override
        public int b() {
            return urls.size();
        }

        @Override
        public CharSequence c(int position) {
            int index = position % titles.size();
            // The modulo wraps the position into range, and the title is returned in upper case,
            // for example "FAQs" becomes "FAQS".
            return titles.get(index).toUpperCase();
        }
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    public void onPause() {
        AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onPause();
    }

    @Override
    public void onStop() {
        // The page is saved again on stop as well as on pause.
        AppPreferences.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onStop();
        // The elevation changes only when the host is a BaseActivity that has an app bar.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            if(((BaseActivity) getActivity()).getAppBar() != null){
                ((BaseActivity) getActivity()).getAppBar().setElevation(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.instance().getInt("PrivacyTerms_page_number", selectedPage);
        if (actionBar != null) {
            actionBar.a(true);
        }
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            if(((BaseActivity) getActivity()).getAppBar() != null){
                ((BaseActivity) getActivity()).getAppBar().setElevation(0);
            }
        }
    }

    @Override
    public void onSelected(int page) {
        // Records the reported page, then moves the pager to index 1 if the view exists.
        pendingPage = page;
        if (viewPager != null) viewPager.setCurrentItem(1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().b(position);
    }
}
