// Stand-in for the OneDrive SDK's IExecutors: where callbacks run (here: the main looper).
package com.onedrive.sdk.concurrency;

public interface IExecutors {
    void performOnForeground(Runnable runnable);
}
