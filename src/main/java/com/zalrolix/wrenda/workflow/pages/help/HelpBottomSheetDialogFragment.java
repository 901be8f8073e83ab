/*
 * Builds the sheet in code as a white vertical list of text rows: contact us always, and live chat
 * only when the arguments ask for it. A tap on a row may store the screen name as the live chat
 * tracking parameter, starts FeedbackInitScreenActivity with the screen name and a live-chat flag,
 * and closes the sheet.
 */
package com.zalrolix.wrenda.workflow.pages.help;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrendafr.R;

/**
 * The help sheet a screen opens from its help button: contact us, and live chat when the screen
 * offers it. The screen's name ("screen_name") is kept as the live chat tracking parameter, so the
 * conversation knows where the user came from.
 */
public class HelpBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments, the sheet shows no live chat row and passes a null screen name.
        final boolean showLiveChat = args != null && args.getBoolean("showLiveChat", false);
        final String screenName = args != null ? args.getString("screen_name") : null;

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // 16 dp in pixels; at density 2 this is 32 px. Each row gets half of it above and below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        root.setPadding(padding, padding, padding, padding);

        root.addView(item(AppStrings.getString(R.string.contact_us), padding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContact(screenName, false);
            }
        }));
        if (showLiveChat) {
            root.addView(item(AppStrings.getString(R.string.help_live_chat), padding, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContact(screenName, true);
                }
            }));
        }
        return root;
    }

    private TextView item(String text, int padding, View.OnClickListener listener) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setPadding(0, padding / 2, 0, padding / 2);
        view.setOnClickListener(listener);
        return view;
    }

    private void openContact(String screenName, boolean liveChat) {
        // A detached sheet has no activity to start from, so the tap does nothing.
        if (getActivity() == null) {
            return;
        }
        if (liveChat && screenName != null) {
            // Written only for live chat with a known screen name; otherwise any earlier value
            // stays stored.
            AppPreferences.instance().putString("livechat_track_param", screenName);
        }
        Intent intent = new Intent(getActivity(), FeedbackInitScreenActivity.class);
        intent.putExtra("screen_name", screenName);
        intent.putExtra("live_chat", liveChat);
        startActivity(intent);
        // The sheet closes after the activity starts, so it is not left behind the contact screen.
        dismiss();
    }
}
