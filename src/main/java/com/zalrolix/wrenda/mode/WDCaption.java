/*
 * Models one text caption on a photobook page, keeping every property in a single JSONObject
 * alongside a separate page reference. Typed getters and setters read and write fixed JSON keys,
 * with the enums turning size and alignment into short strings. Constructors fill defaults from
 * the page, the template slot and the user's last-used preferences, or restore a caption from JSON
 * or a Parcel. Line-break layout is computed through CaptionTextFitter and stored as comma-joined
 * offsets plus the inputs used. It is later rendered by inserting ¤ markers into the text, which
 * the JSON constructor strips again on load.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画布对象：文字
 */

public class WDCaption implements Parcelable {

    /**
     * Caption size, stored in JSON as a one-letter code; getFontSizeScale and the spacing methods
     * map it to multipliers.
     */
    public enum TextSize {
        SMALL("s"),
        MEDIUM("m"),
        BIG("l");

        private String value;
        TextSize(final String s) { value = s; }
        public String getValue() { return value; }

        /**
         * Matches case-insensitively against the stored codes and returns null for null or unknown
         * input, so getSize can yield null.
         */
        public static TextSize fromString(String s) {
            TextSize ret = null;
            if(s != null) {
                for (TextSize t : TextSize.values()) {
                    if (s.equalsIgnoreCase(t.value)) {
                        ret = t;
                        break;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Horizontal alignment, stored by its word value; fromString returns null for null or
     * unrecognised text.
     */
    public enum TextAlign {
        LEFT("left"),
        CERTER("center"),
        RIGHT("right");

        private String value;
        TextAlign(final String s) { value = s; }
        public String getValue() { return value; }
        public static TextAlign fromString(String s) {
            TextAlign ret = null;
            if (s != null) {
                for (TextAlign t : TextAlign.values()) {
                    if (s.equalsIgnoreCase(t.value)) {
                        ret = t;
                        break;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Vertical alignment, which setVerticalAlign writes under two JSON keys; lookup follows the
     * same rules as the other enums.
     */
    public enum VerticalAlign{
        TOP("top"),
        CENTER("center"),
        BOTTOM("bottom");
        private String value;
        VerticalAlign(final String s){value = s;}
        public String getValue(){return value;}
        public static VerticalAlign fromString(String s){
            VerticalAlign ret = null;
            if(s!=null){
                for (VerticalAlign t : VerticalAlign.values()){
                    if(s.equalsIgnoreCase(t.value)){
                        ret = t;
                        break;
                    }
                }
            }
            return ret;
        }
    }



    /**
     * Backing store for every caption property and the only state that is parcelled; it stays null
     * if the JSON or Parcel constructor fails to parse.
     */
    private JSONObject json;
    /**
     * Owning page, used for colour palettes and tracking; it is not written to the Parcel, so copy
     * reattaches it.
     */
    private WDPage page;

    public JSONObject getJson() {
        return json;
    }

    public WDPage getPage() {
        return page;
    }

    public void setPage(WDPage page) {
        this.page = page;
    }

    /**
     * 对象所在的槽位名称
     * @return
     */
    public String getSlot() {
        // optString yields an empty string, never null, when the key is absent.
        return json.optString("slot");

    }

    public void setSlot(String s) throws JSONException {
        json.put("slot", s);
    }

    /**
     * 文字内容
     * @return
     */
    public String getStr() {
        return json.optString("str");
    }

    public void setStr(String s) throws JSONException {
        json.put("str", s);
    }

    public void setOriginalStr(String s) {
        // The original text is recorded only when isTextCutDefault is false; JSON errors are
        // printed and swallowed.
        if(!isTextCutDefault()) {
            try {
                json.put("original_str", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getOriginalStr() {
        return json.optString("original_str");
    }


    /**
     * 字号
     * @return
     */
    public TextSize getSize() {
        // An unset or unknown size code gives null rather than a default size.
        return TextSize.fromString(json.optString("size"));
    }

    public void setSize(TextSize s) throws JSONException {
        // A null size leaves any stored value untouched, unlike setAlign, which removes its key.
        if(s != null) {
            json.put("size", s.getValue());
        }
    }

    /**
     * 换行数据，用","连接成string
     * @return
     */
    public ArrayList<Integer> getLinebreaks() {
        // Parses the comma-joined offsets and skips items that fail to parse, so "12,x,30" yields
        // [12, 30]; a missing or empty key returns null.
        ArrayList<Integer> ret = null;
        String s = json.optString("linebreaks");
        if (!TextUtils.isEmpty(s)) {
            String[] items = s.split(",");
            if (items != null && items.length > 0) {
                ret = new ArrayList<>();
                for(String item : items) {
                    try {
                        ret.add(Integer.parseInt(item));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                return ret;
            }
        }
        return ret;
    }

    public void setLinebreaks(ArrayList<Integer> nums) {
        try {
            // Joins offsets with commas, e.g. [12, 30] becomes "12,30"; an empty list stores an
            // empty string that getLinebreaks reads back as null, and a null list throws inside
            // the try so nothing is stored.
            String sum = new String();
            for (int i = 0; i < nums.size(); ++i) {
                sum += String.valueOf((int)nums.get(i));
                if (i != nums.size() - 1) {
                    sum += ",";
                }
            }
            json.put("linebreaks", sum);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * 两行string的间距
     */
    public float getLinebreakLineSpace() {
        // optDouble returns NaN for a missing key, so this and the sibling float getters give NaN
        // until values are saved.
        double ret = json.optDouble("linebreaks_captionlinespace");
        return (float)ret;
    }

    public void setLinebreakLineSpace(float lineSpace) throws JSONException {
        json.put("linebreaks_captionlinespace", lineSpace);
    }

    /*
     * textview的宽度
     */

    public float getLinebreakCaptionWidth() {
        double ret = json.optDouble("linebreaks_captionwidth");
        return (float)ret;
    }

    public void setLinebreakCaptionWidth(float captionWidth) throws JSONException {
        json.put("linebreaks_captionwidth", captionWidth);
    }

    /*
     * textview的高度
     */

    public float getLinebreakCaptionHeight() {
        double ret = json.optDouble("linebreaks_captionheight");
        return (float)ret;
    }

    public void setLinebreakCaptionHeight(float captionHeight) throws JSONException {
        json.put("linebreaks_captionheight", captionHeight);
    }


    public float getLinebreakFontSize() {
        double ret = json.optDouble("linebreaks_captionfontsize");
        return (float)ret;
    }

    public void setLinebreakFontSize(float captionLineSpace) throws JSONException {
        json.put("linebreaks_captionfontsize", captionLineSpace);
    }

    public int getLinebreakMaxLineCount() {
        // A missing key yields 0, which getJsonWithLinebreaks treats as no multi-line layout.
        int ret = json.optInt("linebreaks_caption_maxlinecount");
        return ret;
    }

    public void setLinebreakMaxLineCount(int maxLineCount) {
        try {
            json.put("linebreaks_caption_maxlinecount", maxLineCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public float getLinebreakSlotPageRatio() {
        double ret = json.optDouble("linebreaks_caption_slotpageratio");
        return (float)ret;
    }

    public void setLinebreakSlotPageRatio(float captionSlotPageRatio) throws JSONException {
        json.put("linebreaks_caption_slotpageratio", captionSlotPageRatio);
    }

    /**
     * 把文字对象的换行清空
     */
    public void clearLinebreaks() {
        // Removes the offsets and the line space, width, font size, max line count and slot ratio
        // recorded with them, checking each key first.
        if(json != null && json.has("linebreaks")) {
            json.remove("linebreaks");
        }
        if (json != null && json.has("linebreaks_captionlinespace")) {
            json.remove("linebreaks_captionlinespace");
        }
        if (json != null && json.has("linebreaks_captionwidth")) {
            json.remove("linebreaks_captionwidth");
        }
        if (json != null && json.has("linebreaks_captionfontsize")) {
            json.remove("linebreaks_captionfontsize");
        }
        if (json != null && json.has("linebreaks_caption_maxlinecount")) {
            json.remove("linebreaks_caption_maxlinecount");
        }
        if (json != null && json.has("linebreaks_caption_slotpageratio")) {
            json.remove("linebreaks_caption_slotpageratio");
        }
    }

    /**
     * 字体
     * @return
     */
    public TextStyle getFont() {
        // Looks the stored face name up in FontManager on every call instead of caching a style.
        TextStyle ret = null;
        String faceName = json.optString("face");
        ret =  FontManager.getInstance().findFont(faceName);
        return ret;
    }

    public TextStyle findFont(String faceName) {
         return FontManager.getInstance().findFont(faceName);
    }

    public void setFont(TextStyle t) throws JSONException {
        // Stores the style name, which getFont later passes back to findFont, so the two must
        // name fonts the same way. A null style throws here.
        json.put("face", t.getFontStyle());
    }

    /**
     * 文本对齐方式
     * @return
     */
    public TextAlign getAlign() {
        return TextAlign.fromString(json.optString("align"));
    }

    public void setAlign(TextAlign a) throws JSONException {
        // Null removes the key, so getAlign then returns null.
        if (a != null) {
            json.put("align", a.getValue());
        } else {
            json.remove("align");
        }
    }


    public VerticalAlign getVerticalAlign(){
        // Prefers the verticalAlign key and falls back to verticalAlignment, so JSON carrying only
        // the other name still resolves.
        return json.has("verticalAlign") ? VerticalAlign.fromString(json.optString("verticalAlign"))

                : VerticalAlign.fromString(json.optString("verticalAlignment"));
    }
    public void setVerticalAlign(VerticalAlign va) throws JSONException {
        // Both keys are written or removed together so either reader sees the same value.
        if(va!=null){
            json.put("verticalAlign",va.getValue());
            json.put("verticalAlignment",va.getValue());
        }else {
            json.remove("verticalAlign");
            json.remove("verticalAlignment");
        }

    }

    /**
     * 文字颜色
     * @return
     */
    public String getColor() {
        return json.optString("color");
    }

    public void setColor(String c) throws JSONException {
        json.put("color", c);
    }

    public void setLocalEdited(boolean is) throws JSONException {
        json.put("is_local_edited", is);
    }

    public boolean isLocalEdited() {
        return json.optBoolean("is_local_edited");
    }

    public void setAlignEdited(boolean is) throws JSONException {
        json.put("is_align_edited", is);
    }

    /**
     * 文字要裁减
     * @param is
     * @throws JSONException
     */
    public void setTextCutDefault(boolean is) throws JSONException {
        json.put("is_text_cut_default", is);
    }

    /**
     * 文字是否可以被裁减
     * @return
     */
    public boolean isTextCutDefault() {
        // False when the flag has never been set.
        return json.optBoolean("is_text_cut_default");
    }


    /**
     * insert "\u00A4" at the linebreak positions of caption string, and return a json object with string replaced
     * @return
     */
    public JSONObject getJsonWithLinebreaks() {
        ArrayList<Integer> linebreaks = getLinebreaks();
        int maxLineCount = getLinebreakMaxLineCount();
        // Marked text is built only when at least one offset exists and the max line count is
        // above 1; otherwise, or on a JSON error, the live json itself is returned, so changes to
        // that result alter this caption.
        if(linebreaks != null && linebreaks.size() > 0 && maxLineCount > 1) {
            try {
                // Copies by serialising and reparsing, so replacing str leaves this caption's own
                // JSON untouched.
                JSONObject ret = new JSONObject(json.toString());
                String newStr = addWhiteSpaceWithLineBreaks();
                ret.remove("str");
                ret.put("str", newStr);
                return ret;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    //常规构造函数
    public WDCaption(WDPage page) {
        setPage(page);
        json = new JSONObject();

        try {
            // Fixed centred, small, black Hind styling applies only to a rear cover of a book with
            // photos whose template is a social book or whose book is special; every other page
            // restores the user's last choices from preferences.
            if(((page.getTemplate() != null && page.getTemplate().isSocialBook()) ||
                    ((page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) &&
                            page.getBook() != null && page.getBook().isSpecialBook())) &&
                    (page.getPageType() == WDPage.PageType.CoverRear && page.getBook() != null &&
                            !page.getTemplate().hasNoPhotos())){
                setAlign(TextAlign.CERTER);
                setSize(TextSize.SMALL);
                setColor(DisplayUtils.hexStringForColor(Color.BLACK));
                setFont(FontManager.getInstance().findFont("Hind"));
            } else {
                // A stored align or size code that fromString does not recognise produces null, so
                // setAlign removes the key and setSize leaves the size unset.
                setAlign(TextAlign.fromString(AppPreferences.instance().getString("last_align", TextAlign.CERTER.getValue())));
                setSize(TextSize.fromString(AppPreferences.instance().getString("last_size", TextSize.SMALL.getValue())));
                // 最新颜色
                String lastColorStr = AppPreferences.instance().getString("last_color", null);
                // The palette must have at least one entry, and its first colour is the fallback.
                int[] colors = page.getCaptionColors(getSlot());
                int defaultColor = colors[0];
                // The last-used colour wins only if it appears in this page's palette; e.g. with
                // palette [black, white], a last colour of white gives white and a last colour of
                // red gives black.
                if(lastColorStr != null) {
                    int lastColor = DisplayUtils.colorWithHexString(lastColorStr);
                    colors = page.getCaptionColors(getSlot());
                    for (int i = 0; i < colors.length; ++i) {
                        if (colors[i] == lastColor) {
                            defaultColor = lastColor;
                            break;
                        }
                    }
                }
                setColor(DisplayUtils.hexStringForColor(defaultColor));
                // 最新字体
                String lastFont = AppPreferences.instance().getString("last_font", FontManager.getInstance().findFont("Slabo").getFontStyle());
                setFont(FontManager.getInstance().findFont(lastFont));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 构造对象，根据模板的placeholder指定的文字对象信息，初始化该对象
     * @param page
     * @param textSlot
     */
    public WDCaption(WDPage page, TextSlot textSlot) {
        setPage(page);
        json = new JSONObject();
        try {
            // 处理socialbook的文本
            if(page.getTemplate() != null && page.getTemplate().isSocialBook()) {
                // Social-book templates take the slot's align and placeholder colour with small
                // Hind text and ignore saved choices.
                setAlign(textSlot.align);
                setSize(TextSize.SMALL);
                setColor(textSlot.placeholder);
                setFont(FontManager.getInstance().findFont("Hind"));
            } else if(page != null && page.isSocialPage() || (page.getPageType() == WDPage.PageType.CoverRear &&
                    page.getTemplate().hasNoPhotos())) {
                // Social pages and rear covers without photos centre text on both axes by default
                // and pick a colour from the palette keyed by the slot title, preferring the
                // last-used colour only if the palette contains it.
                setAlign(textSlot.align == null ? TextAlign.CERTER : textSlot.align);
                setVerticalAlign(textSlot.verticalAlign == null ? VerticalAlign.CENTER : textSlot.verticalAlign);
                setSize(TextSize.fromString(AppPreferences.instance().getString("last_size", TextSize.SMALL.getValue())));
                // 最新颜色
                String lastColorStr = AppPreferences.instance().getString("last_color", null);
                int[] colors = page.getCaptionColors(textSlot.title);
                int defaultColor = colors[0];

                if(lastColorStr != null) {
                    int lastColor = DisplayUtils.colorWithHexString(lastColorStr);
                    colors = page.getCaptionColors(textSlot.title);
                    for (int i = 0; i < colors.length; ++i) {
                        if (colors[i] == lastColor) {
                            defaultColor = lastColor;
                            break;
                        }
                    }
                }
                setColor(DisplayUtils.hexStringForColor(defaultColor));
                // 最新字体
                String lastFont = AppPreferences.instance().getString("last_font", FontManager.getInstance().findFont("Slabo").getFontStyle());
                setFont(FontManager.getInstance().findFont(lastFont));
            } else {
                // On other pages saved preferences override the slot's own align, colour and font,
                // with the slot's values as defaults; textSlot.align must be non-null here because
                // its value is read for the default.
                setAlign(TextAlign.fromString(AppPreferences.instance().getString("last_align", textSlot.align.getValue())));
                setSize(TextSize.fromString(AppPreferences.instance().getString("last_size", TextSize.SMALL.getValue())));
                // 最新颜色
                setColor(AppPreferences.instance().getString("last_color", textSlot.placeholder));
                // 最新字体
                setFont(findFont(AppPreferences.instance().getString("last_font", textSlot.colorName)));
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用json构造对象
     * @param jsonOBJ
     */
    public WDCaption(JSONObject jsonOBJ) {
        String jsonStr = jsonOBJ.toString();
        // Strips every ¤ marker from the whole serialised object, in str and any other field,
        // undoing what addWhiteSpaceWithLineBreaks inserted before the JSON is parsed.
        jsonStr = jsonStr.replaceAll("\\u00A4", "");

        try {
            // On a parse error json stays null; this constructor never sets a page.
            json = new JSONObject(jsonStr);
            // Ensure that str matches the replaced linebreaks
            setStr(getStr());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 只写入json，不包含page
     * @param parcel
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the JSON text is parcelled; a null json writes null, which the Parcel constructor
        // reads back as a caption with null json.
        parcel.writeString(json == null ? null : json.toString());
    }
    public static final Creator<WDCaption> CREATOR = new Creator<WDCaption>() {
        public WDCaption readCaption(Parcel source) {
            return new WDCaption(source);
        }
        public WDCaption[] newCaptionArray(int size) {
            return new WDCaption[size];
        }

        @Override
        public WDCaption createFromParcel(Parcel parcel) {
            return readCaption(parcel);
        }

        @Override
        public WDCaption[] newArray(int i) {
            return newCaptionArray(i);
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    private WDCaption(Parcel parcel) {
        String str = parcel.readString();
        if(str != null) {
            try {
                json = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public WDCaption copy() {
        // CREATOR rebuilds a caption from the JSON string alone, so the page is reattached to the
        // new caption here.
        WDCaption ret =  DisplayUtils.copy(this, CREATOR);
        ret.setPage(page);
        return ret;
    }

    public static TextStyle fontNameByNameString(String faces) {
        TextStyle ret = null;
        ret = FontManager.getInstance().findFont(faces);
        return ret;
    }

    /**
     * 获取字体比例
     * @return
     */
    public float getFontSizeScale(TextStyle fontName) {
        // Multiplier relative to SMALL: BIG is about 1.52 and MEDIUM about 1.26, each slightly
        // lower for italic fonts, and a missing size returns 1. fontName must be non-null for BIG
        // and MEDIUM.
        float fontSizeScale = 1.0f;
        TextSize size = getSize();
        if (size != null) {
            switch (size) {
                case BIG:
                    fontSizeScale = 1.5217391f;
                    if(fontName.isItalic()){
                        fontSizeScale = 1.5130434f;
                    }
                    break;
                case MEDIUM:
                    fontSizeScale = 1.2608696f;
                    if(fontName.isItalic()){
                        fontSizeScale = 1.2434783f;
                    }
                    break;
                case SMALL:
                    fontSizeScale = 1.0f;
                    break;
                default:
                    break;
            }
        }
        return fontSizeScale;
    }

    /**
     * 获取文字行距比例
     * @return
     */
    public float getLineSpacingScale(TextStyle fontName) {
        // Default is 1.5. Italic fonts get 120/75 = 1.6 for BIG and 93/60 = 1.55 for MEDIUM or
        // SMALL, while non-italic Hind Medium gets 1.62; with no size set the default returns and
        // fontName is never read.
        float lineSpacingScale = 1.5f;
        TextSize size = getSize();
        if (size != null) {
            if(fontName.isItalic()){
                if(size == TextSize.BIG){
                    lineSpacingScale = 120f / 75f;
                    return lineSpacingScale;
                }else if(size == TextSize.MEDIUM){
                    lineSpacingScale = 93f / 60f;
                    return lineSpacingScale;
                }else if(size == TextSize.SMALL){
                    lineSpacingScale = 93f / 60f;
                    return lineSpacingScale;
                }
            }else{
                if(fontName.getFontStyle().equalsIgnoreCase("Hind Medium")){
                    lineSpacingScale = 1.6200001f;
                    return lineSpacingScale;
                }
            }
        }
        return lineSpacingScale;
    }

    /**
     * 获取行距比例
     *
     * @param textStyle 字体样式，包含字体名字、行距、间距
     * @return
     */
    public float computeScale(TextStyle textStyle, TextSlot textSlot) {
        // Multiplies the style's line spacing by the slot's longitude, skipping either when it is
        // zero or absent; e.g. 1.2 and 0.9 give 1.08, and both missing gives 1.
        float scale = 1.0f;
        if (textStyle != null && textStyle.getLineSpacing() != 0) {
            scale *= textStyle.getLineSpacing();
        }
        if (textSlot != null && textSlot.longitude != 0) {
            scale *= textSlot.longitude;
        }
        return scale;
    }

    /**
     * 获取字的间距比例
     * @return
     */
    public float getKerningScale(TextStyle fontName) {
        // Lucia widens to 1.05 and GOTHIC WEST narrows to 0.96, matched case-insensitively; every
        // other font, and any caption with no size, gets 1.
        float kerningScale = 1.0f;
        TextSize size = getSize();
        if (size != null) {
            if (fontName.getFontStyle().equalsIgnoreCase("Lucia")) {
                kerningScale = 1.05f;
            }
            else if (fontName.getFontStyle().equalsIgnoreCase("GOTHIC WEST")) {
                kerningScale = 0.96f;
            } else {
                kerningScale = 1.0f;
            }
        }
        return kerningScale;
    }

    public String getReferContent() {
        return json.optString("refercontent");
    }

    public void setReferContent(String str) throws JSONException {
        json.put("refercontent", str);
    }

    public String formatLikesText(int likesNum) {
        // Uses the default locale's grouping, so 1234 formats as "1,234" in English, followed by
        // the lowercased plural string; exactly 1 takes the singular string.
        if (likesNum == 1) {
            return String.format(Locale.getDefault(), "%,d %s", likesNum, AppStrings.getString(R.string.TXT_LIKE).toLowerCase());
        } else {
            return String.format(Locale.getDefault(), "%,d %s", likesNum, AppStrings.getString(R.string.SELECT_META_DATA_ITEM_LIKES).toLowerCase());
        }
    }

    public CaptionTextFitter.MultiLineFontParam computeLinebreaks(boolean saveIt, Rect newCaptionRect, boolean isNewInit) {
        String str  = getStr();
        // The stored layout inputs are NaN, or 0 for max lines, until they have been set, and they
        // are passed to the fitter as they are.
        float captionLineSpace = getLinebreakLineSpace();
        int captionMaxLineCount = getLinebreakMaxLineCount();
        float captionWidth = getLinebreakCaptionWidth();
        float captionHeight = getLinebreakCaptionHeight();
        float captionFontSize = getLinebreakFontSize();
        Logger.d("WDCaption", "refreshSocialCommentsLinebreaks--->captionMaxLineCount = " + captionMaxLineCount + ", captionWidth = " + captionWidth
                                                                    + ", captionFontSize = " + captionFontSize + ", captionLineSpace = " + captionLineSpace);
        CaptionTextFitter.TextLayoutParam param = new CaptionTextFitter.TextLayoutParam();
        param.lineSpacing = captionLineSpace;
        param.boxWidth = captionWidth;
        param.boxHeight = captionHeight;
        param.maxLines = captionMaxLineCount;
        param.fontSize = captionFontSize;
        // A new initialisation builds the paint from the caption's own font; otherwise the
        // comments paint is built from the font size alone. Both apply the tracking for this page
        // slot.
        param.paint = isNewInit ? CaptionTextFitter.initTextPaint(getFont(), captionFontSize, CaptionTextFitter.initCaptionTracking(getPage(), getSlot())) : CaptionTextFitter.initCommentsTextPaint(captionFontSize,CaptionTextFitter.initCaptionTracking(getPage(), getSlot()));
        // A null result means no layout, so nothing is saved, newCaptionRect is left unchanged and
        // null is returned.
        CaptionTextFitter.MultiLineFontParam ret = CaptionTextFitter.validateComments(str, param);
        if (ret != null) {
            // Saves the offsets together with the inputs they were computed from; those inputs are
            // written back unchanged.
            if (saveIt) {
                try {
                    setLinebreaks(ret.lineBreaks);
                    setLinebreakLineSpace(captionLineSpace);
                    setLinebreakCaptionWidth(captionWidth);
                    setLinebreakCaptionHeight(captionHeight);
                    setLinebreakFontSize(captionFontSize);
                    setLinebreakMaxLineCount(captionMaxLineCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (newCaptionRect != null) {
                // Fields are copied one by one so the caller's own Rect is updated in place.
                newCaptionRect.left = ret.bounds.left;
                newCaptionRect.top = ret.bounds.top;
                newCaptionRect.right = ret.bounds.right;
                newCaptionRect.bottom = ret.bounds.bottom;
            }
            return ret;
        }
        return null;
    }

    /**
     * 在lineBreaks指向的位置追加¤，该位置前一个字符为换行符时不追加
     * @return
     */
    public String addWhiteSpaceWithLineBreaks() {
        String ret = getStr();
        // Empty text is returned as it is, and any offsets are ignored.
        if (TextUtils.isEmpty(ret)) {
            Logger.e("WDCaption", "addWhiteSpaceWithLineBreaks--->ret==null!");
            return ret;
        }
        ArrayList<Integer> linebreaks = getLinebreaks();
        StringBuilder sb = new StringBuilder();
        if (linebreaks != null && linebreaks.size() > 0) {
            try {
                // Treats the offsets as segment boundaries, emitting each segment and then a ¤
                // unless it ends in a newline; the tail after the last offset gets no marker. E.g.
                // "abcdef" with [2, 4] gives "ab¤cd¤ef".
                for (int i = 0; i <= linebreaks.size(); ++i) {
                    int begin = 0;
                    int end = 0;
                    if (i > 0) {
                        begin = linebreaks.get(i - 1);
                        if (i == linebreaks.size()) {
                            end = ret.length();
                            // A last offset at or past the end of the text leaves no tail to add.
                            if (end <= linebreaks.get(i - 1)) {
                                continue;
                            }
                        } else {
                            end = linebreaks.get(i);
                        }
                    } else {
                        end = linebreaks.get(i);
                    }
                    StringBuilder strBuilder = new StringBuilder(ret.substring(begin, end));
                    if (i != linebreaks.size()) {
                        char ch = ret.charAt(end - 1);
                        if (ch != '\n') {
                            strBuilder.append('¤');
                        }
                    }
                    sb.append(strBuilder);
                }
            } catch (Exception e) {
                // Offsets that are out of order or beyond the text throw, and the unmarked text is
                // returned instead.
                e.printStackTrace();
                sb = new StringBuilder(getStr());
            }
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * 将lineBreaks中指向的字符用空格" "替换
     * @return
     */
    public String replaceLinebreaksWithSpaces() {
        String ret = getStr();
        ArrayList<Integer> linebreaks = getLinebreaks();
        StringBuilder sb = new StringBuilder(ret);
        if (linebreaks != null && linebreaks.size() > 0) {
            for (int i = 0; i < linebreaks.size(); ++i) {
                // Each offset points just after a break character, so the character at offset
                // minus 1 becomes a space; e.g. "ab\ncd" with [3] gives "ab cd". An offset of 0 or
                // past the length throws out of this method uncaught.
                sb.setCharAt(linebreaks.get(i) - 1, ' ');
            }
            ret = sb.toString();
        }
        return ret;
    }

}
