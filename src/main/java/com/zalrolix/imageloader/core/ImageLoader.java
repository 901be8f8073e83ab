/*
 * Puts the app's method names, including the short a(...) overloads, in front of the single
 * Universal Image Loader engine. Every call goes through loader(), which configures the engine
 * with defaults and the app's AppImageDownloader when it is first used without set-up; the app's
 * option wrapper is unwrapped on the way in. One wrapper instance is created lazily and shared.
 */
package com.zalrolix.imageloader.core;

import android.app.ActivityThread;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The app's image loader: Universal Image Loader under the calls the app makes (some of them in
 * the short a(...) form). One instance serves every name the loader goes by, on the engine the
 * application starts (configured with defaults if it hasn't been).
 */
public class ImageLoader {
    /**
     * Volatile so the double-checked creation in getInstance() publishes a fully built object to
     * other threads.
     */
    private static volatile ImageLoader instance;

    /** The one engine of the app, which the application configures when it starts. */
    private final com.nostra13.universalimageloader.core.ImageLoader loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    protected ImageLoader() {
    }

    public static ImageLoader getInstance() {
        // The first check skips the lock once the instance exists; the second, under the class
        // lock, keeps two threads from both creating one.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public synchronized void init(ImageLoaderConfiguration configuration) {
        // Synchronized so this and the fallback set-up in loader() run one at a time.
        loader.init(configuration);
    }

    /** The loader, configured for the running application if nobody did it before. */
    private com.nostra13.universalimageloader.core.ImageLoader loader() {
        // Falls back to a default configuration built from the running application, with
        // AppImageDownloader so dropboxthumbnail: and templatethumbnail: keys still load when
        // init() was never called.
        if (!loader.isInited()) {
            init(new ImageLoaderConfiguration.Builder(ActivityThread.currentApplication())
                    .imageDownloader(new AppImageDownloader(ActivityThread.currentApplication()))
                    .build());
        }
        return loader;
    }

    private static com.nostra13.universalimageloader.core.DisplayImageOptions options(DisplayImageOptions options) {
        // A null wrapper becomes null library options rather than a NullPointerException.
        return options == null ? null : options.getOptions();
    }

    public void display(String uri, ImageView imageView) {
        loader().displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        loader().displayImage(uri, imageView, options(options));
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        loader().displayImage(uri, imageView, options(options), listener);
    }

    public void displayImage(String uri, ImageView imageView, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        // The view is wrapped in an ImageViewAware so the target size can be passed; the last
        // argument, a progress listener, is left null.
        loader().displayImage(uri, new ImageViewAware(imageView), options(options), targetSize, listener, null);
    }

    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener) {
        loader().displayImage(uri, imageAware, options(options), listener);
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        loader().loadImage(uri, listener);
    }

    public void loadImage(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        loader().loadImage(uri, options(options), listener);
    }

    /**
     * No view is involved: the bitmap arrives only through the listener.
     */
    public void loadImage(String uri, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        loader().loadImage(uri, targetSize, options(options), listener);
    }

    public void cancelDisplayTask(ImageView imageView) {
        loader().cancelDisplayTask(imageView);
    }

    public void clearMemoryCache() {
        loader().clearMemoryCache();
    }

    /**
     * The short forms forward by argument list: a(ImageView) cancels, a(uri, ImageView or
     * ImageAware, ...) displays, and a(uri, ImageSize, ...) and a(uri, options, listener) only
     * load.
     */
    public void a(ImageView imageView) {
        cancelDisplayTask(imageView);
    }

    public void a(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        displayImage(uri, imageView, options, listener);
    }

    public void a(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener) {
        displayImage(uri, imageAware, options, listener);
    }

    public void a(String uri, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        loadImage(uri, targetSize, options, listener);
    }

    public void a(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        loadImage(uri, options, listener);
    }
}
