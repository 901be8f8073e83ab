/*
 * Binds a Photo to an info cell that shows the photo's id as text next to a selection-state icon.
 * The icon is hidden when the fragment is in single mode or shows recent photos. Otherwise, for a
 * photo with a dateTitle, the fragment decides whether that date group can be selected, and the
 * icon shows either a tinted unselectable image or the selectable one.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.res.ColorIds;
import com.zalrolix.fplib.res.DimenIds;
import com.zalrolix.fplib.res.IdResource;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

public class PhotoInfoViewHolder extends RecyclerView.ViewHolder {
    private static final String logTag = "c";
    SelectPhotoMainFragment fragment;
    int width;
    int height;

    public PhotoInfoViewHolder(View v, boolean showMetaData, SelectPhotoMainFragment aFragment) {
        super(v);
        fragment = aFragment;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void bind(Object obj) {
        try {
            // A null obj leaves the text unchanged. Outside single or recent mode, reading
            // dateTitle then throws, and the catch below logs it.
            Photo info = (Photo) obj;
            TextView numText = (TextView) itemView.findViewById(IdResource.photoNumberText);
            if (info != null && !TextUtils.isEmpty(info.id)) {
                numText.setText(info.id);
            }
            ImageView iconImage = (ImageView) itemView.findViewById(IdResource.selectStateIcon);
            // With an empty dateTitle the icon is left as the previous binding set it.
            if (fragment.isSingleMode() || fragment.isShowRecent()) {
                iconImage.setVisibility(View.GONE);
                // setPadding takes pixels, so the left padding becomes 4 px once the icon is gone.
                numText.setPadding(4, numText.getPaddingTop(), numText.getPaddingRight(), numText.getPaddingBottom());

            } else if (!TextUtils.isEmpty(info.dateTitle)) {
                if (!fragment.canSelectInCurrent(info.dateTitle)) {
                    // Clears any background so only the tinted unselectable image shows.
                    iconImage.setBackgroundResource(0);
                    iconImage.setImageResource(DimenIds.unselectableIcon);
                    Drawable icon = tintDrawable(iconImage.getDrawable(), AppContext.getInstance().getContext().getResources().getColorStateList(ColorIds.iconTint));
                    iconImage.setImageDrawable(icon);
                } else {
                    iconImage.setImageResource(DimenIds.selectableIcon);
                }
            }
        } catch (Exception e) {
            Logger.e(logTag, e.toString());
        }
    }

    /**
     * DrawableCompat.wrap returns a drawable that accepts a tint list on every API level. The
     * caller must put the returned drawable into the view, as bind does, for the tint to show.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }
}
