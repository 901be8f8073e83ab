/*
 * Adapts the Drive photo-selection fragment to Google Drive. It gates grid loading on the print
 * provider type and connects the Google sign-in client at most once per sign-in round. It also
 * supplies a WebViewClient that catches the sign-in redirect and exchanges its code for an access
 * token. The sign-in result arriving in onActivityResult clears the registration flag, so a later
 * registration connects again.
 */
package com.zalrolix.fplib.workflow.selectphoto.gdrive;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.PrintProvider;
import com.zalrolix.fplib.workflow.selectphoto.DriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class GDriveSelectPhotoFragment extends DriveSelectPhotoFragment {

    private AtomicBoolean registered = new AtomicBoolean(false);

    @Override
    protected void loadPhotos(boolean allowLoadFromPic) {
        // && binds tighter than ||, so the grid loads for any provider type other than FCUK, INK
        // and POSTGRAM. For those three it loads only while the fragment is visible.
        if (AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.FCUK
                && AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.INK
                && AppContext.getInstance().getPrintProvider().getType() != PrintProvider.PrintProviderType.POSTGRAM
                || isVisible()) {
            setupGridSource(allowLoadFromPic);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = super.onCreateView(inflater, container, bundle);
        return v;
    }

    @Override
    protected void registerDriveListener() {
        // The flag blocks repeated connectClient calls until a sign-in result resets it.
        if (!registered.get()) {
            GoogleSignInHelper.getInstance().connectClient(this);
            registered.set(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the Google sign-in request
        if (requestCode == 291) {
            // Clearing the flag before handling the result lets the next registerDriveListener
            // call connect again. The super call still runs for every request code.
            registered.set(false);
            GoogleSignInHelper.getInstance().handleSignInResultWithCallback(requestCode, data, this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new DriveWebViewClient(this);
    }

    static class DriveWebViewClient extends WebViewClient {
        DriveWebViewClient(GDriveSelectPhotoFragment fragment) {
            super();
            // The fragment is held weakly. Once it is gone or released, every URL falls through to
            // default loading.
            this.fragmentRef = new WeakReference<SelectPhotoFragment>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            SelectPhotoFragment self = fragmentRef.get();
            if (self == null || self.released) {
                return false;
            }
            // The redirect is always consumed by returning true, so the WebView never loads it. A
            // token fetch starts only when a non-empty code parameter is present.
            if (url.startsWith(GoogleSignInHelper.REDIRECT_URL)) {
                Bundle b = decodeUrl(url);
                String code = b.getString("code");
                if (code != null && !code.isEmpty()) {
                    GoogleSignInHelper.getInstance().fetchAccessToken(code, self);
                }
                return true;
            }
            // Google account pages load normally, but the progress bar is hidden first.
            if (url.startsWith("https://accounts.google.com")) {
                self.hideProgressBar();
            }
            return false;
        }
    }
}
