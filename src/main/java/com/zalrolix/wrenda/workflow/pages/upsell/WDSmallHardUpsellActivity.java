/*
 * Shows a full-screen offer to upgrade the books in the cart to the print type named by the
 * current upsell offer, with the customer's own book photo placed in a frame over the offer
 * artwork. onCreate picks a design canvas, frame rectangle and margin offsets from the offer type
 * and device type. It also snapshots each book's print type and quantity, and posts the layout and
 * image loading to run later. Photo placement scales design-pixel coordinates by the on-screen
 * artwork width over the design width, then crops the loaded photo to the frame's aspect.
 * Accepting rewrites each book's print type and opens the upsell cart; declining or a state reset
 * restores the snapshot before leaving. Without an offer item, proceedToOrder either closes the
 * page or opens order confirmation for the first order entry.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.MyDealsManager;
import com.zalrolix.common.CommonImageLoader;
import com.zalrolix.imageloader.core.BitmapDisplayer;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.imageloader.core.ImageSource.ImagePathType;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellItem;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellSelection;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Screen to upsell small hard cover book.
 */
public class WDSmallHardUpsellActivity extends BaseUpsellPaymentActivity {

	/** The design width and height. */
	private static int			designWidth			= 750, designHeight = 1334;
	/** The design frame rects. */
	public Rect[]				frameRects					= {
			new Rect(113, 493, 628, 874), };

	/** The square frame rects. */
	public Rect[]				squareFrameRects = {
				new Rect(132, 531, 594, 990),
		};
	
						
	/** The phone frame rects. */
	public static Rect[]		phoneFrameRects				= { 
								new Rect(146, 1073, 1275, 1904)
	};
	
	/** The square phone frame rects. */
	public static Rect[]		squarePhoneFrameRects		= { 
									new Rect(232, 1023, 1228, 2010),
	};
	
	/** The pad frame rects. */
	public Rect[]				padFrameRects		= { 
											new Rect(334, 766, 1195, 1395),
	};
	
	/** The pad square frame rects. */
	public Rect[]				padSquareFrameRects	= { 
												new Rect(349, 741, 1172, 1558),
	};

	/** The margin offsets. */
	public int[][]				marginOffsets				= { { 0, 0, 0, 4, 0, -5, 0, -6, }, };
	
	/** The square margin offsets. */
	public int[][]				squareMarginOffsets	= { { 2, 3, -4, 3, -3, -5, 2, -4, }, };
	
	/** The phone margin offsets. */
	public static int[][]		phoneMarginOffsets			= { { 0, 0, 0, 11, 0, 0, 0, -3, }, };
	
	/** The square phone margin offsets. */
	public static int[][]		squarePhoneMarginOffsets	= { { 12, 13, -6, 11, -7, -9, 11, 1, }, };
	
	/** The pad margin offsets. */
	public int[][]				padMarginOffsets			= { { 0, 0, 0, 7, 0, -8, 0, -8, }, };
	
	/** The square pad margin offsets. */
	public int[][]				padSquareMarginOffsets		= { { 2, 8, -6, 7, -6, -11, 7, -8, }, };
	
	/** The photo views. */
	private CustomPhotoView[]	photoViews					= new CustomPhotoView[1];
	
	/** The full screen image. */
	private ImageView			fullScreenImage;
	
	/** The navigation image. */
	private ImageView			navigationImage;

	/** The image loader. */
	private ImageLoader			imageLoader					= ImageLoader.getInstance();
	
	/** The network image options. */
	private DisplayImageOptions	networkImageOptions;
	
	/** The file image options. */
	private DisplayImageOptions	fileImageOptions;
	
	/** The controls layout. */
	private View				controlsLayout;
	
	/** Whether the square upgrade is offered. */
	private boolean				isSquareUpgrade				= false;
	
	/** The upsell data. */
	UpsellSelection upsellData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar from the first frame; onResume and onWindowFocusChanged apply
		// further full-screen settings later.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photobook_pcu);

		if (getIntent() != null) {
			// The order id and payment method go into inherited fields; the product extra only
			// decides whether this is the square upgrade, and any other value keeps the standard
			// layout.
			originalOrderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
			paymentMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
			CheckoutFactory.UpsellType upsellType = (CheckoutFactory.UpsellType) getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
			if (upsellType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE) {
				isSquareUpgrade = true;
			}
		}
		
		// Picks the design canvas, frame rectangles and margin offsets for the device. Each rect
		// is in the design's pixel space, one per photo slot, and each margin row holds eight
		// offsets for that slot.
		if(isSquareUpgrade){
			if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
				designWidth = 1440;
				designHeight = 2960;
				frameRects = squarePhoneFrameRects;
				marginOffsets = squarePhoneMarginOffsets;
			} else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
				designWidth = 1536;
				designHeight = 2048;
				frameRects = padSquareFrameRects;
				marginOffsets = padSquareMarginOffsets;
			} else {
				frameRects = squareFrameRects;
				marginOffsets = squareMarginOffsets;
			}
		} else {
			// Non-square offers on devices that are neither PHONE_1x2 nor PAD_3x4 keep frameRects
			// and marginOffsets as initialized and leave the design size untouched.
			if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
				designWidth = 1440;
				designHeight = 2960;
				frameRects = phoneFrameRects;
				marginOffsets = phoneMarginOffsets;
			} else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
				designWidth = 1536;
				designHeight = 2048;
				frameRects = padFrameRects;
				marginOffsets = padMarginOffsets;
			}
		}

		fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
		navigationImage = (ImageView) findViewById(R.id.image_navigation);
		// Only the first photo slot is used; the layout's other three photo views are set GONE so
		// they take no space.
		photoViews[0] = (CustomPhotoView) findViewById(R.id.image_view_1);
		((CustomPhotoView) findViewById(R.id.image_view_2)).setVisibility(View.GONE);
		((CustomPhotoView) findViewById(R.id.image_view_3)).setVisibility(View.GONE);
		((CustomPhotoView) findViewById(R.id.image_view_4)).setVisibility(View.GONE);
		controlsLayout = findViewById(R.id.layout_ctrls);

		// Network images are cached in memory and on disk, while the file options below skip the
		// disk cache. Both decode as RGB_565 and downsample by powers of two.
		networkImageOptions = new DisplayImageOptions.Builder().setEmptyImage(R.drawable.ic_empty).setErrorImage(R.drawable.ic_error)
				.cacheInMemory(true).resetViewBeforeLoading(false).cacheOnDisk(true).considerExifParams(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer())
				.setImageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		fileImageOptions = new DisplayImageOptions.Builder().setEmptyImage(R.drawable.ic_empty).setErrorImage(R.drawable.ic_error).cacheInMemory(true)
				.resetViewBeforeLoading(false).cacheOnDisk(false).considerExifParams(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer())
				.setImageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		// Target size for the offer artwork is the full design size, or half of each side on
		// low-memory devices, e.g. 1440 x 2960 becomes 720 x 1480.
		int halfWidth=designWidth; int halfHeight=designHeight;
		if (PurpleRainApp.isLowMemoryDevice) {
			halfWidth = designWidth / 2;
			halfHeight = designHeight / 2;
		}

		UpsellItem offerItem = null;
		// Only the first item of the current offer is shown. With no offer or no items, the page
		// hands off to proceedToOrder and returns, so the buttons, cart snapshot and timer below
		// are skipped.
		upsellData = UpsellManager.getInstance().getCurrentOffer();
		if (upsellData != null &&upsellData.getItems()!=null && upsellData.getItems().size()>0) {
			offerItem = (UpsellItem) upsellData.getItems().get(0);
		}
		if (offerItem == null) {
			proceedToOrder(true);
			return;
		}

		final UpsellItem offerItemFinal = offerItem;
		final int halfWidthFinal=halfWidth; int halfHeightFinal=halfHeight;
		// Posted to the main thread's queue, so this work runs only after onCreate and the rest of
		// the current message have finished.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				layoutAndLoadPhotos();
				
				// set bottom banner area
				CommonImageLoader.getInstance().displayImage(UpsellManager.getInstance().getCurrentOffer().getBannerUrl(), null, navigationImage, -1, new CommonImageLoader.ImageLoadListener() {
					
					@Override
					public void onLoadingCompleted(String uri, View view, Bitmap bm) {
						RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
						
						// Sizes the banner to the full screen width while keeping the bitmap's
						// aspect, e.g. a 750 x 200 banner on a 1080-pixel-wide screen gets height
						// 1080 * 200 / 750 = 288, and FIT_XY fills exactly that box. A null bitmap
						// leaves the params unchanged.
						if(bm!=null){
							DisplayMetrics dm = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(dm);
							params.height=dm.widthPixels*bm.getHeight()/bm.getWidth();
							navigationImage.setLayoutParams(params);
							navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						
					}
				});
				// The artwork is decoded at the size chosen above; the frame rectangles are in
				// this artwork's design coordinates.
				CommonImageLoader.getInstance().displayImage(offerItemFinal.getPortraitImage(), new ImageSize(halfWidthFinal, halfHeightFinal), fullScreenImage, -1, null);
				
			}
		});
		controlsLayout.setVisibility(View.VISIBLE);		
		AppCompatButton buy = (AppCompatButton) controlsLayout.findViewById(R.id.button_personalize);
		// Hex colours from the offer override the button's text colour and background tint; empty
		// values keep the layout's styling.
		if (!TextUtils.isEmpty(offerItem.getButtonTitleColor())){
			buy.setTextColor(DisplayUtils.colorWithHexString(offerItem.getButtonTitleColor()));			
		}
		if (!TextUtils.isEmpty(offerItem.getButtonColor())){
			ViewCompat.setBackgroundTintList(buy, ColorStateList.valueOf(DisplayUtils.colorWithHexString(offerItem.getButtonColor())));
		}
		
		buy.setText(R.string.TXT_HC_SMALLHARDUPGRADE);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting rewrites every book in the cart to the print type named by the offer's
				// upgrade key, keeping each book's quantity. With an empty cart the tap does
				// nothing, not even reporting the choice.
				ArrayList<PBCart.BookItem> books = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItems();
				if (books != null && books.size() > 0) {
					for (PBCart.BookItem bi : books) {
						String id = bi.getBookId();						
						PBCart.getInstance().setBookPrint(id, PhotoBook.PrintType.fromString(offerItemFinal.getUpgradeKey()), bi.getQuantity());
					}

					// The choice is reported before moving to the upsell cart page.
					UpsellManager.getInstance().sendChoice("VIEWINSTORE");
					goToUpsellShoppingCart();
				}
			}
		});

		TextView nothanks = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
		nothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		nothanks.getPaint().setAntiAlias(true);
		nothanks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cart is restored to the snapshot from addUpsellToCart before the decline
				// flow runs.
				revertCartItems();
				declineUpsell();
			}
		});
		// Takes the snapshot of each book's print type and quantity that revertCartItems restores;
		// it runs before either button can be pressed, since click listeners only fire after
		// onCreate returns.
		this.addUpsellToCart();
		
		// start timer for upsell page
		UpsellTimer.getInstance().start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A reset from the base class undoes the cart changes and runs the same decline path as the
	 * no-thanks link.
	 */
	@Override
	protected void resetUpsellState() {
		super.resetUpsellState();
		revertCartItems();
		declineUpsell();
	}
	
	/**
	 * Decline the upsell offer.
	 */
	public void declineUpsell() {
		// The timer started in onCreate is cancelled first. With fromMyDeals set the page just
		// closes without reporting a choice. Otherwise NOTHANKS is sent; pending deals then start
		// a new order and clear the upsell callback, and only without deals does it leave upsell
		// mode through leaveUpsellCallback.
		UpsellTimer.getInstance().cancel();
		if (fromMyDeals) {
			finish();
		} else {			
			UpsellManager.getInstance().sendChoice("NOTHANKS");
			if (MyDealsManager.getInstance().hasDeals()) {
				UpsellFlowManager.getInstance().startNewOrder(this);
				UpsellManager.getInstance().setCallback((UpsellManager.UpsellCallback) null);
				return;
			}
			
			UpsellManager.getInstance().leaveUpsellModeAndNotify(leaveUpsellCallback);
		}
	}

	/**
	 * Confirm order.
	 */
	private void proceedToOrder(boolean isNow) {
		UpsellTimer.getInstance().cancel();		
		try {
			if (!fromMyDeals) {
				// isNow is true when no offer item exists; then the page just finishes if offers
				// remain and isShowAfterNoThanks holds. With isNow false, any remaining offer is
				// enough to just finish.
				if (isNow && UpsellManager.getInstance().hasOffers() && UpsellManager.getInstance().isShowAfterNoThanks()) {
					// offers remain; just close this page
				} else if (!isNow && UpsellManager.getInstance().hasOffers()){
					// offers remain; just close this page
				} else {
					// No offers left to show, so order confirmation opens for the first order
					// entry. An empty order list, or pending deals handed to startNewOrder, return
					// early without this method calling finish.
					String shipping = CartOrderManager.getInstance().getShippingMethodId();
					List<CartOrderManager.OrderEntry> orderEntries = CartOrderManager.getInstance().getOrderList();
					if (orderEntries == null || orderEntries.size() <= 0) {
						return;
					}
					
					if (MyDealsManager.getInstance().hasDeals()) {
						UpsellFlowManager.getInstance().startNewOrder(this);
						return;
					}
					
					// Only the first entry is passed on; its reference, cart summary and title
					// plus the current shipping method id go in as extras.
					CartOrderManager.OrderEntry entry = (CartOrderManager.OrderEntry) orderEntries.get(0);
					Intent intent = new Intent(this, OrderConfirmActivity.class);
					intent.putExtra("orderInfo", entry.getOrderRef());
					intent.putExtra("OrderSummary", entry.getShoppingCart());
					intent.putExtra("ShippingMethod", shipping);
					intent.putExtra("PayMethod", entry.getOrderTitle());
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			}
				// Reached in both remaining-offer cases and after starting the confirmation
				// screen.
				finish();
				
			} else {
				finish();
			}
		} catch (Exception e) {
			// Any exception here is only logged, so finish may not have been called.
			PhotobookLogger.sendExceptionToGA(e);
		}
	}
	
	/**
	 * Layout image views and load photos.
	 */
	private void layoutAndLoadPhotos() {
		// Uses the first book in the cart, falling back to PhotoBookManager's current book; with
		// neither, nothing is laid out or loaded.
		PhotoBook book = PBCart.getInstance().getFirstPhotoBook();
		if (book == null) {
			book = PhotoBookManager.getInstance().getCurrentBook();
		}
		
		if (book == null) {
			return;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// height and width are the shorter and longer screen sides, whatever the orientation.
		final int height = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels; // shorter screen side
		final int width = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels; // longer screen side
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
		
		// The artwork is as wide as the shorter side and keeps the design ratio, e.g. a 1080-pixel
		// short side on a 750 x 1334 canvas gives height 1080 * 1334 / 750 = 1920 after integer
		// division.
		params.width=Math.min(height, width);
		params.height = params.width * designHeight / designWidth;
		fullScreenImage.setLayoutParams(params);
		
		RelativeLayout.LayoutParams navParams = (android.widget.RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
		// The banner's top margin is a per-locale offset in design pixels, larger on PAD_3x4,
		// converted by params.height / designHeight; e.g. the default 200 with height 1920 on a
		// 1334 canvas gives 287.
		if (AppStrings.isFR() || (AppStrings.isBE()&&AppStrings.isLaunguageFR())) {
			navParams.topMargin = params.height * (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 ? 270 : 170) / designHeight;
			
		} else if (AppStrings.isES()) {
			navParams.topMargin = params.height * (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 ?  270 : 150) / designHeight;
			
		}else if (AppStrings.isIT()) {
			navParams.topMargin = params.height * (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 ? 300:  150) / designHeight;
			
		} else if (AppStrings.isDE()||AppStrings.isAT()) {
			navParams.topMargin = params.height * (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 ? 300 : 130) / designHeight;
			
		} else {
			navParams.topMargin = params.height * (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 ? 300 : 200) / designHeight;
		}
		
		if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
			// On PHONE_1x2 the margin is multiplied by 2.3, and the compound assignment truncates
			// back to int.
			navParams.topMargin *=2.3f;
		}
		
		// A smart offer replaces the computed margin with its own value, ignoring locale and
		// device.
		if(upsellData != null && upsellData.isSmart()) {//adjust top margin for smart offer
			navParams.topMargin = upsellData.getTopMargin();
		}
		
		navigationImage.setLayoutParams(navParams);
		
		final Multimap<String, Integer> uriMap = HashMultimap.create();
		final File bookFile = book.getPhotoFile(book.getBookId());
		List<CartItem> images=book.getFirstPage().getPhotoItems();
		String uri=bookFile==null?"":bookFile.getPath();
		if(bookFile==null){
			if(images!=null&&images.size()>0){
				uri=images.get(0).getPreview();
			}
		}
		// Runs once, for slot 0; uriMap records which slots use each uri so the listener can fill
		// every slot showing that image.
		for (int i = 0; i < 1; i++) {
			final int j = i;
			if (bookFile != null) {
				uri = "file://" + uri;
			}
			uriMap.put(uri, i);

			// Local files use the options without disk caching; any other uri uses the network
			// options.
			boolean isFileType = 
			ImagePathType.ofUri(uri) == ImagePathType.FILE;
			imageLoader.loadImage(uri, isFileType ? fileImageOptions : networkImageOptions, new ImageLoadingListener2() {
				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					showCroppedPhoto(loadedImage, params, j);
					Collection<Integer> indexes = uriMap.get(imageUri);
					for (Integer index : indexes) {
						showCroppedPhoto(loadedImage, params, index);
					}

				}
			});
		}
	}

	/**
	 * Show cropped photo on image view.
	 * 
	 * @param bitmap
	 *            the bitmap
	 * @param params
	 *            the params
	 * @param index
	 *            the index
	 */
	private void showCroppedPhoto(Bitmap bitmap, FrameLayout.LayoutParams params, int index) {
		if (bitmap == null)
			return;

		// crop the photo
		Bitmap newBitmap = bitmap;
		// Frames are stored in design pixels and scale maps them onto the on-screen artwork. E.g.
		// width 1080 on a 750 canvas gives scale 1.44, so rect (113, 493, 628, 874) becomes left
		// 162, top 709, size 741 x 548 after truncation.
		final float scale = (float) params.width / (float) designWidth;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) photoViews[index].getLayoutParams();
		lp.leftMargin = (int) (frameRects[index].left * scale);
		lp.topMargin = (int) (frameRects[index].top * scale);
		lp.width = (int) (frameRects[index].width() * scale);
		lp.height = (int) (frameRects[index].height() * scale);
		photoViews[index].setLayoutParams(lp);

		// Slots 2 and 3 skip cropping; with a single slot here, slot 0 is always cropped to the
		// frame's aspect.
		if (index != 2 && index != 3) {
			// Frame wider than the photo keeps the full width and cuts the height from the top.
			// E.g. a 741 x 548 frame on a 1000 x 1000 photo gives ratio about 1.35 and cropH 739,
			// keeping the top 1000 x 739.
			if ((float) lp.width / (float) lp.height > (float) bitmap.getWidth() / (float) bitmap.getHeight()) {
				float ratio = (float) bitmap.getWidth() / (float) lp.width;
				int cropW = bitmap.getWidth();
				int cropH = (int) (lp.height * ratio);
				if (cropH > bitmap.getHeight()) {
					cropH = bitmap.getHeight();
				}
				// If cropping throws or runs out of memory, newBitmap is still the original and
				// the uncropped photo is shown; only exceptions are logged.
				try {
					newBitmap = Bitmap.createBitmap(bitmap, 0, 0, cropW, cropH);
				} catch (Exception e) {
					PhotobookLogger.sendExceptionToGA(e);
				} catch (OutOfMemoryError e) {

				}
			} else {
				// Otherwise the full height is kept and a horizontally centred strip is taken,
				// with cropW capped at the bitmap width so cropLeft cannot go negative.
				float ratio = (float) bitmap.getHeight() / (float) lp.height;
				int cropW = (int) (lp.width * ratio);
				if (cropW > bitmap.getWidth()) {
					cropW = bitmap.getWidth();
				}
				int cropH = bitmap.getHeight();
				int cropLeft = (bitmap.getWidth() - cropW) / 2;
				if (cropLeft < 0) {
					cropLeft = 0;
				}
				try {
					newBitmap = Bitmap.createBitmap(bitmap, cropLeft, 0, cropW, cropH);
				} catch (Exception e) {
					PhotobookLogger.sendExceptionToGA(e);
				} catch (OutOfMemoryError e) {

				}
			}
		}

		if (newBitmap != null) {
			bitmap = newBitmap;
		}

		// draw the photo with margins
		photoViews[index].setScaleType(ImageView.ScaleType.MATRIX);
		// The whole cropped bitmap is the source; each of the slot's eight margin offsets is
		// scaled by the same factor as the frame before the view switches to frame mode.
		photoViews[index].setSrcRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
		float[] margins = new float[marginOffsets[index].length];
		for (int i = 0; i < margins.length; i++) {
			margins[i] = scale * marginOffsets[index][i];
		}
		photoViews[index].setDstMargins(margins);
		photoViews[index].setPhotoFrameMode(true);
		photoViews[index].setImageBitmap(bitmap);
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplies immersive sticky full-screen flags each time the window regains focus, hiding
		// the status and navigation bars while keeping the layout stable.
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen as pcu on every resume and hides the status bar again.
		reportScreenEntered("pcu");
		DisplayUtils.hideStatusBar(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCustomAction() {
		
	}
	
	/**
	 * Add upsell cart to books.
	 */
	private void addUpsellToCart(){
		// Copies each book's current print type and quantity into its upsell fields, which
		// revertCartItems later compares against.
		ArrayList<PBCart.BookItem> books = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItems();
		if (books != null && books.size() > 0) {
			for (PBCart.BookItem bi : books) {
				String id = bi.getBookId();
				PBCart.getInstance().setUpsellPrint(id, bi.getPrintType(), bi.getQuantity());
			}
		}
	}
	
	/**
	 * Revert cart items.
	 */
	private void revertCartItems(){
		ArrayList<PBCart.BookItem> books = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItems();
		if (books != null && books.size() > 0) {
			for (PBCart.BookItem bi : books) {
				String id = bi.getBookId();
				// Only books whose print type or quantity differ from the snapshot are written
				// back, using the snapshot values.
				if (bi.getPrintType() != bi.getUpsellPrintType()||bi.getUpsellQuantity()!=bi.getQuantity()) {
					PBCart.getInstance().setBookPrint(id, bi.getUpsellPrintType(), bi.getUpsellQuantity());
				}
			}
		}
	}
	
	/**
	 * Back does nothing; the page is left through its buy or decline controls and the flows they
	 * start.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}
}
