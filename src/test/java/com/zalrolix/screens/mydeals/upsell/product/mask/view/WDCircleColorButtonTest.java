package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;

import com.zalrolix.wrendafr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WDCircleColorButtonTest {

    private static int layerColor(WDCircleColorButton button, int layer) {
        LayerDrawable background = (LayerDrawable) button.getBackground();
        return ((ShapeDrawable) background.getDrawable(layer)).getPaint().getColor();
    }

    @Test
    public void selectingAWhiteSwatchShowsTheRingAndTheBorder() {
        Application app = RuntimeEnvironment.getApplication();
        WDCircleColorButton button = new WDCircleColorButton(app, Color.WHITE);
        assertEquals(Color.TRANSPARENT, layerColor(button, 1));

        button.setSelected(true);

        assertEquals(app.getResources().getColor(R.color.circle_selected), layerColor(button, 1));
        assertEquals(Color.WHITE, layerColor(button, 2));
        assertEquals(app.getResources().getColor(R.color.circle_border), layerColor(button, 3));
    }
}
