/*
 * Adapts the promo overlay dialog to a narrower set of hooks. Each overridden hook of the parent
 * only forwards to a hook here: the URL to getPageUrl, a deep link to onUrlLoaded, a login request
 * to onLoginClicked. Subclasses supply the URL and override only the optional no-op hooks they
 * need.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;

/**
 * The promo overlay web dialog under the names the promo overlay manager uses: the page URL, a
 * followed app link, the login link and the close button map onto the hooks of
 * {@link PromoOverlayDialog}.
 */
public abstract class PromoWebDialog extends PromoOverlayDialog {

    public PromoWebDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected abstract String getPageUrl();

    /**
     * No-op unless overridden; it receives each URL the parent reports through onDeepLink.
     */
    protected void onUrlLoaded(String url) {
    }

    protected void onLoginClicked() {
    }

    /**
     * Final, so a subclass cannot bypass getPageUrl; getPageUrl is the only way to set the URL.
     */
    @Override
    protected final String getPromoUrl() {
        return getPageUrl();
    }

    @Override
    protected void onDeepLink(String url) {
        onUrlLoaded(url);
    }

    @Override
    protected void onLoginRequested() {
        onLoginClicked();
    }

    /** Fits the dialog to the screen again, e.g. after the window was resized. */
    public void adjustResize() {
        resizeToScreen();
    }
}
