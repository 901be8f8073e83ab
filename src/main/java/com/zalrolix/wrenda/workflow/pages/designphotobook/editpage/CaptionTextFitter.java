/*
 * Fits photo-book caption text to its slot by choosing a font size and, where that is not enough,
 * cutting characters from the end of the text. fitMultiLineText takes a maximum font size from the
 * slot's line height and, on single covers, lowers it 1% per pass, laying the text out through
 * validateComments until all of it fits. fitCaption and trimToFit work on one line with Paint
 * measurements, then drop trailing characters until the width fits. The public fields are shared
 * input state that must be set before a fit call, and the fit methods may replace bounds and
 * textContent.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;

import java.util.ArrayList;

public class CaptionTextFitter {
	public static final String TAG = "e";
	public String textContent;
	public String slotKey;
	public Activity activity;
	public WDPageView pageView;
	public WDPage page;
	public SizeF pageSize;
	public RectF bounds;
	public RectF referenceBounds;
	public boolean fitEnabled;
	public boolean useScreenSize;
	/**
	 * Upper bound on trimming passes in trimToFit and fitCaption, so a text that never fits still
	 * ends the loop.
	 */
	private final int maxIterations = 1000;
	/**
	 * Line height as a fraction of the box height, used whenever the slot's maxHeight is within
	 * 0.01 of zero.
	 */
	private final float defaultLineRatio = 0.73394495f;
	/**
	 * Not read by any method here.
	 */
	public boolean forceRefit = false;
	/**
	 * Page size used by trimToFit; with both left at zero the caption box comes out empty unless
	 * bounds is already set.
	 */
	public float baseWidth = 0.f;
	public float baseHeight = 0.f;

	/**
	 * 文本框自适应文字块
	 *
	 * @return MultiLineFontParam
	 */
	public MultiLineFontParam fitMultiLineText(boolean isWDCaption) {
		if (TextUtils.isEmpty(textContent)) {
			Logger.e(TAG, "run--->textContent = null!");
		}

		if (TextUtils.isEmpty(slotKey)) {
			Logger.e(TAG, "run--->slotKey = null!");
		}

		if (pageView == null) {
			Logger.e(TAG, "run--->pageView = null!");
		}

		if (page == null) {
			Logger.e(TAG, "run--->page = null!");
			if (pageView != null)
				page = pageView.getWDPage();
		}

		// From here on page must be non-null; the pageView fallback above only helps when pageView
		// is set.
		TextSlot textSlot = page.getCaptionSlot(slotKey);

		float pageWidth = 0.f;
		float pageHeight = 0.f;

		if (pageView != null) {
			pageWidth = pageView.getPageWidth();
			pageHeight = DimensionHelper.getInstance().getCurrentPageRatio() * pageWidth;
		}

		// With no measured view the page width comes from referenceBounds, so one of the two must
		// yield a positive width.
		if (pageWidth <= 0.f || pageHeight <= 0.f) {
			pageWidth = referenceBounds.width();
			pageHeight = DimensionHelper.getInstance().getCurrentPageRatio() * pageWidth;
		}

		float captionWidth = pageWidth * textSlot.width;
		float captionHeight = pageHeight * textSlot.height;

		// A caller-supplied bounds wins; it is only built from the slot fractions when missing or
		// empty.
		if (bounds == null || bounds.isEmpty()) {
			bounds = new RectF(0, 0, captionWidth, captionHeight);
		}

		// When bounds disagrees with the computed width by more than 5 pixels, the page size is
		// derived back from bounds. For example, bounds width 300 with slot width 0.5 gives page
		// width 600, so the caption width becomes 300 again.
		if (Math.abs(captionWidth - bounds.width()) > 5.f) {
			float pageWidth2 = bounds.width() / textSlot.width;
			float pageHeight2 = DimensionHelper.getInstance().getCurrentPageRatio() * pageWidth2;

			captionWidth = pageWidth2 * textSlot.width;
			captionHeight = pageHeight2 * textSlot.height;
		}

		float maxLineSize = textSlot.maxHeight;
		if (Math.abs(textSlot.maxHeight - 0.f) < 0.01f) {
			maxLineSize = defaultLineRatio;
		}
		float kMaxLineHeight = bounds.height() * maxLineSize;

		String key = slotKey;
		WDCaption wdCaption = page.findCaptionByName(key);
		// Flagged slots keep the caption's own font, so its font size scale is applied; other
		// slots use the font found under the name "Hind".
		if (page.isSlotFlagged(key)) {
			kMaxLineHeight *= wdCaption.getFontSizeScale(wdCaption.getFont());
		}

		float defaultFontScale = 1.0f;
		TextStyle fontName = null;
		if (wdCaption != null) {
			if (page.isSlotFlagged(key))
				fontName = wdCaption.getFont();
			else {
				fontName = FontManager.getInstance().findFont("Hind");
			}
			if (fontName != null) {
				// The line height is scaled by the chosen font's vertical scale relative to the
				// font named by the slot's colorName, so fonts with taller glyphs get a smaller
				// line.
				TextStyle defaultFont = WDCaption.fontNameByNameString(textSlot.colorName);
				defaultFontScale = fontName.getScaleX();
				kMaxLineHeight *= fontName.getScaleY() / defaultFont.getScaleY();
			}
		} else {
			Logger.e(TAG, "run--->captionInfo==null!");
		}

		float scaledLineHeight = kMaxLineHeight * defaultFontScale;
		// Font size is found by proportion from a 10 px sample. If 10 px text measures 12 px tall
		// and the scaled line height is 30, the maximum size is 10 / 12 × 30 = 25.
		final float maxFontSize = 10.f / getCaptionFontHeight(10.f, wdCaption) * scaledLineHeight;
		// The search never goes below this fixed fraction of the maximum size.
		final float kMinFontSize = 0.71428573f * maxFontSize;

		int iterator = 0;
		MultiLineFontParam multiLineParam = new MultiLineFontParam();
		float lineHeight = kMaxLineHeight;
		float fontSize = maxFontSize;
		// Each pass after the first lowers the size by 1% and scales the line height by the same
		// ratio. The loop repeats only on single covers, so other pages get one pass at the
		// maximum size.
		do {
			if (iterator > 0) {
				final float kIterDownFactor = 0.99f; // 精确计算
				fontSize *= kIterDownFactor;

				// Breaking here keeps the values measured in the previous pass, so the result
				// never reports a size below the minimum.
				if (fontSize < kMinFontSize) {
					break;
				}

				lineHeight = fontSize / maxFontSize * kMaxLineHeight;
				scaledLineHeight = lineHeight * defaultFontScale;
			}

			iterator++;
			if (isWDCaption) {
				multiLineParam.fontSize = fontSize;
				// Caption text gets the font's line spacing scale, and front covers also get
				// computeScale for the slot. lineSpace is the gap added beyond the glyph line
				// height.
				multiLineParam.lineHeight = wdCaption.getLineSpacingScale(wdCaption.getFont()) * lineHeight;
				if (page.isCoverFront()) {
					multiLineParam.lineHeight *= wdCaption.computeScale(wdCaption.getFont(), textSlot);
				}
				multiLineParam.lineSpace = multiLineParam.lineHeight - scaledLineHeight;
			} else {
				multiLineParam.fontSize = fontSize;
				// Other text takes its line height from the slot's maxHeight and latitude
				// fractions of the caption height, shrunk in step with the font size.
				multiLineParam.lineHeight = (float) ((textSlot.maxHeight * captionHeight + captionHeight * textSlot.latitude) * (fontSize / maxFontSize));
				multiLineParam.lineSpace = multiLineParam.lineHeight - scaledLineHeight;
			}

			// the layout is measured at five times the on-screen size
			TextLayoutParam layoutParam = new TextLayoutParam();
			// All lengths, not only the font size, are multiplied by five so proportions stay the
			// same while the layout's whole-pixel positions carry less relative rounding.
			final float layoutFontSize = fontSize * 5.f;
			layoutParam.paint = initTextPaint(fontName, layoutFontSize, initCaptionTracking(page, this.slotKey));
			layoutParam.fontSize = layoutFontSize;
			layoutParam.lineSpacing = multiLineParam.lineSpace * 5.f;
			layoutParam.boxWidth = captionWidth * 5.f;
			layoutParam.boxHeight = captionHeight * 5.f;

			// On empty text validateComments returns null and the fields keep their defaults, so
			// validText stays empty.
			MultiLineFontParam validateParam = validateComments(textContent, layoutParam);
			if (validateParam != null) {
				multiLineParam.maxLineCount = validateParam.maxLineCount;
				multiLineParam.validText = validateParam.validText;
				multiLineParam.lineBreaks = validateParam.lineBreaks;
				multiLineParam.maxLengthLine = validateParam.maxLengthLine;
				multiLineParam.exceedsMaxLineCount = validateParam.exceedsMaxLineCount;
			}
		} while ((!TextUtils.equals(multiLineParam.validText, textContent) || multiLineParam.exceedsMaxLineCount)
				&& fontSize > kMinFontSize && page.isSingleCover());

		if (textContent != null && multiLineParam.validText != null) {
			Logger.d("test font", "font size = " + multiLineParam.fontSize + " original content size = " + textContent.length() + " valid content size = "
					+ multiLineParam.validText.length() + " param = " + multiLineParam);
		} else {
			Logger.d("test font", "font size = " + multiLineParam.fontSize + " original content size = 0 valid content size = 0" + " param = " + multiLineParam);
		}

		return multiLineParam;
	}

	/**
	 * 封面书脊文字块自适应文字块
	 *
	 * @return FitResult
	 */
	public FitResult trimToFit() {
		if (TextUtils.isEmpty(textContent)) {
			Logger.e(TAG, "run--->textContent = null!");
		}

		PageLayout layout = DimensionHelper.getInstance().buildSpineCaption();
		float usePageWidth = baseWidth;
		float usePageHeight = baseHeight;

		float captionWidth = usePageWidth * layout.width;
		float captionHeight = usePageHeight * layout.height;
		if (bounds == null || bounds.isEmpty()) {
			bounds = new RectF(0, 0, captionWidth, captionHeight);
		}
		// This widens the shared bounds field itself, so each call adds another 2 pixels of width.
		bounds.right += 2.0f;
		float maxLineSize = layout.maxHeight;
		if (Math.abs(layout.maxHeight - 0.f) < 0.01f) {
			maxLineSize = defaultLineRatio;
		}
		final float kMaxLineHeight = bounds.height() * maxLineSize;

		WDCoverSpine mCoverSpine = PhotoBookManager.getInstance().getCurrentBook().getCoverSpine();
		float fontSpaceScaleY = 1.0f;
		float lineScale = kMaxLineHeight;
		TextStyle textStyle = null;
		if (mCoverSpine == null) {
			Logger.e(TAG, "run--->captionInfo==null!");
		} else {
			textStyle = mCoverSpine.getFont();
			if (textStyle != null) {
				float defaultFontScale = textStyle.getScaleX();
				// Returned as lineSpace, the inverse of the font's horizontal scale; for example,
				// a scaleX of 0.8 gives 1.25.
				fontSpaceScaleY = 1.0f / defaultFontScale;
				TextStyle defaultFont = WDCaption.fontNameByNameString(layout.colorName);
				lineScale = lineScale * defaultFontScale * (textStyle.getScaleY() / defaultFont.getScaleY());
			}
		}
		// The font size is chosen once from the 10 px height ratio and is not changed afterwards;
		// only the text is trimmed to fit.
		float newFontSize = lineScale * 10.f / getFontHeight(10.f, mCoverSpine);

		float lineWidth = bounds.width();
		RectF tempF = new RectF(0, 0, getFontWidth(newFontSize, mCoverSpine), getFontHeight(newFontSize, mCoverSpine));

		int iterStep = 0;
		boolean isSelectContent = true;
		do {
			// The first pass measures the untrimmed text, so text that already fits is returned
			// unchanged.
			if (isSelectContent) {

				isSelectContent = false;
			} else {
				if (textContent.length() > 0) {
					String emoji = null;
					try {
						// For a single character, index length − 2 is −1 and charAt throws; the
						// catch leaves emoji null, so one character is removed.
						emoji = Character.toString(textContent.charAt(textContent.length() - 2)) + Character.toString(textContent.charAt(textContent.length() - 1));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A trailing two-char emoji is removed whole so a surrogate pair is never
					// split.
					if (!TextUtils.isEmpty(emoji) && DisplayUtils.isEmojiString(emoji)) {
						textContent = textContent.substring(0, textContent.length() - 2);
					} else
						textContent = textContent.substring(0, textContent.length() - 1);
				} else
					break;
			}

			tempF = new RectF(0, 0, getFontWidth(newFontSize, mCoverSpine), getFontHeight(newFontSize, mCoverSpine));
			iterStep++;
			if (iterStep > maxIterations) {
				Logger.d(TAG, "break 2!");
				break;
			}
		} while (tempF.width() > (lineWidth + 0.01f));

		FitResult result = new FitResult();
		result.text = textContent;
		result.fontSize = newFontSize;
		result.lineSpace = fontSpaceScaleY;

		return result;
	}

	/***
	 * 文本框自适应单行文字块
	 *
	 * @return FitResult
	 */
	public FitResult fitCaption() {
		if (TextUtils.isEmpty(textContent)) {
			Logger.e(TAG, "run--->textContent = null!");
		}

		if (TextUtils.isEmpty(slotKey)) {
			Logger.e(TAG, "run--->slotKey = null!");
		}

		if (pageView == null) {
			Logger.e(TAG, "run--->pageView = null!");
		}

		FitResult result = new FitResult();
		result.text = textContent;
		TextSlot textSlot = page.getCaptionSlot(this.slotKey);

		// Screen mode rebuilds the page width the way the edit screen lays it out. The short
		// screen side is the width, and the long side minus two menu buttons, 48 dp and the status
		// bar is the canvas height. The page width is the short side minus the side margins at
		// sideRatio of the canvas height and minus 30 dp.
		if (useScreenSize) {
			Size size = DisplayUtils.getScreenSize(PurpleRainApp.getLastInstance());
			size = new Size(Math.min(size.getWidth(), size.getHeight()), Math.max(size.getWidth(), size.getHeight()));
			int statusBarHeight = 0;
			if (activity != null) {
				statusBarHeight = DisplayUtils.getStatusHeight(activity);
			}
			int canvasHeight = size.getHeight() - DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), WDEditMenuView.buttonHeightDp) * 2
					- DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 48.0f) - statusBarHeight;
			float pageWidth = size.getWidth() - canvasHeight * WDEditPageFragment.sideRatio * 2.0f - PageViewUtils.dipToPixels(30);

			// Default dimension version used when the page has no book.
			String ratio = "1.2";
			if (page.getBook() != null)
				ratio = page.getBook().getDimensionVersion();
			float pageHeight = DimensionHelper.getInstance().getPageRatioFor(page.isSquare(), ratio) * pageWidth;

			float captionWidth = pageWidth * textSlot.width;
			float captionHeight = pageHeight * textSlot.height;
			bounds = new RectF(0, 0, captionWidth, captionHeight);
		} else {
			// pageSize must be set when useScreenSize is false.
			final float kBoundsWidth = pageSize.width * textSlot.width;
			final float kBoundsHeight = pageSize.height * textSlot.height;
			bounds = new RectF(0, 0, kBoundsWidth, kBoundsHeight);
		}

		float maxLineSize = textSlot.maxHeight;
		if (Math.abs(textSlot.maxHeight - 0.f) < 0.01f) {
			maxLineSize = defaultLineRatio;
		}
		float kMaxLineHeight = bounds.height() * maxLineSize;

		String key = this.slotKey;
		WDCaption captionInfo = page.findCaptionByName(key);
		// In this method the caption's font size scale applies to every slot that has a caption,
		// flagged or not.
		if (captionInfo != null) {
			final float fontInterScale = captionInfo.getFontSizeScale(captionInfo.getFont());
			kMaxLineHeight *= fontInterScale;
		}

		TextStyle fontName = null;
		float fontEmLineSpace = 1.f;
		if (captionInfo == null) {
			Logger.e(TAG, "run--->captionInfo==null!");
		} else {
			fontName = captionInfo.getFont();
			if (fontName != null) {
				float defaultFontScale = fontName.getScaleX();
				fontEmLineSpace = 1.f / defaultFontScale;
				TextStyle defaultFont = WDCaption.fontNameByNameString(textSlot.colorName);
				kMaxLineHeight = kMaxLineHeight * defaultFontScale * (fontName.getScaleY() / defaultFont.getScaleY());
			}
		}
		float newFontSize = 10.f / getCaptionFontHeight(10.f, captionInfo) * kMaxLineHeight;
		RectF textSize = new RectF(0, 0, getCaptionFontWidth(newFontSize, captionInfo), getCaptionFontHeight(newFontSize, captionInfo));
		// Lower limit for the line height, a fixed fraction of the maximum. The matching font size
		// uses the same 10 px ratio as the maximum.
		final float kMinLineHeight = 0.71428573f * kMaxLineHeight;
		final float maxFontSize = newFontSize;
		final float kMinFontSize = kMinLineHeight * (10.f / getCaptionFontHeight(10.f, captionInfo));
		float lineWidth = bounds.width();

		// first judge the line height && maxFontSize
		int iterStep = 0;
		while (true) {
			// Lowers the size 1% at a time while the measured height is over the limit, for at
			// most 11 steps.
			if (textSize.height() > (kMaxLineHeight + 0.01f)) {
				final float kIterDownFactor = 0.99f;
				newFontSize *= kIterDownFactor;
				textSize = new RectF(0, 0, getCaptionFontWidth(newFontSize, captionInfo), getCaptionFontHeight(newFontSize, captionInfo));
			} else {
				break;
			}

			iterStep++;
			if (iterStep > 10) {
				Logger.d(TAG, "break 0!");
				break;
			}
		}

		//judge width
		if (textSize.width() > (lineWidth + 0.01f)) {
			// Scales the size by the width overflow first. With a 200 px line, a 20 px font and a
			// 250 px text, the new size is 200 × 20 / 250 = 16. Then up to twelve 1% steps handle
			// any remaining overflow.
			newFontSize = lineWidth * newFontSize / textSize.width();
			float fileNewWidth = getCaptionFontWidth(newFontSize, captionInfo);
			int i = 0;
			while (fileNewWidth > lineWidth + 0.01f) {
				newFontSize *= 0.99f;
				if (i++ > 10)
					break;
				fileNewWidth = getCaptionFontWidth(newFontSize, captionInfo);
			}
			textSize = new RectF(0, 0, getCaptionFontWidth(newFontSize, captionInfo), getCaptionFontHeight(newFontSize, captionInfo));
		}

		//judge min font size
		if (textSize.height() < (kMinLineHeight - 0.01f) || newFontSize < kMinFontSize) {
			newFontSize = kMinFontSize;
			textSize = new RectF(0, 0, getCaptionFontWidth(kMinFontSize, captionInfo), getCaptionFontHeight(kMinFontSize, captionInfo));
		}

		// the step counter carries on from the line height loop
		while (true) {
			if (textSize.height() < kMinLineHeight - 0.01f) {
				newFontSize *= 1.01f;
				textSize = new RectF(0, 0, getCaptionFontWidth(newFontSize, captionInfo), getCaptionFontHeight(newFontSize, captionInfo));
				iterStep++;
				if (iterStep > 10) {
					Logger.d(TAG, "break 1!");
					break;
				}
			} else
				break;
		}
		// The trimming loop gets its own count, up to maxIterations.
		iterStep = 0;
		boolean isSelectContent = true;

		do {
			if (isSelectContent) {
				isSelectContent = false;
			} else {
				if (textContent.length() > 0) {
					String emoji = null;
					try {
						emoji = Character.toString(textContent.charAt(textContent.length() - 2)) + Character.toString(textContent.charAt(textContent.length() - 1));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!TextUtils.isEmpty(emoji) && DisplayUtils.isEmojiString(emoji)) {
						textContent = textContent.substring(0, textContent.length() - 2);
					} else
						textContent = textContent.substring(0, textContent.length() - 1);
				} else
					break;

			}

			textSize = new RectF(0, 0, getCaptionFontWidth(newFontSize, captionInfo), getCaptionFontHeight(newFontSize, captionInfo));
			iterStep++;
			if (iterStep > maxIterations) {
				Logger.d(TAG, "break 2!");
				break;
			}
		} while (textSize.width() > (lineWidth + 0.01f));

		result.text = textContent;
		// The size is adjusted for the page's fonts after fitting, so the reported size can be
		// smaller than the one measured.
		result.fontSize = adjustForFont(newFontSize);
		result.lineSpace = fontEmLineSpace;

		Logger.d(TAG, "kMaxLineHeight = " + kMaxLineHeight + ", kMinLineHeight = " + kMinLineHeight);
		Logger.d(TAG, "maxFontSize = " + maxFontSize + ", minFontSize = " + kMinFontSize);
		Logger.d(TAG, "fontSize = " + result.fontSize + ", text = " + textContent);
		Logger.d(TAG, "textSize = " + textSize);

		return result;
	}

	/**
	 * On pages with two or more captions and a set pageSize, returns 0.82 × the size if any
	 * caption uses the font style "Niconne" (20 becomes 16.4). Otherwise the size is returned as
	 * given.
	 */
	private float adjustForFont(final float fontSize) {
		if (page.sortCaptions().size() >= 2) {
			if (pageSize == null)
				return fontSize;

			float result = fontSize;
			for (WDCaption ci : page.sortCaptions()) {
				String fontName = ci.getFont().getFontStyle();
				if (fontName.equalsIgnoreCase("Niconne")) {
					result = 0.82f * fontSize;
				}
			}

			return result;
		}

		return fontSize;
	}

	/**
	 * Returns the font's line height, descent minus ascent, at the given size in the spine font.
	 * With no spine it uses the default typeface.
	 */
	public float getFontHeight(float fontSize, WDCoverSpine wdCaption) {
		Paint mPaint = new Paint();

		mPaint.setTextSize(fontSize);

		if (wdCaption != null) {
			final Typeface font = wdCaption.getFont().getTypeface();
			mPaint.setTypeface(font);
		} else {
			Logger.e(TAG, "getFontHeight--->captionInfo==null!");
		}
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		// 行间距的方案是按字体高度(也就是行高)放大,
		// 而字体的大小通过line的高度反推计算获得。
		float height = 0.0f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		height = fm.descent - fm.ascent;
		return height;
	}

	/**
	 * Same as getFontHeight but with the caption's font and the slot's tracking applied as letter
	 * spacing.
	 */
	public float getCaptionFontHeight(float fontSize, WDCaption wdCaption) {
		Paint mPaint = new Paint();

		mPaint.setTextSize(fontSize);

		if (wdCaption != null) {
			final Typeface font = wdCaption.getFont().getTypeface();
			mPaint.setTypeface(font);
		} else {
			Logger.e(TAG, "getFontHeight--->captionInfo==null!");
		}
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		// 行间距的方案是按字体高度(也就是行高)放大,
		// 而字体的大小通过line的高度反推计算获得。

		mPaint.setLetterSpacing((float) initCaptionTracking(page, this.slotKey) / 1000.f);
		float height = 0.0f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		height = fm.descent - fm.ascent;
		return height;
	}

	/**
	 * Measures the advance width of textContent in the spine font.
	 */
	public float getFontWidth(float fontSize, WDCoverSpine wdCaption) {
		Paint mPaint = new Paint();

		mPaint.setTextSize(fontSize);

		if (wdCaption != null) {
			final Typeface font = wdCaption.getFont().getTypeface();
			mPaint.setTypeface(font);
		} else {
			Logger.e(TAG, "getFontWidth--->captionInfo==null!");
		}
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		float width = 0.0f;
		width = mPaint.measureText(textContent);

		// 支持小数点字体大小的fix
		final float prev_width = width;
		mPaint.setTextSize(fontSize + 1.f);
		// Interpolates between whole sizes for a fractional size. At 12.4 the width is w(12.4) +
		// 0.4 × (w(13.4) − w(12.4)).
		width = prev_width + (fontSize - (int) (fontSize)) * (mPaint.measureText(textContent) - prev_width) / 1.f;

		return width;
	}

	/**
	 * Measures textContent in the caption font with tracking. The result is the whole-pixel width
	 * of the drawn glyph bounds rather than the advance width, and it is 0 for empty text.
	 */
	public float getCaptionFontWidth(float fontSize, WDCaption wdCaption) {
		Paint mPaint = new Paint();

		mPaint.setTextSize(fontSize);

		if (wdCaption != null) {
			final Typeface font = wdCaption.getFont().getTypeface();
			mPaint.setTypeface(font);
		} else {
			Logger.e(TAG, "getFontWidth--->captionInfo==null!");
		}
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);

		mPaint.setLetterSpacing((float) initCaptionTracking(page, this.slotKey) / 1000.f);

		// This local Rect hides the bounds field, so the field is left unchanged.
		Rect bounds = new Rect();
		mPaint.setTextSize(fontSize);
		if (!TextUtils.isEmpty(textContent)) {
			mPaint.measureText(textContent);
			mPaint.getTextBounds(textContent, 0, textContent.length(), bounds);
		}
		return bounds.width();
	}

	/**
	 * Input for validateComments. Lengths are in the same scaled units as the paint's text size.
	 */
	public static class TextLayoutParam {
		public float lineSpacing = 0;
		public float fontSize = 0;
		public int maxLines = 0;
		public float boxWidth = 0.f;
		public float boxHeight = 0.f;

		public TextPaint paint = null;
	}

	/**
	 * Result of a multi-line fit. validText is the leading part of the text whose lines fit the
	 * box, and lineBreaks holds the end offset of every line except the last.
	 */
	public static class MultiLineFontParam {
		public String validText = "";
		public float fontSize;
		public ArrayList<Integer> lineBreaks = new ArrayList<Integer>();
		public int maxLineCount = 0;
		public float lineHeight;
		public float lineSpace;
		public Rect bounds;
		public boolean exceedsMaxLineCount = false; // line has been truncated
		public String stringWithWhiteBlank = "";
		public String maxLengthLine = "";

		@Override
		public String toString() {
			return "MultiLineFontParam{" + "fontSize=" + fontSize + ", validString='" + validText + '\'' + ", maxLineCount=" + maxLineCount + ", lineHeight=" + lineHeight + ", lineSpace=" + lineSpace
					+ ", stringWithWhiteBlank='" + stringWithWhiteBlank + '\'' + ", maxLengthLine='" + maxLengthLine + '\'' + ", lineBreaks=" + lineBreaks + ", exceedsMaxLineCount=" + exceedsMaxLineCount + '}';
		}
	}

	/**
	 * First wrapped line of a text and the layout size, from validateSingleLine.
	 */
	public static class SingleLineResult {
		public String text = "";
		public Rect bounds = null;
	}

	/**
	 * Single-line fit result. lineSpace holds the inverse of the font's horizontal scale, not a
	 * pixel gap.
	 */
	public static class FitResult {
		public float fontSize;
		public float lineSpace;
		public String text;
	}

	/**
	 * Builds a paint with the given font, size and tracking. A null font keeps the default
	 * typeface.
	 */
	public static TextPaint initTextPaint(TextStyle fontName, float fontSize, int tracking) {
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		if (fontName != null) {
			Typeface font = fontName.getTypeface();
			textPaint.setTypeface(font);
		}
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextSize(fontSize);
		textPaint.setLetterSpacing((float) tracking / 1000.f);
		return textPaint;
	}

	/**
	 * Same as initTextPaint but always with the font found under the name "Hind Medium".
	 */
	public static TextPaint initCommentsTextPaint(float fontSize, int tracking) {
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);

		TextStyle fontStyle = FontManager.getInstance().findFont("Hind Medium");
		Typeface font = fontStyle.getTypeface();
		textPaint.setTypeface(font);

		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextSize(fontSize);
		textPaint.setLetterSpacing((float) tracking / 1000.f);
		return textPaint;
	}

	/**
	 * Lays the text out at the given width and collects lines while each stays within the box
	 * height. Returns null for empty text or missing parameters.
	 */
	public static MultiLineFontParam validateComments(String str, TextLayoutParam multiLineParam) {
		if (TextUtils.isEmpty(str) || (multiLineParam == null)) {
			Logger.e(TAG, "validateComments--->str==null! or multiLineParam == null");
			return null;
		}

		MultiLineFontParam resultParam = new MultiLineFontParam();
		final int boxWidth = (int) multiLineParam.boxWidth;
		final Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
		final float lineSpacingExtra = 1.0f;
		// Line spacing is passed as the added space with a multiplier of 1, so each line grows by
		// exactly that amount.
		DynamicLayout layout = new DynamicLayout(str, multiLineParam.paint, boxWidth, alignment, lineSpacingExtra, multiLineParam.lineSpacing, false);

		int nbLines = layout.getLineCount();
		Logger.d(TAG, "validateComments total str = " + str);
		float nextLineSpace = multiLineParam.lineSpacing;
		float whiteBlankWidth = 0.f;
		float maxLengthLineWidth = 0.f;
		final String kEndLineChar = "\n";
		whiteBlankWidth = multiLineParam.paint.measureText(kEndLineChar);

		for (int i = 0; i < nbLines; i++) {
			int lineBottom = layout.getLineBaseline(i);
			// A line's bottom is its baseline plus the smaller of its own and the last line's
			// descent.
			int descent = layout.getLineDescent(nbLines - 1);
			int line_descent = layout.getLineDescent(i);

			// if pass the bound, then break
			float boxHeight = multiLineParam.boxHeight;
			// add extra space to bottom margin for text view
			boxHeight += (nextLineSpace > 0) ? nextLineSpace * 2 : 0;
			boxHeight += 2.f;
			boolean pass_bound = (lineBottom + Math.min(descent, line_descent)) > boxHeight;
			if (pass_bound) {
				resultParam.exceedsMaxLineCount = true;
				Logger.d("test font", "content line number exceeds max line number");
				// Stopping at the first line past the box leaves validText shorter than the input,
				// which is how callers detect overflow.
				break;
			}

			int lineStart = layout.getLineStart(i);
			int lineEnd = layout.getLineEnd(i);
			layout.getLineVisibleEnd(i);
			String lineStr = str.substring(lineStart, lineEnd);
			resultParam.validText += lineStr;

			Logger.d(TAG, "validateComments" + "   i = " + i + ", [" + lineStart + ", " + lineEnd + "], str = " + lineStr);

			if (i != nbLines - 1) {
				resultParam.lineBreaks.add(lineEnd);
			}

			float lineWidth = layout.getLineWidth(i);
			// A line ending in a newline has the newline's measured width taken off, so it is not
			// counted toward the widest line.
			if (lineStr.endsWith("\n")) {
				lineWidth -= whiteBlankWidth;
			}

			if (lineWidth > maxLengthLineWidth) {
				resultParam.maxLengthLine = lineStr;
				maxLengthLineWidth = lineWidth;
			}
		}
		// The total number of laid-out lines, including any past the box height.
		resultParam.maxLineCount = nbLines;
		resultParam.bounds = new Rect(0, 0, layout.getWidth(), layout.getHeight());
		return resultParam;
	}

	/**
	 * Wraps the text at the given width and returns only the first line plus the full layout size;
	 * returns null for empty text.
	 */
	public static SingleLineResult validateSingleLine(String str, TextPaint textPaint, int lineWidth, float lineSpacingExtra) {
		if (TextUtils.isEmpty(str)) {
			Logger.e(TAG, "validateComments--->str==null!");
			return null;
		}

		SingleLineResult result = new SingleLineResult();
		final int boxWidth = lineWidth;
		final Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
		DynamicLayout layout = new DynamicLayout(str, textPaint, boxWidth, alignment, 1.0f, lineSpacingExtra, false);

		int i = 0;

		int lineStart = layout.getLineStart(i);
		int lineEnd = layout.getLineEnd(i);
		layout.getLineVisibleEnd(i);
		String lineStr = str.substring(lineStart, lineEnd);
		result.text += lineStr;

		result.bounds = new Rect(0, 0, layout.getWidth(), layout.getHeight());
		return result;
	}

	/**
	 * Returns the letter spacing in thousandths of an em for a slot, or 0 for books before version
	 * 1.6, a null page, an empty key, or a missing slot or caption. By default it comes from the
	 * font's getMaxLines. The slot's likeCount is used only when the font family equals the slot's
	 * colorName, ignoring case, and likeCount is not negative.
	 */
	public static int initCaptionTracking(WDPage page, String slotKey) {
		int tracking = 0;

		if (PageViewUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.6") < 0) {
			return tracking;
		}

		if (page == null) {
			return tracking;
		}

		if (TextUtils.isEmpty(slotKey)) {
			return tracking;
		}

		TextSlot textSlot = page.getCaptionSlot(slotKey);
		WDCaption wdtextSlicePlaceholder = page.findCaptionByName(slotKey);
		if (textSlot == null || wdtextSlicePlaceholder == null) {
			return tracking;
		}

		tracking = wdtextSlicePlaceholder.getFont().getMaxLines();
		final String font = wdtextSlicePlaceholder.getFont().getFontFamily();
		final String colorName = textSlot.colorName;
		if (TextUtils.isEmpty(font) || TextUtils.isEmpty(colorName) || !font.equalsIgnoreCase(colorName) || textSlot.likeCount < 0) {
			Logger.d(TAG, "initCaptionTracking--->from fontlist, tracking = " + tracking);
			return tracking;
		}

		tracking = textSlot.likeCount;
		Logger.d(TAG, "initCaptionTracking--->from captionslot, tracking = " + tracking);
		return tracking;
	}

	/**
	 * The first screen size seen is stored in preferences and returned on later calls; the display
	 * is read again only when both stored values are zero or less.
	 */
	public static SizeF getScreenBaseLineSize(Context context) {
		int width = AppPreferences.instance().getInt("textcalc_screen_width_baseline", 0);
		int height = AppPreferences.instance().getInt("textcalc_screen_height_baseline", 0);
		if (width <= 0 && height <= 0) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight();
			width = screenWidth;
			height = screenHeight;
			AppPreferences.instance().putInt("textcalc_screen_width_baseline", width);
			AppPreferences.instance().putInt("textcalc_screen_height_baseline", height);
		}
		return new SizeF(width, height);
	}
}
