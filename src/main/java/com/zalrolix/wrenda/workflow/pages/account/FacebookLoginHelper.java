/*
 * Runs Facebook sign-in and passes the result to a listener. The constructor registers a callback
 * with the shared LoginManager through this object's CallbackManager. login() either goes straight
 * to a profile request or opens the SDK login, and the SDK result only reaches the callback if the
 * host forwards it through onActivityResult. After a successful login, a Graph "me" request
 * supplies the id, names and email. These are sent to the server through UserInfo, the email is
 * uploaded, and the outcome goes to the listener. setup() must run before login, because every
 * callback path reads context and listener.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.wrenda.commonlibrary.model.LoginModel;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationAnalytics;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationTracker;
import com.alnoro.wrenda.commonlibrary.view.CustomToast;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookAlbumSource;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.info.UserInfo;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrendafr.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FacebookLoginHelper {
    /**
     * Requested on every login and on the one re-request; "email" is also the permission
     * hasValidAccessToken checks for.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_photos");
    static final List<String> EMAIL_PERMISSIONS = Arrays.asList("email");

    public Context context;
    public Bundle extras;

    private FacebookLoginListener listener;
    private String email;
    private String referralCode;
    private JSONObject userInfo;

    /**
     * Counts how often the declined email permission was asked for again. Once it reaches 1, a
     * further decline ends with no profile fetch and no listener call.
     */
    public int permissionRequestCount = 0;
    /**
     * Receives activity results through onActivityResult and routes them to the callback
     * registered in the constructor.
     */
    CallbackManager callbackManager;

    private Activity activity;
    private Fragment fragment;

    /**
     * Registers on the LoginManager singleton. The callback reads the context field, so setup must
     * have run before any login result arrives.
     */
    public FacebookLoginHelper() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    public void handleLoginResult(LoginResult loginResult) {
                        // The declined set comes from the SDK's current token, which a successful
                        // login has just set, not from loginResult.
                        Set<String> deniedPermissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
                        if (deniedPermissions.size() > 0 && deniedPermissions.contains("email")) {
                            // Ask for the email permission again, at most once
                            if (permissionRequestCount < 1) {
                                permissionRequestCount++;
                                AnalyticsTracker.sendEvent(context, "Facebook", "Login By Facebook", "Request permission", 1L);

                                // Opens the login flow again with both permissions. Its result
                                // comes back into this same callback.
                                requestReadPermissions();
                            }
                        } else {
                            // Any result where email was not declined continues to the Graph
                            // profile request.
                            fetchFacebookProfile();
                        }
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        this.handleLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsTracker.sendEvent(context, "Facebook", "Facebook Login Cancelled", "", 1L);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (exception != null) {
                            // Shows the exception message, or toString() when the message is null.
                            CustomToast.makeText(context, exception.getMessage() != null ? exception.getMessage() : exception.toString(), Toast.LENGTH_SHORT).show();
                        }
                        AnalyticsTracker.sendEvent(context, "Facebook", "Facebook Login Failed", "", 1L);
                        AmplitudeTracker.accountLogInLogInReceivedFailure();
                    }
                });

        // Refresh the current access token if there is one
        if (AccessToken.getCurrentAccessToken() != null) {
            // Starts a background refresh of the stored token; the constructor does not wait for
            // it to finish.
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    /**
     * Stores the context, extras and listener. Context is used for toasts, analytics and the error
     * dialog, and the listener is called on every completed path.
     */
    public void setup(Context context, Bundle extras, FacebookLoginListener listener) {
        this.context = context;
        this.extras = extras;
        this.listener = listener;
    }

    /**
     * Example: a stored token that holds "email" and is not expired skips the SDK screen and
     * fetches the profile at once. Otherwise login opens with both permissions, and the result
     * returns through onActivityResult.
     */
    public void login(Activity activity) {
        this.activity = activity;
        if (hasValidAccessToken()) {
            fetchFacebookProfile();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }

    /**
     * Uses the activity when there is one and the fragment otherwise; if neither is set, nothing
     * is launched.
     */
    private void requestReadPermissions() {
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        } else if (fragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
        }
    }

    /**
     * Tells the listener that login has started before sending the asynchronous request. The
     * response either leads to a server login or reports failure.
     */
    private void fetchFacebookProfile() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        listener.onLoginStarted();

        GraphRequest meRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                if (jsonObject != null) {
                    userInfo = jsonObject;
                    try {
                        String email = userInfo.optString("email");
                        Logger.d("facebookid", userInfo.optString("id"));
                        Logger.d("email", email);
                        Logger.d("firstName", userInfo.optString("first_name"));
                        Logger.d("lastName", userInfo.optString("last_name"));
                        // When no invite code is present, both the invite code and the referral
                        // URL are sent as empty strings, not null.
                        String inviteCode = DeepLinkController.sharedController().getInviteCode();
                        String referral;
                        if (TextUtils.isEmpty(inviteCode)) {
                            inviteCode = "";
                            referral = "";
                        } else {
                            referral = DeepLinkController.sharedController().getInviteUrl();
                        }
                        loginWithFacebookToken(userInfo.optString("id"), email,
                                userInfo.optString("first_name"),
                                userInfo.optString("last_name"),
                                inviteCode, referral, referralCode);
                        // Sent right after the server login is started. Both calls are
                        // asynchronous, so the upload does not wait for the login outcome.
                        uploadFacebookEmail(email);

                    } catch (Exception e) {
                        // Any exception while building the login shows the sign-in error dialog.
                        // It then reports to the listener with the flag set to true and no data.
                        e.printStackTrace();
                        showSignInErrorDialog();
                        listener.onLoginResult(true, null, null, null, null);
                    }
                } else {
                    // A null profile reports false with no data. A toast appears only when the
                    // response carries a Graph error.
                    listener.onLoginResult(false, null, null, null, null);

                    if (response.getError() != null) {
                        CustomToast.makeText(context, response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // optString returns "" for any missing field, so a missing email permission gives an empty
        // email, not null.
        parameters.putString("fields", "id,name,first_name,last_name, email");
        meRequest.setParameters(parameters);
        meRequest.executeAsync();
    }

    public boolean hasValidAccessToken() {
        // All three must hold: a token exists, it grants "email", and it has not expired. A token
        // without email forces a new SDK login.
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("email") && !AccessToken.getCurrentAccessToken().isExpired();
    }

    /**
     * Stores the email before the server call, so getEmail returns it while the login is still
     * pending. The registration trackers fire at once, whatever the server outcome.
     */
    private void loginWithFacebookToken(final String id, final String email, final String firstName, final String lastName,
                                        final String inviteCode, final String invite_url, String referralCode) {
        this.setEmail(email);
        UserInfo.tryLoginUsingFacebookToken(id, email, firstName, lastName, inviteCode, invite_url, referralCode, new UserInfo.LoginCallback() {
            @Override
            public void onSuccess(JSONObject userData) {
                // On success, the listener gets only the server data.
                listener.onLoginResult(false, null, null, null, userData);
            }

            @Override
            public void onFailure(JSONObject userData) {
                AmplitudeTracker.accountLogInLogInReceivedFailure();
                // On failure, the listener also gets the first and last name, plus the Facebook id
                // in the facebookToken argument.
                listener.onLoginResult(false, firstName, lastName, id, userData);
            }
        });

        RegistrationTracker.trackRegistration(LoginModel.RegistrationType.Facebook);
        RegistrationAnalytics.trackRegistration(LoginModel.RegistrationType.Facebook);
    }

    /**
     * The OK button only dismisses the dialog; cancelling it with back or an outside tap signs out
     * through FacebookAlbumSource. Any exception while building or showing the dialog is caught
     * and printed.
     */
    private void showSignInErrorDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
            alertDialogBuilder.setMessage(R.string.DLG_TITLE_UNABLE_SIGN_IN_FACEBOOK).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    FacebookAlbumSource.signout();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and fire-and-forget: both outcomes are only logged, and no caller hears the result.
     */
    public static void uploadFacebookEmail(String email) {
        WrendaApiClient.getsInstance().uploadFacebookEmail(email, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.d("upload_facebook_email", "SUCCESS");
            }

            @Override
            public void onFailure(JSONObject error) {
                Logger.d("upload_facebook_email", "FAILED");
            }
        });
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Must be called from the host's onActivityResult; otherwise the callback registered in the
     * constructor never receives the login result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Implemented by the caller: onLoginStarted comes before the profile request, and
     * onLoginResult ends each path that completes.
     */
    interface FacebookLoginListener {

        void onLoginStarted();

        void onLoginResult(boolean isNewUser, String firstName, String lastName, String facebookToken, JSONObject response);
    }
}
