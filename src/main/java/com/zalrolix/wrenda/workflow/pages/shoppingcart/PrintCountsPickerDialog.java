/*
 * Shows a dialog with a number picker limited to 1 through 100, under a custom title whose info
 * button is hidden. The chosen number is kept in the fragment's arguments bundle under "count".
 * The picker's change listener writes it there, and the OK button reads it back and passes it to
 * countListener before dismissing. The arguments bundle must be set before the dialog is created,
 * since setupPicker reads the starting value from it.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrendafr.R;

/**
 * A dialog for picking the print count.
 */

public class PrintCountsPickerDialog extends DialogFragment {

    /**
     * Receiver of the OK result; nothing in this class assigns it, and while it is null, OK only
     * closes the dialog.
     */
    protected CountSelectedListener countListener = null;

    public interface CountSelectedListener {
        public void onCountSelected(int count);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.create();
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.shoppingcart_printcounts, null);
        setupPicker(v);

        // OK button
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppStrings.getString(R.string.TXT_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The count comes from the arguments, not from the picker, so it is the last value
                // the change listener saved, or the caller's starting value if the picker was
                // never moved.
                int count = loadCount();
                if (countListener!=null) {
                    countListener.onCountSelected(count);   // return the picked print count
                }
                dialog.dismiss();
            }
        });
        // cancel button
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppStrings.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel rather than dismiss, so cancel handling runs as well as the dismiss, and
                // no count reaches the listener.
                dialog.cancel();    // dismiss the dialog
            }
        });
        //set title
        LayoutInflater mInflater = activity.getLayoutInflater();
        View customTitleView = mInflater.inflate(R.layout.selectsize_quantity_cutomtitle, null);
        TextView titleTextView = (TextView)customTitleView.findViewById(R.id.view_text_title);
        if(titleTextView!=null) {
            titleTextView.setText(AppStrings.getString(R.string.TXT_PRINTCOUNT_PICKER_TITLE));
        }
        ImageButton infoBtn = (ImageButton) customTitleView.findViewById(R.id.button_info);
        if(infoBtn!=null) {
            infoBtn.setVisibility(View.GONE);
        }
        dialog.setCustomTitle(customTitleView);
        dialog.setView(v);
        return dialog;
    }

    private void saveCount(int count) {
        this.getArguments().putInt("count", count);
    }

    private int loadCount() {
        return this.getArguments().getInt("count");
    }

    private void setupPicker(View view) {
        NumberPicker picker = (NumberPicker) view.findViewById(R.id.picker_printcounts);
        picker.setMinValue(1);
        picker.setMaxValue(100);
        picker.setLongClickable(false);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                picker.requestFocus();
                saveCount(newVal);
            }
        });
        picker.setLongClickable(false);
        // setValue does not fire the change listener, so the bundle keeps the caller's value until
        // the user moves the picker.
        picker.setValue(loadCount());
    }
}
