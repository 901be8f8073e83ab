/*
 * Holds direct references to the views of layout fragment_select_photo. inflate creates the view
 * tree, and the private constructor looks each view up once by id after the superclass has
 * collected the banner views. Callers then use the public fields instead of repeated findViewById
 * calls, and getRoot returns the same root typed as DeskRootView.
 */
package com.zalrolix.fplib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fplib.R;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;

/**
 * Views of a picker page, layout fragment_select_photo.
 */
public class FragmentSelectPhotoBinding extends SelectPhotoBinding {
    public final DeskRootView rootLayout;
    public final View contentView;
    public final GridLayoutCustomRecyclerView photoGrid;
    public final WebView webView;
    public final ProgressBar progressBar;
    public final RelativeLayout emptyView;
    public final TextView topHint;
    public final TextView bottomHint;
    public final View bottomBar;
    public final TextView selectButton;
    public final ImageView previewButton;
    public final View cameraButton;
    public final View divider;
    /** Position of the page's source among the picker's tabs. */
    public int index;

    private FragmentSelectPhotoBinding(View root) {
        // Runs first, as Java requires: it stores the root and finds the banner views.
        super(root);
        // The layout's root view must be a DeskRootView, or this cast throws ClassCastException.
        rootLayout = (DeskRootView) root;
        // Each lookup yields null if the layout has no view with that id, so a missing id shows up
        // later as a NullPointerException where the field is used.
        contentView = root.findViewById(R.id.content_view);
        photoGrid = root.findViewById(R.id.photo_grid);
        webView = root.findViewById(R.id.web_view);
        progressBar = root.findViewById(R.id.progress_bar);
        emptyView = root.findViewById(R.id.empty_view);
        topHint = root.findViewById(R.id.top_hint);
        bottomHint = root.findViewById(R.id.bottom_hint);
        bottomBar = root.findViewById(R.id.bottom_bar);
        selectButton = root.findViewById(R.id.select_button);
        previewButton = root.findViewById(R.id.preview_button);
        cameraButton = root.findViewById(R.id.camera_button);
        divider = root.findViewById(R.id.divider);
    }

    public static FragmentSelectPhotoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentSelectPhotoBinding(inflater.inflate(R.layout.fragment_select_photo, parent, attachToParent));
    }

    /**
     * Narrows the return type and returns the same object the superclass stored as root.
     */
    @Override
    public DeskRootView getRoot() {
        return rootLayout;
    }
}
