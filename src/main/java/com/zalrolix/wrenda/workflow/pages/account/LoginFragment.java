/*
 * Runs the sign-in screen: it builds the email and password form, cleans input as it is typed,
 * checks the email locally, then calls AccountManager.tryLogin while a progress dialog is shown.
 * On success it uploads the push token, merges the "register" and "ab" requests, shows a welcome
 * toast and hands control to SigninActivity.onLoginComplete; on failure it shows a server-supplied
 * or fallback dialog. The email and the show-password choice are saved to AppPreferences in onStop
 * and restored in onStart. The progressDialog field is shared by onStart, login and
 * dismissProgress, and is set to null after each dismissal so the next attempt creates a new one.
 * The terms text is built from spans; when isUS or isUK holds, an info icon and transparent tap
 * targets are also laid over it once the text has been measured.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.views.TextCapWordsButton;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PushTokenHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Refreshable is met by reload, which reruns login with whatever is currently in the fields.
 */
public class LoginFragment extends FBYBaseFragment implements Refreshable {

    /**
     * Only the create-account link reads this; because the reference is weak, that link does
     * nothing if setActivity was never called or the activity has been collected.
     */
    private WeakReference<SigninActivity> activityRef;

    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView signUpDescriptionText;
    private TextView termsText;

    /**
     * Created lazily by the layout listener in layoutTermsInfoIcon; while it is null, the next
     * measured layout adds the icon and the two tap targets.
     */
    private ImageView infoIcon;
    private CheckBox showPasswordCheckBox;
    /**
     * Holds the terms text plus the views layoutTermsInfoIcon and addTermsClickArea add on top of
     * it; it is shown only when the locale checks in onCreateView fail.
     */
    private FrameLayout termsContainer;
    private TextView createAccountInfoText;
    /**
     * Created in onStart or login, and reset to null by dismissProgress once it has been
     * dismissed.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The cast means passing an Activity that is not a SigninActivity throws ClassCastException
     * here rather than later at click time.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>((SigninActivity)activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.signin_fragment_a, container, false);

            emailEditText = (EditText) view.findViewById(R.id.edtEmail_login);
            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening the full-screen extract
            // editor in landscape, so the user edits the field in place.
            emailEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (null != emailEditText) {
                emailEditText.addTextChangedListener(new InputSanitizingWatcher(emailEditText));
            }
            passwordEditText = (EditText) view.findViewById(R.id.edtPassword_login);
            // The password variation masks the text but also makes TextView switch to a monospace
            // face, so the typeface is set back to the default right after; every input-type
            // change in this class repeats that pair.
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTypeface(Typeface.DEFAULT);
            if (null != passwordEditText) {
                // IME_ACTION_DONE gives the keyboard a Done key, which the editor-action listener
                // below turns into a login attempt.
                passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                if (null != passwordEditText) {
                    passwordEditText.addTextChangedListener(new InputSanitizingWatcher(passwordEditText));
                }
                passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done submits exactly like the sign-in button, and returning true
                        // consumes the action; other actions return false and fall through to the
                        // default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            login();
                            return true;
                        }
                        return false;
                    }
                });
            }

            createAccountInfoText = (TextView)view.findViewById(R.id.loginCreateAccountInfo);
            if (null != createAccountInfoText) {
                createAccountInfoText.setText(buildCreateAccountText());
                // LinkMovementMethod is what routes taps to the ClickableSpan in the built text;
                // without it the link would draw but not respond.
                createAccountInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            signUpDescriptionText = (TextView)view.findViewById(R.id.txtSignUpDescription);
            termsText = view.findViewById(R.id.tvTermsAndPrivacy);
            termsContainer = (FrameLayout)view.findViewById(R.id.containerTermsAndPrivacy);
            // When any of these seven AppStrings checks holds, the description text carries the
            // terms and privacy links and the terms container is hidden; otherwise the description
            // is made INVISIBLE, so it keeps its space, and the container is shown.
            if (AppStrings.isFR() || AppStrings.isIT() || AppStrings.isDE() || AppStrings.isAT() || AppStrings.isES() || AppStrings.isNL() || AppStrings.isBE()) {
                signUpDescriptionText.setVisibility(View.VISIBLE);
                termsContainer.setVisibility(View.GONE);
                signUpDescriptionText.setText(buildSignUpText());
                signUpDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                signUpDescriptionText.setVisibility(View.INVISIBLE);
                termsContainer.setVisibility(View.VISIBLE);
            }
            // The terms text is built and linked in both branches, even when its container has
            // just been hidden.
            termsText.setText(buildTermsText());
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            // Returns at once unless isUS or isUK holds; otherwise it defers the icon placement
            // until the text has been laid out.
            layoutTermsInfoIcon();
            showPasswordCheckBox = (CheckBox) view.findViewById(R.id.chkShowPassword);
            if (null != showPasswordCheckBox) {
                showPasswordCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setPasswordVisible(isChecked);
                    }
                });

                // One-shot listener that runs after the first layout pass and removes itself
                // before doing anything. It applies the "CreateAccount_page_show_password"
                // preference, which defaults to true, so it can override the state onStart set
                // from "Sign_page_show_password". When setChecked changes the state, the change
                // listener also calls setPasswordVisible.
                showPasswordCheckBox.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showPasswordCheckBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        boolean showPassword = AppPreferences.instance().getBoolean("CreateAccount_page_show_password", true);
                        if (showPassword) {
                            showPasswordCheckBox.setChecked(true);
                            if (passwordEditText != null) {
                                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                passwordEditText.setTypeface(Typeface.DEFAULT);
                            }
                        } else {
                            showPasswordCheckBox.setChecked(false);
                            if (passwordEditText != null) {
                                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                passwordEditText.setTypeface(Typeface.DEFAULT);
                            }
                        }
                    }
                });
            }

            view.findViewById(R.id.btnForgetPassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the password-recovery screen as a separate activity; this fragment
                    // stays underneath.
                    startActivity(new Intent(getActivity(), FBYForgetPasswordViewController.class));
                 }
            });

            view.findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen event and the tap are reported before login runs, so they are
                    // recorded even when validation stops the attempt.
                    FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "login", null);
                    AmplitudeTracker.accountLogInScreenLogInButtonTapped();
                 login();
                }
            });

            // setTextSize(float) takes scaled pixels, so under either language check both
            // third-party buttons get 17sp text; each button is looked up and null-checked
            // separately.
            if (AppStrings.isLaunguageFR() || AppStrings.isLaunguagePL()) {
                TextCapWordsButton btnLoginFacebook = (TextCapWordsButton) view.findViewById(R.id.sing_in_loginFacebook);
                if (null != btnLoginFacebook) {
                    btnLoginFacebook.setTextSize(17);
                }
                TextCapWordsButton btnLoginGoogle = (TextCapWordsButton) view.findViewById(R.id.sign_in_loginGoogle);
                if (null != btnLoginGoogle) {
                    btnLoginGoogle.setTextSize(17);
                }
            }

            ThirdPartSignView mThirdPartSignView = (ThirdPartSignView) view.findViewById(R.id.mThirdPartSignView);
            // The visible third-party sign-in buttons come from the info held by
            // ThirdPartConfig.instance.
            mThirdPartSignView.updateLoginButtons(ThirdPartConfig.instance.getInfo());

            Bundle bundle = getArguments();
            // A "DefaultEmail" argument prefills the field only when it is non-empty. onStart runs
            // after this, so a non-empty saved "Sign_page_name" replaces it.
            if (bundle != null && bundle.containsKey("DefaultEmail")) {
                String defaultEmail = bundle.getString("DefaultEmail");
                if (defaultEmail != null && defaultEmail.length() > 0) {
                    emailEditText.setText(defaultEmail);
                }
            }

            DisplayUtils.hideSoftKeyboard(getActivity(), emailEditText);
            // The container width set here is computed again in onConfigurationChanged.
            DisplayUtils.setContentWidth(view.findViewById(R.id.container), getActivity());
            return view;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        return null;
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the fragment leaves the foreground, so it does not stay open
        // over the next screen.
        hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static helper that any screen can call. When nothing has focus, a fresh View is used so the
     * call still has a window token to pass. The window is also set to keep the keyboard hidden,
     * and any exception, for example from a null activity, is only printed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view == null) view = new View(activity);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is created once here and kept across start and stop; login creates it again
        // if dismissProgress has cleared it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }

        // Restores the email saved by onStop; a missing or empty value leaves whatever the field
        // already holds.
        String email = AppPreferences.instance().getString("Sign_page_name", (String) null);
        if (emailEditText != null && email != null && !email.isEmpty()) {
            emailEditText.setText(email);
        }

        // The default here is false. Only the true branch changes the checkbox; the false branch
        // masks the field and leaves the checkbox as it is.
        boolean showPwd = AppPreferences.instance().getBoolean("Sign_page_show_password", false);
        if (showPwd) {
            showPasswordCheckBox.setChecked(true);
            if (passwordEditText != null) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordEditText.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (passwordEditText != null) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEditText.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The trimmed email and the checkbox state are saved, while "Sign_page_password" is
            // overwritten with an empty string each time, so no password text is kept in
            // preferences.
            String userName = emailEditText.getText().toString().trim();
            AppPreferences.instance().putString("Sign_page_name", userName);

            AppPreferences.instance().putString("Sign_page_password", "");

            boolean isChecked = showPasswordCheckBox.isChecked();
            AppPreferences.instance().putBoolean("Sign_page_show_password", isChecked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Only the email is checked locally, so an empty password still goes to the server. On a bad
     * email the attempt stops with a dialog; otherwise a progress dialog stays up until one of the
     * tryLogin callbacks ends it.
     */
    private void login() {
        String userName = emailEditText.getText().toString().trim();
        String userPwd = passwordEditText.getText().toString();
        String userNameError = "";
        // DisplayUtils.PL_EMAIL_PATTERN is passed only when isPL holds; otherwise null is passed
        // and the helper chooses its own rule.
        if (!DisplayUtils.isValidEmailPattern(userName, AppStrings.isPL()?DisplayUtils.PL_EMAIL_PATTERN:null)) {
            userNameError = userNameError + AppStrings.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
        }
        // The error text is non-empty only when the email check failed; in that case no request is
        // sent.
        if (!userNameError.trim().isEmpty() ) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
                builder.setMessage(userNameError).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) {
                // If the dialog cannot be shown, the error is logged and reported, and focus is
                // still moved below.
                Logger.e(LoginFragment.class.getSimpleName(), "loginprocess--->AlertDialog showing is error!");
                PhotobookLogger.sendExceptionToGA(e);
            }

            // Focus goes to the field the user most likely needs to change. An address that passes
            // the platform email pattern but fails the stricter check above moves focus to the
            // password field, not the email field.
            if (!Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
                emailEditText.requestFocus();
            } else {
                passwordEditText.requestFocus();
            }
            return;
        }

        // After a previous attempt dismissProgress will have set the field to null, so a new
        // dialog is built before it is shown again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setTitle(R.string.freeprint_login);
        progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        AmplitudeTracker.accountLogInLogInRequested();

        AccountManager.tryLogin(userName, userPwd, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject jsonResult) {
                AmplitudeTracker.accountLogInLogInReceivedSuccess("Manual");
                // The callback checks the login state again: success with no login recorded only
                // dismisses the progress dialog. When a login is recorded, onLoginSuccess leaves
                // the dialog up until showWelcomeAndExit dismisses it.
                if (AccountManager.hasLogin()) {
                    onLoginSuccess();
                    AmplitudeTracker.updateUserProperty();
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(JSONObject errorResult) {
                AmplitudeTracker.accountLogInLogInReceivedFailure();
                // The failure dialog appears only when no login is recorded. Error code 30 opens
                // the account-exists dialog; any other code uses the server's title and message.
                // The progress dialog is dismissed in every case.
                if (!AccountManager.hasLogin()) {
                    try {
                        if (errorResult.optInt("error")== 30) {
                            showAccountExistsDialog(errorResult);
                        } else {

                            // The server title is used only when it is present and non-empty, so
                            // {"title":""} falls back to the local unable-to-sign-in title.
                            String title = errorResult.has("title") && !TextUtils.isEmpty(errorResult.optString("title"))
                                    ? errorResult.optString("title")
                                    : getResources().getString(R.string.DLG_TITLE_UNABLE_SIGN_IN);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(title);
                            // getString throws when the message key is missing; the catch below
                            // then reports the exception and no dialog is shown.
                            builder.setMessage(errorResult.getString(HttpHelper.MESSAGE_KEY)).setPositiveButton(R.string.TXT_OK, null);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } catch (Exception e) {
                        PhotobookLogger.sendExceptionToGA(e);
                    }
                }

                dismissProgress();
            }
        });
    }


    /**
     * Runs after a recorded login. The push-token upload and keyboard hiding are wrapped so that a
     * failure there does not stop the request merge that follows.
     */
    void onLoginSuccess() {
        try {
            PushTokenHelper.uploadPushTokenDirectly(getActivity());
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            DisplayUtils.hideSoftKeyboard(getContext(), emailEditText);
            DisplayUtils.hideSoftKeyboard(getContext(), passwordEditText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.s("Action", "Login");

        // The two keys name the requests RequestMerger combines in a single call.
        List<String> keys = new ArrayList<>();
        keys.add("register");
        keys.add("ab");

        RequestMerger.getInstance().merge(false, false, keys, new WrendaApiClient.NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success and error both lead to the same exit, so a failed merge does not keep
                // the user on this screen.
                showWelcomeAndExit();
            }

            @Override
            public void onError(JSONObject errorObject) {
                showWelcomeAndExit();
            }
        });
    }

    /**
     * Dismisses the progress dialog first, then shows the toast and finishes, each step in its own
     * try block so a failed toast does not block the hand-off.
     */
    private void showWelcomeAndExit() {
        dismissProgress();
        try {
            String user = AccountManager.getAccountFirstName();
            // When no first name is known, the welcome text gets a fixed "~~" suffix instead of ",
            // name!".
            if (user != null) {
                ToastHelper.makeText(getActivity(), AppStrings.getString(R.string.TXT_WELCOME_BACK) + ", " + user + "!", 0).show();
            } else {
                ToastHelper.makeText(getActivity(), AppStrings.getString(R.string.TXT_WELCOME_BACK) + "~~", 0).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Local instance info is cleared before the host activity is told the login is
            // complete; the cast fails, and is reported, if the host is not a SigninActivity.
            AccountManager.clearLocalInstanceInfo();
            ((SigninActivity) getActivity()).onLoginComplete(false);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    private void dismissProgress() {
        try {
            if (getActivity() != null && getActivity().isFinishing()) {

            }
            // The dialog is dismissed and set to null only while it is showing; a dialog that
            // exists but is hidden is kept.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayoutReady() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            DisplayUtils.setContentWidth(getView().findViewById(R.id.container),getActivity());
            layoutTermsInfoIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Strips emoji and illegal characters from the text as it is typed.
    class InputSanitizingWatcher implements TextWatcher {

        /**
         * The field this watcher edits; its own listener is detached while the cleaned text is
         * written back.
         */
        EditText editText;

        public InputSanitizingWatcher(EditText read) {
            editText = read;
        }

        @Override
        public void beforeTextChanged(CharSequence normal, int pos, int lenBefore, int lenAfter) {

        }

        @Override
        public void onTextChanged(CharSequence normal, int pos, int lenBefore, int lenAfter) {
            // Emoji are removed first, then illegal characters, and only when the first step
            // returned non-null.
            String withoutUnicode = PageViewUtils.removeEmoji(normal.toString());
            if (null != withoutUnicode) {
                withoutUnicode = PageViewUtils.removeIllegalCharactor(withoutUnicode);
            }
            // If cleaning changed anything, the listener is detached during the write, because
            // writing to the Editable would otherwise call onTextChanged again from inside itself.
            if (!normal.toString().equals(withoutUnicode)) {
                editText.removeTextChangedListener(this);
                // The end index is the smaller of the two lengths, so the replaced range never
                // goes past the current text; the whole range from zero is replaced by the cleaned
                // string.
                int selectionIndex = normal.length() < editText.getText().length() ? normal.length() : editText.getText().length();
                editText.getText().replace(0, selectionIndex, withoutUnicode);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable normal) {
            String value = editText.getText().toString();
            if (value.equals("")) {

            }
            // Every text change clears all four compound drawables on the field.
            editText.setCompoundDrawables(null, null, null, null);
        }

    }

    @Override
    public void reload() {
        login();
    }

    /**
     * Ignored before onCreateView has set the field, and for a null or empty email.
     */
    public void setDefaultEmail(String email) {
        if (emailEditText != null && !TextUtils.isEmpty(email)) {
            emailEditText.setText(email);
        }
    }

    /**
     * Each phrase gets an underline, a click that opens the matching static page in the common web
     * view, and a text color. If a phrase is not found, indexOf returns -1 and setSpan throws; the
     * catch keeps the spans already set. For example, if the privacy phrase is missing, the terms
     * link works and the privacy phrase stays plain.
     */
    private SpannableString buildTermsText() {
        String content = AppStrings.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString spannableString = new SpannableString(content);

        try {
            int indexTermOfUse = content.indexOf(AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            // The end index is the start plus the phrase length, so only the first occurrence of
            // the phrase is linked.
            int endIndexTermOfUse = indexTermOfUse + AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();

            spannableString.setSpan(new UnderlineSpan(), indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("terms.php"), AppStrings.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int black = Color.parseColor("#8a000000");
            spannableString.setSpan(new ForegroundColorSpan(black), indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int indexPrivacy = content.indexOf(AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            int endIndexPrivacy = indexPrivacy + AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();

            spannableString.setSpan(new UnderlineSpan(), indexPrivacy, endIndexPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("privacy_policy.php"), AppStrings.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, indexPrivacy, endIndexPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(black), indexPrivacy, endIndexPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannableString;
    }

    /**
     * The click moves the host activity to page 0 through the weak reference and reports the tap.
     * The empty updateDrawState stops the span from applying the default link color and underline,
     * so only the color span below styles the phrase.
     */
    private SpannableString buildCreateAccountText() {
        String content = AppStrings.getString(R.string.login_creat_account_info);
        SpannableString spannableString = new SpannableString(content);

        try {
            int indexTermOfUse = content.indexOf(AppStrings.getString(R.string.login_create_account));
            int endIndexTermOfUse = indexTermOfUse + AppStrings.getString(R.string.login_create_account).length();

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().showPage(0);
                        AmplitudeTracker.accountLogInScreenCreateAnAccountButtonTapped();
                    }
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                }

            }, indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int blue = Color.parseColor("#2cc0be");
            spannableString.setSpan(new ForegroundColorSpan(blue), indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannableString;
    }

    /**
     * Puts a transparent button over the first occurrence of text in content. Its horizontal
     * position comes from Layout.getPrimaryHorizontal plus the view's left edge and left compound
     * padding, and this method writes left and right into bounds. The button is centered
     * vertically on the line whose bounds were passed in, whatever line the phrase falls on. For
     * example, bounds with top 30 and height 20 give a button 40 high at topMargin 20.
     */
    private void addTermsClickArea(Rect bounds, String text, String content) {
        Layout layout = termsText.getLayout();
        double startOffset = content.indexOf(text);
        double endOffset = startOffset + text.length();
        double startX = layout.getPrimaryHorizontal((int)startOffset);
        double endX = layout.getPrimaryHorizontal((int)endOffset);
        bounds.left = (int)(termsText.getLeft() + startX + termsText.getCompoundPaddingLeft());
        bounds.right = (int)(bounds.left + endX - startX);
        Button btn = new Button(getContext());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {

                    // The click target is picked by comparing the phrase with the two resource
                    // strings, so text equal to neither gives a button that does nothing.
                    if (AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(text)) {
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("terms.php"), AppStrings.getString(R.string.TXT_TAB_TERMS));
                    } else if (AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(text)) {
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("privacy_policy.php"), AppStrings.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        btn.setBackgroundResource(R.color.transparent);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(endX - startX), bounds.height() * 2);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = bounds.left;
        lp.topMargin = (int)(bounds.top - bounds.height() / 2f);
        termsContainer.addView(btn, lp);
    }

    /**
     * Same construction as buildTermsText, applied to a different sentence: the second string gets
     * the terms link and the third the privacy link, and a phrase that is not found stops span
     * setup through the catch.
     */
    private SpannableString buildSignUpText() {
        String content = AppStrings.getString(R.string.TXT_SIGN_UP_S_1);
        SpannableString spannableString = new SpannableString(content);
        try {
            int indexTermOfUse = content.indexOf(AppStrings.getString(R.string.TXT_SIGN_UP_S_2));
            int endIndexTermOfUse = indexTermOfUse + AppStrings.getString(R.string.TXT_SIGN_UP_S_2).length();

            spannableString.setSpan(new UnderlineSpan(), indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("terms.php"), AppStrings.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int black = Color.parseColor("#8a000000");
            spannableString.setSpan(new ForegroundColorSpan(black), indexTermOfUse, endIndexTermOfUse, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int indexPrivacy = content.indexOf(AppStrings.getString(R.string.TXT_SIGN_UP_S_3));
            int endIndexPrivacy = indexPrivacy + AppStrings.getString(R.string.TXT_SIGN_UP_S_3).length();

            spannableString.setSpan(new UnderlineSpan(), indexPrivacy, endIndexPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (getActivity() != null) {
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("privacy_policy.php"), AppStrings.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, indexPrivacy, endIndexPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(black), indexPrivacy, endIndexPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }

    /**
     * Called by the checkbox listener. After the input type changes, the current text is set again
     * and the cursor is moved to its end, so the caret sits after the last character in either
     * mode.
     */
    public void setPasswordVisible(boolean isVisible) {
        if (isVisible) {
            if (passwordEditText != null) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordEditText.setTypeface(Typeface.DEFAULT);
            }
        } else {
            if (passwordEditText != null) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEditText.setTypeface(Typeface.DEFAULT);
            }
        }
        if (passwordEditText != null) {
            passwordEditText.setText(passwordEditText.getEditableText().toString());
            passwordEditText.setSelection(passwordEditText.getEditableText().length());
        }
    }

    /**
     * Does nothing when the fragment has no activity. isNull is true both for a missing key and
     * for a JSON null, so either case falls back to the local title or message.
     */
    private void showAccountExistsDialog(JSONObject errorResult) {

        Activity activity = getActivity();

        if (activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            String title = errorResult.isNull("title")?AppStrings.getString(R.string.TXT_ACCOUNT_EXISTS):errorResult.optString("title");
            String message = errorResult.isNull(HttpHelper.MESSAGE_KEY)? AppStrings.getString(R.string.TXT_FACEBOOK_EXIST):errorResult.optString(HttpHelper.MESSAGE_KEY);

            builder.setTitle(title)
                    .setMessage(message).setPositiveButton(AppStrings.getString(R.string.TXT_FACEBOOK_LOGIN),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((SigninActivity)getActivity()).showNotificationDialog();
                    dialog.dismiss();
                }
            }).setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Runs only when isUS or isUK holds. The listener stays attached until the text has a width
     * and the fragment has a context, so it can wait through several layout passes before it
     * removes itself and places the icon.
     */
    private void layoutTermsInfoIcon() {
        if (!(AppStrings.isUS() || AppStrings.isUK())) {
            return;
        }

        termsText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (termsText.getWidth() <= 0) {
                    return;
                }

                if (getContext() == null) {
                    Logger.e("LoginFragment", "onGlobalLayout: context is null");
                    return;
                }

                termsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect bounds = new Rect();
                // Line index 1 is the second line of the terms text; its height sets the vertical
                // padding and its right edge anchors the icon.
                termsText.getLineBounds(1, bounds);
                int verticalPadding = bounds.height();
                Layout layout = termsText.getLayout();
                float start = layout.getPrimaryHorizontal(0);
                // The cast applies before the doubling: a first character 8.6 pixels wide gives 8,
                // then 16.
                int horizontalPadding = (int) (layout.getPrimaryHorizontal(1) - start) * 2;

                // Example with a line height of 20 and a horizontal padding of 16: width = 32 + 16
                // = 48, height = 40 + 16 = 56, top = 20 + 4 - 20 = 4.
                int width = (int)(horizontalPadding * 2 + verticalPadding * 0.8f);
                int height = (int)(verticalPadding * 2 + verticalPadding * 0.8f);
                int top = (int)(bounds.height() + bounds.height() * 0.2f - verticalPadding);
                // Under these two checks the same numbers give top = 40 + 8 - 20 = 28, one line
                // lower.
                if (AppStrings.isDE() || AppStrings.isAT()) {
                    top = (int)((bounds.height() * 2 + bounds.height() * 2 * 0.2f - verticalPadding));
                }

                // With the example numbers the icon starts 32 pixels left of the line's right
                // edge, offset by the text view's left position in the container.
                int left = (int)(bounds.right + termsText.getLeft() - (verticalPadding * 0.8f + horizontalPadding));

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.leftMargin = left;
                lp.topMargin = top;
                // The icon and its click handler are created only once, and the two tap targets
                // are added in the same step, so later passes only change the icon's padding and
                // position.
                if (infoIcon == null) {
                    infoIcon = new ImageView(getContext());
                    infoIcon.setImageResource(R.drawable.info);
                    termsContainer.addView(infoIcon);

                    infoIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getContext() == null) {
                                Logger.e("LoginFragment", "onClick: context is null");
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            // The icon opens a simple dialog with the email title and the privacy
                            // message; its only button closes it.
                            builder.setTitle(R.string.TXT_EMAIL).setMessage(R.string.TXT_PRIVACY_MSG).setPositiveButton(AppStrings.getString(R.string.ok),new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });

                    addTermsClickArea(bounds, AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), AppStrings.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                    addTermsClickArea(bounds, AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), AppStrings.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                }

                // The padding built into the computed width and height leaves a larger tap area
                // around the image.
                infoIcon.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                infoIcon.setLayoutParams(lp);
            }
        });
    }
}
