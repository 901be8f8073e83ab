package com.zalrolix.wrenda.tools;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view client of the app's web pages: pages load only over valid TLS; a certificate
 * error cancels the load.
 */
public class TLSCompatibleWebViewClient extends WebViewClient {
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
