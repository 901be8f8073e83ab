/*
 * Models an ordinary book page, created with the configured spread template for its shape. A theme
 * background is spread over pages by page number. Captions count as pending while empty or still
 * at their default text. isAvailableIn flags the page once any caption exceeds its line limit.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;

import java.util.List;

import org.json.JSONObject;

public class WDPageInner extends WDPage {

    private static final String TAG = "WDPageInner";

    public WDPageInner(JSONObject pageJson, PhotoBook book) {
        super(pageJson, book);
    }

    public WDPageInner(Parcel in) {
        super(in);
    }

    public WDPageInner(boolean isSquare) {
        super(PageType.Page);

        this.isSquare = isSquare;

        //Get page template from config
        LayoutTemplate selectedCoverTemplate = LayoutTemplateManager.getInstance().getSpreadTemplate(isSquare);

        //Set template
        if(selectedCoverTemplate != null) {
            template = selectedCoverTemplate.getVersionedId();
        }
    }

    /**
     * A THEME option is resolved to one of its entries by page number modulo the entry count, so
     * pages cycle through the theme: with 3 entries, page 7 gets index 7 % 3 = 1. An empty entry
     * list makes the modulo throw ArithmeticException, and book must be set.
     */
    @Override
    public void setColorOption(MenuItem2 backgroundOption)
    {
        if (backgroundOption.getBackgroundType() == MenuItem2.BackgroundType.THEME) {
            List<MenuItem2> territoryBackgroundOptions = ((MenuBackground) backgroundOption).getOptions();
            int size = territoryBackgroundOptions.size();
            int number = book.getPageNumber(this);
            this.colorOption = territoryBackgroundOptions.get(number % size);
        } else {
            this.colorOption = backgroundOption;
        }

        this.notifyBookChanged();
    }

    @Override
    public boolean isSocialPage() {
        return isSocialTemplate();
    }

    /**
     * True when any caption is empty or equals its slot's default text ignoring case, such as a
     * caption still reading the template's default.
     */
    @Override
    public boolean hasPendingPhotoSync() {
        boolean result = false;
        if (hasCaptions()) {
            for (WDCaption cap : captions) {
                if (cap != null && (TextUtils.isEmpty(cap.getStr()) ||
                        (cap.getStr() != null && cap.getStr().equalsIgnoreCase(getDefaultCaptionText(getCaptionSlot(cap.getSlot())))))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Social templates count as having photos even with none placed.
     */
    @Override
    public boolean hasPhotos() {
        return photos.size() > 0 || isSocialTemplate();
    }
    @Override
    public boolean isAvailableIn(Activity activity) {
        for (WDCaption cap : sortCaptions()) {
            if (isCaptionTooLong(cap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Measures through CaptionLayoutHelper even for empty text, but only non-empty text can be too
     * long; a null caption is logged and treated as fitting.
     */
    private boolean isCaptionTooLong(WDCaption caption) {
        boolean result = false;
        if(caption == null) {
            Logger.e(TAG, "isCaptionTooLong--->caption == null!");
            return result;
        }
        String captionStr = caption.getStr();
        CaptionTextFitter.MultiLineFontParam multiLineFontParam = CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(this.getBook(), this, caption, 0, 0, false, false);
        if (!TextUtils.isEmpty(captionStr)) {
            if(multiLineFontParam.exceedsMaxLineCount) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean hasOnlyDefaultCaptions() {
        return false;
    }

    public static final Parcelable.Creator<WDPageInner> CREATOR = new Parcelable.Creator<WDPageInner>() {
        @Override
        public WDPageInner createFromParcel(Parcel in) {
            return new WDPageInner(in);
        }

        @Override
        public WDPageInner[] newArray(int size) {
            return new WDPageInner[size];
        }
    };
}
