/*
 * Shows a screen of three help rows whose labels come from string resources, each an inflated row
 * with an icon, and sends a tap to WDMyProjectsPurchasedActivity with a "selectOrderstate" extra
 * naming the choice. onCreate first fills the labels and applies the optional "title" extra, then
 * builds the rows in order. The row index ties questionLabels, questionIcons and the click
 * listener's position together, so all three must stay in the same order.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrendafr.R;

public class FeedbackQuestionTempActivity extends FBYActivity {

	/**
	 * Filled in onCreate, once the activity's resources are available. It holds the row labels,
	 * which are also stored as each row's tag.
	 */
	private String[] questionLabels = null;
	/**
	 * One icon per row, indexed like questionLabels. It must have at least as many entries as
	 * questionLabels, or populateItem throws ArrayIndexOutOfBoundsException.
	 */
	private int[] questionIcons = {R.drawable.edit_book_icon, R.drawable.change_shipping_address_icon,
			R.drawable.cancel_order_icon};
	private LinearLayout questionContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedbackquestiontemp);

		if (questionLabels == null) {
			questionLabels =new String[]{getResources().getString(R.string.CONTACT_US_EDIT_BOOK),
					getResources().getString(R.string.CONTACT_US_CHANGE_ADDRESS),
					getResources().getString(R.string.CONTACT_US_CANCEL_ORDER)};
		}
		// The optional "title" extra is applied only when the support action bar exists. With no
		// extras the default title stays.
		Bundle b = getIntent().getExtras();
		if (b != null) {

			String title = b.getString("title");
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.b(true);
				setTitle(title);
			}
		}
		View contentView = findViewById(R.id.activity_feedbackcontent);
		TextView questionTitle = (TextView) contentView.findViewById(R.id.contactUsQuestionTitle);
		questionTitle.setText(getResources().getString(R.string.CONTACT_US_WHAT_CHANGE));

		// When AppStrings.isPL() is true, the title keeps its own casing and is centered.
		if(AppStrings.isPL() && questionTitle != null) {
			questionTitle.setAllCaps(false);
			questionTitle.setGravity(Gravity.CENTER);
		}

		questionContainer = (LinearLayout) contentView.findViewById(R.id.contactUsQuestionContainer);
		if (questionContainer != null) {
			// The index picks the label, the icon and the click target. For three labels the
			// container ends up as row 0, divider, row 1, divider, row 2: the first row gets a top
			// background and a divider, middle rows get only a divider, and the last row gets a
			// bottom background with nothing after it.
			for (int i = 0; i < questionLabels.length; i++) {
				LinearLayout option = (LinearLayout) View.inflate(this, R.layout.contact_us_item, null);
				if (option != null) {
					// The tag must be set before populateItem runs, because populateItem reads the
					// label back from it.
					option.setTag(questionLabels[i]);
					option.setOnClickListener(new OptionClickListener(i));
					populateItem(option, i);
					questionContainer.addView(option);
					if (i == 0) {
						// Top item.
						option.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
						addDivider(questionContainer);
					} else if (i == (questionLabels.length - 1)) {
						// Bottom item.
						option.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
					} else {
						// Middle item.
						addDivider(questionContainer);
					}
				}
			}
		}
	}

	/**
	 * Maps a row index to a "selectOrderstate" value: 0 is edit, 1 is shippingaddress, 2 is
	 * cancel, and any other index sends no such extra. The "from_where" marker is sent in every
	 * case.
	 */
	private final class OptionClickListener implements View.OnClickListener {
		private int position;

		public OptionClickListener(int idx) {
			position = idx;
		}

		@Override
		public void onClick(View view) {
			Intent myProjectsPurchasedIntent = new Intent(FeedbackQuestionTempActivity.this, WDMyProjectsPurchasedActivity.class);
			myProjectsPurchasedIntent.addCategory("android.intent.category.DEFAULT");
			if (position == 0) {

				myProjectsPurchasedIntent.putExtra("selectOrderstate", "edit");

			} else if (position == 1) {

				myProjectsPurchasedIntent.putExtra("selectOrderstate", "shippingaddress");

			} else if (position == 2) {

				myProjectsPurchasedIntent.putExtra("selectOrderstate", "cancel");
			}

			myProjectsPurchasedIntent.putExtra("from_where", "from_contact_us");
			FeedbackQuestionTempActivity.this.startActivity(myProjectsPurchasedIntent);
			FeedbackQuestionTempActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

		}
	}

	/**
	 * Sets the row's icon from questionIcons by index and its text from the tag set in onCreate.
	 * Calling it on an untagged row throws NullPointerException.
	 */
	private void populateItem(LinearLayout option, int index) {
		// Populate the icon.
		ImageView imageView = (ImageView) option.findViewById(R.id.contactUsQuestionIcon);
		imageView.setImageResource(questionIcons[index]);

		// Populate the text.
		TextView textView = (TextView) option.findViewById(R.id.contactUsQuestionText);
		textView.setText(option.getTag().toString());
	}

	/**
	 * Add a divider into the layout.
	 */
	private void addDivider(LinearLayout layout) {
		// A plain TextView 1dp high, filled with the border color, serves as the line between
		// rows. The dip value is converted to pixels through the application instance.
		TextView divider = new TextView(this);
		divider.setHeight(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
		divider.setBackgroundColor(ContextCompat.getColor(this, R.color.contact_us_border));
		layout.addView(divider);
	}

	@Override
	protected void onPageInit() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow runs the normal back handling, and control then still reaches the
		// superclass call below, whose result is returned.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Go back
			super.onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
