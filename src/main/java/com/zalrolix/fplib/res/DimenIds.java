/*
 * Despite the class name, every constant is an R.drawable id for placeholders, album covers and
 * selection icons. Pass them to drawable loaders such as setImageResource, never to dimension
 * lookups.
 */
package com.zalrolix.fplib.res;

import com.zalrolix.fplib.R;

/**
 * Images of the picker: placeholders of photos and albums and the selection icons.
 */
public class DimenIds {
    public static final int thumbnailLoading = R.drawable.picker_thumbnail_loading;
    public static final int thumbnailFailed = R.drawable.picker_thumbnail_failed;
    public static final int photo_loading = R.drawable.picker_photo_loading;
    public static final int photo_empty = R.drawable.picker_photo_empty;
    public static final int defaultProfilePicture = R.drawable.picker_default_profile;
    public static final int album_placeholder = R.drawable.picker_album_placeholder;
    public static final int album_failed = R.drawable.picker_album_failed;
    public static final int unselectableIcon = R.drawable.picker_unselectable_icon;
    public static final int selectionIcon = R.drawable.picker_selection_icon;
    public static final int selectableIcon = R.drawable.picker_selectable_icon;
    public static final int localAlbumCover = R.drawable.picker_local_album_cover;

    /**
     * Protected: only this package and subclasses can create it, though all members are static.
     */
    protected DimenIds() {
    }
}
