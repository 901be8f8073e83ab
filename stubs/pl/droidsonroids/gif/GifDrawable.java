// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable AAR): an animated GIF from
// a file, decoded by the framework's ImageDecoder; it starts animating when made.
package pl.droidsonroids.gif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

public class GifDrawable extends Drawable implements Animatable {
    private final Drawable mFrames;

    public GifDrawable(File file) throws IOException {
        mFrames = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
        mFrames.setCallback(new Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidateSelf();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                scheduleSelf(what, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                unscheduleSelf(what);
            }
        });
        start();
    }

    public GifDrawable(String filePath) throws IOException {
        this(new File(filePath));
    }

    /** Sets how many times the animation plays; 0 repeats it for ever. */
    public void setLoopCount(int loopCount) {
        if (mFrames instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) mFrames).setRepeatCount(
                    loopCount == 0 ? AnimatedImageDrawable.REPEAT_INFINITE : loopCount - 1);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        mFrames.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mFrames.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mFrames.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrames.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mFrames.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFrames.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (mFrames instanceof Animatable) {
            ((Animatable) mFrames).start();
        }
    }

    @Override
    public void stop() {
        if (mFrames instanceof Animatable) {
            ((Animatable) mFrames).stop();
        }
    }

    @Override
    public boolean isRunning() {
        return mFrames instanceof Animatable && ((Animatable) mFrames).isRunning();
    }
}
