package com.zalrolix.wrenda.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrenda.mode.WDPage.PageType;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageActionListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDDeleteImageView;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single page drawn as stacked child views. Per-slot views are kept in maps keyed by slot title,
 * and their stacking is rebuilt by bringViewsToFront.
 */
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener
{
	//-------------------------------------------------------------------------------------------------
	// constants
	//-------------------------------------------------------------------------------------------------

	protected static final String TAG = WDPageView.class.getSimpleName();

	//-------------------------------------------------------------------------------------------------
	// variables
	//-------------------------------------------------------------------------------------------------

	protected ImageView backgroundView;
	protected ImageView backgroundImage;
	protected ImageView overlayView;
	protected ImageView overlayView2;
	protected TextView titleView;
	/**
	 * These maps are keyed by slot title. removeImage casts entries of imageViews to
	 * ImageTouchView, so only ImageTouchView instances may be stored here.
	 */
	protected HashMap<String, ImageView> imageViews 					= new HashMap<>();
	protected HashMap<String, ImageView> deleteButtonViews 				= new HashMap<>();
	protected HashMap<String, ImageView> graphicSlotViews 				= new HashMap<>();
	protected HashMap<String, TextView> captionViews 					= new HashMap<>();
	protected TextView captionView2 = null;
	protected HashMap<String, ImageView> frameViews 					= new HashMap<>();
	protected HashMap<String, ImageView> overlayViews 					= new HashMap<>();
	protected HashMap<String, ImageView> backgroundViews 				= new HashMap<>();
	protected HashMap<String, TextView> textViews 						= new HashMap<>();
	protected HashMap<String, RelativeLayout> containerViews 			= new HashMap<>();
	protected HashMap<String, LinearLayout> captionWrapperViews 		= new HashMap<>();
	protected WDSlotBorderView slotBorderView;
	protected WDPage page;						// the page object
	protected PhotoBook pageModel;						// the photo book
	protected PageActionListener photoBookListener;
	protected ViewFlags viewFlags;
	protected boolean focusEnabled = true;
	protected boolean deleteButtonsEnabled = false;
	protected boolean allowPhotoTap = false;
	protected boolean captionWrapped = false;
	protected boolean viewsReady = false;
	protected boolean allowEdit = true;

	ImageTouchView gestureView	= null;

	//-------------------------------------------------------------------------------------------------
	// classes
	//-------------------------------------------------------------------------------------------------

	interface PageViewCallback
	{
		void onReady();
	}

	// view flags objects

	public static class ViewFlags
	{
		private boolean enabled 					= true;
		private boolean selected 					= false;
		private boolean locked 						= false;
		private boolean hidden 						= false;
		private boolean hidden2 					= false;
		private boolean highlighted 				= false;
		private boolean interactive					= true;
		private boolean dirty						= false;
		
		public boolean getEnabled()
		{
			return this.enabled;
		}
		/**
		 * This reports the selected flag; setSelected is its only setter.
		 */
		public boolean getBusy()
		{
			return this.selected;
		}
		public void setSelected(boolean f)
		{
			selected = f;
		}
		public boolean getLocked()
		{
			return this.locked;
		}
		public boolean getHidden()
		{
			return this.hidden;
		}
		public void setHidden(boolean f)
		{
			hidden = f;
		}
		/**
		 * This reports hidden2, which has no setter in this class.
		 */
		public boolean getEditing()
		{
			return this.hidden2;
		}
		public boolean getHighlighted()
		{
			return this.highlighted;
		}
		public void setHighlighted(boolean f)
		{
			highlighted = f;
		}
		/**
		 * This sets the interactive flag, not the hidden flag.
		 */
		public void setVisible(boolean f)
		{
			interactive = f;
		}
	}

	private static class CaptionKey
	{
		String key 	= null;
		SizeF size 	= new SizeF(0, 0);
		private int index;
		private String label;
		public CaptionKey(String k, SizeF s, String l,  int idx)
		{
			key 	= k;
			size 	= s;
			label	= l;
			index	= idx;
		}
		@Override
		public boolean equals(Object obj)
		{
			if(obj == null)
			{
				return false;
			}
			if(!(obj instanceof CaptionKey))
			{
				return false;
			}

			// Keys match only when key, both size dimensions, label and index all agree. A null
			// size on either side makes them unequal, even when compared with itself.
			CaptionKey oth = (CaptionKey)obj;
			if(oth.size == null) { return false; }
			if(this.size == null) { return false; }
			return oth.key.equals(this.key) && oth.size.width == this.size.width && oth.size.height == this.size.height && TextUtils.equals(oth.label, this.label) && oth.index == this.index;
		}
	}

	public interface PageViewListener
	{
		void onBitmapReady(Bitmap bmp, WDPageView pageView, PhotoSlot slot);
		void onSlotSelected(WDPageView pageView, PhotoSlot slot);
		void onSlotDeselected(WDPageView pageView, PhotoSlot slot);
		void onPageAttached(WDPageView pageView);
	}

	protected void refreshDeleteImage(
		final PhotoSlot slot,
		boolean changeLayout,
		TemplateMatcher.MatchResult matchResult,
		LayoutTemplate oldTemplate)
	{
		// This returns early only when the photo list exists and is empty. A null list falls
		// through to the slot lookup.
		if (page.getPhotos() != null && page.getPhotos().size() <= 0) {
			return;
		}
		WDPhoto photo = page.findPhotoBySlot(slot.title);
		if (photo == null) {
			return;
		}
		ImageView imageView = imageViews.get(slot.title);
		if (imageView == null) {
			return;
		}

		FrameLayout.LayoutParams params = createElementLayoutParams(slot);
		// When the layout changed, the button goes where the slot's matched source slot sat in
		// oldTemplate. If several pairs target this slot, the last one wins.
		if (changeLayout) {
			if (matchResult != null && matchResult.getPairs() != null) {
				for (TemplateMatcher.SlotPair pair : matchResult.getPairs()) {
					if (slot.title.equalsIgnoreCase(pair.target.title)) {
						PhotoSlot oldSlot = findElementByName(pair.source.title, oldTemplate);
						params = createElementLayoutParams(oldSlot);
					}
				}
			}
		}

		if (deleteButtonsEnabled) {
			FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(params.width, params.height);
			// isCover ends up true only for a front or rear cover that is not the active page. An
			// active cover is treated like a normal page.
			boolean isCover = false;
			if (getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear) {
				isCover = true;
				if ((getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear) && isPageActive()) {
					isCover = false;
				}
			}
			btnParams.leftMargin = params.leftMargin;
			btnParams.topMargin = params.topMargin;
			RelativeLayout deleteButtonRl = containerViews.get(slot.title);
			if (deleteButtonRl != null) {
				updateViewLayout(deleteButtonRl, btnParams);
			} else {
				deleteButtonRl = new WDDeleteImageView(this.getContext());
				addView(deleteButtonRl, btnParams);
				containerViews.put(slot.title, deleteButtonRl);
			}
			// The delete hint text stays visible only when this page has a single image view and
			// is not an inactive cover.
			if (imageViews.keySet().size() > 1 || isCover) {
				TextView deleteInfo = deleteButtonRl.findViewById(R.id.delete_info);
				deleteInfo.setVisibility(View.GONE);
			}
			deleteButtonRl.setVisibility(View.VISIBLE);

			// Inactive cover pages get no delete action
			if (!isCover) {
				deleteButtonRl.setTag(slot);
				deleteButtonRl.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						final PhotoSlot temp_slot = (PhotoSlot) view.getTag();
						// allowEdit blocks a second delete while one is in progress.
						// changeLayoutByRemoveImage sets it back to true on each of its return
						// paths.
						if (!allowEdit) {
							Logger.d(TAG, "refreshDeleteImage--->return: " + temp_slot.title);
							return;
						}
						Logger.d(TAG, "refreshDeleteImage--->" + temp_slot.title);
						allowEdit = false;
						removeImageAndRefresh(temp_slot, view);
						changeLayoutByRemoveImage(temp_slot);
					}
				});
			} else {
				View deleteButton = deleteButtonRl.findViewById(R.id.delete_image);
				deleteButton.setVisibility(View.INVISIBLE);
			}
		} else {
			RelativeLayout deleteButtonRl = containerViews.get(slot.title);
			if (deleteButtonRl != null) {
				deleteButtonRl.setVisibility(View.GONE);
			}
		}
	}

	protected void changeLayoutByRemoveImage(final PhotoSlot temp_slot) {
		LayoutTemplate oldTemplate = page.getTemplate();
		// A template with fewer than two photos has nothing to shrink to, so editing is simply
		// re-enabled.
		if (oldTemplate == null || oldTemplate.getPhotoCount() < 2) {
			Logger.e(TAG, "changeLayoutByRemoveImage--->return!");
			allowEdit = true;
			return;
		}
		TemplateMatcher matcher = new TemplateMatcher();
		TemplateMatcher.MatchResult matchResult = matcher.matchForRemove(
			temp_slot.title,
			page,
			pageModel.isSquare());
		LayoutTemplate newTemplate = matchResult.getTemplate();
		if (newTemplate == null) {
			Logger.e(TAG, "changeLayoutByRemoveImage--->newTemplate==null");
			allowEdit = true;
			return;
		}
		Logger.d(TAG, "changeLayoutByRemoveImage--->old template = " + oldTemplate.getVersionedId() + ", new template = " + newTemplate.getVersionedId());
		// Remove the delete buttons of the old template's slots
		List<PhotoSlot> textSlots = oldTemplate.getTextSlots(page.getLayoutMode());
		for (PhotoSlot slot : textSlots) {
			RelativeLayout captionRl = containerViews.get(slot.title);
			if (captionRl != null) {
				captionRl.setVisibility(View.GONE);
				removeView(captionRl);
				containerViews.remove(slot.title);
			}
		}
		// Apply the match pairs
		matcher.applyRemove();
		applyPageChange(newTemplate);
		page.clearSlotLayouts();

		// Only social books try a per-photo template switch. That happens only when exactly one
		// cart item remains and it is local.
		if(!pageModel.isSocialBook()) {
		} else {
			ArrayList<CartItem> photos = (ArrayList) page.getPhotoItems();
			if (photos == null || photos.size() != 1) {
			} else {
				boolean switchedByRestaurant = false;
				CartItem item = photos.get(0);
				if (item != null && item.isLocalSource()) {
					switchedByRestaurant = page.switchTemplateByPhoto(item, false, page.getLayoutMode());
				}
				// After a switch, caption views and their wrappers are detached and the maps
				// cleared so the switched template starts without stale captions. newTemplate is
				// re-read so the final loop refreshes that template's text slots.
				if (switchedByRestaurant) {
					if (captionViews != null && captionViews.size() > 0) {
						for (String key : captionViews.keySet()) {
							removeView(captionViews.get(key));
							if (captionWrapped) {
								removeView(captionWrapperViews.get(key));
							}
						}
						captionViews.clear();
						if (captionWrapped) {
							captionWrapperViews.clear();
						}
					}
					newTemplate = page.getTemplate();
				}
			}
		}

		// Update the page further
		page.redoFaceDetectForPhotos();
		page.notifyBookChanged();

		PhotoBook photoBook = page.getBook();
		final int pageIndex = getPageIndex();

		gestureView = null;

		gestureView = getM_gesture_imageView();
		internalRefresh(false, false, matchResult, oldTemplate);

		if (photoBook != null) {
			photoBook.updateForPage(page, pageIndex);
		} else {
			Logger.e(TAG, "changeLayoutByRemoveImage--->photoBook==null!");
		}
		refreshPage(false);
		notifyPageSelected();

		for (PhotoSlot slot : newTemplate.getTextSlots(page.getLayoutMode())) {
			refreshSlot(slot);
		}
		// Editing is re-enabled only after every refresh above has run.
		allowEdit = true;
	}
	
	protected void removeImage(
		PhotoSlot photoSlot,
		View deleteButton,
		boolean refreshUI)
	{
		if (photoSlot == null) {
			return;
		}
		final PhotoSlot temp_slot = photoSlot;

		ImageTouchView imageView = (ImageTouchView) imageViews.get(temp_slot.title);
		if (imageView != null) {
			// Covers keep their image view in place and only have it cleared. Other pages hide the
			// view and drop it from the layout and the map.
			if (getPageType() != PageType.CoverFront && getPageType() != PageType.CoverRear) {
				imageView.setVisibility(View.GONE);
			}
			// The emptied slot shows a gray background only when photo taps are allowed on the
			// active page. Otherwise it turns transparent.
			if (allowPhotoTap && isPageActive()) {
				int downColor = getGrayBg();
				imageView.setBackgroundColor(downColor);
			} else {
				setTransparentBackground(imageView);
			}
			imageView.setImageBitmap(null);
		}
		if (getPageType() != PageType.CoverFront && getPageType() != PageType.CoverRear) {
			removeView(imageViews.get(temp_slot.title));
			imageViews.remove(temp_slot.title);
		} else {
			// Covers keep their image view and only clear it
			if (imageView != null) {
				imageView.clearImage();
				imageView.resetTransform();
				imageView.invalidate();
			}
		}
		focusEnabled = true;
		if (deleteButton == null) {
			deleteButton = containerViews.get(temp_slot.title);
		}
		if (deleteButton != null) {
			deleteButton.setVisibility(GONE);
		}
		removeView(containerViews.get(temp_slot.title));
		containerViews.remove(temp_slot.title);
		WDPhoto removedPhoto = page.findPhotoBySlot(temp_slot.title);
		page.removePhoto2(removedPhoto);
		// The main photo is cleared when its id matches the removed photo's id, ignoring case.
		if (page.getMainPhoto() != null && page.getMainPhoto().getPhotoId().equalsIgnoreCase(removedPhoto.getPhotoId())) {
			page.setMainPhoto(null);
		}
		resetImageView(temp_slot.title);
		if (removedPhoto != null) {
			removedPhoto.clearImageMeta();
		}
		repositionSlotViews();
		if (photoBookListener != null) {
			photoBookListener.onPageDoubleTapped(this, imageView);
		}
		// Re-layout the page once it has no photos left
		if (page.getPageType() == PageType.CoverFront || page.getPageType() == PageType.CoverRear) {
			if (!page.hasPhotos()) {
				LayoutMode mode = LayoutMode.ModeEnlarge;
				if (page.getPageType() == PageType.CoverRear) {
					mode = LayoutMode.ModeDefault;
				}
				LayoutTemplate oldTemplate = page.getTemplate();
				// The foil background is hidden while the old template is still known, before the
				// spread template replaces it.
				if (oldTemplate != null && oldTemplate.isFoil()) {
					if (backgroundView != null) {
						backgroundView.setVisibility(GONE);
					}
				}
                page.clearCaptions();
                LayoutTemplate newTemplate = LayoutTemplateManager.getInstance().getSpreadTemplate(this.pageModel.isSquare());
                page.applyTemplate(newTemplate);
				page.setLayoutMode(mode);
				if (PhotoBookManager.getInstance().getCurrentBook().isCoverSpineSet()) {
					PhotoBookManager.getInstance().getCurrentBook().setCoverSpineSet(false);
				}
				// A template tied to a rear cover makes the current book's last page reload its
				// layout.
				if (oldTemplate != null && oldTemplate.hasRearCoverTemplateId()) {
					PhotoBookManager.getInstance().getCurrentBook().getLastPage().reloadTemplateLayout();
				}
				page.notifyBookChanged();
				if (refreshUI) {
					refresh();
					notifyPageSelected();
				} 
			}
		} else if (page.getPageType() == PageType.Page) {
			if (!page.hasPhotos()) {
				boolean square = pageModel != null && pageModel.isSquare();
				LayoutTemplateManager manager = LayoutTemplateManager.getInstance();
				// The first template returned is used; when none are found, the spread template is
				// used instead.
				List<LayoutTemplate> templates = manager.getTemplatesOfType(square ? 1 : 0, 0, 1, page.getLayoutMode());
				LayoutTemplate newTemplate;
				if (templates != null && templates.size() > 0) {
					newTemplate = templates.get(0);
				} else {
					// Fall back to the spread template
					newTemplate = manager.getSpreadTemplate(pageModel.isSquare());
				}
				applyPageChange(newTemplate);
				List<PhotoSlot> captions = newTemplate.getTextSlots(page.getLayoutMode());
				if (captions != null && captions.size() > 0) {
					PhotoSlot cap = captions.get(0);
					refreshSlot(cap);
				}
				// Caption and enlarge modes are reset to ModeDefault for an emptied regular page.
				if (page.getLayoutMode() == LayoutMode.ModeDefaultCP
						|| page.getLayoutMode() == LayoutMode.ModeEnlargeCP
						|| page.getLayoutMode() == LayoutMode.ModeEnlarge ) {
					applyPageState(LayoutMode.ModeDefault);
				}
				page.clearSlotLayouts();
				page.notifyBookChanged();
				repositionSlotViews();
				refreshPage(false);
				if (refreshUI) {
					notifyPageSelected();
				}
			}
		} else {
			if (refreshUI) {
				refresh();
				notifyPageSelected();
			}
		}
	}

	public void removeImageAndRefresh(
		PhotoSlot photoSlot,
		View deleteButton) {
		removeImage(photoSlot, deleteButton, true);
		// The edit broadcast goes out only after removal and any re-layout have finished.
		PhotoBookManager.getInstance().broadcastBookEdited();
	}

	// Updates the delete button of every slot, following the template's z-order
	protected void repositionSlotViews()
	{
		LayoutTemplate tmpl = page.getTemplate();
		ArrayList<PhotoSlot> slots_list = page.getPhotoSlotList();
		ArrayList<String> slot_names = tmpl.getZOrderNames(page.getLayoutMode());
		for (int i = 0; i < slot_names.size(); i++)
		{
			if (slots_list != null)
			{
				for (PhotoSlot slot : slots_list)
				{
					if (!slot.title.equals(slot_names.get(i)))
					{
						continue;
					}
					updateDeleteButton(slot);
					break;
				}
			}
		}
	}

	// Re-orders the image views and overlay views so they fall on top of the background
	protected void bringViewsToFront()
	{
		LayoutTemplate tmpl = page.getTemplate();
		if (tmpl == null)
		{
			return;
		}
		ArrayList<String> slot_names = tmpl.getZOrderNames(page.getLayoutMode());
		int count = (slot_names == null) ? 0 : slot_names.size();
		// These counters drop as each z-ordered overlay, image and graphic view is raised. The
		// one-time steps below run only once the relevant counters reach zero. A map entry whose
		// key is not in the z-order names keeps its counter above zero, and that step is then
		// skipped entirely.
		int nOLSize = (overlayViews == null) ? 0 : overlayViews.size();
		int nIVSize = (imageViews == null) ? 0 : imageViews.size();
		int nGSSize = (graphicSlotViews == null) ? 0 : graphicSlotViews.size();
		boolean drawn = false;
		boolean deleteBtnsDrawn = false;
		boolean warningsDrawn = false;
		boolean framesDrawn = false;
		// bringToFront moves a child to the end of the drawing order, so each later call in this
		// method draws above the earlier ones. The backgroundImage call at the very end therefore
		// puts that view on top of everything.
		for (int i = 0; i < count; i++)
		{
			if (overlayViews != null && overlayViews.get(slot_names.get(i)) != null)
			{
				overlayViews.get(slot_names.get(i)).bringToFront();
				nOLSize--;
			}
			if (imageViews != null && imageViews.get(slot_names.get(i)) != null)
			{
				imageViews.get(slot_names.get(i)).bringToFront();
				nIVSize--;
			}
			// The slot border view is raised once, as soon as every overlay and image view is up.
			if ((nOLSize <= 0) && (nIVSize <= 0) && !drawn && slotBorderView != null)
			{
				slotBorderView.bringToFront();
				drawn = true;
			}
			// In mask mode, delete containers are raised at this point, so graphic slots,
			// warnings, frames and captions can draw above them. Outside mask mode they are raised
			// near the end instead.
			if ((!deleteBtnsDrawn) && (nOLSize <= 0) && (nIVSize <= 0) && page.isMaskMode() && deleteButtonsEnabled)
			{
				try
				{
					for (String key : containerViews.keySet())
					{
						containerViews.get(key).bringToFront();
					}
				}
				catch (Exception e) {}
				deleteBtnsDrawn = true;
			}
			if (graphicSlotViews != null && graphicSlotViews.get(slot_names.get(i)) != null)
			{
				graphicSlotViews.get(slot_names.get(i)).bringToFront();
				nGSSize--;
			}
			if ((nOLSize <= 0) && (nIVSize <= 0) && (nGSSize <= 0) && !warningsDrawn)
			{
				try
				{
					// deleteButtonViews holds the low-resolution warning icons created in
					// addLowResolutionWarning. The delete buttons themselves live in
					// containerViews.
					for (String key : deleteButtonViews.keySet())
					{
						deleteButtonViews.get(key).bringToFront();
					}
				}
				catch (Exception e) {}
				warningsDrawn = true;
			}
			if (!framesDrawn && (nOLSize <= 0) && (nIVSize <= 0) && (nGSSize <= 0))
			{
				try
				{
					for (String key : frameViews.keySet())
					{
						frameViews.get(key).bringToFront();
					}
				}
				catch (Exception e) {}
				framesDrawn = true;
			}
			if (captionViews != null && captionViews.get(slot_names.get(i)) != null)
			{
				captionViews.get(slot_names.get(i)).bringToFront();
				if(captionWrapped) {
					captionWrapperViews.get(slot_names.get(i)).bringToFront();
				}
			}
		}
		try {
			for(String key : backgroundViews.keySet()) {
				backgroundViews.get(key).bringToFront();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(slot_names != null) {
				for (int i = 0; i < slot_names.size(); i++) {
					if (captionWrapped && captionWrapperViews.get(slot_names.get(i)) != null) {
						captionWrapperViews.get(slot_names.get(i)).bringToFront();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(captionView2 != null) {
				captionView2.bringToFront();
			}
			if(captionWrapperViews.get("dedication") != null) {
				captionWrapperViews.get("dedication").bringToFront();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (page.getTemplate().isFoil()) {
				if (backgroundView != null) {
					backgroundView.bringToFront();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The spine caption is raised only while the highlighted flag is set.
			if (textViews != null && viewFlags != null && viewFlags.highlighted) {
				PageLayout layout = DimensionHelper.getInstance().buildSpineCaption();
				TextView widget = textViews.get(layout.title);
				widget.bringToFront();
				if (captionWrapped) {
					captionWrapperViews.get(layout.title).bringToFront();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try
		{
			if (overlayView2 != null)
			{
				overlayView2.bringToFront();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if (overlayView != null)
			{
				overlayView.bringToFront();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if ((!page.isMaskMode()) && deleteButtonsEnabled)
		{
			try
			{
				for (String key : containerViews.keySet())
				{
					containerViews.get(key).bringToFront();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Bring background image layer to front
		if (backgroundImage != null && backgroundImage.getVisibility() == VISIBLE)
		{
			backgroundImage.bringToFront();
		}
	}

	protected void addLowResolutionWarning(ImageView imageView, PhotoSlot slot)
	{
		// Each slot reuses its existing warning view and only moves it, so repeated calls do not
		// stack icons.
		FrameLayout.LayoutParams params = getDeleteButtonParams(imageView);
		ImageView lowResWarning = deleteButtonViews.get(slot.title);
		if (lowResWarning != null) {
			updateViewLayout(lowResWarning, params);
		} else {
			lowResWarning = new ImageView(this.getContext());
			this.addView(lowResWarning, params);
			deleteButtonViews.put(slot.title, lowResWarning);
		}
		lowResWarning.setPadding(
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2),
			DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
		// The warning starts hidden, so something else must make it visible.
		lowResWarning.setVisibility(View.GONE);
		lowResWarning.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		lowResWarning.setImageResource(R.drawable.btn_low_resolution_warn);
		lowResWarning.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
				String title = getContext().getResources().getString(R.string.low_resolution_title);
				String message = getContext().getResources().getString(R.string.low_resolution_message);
				// The dialog is purely informational; OK only dismisses it.
				builder.setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}

}
