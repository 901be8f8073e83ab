/*
 * Shows one row of five photo editing actions: replace, rotate, vertical flip, horizontal flip and
 * filter. The constructor builds the items eagerly, each with a normal and a highlighted icon and
 * a localized title, and each item's selection callback forwards to the EditPhotoListener held in
 * the listener field. The factory installs an adapter that serves items by index from that list
 * and sets the listener last. Because the callbacks read the field when tapped rather than when
 * built, the listener can be set or replaced later through setmListener.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuView;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays edit photo menu for photo
 */
public class WDEditPhotoMenuView extends WDMenuView {
    /**
     * Bar height in dp, converted by getMenuTotalHeightInPixels and also returned by the adapter's
     * getMaxItemCount; being public and static, a change applies to every instance.
     */
    public static int menuHeightDp = 60;
    /**
     * Item count reported by the adapter; it equals the five items added in initMenuItems, and
     * getMenuItem returns null for any index past the list.
     */
    private static int columnCount = 5;

    //Listeners
    private EditPhotoListener listener;

    //States
    protected List<MenuItem3> menuItems = null;

    /**
     * Actions the menu items forward to; each item calls exactly one of these methods when
     * selected.
     */
    public interface EditPhotoListener {
        void onReplace();

        void onFlipVertical();

        void onFlipHorizontal();

        void onFilter();

        void showNotificationDialog();
    }

    public EditPhotoListener getmListener() {
        return listener;
    }

    public void setmListener(EditPhotoListener listener) {
        this.listener = listener;
    }

    /**
     * Create WDEditPhotoMenuView instance
     */
    public static WDEditPhotoMenuView createInstance(Context context, EditPhotoListener listener) {
        // Declared final so the anonymous adapter can capture it.
        final WDEditPhotoMenuView menuView = new WDEditPhotoMenuView(context);
        menuView.setMenuViewAdapter(new WDMenuView.MenuViewAdapter() {
            @Override
            public int getMaxItemCount() {
                return menuHeightDp;
            }

            @Override
            public int getTotalItems() {
                return columnCount;
            }

            @Override
            public MenuItem3 getItem(int index) {
                // Delegates to getMenuItem, so an out-of-range index gives null instead of
                // throwing.
                return menuView.getMenuItem(index);
            }
        });

        // Set after construction; until then, and whenever it is null, item taps do nothing
        // because each callback checks for null first.
        menuView.listener = listener;
        return menuView;
    }

    public MenuItem3 getMenuItem(int index) {
        // Guards adapter lookups: with five items, index 5 or -1 returns null.
        if (index < 0 || index >= menuItems.size()) {
            return null;
        }

        return menuItems.get(index);
    }

    public WDEditPhotoMenuView(Context context) {
        super(context);

        // Items are built in the constructor, so menuItems is filled before any adapter call
        // reaches getMenuItem.
        initMenuItems(context);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Converts menuHeightDp to pixels using the application's last instance as the context,
        // not this view's context.
        return DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), menuHeightDp);
    }

    private void initMenuItems(Context context) {
        // The order of the adds below fixes both the on-screen order and the index the adapter
        // serves each item at.
        menuItems = new ArrayList<>();

        MenuItem3 item1 = new MenuItem3();
        item1.view = null;
        // Both bitmaps of each item are decoded synchronously from resources during construction,
        // ten decodes for the five items.
        item1.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_normal);
        item1.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_highlight);
        item1.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.strReplace);
        item1.listener = new MenuItem3.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuItem3 menuItem) {
                // Reads the field at tap time, so a listener set after construction is still
                // reached.
                if (listener != null)
                    listener.onReplace();
            }
        };
        menuItems.add(item1);

        MenuItem3 item2 = new MenuItem3();
        item2.view = null;
        item2.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate);
        item2.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate_h);
        item2.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.strRotate);
        item2.listener = new MenuItem3.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuItem3 menuItem) {
                // The interface has no rotate method, so selecting rotate forwards to
                // showNotificationDialog instead.
                if (listener != null)
                    listener.showNotificationDialog();
            }
        };
        menuItems.add(item2);

        MenuItem3 item3 = new MenuItem3();
        item3.view = null;
        item3.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv);
        item3.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv_h);
        item3.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_VERTICAL_FLIP);
        item3.listener = new MenuItem3.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuItem3 menuItem) {
                if (listener != null)
                    listener.onFlipVertical();
            }
        };
        menuItems.add(item3);

        MenuItem3 item4 = new MenuItem3();
        item4.view = null;
        item4.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph);
        item4.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph_h);
        item4.title = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_HORIXONTAL_FLIP);
        item4.listener = new MenuItem3.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuItem3 menuItem) {
                if (listener != null)
                    listener.onFlipHorizontal();
            }
        };
        menuItems.add(item4);

        MenuItem3 item5 = new MenuItem3();
        item5.view = null;
        item5.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter);
        item5.selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter_h);
        // Unlike the other titles, which come from the application's resources, this one is looked
        // up through AppStrings.
        item5.title = AppStrings.getString(R.string.TXT_Filter);
        item5.listener = new MenuItem3.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MenuItem3 menuItem) {
                if (listener != null)
                    listener.onFilter();
            }
        };
        menuItems.add(item5);
    }
}
