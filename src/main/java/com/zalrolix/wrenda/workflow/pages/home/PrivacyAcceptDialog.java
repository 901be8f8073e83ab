/*
 * Builds an alert dialog whose positive button marks privacy as accepted on the host
 * BaseStartActivity and whose neutral button opens the policy terms page through AppContext. The
 * host comes from the public hostActivity field, which the caller sets. When that field is null,
 * both buttons fall back to the attached activity if it is a BaseStartActivity.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrendafr.R;

public class PrivacyAcceptDialog extends DialogFragment {
	public BaseStartActivity hostActivity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.TXT_PT);

		builder.setMessage(R.string.invite_friends_desc)
				.setPositiveButton(R.string.invite_earn_accept_terms, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// After the system re-creates the dialog, hostActivity is not set;
							// use the attached activity in that case.
							if (hostActivity == null && getActivity() instanceof BaseStartActivity) {
								hostActivity = (BaseStartActivity) getActivity();
							}
							dialog.dismiss();
							// If no host was found, this throws NullPointerException, which the
							// catch prints; the dialog has already been dismissed.
							hostActivity.setPrivacyAccepted(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNeutralButton(R.string.privacy_terms, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (hostActivity == null && getActivity() instanceof BaseStartActivity) {
							hostActivity = (BaseStartActivity) getActivity();
						}
						// Without a host there is nothing to start the terms page from, so the
						// click does nothing.
						if (hostActivity == null) {
							return;
						}
						AppContext.StartPolicyTermsActivity(hostActivity, hostActivity, 1);
					}
				});

		// Create the AlertDialog object and return it

		return builder.create();

	}

}
