package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalrolix.wrendafr.R;

/**
 * Asks whether to go on editing a book or to edit a copy of it.
 */
public final class ChoiceDialog {
    public interface ChoiceCallback {
        void onEditExisting();

        void onEditCopy();
    }

    private ChoiceDialog() {
    }

    public static AlertDialog show(Activity activity, final ChoiceCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.core_choice_edit_message)
                .setPositiveButton(R.string.core_choice_edit_existing, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onEditExisting();
                    }
                })
                .setNegativeButton(R.string.core_choice_edit_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onEditCopy();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }
}
