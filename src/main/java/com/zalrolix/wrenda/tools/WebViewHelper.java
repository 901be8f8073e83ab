package com.zalrolix.wrenda.tools;

/**
 * Names the web view pages in the log.
 */
public final class WebViewHelper {
    private WebViewHelper() {
    }
}
