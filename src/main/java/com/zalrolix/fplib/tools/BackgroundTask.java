/*
 * Replaces AsyncTask with a shared cached thread pool and a main-looper Handler. The steps take
 * and return nothing, so results pass through fields of the subclass.
 */
package com.zalrolix.fplib.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work run off the main thread between two main-thread steps: onPreExecute runs at once on the
 * calling thread, doInBackground on a worker, then onPostExecute on the main thread. Each
 * publishProgress from the worker reaches onProgressUpdate on the main thread.
 */
public abstract class BackgroundTask {
    /**
     * Each execute takes an idle or new thread, so tasks run at the same time and in no fixed
     * order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract void doInBackground();

    protected void onPostExecute() {
    }

    protected void onProgressUpdate(Object object) {
    }

    protected final void publishProgress(final Object object) {
        // Uses the same Handler as onPostExecute, so updates posted earlier by the worker reach
        // the main thread before it.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(object);
            }
        });
    }

    public void execute() {
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doInBackground();
                } finally {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute();
                        }
                    });
                }
            }
        });
    }
}
