/*
 * Lazy singleton offering shared picker services: two prebuilt thumbnail option sets for the image
 * loader, a main-thread handler for delayed work, and the quota lookup. The option sets are built
 * once when the class loads, so every thumbnail request shares the same two objects.
 */
package com.zalrolix.fplib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.imageloader.core.BitmapDisplayer;
import com.zalrolix.imageloader.core.DisplayImageOptions;

/**
 * Library-wide services of the picker: the thumbnail display options, delayed work on the main
 * thread and the photo quota of the product.
 */
public class LibraryManager {
    private static LibraryManager instance;

    private static final DisplayImageOptions LOCAL_THUMBNAIL_OPTIONS = thumbnailOptions(false);
    private static final DisplayImageOptions REMOTE_THUMBNAIL_OPTIONS = thumbnailOptions(true);

    /**
     * Bound to the main looper, so runnables given to postDelayed run on the main thread even when
     * posted from a background thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Quota quota;

    /** How many photos the product may hold and how many it holds. */
    public interface Quota {
        int getUsed();

        int getLimit();
    }

    public static synchronized LibraryManager getInstance() {
        if (instance == null) {
            instance = new LibraryManager();
        }
        return instance;
    }

    /** Options for photo thumbnails; files on the phone aren't copied to the disk cache. */
    public static DisplayImageOptions getThumbnailDisplayOptions(boolean isLocalFile) {
        // Example: true selects the set built with cacheOnDisk false, and false selects the set
        // that also writes to the disk cache.
        return isLocalFile ? LOCAL_THUMBNAIL_OPTIONS : REMOTE_THUMBNAIL_OPTIONS;
    }

    private static DisplayImageOptions thumbnailOptions(boolean cacheOnDisk) {
        // Both sets share placeholder and failure images, memory caching, EXIF orientation,
        // power-of-two subsampling and RGB_565 bitmaps (two bytes per pixel, no alpha); only disk
        // caching differs.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(DimenIds.thumbnailLoading)
                .showImageOnFail(DimenIds.thumbnailFailed)
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new BitmapDisplayer())
                .build();
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /** The product's photo quota; null when it has none. */
    public Quota getQuota() {
        return quota;
    }
}
