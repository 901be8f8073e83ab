/*
 * Binds one Album into a RecyclerView item. The image is given a fixed size from setupImageSize
 * and tagged with its Album, and name and count are written right away. The thumbnail is then
 * loaded asynchronously through the shared ImageLoader, using options built once per holder. A
 * listener toggles the spinner and, on success, shows the info frame and rewrites name and count
 * if the image still belongs to the tagged album. setupImageSize must be called before
 * BinderCustomViewHolder, because the size fields start at 0.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.imageloader.core.BitmapDisplayer;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.fplib.res.IdResource;

/**
 * Displays an Album item in a RecyclerView
 */
public class AlbumViewHolder extends RecyclerView.ViewHolder {

    /**
     * Pixel size used unchanged for both the layout params and the decode target; unlike the list
     * adapter, nothing is subtracted.
     */
    int width;
    int height;
    /**
     * Records the constructor flag; the options below are built from the parameter itself.
     */
    boolean mLocal = false;
    DisplayImageOptions options;

    public AlbumViewHolder(View itemView, boolean isLocal) {
        super(itemView);
        mLocal = isLocal;

        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                .showImageOnLoading(DimenIds.album_placeholder).showImageOnFail(DimenIds.album_failed).cacheInMemory(true)
                .cacheOnDisk(!isLocal)
                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new BitmapDisplayer())
                .build();
    }

    public void setupImageSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * A null sample is ignored; any other value must be an Album, or the cast throws.
     */
    public void BinderCustomViewHolder(Object sample) {
        if (sample == null) return;
        Album album = (Album) sample;
        final ImageView imageView = (ImageView) itemView.findViewById(IdResource.album_image);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        imageView.setLayoutParams(layoutParams);
        // The tag lets the listener check that a finished load still matches the album bound to
        // this view.
        imageView.setTag(album);

        final ProgressBar spinner = (ProgressBar) itemView.findViewById(IdResource.album_spinner);
        TextView title = (TextView) itemView.findViewById(IdResource.album_name);
        TextView count = (TextView) itemView.findViewById(IdResource.album_count);

        if (album != null) {
            title.setText(album.name);
            // Picasa albums show no count; albums from every other source show it.
            if (album.from == PhotoSource.Picasa) {
                count.setVisibility(View.GONE);
            } else {
                count.setText(String.valueOf(album.count));
                count.setVisibility(View.VISIBLE);
            }
        }

        ImageLoadingListener2 listener = new ImageLoadingListener2() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                spinner.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageBitmap(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                spinner.setVisibility(View.GONE);
                // The grandparent lookup requires the image to sit two levels below the view that
                // holds album_info and album_count.
                View draftFrame = (View) view.getParent().getParent();

                View everyBody = draftFrame.findViewById(IdResource.album_info);
                everyBody.setVisibility(View.VISIBLE);

                TextView title = (TextView) draftFrame.findViewById(IdResource.album_name);
                TextView count = (TextView) draftFrame.findViewById(IdResource.album_count);

                Album tag = (Album) view.getTag();
                // Only the album still tagged on the view gets its labels rewritten; count
                // visibility is not changed here, so a Picasa album's count stays hidden.
                if (tag != null && tag.path != null && tag.path.equals(imageUri)) {
                    title.setText(tag.name);
                    count.setText(String.valueOf(tag.count));
                }
            }


        };

        loadImageByPath(options, album.path, imageView, listener);
    }

    /**
     * Cancels the view's pending display and clears its drawable before requesting the new image
     * decoded at width x height.
     */
    protected void loadImageByPath(DisplayImageOptions options, String imagePath, ImageView imageView, ImageLoadingListener listener) {

        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);

        ImageSize targetSize = new ImageSize(width, height);
        ImageLoader.getInstance().displayImage(imagePath, imageView, targetSize, options, listener);
    }

}
