package com.zalrolix.imageloader.core;

/**
 * Loading listener whose callbacks do nothing unless overridden, usable wherever the app's
 * ImageLoadingListener is asked for.
 */
public class SimpleImageLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener implements ImageLoadingListener {
}
