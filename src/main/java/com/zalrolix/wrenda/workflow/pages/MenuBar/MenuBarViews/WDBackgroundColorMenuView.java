/*
 * Builds a single-row menu holding only the colour entries of the developer-preference menu list,
 * with every other type skipped. Each button, when tapped, makes itself the only selected one and
 * sends its colour option to the listener. The adapter serves the button list directly, and
 * refreshSelection marks the button whose option equals the current book's background.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WDBackgroundColorMenuView extends WDMenuView {

    public interface OnColorSelectedListener {

        void onColorSelected(MenuItem2 item);
    }


    private OnColorSelectedListener colorListener;

    public void setOnColorSelectedListener(OnColorSelectedListener colorListener) {
        this.colorListener = colorListener;
    }

    /**
     * Every item is cast to WDCircleColorButton, which holds because createInstance adds only
     * WDCircleBgColorButton views.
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

    public WDBackgroundColorMenuView(Context context) {
        super(context);
    }

    /** One button for each colour of the server's background list; a tap tells the listener. */
    public static WDBackgroundColorMenuView createInstance(Context context, boolean isSquare) {
        final WDBackgroundColorMenuView menuView = new WDBackgroundColorMenuView(context);
        menuView.items = new ArrayList<>();
        // The flag goes straight to the menu list lookup, and a null list yields an empty menu.
        MenuItem2[] options = DeveloperPreference.getMenuList(isSquare);
        for (int i = 0; options != null && i < options.length; i++) {
            if (options[i].getType() != MenuItem2.BackgroundType.COLOR) {
                continue;
            }
            WDCircleBgColorButton button = new WDCircleBgColorButton(context, (ColorBackgroundOption) options[i]);
            // The listener captures menuView and not an outer instance, because createInstance is
            // static.
            button.listener = new WDCircleButton.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(WDCircleButton sender) {
                    menuView.setSelected(sender);
                    if (menuView.colorListener != null) {
                        menuView.colorListener.onColorSelected(sender.getWDBackground());
                    }
                }
            };
            MenuItem3 item = new MenuItem3();
            item.view = button;
            menuView.items.add(item);
        }
        // Size and items come straight from the list; getItem needs an index from 0 to size - 1,
        // since ArrayList.get throws outside that range.
        menuView.setMenuViewAdapter(new MenuViewAdapter() {
            @Override
            public int getItemCount() {
                return menuView.items.size();
            }

            @Override
            public MenuItem3 getItem(int index) {
                return menuView.items.get(index);
            }
        });
        return menuView;
    }

    @Override
    protected void initViews() {
        // Inflates the plain menu layout; this view keeps no row containers or title overlay.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wd_menu_view, this, true);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        return DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDCommonMenuView.menuHeightDp);
    }

    /**
     * Calls the superclass first, then selects only the buttons whose colour option equals the
     * current book's background by equals and clears the rest.
     */
    @Override
    public void refreshSelection(Activity activity, boolean enabledOnly, MenuBarCallbacks.MenuBarCallback callback) {
        super.refreshSelection(activity,enabledOnly, callback);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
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
