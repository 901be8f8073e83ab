package com.zalrolix.wrenda.workflow.pages.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTermsActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** The privacy tab loads the privacy page from the server the setting points at. */
    @Test
    public void privacyTabLoadsPageFromConfiguredServer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyTermsActivity.class)
                .putExtra("SelectPage", 0);
        PrivacyTermsActivity activity = Robolectric.buildActivity(PrivacyTermsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = activity.findViewById(R.id.fragment_webview_web);
        String url = shadowOf(web).getLastLoadedUrl();
        String server = System.getProperty("wrenda.server").replaceAll("/$", "");
        assertTrue(url, url.startsWith(server + "/services/inapp/privacy_policy.php?"));
    }
}
