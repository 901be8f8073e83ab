/*
 * Base for the round menu buttons; each subclass supplies its own setSelected and the background
 * option it stands for, and menus set listener so they are told of a selection with the button as
 * sender.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageButton;

import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;

public abstract class WDCircleButton extends AppCompatImageButton {

    protected int index=-1;
    protected boolean selected=false;
    public WDCircleButton(Context context) {
        super(context);

    }

    @Override
    public abstract void setSelected(boolean selected);

    public boolean getSelected(){
        return this.selected;
    }
    public abstract MenuItem2 getWDBackground();
    public OnSelectionChangedListener listener=null;

    public interface OnSelectionChangedListener {

        void onSelectionChanged(WDCircleButton sender);
    }

}
