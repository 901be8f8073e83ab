package com.zalrolix.imageloader.core;

/**
 * The plain displayer under the name some views use.
 */
public class BitmapDisplayerImpl extends BitmapDisplayer {
}
