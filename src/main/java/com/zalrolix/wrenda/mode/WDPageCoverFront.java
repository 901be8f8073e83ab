/*
 * Models the front cover of a photo book. Creating one picks a cover layout template. Later calls
 * answer photo, caption-overflow and background questions from that template and from the page's
 * stored background option. getSolidColor and getPatternName resolve that option the same way,
 * then read a color or a pattern from it. getPatternItem and getPatternImagePath build on
 * getPatternName, and a template with a fixed background color overrides both.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WDPageCoverFront extends WDPageAbstractBaseCover {

    private static final String TAG = "WDPageCoverFront";

    public WDPageCoverFront(JSONObject pageJson, PhotoBook book) {
        super(pageJson, book);
    }

    /**
     * Restores base-class state only; this class parcels no fields of its own.
     */
    public WDPageCoverFront(Parcel in) {
        super(in);
    }

    /**
     * layoutMode starts as ModeEnlarge because the fallback query filters by it; a found template
     * then replaces it with its own default mode.
     */
    public WDPageCoverFront(boolean isSquare) {
        super(PageType.CoverFront);

        this.isSquare = isSquare;
        layoutMode = LayoutMode.ModeEnlarge;

        //Get cover template from config
        LayoutTemplate selectedCoverTemplate = LayoutTemplateManager.getInstance().getCoverTemplate(isSquare);
        // Falls back to the first template of the matching type; the first argument is 1 for
        // square books and 0 otherwise.
        if(selectedCoverTemplate == null) {
            List<LayoutTemplate> coverTemplates = LayoutTemplateManager.getInstance().getTemplatesOfType(isSquare ? 1 : 0, 1, 1, layoutMode);
            if(coverTemplates != null && coverTemplates.size() > 0) {
                selectedCoverTemplate = coverTemplates.get(0);
            } else {
                // If this lookup is still null, template is not assigned here and layoutMode stays
                // ModeEnlarge.
                selectedCoverTemplate = LayoutTemplateManager.getInstance().getCoverTemplate(isSquare);
            }
        }

        //Set template
        if(selectedCoverTemplate != null) {
            layoutMode = selectedCoverTemplate.getDefaultMode();
            template = selectedCoverTemplate.getVersionedId();
        }
    }

    /**
     * Cover templates are chosen at creation, so this page never derives a template from a photo,
     * normal or social.
     */
    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem photoCart) {
        return null;
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photoCart) {
        return null;
    }

    @Override
    public boolean isSocialPage() {
        return false;
    }

    /**
     * A template with no photo slots counts as satisfied even with an empty photos list; otherwise
     * at least one photo is required.
     */
    @Override
    public boolean hasPhotos() {
        boolean result = true;
        boolean noPhoto = getTemplate() != null && getTemplate().hasNoPhotos();
        if(noPhoto) {
            return true;
        }

        if(photos.size() <= 0) {
            result = false;
        }

        return result;
    }

    /**
     * Single-slot templates skip the base slot bookkeeping.
     */
    @Override
    public void storeSlot(PhotoSlot photoSlot) {
        // if the template has only one slot
        if(!isMultiSlot()) return;
        super.storeSlot(photoSlot);
    }

    /**
     * Social slots (any kind but Normal) default to empty text, and Normal slots to the template's
     * default for the slot title and layoutMode. A null slot reaches the last branch and gets the
     * TXT_DEFAULT_CAPTION_OTHERS string.
     */
    @Override
    public String getDefaultCaptionText(TextSlot cs) {
        if(cs != null)
        {
            if( cs != null && cs.socialKind != TextSlot.SocialKind.Normal) {
                return "";
            }
        }

        if(cs != null)
        {
            return getTemplate().getDefaultCaptionText(cs.title, layoutMode);
        }
        else
        {
            if(cs != null && cs.title.startsWith("t0"))
            {
                return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
            }
            else
            {
                return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
            }
        }
    }

    /**
     * After rejecting a null slot or helper with an error log, it only passes the photo's image
     * metadata to the helper; a missing photo or missing metadata leaves the helper untouched.
     */
    @Override
    public void validatePhotoFit(PhotoSlot slot, WDPhoto photo, PageEditHelper filterHelper) {
        if (null == slot) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }
        if (null == filterHelper) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
            return;
        }

        if(photo != null && photo.getImageMeta() != null) {
            filterHelper.setMeta(photo.getImageMeta());
        }
    }

    /**
     * Returns true at the first caption whose text would be cut to fit its slot, judged by length:
     * a 40-character caption fitted to 32 characters returns true. Empty captions and null fit
     * results count as fitting.
     */
    @Override
    public boolean isAvailableIn(Activity activity) {

        List<WDCaption> captionsToFit = new ArrayList<>();
        // The raw double cast succeeds only if getOrderedCaptions returns an ArrayList at runtime;
        // any other List type throws ClassCastException.
        List<WDCaption> orderedCaption = (ArrayList<WDCaption>) (ArrayList) getOrderedCaptions();
        for(WDCaption c : orderedCaption) {
            TextSlot textSlot = getCaptionSlot(c.getSlot());
            // Captions without a slot, or in Normal or Comments slots, are kept; other social
            // kinds are never checked.
            if(textSlot == null || textSlot.socialKind == TextSlot.SocialKind.Normal || textSlot.socialKind == TextSlot.SocialKind.Comments) {
                captionsToFit.add(c);
            }
        }

        for (int i = 0; i < captionsToFit.size(); i++) {
            WDCaption caption = captionsToFit.get(i);
            TextSlot textSlot = getCaptionSlot(caption.getSlot());
            // Slotless captions collected above cannot be measured, so they are skipped.
            if (textSlot == null)
                continue;

            if (textSlot.socialKind == TextSlot.SocialKind.Comments) {
                // validate comments text
                CaptionTextFitter.TextLayoutParam param = new CaptionTextFitter.TextLayoutParam();
                // Comment slots are measured with the caption's own line-break box, spacing, line
                // limit and font size, plus the tracking set for the slot title.
                param.boxWidth = caption.getLinebreakCaptionWidth();
                param.boxHeight = caption.getLinebreakCaptionHeight();
                param.lineSpacing = caption.getLinebreakLineSpace();
                param.maxLines = caption.getLinebreakMaxLineCount();
                param.fontSize = caption.getLinebreakFontSize();
                param.paint = CaptionTextFitter.initCommentsTextPaint(
                        param.fontSize,
                        CaptionTextFitter.initCaptionTracking(this, textSlot.title));

                String captionStr = caption.getStr();
                if (!TextUtils.isEmpty(captionStr)) {
                    CaptionTextFitter.MultiLineFontParam result = CaptionTextFitter.validateComments(captionStr, param);
                    if (result != null && result.validText != null && captionStr.length() > result.validText.length()) {
                        return true;
                    }
                }
                continue;
            } else {
                String captionStr = caption.getStr();
                if (!TextUtils.isEmpty(captionStr)) {
                    CaptionTextFitter.FitResult result = refreshCaptionFontSize(activity, textSlot, captionStr);
                    if (result != null && result.text != null && captionStr.length() > result.text.length()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Without a book it returns null before any lookup; otherwise the name comes from this page's
     * resolved getPatternName.
     */
    @Override
    public PatternOption getPatternItem()
    {
        if(book == null) return null;
        return DeveloperPreference.getPatternByName(this.getPatternName());
    }

    /**
     * Priority is the template's fixed background color, then the resolved option's color, then
     * white. A fixed color string is parsed with Color.parseColor, so "#FF0000" returns
     * 0xFFFF0000. A string it cannot read is printed and skipped, falling through to the option.
     */
    @Override
    public int getSolidColor() {
        if (isSolidOnly() && !TextUtils.isEmpty(getDefaultPattern())) {
            try {
                return Color.parseColor(getDefaultPattern());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(book == null) return Color.WHITE;

        MenuItem2 backgroundOption;
        // Recolorable templates with an alternate replace the stored colorOption with the
        // template's default background.
        if (this.isNeedsRecolor() && this.hasTemplateAlternate()) {
            backgroundOption = getTemplate().getDefaultBackground();
        } else {
            backgroundOption = colorOption;
        }

        // After edits, getNextMenuOption overrides both choices; a null result ends in white.
        if (this.isEdited()) {
            backgroundOption = getNextMenuOption();
        }

        if (backgroundOption != null) {
            if (backgroundOption.getBackgroundType() == MenuItem2.BackgroundType.COLOR) {
                return ((ColorBackgroundOption) backgroundOption).getColor();
            } else if (backgroundOption.getBackgroundType() == MenuItem2.BackgroundType.THEME) {
                // A theme yields a color only when its selected option is itself a COLOR.
                MenuBackground themeBackgroundOption = ((MenuBackground) backgroundOption);
                if (themeBackgroundOption.getSelectedOption() != null && themeBackgroundOption.getSelectedOption().getBackgroundType() == MenuItem2.BackgroundType.COLOR) {
                    return ((ColorBackgroundOption) themeBackgroundOption.getSelectedOption()).getColor();
                }
            }
        }

        return Color.WHITE;
    }

    /**
     * Solid-only exactly when the template fixes its background color; getDefaultPattern then
     * returns that color string, not a pattern name.
     */
    @Override
    public boolean isSolidOnly() {
        return this.getTemplate() != null && this.getTemplate().hasFixedBgColor();
    }

    @Override
    public String getDefaultPattern() {
        if (this.getTemplate() != null && this.getTemplate().hasFixedBgColor()) {
            return this.getTemplate().getFixedBgColor();
        } else {
            return null;
        }
    }

    /**
     * A fixed template color hides any pattern, even one still selected in the option.
     */
    @Override
    public boolean hasPatternBackground() {
        if (this.isSolidOnly()) {
            return false;
        } else {
            return !TextUtils.isEmpty(this.getPatternName());
        }
    }

    /**
     * Resolves the option exactly as getSolidColor does, so the two must change together. Returns
     * the name of a PATTERN option or of a theme's selected PATTERN, else null.
     */
    @Override
    public String getPatternName()
    {
        if(book == null) return null;

        MenuItem2 backgroundOption;
        if (this.isNeedsRecolor() && this.hasTemplateAlternate()) {
            backgroundOption = getTemplate().getDefaultBackground();
        } else {
            backgroundOption = colorOption;
        }

        if (this.isEdited()) {
            backgroundOption = getNextMenuOption();
        }

        if (backgroundOption != null) {
            if (backgroundOption.getBackgroundType() == MenuItem2.BackgroundType.PATTERN) {
                return ((PatternOption) backgroundOption).getName();
            } else if (backgroundOption.getBackgroundType() == MenuItem2.BackgroundType.THEME) {
                MenuBackground themeOption = (MenuBackground) backgroundOption;
                if (themeOption.getSelectedOption() != null && themeOption.getSelectedOption().getBackgroundType() == MenuItem2.BackgroundType.PATTERN) {
                    return ((PatternOption) themeOption.getSelectedOption()).getName();
                }
            }
        }

        return null;
    }

    /**
     * Picks the pattern's front-cover image for the page's shape.
     */
    @Override
    public String getPatternImagePath()
    {
        PatternOption item = getPatternItem();
        if(item != null) return item.getFrontImagePath(isSquare);

        return null;
    }

    /**
     * Parcelable factory that rebuilds pages through the Parcel constructor.
     */
    public static final Parcelable.Creator<WDPageCoverFront> CREATOR = new Parcelable.Creator<WDPageCoverFront>() {
        @Override
        public WDPageCoverFront createFromParcel(Parcel in) {
            return new WDPageCoverFront(in);
        }

        @Override
        public WDPageCoverFront[] newArray(int size) {
            return new WDPageCoverFront[size];
        }
    };
}
