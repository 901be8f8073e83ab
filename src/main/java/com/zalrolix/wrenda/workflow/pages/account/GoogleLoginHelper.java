/*
 * Runs Google sign-in and hands the server login result to a listener. The constructor builds a
 * sign-in client that asks for an ID token, a server auth code, extra scopes and the email. signIn
 * reuses the last signed-in account when it has an ID token; otherwise it launches the sign-in
 * screen with request code 291, and the host must pass that result to onActivityResult. Both paths
 * end in loginWithGoogleToken, which stores the email and forwards the UserInfo result to the
 * listener. setup must provide the listener before a result arrives, and setActivity supplies the
 * activity that signOut uses.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.LoginModel;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationAnalytics;
import com.alnoro.wrenda.commonlibrary.tools.RegistrationTracker;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.info.UserInfo;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;

import org.json.JSONObject;

public class GoogleLoginHelper {

    private String email;
    private GoogleLoginListener listener;
    private String referralCode;
    private Activity activity;
    public Bundle extras;
    public Context context;
    /**
     * Client built once in the constructor; signIn and signOut use it, while logoutByUser builds
     * its own.
     */
    GoogleSignInClient signInClient;

    /**
     * Uses GoogleSignInHelper.clientId for both the ID token and the server auth code request, and
     * adds the appstate scope to the helper's scopes.
     */
    public GoogleLoginHelper(Context context) {
        this.context = context;
        signInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GoogleSignInHelper.clientId)
                .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), GoogleSignInHelper.getGoogleScopes())
                .requestServerAuthCode(GoogleSignInHelper.clientId)
                .requestEmail()
                .build());
    }

    /**
     * The listener is called from onActivityResult and from the server login callbacks, so it must
     * be set before either can run.
     */
    public void setup(Bundle extras, GoogleLoginListener listener) {
        this.extras = extras;
        this.listener = listener;
    }

    /**
     * This activity scopes the completion listener in signOut.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private boolean isSignedIn(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * Example: a cached account with a non-empty ID token fires the registration trackers, logs in
     * with the server and returns. With an empty token, or no cached account, it falls through to
     * the sign-in screen.
     */
    public void signIn(Context context) {
        if (signInClient != null) {
            if (isSignedIn(context)) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

                if (account != null) {
                    account.getDisplayName();
                    String firstName = account.getGivenName();
                    String lastName = account.getFamilyName();
                    String email = account.getEmail();
                    account.getId();
                    String backendAuthCode = account.getIdToken();
                    account.getPhotoUrl();
                    String inviteCode = DeepLinkController.sharedController().getInviteCode();
                    String invite_url;
                    if (TextUtils.isEmpty(inviteCode)) {
                        inviteCode = "";
                        invite_url = "";
                    } else {
                        invite_url = DeepLinkController.sharedController().getInviteUrl();
                    }

                    if (!TextUtils.isEmpty(backendAuthCode)) {
                        RegistrationTracker.trackRegistration(LoginModel.RegistrationType.Google);
                        RegistrationAnalytics.trackRegistration(LoginModel.RegistrationType.Google);
                        loginWithGoogleToken(email, firstName, lastName, backendAuthCode, inviteCode, invite_url, referralCode, context);
                        return;
                    }
                }
            }

            // The screen is launched only when context is a BaseActivity; for any other context
            // nothing happens.
            Intent signInIntent = signInClient.getSignInIntent();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).startActivityForResult(signInIntent, 291);
            }
        }
    }

    /**
     * Request codes other than 291 are ignored. onSignInStarted is called before the intent is
     * parsed.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data, final Context context) {
        // Google sign in
        if (requestCode == 291) {
            listener.onSignInStarted();

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when the user cancels or sign-in fails. That case is logged
                // and reported to the listener as cancelled.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    account.getDisplayName();
                    String firstName = account.getGivenName();
                    String lastName = account.getFamilyName();
                    String email = account.getEmail();
                    account.getId();
                    String backendAuthCode = account.getIdToken();
                    account.getPhotoUrl();
                    String inviteCode = DeepLinkController.sharedController().getInviteCode();
                    String invite_url;
                    if (TextUtils.isEmpty(inviteCode)) {
                        inviteCode = "";
                        invite_url = "";
                    } else {
                        invite_url = DeepLinkController.sharedController().getInviteUrl();
                    }
                    // Unlike the cached path in signIn, this path sends the ID token even when it
                    // is empty and does not call the registration trackers. The email upload is
                    // started straight after.
                    loginWithGoogleToken(email, firstName, lastName, backendAuthCode, inviteCode, invite_url, referralCode, context);
                    uploadGoogleEmail(email);
                }

                // Runs after the account has been handled, including when the account is null, so
                // the shared helper also sees the result.
                GoogleSignInHelper.getInstance().handleSignInResult(requestCode, data);
            } catch (ApiException e) {
                Logger.w("LoginByGoogle", "signInResult:failed code=" + e.getStatusCode());
                listener.onSignInResult(true, null, null, null, null);
            }
        }
    }

    /**
     * Stores the email before the asynchronous server call. Success passes only the server data;
     * failure adds the names and the ID token.
     */
    private void loginWithGoogleToken(final String email, final String firstName, final String lastName, final String idToken, String inviteCode, String invite_url, String referralCode, Context context) {
        this.setEmail(email);
        UserInfo.tryLoginUsingGoogleSignToken(email, firstName, lastName, idToken, inviteCode, invite_url, referralCode, new UserInfo.LoginCallback() {
            @Override
            public void onSuccess(JSONObject userData) {
                listener.onSignInResult(false, null, null, null, userData);
            }

            @Override
            public void onFailure(JSONObject userData) {
                listener.onSignInResult(false, firstName, lastName, idToken, userData);
            }
        });
    }

    /**
     * Fire-and-forget upload; both outcomes are only logged.
     */
    public void uploadGoogleEmail(String email) {
        WrendaApiClient.getsInstance().uploadGoogleEmail(email, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.d("upload_google_email", "SUCCESS");
            }

            @Override
            public void onFailure(JSONObject error) {
                Logger.d("upload_google_email", "FAILED");
            }
        });
    }

    /**
     * The completion listener does nothing. Any exception thrown while starting sign-out is caught
     * and printed.
     */
    public void signOut() {
        try {
            if (signInClient != null) {
                signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static sign-out that needs no helper instance. It builds a client with only the ID token and
     * email options, and only when the last account holds an ID token.
     */
    public static void logoutByUser(Activity activity) {
        try {
            if (hasValidIdToken(activity)) {
                GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(GoogleSignInHelper.clientId)
                        .requestEmail()
                        .build());

                if (signInClient != null) {
                    signInClient.signOut();
                }
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Example: no cached account returns false; an account whose token is empty, or whose token
     * read throws, also returns false; a non-empty token returns true.
     */
    private static boolean hasValidIdToken(Context context) {
        boolean valid = false;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            try {
                valid = !TextUtils.isEmpty(account.getIdToken());
            } catch (Exception ex) {
                // Treat an unreadable token as not signed in
            }
        }
        return valid;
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
     * onSignInStarted comes before the intent is parsed. onSignInResult gets true only when
     * sign-in failed or was cancelled, and false when a server login result came back.
     */
    interface GoogleLoginListener {

        void onSignInStarted();

        void onSignInResult(boolean isSigned, String firstName, String lastName, String idToken, JSONObject response);
    }
}
