/*
 * Lets the user turn four photo details on or off (likes, caption, location and date), each shown
 * as a titled switch built from a row layout. Starting states come from the launching intent's
 * boolean extras, defaulting to on, and are kept in MetadataItem objects that the switches write
 * to. The states survive recreation as a boolean array in the saved instance state. Leaving the
 * screen by back or the up arrow returns all four as extras with RESULT_OK. The list order set in
 * loadItems is what ties positions 0 to 3 to the saved array and to the result extras.
 */
package com.zalrolix.wrenda.workflow.pages.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrendafr.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectMetadataActivity extends FBYActivity {
    private List<MetadataItem> items = new ArrayList<MetadataItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_meta_data);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.SELECT_META_DATA_TITLE);
        }

        loadItems();
        if (savedInstanceState != null) {
            boolean[] saved = savedInstanceState.getBooleanArray("select_metadata_enabled");
            // A saved array of another length is ignored and the intent's values stay, so index i
            // always matches item i.
            if (saved != null && saved.length == items.size()) {
                for (int i = 0; i < saved.length; i++) {
                    items.get(i).enabled = saved[i];
                }
            }
        }
        LinearLayout itemLayout = (LinearLayout) findViewById(R.id.select_meta_data_items);
        for (MetadataItem item : items) {
            View itemView = View.inflate(this, R.layout.activity_select_meta_data_item, null);
            itemView.setTag(item);
            itemLayout.addView(itemView);
            bindItem(itemView, item);
        }
    }

    private void bindItem(View itemView, MetadataItem item) {
        TextView viewTitle = (TextView)itemView.findViewById(R.id.select_meta_data_item_title);
        viewTitle.setText(item.titleResId);
        SwitchCompat viewSwitch = (SwitchCompat)itemView.findViewById(R.id.select_meta_data_item_switch);
        viewSwitch.setTag(item);
        // The switches share one id, so their state is kept in the items and not by the views.
        viewSwitch.setSaveEnabled(false);
        viewSwitch.setOnCheckedChangeListener(new SwitchCheckedListener());
        // The listener is attached first, so if setChecked changes the state it writes the same
        // value back into the item.
        viewSwitch.setChecked(item.enabled);
    }

    private void loadItems() {
        // Clearing keeps the four items from being added twice if this runs again.
        if (items.size() > 0) {
            items.clear();
        }

        Intent intent = this.getIntent();
        boolean includeLikes = intent.getBooleanExtra("metadata_likes", true);
        boolean includeCaption = intent.getBooleanExtra("metadata_caption", true);
        boolean includeLocation = intent.getBooleanExtra("metadata_location", true);
        boolean includeDate = intent.getBooleanExtra("metadata_date", true);

        MetadataItem itemLikes = new MetadataItem(R.string.SELECT_META_DATA_ITEM_LIKES, includeLikes);
        MetadataItem itemCapation = new MetadataItem(R.string.EDIT_PAGE_MENU_TEXT_CAPTION, includeCaption);
        MetadataItem itemLocation = new MetadataItem(R.string.SELECT_META_DATA_ITEM_LOCATION, includeLocation);
        MetadataItem itemDate = new MetadataItem(R.string.TXT_EXPIRATION_DATE_IOS7, includeDate);

        items.add(itemLikes);
        items.add(itemCapation);
        items.add(itemLocation);
        items.add(itemDate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean[] enabled = new boolean[items.size()];
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = items.get(i).enabled;
        }
        outState.putBooleanArray("select_metadata_enabled", enabled);
    }

    @Override
    protected void onBackAction() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // onBackPressed sets the result and finishes; the superclass still gets the item
            // afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Positions 0 to 3 follow the add order in loadItems (likes, caption, location, date), and
        // the result uses the same extra names the intent was read with.
        MetadataSettings settings = new MetadataSettings();
        settings.includeLikes = items.get(0).enabled;
        settings.includeCaption = items.get(1).enabled;
        settings.includeLocation = items.get(2).enabled;
        settings.includeDate = items.get(3).enabled;
        data.putExtra("metadata_likes", settings.includeLikes);
        data.putExtra("metadata_caption", settings.includeCaption);
        data.putExtra("metadata_location", settings.includeLocation);
        data.putExtra("metadata_date", settings.includeDate);
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it; it is RESULT_OK even if nothing changed.
        setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    private final class MetadataItem {
        private int titleResId;
        private boolean enabled;

        public MetadataItem(int titleResId, boolean enabled) {
            this.titleResId = titleResId;
            this.enabled = enabled;
        }

    }

    /**
     * Only a holder for the four flags here; the flags are sent as separate extras, not as this
     * object.
     */
    public final class MetadataSettings implements Serializable {
        public boolean includeLikes = true;
        public boolean includeCaption = true;
        public boolean includeLocation = true;
        public boolean includeDate = true;
    }

    private final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The item comes from the tag bindItem put on the switch.
            MetadataItem item = (MetadataItem) buttonView.getTag();
            item.enabled = isChecked;
        }
    }
}
