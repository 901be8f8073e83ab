/*
 * Shows a PayPal network error alert through one shared instance, allowing at most one alert at a
 * time. The stored builder acts as a flag: it is set once the alert has been shown and cleared
 * when OK is tapped, and while it is set, later calls return without showing anything.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.wrendafr.R;

public class PayPalErrorDialog {

    // singleton
    private final static PayPalErrorDialog instance = new PayPalErrorDialog();
    private AlertDialog.Builder dialog = null;

    public static PayPalErrorDialog sharedController() {
        return instance;
    }

    public void showPayPalNetworkError(Context context) {

        // if the dialog is already shown, don't open another one
        if (dialog != null) {
            return;
        }

        try {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR);
            builder
                    .setMessage(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {

                                dialog.dismiss();
                                // Clearing the field lets the next call open a new alert.
                                PayPalErrorDialog.this.dialog = null;

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // The builder is stored only after show succeeds. If building or showing throws, the
            // field stays null and a later call can try again.
            dialog = builder;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
