/*
 * Adapts a list of Album objects to grid or list cells. Each cell is inflated from album_item or
 * reused. Its album image gets a fixed size from setupImageSize and is tagged with its Album, and
 * the thumbnail is then fetched asynchronously through the shared ImageLoader. A per-cell listener
 * shows the spinner while loading and, once the bitmap arrives, reveals the info frame and fills
 * in name and count. setupImageSize has to run before cells are drawn, since width and height
 * start at 0.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zalrolix.fplib.res.LayoutIds;

public class AlbumAdapter extends ArrayAdapter<Album> {

    /**
     * Built once in the constructor and passed to every load; memory caching is on, and disk
     * caching is on only when the albums are not local.
     */
    protected DisplayImageOptions options;
    protected int width;
    protected int height;

    public AlbumAdapter(Context context, boolean mLocal) {
        super(context, LayoutIds.album_item, -1);
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                .showImageOnLoading(DimenIds.album_placeholder).showImageOnFail(DimenIds.album_failed).cacheInMemory(true)
                .cacheOnDisk(!mLocal)
                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new BitmapDisplayer())
                .build();
    }

    /**
     * Takes 20 px off each dimension, so a 300 x 300 cell gives a 280 x 280 image and decode size.
     */
    public void setupImageSize(int width, int height) {
        this.width = width - 20;
        this.height = height - 20;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Album album = getItem(position);
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutIds.album_item, parent, false);
        }

        final ImageView imageView = (ImageView) view.findViewById(IdResource.album_image);
        // Fresh params on every bind let a recycled view pick up the current width and height; the
        // params type expects the image to sit in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        imageView.setLayoutParams(layoutParams);
        // The tag records which album this view currently shows, so the listener can tell a late
        // load for an album the view no longer holds.
        imageView.setTag(album);

        final ProgressBar spinner = (ProgressBar) view.findViewById(IdResource.album_spinner);

        ImageLoadingListener2 listener = new ImageLoadingListener2() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                spinner.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageBitmap(null);
                // The info frame is found from the image's grandparent, so the image must be
                // nested two levels inside the cell; the frame stays hidden until the image loads.
                View frame = ((View) view.getParent().getParent()).findViewById(IdResource.album_info);
                frame.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                spinner.setVisibility(View.GONE);
                View draftFrame = (View) view.getParent().getParent();

                View everyBody = draftFrame.findViewById(IdResource.album_info);
                everyBody.setVisibility(View.VISIBLE);

                TextView title = (TextView) everyBody.findViewById(IdResource.album_name);
                TextView count = (TextView) draftFrame.findViewById(IdResource.album_count);

                Album tag = (Album) view.getTag();
                // Labels are written only if the view is still tagged with the album whose path
                // was loaded; if the view was rebound meanwhile, imageUri no longer matches and
                // the text is left alone.
                if (tag != null && tag.path != null && tag.path.equals(imageUri)) {
                    title.setText(tag.name);
                    count.setText(String.valueOf(tag.count));
                }
            }


        };

        loadImageByPath(options, album.path, imageView, listener);
        return view;
    }

    /**
     * Cancels any display still pending for this view before starting the new one, so a recycled
     * view does not receive the previous album's bitmap; the drawable is cleared so nothing stale
     * shows in between.
     */
    protected void loadImageByPath(DisplayImageOptions options, String imagePath, ImageView imageView, ImageLoadingListener listener) {

        ImageLoader.getInstance().cancelDisplayTask(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);

        ImageSize targetSize = new ImageSize(width, height);
        ImageLoader.getInstance().displayImage(imagePath, imageView, targetSize, options, listener);
    }

}
