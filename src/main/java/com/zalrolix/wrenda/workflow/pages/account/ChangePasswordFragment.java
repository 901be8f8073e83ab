/*
 * Lets the signed-in user change their password. onCreateView finds the email label, three
 * password fields, the error label and the save button, and asks for an options menu; onResume
 * fills in the email from AccountManager. The save button runs submit, which checks the fields
 * with validate, puts up a progress dialog and calls changeAccountInfo. On success the callback
 * stores the returned account, clears the fields and shows a toast; on error it shows the server's
 * message or a network error. progressDialog is the one piece of state that submit and both
 * callbacks share.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;

/**
 * Account settings page of the drawer: the signed-in email and a form that changes the password
 * through the account API. Name and phone are sent unchanged from the saved account. Its Log out
 * action item (id R.string.TXT_LOG_OUT) is handled by the drawer activity.
 */
public class ChangePasswordFragment extends FBYBaseFragment {

    private TextView emailView;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView errorView;
    private ProgressDialog progressDialog;

    /**
     * The context is ignored; every call returns a new fragment with no arguments.
     */
    public static ChangePasswordFragment newInstacne(Context context) {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        emailView = (TextView) view.findViewById(R.id.change_password_email);
        oldPasswordField = (EditText) view.findViewById(R.id.change_password_old);
        newPasswordField = (EditText) view.findViewById(R.id.change_password_new);
        confirmPasswordField = (EditText) view.findViewById(R.id.change_password_confirm);
        errorView = (TextView) view.findViewById(R.id.change_password_error);
        Button saveButton = (Button) view.findViewById(R.id.change_password_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Without this call onCreateOptionsMenu never runs, and the Log out item does not appear.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The string resource id is also used as the item id, so the handler matches a selected
        // item against R.string.TXT_LOG_OUT.
        menu.add(0, R.string.TXT_LOG_OUT, 0, R.string.TXT_LOG_OUT).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so an account change made while the page was paused shows up.
        emailView.setText(AccountManager.getEmail());
    }

    /** Returns the string id of what is wrong with the form, or 0 when it can be sent. */
    static int validate(String oldPassword, String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            return R.string.DLG_TEXT_REQUIRED_FIELDS;
        }
        if (!newPassword.equals(confirmPassword)) {
            return R.string.TXT_PASSWORD_NOT_MATCH;
        }
        return 0;
    }

    private void submit() {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        int error = validate(oldPassword, newPassword, confirmPasswordField.getText().toString());
        // Any non-zero value is a string resource id, which is resolved and shown inline; no
        // request is sent.
        if (error != 0) {
            errorView.setText(AppStrings.getString(error));
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // A message left from an earlier attempt is cleared before the new request.
        errorView.setVisibility(View.GONE);
        DisplayUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
        // The email, names and phone come from the stored account, so only the password changes. A
        // null phone is sent as an empty string, and the next argument is passed as null.
        WrendaApiClient.getsInstance().changeAccountInfo(AccountManager.getEmail(), oldPassword, newPassword,
                AccountManager.getAccountFirstName(), AccountManager.getAccountLastName(),
                AccountManager.getAccountPhoneNumber() == null ? "" : AccountManager.getAccountPhoneNumber(), null, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        dismissProgress();
                        // The reply replaces the stored account data.
                        AccountManager.updateDirectly(result);
                        oldPasswordField.setText("");
                        newPasswordField.setText("");
                        confirmPasswordField.setText("");
                        // The fragment may have left its activity before the reply arrives; the
                        // toast is skipped then.
                        if (getActivity() != null) {
                            ToastHelper.makeText(getActivity(), R.string.TXT_PASSWORD_CHANGED, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(JSONObject result) {
                        dismissProgress();
                        // optString returns an empty string for a missing key, so a reply without
                        // a message gets the generic network error text, the same as a null
                        // result.
                        String message = result != null ? result.optString(HttpHelper.MESSAGE_KEY) : null;
                        errorView.setText(TextUtils.isEmpty(message) ? AppStrings.getString(R.string.DLG_TEXT_NETWORK_ERROR) : message);
                        errorView.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Always cleared, so a second callback finds nothing to dismiss.
        progressDialog = null;
    }
}
