package com.zalrolix.imageloader.core;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Scale type of a target taken from an image view.
 */
public final class ViewSizeFactory {
    public static final ViewScaleType FIT_INSIDE = ViewScaleType.FIT_INSIDE;
    public static final ViewScaleType CROP = ViewScaleType.CROP;

    private ViewSizeFactory() {
    }

    public static ViewScaleType fromImageView(ImageView imageView) {
        return ViewScaleType.fromImageView(imageView);
    }
}
