package com.zalrolix.wrenda.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A utility encapsulate the Bitmap and Canvas, providing a way to draw on canvas. It provide the
 * following functionality:
 * 1.Hold a bitmap, draw image on it.
 * 2.Hold a canvas, provide matrix and draw filter to that canvas.
 * 
 * User could direct fetch the canvas owned by this class. Matrix and draw filter could be set by calling
 * functions of this class.
 *
 */
public class BitmapCanvas {

    private int width;   // Bitmap width;
    private int height;  // Bitmap height;
    private Bitmap bitmap;
    private final Canvas canvas;
    private final Rect bounds;
    private final Paint paint;

    public BitmapCanvas() {
        canvas = new Canvas();
        bounds = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * 设置bitmap的大小
     *
     * @param width  bitmap宽度
     * @param height bitmap高度
     * */
    public void setSize(int width, int height) {
        // Zero or negative sizes are ignored, and the current size and bitmap stay as they were.
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
            bounds.set(0, 0, width, height);

            ensureBitmap();
        }
    }

    /**
     * Call this before each frame, paired with end(). Matrix or clip changes made in between are
     * undone by the restore in end().
     */
    public void begin() {
        clearBitmap();

        canvas.save();
    }

    public void end() {
        canvas.restore();
    }

    public void setMatrix(Matrix matrix) {
        canvas.setMatrix(matrix);
    }

    public Matrix getMatrix() {
        return canvas.getMatrix();
    }

    public void concatMatrix(Matrix matrix) {
        canvas.concat(matrix);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Draws the whole bitmap into bounds, so it lands at the target's origin at the size given to
     * setSize. Nothing is drawn until a bitmap has been allocated.
     */
    public void drawBitmapTo(Canvas canvas) {
        if (null != bitmap) {
            canvas.drawBitmap(bitmap, null, bounds, null);
        }
    }

    public boolean hasBitmap() {
        return null != bitmap;
    }

    /**
     * Reuses the bitmap when its size already matches, and reallocates it only when the size
     * changes. Either way the bitmap is cleared to transparent and attached to the canvas.
     */
    private void ensureBitmap() {
        final int w = width;
        final int h = height;

        if (null != bitmap) {
            if (bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = null;
            }
        }

        if (null == bitmap) {
            // Allocation failures, including OutOfMemoryError, are swallowed. The bitmap then
            // stays null, so hasBitmap() reports false and drawBitmapTo() draws nothing.
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }catch (Exception exc) {
                exc.printStackTrace();
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }

        if (null != bitmap) {
            clearBitmap();
            canvas.setBitmap(bitmap);
        }
    }

    private void clearBitmap() {
        if (null != bitmap) {
            bitmap.eraseColor(0x00000000); // Clean bitmap
        }
    }

    public void setDrawFilter(DrawFilter filter) {
        canvas.setDrawFilter(filter);
    }
}
