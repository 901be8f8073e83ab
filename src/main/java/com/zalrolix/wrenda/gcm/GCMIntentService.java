/*
 * Turns Firebase push data into system notifications and routes push payloads into the right
 * screen, alert or deep link. An incoming data message is parsed for ids, channel settings, a
 * title and an image URL. A notification is posted only while a session is active, and tapping it
 * opens either the start activity or, when ex_uri is present, a watchdog activity carrying an
 * encoded query. The static processLastPushinPO stores a NotificationInfo and several preference
 * keys, then builds an intent that processNotification reads back to show an alert, launch a page
 * or follow a deep link. clearNotification drops the stored record once a path has consumed it.
 */
package com.zalrolix.wrenda.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.DeepLinkWatchDogActivity;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.helper.PushTokenHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.utilities.networking.PromoCodeStore;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.NotificationAlert;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.WDShippingAddressEditingOnWebActivity;
import com.zalrolix.wrendafr.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Each callback runs with this service as the Context, which is passed on to notification building
 * and token registration.
 */
public class GCMIntentService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// A message with no data map is ignored, so a payload without a data section never
		// produces a notification here.
		Map<String, String> data = message.getData();
		if (data == null) {
			return;
		}
		// The "message" entry becomes the notification body; when the key is absent, null is
		// passed on and only logged and shown as an empty text.
		generateNotification(this, data, data.get("message"));
	}

	@Override
	public void onDeletedMessages() {
		final String TAG = "GCMIntentService";
		Logger.i(TAG, "Received deleted messages notification");
		// The notification below gets null data, so it has no channel, no title and no deep link,
		// and it opens the start activity, provided a session is active.
		PushMessageUtils.displayMessage(this, "server deleted pending messages!");
		// Notifies user
		generateNotification(this, null, "server deleted pending messages!");
	}

	@Override
	public void onSendError(String msgId, Exception error) {
		final String TAG = "GCMIntentService";
		Logger.i(TAG, "Received error: " + error.getMessage());
		PushMessageUtils.displayMessage(this, "error:" + error.getMessage());
	}


	@Override
	public void onNewToken(String s) {
		// Token work is deferred until the app reports ready, because the token lookup below is a
		// blocking network call that needs the app's singletons.
		PurpleRainApp.getLastInstance().runWhenReady(() -> {
			String token = null;
			try {
				// The token passed to this callback is ignored and a token is fetched again; an
				// IOException leaves token null, which leads to the fallback branch.
				token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null or empty token starts the asynchronous registrar with an empty value instead
			// of registering with the server.
			if (TextUtils.isEmpty(token)) {
				PushRegistrar.asyncRegister(GCMIntentService.this, "", null, false);
			}else {

				// Inside a lambda, this still refers to the enclosing service instance, so the
				// helper receives the service as its Context.
				PushTokenHelper.startRegistryFCM(this, token);
			}
		});

	}

	/**
	 * Parses optional keys from data, creates a channel when one is named, then returns unless a
	 * session is active. Otherwise it builds a PendingIntent and posts notification id 999, either
	 * at once with big text or after an image loads with a big picture. Because the id is fixed,
	 * each new notification replaces the previous one.
	 */
	private void generateNotification(Context context, Map<String, String> data, String message) {
		final String TAG = "GCMIntentService";
		Logger.i(TAG, "generateNotification: " + message);
		String title = "";
		String msgId = null;
		String contentTitle = null;
		String channelName = "";
		String channelType = "";
		String taskId = "";
		String imageUrl = "";

		if (data != null) {
			// One try covers every key, so the first exception skips all keys after it. For
			// example, an mc JSON without "title" makes getString throw: imageUrl is already set,
			// but the channel keys and msg_title are never read.
			try {
				if (data.containsKey("msg_id")) {
					msgId = data.get("msg_id");
				}

				if (data.containsKey("task_id")) {
					taskId = data.get("task_id");
				}

				if (data.containsKey("mc")) {
					JSONObject mc = new JSONObject(data.get("mc"));
					// optString yields an empty string when img_url is missing, which selects the
					// plain-text branch below.
					imageUrl = mc.optString("img_url");
					contentTitle = mc.getString("title");
					if (!TextUtils.isEmpty(contentTitle)) {
						title = contentTitle;
					}
				}

				if (data.containsKey("channel_name")) {
					channelName = data.get("channel_name");
				}

				if (data.containsKey("channel_type")) {
					channelType = data.get("channel_type");
				}

				// "default" is the level passed on when the payload names none.
				String channelLevelName = "default";
				if (data.containsKey("channel_level")) {
					channelLevelName = data.get("channel_level");
				}
				String channelDescription = "";
				if (data.containsKey("channel_desc")) {
					channelDescription = data.get("channel_desc");
				}

				// A channel is created only when channel_name is non-empty; the id used when
				// posting comes from channel_type, not from this name.
				if (!TextUtils.isEmpty(channelName)) {
					NotificationDialogHelper.sharedController().createNotificationChannel(channelName, channelType, channelLevelName, channelDescription);
				}

				// Read after mc, so msg_title wins over the mc title whenever both are present.
				if (data.containsKey("msg_title")) {
					title = data.get("msg_title");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Logger.e("isBackgroundForNotification", "service    " + PurpleRainApp.sessionActive + "\n\n\n");

		// Without an active session the parsing and channel creation above still happen, but
		// nothing is posted.
		if (!PurpleRainApp.sessionActive) {
			return;
		}

		Class startActivityClass = BaseStartActivity.getWorkingStartActivity();

		Intent notificationIntent = new Intent(context, startActivityClass);
		// An ex_uri payload targets the watchdog activity instead. Its data is a bare query string
		// such as "ex_uri=<encoded>&msg_id=7&task_id=3". Only ex_uri is encoded, so characters
		// like '?', '&' or '=' inside the external URL cannot break the outer query. The ids are
		// appended as they are.
		if (data != null && data.containsKey("ex_uri")) {
			notificationIntent = new Intent(context, DeepLinkWatchDogActivity.class);

			try {
				Uri uri;

				String query = "ex_uri=" + Uri.encode(data.get("ex_uri"));
				if (!TextUtils.isEmpty(msgId)) {
					query += "&msg_id=" + msgId;
				}
				if (!TextUtils.isEmpty(taskId)) {
					query += "&task_id=" + taskId;
				}
				uri = Uri.parse(query);
				notificationIntent.setData(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// open in a fresh task, clearing any existing one
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The message id travels as an extra so the opened activity can tell which notification
		// launched it.
		if (!TextUtils.isEmpty(msgId)) {
			notificationIntent.putExtra("msgid_from_notification", msgId);
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, an intent that matches an earlier one (same
		// component and data) reuses that PendingIntent, and its extras are replaced by the newer
		// ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Captured once, so the image branch shows the time of receipt even though it posts later.
		final long now = System.currentTimeMillis();
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (TextUtils.isEmpty(imageUrl)) {
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this);
			mBuilder.a(R.drawable.ic_notification);
			mBuilder.e(getResources().getColor(R.color.bg_notificaton));
			mBuilder.d(message);
			mBuilder.a(now);
			if (!TextUtils.isEmpty(title)) {
				mBuilder.a((CharSequence) title);
			}
			mBuilder.b((CharSequence) message);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().a(message));
			mBuilder.a(pendingIntent);
			// An empty channel_type falls back to the helper's default channel id.
			if (TextUtils.isEmpty(channelType)) {
				mBuilder.b(NotificationDialogHelper.sharedController().getDefaultChannelId());
			} else {
				mBuilder.b(channelType);
			}

			mBuilder.g(Notification.PRIORITY_MAX);

			Notification notification = mBuilder.b();
			// FLAG_AUTO_CANCEL removes the notification from the shade when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(999, notification);
		} else {
			// The anonymous listener below can only capture effectively final locals, so the
			// mutable parsing results are copied first.
			final String finalTitle = title;
			final String finalContentTitle = contentTitle;
			final String finalChannelType = channelType;

			ImageLoader imageLoader = ImageLoader.getInstance();
			// Loading is asynchronous, and the notification is posted only from onLoadingComplete,
			// so nothing appears until the bitmap arrives.
			imageLoader.loadImage(imageUrl, new ImageLoadingListener2() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
					if (!TextUtils.isEmpty(finalContentTitle)) {
						// The expanded view uses the mc title, while the collapsed title below
						// uses finalTitle, which msg_title may have replaced.
						bigPictureStyle.a(finalContentTitle);
					}
					if (!TextUtils.isEmpty(message)) {
						bigPictureStyle.b(message);
					}
					bigPictureStyle.a(bitmap);

					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(GCMIntentService.this);
					mBuilder.a(R.drawable.ic_notification);
					mBuilder.e(getResources().getColor(R.color.bg_notificaton));
					mBuilder.d(message);
					mBuilder.a(now);
					if (!TextUtils.isEmpty(finalTitle)) {
						mBuilder.a((CharSequence) finalTitle);
					}
					mBuilder.b((CharSequence) message);
					mBuilder.setStyle(bigPictureStyle);
					mBuilder.a(pendingIntent);
					if (TextUtils.isEmpty(finalChannelType)) {
						mBuilder.b(NotificationDialogHelper.sharedController().getDefaultChannelId());
					} else {
						mBuilder.b(finalChannelType);
					}

					mBuilder.g(Notification.PRIORITY_MAX);

					Notification notification = mBuilder.b();
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notificationManager.notify(999, notification);
				}

			});
		}
	}

	/**
	 * Converts a JSON push payload into a NotificationInfo, saves it and several preference keys,
	 * then picks one dispatch path. Payloads with ex_uri stop after saving. ShipConfirmation,
	 * update_address with a URL, and push_uri each build a start-activity intent for
	 * processNotification. A promo code is saved and reported without launching anything, and
	 * every other type still sends a plain intent.
	 */
	public static void processLastPushinPO(Context context, JSONObject json, String message) {
		NotificationInfo notificationInfo = new NotificationInfo();
		// fresh starts true and is cleared below when the payload matches the message id already
		// stored from a notification tap.
		notificationInfo.body = TextUtils.isEmpty(message) ? "" : message;
		notificationInfo.fresh = true;

		try {

			if (json.opt("ts") != null) {
				notificationInfo.timestamp = json.optString("ts");
			}
			if (json.opt("dlg") != null) {
				// The dialog flag defaults to true both when "dlg" is absent and when it cannot be
				// read.
				notificationInfo.showDialog = PageViewUtils.optBoolean(json, "dlg", true);
			} else {
				notificationInfo.showDialog = true;
			}
			notificationInfo.taskId = json.optString("task_id", "");

			if (json.optString("msg_id") != null) {
				notificationInfo.msgId = json.optString("msg_id");
				String msgid_from_notification = AppPreferences.instance().getString("msgid_from_notification", "");
				// When the stored msgid_from_notification equals this message id, fresh becomes
				// false. That later selects the NOTIFICATION_CENTER feedback source and sets
				// lastLaunchedFromPush in clearNotification.
				if (!TextUtils.isEmpty(msgid_from_notification) && msgid_from_notification.equals(notificationInfo.msgId)) {
					notificationInfo.fresh = false;
				}
			}

			if (json.optString("customer_id") != null) {
				notificationInfo.customerId = json.optString("customer_id");
			}

			if (json.optString("expire_time") != null) {
				notificationInfo.expireTime = json.optString("expire_time");
			}

			// Only dialog payloads without ex_uri save the body and reset
			// hasShownNotificationDialog to false. That reset is what lets processNotification
			// show the alert.
			if (notificationInfo.showDialog && !json.has("ex_uri")) {
				AppPreferences.instance().putString("notification_info", notificationInfo.body);

				if (!TextUtils.isEmpty(null)) {
					AppPreferences.instance().putString("notification_ts", (String) null);
				}
				AppPreferences.instance().putBoolean("hasShownNotificationDialog", false);

			}

			AppPreferences.instance().putString("notification_type", "");
			// processNotification reads this key back to find the saved record, so the record must
			// be saved before any dispatch below.
			AppPreferences.instance().putString("notification_msgid", notificationInfo.msgId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String type = "";
		String promoCode = "";
		String pushUri = "";
		String orderId = "";
		String updateAddressUrl = null;
		String notificationAlertTitle = "";

		try {
			// getString throws when "type" is missing, which skips every key in this block. For
			// example, a payload with no type but a promo_code keeps type and promoCode empty and
			// falls through to the last branch.
			type = json.getString("type");
			if (json.opt("promo_code") != null) {
				promoCode = json.getString("promo_code");
				notificationInfo.promoCode = promoCode;
			}
			if (json.opt("push_uri") != null) {
				pushUri = json.getString("push_uri");
				notificationInfo.pushUri = pushUri;
			}
			if (json.opt("extra_type") != null) {
				try {
					json.getString("extra_type");
				} catch (Exception e) {
					pushUri = "";
				}
				notificationInfo.pushUri = pushUri;
			}

			if (!TextUtils.isEmpty(type)) {
				if (type.equals("update_address") && json.opt("update_address_url") != null) {
					updateAddressUrl = json.getString("update_address_url");
					notificationInfo.updateAddressUrl = updateAddressUrl;
				}
			}

			// Only email_change stores an alert title; any other type removes a title left over
			// from an earlier push.
			if (TextUtils.isEmpty(type) || !type.equals("email_change")) {
				AppPreferences.instance().remove("NOTIFICATION_ALERT_TITLE");
			} else {
				notificationAlertTitle = PurpleRainApp.getLastInstance().getString(R.string.TXT_TITLE_EMAIL_VERIFICATION);
				AppPreferences.instance().putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			// A missing order_id throws here and leaves orderId empty; this block is separate so
			// the earlier fields survive.
			orderId = json.getString("order_id");
			notificationInfo.orderId = orderId;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The title defaults to the app name. If mc has no "title", getString throws, and the
		// content, image URL and title are all left unset on the record.
		String title = context.getString(R.string.app_name);
		if (json.opt("mc") != null) {
			try {
				JSONObject mc = new JSONObject(json.getString("mc"));
				String img_url = mc.optString("img_url");
				String  mcTitle = mc.getString("title");
				if (!TextUtils.isEmpty(mcTitle)) {
					title = mcTitle;
				}

				notificationInfo.messageContent = json.getString("mc");
				notificationInfo.imageUrl = img_url;
				notificationInfo.title = title;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Saved before any dispatch, so processNotification and clearNotification can look it up
		// by message id.
		NotificationDialogHelper.sharedController().saveNotification(notificationInfo);

		Logger.e("isBackgroundForNotification", "service    " + PurpleRainApp.sessionActive + "\n\n\n");

		// Payloads carrying ex_uri are dropped from storage here and never dispatched.
		if (json.has("ex_uri")) {
			clearNotification(notificationInfo.msgId);
			return;
		}


		// The branches are checked in order, so a ShipConfirmation payload that also has a
		// promo_code takes only the first branch, and the code is not saved.
		if (type.equals("ShipConfirmation")) {
			Intent shipIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
			Bundle bundle = new Bundle();
			notificationInfo.launched = true;
			notificationInfo.forwardPage = OrderSummaryActivity.class.getSimpleName();
			bundle.putString("notification_info", notificationInfo.body);
			bundle.putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);
			bundle.putString("orderId", orderId);
			// Logged-out users also get ForwardPage and SelectPage so the start activity can send
			// them on after sign-in.
			if (!AccountManager.hasLogin()) {
				bundle.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.alnoro.freeprints.", ""));
				bundle.putInt("SelectPage", 1);
			}
			shipIntent.putExtras(bundle);
			shipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			processNotification(context, shipIntent);
		} else if ("update_address".equals(type) && !TextUtils.isEmpty(updateAddressUrl)) {
			Intent shipIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
			Bundle bundle = new Bundle();
			notificationInfo.launched = true;
			bundle.putString("notification_info", notificationInfo.body);
			bundle.putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);
			bundle.putString("update_address_url", updateAddressUrl);
			shipIntent.putExtras(bundle);
			shipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			processNotification(context, shipIntent);
		} else if (!promoCode.isEmpty()) {

			// A promo push launches no screen. Without a task id it is marked handled at once;
			// otherwise the server is told whether it came fresh (PAYLOAD_PROTECTION) or from the
			// notification centre, and it is marked handled only when the result is true.
			PromoCodeStore.sharedController().savePromoCode(promoCode);

			String msg_id = notificationInfo.msgId;
			if (TextUtils.isEmpty(notificationInfo.taskId)) {
				NotificationDialogHelper.sharedController().markHandled(msg_id);
				Logger.d("payload_protection_feedback", "SUCCESS");
			} else {
				WrendaApiClient.getsInstance().payloadProtectionFeedback(notificationInfo.fresh ? "PAYLOAD_PROTECTION" : "NOTIFICATION_CENTER", notificationInfo.taskId, new WrendaApiClient.JsonCallback() {

					@Override
					public void onSuccess(JSONObject obj) {
						if (obj.optBoolean("result")) {
							NotificationDialogHelper.sharedController().markHandled(msg_id);
							Logger.d("payload_protection_feedback", "SUCCESS");
						} else {
							if (obj.optInt("error") > 0) {
								Logger.d("payload_protection_feedback", "failed");
								return;
							}
						}
					}

					@Override
					public void onError(JSONObject obj) {
						Logger.d("payload_protection_feedback", "failed");
					}
				});
			}


		} else if (!TextUtils.isEmpty(pushUri)) {
			Intent deeplinkIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
			Bundle bundle = new Bundle();
			notificationInfo.launched = true;
			bundle.putString("notification_info", notificationInfo.body);
			bundle.putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);
			bundle.putString("push_uri", pushUri);
			deeplinkIntent.putExtras(bundle);
			deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			processNotification(context, deeplinkIntent);
		} else {
			// Campaign pushes are tracked only when src is non-empty; the source is still recorded
			// on the info, even if empty.
			if(type.equalsIgnoreCase("campaign")) {
				String channel =  json.optString("src");

				if(channel.length()>0) {
					PushNotificationInfo.getInstance().trackCampaign(json.optString("src"), type);
				}
				notificationInfo.source =channel;
			}

			if(type.equalsIgnoreCase("premade_created")) {
				PremadeBookManager.getInstance().syncPremadeBooks();
			}

			Intent shipIntent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
			Bundle bundle = new Bundle();
			notificationInfo.launched = true;
			bundle.putString("notification_info", notificationInfo.body);
			bundle.putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);

			shipIntent.putExtras(bundle);
			shipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			processNotification(context, shipIntent);
		}
	}


	/**
	 * Runs an intent built by processLastPushinPO. The message id comes from the
	 * notification_msgid preference, and a stored record already marked handled stops everything.
	 * Navigation starts only when the last activity is a BaseStartActivity (executeNow); otherwise
	 * an alert is often shown instead.
	 */
	public static void processNotification(Context context, Intent intent) {
		boolean executeNow = false;

		String message = null;
		String msgId = AppPreferences.instance().getString("notification_msgid", null);
		NotificationInfo saved = NotificationDialogHelper.sharedController().getNotification(msgId);

		if (saved != null && saved.handled) {
			return;
		}

		if (FBYActivity.getLastPossibleActivity() != null && FBYActivity.getLastPossibleActivity() instanceof BaseStartActivity) {
			executeNow = true;
		}

		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Logger.d(BaseStartActivity.getWorkingStartActivity().getSimpleName(), "processNotification--->bundle : not null");

			String notificationTitle = null;
			if (bundle.containsKey("notification_info")) {
				message = bundle.getString("notification_info");
				notificationTitle = bundle.getString("NOTIFICATION_ALERT_TITLE","");
				Logger.i(BaseStartActivity.getWorkingStartActivity().getSimpleName(), "processNotification: " + message);

				// Premade-created bundles show a plain dialog when no record is stored and there
				// is text, or when the stored record asks for a dialog. In both cases the record
				// is cleared, and nothing after this runs.
				if (bundle.containsKey("is_premade_created") && bundle.getBoolean("is_premade_created")) {

					if (saved == null && !TextUtils.isEmpty(message)) {
						AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(FBYActivity.getLastPossibleActivity());
							builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
									.setMessage(message)
									.setPositiveButton(R.string.TXT_OK, null);
							builder.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (saved != null && saved.showDialog) {
							AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(FBYActivity.getLastPossibleActivity());
								builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
										.setMessage(message)
										.setPositiveButton(R.string.TXT_OK, null);
								builder.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					clearNotification(msgId);
					return;
				}

				// The address editor opens only when executeNow is true, but the record is cleared
				// either way, and the checks below still run.
				if (bundle.containsKey("update_address_url") && !TextUtils.isEmpty(bundle.getString("update_address_url"))) {
					Intent shipIntent = new Intent(AppContext.getCurrentContext(), WDShippingAddressEditingOnWebActivity.class);
					shipIntent.putExtra("update_address_url", bundle.getString("update_address_url"));

					if (executeNow) {
						context.startActivity(shipIntent);
					}

					clearNotification(msgId);
				}

				// hasShownNotificationDialog is reset to false by processLastPushinPO and set to
				// true by showNotificationAlert, so at most one alert follows each stored push.
				boolean hasShown = AppPreferences.instance().getBoolean("hasShownNotificationDialog", false);
				if (!hasShown) {
					boolean has_push_uri = bundle.containsKey("push_uri");
					boolean has_order_id = bundle.containsKey("orderId");
					boolean is_real_launched = bundle.containsKey("isLaunchedByNotification") && !bundle.getBoolean("isLaunchedByNotification");

					if (has_push_uri) {
						String push_uri_string = bundle.getString("push_uri");
						// These are plain substring checks. A push_uri containing "jump" gets no
						// alert, "contact_us" or "account_settings" gets an alert one second
						// later, and any other value gets an alert at once.
						boolean isJump = !TextUtils.isEmpty(push_uri_string) && push_uri_string.contains("jump");
						boolean isContactUs = !TextUtils.isEmpty(push_uri_string) && push_uri_string.contains("contact_us");
						boolean isAccountSettings = !TextUtils.isEmpty(push_uri_string) && push_uri_string.contains("account_settings");

						if (!isContactUs && !isAccountSettings) {
							if (!isJump) {
								showNotificationAlert(context, msgId, notificationTitle, message);
							}
						} else {
							final String temp_title = notificationTitle ;
							final String temp_message = message;
							PurpleRainApp.getLastInstance().postDelayed(() -> showNotificationAlertDeferred(context, msgId, temp_title, temp_message), 1000L);
						}
					} else if (!has_order_id || is_real_launched) {
						showNotificationAlert(context, msgId, notificationTitle, message);
						return;
					}
				}
			}


			if (bundle.containsKey("orderId")) {
				String orderId = bundle.getString("orderId");
				if (!TextUtils.isEmpty(orderId)) {
					// Logged-in users go to the order summary; others go to sign-in with
					// ForwardPage and SelectPage. In either case, when not executeNow, a non-empty
					// message is shown as an alert instead.
					if (AccountManager.hasLogin()) {
						Intent shipIntent = new Intent(AppContext.getCurrentContext(), OrderSummaryActivity.class);
						if (message != null) {
							shipIntent.putExtra("notification_info", message);
						}
						shipIntent.putExtra("orderId", orderId);
						if (executeNow) {
							context.startActivity(shipIntent);
						} else if (!TextUtils.isEmpty(message)) {
							showNotificationAlert(context, msgId, notificationTitle, message);
						}
					} else {
						Intent shipIntent = new Intent(AppContext.getCurrentContext(), SigninActivity.class);
						Bundle b = new Bundle();
						b.putString("notification_info", message);
						b.putString("orderId", orderId);
						b.putString("ForwardPage", OrderSummaryActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
						b.putInt("SelectPage", 1);
						shipIntent.putExtras(b);
						shipIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (executeNow) {
							context.startActivity(shipIntent);
						} else if (!TextUtils.isEmpty(message)) {
							showNotificationAlert(context, msgId, notificationTitle, message);
						}
					}
				}
				clearNotification(msgId);
			}


			// Deep links are followed only when executeNow is true. handleUrl records the push
			// attribution first, and navigation happens only when the URL matches a known deep
			// link.
			if (bundle.containsKey("push_uri") && executeNow) {
				String url = bundle.getString("push_uri");
				DeepLinkController controller = DeepLinkController.sharedController();

				controller.handleUrl(url, DeepLinkController.AttributionSource.PUSH);

				if (controller.matchesDeepLinkUrl(url)) {
					controller.navigateToDeepLink(FBYActivity.getLastPossibleActivity(), url);
				}
				clearNotification(msgId);
			}
		} else {
			Logger.d(BaseStartActivity.getWorkingStartActivity().getSimpleName(), "processNotification--->bundle : null");
			// Without extras, the decision whether to show a dialog is left to the helper, using
			// the stored message id.
			NotificationDialogHelper.willShownNotificationDialog(FBYActivity.getLastPossibleActivity(), msgId);
		}
	}

	/**
	 * Called from the one-second delayed post so the alert appears after the app has had time to
	 * settle.
	 */
	private static void showNotificationAlertDeferred(Context context, String msgId, String title, String message) {
		showNotificationAlert(context, msgId, title, message);
	}

	private static void showNotificationAlert(Context context, String msgId, String notificationAlertTitle, String message) {
		// The flag is set and the record cleared before the text check, so even an empty message
		// counts as shown and removes the stored record.
		AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
		clearNotification(msgId);

		if (TextUtils.isEmpty(message)) {
			return;
		}

		if (!TextUtils.isEmpty(message)) {
			Intent intent = new Intent(AppContext.getCurrentContext(), NotificationAlert.class);
			Bundle bundle = new Bundle();
			bundle.putString("notification_info", message);
			if (!TextUtils.isEmpty(notificationAlertTitle)) {
				bundle.putString("NOTIFICATION_ALERT_TITLE", notificationAlertTitle);
			}
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}
	}

	/**
	 * Reads the record before removing it, because its fresh flag is needed afterwards.
	 * lastLaunchedFromPush is true only when a record existed and was not fresh. An empty id
	 * changes nothing, not even the static flag.
	 */
	private static void clearNotification(String msgId) {
		if (!TextUtils.isEmpty(msgId)) {
			NotificationInfo info = NotificationDialogHelper.sharedController().getNotification(msgId);
			NotificationDialogHelper.sharedController().removeNotification(msgId);
			NotificationDialogHelper.lastLaunchedFromPush =  ( null != info ) && (false==info.fresh);
		}
	}

	/**
	 * Matches the ex_uri parameter name ignoring case, so a URL with "EX_URI=..." also counts as
	 * external.
	 */
	public static boolean isExternalUrl(String urlString) {

		Set<String> keys = DeepLinkController.urlGetParameters(urlString).keySet();
		for (String key : keys) {
			if (key.equalsIgnoreCase("ex_uri")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the ex_uri target with ACTION_VIEW in a new task, then reports feedback only if the
	 * launch succeeded. A missing task id marks the message handled at once; otherwise the server
	 * is asked, always with the NOTIFICATION_CENTER source.
	 */
	public static void ProcessExternalUrlJump(String urlString, final Activity activity, final String TAG) {
		final HashMap<String, String> params = DeepLinkController.urlGetParameters(urlString);
		final String exUri = params.get("ex_uri");
		final String msgId = params.get("msg_id");
		final String taskId = params.get("task_id");

		Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse(exUri));
		send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(send);

			if (TextUtils.isEmpty(taskId)) {
				NotificationDialogHelper.sharedController().markHandled(msgId);
				Logger.d("payload_protection_feedback", "SUCCESS");
			} else {
				WrendaApiClient.getsInstance().payloadProtectionFeedback("NOTIFICATION_CENTER", taskId, new WrendaApiClient.JsonCallback() {

					@Override
					public void onSuccess(JSONObject obj) {
						if (obj.optBoolean("result")) {
							NotificationDialogHelper.sharedController().markHandled(msgId);
							Logger.d("payload_protection_feedback", "SUCCESS");
						} else {
							if (obj.optInt("error") > 0) {
								Logger.d("payload_protection_feedback", "failed");
								return;
							}
						}
					}

					@Override
					public void onError(JSONObject obj) {
						Logger.d("payload_protection_feedback", "failed");
					}
				});
			}
		} catch (android.content.ActivityNotFoundException anfe) {
			Logger.e(TAG, "openStore--->no market app found!");
		}
	}

}
