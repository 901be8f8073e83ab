// Stand-in for the Facebook SDK's FacebookCallback: the result listener of log-in and share.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
