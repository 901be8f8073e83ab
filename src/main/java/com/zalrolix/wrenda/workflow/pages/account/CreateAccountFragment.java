/*
 * Runs the manual sign-up page of SigninActivity: it collects first name, last name, email and
 * password, then creates the account on the server. Tapping the sign-up button or pressing Done on
 * the password keyboard starts a chain of steps. First the form is checked locally, then the names
 * are screened on the server in some regions, then the email domain is compared with a list of
 * common typos, and only then is the account created. Password hint labels are built from rules
 * that DeveloperPreference supplies, and their colours are updated on each keystroke. Several
 * one-shot layout listeners place the hint bar, the info icon and the transparent link buttons
 * once real view sizes are known.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.data.RegionConfig;
import com.alnoro.wrenda.commonlibrary.model.LoginModel;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitClient;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationAnalytics;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationTracker;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.views.TextCapWordsButton;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.FormInputFilters;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PushTokenHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.DoneCallback;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CardNumberFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DoneCallback so onDone can build the password hints when DeveloperPreference finishes
 * loading after the view already exists, and Refreshable so reload can re-run the sign-up attempt.
 */
public class CreateAccountFragment extends FBYBaseFragment implements DoneCallback, Refreshable {

    /**
     * Created on the first createAccount call and kept afterwards; nothing in the shown code posts
     * to it.
     */
    private Handler handler;
    /**
     * Holds the dialog shown while the create-account request runs; dismissProgressDialog and
     * onDestroyView dismiss it and set the field back to null.
     */
    private ProgressDialog progressDialog = null;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private LinearLayout passwordTipContainer;
    private TextView passwordTipMessage;
    private ScrollView scrollView;
    private FrameLayout buttonContainer;
    private Button createAccountButton;
    /**
     * Every rule from DeveloperPreference in server order, including rules that are not shown as
     * hints; checkPasswordRules tests the password against each one.
     */
    private List<PasswordRule> passwordRules;
    /**
     * One label per displayable rule, in the same order as those rules appear in passwordRules;
     * checkPasswordRules relies on this order to colour the right label.
     */
    private List<TextView> passwordTipViews = new ArrayList<>();
    private CheckBox showPasswordCheckBox;
    private TextView signUpDescription, termsAndPrivacy,loginInfoView;
    private FrameLayout termsContainer;
    protected CardNumberFormatter addressHelper = new CardNumberFormatter();
    private TextView loginInfoTextView;
    /**
     * Captured from the first-name field before any error styling, so EmojiFilterWatcher can
     * restore a hint that showFirstNameError or showLastNameError turned red.
     */
    private int defaultHintColor;
    /**
     * Read once from the application's resources when the field is initialised; it marks unmet
     * rules and the requirement message.
     */
    private int redTextColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrRed);
    private int passwordTipTextColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt);
    private View phoneNumberFrame;
    private EditText phoneNumberEdit;
    private View phoneNumberFrameThirdParty;
    /**
     * Maps each correct domain to a comma-separated list of domains that, if typed exactly
     * (case-insensitively) after the @, make checkEmailSuggestion offer the key domain instead.
     */
    private Map<String, String> emailSuggestions = new LinkedHashMap<>();
    /**
     * Sets the order in which checkEmailSuggestion searches emailSuggestions; the first domain
     * whose list holds the typed domain wins.
     */
    private List<String> commonEmailDomains = new ArrayList<>();
    /**
     * A weak reference, so this fragment does not keep the activity alive; the login link in
     * buildLoginInfoSpannable does nothing until setActivity has been called.
     */
    private WeakReference<SigninActivity> signInActivityRef;

    /**
     * Fills the domain search order for the region and the typo table. Order matters when a typo
     * appears under two keys: "tmail.com" is listed under both gmail.com and ymail.com, and
     * gmail.com comes first in both lists, so it is the one suggested.
     */
    public CreateAccountFragment() {
        if (AppStrings.isUS()) {
            // US search order; the else branch holds the same fourteen domains in a different
            // order, with the UK ones near the front.
            commonEmailDomains.addAll(Arrays.asList("gmail.com", "yahoo.com", "hotmail.com", "aol.com", "icloud.com", "comcast.net", "live.com", "ymail.com",
                    "outlook.com", "hotmail.co.uk", "yahoo.co.uk", "hotmail.fr", "googlemail.com", "btinternet.com"));

        } else {
            commonEmailDomains.addAll(Arrays.asList("gmail.com", "hotmail.co.uk", "hotmail.com", "yahoo.co.uk", "icloud.com", "outlook.com", "hotmail.fr", "yahoo.com", "live.com", "googlemail.com", "btinternet.com", "aol.com", "comcast.net", "ymail.com"));
        }

        //按顺序添加
        emailSuggestions.put("gmail.com", "rmail.com,nmail.com,tmail.com,hmail.com,gnail.com,gkail.com,gjail.com,gmsil.com,gmzil.com,gmqil.com,gmaol.com,gmaul.com,gmakl.com,gmaip.com,gmaim.com,gmaik.com");
        emailSuggestions.put("yahoo.com", "yaho.com,tahoo.com,uahoo.com,hahoo.com,yshoo.com,yzhoo.com,yqhoo.com,yanoo.com,yatoo.com,yagoo.com,yaboo.com,yahio.com,yahlo.com,yahpo.com,yahoi.com,yahol.com,yahop.com");
        emailSuggestions.put("hotmail.com", "Hitmail.com,Hltmail.com,Hptmail.com,Hormail.com,Hogmail.com,Hoymail.com,Hotnail.com,Hotkail.com,Hotjail.com,Hotmsil.com,Hotmzil.com,Hotmqil.com,Hotmaol.com,Hotmaul.com,Hotmakl.com,Hotmaip.com,Hotmaim.com,Hotmaik.com");
        emailSuggestions.put("aol.com", "Ail.com,All.com,Apl.com,Aop.com,Aom.com,Aok.com");
        emailSuggestions.put("icloud.com", "icluod.com,ocloud.com,ucloud.com,kcloud.com,idloud.com,ivloud.com,ixloud.com,icpoud.com,icmoud.com,ickoud.com,icliud.com,icllud.com,iclpud.com,icloid.com,icloyd.com,iclojd.com,icloue.com,iclous.com,iclouc.com,iclouf.com");
        emailSuggestions.put("comcast.net", "comcsat.net,domcast.net,vomcast.net,xomcast.net,cimcast.net,clmcast.net,cpmcast.net,concast.net,cokcast.net,cojcast.net,comdast.net,comvast.net,comxast.net,comcsst.net,comczst.net,comcqst.net,comcaet.net,comcaat.net,comcadt.net,comcawt.net,comcasr.net,comcasg.net,comcasy.net");
        emailSuggestions.put("live.com", "liev.com,pive.com,mive.com,kive.com,love.com,luve.com,lkve.com,lice.com,libe.com,life.com");
        emailSuggestions.put("ymail.com", "tmail.com,umail.com,hmail.com,ynail.com,ykail.com,yjail.com,ymsil.com,ymzil.com,ymqil.com,ymaol.com,ymaul.com,ymakl.com,ymaip.com,ymaim.com,ymaik.com");
        emailSuggestions.put("hotmail.co.uk", "Hitmail.co.uk,Hltmail.co.uk,Hptmail.co.uk,Hormail.co.uk,Hogmail.co.uk,Hoymail.co.uk,Hotnail.co.uk,Hotkail.co.uk,Hotjail.co.uk,Hotmsil.co.uk,Hotmzil.co.uk,Hotmqil.co.uk,Hotmaol.co.uk,Hotmaul.co.uk,Hotmakl.co.uk,Hotmaip.co.uk,Hotmaim.co.uk,Hotmaik.co.uk");
        emailSuggestions.put("yahoo.co.uk", "yaho.co.uk,tahoo.co.uk,uahoo.co.uk,hahoo.co.uk,yshoo.co.uk,yzhoo.co.uk,yqhoo.co.uk,yanoo.co.uk,yatoo.co.uk,yagoo.co.uk,yaboo.co.uk,yahio.co.uk,yahlo.co.uk,yahpo.co.uk,yahoi.co.uk,yahol.co.uk,yahop.co.uk");
        emailSuggestions.put("hotmail.fr", "notmail.fr,totmail.fr,gotmail.fr,botmail.fr,hitmail.fr,hltmail.fr,hptmail.fr,hormail.fr,hogmail.fr,hoymail.fr,hotnail.fr,hotkail.fr,hotjail.fr,hotmsil.fr,hotmzil.fr,hotmqil.fr,hotmaol.fr,hotmaul.fr,hotmakl.fr,hotmaip.fr,hotmaim.fr,hotmaik.fr");
        emailSuggestions.put("outlook.com", "uotlook.com,outlok.com,iutlook.com,lutlook.com,putlook.com,oitlook.com,oytlook.com,ojtlook.com,ourlook.com,ouglook.com,ouylook.com,outpook.com,outmook.com,outkook.com,outliok.com,outllok.com,outlpok.com,outloik.com,outlolk.com,outlopk.com,outlooi.com,outlooo.com,outlool.com,outloom.com");
        emailSuggestions.put("btinternet.com", "btniternet.com,btintrenet.com,btitnernet.com,bitnternet.com,ntinternet.com,gtinternet.com,vtinternet.com,brinternet.com,bginternet.com,byinternet.com,btonternet.com,btunternet.com,btknternet.com,btimternet.com,btihternet.com,btibternet.com,btinrernet.com,btingernet.com,btinyernet.com,btinteenet.com,btintetnet.com,btintegnet.com,btintefnet.com,btintermet.com,btinterhet.com,btinterbet.com,btinterner.com,btinterneg.com,btinterney.com");
        emailSuggestions.put("googlemail.com", "Googelmail.com,Goglemail.com,Gioglemail.com,Gloglemail.com,Gpoglemail.com,Goiglemail.com,Golglemail.com,Gopglemail.com,Goorlemail.com,Goonlemail.com,Gootlemail.com,Goohlemail.com,Googpemail.com,Googmemail.com,Googkemail.com,Googlenail.com,Googlekail.com,Googlejail.com,Googlemsil.com,Googlemzil.com,Googlemqil.com,Googlemaol.com,Googlemaul.com,Googlemakl.com,Googlemaip.com,Googlemaim.com,Googlemaik.com");
    }

    /**
     * The cast fails with ClassCastException for any activity other than SigninActivity.
     */
    public void setActivity(Activity activity) {
        signInActivityRef = new WeakReference<>((SigninActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_createaccount_a,
                container, false);

        // The single-line tip and the two-line tip are alternatives; exactly one of them is shown,
        // chosen by region, language and device type.
        View layoutTip = rootView.findViewById(R.id.layout_tip);


        //sign_up_text_tip
        View layoutTipTwoLine = rootView.findViewById(R.id.layout_tip_twoline);

        // Because && binds tighter than ||, this is true for FR, DE or AT, or for BE only when the
        // language is French. Phones in these cases get the two-line tip; tablets keep the
        // single-line one.
        if (AppStrings.isFR() || AppStrings.isDE() || AppStrings.isAT() || AppStrings.isBE() && AppStrings.isLaunguageFR()) {
            if (!PurpleRainApp.getLastInstance().isTablet()) {
                // Only layoutTip is null-checked; layoutTipTwoLine is assumed to exist whenever
                // layoutTip does.
                if(layoutTip!=null){
                    layoutTip.setVisibility(View.GONE);
                    layoutTipTwoLine.setVisibility(View.VISIBLE);
                }

            } else {
                if(layoutTip!=null) {
                    layoutTip.setVisibility(View.VISIBLE);
                    layoutTipTwoLine.setVisibility(View.GONE);
                }
            }
        } else {
            if(layoutTip!=null){
                layoutTip.setVisibility(View.VISIBLE);
                layoutTipTwoLine.setVisibility(View.GONE);
            }
        }


        createAccountButton = (Button) rootView.findViewById(R.id.btnCreateAccount);
        buttonContainer = (FrameLayout) rootView.findViewById(R.id.button_container);
        firstNameEdit = (EditText) rootView.findViewById(R.id.edtFirstname);
        lastNameEdit = (EditText) rootView.findViewById(R.id.edtLastname);
        // Must be read before any error handling changes the hint colour, because this value is
        // what later restores the normal look.
        defaultHintColor = firstNameEdit.getCurrentHintTextColor();
        // NEXT moves focus on to the last-name field; NO_EXTRACT_UI keeps the full-screen
        // landscape editor from covering the form.
        firstNameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Blocks forbidden characters and caps the first name at 31 characters; the last-name
        // field is passed to the length filter alongside the field type.
        firstNameEdit.setFilters(new InputFilter[]{new FormInputFilters.ForbiddenCharFilter(),
                new FormInputFilters.MaxLengthFilter(31, getContext(), FormInputFilters.FormFieldType.FIRST_NAME, lastNameEdit)});

        // Each text field gets its own EmojiFilterWatcher instance, because the watcher detaches
        // and re-attaches itself on the field it was built with.
        firstNameEdit.addTextChangedListener(new EmojiFilterWatcher(firstNameEdit));
        firstNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a field that already has focus does not fire the focus listener, so the
                // click handler scrolls as well.
                scrollToField(rootView, firstNameEdit.getTop());
            }
        });
        // Scrolls only when the field gains focus; losing focus leaves the scroll position alone.
        firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    scrollToField(rootView, firstNameEdit.getTop());
            }
        });
        // As with the first name, NEXT moves focus on and NO_EXTRACT_UI prevents the full-screen
        // editor.
        lastNameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Same filters as the first name, with the roles of the two fields swapped.
        lastNameEdit.setFilters(new InputFilter[]{new FormInputFilters.ForbiddenCharFilter(),
                new FormInputFilters.MaxLengthFilter(31, getContext(), FormInputFilters.FormFieldType.LAST_NAME, firstNameEdit)});
        lastNameEdit.addTextChangedListener(new EmojiFilterWatcher(lastNameEdit));

        lastNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    scrollToField(rootView, lastNameEdit.getTop());
            }
        });

        emailEdit = (EditText) rootView.findViewById(R.id.edtEmail);
        // No IME action is set here, so the keyboard's default action applies to the email field.
        emailEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        emailEdit.addTextChangedListener(new EmojiFilterWatcher(emailEdit));

        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    scrollToField(rootView, emailEdit.getTop());
            }
        });

        passwordEdit = (EditText) rootView.findViewById(R.id.edtPassword);
        // Setting a password input type switches the EditText to a monospace font, so the default
        // typeface is put back on the next line.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The emoji filter is added before emailWatcher, so it runs first on each change.
        passwordEdit.addTextChangedListener(new EmojiFilterWatcher(passwordEdit));

        // position the password tips above the button container once measured
        passwordTipContainer = (LinearLayout) rootView.findViewById(R.id.passwordtipcontainer);
        // Keeps listening until the container has been measured and the fragment is attached, then
        // removes itself so the margin is set only once.
        passwordTipContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (passwordTipContainer.getMeasuredHeight() > 0 && buttonContainer != null && getActivity() != null) {
                    DisplayUtils.getScreenWidth(getActivity());
                    // Scales the measured height by 84/334; a measured height of 668 px gives 168
                    // px.
                    int tipContentHeight = (int) (((float) passwordTipContainer.getMeasuredHeight() / 334f) * 84);
                    FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                    // Continuing that example with the button container at top 1000 and 5 dp equal
                    // to 10 px: 1000 - 668 + 168 + 10 = 510 px.
                    tipParams.topMargin = buttonContainer.getTop() - passwordTipContainer.getMeasuredHeight() + tipContentHeight + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                    passwordTipContainer.setLayoutParams(tipParams);
                    passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        scrollView = (ScrollView) rootView.findViewById(R.id.viewparent);

        // The hint bar is shown only while the password field has focus and the rules are loaded.
        // Before DeveloperPreference is ready it stays invisible even when focused.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && DeveloperPreference.isReady()) {
                    if (passwordRules == null || passwordRules.isEmpty()) {
                        passwordTipContainer.setVisibility(View.INVISIBLE);
                    } else {
                        passwordTipContainer.setVisibility(View.VISIBLE);
                    }
                    // The password field sits inside the button container, so its offset is added
                    // to the container's top to get a position in scroll-view coordinates.
                    scrollToField(rootView, passwordEdit.getTop() + buttonContainer.getTop());
                } else {
                    passwordTipContainer.setVisibility(View.INVISIBLE);
                }



            }
        });
        // Despite its name, emailWatcher checks the typed password against the rules on every
        // change.
        passwordEdit.addTextChangedListener(emailWatcher);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts sign-up; other actions return false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptSignUp();
                    return true;
                }
                return false;
            }
        });

        // The layout may have no show-password box, so all of this wiring is skipped when it is
        // absent.
        showPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.chkShowPassword);
        if (showPasswordCheckBox != null) {
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Switches between visible and masked password input, resetting the typeface
                    // each time because the masked type brings back monospace.
                    if (isChecked) {
                        if (passwordEdit != null) {
                            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordEdit.setTypeface(Typeface.DEFAULT);
                        }
                    } else {
                        if (passwordEdit != null) {
                            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordEdit.setTypeface(Typeface.DEFAULT);
                        }
                    }

                    if (passwordEdit != null) {
                        // Puts the same text back into the field and moves the cursor to its end,
                        // so the change of input type does not leave the cursor at the start.
                        passwordEdit.setText(passwordEdit.getEditableText().toString());
                        passwordEdit.setSelection(passwordEdit.getEditableText().length());
                    }
                    // Stores the choice so the page opens in the same mode next time.
                    AppPreferences.instance().putBoolean("CreateAccount_page_show_password", isChecked);
                }
            });
            // With no stored value the password starts out visible. Calling setChecked also fires
            // the listener above whenever the state changes, which writes the preference again.
            if (AppPreferences.instance().getBoolean("CreateAccount_page_show_password", true) == true) {
                showPasswordCheckBox.setChecked(true);
                if (passwordEdit != null) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordEdit.setTypeface(Typeface.DEFAULT);
                }
            } else {
                showPasswordCheckBox.setChecked(false);
                if (passwordEdit != null) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEdit.setTypeface(Typeface.DEFAULT);
                }
            }
        }


        // Both phone-number frames and the "and" label are hidden on this page, so no phone number
        // is collected.
        phoneNumberFrame = rootView.findViewById(R.id.PhoneNumberFrame);
        phoneNumberEdit = (EditText) rootView.findViewById(R.id.shippingaddress_phone_number);
        phoneNumberFrame.setVisibility(View.GONE);

        phoneNumberFrameThirdParty = rootView.findViewById(R.id.PhoneNumberFrame_ThirdParty);
        phoneNumberFrameThirdParty.setVisibility(View.GONE);

        TextView tv_and = (TextView) rootView.findViewById(R.id.txt_and);
        tv_and.setVisibility(View.GONE);

        // The cast assumes the hosting activity is a SigninActivity.
        rootView.findViewById(R.id.btnHaveAccount).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((SigninActivity) getActivity()).selectPage(1);
            }
        });


        // Logs two analytics events before validation starts, so they fire even when the form is
        // later rejected.
        rootView.findViewById(R.id.btnCreateAccount).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "sign_up", null);
                AmplitudeTracker.accountSignUpScreenSignUpButtonTapped();

                attemptSignUp();
            }
        });

        // For French and Polish the social login buttons get a fixed 17 sp text size; either
        // button may be missing from the layout.
        if (AppStrings.isLaunguageFR() || AppStrings.isLaunguagePL()) {
            TextCapWordsButton lfb = (TextCapWordsButton) rootView.findViewById(R.id.sing_in_loginFacebook);
            if (lfb != null)
                lfb.setTextSize(17);
            TextCapWordsButton lgb = (TextCapWordsButton) rootView.findViewById(R.id.sign_in_loginGoogle);
            if (lgb != null)
                lgb.setTextSize(17);
        }

        ThirdPartSignView thirdPartSignView = ((ThirdPartSignView) rootView
                .findViewById(R.id.mThirdPartSignView));

        // Shows or hides the third-party login buttons according to ThirdPartConfig.
        thirdPartSignView.updateLoginButtons(ThirdPartConfig.instance.getInfo());

        // Limits the content width to suit the current screen; onConfigurationChanged applies this
        // again after rotation.
        DisplayUtils.setContentWidth(rootView.findViewById(R.id.container), getActivity());

        // Replaced with an empty list on every view creation, so rules from an earlier view are
        // dropped until loadPasswordRules runs.
        passwordRules = new ArrayList<>();
        passwordTipMessage = (TextView) rootView.findViewById(R.id.passwordtipmessage);
        passwordTipMessage.setTextColor(redTextColor);
        // When the developer preferences are already loaded, the hints are built at once.
        // Otherwise this fragment registers as the DoneCallback and onDone does the same four
        // steps later.
        if (DeveloperPreference.isReady()) {
            loadPasswordRules();
            showPasswordTips(passwordTipContainer);
            resetPasswordTipColors();
            addKeyboardListener();
        } else {
            DeveloperPreference.update(this);
        }

        final LinearLayout passwordTipParent = (LinearLayout) rootView.findViewById(R.id.passwordtipparent);
        // Removes itself before doing anything, so it runs on the first layout only.
        passwordTipMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                passwordTipMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Applies only when the tip row has no labels, for example when the rules had not
                // loaded yet or none can be shown.
                if (passwordTipParent.getChildCount() <= 0) {
                    // A measured height of 334 px gives 80 px. If 18 sp is 36 px, the height
                    // becomes 36*2 + 80 = 152 px and the top margin becomes buttonTop - 152 + 80,
                    // which is buttonTop - 72.
                    int tMoreThan12Characters = (int) (((float) passwordTipContainer.getMeasuredHeight() / 334f) * 80);
                    FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
                    tipParams.height = DisplayUtils.sp2px(PurpleRainApp.getLastInstance(), 18) * 2 + tMoreThan12Characters;
                    tipParams.topMargin = buttonContainer.getTop() - tipParams.height + tMoreThan12Characters;
                    passwordTipContainer.setLayoutParams(tipParams);
                }
            }
        });

        signUpDescription = (TextView) rootView.findViewById(R.id.txtSignUpDescription);
        termsAndPrivacy = (TextView) rootView.findViewById(R.id.tvTermsAndPrivacy);
        // In these regions the terms and privacy links live inside the sign-up description, and
        // the separate terms text view is hidden.
        if (AppStrings.isFR() || AppStrings.isIT() || AppStrings.isDE() || AppStrings.isAT() || AppStrings.isES() || AppStrings.isNL() || AppStrings.isBE()) {
            signUpDescription.setVisibility(View.VISIBLE);
            termsAndPrivacy.setVisibility(View.GONE);
            signUpDescription.setText(buildSignUpDescription());
            signUpDescription.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // INVISIBLE rather than GONE, so the description keeps its space in the layout.
            signUpDescription.setVisibility(View.INVISIBLE);
            termsAndPrivacy.setVisibility(View.VISIBLE);
        }

        final TextView loginInfo = rootView.findViewById(R.id.createAccountLoginInfo);
        // Removes itself after the first layout; reading the visibility has no effect on anything.
        createAccountButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                signUpDescription.getVisibility();
                createAccountButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        loginInfoView = loginInfo;
        if ( loginInfoView != null) {
            // Uses the login link text; the same view is filled again further down through
            // loginInfoTextView.
            loginInfoView.setText(buildLoginInfoSpannable());
            loginInfoView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Always built and given link handling, even in regions where the view was hidden above.
        termsAndPrivacy.setText(buildTermsAndPrivacySpannable());
        termsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        termsContainer = (FrameLayout) rootView.findViewById(R.id.containerTermsAndPrivacy);
        termsContainer.setVisibility(View.VISIBLE);
        // Only US and UK get the info icon and the overlay link buttons, which are placed by hand
        // from the measured text layout.
        if (AppStrings.isUS() || AppStrings.isUK()) {
            termsAndPrivacy.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Stays registered until the text has a width, so the line positions read
                    // below are real.
                    if (termsAndPrivacy.getWidth() <= 0)
                        return;

                    if (getContext() == null) {
                        Logger.e("CreateAccountFragment", "onGlobalLayout: context is null");
                        return;
                    }

                    // Removed only after the width and context checks pass, so the views below are
                    // added once.
                    termsAndPrivacy.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Rect rect = new Rect();
                    // Takes the bounds of the second line (index 1); the icon and both link
                    // buttons are placed from this rectangle.
                    termsAndPrivacy.getLineBounds(1, rect);

                    ImageView deleteButton = new ImageView(getContext());
                    deleteButton.setImageResource(R.drawable.info);

                    int widthDelete = rect.height();
                    int heightDelete = rect.height();

                    Layout layout = termsAndPrivacy.getLayout();
                    float x0 = layout.getPrimaryHorizontal(0);
                    float x1 = layout.getPrimaryHorizontal(1);
                    // Width of the first character on the layout, truncated to an int and then
                    // doubled; 10.6 px becomes 20.
                    int width = (int) (x1 - x0) * 2;
                    // With a line height of 40 and width 20, the icon is 32 + 40 = 72 px wide and
                    // 32 + 80 = 112 px tall.
                    widthDelete = (int) (widthDelete * 0.80f + width * 2);
                    heightDelete = (int) (heightDelete * 0.80f + heightDelete * 2);

                    // This reduces to one fifth of the line height, 8 px for a 40 px line; the
                    // DE/AT branch gives 1.4 times the line height, 56 px.
                    int top = (int) (rect.height() + rect.height() * 0.2f - rect.height());
                    if (AppStrings.isDE() || AppStrings.isAT()) {
                        top = (int) (rect.height() * 2 + rect.height() * 2 * 0.2f - rect.height());
                    }
                    int left = (int) (rect.right + termsAndPrivacy.getLeft() - (rect.height() * 0.80f + width));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthDelete, heightDelete);
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;


                    // The padding shrinks the drawable inside the larger touch area; with the
                    // example numbers, 20 px left and right and 40 px top and bottom.
                    deleteButton.setPadding(width, rect.height(), width, rect.height());

                    // Added to the FrameLayout that wraps the terms text, so the margins above are
                    // relative to that container.
                    termsContainer.addView(deleteButton, layoutParams);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getContext() == null) {
                                Logger.e("CreateAccountFragment", "onClick: context is null");
                                return;
                            }

                            // The dialog only informs the user; OK just dismisses it.
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.TXT_EMAIL)
                                    .setMessage(R.string.TXT_PRIVACY_MSG)
                                    .setPositiveButton(AppStrings.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    })
                                    .create()
                                    .show();

                        }
                    });

                    // The same rect is passed to both calls; addTermLink overwrites its left and
                    // right but keeps the line's top and height.
                    addTermLink(rect, AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), AppStrings.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                    addTermLink(rect, AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), AppStrings.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                }
            });
        }

        // Looks up the same view as loginInfo above and sets the same link text a second time.
        loginInfoTextView = rootView.findViewById(R.id.createAccountLoginInfo);

        if (loginInfoTextView != null) {
            loginInfoTextView.setText(buildLoginInfoSpannable());
            loginInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        return rootView;
    }

    /**
     * Underlines the terms phrase and the privacy phrase inside the description, makes each one
     * clickable, and gives each a fixed colour. If a phrase is missing from the source, indexOf
     * returns -1, setSpan throws, and the catch returns the string with only the spans set so far.
     */
    private SpannableString buildSignUpDescription() {
        String source = AppStrings.getString(R.string.TXT_SIGN_UP_S_1);

        SpannableString str = new SpannableString(source);

        try {

            int startIndex, endIndex;

            startIndex = source.indexOf(AppStrings.getString(R.string.TXT_SIGN_UP_S_2));
            endIndex = startIndex + AppStrings.getString(R.string.TXT_SIGN_UP_S_2).length();
            str.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    // The web page opens only while the fragment is attached to an activity.
                    if (getActivity() != null)
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("terms.php"), AppStrings.getString(R.string.TXT_TAB_TERMS));
                }
            }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            startIndex = source.indexOf(AppStrings.getString(R.string.TXT_SIGN_UP_S_3));
            endIndex = startIndex + AppStrings.getString(R.string.TXT_SIGN_UP_S_3).length();
            str.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    if (getActivity() != null)
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("privacy_policy.php"), AppStrings.getString(R.string.TXT_TAB_PRIVACY));
                }
            }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Builds the same two links as buildSignUpDescription on the terms and privacy text, for the
     * regions that show that view. The overlay buttons from addTermLink cover the same words on US
     * and UK.
     */
    private SpannableString buildTermsAndPrivacySpannable() {
        String source = AppStrings.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);

        SpannableString str = new SpannableString(source);

        try {

            int startIndex, endIndex;

            startIndex = source.indexOf(AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            endIndex = startIndex + AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            str.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {

                            // Clears focus from the text view before opening the page.
                            if (CreateAccountFragment.this.termsAndPrivacy != null)
                                CreateAccountFragment.this.termsAndPrivacy.clearFocus();


                            if (getActivity() != null)
                                AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("terms.php"), AppStrings.getString(R.string.TXT_TAB_TERMS));
                        }
                    }

                    , startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            startIndex = source.indexOf(AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            endIndex = startIndex + AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            str.setSpan(new UnderlineSpan(), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {

                            if (CreateAccountFragment.this.termsAndPrivacy != null)
                                CreateAccountFragment.this.termsAndPrivacy.clearFocus();


                            if (getActivity() != null)
                                AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("privacy_policy.php"), AppStrings.getString(R.string.TXT_TAB_PRIVACY));
                        }
                    }

                    , startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Finds the login phrase case-insensitively by searching a lowercased copy, but sets the spans
     * on the original text. The end index uses the length of the unlowered phrase.
     */
    private SpannableString buildLoginInfoSpannable() {
        String source = AppStrings.getString(R.string.create_account_login_info);

        String sourceTemp = AppStrings.getString(R.string.create_account_login_info).toLowerCase();

        SpannableString str = new SpannableString(source);

        try {

            int startIndex, endIndex;

            startIndex = sourceTemp.indexOf(AppStrings.getString(R.string.create_account_login).toLowerCase());
            endIndex = startIndex + AppStrings.getString(R.string.create_account_login).length();

            // The empty updateDrawState stops the default link styling (underline and link
            // colour), so only the colour span below shows.
            str.setSpan(new ClickableSpan() {
                            @Override
                            public void updateDrawState(TextPaint ds) {
                            }

                            @Override
                            public void onClick(View widget) {
                                // Uses showPage(1) on the weakly held activity and logs the tap;
                                // if the activity is gone or setActivity was never called, the tap
                                // does nothing.
                                if (signInActivityRef != null && signInActivityRef.get() != null) {
                                    signInActivityRef.get().showPage(1);
                                    AmplitudeTracker.accountSignUpScreenLogInButtonTapped();
                                }
                            }
                        }

                    , startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#2cc0be")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Places a transparent Button over the given term so that taps on it open the terms or privacy
     * page. It measures the term's horizontal extent in the laid-out text, and the caller's rect
     * supplies the vertical position.
     */
    private void addTermLink(final Rect rect, final String term, String str) {
        Layout layout = termsAndPrivacy.getLayout();
        // The term is searched in the plain declaration string, which is also the text shown in
        // termsAndPrivacy, so its offsets match the layout.
        int startIndex = str.indexOf(term), endIndex = startIndex + term.length();
        double x0 = layout.getPrimaryHorizontal(startIndex);
        double x1 = layout.getPrimaryHorizontal(endIndex);

        // Converts the term's start x from text coordinates into container coordinates: the view's
        // left plus its left compound padding.
        rect.left = (int) (termsAndPrivacy.getLeft() + x0 + termsAndPrivacy.getCompoundPaddingLeft());
        rect.right = (int) (rect.left + (x1 - x0));

        Button button = new Button(getContext());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The term string passed in decides which page opens; any other term leaves
                    // the button without an action.
                    if (AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(term))
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("terms.php"), AppStrings.getString(R.string.TXT_TAB_TERMS));
                    else if (AppStrings.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(term))
                        AppContext.StartCommonWebViewActivity(getActivity(), ServerConfig.urlForStaticPage("privacy_policy.php"), AppStrings.getString(R.string.TXT_TAB_PRIVACY));


                }
            }
        });
        button.setBackgroundResource(R.color.transparent);
        // The button is as wide as the term and twice the line height, so it offers a larger touch
        // target than the text itself.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (x1 - x0), rect.height() * 2);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.leftMargin = rect.left;
        // Starting half a line above the top of the line centres the two-line-tall button on it;
        // with top 100 and height 40, the button spans 80 to 160.
        layoutParams.topMargin = (int) (rect.top - rect.height() / 2f);
        termsContainer.addView(button, layoutParams);
    }


    /**
     * check password rules;
     */
    private TextWatcher emailWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field sets every hint back to red; any non-empty text is checked rule
            // by rule.
            if (TextUtils.isEmpty(s.toString())) {
                resetPasswordTipColors();
            } else {
                checkPasswordRules(s);
            }
        }
    };

    /**
     * Strips emoji from a field as the user types and puts the cursor back where it belongs. Each
     * change also restores the normal hint colour and weight after a name error.
     */
    class EmojiFilterWatcher implements TextWatcher {
        EditText editText = null;
        public EmojiFilterWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change, so typing anything in a field cancels the red hint set by
            // showFirstNameError or showLastNameError.
            editText.setHintTextColor(defaultHintColor);
            // Concatenating with "" turns the hint into a plain String, which drops the bold span;
            // fromHtml then parses that text again.
            editText.setHint(Html.fromHtml("" + editText.getHint()));
            String resultStr = PageViewUtils.removeEmoji(s.toString());
            // cnt is the number of characters removed by the emoji filter.
            int cnt = s.toString().length() - resultStr.length();
            if (!resultStr.equals(s.toString())) {
                // Detaching first stops setText from calling this watcher again in a loop; the
                // watcher is attached again afterwards.
                editText.removeTextChangedListener(this);
                editText.setText(resultStr);
                // start + count is where the inserted text ended before filtering. Moving back by
                // cnt and clamping to the new length gives the cursor position: an insert ending
                // at 7 with 2 characters removed from a 10-character text puts the cursor at 5.
                int start1 = start + count;
                editText.setSelection(start1 - cnt >= resultStr.length() ? resultStr.length() : start1 - cnt);
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Tests the password against each rule regex, colours each displayable hint, and decides
     * whether the requirement message turns to the success colour.
     */
    private void checkPasswordRules(Editable s) {
        if (TextUtils.isEmpty(s)) {
            resetPasswordTipColors();
            return;
        }

        boolean[] rulesMatched = null;
        int matchedCount = 0;
        boolean isRequireMatched = true;
        // With no rules loaded, matchedCount stays 0, so the success branch below is reached only
        // if the minimum is 0 or less.
        if (passwordRules != null && passwordRules.size() > 0) {
            String str = s.toString();
            rulesMatched = new boolean[passwordRules.size()];
            for (int i = 0; i < passwordRules.size(); i++) {
                // String.matches needs the whole password to match the rule's regex, not just a
                // part of it.
                if (str.matches(passwordRules.get(i).getRule())) {
                    rulesMatched[i] = true;
                } else {
                    rulesMatched[i] = false;
                    // A failed required rule blocks success no matter how many other rules pass.
                    if (passwordRules.get(i).isRequired()) {
                        isRequireMatched = false;
                    }
                }
            }

            //update colors
            matchedCount = 0;
            // tipIndex moves on only for displayable rules, so it lines up with passwordTipViews;
            // the "Length" rule counts toward matchedCount but has no label.
            int tipIndex = 0;
            for (int i = 0; i < rulesMatched.length; i++) {
                if (rulesMatched[i]) {
                    matchedCount++;
                }
                if (passwordRules.get(i).isDisplayable()) {
                    setPasswordTipColor(tipIndex++, rulesMatched[i]);
                }
            }
        } else {
            // tips not loaded
            resetPasswordTipColors();
        }

        // Success needs at least the configured number of matched rules, with every required rule
        // among them. On success every label is set to the success colour, even labels whose own
        // rule failed: with a minimum of 2, passing Length and Digit but not Upper still turns the
        // Upper label to the success colour.
        if (matchedCount >= DeveloperPreference.minPasswordRulesMatched
                && isRequireMatched) {
            setAllPasswordTipColors(true);
            passwordTipMessage.setTextColor(passwordTipTextColor);
        } else {
            passwordTipMessage.setTextColor(redTextColor);
        }
    }


    /**
     * Watches the scroll view's layout to detect the keyboard and scroll the focused field into
     * view. The listener is never removed, and each call adds another one.
     */
    private void addKeyboardListener() {
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);
                int screenHeight = scrollView.getRootView().getHeight();
                // The keyboard height is taken as the root height minus the visible frame height;
                // a 1920 px root with a visible frame of 1100 px gives 820.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // Differences of 100 px or less, such as a status or navigation bar, are not
                // treated as a keyboard.
                if (keypadHeight > 100) {
                    // Posted so the scroll happens after the current layout pass has finished.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // While the password hints are visible, the password field is scrolled
                            // to, using the same offset as its focus listener.
                            if (passwordTipContainer.getVisibility() == View.VISIBLE) {
                                // Without a root view, it falls back to scrolling just below the
                                // email field.
                                if(getView()==null){
                                    Logger.e("CreateAccountFragment", "on keyboard shown, focused view = null");
                                    scrollView.scrollTo(0, emailEdit.getTop() + emailEdit.getHeight());

                                }else{
                                    scrollToField(getView(), passwordEdit.getTop() + buttonContainer.getTop());

                                }
                            } else {
                                // Otherwise the field that currently has focus decides the target.
                                // Fields inside the button container add the container's top, and
                                // any other focused view is ignored.
                                if(getView()!=null && getActivity()!=null && getActivity().getCurrentFocus()!=null) {
                                    View v = getActivity().getCurrentFocus();
                                    switch (v.getId()) {
                                        case R.id.edtLastname:
                                            scrollToField(getView(), lastNameEdit.getTop());
                                            break;
                                        case R.id.edtFirstname:
                                            scrollToField(getView(), firstNameEdit.getTop());
                                            break;
                                        case R.id.edtEmail:
                                            scrollToField(getView(), v.getTop());
                                            break;
                                        case R.id.edtPassword:
                                        case R.id.edtInviteCode:
                                            scrollToField(getView(), v.getTop() + buttonContainer.getTop());
                                            break;
                                    }
                                }else{
                                    Logger.e("CreateAccountFragment", "on keyboard shown, focused view = null");
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Scrolls to the field's top unless that would move the button further up than needed. The
     * smaller of the two targets wins, so the button stays fully in view.
     */
    private void  scrollToField(View vel, int top) {
        if (scrollView != null) {
            Rect r = new Rect();
            scrollView.getWindowVisibleDisplayFrame(r);
            int[] location = new int[2];
            vel.getLocationOnScreen(location);
            // The visible frame's bottom minus the root view's top on screen, that is, how much of
            // the page is visible; a bottom of 900 with the root at y 100 gives 800.
            int keyboardHeight = r.bottom - location[1];
            // The scroll offset that brings the button's bottom plus 20 dp to the edge of the
            // visible area. With a container top of 1000, 20 dp as 40 px and a button bottom of
            // 120: 1000 + 40 + 120 - 800 = 360.
            int buttonY =  buttonContainer.getTop() + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20) +  createAccountButton.getBottom() - keyboardHeight;
            // With a field top of 900 and a buttonY of 360, the view scrolls to 360.
            int scrollToY = Math.min(top, buttonY);
            scrollView.smoothScrollTo(0, scrollToY);
        }
    }
    // reset the order of every password rule
    private void resetPasswordRuleStates() {
        // Sets each rule's order back to 0; createAccount calls this after a successful
        // registration.
        if (passwordRules != null && passwordRules.size() > 0) {
            for (PasswordRule rule : passwordRules) {
                rule.setOrder(0);
            }
        }
    }

    /**
     * Indexes that have no label are ignored, so a mismatch in the rule count cannot throw here.
     */
    private void setPasswordTipColor(int index, boolean success) {
        if (passwordTipViews.size() > index) {
            TextView tipView = passwordTipViews.get(index);
            if (success) {
                tipView.setTextColor(passwordTipTextColor);
            } else {
                tipView.setTextColor(redTextColor);
            }
        }
    }

    private void resetPasswordTipColors() {
        // With no labels nothing changes, not even the message colour.
        if (passwordTipViews.size() > 0) {
            passwordTipMessage.setTextColor(redTextColor);
            for (TextView tipView : passwordTipViews) {
                tipView.setTextColor(redTextColor);
            }
        }
    }

    /**
     * Used only on the success path of checkPasswordRules.
     */
    private void setAllPasswordTipColors(boolean success) {
        int len = passwordTipViews.size();
        for (int i = 0; i < len; i++) {
            setPasswordTipColor(i, success);
        }
    }

    // load password rules
    private void loadPasswordRules() {
        // Clears old rules first, so calling this again (from onDone after onCreateView) does not
        // duplicate them.
        if (passwordRules.size() > 0) {
            passwordRules.clear();
        }

        // A null requirement array leaves the list empty, and no hints are built.
        JSONArray rules = DeveloperPreference.getPasswordRequirement();
        if (rules == null) {
            return;
        }
        int ruleCount = rules.length();
        JSONObject currentRule = null;
        for (int i = 0; i < ruleCount; i++) {
            // optJSONObject returns null for an entry that is not an object, and the next line
            // then throws.
            currentRule = rules.optJSONObject(i);
            String rule = currentRule.optString("rule");
            String title = currentRule.optString("title");
            // Only the text "YES", in any case, marks a rule as required; a missing or other value
            // gives false.
            boolean required = "YES".equalsIgnoreCase(currentRule.optString("required"));

            PasswordRule passwordRule = new PasswordRule(rule, title, required);
            passwordRules.add(passwordRule);
        }
    }

    // show password tips
    private void showPasswordTips(LinearLayout passwordTipContainer) {
        // Nothing is built until rules exist; the earlier labels and message text are left as they
        // were.
        if (passwordTipContainer == null || passwordRules.size() <= 0) return;

        if (passwordTipMessage != null) {
            // The message above the labels comes from the server-configured text.
            passwordTipMessage.setText(DeveloperPreference.getPasswordRequirementErrMsg());
        }
        // password tips parent
        LinearLayout tipParent = (LinearLayout) passwordTipContainer.findViewById(R.id.passwordtipparent);
        if (tipParent == null) {
            return;
        }

        // Rebuilds the labels from scratch, so their list and the row's children stay in step with
        // the current rules.
        if (passwordTipViews.size() > 0) {
            passwordTipViews.clear();
        }

        tipParent.removeAllViews();

        if (passwordRules.isEmpty()) {
            tipParent.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < passwordRules.size(); i++) {
                PasswordRule rule = passwordRules.get(i);

                // Null and non-displayable rules are skipped, so no label is made for them.
                if (rule == null) {
                    continue;
                }
                if (!rule.isDisplayable()) {
                    continue;
                }

                // AutofitTextView shrinks the 11 sp text to fit one line in the weighted slot.
                AutofitTextView tipView = new AutofitTextView(getContext());
                tipView.setTextSize(11);

                tipView.setText(rule.getTitle());
                tipView.setGravity(Gravity.CENTER);
                tipView.setMaxLines(1);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                params.weight = 1;
                // Margins depend on the position in passwordRules, including skipped rules; the
                // margin of the last label is adjusted again after the loop.
                if (i == 0) {
                    params.rightMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                } else if (i == passwordRules.size() - 1) {
                    params.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                } else {
                    params.rightMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                    params.leftMargin = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                }

                // A label and then a divider are added for each shown rule, so the row alternates
                // label, divider, label and so on.
                passwordTipViews.add(tipView);
                tipParent.addView(tipView, params);
                //添加分隔线
                View dividerView = new View(getContext());
                // The divider is 0.8 dp wide and 12 sp tall, centred vertically in the row.
                LinearLayout.LayoutParams paramsDivider = new LinearLayout.LayoutParams(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.8f), DisplayUtils.sp2px(PurpleRainApp.getLastInstance(), 12));
                paramsDivider.gravity = Gravity.CENTER_VERTICAL;
                dividerView.setBackgroundResource(R.drawable.black_vertical_divider);
                tipParent.addView(dividerView, paramsDivider);
            }

            // Removes the divider left after the last label; with three labels, six children
            // become five.
            if (tipParent.getChildCount() > 1) {
                tipParent.removeViewAt(tipParent.getChildCount() - 1);
            }

            //reset margin for the last tipview
            if (passwordTipViews != null && !passwordTipViews.isEmpty()) {
                // Clears the right margin of the last label so the row ends flush.
                TextView tvLast = passwordTipViews.get(passwordTipViews.size() - 1);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvLast.getLayoutParams();
                params.rightMargin = 0;
                tvLast.setLayoutParams(params);
            }
        }

        // Hides the row when no label was added, for example when every rule is the "Length" rule.
        if (tipParent.getChildCount() <= 0) {
            tipParent.setVisibility(View.GONE);
        } else {
            tipParent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the password tips once the password requirements are loaded.
     */
    @Override
    public void onDone() {
        // Same order as in onCreateView: rules first, then the labels built from them, then the
        // colours. The keyboard listener is added here when the preferences were not ready while
        // the view was created.
        loadPasswordRules();
        showPasswordTips(passwordTipContainer);
        resetPasswordTipColors();
        addKeyboardListener();
    }

    /**
     * password rule
     */
    private class PasswordRule {
        private String rule;
        private String title;
        private boolean required;
        private int order;


        public void setOrder(int order) {
            this.order = order;
        }

        public String getRule() {
            return rule;
        }

        public String getTitle() {
            return title;
        }

        public boolean isRequired() {
            return required;
        }

        public PasswordRule(String rule, String title, boolean required) {
            this.rule = rule;
            this.title = title;
            this.required = required;
        }

        // the "Length" rule is not shown as a tip
        public boolean isDisplayable() {
            // The comparison ignores case, so "length" and "LENGTH" are hidden too.
            if ("Length".equalsIgnoreCase(title)) {
                return false;
            } else {
                return true;
            }
        }
    }


    /*
     * check the names for bad words before signing up
     */
    protected void checkNameAndSignUp(String firstName, String lastName) {

        // Only US, UK and IE send the names to the server's bad-word check; other regions go
        // straight to the email check.
        if (RegionConfig.isUS() || RegionConfig.isUK() || RegionConfig.isIE()) {
            JSONObject object = new JSONObject();
            try {
                // A JSONException here leaves the field out of the request instead of stopping
                // sign-up.
                object.put("first_name", firstName);
                object.put("last_name", lastName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sends the first and last name to the server's bad-word check; the callback below
            // decides whether to go on to the email check or stop with an error.
            RetrofitClient.request(RetrofitClient.getService(FPApiStores.class).checkBadWords(object, 1), new ApiCallback() {

                @Override
                public void onSuccess(Object object) {
                    JSONObject response = (JSONObject) object;
                    if (response != null) {
                        // Errors are shown only when the server reports a result and lists bad
                        // words; a false result or a null response falls through to the email
                        // check.
                        if (response.optBoolean("result", false)) {
                            JSONObject badWords = response.optJSONObject("badwords");
                            if (badWords != null) {
                                boolean isAvailable = true;
                                JSONArray fName_badWords = badWords.optJSONArray("first_name");
                                JSONArray lName_badWords = badWords.optJSONArray("last_name");

                                // Both names are checked, so both fields can be cleared and marked
                                // red in one pass.
                                if (fName_badWords != null && fName_badWords.length() > 0) {
                                    showFirstNameError();
                                    isAvailable = false;
                                }
                                if (lName_badWords != null && lName_badWords.length() > 0) {
                                    showLastNameError();
                                    isAvailable = false;
                                }
                                // If neither list has entries, sign-up goes on; otherwise the
                                // names are cleared and the invalid-name dialog stops the flow.
                                if (isAvailable) {
                                    checkEmailSuggestion();
                                } else {
                                    showInvalidNameDialog(getContext());
                                }
                            }
                            return;
                        }
                    }
                    checkEmailSuggestion();
                }

                @Override
                public void onFailure(String errorMsg) {
                    // A failed network check does not block sign-up.
                    checkEmailSuggestion();
                }

                @Override
                public void onFinish() {

                }
            });
        } else {
            checkEmailSuggestion();
        }

    }

    /**
     * Empties the field and shows its hint in bold red. EmojiFilterWatcher undoes the styling the
     * next time the field changes, and setText here fires that watcher too.
     */
    protected void showFirstNameError() {
        firstNameEdit.setText("");
        firstNameEdit.setHintTextColor(getResources().getColor(R.color.clrRed));
        firstNameEdit.setHint(Html.fromHtml("<b>" + firstNameEdit.getHint() + "</b>"));
    }

    protected void showLastNameError() {
        lastNameEdit.setText("");
        lastNameEdit.setHintTextColor(getResources().getColor(R.color.clrRed));
        lastNameEdit.setHint(Html.fromHtml("<b>" + lastNameEdit.getHint() + "</b>"));
    }

    /**
     * Runs only when the server toggle is on. It compares the text after the @ with the typo
     * lists; a match shows a dialog offering the corrected address, and no match creates the
     * account at once.
     */
    protected void checkEmailSuggestion() {

        if (DeveloperPreference.getToggleEmailCheck()) {

            String typedText = emailEdit.getText().toString();
            boolean isMatched = true;
            String suggestedText = null;

            // Walks the domains in the region's order and stops at the first list that holds the
            // typed domain.
            for (String commonDomain : commonEmailDomains) {

                String values[] = null;
                String value = emailSuggestions.get(commonDomain);

                if (value != null) {
                    values = value.split(",");
                }
                // Skips domains that have no entry in the typo table.
                if (values == null || values.length <= 0) continue;

                for (String suggestedDomain : values) {
                    // Text without an @, or with the @ as its last character, never matches, so
                    // the account is created without a prompt.
                    if (typedText.contains("@")) {
                        int atIndex = typedText.indexOf("@");
                        if (atIndex < typedText.length() - 1) {
                            String domain = typedText.substring(atIndex + 1);
                            if (domain.equalsIgnoreCase(suggestedDomain)) {
                                isMatched = false;
                                suggestedText = typedText.replace(typedText.substring(atIndex + 1), commonDomain);


                                break;
                            }
                        }
                    }
                }
                // Stops the outer loop once the inner loop has found a match.
                if (!isMatched) {
                    break;
                }
            }


            if (!isMatched) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // Removes the escaped line breaks that the string resource holds as literal text.
                builder.setTitle(AppStrings.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL).replace("\\n", ""));

                final String suggestedEmail = suggestedText;
                builder
                        .setNegativeButton(String.format(AppStrings.getString(R.string.TXT_USE_SUGGEST_EMAIL), suggestedText)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Taking the suggestion replaces the email and creates the
                                        // account at once, without validating the form again.
                                        emailEdit.setText(suggestedEmail);


                                        createAccount();
                                    }
                                }).setPositiveButton(R.string.TXT_EDIT_EMAIL,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // The message shows the typed address and the suggestion on separate lines.
                builder.setMessage(new StringBuilder(AppStrings.getString(R.string.TXT_YOU_ENTER)).append("\n").append(typedText).append("\n\n")
                        .append(AppStrings.getString(R.string.TXT_DID_YOU_MEAN)).append("\n").append(suggestedText).toString());

                final AlertDialog alertDialog = builder.create();

                alertDialog.show();

                // The buttons exist only after show, so their all-caps style is changed here,
                // after the dialog is shown.
                Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnPositive.setAllCaps(false);
                Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNegative.setAllCaps(false);
            } else {
                createAccount();
            }
        } else {
            createAccount();
        }

    }

    /**
     * Shown after a failed bad-word check; its message comes from the address-invalid string
     * resource.
     */
    protected void showInvalidNameDialog(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                context);


        alertDialog.setTitle(R.string.TXT_INVALID_NAME);
        String message = context.getString(R.string.TXT_ADDRESS_INVALID);
        alertDialog.setPositiveButton(R.string.TXT_OK, null);
        alertDialog.setMessage(message);

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /*
     * check form input and show error...
     */
    public boolean validateForm() {
        // Show a dialog box indicating the required fields!
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());
        // Each failed check appends its text to this message, so one dialog lists every problem
        // found.
        String message = "";
        alertDialog.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        // The empty handler is enough, because AlertDialog dismisses itself when a button is
        // pressed.
        alertDialog.setPositiveButton(R.string.TXT_OK,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss the popup box
                    }
                });

        try {
            String fName = firstNameEdit.getText().toString();
            String lName = lastNameEdit.getText().toString();
            String email = emailEdit.getText().toString().trim();
            passwordEdit.getText().toString();
            //verify firstname
            if (fName.isEmpty()) {
                // An empty name and a name of only spaces get different messages; the names
                // themselves are not trimmed before sign-up.
                message += AppStrings.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN);
            } else if (fName.trim().isEmpty()) {
                message += AppStrings.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }

            // verify lastname
            if (lName.isEmpty()) {
                message += AppStrings.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN);
            } else if (lName.trim().isEmpty()) {
                message += AppStrings.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            // verify email
            if (!DisplayUtils.isValidEmailPattern(email, AppStrings.isPL() ? DisplayUtils.EMAIL_REGEX_PL : null)) {
                // Polish accounts use a separate email pattern; other regions pass null to
                // DisplayUtils.
                message += AppStrings.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            }

            // The password is not checked here; its rules only colour the hints.
            if (!message.isEmpty()) {
                alertDialog.setMessage(message);
                alertDialog.create().show();
                return false;
            }
        } catch (Exception e) {
            // Any exception fails validation; the messages gathered before it are still shown.
            PhotobookLogger.sendExceptionToGA(e);

            // Uh.. the form is not filled properly, display a error message...
            if (!message.isEmpty()) {
                alertDialog.setMessage(message);
                alertDialog.create().show();
            }
            return false;
        }

        return true;
    }

    /**
     * The single entry point from the button, the Done key and reload; the name check follows only
     * when the form is valid.
     */
    public void attemptSignUp() {
        if (validateForm()) {
            checkNameAndSignUp(firstNameEdit.getText().toString(), lastNameEdit.getText().toString());
        }
    }

    /**
     * Shows progress, reads the form and any pending invite, and sends the create-account request.
     * Success continues only when AccountManager reports a login afterwards.
     */
    private void createAccount() {
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setTitle(R.string.DLG_TITLE_CREATING);
        progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        final String firstName = firstNameEdit.getEditableText().toString();
        final String lastName = lastNameEdit.getEditableText().toString();
        final String email = emailEdit.getEditableText().toString().trim();
        String password = passwordEdit.getEditableText().toString();
        // The invite code and URL come from the deep-link controller and are cleared once sign-up
        // succeeds.
        final String invitationCode = DeepLinkController
                .sharedController().getInviteCode();
        final String invitationUrl = DeepLinkController
                .sharedController().getInviteUrl();

        if (handler == null) {
            handler = new Handler();
        }
        AmplitudeTracker.accountSignUpSignUpRequested();
        AccountManager.tryCreateAccount(email, password, firstName, lastName, invitationCode, invitationUrl, null, new AccountManager.AccountCallback() {

            @Override
            public void onSuccess(JSONObject response) {

                // A success response without a login only closes the progress dialog.
                if (AccountManager.hasLogin()) {

                    AmplitudeTracker.accountSignUpSignUpReceivedSuccessful();
                    AmplitudeTracker.updateUserProperty();


                    // These trackers are grouped in one try, so an exception in one of them skips
                    // the rest but not the steps after the try.
                    try {
                        DeepLinkController.sharedController().clearInvite();
                        ExperimentManager.trackUserRegisteredBySignUp();
                        ExperimentManager.trackUserRegisteredFromAll();
                        ExperimentManager.trackAccountCreated();
                        PushTokenHelper.uploadPushTokenDirectly(getActivity());
                        RegistrationTracker.trackRegistration(LoginModel.RegistrationType.Manual);
                        RegistrationAnalytics.trackRegistration(LoginModel.RegistrationType.Manual);
                        resetPasswordRuleStates();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.s("Action", "Create Account");

                    List<String> apiList = new ArrayList<>();
                    apiList.add("ab");
                    apiList.add("register");

                    // Merges the "ab" and "register" requests. onSignUpSuccess runs whether this
                    // succeeds or fails, passing on the create-account response.
                    RequestMerger.getInstance().merge(false, false, apiList, new WrendaApiClient.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            onSignUpSuccess(response);
                        }

                        @Override
                        public void onError(JSONObject errorResult) {
                            onSignUpSuccess(response);
                        }
                    });
                } else {
                    dismissProgressDialog();
                }

            }

            @Override
            public void onFailure(JSONObject response) {
                dismissProgressDialog();
                AmplitudeTracker.accountSignUpSignUpReceivedFailure();

                // Error dialogs are shown only if the user is still logged out.
                if (!AccountManager.hasLogin()) {

                    // Error 16 opens the existing-account dialog, 27 the phone-taken dialog, and
                    // 30 the Facebook-account dialog; any other code gets a generic dialog.
                    if (response.optInt("error") == 16) {
                        showAccountExistsDialog(response);
                    } else if (response.optInt("error") == 27) {
                        showPhoneTakenDialog(response);
                    } else if (response.optInt("error") == 30) {
                        showFacebookExistsDialog(response);
                    } else {
                        try {
                            // Uses the server's title when present and non-empty, and the local
                            // "unable to create account" title otherwise.
                            String title = response.has("title") && !TextUtils.isEmpty(response.optString("title"))
                                    ? response.optString("title")
                                    : getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                            String message = response.optString(HttpHelper.MESSAGE_KEY);
                            showErrorDialog(title, message);
                        } catch (IllegalStateException e) {
                            PhotobookLogger.error(e.toString());
                        }
                    }
                }

            }
        });

    }

    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create()
                .show();
    }

    /**
     * Closes the progress dialog, greets the user by first name (or generically when no name is
     * stored), clears the cached account data, and tells SigninActivity that login is complete.
     */
    private void onSignUpSuccess(JSONObject response) {

        dismissProgressDialog();
        try {
            // Show welcome text for user
            String fName = AccountManager.getAccountFirstName();
            if (fName != null) {
                ToastHelper.makeText(
                        getActivity(),
                        AppStrings.getString(R.string.TXT_WELCOME) + " " + fName + " !",
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                ToastHelper.makeText(
                        getActivity(),
                        AppStrings.getString(R.string.TXT_WELCOME) + "~~",
                        Toast.LENGTH_SHORT
                ).show();
            }

            // Runs after the welcome toast. The activity cast and call sit in the same try, so any
            // exception goes to the logger.
            AccountManager.clearLocalInstanceInfo();//delete some cache information
            ((SigninActivity) getActivity()).onLoginComplete(true);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Offers to go to the login page with the typed email filled in, or to cancel.
     */
    private void showAccountExistsDialog(JSONObject errorResult) {
        new AlertDialog.Builder(
                getActivity()).setTitle(errorResult.optString("title"))
                .setMessage(errorResult.optString(HttpHelper.MESSAGE_KEY))
                .setPositiveButton(getResources().getString(R.string.str_log_in), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();

                        if (activity != null) {
                            SigninActivity loginActivity = (SigninActivity) activity;
                            if (loginActivity != null) {
                                // Opens the login page with the trimmed email, the same value that
                                // was sent with the request.
                                loginActivity.showLoginPage(1, emailEdit.getText().toString().trim());
                            }
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create().show();
    }

    /**
     * JSONObject.isNull is true for a missing key as well as a JSON null, so either case falls
     * back to the local strings.
     */
    private void showPhoneTakenDialog(JSONObject errorResult) {


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());
        String title = errorResult.isNull("title") ? AppStrings.getString(R.string.TXT_MOBILENUMBER_TAKEN) : errorResult.optString("title");
        String message = errorResult.isNull(HttpHelper.MESSAGE_KEY) ? AppStrings.getString(R.string.TXT_PHONE_ALREADY_EXIST) : errorResult.optString(HttpHelper.MESSAGE_KEY);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);


        // Contact support opens the activity's feedback screen.
        alertDialog.setPositiveButton(getResources().getString(R.string.TXT_CONTACTSUPPORT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SigninActivity) getActivity()).openFeedback();
                    }

                }

        ).setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create().show();
    }

    /**
     * Returns early when detached, because the builder needs the activity.
     */
    private void showFacebookExistsDialog(JSONObject errorResult) {

        if (getActivity() == null)
            return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());
        String title = errorResult.isNull("title") ? AppStrings.getString(R.string.TXT_ACCOUNT_EXISTS) : errorResult.optString("title");
        String message = errorResult.isNull(HttpHelper.MESSAGE_KEY) ? AppStrings.getString(R.string.TXT_FACEBOOK_EXIST) : errorResult.optString(HttpHelper.MESSAGE_KEY);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);


        // The positive button calls the activity's showNotificationDialog; the negative one opens
        // the manual login page with the email filled in.
        alertDialog.setPositiveButton(AppStrings.getString(R.string.TXT_FACEBOOK_LOGIN), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SigninActivity) getActivity()).showNotificationDialog();
                    }
                }
        ).setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();

                        if (activity != null) {
                            SigninActivity loginActivity = (SigninActivity) activity;
                            if (loginActivity != null) {
                                loginActivity.showLoginPage(1, emailEdit.getText().toString().trim());
                            }
                        }
                    }
                }
        ).create().show();
    }

    ////////////////////////////////////////////////
    // Event handling
    /////////////////////////////////////////////////

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sets the content width again for the new screen size; a missing view throws inside the
        // try and only prints the stack trace.
        super.onConfigurationChanged(newConfig);
        try {
            // set view width
            DisplayUtils.setContentWidth(getView().findViewById(R.id.container),
                    getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call more than once, since the field is set to null after dismissing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Refreshable hook: runs the full validation and sign-up chain again with the current form
     * values.
     */
    @Override
    public void reload() {
        attemptSignUp();
    }

    @Override
    public void onResume() {
        // Creates a dialog without showing it, so the field is not null after resuming;
        // createAccount replaces it with a new one anyway.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        // A dialog still showing when the view goes away would outlive its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Does nothing on this page.
     */
    @Override
    protected void refreshPage() {
    }
}
