package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrendafr.R;

import java.util.Iterator;
import java.util.List;

/**
 * Single-row background color menu built on the shared menu layout.
 */
public class WDBackgroundColorMenuView extends WDMenuView {

    public interface OnColorSelectedListener {

    }


    private OnColorSelectedListener colorListener;

    public void setOnColorSelectedListener(OnColorSelectedListener colorListener) {
        this.colorListener = colorListener;
    }

    /**
     * Every item view must be a WDCircleColorButton, or the cast throws.
     */
    private void setSelected(WDCircleButton item) {
        item.setSelected(true);
        Iterator<MenuItem3> iter = this.items.iterator();
        while (iter.hasNext()) {
            MenuItem3 tempItem = iter.next();
            WDCircleColorButton tempButton = (WDCircleColorButton) tempItem.view;
            if (tempButton != item) {
                tempButton.setSelected(false);
            }
        }

    }

    public static int itemSize = 60;
    protected List<MenuItem3> items;

    protected WDBackgroundColorMenuView() {
        super(null);
    }

    @Override
    protected void initViews() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wd_menu_view, this, true);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        return DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp);
    }

    @Override
    public void refreshSelection(Activity activity, boolean enabledOnly, MenuBarCallbacks.MenuBarCallback callback) {
        super.refreshSelection(activity,enabledOnly, callback);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // A button is on only if its background equals the book's. Every other button is set off,
        // so no stale selection remains.
        MenuItem2 selected=book.getBackgroundColor();

        Iterator<MenuItem3> iter = this.items.iterator();
        while (iter.hasNext()) {
            MenuItem3 item = iter.next();
            if (item.view instanceof WDCircleButton) {
                WDCircleButton button = (WDCircleButton) item.view;
                if (button.getWDBackground() != null && (button.getWDBackground().equals(selected))) {
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
            }

        }
    }

}
