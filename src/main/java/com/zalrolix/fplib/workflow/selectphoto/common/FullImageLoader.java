/*
 * Photo view holder that gives the shared AbstractPhotoViewHolder base each photo's full-size path
 * and the display options used to load it.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;

import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

public class FullImageLoader extends AbstractPhotoViewHolder {
    public FullImageLoader(View itemView, SelectPhotoMainFragment mainFragment) {
        super(itemView, mainFragment);
    }

    @Override
    protected com.zalrolix.imageloader.core.DisplayImageOptions createDisplayOptions() {
        // The options are built fresh on each call. Power-of-two in-sample scaling shrinks the
        // decoded image by halves (1/2, 1/4, ...) until it nears the target size. RGB_565 stores
        // two bytes per pixel instead of four.
        return new com.zalrolix.imageloader.core.DisplayImageOptions.Builder()
                .a(DimenIds.photo_loading)
                .b(DimenIds.photo_empty)
                .b(true)
                .c(false)
                .d(true)
                .a(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .a(Bitmap.Config.RGB_565)
                .a();
    }

    @Override
    protected String getPhotoPath(Photo photo) {
        return photo.path;
    }
}
