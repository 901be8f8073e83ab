/*
 * Opens a photo-book preview by building one WDPhotoBookPreviewFragment from the launching intent
 * and placing it in the fl_content container. An intent flagged is_purchased yields a web preview
 * built from the JSON in preview_book. Otherwise a non-empty uuid yields a local preview, and with
 * neither the activity finishes at once. Once the fragment is handed over, the window goes full
 * screen in landscape, and the action bar and title are set. Both handled menu actions simply
 * close the screen.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrendafr.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WDPhotoBookPreviewActivity extends FBYActivity {
    private static final String LOG_TAG = "WDPhotoBookPreviewActivity";

    private boolean isLandscape2 = false;
    private ActionBar actionBar = null;

    @Override public void onCreate(Bundle savedInstanceState) {
        // The translucent pixel format is set before super.onCreate and setContentView run.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_book_preview);

        boolean createFromWeb = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing intent leaves createFromWeb false, so control falls to the uuid check,
            // which also guards against a null intent.
            createFromWeb = intent.getBooleanExtra("is_purchased", false);
        }

        if (createFromWeb) {
            JSONObject bookJson = null;
            // A preview_book extra that is not valid JSON is caught here and leaves bookJson null,
            // which the next check turns into an early finish.
            try {
                bookJson = new JSONObject(intent.getStringExtra("preview_book"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (bookJson == null) {
                Logger.e(LOG_TAG, "onCreate: preview_book == null");
                finish();
                return;
            }
            Bundle args = new Bundle();
            args.putString("preview_source", WDPhotoBookPreviewFragment.PreviewSource.WEB.getLabel());
            // Only the book array inside the JSON object is passed on, as a string. page_count is
            // added only when positive, so the fragment gets no key for a zero or missing count.
            args.putString("preview_book", bookJson.optJSONArray("book").toString());
            int pageCount = intent.getIntExtra("page_count", 0);
            if (pageCount > 0) {
                args.putInt("page_count", pageCount);
            }
            args.putBoolean("is_purchased_book_square", intent.getBooleanExtra("is_purchased_book_square", false));
            WDPhotoBookPreviewFragment fragment = new WDPhotoBookPreviewFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().a().b(R.id.fl_content, fragment).b();
        } else if (null != intent && null != intent.getStringExtra("uuid") && !intent.getStringExtra("uuid").isEmpty()) {
            WDPhotoBookPreviewFragment fragment = new WDPhotoBookPreviewFragment();
            Bundle args = new Bundle();
            args.putString("uuid", intent.getStringExtra("uuid"));
            args.putBoolean("is_soft_cover",
                    intent.getBooleanExtra("is_soft_cover", false));
            args.putString("preview_source", WDPhotoBookPreviewFragment.PreviewSource.LOCAL.getLabel());
            fragment.setArguments(args);
            getSupportFragmentManager().a().b(R.id.fl_content, fragment).b();
        } else {
            ((FrameLayout) findViewById(R.id.fl_content)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_empty_view)).setVisibility(View.VISIBLE);
            // With no usable source the empty view is shown, and the activity finishes before the
            // window and action bar setup below.
            Logger.e(LOG_TAG, " the WDPhotoBook uuid should not be null");
            finish();
            return;
        }

        // The fullscreen flag is set in landscape and cleared otherwise, so each creation matches
        // the window to the current orientation.
        isLandscape2 = DisplayUtils.isScreenLandScape(this);
        if (isLandscape2) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.b(true);
        }
        setTitle(R.string.TXT_TITLE_PREVIEWBOOK);
    }

    @Override protected void initViews() {
        // Do nothing here
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens, so the preview view is
        // reported each time it comes back.
        AnalyticsTracker.sendTaplyticsView(
                this, "DesignPhotoBook-PhotoBookPreview");
    }

    /**
     * The next item and the home button both close the activity. Any item, handled or not, returns
     * true without calling the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            Logger.d(LOG_TAG, "on next clicked");
            finish();
        } else if (item.getItemId() == android.R.id.home) {
            Logger.d(LOG_TAG, "on home clicked");
            finish();
        }
        return true;
    }
}
