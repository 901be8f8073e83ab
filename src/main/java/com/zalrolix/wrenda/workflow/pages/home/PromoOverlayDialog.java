/*
 * Shows a promotional web page in a dialog sized to the screen, and sends taps on its links to app
 * screens, subclass hooks or external activities. onCreate finds the views, sizes them with
 * resizeToScreen, sets up the WebView and its link handler, and then loads the address from
 * resolveLocalUrl. Subclasses supply the promo address and may override the deep-link, login and
 * close hooks. Closing through a link is reported as a market event, and external link taps are
 * tracked through trackOverLayInfo.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrenda.tools.WebViewHelper;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class PromoOverlayDialog extends Dialog {

    private WebView webView;
    private ViewGroup contentLayout;
    private ImageView closeButton;
    private boolean dismissOnTouch;
    private Context context;

    /**
     * The context is kept so the link handler can start activities and open the social-book photo
     * picker.
     */
    public PromoOverlayDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_promo_overlay);

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int sw = metrics.widthPixels;
        float sd = metrics.density;
        int sh = metrics.heightPixels;
        float sd2 = metrics.density;

        contentLayout = findViewById(R.id.content_layout);
        webView = findViewById(R.id.fragment_webview_web);
        closeButton = findViewById(R.id.image_close);

        // This must run after the findViewById calls, because applyLayoutSize writes layout params
        // on contentLayout and webView.
        resizeToScreen();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // An https promo page may not load http resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Makes the page area transparent, so anything the page leaves unpainted shows the dialog
        // layout behind it.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if ( (url.startsWith("wrenda://") && !url.startsWith("wrenda://open?jump=social_book")) ||
                        url.startsWith("wrendaapp://") ||
                        url.startsWith("wrendaapp://") ) {

                    onDeepLink(url);
                    reportClose(url);
                    dismiss();
                } else if( url.startsWith("wrenda://open?jump=social_book") ){
                    // The cast below assumes the dialog was built with a FragmentActivity. The
                    // dialog stays open after the picker starts, and no close is reported.
                    if (null != context){
                        if(url.contains("instagram")) {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity)context, PhotoSource.Instagram);
                        }else{
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity)context, PhotoSource.Facebook);
                        }
                    }
                } else if ( url.endsWith("jump=login_instagram") ){
                    onLoginRequested();
                    reportClose(url);
                    dismiss();
                } else if ( url.equalsIgnoreCase("sampleshop://exit" ) ) {
                    reportClose(url);
                    dismiss();
                } else {
                    if(null != context) {
                        // Links carrying auto_redirect=1 are ignored, so the page neither
                        // navigates nor leaves.
                        if (!url.contains("auto_redirect=1")) {
                            try {
                                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                                urlIntent.setData(Uri.parse(url));
                                context.startActivity(urlIntent);
                                trackOverLayInfo("tap", url);
                                // The dialog closes after an external link unless the link carries
                                // auto_close=0. If starting the activity throws, the dialog stays
                                // open and no tap is tracked.
                                if (!url.contains("auto_close=0")) {
                                    reportClose(url);
                                    dismiss();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }else{
                        Logger.e(WebViewHelper.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                    }
                }

                // Every link is consumed here, so the WebView never navigates by itself inside the
                // overlay.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        if (dismissOnTouch) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return false;
                }
            });
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
                dismiss();
            }
        });

        // The page is loaded last, after the client and listeners are attached, so the first link
        // tap is already handled.
        webView.loadUrl( resolveLocalUrl() );
    }

    /**
     * Compares the promo address without regard to case against a fixed set of known promo pages,
     * and swaps a match for the matching page bundled in the app assets. Other addresses are
     * returned unchanged, and so are null and empty ones.
     */
    private String resolveLocalUrl() {

        String url = getPromoUrl();

        if ( !TextUtils.isEmpty( url ) ) {

            //us
            if ( url.toLowerCase().startsWith( "https://www.sampleshop-com.example/promos/FPPB/FREEBK57H_US_NEW.html".toLowerCase() ) ) {
                url = "file:///android_asset/local_po_us.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-co-uk.example/promos/FPPB/FREEBK57H_UK_NEW.html".toLowerCase() ) ) {//uk
                url = "file:///android_asset/local_po_uk.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-ie.example/promos/FPPB/smallhardIE.html".toLowerCase() ) ) {//ie
                url = "file:///android_asset/local_po_ie.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-nl.example/promos/FPPB/smallhardNL.html".toLowerCase() ) ) {//nl
                url = "file:///android_asset/local_po_nl.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-it.example/promos/FPPB/smallhardIT.html".toLowerCase() ) ) {//it
                url = "file:///android_asset/local_po_it.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-fr.example/promos/FPPB/smallhardFR.html".toLowerCase() ) ) {//fr
                url = "file:///android_asset/local_po_fr.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-es.example/promos/FPPB/smallhardES.html".toLowerCase() ) ) {//es
                url = "file:///android_asset/local_po_es.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-de.example/promos/FPPB/smallhardDE.html".toLowerCase() ) ) {//de
                url = "file:///android_asset/local_po_de.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-nl.example/promos/FPPB/smallhardAT.html".toLowerCase() ) ) {//at
                url = "file:///android_asset/local_po_at.html";
            } else if ( url.toLowerCase().startsWith( "https://www.sampleshop-pl.example/promos/FPPB/smallhardPL.html".toLowerCase() ) ) {//pl
                url = "file:///android_asset/local_po_pl.html";
            }

        }
        return url;
    }

    /**
     * Fits the promo to a 280:390 width-to-height box. On a tall screen the width is the screen
     * width less 44dp; otherwise the height is the screen height less 79dp. For example, 1080x1920
     * at density 3 is tall (1.78 > 1.39), so w = 948 and h = 1320. At 1920x1080 the height is 1080
     * - 237 = 843 and w is about 605.
     */
    public void resizeToScreen() {

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        float sw = metrics.widthPixels;
        float sh = metrics.heightPixels;

        float marginV = metrics.density * 79.0f;
        // height-to-width ratio of the promo content
        float radio = 390.0f / 280.0f;

        float w = (sh / sw ) > radio ? sw - 44.0f * metrics.density : 280.0f * (sh - marginV) / 390.0f;
        float h = (sh / sw ) > radio ? 390.0f * w / 280.0f : sh - marginV;

        // The outer container is 12dp larger on each side than the page: 948 + 72 = 1020 wide in
        // the example above.
        int cw = (int)( w + 12.0f * metrics.density * 2.0f);
        int ch = (int)( h + 12.0f * metrics.density * 2.0f);

        int iw = (int)w;
        int ih = (int)h;

        applyLayoutSize( cw, ch, iw, ih );
    }

    private void applyLayoutSize( int cw, int ch, int iw, int ih ) {

        ViewGroup.LayoutParams contentParams = contentLayout.getLayoutParams();
        contentParams.width = cw;
        contentParams.height = ch;
        contentLayout.setLayoutParams(contentParams);

        // The WebView's direct parent gets the same inner size, so the page area is not stretched
        // by the parent.
        ViewGroup webViewGroup = (ViewGroup) webView.getParent();
        if ( null != webViewGroup ) {
            ViewGroup.LayoutParams webBoxParams = webViewGroup.getLayoutParams();
            webBoxParams.width = iw;
            webBoxParams.height = ih;
            webViewGroup.setLayoutParams(webBoxParams);
        }

        ViewGroup.LayoutParams webParams = webView.getLayoutParams();
        webParams.width = iw;
        webParams.height = ih;
        webView.setLayoutParams(webParams);
    }

    /**
     * Called once from resolveLocalUrl during onCreate. It may return null or empty, and then that
     * value is passed to loadUrl.
     */
    protected abstract String getPromoUrl();

    /**
     * The hooks are empty by default. Each one runs before the dialog is dismissed.
     */
    protected void onDeepLink( String url ){

    }

    protected void onLoginRequested(){

    }

    protected void onCloseClicked(){

    }

    private void reportClose( String url ) {

        HashMap<String, Object> data = new HashMap();
        data.put("first_launch", PurpleRainApp.getLastInstance().isNewInstall );
        // Seconds since app start as a float. For example, 4500 ms gives 4.5.
        data.put("time_from_launch", (float)( (System.currentTimeMillis() - PurpleRainApp.appStartTime) / 1000.0f) );
        data.put("redirect_url", url );

        WrendaApiClient.getsInstance().trackMarketEvent( "close_po_by_hyperlink", data, null );
    }

    /**
     * Sends a "promo_overlay" event with the action and the current promo info. Responses are
     * ignored.
     */
    public static void trackOverLayInfo(String actionStr, String tapLink){
        HashMap<String, Object> map = new HashMap<>();
        map.put("action", actionStr);
        // When there is no promo info, an empty string is sent, so the key is always present.
        if(null != PromoOverlayManager.getInstance().getPromoInfo()) {
            map.put("po_info", PromoOverlayManager.getInstance().getPromoInfo());
        }else{
            map.put("po_info", "");
        }

        // The tap link is left out when it is null or empty.
        if(!TextUtils.isEmpty(tapLink)){
            map.put("tap_link", tapLink);
        }

        WrendaApiClient.getsInstance().trackMarketEvent("promo_overlay", map, new FreePrintsApi.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(JSONObject response) {
            }
        });
    }
}
