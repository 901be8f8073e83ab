/*
 * Lists the sub-options of a self-service edit menu that arrives as a SelfEditParam extra. Each
 * option becomes a tappable row tagged with its own SelfServiceMenuInfo. Tapping a row puts that
 * info into the shared SelfEditParam and hands it to SelfServiceCart to open the matching edit
 * screen. The activity finishes at once when the menu has no sub page.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo.SubPageBean;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo.SubPageBean.ListItemBean;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrendafr.R;

public class SelfServiceEditOptionActivity extends FBYActivity {
    private SelfEditParam selfEditParam;

    @Override
    protected void onDataRefresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The param is kept in a field, because every row's click listener writes into this same
        // object.
        selfEditParam = getIntent().getParcelableExtra("SelfEditParam");
        SubPageBean mSelfServiceMenuInfo =  selfEditParam.getSelfServiceMenuInfo().getSub_page();
        if (mSelfServiceMenuInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_self_service_edit_book);
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.setTitle(R.string.TXT_EDIT_ORDER);

        View rootView = findViewById(R.id.activity_feedbackcontent);
        TextView titleTextView = rootView.findViewById(R.id.contactUsQuestionTitle);
        titleTextView.setText( mSelfServiceMenuInfo.getSub_title() );
        // For Polish, the title keeps its own letter case and is centred.
        if (AppStrings.isPL()) {
            titleTextView.setAllCaps(false);
            titleTextView.setGravity(Gravity.CENTER);
        }

        LinearLayout contentLayout = (LinearLayout)rootView.findViewById(R.id.contactUsQuestionContainer);

        if (contentLayout != null) {
            int itemCounts = mSelfServiceMenuInfo.getList().size();
            for (int i = 0; i < itemCounts; i++) {
                ListItemBean itemBean = mSelfServiceMenuInfo.getList().get(i);
                // A row's info has no fourth argument (null is passed); the remaining values are
                // copied from the list item.
                SelfServiceMenuInfo listItem = new SelfServiceMenuInfo( itemBean.getId(),
                        itemBean.getOption_title(), itemBean.getTarget_screen(), null,
                        itemBean.getOption_type(), itemBean.getClient_param());
                LinearLayout itemView = (LinearLayout)View.inflate(this, R.layout.contact_us_item, null);
                View iconImageView = itemView.findViewById(R.id.contactUsQuestionIcon);
                if ( iconImageView != null ) {
                    iconImageView.setVisibility(View.GONE);
                }
                TextView textView = itemView.findViewById(R.id.contactUsQuestionText);
                textView.setText(itemBean.getOption_title());
                ((LinearLayout.LayoutParams)textView.getLayoutParams()).leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);

                itemView.setTag(listItem);
                itemView.setOnClickListener(new SelfServiceOptionClickListener());
                contentLayout.addView(itemView);

                // The first row gets the top-rounded background and the last row the
                // bottom-rounded one, with a divider after every row except the last. For example,
                // three items give row, divider, row, divider, row. A single item is treated as
                // the first row, so a divider follows it.
                if (i == 0) {
                    itemView.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                    addDivider(contentLayout, itemBean);
                } else if (i == itemCounts - 1) {
                    itemView.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                } else {
                    addDivider(contentLayout, itemBean);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time this screen comes back into view, the cart's self-edit state is ended first.
        SelfServiceCart.INSTANCE.exitSelfEdit();
        AmplitudeTracker.selfServiceEditBookScreenDisplayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AmplitudeTracker.selfServiceEditScreenHidden();
    }

    /**
     * Adds a 1dp line in the border colour. The item argument is not used.
     */
    private void addDivider(LinearLayout parentView, ListItemBean item) {
        TextView itemDivider = new TextView(this);
        itemDivider.setHeight(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1));
        itemDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.contact_us_border));
        parentView.addView(itemDivider);
    }

    private final class SelfServiceOptionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag set in onCreate replaces the menu info in the shared param before the edit
            // screen opens.
            selfEditParam.setSelfServiceMenuInfo((SelfServiceMenuInfo) view.getTag());
            SelfServiceCart.INSTANCE.openEditScreen(SelfServiceEditOptionActivity.this, selfEditParam);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take care of menu item click
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back button.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
