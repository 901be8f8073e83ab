/*
 * Binding for the template_category layout. inflate builds the tree and keeps its FrameLayout root
 * and the RecyclerView found by id.
 */
package com.zalrolix.wrenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.wrendafr.R;

/**
 * The views of layout template_category.
 */
public final class TemplateCategoryBinding {
    private final FrameLayout rootView;
    public final RecyclerView recyclerView;

    private TemplateCategoryBinding(FrameLayout rootView) {
        this.rootView = rootView;
        recyclerView = rootView.findViewById(R.id.recycler_view);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static TemplateCategoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only; when asked, addView attaches the view, and then
        // the parent must not be null.
        View root = inflater.inflate(R.layout.template_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast fails if the layout root is not a FrameLayout.
        return new TemplateCategoryBinding((FrameLayout) root);
    }
}
