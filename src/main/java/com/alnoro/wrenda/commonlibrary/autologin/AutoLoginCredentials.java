/*
 * Holds a login key and a password as plain mutable fields; AutoLoginParser fills one from a
 * sister app's provider and returns it.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

/** The login key or password a sister app shares for signing in here. */
public class AutoLoginCredentials {

    private String loginKey;
    private String password;

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
