/*
 * Re-exports layout resource ids as constants for the picker's screens, list items and dialogs,
 * for use with setContentView or LayoutInflater.
 */
package com.zalrolix.fplib.res;

import com.zalrolix.fplib.R;

/**
 * Layouts of the picker.
 */
public class LayoutIds {
    public static final int photoItem = R.layout.picker_photo_item;
    /**
     * albumItem and album_item are not aliases: they name two different layout files.
     */
    public static final int albumItem = R.layout.picker_album_item;
    public static final int album_item = R.layout.picker_album_list_item;
    public static final int dateTitleItem = R.layout.picker_date_title_item;
    /**
     * The three half-screen ids are separate layouts for the activity and its half and full
     * variants.
     */
    public static final int selectPhotoHalfScreen = R.layout.picker_half_screen_activity;
    public static final int selectPhotoHalfScreenHalf = R.layout.picker_half_screen_half;
    public static final int selectPhotoHalfScreenFull = R.layout.picker_half_screen_full;
    public static final int selectPhotoBottomDialog = R.layout.picker_bottom_dialog;
    public static final int selectPhotoActivity = R.layout.picker_select_photo_activity;
    public static final int fragment_dropbox_select_photo = R.layout.fragment_dropbox_select_photo;
    public static final int fragment_dropbox_select_photo_flow = R.layout.fragment_dropbox_select_photo_flow;

    protected LayoutIds() {
    }
}
