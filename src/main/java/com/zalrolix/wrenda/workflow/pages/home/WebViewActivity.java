/*
 * Hosts a WebViewFragment that shows the URL passed in the WebData extra and uses the Title extra
 * as the activity title. When the DoneActionBar extra is set, a custom Done action is added to the
 * action bar. Both it and the home button go through onBackPressed, which first asks the fragment
 * whether it consumes Back.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrendafr.R;

public class WebViewActivity extends FBYActivity {
    private String webDataUrl;
    private WebViewFragment contentFragment;
    private String title;
    private boolean showDoneAction;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.b(true);
        }

        // Without extras the URL stays null and is still passed on to the fragment.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            webDataUrl = extras.getString("WebData");
            title = extras.getString("Title");
            showDoneAction = extras.getBoolean("DoneActionBar");
            setTitle(title);
        }

        // Resource id -1 and needMenu false, so the fragment does not add its own options menu.
        contentFragment = WebViewFragment.newInstacne(this, -1, webDataUrl, false);
        getSupportFragmentManager().a().b(R.id.activity_webview_content, contentFragment).b();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            // An IllegalStateException raised while handling Back is caught and printed instead of
            // ending the activity.
            try {
                onBackPressed();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }

        // Returns true for every item, so no selection reaches the superclass.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.sendTaplyticsView(this, "Home-WebView-m_title");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showDoneAction) {
            // The string resource id also serves as the menu item id.
            MenuItem item = menu.add(1, R.string.done_legal, 0, R.string.done_legal);
            View actionView = LayoutInflater.from(this)
                    .inflate(R.layout.info_actionber, null);
            item.setActionView(actionView);
            // An item with an action view does not route clicks to onOptionsItemSelected, so the
            // click listener is set on the view itself.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onBackPressed();
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onBackPressed() {
        // Back is consumed only when the fragment reports that it handled it.
        if (contentFragment != null && contentFragment.handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }
}
