/*
 * Builds the choice screen from the "title" and "subject" extras and wires its two buttons. Chat
 * opens the help sheet and leaves this screen in place. E-mail hands all extras on to the question
 * form and closes this screen, so the form answers this screen's caller directly.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrendafr.R;

/**
 * First contact screen while live chat is on: the user picks live chat (the help sheet with its
 * chat entry) or the e-mail form. The form gets every extra this screen was started with, and its
 * result goes back to whoever started this screen.
 */
public class FeedbackInitScreenActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_init_screen);
        String title = getIntent().getStringExtra("title");
        // Without a "title" extra the activity keeps the title it already has.
        if (title != null) {
            setTitle(title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView subject = (TextView) findViewById(R.id.feedback_init_subject);
        String subjectText = getIntent().getStringExtra("subject");
        subject.setText(subjectText);
        // The subject line takes no space at all when no "subject" extra was passed.
        subject.setVisibility(subjectText == null ? View.GONE : View.VISIBLE);

        Button chatButton = (Button) findViewById(R.id.feedback_init_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLiveChatHelpSheet();
            }
        });
        Button emailButton = (Button) findViewById(R.id.feedback_init_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailForm();
            }
        });
    }

    private void openEmailForm() {
        Intent intent = new Intent(this, FeedbackQuestionActivity.class);
        // getExtras() is null when the starting intent carried none; the form then gets only the
        // flag below.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // Set after the copy, so it wins over any value of the same key that came with the extras.
        intent.putExtra("is_popup_from_livehelp", true);
        // Forwarding the result makes the form answer whoever started this screen; that only works
        // because this screen finishes right after and never sets a result of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        // The transition override has to follow startActivity to apply to this switch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called after finish() so the closing slide applies to leaving this screen.
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
