/*
 * Shows a retained yes/no dialog built as an AlertDialog around R.layout.dialog_review, whose two
 * image buttons report to a ReviewPromptListener and then dismiss. onCreateDialog reads the icon,
 * title and message that configure stores, so configure must run before the dialog is created.
 */
package com.obrilin.ratememaybe;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

public class InitFeedbackFragment extends DialogFragment implements View.OnClickListener {

    public void configure(int iconResId,
                               String title,
                               String message,
                               ReviewPromptListener listener) {
        this.iconResId = iconResId;
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    public interface ReviewPromptListener {
        void onYesClicked();
        void onNoClicked();
    }

    private int iconResId;
    private String title;
    private String message;
    private ReviewPromptListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Back presses and outside taps do not close the dialog, so only the two buttons close it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An icon id of 0 means no icon is set.
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_review, null);
        ImageView btnYes = (ImageView) v.findViewById(R.id.button_yes);
        ImageView btnNo = (ImageView) v.findViewById(R.id.button_no);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // If the listener throws, the error is logged and dismiss() is skipped, so the
        // dialog stays open.
        try {
            if (v.getId() == R.id.button_yes) {
                // A null listener is skipped, and the dialog is still dismissed.
                if (listener != null) {
                    listener.onYesClicked();
                }
                dismiss();
            }
            else if (v.getId() == R.id.button_no) {
                if (listener != null) {
                    listener.onNoClicked();
                }
                // Views other than the two buttons fall through both branches, so the dialog stays
                // open.
                dismiss();
            }
        }
        catch (Exception e) {
            PhotobookLogger.error(e.toString());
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
