/*
 * Shared behavior for cover pages: it keeps per-slot raster colors in the inherited
 * overlappedRasterColors map, decides which caption colors a text slot may use and which one it
 * starts with, and sizes caption text against the screen. getDefaultCaptionColor builds on
 * getCaptionColors, and isReadOnly depends on whether onPhotoSlotChanged has stored any raster
 * color. Subclasses supply the page type, JSON or parcel source to the constructors.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;

import java.util.List;

import org.json.JSONObject;

public abstract class WDPageAbstractBaseCover extends WDPage {
    protected WDPageAbstractBaseCover(PageType newPageType) {
        super(newPageType);
    }

    protected WDPageAbstractBaseCover(JSONObject jo, PhotoBook photoBook) {
        super(jo, photoBook);
    }

    protected WDPageAbstractBaseCover(Parcel in) {
        super(in);
    }

    /**
     * Stores the color as a hex string under the slot key only when the map exists; if conversion
     * or storing throws, rasterColorNoCaption is reset to null instead.
     */
    @Override
    public void onPhotoSlotChanged(String key, int newColor) {
        try {
            String colorStr = DisplayUtils.hexStringForColor(newColor);
            if (this.overlappedRasterColors != null) {
                this.overlappedRasterColors.put(key, colorStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.rasterColorNoCaption = null;
        }
    }

    /**
     * Returns null both when the map is absent and when the key has no stored color.
     */
    @Override
    public String getRasterColorForSlot(String key) {
        if (this.overlappedRasterColors != null) {
            return this.overlappedRasterColors.get(key);
        }
        return null;
    }

    /**
     * Looks up the caption slot by title in the current layout mode, while getCaptionColors
     * searches the template's first mode. A placeholder that parses to a color in the allowed list
     * wins; a placeholder outside the list, or no slot at all, falls back to colors[0].
     */
    @Override
    public int getDefaultCaptionColor(String slotName) {
        int i;
        List<TextSlot> captions = getTemplate().getCaptionSlots(getLayoutMode());
        TextSlot captionSlot = null;
        for (i = 0; captions != null && i < captions.size(); i++) {
            if (captions.get(i).title.equals(slotName)) {
                captionSlot = captions.get(i);
                break;
            }
        }
        int[] colors = getCaptionColors(slotName);
        // Prefer the slot's placeholder color when it is one of the allowed caption colors
        if (captionSlot != null && !TextUtils.isEmpty(captionSlot.placeholder)) {
            int textSlotColor = DisplayUtils.colorWithHexString(captionSlot.placeholder);
            if (DisplayUtils.arrayContains(colors, textSlotColor)) {
                Logger.i(WDPageAbstractBaseCover.class.getSimpleName(), " template  id = " + this.template + " slotName " + slotName + "  color  " + DisplayUtils.hexStringForColor(textSlotColor));
                return textSlotColor;
            }
        }
        Logger.i(WDPageAbstractBaseCover.class.getSimpleName(), " template  id = " + this.template + " slotName " + slotName + "  color  " + DisplayUtils.hexStringForColor(colors[0]));
        return colors[0];
    }

    /**
     * When neither the page's own book nor the current book from PhotoBookManager exists, the
     * colors for the hex string of color value -1 are returned.
     */
    @Override
    public int[] getCaptionColors(String slotName) {
        int[] colors;
        if ((this.book == null ? PhotoBookManager.getInstance().getCurrentBook() : getBook()) != null) {
            LayoutTemplate layoutTemplate = getTemplate();
            TextSlot textSlot = null;
            if (layoutTemplate != null) {
                List<TextSlot> captions = layoutTemplate.getCaptionSlots(layoutTemplate.getModes().get(0));
                if (captions != null) {
                    for (int i = 0; i < captions.size(); i++) {
                        if (captions.get(i).title.equals(slotName)) {
                            textSlot = captions.get(i);
                            break;
                        }
                    }
                }
            }
            // A slot with a query and no placeholder on a non-overlap template takes its colors
            // straight from that query.
            if (textSlot != null && textSlot.hasQuery() && !textSlot.hasPlaceholder() && !layoutTemplate.isOverlap()) {
                return DeveloperPreference.getCatptionColors(textSlot.query);
            }
            // Otherwise overlap templates, placeholder slots and templates with the background
            // menu disabled share the no-PNG cover list; remaining pages choose by pattern name
            // when a pattern background is set, else by the hex of the solid background color.
            colors = layoutTemplate != null && (layoutTemplate.isOverlap() || textSlot != null && textSlot.hasPlaceholder() || layoutTemplate.isBgMenuDisabled())
                    ? DeveloperPreference.getCaptionColorsForNoPngCover()
                    : hasPatternBackground() ? DeveloperPreference.getPatternCatptionColors(getPatternName())
                    : DeveloperPreference.getCatptionColors(DisplayUtils.hexStringForColor(getSolidColor()));
        } else {
            colors = DeveloperPreference.getCatptionColors(DisplayUtils.hexStringForColor(-1));
        }
        return colors;
    }

    /**
     * Read-only exactly when at least one raster color has been stored for a slot.
     */
    @Override
    public boolean isReadOnly() {
        return (this.overlappedRasterColors == null || this.overlappedRasterColors.isEmpty()) ? false : true;
    }

    /**
     * Returns null after logging when slot or content is missing. The fitter measures against the
     * full default display size as reference bounds with no page view attached, and fitting is
     * enabled only for CoverFront pages.
     */
    protected CaptionTextFitter.FitResult refreshCaptionFontSize(Activity activity, TextSlot slot, String content) {
        if (slot == null || content == null) {
            Logger.e("WDPageAbstractBaseCover", "refreshCaptionFontSize--->slot==null || editText==null!");
            return null;
        }
        CaptionTextFitter captionFitter = new CaptionTextFitter();
        // "window" is the Context.WINDOW_SERVICE key, and the display is taken from the
        // application context rather than the passed activity.
        WindowManager mWindowManaler = (WindowManager) PurpleRainApp.getLastInstance().getApplicationContext().getSystemService("window");
        int width = mWindowManaler.getDefaultDisplay().getWidth();
        int height = mWindowManaler.getDefaultDisplay().getHeight();
        captionFitter.activity = activity;
        captionFitter.slotKey = slot.title;
        captionFitter.pageView = null;
        captionFitter.page = this;
        captionFitter.textContent = content;
        captionFitter.fitEnabled = getPageType() == PageType.CoverFront;
        captionFitter.referenceBounds = new RectF(0.0f, 0.0f, (float) width, (float) height);
        captionFitter.useScreenSize = true;
        return captionFitter.fitCaption();
    }
}
