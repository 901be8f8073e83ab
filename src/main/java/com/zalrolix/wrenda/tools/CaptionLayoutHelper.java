/*
 * Works out caption font size, line breaks and truncation for photobook pages. getCanvasSize
 * derives a canvas size from the display width and the book's page ratio and caches it in the
 * single instance. refreshSocialCaption sizes a text slot against that canvas and runs a reused
 * CaptionTextFitter. calcMultiLineCaptionParam takes the fitter's font values, obtains line breaks
 * from the caption, either reused or recomputed, and can write an ellipsized string back into the
 * caption. lastRatio, cachedSize and editor are shared across all calls.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter.MultiLineFontParam;

import java.util.ArrayList;

import org.json.JSONException;

public class CaptionLayoutHelper {

    private static final String TAG = "h";

    /**
     * A value of 0 means no ratio has been seen yet.
     */
    private float lastRatio = 0f;
    private static CaptionLayoutHelper instance;
    /**
     * Starts at 0 x 0. getCanvasSize fills it, and calcMultiLineCaptionParam seeds it with the
     * caller's sizes when both sides are still 0.
     */
    private SizeF cachedSize = new SizeF(0, 0);
    /**
     * Created on first use and reused; refreshSocialCaption overwrites its inputs on each call.
     */
    private CaptionTextFitter editor;

    private CaptionLayoutHelper() {}

    public static CaptionLayoutHelper getInstance() {
        if (null == instance) {
            instance = new CaptionLayoutHelper();
        }

        return instance;
    }

    /**
     * Height is the page ratio times the display width: a 1080 px wide display and a ratio of 1.25
     * give 1080 x 1350.
     */
    public SizeF getCanvasSize(PhotoBook photoBook) {
        float finalRatio = getDimensionRatio(photoBook);

        // Recomputes when the ratio moves by more than 0.01, when there is no previous ratio, or
        // when either cached side is not positive. Unless a previous ratio has moved, a cached
        // size with either side positive is still returned as it is.
        if (Math.abs(finalRatio - lastRatio) > 0.01f || lastRatio <= 0 || (!(cachedSize.a() > 0) || !(cachedSize.b() > 0))) {
            // True only when a previous ratio exists and the new one differs by more than 0.01.
            // Going from 1.000 to 1.005 does not count.
            boolean ratioChanged = lastRatio > 0 && Math.abs(finalRatio - lastRatio) > 0.01f;
            lastRatio = finalRatio;

            // lastRatio is already updated, so the new ratio counts as seen even when the cached
            // size is returned unchanged.
            if (!ratioChanged && ((cachedSize.a() > 0) || (cachedSize.b() > 0))) {
                return cachedSize;
            }

            try {
                // If this throws, cachedSize keeps its previous value, which may still be 0 x 0.
                WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
                final float width = wm.getDefaultDisplay().getWidth();  // 宽度
                final float innerHeight = lastRatio * width;
                cachedSize = new SizeF(width, innerHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cachedSize;
    }

    /**
     * Returns null when slot, content or photoBook is null. Slot width and height are fractions of
     * the canvas: a 1080 x 1350 canvas and a 0.5 x 0.1 slot give 540 x 135 bounds. page must be
     * non-null.
     */
    public MultiLineFontParam refreshSocialCaption(PhotoBook photoBook, WDPage page, TextSlot slot, String content, float optWidth, float optHeight) {
        if (slot == null || content == null) {
            Logger.e(TAG, "refreshSocialCaptionContentAndFontSize--->slot==null || textContent==null!");
            return null;
        } else if (photoBook == null) {
            Logger.e(TAG, "refreshSocialCaptionContentAndFontSize--->photoBook==null!");
            return null;
        } else {
            // If either side is 0, both sides are replaced by the canvas size.
            if (optWidth == 0 || optHeight == 0) {
                SizeF sizF = getCanvasSize(photoBook);
                optWidth = sizF.a();
                optHeight = sizF.b();
            }

            if (editor == null) {
                editor = new CaptionTextFitter();
            }

            SizeF referenceSize = CaptionTextFitter.getScreenBaseLineSize(PurpleRainApp.getLastInstance());

            editor.slotKey = slot.title;
            editor.pageView = null;
            editor.page = page;
            editor.textContent = content;
            // Fitting is enabled only for the front cover.
            editor.fitEnabled = (page.getPageType() == WDPage.PageType.CoverFront);

            editor.bounds = new RectF(0, 0, (optWidth * slot.width), (optHeight * slot.height));
            editor.referenceBounds = new RectF(0, 0, referenceSize.a(), referenceSize.b());
            editor.useScreenSize = false; // 不用屏幕尺寸

            return editor.fitMultiLineText(true);
        }
    }

    public float getDimensionRatio(PhotoBook photoBook) {
        return DimensionHelper.getInstance().getPageRatio(photoBook);
    }

    /**
     * Keeps showCount - 3 characters plus "...", or showCount - 2 when the two characters before
     * the cut form an emoji. For 20 characters and showCount 10, that is 7 characters plus "...",
     * or 8 for an emoji. It returns "" for empty text or showCount of 3 or less.
     */
    private String truncateWithEllipsis(String origin, int showCount) {
        String result = "";

        if (!TextUtils.isEmpty(origin) && showCount > 3) {
            int delete_count = origin.length() - showCount;
            // 查看是否断掉emoji表情
            String lastTwoString = "";

            try {
                char delEmojiChar[] = new char[2];
                // An out-of-range index is caught here and leaves lastTwoString empty, which leads
                // to the three-character cut.
                delEmojiChar[0] = origin.charAt(showCount - 2);
                delEmojiChar[1] = origin.charAt(showCount - 1);
                lastTwoString = String.valueOf(delEmojiChar);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(lastTwoString) && DisplayUtils.isEmojiString(lastTwoString)) {
                result = origin.substring(0, origin.length() - (delete_count) - 2) + "...";
            } else {
                result = origin.substring(0, origin.length() - (delete_count) - 3) + "...";
            }
        }

        return result;
    }

    /**
     * Returns an empty param when caption is null or the fitter gives no result. Otherwise it
     * fills font size, line space and line count from the fitter, then adds line-break output and
     * the ellipsis flag. page must be non-null.
     */
    public MultiLineFontParam calcMultiLineCaptionParam(PhotoBook photoBook, WDPage page, WDCaption caption, float optWidth, float optHeight, boolean enabledEllipsize, boolean isReprint) {
        MultiLineFontParam param = new MultiLineFontParam();

        if (caption == null) {
            Logger.e(TAG, "calcMultiLineCaptionParam: caption is null");
            return param;
        }

        TextSlot slot = page.getCaptionSlot(caption.getSlot());

        MultiLineFontParam editParam = refreshSocialCaption(photoBook, page, slot, caption.getStr(), optWidth, optHeight);
        if (editParam == null) {
            Logger.e(TAG, "calcMultiLineCaptionParam: editParam is null");
            return param;
        }
        param.fontSize = editParam.fontSize;
        param.lineSpace = editParam.lineSpace;

        // Runs after refreshSocialCaption, which may already have filled the cache through
        // getCanvasSize.
        if (cachedSize.a() == 0 && cachedSize.b() == 0) {
            cachedSize = new SizeF(optWidth, optHeight);
        }

        param.maxLineCount = editParam.maxLineCount;

        if (caption != null) {
            final String originText = caption.getStr();

            Rect lineBoundingRect = new Rect();
            ArrayList<Integer> linebreaks = caption.getLinebreaks();

            MultiLineFontParam newParam = null;

            // 如果用已有的缓存
            if (linebreaks != null && linebreaks.size() > 0 && !isReprint) {
                // Stored line breaks are reused only outside a reprint; a reprint always takes the
                // full recomputation below.
                newParam = caption.computeLinebreaks(false, lineBoundingRect, true);
            } else { // 走完整流程
                try {
                    // Font size, line space, width and height are stored five times larger: a 12
                    // pt font is stored as 60. The slot page ratio is stored unscaled as the
                    // slot's width fraction.
                    caption.setLinebreakMaxLineCount(param.maxLineCount);
                    caption.setLinebreakLineSpace(param.lineSpace * 5);
                    caption.setLinebreakCaptionWidth((slot.width * optWidth) * 5);
                    caption.setLinebreakCaptionHeight((slot.height * optHeight) * 5);
                    caption.setLinebreakFontSize(param.fontSize * 5);
                    caption.setLinebreakSlotPageRatio(slot.width);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                newParam = caption.computeLinebreaks(true, lineBoundingRect, true);
            }

            String validText = "";
            // Without a result the whole caption counts as fitting, so no ellipsis is applied.
            if (newParam != null) {
                param.maxLengthLine = newParam.maxLengthLine;
                validText = newParam.validText;
            } else {
                validText = caption.getStr();
            }

            param.validText = validText;

            if (!TextUtils.isEmpty(caption.getStr()) && !TextUtils.isEmpty(validText)) {
                // Text is marked as exceeding when the original is longer than what fits; this is
                // never flagged on a reprint.
                if (caption.getStr().length() > validText.length() && !isReprint) {
                    Logger.d(TAG, "refreshCaption--->social comments: showEllipsize");
                    param.exceedsMaxLineCount = true;

                    if (enabledEllipsize) {
                        String originStrWithEllipsis = truncateWithEllipsis(caption.getStr(), validText.length());

                        try {
                            // The untruncated text is kept with setOriginalStr before the
                            // ellipsized text replaces it.
                            caption.setOriginalStr(caption.getStr());
                            caption.setStr(originStrWithEllipsis);
                            caption.setTextCutDefault(true);
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            }

            String text = caption.addWhiteSpaceWithLineBreaks();
            // U+00A4 characters in the spaced text become newlines.
            param.stringWithWhiteBlank = text.replaceAll("\\u00A4", "\n");
        }

        return param;
    }

}
