/*
 * Loads a URL in a WebView and shows a progress bar until a page finishes, then reveals the
 * WebView. newInstacne stores the arguments, and onCreate reads them before onCreateView uses
 * them. PageClient routes navigation the page starts: authorize links load in place, privacy links
 * either load in place or go to a PageListener, and every other link opens in an external
 * activity. FullscreenChromeClient swaps the WebView for a container that holds the page's custom
 * view.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrendafr.R;

public class WebViewFragment extends FBYBaseFragment {

    /**
     * When set, privacy links switch pages through this listener instead of loading in place, and
     * targetId is the index it receives.
     */
    public PageListener pageListener;
    public int targetId;
    /**
     * Held only on this instance, not in the arguments bundle.
     */
    public Context hostContext;

    private String url;
    private boolean hasOwnMenu;
    WebView webView;
    private ProgressBar progressBar;
    private FullscreenChromeClient chromeClient;
    private FrameLayout videoContainer;

    public static WebViewFragment newInstacne(Context context, int resourceid, String url) {
        // The shorter overload sets needMenu to true.
        return newInstacne(context, resourceid, url, true);
    }

    public static WebViewFragment newInstacne(Context context, int resourceid, String url, boolean needMenu) {
        WebViewFragment f = new WebViewFragment();

        Bundle b = new Bundle();
        b.putInt("BackgroundResourceID", resourceid);
        b.putString("WebData", url);
        // HasOwnMenu is read in onCreate and passed to setHasOptionsMenu in onCreateView.
        b.putBoolean("HasOwnMenu", needMenu);
        f.setArguments(b);
        f.hostContext = context;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        progressBar = rootView.findViewById(R.id.fragemnt_webivew_indicator);
        // The progress bar stays visible and the WebView hidden until PageClient.onPageFinished
        // swaps them.
        progressBar.setVisibility(View.VISIBLE);
        webView = rootView.findViewById(R.id.fragment_webview_web);
        webView.setVisibility(View.GONE);
        videoContainer = (FrameLayout) rootView.findViewById(R.id.video_view);

        setHasOptionsMenu(hasOwnMenu);

        if (webView != null) {
            webView.setWebViewClient(new PageClient());
            chromeClient = new FullscreenChromeClient();
            webView.setWebChromeClient(chromeClient);
            // Blocks insecure HTTP subresources on HTTPS pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
        }

        return rootView;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // The current page is fetched again after a configuration change.
            webView.reload();
        }
    }

    private class PageClient extends TLSCompatibleWebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs beginning with the bare text authorize load inside the WebView.
            if (url.startsWith("authorize")) {
                return false;
            }
            // With no listener, the URL is remembered, the activity title is changed and false
            // lets the WebView load it; if getActivity returns null the catch absorbs the error.
            if (url.contains("mobile_client_internal_jump=privacy")) {
                if (pageListener == null) {
                    try {
                        WebViewFragment.this.url = url;
                        getActivity().setTitle(AppStrings.getString(R.string.TXT_TAB_PRIVACY));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                } else {
                    // With a listener, the host switches to targetId and the true returned below
                    // cancels the load.
                    pageListener.onSelected(targetId);
                }
            } else {
                // Any other link is handed to the system as a VIEW intent; if no app handles it,
                // the exception is printed and the WebView stays on its page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                FragmentActivity activity = WebViewFragment.this.getActivity();
                if (activity != null) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished page, not just the first.
            progressBar.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private class FullscreenChromeClient extends WebChromeClient {
        /**
         * The custom view the page requests replaces the WebView inside videoContainer.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            videoContainer.removeAllViews();
            videoContainer.addView(view);
            videoContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        /**
         * Empties the container and shows the WebView again.
         */
        public void onHideCustomView() {
            super.onHideCustomView();
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads url and hasOwnMenu from the arguments written by newInstacne; without arguments they
     * keep their defaults of null and false.
     */
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("WebData");

            hasOwnMenu = args.getBoolean("HasOwnMenu");


        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void cleanUp() {

    }

    /**
     * Always false, so the host activity handles Back itself.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
