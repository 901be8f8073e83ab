package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.imageloader.core.ImageDownloader;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.WrendaUtils;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.FrameSlot;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.OverlaySlot;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays out one page of the photo book as child views, kept in the slot maps below so that later
 * refreshes reuse, move or remove views instead of rebuilding the page.
 */
public class WDPageView extends FrameLayout
	implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {
	
	protected static final String TAG = WDPageView.class.getSimpleName();
	
	protected WDSlotBorderView slotBorderView;
	
	protected ImageView backgroundView;
	protected ImageView backgroundImage;
	
	/** Photo book model */
	protected PhotoBook pageModel;
	/** Page model */
	protected WDPage page;
	protected RectF pageRect;
	protected int pageWidth;
	protected int pageHeight;
	
	/** Listener for view changes */
	protected PageViewListener pageListener;

	protected boolean enabled = true;
	
	/** Mapping of image view to slot name */
	protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
	/** Mapping of delete button to image view by slot */
	protected HashMap<String, ImageView> deleteButtonViews = new HashMap<String, ImageView>();
	/** Mapping of graphic slot views to slot id */
	protected HashMap<String, ImageView> graphicSlotViews = new HashMap<String, ImageView>();
	/** Mapping of text view to slot name */
	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	/** Secondary text view */
	protected TextView captionView2 = null;
	/** Frame slots */
	protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();
	/** Overlay slots */
	protected HashMap<String, ImageView> overlayViews = new HashMap<String, ImageView>();
	/** Background slots */
	protected HashMap<String, ImageView> backgroundViews = new HashMap<String, ImageView>();
	/** Text slots */
	protected HashMap<String, TextView> textViews = new HashMap<String, TextView>();
	/** Container views by slot name */
	protected HashMap<String, RelativeLayout> containerViews = new HashMap<String, RelativeLayout>();
	/** Caption wrapper view */
	protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<String, LinearLayout>();
	/** Mapping photo load states */
	protected HashMap<String, Boolean> photoLoadStates = new HashMap<String, Boolean>();
	
	protected boolean dirtyFlag = false;
	protected boolean showSlotBorder = false;
	protected boolean captionWrapped = false;
	protected boolean isLayoutEditMode = false;
	
	/** Callback when page is ready */
	interface PageViewCallback {
		void onReady();
	}

	protected boolean drawFocusBorder = false;

	/**
	 * Value key for a caption: two keys are equal when key, page size, label and index all match,
	 * and never when either size is null.
	 */
	private static class CaptionKey {
		String key = null;
		SizeF size = new SizeF(0, 0);
		
		public CaptionKey(String key, SizeF size, String label, int index) {
			this.key = key;
			this.size = size;
			this.label = label;
			this.index = index;
		}
		
		@Override
		public boolean equals(Object o) {
			if( o == null ) return false;
			if( !( o instanceof CaptionKey ) ) return false;
			
			CaptionKey other = (CaptionKey)o;
			if( other.size == null ) return false;
			if( this.size == null ) return false;
			boolean ret = (other.key.equals(key)) &&
					(other.size.width == this.size.width)&&
					(other.size.height == this.size.height)&&
					TextUtils.equals(other.label, label) &&
					other.index == index
					;
			return ret;
		}
		
		private String label;
		private int index;
	}
	
	/** View flags */
	public static class ViewFlags {
		public boolean getEnabled() {
			return enabled;
		}
		public boolean getBusy() {
			return selected;
		}
		public void setSelected(boolean value) {
			selected = value;
		}
		public boolean getLocked() {
			return locked;
		}
		public boolean getHidden() {
			return hidden;
		}
		public void setHidden(boolean value) {
			this.hidden = value;
		}
		public boolean getEditing() {
			return hidden2;
		}
		public boolean getHighlighted() {
			return highlighted;
		}
		public void setHighlighted(boolean value) {
			highlighted = value;
		}
		public void setVisible(boolean v) {
			interactive = v;
		}

		private boolean enabled = true;
		private boolean selected = false;
		private boolean locked = false;
		private boolean hidden = false;
		private boolean hidden2 = false;
		private boolean highlighted = false;
		private boolean interactive = true;
		private boolean dirty = false;
	}
	/** View flag set */
	protected ViewFlags viewFlags = null;

	/** Listener for page view events */
	public interface PageViewListener {
		void onBitmapReady(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

		void onPageAttached(WDPageView pageView);

		void onSlotSelected(WDPageView pageView, PhotoSlot slot);

		void onSlotChanged(WDPageView pageView, PhotoSlot slot);
	}

	/**
	 * Rebuilds the page's child views from its template. animated, async, matchResult and oldTemp
	 * are passed on to refreshPhotoSlot. The template, and so the slot lists, can be replaced
	 * while this runs, so both are read again after each replacement.
	 */
	protected void internalRefresh(final boolean animated, final boolean async, TemplateMatcher.MatchResult matchResult, LayoutTemplate oldTemp)
	{
		refreshPage2();
		// A highlighted page shows only the spine caption: all text slot views are removed before
		// it is laid out, so they never stack up.
		if(viewFlags!= null && viewFlags.highlighted)
		{
			PageLayout captionJson = DimensionHelper.getInstance().buildSpineCaption();
			
			if(textViews != null && textViews.size() > 0)
			{
				Set<Map.Entry<String, TextView>> captionEntrySet = textViews.entrySet();
				for(Map.Entry<String, TextView> s : captionEntrySet)
				{
					TextView tv = s.getValue();
					removeView(tv);
				}
				textViews.clear();
			}
			
			layoutCaption(captionJson);
		}
		// These page types, and AddPage, get only the steps above; no slot views are built for
		// them.
		if(page.getPageType() == PageType.CoverFrontBack || page.getPageType() == PageType.CoverRearBack)
		{
			Logger.d("pagination", "internalRefresh--->return 1");
			return;
		}
		if (page.getPageType() == PageType.AddPage) {
			Logger.d("pagination", "internalRefresh--->return 2");
			return;
		}
		LayoutTemplate template = page.getTemplate();
		// Front and rear covers whose template holds no photos keep their captions when the page
		// has no photos.
		boolean tempEmpty = template != null && template.hasNoPhotos() && 
				(page.getPageType() == PageType.CoverFront ||  page.getPageType() == PageType.CoverRear);

		// A page with no photos drops its captions and slot layouts. CP layout modes get their
		// captions ensured first.
		if(!page.hasPhotos() && !tempEmpty)
		{
			if(page.getLayoutMode() == LayoutMode.ModeDefaultCP || page.getLayoutMode() == LayoutMode.ModeEnlargeCP)
				page.ensureCaptionsCP();
				
			if(captionViews != null && captionViews.size() > 0) {
				Set<Map.Entry<String, TextView>> captionEntrySet = captionViews.entrySet();
				for(Map.Entry<String, TextView> s : captionEntrySet)
				{
					TextView tv = s.getValue();
					removeView(tv);
				}
				captionViews.clear();
				if(captionWrapped) {
					Set<Map.Entry<String, LinearLayout>> captionWrapperEntrySet = captionWrapperViews.entrySet();
					for(Map.Entry<String, LinearLayout> s : captionWrapperEntrySet)
					{
						LinearLayout tv = s.getValue();
						removeView(tv);
					}
					captionWrapperViews.clear();
				}
				page.clearCaptions();
			}
			page.clearSlotLayouts();
			page.notifyBookChanged();
		}

		ArrayList<PhotoSlot> photoSlots = null;
		ArrayList<TextSlot> textSlots = null;
		ArrayList<String> zOrderNames = null;
		ArrayList<FrameSlot> frameSlots = null;
		ArrayList<OverlaySlot> overlaySlots = null;
		ArrayList<GraphicSlot> graphicSlots = null;
		
		if(template != null)
		{
			photoSlots = page.getPhotoSlotList();
			// A cover whose template expects photos but has no photo slots gets a replacement
			// template: the first match from the manager, or else the spread template.
			if (!template.hasNoPhotos() && (photoSlots == null || photoSlots.size() <= 0) && (page.getPageType() == PageType.CoverFront ||  page.getPageType() == PageType.CoverRear)) {
				page.clearCaptions();
				page.findCaptionByType( page.getPageType() == PageType.CoverFront ? LayoutMode.ModeEnlarge : LayoutMode.ModeDefault );
				LayoutTemplate tempTemplate  = null;
				
				boolean isSquare = pageModel == null ? false : pageModel.isSquare();
				List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTemplatesOfType(isSquare ? 1 : 0, page.getPageType() == PageType.CoverFront ? 1 : 2, 1, LayoutMode.ModeEnlarge);
				tempTemplate  = (templates != null && templates.size() > 0) ? templates.get(0) : LayoutTemplateManager.getInstance().getSpreadTemplate(pageModel.isSquare());
				// Reporting must never stop the refresh, so any failure while building or sending
				// the event is swallowed.
				try {
					if (photoSlots != null && photoSlots.size() > 0) {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Cover Losing", 
								"WDPageView-template error!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					} else {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Cover Losing", 
								"WDPageView-template error-photoSlots null!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				page.applyTemplate(tempTemplate);
				page.notifyBookChanged();
				
				// applyTemplate replaces the template and its slots, so both are read again.
				template = page.getTemplate();
				photoSlots = page.getPhotoSlotList();
			}
			
			// On a rear cover that is not a social book, a template whose versioned id starts with
			// "99999" is swapped for the first rear-cover default template whose id does not. If
			// there is none, the fallback template is used.
			if (pageModel != null && !pageModel.isSocialBook() && page.getPageType() == PageType.CoverRear && template.getVersionedId().startsWith("99999")) {
				LayoutTemplate tempTemplate =  null;
				boolean isSquare = pageModel == null ? false :  pageModel.isSquare();
				List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTemplatesOfType(isSquare ? 1 : 0, 2, 1, LayoutMode.ModeDefault);
				
				if (templates != null && templates.size() > 0) {
					Iterator<LayoutTemplate> it = templates.iterator();
					while(it.hasNext()) {
						LayoutTemplate temp = it.next();
						if (temp.getVersionedId() != null && !temp.getVersionedId().startsWith("99999")) {
							tempTemplate = temp;
							break;
						}
					}
				}
				
				if(tempTemplate == null) {
					tempTemplate = LayoutTemplateManager.getInstance().getFallbackTemplate();
				}
				try {
					if (photoSlots != null && photoSlots.size() > 0) {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Rear Cover Losing", 
								"WDPageView-template error!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					} else {
						AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
								"Rear Cover Losing", 
								"WDPageView-template error-photoSlots null!",
								"template=" + tempTemplate.getVersionedId() + "." + tempTemplate.getVersion() 
								+ ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
								, 1L);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				if(tempTemplate != null) {
					page.findCaptionByType(LayoutMode.ModeDefault);
					page.applyTemplate(tempTemplate);
					page.clearSlotLayouts();
					page.notifyBookChanged();
					
					template = page.getTemplate();
					photoSlots = page.getPhotoSlotList();
				}
			}
			
			zOrderNames = template.getZOrderNames(page.getLayoutMode());
			// A front cover with no photos and no z-order entries is moved to the CP variant of
			// its layout mode, and the z-order is read again in that mode.
			if (template.hasNoPhotos() && page.getPageType() == PageType.CoverFront &&
					(photoSlots == null || photoSlots.size() <= 0) &&
					(zOrderNames == null || zOrderNames.size() <= 0)) {
				if(page.getLayoutMode() == LayoutMode.ModeDefault){
					page.findCaptionByType(LayoutMode.ModeDefaultCP);
					page.notifyBookChanged();
				} else if(page.getLayoutMode() == LayoutMode.ModeEnlarge) {
					page.findCaptionByType(LayoutMode.ModeEnlargeCP);
					page.notifyBookChanged();
				}
				zOrderNames = template.getZOrderNames(page.getLayoutMode());
				try {
					AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
							"Cover Losing", 
							"WDPageView-template error 2!",
							"book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID()
							, 1L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(zOrderNames != null && photoSlots != null ) {
				ArrayList<PhotoSlot> slotList = photoSlots;
				for(PhotoSlot slot: slotList) {
					WDPhoto photo = page.findPhotoBySlot(slot.title);
					if (photo != null && photo.findSlot() != null) {
						// Layout edit mode shows thumbnails, so the thumbnail URI decides the path
						// type there and the original URI decides it otherwise.
						boolean isFileType = ImageDownloader.ImagePathType.ofUri(isLayoutEditMode ? photo.findSlot().getThumbnailUri() : photo.findSlot().getOriginalUri()) == ImageDownloader.ImagePathType.FILE;
						boolean isDesignPage = getContext() instanceof WDDesignPhotoBookActivity;

						// On the design screen, a local photo whose file no longer exists is
						// removed from its slot. The slot list is read again afterwards because of
						// this.
						if (isFileType && isDesignPage  && photo.findSlot().getSource() == PhotoSource.Local ) {
							try {
								String filepath = photo.findSlot().getFilePath().replaceFirst("file://", "");
								if (new File(filepath).exists() == false) {
									removeImage(slot, null, false);
									try {
										AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
												"Cover Losing", 
												"WDPageView-file exist error!",
												"filepath=" + filepath + ", book=" + pageModel.getBookId() + ", " + ServerConfig.getInstallID(), 1L);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								Logger.d(TAG, e.toString());
							}
						}
					}
				}
				template = page.getTemplate();
				photoSlots = page.getPhotoSlotList();
			}
			
			textSlots = template.getCaptionSlots(page.getLayoutMode());
			graphicSlots = template.getPngSlots(page.getLayoutMode());
			frameSlots = template.getLineSlots(page.getLayoutMode());
			overlaySlots = template.getRectSlots(page.getLayoutMode());
			pageRect = template.getTextBounds();
		}
		
		// Removes image views whose slot name is not in the current photo slot list; with no slot
		// list, all are removed.
		Iterator<String> key = imageViews.keySet().iterator();
		while (key.hasNext()) {
			String slotName = key.next();

			// Check if image view has a matching slot
			boolean hasSlot = false;
			if(photoSlots != null)
			{
				for (int i = 0; i < photoSlots.size(); i++) {
					PhotoSlot slot = photoSlots.get(i);
					if (slot.title.equals(slotName)) {
						hasSlot = true;
						break;
					}
				}
			}
			
			if(!hasSlot) {
				ImageView iv = imageViews.get(slotName);
				removeView(iv);
				imageViews.remove(slotName);

				// Remove delete button also
				ImageView deleteButton = deleteButtonViews.remove(slotName);
				if (deleteButton != null) {
					deleteButton.setVisibility(GONE);
				}

				// Remove container view also
				containerViews.remove(slotName);

				// The entry was removed through the map, not the iterator, so the old iterator
				// cannot go on. A fresh one starts over. Entries that were kept are checked again,
				// but they still match, so the loop ends.
				key = imageViews.keySet().iterator();
			}
		}
		
		// Caption views no longer match the template's caption slots: remove them all
		if(captionViews != null && captionViews.size() > 0) {
			// Captions are rebuilt when there are no text slots or when the caption count differs
			// from the slot count.
			if(textSlots == null || textSlots.size() == 0 ||
				(textSlots != null && textSlots.size() > 0 && captionViews.size() != textSlots.size())) {
				Iterator<String> key2 = captionViews.keySet().iterator();
				while( key2.hasNext() ) {
					String slotName2 = key2.next();
					TextView tv = captionViews.get(slotName2);
					removeView(tv);
					if(captionWrapped) {
						LinearLayout wrapper = captionWrapperViews.get(slotName2);
						removeView(wrapper);
					}
				}
				captionViews.clear();
				if(captionWrapped) {
					captionWrapperViews.clear();
				}
			}
		}
		
		if(captionView2 != null) {
			// Hidden only when this view is its direct parent.
			if(captionView2.getParent().equals(this)) {
				captionView2.setVisibility(GONE);
			}
		}
		
		// Remove overlays
		if(overlayViews != null && overlayViews.size() > 0) {
			if(overlaySlots == null || overlaySlots.size() == 0) {
				Iterator<String> key3 = overlayViews.keySet().iterator();
				while( key3.hasNext() ) {
					String slotName3 = key3.next();
					removeView(overlayViews.get(slotName3));
				}
				overlayViews.clear();
			}
		}
		
		// Remove frames
		if(frameViews != null && frameViews.size() > 0) {
			if(frameSlots == null || frameSlots.size() == 0) {
				Iterator<String> key4 = frameViews.keySet().iterator();
				while( key4.hasNext() ) {
					String slotName4 = key4.next();
					removeView(frameViews.get(slotName4));
				}
				frameViews.clear();
			}
		}
		
		// Remove graphics
		if(graphicSlotViews != null && graphicSlotViews.size() > 0) {
			if(graphicSlots == null || graphicSlots.size() == 0) {
				Iterator<String> key5 = graphicSlotViews.keySet().iterator();
				while( key5.hasNext() ) {
					String slotName5 = key5.next();
					removeView(graphicSlotViews.get(slotName5));
				}
				graphicSlotViews.clear();
			} else {
				Set<String> graphicSlotIds = Sets.newHashSet();
				for(GraphicSlot gs : graphicSlots) {
					graphicSlotIds.add(gs.id);
				}
				// Graphic views change only when their ids and the slot ids differ.
				if( !graphicSlotIds.containsAll(graphicSlotViews.keySet()) ||
					!graphicSlotViews.keySet().containsAll(graphicSlotIds) )  {
					// Example: slot ids {a, b} and view ids {b, c} give difference {a} and union
					// {a, b}, so the view for c is removed.
					Set keepIds = Sets.union(graphicSlotIds, Sets.difference(graphicSlotIds, graphicSlotViews.keySet()));
					// Iterates over a copy of the keys because entries are removed from
					// graphicSlotViews inside the loop.
					HashSet<String> set2 = new HashSet<String>(graphicSlotViews.keySet());
					Iterator<String> it = set2.iterator();
					while( it.hasNext() ) {
						String key2 = it.next();
						if( !keepIds.contains(key2) ) {
							removeView( graphicSlotViews.get( key2 ) );
							graphicSlotViews.remove( key2 );
						}
					}
				}
			}
		}
		
		// Reset photo load states
		photoLoadStates.clear();
		if(photoSlots != null) {
			for(PhotoSlot slot : photoSlots) {
				photoLoadStates.put(slot.title, false);
			}
		}

		if(graphicSlots != null) {
			for (GraphicSlot gs : graphicSlots) {
				photoLoadStates.put(gs.id, false);
			}
		}

		if(textSlots != null) {
			for (TextSlot ts : textSlots) {
				if(!TextUtils.isEmpty(ts.imagePath)) {
					photoLoadStates.put(ts.slotName, false);
				}
			}
		}
		
		Logger.d( TAG, "internal refresh: photo load states " + photoLoadStates );
		
		// Z-Order
		if(zOrderNames != null) {

			boolean isRearCover = false;
			if (page.getPageType() == PageType.CoverRear) {
				isRearCover = true;
			}
			boolean isFrontCover = false;
			if (page.getPageType() == PageType.CoverFront) {
				isFrontCover = true;
			}

			// Views are created in z-order, so a later name is added above earlier ones. Each name
			// is matched against overlays, photos, captions, frames and graphics.
			for(String name : zOrderNames) {
				if (template.hasNoPhotos() && isRearCover && (photoSlots == null || photoSlots.size() <= 0)) {
					clearPageBackground();
				}
				// Draw photo slots
				if(photoSlots != null) {
					// Draw overlays so they appear behind photos
					if(overlaySlots != null && overlaySlots.size() > 0) {
						for (OverlaySlot oslot : overlaySlots) {
							if(!oslot.id.equals(name)) continue;

							refreshTextWrap(oslot);
						}
					}
					
					for(PhotoSlot slot: photoSlots) {
						
						if(!slot.title.equals(name)) continue;

						if (isRearCover) {
							clearPageBackground();
							loadProfileImage();
							// On rear covers with a "99999" template, the profile image is loaded
							// and the photo slot itself is not refreshed.
							if (template.getVersionedId().startsWith("99999")) {
								break;
							}
						}

						// Read before refreshPhotoSlot, which may create the view.
						boolean isNew = imageViews.get(slot.title) == null;
						// Refresh photo slot
						refreshPhotoSlot(slot, animated, matchResult, async, oldTemp, false);

						// In mask mode, when a new slot view appears on a regular page, every
						// touch image view is hidden. INVISIBLE keeps its layout space.
						if (isNew && page.getPageType() == PageType.Page) {
							if (page.isMaskMode()) {
								Iterator<?> it = imageViews.entrySet().iterator();
								while (it.hasNext()) {
									@SuppressWarnings("unchecked")
									Map.Entry<String, ImageView> pairs = (Map.Entry<String, ImageView>)it.next();
									if (pairs == null || TextUtils.isEmpty(pairs.getKey())) {
										continue;
									}
									String slotTitle = pairs.getKey();
									ImageView view = pairs.getValue();
									if (view instanceof ImageTouchView) {
										view.setVisibility(INVISIBLE);
									}

								}
							}
						}
						
						// Only the first slot matching this name is drawn.
						break; // next slot
					}
				}

				if(textSlots != null && textSlots.size() > 0) {
					// If the template has no caption slots for this mode, the whole refresh
					// returns here: the foil layer, badge, bringViewsToFront and invalidate are
					// all skipped.
					if(template != null) {
						ArrayList<TextSlot> temp_captionSlots = template.getCaptionSlots(page.getLayoutMode());
						if( temp_captionSlots==null || temp_captionSlots.size()<=0 ) {
							Logger.e( TAG, "temp_captionSlots==null!" );
							return;
						}
					}
					for (TextSlot tslot : textSlots) {
						if(!tslot.slotName.equals(name)) continue;
						layoutCaptions(tslot);
						break;
					}
				}
				
				// Draw frame slots
				if(frameSlots != null && frameSlots.size() > 0) {
					for (FrameSlot slot : frameSlots) {
						if(!slot.id.equals(name)) continue;
						refreshLine( slot );
					}
				}
				
				// Draw graphic slots
				if (graphicSlots != null && graphicSlots.size() > 0) {

					for (GraphicSlot gslot : graphicSlots) {

						if(!gslot.id.equals(name)){ continue; }

						// Highlighted pages skip graphics that are not selectable.
						if (viewFlags != null && viewFlags.highlighted && !gslot.isSelectable()) {
							continue;
						}

						ImageView view = graphicSlotViews.get(gslot.id);
						LayoutParams params;
						// A graphic with no slot name is placed by its own shape. Otherwise it
						// takes the bounds of the photo slot it names.
						if(TextUtils.isEmpty(gslot.slotName)){
							params = createShapeLayoutParams(gslot);
						} else {
							params = createElementLayoutParams((RasterArea)page.getPhotoSlot(gslot.slotName));
						}
						// With wrapped captions, each graphic also gets a wrapper layout under its
						// id, reused across refreshes.
						if(captionWrapped) {
							LinearLayout wrapper = captionWrapperViews.get(gslot.id);
							if(wrapper == null) {
								wrapper = new LinearLayout(getContext());
								wrapper.setContentDescription("m_SentimentWraperView");
								wrapper.setVisibility(VISIBLE);
								addView(wrapper, params);
							} else {
								wrapper.setVisibility(VISIBLE);
								updateViewLayout(wrapper, params);
							}
							wrapper.setGravity(Gravity.LEFT|Gravity.TOP);
							if(showSlotBorder) {
								wrapper.setBackgroundResource(R.drawable.border_text_slot);
							}
							captionWrapperViews.put(gslot.id, wrapper);
						}
						// An existing view is moved to the new bounds and rebound. Only one view
						// per graphic id is handled for each name.
						if (view != null) {
							updateViewLayout(view, params);
							// Refresh graphics
							view.bringToFront();
							Object tag = view.getTag();
							CaptionKey newKey = new CaptionKey(gslot.name, new SizeF(pageWidth, pageHeight), page.getTemplateName(), page.getBook() == null ? -1 : page.getBook().getPageIndex(page));
							bindTemplateImage( view, gslot );
							break;
						}
						view = new ImageView(getContext());
						view.setScaleType(ImageView.ScaleType.FIT_XY);
						addView(view, params);
						graphicSlotViews.put(gslot.id, view);
						bindTemplateImage( view, gslot );
						break;
					}
				}
			}	
			
			// Draw the captions
			if (textSlots != null && textSlots.size() > 0) {
				adjustEmojiCaptionLayout();
				updateCaptionVisibility();
			}
			if (frameSlots != null && frameSlots.size() > 0) {
				updateLineVisibility();
			}
			if(photoSlots != null && photoSlots.size() > 0) {
				// Created once at full page size, then resized on later refreshes.
				if(slotBorderView == null) {
					slotBorderView = new WDSlotBorderView(getContext());
					slotBorderView.setBorderSize(pageWidth, pageHeight);
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					addView(slotBorderView, params);
				} else {
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					updateViewLayout(slotBorderView, params);
				}	
			}
			
		} // if z order
		
		// Foil layer
		if(template != null) {
			// Foil templates add a full-page background view. Its thumbnail is a load state unless
			// the foil stands alone.
			if(template.isFoil()) {
				if(backgroundView == null) {
					backgroundView = new ImageView(getContext());
					backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					addView(backgroundView, params);
				} else {
					LayoutParams params = new LayoutParams(pageWidth, pageHeight);
					updateViewLayout(backgroundView, params);
				}
				
				if (!template.isFoilAlone()) {
					photoLoadStates.put( "foil_slot", false );
				}
				loadTemplateThumbnail();
			} else {
				if(backgroundView != null && backgroundView.getVisibility() == VISIBLE) {
					backgroundView.setVisibility(GONE);
				}
			}
		}
		
		// Rear cover badge
		BackCoverConfig backCover = DeveloperPreference.getBackCoverPreference();
		// The badge shows only on a rear cover with a snipe configured, not yet clicked, in
		// landscape, on a design screen with the badge enabled. In every other case an existing
		// badge is hidden.
		if(page.isCoverRear() && backCover!= null && !TextUtils.isEmpty(backCover.getSnipe())) {
			
				boolean bClicked = AppPreferences.instance().getBoolean(WrendaUtils.getKeyRearCoverBadgeClicked(), false);
				if(bClicked == false) {
					if(PageViewUtils.isScreenLandscape(getContext())) {
						if(getContext() instanceof WDDesignPhotoBookActivity 
								&& ((WDDesignPhotoBookActivity)getContext()).isRearCoverBadgeEnabled()) {

							// A 65 dp square pinned to the top right corner.
							int size = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 65);
							LayoutParams params = new LayoutParams(size, size);
							params.gravity = Gravity.TOP | Gravity.RIGHT;
							if(backgroundImage == null) {
								backgroundImage = new ImageView(getContext());
								addView(backgroundImage, params);
							} else {
								updateViewLayout(backgroundImage, params);
							}
							
				
							ImageLoader.getInstance().display(backCover.getSnipe(), backgroundImage);
							backgroundImage.setVisibility(VISIBLE);
						} else {
							if(backgroundImage != null) {
								backgroundImage.setVisibility(GONE);
							}
						}

					} else {
						if(backgroundImage != null) {
							backgroundImage.setVisibility(GONE);
						}
					}	
				} else {
					if(backgroundImage != null) {
						backgroundImage.setVisibility(GONE);
					}
				}
		} else {
			if(backgroundImage != null) {
				backgroundImage.setVisibility(GONE);
			}
		}
		
		// Runs after all views are added so that views added in this pass do not cover the ones
		// that must stay on top.
		bringViewsToFront();
		
		if(dirtyFlag) enableTouch();

		// Covers whose template has no photos report attachment directly.
		if((page.isCoverFront() || page.isCoverRear()) && template != null && template.hasNoPhotos() && (photoSlots == null || photoSlots.size() <= 0)) {
			if(pageListener != null) {
				pageListener.onPageAttached(this);
			}
		}
		showTemplateId( template);
		invalidate();
	}
}
