// Stand-in for com.flipboard.bottomsheet.commons.MenuSheetView (Flipboard bottomsheet-commons AAR):
// a sheet with a title and the items of a menu resource, as a list or a grid of icons over
// titles; a tap on an item goes to the click listener. a(int) is the short name of inflateMenu.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class MenuSheetView extends LinearLayout {
    public enum MenuType {
        LIST, GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private static final int GRID_COLUMNS = 3;

    private final Menu mMenu;
    private final MenuType mMenuType;
    private final OnMenuItemClickListener mListener;
    private final ViewGroup mItems;
    private int mItemBackgroundColor;
    private boolean mHasItemBackground;

    public MenuSheetView(Context context, MenuType menuType, int titleRes, OnMenuItemClickListener listener) {
        this(context, menuType, context.getString(titleRes), listener);
    }

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        mMenuType = menuType;
        mListener = listener;
        // A framework menu to hold the items.
        mMenu = new PopupMenu(context, this).getMenu();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setPadding(pad, pad, pad, pad / 2);
            addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (menuType == MenuType.GRID) {
            GridLayout grid = new GridLayout(context);
            grid.setColumnCount(GRID_COLUMNS);
            mItems = grid;
        } else {
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(VERTICAL);
            mItems = list;
        }
        addView(mItems, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void inflateMenu(int menuRes) {
        if (menuRes != -1) {
            new MenuInflater(getContext()).inflate(menuRes, mMenu);
        }
        updateMenu();
    }

    /** inflateMenu(menuRes) */
    public void a(int menuRes) {
        inflateMenu(menuRes);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public MenuType getMenuType() {
        return mMenuType;
    }

    public void setMenuItemBackgroundColor(int color) {
        mItemBackgroundColor = color;
        mHasItemBackground = true;
        updateMenu();
    }

    public void updateMenu() {
        mItems.removeAllViews();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        int cellWidth = getResources().getDisplayMetrics().widthPixels / GRID_COLUMNS;
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            // Each item here is a plain TextView placed in a LinearLayout or a three-column
            // GridLayout. The library shows its items through a list or grid view backed by an
            // adapter.
            TextView itemView = new TextView(getContext());
            itemView.setText(item.getTitle());
            itemView.setPadding(pad, pad, pad, pad);
            if (mHasItemBackground) {
                itemView.setBackgroundColor(mItemBackgroundColor);
            }
            itemView.setEnabled(item.isEnabled());
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onMenuItemClick(item);
                    }
                }
            });
            if (mMenuType == MenuType.GRID) {
                itemView.setGravity(Gravity.CENTER);
                itemView.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = cellWidth;
                mItems.addView(itemView, lp);
            } else {
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                itemView.setCompoundDrawablePadding(pad);
                mItems.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
