/*
 * Declares the checks a photo picker needs: whether a thumbnail path may be selected, whether it
 * is valid, local or remote, whether multi-select is on, and which items are selected.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;

import java.util.ArrayList;

public interface SelectPhotoChecker {
    public SelectPhotoPicker.SelectState checkPhotoAccess(String thumbnailSource, Activity activity);
    public boolean isPathValid(String thumbnailSource);
    public boolean isPathLocal(String thumbnailSource);
    public boolean isPathRemote(String thumbnailSource);
    public boolean isMultiSelect();
    public ArrayList<String> getSelectedItems();
}
