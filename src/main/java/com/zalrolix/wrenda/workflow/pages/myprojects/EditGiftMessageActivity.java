/*
 * Edits the gift message of an existing order. The name, sender, message and length limit come
 * from intent extras and fill a GiftMessageView. Pressing Save first sends the message to a remote
 * bad-word check. If words are flagged, they are highlighted and saving stops. Otherwise, or if
 * the check fails or its response cannot be read, local length and required-field checks run, and
 * then SelfServiceDialogs.showReorderResult receives the order id and the field values.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.alnoro.wrenda.commonlibrary.retrofit.RequestCallback;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.view.GiftMessageView;
import com.zalrolix.wrendafr.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditGiftMessageActivity extends FBYActivity {

    private GiftMessageView giftMessageView;
    private AppCompatButton saveButton;
    private String orderId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView( R.layout.activity_edit_gift_message);

        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.setTitle( R.string.TXT_EDIT_GIFT_MESSAGE );

        Intent intent = getIntent();
        // The order id is passed unchanged to showReorderResult.
        orderId = intent.getStringExtra("orderId");

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content_layout);

        addGiftMessageView(contentLayout, getIntent());

        saveButton = (AppCompatButton)findViewById(R.id.bnt_save);

        // The button reads "add" when the order has no message yet and "update" otherwise.
        if ( giftMessageView != null ) {
            if (TextUtils.isEmpty(giftMessageView.getMessage())) {
                saveButton.setText(R.string.TXT_ADD_GIFT_MESSAGE_BNT);
            } else {
                saveButton.setText(R.string.TXT_UPDATE_GIFT_MESSAGE_BNT);
            }
        }
        saveButton.setOnClickListener(view -> {
            saveGiftMessage(view);
        });
    }

    private void saveGiftMessage(View view){
        if (null == giftMessageView){
            return;
        }
        GiftMessageView.checkBadWord(giftMessageView.getMessage(), new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Any exception while reading the response is caught in handleBadWordCheck, and
                // the save step runs anyway.
                handleBadWordCheck((JSONObject)obj);
            }

            @Override
            public void onFailure(String errorMsg) {
                // A failed check does not block saving; the local checks still run.
                showNotificationDialog();
            }

            @Override
            public void onFinish() {
            }

            private void handleBadWordCheck(JSONObject response){
                try {
                    JSONObject badWords = response.optJSONObject("badwords");
                    // get the array of incorrect gift message badwords
                    JSONArray giftMessage = badWords.optJSONArray("gift_message");
                    // a null or empty array means no bad words were found
                    if(null != giftMessage && 0 != giftMessage.length()){
                        // The dialog is only shown while the activity is still running, because
                        // the callback may arrive after it has closed.
                        if(null != EditGiftMessageActivity.this && !EditGiftMessageActivity.this.isFinishing()) {
                            new AlertDialog.Builder( EditGiftMessageActivity.this )
                                    .setTitle( R.string.TXT_GIFT_MESSAGE_BAD_WORDS_TITLE )
                                    .setMessage( R.string.TXT_GIFT_MESSAGE_BAD_WORDS_MESSAGE )
                                    .setPositiveButton( R.string.TXT_OK, (dialog, which) -> {
                                        highlightBadWords( giftMessage, dialog, which);
                                    } )
                                    .setCancelable( false )
                                    .create()
                                    .show();
                        }
                    }else{
                        giftMessageView.setMessage(giftMessageView.getMessage());
                        giftMessageView.moveCursorToEnd();
                        showNotificationDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showNotificationDialog();
                }
            }

            // Colours each flagged range, from start_point to start_point + length. For example,
            // start_point 6 and length 4 colours characters 6 to 9. Missing keys count as 0. The
            // exclusive span flags mean text typed at either edge of a range is not coloured.
            private void highlightBadWords(JSONArray giftMessage, DialogInterface dialog, int which){
                // get the caption
                String message =  giftMessageView.getMessage();
                // Put the caption into spannable builder
                SpannableStringBuilder sb = new SpannableStringBuilder(message);
                // iterate over all bad words and highlight them
                for(int i=0; i<giftMessage.length(); ++i) {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
                    JSONObject badWord = giftMessage.optJSONObject(i);
                    sb.setSpan(fcs, badWord.optInt("start_point"), badWord.optInt("start_point")+badWord.optInt("length"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                //put the spannable builder into the caption
                giftMessageView.setMessage(sb);
                // move the cursor to the end of the caption
                giftMessageView.moveCursorToEnd();
            }
        });
    }

    /**
     * The length check runs before the required-field check. Each shows its own dialog and stops
     * the save when it fails.
     */
    private void showNotificationDialog() {
        if ( exceedsMaxWordCount() ) return;

        if ( validateRequiredFields() ) {
            return;
        }

        SelfServiceDialogs.getInstance().showReorderResult( this, orderId, giftMessageView.getName(), giftMessageView.getMessage(), giftMessageView.getSender() );
    }

    private void addGiftMessageView(LinearLayout contentLayout, Intent intent) {
        // When there is no intent, giftMessageView stays null, so Save does nothing and the button
        // keeps the label from the layout.
        if ( null == intent) return;

        giftMessageView = new GiftMessageView( this );
        contentLayout.addView(giftMessageView);
        // A missing limit extra becomes 0, which turns off the length check.
        giftMessageView.setMaxWordCount( intent.getIntExtra("giftMessageMaxLimit", 0 ) );
        giftMessageView.setName(intent.getStringExtra("giftName"));
        giftMessageView.setSender(intent.getStringExtra("giftFrom"));
        giftMessageView.setMessage(intent.getStringExtra("giftMessage"));
        giftMessageView.setShowEdit( false );
        giftMessageView.setShowWordCount( true );
    }

    /**
     * Despite its name, this compares the message's character count with the limit. For example, a
     * limit of 200 and a 201-character message shows the "too long" dialog and returns true. A
     * limit of 0 or less never blocks.
     */
    private boolean exceedsMaxWordCount() {

        if ( null == giftMessageView ) {
            return false;
        }

        if ( giftMessageView.getMaxWordCount() <= 0 ) {
            return false;
        } else {

            if ( giftMessageView.getMessage().length() > giftMessageView.getMaxWordCount() ) {

                new AlertDialog.Builder( this )
                        .setTitle( R.string.TITLE_GIFT_MESSAGE_TOO_LONG_TEXT )
                        .setMessage( R.string.TXT_MSG_CAPTION_TOO_LONG_TEXT )
                        .setPositiveButton( R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which) ).create().show();
                return true;
            } else {
                return false;
            }
        }

    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns true when saving must stop because the name, message or sender is empty. A gift view
     * that is not visible is never checked.
     */
    private boolean validateRequiredFields() {

        if (null == giftMessageView) {
            return false;
        }

        if (giftMessageView.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (TextUtils.isEmpty(giftMessageView.getName()) || TextUtils.isEmpty(giftMessageView.getMessage()) || TextUtils.isEmpty(giftMessageView.getSender())) {
            new AlertDialog.Builder(this).setMessage(R.string.TXT_GIFT_MESSAGE_INPUT_2).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take care of menu item click

        switch (item.getItemId()) {
            case android.R.id.home:{
                finish();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Hides the keyboard so it does not stay open over the next screen.
        DeviceUtils.DeviceInfo.hideSoftKeyboard(this, giftMessageView);
    }
}
