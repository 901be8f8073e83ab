/*
 * Shows a promotional web page in a non-cancellable dialog sized to a fixed 280:390 frame.
 * Subclasses supply the page address and can react to app links, Instagram login requests and the
 * close button. onCreate inflates the layout, sizes the views, configures the WebView and then
 * loads getPromoUrl(). The WebView client routes each navigation by scheme and query: to the
 * hooks, to a social-book photo import, to an external app, or back to the WebView. refresh
 * replaces a showing overlay with a new one for another URL.
 */
package com.zalrolix.wrenda.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendafr.R;

public abstract class PromoOverlayDialog extends Dialog {

    /**
     * Kept as passed to the constructor. The social-book branch casts it to FragmentActivity, so
     * that path needs an activity context.
     */
    private Context context;
    private WebView webView;
    private ImageView closeButton;
    private ViewGroup contentLayout;

    protected abstract String getPromoUrl();

    public String getUrl() {
        return getPromoUrl();
    }

    public PromoOverlayDialog(Context context) {
        super(context, R.style.WebViewDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_promo_overlay);
        CountryManager.sharedManager().prepare();

        contentLayout = findViewById(R.id.content_layout);
        webView = findViewById(R.id.fragment_webview_web);
        closeButton = findViewById(R.id.image_close);

        // Must run after the findViewById calls, because setViewSize writes layout params on
        // contentLayout and webView.
        updateLayoutSize();

        // clearCache(true) also removes disk-cached files, so each open fetches the page fresh.
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is on for the page, and MIXED_CONTENT_NEVER_ALLOW stops an https page from
        // loading http resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Fully transparent, so the dialog's own layout shows behind the page.
        webView.setBackgroundColor(0x00000000);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // App-scheme links other than the social-book jump are handed to onAppLinkClicked,
                // and the dialog closes.
                if ((url.startsWith("wrenda://") || url.startsWith("wrendaapp://") || url.startsWith("wrendaapp://"))
                        && !url.startsWith("wrenda://open?jump=social_book")) {
                    onAppLinkClicked(url);
                    dismiss();
                }
                else if (url.startsWith("wrenda://open?jump=social_book")) {
                    if (context != null) {
                        if (url.contains("instagram")) {
                            // Launch Instagram photo import page
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, PhotoSource.Instagram);
                        } else {
                            // Launch Facebook photo import page
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, PhotoSource.Facebook);
                        }

                    }
                }
                else if (url.endsWith("jump=login_instagram")) {
                    onLoginInstagramRequested();
                    dismiss();
                }
                else {
                    if (context != null) {
                        // auto_redirect=1 is the only case where the WebView loads the URL itself.
                        if (url.contains("auto_redirect=1")) {
                            // let the WebView load it itself
                            return false;
                        }

                        // Any other link opens through ACTION_VIEW and closes the dialog. If
                        // starting the activity throws, the stack trace is printed and the dialog
                        // stays open.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            context.startActivity(intent);
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.e(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                    }
                }

                // Returning true stops the WebView from loading the URL itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {}
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseRequested();
                dismiss();
            }
        });

        // The page loads only after the client and close button are set, so even the first
        // navigation is routed.
        webView.loadUrl(getPromoUrl());

        // The back button and outside touches do not close the dialog; only the close button or a
        // routed link does.
        this.setCancelable(false);

    }

    /**
     * Fits the 280×390 frame to the screen. Example: a 1080×2340 screen at density 3 has ratio
     * 2.17, which is above 390/280 ≈ 1.39, so width limits the size. Content is then 1080 − 132 =
     * 948 wide and 948×390/280 ≈ 1320 high; adding 36 px of padding per side gives a 1020×1392
     * outer layout.
     */
    public void updateLayoutSize() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float contentWidth, contentHeight;

        float screenWidth = dm.widthPixels;
        float screenHeight = dm.heightPixels;

        float horizontalMargin = 44f;
        float topBottomMargin = 79f;
        float frameWidth = 280f;
        float frameHeight = 390f;
        if (screenHeight / screenWidth > frameHeight / frameWidth) {
            contentWidth = screenWidth - horizontalMargin * dm.density;
            contentHeight = contentWidth * frameHeight / frameWidth;
        } else {
            contentHeight = screenHeight - topBottomMargin * dm.density;
            contentWidth = contentHeight * frameWidth / frameHeight;
        }

        float padding = 12 * dm.density;
        setViewSize((int) (contentWidth + padding * 2), (int) (contentHeight + padding * 2),
                (int) contentWidth, (int) contentHeight);
    }

    /**
     * The first pair, which includes padding, goes to contentLayout. The second pair goes to the
     * WebView and its direct parent.
     */
    private void setViewSize(int contentWidth, int contentHeight, int containerWidth, int containerHeight) {
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.width = contentWidth;
        params.height = contentHeight;
        contentLayout.setLayoutParams(params);

        ViewGroup webViewContainer = (ViewGroup) webView.getParent();
        if (webViewContainer != null) {
            params = webViewContainer.getLayoutParams();
            params.width = containerWidth;
            params.height = containerHeight;
            webViewContainer.setLayoutParams(params);
        }

        params = webView.getLayoutParams();
        params.width = containerWidth;
        params.height = containerHeight;
        webView.setLayoutParams(params);
    }

    /**
     * Does nothing and returns null unless the given dialog is showing; otherwise it cancels that
     * dialog and shows a new one for url. The new overlay overrides none of the hooks, so its app
     * links, Instagram login and close button only dismiss it.
     */
    public static Dialog refresh(PromoOverlayDialog existingDialog, String url, Context context) {
        if (existingDialog == null || !existingDialog.isShowing()) {
            return null;
        }

        existingDialog.cancel();
        PromoOverlayDialog newOverlay = new PromoOverlayDialog(context) {
            @Override
            protected String getPromoUrl() {
                return url;
            }
        };

        newOverlay.setCancelable(false);
        newOverlay.show();

        return newOverlay;
    }

    /**
     * Override this method to handle app link clicks.
     *
     * @param url url clicked on the web page
     */
    protected void onAppLinkClicked(String url) {

    }

    /**
     * Empty by default; called just before the dialog dismisses on a login_instagram link.
     */
    protected void onLoginInstagramRequested() {

    }

    /**
     * Empty by default; runs before dismiss when the close button is tapped.
     */
    protected void onCloseRequested() {

    }
}
