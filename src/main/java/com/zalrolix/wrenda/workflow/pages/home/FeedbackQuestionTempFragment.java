/*
 * Builds the contact page: five help rows plus a banner driven by JSON stored in app preferences.
 * Each row's string resource id doubles as its tag and as the key its click listener acts on.
 * Order rows go through openOrderStatus to the purchased-orders page or to sign-in. The
 * change-order row opens FeedbackQuestionTempActivity, or sign-in first, and the remaining rows
 * open a feedback screen with priority and subject extras. refreshBanner runs on resume and on
 * configuration change, and onConfigurationChanged rewrites two labels by finding their rows
 * through those tags.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrendafr.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackQuestionTempFragment extends FBYBaseFragment {
	/**
	 * String resource ids of the rows, in display order. Set in onCreateView and matched by index
	 * with questionIcons.
	 */
	private int[] questionTitles = null;
	/**
	 * onCreateView replaces this with five icons aligned to questionTitles before any row is
	 * built.
	 */
	private int[] questionIcons = {R.drawable.edit_book_icon, R.drawable.change_shipping_address_icon,
			R.drawable.cancel_order_icon, R.drawable.late_order_icon, R.drawable.order_problem_icon,
			R.drawable.app_problem_icon, R.drawable.suggestion_icon};
	private LiveText liveBanner;
	/**
	 * Read from the host activity's intent. When true, the other-questions path keeps
	 * FeedbackQuestionActivity even with live chat enabled.
	 */
	private boolean popupFromLiveHelp = false; // Flag indicating if this page is popup from Live Help page

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			popupFromLiveHelp = getActivity().getIntent().getBooleanExtra("is_popup_from_livehelp", false);
		}

		if (questionTitles == null) {
			if (questionTitles == null) {
				// Set question titles.
				questionTitles = new int[]{R.string.CONTACT_US_CHANGE_ORDER, R.string.CONTACT_US_ORDER_LATE,
						R.string.CONTACT_US_PHOTO_BOOK_PROBLEM, R.string.CONTACT_US_APP_PROBLEM,
						R.string.CONTACT_US_HAVE_SUGGESTION};
			}
			// Icons matching the question titles.
			questionIcons = new int[] {
						R.drawable.change_order_icon,
						R.drawable.late_order_icon,
						R.drawable.order_problem_icon,
						R.drawable.app_problem_icon,
						R.drawable.suggestion_icon };
		}

		View result = inflater.inflate(R.layout.fragment_feedbackquestiontemp, container, false);

		// Can be null if the layout lacks this view; refreshBanner checks for that.
		liveBanner = (LiveText) result.findViewById(R.id.liveText);

		TextView questionTitle = (TextView) result.findViewById(R.id.contactUsQuestionTitle);
		if(AppStrings.isPL() && questionTitle != null) {
			questionTitle.setAllCaps(false);
			questionTitle.setGravity(Gravity.CENTER);
		}

		LinearLayout questionContainer = (LinearLayout) result.findViewById(R.id.contactUsQuestionContainer);

		if (questionContainer != null) {
			// Same row layout rules as the activity. Five titles give row, divider, row, divider,
			// row, divider, row, divider, row: five rows and four dividers.
			for (int i = 0; i < questionTitles.length; i++) {
				LinearLayout option = (LinearLayout) View.inflate(getActivity(), R.layout.contact_us_item, null);
				if (option != null) {
					// The listener receives the string resource id, not the index, so click
					// handling does not depend on row order.
					option.setOnClickListener(new QuestionClickListener(questionTitles[i]));
					// Populate the icon.
					ImageView imageView = (ImageView) option.findViewById(R.id.contactUsQuestionIcon);
					imageView.setImageResource(questionIcons[i]);
					// Populate the text.
					TextView textView = (TextView) option.findViewById(R.id.contactUsQuestionText);

					textView.setText(AppStrings.getString(questionTitles[i]));

					// Tagged with an Integer holding the string id. findViewWithTag compares tags
					// with equals, so the autoboxed resource ids used in onConfigurationChanged
					// match these rows.
					option.setTag(Integer.valueOf(questionTitles[i]));
					questionContainer.addView(option);
					if (i == 0) {
						// Top item.
						option.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
						addDivider(questionContainer);
					} else if (i == (questionTitles.length - 1)) {
						// Bottom item.
						option.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
					} else {
						// Middle item.
						addDivider(questionContainer);
					}
				}
			}
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Refreshes the banner so its landscape flag follows the new orientation.
		refreshBanner();

		View root = getView();
		if (root != null) {
			// In landscape the two labels have their line breaks replaced with spaces; in portrait
			// the resource text, line breaks included, is restored. Any failure here, such as a
			// row not found by tag, is printed and logged rather than thrown.
			try {
				LinearLayout questionContainer = (LinearLayout) root.findViewById(R.id.contactUsQuestionContainer);
				View opt1 = questionContainer.findViewWithTag(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
				View opt2 = questionContainer.findViewWithTag(R.string.CONTACT_US_APP_PROBLEM);
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((TextView) opt1.findViewById(R.id.contactUsQuestionText))
							.setText(AppStrings.getString(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM).replace("\n", " "));
					((TextView) opt2.findViewById(R.id.contactUsQuestionText))
							.setText(AppStrings.getString(R.string.CONTACT_US_APP_PROBLEM).replace("\n", " "));
				}
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					((TextView) opt1.findViewById(R.id.contactUsQuestionText))
							.setText(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
					((TextView) opt2.findViewById(R.id.contactUsQuestionText))
							.setText(R.string.CONTACT_US_APP_PROBLEM);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d(this.getClass().getSimpleName(), e.getLocalizedMessage());
			}
		}

	}

	@Override
	protected void onFragmentInit() {
	}

	/**
	 * position holds a string resource id. The edit-book, change-address, cancel-order and
	 * order-late ids go to openOrderStatus. The change-order id opens FeedbackQuestionTempActivity
	 * for logged-in users and sign-in otherwise. Every other id opens a feedback screen.
	 */
	private final class QuestionClickListener implements View.OnClickListener {
		private int position;

		public QuestionClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View arg0) {
			if (position == R.string.CONTACT_US_EDIT_BOOK || position == R.string.CONTACT_US_CHANGE_ADDRESS
					|| position == R.string.CONTACT_US_CANCEL_ORDER || position == R.string.CONTACT_US_ORDER_LATE) {
				openOrderStatus(position);
			} else if (position == R.string.CONTACT_US_CHANGE_ORDER) {
				// When signed out, the sign-in page is started with "ForwardPage" naming
				// FeedbackQuestionTempActivity and "SelectPage" set to 1, instead of the page
				// being opened directly.
				if (AccountManager.hasLogin()) {

 				Intent intent = new Intent(getActivity(), FeedbackQuestionTempActivity.class);
				Bundle b = new Bundle();
				b.putString("title", AppStrings.getString(R.string.contact_us));
				intent.putExtras(b);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					
				  } else {
						Intent signinIntent = new Intent(getActivity(), SigninActivity.class);
						signinIntent.putExtra("ForwardPage", "FeedbackQuestionTempActivity");
						signinIntent.putExtra("SelectPage", 1);
						getActivity().startActivity(signinIntent);
						getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			
     			 }

			} else {
				// Starts as FeedbackQuestionActivity and switches to FeedbackInitScreenActivity
				// only when live chat is enabled and popupFromLiveHelp is false.
				Intent intent = new Intent(getActivity(), FeedbackQuestionActivity.class);
				if (DeveloperPreference.liveChatEnabled && !popupFromLiveHelp) {
					intent.setClass(getActivity(), FeedbackInitScreenActivity.class);
				}
				intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));

				// Priority and subject sent with the feedback; these are not localized.
				String priority = "";
				String subject = "";
				// For example, the CONTACT_US_APP_PROBLEM id sends priority "Urgent" with subject
				// "App Problem", and the suggestion id sends "Low" with "Suggestion". The
				// photo-book-problem id also adds the last order number. Any id without a case
				// sends both values as empty strings.
				switch (position) {
				case R.string.CONTACT_US_APP_PROBLEM:
					priority = "Urgent";
					subject = "App Problem";
					break;
				case R.string.CONTACT_US_HAVE_SUGGESTION:
					priority = "Low";
					subject = "Suggestion";
					break;
				case R.string.CONTACT_US_ORDER_LATE:
					intent.putExtra("tag", "WISMO");
					intent.putExtra("orderId", AccountManager.getLastOrderNo());
					priority = "Medium";
					subject = "Order Status";
					break;
				case R.string.CONTACT_US_PHOTO_BOOK_PROBLEM:
					intent.putExtra("orderId", AccountManager.getLastOrderNo());
					priority = "High";
					subject = "Order Problem";
					break;
				default:
					break;
				}
				intent.putExtra("priority", priority);
				intent.putExtra("subject", subject);
				intent.putExtra("type", "New");
				// "index" carries the string resource id, not the row's position.
				intent.putExtra("index", position);
				intent.addCategory("android.intent.category.DEFAULT");
				getActivity().startActivity(intent);

				// The transition depends only on the live-chat setting; popupFromLiveHelp does not
				// change it.
				if (DeveloperPreference.liveChatEnabled) {
					getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
				} else {
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				}
			}
		}
	}

	/**
	 * Opens the purchased orders page for the chosen question, or the sign-in page
	 * first when the user is not logged in.
	 * 
	 * @param position
	 *            string resource id of the chosen question
	 */
	private void openOrderStatus(int position) {
		// Both branches map the same four ids to "selectOrderstate" values: edit, shippingaddress,
		// cancel and where_is_my_order. Any other id sends none.
		if (AccountManager.hasLogin()) {
			Intent myHistoryIntent = new Intent(getActivity(), WDMyProjectsPurchasedActivity.class);
			myHistoryIntent.addCategory("android.intent.category.DEFAULT");
			if (position == R.string.CONTACT_US_EDIT_BOOK) {

				myHistoryIntent.putExtra("selectOrderstate", "edit");

			} else if (position == R.string.CONTACT_US_CHANGE_ADDRESS) {

				myHistoryIntent.putExtra("selectOrderstate", "shippingaddress");

			} else if (position == R.string.CONTACT_US_CANCEL_ORDER) {

				myHistoryIntent.putExtra("selectOrderstate", "cancel");

			} else if (position == R.string.CONTACT_US_ORDER_LATE) {

				myHistoryIntent.putExtra("selectOrderstate", "where_is_my_order");
			}

			// Marks the launch as coming from the contact page, as the activity's rows also do.
			myHistoryIntent.putExtra("from_where", "from_contact_us");
			startActivity(myHistoryIntent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else {

			// The sign-in intent gets "ForwardPage" set to WDMyProjectsPurchasedActivity and the
			// same selectOrderstate value that the logged-in path would send.
			Intent signinIntent = new Intent(getActivity(), SigninActivity.class);
			signinIntent.putExtra("ForwardPage", "WDMyProjectsPurchasedActivity");
			if (position == R.string.CONTACT_US_EDIT_BOOK) {

				signinIntent.putExtra("selectOrderstate", "edit");

			} else if (position == R.string.CONTACT_US_CHANGE_ADDRESS) {

				signinIntent.putExtra("selectOrderstate", "shippingaddress");

			} else if (position == R.string.CONTACT_US_CANCEL_ORDER) {

				signinIntent.putExtra("selectOrderstate", "cancel");

			} else if (position == R.string.CONTACT_US_ORDER_LATE) {

				signinIntent.putExtra("selectOrderstate", "where_is_my_order");
			}
			signinIntent.putExtra("SelectPage", 1);
			getActivity().startActivity(signinIntent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

		}
	}

	/**
	 * Add a divider into the layout.
	 */
	private void addDivider(LinearLayout layout) {
		// Same 1dp divider as the activity's, built with the host activity as context.
		TextView divider = new TextView(getActivity());
		divider.setHeight(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
		divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.contact_us_border));
		layout.addView(divider);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so banner JSON stored in preferences while the page was hidden is
		// shown.
		refreshBanner();
	}

	/**
	 * Shows the "emergency_banner" entry of the JSON stored under "banners_on_contact_page", laid
	 * out for the current orientation. The early return after setBanner is what keeps the banner
	 * visible. With no stored value, or when parsing or setBanner throws JSONException, the banner
	 * is hidden.
	 */
	public void refreshBanner() {
		if (liveBanner == null) {
			return;
		}
		String json = AppPreferences.instance().getString("banners_on_contact_page", (String) null);
		if (json != null) {
			try {
				liveBanner.setBanner(new JSONObject(json), "emergency_banner",
						DisplayUtils.isScreenLandScape(getActivity()));
				liveBanner.setVisibility(View.VISIBLE);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		liveBanner.setVisibility(View.GONE);
	}
}
