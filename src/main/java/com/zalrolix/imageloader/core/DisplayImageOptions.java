/*
 * Wraps Universal Image Loader display options behind the app's own type. The nested Builder
 * forwards every setting to a library builder it owns; each alias calls one canonical setter,
 * which returns the builder for chaining. build() turns the library builder's current state into
 * options held by a new wrapper, and the image loader unwraps them through getOptions().
 */
package com.zalrolix.imageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Display options of the app's image loader: the options of Universal Image Loader, built through
 * a builder that the app calls under several names (the short a()/b()/c()/d() forms among them).
 */
public class DisplayImageOptions {
    /**
     * Built once in the constructor; the getters below only read from it.
     */
    private final com.nostra13.universalimageloader.core.DisplayImageOptions options;

    protected DisplayImageOptions(Builder builder) {
        // Reads the Builder's library builder directly, so the options reflect every setter called
        // before build().
        this.options = builder.builder.build();
    }

    /** The options in the form the underlying loader takes. */
    com.nostra13.universalimageloader.core.DisplayImageOptions getOptions() {
        return options;
    }

    public ImageScaleType getImageScaleType() {
        return options.getImageScaleType();
    }

    public boolean isCacheInMemory() {
        return options.isCacheInMemory();
    }

    public BitmapFactory.Options getDecodingOptions() {
        return options.getDecodingOptions();
    }

    public static class Builder {
        /**
         * Every setter writes into this one library builder; nothing else is stored in the
         * Builder.
         */
        final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder =
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        public Builder showImageOnLoading(int imageRes) {
            builder.showImageOnLoading(imageRes);
            return this;
        }

        public Builder placeholder(int imageRes) {
            return showImageOnLoading(imageRes);
        }

        public Builder setEmptyImage(int imageRes) {
            return showImageOnLoading(imageRes);
        }

        /**
         * The short forms are told apart only by parameter type: a(int) sets the loading image,
         * b(int) the failure image, a(boolean) the reset flag, b(boolean) memory caching,
         * c(boolean) disk caching and d(boolean) EXIF handling.
         */
        public Builder a(int imageRes) {
            return showImageOnLoading(imageRes);
        }

        public Builder showImageOnFail(int imageRes) {
            builder.showImageOnFail(imageRes);
            return this;
        }

        public Builder setErrorImage(int imageRes) {
            return showImageOnFail(imageRes);
        }

        public Builder b(int imageRes) {
            return showImageOnFail(imageRes);
        }

        public Builder resetViewBeforeLoading(boolean reset) {
            builder.resetViewBeforeLoading(reset);
            return this;
        }

        /**
         * Same name as a(int) but with a boolean: it resets the view and sets no image, so
         * changing the argument's type silently changes which setting is made.
         */
        public Builder a(boolean reset) {
            return resetViewBeforeLoading(reset);
        }

        public Builder cacheInMemory(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        public Builder b(boolean cache) {
            return cacheInMemory(cache);
        }

        public Builder cacheOnDisk(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        public Builder c(boolean cache) {
            return cacheOnDisk(cache);
        }

        public Builder considerExifParams(boolean consider) {
            builder.considerExifParams(consider);
            return this;
        }

        public Builder d(boolean consider) {
            return considerExifParams(consider);
        }

        public Builder imageScaleType(ImageScaleType scaleType) {
            builder.imageScaleType(scaleType);
            return this;
        }

        public Builder setImageScaleType(ImageScaleType scaleType) {
            return imageScaleType(scaleType);
        }

        /**
         * a(ImageScaleType), a(Bitmap.Config) and a(displayer) likewise pick their setting by
         * argument type.
         */
        public Builder a(ImageScaleType scaleType) {
            return imageScaleType(scaleType);
        }

        public Builder bitmapConfig(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        public Builder setBitmapConfig(Bitmap.Config config) {
            return bitmapConfig(config);
        }

        public Builder a(Bitmap.Config config) {
            return bitmapConfig(config);
        }

        /**
         * Decoding options have no alias; only this name sets them.
         */
        public Builder decodingOptions(BitmapFactory.Options decodingOptions) {
            builder.decodingOptions(decodingOptions);
            return this;
        }

        /**
         * Takes the library's displayer interface, so both this package's BitmapDisplayer and the
         * library's own displayers fit.
         */
        public Builder displayer(com.nostra13.universalimageloader.core.display.BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        public Builder setDisplayer(com.nostra13.universalimageloader.core.display.BitmapDisplayer displayer) {
            return displayer(displayer);
        }

        public Builder a(com.nostra13.universalimageloader.core.display.BitmapDisplayer displayer) {
            return displayer(displayer);
        }

        /**
         * Each call wraps a fresh options object built from the Builder's state at that moment.
         */
        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }

        /**
         * a() with no arguments builds, unlike every other a(...), which sets a value.
         */
        public DisplayImageOptions a() {
            return build();
        }
    }
}
