/*
 * Models the rear cover of a photo book, sharing the front cover's photo, caption-overflow and
 * option-resolution logic. Its solid color follows the book's social cover setting rather than the
 * template. Its pattern item comes from the book-wide pattern name, and it uses the rear image of
 * that pattern. It parcels three extra values after the base state and counts as social only when
 * its template is.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WDPageCoverRear extends WDPageAbstractBaseCover {

    private static final String TAG = WDPageCoverFront.class.getSimpleName();

    /**
     * Carried through parcelling as one byte, 1 for true; the JSON and isSquare constructors leave
     * it false.
     */
    private boolean mirrored = false;

    public WDPageCoverRear(JSONObject pageJson, PhotoBook book) {
        super(pageJson, book);
    }

    /**
     * Reads the dedication caption, mirrored flag and back-cover config in exactly the order
     * writeToParcel writes them; changing one side without the other corrupts every later read.
     */
    public WDPageCoverRear(Parcel in) {
        super(in);

        dedicationCaption = in.readParcelable(WDPageCoverRear.class.getClassLoader());
        mirrored = in.readByte() == 1;
        backCoverConfig = (BackCoverConfig) in.readSerializable();
    }

    /**
     * Starts from the configured page template, not a cover template; layoutMode is not set here,
     * so the fallback query uses its current value.
     */
    public WDPageCoverRear(boolean isSquare) {
        super(PageType.CoverRear);

        this.isSquare = isSquare;

        //Get cover template from config
        LayoutTemplate selectedCoverTemplate = LayoutTemplateManager.getInstance().getPageTemplate(this.isSquare);
        if(selectedCoverTemplate == null) {
            // Falls back over templates of the matching type, with the first argument 1 for square
            // books and 0 otherwise. It takes the first template with a non-null versioned id that
            // does not start with "99999"; if none qualifies, template is not assigned.
            List<LayoutTemplate> coverTemplates = LayoutTemplateManager.getInstance().getTemplatesOfType(isSquare ? 1 : 0, 2, 1, layoutMode);
            if(coverTemplates != null && coverTemplates.size() > 0) {
                for (LayoutTemplate template : coverTemplates) {
                    if (template.getVersionedId() != null && !template.getVersionedId().startsWith("99999")) {
                        selectedCoverTemplate = template;
                        break;
                    }
                }
            }
        }

        //Set template
        if(selectedCoverTemplate != null) {
            template = selectedCoverTemplate.getVersionedId();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state goes first so the Parcel constructor can read it with super(in) before the
        // three extra values.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(dedicationCaption, flags);
        dest.writeByte((byte) (mirrored ? 1 : 0));
        dest.writeSerializable(backCoverConfig);
    }

    /**
     * Templates are set at creation; none is derived from a photo.
     */
    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem photoCart) {
        return null;
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photoCart) {
        return null;
    }

    /**
     * The dedication caption of the rear cover is its dedicationCaption.
     */
    @Override
    public WDCaption getDedicationCaption() {
        return dedicationCaption;
    }

    /**
     * Unlike the front cover, this one counts as social when its template is social.
     */
    @Override
    public boolean isSocialPage() {
        return isSocialTemplate();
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
     * Logs and returns on a null slot or helper; otherwise it copies the photo's image metadata
     * into the helper only when both exist.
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
        if ((photo != null) && (photo.getImageMeta() != null)) {
            filterHelper.setMeta(photo.getImageMeta());
        }
    }

    /**
     * True when the template has no photo slots or at least one photo is placed; zero photos on a
     * photo template gives false.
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
     * Returns true at the first caption whose fitted text is shorter than its original, e.g. 25
     * characters cut to 20; empty captions and null results count as fitting. The raw cast needs
     * getOrderedCaptions to return an ArrayList, or ClassCastException is thrown.
     */
    @Override
    public boolean isAvailableIn(Activity activity) {

        List<WDCaption> captionsToFit = new ArrayList<>();
        List<WDCaption> orderedCaption = (ArrayList<WDCaption>) (ArrayList) getOrderedCaptions();
        for(WDCaption c : orderedCaption) {
            TextSlot textSlot = getCaptionSlot(c.getSlot());
            // Only slotless, Normal and Comments captions are kept, and slotless ones are skipped
            // below.
            if(textSlot == null || textSlot.socialKind == TextSlot.SocialKind.Normal || textSlot.socialKind == TextSlot.SocialKind.Comments) {
                captionsToFit.add(c);
            }
        }

        for (int i = 0; i < captionsToFit.size(); i++) {
            WDCaption caption = captionsToFit.get(i);
            TextSlot textSlot = getCaptionSlot(caption.getSlot());
            if (textSlot == null)
                continue;

            if (textSlot.socialKind == TextSlot.SocialKind.Comments) {
                // validate comments text
                CaptionTextFitter.TextLayoutParam param = new CaptionTextFitter.TextLayoutParam();
                // Comment slots use the caption's line-break box, spacing, line limit and font
                // size, with the slot title's tracking.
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
     * Looks up the book-wide background pattern name rather than this page's resolved
     * getPatternName; returns null without a book.
     */
    @Override
    public PatternOption getPatternItem()
    {
        if(book == null) return null;
        return DeveloperPreference.getPatternByName(book.getBackgroundPatternName());
    }

    /**
     * Priority is the book's social cover color when it has one, then the resolved option's color,
     * then white. An unreadable color string is printed and skipped, while "#000000" gives
     * 0xFF000000.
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
        // Recolorable templates with an alternate use the template's default background. After
        // edits, getNextMenuOption overrides either choice, and a null result ends in white.
        if (this.isNeedsRecolor() && this.hasTemplateAlternate()) {
            backgroundOption = getTemplate().getDefaultBackground();
        } else {
            backgroundOption = colorOption;
        }

        if (this.isEdited()) {
            backgroundOption = getNextMenuOption();
        }

        if (backgroundOption != null) {
            if (backgroundOption.getBackgroundType() == MenuItem2.BackgroundType.COLOR) {
                return ((ColorBackgroundOption) backgroundOption).getColor();
            } else if (backgroundOption.getBackgroundType() == MenuItem2.BackgroundType.THEME) {
                // A theme yields a color only when its selected option is a COLOR.
                MenuBackground themeBackgroundOption = ((MenuBackground) backgroundOption);
                if (themeBackgroundOption.getSelectedOption() != null && themeBackgroundOption.getSelectedOption().getBackgroundType() == MenuItem2.BackgroundType.COLOR) {
                    return ((ColorBackgroundOption) themeBackgroundOption.getSelectedOption()).getColor();
                }
            }
        }

        return Color.WHITE;
    }

    /**
     * Solid-only follows the book's social cover, not the template; getDefaultPattern returns that
     * cover color for getSolidColor to parse.
     */
    @Override
    public boolean isSolidOnly() {
        return book != null && book.hasSocialBookCover();
    }

    @Override
    public String getDefaultPattern() {
        if (book != null && book.hasSocialBookCover()) {
            return book.getSocialBookCoverColor();
        } else {
            return null;
        }
    }

    /**
     * A social book cover hides any pattern the option still names.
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
     * Same option resolution as getSolidColor, kept in step with it. Returns a PATTERN option's
     * name or a theme's selected PATTERN name, else null.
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
     * Uses the pattern's rear image for the page's shape, where the front cover uses the front
     * image.
     */
    @Override
    public String getPatternImagePath()
    {
        PatternOption item = getPatternItem();
        if(item != null) return item.getRearImagePath(isSquare);

        return null;
    }

    /**
     * Reported as false regardless of the stored field, matching the setter below.
     */
    @Override
    public boolean isPreferNoBorder() {
        return false;
    }

    @Override
    public void setPreferNoBorder(boolean preferNobBorder) {
        // The rear cover always keeps its border, whatever is requested.
        this.preferNoBorder = false;
    }

    /**
     * Parcelable factory that rebuilds pages through the Parcel constructor, which also reads the
     * extra rear-cover fields.
     */
    public static final Parcelable.Creator<WDPageCoverRear> CREATOR = new Parcelable.Creator<WDPageCoverRear>() {
        @Override
        public WDPageCoverRear createFromParcel(Parcel in) {
            return new WDPageCoverRear(in);
        }

        @Override
        public WDPageCoverRear[] newArray(int size) {
            return new WDPageCoverRear[size];
        }
    };
}
