package com.zalrolix.imageloader.core;


/**
 * Loading listener whose callbacks do nothing unless overridden.
 */
public class BaseImageLoadingListener extends SimpleImageLoadingListener {
}
