/*
 * Static helpers that keep no state: every list, map and span array a screen passes in is read and
 * written in place, with one index tying captions, editTexts and colorSpans rows. addEditText and
 * addSpineEditText build the edit texts and route their changes, focus, touches and Done key to a
 * CaptionChangeListener. Before saving, a screen asks the isNeed…Warning checks and shows the
 * matching alert. onClickDone then writes the texts into the captions and the spine, and
 * saveEditInfoToBook puts the page into the current book and broadcasts it. The changeText…
 * methods restyle a caption and its edit text.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.TextStyle;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrendafr.R;

import org.json.JSONException;

import java.util.List;
import java.util.Map;

/**
 * The caption editing both caption editors share (the page editor's caption fragment and the text
 * screen): one edit text per caption, the spine's edit text, the warnings before saving (a cover
 * title or dedication still at its default text, an empty spine), saving the texts into the page
 * and the book, and changing a caption's font, size, colour and alignment.
 */
public class EditCaptionHelper {

    /**
     * Log tag for the JSONException messages the caption setters below may raise.
     */
    private static final String TAG = "EditCaptionHelper";
    /**
     * Tag of the spine's edit text and the slot name in every CaptionTag the spine sends, which is
     * how a listener tells the spine from a caption.
     */
    public static final String SPINE_SLOT = "spine_slot";
    /**
     * Spine texts longer than this are cut, by the LengthFilter on input and again in
     * doSpineTextChanged.
     */
    private static final int DEFAULT_SPINE_MAX_LENGTH = 40;

    /** Told what happens in the edit texts. */
    public interface CaptionChangeListener {
        /**
         * index is the caption's position in the captions list given to addEditText. It is sent
         * when an edit text gains focus and on each finger lift.
         */
        void onCaptionFocused(int index);

        /**
         * Sent right after onCaptionFocused on a finger lift, and only when addEditText was not
         * told to suppress the menu.
         */
        void onTouched();

        /**
         * noCaption is true only for a plain page that WDEditTextActivity.isDefaultCaption reports
         * as default, judged after the texts are written.
         */
        void onSaved(boolean noCaption);

        /**
         * Sent after onSaved, and only when onClickDone is called with isFragment true.
         */
        void onEditorDone();

        /**
         * Sent after every change to a caption's edit text, with the whole new text as a String in
         * tag.prefix and the live Editable as text.
         */
        void onCaptionChanged(WDCaption caption, int index, CaptionTag tag, Editable text);

        /**
         * Sent after each spine change, with tag index 0 and slot SPINE_SLOT.
         */
        void onSpineChanged(WDCoverSpine spine, CaptionTag tag, Editable text);

        /**
         * Sent by changeTextFont with the slot name of the caption whose font changed, before
         * onFontChanged.
         */
        void onDefaultTextChanged(String slotName);

        /** The font of a caption was changed (changeTextFont): the texts now have unsaved changes. */
        void onFontChanged();
    }

    /**
     * The caption fragment's name for the same listener: it keeps its unsaved changes under
     * showNotificationDialog, which also answers a font change.
     */
    public interface EditCaptionListener extends CaptionChangeListener {
        void showNotificationDialog();

        @Override
        default void onFontChanged() {
            showNotificationDialog();
        }
    }

    /** Answers the default cover title warning: review the title, or continue (true: handled). */
    public interface TitleWarningListener {
        void onReview();

        /**
         * Its result is what the Done key's handler in addEditText returns; the alert's save
         * button ignores it.
         */
        boolean onContinue();
    }

    /** Answers a default dedication or empty spine warning. */
    public interface DedicationListener {
        /**
         * Sent by the save button of the dedication alert and of the empty spine alert.
         */
        void onConfirm();

        /**
         * Sent by the edit caption button; dismissing the dialog any other way sends neither call.
         */
        void onCancel();
    }

    /** What changed in an edit text: its new text (prefix), its index and slot. */
    public static class CaptionTag {
        public String prefix;
        /**
         * Position in the captions list; always 0 for the spine.
         */
        public int index;
        public String slotName;

        public CaptionTag(String prefix, int index, String slotName) {
            this.prefix = prefix;
            this.index = index;
            this.slotName = slotName;
        }
    }

    /** The colour a caption's text is shown in inside its edit text. */
    public static class MyForegroundSpan extends ForegroundColorSpan {
        public MyForegroundSpan(int color) {
            super(color);
        }
    }

    /** Whether the cover title still shows its default text, and that text. */
    public static class CoverTitleWarning {
        private final boolean needed;
        private final String defaultTitle;

        public CoverTitleWarning(boolean needed, String defaultTitle) {
            this.needed = needed;
            this.defaultTitle = defaultTitle;
        }

        public boolean isNeeded() {
            return needed;
        }

        public String getDefaultTitle() {
            return defaultTitle;
        }
    }

    /** Watches the spine's edit text and hands each change to doSpineTextChanged. */
    public static class SpineTextWatcher implements TextWatcher {
        /**
         * Kept only to pass on to doSpineTextChanged; the getters return these same objects.
         */
        private final Context context;
        private final SpineEditText editText;
        private final WDPage page;
        private final WDCoverSpine coverSpine;
        private final ForegroundColorSpan[][] colorSpans;
        private final WDCoverSpine savedSpine;
        private final CaptionChangeListener listener;
        /**
         * The cut length handed to doSpineTextChanged; addSpineEditText passes
         * DEFAULT_SPINE_MAX_LENGTH.
         */
        private final int maxLength;

        public SpineTextWatcher(Context context, SpineEditText editText, WDPage page, WDCoverSpine coverSpine,
                                ForegroundColorSpan[][] colorSpans, WDCoverSpine savedSpine,
                                CaptionChangeListener listener, int maxLength) {
            this.context = context;
            this.editText = editText;
            this.page = page;
            this.coverSpine = coverSpine;
            this.colorSpans = colorSpans;
            this.savedSpine = savedSpine;
            this.listener = listener;
            this.maxLength = maxLength;
        }

        public Context getContext() {
            return context;
        }

        public WDPage getPage() {
            return page;
        }

        public WDCoverSpine getCoverSpine() {
            return coverSpine;
        }

        public ForegroundColorSpan[][] getColorSpans() {
            return colorSpans;
        }

        public WDCoverSpine getSavedSpine() {
            return savedSpine;
        }

        public CaptionChangeListener getListener() {
            return listener;
        }

        public int getMaxLength() {
            return maxLength;
        }

        /**
         * Only afterTextChanged does work, since it receives the Editable that doSpineTextChanged
         * may shorten and colour.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            doSpineTextChanged(s, context, editText, page, coverSpine, colorSpans, savedSpine, listener, maxLength);
        }
    }

    // ---- texts -------------------------------------------------------------------------------

    /** The text a caption slot shows until it is edited; "" when the page has none. */
    public static String getPlaceHolderText(WDPage page, String slotName) {
        // A missing page or slot name, a slot the page lacks, or a slot with no default text all
        // give the empty string, so callers can compare without null checks.
        if (page == null || slotName == null) {
            return "";
        }
        TextSlot slot = page.getCaptionSlot(slotName);
        String text = slot != null ? page.getDefaultCaptionText(slot) : null;
        return text == null ? "" : text;
    }

    /** Runs of spaces become one space, and the ends are trimmed. */
    public static String removeExtraSpaces(String text) {
        if (text == null) {
            return null;
        }
        // Example: "  a   b " becomes "a b": the run of three spaces collapses to one, then the
        // ends are trimmed. Tabs inside the text are left as they are.
        return text.replaceAll(" {2,}", " ").trim();
    }

    private static String slotOf(WDCaption caption) {
        // A null caption gives a null slot name.
        return caption != null ? caption.getSlot() : null;
    }

    private static String plain(CharSequence text) {
        // Null becomes empty, and every character with code 160 becomes a plain space, so the text
        // is compared and saved with ordinary spaces only.
        return text == null ? "" : text.toString().replace((char) 160, ' ');
    }

    /** True when a caption of the page takes more than one line. */
    public static boolean isMultiLine(WDPage page, List<WDCaption> captions) {
        if (captions == null) {
            return false;
        }
        // Stops at the first caption that allows more than one line; null captions are passed
        // over.
        for (WDCaption caption : captions) {
            if (caption != null && caption.getLinebreakMaxLineCount() > 1) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the caption's box (font size, line spacing, lines and size) for fitting its text. */
    public static void refreshMultiLineValues(WDPage page, WDCaption caption,
                                              Map<String, CaptionTextFitter.TextLayoutParam> values,
                                              int textRow, int textColumn) {
        if (caption == null || values == null) {
            return;
        }
        // A fresh param on each call replaces any earlier entry for the same slot, so the map
        // holds the caption's latest box.
        CaptionTextFitter.TextLayoutParam param = new CaptionTextFitter.TextLayoutParam();
        param.fontSize = caption.getLinebreakFontSize();
        param.lineSpacing = caption.getLinebreakLineSpace();
        // A max line count of zero or below is stored as one line.
        param.maxLines = Math.max(1, caption.getLinebreakMaxLineCount());
        param.boxWidth = caption.getLinebreakCaptionWidth();
        param.boxHeight = caption.getLinebreakCaptionHeight();
        values.put(slotOf(caption), param);
    }

    // ---- edit texts --------------------------------------------------------------------------

    /**
     * Adds one edit text per caption to the parent (in caption order, so editTexts.get(i) edits
     * captions.get(i)) and keeps a copy of each caption by slot name, to undo with.
     */
    public static void addEditText(Map<String, WDCaption> captionsByName, final List<WDCaption> captions,
                                   final WDPage page, ViewGroup parent, List<EditText> editTexts, Activity activity,
                                   MyForegroundSpan[][] colorSpans, final CaptionChangeListener listener,
                                   boolean menuSuppressed, final TitleWarningListener doneCallback,
                                   Map<String, CaptionTextFitter.TextLayoutParam> textStyles,
                                   int width, int height, boolean singleLine) {
        if (captions == null || parent == null || editTexts == null) {
            return;
        }
        // Clearing first keeps editTexts index-aligned with captions when the edit texts are built
        // again.
        editTexts.clear();
        for (int i = 0; i < captions.size(); i++) {
            final WDCaption caption = captions.get(i);
            final int index = i;
            if (captionsByName != null) {
                // A caption whose slot name is already in the map replaces the earlier copy.
                captionsByName.put(slotOf(caption), caption.copy());
            }
            refreshMultiLineValues(page, caption, textStyles, width, height);

            final EditText editText = new EditText(activity);
            String text = caption.getStr();
            // An empty caption shows its placeholder as real text; onClickDone turns an unchanged
            // placeholder back into an empty caption.
            editText.setText(TextUtils.isEmpty(text) ? getPlaceHolderText(page, slotOf(caption)) : text);
            // Example: a caption with max line count 3 gets a multi-line edit text unless
            // singleLine is forced.
            editText.setSingleLine(singleLine || caption.getLinebreakMaxLineCount() <= 1);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The slot name becomes the tag, as SPINE_SLOT does for the spine's edit text.
            editText.setTag(slotOf(caption));
            applyAlignment(editText, caption.getAlign());
            int color = captionColor(caption);
            MyForegroundSpan span = new MyForegroundSpan(color);
            // The span is stored only when colorSpans has a non-empty row for this index, so that
            // changeTextColor can remove it later. It is applied to the text either way.
            if (colorSpans != null && i < colorSpans.length && colorSpans[i].length > 0) {
                colorSpans[i][0] = span;
            }
            applySpan(editText, span);

            // Added after setText, so the initial text or placeholder is not reported as a change.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (listener != null) {
                        // A new CaptionTag is made per change and carries a String snapshot of the
                        // text, while s stays the live Editable.
                        listener.onCaptionChanged(caption, index, new CaptionTag(s.toString(), index, slotOf(caption)), s);
                    }
                }
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only focus gains are reported; losing focus sends nothing.
                    if (hasFocus && listener != null) {
                        listener.onCaptionFocused(index);
                    }
                }
            });
            // With the menu suppressed, touches report nothing, but focus gains still send
            // onCaptionFocused.
            if (!menuSuppressed) {
                editText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                            listener.onCaptionFocused(index);
                            listener.onTouched();
                        }
                        // Returning false leaves the touch to the edit text itself, so the cursor
                        // and keyboard still work.
                        return false;
                    }
                });
            }
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only Done is passed on. When the callback returns true the action is
                    // consumed; false, or no callback at all, lets the edit text's default Done
                    // handling run.
                    if (actionId == EditorInfo.IME_ACTION_DONE && doneCallback != null) {
                        return doneCallback.onContinue();
                    }
                    return false;
                }
            });

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            // Horizontal padding is 8 dp and vertical padding is half of it, cut to whole pixels
            // by integer division: 21 pixels gives 10 above and below.
            int padding = DisplayUtils.dipToPixels(activity, 8);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            editTexts.add(editText);
        }
    }

    /** Adds the spine's edit text (the book's title on the spine) to the parent. */
    public static SpineEditText addSpineEditText(WDPage page, Activity activity, WDCoverSpine coverSpine,
                                                 ViewGroup parent, ForegroundColorSpan[][] colorSpans,
                                                 WDCoverSpine savedSpine, CaptionChangeListener listener) {
        SpineEditText editText = new SpineEditText(activity);
        editText.setSingleLine(true);
        editText.setTag(SPINE_SLOT);
        // The filter caps typed, pasted and set text at 40 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_SPINE_MAX_LENGTH)});
        // The text is set before the watcher is added, so the saved title does not reach
        // onSpineChanged. A null spine or title leaves the edit text empty.
        if (coverSpine != null && coverSpine.getTitle() != null) {
            editText.setText(coverSpine.getTitle());
        }
        SpineTextWatcher watcher = new SpineTextWatcher(activity, editText, page, coverSpine, colorSpans, savedSpine,
                listener, DEFAULT_SPINE_MAX_LENGTH);
        // SpineEditText records this watcher because it is a SpineTextWatcher, so it can be taken
        // off and put back later.
        editText.addTextChangedListener(watcher);
        // With no parent, the edit text is still created, wired up and returned.
        if (parent != null) {
            parent.addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return editText;
    }

    /** A spine text change: cut to the longest spine text, then told to the listener. */
    public static void doSpineTextChanged(Editable s, Context context, SpineEditText editText, WDPage page,
                                          WDCoverSpine coverSpine, ForegroundColorSpan[][] colorSpans,
                                          WDCoverSpine savedSpine, CaptionChangeListener listener, int maxLength) {
        if (s == null) {
            return;
        }
        // Example: with maxLength 40, a 45-character text loses characters 40 to 44. Editing s
        // here calls afterTextChanged again, this time with the text already cut.
        if (maxLength > 0 && s.length() > maxLength) {
            s.delete(maxLength, s.length());
        }
        // The colour span is set only when the spine has a colour and colorSpans has a first row
        // to hold it.
        if (coverSpine != null && coverSpine.getColor() != null && colorSpans != null && colorSpans.length > 0
                && colorSpans[0].length > 0) {
            ForegroundColorSpan span = new ForegroundColorSpan(DisplayUtils.colorWithHexString(coverSpine.getColor()));
            colorSpans[0][0] = span;
            // INCLUSIVE_INCLUSIVE lets characters typed at either end take the colour.
            s.setSpan(span, 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (listener != null) {
            // The listener gets the text as it is after cutting.
            listener.onSpineChanged(coverSpine, new CaptionTag(s.toString(), 0, SPINE_SLOT), s);
        }
    }

    /**
     * Fits the spine text into the spine as the cover's spine view does (the spine layout, whose
     * sizes are ratios of the page height), here of a page as high as the screen baseline: the
     * text as it fits and its font size.
     */
    public static CaptionTextFitter.FitResult spineRefreshCaptionContentAndFontSize(Context context, WDPage page, String text) {
        CaptionTextFitter fitter = new CaptionTextFitter();
        // A null text is fitted as empty.
        fitter.textContent = text == null ? "" : text;
        fitter.slotKey = SPINE_SLOT;
        fitter.page = page;
        // When the context is not an Activity, the fitter gets no activity.
        fitter.activity = context instanceof Activity ? (Activity) context : null;
        fitter.fitEnabled = true;
        PageLayout spine = DimensionHelper.getInstance().buildSpineCaption();
        fitter.forceRefit = true;
        fitter.baseWidth = CaptionTextFitter.getScreenBaseLineSize(context).height;
        // Worked example: a baseWidth of 1000 and a spine ratio of 0.05 give a baseHeight of 50.
        // Spine x 0.1 and width 0.8 then give a left of 100 and a right of 900, and y 0.2 and
        // height 0.6 give a top of 10 and a bottom of 40.
        fitter.baseHeight = fitter.baseWidth * spine.ratio;
        fitter.bounds = new RectF(fitter.baseWidth * spine.x, fitter.baseHeight * spine.y,
                fitter.baseWidth * (spine.x + spine.width), fitter.baseHeight * (spine.y + spine.height));
        return fitter.trimToFit();
    }

    // ---- warnings before saving ----------------------------------------------------------------

    /** The front cover's title still shows its default text. */
    public static CoverTitleWarning isNeedCoverTitleUneditWarning(List<WDCaption> captions, List<? extends EditText> editTexts,
                                                                  WDPage page) {
        // Only the front cover is checked, and only its first caption against the first edit text.
        if (page == null || page.getPageType() != WDPage.PageType.CoverFront || captions == null || captions.isEmpty()
                || editTexts == null || editTexts.isEmpty()) {
            return new CoverTitleWarning(false, null);
        }
        String placeholder = getPlaceHolderText(page, slotOf(captions.get(0)));
        String text = plain(editTexts.get(0).getText());
        // An empty placeholder never warns. The placeholder is returned even when no warning is
        // needed.
        boolean needed = !TextUtils.isEmpty(placeholder) && placeholder.equals(text);
        return new CoverTitleWarning(needed, placeholder);
    }

    public static void alertToChangeDefaultTitle(Context context, String defaultTitle, CaptionChangeListener listener,
                                                 final TitleWarningListener warningListener) {
        new AlertDialog.Builder(context)
                .setTitle(AppStrings.getString(R.string.DLG_TITLE_UNSAVED_CHANGES))
                .setMessage("\"" + (defaultTitle == null ? "" : defaultTitle) + "\"")
                .setPositiveButton(AppStrings.getString(R.string.TXT_MENU_EDITCAPTION), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (warningListener != null) {
                            warningListener.onReview();
                        }
                    }
                })
                .setNegativeButton(AppStrings.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (warningListener != null) {
                            warningListener.onContinue();
                        }
                    }
                })
                .show();
    }

    /** The spine is shown and its text is empty. */
    public static boolean isNeedSpineEmptyWarning(SpineEditText spineEditText) {
        // A spine edit text that is invisible or gone never warns.
        if (spineEditText == null || spineEditText.getVisibility() != View.VISIBLE) {
            return false;
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // Whitespace-only text such as "   " counts as empty; a book with the spine disabled never
        // warns.
        return book != null && !book.isSpineDisabled() && TextUtils.isEmpty(plain(spineEditText.getText()).trim());
    }

    public static void alertEmptySpine(Context context, DedicationListener listener) {
        confirm(context, AppStrings.getString(R.string.TXT_SPINE), listener);
    }

    /** The dedication's edit text still shows its default text. */
    public static boolean isNeedDefaultDedicationWarning(WDPage page, List<WDCaption> captions,
                                                         List<? extends EditText> editTexts, TextSlot dedication) {
        if (page == null || dedication == null || captions == null || editTexts == null) {
            return false;
        }
        // The first caption whose slot matches the dedication's title decides; the loop stops at
        // the end of the shorter list.
        for (int i = 0; i < captions.size() && i < editTexts.size(); i++) {
            if (TextUtils.equals(slotOf(captions.get(i)), dedication.title)) {
                String placeholder = getPlaceHolderText(page, dedication.title);
                // Warns only when the slot has a placeholder and the edit text shows exactly that
                // placeholder.
                return !TextUtils.isEmpty(placeholder) && placeholder.equals(plain(editTexts.get(i).getText()));
            }
        }
        return false;
    }

    public static void alertToChangeDefaultDedication(Context context, String slotName, DedicationListener listener) {
        confirm(context, AppStrings.getString(R.string.TXT_SENTIMENT), listener);
    }

    private static void confirm(Context context, String title, final DedicationListener listener) {
        // Serves both the dedication alert and the empty spine alert, which differ only in their
        // title.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(AppStrings.getString(R.string.DLG_TXT_ALERTTOSAVE))
                .setPositiveButton(AppStrings.getString(R.string.BTN_SAVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(AppStrings.getString(R.string.TXT_MENU_EDITCAPTION), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .show();
    }

    // ---- saving --------------------------------------------------------------------------------

    /**
     * Writes each edit text into its caption (a text still equal to its placeholder is saved
     * empty) and tells the listener it was saved, and noCaption by the rule WDEditTextActivity
     * uses when nothing changed (isDefaultCaption, on a plain page). A blank caption is kept as
     * typed. The caption fragment (isFragment) is also told the editor
     * is done. Always handles the action (true).
     */
    public static boolean onClickDone(WDPage page, List<WDCaption> captions, List<? extends EditText> editTexts,
                                      Context context, int textRow, int textColumn, boolean edited,
                                      CaptionChangeListener listener, boolean isFragment, SpineEditText spineEditText) {
        if (captions != null && editTexts != null) {
            for (int i = 0; i < captions.size() && i < editTexts.size(); i++) {
                WDCaption caption = captions.get(i);
                String text = plain(editTexts.get(i).getText());
                // Example: an edit text still showing its placeholder saves "", so the placeholder
                // never becomes the caption's text.
                if (text.equals(getPlaceHolderText(page, slotOf(caption)))) {
                    text = "";
                }
                try {
                    // Only a changed text is written and marked as locally edited. A JSONException
                    // on one caption is logged and the loop goes on to the next.
                    if (!TextUtils.equals(text, caption.getStr())) {
                        caption.setStr(text);
                        caption.setLocalEdited(true);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "onClickDone: " + e.getMessage());
                }
            }
        }
        // Worked out after the loop, so it sees the texts just written.
        boolean noCaption = page.getPageType() == WDPage.PageType.Page && WDEditTextActivity.isDefaultCaption(page);
        if (spineEditText != null) {
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            if (book != null && book.getCoverSpine() != null) {
                // The spine title is written as shown, with no trimming, even when it is empty.
                book.getCoverSpine().setTitle(plain(spineEditText.getText()));
            }
        }
        if (listener != null) {
            // onSaved always comes before onEditorDone.
            listener.onSaved(noCaption);
            if (isFragment) {
                listener.onEditorDone();
            }
        }
        return true;
    }

    /** Puts the edited page back into the current book at its index. */
    public static void saveEditInfoToBook(WDPage page, int pageIndex) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book == null || page == null) {
            return;
        }
        // The page is set only when a different object sits at that index. A negative index skips
        // this step, but the edit is still broadcast.
        if (pageIndex >= 0 && book.getPageAt(pageIndex) != page) {
            book.setPageAt(page, pageIndex);
        }
        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    // ---- text style ------------------------------------------------------------------------------

    public static void changeTextFont(Context context, EditText editText, TextStyle newStyle, TextStyle oldStyle,
                                      WDPage page, WDCaption caption, WDCaptionMenuManager menuManager,
                                      Map<String, CaptionTextFitter.TextLayoutParam> values, int textRow,
                                      int textColumn, CaptionChangeListener listener) {
        if (caption == null || newStyle == null) {
            return;
        }
        try {
            caption.setFont(newStyle);
        } catch (JSONException e) {
            Logger.e(TAG, "changeTextFont: " + e.getMessage());
            // When the font cannot be set, nothing else changes and the listener hears nothing.
            return;
        }
        refreshMultiLineValues(page, caption, values, textRow, textColumn);
        if (editText != null) {
            // Setting the same text again runs the edit text's watchers, so the listener gets
            // onCaptionChanged for the unchanged text.
            editText.setText(editText.getText());
        }
        if (listener != null) {
            listener.onDefaultTextChanged(slotOf(caption));
            listener.onFontChanged();
        }
    }

    public static void changeTextColor(WDPage page, EditText editText, WDCaption caption, String color,
                                       MyForegroundSpan[][] spans, int index) {
        // A null caption or an empty colour changes nothing.
        if (caption == null || TextUtils.isEmpty(color)) {
            return;
        }
        try {
            caption.setColor(color);
        } catch (JSONException e) {
            Logger.e(TAG, "changeTextColor: " + e.getMessage());
            return;
        }
        if (page != null) {
            // The page also records the colour chosen for this slot.
            page.setSelectedCaptionColor(slotOf(caption), color);
        }
        MyForegroundSpan span = new MyForegroundSpan(DisplayUtils.colorWithHexString(color));
        // The old span is removed before the new one is stored, so the edit text keeps a single
        // colour span. Without a stored row, the new span is still applied.
        if (spans != null && index >= 0 && index < spans.length && spans[index].length > 0) {
            if (editText != null && spans[index][0] != null && editText.getText() != null) {
                editText.getText().removeSpan(spans[index][0]);
            }
            spans[index][0] = span;
        }
        applySpan(editText, span);
    }

    public static void changeTextSize(EditText editText, WDCaption.TextSize size, WDPage page, WDCaption caption,
                                      Map<String, CaptionTextFitter.TextLayoutParam> values, int textRow, int textColumn) {
        if (caption == null || size == null) {
            return;
        }
        try {
            caption.setSize(size);
        } catch (JSONException e) {
            Logger.e(TAG, "changeTextSize: " + e.getMessage());
            return;
        }
        // Only the caption and the fitter values change; the edit text is left as it is.
        refreshMultiLineValues(page, caption, values, textRow, textColumn);
    }

    public static void changeTextAlign(WDPage page, WDCaption caption, EditText editText, WDCaption.TextAlign align) {
        if (caption == null || align == null) {
            return;
        }
        try {
            caption.setAlign(align);
            // The alignment is marked as edited only when setAlign did not throw, since both calls
            // share one try.
            caption.setAlignEdited(true);
        } catch (JSONException e) {
            Logger.e(TAG, "changeTextAlign: " + e.getMessage());
            return;
        }
        applyAlignment(editText, align);
    }

    private static void applyAlignment(EditText editText, WDCaption.TextAlign align) {
        if (editText == null || align == null) {
            return;
        }
        // Any alignment other than LEFT or RIGHT is centred both ways. LEFT and RIGHT centre only
        // vertically and follow the layout direction through START and END.
        switch (align) {
            case LEFT:
                editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case RIGHT:
                editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                editText.setGravity(Gravity.CENTER);
                break;
        }
    }

    private static int captionColor(WDCaption caption) {
        String color = caption != null ? caption.getColor() : null;
        // A caption with no colour shows in black.
        return TextUtils.isEmpty(color) ? Color.BLACK : DisplayUtils.colorWithHexString(color);
    }

    private static void applySpan(EditText editText, ForegroundColorSpan span) {
        if (editText == null || editText.getText() == null) {
            return;
        }
        Editable text = editText.getText();
        // The span covers the whole current text. On empty text it is zero-length, and
        // INCLUSIVE_INCLUSIVE still extends it over new typing.
        text.setSpan(span, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }
}
