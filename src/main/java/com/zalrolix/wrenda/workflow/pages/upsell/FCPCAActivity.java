/*
 * Shows a full-screen upsell offer built from the first item of the upsell manager's current
 * offer: a banner, an optional badge, a cropped portrait image, a styled continue button and an
 * underlined no-thanks link. onCreate reads the intent extras, styles the views from the item's
 * settings and starts three image loads whose listeners size and position each view once its
 * bitmap arrives. The initial view and each button tap pass an action string to reportChoice,
 * which sends it to analytics and to the server. Leaving the screen goes through openOrderConfirm,
 * which exits upsell mode and then either hands off to the upsell flow manager or opens order
 * confirmation for the first cart entry.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.CartOrderManager.OrderEntry;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.AppConfig;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.UpsellType;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellItem;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellSelection;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.util.LinkedList;

import org.json.JSONObject;

public class FCPCAActivity extends FBYActivity {

    /**
     * Reference screen size, used both as the decode size requested for the portrait image and as
     * the height that topOffset is scaled against.
     */
    private static float targetWidth = 750;
    private static float targetHeight = 1334;
    private static float topOffset = 20;

    static {
        // Runs once when the class loads, using the application's last instance. Any device type
        // other than the two checked keeps the default values.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4) {
            targetWidth = 1536;
            targetHeight = 2048;
            topOffset = 0;
        } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
            targetWidth = 1440;
            targetHeight = 2960;
            topOffset = 52;
        }
    }

    private ImageView fullScreenImage;
    private ImageView navigationImage;
    private ImageView badgeImage;

    /**
     * When set from the intent, no-thanks only marks the upsell unavailable and closes the screen
     * instead of going to order confirmation.
     */
    private boolean fromMyDeals = false;
    protected UpsellType upsellType = UpsellType.UPSELL_FC;
    protected CheckoutType upsellFlow = CheckoutType.UPSELL;
    protected String orderId;

    protected PaymentMethod payMethod;

    private String buttonColor;
    private String buttonTextColor;
    private String noThanksColor;
    /**
     * May have the account email substituted into it in onCreate. If it is empty when the continue
     * button is tapped, a developer preference link is used instead.
     */
    private String freeAppLink;

    private String badgeUrl;

    @Override
    protected void onPostSetup() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent()!= null) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (PaymentMethod)getIntent().getSerializableExtra("PayMethod");
        }

        setContentView(R.layout.pb_activity_upsell_fc_pca);

        // Without an offer there is nothing to show, so the screen goes to order confirmation and
        // returns before any view is wired. The layout has already been set at this point.
        final UpsellSelection selection = UpsellManager.getInstance().getCurrentOffer();
        if (selection == null) {
            openOrderConfirm(true);
            return;
        }

        // Only the first item of the selection drives this screen.
        UpsellItem item = selection.getItems().get(0);
        if (item == null) {
            openOrderConfirm(true);
            return;
        }

        buttonColor = item.getButtonBackgroundColor();
        buttonTextColor = item.getButtonTextColor();
        noThanksColor = item.getNoThanksColor();
        freeAppLink = item.getExternalUrl();
        badgeUrl = item.getSnipeUrl();

        // load email base64
        if (!TextUtils.isEmpty(freeAppLink) && freeAppLink.contains("%@") && !TextUtils.isEmpty(AccountManager.getEmail())) {
            String emailBase64 = Base64.encodeBase64String(AccountManager.getEmail().getBytes());
            freeAppLink = freeAppLink.replace("%@", emailBase64);
        }

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView)findViewById(R.id.image_navigation);

        badgeImage = (ImageView)findViewById(R.id.image_badge);
        // The badge stays hidden until its image has loaded, and stays hidden for good when there
        // is no badge URL.
        badgeImage.setVisibility(View.INVISIBLE);

        if (!TextUtils.isEmpty(badgeUrl)) {
            ImageLoader.getInstance().displayImage(badgeUrl, badgeImage, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View img, Bitmap loadedImg) {
                    // Puts back the existing layout params unchanged, switches to FIT_XY and only
                    // then shows the badge.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) badgeImage.getLayoutParams();
                    badgeImage.setLayoutParams(layoutParams);
                    badgeImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    badgeImage.setVisibility(View.VISIBLE);
                }
            });
        }

        final SizeF screenSize = PageViewUtils.getRealScreenSize();

        // The banner URL is read from the manager again rather than from the selection captured
        // above.
        ImageLoader.getInstance().displayImage(UpsellManager.getInstance().getCurrentOffer().getBannerUrl(), navigationImage, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View img, Bitmap loadedImg) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
                // Smart selections take their top margin from the selection. Others scale
                // topOffset by screen height; for example, 20 of 1334 on a 2668 px screen gives 40
                // px.
                if (selection.isSmart()) {
                    layoutParams.topMargin = selection.getTopMargin();
                } else {
                    layoutParams.topMargin = (int) (screenSize.height * topOffset / targetHeight);
                }
                // Stretches the banner to the full screen width and keeps the bitmap's aspect
                // ratio. For example, a 750x200 bitmap on a 1080 px wide screen gets 1080*200/750
                // = 288 px height, with integer truncation.
                if (loadedImg != null) {
                    layoutParams.width = (int) screenSize.width;
                    layoutParams.height = layoutParams.width * loadedImg.getHeight() / loadedImg.getWidth();
                }
                navigationImage.setLayoutParams(layoutParams);
                navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        ImageLoader.getInstance().displayImage(item.getPortraitImage(), new ImageSize((int) targetWidth, (int) targetHeight), fullScreenImage, -1, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View img, Bitmap loadedImg) {
                // Center-crop: the larger of the two ratios makes the image cover both axes, and
                // the overflow is split evenly off both edges. For example, a 750x1334 bitmap on a
                // 1080x2400 screen gives scale 1.799, width 1349.3, deltaX -134.7 and deltaY 0.
                // The size check keeps a zero dimension out of the division.
                if (loadedImg != null && loadedImg.getWidth() > 0 && loadedImg.getHeight() > 0) {
                    float scale = Math.max(screenSize.width / loadedImg.getWidth(), screenSize.height / loadedImg.getHeight());
                    float deltaX = -(loadedImg.getWidth() * scale - screenSize.width) / 2;
                    float deltaY = -(loadedImg.getHeight() * scale - screenSize.height) / 2;
                    Matrix matrix = new Matrix();
                    // Scaling comes before translating, so the deltas are in screen pixels.
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(deltaX, deltaY);
                    fullScreenImage.setImageBitmap(loadedImg);
                    fullScreenImage.setScaleType(ImageView.ScaleType.MATRIX);
                    fullScreenImage.setImageMatrix(matrix);
                }
            }
        });

        Button continueBtn = (Button)findViewById(R.id.button_personalize);
        continueBtn.setVisibility(View.VISIBLE);

        // Each color and the label override the layout only when the item supplies them.
        if (!TextUtils.isEmpty(buttonColor)) {
            ViewCompat.setBackgroundTintList(continueBtn, ColorStateList.valueOf(DisplayUtils.colorWithHexString(buttonColor)));
        }

        if (!TextUtils.isEmpty(buttonTextColor)) {
            continueBtn.setTextColor(ColorStateList.valueOf(DisplayUtils.colorWithHexString(buttonTextColor)));
        }

        if (!TextUtils.isEmpty(item.getButton())) {
            continueBtn.setText(item.getButton());
        }

        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the choice and moves the app on to order confirmation before opening the
                // link in another app. If no app can open the link, the failure is only logged and
                // the user stays on the confirmation path.
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                reportChoice("VIEWINSTORE");
                openOrderConfirm(false);
                if (TextUtils.isEmpty(freeAppLink)) {
                    freeAppLink = DeveloperPreference.getFCLink();
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppLink));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.e(StartActivity.class.getSimpleName(), "openweb--->no FreePrints web found!");
                }
            }
        });

		/*
         * Config <no thanks> button
		 */
        TextView noThanksBtn = (TextView) findViewById(R.id.txt_nothanks);
        noThanksBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        noThanksBtn.getPaint().setAntiAlias(true);// 抗锯齿
        // If the color string fails to parse, the exception is printed and the default text color
        // stays.
        if (!TextUtils.isEmpty(noThanksColor)) {
            try {
                noThanksBtn.setTextColor(DisplayUtils.colorWithHexString(noThanksColor));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        noThanksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // The deals path reports no choice; the normal path records NOTHANKS before moving
                // to confirmation.
                if (fromMyDeals) {
                    UpsellManager.getInstance().onAvailabilityChanged(false);
                    finish();
                } else {
                    reportChoice("NOTHANKS");
                    openOrderConfirm(true);
                }
            }
        });
        // Recorded each time onCreate gets this far, which only happens after an offer and item
        // were found.
        reportChoice("SEEN");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats the offer lookup from onCreate for display tracking, which onStop pairs with
        // PCAHidden.
        final UpsellSelection selection = UpsellManager.getInstance().getCurrentOffer();
        if (selection != null) {
            UpsellItem item = selection.getItems().get(0);

            if (item != null)
                AmplitudeTracker.PCADisplayed("FP Cards", item.getId());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.PCAHidden();
    }

    /**
     * The back press is swallowed, so the screen can only be left through its two buttons.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Exits upsell mode first, whatever happens next. If the cart has no entries, nothing is
     * started and this screen stays open.
     */
    private void openOrderConfirm(boolean noThanksOrBack) {
        try {
            UpsellManager.getInstance().leaveUpsellModeAndNotify(null);

            CartOrderManager cartManager = CartOrderManager.getInstance();
            String orderRef = cartManager.getShippingMethodId();
            LinkedList<OrderEntry> orderItems = CartOrderManager.getInstance().getOrderList();

            if (orderItems != null && orderItems.size() > 0) {
                // With the upsell flow enabled, the flow manager takes over and the intent below
                // is never built.
                if (AppConfig.getInstance().isUpsellFlowEnabled()) {
                    UpsellFlowManager.getInstance().startNewOrder(FCPCAActivity.this);
                    return;
                }
                OrderEntry entry = orderItems.get(0);

                // Passes the first cart entry's details as extras; the "PayMethod" extra carries
                // that entry's order title. CLEAR_TOP brings back an existing confirmation screen
                // instead of stacking a new one.
                Intent intent = new Intent(this, OrderConfirmActivity.class);
                intent.putExtra("orderInfo", entry.getOrderRef());
                intent.putExtra("OrderSummary", entry.getShoppingCart());
                intent.putExtra("ShippingMethod", orderRef);
                intent.putExtra("PayMethod", entry.getOrderTitle());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } catch (Exception e) {
            // Any failure is printed and reported, and the user stays on this screen.
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported and the status bar hidden again on every resume, including a return from the
        // external link.
        reportScreenEntered("pcu");
        DisplayUtils.hideStatusBar(this);
    }

    /**
     * Sends an analytics event with value 1 and a server update of type "fc" with the same action.
     * The server result is only logged, so a failed call never changes navigation.
     */
    private void reportChoice(String action) {
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "FC-PCA_ACTION", "CHOICE", action, 1L, false);

        WrendaApiClient.getsInstance().updateCustomType("fc", action, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Counts as success only when the response has a true "result" field; a null or
                // missing result logs FAILED.
                if (result != null && result.optBoolean("result")) {
                    Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onError(JSONObject error) {
                Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }
}
