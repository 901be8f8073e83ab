/*
 * Chooses a font size for a mug caption and shortens the caption until it fits the width of a box.
 * The caller sets the public fields bounds, captionStyle, text and, optionally, caption, then
 * calls fitText. fitText derives a target glyph height from the box height and the caption's font
 * factors, and scales a font size measured at 10 to reach that height. It then drops characters
 * from the end until the wrapped text width fits, and returns the text, the size and a horizontal
 * scale in a FitResult.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.FontManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.style.CaptionStyle;

public class MugTextFitter {
    private static final String TAG = "b";
    private final float defaultScale = 1.0f;
    public RectF bounds;
    public CaptionStyle captionStyle;
    public MugCaption caption;
    public String text;
    private final float epsilon;
    public boolean fitEnabled;
    public String slotKey;
    /**
     * Caps the trimming loop at 1000 passes.
     */
    private final int maxIterations;
    /**
     * Height fraction used when the style's lineSpacing is effectively zero.
     */
    private final float defaultLineSpacing;

    public MugTextFitter() {
        epsilon = 0.05f;
        maxIterations = 1000;
        defaultLineSpacing = 0.73394495f;
    }

    /**
     * bounds and captionStyle must be non-null because both are dereferenced. An empty text or
     * slotKey is only logged. Calling this again also trims the text field, which was shortened by
     * the previous call.
     */
    public FitResult fitText() {
        if (TextUtils.isEmpty(text))
            Logger.e(TAG, "run--->textContent = null!");
        if (TextUtils.isEmpty(slotKey))
            Logger.e(TAG, "run--->slotKey = null!");

        FitResult result = new FitResult();
        result.text = text;

        MugCaption currentMugCaption = caption;
        CaptionStyle currentCaptionStyle = captionStyle;

        // Changes the caller's RectF in place: the right edge moves out by 2. This widens both the
        // width limit and the layout width used for measuring.
        bounds.right = bounds.right + 2;

        // 0 means the default line spacing
        float lineSpacing = currentCaptionStyle.lineSpacing;

        // Any value within 0.01 of zero counts as unset.
        if (Math.abs(lineSpacing - 0.0f) < 0.01f) {
            lineSpacing = defaultLineSpacing;
        }
        // Example: a bounds height of 100 with the default spacing gives a target height of about
        // 73.39.
        float initialFontHeight = lineSpacing * bounds.height();
        float scaleX = 1.0f;
        if (currentMugCaption != null) {
            MugCaption.CaptionFontType type = currentMugCaption.getFontType();
            if (type != null) {
                // The caption's font type indexes the scale tables by ordinal. A fontScale of 0.8,
                // for instance, gives scaleX 1.25.
                float fontScale = MugCaption.fontScales[type.ordinal()];
                scaleX = 1.0f / fontScale;
                // The target height is corrected by the ratio between the height factor of the
                // caption's font type and that of the style's own font, and then by textScaleX.
                MugCaption.CaptionFontType originType = MugCaption.StringToFont(currentCaptionStyle.fontName);
                initialFontHeight = initialFontHeight * fontScale
                        * (MugCaption.fontHeightFactors[type.ordinal()] / MugCaption.fontHeightFactors[originType.ordinal()])
                        * captionStyle.textScaleX;
            }
        } else {
            Logger.e(TAG, "run--->captionInfo==null!");
        }
        /*
            规划初始字体大小为十进制的10
         */

        float fontSize = 10 * initialFontHeight / measureFontHeight(10, currentCaptionStyle);
        RectF rectF = new RectF(0, 0, measureFontWidth(fontSize, currentCaptionStyle), measureFontHeight(fontSize, currentCaptionStyle));

        // The fontSize above comes from a proportion: if size 10 measures 11.7 tall and the target
        // is 73.39, fontSize is about 62.7. It stays fixed through the loop, which only shortens
        // the text.
        float firstRightBoundary = bounds.right - bounds.left;
        boolean firstPass = true;
        int n = 0;
        // drop trailing characters (an emoji as a whole) until the text fits the width
        do {
            // The first pass measures the text as given; later passes remove from the end.
            if (!firstPass) {
                if (text == null || text.length() <= 0)
                    break;
                String original;
                try {
                    // For a one-character text, charAt(-1) throws. The catch sets original to
                    // null, so a single character is removed.
                    char[] sOneChar = {text.charAt(text.length() - 2), text.charAt(text.length() - 1)};
                    original = String.valueOf(sOneChar);
                } catch (Exception e) {
                    e.printStackTrace();
                    original = null;
                }
                // A trailing pair that DisplayUtils reports as an emoji is removed in one step, so
                // its halves are never split.
                if (!TextUtils.isEmpty(original) && DisplayUtils.isEmojiString(original))
                    text = text.substring(0, text.length() - 2);
                else
                    text = text.substring(0, text.length() - 1);
            } else {
                firstPass = false;
            }

            rectF = new RectF(0, 0, measureFontWidth(fontSize, currentCaptionStyle), measureFontHeight(fontSize, currentCaptionStyle));
            // Leaves the loop after maxIterations passes, whether the text fits or not.
            if (++n > maxIterations){
                Logger.d(TAG, "break 2!");
                break;
            }
        } while (rectF.width() > firstRightBoundary + 0.01f);

        result.text = text;
        result.fontSize = fontSize;
        result.scale = scaleX;
        Logger.d(TAG, "fontSize = " + result.fontSize + ", text = " + text);
        Logger.d(TAG, "textSize = " + rectF);

        return result;

    }

    /**
     * Returns descent minus ascent for the style's typeface at the given size; the text does not
     * affect it.
     */
    public float measureFontHeight(float fontSize, CaptionStyle captionInfo) {
        Paint testPaint = new Paint();
        testPaint.setTextSize(fontSize);
        applyPaintDefaults(testPaint);
        if (captionInfo != null)
            testPaint.setTypeface(FontManager.getInstance().getTypeface(captionInfo.typefaceName));
        else
            Logger.e(TAG, "getFontHeight--->captionInfo==null!");
        Paint.FontMetrics fm = testPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Measures the trimmed text field at the given size. A null or empty text measures 0.
     */
    public float measureFontWidth(float fontSize, CaptionStyle captionInfo) {
        TextPaint testPaint = new TextPaint();
        testPaint.setTextSize(fontSize);
        applyPaintDefaults(testPaint);
        if (captionInfo != null)
            testPaint.setTypeface(FontManager.getInstance().getTypeface(captionInfo.typefaceName));
        else
            Logger.e(TAG, "getFontWidth--->captionInfo==null!");
        return measureTextWidth(text == null ? null : text.trim(), testPaint, (int) bounds.width());
    }

    /**
     * Below API 21 the style's textScaleX is applied; from API 21 its letterSpacing is applied
     * instead.
     */
    private void applyPaintDefaults(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        if (paint != null && captionStyle != null) {
            if (Build.VERSION.SDK_INT < 21) {
                paint.setTextScaleX(captionStyle.textScaleX);
            } else {
                paint.setLetterSpacing(captionStyle.letterSpacing);
            }
        }
    }

    /**
     * Wraps the text at the given width and adds up every line's width. Wrapped text can therefore
     * measure wider than the limit, which keeps the trimming loop going until the text fits.
     */
    private float measureTextWidth(String str, TextPaint paint, int width) {
        if (TextUtils.isEmpty(str) || width < 0) {
            Logger.e(TAG, "doGetFontWidth--->str==null!");
            return 0f;
        }
        //MugCaption font width is measured in DynamicLayout, which in auto layout by a certain size
        DynamicLayout dl = new DynamicLayout(str, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int lineCount = dl.getLineCount();
        float sumLineWidth = 0;
        for (int i = 0; i < lineCount; i++)
            sumLineWidth += dl.getLineWidth(i);

        return sumLineWidth;
    }

    /**
     * Holds fitText's output: the possibly shortened text, the computed font size and the
     * horizontal scale, which is 1 when no font type is known.
     */
    public static class FitResult {

        public String text;
        public float fontSize;
        public float scale;
    }
}
