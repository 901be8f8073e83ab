package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.c.b.h;
import com.zalrolix.c.b.i;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.DedicationSlot;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class WDPageView extends FrameLayout
        implements ImageTouchView.ImageChangeListener,
        ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {
    // ==============================================================
    // VARIABLES
    // ==============================================================
    protected static final String TAG;

    // basics
    protected boolean enabled = true;
    protected boolean allowZoom = true;
    protected boolean captionEditable = true;

    protected ImageView backgroundView;
    protected ImageView overlayView;

    /**
     * All these maps are keyed by slot title.
     */
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected TextView captionView2 = null; // for dedication caption

    protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> textViews = new HashMap<String, TextView>();
    protected HashMap<String, RelativeLayout> containerViews = new HashMap<String, RelativeLayout>();
    protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<String, LinearLayout>();
    protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();

    protected TextView titleView;
    protected int pageWidth;
    protected int pageHeight;

    protected boolean showSlotBorder = false;
    protected boolean captionWrapped = false;
    protected boolean editMode = false;
    protected boolean changeLayoutEditMode = false;

    protected int downY;

    protected CaptionTextFitter captionEditor = new CaptionTextFitter();
    protected boolean boundByPage = false;


    // state
    protected PhotoBook pageModel;

    protected com.zalrolix.c.b.b_2 placeholderOptions = new com.zalrolix.c.b.b_2.a_2().a(
            com.zalrolix.wrendafr.R.drawable.ic_empty).b(com.zalrolix.wrendafr.R.drawable.ic_error).b(true).c(false).d(true).a(h.EXACTLY).a(Bitmap.Config.RGB_565).a();
    public float captionPadding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
    public float borderWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f);
    public float borderInset = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5f);
    protected int commentsMaxLineCount = 0;
    protected float commentsFontSize = 0;
    protected String highlightedTag = null;
    protected WDPage page;
    protected WindowManager windowManager;

    interface Callback {
        void call();
    }

    private static class CaptionKey {
        String key = null;
        SizeF size = new SizeF(0, 0);
        private String label;
        private int index;

        public CaptionKey(String captionKey, SizeF textSize, String hashString, int tagCount) {
            key = captionKey;
            size = textSize;
            label = hashString;
            index = tagCount;
        }
        /**
         * Keys match only when key, both size dimensions, label and index all match. A null size
         * on either side never matches.
         */
        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object == null) {
                return equals;
            }
            if (!(object instanceof com.zalrolix.wrenda.view.WDPageView.CaptionKey)) {
                return equals;
            }
            com.zalrolix.wrenda.view.WDPageView.CaptionKey key = (com.zalrolix.wrenda.view.WDPageView.CaptionKey) object;
            if (key.size == null) {
                return equals;
            }
            if (this.size == null) {
                return equals;
            }
            equals = key.key.equals(this.key)
                         && key.size.width == this.size.width
                         && key.size.height == this.size.height
                         && TextUtils.equals(key.label, this.label)
                         && key.index == this.index;
            return equals;
        }
    }

    public static class ViewFlags {
        private boolean enabled = true;
        private boolean selected = false;
        private boolean locked = false;
        private boolean hidden = false;
        private boolean hidden2 = false;
        private boolean highlighted = false;
        private boolean interactive = true;
        private boolean dirty = false;

        public boolean getEnabled() {
            return this.enabled;
        }

        public boolean getBusy() {
            return this.selected;
        }

        public void setSelected(boolean enabled) {
            this.selected = enabled;
        }

        public boolean getLocked() {
            return this.locked;
        }

        public boolean getHidden() {
            return this.hidden;
        }

        public void setHidden(boolean isHidden) {
            this.hidden = isHidden;
        }

        public boolean getEditing() {
            return this.hidden2;
        }

        public boolean getHighlighted() {
            return this.highlighted;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public void setVisible(boolean isHidden) {
            this.interactive = isHidden;
        }
    }

    public interface PageViewListener {
        public void onPageAttached(WDPageView pageView);

        public void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

        public void onSlotSelected(WDPageView pageView, PhotoSlot slot);

        public void onSlotDeselected(WDPageView pageView, PhotoSlot slot);
    }

    /**
     * Creates or reuses the view for one text slot, then lays it out, styles it and fits its text.
     * Views are cached by slot title, except for the dedication caption.
     */
    protected void refreshCaption(final TextSlot inputSlot, boolean preloadPage) {
        final TextSlot captionSlot = inputSlot;
        TextView captionView;
        boolean isDeidcationView = TextUtils.equals(inputSlot.title, "dedication");
        TextSlot slot = captionSlot;

        // The gap is written to the object returned by copySerializable, not to captionSlot. If
        // that returns null, the original slot is used and no gap is applied.
        if (page.hasOnlyDefaultCaptions() && !editMode) {
            float slotGap = page.getSlotGap();
            if (slotGap > 0) {
                slot = DisplayUtils.copySerializable(captionSlot);
                if (slot != null) {
                    slot.slotGap = slotGap;
                } else {
                    slot = captionSlot;
                }
            }
        }
        // calculate the caption's rect and alignment.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            // Pad screens scale padding with page width. For example, with 7 dip = 14 px,
            // pageWidth 839 gives 14 px and 1678 gives 28 px. The field keeps this value for later
            // calls.
            captionPadding = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 7)
                    / 839f * pageWidth;
        }

        FrameLayout.LayoutParams captionParams = createElementLayoutParams(slot);
        // The caption view is grown by captionPadding on every side. For example, with padding 5,
        // a 100x40 slot at (10,10) becomes 110x50 at (5,5).
        captionParams.leftMargin -= captionPadding;
        captionParams.topMargin -= captionPadding;
        captionParams.width += 2 * captionPadding;
        captionParams.height += 2 * captionPadding;
        LinearLayout wrapperView = null;

        // The dedication caption lives in captionView2, never in captionViews.
        TextView currentView = this.captionViews.get(slot.title);
        if (isDeidcationView) {
            currentView = captionView2;
        }
        wrapperView = this.captionWrapperViews.get(slot.title);

        // Flagged and social slots must use a plain TextView, and all other slots a MyTextView. A
        // cached view of the wrong type is dropped, along with its wrapper when captions are
        // wrapped, so it is rebuilt below.
        if (page.isSlotFlagged(slot.title)
                || slot.socialKind == TextSlot.SocialKind.Comments
                || slot.socialKind == TextSlot.SocialKind.Date
                || slot.socialKind == TextSlot.SocialKind.Like
                || slot.socialKind == TextSlot.SocialKind.Location) {
            if (currentView instanceof MyTextView) {
                captionViews.remove(slot.title);
                removeView(currentView);

                if (!captionWrapped)
                    currentView = null;
                else {
                    captionWrapperViews.remove(slot.title);
                    currentView = null;
                    wrapperView = null;
                }
            }
        } else {
            if (!(currentView instanceof MyTextView)) {
                captionViews.remove(slot.title);
                removeView(currentView);
                if (!captionWrapped)
                    currentView = null;
                else {
                    captionWrapperViews.remove(slot.title);
                    currentView = null;
                    wrapperView = null;
                }
            }
        }

        if (currentView != null) {
            if (currentView instanceof MyTextView) {
                ((MyTextView) currentView).setCaptionOffset(captionPadding);
            }
            updateViewLayout(currentView, captionParams);
        } else {
            if (page.isSlotFlagged(slot.title)) {
                currentView = new TextView(getContext());
                // The inner padding subtracts the border width so text stays aligned inside the
                // drawn border. For example, 5 dip minus 1.5 dip leaves 3.5 dip, truncated to
                // whole pixels.
                currentView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding
                        - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding
                        - borderWidth));

            } else if (slot.socialKind == TextSlot.SocialKind.Comments) {
                currentView = new TextView(getContext());
                currentView.setPadding((int) captionPadding, (int) captionPadding, 0, 0);

            } else if (slot.socialKind == TextSlot.SocialKind.Date) {
                currentView = new TextView(getContext());
                currentView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);

            } else if (slot.socialKind == TextSlot.SocialKind.Like
                    || slot.socialKind == TextSlot.SocialKind.Location) {
                currentView = new TextView(getContext());
                currentView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);

            } else {
                currentView = new MyTextView(getContext());
                ((MyTextView) currentView).setCaptionOffset(captionPadding);
            }
            addView(currentView, captionParams);

            if (isDeidcationView) {
                captionView2 = currentView;
            } else {
                captionViews.put(slot.title, currentView);
            }
        }
        captionView = currentView;

        if (page.isCoverRear() && TextUtils.equals(slot.title, "dedication")) {
            captionView.setVisibility(page.isShowDedication() ? View.VISIBLE : View.GONE);
        }

        if (captionWrapped) {
            FrameLayout.LayoutParams wrapperParams = createElementLayoutParams(slot);
            // A hidden slot's wrapper is grown by borderInset on every side.
            if (slot.hidden) {
                wrapperParams.leftMargin -= borderInset;
                wrapperParams.topMargin -= borderInset;
                wrapperParams.width += 2 * borderInset;
                wrapperParams.height += 2 * borderInset;
            }
            if (wrapperView == null) {
                wrapperView = new LinearLayout(getContext());
                wrapperView.setContentDescription("m_captionWraperView");
                wrapperView.setVisibility(View.VISIBLE);
                addView(wrapperView, wrapperParams);
            } else {
                wrapperView.setVisibility(View.VISIBLE);
                updateViewLayout(wrapperView, wrapperParams);
            }
            wrapperView.setGravity(Gravity.TOP | Gravity.LEFT);

            // With slot borders shown, the wrapper goes back to the exact slot rect, overriding
            // the inset applied above.
            if (this.showSlotBorder) {
                FrameLayout.LayoutParams params = createElementLayoutParams(slot);
                updateViewLayout(wrapperView, params);
                wrapperView.setBackgroundResource(com.zalrolix.wrendafr.R.drawable.border_text_slot);
            }
            captionWrapperViews.put(slot.title, wrapperView);
        }

        if (captionView != null) {
            // The caption view is offset by captionPadding and the wrapper is not, so the two
            // receive different pivot arguments.
            rotateAroundPivot(captionView, slot.rotation, captionPadding, captionPadding);
            if (null != wrapperView) {
                rotateAroundPivot(wrapperView, slot.rotation, 0, 0);
            }

            captionView.setEnabled(captionEditable);
            captionView.setBackground(null);
            captionView.bringToFront();
        }
        WDCaption caption = page.findCaptionByName(slot.title);
        if (caption != null) {

            // A null caption string is always filled with the default. An empty one is filled only
            // on a regular, non-social page. Nothing is filled for holiday gifting or when
            // pageModel is null.
            if (pageModel != null && !pageModel.isHolidayGifting() && (caption.getStr() == null
                    || (page.getPageType() == WDPage.PageType.Page && !page.isSocialPage() && caption.getStr().isEmpty()))) {
                try {
                    String defaultCaption = page.getDefaultCaptionText(slot);
                    caption.setStr(defaultCaption);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Init caption font
            if (captionView instanceof MyTextView) {
                ((MyTextView) captionView).setText(caption.getStr());
                ((MyTextView) captionView).setCaptionSlot(slot);
                captionView.setTypeface(caption.getFont().getTypeface());
                captionView.setTextColor(DisplayUtils.colorWithHexString(caption.getColor()));
            } else if (captionView != null) {
                if (slot.socialKind != TextSlot.SocialKind.Normal) {
                    captionView.setTypeface(FontManager.getInstance()
                            .findTextStyle("Hind Medium").getTypeface());
                    if (slot.socialKind == TextSlot.SocialKind.Like) {
                        // Like and Location text is shown with a leading space.
                        captionView.setText(String.format("%s%s", " ", caption.getStr()));
                    } else if (slot.socialKind == TextSlot.SocialKind.Location) {
                        captionView.setText(String.format("%s%s", " ", caption.getStr()));
                    } else {
                        captionView.setText(caption.getStr());
                    }
                } else {
                    captionView.setTypeface(caption.getFont().getTypeface());
                    captionView.setText(caption.getStr());
                }
                captionView.setTextColor(DisplayUtils.colorWithHexString(caption.getColor()));
            }
            // The dedication colour is chosen against the background: dark text on a light
            // background, light text otherwise.
            if (TextUtils.equals(slot.title, "dedication") && slot instanceof DedicationSlot) {
                captionView.setTextColor(DisplayUtils.colorWithHexString(page.isLightBackground() ? ((DedicationSlot) slot).getDarkColor() : ((DedicationSlot) slot).getLightColor()));
            }

            // add caption style
            applyCaptionTracking(captionView, slot, caption);

            // Set alignment and gravity. MyTextView.setTextAlign takes its own flags:
            // 1 left, 16 right, 4096 horizontal centre, 65536 top, 256 vertical centre.
            if (page.getPageType() == WDPage.PageType.CoverFront && captionView instanceof MyTextView) {
                // The front cover defaults to top alignment and centres only when CENTER is set
                // explicitly.
                int vAlign = 65536;
                if (caption.getVerticalAlign() == WDCaption.VerticalAlign.CENTER)
                    vAlign = 256;
                ((MyTextView) captionView).setTextAlign(vAlign
                        | (caption.getAlign() == WDCaption.TextAlign.LEFT ? 1
                        : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? 16
                        : 4096)));
            } else {
                boolean bSet = false;

                if (page.isCoverRear() && captionView instanceof MyTextView) {
                    captionView.setSingleLine(true);
                    // The rear cover defaults to vertical centre and moves to top only when TOP is
                    // set.
                    int vAlign = 256;
                    if (caption.getVerticalAlign() != null) {
                        if (caption.getVerticalAlign() == WDCaption.VerticalAlign.TOP) {
                            vAlign = 65536;
                        }
                    }
                    ((MyTextView) captionView).setTextAlign(vAlign
                            | (caption.getAlign() == WDCaption.TextAlign.LEFT ? 1
                            : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? 16
                            : 4096)));
                    bSet = true;
                } else if (page.isSlotFlagged(slot.title)) {
                    int vAlign = Gravity.TOP;
                    if (caption.getVerticalAlign() == WDCaption.VerticalAlign.CENTER)
                        vAlign = Gravity.CENTER_VERTICAL;
                    // Right-aligned flagged captions drop the left padding.
                    if (caption.getAlign() == WDCaption.TextAlign.RIGHT) {
                        captionView.setPadding(0, (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth),
                                (int) (captionPadding - borderWidth));
                    } else {
                        captionView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding
                                - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding -
                                borderWidth));
                    }
                    captionView.setSingleLine(false);

                    captionView.setGravity((caption.getAlign() == WDCaption.TextAlign.LEFT ? Gravity.LEFT
                            : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? Gravity.RIGHT
                            : Gravity.CENTER_HORIZONTAL))
                            | (caption.getVerticalAlign() != null ? vAlign : 0));
                    bSet = true;
                } else if (slot.socialKind == TextSlot.SocialKind.Comments) {
                    captionView.setSingleLine(false);
                    captionView.setGravity(Gravity.TOP | Gravity.LEFT);
                    bSet = true;
                } else if (slot.socialKind == TextSlot.SocialKind.Like || slot.socialKind == TextSlot.SocialKind.Location
                        || slot.socialKind == TextSlot.SocialKind.Date) {
                    captionView.setSingleLine(true);
                    captionView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    bSet = true;

                }
                // This cast holds because non-flagged Normal slots always get a MyTextView above.
                if (!bSet) {
                    captionView.setSingleLine(true);
                    ((MyTextView) captionView).setTextAlign(256
                            | (caption.getAlign() == WDCaption.TextAlign.LEFT ? 1
                            : (caption.getAlign() == WDCaption.TextAlign.RIGHT ? 16
                            : 4096)));
                }
            }
        }

        if (slot.socialKind == TextSlot.SocialKind.Normal) {
            if (page.isSlotFlagged(slot.title)) {
                CaptionTextFitter.MultiLineFontParam param = CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(pageModel, page, caption, pageWidth, pageHeight, true,
                        editMode);
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param.fontSize);
                captionView.setLineSpacing(param.lineSpace, 1);
                // A longest line wider than the box widens it equally on both sides. For example,
                // lineWidth 220 against maxWidth 200 moves leftMargin by -10 and adds 20 to width.
                if (page.isPage()) {
                    int lineWidth = (int) captionView.getPaint().measureText(
                            param.maxLengthLine);
                    int maxWidth = captionParams.width - captionView.getPaddingLeft()
                            - captionView.getPaddingRight();
                    if (lineWidth > maxWidth) {
                        captionParams.leftMargin -= (lineWidth - maxWidth) / 2;
                        captionParams.width += (lineWidth - maxWidth);
                    }
                }
                captionView.setText(param.stringWithWhiteBlank);
                commentsFontSize = param.fontSize;
                this.commentsMaxLineCount = param.maxLineCount;
            } else {
                final CaptionTextFitter.FitResult param = computeCaptionFontSize(slot, captionView);

                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param.fontSize);

                String grandOriginalText = null;

                if (caption != null)
                    grandOriginalText = caption.getReferContent();
                String oldtext = param.text;

                // When the fitter changed the text and the view is not bound by the page, the
                // caption's reference content is shown instead of the fitted text.
                if (!TextUtils.isEmpty(oldtext) && !TextUtils.isEmpty(grandOriginalText)
                        && !oldtext.equalsIgnoreCase(grandOriginalText) && !boundByPage) {
                    ((MyTextView) captionView).setText(grandOriginalText);
                } else {
                    ((MyTextView) captionView).setText(oldtext);
                }

                if (page.getPageType() == WDPage.PageType.CoverFront) {
                    boolean differentTypefaces = false;
                    // The typeface flag is set only when this caption is the topmost of at least
                    // two and its font style is Niconne.
                    if (page.sortCaptions().size() >= 2) {
                        String str = getToppestCaptionView();
                        String toppestCaptionName = slot.title;
                        WDCaption tempCaptionSlot = page.findCaptionByName(toppestCaptionName);
                        if (tempCaptionSlot != null) {
                            TextStyle textStyle = tempCaptionSlot.getFont();
                            if (toppestCaptionName.equalsIgnoreCase(str) && textStyle.getFontStyle().equalsIgnoreCase("Niconne")) {
                                differentTypefaces = true;
                            }
                        }
                    }

                    if (caption != null) {
                        ((MyTextView) captionView).applyCoverStyle(param.lineSpace,
                                caption.getFont(), differentTypefaces);
                    }
                }

                // 获取文本真实大小
                if (caption != null) {
                    // These values are only logged; they change nothing.
                    Logger.d("WDTextFontSizeCalculator",
                            "refreshCaption--->textSize = "
                                    + new RectF(0, 0,
                                    captionEditor.measureTextWidth(param.fontSize, caption),
                                    captionEditor.measureTextHeight(param.fontSize, caption)));
                    Logger.d(
                            "WDTextFontSizeCalculator",
                            "refreshCaption--->slot = "
                                    + new RectF(0, 0, pageWidth * slot.widthRatio, pageHeight
                                    * slot.heightRatio));
                }
            }
        } else {
            CaptionTextFitter.MultiLineFontParam param = computeSocialCaptionFontSize(slot, captionView);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, param.fontSize);
            captionView.setLineSpacing(param.lineSpace, 1);
            if (slot.socialKind == TextSlot.SocialKind.Comments) {
                commentsFontSize = param.fontSize;
                commentsMaxLineCount = param.maxLineCount;
                // Above 18 lines the count is reduced by one. For example, 19 becomes 18 and 18
                // stays 18, so the 17-line case below is only reached when the fitter itself
                // returned 17.
                if (commentsMaxLineCount > 18) {
                    commentsMaxLineCount--;
                }

                if (commentsMaxLineCount == 17) {
                    if (!isLandscape()) {
                        Display display = windowManager.getDefaultDisplay();
                        if (pageWidth < display.getWidth() / 2) {
                            // In portrait, on a page narrower than half the display, the 17-line
                            // layout gets 10% more line spacing, rounded. For example, lineSpace
                            // 20 becomes 22.
                            captionView.setLineSpacing(Math.round(param.lineSpace * 1.1f), 1);
                        }
                    }
                }

                if (caption != null) {
                    caption.getStr();
                    Rect dstRect = new Rect();
                    ArrayList<Integer> list = caption.getLinebreaks();
                    CaptionTextFitter.MultiLineFontParam linebreakResult = null;
                    // Line breaks already stored on the caption are reused as they are. Otherwise
                    // the fitting parameters are saved first, because computeLinebreaks(true, ...)
                    // recomputes from them.
                    if (list != null && list.size() > 0) {
                        linebreakResult = caption.computeLinebreaks(false, dstRect, false);
                    } else {
                        try {
                            caption.setLinebreakMaxLineCount(commentsMaxLineCount);
                            // Every line-break measurement is stored at five times the on-screen
                            // size, so computeLinebreaks sees one consistent scale. For example,
                            // fontSize 12 px is stored as 60 and a 300 px wide slot as 1500.
                            caption.setLinebreakLineSpace(param.lineSpace * 5);
                            caption.setLinebreakCaptionWidth(slot.widthRatio * getPageWidth() * 5);
                            caption.setLinebreakCaptionHeight(slot.heightRatio * getPageHeight() * 5);
                            caption.setLinebreakFontSize(5 * this.commentsFontSize);
                            caption.setLinebreakSlotPageRatio(slot.widthRatio);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        linebreakResult = caption.computeLinebreaks(true, dstRect, false);
                    }

                    String newText = null;
                    if (linebreakResult != null) {
                        newText = linebreakResult.validText;
                    } else {
                        newText = caption.getStr();
                    }
                    // When the fitted text is shorter than the stored text, it is cut with an
                    // ellipsis. The full text is kept as the original string and the caption is
                    // marked as cut by default.
                    if (!TextUtils.isEmpty(caption.getStr()) && !TextUtils.isEmpty(newText)) {
                        if (caption.getStr().length() > newText.length()) {
                            Logger.d(TAG, "refreshCaption--->social comments: showEllipsize");
                            newText = truncateWithEllipsis(caption.getStr(), newText.length());
                            try {
                                caption.setOriginalStr(caption.getStr());
                                caption.setStr(newText);
                                caption.setTextCutDefault(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    String text = caption.addWhiteSpaceWithLineBreaks();
                    // Each U+00A4 left in the stored text becomes a real line break before
                    // display.
                    text = text.replaceAll("\\u00A4", "\n");
                    captionView.setText(text);
                }
            } else if (slot.socialKind == TextSlot.SocialKind.Location) {
                // Returning here also skips the foil load and updateCaptionVisibility at the end
                // of the method.
                if (caption == null) {
                    Logger.e(TAG, "refreshCaption: caption == null");
                    return;
                }
                // A stored ratio within 0.01 of the slot's width ratio counts as unchanged. For
                // example, 0.415 against 0.42 differs by 0.005 and matches. A stored ratio of 0 or
                // below never matches.
                boolean iSameRatio = false;
                float slotRatio = caption.getLinebreakSlotPageRatio();
                if (slotRatio > 0) {
                    float diff = Math.abs(slotRatio - slot.widthRatio);
                    if (diff < 0.01f) {
                        iSameRatio = true;
                    }
                }
                // Refit when the width ratio has changed since the last fit, or when the text does
                // not already end in "...". A matching ratio together with an existing ellipsis
                // means the stored text is already fitted.
                if (iSameRatio == false || caption != null && caption.getStr() != null && caption.getStr().endsWith("...") != true) {
                    String text = caption.getStr().trim();
                    CaptionTextFitter.SingleLineResult singleLineResult = CaptionTextFitter.validateSingleLine(text,
                            CaptionTextFitter.initCommentsTextPaint((param.fontSize + 0.5f) * 5f,
                                    CaptionTextFitter.initCaptionTracking(page, slot.title)),
                            (int) (slot.widthRatio * pageWidth * 5), (param.lineSpace) * 5);
                    try {
                        caption.setLinebreakSlotPageRatio(slot.widthRatio);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (singleLineResult != null && !TextUtils.isEmpty(singleLineResult.text)) {
                        if (singleLineResult.text.equalsIgnoreCase(text) == false) {
                            // The fitted text loses its last four characters and gets "..."
                            // appended. For example, "Central Park, Ne" (16 chars) becomes
                            // "Central Park..." (12 chars plus the dots).
                            String tempStr = singleLineResult.text.substring(0, singleLineResult.text.length() - 4) + "...";
                            if (captionView instanceof MyTextView) {
                                ((MyTextView) captionView).setText(" " + tempStr);
                            }else {
                                captionView.setText(String.format(Locale.getDefault(), " %s", tempStr));
                            }
                            try {
                                // A blank fitted string is never written back, so the caption
                                // keeps its previous text.
                                if (null != tempStr && !tempStr.trim().isEmpty()) {
                                    caption.setStr(tempStr);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // A comment text starts an image load for the caption. Both failure and success mark the
        // slot loaded, so load tracking completes either way.
        if (!TextUtils.isEmpty(slot.commentText)) {
            com.zalrolix.c.b.j imageSize = new com.zalrolix.c.b.j(new i(1024, 768), com.zalrolix.c.b.n.FIT_INSIDE);
            final TextSlot textSlot = slot;
            com.zalrolix.c.b.f.getInstance().a("templatethumbnail:\\" + slot.commentText, imageSize,
                    placeholderOptions, new com.zalrolix.c.b.g() {
                        @Override
                        public void onLoadingStarted(String paramString, View paramView) {

                        }

                        @Override
                        public void onLoadingFailed(String url, View view, com.zalrolix.c.b.c failReason) {
                            markPhotoLoaded(textSlot.title);
                        }

                        @Override
                        public void onLoadingComplete(String paramString, View paramView,
                                                      final Bitmap bitmap) {

                            // post runs the paint change on the caption view's UI thread.
                            captionView.post(new Runnable() {
                                @Override
                                public void run() {

                                    TextPaint textPaint;
                                    // MyTextView draws with its own paint, so the foil must go on
                                    // that paint rather than on getPaint().
                                    if (captionView instanceof MyTextView) {
                                        textPaint = ((MyTextView) captionView).getMyPaint();
                                    } else {
                                        textPaint = captionView.getPaint();
                                    }
                                    PageViewUtils.addFoilToPaint(captionView, textPaint, bitmap);

                                    markPhotoLoaded(textSlot.title);
                                }
                            });
                        }
                    });
        }

        // This runs on every path except the Location early return.
        this.updateCaptionVisibility(slot);
    }
}
