/*
 * Builds its two children in code from the constructor, so it needs no layout file. Both ids come
 * from the app's resources and let RelativeLayout place the hint under the icon.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.wrendafr.R;

/**
 * The delete control laid over a photo slot of a page view: a delete icon (id delete_image) in
 * the middle of the slot and, below it, a hint (id delete_info). The page view sizes it to the
 * slot, hides the hint when several photos share the page and takes the clicks on the whole view.
 */
public class WDDeleteImageView extends RelativeLayout {

    public WDDeleteImageView(Context context) {
        this(context, null);
    }

    public WDDeleteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are dp times the screen density, cut to whole pixels: at density 2.625 the 36 dp
        // icon is 94 by 94 pixels.
        float density = context.getResources().getDisplayMetrics().density;

        ImageView deleteImage = new ImageView(context);
        deleteImage.setId(R.id.delete_image);
        deleteImage.setImageResource(R.drawable.menu_icon_delete);
        LayoutParams imageParams = new LayoutParams((int) (36 * density), (int) (36 * density));
        // Centred in the view, so the icon sits in the middle of whatever size the view is given.
        imageParams.addRule(CENTER_IN_PARENT);
        addView(deleteImage, imageParams);

        TextView deleteInfo = new TextView(context);
        deleteInfo.setId(R.id.delete_info);
        deleteInfo.setText(R.string.TXT_REMOVE_IMAGE);
        deleteInfo.setTextColor(Color.WHITE);
        // A black shadow of 2 dp radius keeps the white hint readable over light parts of a photo.
        deleteInfo.setShadowLayer(2 * density, 0, 0, Color.BLACK);
        // Set in sp, so the hint follows the user's font size setting.
        deleteInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        deleteInfo.setGravity(Gravity.CENTER);
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Placed under the icon by its id and centred horizontally, so the pair stays together in
        // the middle of the view.
        infoParams.addRule(BELOW, R.id.delete_image);
        infoParams.addRule(CENTER_HORIZONTAL);
        addView(deleteInfo, infoParams);
    }
}
