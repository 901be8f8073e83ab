/*
 * Page of type AddPage, created from a square flag, from JSON or from a Parcel through CREATOR. It
 * takes the spread template's versioned id, picks a background color option that may come from a
 * theme, and offers no template for a photo.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;

import java.util.List;

import org.json.JSONObject;

public class WDPageAddPage extends WDPage {
    private static final String TAG = WDPageCoverFront.class.getSimpleName();
    public static final Parcelable.Creator<WDPageAddPage> CREATOR = new Parcelable.Creator<WDPageAddPage>() {
        @Override
        public WDPageAddPage createFromParcel(Parcel source) {
            return new WDPageAddPage(source);
        }

        @Override
        public WDPageAddPage[] newArray(int size) {
            return new WDPageAddPage[size];
        }
    };

    public WDPageAddPage(Parcel in) {
        super(in);
    }

    /**
     * If LayoutTemplateManager has no spread template for this shape, template stays at its
     * inherited default.
     */
    public WDPageAddPage(boolean isSquare) {
        super(PageType.AddPage);
        this.isSquare = isSquare;
        LayoutTemplate tp = LayoutTemplateManager.getInstance().getSpreadTemplate(isSquare);
        if (tp != null) {
            this.template = tp.getVersionedId();
        }
    }

    /**
     * A THEME item is a MenuBackground whose entries are chosen by RasterArea.getRandomIndex(this)
     * modulo their count, so index 7 with 3 entries picks entry 1; any other item is used
     * directly. Listeners are notified after either choice.
     */
    @Override
    public void setColorOption(MenuItem2 item) {
        if (item.getBackgroundType() == MenuItem2.BackgroundType.THEME) {
            List<MenuItem2> items = ((MenuBackground) item).getItems();
            int count = items.size();
            this.colorOption = items.get(RasterArea.getRandomIndex(this) % count);
        } else {
            this.colorOption = item;
        }
        notifyBookChanged();
    }

    public WDPageAddPage(JSONObject jo, PhotoBook photoBook) {
        super(jo, photoBook);
    }

    /**
     * Both photo-based template lookups return null for this page type.
     */
    @Override
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photo) {
        return null;
    }

    @Override
    public LayoutTemplate getNormalTemplateByPhoto(CartItem photo) {
        return null;
    }
}
