/*
 * Runs work on AsyncTask's shared thread pool instead of its default serial executor, so one long
 * task does not hold up the next.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.os.AsyncTask;

/** Starts async tasks and runnables on the shared thread pool, so they run side by side. */
public class TaskExecutor {

    public static void execute(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
