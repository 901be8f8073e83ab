/*
 * Shows a theme image as a round menu-bar button, cropped to a circle and framed by rings that
 * mark selection. Each refreshBackground call builds the base and ring layers right away, then
 * asks the shared ImageLoader for the theme image. The view background is replaced only when that
 * request calls back with a bitmap; cancelled or failed requests change nothing. setSelected and
 * construction both go through this path. Taps report this button to the inherited listener.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.View;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrendafr.R;

public class WDCircleThemeButton extends WDCircleButton {
    private MenuBackground theme;
    /**
     * One options object per button, shared by every load. It decodes with power-of-two
     * subsampling into RGB_565, a format with no alpha, so the circular crop needs its own
     * ARGB_8888 copy.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().a(R.drawable.ic_empty).b(R.drawable.ic_error).b(true).c(true).d(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).a(false).build();

    public WDCircleThemeButton(Context ctx, MenuBackground i_background) {
        super(ctx);
        this.theme = i_background;
        // Needs the theme assigned first, because refreshBackground reads its image URL.
        initialize();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WDCircleThemeButton.this.listener != null) {
                    WDCircleThemeButton.this.listener.onSelectionChanged(WDCircleThemeButton.this);
                }
            }
        });
    }

    private void initialize() {
        refreshBackground();
    }

    @Override
    public void setSelected(boolean s) {
        // Set before reloading, since the ring layer's color is chosen from this flag as soon as
        // refreshBackground starts.
        this.selected = s;
        refreshBackground();
    }

    // The layered background is set once the theme image has been loaded.
    public void refreshBackground() {
        // Made even so that its half, the inset of the grey outline, is exact. For example 7 px
        // becomes 8 with an inset of 4.
        int colorDashWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4.0f);
        if (colorDashWidth % 2 != 0) {
            colorDashWidth++;
        }
        final int colorDashMargin = colorDashWidth / 2;
        int selectedFrameWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 11.0f);
        if (selectedFrameWidth % 2 != 0) {
            selectedFrameWidth++;
        }
        int frameMargin = selectedFrameWidth / 2;
        // A fresh array for this call only. The callback fills all five slots before wrapping them
        // in a LayerDrawable.
        final Drawable[] arrDrawable = new Drawable[5];
        ShapeDrawable circleBackground = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        circleBackground.setPadding(frameMargin, frameMargin, frameMargin, frameMargin);
        circleBackground.getPaint().setColor(0);
        circleBackground.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable selectedCircleFrame = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
        selectedCircleFrame.setPadding(frameMargin, frameMargin, frameMargin, frameMargin);
        if (this.selected) {
            selectedCircleFrame.getPaint().setColor(-1);
        } else {
            selectedCircleFrame.getPaint().setColor(0);
        }
        selectedCircleFrame.getPaint().setStyle(Paint.Style.STROKE);
        selectedCircleFrame.getPaint().setStrokeWidth(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));
        // The listener needs an effectively final copy, because colorDashWidth may be incremented
        // above.
        final int dashWidth = colorDashWidth;
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String s, View view) {
            }

            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.d("WDCircleThemeButton", "onLoadingStarted: ");
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // No background is set on failure, so the button keeps whatever it showed before.
                Logger.d("WDCircleThemeButton", "onLoadingFailed: ");
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.d("WDCircleThemeButton", "onLoadingComplete: s = " + s + "  view = " + view + " bitmap = " + bitmap);
                // Cropping the rectangular image to a circle gives transparent corners, so the
                // rings around it stay visible.
                BitmapDrawable drawable = new BitmapDrawable(WDCircleThemeButton.this.getResources(), WDCircleThemeButton.this.makeCircular(bitmap));
                ShapeDrawable colorDash = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
                colorDash.setPadding(colorDashMargin, colorDashMargin, colorDashMargin, colorDashMargin);
                colorDash.getPaint().setColor(-1);
                colorDash.getPaint().setStyle(Paint.Style.STROKE);
                colorDash.getPaint().setStrokeWidth(dashWidth);
                ShapeDrawable innerGrey = new ShapeDrawable(new ArcShape(0.0f, 360.0f));
                innerGrey.setPadding(colorDashMargin, colorDashMargin, colorDashMargin, colorDashMargin);
                innerGrey.getPaint().setColor(Color.parseColor("#ffa7a7a7"));
                innerGrey.getPaint().setStyle(Paint.Style.STROKE);
                innerGrey.getPaint().setStrokeWidth(1.0f);
                Drawable[] drawableArr = arrDrawable;
                drawableArr[0] = circleBackground;
                drawableArr[1] = selectedCircleFrame;
                drawableArr[2] = drawable;
                drawableArr[3] = colorDash;
                drawableArr[4] = innerGrey;
                LayerDrawable layerDrawable = new LayerDrawable(arrDrawable);
                // Each completed load installs its own full layer set. Overlapping loads from
                // quick setSelected calls resolve in completion order.
                WDCircleThemeButton.this.setBackground(layerDrawable);
            }
        };
        // With no ImageView, loadThemeImage falls back to a 512x512 FIT_INSIDE target.
        loadThemeImage(this.theme.getImageUrl(), null, listener);
    }

    @Override
    public MenuItem2 getWDBackground() {
        return this.theme;
    }

    private void loadThemeImage(String s, ImageView imageView, ImageLoadingListener listener) {
        ViewScaleType scaleType;
        // Skipped for the null view passed by refreshBackground; with a real ImageView, its
        // animation and old image are cleared first.
        if (imageView != null) {
            ImageLoader.getInstance().a(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }
        if (imageView == null) {
            scaleType = ViewScaleType.FIT_INSIDE;
        } else {
            scaleType = ViewScaleType.fromImageView(imageView);
        }
        // The result is bound to no view; it reaches the button only through the listener's
        // onLoadingComplete.
        NonViewAware imageAware = new NonViewAware(new ImageSize(512, 512), scaleType);
        ImageLoader.getInstance().displayImage(s, imageAware, this.imageOptions, listener);
    }

    // Clips the bitmap to a circle.
    public Bitmap makeCircular(Bitmap input) {
        // Alpha-capable output so the cropped corners can be transparent even though the input has
        // none.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        // The circle is centered in the bitmap with a radius of half the width; for a 300x300
        // image it is centered at (150,150) with radius 150.
        canvas.drawCircle(input.getWidth() / 2, input.getHeight() / 2, input.getWidth() / 2, paint);
        // From here on, the bitmap is drawn only where the circle left alpha on the canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        return output;
    }

    public String getThemeName() {
        // Null when no theme was passed to the constructor.
        if (this.theme != null) {
            return this.theme.getName();
        }
        return null;
    }
}
