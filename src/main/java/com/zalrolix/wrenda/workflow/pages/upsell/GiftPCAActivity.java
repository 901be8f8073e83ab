/*
 * Shows a full-screen gift upsell offer from the current upsell selection and lets the user either
 * open the offer's store link or decline, then moves on toward order confirmation. onCreate reads
 * the selection's first item, styles the accept button and the decline text from its hex colors,
 * and loads a badge, a top banner and a background image asynchronously. The top banner is either
 * a plain image or a live banner described by JSON. Accepting, and declining outside the deals
 * entry point, both go through proceedToCheckout, which leaves upsell mode and then either hands
 * off to the upsell flow manager or opens the confirmation screen for the first cart order.
 * recordChoice reports SEEN on creation and each button choice to analytics and to the server.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.AppConfig;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.util.LinkedList;

import org.json.JSONObject;

import retrofit2.Callback;

/**
 * Activity whose whole content comes from the offer that UpsellManager currently holds; if there
 * is none, it skips straight to checkout.
 */
public class GiftPCAActivity extends FBYActivity {

    /**
     * Reference screen size for the device type, chosen once in the static block. It is the decode
     * target size for the background image and the denominator when scaling navigationTopOffset.
     */
    private static float screenWidthRef = 750.0f;
    private static float screenHeightRef = 1334.0f;

    private String buttonColorHex;
    private String buttonTextColorHex;
    private String noThanksColorHex;
    private String storeLink;
    private String badgeUrl;
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private ImageView badgeImage;
    private boolean fromMyDeals;
    /**
     * Top offset for the banner in reference pixels. layoutNavigationImage scales it to the real
     * screen height unless the selection supplies its own margin.
     */
    private static float navigationTopOffset = 20f;

    protected String orderId;
    protected CheckoutFactory.PaymentMethod payMethod;
    protected CheckoutFactory.UpsellType purchaseType = CheckoutFactory.UpsellType.UPSELL_GIFT;
    protected CheckoutFactory.CheckoutType upsellType = CheckoutFactory.CheckoutType.UPSELL;

    static {
        // for Pads/ Phones
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) { // for Pads
            // Pads use a 1536x2048 reference with no banner offset; PHONE_1x2 phones use 1440x2960
            // with a 52 offset. Any other device keeps the 750x1334 and 20 defaults.
            screenWidthRef = 1536.0f;
            screenHeightRef = 2048.0f;
            navigationTopOffset = 0.0f;
        } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
            screenWidthRef = 1440.0f;
            screenHeightRef = 2960.0f;
            navigationTopOffset = 52.0f;
        }
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // Set when the screen is opened from the deals list; it changes what the decline link
            // does.
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
        }

        setContentView(R.layout.layout_gift_pca);

        // With no current offer, or a null first item, the layout is already set but left
        // unfilled, and the user is sent straight on to checkout.
        UpsellConfig.UpsellSelection currentSelection = UpsellManager.getInstance().getCurrentOffer();
        if (currentSelection == null) {
            proceedToCheckout(true);
            return;
        }

        final UpsellConfig.UpsellItem currentOffer = currentSelection.getItems().get(0);
        if (currentOffer == null) {
            proceedToCheckout(true);
            return;
        }

        buttonColorHex = currentOffer.getButtonBackgroundColor();
        buttonTextColorHex = currentOffer.getButtonTextColor();
        noThanksColorHex = currentOffer.getNoThanksColor();
        storeLink = currentOffer.getExternalUrl();
        badgeUrl = currentOffer.getSnipeUrl();
        // the "%@" placeholder in the store link takes the Base64-encoded account e-mail
        if (!TextUtils.isEmpty(storeLink) && storeLink.contains("%@") && !TextUtils.isEmpty(AccountManager.getEmail())) {
            storeLink = storeLink.replace("%@", Base64.encodeBase64String(AccountManager.getEmail().getBytes()));
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);
        badgeImage = (ImageView)findViewById(R.id.image_badge);
        // The badge is shown only from the load-completion callback. An empty badge URL hides it
        // so it takes no space.
        if (!TextUtils.isEmpty(badgeUrl)) {
            ImageLoader.getInstance().displayImage(badgeUrl, badgeImage, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String path, View imageContainerView, Bitmap bitmap) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badgeImage.getLayoutParams();
                    badgeImage.setLayoutParams(params);
                    badgeImage.setScaleType(ImageView.ScaleType.FIT_XY);

                    badgeImage.setVisibility(View.VISIBLE);
                }
            });
        } else {
            badgeImage.setVisibility(View.GONE);
        }
        final SizeF screenSize = PageViewUtils.getRealScreenSize();

        // The extension test is case-sensitive and on the URL's ending only. Any other URL is
        // fetched as JSON instead of being loaded as an image.
        String pcaBannerUrl = UpsellManager.getInstance().getCurrentOffer().getBannerUrl();
        if (!TextUtils.isEmpty(pcaBannerUrl)) {
            if (pcaBannerUrl.endsWith("jpg") || pcaBannerUrl.endsWith("jpeg") || pcaBannerUrl.endsWith("png")) {
                ImageLoader.getInstance().displayImage(pcaBannerUrl, navigationImage, (path, imageContainerView, bitmap) -> layoutNavigationImage(currentSelection, screenSize, path, imageContainerView, bitmap));
            } else {
                // non-image URLs deliver a live banner description as JSON
                FreePrintsApi.getsInstance().fetchContentFromUrl(pcaBannerUrl, (Callback) new FreePrintsApi.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView bannerView = new LiveBannerView(GiftPCAActivity.this);
                        // The live banner is added only when the response has a "value" object,
                        // and only then is the static banner image hidden. onError does nothing,
                        // so on failure the banner area stays as laid out.
                        if (jsonObject != null) {
                            JSONObject json = jsonObject.optJSONObject("value");
                            if (json != null) {
                                navigationImage.setVisibility(View.GONE);
                                bannerView.load(json);
                                bannerView.setLayoutParams(param);
                                ((ViewGroup) findViewById(R.id.banner_layout)).addView(bannerView);
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject jsonObject) {

                    }
                });
            }
        }

        // The background is decoded at the reference size and then scaled by a matrix, not by the
        // view, so it covers the real screen.
        ImageLoader.getInstance().displayImage(currentOffer.getButton(), new ImageSize((int) screenWidthRef, (int) screenHeightRef), fullScreenImage, -1, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String path, View imageContainerView, Bitmap bitmap) {
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    // scale to cover the whole screen and center the image
                    float ratio = Math.max(
                            screenSize.width / (float) bitmap.getWidth(), screenSize.height / (float) bitmap.getHeight());
                    // Worked example: screen 1080x1920 and bitmap 750x1334 give ratio max(1.44,
                    // 1.439) = 1.44. The scaled size is 1080x1920.96, so dx = 0 and dy = -0.48,
                    // which centers the extra height.
                    float dx = -(bitmap.getWidth() * ratio - screenSize.width) / 2;
                    float dy = -(bitmap.getHeight() * ratio - screenSize.height) / 2;

                    Matrix matrix = new Matrix();
                    matrix.postScale(ratio, ratio);
                    matrix.postTranslate(dx, dy);

                    // The matrix scale type must be set for setImageMatrix to take effect. Bitmaps
                    // of zero or missing size are skipped, leaving the view as loaded.
                    fullScreenImage.setImageBitmap(bitmap);
                    fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);
                    fullScreenImage.setImageMatrix(matrix);
                }
            }
        });
        // buttons
        Button yesButton = (Button) findViewById(R.id.button_personalize);
        // The hex colors and the label override the layout's defaults only when the offer supplies
        // them.
        yesButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(buttonColorHex)) {
            ViewCompat.setBackgroundTintList(yesButton, ColorStateList.valueOf(DisplayUtils.colorWithHexString(buttonColorHex)));
        }

        if (!TextUtils.isEmpty(buttonTextColorHex)) {
            yesButton.setTextColor(ColorStateList.valueOf(DisplayUtils.colorWithHexString(buttonTextColorHex)));
        }

        if (!TextUtils.isEmpty(currentOffer.getText())) {
            yesButton.setText(currentOffer.getText());
        }

        // Yes button
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                // Checkout is started before the store link is opened. The view intent uses
                // FLAG_ACTIVITY_NEW_TASK, so it starts as its own task from this activity.
                recordChoice("VIEWINSTORE");
                proceedToCheckout(false);

                // The fallback link is written back into storeLink, so later taps reuse it.
                if (TextUtils.isEmpty(storeLink)) {
                    storeLink = AppStrings.getDefaultFGPCALinkClassifiedByLocale();
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Logger.e(StartActivity.class.getSimpleName(), "openweb--->no FreePrints web found!");
                }
            }
        });

        // no thanks button
        TextView noThanks = (TextView) findViewById(R.id.txt_nothanks);
        // setFlags replaces all the paint's flags, so anti-aliasing is set again right after the
        // underline.
        noThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanks.getPaint().setAntiAlias(true);

        if (!TextUtils.isEmpty(noThanksColorHex)) {
            // If parsing the hex color throws, the exception is printed and the text keeps its
            // layout color.
            try {
                noThanks.setTextColor(DisplayUtils.colorWithHexString(noThanksColorHex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // From the deals entry point, declining marks the offer unavailable and closes
                // this screen, without recording a choice or going to checkout.
                if (fromMyDeals) {
                    UpsellManager.getInstance().onAvailabilityChanged(false);
                    finish();
                } else {
                    recordChoice("NOTHANKS");
                    proceedToCheckout(true);
                }
            }
        });
        // SEEN is recorded on every onCreate run that reaches this point, including after the
        // activity is recreated.
        recordChoice("SEEN");
    }

    /**
     * Positions and sizes the static banner once its image has loaded.
     */
    private void layoutNavigationImage(final UpsellConfig.UpsellSelection currentSelection, final SizeF screenSize, String path, View imageContainerView, Bitmap bitmap) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        // Smart selections supply their own top margin. Otherwise the reference offset is scaled,
        // for example 20 * 2668 / 1334 = 40 pixels on a 2668-pixel-high screen with the default
        // reference.
        if (currentSelection.isSmart()) {
            params.topMargin = currentSelection.getTopMargin();
        } else {
            int topMargin = (int) (screenSize.height * navigationTopOffset / screenHeightRef);
            params.topMargin = topMargin;
        }
        if (bitmap != null) {
            params.width = (int)screenSize.width;
            // The image fills the screen width, and its height keeps the bitmap's aspect ratio
            // using integer arithmetic. For example, width 1080 and a 750x200 bitmap give 1080 *
            // 200 / 750 = 288.
            params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
        }
        navigationImage.setLayoutParams(params);
        navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The display event is sent each time the screen becomes visible, paired with the hidden
        // event in onStop.
        UpsellConfig.UpsellSelection currentSelection = UpsellManager.getInstance().getCurrentOffer();
        if (currentSelection != null) {
            final UpsellConfig.UpsellItem currentOffer = currentSelection.getItems().get(0);
            if (currentOffer != null) {
                AmplitudeTracker.PCADisplayed("FP Gifts", currentOffer.getId());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.PCAHidden();
    }

    private void proceedToCheckout(boolean isUncancelOrder) {
        try {
            // Upsell mode is left before the cart is checked, so it is cleared even when there is
            // no order to continue with.
            UpsellManager.getInstance().leaveUpsellModeAndNotify(null);

            String shipMethodId = CartOrderManager.getInstance().getShippingMethodId();
            LinkedList<CartOrderManager.OrderEntry> currentOrders = CartOrderManager.getInstance().getOrderList();
            // With no cart orders, the method returns without navigating, and the user stays on
            // this screen.
            if (currentOrders == null || currentOrders.size() <= 0) {
                return;
            }
            if (AppConfig.getInstance().isUpsellFlowEnabled()) {
                UpsellFlowManager.getInstance().startNewOrder(this);
            } else {
                // Only the first cart order is passed on. CLEAR_TOP removes activities above an
                // existing confirmation screen in the task.
                CartOrderManager.OrderEntry currentOrder = currentOrders.get(0);
                Intent confirm = new Intent(this, OrderConfirmActivity.class);
                confirm.putExtra("orderInfo", currentOrder.getOrderRef());
                confirm.putExtra("OrderSummary", currentOrder.getShoppingCart());
                confirm.putExtra("ShippingMethod", shipMethodId);
                confirm.putExtra("PayMethod", currentOrder.getOrderTitle());
                confirm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                confirm.addCategory(Intent.CATEGORY_DEFAULT);

                startActivity(confirm);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Not calling super makes the back key do nothing here, so the screen is left only through the
     * button handlers.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        reportScreenEntered("pcu");
        // Runs on every resume because the status bar can be shown again while the activity is in
        // the background.
        DisplayUtils.hideStatusBar(this);
    }

    private void recordChoice(String choice) {
        // Only the three known choices send an analytics event. Any other string skips the switch
        // but is still sent to the server below.
        switch (choice) {
            case "SEEN":
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION", "CHOICE", "SEEN", 1l, false);
                break;
            case "NOTHANKS":
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION", "CHOICE", "ClickFPGiftPCANoThanks", 1l, false);
                break;
            case "VIEWINSTORE":
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION", "CHOICE", "ClickFPGiftPCAPcuAppstore", 1l, false);
                break;
        }

        WrendaApiClient.getsInstance().trackGiftPCAChoice("gift", choice, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The server call counts as successful only when the response has "result" set to
                // true. Either way the outcome is only logged.
                if (json != null && json.optBoolean("result")) {
                    Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onError(JSONObject json) {
                Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }
}
