/*
 * A page of type CoverRearBack. A fresh one takes the configured spread template for its shape,
 * and parcelling covers only base-class state. It never derives a template from a photo.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WDPageCoverRearBack extends WDPage {

    private static final String TAG = WDPageCoverFront.class.getSimpleName();

    public WDPageCoverRearBack(JSONObject pageJson, PhotoBook book) {
        super(pageJson, book);
    }

    public WDPageCoverRearBack(Parcel in) {
        super(in);
    }

    /**
     * If no spread template is configured for this shape, template is not assigned here.
     */
    public WDPageCoverRearBack(boolean isSquare) {
        super(PageType.CoverRearBack);

        this.isSquare = isSquare;

        //Get template from config
        LayoutTemplate selectedCoverTemplate = LayoutTemplateManager.getInstance().getSpreadTemplate(isSquare);

        //Set template
        if(selectedCoverTemplate != null) {
            template = selectedCoverTemplate.getVersionedId();
        }
    }

    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem photoCart) {
        return null;
    }

    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photoCart) {
        return null;
    }

    /**
     * Parcelable factory that rebuilds pages through the Parcel constructor.
     */
    public static final Parcelable.Creator<WDPageCoverRearBack> CREATOR = new Parcelable.Creator<WDPageCoverRearBack>() {
        @Override
        public WDPageCoverRearBack createFromParcel(Parcel in) {
            return new WDPageCoverRearBack(in);
        }

        @Override
        public WDPageCoverRearBack[] newArray(int size) {
            return new WDPageCoverRearBack[size];
        }
    };
}
