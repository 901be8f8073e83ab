package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.mode.WrendaUtils;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrendafr.R;
import java.util.HashMap;
import java.util.Map;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener,
		ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {
	/**
	 * Identifies a caption by key, size, label and index.
	 */
	private static class CaptionKey
	{
		String key = null;
		SizeF size = new SizeF(0,0);
		
		private String label;
		private int index;

		public CaptionKey(String k, SizeF s, String label, int index){
			this.key = k;
			this.size = s;
			this.label = label;
			this.index = index;
		}
		/**
		 * Two keys are equal only when key, width, height, label and index all match. A null size
		 * on either side never compares equal.
		 */
		@Override
		public boolean equals(Object obj){
			if (obj == null)
				return false;

			if (!(obj instanceof CaptionKey))
				return false;

			CaptionKey keyObj = (CaptionKey)obj;
				
			if (keyObj.size== null)
				return false;

			if (size == null)
				return false;

			if (keyObj.key.equals(key) && keyObj.size.width == size.width && keyObj.size.height == size.height && TextUtils.equals(keyObj.label, label) && keyObj.index==index ){
				return true;
			}
			return false ;
		}
	}


	protected static final String TAG = WDPageView.class.getSimpleName();

	public static class ViewFlags {
		private boolean enabled = true;
		private boolean selected = false;
		private boolean locked = false;
		private boolean hidden = false;
		private boolean interactive = true;
		private boolean dirty = false;
		private boolean highlighted = false;
		private boolean editing = false;
		public boolean getEnabled(){
			return enabled;
		}
		/**
		 * Returns the same field that setSelected writes.
		 */
		public boolean getBusy(){
			return selected;
		}
		public void setSelected(boolean v){
			selected = v;
		}
		public boolean getLocked(){
			return locked;
		}
		public boolean getHidden(){
			return hidden;
		}
		public void setHidden(boolean v) {
			hidden = v;
		}
		public boolean getEditing() {
			return editing;
		}
		public boolean getHighlighted() {
			return highlighted;
		}
		public void setHighlighted(boolean v) {
			highlighted = v;
		}
		/**
		 * Writes the interactive flag, not the hidden flag.
		 */
		public void setVisible(boolean v) {
			interactive = v;
		}

	}

	// Model
	protected ViewFlags viewFlags;
	protected RectF pageRect;
	protected WDPage page;

	// layout
	protected int pageHeight;
	protected boolean enabled = true;
	protected boolean allowZoom = true;
	protected boolean captionEditable = true;

	// UI
	protected ImageView backgroundImage;
	protected ImageView overlayView;
	protected HashMap<String, ImageView> imageViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> graphicSlotViews = new HashMap<String, ImageView>();

	protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
	protected TextView captionView2 = null;
	protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();
	protected HashMap<String, ImageView> overlayViews = new HashMap<String, ImageView>();
	protected HashMap<String, TextView> textViews = new HashMap<String, TextView>();
	protected HashMap<String, LinearLayout> captionWrapperViews = new HashMap<String, LinearLayout>();
	protected TextView titleView;
	protected boolean captionsVisible = true;
	protected boolean deleteButtonsEnabled = false;
	protected boolean allowPhotoTap = false;
	protected boolean showSlotBorder = false;
	protected boolean captionWrapped = false;
	protected boolean needsRefresh = false;
	protected boolean allowEdit = true;

	protected ImageTouchView touchView = null;

	protected boolean dragHandleDown = false;
	protected int downY;

	protected PhotoBook pageModel;

	interface PageViewCallback {
		void onReady();
	}

////////////////////////////////////////////////////////
	// Page Loading
	////////////////////////////////////////////////////////
	public void applyPageContent(WDPage page, boolean showOld) {
		if (page.isSingleCover()) {
			if (page.isCoverRear()) {
				clearPageBackground();
			}
			if (page.getBook() != null) {

				if (page.hasPatternBackground()) {
					final String patternPath = page.getPatternImagePath();
					loadImage(patternPath, null, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							// if loaded pattern image is not current pattern image
							if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
								Logger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							setBackgroundColor(page.getSolidColor());
							BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), loadedImage);
							WDPageView.this.setBackground(backgroundImage);
						}
					});

					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						ImageLoadingListener loadingListener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Page state is read when the thumbnail arrives, not when the load
								// starts, so the thumbnail is tinted with whatever background the
								// page has by then.
								applyLoadedImage(page, page.hasPatternBackground(), page.getPatternImagePath(), page.getSolidColor(), loadedImage, slot, thumbnail);
							}
						};

						// Thumbnails are keyed by slot name, and the slot's cached flag is passed
						// through to the loader.
						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), loadingListener, slot.isCached());
					}
				} else {
					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								thumbnail.setImageBitmap(loadedImage);
							}
						}, slot.isCached());
					}
					setBackgroundColor(page.getSolidColor());
					setCoverPngColor(page.getSolidColor());
				}
			}
		}

		else if (page.getPageType() == WDPage.PageType.Page && this.page.getTemplate().isCover()) {
			if (page.getBook() != null) {

				if (page.hasPatternBackground()) {
					final String patternPath = page.getPatternImagePath();
					// background
					ImageLoadingListener loadingListener = new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							// if loaded pattern image is not current pattern image
							if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
								Logger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
								return;
							}

							BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), loadedImage);
							WDPageView.this.setBackground(backgroundImage);

						}

					};

					loadImage(page.getPatternImagePath(), null, loadingListener);

					// With a pattern behind a cover, the cover PNG is tinted white rather than
					// with the solid color.
					setCoverPngColor(Color.WHITE);

					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						ImageLoadingListener listener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Logger.d(TAG, "onLoadingComplete: png image = " + imageUri);
								applyLoadedImage(page, page.hasPatternBackground(), page.getPatternImagePath(), page.getSolidColor(), loadedImage, slot, thumbnail);
							}

						};

						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), listener, slot.isCached());
					}
				} else {
					// GraphicSlot
					for (final Map.Entry<String, ImageView> e : graphicSlotViews.entrySet()) {
						final ImageView thumbnail = e.getValue();
						final GraphicSlot slot = getGraphicSlotBySlotName(e.getKey());

						ImageLoadingListener listener = new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								thumbnail.setImageBitmap(loadedImage);
							}

						};

						loadImageCached("templatethumbnail:\\" + slot.name, e.getValue(), listener, slot.isCached());
					}
					setBackgroundColor(page.getSolidColor());
					setCoverPngColor(page.getSolidColor());
				}
			}
		}

		else if (page.isBackCover()) {
			setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
		}

		else if (page.getBook() != null) {
			if (page.hasPatternBackground()) {
				final String patternPath = page.getPatternImagePath();

				// background
				ImageLoadingListener loadingListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

						// if loaded pattern image is not current pattern image
						if (!TextUtils.equals(patternPath, page.getPatternImagePath())) {
							Logger.e(TAG, "onLoadingComplete: pageview pattern bg loaded too late");
							return;
						}

						BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), loadedImage);
						WDPageView.this.setBackground(backgroundImage);
					}

				};

				loadImage(page.getPatternImagePath(), new ImageView(getContext()), loadingListener);
			} else {
				setBackgroundColor(page.getSolidColor());
			}
		}

		if (imageViews == null) {
			return;
		}

		// photo slot views
		for (Map.Entry<String, ImageView> entry : imageViews.entrySet()) {
			if (entry == null || TextUtils.isEmpty(entry.getKey())) {
				continue;
			}

			String slotName = entry.getKey();
			PhotoSlot slot = getPhotoSlotBySlotName(slotName);
			ImageView iv = entry.getValue();

			if (!(iv instanceof ImageTouchView)) {
				continue;
			}

			ImageTouchView itv = (ImageTouchView) iv;
			WDPhoto photo = null;
			// With showOld the photo is looked up on the page currently shown rather than the
			// incoming one, so the slot keeps its old state until the new page is applied.
			if (showOld) {
				photo = this.page.findPhotoBySlot(slotName);
			} else {
				photo = page.findPhotoBySlot(slotName);
			}
			// A slot that already holds a placed photo keeps its image and only gets its
			// delete-button setup.
			if (photo != null && photo.findSlot() != null) {
				getDeleteButtonParams(itv);
				continue;
			}

			// The placeholder icon appears only while captions are visible and the view is not
			// highlighted. Otherwise the slot is left blank.
			if (captionsVisible && (viewFlags == null || (viewFlags != null && !viewFlags.highlighted))) {
				FrameLayout.LayoutParams lp = createElementLayoutParams((RasterArea) slot);

				BitmapDrawable originDrawable = null;
				if (deleteButtonsEnabled) {
					originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
				}
				else {
					// The white icon is used on dark pages, and on light pages when the slot is
					// tappable on the active page, since that case gets the gray background below.
					if (!this.page.isLightBackground()) {
						originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
					} else {
						if (allowPhotoTap && isPageActive()) {
							originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
						}
						else {
							originDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
						}
					}
				}

				// The icon is at most half the slot height wide, never wider than its intrinsic
				// width, and keeps its aspect ratio. Integer division truncates: a 96x72 icon in a
				// 120px slot gets 60x45.
				Rect newBounds = new Rect();
				newBounds.right = lp.height / 2;
				newBounds.right = newBounds.right > originDrawable.getIntrinsicWidth() ? originDrawable.getIntrinsicWidth() : newBounds.right;
				newBounds.bottom = newBounds.right * originDrawable.getIntrinsicHeight() / originDrawable.getIntrinsicWidth();
				originDrawable.setBounds(newBounds);

				itv.setImageDrawable(originDrawable);
			} else {
				itv.setImageDrawable(null);
			}

			int padding = PageViewUtils.dipToPixels(2);
			itv.setPadding(padding, padding, padding, padding);

			// Tappable slots on the active page get a gray fill. All others get delete-button
			// setup instead.
			if (allowPhotoTap && isPageActive()) {
				itv.setBackgroundColor(getGrayBg());
			} else {
				getDeleteButtonParams(itv);
			}
		}
	}

	/**
	 * Applies letter tracking to a caption for books of version 1.6 and later.
	 */
	protected void applyCaptionTracking(TextView tv, TextSlot textSlot, WDCaption caption) {

		// Books older than 1.6 keep default letter spacing.
		if (PageViewUtils.compareBookVersion(PhotoBookManager.getBookVersion(page), "1.6") < 0) {
			return;
		}

		if (tv != null && textSlot != null && caption != null) {

			float tracking = CaptionTextFitter.initCaptionTracking(page, textSlot.slotName);

			// The fitter's tracking is scaled by the value findFont returns for the caption's
			// font.
			tracking *= caption.findFont(caption.getFont());

			// Letter spacing is in ems, so dividing by 1000 turns a tracking of 50 into 0.05 em.
			if (tv instanceof MyTextView) {
				((MyTextView) tv).setTracking(tracking / 1000);
			} else {
				tv.setLetterSpacing(tracking / 1000);
			}
		}
	}

	/**
	 * Places a cover or spine caption, creating or reusing its view. It applies the spine title
	 * style and, when highlighted, turns it vertical on the spine.
	 */
	protected void layoutCaption(PageLayout layout) {
		final float spacingShadow = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
		// Grows the caption frame by 2dp on every side so the text shadow is not clipped. At 2px
		// per dp, a margin of 100 becomes 96 and a width of 200 becomes 208.
		FrameLayout.LayoutParams lpCaption = createTemplateLayoutParams(layout);
		lpCaption.leftMargin -= spacingShadow;
		lpCaption.topMargin -= spacingShadow;
		lpCaption.width += spacingShadow * 2;
		lpCaption.height += spacingShadow * 2;

		TextView caption = textViews.get(layout.slotName);
		LinearLayout captionWrapper = captionWrapperViews.get(layout.slotName);

		// caption is normal
		if (!this.page.isSocialPage() && layout.socialKind != TextSlot.SocialKind.Comments && layout.socialKind != TextSlot.SocialKind.Date
				&& layout.socialKind != TextSlot.SocialKind.Like && layout.socialKind != TextSlot.SocialKind.Location) {
			if (!(caption instanceof MyTextView)) {
				captionViews.remove(layout.slotName);
				caption = null;
				if (captionWrapped) {
					captionWrapperViews.remove(layout.slotName);
					captionWrapper = null;
				}
			}
		}

		else {
			if (caption instanceof MyTextView) {
				captionViews.remove(layout.slotName);
				caption = null;
				if (captionWrapped) {
					captionWrapperViews.remove(layout.slotName);
					captionWrapper = null;
				}
			}
		}

		if (caption != null) {
			updateViewLayout(caption, lpCaption);

		} else {
			caption = new TextView(getContext());
			titleView = caption;
			addView(caption, lpCaption);
			textViews.put(layout.slotName, caption);
		}

		// add text wrapper view
		if (captionWrapped) {
			if (captionWrapper == null) {
				captionWrapper = new LinearLayout(getContext());
				captionWrapper.setContentDescription("m_captionWraperView");
				captionWrapper.setVisibility(View.VISIBLE);
				// The wrapper uses the unpadded template bounds, not the shadow-enlarged caption
				// bounds.
				addView(captionWrapper, createTemplateLayoutParams(layout));

			} else {
				captionWrapper.setVisibility(View.VISIBLE);
				updateViewLayout(captionWrapper, createTemplateLayoutParams(layout));
			}

			captionWrapper.setGravity(Gravity.TOP | Gravity.LEFT);

			if (showSlotBorder) {
				captionWrapper.setBackgroundResource(R.drawable.border_text_slot);
			}

			captionWrapperViews.put(layout.slotName, captionWrapper);
		}

		caption.setEnabled(captionEditable);
		caption.setBackground(null);

		// Keeps the caption drawn above photo and graphic views added earlier.
		caption.bringToFront();

		PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
		// Without a current book, no text, font or spine rotation is applied to the caption.
		if (book == null) {
			Logger.e(TAG, "book is null");
			return;
		}

		WDCoverSpine coverSpine = book.getCoverSpine();

		if (coverSpine != null) {

			caption.setText(coverSpine.getTitle());
			caption.setTypeface(coverSpine.getFont().getTypeface());
			caption.setTextColor(DisplayUtils.colorWithHexString(coverSpine.getColor()));

			int color = Color.parseColor("#000000");
			caption.setShadowLayer(1.0f, 1.0f, 1.0f, color);
		}

		// Only normal captions are font-fitted. A subtitle that differs from the fitted text,
		// ignoring case, replaces it, but only when both are non-empty.
		if (layout.socialKind == TextSlot.SocialKind.Normal) {

			// compute font size and text
			CaptionTextFitter.FitResult fitResult = computeCaptionFontSize(layout, caption);
			caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitResult.fontSize);
			String subTitle = null;
			if (coverSpine != null) {
				subTitle = coverSpine.getSubtitle();
			}
			String finalString = fitResult.text;
			if (!TextUtils.isEmpty(finalString) && !TextUtils.isEmpty(subTitle) && !finalString.equalsIgnoreCase(subTitle)) {
				caption.setText(subTitle);
			} else {
				caption.setText(finalString);
			}
		}

		// Rotating 90 degrees about the top-left corner swings the view to the left of its origin.
		// Translating X by the view height brings it back, and the extra amount centers it across
		// the spine. With a page height of 1000, a spine ratio of 0.05 and a caption height of 30,
		// X becomes 30 + 10 plus 2dp.
		if (viewFlags != null && viewFlags.getHighlighted()) {
			caption.setPivotX(0);
			caption.setPivotY(0);
			caption.setRotation(90);
			final float spineWidth = pageHeight * WrendaUtils.getBookSpineRatioDefault(this.page != null ? this.page.isSquare()
					: false);
			// Only the caption gets the extra 2dp nudge on both axes. The wrapper below is placed
			// without it.
			caption.setTranslationY(DisplayUtils.mathRound2Int(pageHeight * layout.yRatio) - spacingShadow + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
			caption.setTranslationX(lpCaption.height + (spineWidth - lpCaption.height) / 2 + DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));

			if (captionWrapped) {
				captionWrapper.setPivotX(0);
				captionWrapper.setPivotY(0);
				captionWrapper.setRotation(90);
				FrameLayout.LayoutParams lpCaptionWrapper = createTemplateLayoutParams(layout);
				captionWrapper.setTranslationY(DisplayUtils.mathRound2Int(pageHeight * layout.yRatio) - spacingShadow);
				captionWrapper.setTranslationX(lpCaptionWrapper.height + (spineWidth - lpCaptionWrapper.height) / 2);
			}
		}
	}

	protected void layoutCaptions(TextSlot textSlot) {

		refreshCaption(textSlot, false);

	}
}
