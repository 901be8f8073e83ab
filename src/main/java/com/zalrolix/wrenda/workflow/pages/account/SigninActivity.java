/*
 * Hosts a two-tab sign-up and login screen: a pager whose tab 0 is CreateAccountFragment and tab 1
 * is LoginFragment, plus Facebook and Google sign-in helpers whose listeners finish the social
 * login. onCreate reads the launch extras (default email, starting tab, order id, ForwardPage),
 * builds the pages and wires the helpers. Each helper listener shows progress, handles server
 * error codes by prompting for an email or phone number and retrying, and on success runs the
 * shared post-login steps. pageIndex is shared state read by the tabs, lifecycle methods, menu and
 * success handlers, and it is saved in AppPreferences under "CreateAccountSign_page_number" so
 * onStart can restore it. onLoginComplete finishes the activity and then opens the page named by
 * ForwardPage.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.material.tabs.TabLayout;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.TabEntry;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AddressTextWatcher;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.helper.PushTokenHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionTempActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.CardNumberFormatter;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sign in page, including login page and create account page.
 */
public class SigninActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {

	// action names
	public static String actionName = "com.avanquest.purplerain.actionbarcreateaccountsign";

	// basic info
	protected Context context;
    /**
     * Pager filled by pagerAdapter; its view id is also part of the fragment tags that
     * findPageFragment looks up.
     */
    protected NonScrollViewPager viewPager;
	protected TabPagerAdapter pagerAdapter;

	// control actionbar
	private ActionBar actionBar;

	/**
	 * Current tab: 0 for sign-up, 1 for login. It decides which tracking events fire, which
	 * fragment the next menu item reloads and whether a social login counts as a sign-up, and it
	 * is saved in preferences so onStart can restore it.
	 */
	private int pageIndex;

	// google login
	GoogleLoginHelper googleLogin;
	// facebook sign in data
	FacebookLoginHelper facebookLogin;
	/**
	 * Class name from the ForwardPage extra; when null, onLoginComplete only finishes. It is
	 * matched by substring in onLoginComplete and onBackPressed, and handed to the fragments with
	 * the package prefix stripped.
	 */
	private String forwardPage;

	/**
	 * Kept from the launch extras only to forward to OrderSummaryActivity after login;
	 * processNotification reads its own copy to show the dialog.
	 */
	private String notificationInfo;

	/**
	 * Needed by the OrderSummaryActivity forward; when null or empty, that forward only logs an
	 * error.
	 */
	private String orderId;

	/**
	 * Defaults to true; the IsShowNextButton extra can stop onCreateOptionsMenu from calling
	 * AppContext.CommonMenuCreation.
	 */
	private boolean showNextButton = true;

	/**
	 * Created lazily by showProgress and reused for every social login call; onDestroy dismisses
	 * it and clears the reference.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Shared by both phone prompts, both for the country-based length limit and for formatting
	 * typed input through AddressTextWatcher.
	 */
	protected CardNumberFormatter phoneFormatter = new CardNumberFormatter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// View and extras setup share one try block. Any failure falls back to the login tab
		// (pageIndex 1) and is reported, and the steps after the block, such as the social
		// helpers, still run.
		try {
			context = this;
			// Show layout.
			setContentView(R.layout.activity_signin_createaccount);

			Intent i = getIntent();
			Bundle bundle = i.getExtras();
			// Empty default, so with no extras the login page gets no prefilled-email bundle.
			String email = "";

			// set action bar
			actionBar = getSupportActionBar();
			actionBar.d(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.b(true);
			this.setTitle(this.getResources().getString(
					R.string.TITLE_LOGIN_FREEPRINTS));

			// enable swipe finger
			viewPager = (NonScrollViewPager) findViewById(R.id.signincreate_viewpager);
			pagerAdapter = new TabPagerAdapter(this);
			viewPager.setAdapter(pagerAdapter);

			// from which activity
			if (bundle != null) {
				email = bundle.getString("DefaultEmail");
				notificationInfo = bundle.getString("notification_info");

				orderId = bundle.getString("orderId");

				// getInt returns 0 when SelectPage is missing, so sign-up is the default tab. The
				// value is written to preferences at once because onStart reads the tab from
				// there.
				pageIndex = bundle.getInt("SelectPage");

				AppPreferences.instance().putInt("CreateAccountSign_page_number", pageIndex);

				if (bundle.containsKey("IsShowNextButton"))
					showNextButton = bundle.getBoolean("IsShowNextButton");
			}

			// Only a non-empty DefaultEmail produces arguments for LoginFragment; otherwise the
			// login page is created with null arguments.
			Bundle loginBundle = null;
			if (email != null && email.length() > 0) {
				loginBundle = new Bundle();
				loginBundle.putString("DefaultEmail", email);
			}
			// The add order fixes the indexes used everywhere else: sign-up must be first (0) and
			// login second (1), matching the position checks in TabPagerAdapter and every
			// pageIndex test.
			pagerAdapter.addPage(getString(R.string.TXT_SIGN_UP), CreateAccountFragment.class, null);
			pagerAdapter.addPage(getString(R.string.TXT_LOGIN), LoginFragment.class, loginBundle);

			final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
			// The tabs take their titles from the adapter, so the pages must be added before this
			// call.
			tabLayout.setupWithViewPager(viewPager);

			// hide soft keyboard if visible.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// Each selection stores the new index, retitles the screen, runs selectPage for
			// tracking and rebuilds the options menu, so onOptionsItemSelected acts on the visible
			// page.
			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() { // Enables to capture the swipe event.
						@Override
						public void onTabSelected(TabLayout.Tab tab) {
							pageIndex = tab.getPosition();
							if (tab.getPosition() == 0) {
								setTitle(R.string.TITLE_SIGN_UP_FREEPRINTS);
							} else {
								setTitle(R.string.TITLE_LOGIN_FREEPRINTS);
							}
							selectPage(pageIndex);
							SigninActivity.super.invalidateOptionsMenu();
						}

						@Override
						public void onTabUnselected(TabLayout.Tab tab) {
						}

						@Override
						public void onTabReselected(TabLayout.Tab tab) {
						}
					});

			// With DirectToLogin true, the tab strip is hidden and the user cannot switch pages.
			// With the key present but false, visibility is left as the layout sets it.
			if (bundle != null && bundle.containsKey("DirectToLogin")) {
				if (bundle.getBoolean("DirectToLogin", false))
					tabLayout.setVisibility(View.GONE);
			} else {
				tabLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			pageIndex = 1;
			PhotobookLogger.sendExceptionToGA(e);
		}
		// A separate try block, so ForwardPage is still read when the view setup above threw.
		try{
			Intent i = getIntent();
			Bundle bundle = i.getExtras();
			if(bundle != null){
				if(bundle.containsKey("ForwardPage")) {
					forwardPage = bundle.getString("ForwardPage");
				}
			}
		}catch (Exception e){
			PhotobookLogger.sendExceptionToGA(e);
		}
		// Both helpers are set up with the saved state, so their listeners can deliver results
		// into the success handlers below.
		initFacebookLogin(savedInstanceState);
		initGoogleLogin(savedInstanceState);
		// Shows any notification text passed in the launch extras as a dialog.
		processNotification(getIntent());

		AnalyticsTracker.sendView(this, "and_account_sign");
		AnalyticsTracker.sendView(this, "com_account_sign");
	}

	/**
	 * Public switch between the pages that also updates pageIndex, the title and tracking. Indexes
	 * other than 0 and 1 are ignored, and nothing happens before the pager exists. Each branch
	 * reports the other page as hidden.
	 */
	public void showPage(int index) {
		if ( viewPager != null ) {
			DisplayUtils.hideSoftKeyboard(this, getCurrentFocus());
			if ( index == 0) {
				viewPager.setCurrentItem(0);
				pageIndex = 0;
				setTitle(R.string.TXT_SIGN_UP);

				// Only the sign-up branch sends the experiment and screen-entered events.
				ExperimentManager.trackSignPageDisplayed();
				trackSignUpScreen();

				AmplitudeTracker.accountLogInScreenHidden();
				AnalyticsTracker.sendView(this, "and_sign_up");
				AnalyticsTracker.sendView(this, "com_sign_up");
			} else if ( index == 1 ) {
				viewPager.setCurrentItem(1);
				pageIndex = 1;
				setTitle(R.string.TITLE_LOGIN_FREEPRINTS);

				AmplitudeTracker.accountSignUpScreenHidden();
				AnalyticsTracker.sendView(this, "and_login");
				AnalyticsTracker.sendView(this, "com_login");
			}
		}
	}

	private void trackSignUpScreen() {
		reportScreenEntered("sign_up");
	}

	@Override
	protected void onDestroy() {
		// Only a showing dialog is dismissed and its reference cleared; a dialog that is not
		// showing is left as it is.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	private void initFacebookLogin(Bundle savedInstanceState) {
		try {
			// Receives the helper's callbacks. The start callback shows the progress dialog. The
			// result callback hides it, then chooses between success, an email or phone prompt,
			// the account-exists dialog or a plain server message.
			class FacebookListener implements FacebookLoginHelper.FacebookLoginListener {
				@Override
				public void onLoginStarted() {
					showProgress();
				}

				@Override
				public void onLoginResult(boolean canceled, final String fbUserName, final String fbUserId, final String accessToken, JSONObject errorInfo) {
					hideProgress();

					// A canceled login ends silently, with no dialog.
					if (canceled) {
						return;
					}

					// Success is judged by AccountManager.hasLogin() rather than by errorInfo, so
					// an error object is ignored once an account is logged in.
					if (AccountManager.hasLogin()) {
						onFacebookLoginSuccess();
					} else {
						// Integer.MIN_VALUE marks a missing error object so it matches none of the
						// codes below. optInt returns 0 when the "error" key is absent, which also
						// ends in the generic message branch.
						int errorCode = Integer.MIN_VALUE;
						if (errorInfo == null) {
							errorCode = Integer.MIN_VALUE;
						} else {
							errorCode = errorInfo.optInt("error");
						}

						// 25: email required, 28: mobile number required
						if (errorCode == 25 || errorCode == 28) {
							// Chooses both the layout and what is validated and sent. For code 25
							// the typed email is sent; for code 28 the typed phone number is sent
							// and the email comes from the helper.
							boolean needMobileNumber = (errorCode == 28);
							android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(SigninActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
							LinearLayout layout = (LinearLayout) LayoutInflater.from(SigninActivity.this).inflate(needMobileNumber? R.layout.dialog_enter_mobilenumber: R.layout.dialog_enter_email, null);

							TextView message = (TextView) layout.findViewById(R.id.tv_message);
							message.setVisibility(View.VISIBLE);
							// The server's message and title replace the layout text only when
							// they are non-empty.
							if (!TextUtils.isEmpty(errorInfo.optString("message"))) {
								message.setText(errorInfo.optString("message"));
							}
							TextView title = (TextView) layout.findViewById(R.id.tv_title);
							title.setVisibility(View.VISIBLE);
							if (!TextUtils.isEmpty(errorInfo.optString("title"))) {
								title.setText(errorInfo.optString("title"));
							}

							final EditText emailEditText = (EditText) layout.findViewById(R.id.edt_email);
							final EditText phoneEditText = (EditText) layout.findViewById(R.id.shippingaddress_phone_number);

							if (needMobileNumber) { // set phone text input, and necessary filters
								phoneEditText.setHint(R.string.TXT_PHONE);
								phoneEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
								// The length limit depends on the app's country code, and
								// AddressTextWatcher formats the input with the same formatter as
								// the user types.
								int maxLength = phoneFormatter.getPhoneMaxLength(AppStrings.getCountryCode());
								InputFilter[] filters = new InputFilter[1];
								filters[0] = new InputFilter.LengthFilter(maxLength);
								phoneEditText.setFilters(filters);
								phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
								phoneEditText.addTextChangedListener(new AddressTextWatcher(phoneEditText, phoneFormatter));

								// The help button may be absent from the layout, hence the null
								// check.
								ImageButton phoneHelpBtn = (ImageButton) layout.findViewById(R.id.btnPhoneNumberHelp);
								if (phoneHelpBtn != null) {
									phoneHelpBtn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
											builder.setPositiveButton(R.string.TXT_OK, null);
											builder.setMessage(getResources().getString(R.string.TXT_PHONE_HELP_MSG));
											AlertDialog helpDialog = builder.create();
											helpDialog.show();
										}
									});
								}
							}

							// The buttons get null listeners here and real ones in onShow. Default
							// button handlers would dismiss the dialog, and the replaced handlers
							// keep it open when validation fails.
							dialogBuilder.setCancelable(false).setView(layout)
									.setPositiveButton(R.string.TXT_OK, null)
									.setNegativeButton(R.string.TXT_CANCEL, null);

							Dialog dialog = dialogBuilder.create();
							// onShow runs once the buttons exist, so getButton returns them here.
							dialog.setOnShowListener(new DialogInterface.OnShowListener() {
								@Override
								public void onShow(final DialogInterface dialogInterface) {
									final android.app.AlertDialog alertDialog = (android.app.AlertDialog) dialogInterface;
									Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
									btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialogInterface.dismiss();
										}
									});
									btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
									btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Invalid input shows a toast and returns, leaving the
											// dialog open for correction.
											try {
												if (needMobileNumber) {
													if (!isValidLoginInput(phoneEditText.getText().toString())) {
														ToastHelper.makeText(SigninActivity.this, R.string.TXT_INVALID_MOBILENUMBER, Toast.LENGTH_LONG).show();
														return;
													}
												} else {
													// PL_EMAIL_PATTERN is used when AppStrings.isPL() is
													// true; otherwise null is passed as the pattern.
													if (!DisplayUtils.isValidEmailPattern(emailEditText.getText(), AppStrings.isPL() ? DisplayUtils.PL_EMAIL_PATTERN : null)) {
														ToastHelper.makeText(SigninActivity.this, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL, Toast.LENGTH_LONG).show();
														return;
													}
												}

												// Dismissed only after validation passes, before the
												// network call starts.
												dialogInterface.dismiss();
												// The invite code and URL come from the deep link
												// controller; an empty code sends empty strings for
												// both rather than null.
												String inviteCode = DeepLinkController.sharedController().getInviteCode();
												String inviteUrl;
												if (TextUtils.isEmpty(inviteCode)) {
													inviteCode = "";
													inviteUrl = "";
												} else {
													inviteUrl = DeepLinkController.sharedController().getInviteUrl();
												}
												showProgress();
												// The email and last arguments depend on the case.
												// For code 28 they are the helper's email and the
												// typed phone number; otherwise they are the typed
												// email and the helper's referral code.
												AccountManager.tryLoginUsingFacebookToken(accessToken, needMobileNumber? facebookLogin.getEmail() : emailEditText.getText() + "", fbUserName, fbUserId, inviteCode, inviteUrl, needMobileNumber? phoneEditText.getText().toString() : facebookLogin.getReferralCode(),
														new AccountManager.AccountCallback() {
															@Override
															public void onSuccess(JSONObject userInfo) {
																hideProgress();
																if (AccountManager.hasLogin()) {
																	onFacebookLoginSuccess();
																}
															}

															@Override
															public void onFailure(JSONObject errorInfo) {
																hideProgress();
																AmplitudeTracker.accountLogInLogInReceivedFailure();

																// A failure with an error object re-enters
																// onLoginResult with the same token, so a repeated
																// 25 or 28 shows the prompt again and other codes
																// show their dialogs. A null error object ends after
																// the tracking call.
																if (errorInfo != null) {
																	onLoginResult(canceled, fbUserName, fbUserId, accessToken, errorInfo);
																}
															}
														});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							});
							dialog.show();
						}  else if (errorCode == 27) { // account already exists
							// Unlike the Google path, the social session is not signed out after
							// this dialog.
							showAccountExistsDialog(errorInfo);
						}

						else if (errorInfo != null && !TextUtils.isEmpty(errorInfo.optString("message"))) {
							// Any other code shows the server message, with the title when one is
							// present; with no message, nothing is shown.
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this).setMessage(errorInfo.optString("message")).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								if (!TextUtils.isEmpty(errorInfo.optString("title"))) {
									builder.setTitle(errorInfo.optString("title"));
								}
								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// If the constructor throws, facebookLogin stays null; onActivityResult checks for
			// that.
			facebookLogin = new FacebookLoginHelper();
			facebookLogin.setup(this, savedInstanceState, new FacebookListener());
		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	private void initGoogleLogin(Bundle savedInstanceState) {
		// Follows the same steps as the Facebook listener, but signs out of the Google helper
		// after the account-exists and message dialogs, and sends no failure-tracking event.
		class GoogleListener implements GoogleLoginHelper.GoogleLoginListener {
			@Override
			public void onSignInStarted() {
				showProgress();
			}

			@Override
			public void onSignInResult(boolean canceled, final String idToken, final String googleUserName, final String googleUserId, JSONObject errorInfo) {
				hideProgress();

				if (canceled) {
					return;
				}

				if (AccountManager.hasLogin()) {
					onGoogleLoginSuccess();
				} else {
					int errorCode = Integer.MIN_VALUE;
					if (errorInfo == null) {
						errorCode = Integer.MIN_VALUE;
					} else {
						errorCode = errorInfo.optInt("error");
					}

					// 25: email required, 28: mobile number required
					if (errorCode == 25 || errorCode == 28) {
						boolean needMobileNumber = (errorCode == 28);
						android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(SigninActivity.this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
						LinearLayout layout = (LinearLayout) LayoutInflater.from(SigninActivity.this).inflate(needMobileNumber? R.layout.dialog_enter_mobilenumber: R.layout.dialog_enter_email, null);

						TextView message = (TextView) layout.findViewById(R.id.tv_message);
						message.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(errorInfo.optString("message"))) {
							message.setText(errorInfo.optString("message"));
						}
						TextView title = (TextView) layout.findViewById(R.id.tv_title);
						title.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(errorInfo.optString("title"))) {
							title.setText(errorInfo.optString("title"));
						}

						final EditText emailEditText = (EditText) layout.findViewById(R.id.edt_email);
						final EditText phoneEditText = (EditText) layout.findViewById(R.id.shippingaddress_phone_number);

						if (needMobileNumber) { // set phone text input, and necessary filters
							phoneEditText.setHint(R.string.TXT_PHONE);
							phoneEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
							int maxLength = phoneFormatter.getPhoneMaxLength(AppStrings.getCountryCode());
							InputFilter[] filters = new InputFilter[1];
							filters[0] = new InputFilter.LengthFilter(maxLength);
							phoneEditText.setFilters(filters);
							phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
							phoneEditText.addTextChangedListener(new AddressTextWatcher(phoneEditText, phoneFormatter));

							ImageButton phoneHelpBtn = (ImageButton) layout.findViewById(R.id.btnPhoneNumberHelp);
							if (phoneHelpBtn != null) {
								phoneHelpBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
										builder.setPositiveButton(R.string.TXT_OK, null);
										builder.setMessage(getResources().getString(R.string.TXT_PHONE_HELP_MSG));
										AlertDialog helpDialog = builder.create();
										helpDialog.show();
									}
								});
							}
						}

						dialogBuilder.setCancelable(false).setView(layout)
								.setPositiveButton(R.string.TXT_OK, null)
								.setNegativeButton(R.string.TXT_CANCEL, null);

						Dialog dialog = dialogBuilder.create();
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(final DialogInterface dialogInterface) {
								final android.app.AlertDialog alertDialog = (android.app.AlertDialog) dialogInterface;
								Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
								btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialogInterface.dismiss();
									}
								});
								btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
								btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											if (needMobileNumber) {
												if (!isValidLoginInput(phoneEditText.getText().toString())) {
													ToastHelper.makeText(SigninActivity.this, R.string.TXT_INVALID_MOBILENUMBER, Toast.LENGTH_LONG).show();
													return;
												}
											} else {
												if (!DisplayUtils.isValidEmailPattern(emailEditText.getText(), AppStrings.isPL() ? DisplayUtils.PL_EMAIL_PATTERN : null)) {
													ToastHelper.makeText(SigninActivity.this, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL, Toast.LENGTH_LONG).show();
													return;
												}
											}

											dialogInterface.dismiss();
											showProgress();
											String inviteCode = DeepLinkController.sharedController().getInviteCode();
											String inviteUrl;
											if (TextUtils.isEmpty(inviteCode)) {
												inviteCode = "";
												inviteUrl = "";
											} else {
												inviteUrl = DeepLinkController.sharedController().getInviteUrl();
											}

											// The email comes first here, then the ID token. For
											// code 28 the helper's email is sent with the typed
											// phone number; otherwise the typed email is sent with
											// the referral code.
											AccountManager.tryLoginUsingGoogleSignToken(needMobileNumber? googleLogin.getEmail() : emailEditText.getText() + "", idToken, googleUserName, googleUserId, inviteCode, inviteUrl, needMobileNumber? phoneEditText.getText().toString() : googleLogin.getReferralCode(),
													new AccountManager.AccountCallback() {
														@Override
														public void onSuccess(JSONObject userInfo) {
															hideProgress();
															if (AccountManager.hasLogin()) {
																onGoogleLoginSuccess();
															}
														}

														@Override
														public void onFailure(JSONObject errorInfo) {
															hideProgress();
															if (errorInfo != null) {
																// Re-enters onSignInResult, so the new error is
																// handled like a fresh result, including another
																// prompt for codes 25 and 28.
																onSignInResult(canceled, idToken, googleUserName, googleUserId, errorInfo);
															}
														}
													});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
						});
						dialog.show();
					}
						else if (errorCode == 27) { // account already exists
						showAccountExistsDialog(errorInfo);

						//google认证过程中，经过账号已存在的提示步骤后，需要重新登录
						googleLogin.signOut();
					}

					else if (errorInfo != null && !TextUtils.isEmpty(errorInfo.optString("message"))) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this).setMessage(errorInfo.optString("message")).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						if (!TextUtils.isEmpty(errorInfo.optString("title"))) {
							builder.setTitle(errorInfo.optString("title"));
						}
						try {
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						//google认证过程中，经过普通错误提示步骤后，需要重新登录
						googleLogin.signOut();
					}
				}
			}
		}

		// googleLogin must exist before loginWithGoogle and onActivityResult use it.
		googleLogin = new GoogleLoginHelper(this);
		googleLogin.setup(savedInstanceState, new GoogleListener());
	}

	/**
	 * The push token upload, device registration and A/B fetch share one try block, so a failure
	 * there does not stop the tracking, welcome toast and navigation that follow.
	 */
	final void onGoogleLoginSuccess() {

		try{
			Logger.s("Action", "Login By Google");
			PushTokenHelper.uploadPushTokenDirectly(this);
			PurpleRainApp.deviceRegisterAndGetPromo();
			FPABTestNormal.getABTest();
		}catch(Exception e){
			e.printStackTrace();
		}

		ExperimentManager.trackUserRegisteredByGoogle();
		ExperimentManager.trackUserRegisteredFromAll();
		// pageIndex decides whether the login counts as a sign-up (tab 0) or a login, using
		// whichever tab is current when the result arrives.
		if (pageIndex == 0) {
			ExperimentManager.trackGoogleSignUps();
			ExperimentManager.trackAccountCreated();
			FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "google_sign_up", null);
		} else {
			FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "google_login", null);
		}

		// With a first name, the toast is the welcome string, a space, the name and " !"; without
		// one, the welcome string is followed by "~~".
		String firstName = AccountManager.getAccountFirstName();
		if (firstName != null) {
			ToastHelper.makeText(this, AppStrings.getString(R.string.TXT_WELCOME) + " " + firstName + " !", Toast.LENGTH_SHORT).show();
		} else {
			ToastHelper.makeText(this, AppStrings.getString(R.string.TXT_WELCOME) + "~~", Toast.LENGTH_SHORT).show();
		}

		AccountManager.clearLocalInstanceInfo();

		// false is passed as isFromHome, so a FeedbackQuestionTempActivity forward opens that
		// screen.
		onLoginComplete(false);
	}

	/**
	 * Same sequence as the Google handler, plus success tracking first and a call to
	 * FacebookAlbumSource.refreshFacebookToken before the welcome toast.
	 */
	final void onFacebookLoginSuccess() {
		AmplitudeTracker.accountLogInLogInReceivedSuccess("Facebook");
		AmplitudeTracker.updateUserProperty();

		try{
			Logger.s("Action", "Login By Facebook");
			//register and get promo of push
			PushTokenHelper.uploadPushTokenDirectly(this);
			PurpleRainApp.deviceRegisterAndGetPromo();
			FPABTestNormal.getABTest();
		}catch(Exception e){
			e.printStackTrace();
		}

		ExperimentManager.trackUserRegisteredByFacebook();
		ExperimentManager.trackUserRegisteredFromAll();
		if (pageIndex == 0) {
			ExperimentManager.trackFacebookSignUps();

			ExperimentManager.trackAccountCreated();
			FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "facebook_sign_up", null);
		} else {
			FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "facebook_login", null);
		}

		FacebookAlbumSource.refreshFacebookToken();

		String firstName = AccountManager.getAccountFirstName();
		if (firstName != null) {
			ToastHelper.makeText(this, AppStrings.getString(R.string.TXT_WELCOME) + " " + firstName + " !", Toast.LENGTH_SHORT).show();
		} else {
			ToastHelper.makeText(this, AppStrings.getString(R.string.TXT_WELCOME) + "~~", Toast.LENGTH_SHORT).show();
		}

		AccountManager.clearLocalInstanceInfo();

		onLoginComplete(false);
	}

	/**
	 * Reuses one dialog and resets its title and message on each call; exceptions while showing
	 * are printed and ignored.
	 */
	final void showProgress() {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle(AppStrings.getString(R.string.TXT_LOADING) + "...");
			progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the dialog object for reuse; only onDestroy clears the reference.
	 */
	final void hideProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Jump to other activities with intent and set flags if needed
	 */
	private void jumpToMyProjects() {
		try{
			if(DeepLinkController.sharedController().getJumpType() == DeepLinkController.JUMP_MY_BOOKS) {
				new Handler().post(
					new Runnable() {

						@Override
						public void run() {
							// Promo overlay still pending: just close this page.
							if(PromoOverlayManager.getInstance().isActiveForDisplay()
									&& !PromoOverlayManager.getInstance().hasShownPromoOverlay()
									&& !PromoOverlayManager.getInstance().hasAppliedPromoOverlay()
									&& !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch()) {
								finish();
								return;
							}
							// The intent is built on AppContext.getCurrentContext(). It carries
							// the deep link's subjump when non-empty, and whether premade books
							// exist.
							Intent intent = new Intent(AppContext.getCurrentContext(), WDMyProjectsActivity.class);
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							DeepLinkController.DeepLinkItem item = DeepLinkController.sharedController().getCurrentItem();
							if (item != null && item.subjump != null && !item.subjump.isEmpty()) {
								intent.putExtra("subjump", item.subjump);
							}
							intent.putExtra("show_premadebook_tab", PremadeBookManager.getInstance().hasBooks());

							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
						}
					}
				);
			}
		}catch(Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Invoked after login complete. Jump to corresponding page depending on where the login page is invoked.
	 */
	protected void onLoginComplete(boolean isFromHome) {
		// Get user info for ad report.
		AppEventsLogger.setUserData(AccountManager.getEmail(), null, null, null, null, null, null, null, null, null);
		// The result is only logged; login completion does not wait for it.
		WrendaApiClient.getsInstance().collectCartId(new WrendaApiClient.JsonCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				Logger.d("collectCartId", "onSuccess");
			}

			@Override
			public void onError(JSONObject error) {
				Logger.d("collectCartId", "onFailed");
			}
		});

		try{
			setResult(RESULT_OK);
			finish();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}

		// Forward names are matched by substring in this order, and the first match wins. For
		// example, a name containing "ShippingAddress" opens address entry and returns before the
		// shopping-cart checks.
		if (forwardPage != null) {
			try {
				String nextPageName = forwardPage;
				if (nextPageName.contains("ShippingAddress")) {
					AccountManager.getAddressBook().startAddressEntry(this);
					return;
				} else if (forwardPage.contains("ShoppingCartActivity")) { // to shopping cart, show address page and jump to shopping basket.
					if (!AccountManager.hasAddress()) {
						AccountManager.getAddressBook().startNewAddressEntry(this);
					} else {
						PageViewUtils.jumpToShoppingCart(this);
					}
					return;
				} else if (nextPageName.contains("OrderSummaryActivity")) {
					if (orderId != null && orderId.length() > 0) {
						Intent intent = new Intent(SigninActivity.this,
								OrderSummaryActivity.class);
						intent.putExtra("notification_info", notificationInfo);
						intent.putExtra("orderId", orderId);
						intent.putExtra("needshowNotificationDialog", false);
						startActivity(intent);
					} else {
						Logger.e(SigninActivity.class.getSimpleName(),
								"jumpAfterLogin--->error! OrderSummaryActivity, m_order_id==null");
					}
					return;
				} else if (nextPageName.contains("StartActivity")) {
					BaseStartActivity.pendingHomeShow = true;
					Intent intent = new Intent(this, BaseStartActivity.getWorkingStartActivity());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					return;
				} else if(nextPageName.contains("WDShoppingBasketActivity")){
					if (!AccountManager.hasAddress()) {
						AccountManager.getAddressBook().startNewAddressEntry(this);
					} else {
						Intent intent = new Intent(this, WDShoppingBasketActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
					}
					return;
				} else if(nextPageName.contains("WDMyProjectsActivity")){
					jumpToMyProjects();
					return;
				} else if (nextPageName.contains("FeedbackQuestionTempActivity")) {
					if (!isFromHome) {
						Intent intent = new Intent(this, FeedbackQuestionTempActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						int titleRes;
						titleRes = R.string.contact_us;
						intent.putExtra("title", titleRes);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
						return;
					} else {
						Intent intent = new Intent(this, WDMyProjectsPurchasedActivity.class);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("selectOrderstate", "edit");
						intent.putExtra("from_where", "from_contact_us");
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					}
				} else if(nextPageName.contains("WDMyProjectsPurchasedActivity")){
					Intent intent = new Intent(this, WDMyProjectsPurchasedActivity.class);
					if (getIntent() != null && getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				}

				// Remaining cases also start the forward page by its class name.
				if (!nextPageName.startsWith("com.zalrolix.wrenda.")) {
					// Short names get the package prefix, e.g. "workflow.pages.X" becomes
					// "com.zalrolix.wrenda.workflow.pages.X". TabPagerAdapter strips the same
					// prefix when passing ForwardPage to the fragments.
					nextPageName = "com.zalrolix.wrenda." + nextPageName;
				}
				// Class.forName throws for an unknown name; the catch prints it and no further
				// page is started.
				startActivity(new Intent(SigninActivity.this, Class.forName(nextPageName)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restores the tab, sets the title, moves the pager and sends the displayed events for that
	 * tab; onStop saves the index back.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsTracker.sendTaplyticsView(context, "Account-CreateAccount");

		// The saved preference wins; the in-memory pageIndex is only the default when nothing was
		// saved.
		pageIndex = AppPreferences.instance().getInt("CreateAccountSign_page_number", pageIndex);
		if( viewPager != null ) {
			if ( pageIndex == 0)
				setTitle(R.string.TITLE_SIGN_UP_FREEPRINTS);
			else
				setTitle(R.string.TITLE_LOGIN_FREEPRINTS);
			
			viewPager.setCurrentItem(pageIndex);
		}
		if (pageIndex == 0){
			ExperimentManager.trackSignPageDisplayed();
			trackSignUpScreen();

			AmplitudeTracker.accountSignUpScreenDisplayed(AmplitudeTracker.getSource());
			AnalyticsTracker.sendView(this, "and_sign_up");
			AnalyticsTracker.sendView(this, "com_sign_up");
		} else {
			AmplitudeTracker.accountLogInScreenDisplayed(AmplitudeTracker.getSource());
			AnalyticsTracker.sendView(this, "and_login");
			AnalyticsTracker.sendView(this, "com_login");
		}
	}


	/**
	 * Saves pageIndex so the same tab comes back the next time onStart runs, and hides the
	 * keyboard.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (pageIndex == 0) {
			AmplitudeTracker.accountSignUpScreenHidden();
		} else {
			AmplitudeTracker.accountLogInScreenHidden();
		}
		AppPreferences.instance().putInt("CreateAccountSign_page_number", pageIndex);
		DisplayUtils.hideSoftKeyboard(this, getCurrentFocus());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces onCreateOptionsMenu to run again on each resume.
		invalidateOptionsMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are routed by request code. The Facebook login code goes to the Facebook helper.
		// Request code 291 goes to the Google helper only when the result is not canceled, so a
		// canceled Google result produces no callback from here.
		if (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() == requestCode) {
			if (facebookLogin != null)
				facebookLogin.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 291 && resultCode != RESULT_CANCELED) {
			if (googleLogin != null)
				googleLogin.onActivityResult(requestCode, resultCode, data, this);
		}
	}

	/**
	 * Starts the Facebook login flow; exceptions are reported and nothing is shown.
	 */
	public void showNotificationDialog() {
		try{
			facebookLogin.login(this);
		}catch(Exception e){
			PhotobookLogger.sendExceptionToGA(e);
		}
	}

	/**
	 * Points the helper at this activity before signing in.
	 */
	public void loginWithGoogle() {
		try{
			googleLogin.setActivity(this);
            googleLogin.signIn(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Show the page by given index.
	 */
	public void selectPage(int index) {
		viewPager.setCurrentItem(index, true);
        if (index == 0) {
            ExperimentManager.trackSignPageDisplayed();
            trackSignUpScreen();

            AmplitudeTracker.accountSignUpScreenDisplayed(AmplitudeTracker.getSource());
            AnalyticsTracker.sendView(this, "and_sign_up");
            AnalyticsTracker.sendView(this, "com_sign_up");
        } else {
            AmplitudeTracker.accountLogInScreenDisplayed(AmplitudeTracker.getSource());
            AnalyticsTracker.sendView(this, "and_login");
            AnalyticsTracker.sendView(this, "com_login");
        }
	}

	/**
	 * Switch to the page by given index and prefill the login email.
	 */
	public void showLoginPage(int index, String email) {
		if (!TextUtils.isEmpty(email)) {
			try {
				pagerAdapter.getLoginFragment().setDefaultEmail(email);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		viewPager.setCurrentItem(index, true);

        EditText txt_email = (EditText) findViewById(R.id.edtEmail_login);
        EditText txt_password = (EditText) findViewById(R.id.edtPassword_login);
        if (txt_email != null) {
            txt_email.setText(email);
        }
        if (txt_password != null) {
            txt_password.setFocusable(true);
            txt_password.setFocusableInTouchMode(true);
            txt_password.requestFocus();
        }
	}

	/**
	 * Reports a cancel for the current tab. When ForwardPage names StartActivity, back opens the
	 * working start activity with CLEAR_TOP instead of the default back, and this activity is not
	 * finished here.
	 */
	@Override
	public void onBackPressed() {
		try{
			if (pageIndex == 0) {
				AmplitudeTracker.accountSignUpScreenCancelButtonTapped();
			} else {
				AmplitudeTracker.accountLogInScreenCancelButtonTapped();
			}

			if(forwardPage != null && forwardPage.contains("StartActivity")) {
				BaseStartActivity.pendingHomeShow = true;
				Intent intent = new Intent(this, BaseStartActivity.getWorkingStartActivity());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			}
			else {
				super.onBackPressed();
			}
		}catch(Exception e){
			// Any failure above falls back to the default back behavior.
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.addHelpMenuItem(menu);
		// The help item is always added; AppContext.CommonMenuCreation runs only when
		// showNextButton is true.
		if ( showNextButton )
			AppContext.CommonMenuCreation(menu, true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.navigate_next) {
			// Reloads the fragment of the current tab, found by its pager tag; the cast expects
			// each page fragment to implement Refreshable.
			Refreshable next = (Refreshable) findPageFragment(viewPager, pageIndex);
			if (next != null) {
				next.reload();
			}
		} else if (item.getItemId() == 10001) { // live chat menu item
			// Records which page live chat was opened from before showing the sheet.
			if (pageIndex == 0) {
				AppPreferences.instance().putString("livechat_track_param", CreateAccountFragment.class.getSimpleName());
			} else if (pageIndex == 1) {
				AppPreferences.instance().putString("livechat_track_param", LoginFragment.class.getSimpleName());
			}
			super.showLiveChatHelpSheet();
		}else {
			// Every other item hides the keyboard first and is passed to
			// AppContext.CommangMenuOperation.
			try {
				DisplayUtils.hideSoftKeyboard(this, getCurrentFocus());
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppContext.CommangMenuOperation(this, this, 0, item);
		}
        return true;
    }

	/**
	 * Looks up by the pager's fragment tag; for example, view id 2131 and index 1 give
	 * "android:switcher:2131:1". Returns null when the pager is null or that fragment does not
	 * exist yet.
	 */
	public Fragment findPageFragment(ViewPager pager, int currentSelect) {
		if ( pager == null )
			return null;
		
		String tag = switcherTag(pager.getId(), currentSelect);
        return getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	/**
	 * Must match the tag format FragmentPagerAdapter gives its fragments, or lookups return null.
	 */
	private String switcherTag(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Exceptions from the parent handler are logged instead of propagating.
		try{
			super.onConfigurationChanged(newConfig);
		} catch (Exception ex) {
			PhotobookLogger.error(ex.toString());
		}
	}

	/**
	 * Overridden with an empty body, so no drawer release runs for this screen.
	 */
	@Override
	protected void releaseDrawer() {
	}

	/**
	 * Holds the tab list and creates each page fragment from its class and arguments. It remembers
	 * both fragments so the activity can reach the login page.
	 */
	class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Filled by addPage; the list index is the tab position.
         */
        private final ArrayList<TabEntry> pages;
	    private CreateAccountFragment createAccountFragment;
	    private LoginFragment loginFragment;

	    public TabPagerAdapter(BaseActivity activity) {
            super(activity.getSupportFragmentManager());
            pages = new ArrayList<>();
        }

        @Override
        public int b() {
            return pages != null ? pages.size() : 0;
        }

        @Override
        public Fragment a(int position) {
        	try{
        		TabEntry tabInfo = pages.get(position);
        		// Instantiates by class name with the page's arguments. When forwardPage is set,
        		// the fragment also gets ForwardPage with the package prefix removed, and an
        		// argument bundle is created if it has none.
        		Fragment frag = Fragment.instantiate(SigninActivity.this, tabInfo.fragmentClass.getName(), tabInfo.args);
                if (forwardPage != null) {
                	if (frag.getArguments() == null) frag.setArguments(new Bundle());

                	frag.getArguments().putString("ForwardPage", forwardPage.replace("com.zalrolix.wrenda.",""));
                }
        		// Positions are tied to the add order in onCreate. A mismatched class would make
        		// the cast throw, and the catch would then return an empty Fragment.
        		if (position == 0) {
                    createAccountFragment = (CreateAccountFragment) frag;
                    createAccountFragment.setActivity(SigninActivity.this);
                } else if (position == 1) {
                	loginFragment = (LoginFragment) frag;
                	loginFragment.setActivity(SigninActivity.this);
                }
        		
        		return frag;
        	} catch (Exception e ) {
        		// Any failure yields a blank Fragment, so the pager still has a page.
        		return new Fragment();
        	}
        }

        @Override
        public CharSequence c(int position) {
            // The position is taken modulo the page count before indexing.
            return pages.get(position % pages.size()).title;
        }

        public void addPage(String title, Class <? extends Fragment> fragmentClass, Bundle args) {
            TabEntry info = new TabEntry(fragmentClass, args, title);
            pages.add(info);
            c();
        }

		public LoginFragment getLoginFragment() {
			return loginFragment;
		}
    }

	@Override
	public void dismissDialogFragment(DialogFragment fragment) {
		// Dialog fragments reported through ErrorDialogListener are simply dismissed.
		fragment.dismiss();
	}

	/**
	 * Shows the notification_info text in an OK-only dialog and records in preferences that it was
	 * shown; without that key, nothing happens.
	 */
	private void processNotification(Intent i) {
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("notification_info")) {
				String notificationInfo = bundle.getString("notification_info");
				Logger.i(SigninActivity.class.getSimpleName(), "processNotification: "
						+ notificationInfo);
				try {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder
							.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
							.setMessage(notificationInfo)
							.setPositiveButton(R.string.TXT_OK, null);
					alertDialogBuilder.show();
					AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Defaults to FeedbackQuestionActivity and switches to FeedbackInitScreenActivity when live
	 * chat is enabled. The fixed extras set priority Urgent, subject App Problem and type Other,
	 * and the transition matches the chosen screen.
	 */
	public void openFeedback() {		
		Intent intent = new Intent(this, FeedbackQuestionActivity.class);
		if(DeveloperPreference.liveChatEnabled){
			intent.setClass(this,  FeedbackInitScreenActivity.class);
		}
		intent.putExtra("title", AppStrings.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
		intent.putExtra("priority", "Urgent");
		intent.putExtra("subject", "App Problem");
		intent.putExtra("type", "Other");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		if(DeveloperPreference.liveChatEnabled)
			overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
		else
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
	}

	private void showAccountExistsDialog(JSONObject errorInfo) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// isNull is true for an absent or JSON-null key, so either case falls back to the local
		// title and message strings.
		String title = !errorInfo.isNull("title") ? errorInfo.optString("title") : AppStrings.getString(R.string.TXT_MOBILENUMBER_TAKEN);
		String message = !errorInfo.isNull(HttpHelper.MESSAGE_KEY) ? errorInfo.optString(HttpHelper.MESSAGE_KEY) : AppStrings.getString(R.string.TXT_PHONE_ALREADY_EXIST);
		// The positive button opens feedback; the negative button only closes the dialog.
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(AppStrings.getString(R.string.TXT_CONTACTSUPPORT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openFeedback();
					}
				})
				.setNegativeButton(AppStrings.getString(R.string.TXT_CANCEL), null)
				.create().show();
	}

	/**
	 * Used only by the phone prompts. Empty input fails first; after that the number must pass
	 * both TabEntry checks for the app's country code.
	 */
	private boolean isValidLoginInput(String input) {
		if (input.isEmpty()) {
			return false;
		}
		if (!TabEntry.isPossiblePhoneNumber(input, AppStrings.getCountryCode())) {
			return false;
		}
		if (!TabEntry.isValidPhoneNumber(input, AppStrings.getCountryCode())) {
			return false;
		}
		return true;
	}
}
