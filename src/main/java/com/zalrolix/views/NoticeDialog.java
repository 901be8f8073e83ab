/*
 * Wraps a fresh WebView in a dialog each time it is shown and loads whatever URL the subclass
 * gives at that moment.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog that shows a notice web page; subclasses name the page's URL. Full screen unless
 * asked to float.
 */
public abstract class NoticeDialog extends Dialog {

    public NoticeDialog(Activity activity, boolean floating) {
        // Floating uses the light dialog theme; otherwise the light no-action-bar theme fills the
        // screen.
        super(activity, floating ? android.R.style.Theme_DeviceDefault_Light_Dialog
                : android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    }

    protected abstract String getUrl();

    @Override
    public void show() {
        WebView webView = new WebView(getContext());
        // With a WebViewClient set, links followed inside the page load in this view instead of
        // leaving the app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(getUrl());
        super.show();
    }
}
