package com.zalrolix.c.b;

import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.SimpleImageLoadingListener;

/**
 * Loading listener of the short-named loader: a failure arrives as c.
 */
public class g extends SimpleImageLoadingListener {
    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        onLoadingFailed(imageUri, view, new c(failReason));
    }

    public void onLoadingFailed(String imageUri, View view, c failReason) {
    }
}
