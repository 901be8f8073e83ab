/*
 * A vertical drag handle inside a RelativeLayout. Dragging moves it by rewriting its top margin
 * and reports each new top to ImageViewListener. Pressing and releasing slide it sideways, switch
 * its colour and start or stop the tracking view. A half-oval arc drawn past its left edge is
 * hidden by slideIn and restored shortly after slideOut starts. The label, overlay and tracking
 * views, when present, are shown on press and hidden on release.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.R;

public class MyImageView extends View {

	private TextView labelView;
	public boolean isDragging = false;
	private RelativeLayout overlayLayout;
	private MyTrackingView trackingView;
	private int lastRawY;
	/**
	 * Height of the travel area; a move is applied only when the new top lies between 0 and maxTop
	 * minus the view's height.
	 */
	int maxTop = 0;
	int extraOffset = 0;
	Paint arcPaint = new Paint();
	boolean arcHidden = false;
	RectF arcRect;
	Boolean enabled = false;
	Rect clipRect = new Rect();
	public ImageViewListener listener;	
	boolean pressed;
	boolean collapsed = true;
	/**
	 * Fraction of the view's own width by which the collapsed handle is shifted; 1.0 moves it a
	 * full width.
	 */
	float hideRatio = 1.0f;
	Context context;
	/**
	 * Set to 0 in the constructor; onLayout recomputes the arc bounds only while it is 0.
	 */
	Integer layoutPass;
	
	public interface ImageViewListener{
		public void onPositionChanged(int targetY);
		public boolean canDrag();
	}
	
	
	public MyImageView(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 this.context = context;
		 layoutPass = 0;
		 arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		 
	}

	
	/**
	 * Keeps the arc the same colour as the background, so the press colour changes recolour the
	 * arc as well.
	 */
	@Override
	public void setBackgroundColor(int color) {

		super.setBackgroundColor(color);
		arcPaint.setColor(color);
	}

	public void hideArc(){
		invalidate();
		arcHidden = true;
		// Replaces the arc bounds with a zero-width rectangle at the right edge.
		arcRect = new RectF(new Rect(getRight(), getTop(), getRight(), getBottom()));
		invalidate();
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		invalidate();
	}
	
	public void showArc(){
		arcHidden = false;
		arcRect = computeArcRect();
		invalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (layoutPass == 0){
			arcRect = computeArcRect();
		}
		
		invalidate();
	}
	
	private RectF computeArcRect() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		
		// Requires RelativeLayout.LayoutParams. The oval spans -4dp to 6dp horizontally, so its
		// left half reaches past the view's left edge. Vertically it covers the view's height,
		// with the top taken as getTop minus topMargin.
		Rect rect = new Rect(0 - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 4.0f), 
				getTop() - params.topMargin, DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 6.0f), getBottom() - params.topMargin);
		RectF newArcRect = new RectF(rect);
		return newArcRect;
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		
		if (!arcHidden){
			//Only draw the arc
			canvas.getClipBounds(clipRect);
			// Before Android P, widens the clip by 80dp on each side, so the part of the arc at
			// negative x is not cut off.
			clipRect.inset(-DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 80.0f), 0);
		
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				canvas.clipRect(clipRect, Region.Op.REPLACE);
			}
			// Starting at 90° and sweeping 180° clockwise traces the left half of the oval, from
			// bottom through left to top.
			canvas.drawArc(arcRect, 90, 180, false, arcPaint);
		}
	}
	
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// When the listener forbids dragging, events are still consumed, so nothing behind the
		// handle receives them.
		if (listener != null && !listener.canDrag()){
			return true;
		}
		int action = event.getAction();
	    int actionCode = action & MotionEvent.ACTION_MASK;
	   
	    switch (actionCode) {
	        case MotionEvent.ACTION_DOWN:
	        	lastRawY = (int) event.getRawY();

	    		if (labelView != null) {
	    			if (TextUtils.isEmpty(labelView.getText()) && listener != null) {
	    				// lastRawY was just set, so yDelta is 0 and the current top is reported
	    				// unchanged.
	    				int yDelta = (int) event.getRawY() - lastRawY;
	            		int targetY = getTop() + yDelta;
	    				listener.onPositionChanged(targetY);
	    			}
	    			//This is needed for first positioning && for resetting of this lousy UI
	    			setHandlesVisible(true);
	    		}
	    		onPressDown();
	    		
	            break;
	        case MotionEvent.ACTION_MOVE:
	            int yDelta = (int) event.getRawY() - lastRawY;
	            int targetY = getTop() + yDelta;
	            lastRawY = (int) event.getRawY();
	            // lastRawY advances even when a move is rejected, so pushing past a limit does not
	            // build up distance. Example: maxTop 1000 and height 100 ignore a target of 950
	            // but apply 900.
	            if (targetY < 0 || targetY > (maxTop - getHeight()))
	            {
	            	return true;
	            }
	            
	            if (!isDragging) {
	            	isDragging = true;
	            }
	            
            	setLayoutParamsWithTop(targetY);
            	invalidate();
	            
	            if (listener != null)
	            	listener.onPositionChanged(targetY);
	            
	            break;
	        case MotionEvent.ACTION_UP:
	        	isDragging = false;
	        	onPressUp();
	            break;
	    }
	    return true;
	}
	
	void slideOut(){
		if (!collapsed){
			// Slides from the laid-out position to hideRatio times its own width; fillAfter holds
			// it there after the 150 ms run. The arc returns after a third of that, 50 ms.
			TranslateAnimation animation = new TranslateAnimation(
		            TranslateAnimation.RELATIVE_TO_PARENT, 0,
		            TranslateAnimation.RELATIVE_TO_SELF, getHideRatio(),
		            TranslateAnimation.RELATIVE_TO_PARENT, 0,
		            TranslateAnimation.RELATIVE_TO_PARENT, 0);
	        animation.setDuration(150);
	        animation.setFillAfter(true);
	        collapsed = true;
	        startAnimation(animation);
	        postDelayed(new Runnable(){

				@Override
				public void run() {
					showArc();
				}}, animation.getDuration() / 3);
	        
		}
	}
	
	private float getHideRatio() {
		return hideRatio;
	}


	void slideIn(){
		// The collapsed flag lets only the first of repeated presses start the animation; the arc
		// is hidden immediately rather than after a delay.
		if (collapsed){
			collapsed = false;
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, getHideRatio(), 
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
					TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
			animation.setDuration(150);
			animation.setFillAfter(true);
			startAnimation(animation);
			hideArc();
		}
	}
	
	protected void onPressDown() {
		pressed = true;
		setBackgroundColor(getResources().getColor(R.color.scroll_handle_pressed));

		slideIn();
		if (trackingView != null) {
			trackingView.highlight();
			trackingView.startTracking();
		}
	}


	protected void onPressUp() {
		pressed = false;
		setBackgroundColor(getResources().getColor(R.color.scroll_handle_normal));

		slideOut();
		
		if (trackingView != null)
			trackingView.stopTracking();
    	setHandlesVisible(false);
    	invalidate();
	}
	public void setLayoutParamsWithTop(int top)
	{	
          
    	// Mutates the current params and sets them back so the parent lays the view out at the new
    	// top.
    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
    	layoutParams.topMargin = top;
    	  
    	setLayoutParams(layoutParams);
    	  
      }	
	
	private void setHandlesVisible(boolean shouldBeVisible) {
    	if (shouldBeVisible) {
    		if (overlayLayout != null)
    			overlayLayout.setVisibility(VISIBLE);
    		if (labelView != null)
    			labelView.setVisibility(VISIBLE);
    		if (trackingView != null)
    			trackingView.setVisibility(VISIBLE);
    	} else 	{
    		if (overlayLayout != null)
    			overlayLayout.setVisibility(INVISIBLE);
    		if (labelView != null)
    			labelView.setVisibility(INVISIBLE);
    		if (trackingView != null)
    			trackingView.setVisibility(INVISIBLE);
    	}
    }
}
