/*
 * Fills a radio group from a string array of reasons, and on submit sends the chosen reason's text
 * with an optional note to SelfServiceDialogs.cancelOrder. It does nothing further itself. The
 * order id and item count come from the starting intent.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrendafr.R;

/**
 * Asks why an order is cancelled: one reason from a list and an optional note, then sends the
 * cancellation through the self-service flow, which shows the result.
 */
public class FeedbackCancelOrderQuestionActivity extends FBYActivity {

    private String orderId;
    private int listCount;
    private RadioGroup reasonGroup;
    private EditText noteField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_cancel_order);
        setTitle(R.string.TXT_CANCEL_ORDER);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        orderId = getIntent().getStringExtra("orderId");
        // A missing order id is null, and a missing count is 0.
        listCount = getIntent().getIntExtra("listCount", 0);

        reasonGroup = (RadioGroup) findViewById(R.id.cancel_order_reasons);
        String[] reasons = getResources().getStringArray(R.array.cancel_order_reasons);
        for (int i = 0; i < reasons.length; i++) {
            RadioButton button = new RadioButton(this);
            // Buttons made in code have no id, and RadioGroup tracks the checked button by id, so
            // each one gets a generated id.
            button.setId(View.generateViewId());
            button.setText(reasons[i]);
            reasonGroup.addView(button);
        }
        noteField = (EditText) findViewById(R.id.cancel_order_note);
        Button submit = (Button) findViewById(R.id.cancel_order_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // With nothing checked, the id is -1, findViewById returns null, and a required-fields
        // toast is shown instead.
        RadioButton checked = (RadioButton) findViewById(reasonGroup.getCheckedRadioButtonId());
        if (checked == null) {
            ToastHelper.makeText(this, R.string.DLG_TEXT_REQUIRED_FIELDS, Toast.LENGTH_SHORT).show();
            return;
        }
        // A note that is empty after trimming is sent as null.
        String note = noteField.getText().toString().trim();
        // The reason is sent as its displayed text, not its index, alongside a fixed "cancel"
        // value.
        SelfServiceDialogs.getInstance().cancelOrder(this, orderId, listCount, checked.getText().toString(),
                "cancel", TextUtils.isEmpty(note) ? null : note);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Up closes the screen with a slide-out to the right instead of the default
            // transition.
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
