/*
 * Registers the application with AppContext in onCreate and gives the library a main-thread
 * runner. wrap lets AppContext treat any Application as a BaseApplication. It does this by
 * building one whose base context is the real application, so context calls go through to it.
 */
package com.alnoro.wrenda.commonlibrary.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

/**
 * The application as the library sees it. An app whose Application extends this class is known
 * to the library from onCreate on; for any other Application, {@link #wrap} gives a view of it
 * that adds {@link #runOnUiThread}.
 */
public class BaseApplication extends Application {

    /**
     * Bound to the main looper when the class loads, so posting works from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
    }

    /** Runs the action now when called on the main thread, else posts it to the main thread. */
    public void runOnUiThread(Runnable action) {
        // Comparing loopers tells the main thread apart; there the action runs at once and
        // synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /** A BaseApplication that forwards everything to the given application context. */
    public static BaseApplication wrap(Application application) {
        if (application instanceof BaseApplication) {
            return (BaseApplication) application;
        }
        BaseApplication wrapper = new BaseApplication();
        wrapper.attachBaseContext(application);
        return wrapper;
    }

    @Override
    public Context getApplicationContext() {
        // For a wrapper the base is the real application, so its application context is returned,
        // not the wrapper.
        Context base = getBaseContext();
        return base != null ? base.getApplicationContext() : super.getApplicationContext();
    }
}
