/*
 * Static helpers grouped in nested classes. DeviceInfo converts sizes and reads screen metrics,
 * mostly by delegating to DisplayUtils. RootDetector checks for root off the main thread, and
 * PaymentManager reads and writes UTF-8 text files under the app's files folder. No state is kept
 * between calls. Methods without a Context use the system resources' display metrics rather than
 * any window's.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Device helpers: screen metrics, keyboard, root check and small files in internal storage. */
public class DeviceUtils {

    public static DisplayUtils.DeviceType checkDeviceType(Context context) {
        return DisplayUtils.checkDeviceType(context);
    }

    public static int dp2px(float dp) {
        // Uses the system metrics, unlike DisplayUtils.dipToPixels, which uses a given context. At
        // density 2.75, 10dp is 27.5 and rounds to 28.
        return DeviceInfo.dp2px(dp);
    }

    /** Screen metrics and keyboard; sizes without a context use the system display metrics. */
    public static class DeviceInfo {

        public static int dp2px(float dp) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
        }

        public static int sp2px(float sp) {
            // Scaled by the system font scale as well as by density.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
        }

        public static DisplayUtils.DeviceType checkDeviceType(Context context) {
            return DisplayUtils.checkDeviceType(context);
        }

        public static int getScreenWidth() {
            // Reads the system resources' metrics and does not look at any window.
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        public static int getScreenWidth(Context context) {
            return DisplayUtils.getScreenWidth(context);
        }

        public static int getScreenHeight(Context context) {
            return DisplayUtils.getScreenHeight(context);
        }

        public static boolean isScreenLandscape(Context context) {
            return DisplayUtils.isScreenLandScape(context);
        }

        public static Size getScreenSize(Context context) {
            return DisplayUtils.getScreenSize(context);
        }

        /** The full size of the display, system bars included. */
        public static SizeF getRealScreenSize() {
            // When AppContext has no application or there is no window service, the size comes
            // from the system metrics instead of getRealMetrics.
            Context context = AppContext.getApplication();
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = context != null ? (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) : null;
            if (wm != null) {
                wm.getDefaultDisplay().getRealMetrics(dm);
            } else {
                dm = Resources.getSystem().getDisplayMetrics();
            }
            return new SizeF(dm.widthPixels, dm.heightPixels);
        }

        public static void hideSoftKeyboard(Activity activity) {
            if (activity == null) {
                return;
            }
            View focus = activity.getCurrentFocus();
            // With no focused view, the decor view's window token is used, so the keyboard is
            // still hidden for this window.
            DisplayUtils.hideSoftKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
        }

        public static void hideSoftKeyboard(Context context, View view) {
            DisplayUtils.hideSoftKeyboard(context, view);
        }
    }

    /** Checks in the background whether the device is rooted. */
    public static class RootDetector {

        public interface Callback {
            void onResult(boolean rooted);
        }

        private static final String[] SU_PATHS = {
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
                "/system/bin/.ext/.su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
                "/system/app/Superuser.apk"
        };

        /** Runs the check on a background thread and reports on the main thread. */
        public static void isRoot(final Callback callback) {
            // The Handler is bound to the main looper, so the callback runs on the UI thread
            // whichever thread called isRoot.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each call starts a new thread and repeats the file checks; no result is
                    // cached.
                    final boolean rooted = checkRoot();
                    if (callback != null) {
                        // A null callback still runs the check but reports nothing.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(rooted);
                            }
                        });
                    }
                }
            }, "RootDetector").start();
        }

        static boolean checkRoot() {
            String tags = Build.TAGS;
            // A build whose tags contain test-keys counts as rooted before any file is checked.
            if (tags != null && tags.contains("test-keys")) {
                return true;
            }
            for (String path : SU_PATHS) {
                // Any one listed path existing is enough; the order only affects how soon the loop
                // stops.
                if (new File(path).exists()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Small text files in the app's internal files folder (e.g. the cached price table). */
    public static class PaymentManager {

        /** The file's text, or null when there is no such file. */
        public static String getFromInternalStorage(Context context, String fileName) {
            // fileName is relative to getFilesDir, so a name with folders reads from a subfolder.
            File file = new File(context.getFilesDir(), fileName);
            if (!file.isFile()) {
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from the file length at the time of reading.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                // read may return fewer bytes than asked for, so it loops; if the file shrank
                // meanwhile, only the bytes actually read are decoded.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(data, 0, read, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.e("DeviceUtils", "getFromInternalStorage: " + e);
                return null;
            }
        }

        public static boolean saveToInternalStorage(Context context, String fileName, String text) {
            File file = new File(context.getFilesDir(), fileName);
            if (file.getParentFile() != null) {
                // Parent folders are created for names with a path; the result of mkdirs is not
                // checked, and a failure shows up as the IOException below.
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                // Overwrites any existing file, and null text writes an empty file.
                out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                Logger.e("DeviceUtils", "saveToInternalStorage: " + e);
                return false;
            }
        }
    }
}
