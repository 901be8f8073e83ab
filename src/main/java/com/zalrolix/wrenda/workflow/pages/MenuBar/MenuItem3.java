/*
 * Plain holder for one menu entry: its view, optional bitmaps and title, a visibility flag, an
 * optional selection listener and the menu it belongs to.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.graphics.Bitmap;
import android.view.View;

public class MenuItem3 {

    public interface OnItemSelectedListener {

        void onItemSelected(MenuItem3 item);
    }

    public OnItemSelectedListener listener = null;

    public WDMenuView menuView = null;

    public View view = null;
    public Bitmap iconBitmap = null;
    public Bitmap selectedBitmap = null;
    public String title = "";

    public boolean visible = true;

}
