/*
 * Shows a full-screen animated gift promotion after an order and sends the user either to an
 * external store link or on to order confirmation. onCreate reads the current offer from
 * UpsellManager, starts a background GIF download through loadGif, and lays out the navigation
 * banner as a static image or a live banner built from JSON. Both buttons end in openOrderConfirm,
 * which leaves upsell mode and routes to the deals flow or to OrderConfirmActivity. Each
 * impression and choice goes through trackAction to analytics and to the server, and the
 * disposables field ties the download's lifetime to the activity.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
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

import com.google.api.client.util.Base64;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.MyDealsManager;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.TextCapWordsButton;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellItem;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellConfig.UpsellSelection;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Back is ignored, so the user leaves only through the action button or the no-thanks text.
 */
public class GiftPCAReactiveActivity extends FBYActivity {
    protected CheckoutFactory.PaymentMethod payMethod;
    protected String orderId;
    private boolean fromMyDeals;
    protected CheckoutFactory.UpsellType promoKind = CheckoutFactory.UpsellType.UPSELL_GIFT_GIF;
    protected CheckoutFactory.CheckoutType promoSource = CheckoutFactory.CheckoutType.UPSELL;
    private GifImageView fullScreenImage;
    private ImageView navigationImage;
    private String storeLink;

    // Design canvas size and navigation offset, adjusted per device form factor
    private static float designWidth = 750f;
    private static float designHeight = 1334f;
    private static float navigationTopOffset = 20f;
    static {
        // Runs once when the class loads, so the values chosen here are shared by every instance;
        // other device types keep the 750x1334 canvas with a 20-unit offset.
        if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PAD_3x4){
            designWidth = 1536f;
            designHeight = 2048f;
            navigationTopOffset = 0f;
        } else if (DisplayUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
            designWidth = 1440f;
            designHeight = 2960f;
            navigationTopOffset = 52f;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent starter = getIntent();
        if (starter != null) {
            fromMyDeals = starter.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = starter.getStringExtra("INTENT_PARAM_ORDER_ID");
            payMethod = (CheckoutFactory.PaymentMethod) starter.getSerializableExtra("PayMethod");
        }
        // Upsell mode is entered before the offer is read, and openOrderConfirm leaves it again on
        // every exit path that reaches it.
        UpsellManager.getInstance().enterUpsellMode(orderId);

        setContentView(R.layout.md_activity_reactive_gift_pca);
			
		final Button btnAction = (Button) findViewById(R.id.button_personalize);
		final TextView txtAction = (TextView)findViewById(R.id.txt_nothanks);

		fullScreenImage = (GifImageView)findViewById(R.id.image_full_screen);
        navigationImage = (ImageView)findViewById(R.id.image_navigation);

		// Runs before the offer checks so the full-screen image is sized even when the activity
		// redirects straight away.
		showNotificationDialog();
		
		// Without an offer or a first item there is nothing to show, so the user goes straight to
		// order confirmation and the rest of setup is skipped.
		UpsellSelection selection = UpsellManager.getInstance().getCurrentOffer();
		if (null == selection) {
			openOrderConfirm(true);
			return ;
		}
			
		UpsellItem upsellItem = selection.getItems().get(0);
		if (null == upsellItem) {
			openOrderConfirm(true);
			return ;
		}
		
		String buttonColor = upsellItem.getButtonBackgroundColor();
		String txtColor = upsellItem.getNoThanksColor();
		storeLink = upsellItem.getExternalUrl();
		// Starts the download on a background thread; the GIF appears later in onNext, after
		// onCreate has returned.
		loadGif(upsellItem.getPortraitImage());

		// A "%@" placeholder in the store link is replaced with the Base64 form of the account
		// email's bytes in the platform default charset; with no email the placeholder stays in
		// the link.
		if (!TextUtils.isEmpty(storeLink) && storeLink.contains("%@")) {
			if (!TextUtils.isEmpty(AccountManager.getEmail())) {
				storeLink = storeLink.replace("%@", Base64.encodeBase64String(AccountManager.getEmail().getBytes()));
			}
		}

        SizeF screenSizeReal = PageViewUtils.getRealScreenSize();
        final String bannerUrl = UpsellManager.getInstance().getCurrentOffer().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix test is case-sensitive, so a URL ending in "JPG" or "jpg?x=1" is treated
            // as JSON banner content instead.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageLoader.getInstance().displayImage(bannerUrl, navigationImage,
                        (iconUri, view, loadedImage) -> {
                            // Runs when the banner bitmap has loaded, so its top margin replaces
                            // the one set earlier in showNotificationDialog.
                            applyNavigationLayout(selection, screenSizeReal, iconUri, view, loadedImage);
                        });
            } else {
                // A JSON response with a "value" object replaces the static navigation image with
                // a LiveBannerView in banner_layout; any other response or an error leaves the
                // layout unchanged.
                FreePrintsApi.getsInstance().fetchContentFromUrl(bannerUrl , new FreePrintsApi.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonobj) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
                        LiveBannerView bannerView = new LiveBannerView(GiftPCAReactiveActivity.this);
                        if (null != jsonobj) {
                            JSONObject valueObj = jsonobj.optJSONObject("value");
                            if (null != valueObj) {
                                navigationImage.setVisibility(View.GONE);
                                bannerView.setBannerData(valueObj);
                                bannerView.setLayoutParams(params);
                                ViewGroup rootLayer = ((ViewGroup)findViewById(R.id.banner_layout));
                                rootLayer.addView(bannerView);
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject jsonobj) {

                    }
                });
            }
        }

		// These locales keep the button text as given instead of capitalising each word; the cast
		// assumes the layout declares a TextCapWordsButton.
		if (AppStrings.isNL() || AppStrings.isBE() || AppStrings.isFR()) {
			((TextCapWordsButton) btnAction).setTextCapWords(false);
		}
		btnAction.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(buttonColor)){
			ViewCompat.setBackgroundTintList(btnAction, ColorStateList.valueOf(DisplayUtils.colorWithHexString(buttonColor)));
        	}
		if (!TextUtils.isEmpty(upsellItem.getButton()))
			btnAction.setText(upsellItem.getButton());

		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.PCAGetOurNewFreeAppButtonTapped();
				trackAction("VIEWINSTORE");
				// The order confirmation screen is started before the browser, so the user returns
				// to it after leaving the store page.
				openOrderConfirm(false);
				
				// An empty link from the offer falls back to the store link from the string
				// resources.
				if (TextUtils.isEmpty(storeLink))
					storeLink = AppStrings.getString(R.string.LINK_GIFT_APP_STORE);
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
	    		// Needed so the browser opens in its own task; if no app can handle the link, the
	    		// failure is only logged.
	    		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	try {
		    		GiftPCAReactiveActivity.this.startActivity(browserIntent);
		    	} catch (ActivityNotFoundException anfe) {
		    		Logger.e(StartActivity.class.getSimpleName(), "openweb--->no FreePrints web found!");
		    	}
			}
		});
		
		txtAction.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		txtAction.getPaint().setAntiAlias(true);
		// A malformed color string is caught here, and the text keeps its layout color.
		if (!TextUtils.isEmpty(txtColor))
			try {
				txtAction.setTextColor(DisplayUtils.colorWithHexString(txtColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		txtAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.PCANoThanksButtonTapped();
				// Coming from My Deals, the offer is marked unavailable and the activity just
				// closes, with no NOTHANKS tracking and no order confirmation.
				if (fromMyDeals) {
					UpsellManager.getInstance().onAvailabilityChanged(false);
					finish();
				} else {
					trackAction("NOTHANKS");
					openOrderConfirm(true);
				}
			}
		});

		trackAction("SEEN");
    }

    /**
     * With a smart offer, the server-given top margin is used. Otherwise the offset is scaled from
     * the design canvas: for a 2668 px screen height on the default 1334 canvas, 2668 * 20 / 1334
     * = 40 px. When a bitmap is present, the image spans the screen width and keeps its aspect
     * ratio: at 1080 px wide, a 750x200 bitmap gets 1080 * 200 / 750 = 288 px height.
     */
    private void applyNavigationLayout(UpsellSelection selection, SizeF screenSizeReal,
                                       String iconUri, View view, Bitmap loadedImage) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)navigationImage.getLayoutParams();
        if (selection.isSmart()) {
            params.topMargin = selection.getTopMargin();
        } else {
            params.topMargin = (int)(screenSizeReal.height * navigationTopOffset / designHeight);
        }

        if (null != loadedImage) {
            params.width = (int) screenSizeReal.width;
            // Multiplies before dividing so integer division loses the least precision.
            params.height = params.width * loadedImage.getHeight() / loadedImage.getWidth();
        }
        navigationImage.setLayoutParams(params);
        navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Holds the download subscription so onDestroy can cancel it before it reaches the views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private void loadGif(String gifUrl) {
        // The cache path is fixed before subscribing, so repeat visits for the same URL and locale
        // reuse the file on disk.
        final String cachePath = gifCachePath(gifUrl);

        Observable<String> observable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    File file = new File(cachePath);
                    // A cached file skips the network entirely; the file is only written through a
                    // temporary name and a rename, so a partly written download is never taken as
                    // cached.
                    if (!file.exists()) {
                        ResponseBody response = WrendaApiClient.getsInstance().downloadFile2(gifUrl);
                        if (null != response) {
                            File tmpFile = new File(cachePath + ".tmp");
                            BufferedSink bufferedSink = Okio.buffer(Okio.sink(new FileOutputStream(tmpFile)));
                            try {
                                bufferedSink.writeAll(response.source());
                                bufferedSink.flush();
                            } finally {
                                bufferedSink.close();
                            }
                            // If the rename fails, the temporary file is deleted and the next
                            // visit downloads again.
                            if (!tmpFile.renameTo(file)) {
                                tmpFile.delete();
                            }
                        }
                    }
                    // The path is emitted even when the response was null and nothing was written;
                    // showGifFile copes with an unreadable file by catching IOException.
                    emitter.onNext(cachePath);
                    emitter.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        });

        // The download runs on the I/O scheduler and the result is delivered on the main thread,
        // because onFileReady changes views.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }
                    @Override
                    public void onNext(String filePath) {
                        onFileReady(filePath);
                    }
                    // Errors are only printed inside subscribe, so a failed download leaves the
                    // full-screen image empty.
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The name is the locale string plus everything after the last slash, query included: for
     * ".../promo.gif" with locale L it is L + "promo.gif" in the cache directory. A URL without a
     * slash uses its hashCode plus ".gif" instead.
     */
    private String gifCachePath(String gifUrl) {
        String fileName = "";
        if ( gifUrl.lastIndexOf("/") != -1) {
            fileName = AppStrings.getLocaleString() + gifUrl.substring(gifUrl.lastIndexOf("/") + 1);
        } else {
            fileName = AppStrings.getLocaleString() + gifUrl.hashCode() + ".gif";
        }
        return getCacheDir().getAbsolutePath() + File.separator + fileName;
    }

    private void onFileReady(String filePath) {
        showGifFile(filePath);
    }

    private void showGifFile(String gifPath) {
        try {
            GifDrawable gifFromFile = new GifDrawable(new File(gifPath));
            fullScreenImage.setImageDrawable(gifFromFile);
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The noThanks flag doesn't change the route. With an empty or null cart nothing is opened and
     * the user stays here. While My Deals is active, a new order is started instead of confirming
     * the first cart entry.
     */
    private void openOrderConfirm(boolean noThanks) {
		try {
			UpsellManager.getInstance().leaveUpsellModeAndNotify(null);
			
			String shipMethod = CartOrderManager.getInstance().getShippingMethodId();
			LinkedList<CartOrderManager.OrderEntry> orderList = CartOrderManager.getInstance().getOrderList();
			if (null == orderList || orderList.size() <= 0) {
				return;
			}

            if (MyDealsManager.getInstance().isActive()) {
                UpsellFlowManager.getInstance().startNewOrder(this);
				return;
            } else {
                CartOrderManager.OrderEntry entry = orderList.get(0);

                Intent intent = new Intent(GiftPCAReactiveActivity.this, OrderConfirmActivity.class);
                intent.putExtra("orderInfo", entry.getOrderRef());
                intent.putExtra("OrderSummary", entry.getShoppingCart());

                intent.putExtra("ShippingMethod", shipMethod);
                // The "PayMethod" extra carries the entry's order title, not the payMethod field
                // read in onCreate.
                intent.putExtra("PayMethod", entry.getOrderTitle());

                // CLEAR_TOP removes any activities above an existing OrderConfirmActivity in the
                // stack, so the user doesn't return to this promotion.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                GiftPCAReactiveActivity.this.startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
			PhotobookLogger.sendExceptionToGA(ex);
		}
	}
	
	// Sizes the full-screen image to the screen width and offsets the navigation image
	private void showNotificationDialog() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = metrics.widthPixels;
        fullScreenImage.setLayoutParams(params);

		RelativeLayout.LayoutParams paramsButton = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
		// Uses the height declared in the layout for the full-screen image, unlike
		// applyNavigationLayout, which scales from the real screen height.
		paramsButton.topMargin = (int)(params.height * navigationTopOffset / designHeight);
		navigationImage.setLayoutParams(paramsButton);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Hidden again on every resume because returning from the browser or another app can bring
        // the status bar back.
        DisplayUtils.hideStatusBar(this);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Reports the display on every start, so a return from the browser counts as a new
		// display; onStop sends the matching hidden event.
		UpsellSelection selection = UpsellManager.getInstance().getCurrentOffer();
		if (null == selection) {
			return ;
		}
			
		UpsellItem upsellItem = selection.getItems().get(0);
		if (null != upsellItem) {
			AnalyticsTracker.PCADisplayed("Gift Cards", upsellItem.getId());
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.PCAHidden();
    }

    @Override
   public void onBackPressed() {
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a download still in flight so its result never reaches views of a destroyed
        // activity.
        disposables.dispose();
    }

    private void trackAction(final String action) {
        // Each known action sends a local analytics event with its own label; an unknown action
        // skips that event but is still sent to the server below.
        switch (action) {
            case "SEEN":
                com.zalrolix.wrenda.helper.AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION",
                        "CHOICE",
                        "SEEN", Long.valueOf(1L), false);
                break;
            case "NOTHANKS":
                com.zalrolix.wrenda.helper.AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION",
                        "CHOICE",
                        "ClickFPGiftPCANoThanks", Long.valueOf(1L), false);
                break;
            case "VIEWINSTORE":
                com.zalrolix.wrenda.helper.AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "GIFT-PCA_ACTION",
                        "CHOICE",
                        "ClickFPGiftPCAPcuAppstore", Long.valueOf(1L), false);
                break;
            default:
                break;
        }

		// The server's reply is only logged: a missing or false "result" counts as failure, and
		// nothing in the UI depends on it.
		WrendaApiClient.getsInstance().trackGiftPCAChoice("gift", action, new WrendaApiClient.JsonCallback() {
			@Override
			public void onSuccess(JSONObject jsonobj) {
				if (null == jsonobj
						|| !jsonobj.optBoolean("result")) {
					Logger.d("UPDATE_CUSTOM_TYPE",
							"FAILED");
					return;
				}

				Logger.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
			}

			@Override
			public void onError(JSONObject paramJSONObject) {
				Logger.d("UPDATE_CUSTOM_TYPE", "FAILED");
			}
		});
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive mode is applied again whenever focus returns, because dialogs or the system
        // bars can clear these flags.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
