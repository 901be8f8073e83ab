/*
 * Draws the selection frame and optional edge handles of a photo slot onto a canvas. Slot
 * positions and sizes are fractions of the given width and height. Paints are created lazily on
 * the first draw and reused by later draws of the same instance. HandleFlags chooses which of the
 * four edge handles appear, and optional graphic slots are clipped out so that nothing is drawn
 * over them.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout.themefilter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import com.alnoro.wrenda.commonlibrary.tools.DensityUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

/**
 * 主题模板图片元素状态绘制器
 */
@SuppressWarnings("deprecation")
public class SlotDrawer {
	private static final String TAG = "a";

    /**
     * Created lazily on the first draw and reused after that. All three take their colours from
     * app resources.
     */
    private Paint borderPaint, fillPaint, outlinePaint;

    /**
     * Selects which edge handles draw. Every flag starts false, and reset returns all four to
     * false.
     */
    public static class HandleFlags {
        public boolean showLeft;
        public boolean showTop;
        public boolean showRight;
        public boolean showBottom;

        public HandleFlags() {
            reset();
        }

        public void reset() {
            this.showLeft = false;
            this.showTop = false;
            this.showRight = false;
            this.showBottom = false;
        }
    }

    /**
     * Same as the full draw with no clip regions.
     */
    public void draw(Canvas canvas, WDPage page, PhotoSlot slot, int width, int height, HandleFlags param) {
        draw(canvas, page, slot, width, height, param, null);
    }

    /**
     * Returns without drawing when slot is null or either size is zero or negative. A null param
     * is only logged: the frame is still drawn, but no handles are.
     */
    public void draw(Canvas canvas, WDPage page, PhotoSlot slot, int width, int height, HandleFlags param, ArrayList<GraphicSlot> clipRegions) {
    	if(slot == null) {
    		Logger.e(TAG, "draw--->slot==null!");
    		return ;
    	}
        if (width <= 0 || height <= 0) {
            Logger.e(TAG, "draw--->width<=0 || height<=0!");
            return;
        }
        
        if(param == null) {
    		Logger.e(TAG, "draw--->param==null!");
        }

        // Each graphic slot's rectangle is removed from the clip with DIFFERENCE, so the frame and
        // handles skip those areas. The clip is not restored here and stays on the canvas for
        // anything the caller draws afterwards.
        if (null != clipRegions) {
            try {
                for (GraphicSlot item : clipRegions) {
                    canvas.clipRect(item.x*width, item.y*height, (item.x+item.width)*width, (item.y+item.height)*height,
                            Region.Op.DIFFERENCE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // on covers, slots reaching the right or bottom edge are shrunk by 1dp
        int pluPixelsW = 0, pluPixelsH = 0;
        if (null != page && (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) && null != slot){
            // Uses the right edge as x plus width. For example, x 0.5 and width 0.5 give 1.0,
            // which exceeds 0.99, so the frame loses 1dp of width.
            if (Float.compare((slot.x + slot.width), 0.99f) > 0) {
                pluPixelsW = DensityUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
            }

            if (Float.compare((slot.y + slot.height), 0.99f) > 0) {
                pluPixelsH = DensityUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
            }
        }

        // The frame is inset by 1px on each side, and 2px plus any cover shrink comes off the
        // size. For example, a width of 1000, slot.x 0.1 and slot.width 0.5 give left 101 and dx
        // 498, so the frame ends at 599.
        float left = slot.x*width-3+4;
    	float top = slot.y*height-3+4;
    	float dx = slot.width*width+6-8-pluPixelsW;
    	float dy = slot.height*height+6-8-pluPixelsH;

    	if (borderPaint == null) {
    		borderPaint = new Paint();
    		borderPaint.setAntiAlias(true);
    		borderPaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color));
    		borderPaint.setStyle(Paint.Style.STROKE);
    		borderPaint.setStrokeWidth(6);
    	}
    	
        // The 6px stroke is centred on the rectangle's outline, so it spreads 3px to each side of
        // the inset frame.
        canvas.drawRect(left, top, dx+left, dy+top, borderPaint);

        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color));
        }

        if (outlinePaint == null) {
            outlinePaint = new Paint();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color_border));
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(0.5f);
        }

        // Each handle is an 18px-thick rounded bar centred on the slot edge and spanning the
        // middle half of it. For example, slot.y 0.2, slot.height 0.4 and a height of 1000 place
        // the left handle between y 300 and 500.
        if (param != null && param.showLeft){

            RectF leftRect = new RectF(slot.x * width - 9.0f - 0.0f, slot.y * height + slot.height * height / 4.0f,
                    slot.x * width + 9.0f - 0.0f, slot.y * height + slot.height * height * 3.0f / 4.0f);
            // The fill is drawn first and the thin outline second, so the 0.5px border stays
            // visible on top of the bar.
            canvas.drawRoundRect(leftRect, 6.0f, 6.0f, fillPaint);
            canvas.drawRoundRect(leftRect, 6.0f, 6.0f, outlinePaint);
        }

        if (param != null && param.showTop) {
            RectF topRect = new RectF(slot.x * width + slot.width * width / 4.0f, slot.y * height - 9.0f - 0.0f,
                    slot.x * width + slot.width * width * 3.0f / 4.0f, slot.y * height + 9.0f - 0.0f);
            canvas.drawRoundRect(topRect, 6.0f, 6.0f, fillPaint);
            canvas.drawRoundRect(topRect, 6.0f, 6.0f, outlinePaint);
        }

        if (param != null && param.showRight) {
            RectF rightRect = new RectF(slot.x * width + slot.width * width - 9.0f + 0.0f, slot.y * height + slot.height * height / 4.0f,
                    slot.x * width + slot.width * width + 9.0f + 0.0f, slot.y * height + slot.height * height * 3.0f / 4.0f);
            canvas.drawRoundRect(rightRect, 6.0f, 6.0f, fillPaint);
            canvas.drawRoundRect(rightRect, 6.0f, 6.0f, outlinePaint);
        }

        // The bottom handle mirrors the top one, centred on slot.y plus slot.height instead of
        // slot.y.
        if (param != null && param.showBottom) {
            RectF bottomRect = new RectF(slot.x * width + slot.width * width / 4.0f, slot.y * height + slot.height * height - 9.0f + 0.0f,
                    slot.x * width + slot.width * width * 3.0f / 4.0f, slot.y * height + slot.height * height + 9.0f + 0.0f);
            canvas.drawRoundRect(bottomRect, 6.0f, 6.0f, fillPaint);
            canvas.drawRoundRect(bottomRect, 6.0f, 6.0f, outlinePaint);
        }
    }
}
