// Stand-in for Google Play services' PendingResult: a result handed to its callback on the main
// looper.
package com.google.android.gms.common.api;

import sdkstubs.MainThread;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Never blocks; the result is set at construction.
     */
    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
