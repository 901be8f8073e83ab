/*
 * Binding for the view_welcome_item layout. It holds the FrameLayout root, the welcome image and
 * the banner container, each looked up once by id.
 */
package com.zalrolix.wrenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrolix.wrendafr.R;

/**
 * The views of layout view_welcome_item.
 */
public final class ViewWelcomeItemBinding {
    private final FrameLayout rootView;
    public final ImageView welcomeImage;
    public final LinearLayout bannerContainer;

    private ViewWelcomeItemBinding(FrameLayout rootView) {
        this.rootView = rootView;
        welcomeImage = rootView.findViewById(R.id.welcome_image);
        // Either field is null if its id is absent from the layout.
        bannerContainer = rootView.findViewById(R.id.banner_container);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ViewWelcomeItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent lends layout params only. When attachToParent is true the view is added with
        // addView, so the parent must not be null.
        View root = inflater.inflate(R.layout.view_welcome_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new ViewWelcomeItemBinding((FrameLayout) root);
    }
}
