/*
 * Lays the sizes out as equal-width tappable cells in a row and keeps the list and the checked
 * index in step with the cells. A tap goes through setChecked, which repaints every cell's
 * background and reports the newly checked size to the listener.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.screens.mydeals.upsell.SizeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The sizes of a product side by side; one is checked, and a tap on another checks it. */
public class ItemLayout extends LinearLayout {
    public interface OnSelectChangedListener {
        void onSelectChanged(SizeInfo selectedItem);
    }

    private final List<SizeInfo> items = new ArrayList<>();
    private int checked = -1;
    private OnSelectChangedListener listener;

    public ItemLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setItems(List<SizeInfo> sizes) {
        items.clear();
        removeAllViews();
        for (int i = 0; i < sizes.size(); i++) {
            final int position = i;
            SizeInfo size = sizes.get(i);
            items.add(size);
            TextView cell = new TextView(getContext());
            cell.setPadding(24, 16, 24, 16);
            // A price equal to Double.MIN_VALUE shows only the label; otherwise the label sits
            // above the price, e.g. M over 9.50, always with a dot for decimals.
            cell.setText(size.price == Double.MIN_VALUE ? size.label
                    : String.format(Locale.US, "%s\n%.2f", size.label, size.price));
            cell.setVisibility(size.getVisibility());
            cell.setOnClickListener(v -> setChecked(position));
            // Width 0 with weight 1 gives every cell the same share of the row; the padding is in
            // raw pixels.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // A new list starts unchecked and the listener is not told, so any position can be checked
        // next.
        checked = -1;
    }

    public void setSelectChangedListener(OnSelectChangedListener listener) {
        this.listener = listener;
    }

    /** Checks the size at the position (-1 checks none); a change is told to the listener. */
    public void setChecked(int position) {
        // Out-of-range positions and the position already checked are ignored, so repeated taps do
        // not notify twice.
        if (position < -1 || position >= items.size() || position == checked) {
            return;
        }
        checked = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i == checked ? Color.rgb(187, 222, 251) : Color.TRANSPARENT);
        }
        // Clearing with -1 repaints the cells but reports nothing.
        if (checked >= 0 && listener != null) {
            listener.onSelectChanged(items.get(checked));
        }
    }

    public int getChecked() {
        return checked;
    }
}
