package com.zalrolix.screens.mydeals.upsell.product.mug;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;

import com.zalrolix.screens.mydeals.upsell.product.mug.style.CaptionStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MugTextFitterTest {

    @Test
    public void textTooWideForTheSlotIsTrimmedFromTheEnd() {
        MugTextFitter fitter = new MugTextFitter();
        fitter.bounds = new RectF(0, 0, 60, 30);
        fitter.captionStyle = new CaptionStyle();
        fitter.slotKey = "front";
        fitter.text = "Happy birthday to the best dad in the world";

        MugTextFitter.FitResult result = fitter.fitText();

        assertTrue(result.text.length() < 43);
        assertTrue("Happy birthday to the best dad in the world".startsWith(result.text));
        assertTrue(result.fontSize > 0);
    }
}
