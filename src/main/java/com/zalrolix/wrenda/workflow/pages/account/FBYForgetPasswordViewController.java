/*
 * Collects an email address, checks its format, and asks AccountManager to reset that account's
 * password. The send key on the keyboard and the reset button both lead to submitPasswordReset.
 * That method shows a progress dialog, then toasts the server's message from either callback, and
 * leaves the screen only on success. The email field starts with no input type and gets a text
 * type on the first touch. A clear icon is attached on its right edge whenever the field holds
 * text, and tapping that icon empties the field.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;

/**
 * Through ErrorDialogListener, a dialog fragment can ask this screen to close it, and
 * dismissDialogFragment simply dismisses it.
 */
public class FBYForgetPasswordViewController extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {

    private EditText emailField;
    /**
     * A new dialog is created on each valid submit, and dismissProgressDialog sets this back to
     * null.
     */
    private ProgressDialog progressDialog;
    /**
     * Bounds are set once in setupEmailField; the touch listener also uses its intrinsic width to
     * find the tap zone.
     */
    private Drawable clearIcon;
    private Button resetButton;

    @Override
    protected void refreshUi() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before either setup method, because both look up views by id.
        setContentView(R.layout.fbyforgetpassword_activity);

        setupEmailField();

        setupResetButton();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so a return to this screen is reported again.
        AnalyticsTracker.sendTaplyticsView(this, "Account-ForgetPassword");
    }


    private void setupResetButton() {
        resetButton = (Button) findViewById(R.id.forgetpassword_reset);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordReset();
            }
        });
    }

    private void setupEmailField() {
        getSupportActionBar().b(true);
        setTitle(R.string.forget_password);

        emailField = findViewById(R.id.forgetpassword_email);
        if (emailField != null) {
            // The send action gives the keyboard a send key, handled by the editor action listener
            // below; the no-extract flag stops the full-screen editing mode.
            emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
            // The field starts with no input type; the touch listener gives it a text type on the
            // first touch.
            emailField.setInputType(InputType.TYPE_NULL);
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
            // setCompoundDrawables draws nothing without bounds, which is why they are set here
            // from the intrinsic size.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            // The field starts empty, so no clear icon is shown.
            emailField.setCompoundDrawables(null, null, null, null);

            if (emailField != null) {
                emailField.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // This runs before any check, so any touch, including the initial press,
                        // turns on text input.
                        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
                        // Index 2 is the right-hand drawable; without the icon there is nothing to
                        // hit-test.
                        if (emailField.getCompoundDrawables()[2] == null) {
                            return false;
                        }
                        // Only a finger lift counts as a tap on the icon.
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        // a tap on the clear icon at the right edge empties the field
                        if (event.getX() > emailField.getWidth() - emailField.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            // For example, with width 600, right padding 20 and a 48-wide icon, an
                            // x above 532 gets here.
                            emailField.setText("");
                            emailField.setCompoundDrawables(null, null, null, null);
                        }
                        // Returning false lets the EditText still handle the touch itself, so
                        // focus and cursor placement work as usual.
                        return false;
                    }
                });

                emailField.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The whole field is tested, so the icon shows whenever any text is
                        // present. The setText("") in the touch listener also passes through here.
                        boolean isEmpty = emailField.getText().toString().equals("");
                        emailField.setCompoundDrawables(null, null, isEmpty ? null : clearIcon, null);
                    }
                    @Override public void afterTextChanged(Editable s) { }
                });

                emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the send action is consumed; other actions return false and keep
                        // their default handling.
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_SEND:
                                submitPasswordReset();
                                return true;
                        }
                        return false;
                    }
                });
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            // An exception from the superclass is logged instead of crashing the activity.
            super.onConfigurationChanged(newConfig);
        } catch(Exception e){
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home goes back the same way as the back key; every item returns true as consumed.
            onBackPressed();
        }

        return true;
    }

    private void submitPasswordReset() {
        // Surrounding spaces are removed, both for the check and for the request.
        String email = emailField.getText().toString().trim();
        // The Polish letter set is passed only when AppStrings.isPL() holds; otherwise null is
        // passed.
        if (!DisplayUtils.isValidEmailPattern(email, AppStrings.isPL() ? DisplayUtils.POLISH_LETTERS : null)) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.DLG_TITLE_CART_ERROR);
                builder.setMessage(AppStrings.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL))
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog updateDialog = builder.create();
                updateDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An invalid address stops here, so no request is sent.
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(AppStrings.getString(R.string.forget_password_reset) + "...");
        progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        AccountManager.tryResetPassword(email, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The dialog is closed before the toast and navigation.
                    dismissProgressDialog();
                    // optString gives an empty string when the key is missing, so the toast can be
                    // blank.
                    String message = jsonObject.optString(HttpHelper.MESSAGE_KEY);
                    ToastHelper.makeText(FBYForgetPasswordViewController.this, message, Toast.LENGTH_LONG).show();
                    onBackPressed();
                    finish();
                } catch (Exception e) {
                    // Errors raised while toasting or leaving are reported and logged, not
                    // rethrown.
                    PhotobookLogger.sendExceptionToGA(e);
                    Logger.e("error", "onSuccess: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                // Unlike success, failure keeps the screen open so the user can edit the address
                // and retry.
                dismissProgressDialog();
                String message = jsonObject.optString(HttpHelper.MESSAGE_KEY);
                ToastHelper.makeText(FBYForgetPasswordViewController.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void dismissProgressDialog() {
        // When the activity is finishing, the dialog is left as it is.
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes a second call skip the dismiss.
            progressDialog = null;
        }
    }

    @Override
    public void dismissDialogFragment(DialogFragment dialog) {
        dialog.dismiss();
    }
}
