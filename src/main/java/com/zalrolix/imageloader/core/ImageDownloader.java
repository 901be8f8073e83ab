package com.zalrolix.imageloader.core;

/**
 * The loader's downloader: its Scheme and the app's ImagePathType.
 */
public interface ImageDownloader extends com.nostra13.universalimageloader.core.download.ImageDownloader, ImageSource {
}
