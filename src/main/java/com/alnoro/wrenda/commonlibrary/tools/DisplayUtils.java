/*
 * Static helpers for screen metrics and shape, keyboard and status bar, bitmaps, colour strings,
 * input checks, dates, device info and deep copies. The only shared state is lastDeviceType with
 * lastRatio. checkDeviceType measures the screen, classifies it and stores the nearest named
 * ratio. DeviceType.getRatio reads that back, but only after checkDeviceType has run and only for
 * the type it returned. Sizes go through getDisplayMetrics, which prefers an Activity's window
 * metrics. Most methods return false, null, "" or black on null or failed input instead of
 * throwing, and log through Logger.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Display, device and small conversion helpers used throughout the app. Sizes are converted
 * with the real display metrics of the given context.
 */
public class DisplayUtils {

    /** The shape class of the screen, by the ratio of its long side to its short side. */
    public enum DeviceType {
        /** An ordinary phone screen (3:2 to 16:9). */
        DEFAULT("16/9"),
        /** A tall phone screen, about 1:2 (18:9 and longer). */
        PHONE_1x2("18/9"),
        /** A tablet-like screen, about 3:4. */
        PAD_3x4("4/3");

        private final String nominalRatio;

        DeviceType(String nominalRatio) {
            this.nominalRatio = nominalRatio;
        }

        /**
         * The screen ratio, long side to short ("16/10", "16/9", ...): the measured one when this
         * is the type the screen was last found to be, else the type's usual ratio.
         */
        public String getRatio() {
            // Reads the values checkDeviceType stored. After a 2400x1080 screen is typed PHONE_1x2
            // with "20/9", PHONE_1x2.getRatio() returns "20/9" while DEFAULT.getRatio() still
            // returns "16/9".
            return this == lastDeviceType && lastRatio != null ? lastRatio : nominalRatio;
        }
    }

    /**
     * Parallel arrays: RATIO_NAMES[i] labels RATIO_VALUES[i], so both must keep the same length
     * and order.
     */
    private static final String[] RATIO_NAMES = {"4/3", "3/2", "16/10", "5/3", "16/9", "18/9", "19.5/9", "20/9"};
    private static final float[] RATIO_VALUES = {4f / 3, 3f / 2, 16f / 10, 5f / 3, 16f / 9, 18f / 9, 19.5f / 9, 20f / 9};
    /**
     * Written together by checkDeviceType and read by getRatio; volatile makes the latest write to
     * each visible to other threads.
     */
    private static volatile DeviceType lastDeviceType;
    private static volatile String lastRatio;

    /** E-mail pattern that also accepts the Polish letters. */
    public static final String PL_EMAIL_PATTERN =
            "[a-zA-Z0-9ąćęłńóśźżĄĆĘŁŃÓŚŹŻ+._%\\-]{1,256}@[a-zA-Z0-9ąćęłńóśźżĄĆĘŁŃÓŚŹŻ][a-zA-Z0-9ąćęłńóśźżĄĆĘŁŃÓŚŹŻ\\-]{0,64}(\\.[a-zA-Z0-9ąćęłńóśźżĄĆĘŁŃÓŚŹŻ][a-zA-Z0-9ąćęłńóśźżĄĆĘŁŃÓŚŹŻ\\-]{0,25})+";
    public static final String EMAIL_REGEX_PL = PL_EMAIL_PATTERN;
    public static final String POLISH_LETTERS = PL_EMAIL_PATTERN;

    /**
     * Default for isValidEmailPattern: 1 to 256 local characters, then a domain label starting
     * with a letter or digit, then at least one dot-separated part.
     */
    private static final String EMAIL_PATTERN =
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

    // ---- sizes -------------------------------------------------------------------------------

    public static int dipToPixels(Context context, float dip) {
        // Uses the metrics of the given context: at density 3.0, 16dp gives 48 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics(context)));
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics(context)));
    }

    /**
     * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static int mathRound2Int(double value) {
        return (int) Math.round(value);
    }

    /** A size given in dp for a 360dp wide screen, scaled to this screen's short side. */
    public static int getAdaptiveSize(Context context, int dpOn360) {
        DisplayMetrics dm = getDisplayMetrics(context);
        // Using the short side keeps the result the same in portrait and landscape. On a 1080x2340
        // screen, 24 gives 1080 * 24 / 360 = 72 px.
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return Math.round(shortSide * dpOn360 / 360f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // An Activity's metrics come from its window's display; any other context uses its
        // resources' metrics. A null context throws a NullPointerException here.
        if (context instanceof Activity) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm;
        }
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    public static Size getScreenSize(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isScreenLandScape(Context context) {
        if (context == null) {
            return false;
        }
        DisplayMetrics dm = getDisplayMetrics(context);
        return dm.widthPixels > dm.heightPixels;
    }

    public static DeviceType checkDeviceType(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        // The sides are sorted first, so orientation does not change the result.
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // A zero-sized display returns DEFAULT without touching the stored ratio and without
        // dividing by zero.
        if (shortSide <= 0) {
            return DeviceType.DEFAULT;
        }
        float ratio = (float) longSide / shortSide;
        DeviceType type;
        // Below 1.45 is PAD_3x4 (4:3 is 1.333, while 3:2 at 1.5 is not). From 1.9 up is PHONE_1x2
        // (18:9 is 2.0). Everything between is DEFAULT (16:10 is 1.6, 16:9 is 1.778).
        if (ratio < 1.45f) {
            type = DeviceType.PAD_3x4;
        } else if (ratio >= 1.9f) {
            type = DeviceType.PHONE_1x2;
        } else {
            type = DeviceType.DEFAULT;
        }
        int nearest = 0;
        // Finds the nearest named ratio by absolute difference, and the earlier entry wins a tie.
        // A 2340x1080 screen is 2.167, which matches 19.5/9 rather than 20/9.
        for (int i = 1; i < RATIO_VALUES.length; i++) {
            if (Math.abs(RATIO_VALUES[i] - ratio) < Math.abs(RATIO_VALUES[nearest] - ratio)) {
                nearest = i;
            }
        }
        // Overwritten on every call, so getRatio reflects the most recently measured screen.
        lastRatio = RATIO_NAMES[nearest];
        lastDeviceType = type;
        return type;
    }

    /** Lets a content view take the whole screen width on phones and 80% of it on large screens. */
    public static void setContentWidth(View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // This calls checkDeviceType, which also updates the stored ratio. Only PAD_3x4 gets a
        // fixed width: 1536 px wide gives 1228.8, which rounds to 1229.
        if (checkDeviceType(context) == DeviceType.PAD_3x4) {
            DisplayMetrics dm = getDisplayMetrics(context);
            params.width = Math.round(dm.widthPixels * 0.8f);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Setting the params back makes the view request a new layout with the changed width.
        view.setLayoutParams(params);
    }

    // ---- status bar and keyboard ------------------------------------------------------------

    public static int getStatusHeight(Context context) {
        // Looks up the platform's status bar dimension by name and gives 0 when no such resource
        // exists.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isStatusBarShown(Context context) {
        if (context instanceof Activity) {
            // Only the fullscreen window flag is checked; a context that is not an Activity is
            // taken to show the bar.
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        }
        return true;
    }

    public static void hideStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // Adds the flag to the window; nothing in this class clears it again.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view's window token names the window whose keyboard is hidden, and a detached
            // view has no token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Focus is requested first, because the input method is shown for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void toggleSoftKeyboard(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Shows the keyboard when it is hidden and hides it when it is shown.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    // ---- views and bitmaps -------------------------------------------------------------------

    public static void setBackgroundResource(Context context, View view, int resId) {
        // A resId of 0 is skipped, which leaves the current background in place.
        if (view != null && resId != 0) {
            view.setBackgroundResource(resId);
        }
    }

    public static void setImageResource(Context context, ImageView view, int resId) {
        if (view != null && resId != 0) {
            view.setImageResource(resId);
        }
    }

    /** The child view that shows the given adapter position, or null while it is off screen. */
    public static View getChildAtPosition(AbsListView view, int position) {
        // An AbsListView's children are only its visible rows, so the position is offset by the
        // first visible one: position 12 with first visible 10 is child 2.
        int index = position - view.getFirstVisiblePosition();
        if (index < 0 || index >= view.getChildCount()) {
            return null;
        }
        return view.getChildAt(index);
    }

    /**
     * Draws the view into a bitmap of the given size. bgColor -1 fills white first, -2 leaves
     * it transparent, any other value is drawn as the background colour.
     */
    public static Bitmap getCachedBmpOfView(View view, int width, int height, int bgColor) {
        // Returns null for a null view or a non-positive size, and also when memory runs out
        // below.
        if (view == null || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // -1 is also the int value of Color.WHITE, so both branches would fill white.
            if (bgColor == -1) {
                canvas.drawColor(Color.WHITE);
            } else if (bgColor != -2) {
                canvas.drawColor(bgColor);
            }
            // A view that is already laid out is scaled to fit, so a 540-wide view in a 1080-wide
            // bitmap draws at 2x. A view that is not laid out is measured and laid out at exactly
            // the bitmap size instead, which sets its bounds.
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
            } else {
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, width, height);
            }
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Logger.e("DisplayUtils", "getCachedBmpOfView: " + e);
            return null;
        }
    }

    /** The bitmap mirrored left to right. */
    public static Bitmap getBitmapFlipper(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // preScale(-1, 1) mirrors horizontally, and createBitmap places the mirrored result back
        // inside the bitmap's bounds, with filtering on.
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as JPEG; returns the path, or "" when it could not be written. */
    public static String convertBitmapToJpgFile(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return "";
        }
        File file = new File(path);
        // Missing parent folders are created first; a failed mkdirs surfaces as an exception when
        // the stream opens.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encodes at JPEG quality 90; a false result from compress also returns "".
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return "";
            }
            out.flush();
            return path;
        } catch (Exception e) {
            Logger.e("DisplayUtils", "convertBitmapToJpgFile: " + e);
            return "";
        }
    }

    /** The pixel size of an image file, read from its header only. */
    public static SizeF decodeBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds, so no pixel memory is allocated. An unreadable file leaves
        // outWidth and outHeight at -1, which are clamped to 0 here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new SizeF(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    // ---- colours -----------------------------------------------------------------------------

    /** Parses "#RRGGBB", "RRGGBB", "#AARRGGBB" or "#RGB"; an unreadable string gives black. */
    public static int colorWithHexString(String hex) {
        if (hex == null) {
            return Color.BLACK;
        }
        String s = hex.trim();
        // A "#" or "0x" prefix is removed before the length checks.
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        if (s.length() == 3) {
            // The short form doubles each digit, so "#F80" becomes "FF8800".
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        }
        try {
            if (s.length() == 6) {
                // Six digits get opaque alpha. Parsing as long lets eight-digit values above
                // 7FFFFFFF parse, and the cast keeps the low 32 bits, so "80FF0000" is
                // half-transparent red.
                return (int) (0xFF000000L | Long.parseLong(s, 16));
            } else if (s.length() == 8) {
                return (int) Long.parseLong(s, 16);
            }
        } catch (NumberFormatException e) {
            Logger.e("DisplayUtils", "colorWithHexString: " + hex);
        }
        // Any other length, such as 4 or 5 digits, falls through to black without logging.
        return Color.BLACK;
    }

    /** "#RRGGBB" for an opaque colour, "#AARRGGBB" otherwise. */
    public static String hexStringForColor(int color) {
        if (Color.alpha(color) == 0xFF) {
            // The mask drops the alpha so an opaque colour prints six digits: 0xFF336699 gives
            // "#336699", and 0x80336699 gives "#80336699".
            return String.format("#%06X", color & 0xFFFFFF);
        }
        return String.format("#%08X", color);
    }

    public static boolean isLightColor(int color) {
        // Uses the same weights as ColorDetector, divided by 255, so "light" means a mean above
        // 127.5: mid grey 128 is light and 127 is not.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    public static boolean arrayContains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    // ---- text --------------------------------------------------------------------------------

    public static boolean isValidEmailPattern(CharSequence email, String pattern) {
        if (email == null) {
            return false;
        }
        String text = email.toString().trim();
        // The whole trimmed text must match; a null pattern falls back to EMAIL_PATTERN, and the
        // pattern is compiled on every call.
        return Pattern.compile(pattern != null ? pattern : EMAIL_PATTERN).matcher(text).matches();
    }

    /** True if the text holds an emoji (or another pictograph outside the text planes). */
    public static boolean isEmojiString(String text) {
        if (text == null) {
            return false;
        }
        // Steps by code point, so a surrogate pair is checked as one character.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isEmojiCodePoint(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    static boolean isEmojiCodePoint(int cp) {
        // Covers symbol and pictograph ranges, variation selectors, the zero-width joiner and the
        // keycap mark. The surrogate range can only match a lone surrogate, because codePointAt
        // joins valid pairs.
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF)
                || (cp >= 0x2B00 && cp <= 0x2BFF)
                || (cp >= 0xFE00 && cp <= 0xFE0F)
                || cp == 0x200D || cp == 0x20E3
                || (cp >= 0xD800 && cp <= 0xDFFF);
    }

    /** Luhn check of a card number; spaces and dashes are ignored. */
    public static boolean isValidLuhnCreditCard(String number) {
        if (number == null) {
            return false;
        }
        String digits = number.replaceAll("[\\s-]", "");
        // After spaces and dashes are removed, fewer than 12 characters or any non-digit fails.
        if (digits.length() < 12 || !digits.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        // Works from the rightmost digit, doubling every second one; a doubled 8 is 16 and counts
        // as 16 - 9 = 7.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean fallback) {
        return com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper.optBoolean(json, key, fallback);
    }

    // ---- dates -------------------------------------------------------------------------------

    /** The year (first) and zero-based month (second) of a time in milliseconds. */
    public static Pair<Integer, Integer> getMonthAndYear(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return new Pair<>(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /** Midnight of the first day of a month; month runs from 1 to 12. */
    public static Date calculateDateByYearAndMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() also zeroes the milliseconds, which set() leaves alone. Subtracting 1 converts
        // to Calendar's zero-based months, so month 1 is January.
        calendar.clear();
        calendar.set(year, month - 1, 1, 0, 0, 0);
        return calendar.getTime();
    }

    // ---- device and app ----------------------------------------------------------------------

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /** "WIFI", "MOBILE" and so on, or "NONE" without a connection. */
    public static String connectionType(Context context) {
        if (context == null) {
            return "NONE";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Having no active network and having one that is not yet connected both give "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // getTypeName gives names such as "WIFI" or "MOBILE".
        return info.getTypeName();
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The version name with the version code, e.g. "5.2.0 (520)". */
    public static String getAppFullVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Exceptions, such as a package that cannot be found, return "".
            return info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOSInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getReadableOsInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", " + getOSInfo();
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    public static void deleteAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means the removal is not waited for; flush then writes the cookie
        // store to storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** Restarts the app from its launcher activity in a new task. */
    public static void launchMainLauncherActivity(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // Without a launch intent, the method returns and leaves the app as it is.
        if (intent == null) {
            return;
        }
        // NEW_TASK with CLEAR_TASK removes the existing task's activities so the launcher activity
        // starts fresh, and the calling activity then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // ---- copies ------------------------------------------------------------------------------

    /** A deep copy through a Parcel. */
    public static <T extends Parcelable> T copy(T source, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            source.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it is rewound before the creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even if writing or creating
            // throws.
            parcel.recycle();
        }
    }

    /** A deep copy through Java serialization, or null when the object cannot be copied. */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copySerializable(T source) {
        if (source == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The object stream is closed before its bytes are taken, so everything written is
            // flushed into them.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(source);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (Exception e) {
            // Any failure, such as a field that cannot be serialized or a failed read, returns
            // null.
            Logger.e("DisplayUtils", "copySerializable: " + e);
            return null;
        }
    }
}
