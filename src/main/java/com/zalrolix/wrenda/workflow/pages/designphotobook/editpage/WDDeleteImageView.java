package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zalrolix.wrendafr.R;

/**
 * The delete button a page view lays over a photo slot while its photos can be removed: a dimmed
 * cover of the slot with a delete icon (delete_image) and a hint below it (delete_info).
 */
public class WDDeleteImageView extends RelativeLayout {

    public WDDeleteImageView(Context context) {
        super(context);
        setBackgroundResource(R.color.design_delete_overlay);
        LayoutInflater.from(context).inflate(R.layout.wd_delete_image_view, this, true);
    }
}
