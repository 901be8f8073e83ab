// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable AAR): an ImageView for
// GifDrawables; the loopCount attribute (read through the library's styleable ids in
// pl.droidsonroids.gif.k) applies to each GifDrawable it shows.
package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    private int mLoopCount = -1;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, k.a_2.d, defStyle, 0);
            mLoopCount = ta.getInt(k.a_2.f, -1);
            ta.recycle();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof GifDrawable && mLoopCount >= 0) {
            ((GifDrawable) drawable).setLoopCount(mLoopCount);
        }
        super.setImageDrawable(drawable);
    }
}
