/*
 * Shows a dialog window without a title bar, whose look comes from the dialog_email_feedback
 * layout. It holds no state of its own.
 */
package com.obrilin.ratememaybe;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.zalrolix.wrendafr.R;

/**
 * Plain dialog with a title, a message and up to three buttons (left, center, right); the
 * fragment that shows it fills in the texts and click handlers.
 */
public class EmailFeedbackDialog extends Dialog {

    public EmailFeedbackDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_email_feedback);
    }
}
