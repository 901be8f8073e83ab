/*
 * Re-exports string resource ids for select-all toggling and camera capture as constants; resolve
 * them with Context.getString.
 */
package com.zalrolix.fplib.res;

import com.zalrolix.fplib.R;

/**
 * Texts of the picker that the Dropbox page reads by id.
 */
public class StringIds {
    public static final int deselect_all = R.string.deselect_all;
    public static final int select_all = R.string.select_all;
    public static final int camera_file_name = R.string.camera_file_name;
    public static final int camera_directory = R.string.camera_directory;
    public static final int camera_permission_denied = R.string.camera_permission_denied;

    protected StringIds() {
    }
}
