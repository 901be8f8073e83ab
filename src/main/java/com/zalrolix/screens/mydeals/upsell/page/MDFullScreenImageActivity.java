/*
 * Builds its intro page in code and records in the holiday card cache that the intro has been
 * shown. Its button opens the card page with the origin this page was given, then closes the
 * intro.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.wrendafr.R;

/**
 * The holiday card intro shown the first time the cards are opened: one full-screen page with a
 * button on to the cards (the intent's "INTENT_PARAM_FROM" is handed on).
 */
public class MDFullScreenImageActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(Color.rgb(150, 20, 40));
        TextView title = new TextView(this);
        title.setText(R.string.md_holiday_intro);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        page.addView(title);
        Button next = new Button(this);
        next.setText(R.string.md_holiday_intro_button);
        next.setOnClickListener(v -> openCards());
        page.addView(next);
        setContentView(page);
        // Set as soon as the page is created, before the user presses anything, so leaving with
        // Back still counts as shown.
        MDCardCacheManager.getInstance().setPCUShown(true);
    }

    private void openCards() {
        Object from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        Intent intent = new Intent(this, MDHolidayCardActivity.class);
        // Checked with instanceof, so a missing or foreign value falls back to CHECKOUT instead of
        // failing the cast.
        intent.putExtra("INTENT_PARAM_FROM", from instanceof UpsellSource ? (UpsellSource) from : UpsellSource.CHECKOUT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        // Finished so that Back from the card page does not return to the intro.
        finish();
    }
}
