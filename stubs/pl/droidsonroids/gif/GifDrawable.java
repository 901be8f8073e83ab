// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable AAR): a GIF from a file,
// shown still as its first frame, which BitmapFactory decodes.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable {
    private final Bitmap mFrame;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Any image that BitmapFactory can decode is accepted, not only GIF, whereas the library reads
     * the file itself and throws GifIOException for data that is not a GIF.
     */
    public GifDrawable(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            mFrame = BitmapFactory.decodeStream(in);
        }
        if (mFrame == null) {
            throw new IOException("Cannot decode the GIF " + file);
        }
    }

    public GifDrawable(String filePath) throws IOException {
        this(new File(filePath));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mFrame, null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
