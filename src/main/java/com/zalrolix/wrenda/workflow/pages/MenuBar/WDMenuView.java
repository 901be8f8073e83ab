package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu bar of items in one or more rows. An adapter tells how many items there are, how many
 * fit a row and how tall a row is, and hands out the items; an item without a view of its own
 * gets a WDMenuViewButton. Subclasses may place the items themselves (addItemsToUI, layoutItems,
 * layoutButtons, updateButtonLayouts).
 */
public abstract class WDMenuView extends WDMenuViewBase {

    /**
     * Tells the menu its items. The counts go by several names; a method left alone answers -1
     * (not given), and the menu takes the first one given, or else the items up to the first null.
     */
    public static abstract class MenuViewAdapter {
        /** Items shown. */
        public int getItemCount() { return -1; }
        public int getTotalItems() { return -1; }
        public int getLength() { return -1; }
        /** Upper bound of the items. */
        public int getMaxItemCount() { return -1; }
        public int getCount() { return -1; }
        /** Row height in dp. */
        public int getItemHeight() { return -1; }
        public int getMenuHeightDp() { return -1; }
        /** Items per row; all in one row when not given. */
        public int getItemsPerLine() { return -1; }

        public abstract MenuItem3 getItem(int index);
    }

    public static final int DEFAULT_ITEM_HEIGHT_DP = 60;

    protected MenuViewAdapter adapter;
    /** The items the adapter gave at the last reload. */
    protected List<MenuItem3> menuItems = new ArrayList<>();
    /** The same items where they are menu bar items. */
    protected List<MenuBarItem> items = new ArrayList<>();
    protected List<View> buttonViews = new ArrayList<>();
    protected int itemCount = 0;
    /** Row height in pixels, under both names. */
    protected int itemHeight = 0;
    protected int rowHeight = 0;

    public WDMenuView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        inflate(R.layout.wd_menu_view);
    }

    public void setMenuViewAdapter(MenuViewAdapter adapter) {
        this.adapter = adapter;
        reloadMenu();
    }

    private static int firstGiven(int... values) {
        for (int v : values) {
            if (v >= 0) {
                return v;
            }
        }
        return -1;
    }

    /** Asks the adapter again for its items and lays them out. */
    public void reloadMenu() {
        if (adapter == null || context == null) {
            return;
        }
        clearViews();
        int count = firstGiven(adapter.getItemCount(), adapter.getTotalItems(), adapter.getLength());
        int max = firstGiven(adapter.getMaxItemCount(), adapter.getCount());
        if (count < 0) {
            // With no count at all, the adapter's items are taken until it answers null.
            count = max < 0 ? Integer.MAX_VALUE : max;
        }
        int heightDp = firstGiven(adapter.getItemHeight(), adapter.getMenuHeightDp());
        if (heightDp <= 0) {
            heightDp = DEFAULT_ITEM_HEIGHT_DP;
        }
        itemHeight = DisplayUtils.dipToPixels(context, heightDp);

        menuItems.clear();
        items.clear();
        for (int i = 0; i < count; i++) {
            MenuItem3 item = adapter.getItem(i);
            if (item == null) {
                break;
            }
            menuItems.add(item);
            if (item instanceof MenuBarItem) {
                items.add((MenuBarItem) item);
            }
        }
        itemCount = menuItems.size();
        int lines = Math.max(1, getLines());
        rowHeight = Math.max(itemHeight, getMenuTotalHeightInPixels() / lines);

        addItemsToUI();
        layoutButtons();
        layoutItems();
    }

    /** Takes away the buttons of the last reload. */
    public void clearViews() {
        ViewGroup main = findViewById(R.id.main_layout);
        for (View view : buttonViews) {
            if (view != null && view.getParent() == main && main != null) {
                main.removeView(view);
            }
        }
        buttonViews.clear();
    }

    /** Puts item views of their own into the menu; the default leaves it to layoutButtons. */
    protected void addItemsToUI() {
    }

    /** Adds one button (or the item's own view) per item that is not on the screen yet. */
    protected void layoutButtons() {
        ViewGroup main = findViewById(R.id.main_layout);
        if (main == null) {
            main = this;
        }
        for (int i = 0; i < menuItems.size(); i++) {
            final MenuItem3 item = menuItems.get(i);
            View own = item instanceof MenuBarItem ? ((MenuBarItem) item).getItemView() : item.view;
            if (own != null) {
                if (own.getParent() == null) {
                    main.addView(own, new FrameLayout.LayoutParams(getButtonWidth(i), getMenuButtonHeight()));
                    buttonViews.add(own);
                } else if (!buttonViews.contains(own)) {
                    buttonViews.add(own);
                }
                continue;
            }
            WDMenuViewButton button = new WDMenuViewButton(context);
            boolean enabled = true;
            if (item instanceof MenuBarItem) {
                MenuBarItem barItem = (MenuBarItem) item;
                enabled = barItem.enabled;
                button.bind(barItem.getIcon(), barItem.getHighlightIcon(), barItem.title, new WDMenuViewButton.OnButtonClickListener() {
                    @Override
                    public void onClick(WDMenuViewButton menuViewButton) {
                        ((MenuBarItem) item).select();
                    }
                });
            } else {
                button.bind(item.iconBitmap, item.selectedBitmap, item.title, new WDMenuViewButton.OnButtonClickListener() {
                    @Override
                    public void onClick(WDMenuViewButton menuViewButton) {
                        if (item.listener != null) {
                            item.listener.onItemSelected(item);
                        }
                    }
                });
            }
            button.setEnable(enabled);
            button.setVisibility(item.visible ? VISIBLE : GONE);
            main.addView(button, new FrameLayout.LayoutParams(getButtonWidth(i), getMenuButtonHeight()));
            buttonViews.add(button);
        }
    }

    /** Places the items once the menu knows its size. */
    protected void layoutItems() {
        post(new Runnable() {
            @Override
            public void run() {
                updateButtonLayouts();
            }
        });
    }

    /** Spreads each row's buttons evenly across the width, centred in their row. */
    protected void updateButtonLayouts() {
        ViewGroup.LayoutParams menuParams = getLayoutParams();
        Rect bar = getMenuBarRect();
        if (menuParams != null && menuParams.height != bar.height()) {
            menuParams.height = bar.height();
            setLayoutParams(menuParams);
        }
        int perLine = Math.max(1, getLimitCountEachLine());
        for (int i = 0; i < buttonViews.size(); i++) {
            View view = buttonViews.get(i);
            if (view.getParent() == null) {
                continue;
            }
            int row = i / perLine;
            int column = i % perLine;
            int inRow = Math.min(perLine, buttonViews.size() - row * perLine);
            double slot = bar.width() / (double) inRow;
            int width = getButtonWidth(i);
            int height = getMenuButtonHeight();
            Rect rowRect = getButtonRect(i);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.leftMargin = (int) (slot * column + slot / 2 - width / 2.0);
            params.topMargin = (int) (rowRect.top - bar.top + (rowRect.height() - height) / 2.0);
            view.setLayoutParams(params);
        }
    }

    public int getLimitCountEachLine() {
        int perLine = adapter != null ? adapter.getItemsPerLine() : -1;
        return perLine > 0 ? perLine : Math.max(1, itemCount);
    }

    public int getLines() {
        int perLine = getLimitCountEachLine();
        return Math.max(1, (itemCount + perLine - 1) / perLine);
    }

    protected int getScreenWidth() {
        if (context instanceof Activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        }
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** The bar in the menu's own coordinates. */
    protected Rect getMenuBarRect() {
        return new Rect(0, 0, getScreenWidth(), Math.max(getMenuTotalHeightInPixels(), itemHeight * getLines()));
    }

    /** The row the item sits in. */
    protected Rect getButtonRect(int index) {
        Rect bar = getMenuBarRect();
        int perLine = Math.max(1, getLimitCountEachLine());
        int row = index / perLine;
        int height = bar.height() / getLines();
        return new Rect(0, bar.top + row * height, bar.width(), bar.top + (row + 1) * height);
    }

    protected Rect getItemRect(int index) {
        return getButtonRect(index);
    }

    /** Buttons are square, as wide as a row is tall. */
    protected double getIconOrViewWidth() {
        return getMenuButtonHeight();
    }

    protected int getMenuButtonHeight() {
        return itemHeight > 0 ? itemHeight : DisplayUtils.dipToPixels(context, DEFAULT_ITEM_HEIGHT_DP);
    }

    protected int getButtonWidth(int index) {
        return (int) getIconOrViewWidth();
    }

    protected int getItemWidth(int index) {
        return getButtonWidth(index);
    }

    public int getMenuItemCount() {
        return menuItems.size();
    }

    /** Enables or disables one item and its button. */
    public void setItemEnabled(int index, boolean enabled) {
        if (index < 0 || index >= menuItems.size()) {
            return;
        }
        MenuItem3 item = menuItems.get(index);
        if (item instanceof MenuBarItem) {
            ((MenuBarItem) item).enabled = enabled;
        }
        if (index < buttonViews.size()) {
            View view = buttonViews.get(index);
            if (view instanceof WDMenuViewButton) {
                ((WDMenuViewButton) view).setEnable(enabled);
            } else if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }
}
