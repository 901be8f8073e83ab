package com.zalrolix.imageloader.core;

/**
 * Same image path types as ImageSource, under the name some screens use.
 */
public interface ImageUriHelper extends ImageSource {
}
