/*
 * Runs an Instagram OAuth login in a WebView. onCreate sets up the WebView and then posts
 * showNotificationDialog, which loads the authorize URL built from InstagramPhotoSource settings
 * when no token is stored. Every finished page is URL-decoded, and when it is the redirect URI
 * carrying a code parameter it is passed to InstagramPhotoSource.sGetToken. The loginFinished
 * flag, set in releaseResources, makes both WebView callbacks skip their login handling.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramPhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrendafr.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class WDInstagramLoginActivity extends FBYActivity {
    private static final String TAG = "WDInstagramLoginActivity";

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by releaseResources; once true, the WebView callbacks return before doing any login
     * work.
     */
    private boolean loginFinished = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_login);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.e(true);
            bar.b(true);
            bar.a(true);
        }

        setTitle(AppStrings.getString(R.string.TXT_LOGIN));

        // Init views
        setupWebView();

        // Posting defers the load until after onCreate has returned and the current message has
        // finished.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                showNotificationDialog();
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    // Action bar

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The home (up) button is treated like Back, while the result still comes from the
        // superclass.
        if (menuItemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void releaseResources() {
        // Clearing the WebView reference turns showNotificationDialog into a no-op afterwards.
        webView = null;
        loginFinished = true;
    }

    public void showNotificationDialog() {
        if (webView != null) {
            showProgress(AppStrings.getString(R.string.TXT_LOGIN) + "...",
                    AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            webView.requestFocus(View.FOCUS_DOWN);

            // buildLoginUrl returns null when a token is already stored; then nothing is loaded,
            // but focus is still requested.
            String url = buildLoginUrl();
            if (url != null && url.length() > 0) {
                webView.loadUrl(url);
            }
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    private void setupWebView() {
        progressBar = findViewById(R.id.progressIndicator);

        webView = findViewById(R.id.web);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Stops the WebView from offering to store passwords typed into the login form.
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (loginFinished) {
                    return false;
                }

                // Returning false lets the WebView load every URL itself; this method only hides
                // the progress bar when navigation reaches the Instagram OAuth or Google accounts
                // pages.
                if (url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com")) {
                    hideProgress();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loginFinished) {
                    return;
                }
                super.onPageFinished(view, url);
                hideProgress();

                // Stays empty if decoding fails, so neither branch below matches.
                String decodedUrl = "";
                try {
                    decodedUrl = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Example: a finished page at redirectUri + "?code=abc" passes the whole decoded
                // URL to sGetToken.
                if (decodedUrl.contains(InstagramPhotoSource.redirectUri + "?code=")) {
                    InstagramPhotoSource.sGetToken(decodedUrl);
                } else {
                    if (decodedUrl.startsWith(InstagramPhotoSource.redirectUri)) {
                        decodedUrl.indexOf("error");
                    }
                }
            }
        });
    }

    public String buildLoginUrl() {
        String url = null;

        String token = InstagramPhotoSource.readToken();
        // A null or empty stored token counts as no token.
        if (token == null || token.length() <= 0) {
            try {
                // The redirect URI is URL-encoded because it sits inside the query string; the
                // arguments fill authorizeUrlFormat in the order app id, encoded redirect URI,
                // scope.
                url = String.format(InstagramPhotoSource.authorizeUrlFormat, InstagramPhotoSource.appId, URLEncoder.encode(InstagramPhotoSource.redirectUri, "UTF-8"), InstagramPhotoSource.scope);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    private void showProgress(String title, String message) {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
