/*
 * Shows a retained dialog fragment with a title, a message and two buttons inside an
 * EmailFeedbackDialog, and passes button taps to an EmailFeedbackListener. configure stores the
 * texts and the listener in plain fields, so it must run before the dialog starts. onStart copies
 * those fields into the dialog's views each time the fragment starts and hides the center button.
 * Left or negative taps call onLeftClicked, and right or positive taps call onRightClicked.
 */
package com.obrilin.ratememaybe;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrendafr.R;

public class EmailFeedbackFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    private int iconResId;
    private String title;
    private String message;
    private String rightButtonText;
    private String leftButtonText;
    /**
     * onClick calls this listener without a null check, so configure with a non-null listener must
     * run before any button tap.
     */
    private EmailFeedbackListener listener;

    @Override
    public void onClick(View v) {
        // The center button also points here but has no case, so a tap on it only dismisses the
        // dialog.
        switch (v.getId()) {
            case R.id.tv_left:
                listener.onLeftClicked();
                break;

            case R.id.tv_right:
                listener.onRightClicked();
                break;
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    public interface EmailFeedbackListener {
        void onRightClicked();

        void onLeftClicked();
    }

    public void configure(int iconResId,
                           String title,
                           String message,
                           String rightButtonText,
                           String leftButtonText,
                           EmailFeedbackFragment.EmailFeedbackListener listener) {
        this.iconResId = iconResId;
        this.title = title;
        this.message = message;
        this.rightButtonText = rightButtonText;
        this.leftButtonText = leftButtonText;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configured values are not saved to the Bundle, so keeping the instance is what
        // carries them across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EmailFeedbackDialog dialog = new EmailFeedbackDialog(getContext());
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The title and message views are used without null checks, so the dialog layout must
            // contain both ids.
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
            TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
            tvTitle.setText(title);
            tvMessage.setText(message);
            Button btnLeft = (Button) dialog.findViewById(R.id.tv_left);
            Button btnCenter = (Button) dialog.findViewById(R.id.tv_center);
            Button btnRight = (Button) dialog.findViewById(R.id.tv_right);
            if (btnLeft != null) {
                btnLeft.setText(leftButtonText);
                btnLeft.setOnClickListener(this);
            }
            if (btnCenter != null) {
                btnCenter.setVisibility(View.GONE);
                btnCenter.setOnClickListener(this);
            }
            if (btnRight != null) {
                btnRight.setText(rightButtonText);
                btnRight.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative is treated as left and positive as right; any other button value is ignored and
        // does not dismiss.
        switch (which) {
            case Dialog.BUTTON_NEGATIVE: {
                listener.onLeftClicked();
                dismiss();
                break;
            }
            case Dialog.BUTTON_POSITIVE: {
                listener.onRightClicked();
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed on configuration changes
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
