/*
 * Shows the confirmation screen for a placed order, with one page per order when the cart produced
 * several. onCreate takes the order's summary and its JSON order object, either from the shared
 * order list at the page index or from intent extras. It then fills the item list, the copy-order
 * block, the discovery-zone icons, the order ID and the customer info, while onResume refills the
 * cost labels through bindSummary. The next menu item starts a new page with the index plus one,
 * and back only leaves pages after the first. The static holidayPurchaseType is set on page 0 and
 * later decides which saved books the send-copy dialog restores.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsManager;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.Navigation;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.utilities.networking.RequestMerger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.view.SendFriendBookView;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the five discovery-zone icons; the copy-order button and the
 * book preview use their own anonymous listeners.
 */
public class OrderConfirmActivity extends FBYActivity implements View.OnClickListener{

    /**
     * The five icons and holderView are assigned only in setupDiscoveryZone; onClick maps each
     * icon id to the link type of the same name in orderLinks.
     */
    private AppCompatImageView fcImageView;

    private AppCompatImageView fpImageView;

    private AppCompatImageView ptImageView;

    private AppCompatImageView inkImageView;

    private AppCompatImageView giftImageView;

    /**
     * Gets the same square size as the icons and is shown only when an INK or FC link exists.
     */
    private View holderView;

    private TextView shippingTitleLabel;

    private TextView shippingInfo;

    /**
     * Summary of the order on this page; onCreate finishes the activity when it is null, so every
     * later method reads it without a null check.
     */
    private CartSummary orderSummary;

    /**
     * Zero-based position of this page in the order list, read from INTENT_PAGE_INDEX with a
     * default of 0; page 0 cannot be left with back.
     */
    private int pageIndex;

    /**
     * Set from the entry's order ref in multi-order mode, otherwise from the PayMethod extra.
     */
    private String payMethod = null;

    /**
     * Shared order list from CartOrderManager; more than one entry switches onCreate to paged
     * mode, where the summary and JSON come from the entry at pageIndex.
     */
    private LinkedList<CartOrderManager.OrderEntry> orders;

    /**
     * Hidden in onCreate and shown again by bindSummary only when AppStrings.isUS is true.
     */
    private LinearLayout taxLayout;

    /**
     * Last cart code for which the Yes button ran containsBookId; it starts empty, so the first
     * tap runs the check unless the cart code is also empty.
     */
    private String cachedSessionId = "";

    /**
     * Holds one link per discovery type, filled by loadLinks; hasAnyLink decides whether the
     * discovery zone is inflated at all.
     */
    private OrderLinks orderLinks = new OrderLinks();

    /**
     * Promo overlay built by showPoDialog and replaced by refreshDialog after a configuration
     * change.
     */
    private PromoOverlayDialog loadingDialog;

    /**
     * URL taken from order_confirmation_po; showPoDialog and refreshDialog do nothing while it is
     * null.
     */
    private String pageUrl;

    public OrderConfirmActivity() {
        pageIndex = 0;
    }

    @Override
    protected void onCustomAction() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderconfirm);

        // Sets a start inset of 16 dp, converted to pixels through the app instance, and an end
        // inset of zero.
        getToolbar().setContentInsetsRelative(DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 16.0f), 0);

        Intent intent = getIntent();
        // Without an intent there is no page index or order data, so the activity finishes before
        // touching any shared state.
        if (intent == null) {
            finish();
            return;
        }
        pageIndex = intent.getIntExtra("INTENT_PAGE_INDEX", 0);
        orders = CartOrderManager.getInstance().getOrderList();

        // On the first page after a holiday-gifting upsell, the type goes into the static field
        // and the upsell books are saved; later page instances keep that value because the field
        // is static.
        if (CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING.equals(UpsellManager.getInstance().getLastProduct()) && pageIndex == 0) {
             holidayPurchaseType = UpsellManager.getInstance().getLastProduct();
             PBCart.getInstance().saveLastUpsellBooks();
        }
        // When no upsell product was recorded, page 0 clears the type and both saved book sets.
        // For any other upsell product neither branch runs, and earlier values remain.
        if (UpsellManager.getInstance().getLastProduct() == null && pageIndex == 0) {
            holidayPurchaseType = null;
            PBCart.getInstance().clearLastNormalBooks();
            PBCart.getInstance().clearLastUpsellBooks();
        }

        // Both checks above read getLastProduct before the manager is reset and cleared here.
        UpsellManager.getInstance().reset();
        UpsellManager.getInstance().clearState();

        UpsellManager.enabled = false;

        // Passes four API names to RequestMerger in a single merge call.
        List<String> apiList = new ArrayList<>();
        apiList.add("ab");
        apiList.add("register");
        apiList.add("customer");
        apiList.add("preferences");
        RequestMerger.getInstance().merge(true, false, apiList, null);

        // In paged mode the title shows the position, e.g. pageIndex 1 of 3 orders formats 2 and 3
        // into TXT_HC_CONFIRM_TITLE.
        if (orders != null && orders.size() > 1) {

            setTitle(String.format(AppStrings.getString(R.string.TXT_HC_CONFIRM_TITLE), this.pageIndex + 1, this.orders.size()));
        } else {
            setTitle(AppStrings.getString(R.string.title_activity_orderconfirm));
        }

        TextView sendCopyTitle = (TextView) findViewById(R.id.order_confirme_title_sendcopy);
        shippingTitleLabel = (TextView) findViewById(R.id.orderconfirm_shipping_title);
        shippingInfo = (TextView) findViewById(R.id.order_summary_shippinginfo);
        TextView shippingInfoTip = (TextView) findViewById(R.id.order_summary_shippinginfo_tip);
        if (shippingInfoTip != null) shippingInfoTip.setVisibility(View.GONE);
        LinearLayout layoutSendCopy = (LinearLayout)findViewById(R.id.order_confirme_sendcopy_group);
        Button discoverBtn;
        View layoutCopyOrder;

        // The Roboto-Medium face is loaded once from assets and reused for the order ID, the
        // thank-you or self-service text, and the total title and value.
        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        TextView labelOrderID = (TextView) findViewById(R.id.lblOrderID);
        if (labelOrderID != null) {
            // Makes the order ID selectable so the user can copy it.
            labelOrderID.setTextIsSelectable(true);
            labelOrderID.setTypeface(tf);
        }

        TextView order_confirme_thankyou = (TextView) findViewById(R.id.order_confirme_thankyou);
        final TextView totalTitle = (TextView) findViewById(R.id.orderconfirm_grandtotal_title);
        if (totalTitle != null)
            totalTitle.setTypeface(tf);

        TextView order_confirme_self_service = (TextView)findViewById(R.id.order_confirme_self_service);

        // Switches the thank-you text for the self-service text in self-service mode.
        if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
            order_confirme_thankyou.setVisibility(View.GONE);
            order_confirme_self_service.setVisibility(View.VISIBLE);
            order_confirme_self_service.setTypeface(tf);
        } else {
            order_confirme_thankyou.setVisibility(View.VISIBLE);
            order_confirme_thankyou.setTypeface(tf);
            order_confirme_self_service.setVisibility(View.GONE);
        }

        TextView totalValue = (TextView) findViewById(R.id.orderconfirm_lblGrandtotal);
        if (totalValue != null) {
            totalValue.setTypeface(tf);
        }

        // The paid and additional-payment rows appear only in self-service mode; bindSummary fills
        // them in that same mode.
        if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
            findViewById(R.id.llPaidAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.llAdditionalPayment).setVisibility(View.VISIBLE);
        }

        // Hide tax label.
        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);

        // Limit the content width.
        DisplayUtils.setContentWidth(findViewById(R.id.order_confirm_scrollview),OrderConfirmActivity.this);

        JSONObject object;
        // In paged mode, an index past the list finishes the activity, e.g. pageIndex 3 with 3
        // orders; otherwise the summary comes from the entry at that index.
        if (orders != null && orders.size() > 1) {
            if (pageIndex >= orders.size()) {
                finish();
                return;
            }
            CartOrderManager.OrderEntry entry = orders.get(pageIndex);
            this.orderSummary = entry.getShoppingCart();
            if (pageIndex > 0) {
                getSupportActionBar().b(true);
            }

            // The order ref is parsed as JSON. On a parse error the object becomes null, and the
            // null checks below skip the customer info, the order ID and the send_to_friend
            // lookup.
            String orderInfo = entry.getOrderRef();
            payMethod = entry.getOrderRef();
            try {
                object = new JSONObject(orderInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
        } else {
            // In single-order mode the summary arrives as the Serializable extra OrderSummary; the
            // class loader is set so CartSummary can be resolved while the bundle is read.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.setClassLoader(getClass().getClassLoader());
                orderSummary = (CartSummary) extras.getSerializable("OrderSummary");
            }
            String orderInfo = getIntent().getStringExtra("orderInfo");
            Logger.d("orderConfirm", "onCreate: orderInfo " + orderInfo);
            payMethod = getIntent().getStringExtra("PayMethod");
            try {
                object = new JSONObject(orderInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
        }

        // With no summary there is nothing to render, so the activity finishes; all later code
        // assumes orderSummary is set.
        if (this.orderSummary == null) {
            finish();
            return;
        }

        // Links and the discovery zone are skipped in self-service mode.
        if (!SelfServiceCart.INSTANCE.isSelfServiceMode()) {
            loadLinks(object);
            setupDiscoveryZone(object);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.orderconfirm_datail_list);
        // An FP order with an empty group list is listed from itemsByKey. Any other non-null group
        // list is listed by group and also shows the send-copy section.
        if (TextUtils.equals(this.orderSummary.orderType, "FP")
                && this.orderSummary.groups.isEmpty()) {
            layout.addView(CartSummary.convertResponseToLinearLayout(this, this.orderSummary.itemsByKey, true, false));
        } else if (this.orderSummary.groups != null) {
            layout.addView(CartSummary.convertResponseToLinearLayout(this, this.orderSummary.groups));
            if (layoutSendCopy != null)
                layoutSendCopy.setVisibility(View.VISIBLE);
            discoverBtn = findViewById(R.id.order_confirme_command_sendcopy);
            layoutCopyOrder = findViewById(R.id.frame_Layout_copy_order);
            final SendFriendBookView sendCopyView = findViewById(R.id.sendCopyView);
            if (discoverBtn != null) {
                // Shared by the view and click events: the order id and the order-summary reorder
                // source.
                final HashMap<String, Object> marketEventProperties = new HashMap<>();
                marketEventProperties.put("ref_order_id", this.orderSummary.orderId);
                marketEventProperties.put("order_from", PhotoBook.ReorderSource.OrderSummary.value);
                // The copy-order block appears only for exactly one group and when
                // outside self-service mode. A send_to_friend object replaces the title and button
                // with a book preview; without it the title and button are shown.
                if (this.orderSummary.groups.size() == 1 && !SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                    layoutCopyOrder.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = object != null ? object.optJSONObject("send_to_friend") : null;
                    if (jsonObject != null) {
                        sendCopyTitle.setVisibility(View.GONE);
                        discoverBtn.setVisibility(View.GONE);
                        sendCopyView.setVisibility(View.VISIBLE);
                        WrendaApiClient.getsInstance().trackMarketEvent("reorder_view", marketEventProperties, null);
                        sendCopyView.loadBook(jsonObject.toString(), new SendFriendBookView.OnSendClickListener() {
                            @Override
                            public void onClick(View v) {
                                WrendaApiClient.getsInstance().trackMarketEvent("reorder_click", marketEventProperties, null);
                                showSendCopyDialog();
                            }
                        });
                    } else {
                        WrendaApiClient.getsInstance().trackMarketEvent("reorder_view", marketEventProperties, null);
                        sendCopyView.setVisibility(View.GONE);
                        sendCopyTitle.setVisibility(View.VISIBLE);
                        discoverBtn.setVisibility(View.VISIBLE);
                        // Shrinks the title by one pixel; getTextSize returns pixels, hence
                        // COMPLEX_UNIT_PX.
                        sendCopyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sendCopyTitle.getTextSize() - 1);
                    }
                } else {
                    layoutCopyOrder.setVisibility(View.GONE);
                    sendCopyTitle.setVisibility(View.GONE);
                }
                // The listener is registered in every case, including when the copy-order block is
                // hidden.
                discoverBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WrendaApiClient.getsInstance().trackMarketEvent("reorder_click", marketEventProperties, null);
                        showSendCopyDialog();
                    }
                });
            }
        }
        // Customer info and the order ID both need the parsed order object.
        if (object != null) {
            applyCustomerInfo(object);
            showOrderId(object);
        }

        // Clears the cart's promo code once the order is shown.
        PBCart.getInstance().clearPromoCode();

        // Reports the summary step of an experiment; success and error are both only logged.
        WrendaApiClient.getsInstance().trackCraftyClicksExperiment("summary", "", new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                PhotobookLogger.log("trackCraftyClickExperiment", "summary" + jsonObject);
            }

            @Override
            public void onError(JSONObject jsonObject) {
                PhotobookLogger.log("trackCraftyClickExperiment", "summary" + jsonObject);
            }
        });
        // Mark the order summary as shown.
        AppPreferences.instance().putBoolean("hasCachedOrderSummaryShown", true);
        // Runs once for each page instance that gets this far in onCreate.
        MyDealsManager.getInstance().onOrderPlaced();
    }

    /**
     * Clears the links and reads five keys, each defaulting to an empty string when absent; a null
     * object leaves orderLinks as it was.
     */
    private void loadLinks(JSONObject object) {
        if (object != null) {
            orderLinks.clear();

            orderLinks.setLink(OrderLinks.LinkType.FC, object.optString("fclink", ""));
            orderLinks.setLink(OrderLinks.LinkType.PT, object.optString("ptlink", ""));
            orderLinks.setLink(OrderLinks.LinkType.FP, object.optString("fplink", ""));
            orderLinks.setLink(OrderLinks.LinkType.INK, object.optString("inklink", ""));
            orderLinks.setLink(OrderLinks.LinkType.GIFT, object.optString("giftlink", ""));
        }
    }

    /**
     * Returns before the stub is inflated when no link exists. It is also never called when
     * self-service mode is on, so the icon fields and holderView stay null in both cases.
     */
    private void setupDiscoveryZone(JSONObject object) {

        if (!orderLinks.hasAnyLink()) {
            return;
        }
        // Sends an enter-screen event with the order ID from orderInfo; the event is skipped when
        // orderInfo is missing.
        JSONObject jsonObject = object.optJSONObject("orderInfo");
        if (jsonObject != null)
            FreePrintsApi.getsInstance().trackScreenEvent("enter_screen", "pb_order_summary_discovery_zone", jsonObject.optString("orderID"), null);

        ((ViewStub)findViewById(R.id.stub)).inflate();

        fcImageView = (AppCompatImageView) findViewById(R.id.AppCompatImageView_fc);
        fpImageView = (AppCompatImageView) findViewById(R.id.AppCompatImageView_fp);
        ptImageView = (AppCompatImageView) findViewById(R.id.AppCompatImageView_pt);
        inkImageView = (AppCompatImageView) findViewById(R.id.AppCompatImageView_ink);
        giftImageView = (AppCompatImageView) findViewById(R.id.AppCompatImageView_gift);
        holderView = findViewById(R.id.View_holder);

        fcImageView.setOnClickListener(this);
        fpImageView.setOnClickListener(this);
        ptImageView.setOnClickListener(this);
        inkImageView.setOnClickListener(this);
        giftImageView.setOnClickListener(this);

        // Needs all six view fields assigned above before it can size them.
        sizeDiscoveryIcons();

        fcImageView.setVisibility(orderLinks.hasLink(OrderLinks.LinkType.FC) ? View.VISIBLE : View.GONE);
        fpImageView.setVisibility(orderLinks.hasLink(OrderLinks.LinkType.FP) ? View.VISIBLE : View.GONE);
        ptImageView.setVisibility(orderLinks.hasLink(OrderLinks.LinkType.PT) ? View.VISIBLE : View.GONE);
        inkImageView.setVisibility(orderLinks.hasLink(OrderLinks.LinkType.INK) ? View.VISIBLE : View.GONE);
        giftImageView.setVisibility(orderLinks.hasLink(OrderLinks.LinkType.GIFT) ? View.VISIBLE : View.GONE);

        boolean holderVisible = false;
        if (orderLinks.hasLink(OrderLinks.LinkType.INK) || orderLinks.hasLink(OrderLinks.LinkType.FC)) {
            holderVisible = true;
        }
        holderView.setVisibility(holderVisible ? View.VISIBLE : View.GONE);

        // When AppStrings.isPL is true, the title image width switches to wrap content.
        if (AppStrings.isPL()) {
            findViewById(R.id.ImageView_title_order_summary).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Gives every icon and the holder a square of one quarter of the screen height in landscape or
     * the width in portrait, capped at 600 dp. For example, a 1080 px portrait width at density 3
     * stays under the 1800 px cap and gives 270 px. The compound division by 4f truncates back to
     * int, so 1002 becomes 250.
     */
    private void sizeDiscoveryIcons() {
        int dimension = DisplayUtils.isScreenLandScape(this) ? DisplayUtils.getScreenHeight(this) : DisplayUtils.getScreenWidth(this);
        if (dimension > DisplayUtils.dipToPixels(this, 600f)) {
            dimension = DisplayUtils.dipToPixels(this, 600f);
        }
        dimension /= 4f;
        fcImageView.getLayoutParams().width = dimension;
        fcImageView.getLayoutParams().height = dimension;
        fpImageView.getLayoutParams().width = dimension;
        fpImageView.getLayoutParams().height = dimension;
        ptImageView.getLayoutParams().width = dimension;
        ptImageView.getLayoutParams().height = dimension;
        inkImageView.getLayoutParams().width = dimension;
        inkImageView.getLayoutParams().height = dimension;
        giftImageView.getLayoutParams().width = dimension;
        giftImageView.getLayoutParams().height = dimension;
        holderView.getLayoutParams().width = dimension;
        holderView.getLayoutParams().height = dimension;
    }

    /**
     * getJSONObject and getInt throw when customerInfo, the default values or the free count are
     * missing; the promo overlay step below is then skipped as well, since it sits in the same
     * try.
     */
    private void applyCustomerInfo(JSONObject object) {

        try {
            JSONObject customerInfo = object.getJSONObject("customerInfo");
            AccountManager.updateShippingAddress(customerInfo.getJSONObject(AccountManager.defaultValuesKey));
            AccountManager.updateFreeCount(customerInfo.getInt(AccountManager.freeNumKey));

            if (object.optJSONObject("order_confirmation_po") != null) {
                // optString yields an empty string, not null, when url is missing, so pageUrl is
                // set whenever order_confirmation_po exists.
                String url = object.optJSONObject("order_confirmation_po").optString("url");
                if (url != null) {
                    pageUrl = url;

                    // The Handler is created on the main thread during onCreate, so showPoDialog
                    // runs on the main looper 1500 ms later and checks isFinishing there.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            showPoDialog();
                        }
                    }, 1500);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPoDialog() {

        if (pageUrl != null) {
            // An anonymous subclass supplies pageUrl as the promo URL; the dialog is cancelable
            // and is not shown once the activity is finishing.
            this.loadingDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getPromoUrl() {
                    return pageUrl;
                }
            };

            this.loadingDialog.setCancelable(true);
            if (!isFinishing()) {
                this.loadingDialog.show();
            }
        }

    }

    /**
     * After a configuration change, swaps in the dialog returned by PromoOverlayDialog.refresh; it
     * does nothing when no dialog was ever created.
     */
    private void refreshDialog() {

        if (pageUrl != null && this.loadingDialog != null) {
            this.loadingDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(this.loadingDialog, pageUrl, this);
        }
    }

    /**
     * A missing orderInfo or orderID throws; the exception is sent to analytics and the label
     * keeps its layout text.
     */
    private void showOrderId(JSONObject object) {
        try {
            JSONObject orderInfo = object.getJSONObject("orderInfo");
            String orderId = orderInfo.getString("orderID");
            TextView labelOrderID = (TextView) findViewById(R.id.lblOrderID);
            labelOrderID.setText(String.format(AppStrings.getString(R.string.strOrderSummaryFmt), orderId));
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Runs on every onResume, so returning to this page refreshes the cost labels; any exception
     * stops the remaining labels and is only printed.
     */
    private void bindSummary() {
        try {
            //Order Summary - update the cost details for the order.
            setLabelText(R.id.orderconfirm_lblSubtotal, AppStrings.getRegionPrice(orderSummary.subtotalWithoutCode));

            // Shipping counts as free when its absolute value is at most 0.0001, which absorbs
            // float rounding; e.g. 0.00005 shows FREE in red.
            if (Math.abs(orderSummary.shippingCost) <= 0.0001f) {
                setLabelValue(R.id.orderconfirm_lblShipping, getResources().getString(R.string.strFREE));
                ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(getResources().getColor(R.color.clrRed));
            } else {
                setLabelValue(R.id.orderconfirm_lblShipping, AppStrings.getRegionPrice(orderSummary.shippingCost));
            }

            // Formats the min and max days into arrive_days, e.g. 3 and 5; a non-empty server
            // shippingText replaces it.
            String text = String.format(getResources().getString(R.string.arrive_days), orderSummary.shipping.minDays, orderSummary.shipping.maxDays);

            TextView txt = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);
            text = !TextUtils.isEmpty(orderSummary.shippingText) ? orderSummary.shippingText : text;
            txt.setText(text);
            // Uses 10/12 of the shipping info size, e.g. 36 px becomes 30 px.
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (shippingInfo.getTextSize() * 10 / 12));

            // A non-empty orderCompleteMessage wins; otherwise the standard shipping text is built
            // from the same min and max days.
            String shippingInfoText = orderSummary.orderCompleteMessage;
            if (TextUtils.isEmpty(shippingInfoText)) {
                shippingInfoText = String.format(getResources().getString(R.string.order_summary_stand_ship_info), orderSummary.shipping.minDays, orderSummary.shipping.maxDays);
            }
            shippingInfoText = !TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? orderSummary.orderCompleteMessage : shippingInfoText;
            shippingInfo.setText(shippingInfoText);

            shippingTitleLabel.setText(orderSummary.shipping.shippingName);

            // Display tax only in the US region.
            if (AppStrings.isUS()){
                taxLayout.setVisibility(View.VISIBLE);
            }

            setLabelValue(R.id.orderconfirm_lblTax, AppStrings.getRegionPrice(orderSummary.tax));
            // The discount row is hidden when both totals lie within 0.0001 of each other, and
            // always in self-service mode.
            if (Math.abs(orderSummary.totalBeforeDiscount - orderSummary.total) < 0.0001f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                    findViewById(R.id.layout_discount).setVisibility(View.GONE);
                } else {
                    // The shown discount leaves out the shipping reduction.
                    float discount = Math.abs(orderSummary.totalBeforeDiscount - orderSummary.total - (orderSummary.shippingWithoutCode - orderSummary.shippingCost));
                    if (Math.abs(discount) < 0.001f) {
                        findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText(String.format("-\b%s", AppStrings.getRegionPrice(discount)));
                    }
                }
            }

            // In self-service mode, the grand total is newTotal, the paid amount is
            // pssCustomerPaid, and the additional line shows total. A negative total is titled as
            // a refund.
            if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
                ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(AppStrings.getRegionPrice(orderSummary.newTotal));
                ((TextView) findViewById(R.id.tvPaidAmount)).setText(AppStrings.getRegionPrice(orderSummary.pssCustomerPaid));
                ((TextView) findViewById(R.id.tvAdditionalPayment)).setText(AppStrings.getRegionPrice(orderSummary.total));
                // A total of zero counts as an additional payment; a negative total such as −4.50
                // gets the refund title.
                if (orderSummary.total >= 0.0f) {
                    ((TextView) findViewById(R.id.tvAdditionalPaymentTitle)).setText(AppStrings.getString(R.string.strAdditionalPayment));
                } else {
                    ((TextView) findViewById(R.id.tvAdditionalPaymentTitle)).setText(AppStrings.getString(R.string.strRefundAmount));
                }
            } else {
                ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(AppStrings.getRegionPrice(orderSummary.total));
            }

            TextView promoCodeInfoView = (TextView) findViewById(R.id.orderconfirm_promocode_info);
            // The promo line is shown only for a non-empty code, and the view may be absent from
            // the layout.
            if (orderSummary.promoCode != null && !orderSummary.promoCode.isEmpty() && promoCodeInfoView != null) {
                promoCodeInfoView.setText(String.format(getResources().getString(R.string.payment_promocode_info), orderSummary.promoCode));
            } else if (promoCodeInfoView != null) {
                promoCodeInfoView.setVisibility(View.GONE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void setLabelText(int id, String text) {
        ((TextView)findViewById(id)).setText(text);
    }

    private void setLabelValue(int id, String value) {
        ((TextView)findViewById(id)).setText(value);

    }

    /**
     * Re-applies the content width, icon size and promo dialog after a configuration change; an
     * exception in any step is logged, and the steps after it are skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Limit the content width.
            DisplayUtils.setContentWidth(findViewById(R.id.order_confirm_scrollview),OrderConfirmActivity.this);

            sizeDiscoveryIcons();

            refreshDialog();

        } catch(Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    @Override
    protected void onResume() {
        // Sends the screen and analytics events, fills the labels, and only then calls
        // super.onResume.
        reportScreenEntered("order_summary_view");

        AnalyticsTracker.sendEvent(this, OrderConfirmActivity.class.getName(), "Android-Screen-OrderConfirm", "enter", 1L);
        AnalyticsTracker.sendView(this, "sc_order_confirm");
        AnalyticsTracker.sendView(this, "and_pb_order_confirm");
        AnalyticsTracker.sendView(this, "com_pb_order_confirm");

        bindSummary();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with orderSummaryScreenHidden in onStop, so every visible period of the page is
        // reported.
        AmplitudeTracker.orderSummaryScreenDisplayed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.orderSummaryScreenHidden();
        AmplitudeTracker.updateUserProperty();
    }

    /**
     * Menu item ids reuse string resource ids, so onOptionsItemSelected compares against R.string
     * values. With 2 orders, page 0 shows next and page 1 shows done.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Action bar button: next order or done.
        if (pageIndex + 1 < orders.size()) {
            menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, R.string.navigate_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, R.string.orderconfirm_done, Menu.NONE, R.string.orderconfirm_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done clears the static holiday type, moves the cart's checkout state to
        // OrderConfirm_Done, finishes and opens home.
        if (item.getItemId() == R.string.orderconfirm_done) {
        	//Back to Home
            holidayPurchaseType = null;
            AmplitudeTracker.updateUserProperty();

            AmplitudeTracker.orderSummaryScreenDoneButtonTapped();

            PBCart.getInstance().handleCheckoutState(PBCart.CheckoutState.OrderConfirm_Done);
        	finish();
            Navigation.switchToHomeActivity(this);
            return true;
        }

        // The next entry is read fresh from CartOrderManager. A holiday order goes to the holiday
        // card page with its order ref as orderInfo; any other order opens a new instance that
        // reads the entry itself by index.
        if (item.getItemId() == R.string.navigate_next) {
            if (pageIndex + 1 < orders.size()) {
                CartOrderManager.OrderEntry entry = CartOrderManager.getInstance().getOrderList().get(pageIndex + 1);
                if (entry.isHolidayOrder()) {
                    Intent intent = new Intent(this, PBHolidayCardOrderConfirmActivity.class);
                    intent.putExtra("orderInfo", entry.getOrderRef());
                    intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // super runs for every item that reaches here, including next and home.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only pages after the first go back, e.g. page 1 returns to page 0; on page 0 back does
     * nothing, so leaving goes through the done item.
     */
    @Override
    public void onBackPressed() {
        // The first order page cannot be left with back.
        if (pageIndex > 0) {
            super.onBackPressed();
        }
    }

    /**
     * Consumes the back key on every page and calls super.onBackPressed directly for later pages;
     * other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (pageIndex > 0) {
                    super.onBackPressed();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static so the value chosen on page 0 survives into later page instances; Done and a page 0
     * with no upsell product clear it.
     */
    private static CheckoutFactory.UpsellType holidayPurchaseType;
    /**
     * No does nothing. Yes first restores books when the type is holiday gifting, using the upsell
     * books on page 1 and the normal books on any other page.
     */
    private void showSendCopyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmActivity.this);
        builder.setTitle(R.string.SEND_COPY_ALERT_TITLE);
        builder.setMessage(R.string.SEND_COPY_ALERT_BODY)
                .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    // Cancelled, do nothing.
                    }
                })
                .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING.equals(holidayPurchaseType)) {
                            if (pageIndex == 1) {
                                PBCart.getInstance().restoreLastUpsellBooks();
                            } else {
                                PBCart.getInstance().restoreLastNormalBooks();
                            }
                        }
                        String cartCode = CartOrderManager.getInstance().getCartCode();
                        // Runs once per cart code. cachedSessionId then holds that code until the
                        // cart code changes.
                        if (cachedSessionId.compareToIgnoreCase(cartCode) != 0) {
                            CartOrderManager.getInstance().containsBookId(orderSummary.orderId);
                            cachedSessionId = CartOrderManager.getInstance().getCartCode();
                        }
                        // Reset the cached order summary flag.
                        AppPreferences.instance().putBoolean("hasCachedOrderSummaryShown", false);

                        // Jump to next
                        if (AccountManager.hasLogin()) {
                            AccountManager.getAddressBook().startAddressEntry(OrderConfirmActivity.this);
                        } else {

                            Intent intent = new Intent(OrderConfirmActivity.this, SigninActivity.class);
                            intent.putExtra("ForwardPage", "ShippingAddress");

                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            OrderConfirmActivity.this.startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Each icon opens the link of its type and reports the app name to Amplitude; any other id is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.AppCompatImageView_fc:
                orderLinks.openLink(this, OrderLinks.LinkType.FC);
                AmplitudeTracker.orderSummaryScreenAppButtonTapped("FP Cards");
                break;

            case R.id.AppCompatImageView_fp:
                orderLinks.openLink(this, OrderLinks.LinkType.FP);
                AmplitudeTracker.orderSummaryScreenAppButtonTapped("FreePrints");
                break;

            case R.id.AppCompatImageView_gift:
                orderLinks.openLink(this, OrderLinks.LinkType.GIFT);
                AmplitudeTracker.orderSummaryScreenAppButtonTapped("FP Gifts");
                break;

            case R.id.AppCompatImageView_ink:
                orderLinks.openLink(this, OrderLinks.LinkType.INK);
                AmplitudeTracker.orderSummaryScreenAppButtonTapped("InkCards");
                break;

            case R.id.AppCompatImageView_pt:
                orderLinks.openLink(this, OrderLinks.LinkType.PT);
                AmplitudeTracker.orderSummaryScreenAppButtonTapped("PhotoTiles");
                break;

            default:
                break;
        }
    }
}
