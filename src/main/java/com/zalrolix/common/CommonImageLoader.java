package com.zalrolix.common;

/**
 * The image loader under the name some screens use; every member is ImageLoader's.
 */
public class CommonImageLoader extends ImageLoader {
    private CommonImageLoader() {
    }
}
