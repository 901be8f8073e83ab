/*
 * Base for list adapters over PhotoBookManager.BookRecord rows that have a selection mode. It
 * stores one selected row position and defines EditMode. Subclasses handle resetting and toggling
 * the selection, refreshing, switching mode and replacing the data.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalrolix.wrenda.mode.PhotoBookManager;

import java.util.List;

public abstract class BaseEditableAdapter extends ArrayAdapter<PhotoBookManager.BookRecord> {

    /**
     * Set by setSelectedPosition; the initial -1 means no row is selected yet.
     */
    protected int editPosition = -1;

    public BaseEditableAdapter(Context context, int resource) {
        super( context, resource );
    }

    public void setSelectedPosition(int position) {
        editPosition =  position;
    }

    public enum EditMode {
        NO_EDIT_MODE,
        INITIALIZED_EDIT_MODE,
        EDIT_MODE
    }

    public abstract void resetSelection();
    public abstract void toggleSelection();
    public abstract void refresh();
    public abstract void setEditMode(BaseEditableAdapter.EditMode mode);
    public abstract void setProjects(List<PhotoBookManager.BookRecord> projects);
}
