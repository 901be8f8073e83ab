/*
 * Extends the arrange screen in two ways: it hands the start position to the page fragment as that
 * fragment attaches, and it keeps a spinner over the activity's content. The spinner is built on
 * its first show and then reused, being toggled and raised on later calls.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageFragment;

/**
 * The add and remove pages screen: the arrange screen opened in its add or remove mode (the
 * "mode" and "startindex" extras), which shows a progress spinner while pages are changed.
 */
public class WDAddRemovePageActivity extends WDArrangePageActivity {

    /**
     * Stays null until the first call that shows the spinner.
     */
    private ProgressBar progressBar;

    /** The pages' grid opens at "startindex", a grid position, before its view is made. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // If the "startindex" extra is missing, the grid opens at position 0.
        if (fragment instanceof WDArrangePageFragment) {
            ((WDArrangePageFragment) fragment).setInitialIndex(getIntent().getIntExtra("startindex", 0));
        }
    }

    /** Shows or hides the spinner over the pages. */
    public void setProgressShown(boolean shown) {
        if (progressBar == null) {
            // Hiding before any spinner exists does nothing, so no view is built just to be
            // hidden.
            if (!shown) {
                return;
            }
            ViewGroup content = findViewById(android.R.id.content);
            if (content == null) {
                // With no content view yet, nothing is shown and the field stays null, so a later
                // call tries again.
                return;
            }
            progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // GONE rather than INVISIBLE also takes the spinner out of layout.
        progressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            // Raises the spinner above any views added to the content after it.
            progressBar.bringToFront();
        }
    }
}
