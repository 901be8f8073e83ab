/*
 * Works as a button that keeps its shown text and spinnerDate in step. setSpinnerDate is the
 * single path that sets both; setExpiry and clear both go through it. A tap builds a fresh month
 * and year picker dialog each time. OK writes the pick to the button first and only then tells the
 * listener.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * The card expiry field of the payment form: a button showing the picked date as "M/YYYY" (the
 * form the payment screen parses), which opens a month and year picker when tapped. The listener
 * is told each newly picked date.
 */
public class SpinnerDatePicker extends Button implements View.OnClickListener {

    /** Years offered from the current one on. */
    private static final int YEARS_SHOWN = 20;

    /**
     * May stay null; it is called only from the dialog's OK button, never from setExpiry or
     * setSpinnerDate.
     */
    public PaymentStatusListener listener;

    /** The date shown, "M/YYYY", a mask or the placeholder; empty when nothing is picked. */
    public String spinnerDate = "";

    public SpinnerDatePicker(Context context) {
        super(context);
        // The button is its own click listener; a caller that sets another listener replaces the
        // picker dialog.
        setOnClickListener(this);
    }

    public SpinnerDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setSpinnerDate(String date) {
        // Null becomes "", so spinnerDate is never null.
        spinnerDate = date == null ? "" : date;
        setText(spinnerDate);
    }

    public void setExpiry(int year, int month) {
        // Month first and unpadded: year 2027, month 3 gives "3/2027".
        setSpinnerDate(String.format("%s/%s", String.valueOf(month), String.valueOf(year)));
    }

    public void clear() {
        setSpinnerDate("");
    }

    @Override
    public void setTextSize(float size) {
        // The payment screen passes a size in pixels, measured from its other fields.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void onClick(View v) {
        // The pickers always start at the current month and year, not at the date already shown.
        Calendar now = Calendar.getInstance();
        final NumberPicker monthPicker = new NumberPicker(getContext());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH counts from 0, hence the +1 to match the picker's range of 1 to 12.
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        final NumberPicker yearPicker = new NumberPicker(getContext());
        // Years run from the current year Y to Y+20, so no past year can be picked. A past month
        // of the current year still can be.
        yearPicker.setMinValue(now.get(Calendar.YEAR));
        yearPicker.setMaxValue(now.get(Calendar.YEAR) + YEARS_SHOWN);
        yearPicker.setValue(now.get(Calendar.YEAR));

        LinearLayout pickers = new LinearLayout(getContext());
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);

        new AlertDialog.Builder(getContext())
                .setView(pickers)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    setExpiry(yearPicker.getValue(), monthPicker.getValue());
                    if (listener != null) {
                        listener.onPageSizeChanged(yearPicker.getValue(), monthPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
