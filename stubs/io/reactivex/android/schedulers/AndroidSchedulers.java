// Stand-in for io.reactivex.android.schedulers.AndroidSchedulers (RxAndroid 2 AAR): the main
// thread scheduler, RxJava's Schedulers.from over an executor that posts to the main Looper.
package io.reactivex.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

public final class AndroidSchedulers {
    private static final class Holder {
        static final Scheduler MAIN_THREAD = from(Looper.getMainLooper());
    }

    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        // RxAndroidPlugins is never consulted, unlike RxAndroid's mainThread, so a scheduler set
        // through its hooks has no effect here.
        return Holder.MAIN_THREAD;
    }

    public static Scheduler from(Looper looper) {
        final Handler handler = new Handler(looper);
        return Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        });
    }
}
