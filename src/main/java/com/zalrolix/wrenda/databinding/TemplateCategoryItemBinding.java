/*
 * Binding for one template_category_item view: a FrameLayout root and its tvCategory text, found
 * once by id.
 */
package com.zalrolix.wrenda.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrolix.wrendafr.R;

/**
 * The views of layout template_category_item.
 */
public final class TemplateCategoryItemBinding {
    private final FrameLayout rootView;
    public final TextView tvCategory;

    private TemplateCategoryItemBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Null if the layout has no tv_category.
        tvCategory = rootView.findViewById(R.id.tv_category);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static TemplateCategoryItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the parent only lends layout params. When asked, addView
        // attaches the view, and then the parent must not be null.
        View root = inflater.inflate(R.layout.template_category_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new TemplateCategoryItemBinding((FrameLayout) root);
    }
}
