/*
 * Receives an inbound link, routes it once and then always finishes itself. An external URL goes
 * to GCMIntentService's jump handler. Any other link, with its data and extras, goes to the
 * working start activity in a freshly cleared task.
 */
package com.zalrolix.wrenda;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.bolts.AppLinks;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeepLinkHelper;
import com.zalrolix.wrenda.gcm.GCMIntentService;
import com.zalrolix.wrenda.helper.AnalyticsTracker;

public class DeepLinkWatchDogActivity extends FBYActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // The App Links target is used only to decide whether there is anything to handle; routing
        // below goes by the intent's data string.
        Bundle extras = AppLinks.getAppLinkData(intent);
        Uri targetUri = DeepLinkHelper.DeepLinkParser.getTargetUrlFromInboundIntent(extras);

        String url = intent.getDataString();

        // An intent that has App Links data but no data string passes this check, so url can be
        // null in the routing below.
        if (TextUtils.isEmpty(url) && targetUri == null) {
            finish();
            return;
        }

        try {
            if (GCMIntentService.isExternalUrl(url)) {
                GCMIntentService.ProcessExternalUrlJump(url, DeepLinkWatchDogActivity.this, DeepLinkWatchDogActivity.class.getSimpleName());
            } else {
                // Hand the link over to the working start activity in a fresh task
                Intent launchIntent = new Intent(AppContext.getCurrentContext(), BaseStartActivity.getWorkingStartActivity());
                if (intent.getData() != null) {
                    launchIntent.setData(intent.getData());
                }
                Bundle bundle = new Bundle();
                // This flag is put before putAll, so an incoming extra with the same key replaces
                // this false default.
                bundle.putBoolean("isLaunchedByNotification", false);
                if (intent.getExtras() != null) {
                    bundle.putAll(intent.getExtras());
                }
                launchIntent.putExtras(bundle);
                // NEW_TASK together with CLEAR_TASK removes any existing activities of the target
                // task before the start activity opens.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
            }
        } catch (Exception e) {
            // A failure while routing is only printed, and the activity still finishes below.
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is reported on every resume, not only the first one.
        AnalyticsTracker.sendTaplyticsView(this, "DeepLinkWatchDog");
    }

    @Override
    protected void onCustomAction() {
        // Now Do Nothing for DeepLinkWatchDogActivity
    }
}
