/*
 * Draws a round menu-bar button filled with one solid color and passes taps to the selection
 * listener inherited from WDCircleButton. Both setColor and setSelected store their value and then
 * rebuild the whole background at once through refreshBackground. What is drawn therefore matches
 * the last of those calls. A tap only notifies the listener; the selection ring changes only when
 * setSelected is called.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;

public class WDCircleColorButton extends WDCircleButton {

    /**
     * ARGB color int painted by the fill layer. It is changed only through setColor, so the
     * background is always rebuilt with it.
     */
    private int color;

    public WDCircleColorButton(Context ctx, int color) {
        super(ctx);
        setColor(color);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WDCircleColorButton.this.listener != null) {
                    WDCircleColorButton.this.listener.onSelectionChanged(WDCircleColorButton.this);
                }
            }
        });
    }

    public void setColor(int c) {
        this.color = c;
        refreshBackground();
    }

    public int getColor() {
        return this.color;
    }

    @Override
    public void setSelected(boolean s) {
        this.selected = s;
        refreshBackground();
    }

    // Layers: transparent base, selection ring, color fill, white ring, grey outline.
    public void refreshBackground() {
        setBackgroundResource(0);
        int colorDashWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
        // Rounded up to an even pixel count so that half of it, used as an inset, is a whole
        // number; for example 11 px becomes 12 with a margin of 6.
        if (colorDashWidth % 2 != 0) {
            colorDashWidth++;
        }
        int colorDashMargin = colorDashWidth / 2;
        // Same even rounding; half of this frame width is the padding that insets the ring and the
        // fill inside the view.
        int selectedFrameWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 11.0f);
        if (selectedFrameWidth % 2 != 0) {
            selectedFrameWidth++;
        }
        int frameMargin = selectedFrameWidth / 2;
        Drawable[] layers = new Drawable[5];
        ShapeDrawable circleBackground = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        // LayerDrawable places each layer inside the padding of the layers beneath it. With a
        // frame margin of 11 px and a dash margin of 4 px, the selection ring sits 11 px in and
        // the fill and white ring 22 px in. The grey outline sits 26 px in, which is the inner
        // edge of an 8 px white stroke centered on the 22 px circle.
        circleBackground.setPadding(frameMargin, frameMargin, frameMargin, frameMargin);
        circleBackground.getPaint().setColor(0);
        circleBackground.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable selectedCircleFrame = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        selectedCircleFrame.setPadding(frameMargin, frameMargin, frameMargin, frameMargin);
        // White ring when selected, transparent otherwise. The layer is kept in both cases, so the
        // layer count and the nested insets stay the same.
        if (this.selected) {
            selectedCircleFrame.getPaint().setColor(-1);
        } else {
            selectedCircleFrame.getPaint().setColor(0);
        }
        selectedCircleFrame.getPaint().setStyle(Paint.Style.STROKE);
        selectedCircleFrame.getPaint().setStrokeWidth(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));
        ShapeDrawable colorCircle = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        colorCircle.getPaint().setColor(this.color);
        colorCircle.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable colorDash = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        colorDash.setPadding(colorDashMargin, colorDashMargin, colorDashMargin, colorDashMargin);
        colorDash.getPaint().setColor(-1);
        colorDash.getPaint().setStyle(Paint.Style.STROKE);
        colorDash.getPaint().setStrokeWidth(colorDashWidth);
        ShapeDrawable innerGrey = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        innerGrey.setPadding(colorDashMargin, colorDashMargin, colorDashMargin, colorDashMargin);
        innerGrey.getPaint().setColor(Color.parseColor("#ffa7a7a7"));
        innerGrey.getPaint().setStyle(Paint.Style.STROKE);
        innerGrey.getPaint().setStrokeWidth(1.0f);
        layers[0] = circleBackground;
        layers[1] = selectedCircleFrame;
        layers[2] = colorCircle;
        layers[3] = colorDash;
        layers[4] = innerGrey;
        setBackground(new LayerDrawable(layers));
    }

    /**
     * A solid color has no MenuItem2 behind it, so this returns null; the value itself is read
     * through getColor.
     */
    @Override
    public MenuItem2 getWDBackground() {
        return null;
    }
}
