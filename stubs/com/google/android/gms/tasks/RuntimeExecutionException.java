// Stand-in for Google Play services' RuntimeExecutionException: the failure of a Task read with
// getResult().
package com.google.android.gms.tasks;

public final class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
