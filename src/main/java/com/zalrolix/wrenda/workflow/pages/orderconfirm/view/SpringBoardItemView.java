/*
 * Custom ConstraintLayout tile that inflates its own child layout and fills it from XML
 * attributes: a title shown in the bold label, an app name, a subtitle and an icon. The
 * constructor reads the attributes into fields first and only then calls initView, because
 * initView inflates the children and copies those fields into them. After construction, the public
 * setters change the shown title, app name, icon padding or divider directly on the inflated
 * children.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.ViewIds.StyleAttributes;
import com.zalrolix.wrenda.helper.FontManager;
import com.zalrolix.wrendafr.R;

public class SpringBoardItemView extends ConstraintLayout {

	AppCompatTextView newLabel;
	/**
	 * Field initializers run after the super constructor returns but before the rest of the
	 * constructor body, so the typeface is ready when initView applies it.
	 */
	private Typeface boldTypeface = FontManager.getInstance().getTypefaceById(R.raw.trade_gothic_lt_pro_bold, true);


	private int iconResId;
	private String title;
	private String subtitle;
	private String appName;

	public SpringBoardItemView(Context context, AttributeSet attrs) {

		super(context, attrs);

        // Attributes are read by index in the styleable array: 0 is the title, 1 the icon, 2 the
        // subtitle and 3 the app name. A missing icon falls back to the free-prints drawable. The
        // TypedArray is recycled right after these reads, so no later reads may be added after
        // recycle.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleAttributes.SpringBoardItemView);
        this.title = ta.getString(0);
		this.appName = ta.getString(3);
        this.subtitle = ta.getString(2);
        this.iconResId = ta.getResourceId(1, R.drawable.ic_freeprints);
        ta.recycle();

        initView();
	}


	public void setTitle(String title) {
        this.title = title;
        // Skips the text update if the layout has no label with that id.
        if (newLabel != null) {
            newLabel.setText(title);
        }
    }
    public void setIconPadding(int left, int top, int right, int bottom) {
        AppCompatImageView imageView = (AppCompatImageView)findViewById(R.id.ImageView_springboard_icon);
        if (imageView != null) {
            imageView.setPadding(left, top, right, bottom);
        }
    }
    public void setAppName(String t, boolean bHideDevider) {
        this.appName = t;
        AppCompatTextView app = (AppCompatTextView)findViewById(R.id.TextView_app_name);
        app.setText(this.appName);
        // Passing false leaves the divider as it is; a hidden divider is not shown again.
        if (bHideDevider) {
            if (findViewById(R.id.bottom_divider) != null) {
				findViewById(R.id.bottom_divider).setVisibility(GONE);
			}
        }
    }

	private void initView() {

		// Inflate the item layout
		LayoutInflater.from(getContext()).inflate(R.layout.layout_spring_board_item, this);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Setup variables for this view
		newLabel = (AppCompatTextView) findViewById(R.id.TextView_springboard_new);
		AppCompatTextView appNameTextView = (AppCompatTextView) findViewById(R.id.TextView_app_name);
        AppCompatTextView subTitleTextView = (AppCompatTextView) findViewById(R.id.TextView_sub_title);
		AppCompatImageView icon = (AppCompatImageView) findViewById(R.id.ImageView_springboard_icon);


		newLabel.setTypeface(boldTypeface);
		newLabel.setText(title);
        // In French the app name and label shrink to 14 and 8 scaled pixels; other languages keep
        // the sizes from the layout.
        if (AppStrings.isLaunguageFR()) {
            appNameTextView.setTextSize(14);
            newLabel.setTextSize(8);
        }
        appNameTextView.setText(appName);
        subTitleTextView.setText(subtitle);
		icon.setImageResource(iconResId);
	}
}
