/*
 * Works anywhere the engine expects its own listener, since it extends that interface and adds
 * only a default body.
 */
package com.zalrolix.imageloader.core;

import android.view.View;

/**
 * The loader's listener as the app implements it: started, failed and complete. A cancelled load
 * is passed over unless a listener overrides it.
 */
public interface ImageLoadingListener extends com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    @Override
    default void onLoadingCancelled(String imageUri, View view) {
    }
}
