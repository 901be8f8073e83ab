package com.zalrolix.imageloader.core;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

/**
 * A load target with no view: the size and scale type the image is decoded for.
 */
public class ImageSize2 extends NonViewAware {
    public ImageSize2(ImageSize imageSize, ViewSizeFactory scaleType) {
        super(imageSize, scaleType.toScaleType());
    }
}
