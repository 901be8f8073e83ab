/*
 * Wraps the shared Universal Image Loader: engine() initialises it on first use, options() builds
 * cached display options with an optional placeholder, and adapt() turns the library's callbacks
 * into ImageLoadListener calls. The overloads that take com.zalrolix.imageloader options use that
 * separate loader instead, and pass the caller's options and listener unchanged.
 */
package com.zalrolix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.wrenda.PurpleRainApp;

/**
 * Loads pictures by URL into views through Universal Image Loader, cached in memory and on disk.
 * The listener hears of every load once it ends: with the bitmap, or with null when it failed.
 */
public class ImageLoader {
    /**
     * Only a plain ImageLoader is ever stored here, so getInstance never returns a subclass such
     * as CommonImageLoader.
     */
    private static ImageLoader instance;

    public interface ImageLoadListener {
        void onLoadingCompleted(String uri, View view, Bitmap bitmap);
    }

    protected ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Initialises with a default configuration only when the library is not yet initialised, so a
     * configuration set up elsewhere is kept.
     */
    private static com.nostra13.universalimageloader.core.ImageLoader engine() {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited()) {
            Context context = PurpleRainApp.getLastInstance();
            loader.init(new ImageLoaderConfiguration.Builder(context).build());
        }
        return loader;
    }

    /**
     * Zero or a negative id means no placeholder, as with the -1 the shorter overloads pass. A
     * positive id shows while loading and again on failure, and EXIF orientation is applied to
     * decoded pictures.
     */
    private static DisplayImageOptions options(int placeholderRes) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
        if (placeholderRes > 0) {
            builder.showImageOnLoading(placeholderRes).showImageOnFail(placeholderRes);
        }
        return builder.build();
    }

    /**
     * The library passes a null view for view-less loads, so the captured target stands in. A
     * failure reports a null bitmap, and a cancelled load reaches neither method.
     */
    private static ImageLoadingListener adapt(final ImageLoadListener listener, final View target) {
        return new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (listener != null) {
                    listener.onLoadingCompleted(imageUri, view != null ? view : target, loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (listener != null) {
                    listener.onLoadingCompleted(imageUri, view != null ? view : target, null);
                }
            }
        };
    }

    /** Fetches the picture into the caches without showing it. */
    public void preload(String url) {
        engine().loadImage(url, options(-1), null);
    }

    public void displayImage(String url, ImageView view, ImageLoadListener listener) {
        engine().displayImage(url, view, options(-1), adapt(listener, view));
    }

    /** targetSize may be null (the view's size); placeholderRes is a drawable or -1 for none. */
    public void displayImage(String url, ImageSize targetSize, ImageView view, int placeholderRes, ImageLoadListener listener) {
        // ImageViewAware is the view type that the size-taking library overload accepts.
        engine().displayImage(url, new ImageViewAware(view), options(placeholderRes), targetSize, adapt(listener, view), null);
    }

    public void displayImage(String url, ImageSize targetSize, com.zalrolix.imageloader.core.DisplayImageOptions options,
                             ImageView view, ImageLoadingListener listener) {
        // Goes to the com.zalrolix.imageloader loader, not the one engine() sets up, and passes
        // the listener unchanged.
        com.zalrolix.imageloader.core.ImageLoader.getInstance().displayImage(url, view, targetSize, options, listener);
    }

    /** Into the view when one is given, else only to the listener. */
    public void loadImage(String url, ImageSize targetSize, com.zalrolix.imageloader.core.DisplayImageOptions options,
                          ImageView view, ImageLoadingListener listener) {
        if (view != null) {
            com.zalrolix.imageloader.core.ImageLoader.getInstance().displayImage(url, view, targetSize, options, listener);
        } else {
            com.zalrolix.imageloader.core.ImageLoader.getInstance().loadImage(url, targetSize, options, listener);
        }
    }

    /** Loads the picture and hands it to the listener only; the view is left to it. */
    public void load(String url, View view, ImageLoadListener listener) {
        engine().loadImage(url, options(-1), adapt(listener, view));
    }

    /** Without a listener, the picture becomes the view's background. */
    public void loadImage(String url, final View view, final ImageLoadListener listener) {
        // The library's view argument is ignored, because this load has no view; the captured view
        // is reported instead.
        engine().loadImage(url, options(-1), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View ignored, Bitmap loadedImage) {
                if (listener != null) {
                    listener.onLoadingCompleted(imageUri, view, loadedImage);
                } else if (view != null && loadedImage != null) {
                    view.setBackground(new BitmapDrawable(view.getResources(), loadedImage));
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View ignored, FailReason failReason) {
                if (listener != null) {
                    listener.onLoadingCompleted(imageUri, view, null);
                }
            }
        });
    }
}
