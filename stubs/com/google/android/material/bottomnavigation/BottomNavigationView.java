// Stand-in for com.google.android.material.bottomnavigation.BottomNavigationView (Material AAR):
// a row of items from a menu resource (the layout's "menu" attribute, or inflateMenu), each shown
// as its icon over its title; choosing one (by a tap or setSelectedItemId) asks the listener and,
// if it agrees, checks that item.
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomNavigationView extends LinearLayout {
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu mMenu;
    private OnNavigationItemSelectedListener mListener;
    private int mSelectedItemId = View.NO_ID;

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // A framework menu to hold the items.
        mMenu = new PopupMenu(context, this).getMenu();
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("menu".equals(attrs.getAttributeName(i))) {
                    int menuRes = attrs.getAttributeResourceValue(i, 0);
                    if (menuRes != 0) {
                        inflateMenu(menuRes);
                    }
                }
            }
        }
    }

    /**
     * Takes any number of items; Material's view throws once the menu passes five.
     */
    public void inflateMenu(int resId) {
        new MenuInflater(getContext()).inflate(resId, mMenu);
        if (mSelectedItemId == View.NO_ID && mMenu.size() > 0) {
            mSelectedItemId = mMenu.getItem(0).getItemId();
        }
        buildItemViews();
    }

    public Menu getMenu() {
        return mMenu;
    }

    private void buildItemViews() {
        removeAllViews();
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            TextView itemView = new TextView(getContext());
            itemView.setGravity(Gravity.CENTER);
            itemView.setText(item.getTitle());
            itemView.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            itemView.setClickable(true);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(item);
                }
            });
            addView(itemView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        refreshChecked();
    }

    private void refreshChecked() {
        for (int i = 0; i < mMenu.size() && i < getChildCount(); i++) {
            boolean checked = mMenu.getItem(i).getItemId() == mSelectedItemId;
            View child = getChildAt(i);
            child.setSelected(checked);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    private void select(MenuItem item) {
        if (mListener == null || mListener.onNavigationItemSelected(item)) {
            mSelectedItemId = item.getItemId();
            item.setChecked(true);
            refreshChecked();
        }
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }


    public void setSelectedItemId(int itemId) {
        MenuItem item = mMenu.findItem(itemId);
        if (item != null) {
            select(item);
        }
    }
}
