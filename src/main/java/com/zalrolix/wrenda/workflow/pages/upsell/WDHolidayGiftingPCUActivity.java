/*
 * Shows a full-screen upsell page that offers to send the user's photo book as a gift, and answers
 * the choice with either a follow-on upsell or the order confirmation. onCreate reads the current
 * offer, sets up the button and "no thanks" link, and queues layoutImages. layoutImages sizes the
 * background and banner from the screen size, then loads one photo from the book and hands it to
 * placePhoto, which fits it into a frame drawn over the background. Positions are given in design
 * pixels and scaled by the ratio of the real width to the design width. Both choices report
 * themselves through performThreeDSecure before the next screen opens.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.app.ProgressDialog;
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

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.CartOrderManager.OrderEntry;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.BitmapDisplayer;
import com.zalrolix.imageloader.core.DisplayImageOptions;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.MyDealsManager;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class WDHolidayGiftingPCUActivity extends BaseUpsellPaymentActivity {
    /**
     * Offer read in onCreate; layoutImages checks isSmart on it to take the banner's top margin
     * from the offer instead of computing it.
     */
    UpsellConfig.UpsellSelection upsellSelection;
    /**
     * Banner top offsets and design canvas sizes, in design pixels. They are static, so the values
     * onCreate assigns for locale or device type remain for later instances in the same process.
     */
    private static int navTopMarginPhone = 175;
    private static int navTopMarginPad = 270;
    private static int designWidth = 750;
    private static int designHeight = 1334;

    /**
     * Photo frame on the phone design canvas as left, top, right and bottom. Its size is 444 by
     * 204 design pixels, and placePhoto scales it to screen pixels.
     */
    public static Rect[] photoFrames = new Rect[] {
            new Rect(200, 710, 644, 914)
    };

    /**
     * Eight values per frame, each multiplied by the same design ratio in placePhoto before they
     * go to setDstMargins.
     */
    public static int[][] photoMargins = new int[][] {
            { 27, 0, -40, 0, -1, 0, 0, 0 }
    };

    /**
     * Frame and margins used only on PAD_3x4 devices, against a 1536-pixel design width.
     */
    public static Rect[] padPhotoFrames = new Rect[] {
            new Rect(466, 1073, 1219, 1410)
    };

    public static int[][] padPhotoMargins = new int[][] {
            { 32, 0, -62, 0, -9, 0, 0, 0 }
    };

    /**
     * Frame and margins for PHONE_1x2 devices. onCreate copies them into photoFrames and
     * photoMargins.
     */
    public static Rect[] hiResPhotoFrames = new Rect[] {
            new Rect(389, 1617, 1248, 1995)
    };

    public static int[][] hiResPhotoMargins = new int[][] {
            { 49, 0, -70, 0, -2, 0, 1, 0 }
    };

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private View controlsLayout;
    private CustomPhotoView photoViews[] = new CustomPhotoView[1];
    private com.zalrolix.imageloader.core.ImageLoader imageLoader = com.zalrolix.imageloader.core.ImageLoader.getInstance();
    /**
     * Remote options honour EXIF orientation and local options do not. Both keep images in memory
     * only and decode to RGB_565.
     */
    private DisplayImageOptions remoteImageOptions, localImageOptions;
    /**
     * Created lazily by showProgress and set back to null by hideProgress.
     */
    private ProgressDialog progressDialog2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(com.zalrolix.wrendafr.R.layout.activity_holiday_gifting_pcu);

        if (getIntent() != null) {
            // Order id and payment method are passed on unchanged to the add-more-size upsell.
            originalOrderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            paymentMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
        }

        // Locale changes the banner offset. French, and Belgian with French language, move the
        // phone offset; Spanish moves the pad offset.
        if (AppStrings.isFR() || (AppStrings.isBE() && AppStrings.isLaunguageFR())) {
            navTopMarginPhone = 150;
        } else if (AppStrings.isES()) {
            navTopMarginPad = 240;
        }

        // Design size must be chosen before the layout math runs. PHONE_1x2 uses the 1440 by 2960
        // canvas and the high-resolution frame, while PAD_3x4 keeps padPhotoFrames and only
        // changes the canvas.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
            // 2x more resolutions for 1x2
            designWidth = 1440;
            designHeight = 2960;
            photoFrames = hiResPhotoFrames;
            photoMargins = hiResPhotoMargins;
        } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            designWidth = 1536;
            designHeight = 2048;
        }

        fullScreenImage = findViewById(com.zalrolix.wrendafr.R.id.image_full_screen);
        navigationImage = findViewById(com.zalrolix.wrendafr.R.id.image_navigation);
        photoViews[0] = findViewById(com.zalrolix.wrendafr.R.id.image_view_1);
        controlsLayout = findViewById(com.zalrolix.wrendafr.R.id.layout_ctrls);

        remoteImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(com.zalrolix.wrendafr.R.drawable.ic_empty)
                .showImageOnFail(com.zalrolix.wrendafr.R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new BitmapDisplayer())
                .setImageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        localImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(com.zalrolix.wrendafr.R.drawable.ic_empty)
                .showImageOnFail(com.zalrolix.wrendafr.R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(false)
                .resetViewBeforeLoading(true)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new BitmapDisplayer())
                .setImageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // On a poor device the decode target is halved, so 750 by 1334 becomes 375 by 667. This
        // size only limits decoding of the portrait image, not the view size.
        int width = designWidth;
        int height = designHeight;
        if (PurpleRainApp.isPoorDevice) {
            width /= 2;
            height /= 2;
        }
        upsellSelection = UpsellManager.getInstance().getCurrentOffer();
        // Without an offer the page is left at once. The early return means the controls are never
        // made visible and no listeners are attached.
        if (upsellSelection == null) {
            // exit if couldn't retreive current offer
            proceedToOrderConfirm(true);
            return;
        }
        final UpsellConfig.UpsellItem item = upsellSelection.getItems().get(0);
        if (item == null) {
            // exit if couldn't retreive current offer item
            proceedToOrderConfirm(true);
            return;
        }
        final int imageWidth = width;
        final int imageHeight = height;
        // The posted runnable runs on the main thread after onCreate returns. That is when
        // layoutImages sizes the views and both images are requested.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                layoutImages();

                ImageLoader.getInstance().displayImage((UpsellManager.getInstance().getCurrentOffer().getBannerUrl()), null, navigationImage, -1, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUrl, View parentView, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                        // Banner height follows the image's aspect ratio at full screen width. For
                        // example, a 750 by 200 banner on a 1080-pixel screen gets 1080 * 200 /
                        // 750 = 288. If the bitmap is null, the layout is left as it was.
                        if (loadedImage != null) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int screenWidth = metrics.widthPixels;
                            layoutParams.height = screenWidth * loadedImage.getHeight() / loadedImage.getWidth();
                            navigationImage.setLayoutParams(layoutParams);
                            navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }

                });
                ImageSize imageSize = new ImageSize(imageWidth, imageHeight);
                ImageLoader.getInstance().displayImage(item.getPortraitImage(), imageSize, fullScreenImage, -1, null);

            }
        });

        controlsLayout.setVisibility(View.VISIBLE);

        AppCompatButton ctrl = controlsLayout.findViewById(com.zalrolix.wrendafr.R.id.button_personalize);

        // Button colours come from the offer item as hex strings, and each is applied only when it
        // is non-empty.
        if (!TextUtils.isEmpty(item.getButtonTitleColor())) {
            ctrl.setTextColor(DisplayUtils.colorWithHexString(item.getButtonTitleColor()));
        }

        if (!TextUtils.isEmpty(item.getButtonColor())) {
            ViewCompat.setBackgroundTintList(ctrl, ColorStateList.valueOf(DisplayUtils.colorWithHexString(item.getButtonColor())));
        }
        ctrl.setText(com.zalrolix.wrendafr.R.string.TXT_SEND_AS_GIFT);
        ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The choice is reported first, then upsell mode is left with no callback, then
                // the add-more-size upsell opens. The report does not wait for the server reply.
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                performThreeDSecure("VIEWINSTORE");
                UpsellManager.getInstance().leaveUpsellModeAndNotify(null);
                openAddMoreSizeUpsell();
            }
        });
        TextView tv = controlsLayout.findViewById(com.zalrolix.wrendafr.R.id.txt_nothanks);

        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.getPaint().setAntiAlias(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AmplitudeTracker.PCANoThanksButtonTapped();

                // When opened from My Deals, "no thanks" only closes this page and reports
                // nothing.
                if (fromMyDeals) {
                    finish();
                } else {
                    performThreeDSecure("NOTHANKS");
                    // With a pending upsell order, leaving upsell mode goes through
                    // leaveUpsellCallback; otherwise this goes straight to the confirmation path.
                    if (UpsellManager.getInstance().hasPendingUpsellOrder()) {
                        UpsellManager.getInstance().leaveUpsellModeAndNotify(leaveUpsellCallback);
                    } else {
                        proceedToOrderConfirm(true);
                    }
                }
            }
        });
    }

    @Override
    protected void onUpsellLeft() {
        proceedToOrderConfirm(true);
    }

    // Nothanks, OrderConfirm page will be displayed
    private void proceedToOrderConfirm(boolean isComingFromMyWorkFlow) {
        try {
            if (fromMyDeals) {
                finish();
            } else if (!isComingFromMyWorkFlow || !UpsellManager.getInstance().hasOffers() || !UpsellManager.getInstance().isShowAfterNoThanks()) {
                if (!isComingFromMyWorkFlow && UpsellManager.getInstance().hasOffers()){
                    finish();
                    return;
                }
                String orderReference = CartOrderManager.getInstance().getShippingMethodId();
                List<OrderEntry> orderList = CartOrderManager.getInstance().getOrderList();
                // With no order entries, this returns without finishing, so the page stays open.
                if (orderList == null || orderList.size() <= 0) {
                    return;
                }
                // An active My Deals flow starts a new order instead of showing the confirmation.
                if (MyDealsManager.getInstance().isActive()) {
                    UpsellFlowManager.getInstance().startNewOrder(this);
                    UpsellManager.getInstance().leaveUpsellModeAndNotify(null);
                    return;
                }

                // The confirmation screen is built from the first order entry and the shipping
                // method id, and this page finishes after it starts.
                OrderEntry firstSC = orderList.get(0);
                Intent postIntent = new Intent(this, OrderConfirmActivity.class);

                postIntent.putExtra("orderInfo", firstSC.getOrderRef());
                postIntent.putExtra("OrderSummary", firstSC.getShoppingCart());
                postIntent.putExtra("ShippingMethod", orderReference);
                postIntent.putExtra("PayMethod", firstSC.getOrderTitle());

                postIntent.addCategory(Intent.CATEGORY_DEFAULT);
                this.startActivity(postIntent);
                this.overridePendingTransition(com.zalrolix.wrendafr.R.anim.slide_in_right, com.zalrolix.wrendafr.R.anim.no_animation);
                finish();
            }else {
                finish();
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

    }

    private void showProgress() {
        // The dialog is built once per show cycle and reused until hideProgress clears it.
        if (progressDialog2 == null) {
            progressDialog2 = new ProgressDialog(this);
            progressDialog2.setMessage(AppStrings.getString(com.zalrolix.wrendafr.R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog2.setIndeterminate(true);
        }
        progressDialog2.show();
    }

    private void hideProgress() {
        // Setting the field to null after dismiss means the next showProgress builds a fresh
        // dialog.
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
    }


    private void openAddMoreSizeUpsell() {
        // prepare to upsell and open it
        final List<String> bookIds = PBCart.getInstance().getBookItemIds();
        // With no books in the cart, nothing happens, and no progress dialog is shown.
        if (bookIds == null || bookIds.size() <= 0) {
            return;
        }
        // show progress
        showProgress();

        // Previews for the first book load off the main thread. The UI work, including the screen
        // switch, is posted back only after loadPreviewsWithFlag returns.
        PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                UpsellManager.getInstance().loadPreviewsWithFlag(bookIds.get(0), true);
                PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // save change reason
                        com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().saveCartChange(
                                PBCart.getInstance().getCartCode(),
                                com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_UPSELL_HOLIDAYGIFTING
                        );

                        // The cart code has to be read for the analytics call before resetCart
                        // clears the cart.
                        PBCart.getInstance().resetCart();

                        Intent intent = new Intent(WDHolidayGiftingPCUActivity.this, WDAddMoreSizeUpsellAcitivity.class);
                        intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
                        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
                        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentMode);
                        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
                        intent.putExtra("PayMethod", paymentMethod);

                        // This page is not finished here, so it stays on the back stack under the
                        // new upsell.
                        startActivity(intent);
                    }
                });
            }
        });
    }

    private void layoutImages() {
        // get the first photobook
        PhotoBook photoBook = PBCart.getInstance().getFirstPhotoBook();
        if (photoBook == null) {
            // fall back to the current book
            photoBook = PhotoBookManager.getInstance().getCurrentBook();
        }
        if (photoBook == null) {
            return;
        }

        // get the window width and height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // reset full screen image's layout according to width
        // choose basic screen width
        int basicWidthPixels, basicHeightPixels;
        // Taking the shorter side as width and the longer as height keeps the maths in portrait
        // terms whatever the current orientation.
        basicWidthPixels = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        basicHeightPixels = metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;

        // resize custom view layout
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();

        layoutParams.width = basicWidthPixels;

        // The background keeps the design aspect ratio. For example, a 1080-pixel phone gives 1080
        // * 1334 / 750 = 1920. A pad always uses 2048 / 1536, so 1200 becomes 1600.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            layoutParams.height = layoutParams.width * 2048 / 1536;
        } else {
            layoutParams.height = layoutParams.width * designHeight / designWidth;
        }
        fullScreenImage.setLayoutParams(layoutParams);

        // ** nav banner ** //
        // reset height
        RelativeLayout.LayoutParams navLayoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        // The offset is scaled by the background height over the design height. For example, 1920
        // * 175 / 1334 = 251 on a phone, or 1600 * 270 / 2048 = 210 on a pad. Multiplying before
        // dividing keeps precision in integer maths.
        navLayoutParams.topMargin = layoutParams.height * (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 ?
                navTopMarginPad : navTopMarginPhone) / ((DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) ?
                2048 : designHeight);
        // For PHONE_1x2, the value computed against the 2960 canvas is doubled afterwards.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
            navLayoutParams.topMargin *= 2; // 1x2 devices have 2x resolution in grid dimension
        }

        if (upsellSelection != null && upsellSelection.isSmart()) {
            navLayoutParams.topMargin = upsellSelection.getTopMargin();
        }

        navigationImage.setLayoutParams(navLayoutParams);

        // place the photos
        List<CartItem> photos = photoBook.collectPhotoItems();
        // With no photo items, the background and banner are still sized but no photo is placed.
        if (photos == null || photos.size() == 0) {
            return;
        }
        File cacheFile = photoBook.getPhotoFile(photoBook.getBookId());
        List<CartItem> pcuImages = photoBook.getFirstPage().getPhotoItems();
        String aUri;
        // A cached book file is preferred. Otherwise the first photo on the first page is used,
        // falling back to the first collected photo.
        if (cacheFile == null) {
            if (pcuImages != null && pcuImages.size() > 0) {
                aUri = pcuImages.get(0).getPreview();
            } else {
                aUri = photos.get(0).getPreview();
            }
        } else {
            aUri = ImageSource.ImagePathType.FILE.toUri(cacheFile.getPath());
        }
        ImageSource.ImagePathType aType = ImageSource.ImagePathType.ofUri(aUri);

        // Only file URIs use the local options, which ignore EXIF. Every other URI type uses the
        // remote options.
        final boolean valid = (aType == ImageSource.ImagePathType.FILE);
        imageLoader.loadImage(aUri, valid? localImageOptions : remoteImageOptions, new ImageLoadingListener2() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                placePhoto(loadedImage, layoutParams, 0);
            }
        });
    }

    /**
     * Only index 0 exists, since photoViews, every frame array and every margin array hold one
     * entry. A null bitmap, as on a failed load, leaves the view untouched.
     */
    private void placePhoto(final Bitmap loadedImage, final FrameLayout.LayoutParams parentLayoutParams, final int index) {
        if (loadedImage == null) {
            return;
        }
        // This local value shadows the static field so pads scale against 1536. The ratio is the
        // real background width over the design width, such as 1080 / 750 = 1.44.
        final int designWidth = DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4 ? 1536 : WDHolidayGiftingPCUActivity.designWidth;
        float ratioToDesign = (float) parentLayoutParams.width / (float) designWidth;
        // place the photo according to photoFrames layout relative to the image size
        FrameLayout.LayoutParams photoLayoutParams = (FrameLayout.LayoutParams) photoViews[index].getLayoutParams();
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            photoLayoutParams.leftMargin = (int) (padPhotoFrames[index].left * ratioToDesign);
            photoLayoutParams.topMargin = (int) (padPhotoFrames[index].top * ratioToDesign);
            photoLayoutParams.width = (int) (padPhotoFrames[index].width() * ratioToDesign);
            photoLayoutParams.height = (int) (padPhotoFrames[index].height() * ratioToDesign);
        } else {
            // Each value is truncated after scaling. With 1.44, the phone frame becomes left 288,
            // top 1022, width 639 and height 293.
            photoLayoutParams.leftMargin = (int) (photoFrames[index].left * ratioToDesign);
            photoLayoutParams.topMargin = (int) (photoFrames[index].top * ratioToDesign);
            photoLayoutParams.width = (int) (photoFrames[index].width() * ratioToDesign);
            photoLayoutParams.height = (int) (photoFrames[index].height() * ratioToDesign);
        }
        photoViews[index].setLayoutParams(photoLayoutParams);
        photoViews[index].setScaleType(ImageView.ScaleType.MATRIX);
        // The source rectangle is the whole bitmap, and the view's MATRIX scale type leaves the
        // fitting to CustomPhotoView.
        photoViews[index].setSrcRect(new RectF(0, 0, loadedImage.getWidth(), loadedImage.getHeight()));

        // Margins use the same ratio as the frame, so a design value of 27 becomes 38.88 at 1.44.
        float[] scaledMargins = null;
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            scaledMargins = new float[padPhotoMargins[index].length];
            for (int i = 0; i < padPhotoMargins[index].length; i++) {
                scaledMargins[i] = (float) padPhotoMargins[index][i] * ratioToDesign;
            }
        } else {
            scaledMargins = new float[photoMargins[index].length];
            for (int i = 0; i < photoMargins[index].length; i ++) {
                scaledMargins[i] = (float)photoMargins[index][i] * ratioToDesign;
            }
        }
        photoViews[index].setDstMargins(scaledMargins);

        photoViews[index].setPhotoFrameMode(true);
        photoViews[index].setImageBitmap(loadedImage);
    }

    @Override
    protected void onResume(){
            super.onResume();
            // The status bar is hidden again on each resume, in addition to the full-screen flag
            // set in onCreate.
            reportScreenEntered("pcu");

            DisplayUtils.hideStatusBar(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The display event is sent on each start, paired with the hidden event in onStop. It is
        // skipped when there is no offer or the first item is null.
        UpsellConfig.UpsellSelection config = UpsellManager.getInstance().getCurrentOffer();
        if (config != null) {
            UpsellConfig.UpsellItem item = config.getItems().get(0);
            if (item != null)
                AmplitudeTracker.PCADisplayed("Holiday Gifting", item.getId());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AmplitudeTracker.PCAHidden();
    }

    @Override
    @SuppressWarnings("MissingSuperCall")
    public void onBackPressed() {
        // Intentionally Do Nothing
    }


    /**
     * Sends the choice as an analytics event with value 1, then posts it to the server. The reply
     * is only logged and does not change the flow.
     */
    private void performThreeDSecure(final String action) {

        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
                "PHOTOBOOK-PCU_ACTION",
                "CHOICE",
                action, 1L, false);

        WrendaApiClient.getsInstance().updatePBPCUChoice(action, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(final JSONObject json) {
                // A reply counts as a success only when it is non-null and its "result" field is
                // true; anything else is logged as a failure.
                if (json != null && json.optBoolean("result")) {
                    Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onError(final JSONObject error) {
                Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }

    @Override
    protected void onCustomAction() {
        // Intentionally Do Nothing
    }
}
