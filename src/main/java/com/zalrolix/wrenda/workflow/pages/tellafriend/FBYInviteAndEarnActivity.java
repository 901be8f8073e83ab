/*
 * Hosts FBYInviteAndEarnFragmentB in its container, with an up button that closes the screen with
 * a slide-out.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrendafr.R;

/**
 * Stand-alone screen of the invite-and-earn page, opened from the drawer's share action.
 */
public class FBYInviteAndEarnActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_earn);
        setTitle(R.string.INVITE_FRIENDS);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the fragment already there. The fragment is
        // therefore added only on first creation, to avoid a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.invite_earn_container, FBYInviteAndEarnFragmentB.newInstacne())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called right after finish so the leaving screen slides out to the right instead of
            // using the default transition.
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
