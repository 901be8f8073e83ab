package com.zalrolix.imageloader.core;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loading listener whose callbacks do nothing unless overridden.
 */
public class ImageLoadingListenerAdapter extends SimpleImageLoadingListener {
}
