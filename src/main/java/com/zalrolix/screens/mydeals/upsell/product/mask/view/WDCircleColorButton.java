/*
 * Draws a round color-swatch button whose background is built from four stacked circular
 * ShapeDrawables. setColor and setSelected each store their value, then call updateBackground,
 * which rebuilds the whole LayerDrawable. The layers are a padded transparent base, a selection
 * ring, the swatch fill, and a thin border that is shown only for white.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;

import androidx.appcompat.widget.AppCompatImageButton;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.mydeaslib.MyDealsResources;

public class WDCircleColorButton extends AppCompatImageButton {
    protected boolean selected = false;
    protected int color;

    public WDCircleColorButton(Context context, int color) {
        super(context);
        // This value is replaced by the setColor call on the next line, which also draws the first
        // background.
        this.color = -1;
        setColor(color);
    }

    public void setColor(int color){
        this.color = color;
        updateBackground();
    }

    public int getColor() {
        return color;
    }

    /**
     * Stores the flag in this class's own field and redraws. The ring layer reads this field.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateBackground();
    }

    public void updateBackground(){
        // Removes any background resource before the new LayerDrawable is set.
        setBackgroundResource(0);

        // Half of DisplayUtils' pixel value for 6 dip. For example, if that value is 12 px, each
        // side is padded by 6 px.
        int padding = DisplayUtils.dipToPixels(AppContext.getApplication(), 6) / 2;

        // LayerDrawable nests padding by default, so the padding of d1 and d2 adds up and insets
        // the fill and border layers inside the selection ring.
        ShapeDrawable d1 = new ShapeDrawable(new ArcShape(0, 360));
        d1.setPadding(padding, padding, padding, padding);
        d1.getPaint().setColor(Color.TRANSPARENT);
        d1.getPaint().setStyle(Paint.Style.FILL);

        ShapeDrawable d2 = new ShapeDrawable(new ArcShape(0, 360));
        d2.setPadding(padding, padding, padding, padding);
        d2.getPaint().setAntiAlias(true);
        // The ring draws in the selected color; otherwise it is transparent but still takes its
        // space.
        if (selected) {
            d2.getPaint().setColor(getResources().getColor(MyDealsResources.color.circle_selected));
        }else{
            d2.getPaint().setColor(Color.TRANSPARENT);
        }
        d2.getPaint().setStyle(Paint.Style.STROKE);
        d2.getPaint().setStrokeWidth(DisplayUtils.dipToPixels(AppContext.getApplication(), 2));

        ShapeDrawable d3 = new ShapeDrawable(new ArcShape(0, 360));
        d3.getPaint().setColor(color);
        d3.getPaint().setStyle(Paint.Style.FILL);

        ShapeDrawable d4 = new ShapeDrawable(new ArcShape(0, 360));
        d4.getPaint().setStyle(Paint.Style.STROKE);
        d4.getPaint().setAntiAlias(true);
        d4.getPaint().setStrokeWidth(DisplayUtils.dipToPixels(AppContext.getApplication(), 1));

        // a white swatch gets a visible border
        if (color == Color.WHITE) {
            d4.getPaint().setColor(getResources().getColor(MyDealsResources.color.circle_border));
        }else{
            d4.getPaint().setColor(Color.TRANSPARENT);
        }

        // Layers are drawn bottom to top in this order, so the border stroke sits over the color
        // fill.
        Drawable[] drawArray = { d1, d2, d3, d4 };

        LayerDrawable layerDrawable = new LayerDrawable(drawArray);
        setBackground(layerDrawable);
    }
}
