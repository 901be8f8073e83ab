/*
 * Binds a Photo to a grid cell in the photo picker. It sizes the thumbnail, resets and places the
 * selection icon, and starts an asynchronous load through the shared ImageLoader. Subclasses
 * supply the display options and the path to load for each photo. setSize must run before bind,
 * because itemWidth and itemHeight feed both the layout params and the decode target size. When a
 * load completes, the listener checks that the view still shows the same photo, corrects the
 * photo's stored dimensions, and applies the selection state that the owning fragment reports
 * through setBorderState.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.BitmapDisplayer;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.res.ColorIds;
import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.fplib.res.IdResource;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxController;

import java.lang.ref.WeakReference;

/**
 * Callers can read borderState to learn the last status passed to setBorderState.
 */
public abstract class AbstractPhotoViewHolder extends RecyclerView.ViewHolder {
    private static final String logTag = "b";

    /**
     * The fragment and both views are held weakly, so the holder does not keep them alive by
     * itself. Each get() is dereferenced directly while the cell is bound.
     */
    WeakReference<SelectPhotoMainFragment> fragmentRef;
    DisplayImageOptions displayOptions;
    WeakReference<ImageView> thumbnailRef;
    WeakReference<ImageView> selectionIconRef;
    /**
     * setBorderState stores every value it receives, NO_CHANGES included, before it decides
     * whether to touch the icon.
     */
    public BorderImageView.SelectionStatus borderState = BorderImageView.SelectionStatus.NONE_SELECTED;
    /**
     * Copies the scale type, memory caching and decoding options from displayOptions, and adds
     * loading and failure placeholders, disk caching, RGB_565 and a plain BitmapDisplayer.
     */
    DisplayImageOptions loadOptions;
    /**
     * Both stay 0 until setSize is called.
     */
    protected int itemWidth;
    protected int itemHeight;

    public AbstractPhotoViewHolder(View v, SelectPhotoMainFragment aFragment) {
        super(v);
        fragmentRef = new WeakReference<>(aFragment);
        thumbnailRef = new WeakReference<>((ImageView) v.findViewById(IdResource.photoThumbnail));
        selectionIconRef = new WeakReference<>((ImageView) v.findViewById(IdResource.selectionIcon));
        // The drawable is set once per holder. Later code only changes the icon's enabled,
        // selected and visibility flags.
        selectionIconRef.get().setImageResource(DimenIds.selectionIcon);
        // Called from the constructor, so a subclass override runs before that subclass's own
        // fields are initialised. It must come before the builder below, which reads from
        // displayOptions.
        displayOptions = createDisplayOptions();
        loadOptions = new DisplayImageOptions.Builder()
                .imageScaleType(displayOptions.getImageScaleType())
                .showImageOnLoading(DimenIds.thumbnailLoading)
                .showImageOnFail(DimenIds.thumbnailFailed)
                .cacheInMemory(displayOptions.isCacheInMemory())
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .decodingOptions(displayOptions.getDecodingOptions())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new BitmapDisplayer())
                .build();
    }

    protected abstract DisplayImageOptions createDisplayOptions();

    protected abstract String getPhotoPath(Photo photo);

    /**
     * PAGE_SELECTED shows the icon enabled and selected. OTHER_PAGE_SELECTED shows it disabled.
     * NONE_SELECTED shows it enabled and unselected. NO_CHANGES leaves the icon alone, and any
     * other status hides it.
     */
    public void setBorderState(BorderImageView.SelectionStatus borderState) {
        this.borderState = borderState;
        if (borderState == BorderImageView.SelectionStatus.PAGE_SELECTED) {
            selectionIconRef.get().setEnabled(true);
            selectionIconRef.get().setSelected(true);
            selectionIconRef.get().setVisibility(View.VISIBLE);
        } else if (borderState == BorderImageView.SelectionStatus.OTHER_PAGE_SELECTED) {
            // The selected flag is left as it was; only enabled and visibility change.
            selectionIconRef.get().setEnabled(false);
            selectionIconRef.get().setVisibility(View.VISIBLE);
        } else if (borderState == BorderImageView.SelectionStatus.NONE_SELECTED) {
            selectionIconRef.get().setEnabled(true);
            selectionIconRef.get().setSelected(false);
            selectionIconRef.get().setVisibility(View.VISIBLE);
        } else if (borderState == BorderImageView.SelectionStatus.NO_CHANGES) {
            return;
        } else {
            selectionIconRef.get().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * info is cast to Photo. A wrong type, like any other exception in the body, is caught and
     * printed, and the cell is then left partly bound.
     */
    public void bind(Object info) {
        if (info == null) {
            return;
        }
        try {
            // Resize the thumbnail when it doesn't match the cell size
            if (thumbnailRef.get().getWidth() != itemWidth || thumbnailRef.get().getHeight() != itemHeight) {
                Logger.d(logTag, "BinderCustomViewHolder setLayoutParams: width:" + itemWidth + " hieght" + itemHeight + " previousWidth:" + thumbnailRef.get().getWidth() + " previousHeight:" + thumbnailRef.get().getHeight());
                // The new RelativeLayout params replace whatever params and rules the thumbnail
                // had before.
                thumbnailRef.get().setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
            }
            // The tag is what onLoadingComplete reads to tell whether the view has since been
            // rebound to another photo.
            thumbnailRef.get().setTag(info);

            BorderImageView imageView = ((BorderImageView) thumbnailRef.get());
            // Clears the previous cell's border state. The selection icon stays hidden until a
            // load completes.
            imageView.resetState();
            imageView.setBackgroundResource(ColorIds.thumbnailBackground);
            selectionIconRef.get().setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectionIconRef.get().getLayoutParams();
            if (AppContext.getInstance().isSelectionIconAtBottomRight()) {
                // -1 is RelativeLayout.TRUE. The rules are added to the icon's existing params,
                // and an app-wide flag picks the bottom-right or top-left corner.
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            }
            selectionIconRef.get().setLayoutParams(lp);
            // Paths with the dropboxthumbnail: prefix are handed to DropboxController to cache
            // before the loader is asked to display them.
            if (getPhotoPath((Photo) info) != null && getPhotoPath((Photo) info).startsWith("dropboxthumbnail:")) {
                DropboxController.sharedController().cacheThumbnail(getPhotoPath((Photo) info));
            }

            ImageLoadingListener2 listener = new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ((ImageView) view).setImageBitmap(null);
                    selectionIconRef.get().setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Logger.d(logTag, s + ":onLoadingFailed so shutdown DropboxThumbnailCacher");
                    // On failure the view is blanked and its display task cancelled. The selection
                    // icon stays hidden from the start of the bind.
                    ImageView imageView = (ImageView) view;
                    if (imageView != null) {
                        imageView.setImageBitmap(null);
                    }
                    ImageLoader.getInstance().cancelDisplayTask(imageView);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    if (view == null) {
                        return;
                    }

                    Photo photo = (Photo) view.getTag();
                    if (photo == null || imageUri == null || bitmap == null) {
                        return;
                    }
                    // Compared case-insensitively. A result for a path other than the tagged
                    // photo's current one is dropped, because the cell was recycled.
                    if (!imageUri.equalsIgnoreCase(getPhotoPath(photo))) {
                        Logger.d("PhotoAdapter", "need not show!");
                        return;
                    }

                    photo.isSquare = (bitmap.getWidth() == bitmap.getHeight());
                    // A stored side below 1.5 counts as unknown and is taken from the bitmap.
                    // Otherwise, for a stored 4000x3000 (ratio 1.333) and a 150x200 bitmap (1/0.75
                    // = 1.333), the difference is under 0.05, so the stored size becomes
                    // 3000x4000.
                    if (photo.width < 1.5 || photo.height < 1.5) {
                        photo.width = bitmap.getWidth();
                        photo.height = bitmap.getHeight();
                    } else {
                        // Swap the stored dimensions when the bitmap is rotated relative to them
                        float originRatio = (float) photo.width / photo.height;
                        float currentPhotoRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                        if (Math.abs(originRatio - (1 / currentPhotoRatio)) < 0.05F) {
                            int temp = photo.width;
                            photo.width = photo.height;
                            photo.height = temp;
                        }
                    }
                    BorderImageView imageView = (BorderImageView) view;
                    imageView.setCanSelected(true);
                    // The fragment decides the status. The border animates only when that status
                    // differs from the one last applied to this photo.
                    BorderImageView.SelectionStatus updateState = fragmentRef.get().getBorderState(photo);
                    boolean animation = (updateState != photo.currentBorderState);
                    imageView.setStatus(updateState, animation, itemWidth);
                    setBorderState(updateState);
                    // Stored so the next bind of this photo can tell whether the status changed.
                    photo.currentBorderState = updateState;
                    if ((photo.from == PhotoSource.Dropbox || photo.from == PhotoSource.DropboxListAll) && (BorderImageView.SelectionStatus.PAGE_SELECTED == photo.currentBorderState)) {
                        // Fetches lowResPath with no target view and no listener, so the bitmap is
                        // kept only by whatever caching displayOptions enables.
                        loadImage(displayOptions, photo.lowResPath, null);
                    }
                }
            };
            loadImageByPath(displayOptions, getPhotoPath((Photo) info), thumbnailRef.get(), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSize(int w, int h) {
        itemWidth = w;
        itemHeight = h;
    }

    /**
     * A null path reports failure to the listener with a null FailReason and returns without
     * cancelling any running task. Otherwise the pending task, animation and drawable on imageView
     * are cleared first, so a late result cannot land on the recycled view.
     */
    protected void loadImageByPath(DisplayImageOptions displayOptions, String path, ImageView imageView, ImageLoadingListener listener) {
        try {
            if (path == null) {
                Logger.e(logTag, "loadImageByPath: path == null");
                if (listener != null) {
                    listener.onLoadingFailed(path, imageView, null);
                }
                return;
            }
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
            // Decodes at the cell size, which is 0x0 if setSize was never called.
            ImageSize targetSize = new ImageSize(itemWidth, itemHeight);
            // File URIs get rebuilt options matching loadOptions. Any other URI type uses the
            // displayOptions passed in, which shadows the field of the same name.
            boolean isFileUri = ImageSource.ImagePathType.ofUri(path) == ImageSource.ImagePathType.FILE;
            DisplayImageOptions options = isFileUri ? new DisplayImageOptions.Builder()
                    .imageScaleType(displayOptions.getImageScaleType())
                    .showImageOnLoading(DimenIds.thumbnailLoading)
                    .showImageOnFail(DimenIds.thumbnailFailed)
                    .cacheInMemory(displayOptions.isCacheInMemory())
                    .resetViewBeforeLoading(false)
                    .cacheOnDisk(true)
                    .decodingOptions(displayOptions.getDecodingOptions())
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new BitmapDisplayer())
                    .build() : null;
            ImageLoader.getInstance().displayImage(path, imageView, targetSize, isFileUri ? options : displayOptions, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads without a view or target size. The outcome reaches only the listener and the loader's
     * caches.
     */
    protected void loadImage(DisplayImageOptions displayOptions, String path, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(path, displayOptions, listener);
    }
}
