/*
 * Shows the purchased-books list by adding a WDMyProjectBookListPurchasedFragment into
 * enable_edit_purchased_list. It passes the "selectOrderstate" intent extra on and marks the
 * source as "from_contact_us", and the up button is handled as a back press.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrendafr.R;

public class WDMyProjectsPurchasedActivity extends FBYActivity {

    /**
     * Left empty so the base class's drawer release does nothing on this screen.
     */
    @Override protected void releaseDrawer() {

    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_purchased_book);

        // Any failure while building the screen is printed, leaving the activity with whatever was
        // set up before it.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setTitle(AppStrings.getString(R.string.TXT_MY_BOOKS));
            }

            WDMyProjectBookListPurchasedFragment projectsFragment = new WDMyProjectBookListPurchasedFragment();

            Bundle bundle = new Bundle();
            bundle.putString("selectOrderstate", getIntent().getStringExtra("selectOrderstate"));
            bundle.putString("from_where", "from_contact_us");

            projectsFragment.setArguments(bundle);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.enable_edit_purchased_list, projectsFragment)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }
}
