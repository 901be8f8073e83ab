/*
 * Sets up the process at start. onCreate records the launch time, restores the server settings,
 * flags first installs and weak devices, configures the image loader, registers session tracking
 * and starts background uploads. Static flags hold start-up and session state; the lifecycle
 * callbacks and onUserLeaveHint change it. Work can run on the main looper, after a delay, or on a
 * four-thread pool. runWhenReady holds work until onCreate finishes and then hands it to the pool.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrolix.imageloader.core.AppImageDownloader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.zalrolix.MyDealsManager;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.secure.SecurePreferences;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.UploadManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application. It keeps the last created instance for the app's singletons, runs work on the
 * main looper or on a background pool, and holds the launch and session state the screens read.
 */
public class PurpleRainApp extends Application {
    private static final String TAG = "PurpleRainApp";
    private static final String INSTALL_PREFERENCES = "purplerain_install";
    private static final String KEY_INSTALLED = "installed";

    /**
     * Set in the constructor and again in onCreate. The static helpers here and
     * NotificationDialogHelper use it as their Context, so it is null before the application
     * object exists.
     */
    private static PurpleRainApp lastInstance;

    /** Process start, set when the class is loaded. */
    public static long appStartTime = System.currentTimeMillis();
    /** Set when the application object is created. */
    public static long launchStartTime = System.currentTimeMillis();
    /** True while one of the app's activities is in front. */
    public static boolean sessionActive = false;
    /** True once onCreate has finished. */
    public static boolean appInitialized = false;
    /** True once the first session ended (the user left the app). */
    public static boolean launchFinished = false;
    /** True once the app may call its server APIs (after start-up). */
    public static boolean canInvokeApis = false;
    public static boolean autoLoginDone = false;
    public static boolean isCacheEnabled = true;
    public static boolean isPoorDevice = false;
    public static boolean isLowMemoryDevice = false;

    /**
     * Stays 0 until setHeightStatusBar is called.
     */
    private static int heightStatusBar = 0;
    private static RefWatcher refWatcher;

    /** True when no earlier start of this install was recorded. */
    public boolean isNewInstall = false;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most four tasks run at once; further ones wait in the pool's queue. Nothing here shuts
     * the pool down.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(4);
    /**
     * Holds work handed to runWhenReady before onCreate ends. It is guarded by its own monitor and
     * emptied once, in onCreate.
     */
    private final List<Runnable> pendingUntilReady = new ArrayList<>();
    private boolean autoLoginChecked = false;
    private boolean facebookInitialized = false;

    public PurpleRainApp() {
        lastInstance = this;
    }

    public static PurpleRainApp getLastInstance() {
        return lastInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastInstance = this;
        // Overwrites the class-load value, so launchStartTime minus appStartTime is the time from
        // class loading to onCreate.
        launchStartTime = System.currentTimeMillis();
        AppContext.init(this);
        setUpServer();
        // The promo overlay logger makes this install's id at its first use; every request
        // carries the id, the start's first ones too.
        PromoOverlayLogger.getInstance();

        // A private preferences flag survives restarts but not a data clear or a reinstall, so
        // only the first start after one of those sees isNewInstall true.
        SharedPreferences install = getSharedPreferences(INSTALL_PREFERENCES, Context.MODE_PRIVATE);
        isNewInstall = !install.getBoolean(KEY_INSTALLED, false);
        if (isNewInstall) {
            install.edit().putBoolean(KEY_INSTALLED, true).apply();
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            isLowMemoryDevice = activityManager.isLowRamDevice();
            // A device counts as poor when the system reports it as low-RAM, its per-app memory
            // class is 64 MB or less, or it has two or fewer cores. For example, class 128 with 4
            // cores is not poor, while class 64 is.
            isPoorDevice = isLowMemoryDevice || activityManager.getMemoryClass() <= 64
                    || Runtime.getRuntime().availableProcessors() <= 2;
        }

        // The image loader is process-wide; the check skips a second init. Weak devices get two
        // download threads instead of three.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                    .threadPoolSize(isPoorDevice ? 2 : 3)
                    .imageDownloader(new AppImageDownloader(this))
                    .build());
        }

        // Of these callbacks, only onActivityResumed does anything: it sets sessionActive.
        registerActivityLifecycleCallbacks(new SessionCallbacks());
        // Picked photos upload in the background from the start on, not only from the upload screen.
        UploadManager.sharedInstance().startUploading();

        // canInvokeApis turns true here, so invokeAPIsOnAppResume does nothing until onCreate has
        // run.
        appInitialized = true;
        canInvokeApis = true;
        List<Runnable> ready;
        // The queue is copied and cleared under the lock, then the tasks are submitted outside it,
        // so runWhenReady is not blocked meanwhile; each queued task runs once.
        synchronized (pendingUntilReady) {
            ready = new ArrayList<>(pendingUntilReady);
            pendingUntilReady.clear();
        }
        for (Runnable runnable : ready) {
            runInBackground(runnable);
        }
    }

    /**
     * The app's version goes into its client id; the server kind chosen in the developer settings
     * (or by the wrenda.server system property) gives the addresses the common library calls.
     */
    private void setUpServer() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ServerConfig.setVersionName(info.versionName);
            ServerConfig.setVersionCode(String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("PurpleRainApp", "no package info: " + e);
        }
        ServerConfig.restoreServerKind();
    }

    // ---- runners ----

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs at once, inline; from any other thread it is posted and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void runInBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    /** Runs the work in the background once the app has finished starting. */
    public void runWhenReady(Runnable runnable) {
        // onCreate sets appInitialized before it drains the queue. So a task either enters the
        // queue before that drain or sees the flag and goes straight to the pool.
        synchronized (pendingUntilReady) {
            if (!appInitialized) {
                pendingUntilReady.add(runnable);
                return;
            }
        }
        runInBackground(runnable);
    }

    // ---- storage ----

    public String getCachePath() {
        // Returns null only when the system gives no cache directory; otherwise it tries mkdirs
        // when the directory is missing, then returns the path.
        File dir = getCacheDir();
        if (dir == null) {
            return null;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public SecurePreferences getSecureHelper(String name) {
        return new SecurePreferences(this, name);
    }

    // ---- device ----

    public boolean isTablet() {
        // A tablet here means the smallest width, in either orientation, is at least 600 dp.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isLargeScreen() {
        // Masks out the screen size bits; large and xlarge both pass, because the size constants
        // are ordered by size.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The diagonal of the whole display in inches, system bars included. */
    public double getRealDiagonalInches() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            // Without a window manager, the resource metrics are used instead of the real ones.
            metrics = getResources().getDisplayMetrics();
        }
        // Each axis is pixels over physical dpi, then Pythagoras gives the diagonal. For example,
        // 1080 by 1920 pixels at 440 dpi gives 2.45 and 4.36 inches, about 5.0 inches diagonal.
        double widthInches = metrics.widthPixels / (double) metrics.xdpi;
        double heightInches = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }

    public static void setHeightStatusBar(int height) {
        heightStatusBar = height;
    }

    public static int getHeightStatusBar() {
        return heightStatusBar;
    }

    // ---- start-up and session ----

    /** Auto login runs once a process. */
    public boolean shouldAutoLogin() {
        // Reads a per-instance flag. With one application object per process, this stays true
        // until markAutoLoginChecked is called.
        return !autoLoginChecked;
    }

    public void markAutoLoginChecked() {
        autoLoginChecked = true;
    }

    public void checkFacebookInitialized() {
        // Initializes when this object has not done so yet, or when the SDK reports it is not
        // initialized; otherwise a repeated call does nothing.
        if (!facebookInitialized || !FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            facebookInitialized = true;
        }
    }

    /** Called when the user leaves one of the app's activities for another app. */
    public static void onUserLeaveHint() {
        // sessionActive turns true again only on the next resumed activity; nothing here sets
        // launchFinished back to false.
        sessionActive = false;
        launchFinished = true;
    }

    /** Registers the device and fetches its promo overlay. */
    public static void deviceRegisterAndGetPromo() {
        PromoOverlayManager.getInstance().requestRegisterPromo();
    }

    /** Re-runs the merged start requests (register, preferences, ab, customer). */
    public static void invokeAPIsOnAppResume() {
        if (!canInvokeApis) {
            return;
        }
        BaseStartActivity.requestMultiData(true);
    }

    public static MyDealsManager.LibConfig getFPLibConfig() {
        return new MyDealsManager.LibConfig(getLastInstance());
    }

    /** Options for thumbnails: local files are decoded from disk, remote ones also cached on disk. */
    public static DisplayImageOptions getThumbnailDisplayOptions(boolean isLocalImage) {
        // Remote thumbnails are cached on disk and local files are not; EXIF orientation is read
        // only for local files. Decoding uses power-of-two subsampling. Weak devices use RGB_565
        // at 2 bytes per pixel instead of 4, so a 1000 by 1000 bitmap takes about 2 MB rather than
        // 4 MB.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(!isLocalImage)
                .considerExifParams(isLocalImage)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(isPoorDevice ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888)
                .build();
    }

    public static synchronized RefWatcher getRefWatcher() {
        if (refWatcher == null) {
            refWatcher = new RefWatcher();
        }
        return refWatcher;
    }

    /**
     * Watches objects that should soon be collected (detached fragments) and logs the ones still
     * reachable after a delay and a collection.
     */
    public static class RefWatcher {
        private static final long CHECK_DELAY_MILLIS = 5000L;

        public void watch(Object watched) {
            if (watched == null || lastInstance == null) {
                return;
            }
            // Only a weak reference and the class name are captured, so the pending check does not
            // itself keep the object alive.
            final WeakReference<Object> reference = new WeakReference<>(watched);
            final String name = watched.getClass().getName();
            // After five seconds on the main thread, the check moves to the pool, so the forced
            // collection does not run on the UI thread.
            lastInstance.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastInstance.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (reference.get() == null) {
                                return;
                            }
                            // gc is only a request. An object still referenced after it may yet be
                            // collected later, so the warning means probable retention, not
                            // certain.
                            Runtime.getRuntime().gc();
                            if (reference.get() != null) {
                                Logger.w(TAG, "still reachable after detach: " + name);
                            }
                        }
                    });
                }
            }, CHECK_DELAY_MILLIS);
        }
    }

    private class SessionCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            sessionActive = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
