/*
 * Image view that draws its bitmap warped by a perspective transform mapping the four corners of
 * srcRect onto the view's corners shifted by dstMargins. onSizeChanged stores the view size, sizes
 * the offscreen renderer on EMUI and notifies the size listener; onDraw uses that size. On EMUI
 * with a renderer bitmap, drawing goes through the offscreen BitmapCanvas and is then copied to
 * the screen canvas; otherwise the screen canvas is transformed directly. Until the drawable,
 * source rectangle and margins are all set, it draws as a plain ImageView.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrolix.wrenda.SizeController.SizeDescription;
import com.zalrolix.wrenda.tools.BitmapCanvas;
import com.zalrolix.wrenda.tools.DeviceUtils;

public class CustomPhotoView extends AppCompatImageView {

	public float zoomX = 1;
	public float zoomY = 1;
	public float scaleX = 1;
	public float scaleY = 1;
	public boolean framed = false;
	public OnSizeChangedListener sizeChangeListener = null;
	private RectF srcRect; // traspezoid top-left, top-right, bottom-right, bottom-left
	/**
	 * Eight values, an x and a y offset for each corner in the order top-left, top-right,
	 * bottom-right, bottom-left, added to the view's corner coordinates; the array must hold at
	 * least eight entries.
	 */
	private float[] dstMargins;
	private BitmapCanvas emuiRenderer = new BitmapCanvas();
	/**
	 * Set only by the (Context, AttributeSet) constructor; views made with the other constructors
	 * draw directly on the screen canvas.
	 */
	private boolean isEmui = false;
	public BitmapDrawable bitmapDrawable = null;
	private int viewWidth = -1;
	private int viewHeight = -1;
	private SizeDescription sizeDescription;

	/**
	 * Static and shared by all instances; the first initView creates it.
	 */
	private static Paint filterPaint = null;
	private boolean easelMode = false;
	private boolean photoFrameMode = false;

    public CustomPhotoView(Context context) {
		super(context);
        initView(context);
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
		isEmui = DeviceUtils.isEMUI();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Kept in sync only through this override; the other setImage methods leave it unchanged.
        bitmapDrawable = (BitmapDrawable) getDrawable();
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);

    }

    private void initView(Context ctx) {
        if (filterPaint == null) {
            filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            filterPaint.setFilterBitmap(true);
        }
        easelMode = false;
        photoFrameMode = false;
        setBackgroundColor(Color.TRANSPARENT);
  	}

    public void setPhotoFrameMode(boolean mode) {
        photoFrameMode = mode;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * With easel mode off the background is black; with it on it is transparent.
     */
    public void setEaselMode(boolean mode) {
        easelMode = mode;
        if (mode) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(Color.BLACK);
        }
    }

    public void setSizeDescription(SizeDescription sd) {
        sizeDescription = sd;
    }

    public SizeDescription getSizeDescription(){
        return sizeDescription;
    }

    public void setSrcRect(RectF rect) {
        srcRect = rect;
    }

    public void setDstMargins(float[] margins) {
        dstMargins = margins;
    }

    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    
    @Override
    protected void onDraw(Canvas canvas) {
        if(viewWidth == 1 || viewHeight == -1 || getDrawable() == null || srcRect == null || dstMargins == null)
        {
            super.onDraw(canvas);
            return;
        }

        // Source corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left,
        // matching the order of dst and dstMargins.
        float[] src = new float[8];
        src[0] = srcRect.left;
        src[1] = srcRect.top;
        src[2] = srcRect.right;
        src[3] = srcRect.top;
        src[4] = srcRect.right;
        src[5] = srcRect.bottom;
        src[6] = srcRect.left;
        src[7] = srcRect.bottom;
        float[] dst = new float[8];
        dst[0] = 0;
        dst[1] = 0;
        dst[2] = viewWidth;
        dst[3] = 0;
        dst[4] = viewWidth;
        dst[5] = viewHeight;
        dst[6] = 0;
        dst[7] = viewHeight;

        float[] finalDst = new float[8];

        // Example: in a 200x100 view with dstMargins[2] = -20 and all others 0, the top-right
        // corner lands at (180, 0), which narrows the top edge.
        for (int i = 0; i < finalDst.length; i++) {
            finalDst[i] = dst[i] + dstMargins[i];
        }

        if (isEmui && emuiRenderer.hasBitmap()) {

            Matrix m = new Matrix();
            // Four point pairs make setPolyToPoly build a full perspective matrix, not just an
            // affine one.
            m.setPolyToPoly(src, 0, finalDst, 0, 4);

            emuiRenderer.begin();

            // The renderer's matrix is set when it has none, otherwise the warp is concatenated
            // onto it.
            if (emuiRenderer.getMatrix() == null)
                emuiRenderer.setMatrix(m);
            else
                emuiRenderer.concatMatrix(m);

            // Turns bitmap filtering on so the warped image is smoothed rather than pixelated.
            emuiRenderer.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            super.onDraw(emuiRenderer.getCanvas());
            emuiRenderer.end();
            // The offscreen pass is ended before its bitmap is copied to the screen canvas.
            emuiRenderer.drawBitmapTo(canvas);

        } else {
            Matrix m = new Matrix();
            m.setPolyToPoly(src, 0, finalDst, 0, 4);

            // Concatenating keeps any transform the canvas already carries, such as the view's
            // position.
            if(canvas.getMatrix() == null)
                canvas.setMatrix(m);
            else
                canvas.concat(m);

            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stored even when zero, so a later draw sees the current size.
        viewWidth = w;
        viewHeight = h;
        try {
            // Renderer sizing and the listener call happen only for positive sizes, and any
            // exception they throw is only printed.
            if (w > 0 && h > 0) {
                if (isEmui) {
                    emuiRenderer.setSize(w, h);
                }

                if (sizeChangeListener != null)
                    sizeChangeListener.onSizeChanged3(w, h, oldw, oldh);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public interface OnSizeChangedListener{
        void onSizeChanged3(int newWidth, int newHeight, int oldWidth, int oldHeight);
    }

}
