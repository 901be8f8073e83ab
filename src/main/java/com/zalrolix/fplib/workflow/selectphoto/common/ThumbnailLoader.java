/*
 * Gives the base photo view holder each photo's thumbnail path and display options sized for
 * thumbnails.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;

import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

/**
 * Thumbnail variant that reads photo.thumbPath. Unlike FullImageLoader, it uses EXACTLY scaling,
 * an extra SimpleBitmapDisplayer and a c(true) flag; it also decodes to RGB_565.
 */
public class ThumbnailLoader extends AbstractPhotoViewHolder {
    public ThumbnailLoader(View itemView, SelectPhotoMainFragment mainFragment) {
        super(itemView, mainFragment);
    }

    @Override
    protected com.zalrolix.imageloader.core.DisplayImageOptions createDisplayOptions() {
        // The options are built fresh on each call. EXACTLY scales the decoded bitmap to the
        // target size. At RGB_565's two bytes per pixel, a 200×200 thumbnail takes 80,000 bytes
        // rather than the 160,000 of ARGB_8888.
        return new com.zalrolix.imageloader.core.DisplayImageOptions.Builder()
                .a(true)
                .a(DimenIds.photo_loading)
                .b(DimenIds.photo_empty)
                .b(true)
                .c(true)
                .d(true)
                .a(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .a(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .a();
    }

    @Override
    protected String getPhotoPath(Photo photo) {
        return photo.thumbPath;
    }
}
