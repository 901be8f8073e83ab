/*
 * Shows the cart for an upsell offer and moves the user toward payment. onCreate sets up the
 * buttons for the cart type and sends a price request. The price answer is handled by
 * onUpsellPending, which fills orderSummary and then does one of two things: when askingPrice is
 * set it opens the payment screen, otherwise it draws the summary. The buttons, the menu item and
 * the "No thanks" link lead to submitOrder, continueCheckout or leaveUpsell. All of these read and
 * write the inherited state cartType, paymentMode, askingPrice, isUpsellProceededAsNewOrder,
 * orderSummary, container and titleView.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.screens.mydeals.upsell.DealsUtil;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentListener;
import com.zalrolix.wrenda.workflow.pages.payment.PromoCodeDialog;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements PaymentListener so that setupPromoCode can register this activity as the
 * PromoCodeDialog listener.
 */
public class UpsellShoppingCartActivity extends BaseUpsellPaymentActivity implements PaymentListener {
    protected LinearLayout checkoutContainer;
    protected Button continueButton;
    protected Button submitOrderButton;
    protected TextView shippingHandleLabel;
    /**
     * Holds the item built in onCreateOptionsMenu so that onNewOrderChosen can later change its
     * title.
     */
    private MenuItem nextMenuItem;
    /**
     * Assigned at the end of onCreate; getItemNamesInOrder does nothing while it is still null.
     */
    private LiveText shoppingCartTitleBanner;
    /**
     * True only for the four hardcover upgrade cart types; onPaymentMethodResponse uses it to
     * decide whether to cancel UpsellTimer.
     */
    private boolean isUpgradeOffer = false;
    /**
     * Holds the most recent promo overlay opened from a banner link; each new link tap replaces
     * it.
     */
    private PromoOverlayDialog poDialog;
    /**
     * Hidden in setupButtons and shown again only by showOrderSummary when the region is US.
     */
    private LinearLayout taxLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupButtons, because every findViewById there depends on
        // it.
        setContentView(R.layout.activity_upsell_shoppingcart);
        getSupportActionBar().b(true);
        setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);
        // Matches the same four upgrade types that setupButtons checks when it relabels the button
        // and shows the "No thanks" link.
        if (cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
            isUpgradeOffer = true;// upsell offer is an upgrade offer
        }
        // This assigns taxLayout, container and titleView, which showOrderSummary reads once the
        // price answer arrives.
        setupButtons();
        DisplayUtils.setContentWidth(findViewById(R.id.checkout_container), this);
        // Asks for a price with false; proceedToNextStep and submitOrder pass true when the user
        // moves on in upsell mode.
        checkoutForPriceAsk(false);
        shoppingCartTitleBanner = findViewById(R.id.shoppingCartTitleBanner);
    }

    @Override
    public void onBackPressed() {
        // Only delegates; the toolbar home item also goes through here.
        super.onBackPressed();
    }

    private void setupButtons() {
        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueCheckout();
            }
        });
        submitOrderButton = (Button) findViewById(R.id.btnSubmitOrder);
        submitOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
        // In upsell mode both buttons read "continue", whatever text the layout gives them.
        if (UpsellManager.getInstance().isUpsellMode()) {
            submitOrderButton.setText(R.string.commmon_continue);
            continueButton.setText(R.string.commmon_continue);
        }

        shippingHandleLabel = (TextView) findViewById(R.id.lblshippinghandle);
        checkoutContainer = (LinearLayout) findViewById(R.id.checkout_container);
        checkoutContainer.setVisibility(View.VISIBLE);

        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);
        // UK and Ireland use their own shipping label string; every other region gets the generic
        // one.
        if (AppStrings.isUK() || AppStrings.isIE()) {
            setValueText(R.id.lblshippinghandle, getResources().getString(R.string.strUKShingping));
        } else {
            setValueText(R.id.lblshippinghandle, getResources().getString(R.string.strShipping));
        }

        // With no offers only the continue button shows, which calls continueCheckout directly.
        // With offers only the submit button shows, which goes through submitOrder's offer-count
        // checks.
        if (!UpsellManager.getInstance().hasOffers()) {
            continueButton.setVisibility(View.VISIBLE);
            submitOrderButton.setVisibility(View.GONE);
        } else {
            continueButton.setVisibility(View.GONE);
            submitOrderButton.setVisibility(View.VISIBLE);
        }
        // hardcover upgrades show an upgrade button and an underlined "No thanks" link
        if (cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
            // For hardcover upgrades the continue button is relabelled "upgrade now", and the
            // underlined "No thanks" link below it becomes visible.
            continueButton.setText(R.string.TXT_UPGRADE_NOW);

            TextView nothankTxt = (TextView) findViewById(R.id.txt_nothanks);
            nothankTxt.setVisibility(View.VISIBLE);
            nothankTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            nothankTxt.getPaint().setAntiAlias(true);
            nothankTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Writes each book's upsell print type and quantity into the cart and then
                    // leaves upsell mode, the same pair of steps as resetUpsellState.
                    updateCartItems();
                    leaveUpsell();
                }
            });
        }

        setupPromoCode();

    }

    private void setupPromoCode() {
        // container and titleView are inherited fields assigned here; showOrderSummary later
        // changes their text and visibility.
        container = (ViewGroup) findViewById(R.id.container_promo_code);
        titleView = (TextView) findViewById(R.id.text_promo_code);
        titleView.getPaint().setAntiAlias(true);
        if (titleView != null) {
            titleView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            titleView.getPaint().setAntiAlias(true);
            titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        PromoCodeDialog promoCodeDialog = new PromoCodeDialog();
                        promoCodeDialog.listener = UpsellShoppingCartActivity.this;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("OrderSummary", orderSummary);
                        boolean hasPromoCode = false;

                        // A promo code counts as present only if its trimmed text is non-empty.
                        // That flag and orderSummary are passed to the dialog as arguments.
                        BaseCart.PromoCode promoCode = CartOrderManager.getInstance().getPromoCode();
                        if (promoCode != null) {
                            String code = promoCode.getCode();
                            code = code.trim();
                            if (!code.isEmpty()) {
                                hasPromoCode = true;
                            }
                        }
                        bundle.putBoolean("hasPromoCode", hasPromoCode);
                        promoCodeDialog.setArguments(bundle);
                        promoCodeDialog.show(getSupportFragmentManager(), "PromoCodeDialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (container != null) {
            // With the cache enabled, the field is made visible only for deeplink or drawer entry
            // points; otherwise it keeps the layout's visibility. With the cache off, the
            // developer toggle decides.
            if (PurpleRainApp.isCacheEnabled) {
                if (DealsUtil.isFromDeeplink(MDUpsellManager.getInstance().getEntryPoint()) || DealsUtil.isFromDrawer(MDUpsellManager.getInstance().getEntryPoint())) {
                    container.setVisibility(View.VISIBLE);
                }
            } else {
                container.setVisibility(DeveloperPreference.getTogglePromoCode() ? View.VISIBLE
                        : View.GONE);
            }

            // Hardcover upgrades and both more-books types hide the field, overriding the choice
            // above. showOrderSummary can still reveal it when a promo code is set.
            if (cartType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                    || cartType == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS
                    || cartType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE || cartType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                container.setVisibility(View.GONE);
            }
        }
    }

    private void submitOrder() {
        // The offer-based branches run only with more than one offer; a single offer or none goes
        // to continueCheckout. For example, two offers with neither the new-order flag nor upsell
        // mode set ask for a price as UPDATE_CART through startCheckout.
        if (UpsellManager.getInstance().hasOffers() && UpsellManager.getInstance().getOffers().size() > 1) {
            // As-new-order takes priority: it forces NORMAL checkout and turns upsell mode on
            // before opening payment. Upsell mode alone only asks for a fresh price.
            if (isUpsellProceededAsNewOrder || UpsellManager.getInstance().isUpsellMode()) {
                if (isUpsellProceededAsNewOrder) {
                    paymentMode = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setUpsellMode(true);
                    goToPaymentScreen();
                } else if (UpsellManager.getInstance().isUpsellMode()) {
                    checkoutForPriceAsk(true);
                }
            } else {
                askingPrice = true;
                paymentMode = CheckoutFactory.CheckoutType.UPDATE_CART;
                startCheckout();
            }
        } else {
            continueCheckout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id is the SS_SELF_SERVICE_SUBMIT resource id even when the title is TXT_NEXT,
        // so onOptionsItemSelected maps this item to submitOrder in both cases.
        MenuItem menuItem = menu.add(0, R.string.SS_SELF_SERVICE_SUBMIT, 0,
                UpsellManager.getInstance().isUpsellMode() ? R.string.TXT_NEXT : R.string.SS_SELF_SERVICE_SUBMIT);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        this.nextMenuItem = menuItem;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.string.TXT_FINALIZEORDER) {
            continueCheckout();
        } else if (item.getItemId() == R.string.SS_SELF_SERVICE_SUBMIT) {
            submitOrder();
        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    private void continueCheckout() {
        // Updates the upsell manager's visibility and availability state before the next step is
        // chosen.
        UpsellManager.getInstance().onVisibilityChanged(true);
        UpsellManager.getInstance().onAvailabilityChanged(false);
        proceedToNextStep();
    }

    @Override
    protected void resetUpsellState() {
        // After the base reset, applies the upsell selections to the cart and leaves upsell mode,
        // just like the "No thanks" link.
        super.resetUpsellState();
        updateCartItems();
        leaveUpsell();
    }

    public void leaveUpsell() {
        // leaveUpsellCallback is the inherited callback that the manager notifies once upsell mode
        // is left.
        UpsellManager.getInstance().leaveUpsellModeAndNotify(leaveUpsellCallback);
    }

    public void proceedToNextStep() {
        // Same first two branches as submitOrder. The last branch differs: it marks the request as
        // a price ask in UPSELL mode and continues only for credit cards; for any other payment
        // method nothing further is started here.
        if (isUpsellProceededAsNewOrder) {
            this.paymentMode = CheckoutFactory.CheckoutType.NORMAL;
            UpsellManager.getInstance().setUpsellMode(true);
            goToPaymentScreen();
        } else if (UpsellManager.getInstance().isUpsellMode()) {
            checkoutForPriceAsk(true);
        } else {
            askingPrice = true;
            paymentMode = CheckoutFactory.CheckoutType.UPSELL;
            if (paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                proceedWithCreditCard();
            }
        }
    }

    @Override
    protected void onUpsellPending(JSONObject responseJson) {
        // Fills orderSummary first so that both the payment screen and showOrderSummary see the
        // new totals.
        CartSummary.convertResponseToOrderInfo(responseJson, this.orderSummary);
        getItemNamesInOrder(responseJson);
        // askingPrice picks the outcome. When set, payment opens in NORMAL mode for an
        // as-new-order flow and in UPSELL mode otherwise. When clear, only the summary is redrawn.
        if (askingPrice) {
            if (isUpsellProceededAsNewOrder) {
                this.paymentMode = CheckoutFactory.CheckoutType.NORMAL;
            } else {
                this.paymentMode = CheckoutFactory.CheckoutType.UPSELL;
            }
            goToPaymentScreen();
        } else {
            showOrderSummary();
        }
        // The progress dialog is dismissed after either branch; requestOrderUpdate dismisses it
        // once more after calling this method.
        dismissProgressDialog();
    }

    private void getItemNamesInOrder(JSONObject responseJson) {


        // Only shows the emergency_banner_v2 entry of the response's banners_on_shopping_cart
        // object and routes its link taps to openBannerLink; no item names are read.
        if (shoppingCartTitleBanner == null) {
            return;
        }
        JSONObject banners = responseJson.optJSONObject("banners_on_shopping_cart");
        shoppingCartTitleBanner.showBanner(banners, "emergency_banner_v2");
        shoppingCartTitleBanner.setOnLinkClickListener((link, linkType) -> UpsellShoppingCartActivity.this.openBannerLink(link, linkType));
    }

    private void openBannerLink(String url, LiveText.LinkType linkType) {
        String urlFormat;
        // The separator depends on whether the link already has a query. For example, "/promo"
        // becomes "/promo?_app=<client id>&_language=<locale>", while "/promo?a=1" gets "&_app="
        // appended instead.
        if (url.contains("?")) {
            urlFormat = url + "&_app=" + ServerConfig.getClientID() + "&_language=" + AppStrings.getLocaleString();
        } else {
            urlFormat = url + "?_app=" + ServerConfig.getClientID() + "&_language=" + AppStrings.getLocaleString();
        }

        // PO links open in an in-app overlay whose getPromoUrl returns the built address. WEB
        // links go to an ACTION_VIEW intent. Any other link type is ignored.
        if (linkType == LiveText.LinkType.TYPE_PO) {
            poDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getPromoUrl() {
                    return urlFormat;
                }
            };
            poDialog.setCancelable(true);
            poDialog.show();
        } else if (linkType == LiveText.LinkType.TYPE_WEB) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlFormat));
            startActivity(intent);
        }
    }

    @Override
    protected void onNewOrderChosen(CheckoutFactory.CheckoutType way) {
        // Logs the analytics event with originalOrderId, then fetches the order again so the
        // screen shows the new-order pricing.
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId" + this.originalOrderId, Long.valueOf(1L));
        requestOrderUpdate();
        // The relabelling runs on the UI thread because this callback may arrive from elsewhere;
        // it matches the labels setupButtons uses in upsell mode.
        if (isUpsellProceededAsNewOrder && UpsellManager.getInstance().isUpsellMode()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitOrderButton.setText(R.string.commmon_continue);
                    continueButton.setText(R.string.commmon_continue);
                    nextMenuItem.setTitle(R.string.TXT_NEXT);
                }
            });
        }
    }

    @Override
    public void onPaymentMethodResponse(JSONObject response, String paymentMethod) {
        // Picking a payment method ends the countdown for an upgrade offer.
        if (isUpgradeOffer) {// upsell offer is an upgrade offer
            UpsellTimer.getInstance().cancel(); //cancel upgrade offer timer
        }
        // While offers remain, the base class never sees the response; it is handled there only
        // when there are no offers.
        if (UpsellManager.getInstance().hasOffers()) {
            return;
        }
        super.onPaymentMethodResponse(response, paymentMethod);
    }

    @Override
    protected void onCustomAction() {
    }

    private void showOrderSummary() {
        LinearLayout itemDetailLE = (LinearLayout) findViewById(R.id.cart_items_datail);
        // Clears the old rows first, so repeated price answers never stack duplicate item lists.
        itemDetailLE.removeAllViews();
        if (this.orderSummary != null && this.orderSummary.groups != null) {
            LinearLayout items = CartSummary.convertResponseToLinearLayout(this, this.orderSummary.groups, true);
            itemDetailLE.addView(items);
        }
        setLabelText(R.id.lblSubtotal, AppStrings.getRegionPrice(this.orderSummary.subtotal));
        // The tax row becomes visible only for US; in other regions it stays hidden from
        // setupButtons, though its value is still set.
        if (AppStrings.isUS()) {
            taxLayout.setVisibility(View.VISIBLE);
        }
        setValueText(R.id.lblTax, AppStrings.getRegionPrice(this.orderSummary.tax));
        TextView grandTotal = (TextView) findViewById(R.id.lblGrandtotal);
        grandTotal.setText(AppStrings.getRegionPrice(this.orderSummary.total));
        // Any shipping cost within 0.0001 of zero counts as free. For example, 0.00 shows a red
        // FREE and hides the handling row, while 4.99 shows the price in black with the row
        // visible.
        if (Math.abs(this.orderSummary.shippingCost) <= 0.0001f) {
            setValueText(R.id.lblShipping, getResources().getString(R.string.strFREE));
            TextView shipping = (TextView) findViewById(R.id.lblShipping);
            shipping.setTextColor(getResources().getColor(R.color.clrRed));
            View shippingHandle = findViewById(R.id.linear_shipping_handle);
            shippingHandle.setVisibility(View.GONE);
        } else {
            setValueText(R.id.lblShipping, AppStrings.getRegionPrice(this.orderSummary.shippingCost));
            TextView shipping = (TextView) findViewById(R.id.lblShipping);
            shipping.setTextColor(getResources().getColor(R.color.clrBlack));
            View shippingHandle = findViewById(R.id.linear_shipping_handle);
            shippingHandle.setVisibility(View.VISIBLE);
        }
        // No discount row if the total did not drop by at least 0.001 (for example 20.00 before
        // and 20.00 after), or if CartSummary's own discount is below that.
        if (this.orderSummary.totalBeforeDiscount - this.orderSummary.total < 0.001f) {
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            final float discount = CartSummary.getDisocunt(this.orderSummary);
            if (discount < 0.001f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                // The discount text is set through a posted Runnable, so it appears on a later
                // pass of the main loop rather than right away.
                handler.post(new Runnable() {
                    public void run() {
                        setLabelText(R.id.lblDiscounttotal, "-" + AppStrings.getRegionPrice(discount));
                    }
                });
            }
        }
        String code = null;
        if (CartOrderManager.getInstance().getPromoCode() != null) {
            code = CartOrderManager.getInstance().getPromoCode().getCode();
        }

        // When the code is null or empty the promo field keeps whatever setupPromoCode chose. A
        // code with visible text is shown in place of the link.
        if (!TextUtils.isEmpty(code)) {
            String text = code.trim();
            if ((titleView != null) && !TextUtils.isEmpty(text)) {
                titleView.setText(text);
                container.setVisibility(View.VISIBLE);
            } else {
                if (titleView != null) {
                    // This path runs only for a whitespace-only code. shouldShowPromoField decides
                    // visibility, and the invite-code wording is used only when the account has
                    // neither an invite code nor a last order number.
                    if (shouldShowPromoField()) {
                        container.setVisibility(View.VISIBLE);
                        int textId;
                        if (TextUtils.isEmpty(AccountManager.getInviteCode())
                                && TextUtils.isEmpty(AccountManager.getLastOrderNo())) {
                            textId = R.string.str_shoppingcart_promo_invite_code;
                        } else {
                            textId = R.string.str_shoppingcart_promo_code;
                        }
                        titleView.setText(textId);
                    } else {
                        container.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void setLabelText(int viewId, String text) {
        // Both helpers assume the id names a TextView in this layout; setValueText does exactly
        // the same thing.
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(text);
    }

    private void setValueText(int viewId, String text) {
        TextView textView = (TextView) findViewById(viewId);
        textView.setText(text);
    }

    /*
     * fetches the current order from the server and refreshes the screen with it
     */
    public void requestOrderUpdate() {

        // The request carries the account email and the cart data file for the current cartType.
        // On success the answer goes through onUpsellPending, which may open payment when
        // askingPrice is set.
        String email = AccountManager.getEmail();
        // The cart type's cart data file is what gets attached to the price request.
        String cartDataPath = CartOrderManager.getInstance().getCartDataPath(cartType);
        WrendaApiClient.getsInstance()
                .getPrice(email, false,  WrendaApiClient.PriceSource.OTHERS, cartDataPath, new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        onUpsellPending(json);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(JSONObject json) {
                        // optString returns an empty string when there is no message, so the toast
                        // is then blank.
                        String errorMessage = json.optString("message");
                        ToastHelper
                                .makeText(UpsellShoppingCartActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * applies each book's upgrade selection to the cart where it differs from the cart entry
     */
    private void updateCartItems() {
        // The cast assumes the cart returns an ArrayList.
        ArrayList<PBCart.BookItem> bookItems = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItems();
        // A null or empty book list leaves the cart unchanged.
        if (bookItems != null && bookItems.size() > 0) {
            for (PBCart.BookItem item : bookItems) {
                String bookID = item.getBookId();
                // A book is rewritten if its print type or its quantity differs from the upsell
                // choice. For example, the same print type with quantity 1 and upsell quantity 2
                // becomes setBookPrint(id, type, 2); books that already match are left alone.
                if (item.getPrintType() != item.getUpsellPrintType() || item.getUpsellQuantity() != item.getQuantity()) {//if cart not updated
                    PBCart.getInstance().setBookPrint(bookID, item.getUpsellPrintType(), item.getUpsellQuantity());
                }
            }
        }
    }
}
