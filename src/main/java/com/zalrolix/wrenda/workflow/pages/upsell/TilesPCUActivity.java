/*
 * Shows an upsell screen: a full-screen background image from the current offer, a banner image
 * above it, and four tiles filled with photos from the user's active book, each cropped and placed
 * at fixed spots on the background. onCreate reads the offer, picks the design size and builds one
 * tile view per rect, then starts the banner load, the background load and, through layoutPhotos,
 * one photo load per tile. Each tile load ends in a callback that builds an edit helper and hands
 * off to placeTilePhoto. tileRects, tileOffsets, designWidth and designHeight share one
 * design-pixel space, and every on-screen position is that value times the screen-to-design width
 * ratio. Leaving goes through openNextScreen or, when opened from the deals list, finish.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsManager;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.zalrolix.imageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellItem;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellSelection;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TilesPCUActivity extends BaseUpsellPaymentActivity {

    /**
     * Tile windows in design pixels of the default 750 by 1334 background, one Rect per tile, in
     * the same order as tileOffsets and photoViews.
     */
    public static Rect[] tileRects = new Rect[] {
            new Rect(124, 433, 389, 720),
            new Rect(402, 460, 637, 728),
            new Rect(129, 741, 392, 1022),
            new Rect(406, 750, 644, 1015)
    };
    /**
     * Per-tile margins in design pixels, eight per tile, scaled by the same ratio as tileRects in
     * placeTilePhoto and passed to the tile view as destination margins.
     */
    public static int[][] tileOffsets = new int[][] {
            {5, -1, -1, -9, -2, -3, -2, -4},
            {0, 0, 3, -12, -1, -1, 0, 19},
            {0, 0, 3, -3, -3, -13, -6, 6},
            {3, 2, 5, -4, -4, -11, -6, 5}
    };

    // Tile positions and margins for the taller phone and the tablet backgrounds
    static {
        // Runs once when the class loads, so the device type read here fixes the tile geometry for
        // the whole process; any other device type keeps the default arrays above.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
            // Rects for the PHONE_1x2 background, which the fallback in onCreate sizes at 1440 by
            // 2960 design pixels.
            tileRects = new Rect[] {
                    new Rect(252, 1025, 758, 1572),
                    new Rect(779, 1074, 1226, 1578),
                    new Rect(258, 1603, 764, 2142),
                    new Rect(783, 1623, 1232, 2123)
            };
            tileOffsets = new int[][] {
                    {7, -2, 4, -24, -9, -11, -9, 42},
                    {0, 0, 6, -8, -5, -2, 0, 38},
                    {2, 5, 4, -5, -6, -26, -11, 15},
                    {4, 4, 13, -3, -4, -17, -4, 14}
            };
        } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            // Rects for the PAD_3x4 background, which the fallback in onCreate sizes at 1536 by
            // 2048 design pixels.
            tileRects = new Rect[] {
                    new Rect(258, 549, 765, 1101),
                    new Rect(794, 597, 1245, 1111),
                    new Rect(262, 1137, 776, 1680),
                    new Rect(800, 1159, 1255, 1664)
            };
            tileOffsets = new int[][] {
                    {6, 0, 0, -20, -4, -4, -4, 42},
                    {4, 4, 4, 10, -4, 2, 0, 36},
                    {4, 2, 7, 0, -6, -20, -11, 12},
                    {2, 0, 8, -4, -6, -16, -6, 8}
            };
        }
    }

    /**
     * Background image view, sized in layoutPhotos to the screen's short side and brought in front
     * of the tile views in onCreate.
     */
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private View controlsLayout;
    /**
     * Design size of the background that tileRects are measured in; replaced in onCreate by the
     * offer's background size or a per-device fallback.
     */
    private float designWidth = 750;
    private float designHeight = 1334;
    /**
     * Banner top offset in design pixels, read from the offer only when it is smart; scaled to the
     * on-screen background height when used.
     */
    private int topOffset = 0;
    /**
     * Replaced in onCreate by tileRects.length, so the arrays decide how many tiles exist.
     */
    private int tileCount = 4;
    /**
     * One view per tile, indexed like tileRects; each is added to the frame layout before the
     * background is brought to the front.
     */
    private CustomPhotoView[] photoViews;
    /**
     * Load options for non-file URIs; differ from localOptions in two boolean builder flags and
     * use IN_SAMPLE_POWER_OF_2 scaling instead of NONE_SAFE.
     */
    private DisplayImageOptions remoteOptions;
    private DisplayImageOptions localOptions;


    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is created first; cartType and paymentMode are set right after it.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        cartType = CheckoutFactory.UpsellType.UPSELL_TILES;
        paymentMode = CheckoutFactory.CheckoutType.UPSELL;

        if (getIntent() != null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            originalOrderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            paymentMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
        }

        // Enters upsell mode before the offer is read; openNextScreen leaves it again on every
        // path through it.
        UpsellManager.getInstance().enterUpsellMode(originalOrderId);
        setContentView(R.layout.activity_tiles_pcu);

        fullScreenImage = (ImageView)findViewById(R.id.image_full_screen);
        navigationImage = (ImageView)findViewById(R.id.image_navigation);
        controlsLayout = findViewById(R.id.layout_ctrls);

        // A missing offer or first item ends the screen at once through openNextScreen, before any
        // view is wired.
        final UpsellSelection upSell = UpsellManager.getInstance().getCurrentOffer();
        if (upSell == null) {
            openNextScreen(true);
            return;
        }

        final UpsellItem item = (UpsellItem) upSell.getItems().get(0);
        if (item == null) {
            openNextScreen(true);
            return;
        }
        // The background size is cast to int first, so a fractional width such as 749.6 becomes
        // 749.
        designWidth = (int)item.getBackgroundSize().width;
        designHeight  = (int)item.getBackgroundSize().height;
        // A zero in either dimension means no usable size; the fallback picks the design size
        // matching the device's tileRects, and any other device gets 750 by 1334.
        if (designWidth == 0 || designHeight == 0) {
            if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
                designWidth = 1536;
                designHeight = 2048;
            } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
                designWidth = 1440;
                designHeight = 2960;
            } else {
                designWidth = 750;
                designHeight = 1334;
            }
        }
        if (upSell.isSmart()) {
            topOffset = upSell.getTopMargin();
        }


        // Photo views must exist before layoutPhotos, since its load callbacks index into
        // photoViews.
        tileCount = tileRects.length;
        photoViews = new CustomPhotoView[tileCount];
        FrameLayout tileLayout = (FrameLayout) findViewById(R.id.frame_layout);
        for (int index = 0; index < tileCount; index++) {
            photoViews[index] = new CustomPhotoView(this);
            tileLayout.addView(photoViews[index]);
        }

        // Moves the background above the tile views just added, so it draws over them in the frame
        // layout.
        fullScreenImage.bringToFront();

        // Counts as seen as soon as the offer has an item, before any image has loaded.
        reportChoice("SEEN");

        // Remote images are decoded with power-of-two subsampling; local files use localOptions
        // below.
        remoteOptions = new DisplayImageOptions.Builder()
                .a(R.drawable.ic_empty)
                .b(R.drawable.ic_error)
                .a(true)
                .b(true)
                .c(true)
                .d(true)
                .a(Bitmap.Config.RGB_565)
                .a(new SimpleBitmapDisplayer())
                .a(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .a();

        localOptions = new DisplayImageOptions.Builder()
                .a(R.drawable.ic_empty)
                .b(R.drawable.ic_error)
                .a(true)
                .b(false)
                .c(false)
                .d(true)
                .a(Bitmap.Config.RGB_565)
                .a(new SimpleBitmapDisplayer())
                .a(ImageScaleType.NONE_SAFE)
                .a();

        // Needs the option sets above, since each tile load picks one of them by URI type.
        layoutPhotos();

        // On PAD_3x4 the banner starts 80 dp down; the banner load callback below replaces this
        // margin once the image arrives.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
            layoutParams.topMargin = PageViewUtils.dipToPixels(80);
        }

        // The callback keeps the banner full screen width with the loaded image's aspect ratio,
        // for example 1080 pixels wide over a 750 by 200 image gives 1080 * 200 / 750 = 288 pixels
        // high.
        com.zalrolix.common.ImageLoader.getInstance().displayImage(UpsellManager.getInstance().getCurrentOffer().getBannerUrl(), navigationImage, new com.zalrolix.common.ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();

                // A smart offer's top margin is used in raw pixels; otherwise topOffset is scaled
                // to the background height, for example 1920 * 100 / 1334 = 143.
                if (upSell.isSmart()) {
                    layoutParams.topMargin = upSell.getTopMargin();
                } else {
                    layoutParams.topMargin = (int)(frameLayoutParams.height * topOffset / designHeight);
                }

                // Without a bitmap only the top margin changes and the width and height stay as
                // the layout gave them.
                if (loadedImage != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int sidePadding = 0;
                    layoutParams.width = metrics.widthPixels - sidePadding * 2;
                    layoutParams.height = layoutParams.width * loadedImage.getHeight() / loadedImage.getWidth();
                    layoutParams.leftMargin = sidePadding;
                    layoutParams.rightMargin = sidePadding;
                }
                navigationImage.setLayoutParams(layoutParams);
                navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        // Decodes the background at its design size; layoutPhotos has already sized the view.
        com.zalrolix.common.ImageLoader.getInstance().displayImage(item.getPortraitImage(), new ImageSize((int) designWidth, (int) designHeight), fullScreenImage, -1, null);

        controlsLayout.setVisibility(View.VISIBLE);
        // Only DEFAULT devices with a 16/10 ratio get the 8 dp bottom margin on the controls.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.DEFAULT &&
                "16/10".equals(DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()).getRatio())) {
            ((ViewGroup.MarginLayoutParams) controlsLayout.getLayoutParams()).bottomMargin = PageViewUtils.dipToPixels(8);
        }

        // The button text and tint come from the item when set; otherwise the layout's values
        // stay.
        Button pablizeButton = (Button) controlsLayout.findViewById(R.id.button_personalize);
        if (!TextUtils.isEmpty(item.getButton())) {
            pablizeButton.setText(item.getButton());
        }
        if (!TextUtils.isEmpty(item.getButtonBackgroundColor())) {
            ColorStateList colorStateList = ColorStateList.valueOf(DisplayUtils.colorWithHexString(item.getButtonBackgroundColor()));
            ViewCompat.setBackgroundTintList(pablizeButton, colorStateList);
        }
        // Reports the choice and leaves the upsell flow first, then opens the store link; the
        // item's external URL wins over the string resource.
        pablizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                reportChoice("VIEWINSTORE");
                openNextScreen(false);

                String webLink = AppStrings.getString(R.string.LINK_PHOTOTILES_APP_STORE);
                if (!TextUtils.isEmpty(item.getExternalUrl())) {
                    webLink = item.getExternalUrl();
                }
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                // A missing market or browser app is only logged, so the tap still counts as
                // VIEWINSTORE.
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.e(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
                }
            }
        });

        TextView textNoThanks = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);
        if (!TextUtils.isEmpty(item.getNoThanksColor())) {
            // An unparsable colour string is caught here, leaving the layout's colour.
            try {
                textNoThanks.setTextColor(DisplayUtils.colorWithHexString(item.getNoThanksColor()));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        textNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textNoThanks.getPaint().setAntiAlias(true);
        // From the deals list the offer is marked unavailable and the screen just finishes, with
        // no NOTHANKS report; otherwise the choice is reported and the flow moves on.
        textNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                if (fromMyDeals) {
                    UpsellManager.getInstance().onAvailabilityChanged(false);
                    finish();
                } else {
                    reportChoice("NOTHANKS");
                    openNextScreen(true);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs the display event only when the offer and its first item exist.
        UpsellSelection upSell = UpsellManager.getInstance().getCurrentOffer();




        if (upSell != null) {
            UpsellItem item = (UpsellItem) upSell.getItems().get(0);



            if (item != null) {
                AmplitudeTracker.PCADisplayed("Photo Tiles",item.getId());

            }
        }


    }



    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the display event in onStart.
        AmplitudeTracker.PCAHidden();




    }

    @Override
    protected void releaseDrawer() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        reportScreenEntered("pcu");
        // Checks the offer again each time the screen comes back and leaves when it is gone or its
        // item has no portrait image; any exception here is printed and the screen stays.
        try {
            UpsellSelection upSell = UpsellManager.getInstance().getCurrentOffer();
            if (upSell == null) {
                openNextScreen(true);
                return;
            }

            UpsellItem item = (UpsellItem) upSell.getItems().get(0);
            if (item == null) {
                openNextScreen(true);
                return;
            }
            if (TextUtils.isEmpty(item.getPortraitImage())) {
                openNextScreen(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves upsell mode, then either opens order confirmation for the first cart order or, while
     * the deals manager is active, starts a new order through the upsell flow. With no orders
     * nothing else happens, and any exception is printed and reported.
     */
    private void openNextScreen(boolean answer) {
        try {
            UpsellManager.getInstance().leaveUpsellModeAndNotify(null);
            String shipMethod = CartOrderManager.getInstance().getShippingMethodId();
            LinkedList<CartOrderManager.OrderEntry> orders = CartOrderManager.getInstance().getOrderList();
            if (orders != null && orders.size() > 0) {
                if (!MyDealsManager.getInstance().isActive()) {
                    // Always the first order in the list; its reference, cart, title and the
                    // shared shipping method go into the intent.
                    int curTabIndex = 0;
                    CartOrderManager.OrderEntry curOrder = orders.get(curTabIndex);
                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("orderInfo", curOrder.getOrderRef());
                    intent.putExtra("OrderSummary", curOrder.getShoppingCart());
                    intent.putExtra("ShippingMethod", shipMethod);
                    intent.putExtra("PayMethod", curOrder.getOrderTitle());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    UpsellFlowManager.getInstance().startNewOrder(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Prefers the first book in the cart and falls back to the book being edited; null when
     * neither exists.
     */
    private PhotoBook getActiveBook() {
        PhotoBook book = CartOrderManager.getInstance().getPBCart().getFirstPhotoBook();
        if (book == null)
            book = PhotoBookManager.getInstance().getCurrentBook();

        if (book == null)
            return null;

        return book;
    }

    /**
     * Sizes the background, places the banner and starts one photo load per tile. With no book the
     * background keeps its layout size and no tiles load; with a book but no photo items only the
     * background and banner are placed.
     */
    private void layoutPhotos() {
        PhotoBook book = getActiveBook();
        if (book == null)
            return;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The short side of the screen is the background width, so a 1080 by 2340 screen gives
        // 1080 in either orientation.
        int fullWidth = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        FrameLayout.LayoutParams bannerParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        bannerParams.width = fullWidth;
        // Keeps the design aspect ratio: 1080 * 1334 / 750 = 1920.96, truncated to 1920.
        bannerParams.height = (int) (bannerParams.width * designHeight / designWidth);
        fullScreenImage.setLayoutParams(bannerParams);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        layoutParams.topMargin = (int) (bannerParams.height * topOffset / designHeight);
        navigationImage.setLayoutParams(layoutParams);

        List<CartItem> lineItems = book.collectPhotoItems();
        if (lineItems == null || lineItems.size() == 0)
            return;

        // When there are fewer photo items than tiles, the last item fills the rest; two items
        // over four tiles give items 0, 1, 1, 1.
        for (int i = 0; i < tileCount; ++ i) {
            CartItem lineItem;
            if (i >= lineItems.size())
                lineItem = lineItems.get(lineItems.size() - 1);
            else
                lineItem = lineItems.get(i);

            // Searches every page for the photo whose id matches the line item; the labelled break
            // stops at the first match across all pages.
            final List pages = book.getPages();
            WDPage page = null;
            WDPhoto photo = null;
            if (pages != null)
            out:
            for (int k = 0; k < pages.size(); ++ k) {
                if (pages.get(k) == null)
                    continue;

                final List<WDPhoto> photos = ((WDPage) pages.get(k)).getPhotos();
                for (int j = 0; photos != null && j < photos.size(); ++j) {
                    photo = photos.get(j);
                    if (lineItem != null && photo != null && TextUtils.equals(lineItem.getItemId(), photo.getPhotoId())) {
                        page = (WDPage) pages.get(k);
                        break out;
                    }
                }
            }

            // Both must be set; when nothing matches, photo holds the last photo checked but page
            // stays null, so the tile is skipped and its view keeps its initial state.
            if (page != null && photo != null) {
                loadTilePhoto(page, photo, i, bannerParams);
            }
        }
    }

    /**
     * Loads one tile's photo at the tile's on-screen size and, on success, builds the crop helper
     * and places the result.
     */
    private void loadTilePhoto(final WDPage page, final WDPhoto photo, final int index, final FrameLayout.LayoutParams bannerParams) {
        String imageUrl = photo.findSlot().getUri();
        com.zalrolix.imageloader.core.ImageSource.ImagePathType pathType = com.zalrolix.imageloader.core.ImageSource.ImagePathType.ofUri(imageUrl);
        // File URIs use localOptions; every other path type uses remoteOptions.
        boolean filePath = pathType == com.zalrolix.imageloader.core.ImageSource.ImagePathType.FILE;

        // On-screen pixels per design pixel, for example 1080 / 750 = 1.44; tile 0 at 265 by 287
        // design pixels loads at 381 by 413.
        final float ratio = bannerParams.width / designWidth;
        final int imageWidth = (int)(tileRects[index].width() * ratio);
        final int imageHeight = (int)(tileRects[index].height() * ratio);

        com.zalrolix.common.ImageLoader.getInstance().loadImage(imageUrl, new ImageSize(imageWidth, imageHeight), filePath ? localOptions : remoteOptions, null, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                // Runs later on the loader's callback, so photoViews and bannerParams must still
                // refer to this screen's views.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)photoViews[index].getLayoutParams();
                params.width = imageWidth;
                params.height = imageHeight;
                PageEditHelper editHelper = createEditHelper(bitmap, page, photo, params.width, params.height);
                placeTilePhoto(bitmap, bannerParams, index, editHelper);
            }
        });
    }

    /**
     * Builds a crop helper for one tile on the page returned by duplicatePage, with the face
     * override flag set on that page. Source, target and crop sizes are all the tile size, while
     * the image source and frame size use the decoded bitmap's size.
     */
    private PageEditHelper createEditHelper(Bitmap bitmap, WDPage page, WDPhoto photo, int imageWidth, int imageHeight) {
        WDPage cropPage = page.duplicatePage();
        cropPage.setFaceOverrideFlag(true);
        PageEditHelper editHelper = new PageEditHelper();

        editHelper.setPage(cropPage);
        editHelper.setSourceSize(new SizeF(imageWidth, imageHeight));
        // Crop area is the face detection rectangle of the photo's slot, worked out for the tile
        // size.
        editHelper.setCropRect(cropPage.getFaceDetectRect(photo.getSlot(), new SizeF(imageWidth, imageHeight), false));
        editHelper.setTargetSize(new SizeF(imageWidth, imageHeight));
        editHelper.setImageSource(new PhotoEditHelperBase.ImageSource(photo.findSlot().getItemId(), bitmap.getWidth(), bitmap.getHeight()));
        editHelper.setPhotoPath(photo.findSlot().getUri());
        editHelper.setFrameSize(new SizeF(bitmap.getWidth(), bitmap.getHeight()));
        editHelper.setMeta(photo.getImageMeta());
        // Runs only after every size, crop, source, path and meta is set, so the reset sees the
        // whole setup.
        editHelper.onReset();

        return editHelper;
    }

    /**
     * Positions one tile view from its design rect and renders the cropped photo into it. A null
     * bitmap leaves the tile as it was.
     */
    private void placeTilePhoto(Bitmap bitmap, FrameLayout.LayoutParams bannerParams, int index, PageEditHelper editHelper) {
        if (bitmap == null)
            return;

        float ratio = bannerParams.width / designWidth;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)photoViews[index].getLayoutParams();
        // Same ratio as the load, so tile 0 with ratio 1.44 sits at left 178, top 623, size 381 by
        // 413.
        layoutParams.leftMargin = (int) (tileRects[index].left * ratio);
        layoutParams.topMargin = (int) (tileRects[index].top * ratio);
        layoutParams.width = (int) (tileRects[index].width() * ratio);
        layoutParams.height = (int) (tileRects[index].height() * ratio);
        photoViews[index].setLayoutParams(layoutParams);

        // Scales each of the tile's eight offsets, for example 5 * 1.44 = 7.2 for tile 0's first
        // margin.
        float[] margins = new float[tileOffsets[index].length];
        for (int i = 0; i < tileOffsets[index].length; ++ i) {
            margins[i] = tileOffsets[index][i] * ratio;
        }

        photoViews[index].setScaleType(ImageView.ScaleType.MATRIX);
        // With a helper, the photo is drawn once through the crop matrix, snapshotted at tile
        // size, and the snapshot replaces the bitmap, so later drawing needs no matrix.
        if (editHelper != null) {
            photoViews[index].setImageBitmap(bitmap);
            PhotoEditHelperBase.ImageMeta meta = editHelper.getMeta();
            final Matrix matrix = new Matrix(editHelper.buildMatrix(meta));
            photoViews[index].setImageMatrix(matrix);
            // Render the cropped photo once, then show the rendered bitmap without the matrix
            Bitmap bitmap1 = DisplayUtils.getCachedBmpOfView(photoViews[index], layoutParams.width, layoutParams.height, -1);

            // The matrix is cleared before the snapshot is set; the source rect then covers
            // exactly the snapshot's tile-sized area.
            photoViews[index].setImageMatrix(null);
            photoViews[index].setImageBitmap(bitmap1);
            photoViews[index].setSrcRect(new RectF(0, 0, layoutParams.width, layoutParams.height));
            photoViews[index].setDstMargins(margins);
            // Grey or sepia from the photo's meta is applied to the snapshot drawable; any other
            // filter value leaves it as is.
            if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.filterGray) {
                BitmapDrawable drawable = PageEditHelper.grayBitmap(getResources(), (BitmapDrawable) photoViews[index].getDrawable());
                photoViews[index].setImageDrawable(drawable);
            } else if (meta.filterEffect == PhotoEditHelperBase.ImageMeta.filterSepia) {
                BitmapDrawable drawable = PageEditHelper.sepiaBitmap(photoViews[index].getResources(), (BitmapDrawable) photoViews[index].getDrawable());
                photoViews[index].setImageDrawable(drawable);
            }
            photoViews[index].invalidate();
        } else {
            // Without a helper, the whole bitmap is the source rect and the view is put in photo
            // frame mode.
            photoViews[index].setSrcRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            photoViews[index].setDstMargins(margins);
            photoViews[index].setPhotoFrameMode(true);
            photoViews[index].setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only works when opened from the deals list; otherwise it is ignored and the user
        // must pick a button.
        if (fromMyDeals) {
            super.onBackPressed();
        }
    }

    /**
     * Sends the choice as an analytics event and to the server; the server reply is only logged as
     * success or failure, and nothing on screen waits on it.
     */
    private void reportChoice(String choice) {
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
                "PHOTOTILE-PCU_ACTION", "CHOICE", choice, 1l, false);

        WrendaApiClient.getsInstance().updatePTPCUChoice(choice, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject res) {
                // Counts as success only when the reply has a true result field; a null reply or a
                // missing field counts as failure.
                if (res != null && res.optBoolean("result")) {
                    Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onError(JSONObject res) {
                Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }
}
