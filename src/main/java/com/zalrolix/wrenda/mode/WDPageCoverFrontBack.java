/*
 * A page of type CoverFrontBack. A fresh one takes the configured spread template for its shape,
 * and parcelling covers only base-class state. It never derives a template from a photo.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WDPageCoverFrontBack extends WDPage {

    private static final String TAG = WDPageCoverFront.class.getSimpleName();

    public WDPageCoverFrontBack(JSONObject pageJson, PhotoBook book) {
        super(pageJson, book);
    }

    public WDPageCoverFrontBack(Parcel in) {
        super(in);
    }

    /**
     * If no spread template is configured for this shape, template is not assigned here.
     */
    public WDPageCoverFrontBack(boolean isSquare) {
        super(PageType.CoverFrontBack);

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
    public static final Parcelable.Creator<WDPageCoverFrontBack> CREATOR = new Parcelable.Creator<WDPageCoverFrontBack>() {
        @Override
        public WDPageCoverFrontBack createFromParcel(Parcel in) {
            return new WDPageCoverFrontBack(in);
        }

        @Override
        public WDPageCoverFrontBack[] newArray(int size) {
            return new WDPageCoverFrontBack[size];
        }
    };
}
