package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimations;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageDownloader;
import com.zalrolix.imageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.zalrolix.c.b.k;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleSignInHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CoverModeController;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendafr.R;
import java.util.HashMap;
import org.json.JSONObject;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.OnImageTappedListener, ImageTouchView.PhotoEditListener {

	protected static final String TAG = WDPageView.class.getSimpleName();

	public static interface PageViewListener{
		public void onPageAttached(WDPageView view);

		public void onBitmapReady(Bitmap bmp, WDPageView view, PhotoSlot slot);
		public void onSlotSelected(WDPageView view, PhotoSlot slot);
		public void onSlotDeselected(WDPageView view, PhotoSlot slot);
	}

	interface PageViewCallback {
		void onReady();
	}

	protected PageViewListener pageListener;
	protected ImageView pageImageView;
	protected ViewFlags viewFlags;
	protected int pageIndex;
	protected PhotoBook photoBook;
	protected WDPage page;
	protected boolean enabled = true;
	protected boolean allowZoom = true;

	protected boolean forbidAllTouch= false;

	protected HashMap<String, ImageView> imageViews = new HashMap<>();
	protected HashMap<String, TextView> textViews = new HashMap<>();
	protected TextView titleView = null;
	protected HashMap<String, ImageView> deleteViews = new HashMap<>();
	protected HashMap<String, ImageView> warningViews = new HashMap<>();
	protected HashMap<String, ImageView> frameViews = new HashMap<>();
	protected boolean focusEnabled = true;
	protected boolean dragMode = false;
	protected boolean captionsVisible = true;
	protected boolean deleteButtonsEnabled = false;
	protected boolean allowPhotoTap = false;
	protected boolean isLayoutEditMode = false;
	protected boolean selectionEnabled = false;
	protected boolean previewMode = false;

	protected final DisplayImageOptions fullOptions = new DisplayImageOptions.Builder()
			.a(true)
			.c(true)
			.b(true)
			.d(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.a(new k())
			.build();

	protected final DisplayImageOptions localOptions = new DisplayImageOptions.Builder()
			.a(true)
			.c(false)
			.b(true)
			.d(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.a(new k())
			.build();

	protected ImageTouchView touchView = null;

	/**
	 * Two keys are equal only when key, width, height, label and index all match; a null size on
	 * either side makes them unequal, even to themselves.
	 */
	private static class CaptionKey{
		String key = null;
		SizeF size = new SizeF(0,0);
		private String label;
		private int index;

		public CaptionKey(String k, SizeF s, String label, int index) {
			key = k;
			size = s;
			this.label = label;
			this.index = index;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;

			if (! (o instanceof CaptionKey)) {
				return false;
			}

			CaptionKey r = (CaptionKey) o;
			if (r.size == null)
				return false;

			if (size == null)
				return false;

			return r.key.equals(key) && r.size.width == size.width && r.size.height == size.height && TextUtils.equals(r.label, label) && r.index == index;
		}
	}

	/**
	 * The outer class reads these private fields directly, e.g. highlighted in refreshPhotoSlot.
	 */
	public static class ViewFlags {
		private boolean enabled = true;
		private boolean selected = false;
		private boolean locked = false;
		private boolean hidden = false;
		private boolean hidden2 = false;
		private boolean highlighted = false;
		private boolean interactive = true;
		private boolean dirty = false;

		public boolean getEnabled() { return enabled; }
		public boolean getBusy() { return selected; }
		public void setSelected(boolean value) { selected = value; }
		public boolean getLocked() { return locked; }
		public void setHidden(boolean value) { hidden = value; }
		public boolean getHidden() { return hidden; }
		public boolean getEditing() { return hidden2; }
		public boolean getHighlighted() { return highlighted; }
		public void setHighlighted(boolean value) { highlighted = value; }
		public void setVisible(boolean value) { interactive = value; }
	}

	/**
	 * Loads the slot image through ImageLoader. retry is false on the first attempt; a failed
	 * Google Photos or Google Drive load refreshes its URL once and reloads with retry set to
	 * true.
	 */
	private void loadPhotoImage(final PhotoSlot slot, final FrameLayout.LayoutParams params, final ImageTouchView imageView, final WDPhoto photo, final NonViewAware size, final String uri, final boolean usePreloadedOptions, final boolean retry) {

		// Local FILE URIs use localOptions; everything else uses fullOptions.
		final DisplayImageOptions options = usePreloadedOptions ? localOptions : fullOptions;
		ImageLoader.getInstance().displayImage(uri, size, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(final String imageUri, View view) {
				// Every path through this load later calls onSlotDeselected, so listeners see one
				// select and one deselect per load.
				if (pageListener != null)
					pageListener.onSlotSelected(WDPageView.this, slot);

				super.onLoadingStarted(imageUri, view);

				// The placeholder is only set while the view is not yet in MATRIX mode, i.e.
				// before a loaded bitmap has been set up.
				if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
					Drawable d = getResources().getDrawable(R.drawable.ic_action_load_photo_green);
					Rect bounds = new Rect();
					// Half the slot height, capped at the icon's own width, keeping its aspect
					// ratio. With height 300 and a 96x96 icon: 150 is capped to 96, bottom = 96 *
					// 96 / 96 = 96.
					bounds.right = params.height / 2;
					bounds.right = bounds.right > d.getIntrinsicWidth() ? d.getIntrinsicWidth() : bounds.right;
					bounds.bottom = bounds.right * d.getIntrinsicHeight() / d.getIntrinsicWidth();
					d.setBounds(bounds);
					imageView.setImageDrawable(d);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				// Only cloud sources whose links can be refreshed get a second attempt, and only
				// once.
				if (photo.findSlot() != null && (photo.findSlot().photoSource == PhotoSource.Picasa || photo.findSlot().photoSource == PhotoSource.GoogleDrive)
						 && !retry) {
					if (photo.findSlot().photoSource == PhotoSource.Picasa) {
						refreshThumbnailUrl(slot, params, imageView, photo, size, uri, usePreloadedOptions, new PageViewCallback() {

							@Override
							public void onReady() {
								if (pageListener != null) {
									pageListener.onSlotDeselected(WDPageView.this, slot);
								}
								markPhotoLoaded(slot.title);
							}
						});
					} else if (photo.findSlot().photoSource == PhotoSource.GoogleDrive) {
						refreshDriveThumbnailUrl(slot, params, imageView, photo, size, uri, usePreloadedOptions, new PageViewCallback() {

							@Override
							public void onReady() {
								if (pageListener != null) {
									pageListener.onSlotDeselected(WDPageView.this, slot);
								}
								markPhotoLoaded(slot.title);
							}
						});
					}
					// The refresh callback deselects and marks the slot loaded, so this path must
					// not do it too.
					return;
				}

				if (pageListener != null) pageListener.onSlotDeselected(WDPageView.this, slot);
				markPhotoLoaded(slot.title);
				super.onLoadingFailed(imageUri, view, failReason);
			}

			@Override
			public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
				// Listener callbacks may arrive off the UI thread; view updates and listener calls
				// are posted to it.
				PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty URI or missing bitmap still deselects the slot, but the slot is
						// not marked loaded here.
						if (TextUtils.isEmpty(imageUri) || loadedImage == null) {
							if (pageListener != null) pageListener.onSlotDeselected(WDPageView.this, slot);
							return;
						}

						resetImageTouchView(imageView, loadedImage);
						if (dragMode) updateDeleteButton(slot);

						if (pageListener != null) pageListener.onBitmapReady(loadedImage, WDPageView.this, slot);

						markPhotoLoaded(slot.title);
					}
				});
			}
		});
	}

	/**
	 * Page size passed when computing the face-detect crop rect for a slot.
	 */
	protected int pageWidth, pageHeight;
	/**
	 * Creates or updates the view for one slot, then either shows an add-photo placeholder,
	 * re-fits an already loaded photo (animated if asked), or starts a new load.
	 */
	protected void refreshPhotoSlot(final PhotoSlot slotSrc, boolean animate, TemplateMatcher.MatchResult matchResult, boolean matched, LayoutTemplate matchedTemplate, boolean ignoreLayout) {

		LayoutParams params = createElementLayoutParams(slotSrc);

		// When the layout was matched to a template, the slot takes the geometry of its paired
		// source area; if several pairs match, the last one wins.
		if (matched && matchResult != null && matchResult.getPairs() != null) for (TemplateMatcher.SlotPair candidate: matchResult.getPairs()) if (slotSrc.title.equalsIgnoreCase(candidate.target.title)) {
			params = createElementLayoutParams((RasterArea) findElementByName(candidate.source.title, matchedTemplate));
		}

		final PhotoSlot slot = slotSrc;
		ImageView iview0 = imageViews.get(slot.title);

		// With ignoreLayout no view is created or moved; a slot without an existing view is
		// skipped entirely.
		if (! ignoreLayout) {
			if (iview0 == null) {
				iview0 = new ImageTouchView(getContext());
				final ImageTouchView imageView = (ImageTouchView) iview0;
				imageView.setSlotName(slot.title);
				imageView.setPhotoEditListener(this);
				if (forbidAllTouch) {
					// Lets the parent take all touch events before this view sees them.
					imageView.setParentForceInterceptTouchEvent(true);
				}
				addView(iview0, params);

				imageViews.put(slot.title,  iview0);

				iview0.setTag(slot.title);
				imageView.setWDPage(page);

				if (page.getPageType() == WDPage.PageType.CoverFront
						|| page.getPageType() == WDPage.PageType.CoverRear) {
					// Cover pages share one cover-mode controller bound to the first image view.
					imageView.setChangeCoverModeListener(new CoverModeController(page, getFirstImageTouchView()));
				}


			} else {
				updateViewLayout(iview0, params);
			}
		}

		if (iview0 == null) return;
		final View iview = iview0;
		if (matched) iview0.setVisibility(View.VISIBLE);
		iview0.bringToFront();
		refreshDeleteImage(slot, matched, matchResult, matchedTemplate);
		addLowResolutionWarning(iview0, slot);

		if (!(iview instanceof ImageTouchView)) {
			Logger.e(TAG, "refreshPhotoSlot--->imageView is not ImageTouchView");
			return;
		}

		final ImageTouchView imageView = (ImageTouchView) iview;
		// The first ImageTouchView refreshed becomes touchView; later slots do not replace it.
		if (touchView == null) touchView = imageView;
		touchView.setImageChangeListener(this);
		final WDPhoto photo = page.findPhotoBySlot(slot.title);
		// No photo in this slot: show a placeholder and stop.
		if (photo == null || photo.findSlot() == null) {
			focusEnabled = false;

			// Only page and cover types accept a photo here, so focus is enabled again just for
			// them.
			if (page.getPageType() == WDPage.PageType.Page
					|| page.getPageType() == WDPage.PageType.CoverFront
					|| page.getPageType() == WDPage.PageType.CoverRear) {
				focusEnabled = true;

				if (captionsVisible && (viewFlags == null || !viewFlags.highlighted)) {
					final Drawable d;
					if (deleteButtonsEnabled) {
						d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_gray);
					} else {
						if (!page.isLightBackground() || (allowPhotoTap && isPageActive())) {
							d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo_white);
						} else {
							d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.ic_action_add_photo);
						}
					}

					// shrink drawable if necessary
					final Rect bound = new Rect();
					bound.right = params.height / 2;
					bound.right = bound.right > d.getIntrinsicWidth() ? d.getIntrinsicWidth() : bound.right;
					bound.bottom = bound.right * d.getIntrinsicHeight() / d.getIntrinsicWidth();

					d.setBounds(bound);
					imageView.setImageDrawable(d);
				} else {
					imageView.setImageDrawable(null);
				}

				if (allowPhotoTap && isPageActive()) {
					imageView.setBackgroundColor(getGrayBg());
				} else {
					setTransparentBackground(imageView);
				}
			}

			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setGestureEnabled(true);
			imageView.setOnImageTappedListener(this);
			// 2dp padding keeps the placeholder off the slot edges.
			int padding = PageViewUtils.dipToPixels(2);
			imageView.setPadding(padding, padding, padding, padding);

			// Empty slots count as loaded right away so waiting listeners are not held up.
			if (pageListener != null) markPhotoLoaded(slot.title);
			return;
		}

		setTransparentBackground(imageView);
		focusEnabled = false;
		imageView.setPhotoSlot(slot);
		// A mask helper means the photo was already loaded; only the geometry and fit are
		// refreshed, no reload.
		if (imageView.getMaskHelper() != null) { // update page. may add animation
			if (animate) {
				final boolean finalMatched = matched;
				final TemplateMatcher.MatchResult finalMatchResult = matchResult;
				final LayoutTemplate finalMatchedTemplate = matchedTemplate;

				LayoutParams paramsOld = (LayoutParams) iview.getLayoutParams();

				// Animation deltas from the old to the new slot geometry, e.g. width 200 to 300
				// gives scaleX 1.5.
				float margin_left = params.leftMargin - paramsOld.leftMargin;
				float margin_top = params.topMargin - paramsOld.topMargin;
				float scaleX = ((float)params.width) / ((float)paramsOld.width);
				float scaleY = ((float)params.height) / ((float)paramsOld.height);

				ViewAnimations.getInstance().animateTo(iview, margin_left, margin_top, scaleX, scaleY, new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {

					}
					public void onAnimationRepeat(Animation animation) {
						PageEditHelper maskHelper = imageView.getMaskHelper();
						if (maskHelper == null) return;

						LayoutParams params = (LayoutParams) imageView.getLayoutParams();
						WDPhoto photo = imageView.getPhoto();
						maskHelper.setSourceSize(new SizeF(params.width, params.height));
						maskHelper.setCropRect(page.getFaceDetectRect(slot.title, new SizeF(pageWidth, pageHeight), viewFlags != null && viewFlags.highlighted));
						maskHelper.setTargetSize(new SizeF(params.width, params.height));

						// Fit is applied before and after the meta so the crop is computed against
						// the new size either way.
						initPhotoFit(slot, photo, maskHelper);
						if (photo.isUseFaceInfo()) {
							maskHelper.setMeta(photo.getImageMeta());

						} else {
							maskHelper.applyMeta(photo.getImageMeta(), false, false);
						}
						initPhotoFit(slot, photo, maskHelper);

						imageView.setInitialMaskHelper(maskHelper);

						if (dragMode) updateDeleteButton(slot);
						refreshDeleteImage(slot, finalMatched, finalMatchResult, finalMatchedTemplate);
					}
					public void onAnimationEnd(Animation animation) {
						PageEditHelper maskHelper = imageView.getMaskHelper();
						if (maskHelper == null) return;
						// A fresh helper is built for the final geometry so no state from the old
						// size is carried over.
						PageEditHelper maskHelper2 = new PageEditHelper();

						LayoutParams params = (LayoutParams) imageView.getLayoutParams();
						WDPhoto photo = imageView.getPhoto();
						maskHelper2.setPage(page);
						maskHelper2.setSourceSize(new SizeF(params.width, params.height));
						maskHelper2.setCropRect(page.getFaceDetectRect(slot.title, new SizeF(pageWidth, pageHeight), viewFlags != null && viewFlags.highlighted));
						maskHelper2.setTargetSize(new SizeF(params.width, params.height));

						maskHelper2.setImageSource(maskHelper.getImageSource());
						maskHelper2.setPhotoPath(photo.findSlot().getPreview());
						maskHelper2.setFrameSize(new SizeF(photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));

						initPhotoFit(slot, photo, maskHelper2);
						if (photo.isUseFaceInfo()) {
							maskHelper2.setMeta(null);

						} else {
							PhotoEditHelperBase.ImageMeta meta = null;
							maskHelper2.applyMeta(meta, false, false);
						}
						initPhotoFit(slot, photo, maskHelper2);

						PhotoEditHelperBase.ImageMeta meta = photo.getImageMeta();
						if (meta != null) {
							// Only one flip is reapplied; horizontal takes precedence when both
							// are set.
							if (meta.flippedH) {
								maskHelper2.flipHorizontal();
							} else if (meta.flippedV) {
								maskHelper2.flipVertical();
							}
							maskHelper2.setRotation(meta.rotation);
							maskHelper2.setFilterEffect(meta.filterEffect);
							maskHelper2.onReset();
							// The photo stores the meta as re-based on the new geometry.
							photo.setImageMeta(maskHelper2.getRawMeta());
						}

						imageView.animateToHelper(maskHelper2, null);
					}
				});

				// Delete-button and delete-image refresh happen in the animation listener for this
				// path.
				return;

			} // otherwise go through

			refreshImageTouchView(imageView, false);
			if (dragMode) updateDeleteButton(slot);
			refreshDeleteImage(slot, matched, matchResult, matchedTemplate);
			return;
		}

		imageView.setTag(slot.title);
		imageView.setPhoto(photo);
		imageView.setGestureEnabled(true);
		imageView.setOnImageTappedListener(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		NonViewAware size = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(imageView));

		// Layout edit mode loads the smaller thumbnail; otherwise the preview.
		String result = isLayoutEditMode ? photo.findSlot().getThumbnail() : photo.findSlot().getPreview();
		loadPhotoImage(slot, params, imageView, photo, size, result, ImageDownloader.Scheme.ofUri(result) == ImageDownloader.Scheme.FILE, false);
	}


	/**
	 * Runs in the background and refreshes a Google Photos item's URLs through the Photos Library
	 * API, saving them on the cart item. It either reloads with the new URL or posts
	 * pageViewCallback.onReady on the UI thread, never both.
	 */
	private void refreshThumbnailUrl(final PhotoSlot slot, final LayoutParams params, final ImageTouchView view, final WDPhoto photo, final NonViewAware size, final String uri, final boolean usePreloadedOptions, final PageViewCallback pageViewCallback) {

		try {
			PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
				@Override
				public void run() {
					// once set, the reload has been handed over and the callback is not posted
					boolean callbackDone = false;
					try {
						GoogleSignInHelper instance = GoogleSignInHelper.getInstance();
						// The token is checked again after ensureValidToken, so a refresh that
						// failed ends here and the caller still gets onReady.
						if (!instance.isTokenFresh()) {
							instance.ensureValidToken();
						}

						CartItem item = photo.findSlot();
						if (item == null) {
							return;
						}

						instance = GoogleSignInHelper.getInstance();
						if (!instance.isTokenFresh()) {
							return;
						}

						// Any early return below falls through to the finally block, which posts
						// onReady on the UI thread so the slot is still deselected and marked
						// loaded.
						String reqUrl = TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems/", item.getPhotoId()).toString();
						JSONObject jsonObject = HttpHelper.get_clouddrive(reqUrl, GoogleSignInHelper.getInstance().getAccessToken(), null);
						if (jsonObject == null) {
							return;
						}

						String baseUrl = jsonObject.getString("baseUrl");
						JSONObject metaInfo = jsonObject.getJSONObject("mediaMetadata");
						String image_w = metaInfo.getString("width");
						String image_h = metaInfo.getString("height");
						// Requests the full original size, e.g. baseUrl plus "=w4032-h3024" when
						// the metadata reports 4032 by 3024.
						String url = TextUtils.concat(baseUrl, "=w", image_w, "-", "h", image_h).toString();

						if (TextUtils.isEmpty(url)) {
							return;
						}

						if (item != null) {
							item.uri = url;
							// Fixed bounding sizes: 800 by 800 for the preview and 256 by 256 for
							// the thumbnail.
							item.preview = TextUtils.concat(baseUrl, "=w" + 800 + "-h" + 800).toString();
							item.thumbnail = TextUtils.concat(baseUrl, "=w" + 256 + "-h" + 256).toString();
							item.save();
						}

						final String newUrl =  isShowThumbnail() ? item.thumbnail : item.preview;
						// The same URL would only fail again, so no retry is made and onReady is
						// posted instead.
						if (TextUtils.equals(uri, newUrl)) { // no retry if same
							return;
						}

						callbackDone = true;
						PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// retry is true, so a second failure on this load ends the slot
								// instead of refreshing the URL again.
								loadPhotoImage(slot, params, view, photo, size, newUrl, usePreloadedOptions, true);
							}
						});

					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (! callbackDone) {
							PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (pageViewCallback != null) {
										pageViewCallback.onReady();
									}
								}
							});
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
