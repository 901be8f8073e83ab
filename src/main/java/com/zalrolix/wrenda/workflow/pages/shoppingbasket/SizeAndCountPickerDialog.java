/*
 * Builds a dialog with two wheels: one for sizes, limited to print types of the same shape as the
 * starting size, and one for the count, from 1 up to a cap. onCreateDialog builds both wheels from
 * the arguments each time it runs. Pressing OK hands the chosen count and type to the callback set
 * through setPickerCallback, then dismisses the dialog. The callback lives only in the field, so
 * without one OK just closes the dialog.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingbasket;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a book's size (print type) and how many copies to order. Arguments: "count" and "size"
 * (product code) to start from; with "isAddMoreSize" the copies already chosen of that size in
 * other books ("choseCount") are left out of the maximum.
 */
public class SizeAndCountPickerDialog extends DialogFragment {

    /** The most copies of one size an order takes. */
    private static final int MAX_COUNT = 100;

    /**
     * Receives the OK result: the count is within the count wheel's range, and the type is one of
     * the sizes of matching shape.
     */
    public interface PickerCallback {
        void onPicked(int count, PhotoBook.PrintType printType);
    }

    private PickerCallback pickerCallback;

    public void setPickerCallback(PickerCallback callback) {
        pickerCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        PhotoBook.PrintType current = PhotoBook.PrintType.fromString(args.getString("size"));

        // Sizes of the same shape as the book's.
        final List<PhotoBook.PrintType> types = new ArrayList<>();
        for (PhotoBook.PrintType type : PhotoBook.PrintType.values()) {
            // When fromString gives null, every type is offered. Otherwise the starting type
            // always passes its own test, so the list is never empty.
            if (current == null || type.isSquare() == current.isSquare()) {
                types.add(type);
            }
        }
        String[] names = new String[types.size()];
        // Stays 0, the first listed type, when the starting size is not in the list.
        int selected = 0;
        for (int i = 0; i < types.size(); i++) {
            names[i] = types.get(i).name();
            if (types.get(i) == current) {
                selected = i;
            }
        }
        final NumberPicker sizePicker = new NumberPicker(activity);
        sizePicker.setMinValue(0);
        sizePicker.setMaxValue(names.length - 1);
        sizePicker.setDisplayedValues(names);
        sizePicker.setValue(selected);

        int max = MAX_COUNT;
        if (args.getBoolean("isAddMoreSize", false)) {
            // Copies chosen elsewhere come off the cap, with a floor of 1: choseCount 30 gives 70,
            // and choseCount 120 gives 1.
            max = Math.max(1, MAX_COUNT - args.getInt("choseCount", 0));
        }
        final NumberPicker countPicker = new NumberPicker(activity);
        countPicker.setMinValue(1);
        countPicker.setMaxValue(max);
        // Clamps the starting count into 1..max: count 0 shows 1, and count 150 with max 70 shows
        // 70.
        countPicker.setValue(Math.min(max, Math.max(1, args.getInt("count", 1))));

        LinearLayout pickers = new LinearLayout(activity);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        // Weights 2 and 1 give the size wheel two thirds of the row.
        pickers.addView(sizePicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        pickers.addView(countPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(AppStrings.getString(R.string.TXT_SELECT_OPTIONS));
        dialog.setView(pickers);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppStrings.getString(R.string.TXT_OK), (d, which) -> {
            if (pickerCallback != null) {
                // The index is read back from types, the same list the names were built from, so
                // each wheel position stays matched to its type.
                pickerCallback.onPicked(countPicker.getValue(), types.get(sizePicker.getValue()));
            }
            d.dismiss();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppStrings.getString(R.string.TXT_CANCEL), (d, which) -> d.cancel());
        return dialog;
    }
}
