/*
 * Lets the user rename a photo book and returns the name to the caller through setResult. The
 * book's mode, UID and current name come from intent extras, and a TextWatcher caps the field near
 * 24 characters. applyNewName renames an in-progress book locally through PhotoBookManager or asks
 * the server through WrendaApiClient, finishing only on success. Every exit passes
 * renameRequestCode as the result code, with "NewBookName" in the extras.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;

public class WDMyProjectsRenameActivity extends FBYActivity {
    Context context;
    /**
     * Each of these stays null when its extra is absent.
     */
    String bookMode;
    String bookUid;
    String bookName;
    EditText renameEdit;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = WDMyProjectsRenameActivity.this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("BookMode")) {
                bookMode = extras.getString("BookMode");
            }
            if (extras.containsKey("BookUID")) {
                bookUid = extras.getString("BookUID");
            }
            if (extras.containsKey("BookName")) {
                bookName = extras.getString("BookName");
            }
        }
        setContentView(R.layout.activity_rename_book);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.TXT_TITLE_RENAME_BOOK);

        renameEdit = (EditText) findViewById(R.id.rename_edit);

        renameEdit.addTextChangedListener(new TextWatcher() {
            // The selection end is saved before the text is replaced, so the cursor can be put
            // back, clamped to the new length.
            private int cursorPosition = 0;
            // Counts consecutive text changes that leave the field at 25 or more characters; any
            // shorter text resets it to 0.
            private int overLimitCount = 0;

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug("TextWatcher", "onTextChanged: " + s);
                String text = s.toString();
                if (! s.toString().equals(text)) {
                    renameEdit.removeTextChangedListener(this);
                    cursorPosition = renameEdit.getSelectionEnd();
                    renameEdit.setText(text);
                    renameEdit.setSelection((cursorPosition < renameEdit.length()) ? cursorPosition : renameEdit.length());
                    renameEdit.addTextChangedListener(this);
                }

                if (renameEdit.getText() != null && renameEdit.getText().length() < 25) {
                    overLimitCount = 0;
                } else {
                    overLimitCount++;
                }

                // Acts only from the second such change. Typing the 25th character sets the count
                // to 1, and the next edit that keeps 25 or more raises it to 2 and triggers
                // trimming. Text is cut only when longer than 25, so at exactly 25 only the toast
                // shows.
                if (overLimitCount > 1) {
                    // The listener is removed while setText runs, otherwise the change would
                    // re-enter this method.
                    renameEdit.removeTextChangedListener(this);

                    String value = renameEdit.getEditableText().toString();
                    if (value.length() > 25) {
                        // cut before a surrogate pair so an emoji is not split in half
                        char[] cArr = new char[2];
                        cArr[0] = renameEdit.getText().subSequence(0, 24).charAt(23);
                        cArr[1] = renameEdit.getText().charAt(25);
                        // When characters 23 and 25 together test as emoji, the text is cut to 23
                        // characters, otherwise to 24, with the cursor placed at the end either
                        // way.
                        boolean result = DisplayUtils.isEmojiString(String.valueOf(cArr));
                        if (result) {
                            CharSequence ns = renameEdit.getText().subSequence(0, 23);
                            renameEdit.setText(ns);
                            renameEdit.setSelection(23);
                        } else {
                            renameEdit.setText(renameEdit.getText().subSequence(0, 24));
                            renameEdit.setSelection(24);
                        }
                    }
                    renameEdit.addTextChangedListener(this);
                    ToastHelper.makeText(context, R.string.TXT_RENAME_LENGTH_LIMIT, Toast.LENGTH_SHORT).show();
                }
            }

            @Override public void afterTextChanged(Editable s) { }
        });

        Button done = (Button) findViewById(R.id.rename_done);
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    applyNewName();
                }
            });
        }
    }

    @Override protected void onResume() {
        super.onResume();
        AnalyticsTracker.sendTaplyticsView(this, "MyBook-ReName");
    }

    /**
     * Clears the shared pending-tab-switch flag in WDProjectsFragment and hides the keyboard
     * whenever the screen leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        WDProjectsFragment.pendingTabSwitch = false;
        DisplayUtils.hideSoftKeyboard(this, getCurrentFocus());
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears the fullscreen flag after each configuration change so the window keeps its
        // system bars.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns the original name unchanged, so the caller still receives a "NewBookName"
            // result.
            Bundle bd = new Bundle();
            bd.putString("NewBookName", bookName);

            final Intent data = new Intent();
            data.putExtras(bd);
            setResult(WDMyProjectsSingleBookActivity.renameRequestCode, data);

            finish();
        } else if (item.getItemId() == R.string.done_legal) {
            applyNewName();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty text does nothing. A bookMode matching "InProgress" in any letter case updates the
     * local record and finishes at once. Any other mode sends the rename to the server and
     * finishes only in onSuccess; onError shows the server's message and keeps the screen open for
     * another try.
     */
    private void applyNewName() {
        final String newName = renameEdit.getEditableText().toString();
        if (newName == null || newName.isEmpty()) return;

        if (bookMode.compareToIgnoreCase("InProgress") == 0) {
            PhotoBookManager.getInstance().updateBookName(bookUid, newName);
            Bundle bd = new Bundle();
            bd.putString("NewBookName", newName);
            final Intent data = new Intent();
            data.putExtras(bd);
            setResult(WDMyProjectsSingleBookActivity.renameRequestCode, data);
            finish();
        } else {
            try {
                WrendaApiClient.Callback callback = new WrendaApiClient.Callback() {
                    @Override public void onSuccess(JSONObject jsonObject) {
                        Bundle bd = new Bundle();
                        bd.putString("NewBookName", newName);
                        final Intent data = new Intent();
                        data.putExtras(bd);
                        setResult(WDMyProjectsSingleBookActivity.renameRequestCode, data);
                        finish();
                    }

                    @Override public void onError(JSONObject jsonObject) {
                        ToastHelper.makeText(WDMyProjectsRenameActivity.this, jsonObject.optString(HttpHelper.MESSAGE_KEY),
                                Toast.LENGTH_SHORT).show();
                    }
                };

                WrendaApiClient.getsInstance().renameBook(bookUid, newName, callback);
            } catch (Exception e) {
                // Exceptions thrown while starting the request are reported with the book UID and
                // not shown to the user.
                PhotobookLogger.sendExceptionToGA(e, this.bookUid);
            }
        }
    }

    /**
     * Empty so the base class's drawer release does nothing on this screen.
     */
    @Override protected void releaseDrawer() {

    }
}
