package com.zalrolix.imageloader.core;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Scale type of a load target: fit inside its bounds or crop to them, taken from an image view
 * or given.
 */
public enum ViewSizeFactory {
    FIT_INSIDE(ViewScaleType.FIT_INSIDE),
    CROP(ViewScaleType.CROP);

    private final ViewScaleType scaleType;

    ViewSizeFactory(ViewScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ViewScaleType toScaleType() {
        return scaleType;
    }

    public static ViewSizeFactory fromImageView(ImageView imageView) {
        return ViewSizeFactory.valueOf(ViewScaleType.fromImageView(imageView).name());
    }
}
