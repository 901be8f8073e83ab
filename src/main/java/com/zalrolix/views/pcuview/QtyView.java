/*
 * Builds a minus button, a count and a plus button in a row and keeps one quantity of at least 1.
 * Taps go through change, which checks the bound, updates the display and notifies the listener.
 * setQty updates only the display, so code can restore a value without a callback.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A quantity picker: minus, the count (at least 1), plus; tells its listener of each change. */
public class QtyView extends LinearLayout {
    public interface OnQtyChangedListener {
        void onQtyChanged(int qty);
    }

    private final TextView count;
    private final Button minus;
    private final Button plus;
    private int qty = 1;
    private OnQtyChangedListener listener;

    public QtyView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        minus = new Button(context);
        minus.setText("-");
        count = new TextView(context);
        count.setGravity(Gravity.CENTER);
        // A minimum of two ems keeps the row from shifting as the count gains digits.
        count.setMinEms(2);
        plus = new Button(context);
        plus.setText("+");
        addView(minus);
        addView(count);
        addView(plus);
        minus.setOnClickListener(v -> change(qty - 1));
        plus.setOnClickListener(v -> change(qty + 1));
        show();
    }

    public void setOnQtyChangedListener(OnQtyChangedListener listener) {
        this.listener = listener;
    }

    /** Shows the count without telling the listener. */
    public void setQty(int qty) {
        // Values below 1 are raised to 1, so setQty(0) shows 1.
        this.qty = Math.max(1, qty);
        show();
    }

    public int getQty() {
        return qty;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        minus.setEnabled(enabled);
        plus.setEnabled(enabled);
    }

    private void change(int newQty) {
        // A minus tap at 1 would give 0 and is dropped.
        if (newQty < 1 || newQty == qty) {
            return;
        }
        qty = newQty;
        show();
        if (listener != null) {
            listener.onQtyChanged(qty);
        }
    }

    private void show() {
        count.setText(String.valueOf(qty));
        // Minus is greyed out at 1 and whenever the view is disabled.
        minus.setEnabled(isEnabled() && qty > 1);
    }
}
