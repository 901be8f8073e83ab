/*
 * Shows one message in an AlertDialog with a single OK button. The message is carried in the
 * arguments bundle, which the system restores when it recreates the fragment. When OK is tapped, a
 * host activity that implements ErrorDialogListener decides how the dialog goes; otherwise the
 * fragment dismisses itself.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrendafr.R;

/**
 * Dialog with one message and an OK button. The hosting activity, when it is an
 * {@link ErrorDialogListener}, is asked to dismiss it; otherwise it dismisses itself.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public interface ErrorDialogListener {
        void dismissDialogFragment(DialogFragment dialogFragment);
    }

    /**
     * Use this factory: the message reaches onCreateDialog only through the arguments it sets.
     */
    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog opens with no message rather than failing.
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // instanceof is false for a null activity too, so a detached fragment
                        // falls back to dismiss().
                        if (getActivity() instanceof ErrorDialogListener) {
                            ((ErrorDialogListener) getActivity()).dismissDialogFragment(ErrorDialogFragment.this);
                        } else {
                            dismiss();
                        }
                    }
                })
                .create();
    }
}
