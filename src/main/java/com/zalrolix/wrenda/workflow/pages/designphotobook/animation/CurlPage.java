/*
 * Holds what each side of one sheet shows: a bitmap when one is set, otherwise a colour that
 * starts white. The side constants 1, 2 and 3 pick front, back or both for the setters. When
 * CurlView draws a side it asks getBitmap first and paints getColor only when that is null or
 * recycled.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One sheet of a CurlView: its front (side 1) and back (side 2), each a bitmap or a plain colour.
 */
public class CurlPage {

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;
    public static final int SIDE_BOTH = 3;

    private Bitmap frontBitmap;
    private Bitmap backBitmap;
    private int frontColor = Color.WHITE;
    private int backColor = Color.WHITE;

    /** Shows the bitmap on the side (1 front, 2 back, 3 both). */
    public void setTexture(Bitmap bitmap, int side) {
        if (side == SIDE_FRONT || side == SIDE_BOTH) {
            frontBitmap = bitmap;
        }
        if (side == SIDE_BACK || side == SIDE_BOTH) {
            backBitmap = bitmap;
        }
    }

    public void setBitmap(Bitmap bitmap, int side) {
        setTexture(bitmap, side);
    }

    /** Shows the side in a plain colour (its bitmap is dropped). */
    public void setColor(int color, int side) {
        if (side == SIDE_FRONT || side == SIDE_BOTH) {
            frontColor = color;
            frontBitmap = null;
        }
        if (side == SIDE_BACK || side == SIDE_BOTH) {
            backColor = color;
            backBitmap = null;
        }
    }

    public Bitmap getBitmap(int side) {
        // Any side other than 2 reads the front, so passing 3 (both) returns the front.
        return side == SIDE_BACK ? backBitmap : frontBitmap;
    }

    public int getColor(int side) {
        return side == SIDE_BACK ? backColor : frontColor;
    }

    /**
     * Returns the sheet to its new state: no bitmaps and both sides white.
     */
    public void reset() {
        frontBitmap = null;
        backBitmap = null;
        frontColor = Color.WHITE;
        backColor = Color.WHITE;
    }
}
