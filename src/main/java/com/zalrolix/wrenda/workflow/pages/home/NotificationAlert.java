/*
 * Shows a push-notification message in an alert dialog over the notification_alert layout, then
 * closes itself. onCreate saves the intent extras and calls showNotificationDialog, which builds a
 * dialog only when the "notification_info" extra exists. OK or cancel finishes the activity with
 * no transition animation. A preferences flag records that the dialog was shown, and each resume
 * reports a view to analytics.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

public class NotificationAlert extends FBYActivity {
	/**
	 * Intent extras saved in onCreate. Null when the intent carries none, in which case no dialog
	 * appears.
	 */
	private Bundle extras;

	@Override
	protected void onPageInit() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_alert);

		try {
			extras = getIntent().getExtras();

			showNotificationDialog();

		} catch (Exception e) {
			// Failures while reading the extras are reported through PhotobookLogger instead of
			// crashing. showNotificationDialog catches its own errors.
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.sendTaplyticsView(this, "Home-NotificationAlert");
    }

	@Override
	public boolean isStandardPage() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/** Show push notification dialog if applicable */
	private void showNotificationDialog() {
		try {
			if (extras != null) {
				// Check if user has a notification within the push
				if (extras.containsKey("notification_info")) {
					String strMessage = extras.getString("notification_info");
					String strTitle = extras.getString("NOTIFICATION_ALERT_TITLE", "");
					Logger.i(NotificationAlert.class.getSimpleName(), "processNotification: " + strMessage);

					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					// An absent or empty NOTIFICATION_ALERT_TITLE falls back to the default dialog
					// title string.
					if (TextUtils.isEmpty(strTitle)) {
						dialog.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION);
					} else {
						dialog.setTitle(strTitle);
					}

					dialog.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both exit paths finish with a zero transition, so the activity
							// disappears along with the dialog.
							finish();
							overridePendingTransition(0, 0);

						}
					});

					dialog.setMessage(strMessage);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							finish();
							overridePendingTransition(0, 0);
						}
					});
					dialog.create().show();

					// Set as soon as the dialog is shown, not when it is dismissed.
					AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}
