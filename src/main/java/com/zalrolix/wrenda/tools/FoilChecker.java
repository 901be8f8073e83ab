/*
 * Static helpers for the photo-book screens: sizing and building framed cover thumbnails, building
 * non-interactive page previews, parsing server date strings, checking foil covers and showing the
 * foil dialog, plus small view and screen utilities. The cover builders and updatePageViewParam
 * share one geometry: an outer frame of the given width, and an inner page inset by SQ_COVER_W and
 * SQ_COVER_H on the left and top and by SQ_COVER_GAP and SQ_COVER_GAP2 on the right and bottom,
 * with its height taken from the book's page ratio. Each sizing method calls
 * DimensionHelper.applyArrangeScale before it reads any ratio or drawable. The class's only
 * mutable state is the two cached browser header strings. Many deprecated members pass straight
 * through to library helpers.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.apps.InstalledAppChecker;
import com.alnoro.wrenda.commonlibrary.tools.device.DeviceInfo;
import com.alnoro.wrenda.commonlibrary.tools.device.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.exceptions.ExceptionFormatter;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;
import com.alnoro.wrenda.commonlibrary.tools.network.NetworkHelper;
import com.alnoro.wrenda.commonlibrary.tools.text.TextSanitizer;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.myprojects.InterceptorEventFrameLayout;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class FoilChecker {


    private final static String logTag = "s";

    // == 結構與生命週期 ==
    protected FoilChecker() {
    }

    // == 訪問方法 ==

    @Deprecated
    public static File getExternalCacheDir(Context context) {
        return DeviceUtils.getExternalCacheDir(context);
    }

    /**
     * Lazily filled from AppPreferences by the getters below. Once a non-empty value is read, it
     * stays cached for the life of the process, so a later change to the stored preference is not
     * seen.
     */
    private static String browserAcceptHeader = null;
    private static String browserUserAgent = null;

    public static String getBrowserInfoAcceptHeader() {
        // The preference is read again while the cache is null or empty. A missing key therefore
        // returns null, and the lookup is retried on every call until a value appears.
        if (browserAcceptHeader == null || browserAcceptHeader.isEmpty()) {
            browserAcceptHeader = AppPreferences.instance().getString("acceptHeader", null);
        }
        return browserAcceptHeader;
    }


    public static String getBrowserInfoUserAgent() {

        if (browserUserAgent == null || browserUserAgent.isEmpty()) {
            browserUserAgent = AppPreferences.instance().getString("userAgent", null);
        }
        return browserUserAgent;
    }


    /**
     * Compares versions numerically as floats, not part by part. For example, "1.10" against "1.9"
     * gives 1.1 < 1.9, so the result is -1. The result is 1 when bookVersion is greater, -1 when
     * it is smaller, and 0 when they are equal or when either string fails to parse as a number.
     */
    public static int compareBookVersion(String bookVersion, String latestVersion) {
        int compareVersion = 0;
        try {
            float bv = Float.parseFloat(bookVersion);
            float lv = Float.parseFloat(latestVersion);
            if (Float.compare(bv, lv) > 0) {
                // current
                compareVersion = 1;
            } else if (Float.compare(bv, lv) < 0) {
                // upgrade
                compareVersion = -1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return compareVersion;
    }

    @Deprecated
    public static String removeEmoji(String source) {
        return TextSanitizer.removeEmoji(source);
    }

    @Deprecated
    public static String filterBaseOnCodePoint(String originText, String start, String end,
                                               ArrayList<HashMap<String, Integer>> exceptionCodePointList) {
        return TextSanitizer.filterBaseOnCodePoint(originText, start, end, exceptionCodePointList);
    }

    @Deprecated
    public static String removeIllegalCharactor(String source) {
        return TextSanitizer.removeIllegalCharactor(source);
    }

    private static float getPageRatio(String photoid) {
        return DimensionHelper.getInstance().getCurrentPageRatio();
    }

    /**
     * Returns the inner page width left after the frame's left inset and right gap are removed
     * from the outer thumbnail width. The scale is applied first, so later ratio and drawable
     * lookups match this width.
     */
    public static int caculatePageViewWidth(boolean square, int defaultthumbnailWidth, String photoid) {
        DimensionHelper.getInstance().applyArrangeScale(square, defaultthumbnailWidth, photoid);

        return defaultthumbnailWidth - PhotoBookArrangeAdapter.SQ_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_GAP;
    }



    /**
     * The height is the given inner page width times DimensionHelper's current page ratio,
     * truncated to an int. For example, a width of 270 with a ratio of 1.4 gives 378.
     */
    public static int caculatePageViewHeight(boolean normal, int defaultthumbnailWidth, int pageWidth, String photoid) {
        DimensionHelper.getInstance().applyArrangeScale(normal, defaultthumbnailWidth, photoid);

        float pageRatio = getPageRatio(photoid);
        return (int) (pageWidth * pageRatio);
    }



    /**
     * Builds a framed cover: a background image sized to the outer frame, the thumbnail inset
     * inside it and, for a full page, an overlay drawn over the thumbnail. A null book is treated
     * as non-square.
     */
    public static View getPageViewFrontView(Context context, WDOrder.PurchasedBook book, View thumbnail, int defaultthumbnailWidth, boolean fullpage, String photoid){
        boolean square = book != null && book.isSquare();
        DimensionHelper.getInstance().applyArrangeScale(square, defaultthumbnailWidth, photoid);

        float r = DimensionHelper.getInstance().getBookPageRatio(book);
        // With illustrative values of width 300, SQ_COVER_W 20, SQ_COVER_GAP 10, SQ_COVER_H 15,
        // SQ_COVER_GAP2 5 and r 1.0, the inner width is 270 and the outer height is 270 + 20 =
        // 290.
        int defaultthumbnailHeight = (int) ((defaultthumbnailWidth - PhotoBookArrangeAdapter.SQ_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_GAP) * r + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2);
        int marginLeft = PhotoBookArrangeAdapter.SQ_COVER_W;
        int marginTop = PhotoBookArrangeAdapter.SQ_COVER_H;
        int marginRight = PhotoBookArrangeAdapter.SQ_COVER_GAP;
        int marginBottom = PhotoBookArrangeAdapter.SQ_COVER_GAP2;

        InterceptorEventFrameLayout parentLayout = new InterceptorEventFrameLayout(context);

        ImageView imageView = new ImageView(context);
        // updatePageViewParam later finds the background view through this id, so the id must stay
        // set.
        imageView.setId(R.id.bg_cover);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(DimensionHelper.getInstance().getDrawableId(context, "page_cover_front_bg", defaultthumbnailWidth, square));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(defaultthumbnailWidth, defaultthumbnailHeight);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        imageView.setLayoutParams(params);
        parentLayout.addView(imageView);

        // The thumbnail size is the outer size minus all four insets, which equals the inner width
        // by inner width times r. It is placed at the left and top insets.
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(defaultthumbnailWidth - marginLeft - marginRight, defaultthumbnailHeight - marginTop - marginBottom);
        params2.gravity = Gravity.LEFT | Gravity.TOP;
        params2.leftMargin = marginLeft;
        params2.topMargin = marginTop;
        parentLayout.addView(thumbnail, params2);

        // The overlay is added last and reuses the thumbnail's layout params, so it lies exactly
        // over the thumbnail and is drawn on top of it.
        if(fullpage){
            ImageView imageView2 = new ImageView(context);
            DisplayUtils.setBackgroundResource(context,imageView2,DimensionHelper.getInstance().getDrawableId(context, "page_cover_front", defaultthumbnailWidth, square));
            parentLayout.addView(imageView2, params2);
        }
        return parentLayout;
    }

    /**
     * Resizes a view built by getPageViewFrontView for a new width without rebuilding it.
     * coverLayout must contain a bg_cover ImageView and a page_view_thumbnail ImageView whose
     * layout params are MarginLayoutParams. Unlike the builders, this method needs a non-null
     * book, because isSquare is called on it directly.
     */
    public static void updatePageViewParam(WDOrder.PurchasedBook mPurchasedBook, ViewGroup coverLayout, int defaultthumbnailWidth, String photoid) {
        DimensionHelper.getInstance().applyArrangeScale(mPurchasedBook.isSquare(), defaultthumbnailWidth, photoid);


        ImageView imageView = coverLayout.findViewById(R.id.bg_cover);
        float r = DimensionHelper.getInstance().getBookPageRatio(mPurchasedBook);
        // The parameter is reused from here on as the inner page width, so the background width
        // below adds the margins back to restore the outer width.
        defaultthumbnailWidth = defaultthumbnailWidth - PhotoBookArrangeAdapter.SQ_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_GAP;
        int defaultthumbnailHeight = (int) (defaultthumbnailWidth * r + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2);
        int marginLeft = PhotoBookArrangeAdapter.SQ_COVER_W;
        int marginTop = PhotoBookArrangeAdapter.SQ_COVER_H;
        int marginRight = PhotoBookArrangeAdapter.SQ_COVER_GAP;
        int marginBottom = PhotoBookArrangeAdapter.SQ_COVER_GAP2;

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = defaultthumbnailWidth + marginLeft + marginRight;

        params.height = defaultthumbnailHeight;
        imageView.setLayoutParams(params);

        ImageView thumbnailImage = coverLayout.findViewById(R.id.page_view_thumbnail);

        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) thumbnailImage.getLayoutParams();
        params2.width = defaultthumbnailWidth;
        // This gives the same thumbnail height as the builder: the inner width times r, without
        // the top and bottom insets.
        params2.height = (int) (defaultthumbnailWidth * r);
        params2.leftMargin = marginLeft;
        params2.topMargin = marginTop;

        thumbnailImage.setLayoutParams(params2);

    }
    /**
     * Variant of the builder above that centers the inner page horizontally within pageWidth and
     * shifts the background frame with it.
     */
    public static View getPageViewFrontView(Context context, WDOrder.PurchasedBook book, View thumbnail, int defaultthumbnailWidth, int pageWidth, boolean fullpage, String photoid) {
        boolean square = book != null && book.isSquare();
        DimensionHelper.getInstance().applyArrangeScale(square, defaultthumbnailWidth, photoid);


        float r = DimensionHelper.getInstance().getBookPageRatio(book);
        int pageThumbnailWidth = defaultthumbnailWidth - PhotoBookArrangeAdapter.SQ_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_GAP;
        int defaultthumbnailHeight = (int) (pageThumbnailWidth * r + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2);
        int marginLeft = PhotoBookArrangeAdapter.SQ_COVER_W;
        int marginTop = PhotoBookArrangeAdapter.SQ_COVER_H;
        int marginRight = PhotoBookArrangeAdapter.SQ_COVER_GAP;
        int marginBottom = PhotoBookArrangeAdapter.SQ_COVER_GAP2;
        // The left margin becomes half of the spare horizontal space. For example, a pageWidth of
        // 400 and an inner width of 270 give a left margin of 65. If pageWidth is smaller than the
        // inner width, the margin is negative.
        float x = (pageWidth - pageThumbnailWidth) * 0.5f;
        marginLeft = (int) x;
        InterceptorEventFrameLayout parentLayout = new InterceptorEventFrameLayout(context);

        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.bg_cover);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(DimensionHelper.getInstance().getDrawableId(context, "page_cover_front_bg", defaultthumbnailWidth, square));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(defaultthumbnailWidth, defaultthumbnailHeight);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // The background starts SQ_COVER_W left of the centered page, so the frame's left border
        // still lines up with the page. With the example above and SQ_COVER_W 20, the background
        // starts at 45.
        params.leftMargin = marginLeft - PhotoBookArrangeAdapter.SQ_COVER_W;

        imageView.setLayoutParams(params);
        parentLayout.addView(imageView);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(pageThumbnailWidth, defaultthumbnailHeight - marginTop - marginBottom);
        params2.gravity = Gravity.LEFT | Gravity.TOP;
        params2.leftMargin = marginLeft;
        params2.topMargin = marginTop;
        parentLayout.addView(thumbnail, params2);

        if (fullpage) {
            ImageView imageView2 = new ImageView(context);
            DisplayUtils.setBackgroundResource(context, imageView2, DimensionHelper.getInstance().getDrawableId(context, "page_cover_front", defaultthumbnailWidth, square));
            parentLayout.addView(imageView2, params2);
        }
        return parentLayout;
    }


    /**
     * Returns null when wdPage is null or when createPageView returns null. Otherwise the page is
     * 300dp square, converted through the application instance rather than the passed context, and
     * made fully non-interactive before it is refreshed.
     */
    public static WDPageView getPageViewByWDPage(Context context,WDPage wdPage, WDPageView.PageViewListener mPageViewListener) {
        WDPageView wdPageView = null;
        if (wdPage != null) {
            wdPageView = wdPage.createPageView(context, DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300), DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300), mPageViewListener);
            if (wdPageView != null) {
                wdPageView.setClickable(false);
                wdPageView.setEnabled(false);
                wdPageView.setSlotSelectable(false);
                wdPageView.setTouchEnabled(false);
                wdPageView.refresh();
            }
        }
        return wdPageView;
    }

    /**
     * Same as getPageViewByWDPage, except that the page view is created with ViewFlags whose
     * visible flag is false.
     */
    public static WDPageView getPageViewByWDPageForPCU(Context context,WDPage wdPage, WDPageView.PageViewListener mPageViewListener) {
        WDPageView wdPageView = null;
        if (wdPage != null) {
            final int pageH = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);
            final int pageW = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 300);
            WDPageView.ViewFlags viewFlags = new WDPageView.ViewFlags();
            viewFlags.setVisible(false);
            wdPageView = wdPage.createPageView(context,  pageW, pageH, mPageViewListener, viewFlags);
            if (wdPageView != null) {
                wdPageView.setClickable(false);
                wdPageView.setEnabled(false);
                wdPageView.setSlotSelectable(false);
                wdPageView.setTouchEnabled(false);
                wdPageView.refresh();
            }
        }
        return wdPageView;
    }

    // == 工具方法 ==
    public static void jumpToShoppingCart(AppCompatActivity activity) {
        // A cart not yet complete goes through the uploading progress screen first. A complete
        // cart opens the cart screen directly.
        if (!CartOrderManager.getInstance().isCartComplete()) {
            Intent intent = new Intent();
            intent.setClass(activity, FBYUploadingProgressActivity.class);
            activity.startActivity(intent);
            // A fade is used for the uploading screen and a slide from the right for the cart. The
            // outgoing activity does not animate in either case.
            activity.overridePendingTransition(R.anim.fade_in,
                    R.anim.no_animation);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, ShoppingCartActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right,
                    R.anim.no_animation);
        }
    }

    /**
     * 将某一项滚动置顶
     * @param view
     * @param position
     * @param listener 原来的监听
     * @return 执行了的话, 返回position, 没有就返回-1;
     */
    public static int smoothScrollToPositionFromTop(final AbsListView view, final int position, AbsListView.OnScrollListener listener) {
        // The list is not scrolled when the target row is already shown at the top, or when it is
        // shown lower down but the list cannot scroll down any further. In both cases the method
        // returns -1.
        View child = DisplayUtils.getChildAtPosition(view, position);
        if(child!=null && (child.getTop() == 0 || (child.getTop()>0 && !view.canScrollVertically(1)))) {
            Logger.d("rotate_restore", "smoothScrollToPositionFromTop--->return!");
        }else{

            // This temporarily replaces the list's scroll listener. The caller must pass the
            // listener that was installed before, so that it can be put back; a null listener
            // leaves none installed afterwards.
            view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                     if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                         // Once the smooth scroll settles, this one-shot listener removes itself.
                         // The posted task then restores the caller's listener and, for positions
                         // above 0, calls setSelection to snap the row exactly to the top, since a
                         // smooth scroll can stop slightly off.
                         view.setOnScrollListener(null);

                         new Handler().post(new Runnable(){

                             @Override
                             public void run() {
                                 if (listener != null) {
                                     view.setOnScrollListener(listener);
                                 }
                                 if(position > 0) {
                                     Logger.d("rotate_restore","smoothScrollToPositionFromTop--->setSelection position = "+position);
                                     view.setSelection(position);
                                 }
                             }
                         });
                     }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            // The smooth scroll is posted, not run directly, so it starts after the listener swap
            // and any pending layout. new Handler() binds to the calling thread's Looper, so this
            // method must be called on a thread that has one, normally the UI thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("rotate_restore","smoothScrollToPositionFromTop--->position = "+position);
                    view.smoothScrollToPositionFromTop(position, 0);
                }
            });

            return position;
        }


        return -1;
    }
    /**
     * Uses reflection to find NumberPicker's private mSelectionDivider field and replaces the
     * divider with a solid spinner_focus color. If no field has that name, the picker is left
     * unchanged. An access failure is only printed.
     */
    public static void setNumberPickerDividerColor(NumberPicker picker, Context context) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                Drawable colorDrawable = new ColorDrawable(
                        ContextCompat.getColor(context, R.color.spinner_focus));
                try {
                    pf.set(picker, colorDrawable);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Returns the negated on-screen x position when the view starts right of the screen's left
     * edge, and 0 otherwise. For example, x = 120 gives -120, and x = -30 gives 0. Below API 24
     * the result is always 0, without any measurement.
     */
    public static int getViewLocation(View v) {
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        int x = location[0];
        if (x > 0) {
            x *= (-1);
        } else {
            x = 0;
        }

        return x;
    }

    /**
     * DateFormat.parse(String) succeeds as soon as a prefix of the text matches, so trailing text
     * is ignored. The string is read as UTC unless the format has a zone field. Any exception
     * yields 0.
     */
    private static long parseTimestamp(String datestr, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale
                .getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long timestamp = 0;
        Date d_f = null;
        try {
            d_f = formatter.parse(datestr);
            timestamp = d_f.getTime();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Each format is tried in order until one gives a positive timestamp, so a result of 0 or less
     * counts as failure and falls through to the next format. If every format fails, 0 is
     * returned.
     */
    public static long getFormatDateTimeStamp(String datestr) {
        long timestamp = 0;
        String format = "yyyy-MM-dd HH:mm:ss Z"; // 2016-07-14 03:59:42 +0000
        timestamp = parseTimestamp(datestr, format);
        if (timestamp <= 0) {
            format = "yyyy-MM-dd HH:mm:ss"; // 2016-07-14 03:59:42
            // The formats without a zone and with an "a" marker use whole-text matching. Without
            // it, a string that has a trailing AM/PM or an offset would be taken early by a prefix
            // match, and its marker would be ignored.
            timestamp = parseWholeTimestamp(datestr, format);
        }
        if (timestamp <= 0) {
            format = "yyyy-MM-dd HH:mm:ssZ"; // 2016-07-14 03:59:42+0000
            timestamp = parseTimestamp(datestr, format);
        }
        if (timestamp <= 0) {
            format = "yyyy-MM-dd HH:mm:ss a"; // 2016-08-10 01:16:56 PM
            timestamp = parseWholeTimestamp(datestr, format);
        }
        if (timestamp <= 0) {
            format = "yyyy-MM-dd HH:mm:ss a Z"; // 2016-08-17 02:14:48 AM +0000
            timestamp = parseTimestamp(datestr, format);
        }
        if (timestamp <= 0) {
            // The lowercase hh formats read hours as 1 to 12, so they only catch strings that none
            // of the 24-hour HH formats above accepted.
            format = "yyyy-MM-dd hh:mm:ss"; // 2016-07-14 03:59:42
            timestamp = parseTimestamp(datestr, format);
        }
        if (timestamp <= 0) {
            format = "yyyy-MM-dd hh:mm:ssZ"; // 2016-07-14 03:59:42+0000
            timestamp = parseTimestamp(datestr, format);
        }
        if (timestamp <= 0) {
            format = "yyyy-MM-dd hh:mm:ss a"; // 2016-08-10 01:16:56 PM
            timestamp = parseTimestamp(datestr, format);
        }
        if (timestamp <= 0) {
            format = "yyyy-MM-dd hh:mm:ss a Z"; // 2016-08-17 02:14:48 AM +0000
            timestamp = parseTimestamp(datestr, format);
        }

        return timestamp;
    }

    /**
     * Trims the input first, then accepts the date only if the format consumes every remaining
     * character. Null input, a failed parse or leftover text all return 0.
     */
    private static long parseWholeTimestamp(String datestr, String format) {
        if (datestr == null) {
            return 0;
        }
        String text = datestr.trim();
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition pos = new ParsePosition(0);
        Date d = formatter.parse(text, pos);
        if (d == null || pos.getIndex() != text.length()) {
            return 0;
        }
        return d.getTime();
    }

    @Deprecated
    public static String getExceptionLocationInfo(Exception ex) {
        return ExceptionFormatter.getExceptionLocationInfo(ex);
    }


    /**
     * Returns null for null or empty text. Otherwise it draws the text on a fixed 574 by 64
     * RGB_565 bitmap filled with bgColor.
     */
    public static Bitmap getFontBitmap(Context context, int fontSize, String str,
                                       int bgColor, int fontColor) {
        if (TextUtils.isEmpty(str)) {
            Logger.e(logTag, "getFontBitmap--->str==null!");
            return null;
        }
        int width = 574, height = 64;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        Paint p = new Paint();
        p.setTextSize(fontSize);
        p.setAntiAlias(true);// 设置画笔的锯齿效果
        p.setColor(fontColor);
        p.setTextAlign(Paint.Align.CENTER);
        // The text is centered horizontally at x = 287, with its baseline 4dp above the bottom
        // edge. Text wider than the bitmap is cut off at both sides.
        canvas.drawText(str, width / 2, height - DisplayUtils.dipToPixels(context, 4), p);
        return bitmap;
    }

    @Deprecated
    public static boolean optBoolean(JSONObject jsonobject, String key,
                                     boolean fallback) {
        return JsonHelper.optBoolean(jsonobject, key, fallback);
    }

    @Deprecated
    public static int dipToPixels(int dip) {
        return DeviceInfo.dp2px(dip);
    }

    /**
     * Returns the whole number of days between orderDate and a reference day, or -1 when orderDate
     * is 0. The reference is today, or lastOrderDate when that is non-zero. The reference is cut
     * to midnight in the default time zone by formatting and re-parsing it as "dd MMMM yyyy".
     * orderDate keeps its time of day.
     */
    public static long calTimeInterval(long orderDate, long lastOrderDate) {
        long calLong = -1;

        if (orderDate == 0)
            return calLong;

        String srcFormat = "dd MMMM yyyy";
        SimpleDateFormat srcFormatter = new SimpleDateFormat(srcFormat, Locale.ENGLISH);
        try {
            Date d1 = new Date(orderDate);
            Date d2;
            if (lastOrderDate == 0) {
                d2 = srcFormatter.parse(srcFormatter.format(new Date()));
            } else {
                d2 = srcFormatter.parse(srcFormatter.format(new Date(lastOrderDate)));
            }

            // 毫秒ms
            long diff = d1.getTime() - d2.getTime();

            // Integer division truncates toward zero before abs is applied. For example, a
            // difference of 216,000,000 ms (2.5 days) gives 2, and -216,000,000 ms also gives 2.
            calLong = Math.abs(diff / 1000 / 60 / 60 / 24);

        } catch (ParseException e2) {
            e2.printStackTrace();
        }

        return calLong;
    }

    // 提示需要選擇新尺寸的foil效果
    public static boolean showFoilAlertDlg(Activity host, PhotoBook.PrintType currentSize, String photoId, boolean isCover,
                                           final DialogInterface.OnClickListener cb1, final DialogInterface.OnClickListener cb2) {
        // Returns false and shows nothing when the book is not found or does not have a foil
        // cover. Otherwise it returns true, even when building or showing the dialog throws,
        // because that exception is caught and only printed.
        try {
            PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getBookById(photoId);
            if (currentPhotoBook == null) {
                return false;
            }
            if (!currentPhotoBook.isFoilCover()) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(host);

            // 提示信息显示内容
            int textId = FoilChecker.getFoilAlertContent(isCover, currentSize);
            // For a cover, the positive button runs cb1 and the negative button runs cb2. For
            // other pages, a single OK button runs cb1. Each handler dismisses the dialog before
            // it calls the callback, and a null callback is skipped.
            if (isCover) {
                builder.setTitle(R.string.DLG_TITLE_FOIL_ALERT).setMessage(textId)
                        .setPositiveButton(R.string.DLG_BTN_FOIL_SELECTNEWCOVER, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (cb1 != null) {
                                    cb1.onClick(dialog,which);
                                }
                            }
                        })
                        .setNegativeButton(R.string.DLG_BTN_FOIL_SELECTNEWSIZE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (cb2 != null) {
                                    cb2.onClick(dialog,which);
                                }
                            }
                        })
                        .show();
            } else {
                builder.setTitle(R.string.DLG_TITLE_FOIL_ALERT).setMessage(textId)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (cb1 != null) {
                                    cb1.onClick(dialog,which);
                                }
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Makes the book's stored foil flag match the foil setting of its front-cover template. The
     * book is saved only when the flag actually changes. Nothing happens when there is no cover
     * page, when it is not of type CoverFront, or when it has no template.
     */
    public static void checkBookFoil(PhotoBook book) {
        if (book == null) {
            return;
        }
        WDPage coverPage = book.getCoverPage();
        if (coverPage != null && coverPage.getPageType() == WDPage.PageType.CoverFront) {
            LayoutTemplate template = coverPage.getTemplate();
            if (template != null) {
                boolean isFoilLayout = template.isFoil();
                if (isFoilLayout != book.isFoilCover()) {
                    book.setFoilCover(isFoilLayout);
                    book.saveToStorage();
                }
            }
        }

    }

    /**
     * Chooses the message by page kind and print size. Any size other than LargeHard or
     * SquareLargeHard, including null, falls through to the square soft-cover text.
     */
    public static int getFoilAlertContent(boolean isCover,  PhotoBook.PrintType currentSize) {
        int textId;
        if (isCover) {
            if (currentSize == PhotoBook.PrintType.LargeHard) {
                textId = R.string.DLG_TXT_FOIL_ALERT_SELECTCOVER;
            } else if (currentSize == PhotoBook.PrintType.SquareLargeHard) {
                textId = R.string.DLG_TXT_FOIL_ALERT_SELECTCOVER_SQUARE;
            } else {
                textId = R.string.DLG_TXT_FOIL_ALERT_SELECTCOVER_SQUARE_SOFT;
            }
        } else {
            if (currentSize == PhotoBook.PrintType.LargeHard) {
                textId = R.string.DLG_TXT_FOIL_ALERT_ADDMORESIZE;
            } else if (currentSize == PhotoBook.PrintType.SquareLargeHard) {
                textId = R.string.DLG_TXT_FOIL_ALERT_ADDMORESIZE_SQUARE;
            } else {
                textId = R.string.DLG_TXT_FOIL_ALERT_ADDMORESIZE_SQUARE_SOFT;
            }
        }
        return textId;
    }

    @Deprecated
    public static String getDomainName(String url) throws URISyntaxException {
        return NetworkHelper.getDomainName(url);
    }

    /*
     * 檢查是否橫豎屏
     */
    @Deprecated
    public static boolean isScreenLandscape(Context context) {
        return DeviceInfo.isScreenLandscape(context);
    }

    /*
     *  獲取寬高
     */
    @Deprecated
    public static SizeF getRealScreenSize() {
        // Converts the platform SizeF returned by DeviceInfo into the library's SizeF type.
        android.util.SizeF s = DeviceInfo.getRealScreenSize();
        return new SizeF(s.getWidth(), s.getHeight());
    }

    @Deprecated
    public static SizeF getScreenSize() {
        Size s = DeviceInfo.getScreenSize(PurpleRainApp.getLastInstance());
        return new SizeF(s.getWidth(), s.getHeight());
    }

    /**
     * Returns the smaller of the real screen's width and height, truncated to an int. This is the
     * short side whatever the current orientation.
     */
    public static int getScreenShorterSideSize() {
        SizeF s = getRealScreenSize();
        return (int) Math.min(s.width, s.height);
    }

    /**
     * Maps the descendant's drawing rect into the ancestor's coordinates and returns its top-left
     * corner. Because the drawing rect includes the descendant's own scroll offset, the result
     * follows that scroll. If either view is null, (0, 0) is returned. The view must really sit
     * under the ancestor, because offsetDescendantRectToMyCoords throws IllegalArgumentException
     * otherwise.
     */
    public static Point getLocationInAncestor(ViewGroup ancestor, View descendant) {
        if (ancestor == null || descendant == null) {
            return new Point(0, 0);
        }
        Rect dstRect = new Rect();
        descendant.getDrawingRect(dstRect);
        ancestor.offsetDescendantRectToMyCoords(descendant, dstRect);
        return new Point(dstRect.left, dstRect.top);
    }

    @Deprecated
    public static boolean isFPInstalled(Context context) {
        return InstalledAppChecker.isFPInstalled(context);
    }


    @Deprecated
    public static boolean isFCUKInstalled(Context context) {
        return InstalledAppChecker.isFCUKInstalled(context);
    }

    @Deprecated
    public static boolean isPTInstalled(Context context) {
        return InstalledAppChecker.isPTInstalled(context);
    }

    @Deprecated
    public static boolean isInkUSInstalled(Context context) {
        return InstalledAppChecker.isInkUSInstalled(context);
    }


    @Deprecated
    public static boolean isGiftInstalled(Context context) {
        return InstalledAppChecker.isGiftInstalled(context);
    }

    //  为textview 添加精致的foilbitmap
    public static void addFoilToPaint(TextView textView, TextPaint paint,Bitmap foilBitmap) {
        // This only works after the view has been laid out. Before that, width or height is 0 and
        // the paint is left unchanged, so the caller must call it again once the view has a size.
        if (textView.getWidth() > 0 && textView.getHeight() > 0) {
            // The foil is stretched to the view's exact size, without filtering, so each REPEAT
            // tile covers the whole view once.
            Bitmap tileBitmap = Bitmap.createScaledBitmap(foilBitmap, textView.getWidth(), textView.getHeight(), false);
            paint.setShader(new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            textView.invalidate();
        }
    }

    @Deprecated
    public static boolean isNetworkAvailable(Context act) {
        return NetworkHelper.isNetworkAvailable(act);
    }

    /**
     * Returns the Bitmap held by a BitmapDrawable, which is the same object the view draws. Any
     * other drawable type, or no drawable, gives null.
     */
    public static Bitmap getImageViewBitmap(ImageView imageView) {
        Bitmap bitmap = null;
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            bitmap = bmpDrawable.getBitmap();
        }

        return bitmap;
    }

    /**
     * Returns the text after the last colon. For example, "a:b:c" gives "c". The result is null
     * when the input is null, has no colon, or ends with a colon.
     */
    public static String extactItemIdFromOnline(String itemid) {
        if (itemid != null && itemid.contains(":") && itemid.length() > itemid.lastIndexOf(":")+1 ) {
            return itemid.substring(itemid.lastIndexOf(":")+1);
        }
        return null;
    }
}
