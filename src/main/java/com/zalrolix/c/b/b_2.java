package com.zalrolix.c.b;

import android.graphics.Bitmap;

import com.zalrolix.imageloader.core.DisplayImageOptions;

/**
 * Display options under their short name, built with a_2.
 */
public class b_2 extends DisplayImageOptions {
    b_2(a_2 builder) {
        super(builder);
    }

    public static class a_2 extends DisplayImageOptions.Builder {
        @Override
        public a_2 a(int imageRes) {
            super.a(imageRes);
            return this;
        }

        @Override
        public a_2 b(int imageRes) {
            super.b(imageRes);
            return this;
        }

        @Override
        public a_2 a(boolean reset) {
            super.a(reset);
            return this;
        }

        @Override
        public a_2 b(boolean cache) {
            super.b(cache);
            return this;
        }

        @Override
        public a_2 c(boolean cache) {
            super.c(cache);
            return this;
        }

        @Override
        public a_2 d(boolean consider) {
            super.d(consider);
            return this;
        }

        @Override
        public a_2 a(h scaleType) {
            super.a(scaleType);
            return this;
        }

        @Override
        public a_2 a(Bitmap.Config config) {
            super.a(config);
            return this;
        }

        @Override
        public a_2 a(com.nostra13.universalimageloader.core.display.BitmapDisplayer displayer) {
            super.a(displayer);
            return this;
        }

        @Override
        public b_2 a() {
            return new b_2(this);
        }
    }
}
