/*
 * Inflates the invite page, keeps its three text views, and fills them in onResume so values
 * changed elsewhere show on each return. The invite button sends the invite-and-earn request and
 * opens WDShareActivity, marked as coming from this page.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrendafr.R;

/**
 * Invite-and-earn page: the reward rule, the user's invite code, the free books earned so far and
 * a button that opens the share sheet with the invite text.
 */
public class FBYInviteAndEarnFragmentB extends FBYBaseFragment {

    private TextView ruleView;
    private TextView codeView;
    private TextView earnedView;

    public static FBYInviteAndEarnFragmentB newInstacne() {
        return new FBYInviteAndEarnFragmentB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_earn, container, false);
        ruleView = (TextView) view.findViewById(R.id.invite_earn_rule);
        codeView = (TextView) view.findViewById(R.id.invite_earn_code);
        earnedView = (TextView) view.findViewById(R.id.invite_earn_earned);
        Button inviteButton = (Button) view.findViewById(R.id.invite_earn_button);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent with null arguments before the share screen opens; nothing here waits for
                // or reads its answer.
                FreePrintsApi.getsInstance().sendInviteAndEarnRequest(null, null);
                Intent intent = new Intent(getActivity(), WDShareActivity.class);
                intent.putExtra("from_inviteEarn", true);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String rule = DeveloperPreference.getInviteAndEarnRule(false);
        ruleView.setText(rule);
        // An empty or missing rule hides the line rather than leaving a blank gap. The code view
        // below follows the same rule.
        ruleView.setVisibility(TextUtils.isEmpty(rule) ? View.GONE : View.VISIBLE);
        String code = AccountManager.getInviteCode();
        codeView.setText(code);
        codeView.setVisibility(TextUtils.isEmpty(code) ? View.GONE : View.VISIBLE);
        // The earned count is formatted into the string resource on every resume, so the line
        // shows even when the count is zero.
        earnedView.setText(getString(R.string.TXT_INVITE_EARNED_COUNT, AccountManager.getEarnedFreedCount()));
    }
}
