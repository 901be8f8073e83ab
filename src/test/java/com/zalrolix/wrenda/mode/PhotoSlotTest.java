/*
 * Checks PhotoSlot.distanceTo on slots that the slot helper builds by setting x, y, width and
 * height on a new PhotoSlot.
 */
package com.zalrolix.wrenda.mode;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Slot distance is what template matching scores slot pairs by.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoSlotTest {

    private static PhotoSlot slot(float x, float y, float w, float h) {
        PhotoSlot s = new PhotoSlot();
        s.x = x;
        s.y = y;
        s.width = w;
        s.height = h;
        return s;
    }

    @Test
    public void distanceIsMeasuredBetweenCenters() {
        // 10x10 at (0,0) and 4x2 at (6,8): centers (5,5) and (8,9).
        assertEquals(5f, slot(0, 0, 10, 10).distanceTo(slot(6, 8, 4, 2)), 1e-4f);
    }
}
