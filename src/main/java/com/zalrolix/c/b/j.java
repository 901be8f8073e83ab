package com.zalrolix.c.b;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.imageloader.core.ImageSize2;
import com.zalrolix.imageloader.core.ViewSizeFactory;

/**
 * A load target with no view, under its short name.
 */
public class j extends ImageSize2 {
    public j(ImageSize imageSize, n scaleType) {
        super(imageSize, ViewSizeFactory.valueOf(scaleType.name()));
    }
}
