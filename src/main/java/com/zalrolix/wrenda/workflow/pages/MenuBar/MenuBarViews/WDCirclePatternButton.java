/*
 * Shows a pattern image as the face of a round menu-bar button, fetched through the shared
 * ImageLoader and clipped to a circle. refreshBackground builds the transparent base and the
 * selection ring at once and then starts an asynchronous load. Only the load's completion callback
 * builds the remaining layers and replaces the view background, so until a load completes, or if
 * it fails, the previous background stays. The constructor and setSelected each start such a load,
 * and every call owns its own layer array and listener. Taps are passed to the listener inherited
 * from WDCircleButton, with this button as the argument.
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
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;
import com.zalrolix.wrendafr.R;

public class WDCirclePatternButton extends WDCircleButton {
    private PatternOption pattern;
    /**
     * Built once per button and reused for every load. RGB_565 decoding carries no alpha channel,
     * which is why makeCircular copies the image into an ARGB_8888 bitmap before cutting the
     * circle. IN_SAMPLE_POWER_OF_2 lets the loader subsample by powers of two toward the requested
     * size.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().a(R.drawable.ic_empty).b(R.drawable.ic_error).b(true).c(true).d(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).a(false).build();

    public WDCirclePatternButton(Context ctx, PatternOption i_pattern) {
        super(ctx);
        this.pattern = i_pattern;
        // Must follow the assignment above, since refreshBackground reads the pattern's image URL.
        initialize();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WDCirclePatternButton.this.listener != null) {
                    WDCirclePatternButton.this.listener.onSelectionChanged(WDCirclePatternButton.this);
                }
            }
        });
    }

    private void initialize() {
        refreshBackground();
    }

    @Override
    public void setSelected(boolean s) {
        // The flag is stored before reloading. The ring color is chosen when refreshBackground
        // runs, not when the image arrives.
        this.selected = s;
        refreshBackground();
    }

    public String getPatternName() {
        // Null when the button was built without a pattern.
        if (this.pattern != null) {
            return this.pattern.getName();
        }
        return null;
    }

    // The layered background is set once the pattern image has been loaded.
    public void refreshBackground() {
        // Even rounding keeps the dash margin at exactly half the stroke width. That places the
        // grey outline on the inner edge of the white ring, as in the color button.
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
        // Filled only inside the completion callback. It is declared final here so the anonymous
        // listener can capture it.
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
        // Copied into a final local because an anonymous class can only capture effectively final
        // values, and colorDashWidth is reassigned above.
        final int dashWidth = colorDashWidth;
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String s, View view) {
            }

            @Override
            public void onLoadingStarted(String s, View view) {
                Logger.d("WDCirclePatternButton", "onLoadingStarted: ");
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failed load leaves the current background untouched; no placeholder layer is
                // built here.
                Logger.d("WDCirclePatternButton", "onLoadingFailed: ");
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Logger.d("WDCirclePatternButton", "onLoadingComplete: s = " + s + "  view = " + view + " bitmap = " + bitmap);
                // The decoded bitmap is rectangular. makeCircular cuts it to a circle with
                // transparent corners before it becomes the fill layer.
                BitmapDrawable drawable = new BitmapDrawable(WDCirclePatternButton.this.getResources(), WDCirclePatternButton.this.makeCircular(bitmap));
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
                // The new LayerDrawable replaces the whole background. If several loads are in
                // flight, the one that completes last decides what is shown.
                LayerDrawable layerDrawable = new LayerDrawable(arrDrawable);
                WDCirclePatternButton.this.setBackground(layerDrawable);
            }
        };
        // Passing null as the view makes loadPatternImage use a fixed 512x512 FIT_INSIDE target
        // instead of an ImageView's size.
        loadPatternImage(this.pattern.getImageUrl(), null, listener);
    }

    @Override
    public MenuItem2 getWDBackground() {
        return this.pattern;
    }

    private void loadPatternImage(String s, ImageView imageView, ImageLoadingListener listener) {
        ViewScaleType scaleType;
        // Used only when an ImageView is supplied. refreshBackground passes none, so this branch
        // is skipped there.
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
        // NonViewAware decodes toward the given 512x512 size without binding the result to any
        // view, so the bitmap arrives only through the listener.
        NonViewAware imageAware = new NonViewAware(new ImageSize(512, 512), scaleType);
        ImageLoader.getInstance().displayImage(s, imageAware, this.imageOptions, listener);
    }

    // Clips the bitmap to a circle.
    public Bitmap makeCircular(Bitmap input) {
        // ARGB_8888 output is needed so that everything outside the circle can be fully
        // transparent.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        paint.setAntiAlias(true);
        // Clears the canvas to full transparency so only the circle drawn next carries alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        // The radius is half the width: a 200x200 input gives a circle centered at (100,100) that
        // touches all four edges.
        canvas.drawCircle(input.getWidth() / 2, input.getHeight() / 2, input.getWidth() / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the canvas already has alpha, that is,
        // inside the circle just drawn; the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        return output;
    }
}
