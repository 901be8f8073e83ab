/*
 * Binds an Album to an album cell for local albums. It hides the count text and shows the album
 * name trimmed to the part after the last "/". The thumbnail is always the bundled local album
 * cover; no image is loaded.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.fplib.res.IdResource;

public class LocalAlbumViewHolder extends AlbumViewHolder {
    public LocalAlbumViewHolder(View v, boolean isShowMetaData) {
        super(v, isShowMetaData);
    }

    @Override
    public void BinderCustomViewHolder(Object obj) {
        ProgressBar progressBar = (ProgressBar) itemView.findViewById(IdResource.albumProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (obj == null) {
            return;
        }
        Album info = (Album) obj;

        View metaView = itemView.findViewById(IdResource.albumMetaLayout);
        if (metaView != null) {
            TextView albumNameText = (TextView) metaView.findViewById(IdResource.albumNameText);
            TextView albumCountText = (TextView) itemView.findViewById(IdResource.albumCountText);
            if (albumCountText != null) {
                // Local albums never show a count, so the view is removed from the layout.
                albumCountText.setVisibility(View.GONE);
            }
            String displayText = null;
            // A null name leaves displayText null, which clears the label while keeping it
            // visible.
            if (info.name != null) {
                if (info.name.lastIndexOf("/") == -1) {
                    displayText = info.name;
                } else {
                    displayText = info.name.substring(info.name.lastIndexOf("/") + 1, info.name.length());
                }
            }
            if (albumNameText != null) {
                albumNameText.setText(displayText);
                albumNameText.setVisibility(View.VISIBLE);
            }
        }

        ImageView thumbnailImgView = (ImageView) itemView.findViewById(IdResource.albumThumbnail);
        if (thumbnailImgView != null) {
            thumbnailImgView.setTag(info);
            // width and height come from the superclass and must be set before binding.
            thumbnailImgView.setLayoutParams(new RelativeLayout.LayoutParams(this.width, this.height));
            // The same bundled cover is shown for every local album.
            thumbnailImgView.setImageResource(DimenIds.localAlbumCover);
            thumbnailImgView.setVisibility(View.VISIBLE);
        }
    }
}
