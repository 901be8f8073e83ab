/*
 * Wraps the sign-in calls of AccountManager for Google and Facebook accounts. Each entry point
 * joins the first and last names into one display name, picks the token to send, and wraps the
 * caller's LoginCallback in an AccountManager callback that passes results straight through. Only
 * these static methods are meant for use, since the constructor is private.
 */
package com.zalrolix.wrenda.info;

import android.text.TextUtils;

import com.facebook.AccessToken;

import org.json.JSONObject;

/**
 * Signs the user in with a Google or Facebook account through AccountManager, taking the names
 * the sign-in helpers have.
 */
public class UserInfo {
    public interface LoginCallback {
        void onSuccess(JSONObject userData);

        void onFailure(JSONObject userData);
    }

    private UserInfo() {
    }

    /**
     * Trims both parts and joins them with one space, dropping an empty part: (" Ann ", null)
     * gives "Ann", ("Ann", "Lee") gives "Ann Lee", and (null, " ") gives "".
     */
    private static String fullName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        return TextUtils.isEmpty(last) ? first : (TextUtils.isEmpty(first) ? last : first + " " + last);
    }

    /**
     * A null callback is allowed; the results are then dropped instead of causing a
     * NullPointerException.
     */
    private static AccountManager.AccountCallback adapt(final LoginCallback callback) {
        return new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                if (callback != null) {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
    }

    public static void tryLoginUsingGoogleSignToken(String email, String firstName, String lastName, String idToken,
                                                    String inviteCode, String inviteUrl, String referralCode,
                                                    LoginCallback callback) {
        // The Google id token goes first, followed by the email and the joined name.
        AccountManager.tryLoginUsingGoogleSignToken(idToken, email, fullName(firstName, lastName), "", "",
                inviteCode, referralCode, adapt(callback));
    }

    public static void tryLoginUsingFacebookToken(String facebookId, String email, String firstName, String lastName,
                                                  String inviteCode, String inviteUrl, String referralCode,
                                                  LoginCallback callback) {
        // The Facebook token comes from the SDK's current access token rather than from the
        // caller, and it is sent as "" when no one is signed in to Facebook.
        AccessToken token = AccessToken.getCurrentAccessToken();
        AccountManager.tryLoginUsingFacebookToken(token != null ? token.getToken() : "", facebookId, email,
                fullName(firstName, lastName), "", "", inviteCode, adapt(callback));
    }
}
