/*
 * Re-exports view ids from R.id as constants under two naming styles. Several pairs hold the same
 * id, so code written against either name finds the same view.
 */
package com.zalrolix.fplib.res;

import com.zalrolix.fplib.R;

/**
 * Ids of the picker's views.
 */
public class IdResource {
    public static final int item_click_support_tag = R.id.item_click_support_tag;
    public static final int nav_list_all = R.id.nav_list_all;
    public static final int nav_dropbox = R.id.nav_dropbox;
    /**
     * album_name, album_info and album_count equal albumNameText, albumMetaLayout and
     * albumCountText below.
     */
    public static final int album_name = R.id.albumNameText;
    public static final int album_info = R.id.albumMetaLayout;
    public static final int album_count = R.id.albumCountText;
    public static final int albumNameText = R.id.albumNameText;
    public static final int albumMetaLayout = R.id.albumMetaLayout;
    public static final int albumCountText = R.id.albumCountText;
    public static final int title_text = R.id.title_text;
    public static final int mainFragmentContainer = R.id.mainFragmentContainer;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int collapsedPanel = R.id.collapsedPanel;
    public static final int camera_button = R.id.camera_button;
    public static final int camera_action = R.id.camera_action;
    /**
     * album_spinner and album_image equal albumProgressBar and albumThumbnail below.
     */
    public static final int album_spinner = R.id.albumProgressBar;
    public static final int album_image = R.id.albumThumbnail;
    public static final int albumThumbnail = R.id.albumThumbnail;
    public static final int albumProgressBar = R.id.albumProgressBar;
    public static final int view_pager = R.id.view_pager;
    public static final int selectionIcon = R.id.selectionIcon;
    public static final int selectStateIcon = R.id.selectStateIcon;
    public static final int rootLayout = R.id.rootLayout;
    /**
     * Points at the layout id named image, so the thumbnail view in the layout must carry
     * R.id.image.
     */
    public static final int photoThumbnail = R.id.image;
    public static final int photoNumberText = R.id.photoNumberText;
    public static final int header_layout = R.id.header_layout;
    public static final int footer_layout = R.id.footer_layout;
    public static final int confirm_button = R.id.confirm_button;
    public static final int bottom_navigation = R.id.bottom_navigation;
    public static final int addPhotoContainer = R.id.addPhotoContainer;

    protected IdResource() {
    }
}
