package com.zalrolix.c.b;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Image size under its short name.
 */
public class i extends ImageSize {
    public i(int width, int height) {
        super(width, height);
    }
}
