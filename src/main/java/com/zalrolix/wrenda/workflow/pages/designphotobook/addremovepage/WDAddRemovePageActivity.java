package com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;

/**
 * The add and remove pages screen: the arrange screen opened in its add or remove mode (the
 * "mode" and "startindex" extras), which shows a progress spinner while pages are changed.
 */
public class WDAddRemovePageActivity extends WDArrangePageActivity {

    private ProgressBar progressBar;

    /** Shows or hides the spinner over the pages. */
    public void setProgressShown(boolean shown) {
        if (progressBar == null) {
            if (!shown) {
                return;
            }
            ViewGroup content = findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            progressBar.bringToFront();
        }
    }
}
