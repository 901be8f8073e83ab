/*
 * Vertical menu button: an icon that fills the space above a single-line, 10 sp white label. bind
 * supplies the normal and highlight bitmaps, the title and the listener. Every change to the
 * pressed, selected or enabled state goes through refreshState, which picks the bitmap and the
 * opacity. Clicks reach the listener only while the button's own enable flag is true.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A menu bar button: an icon above a one-line title. It shows the highlight icon while pressed or
 * selected and is dimmed and does nothing while disabled.
 */
public class WDMenuViewButton extends LinearLayout {

    public interface OnButtonClickListener {
        void onClick(WDMenuViewButton menuViewButton);
    }

    private final ImageView iconView;
    private final TextView descText;
    private Bitmap icon;
    private Bitmap highlightIcon;
    private OnButtonClickListener listener;
    /**
     * The button's own flag, read by both the click handler and refreshState; setEnable keeps it
     * in step with the View's enabled state.
     */
    private boolean enable = true;

    public WDMenuViewButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 gives the icon all the height the label does not use.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        descText = new TextView(context);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        descText.setTextColor(Color.WHITE);
        descText.setGravity(Gravity.CENTER);
        descText.setSingleLine(true);
        addView(descText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled or unbound button swallows the click silently.
                if (enable && listener != null) {
                    listener.onClick(WDMenuViewButton.this);
                }
            }
        });
    }

    public void bind(Bitmap icon, Bitmap highlightIcon, String title, OnButtonClickListener listener) {
        this.icon = icon;
        this.highlightIcon = highlightIcon;
        this.listener = listener;
        descText.setText(title);
        refreshState();
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        setEnabled(enable);
        refreshState();
    }

    public TextView getDescText() {
        return descText;
    }

    /** Shows the icon for the current state. */
    public void refreshState() {
        // Stops refreshState if it runs before the constructor has assigned iconView.
        if (iconView == null) {
            return;
        }
        // Highlighting needs enable plus selected or pressed. A disabled button always shows the
        // normal icon, and a missing highlight bitmap falls back to it.
        boolean highlighted = enable && (isSelected() || isPressed());
        iconView.setImageBitmap(highlighted && highlightIcon != null ? highlightIcon : icon);
        // A disabled button is drawn at 40% opacity; an enabled one goes back to full.
        setAlpha(enable ? 1f : 0.4f);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshState();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        refreshState();
    }
}
