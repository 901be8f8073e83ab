package com.zalrolix.wrenda.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.SlotDrawer.HandleFlags;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {
	protected static final String TAG;
	
	protected boolean enabled = true;
	protected WDPage page;
	protected int pageHeight;
	protected int pageWidth;
	protected ImageView backgroundView;
	protected ImageView backgroundImage;
	protected ImageView overlayView;
	protected ImageView overlayView2;
	protected TextView titleView;

	protected WDSlotBorderView slotBorderView;

	protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> graphicSlotViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected TextView captionView2 = null;
	protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();
    protected HashMap<String, RelativeLayout> containerViews = new HashMap<String, RelativeLayout>();	
    
    protected boolean dirtyFlag = false;
    protected PageViewListener pageListener;
    protected PageActionListener photoBookListener;
    protected boolean focusEnabled = true;
    protected boolean dragMode = false;
	protected boolean captionsVisible = true;
	protected boolean changeLayoutEditMode = false;
	protected boolean drawFocusBorder = false;
	protected ArrayList<PhotoSlot> photoSlots = new ArrayList<PhotoSlot>();
    
    protected boolean drawingHandles = false;
    ImageTouchView gestureView =  null;
    protected HandleFlags changeLayoutHelper;
    protected String currentSlotTag;
    protected String highlightedTag = null;
    
    interface Callback {
        void call();
    }
    
    protected String findCaptionAt(int x, int y)
    {
    	String result = null;
    	// A copy is made so that adding the dedication caption does not alter captionViews.
    	HashMap<String, TextView> tempCaptionViews = new HashMap<String, TextView>(this.captionViews);
    	
    	// The dedication caption is hit-tested only while it is attached directly to this view.
    	if(captionView2 != null && captionView2.getParent().equals(this))
    	{
    		tempCaptionViews.put("dedication", captionView2);
    	}
    	
    	Iterator<Map.Entry<String, TextView>> tempIt;
    	if (tempCaptionViews.size() > 0) {
			tempIt = tempCaptionViews.entrySet().iterator();
			int clickX;
			int clickY;
			while(tempIt.hasNext())
			{
				Map.Entry<String, TextView> item = tempIt.next();
				TextView iv = item.getValue();
				clickX = iv.getLeft();
				clickY = iv.getRight();
				int clickXx = iv.getTop();
				int clickYy = iv.getBottom();
				// The bounds are exclusive, so a point exactly on a view's edge matches nothing.
				// With overlapping views, the match depends on HashMap iteration order.
				if (x > clickX && x < clickY && y > clickXx && y < clickYy) {
					Logger.d("WDPageView", "onClick caption");
					result = item.getKey().toString();
					break;
				}
			}
		}

    	return result;
    }

    protected String findGraphicAt(int x, int y)
    {
    	String result = null;
    	
    	if (graphicSlotViews != null && graphicSlotViews.size() > 0) {
    		Iterator<Map.Entry<String, ImageView>> itGraphic = this.graphicSlotViews.entrySet().iterator();
			int clickX;
			int clickY;
			while(itGraphic.hasNext())
			{
				Map.Entry<String, ImageView> item = itGraphic.next();
				ImageView iv = item.getValue();
				clickX = iv.getLeft();
				clickY = iv.getRight();
				int clickXx = iv.getTop();
				int clickYy = iv.getBottom();
				if (x > clickX && x < clickY && y > clickXx && y < clickYy) {
					Logger.d("WDPageView", "onClick isClickGraphic");
					result = item.getKey();
					break;
				}
			}
		}

    	return result;
    }

    protected String findPhotoAt(int x, int y)
    {
    	String result = null;
    	
    	if (imageViews != null && imageViews.size() > 0) {
    		Iterator<Map.Entry<String, ImageView>> itGraphic = this.imageViews.entrySet().iterator();
			int clickX;
			int clickY;
			while(itGraphic.hasNext())
			{
				Map.Entry<String, ImageView> item = itGraphic.next();
				ImageView iv = item.getValue();
				clickX = iv.getLeft();
				clickY = iv.getRight();
				int clickXx = iv.getTop();
				int clickYy = iv.getBottom();
				if (x > clickX && x < clickY && y > clickXx && y < clickYy) {
					Logger.d("WDPageView", "onClick isClickPhoto");
					result = item.getKey();
					break;
				}
			}
		}

    	return result;
    }

	protected void setCoverBorderVisible(boolean visible) {
		if (overlayView != null) {
			overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
    
	public void showCoverBorder() {
		if (overlayView != null) {
			int backgroundRes = R.drawable.page_border_cover;
			if (page != null && page.isSquare()) {
				backgroundRes = R.drawable.page_border_cover_square;
			}
			overlayView.setBackgroundResource(backgroundRes);
			overlayView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void setSecondaryBorderVisible(boolean visible) {
		if (overlayView2 != null) {
			overlayView2.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	public void hideCoverBorder() {
		setCoverBorderVisible(false);
	}

	public boolean isAllPhotosAdded() {
		ArrayList<PhotoSlot> photoSlots = page.getPhotoSlotList();
		List<WDPhoto> photos = page.getPhotos();
		
		// Only the counts are compared, not which slots hold photos. If either list is null, the
		// result is false.
		if ((photos != null) && (photoSlots != null)) {
			return (photos.size() == photoSlots.size());
		}
		
		return false;
	}
	
	public boolean isPhotoAdded(String slot) {
		if (slot == null) {
			return false;
		}
		List<WDPhoto> photos = page.getPhotos();
		for (WDPhoto photo : photos) {
			// Slot names match ignoring case, and photos without a slot are skipped.
			if (photo.getSlot() != null && photo.getSlot().compareToIgnoreCase(slot) == 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isPageEditable() {
		return !page.hasPhotos();
	}

	public boolean isPageActive() {
		return page != null && page.isMultiSlot();
	}
	
	public boolean isChangeLayoutEditMode() {
		return changeLayoutEditMode;
	}
	
	protected void setIsChangeLayoutEditMode(boolean editMode) {
		this.changeLayoutEditMode = editMode;
	}
	
	public boolean isDrawFocusBorder() {
		return drawFocusBorder;
	}
	
	public void setIsDrawFocusBorder(boolean isDraw){
		this.drawFocusBorder = isDraw;
	}

	public PhotoSlot getPhotoSlotBySlotName(String slotName)
	{
		// An empty or null name returns null without searching. Otherwise the first title that
		// matches ignoring case wins.
		if (TextUtils.isEmpty(slotName)) {
			Logger.e(TAG, "getPhotoSlotBySlotName--->slotName==null!");
			return null;
		}

		PhotoSlot slot = null;
		ArrayList<PhotoSlot> slots;
		if ((slots = page.getPhotoSlotList()) != null) {
			for (PhotoSlot item : slots) {
				if (item.title.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}

	public GraphicSlot getGraphicSlotBySlotName(String slotName)
	{
		if (TextUtils.isEmpty(slotName)) {
			Logger.e(TAG, "getGraphicSlotBySlotName--->slotName==null!");
			return null;
		}

		GraphicSlot slot = null;
		ArrayList<GraphicSlot> slots;
		// Unlike the photo-slot lookup, this one tolerates a null page or template.
		if (page != null && page.getTemplate() != null && (slots = page.getTemplate().getGraphicSlots(page.getLayoutMode())) != null) {
			for (GraphicSlot item : slots) {
				if (item.slotName.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}
	
	public PhotoSlot getSelectedPhotoSlot() {
		// gestureView is filled lazily. Its tag holds the slot name used for the search.
		if (gestureView == null) {
			gestureView = this.getM_gesture_imageView();
			Logger.e(TAG, "getSelectedPhotoSlot--->slot==null!");
			if (gestureView == null)
			{
				return null;
			}
		}
		PhotoSlot slot = null;
		String slotName = (String) gestureView.getTag();
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		if (slots != null && ! slots.isEmpty()) {
			for (PhotoSlot item : slots) {
				if (item.title.equalsIgnoreCase(slotName)) {
					slot = item;
					break;
				}
			}
		}
		return slot;
	}
	
	public PhotoSlot getSelectedPhotoSlotCache() {
		if (gestureView == null) {
			gestureView = this.getM_gesture_imageView();
			Logger.e(TAG, "getSelectedPhotoSlot--->slot==null!");
		}
		PhotoSlot slot = null;
		String slotName = (String) gestureView.getTag();
		// This searches the cached photoSlots list, not the page's own slot list.
		for (PhotoSlot item : photoSlots) {
			if (item.title.equalsIgnoreCase(slotName)) {
				slot = item;
				break;
			}
		}
		return slot;
	}
	
	public ImageView getImageViewByPhotoSlot(PhotoSlot slot)
	{
		if (slot==null) {
			Logger.e(TAG, "getImageViewByPhotoSlot--->slot==null!");
			return null;
		}
		if (imageViews==null) {
			Logger.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}
		// This lookup is case-sensitive on the title, unlike the case-insensitive name searches
		// elsewhere in this class.
		return imageViews.get(slot.title);
	}
	
	public ImageView getImageViewByPhotoSlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			Logger.e(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
			return null;
		}
		if (imageViews==null) {
			Logger.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}
		return imageViews.get(slotName);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateSlotBorder();
	}

	private Paint borderPaint = null;
	private void drawRasterBorders(Canvas canvas)
	{
		// This debug preference is off by default, so nothing is drawn unless it is set.
		boolean isShowRasterArea = AppPreferences.instance().getBoolean("ShowRasterAreaBorder", false);
		// by default, paint border is off
		if (isShowRasterArea == false)
			return;

		ArrayList<RasterArea> rasterAreas = page.getTemplate().getRasterAreas(page.getLayoutMode());
		if (rasterAreas == null)
			return;

		// The paint is created once and reused on every draw.
		if(borderPaint == null) {
			borderPaint = new Paint();
			borderPaint.setAntiAlias(true);
			borderPaint.setColor(Color.argb(0xff, 0x43, 0x6e, 0xee));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(2);
		}

		for (RasterArea area : rasterAreas) {
			// Raster areas are fractions of page size. Example with pageWidth 800: x 0.1 and width
			// 0.5 give a rectangle from 80 to 480.
			RectF rect = new RectF(area.x * pageWidth, area.y * pageHeight, (area.x + area.width) * pageWidth, (area.y + area.height) * pageHeight);
			canvas.drawRect(rect, borderPaint);
		}
	}
	private void updateSlotBorder() {
		// 空模板直接不出handle
		if (page != null && page.getTemplate()!= null && page.getTemplate().isEmpty()) {
			if (slotBorderView != null) {
				slotBorderView.setVisibility(View.GONE);
			}
			return;
		}

        // Handles are drawn only with a gesture view, a multi-slot page and drawFocusBorder all
        // present. Otherwise the border view is hidden.
        drawingHandles = (gestureView!=null)
                && isPageActive()
				&& drawFocusBorder;
		
		if (slotBorderView != null)
		{
			slotBorderView.setVisibility(drawingHandles ? View.VISIBLE : View.GONE);
		}
		
		if (!drawingHandles) {
			return;
		}

		PhotoSlot slot = getSelectedPhotoSlotCache();
		// When isPending() is true, the slot named by highlightedTag wins over the cached
		// selection, but only if that name resolves.
		if (isPending()) {
			if (highlightedTag != null && getPhotoSlotBySlotName(highlightedTag) != null) {
				slot = getPhotoSlotBySlotName(highlightedTag);
			}
		}
		if (slot==null) {
			Logger.e(TAG, "draw--->slot==null!");
			return;
		}
		
		// If the selected slot has no photo and isPending() is false, the first slot that has a
		// photo takes over. If none has a photo, gestureView is cleared and the border is bound
		// with a null slot.
		if (!isPhotoAdded(slot.title) && !isPending()) {
			Logger.e(TAG, "draw-->photo is not added! slot = " + slot.title);
			ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
			slot = null;
			if (slots != null && ! slots.isEmpty()) {
				for (PhotoSlot item : slots) {
					if (isPhotoAdded(item.title)) {
						slot = item;
						break;
					}
				}
			}
			if (slot==null) {
				gestureView = null;
				if(slotBorderView != null)
				{
					slotBorderView.bind(page, null, pageWidth, pageHeight,null,null);
				}
				return;
			}
			// The cast assumes that every view in imageViews is an ImageTouchView.
			gestureView = (ImageTouchView) getImageViewByPhotoSlot(slot);
		}

		if (changeLayoutHelper==null) {
			changeLayoutHelper = new HandleFlags();
		}

		// reset the handle flags when another slot is selected
		if (TextUtils.isEmpty(currentSlotTag) || !currentSlotTag.equalsIgnoreCase(slot.title)) {
			changeLayoutHelper.reset();
			currentSlotTag = slot.title;
		}

        ArrayList<GraphicSlot> graphicSlotList = null;
        // Snap flags are computed only for plain pages without a mask. Covers and mask-mode pages
        // pass graphic slots instead. An exception there is swallowed and leaves the list null.
        if((page.getPageType() == WDPage.PageType.Page ) && !page.isMaskMode()){
            checkHandleSnap(slot, changeLayoutHelper);
        }else if((page.getPageType() == WDPage.PageType.CoverFront) || (page.getPageType() == WDPage.PageType.CoverRear)
				|| ((page.getPageType() == WDPage.PageType.Page) && page.isMaskMode())){
            try {
                graphicSlotList = page.getTemplate().getGraphicSlots(page.getLayoutMode());
            }catch(Exception e){
                e.printStackTrace();
            }
        }

		if (slotBorderView != null)
		{
			slotBorderView.bind(page, slot, pageWidth, pageHeight,changeLayoutHelper,graphicSlotList);
		}

	}

    @Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Runs after super.draw so the raster borders appear above all child views.
		drawRasterBorders(canvas);
	}

    protected void checkHandleSnap(PhotoSlot slot,HandleFlags helper){
		if (slot==null) {
			Logger.e(TAG, "checkHandle--->slot==null!");
			return;
		}
        if(helper == null)
        {
			Logger.e(TAG, "checkHandle--->param==null!");
            return;
        }
         
        // A page dimension under 100 is multiplied by 100, so a width of 5 becomes 500 before the
        // 30 px threshold is applied.
        int pageWidth = (this.pageWidth<100)? ( this.pageWidth*100) : this.pageWidth;
        // Each other slot is tested against the selected one's edges. A flag that is already true
        // is never cleared here; it is cleared only by the reset when a different slot becomes
        // selected.
        int pageHeight = (this.pageHeight<100)? ( this.pageHeight*100) : this.pageHeight;
        int absDistince = 30;
        for (PhotoSlot item : page.getPhotoSlotList()) {
            if(slot.title.equalsIgnoreCase(item.title)){
                continue;
            }
            float distence = 0.0f;
            // show left border
            if(!helper.showLeft){
                // Example with pageWidth 1000: slot.x 0.5 gives a left edge at 500, and an item at
                // x 0.2 with width 0.29 has its right edge at 490. The distance is 10, which is
                // within 30, so showLeft becomes true.
                distence = Math.abs(slot.x * pageWidth - (item.x * pageWidth + item.width * pageWidth));
                if (distence <= absDistince) {
                    helper.showLeft = true;
                }
            }
            // show top border
            if(!helper.showTop){
                distence = Math.abs(slot.y * pageHeight - (item.y * pageHeight + item.height * pageHeight));
                if (distence <= absDistince) {
                    helper.showTop = true;
                }
            }
            //show right border
            if(!helper.showRight){
                distence = Math.abs((slot.x * pageWidth + slot.width * pageWidth) - (item.x * pageWidth));
                if (distence <= absDistince) {
                    helper.showRight = true;
                }
            }

            // show bottom border
            if(!helper.showBottom){
                distence = Math.abs((slot.y * pageHeight + slot.height * pageHeight) - (item.y * pageHeight));
                if (distence <= absDistince) {
                    helper.showBottom = true;
                }
            }
        }
    }
	
	/**
	 * Returns false only when both views exist and their tags differ. A missing view on either
	 * side yields true.
	 */
	protected boolean isClickDownOnHandle() {
		ImageView photoView = getImageViewByPhotoSlotName(currentSlotTag);
		if ( (gestureView!=null) && (photoView!=null) ) {
			if (!((String)gestureView.getTag()).equalsIgnoreCase((String)photoView.getTag())) {
				Logger.e(TAG, "isClickDownOnHandle--->different slot!");
				return false;
			}
		}
		return true;
	}

	PhotoSlot currentSlot = null;
	protected synchronized boolean onHandleTouchDown(int i, int j) {
		if (!changeLayoutEditMode) {
			return false;
		}
		
		if (photoSlots==null || photoSlots.size()<=0) {
			Logger.e(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
			return false;
		}
		isClickDownOnHandle();
		currentSlot = this.getSelectedPhotoSlot();
		PhotoSlot tempSlotSource = currentSlot;
		
		RectF margin = page.getTemplate().getMargins();
		// The 80 px band around the touch x is half-open (i-40 to i+39) because Rect.contains
		// excludes the right and bottom edges. The y argument of 1 only has to fall inside the
		// full-height band, so this relies on pageHeight being greater than 1.
		Rect vertical_mid_rect = new Rect(i-40,0,i+40,pageHeight);
		// In enlarge modes, a touch within 40 px of the page's left or right edge grabs no
		// vertical edge.
		if ((page.getLayoutMode() == WDPage.LayoutMode.ModeEnlarge || page.getLayoutMode() == WDPage.LayoutMode.ModeEnlargeCP) && (Math.abs(i) <= 40 || Math.abs(i-pageWidth) <= 40) ) {
			tempSlotSource.selected = false;
			tempSlotSource.modified = false; // 放大模式下边缘的中线不起作用
		}else{
			// In default modes, the guard lines are the margins, which are fractions of page size.
			// With margin.left 0.05 and pageWidth 1000, touches near x 50 are ignored.
			if ((page.getLayoutMode() == WDPage.LayoutMode.ModeDefault || page.getLayoutMode() == WDPage.LayoutMode.ModeDefaultCP)
					&& (Math.abs(i - margin.left*pageWidth) <= 40.0f || Math.abs(i-(pageWidth-margin.right*pageWidth)) <= 40.0f)) {
				tempSlotSource.selected = false;
				tempSlotSource.modified = false; // 默认模式下 边缘的中线不起作用
			} else { // normal mode
				// The flags mark which edge the touch grabbed: selected is the right edge,
				// modified the left, locked the top and visible the bottom. Example with i 300 and
				// pageWidth 1000: a slot at x 0.3 has its left edge at 300, which is inside the
				// band, so modified is true.
				tempSlotSource.selected = vertical_mid_rect.contains((int)(tempSlotSource.x*pageWidth+tempSlotSource.width*pageWidth), 1);
				tempSlotSource.modified = vertical_mid_rect.contains((int)(tempSlotSource.x*pageWidth), 1);
			}
		}

		Rect horizontal_mid_rect = new Rect(0,j-40,pageWidth,j+40);
		if ((page.getLayoutMode() == WDPage.LayoutMode.ModeEnlarge || page.getLayoutMode() == WDPage.LayoutMode.ModeEnlargeCP)  && ( Math.abs(j) <= 40 || Math.abs(j - pageHeight) <= 40)  ) {
			tempSlotSource.locked = false; // 放大模式下边缘的中线不起作用
			tempSlotSource.visible = false;
		}else{	
			if ((page.getLayoutMode() == WDPage.LayoutMode.ModeDefault || page.getLayoutMode() == WDPage.LayoutMode.ModeDefaultCP)
					&& (Math.abs(j - margin.top*pageHeight) <= 40.0f || Math.abs(j-(pageHeight-margin.bottom*pageHeight)) <= 40.0f)) {
				tempSlotSource.locked = false; // 默认模式下边缘的中线不起作用
				tempSlotSource.visible = false;
			} else {
				tempSlotSource.locked = horizontal_mid_rect.contains(1, (int)(tempSlotSource.y*pageHeight));
				tempSlotSource.visible = horizontal_mid_rect.contains(1, (int)(tempSlotSource.y*pageHeight+tempSlotSource.height*pageHeight));
			}
		}
		
		ArrayList<PhotoSlot> slots = page.getPhotoSlotList();
		// This assumes photoSlots lines up index for index with the page's slot list and is at
		// least as long. A shorter cache throws IndexOutOfBoundsException.
		for (int index = 0; slots != null && index < slots.size(); index++) {
			PhotoSlot slot = slots.get(index);
			PhotoSlot photoSlot = photoSlots.get(index);
			if (tempSlotSource.title.equalsIgnoreCase(slot.title)) {
				slot.copyFrom(tempSlotSource);
				photoSlot.copyFrom(tempSlotSource);
			} else {
				// Every other slot's flags are cleared first. They are then set if one of its
				// edges lies within 30 px of the grabbed edge, either touching it as a neighbour
				// or lined up with it, so that these slots move together. The same result is
				// mirrored into the cached slot.
				slot.clearFlags();
				if (tempSlotSource.modified || tempSlotSource.selected) {
					if (tempSlotSource.modified) {
						slot.selected = Math.abs(tempSlotSource.x*pageWidth - (slot.x*pageWidth + slot.width*pageWidth)) <= 30.0f;
					}
					if (tempSlotSource.selected && !slot.selected) {
						slot.selected = Math.abs((tempSlotSource.x*pageWidth+tempSlotSource.width*pageWidth) - (slot.x*pageWidth+slot.width*pageWidth)) <= 30.0f;
					}
					photoSlot.selected = slot.selected;
					if (tempSlotSource.selected) {
						slot.modified = Math.abs(tempSlotSource.x*pageWidth+tempSlotSource.width*pageWidth - slot.x*pageWidth) <= 30.0f ;
					}
					if (tempSlotSource.modified && !slot.modified) {
						slot.modified = Math.abs(tempSlotSource.x*pageWidth - slot.x*pageWidth) <= 30.0f;
					}
					photoSlot.modified = slot.modified;
				}
				if (tempSlotSource.locked || tempSlotSource.visible) {
					if (tempSlotSource.locked) {
						slot.visible = Math.abs(tempSlotSource.y*pageHeight - (slot.y*pageHeight + slot.height*pageHeight)) <= 30.0f ;
					}
					if (tempSlotSource.visible && !slot.visible) {
						slot.visible = Math.abs(tempSlotSource.y*pageHeight+tempSlotSource.height*pageHeight - (slot.y*pageHeight+slot.height*pageHeight)) <= 30.0f;
					}
					photoSlot.visible = slot.visible;
					if (tempSlotSource.visible) {
						slot.locked = Math.abs(tempSlotSource.y*pageHeight+tempSlotSource.height*pageHeight - slot.y*pageHeight) <= 30.0f;
					}
					if (tempSlotSource.locked && !slot.locked) {
						slot.locked = Math.abs(tempSlotSource.y*pageHeight - slot.y*pageHeight) <= 30.0f;
					}
					photoSlot.locked = slot.locked;
				}
			}
		}
		findEdgeSlots();
		// Returns true only if the touch grabbed at least one edge of the selected slot.
		if (tempSlotSource.modified ||
				tempSlotSource.selected ||	
				tempSlotSource.locked ||
				tempSlotSource.visible) {
			return true;
		} else {
			return false;
		}
	}
}
