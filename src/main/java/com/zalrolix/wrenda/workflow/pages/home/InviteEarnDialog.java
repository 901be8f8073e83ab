/*
 * Dialog that shows a static info page in a WebView and keeps its content hidden until the page
 * has finished loading. The page depends on an account variation check and the app's country: the
 * baseline variation, or any country other than the US or UK, gets one page, and every other case
 * gets the alternative page.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrendafr.R;

public class InviteEarnDialog extends Dialog {
    private LinearLayout contentLayout;
    private WebView webView;

    public InviteEarnDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);

        // CountryManager is updated before the country checks below run.
        CountryManager.sharedManager().update();
        contentLayout = (LinearLayout) findViewById(R.id.fragment_webview_layout);
        // INVISIBLE keeps the layout's space while hiding it; onPageFinished makes it visible.
        contentLayout.setVisibility(View.INVISIBLE);

        webView = (WebView) findViewById(R.id.fragment_webview_web);
        // A color of 0 is fully transparent, so the dialog background shows through the page.
        webView.setBackgroundColor(0);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {
            // Returning true cancels every navigation the page itself starts, so the dialog stays
            // on its one page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                contentLayout.setVisibility(View.VISIBLE);
            }

        });
        if (AccountManager.isVariationBaseline("invite_earn") || (!AppStrings.isUS() && !AppStrings.isUK())) {
            webView.loadUrl(ServerConfig.urlForStaticPage("invite_earn_info.php"));
        } else {
            webView.loadUrl(ServerConfig.urlForStaticPage("invite_earn_info_free_8_10.php"));
        }
    }
}
