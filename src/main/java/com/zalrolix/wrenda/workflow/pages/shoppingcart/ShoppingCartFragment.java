/*
 * Runs the shopping cart screen: it shows the cart items, optional upsells, the shipping choice,
 * the promo code and the price totals, then sends the user to payment, to sign-in or to a
 * self-service checkout. Each refresh starts in onStart through refreshCart, which resets the
 * local totals and calls onToggleChanged; that shows loading spinners and asks an OrderPriceHelper
 * for checkout prices, and its callbacks store the new orderSummary and call onCartUpdated to
 * redraw totals and upsell rows. Upsell switches write their selection into the shared
 * CartOrderManager singleton and, unless an upsell skips pricing, request prices again. The
 * continue button and the next menu item both go through proceedToCheckout, which checks the
 * network, deleted layouts and the gift message before goToPayment.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.format.PriceFormatter;
import com.alnoro.wrenda.commonlibrary.tools.keyboard.KeyboardUtils;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.DealsUtil;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskModel;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopsocketModel;
import com.zalrolix.screens.mydeals.upsell.mc.McAnalytics;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.OrderPriceHelper;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.utilities.networking.MediaUploadController;
import com.zalrolix.wrenda.utilities.networking.PromoCodeHelper;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.view.GiftMessageView;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentListener;
import com.zalrolix.wrenda.workflow.pages.payment.PromoCodeDialog;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment hands itself to PromoCodeDialog as that dialog's listener. All cart state it edits
 * (shipping method, upsell selections, gift fields) lives in the CartOrderManager and PBCart
 * singletons, so changes made here are visible to the payment screens that follow.
 */
public class ShoppingCartFragment extends FBYBaseFragment implements PaymentListener {
    protected TextView promoCodeText;
    protected TextView shippingEstimateText;
    protected TextView emptyCartText;
    protected TextView shippingMethodText;
    protected LinearLayout cartTopLayout;
    protected LinearLayout cartItemsLayout;
    /**
     * setLoadingState enables and disables this button together with the next menu item and the
     * upsell switches, so checkout can't start while a price request is in flight.
     */
    protected FrameLayout continueButton;
    /**
     * The next menu item is only created by onCreateOptionsMenu when the cart has items, so it can
     * be null; setLoadingState checks for that before touching it.
     */
    protected MenuItem nextMenuItem;
    protected TextView nameText;
    protected TextView addressText;
    protected ImageView editAddressButton;
    protected LinearLayout upsellContainer;

    private LinearLayout taxLayout;
    /**
     * Set only on the self-service path of goToPayment, just before startCheckout is called on it.
     */
    private ShoppingCartActivity shoppingCartActivity;
    /**
     * Created lazily by the getPromoHelper callback on its first call and then reused for every
     * later price request of this fragment.
     */
    private PromoCodeHelper cartApi;
    private TextView continueLabel;
    private ImageView lockIcon;
    /**
     * Holds the most recent promo overlay opened from a banner link or a self-service notice, so
     * that onConfigurationChanged can rebuild it when it is still showing.
     */
    private PromoOverlayDialog webDialog;
    private FrameLayout promoContainer;
    private TextView promoInfoText;

    private LiveText bannerText;
    private ScrollView scrollView;
    private GiftMessageView giftMessageView;
    /**
     * Becomes true when checkout is tapped without a network and whenever the price helper reports
     * loading through setLoading; onCartUpdated clears it on a successful result. While it is
     * true, proceedToCheckout starts a price refresh instead of moving on.
     */
    private boolean networkErrorPending = false;
    /**
     * Starts empty and is replaced by checkoutHelper.getOrderInfo() after each successful price
     * request. resetOrderTotals and updateShippingEstimate also write into it, and the same object
     * is passed to PromoCodeDialog and PaymentActivity.
     */
    protected CartSummary orderSummary = new CartSummary();
    private boolean initialized = false;
    /**
     * Maps each upsell key to its inflated row. Rows are kept across refreshes and rebound instead
     * of being inflated again, and this map's key set decides which upsells saveUpsellSelections
     * reads and retains.
     */
    private HashMap<String,LinearLayout> upsellItemViews = new HashMap<String,LinearLayout>();
    /**
     * Maps each upsellingGroup id to its header row. refreshUpsellViews empties this map on every
     * refresh, and showUpsellItem then rebuilds it.
     */
    private HashMap<String,LinearLayout> upsellHeaderViews = new HashMap<String,LinearLayout>();
    /**
     * Static, so the value outlives this fragment instance. A self-service overlay URL that was
     * already shown is not opened again by a later refresh or a new cart screen.
     */
    private static String lastShownMessage = null;
    /**
     * Filled by updateMatteFinish from the "upgrade_matte_finish" upsell and read by onCartUpdated
     * and showMatteFinishDialog.
     */
    private MatteFinish matteFinish = new MatteFinish();
    /**
     * The toolbar long-press check is posted to this handler and removed from it again. It is
     * bound to the looper of the thread that builds the fragment.
     */
    private final Handler longPressHandler = new Handler();
    /**
     * One price helper per fragment. Its callback is installed once in onCreateView through
     * setupCheckoutCallbacks, and every price refresh goes through fetchCheckoutTotals.
     */
    private OrderPriceHelper checkoutHelper = new OrderPriceHelper();

    /**
     * Alert text for the matte finish upsell. enabled is true only when a title or a message is
     * present, and it decides whether onCartUpdated offers the dialog.
     */
    private class MatteFinish {
        boolean enabled;
        String title;
        String message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If wiring any view throws, the exception is reported and the method returns null. The
        // fragment then has no view, and the getView() null checks in the other methods skip their
        // work.
        View v = inflater.inflate(R.layout.fragment_wallet_shoppingcart, container, false);
        try {
            // A new view starts with no pending network error, even if an earlier view left the
            // flag set.
            networkErrorPending = false;
            setHasOptionsMenu(true);
            continueButton = (FrameLayout)v.findViewById(R.id.btnContinue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    proceedToCheckout(true);
                }
            });
            lockIcon = (ImageView) v.findViewById(R.id.iv_lock);
            continueLabel = (TextView) v.findViewById(R.id.tvContinue);
            promoCodeText = (TextView) v.findViewById(R.id.text_promo_code);
            cartItemsLayout = (LinearLayout) v.findViewById(R.id.cart_items_datail);
            upsellContainer = (LinearLayout) v.findViewById(R.id.upsellLayout);
            shippingMethodText = (TextView) v.findViewById(R.id.lblshippinghandle);
            shippingEstimateText = (TextView) v.findViewById(R.id.payment_txtUpgrade);
            bannerText = (LiveText) v.findViewById(R.id.shoppingCartTitleBanner);
            scrollView = (ScrollView) v.findViewById(com.facebook.R.id.scrollView);
            // String.format fills the arrive_days pattern with the standard minimum and maximum
            // days, in that order. A non-empty shippingText from the server replaces this computed
            // estimate here and in every later shipping label update.
            String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                    DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMin),
                    DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMax));
            shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
            emptyCartText = (TextView) v.findViewById(R.id.no_products_subtotal);
            cartTopLayout = (LinearLayout) v.findViewById(R.id.shopping_cart_top_layout);
            // The empty-cart text and the cart body are shown as alternatives. refreshCart repeats
            // the empty case each time the fragment starts, because the cart may have emptied
            // since then.
            if (!hasCartItems()) {
                emptyCartText.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                emptyCartText.setText(AppStrings.getString(R.string.empty_shopping_cart));
            }else{
                emptyCartText.setVisibility(View.GONE);
                cartTopLayout.setVisibility(View.VISIBLE);
            }
            taxLayout = (LinearLayout)v.findViewById(R.id.lblTaxLinearLayout);
            // The tax row starts hidden; updateOrderSummaryViews shows it again only for the US
            // region.
            taxLayout.setVisibility(View.GONE);
            nameText = (TextView) v.findViewById(R.id.text_name);
            addressText = (TextView) v.findViewById(R.id.text_address);
            editAddressButton = (ImageView) v.findViewById(R.id.image_edit);
            // Tagging the gift message view with "editAddress" tells refreshAddress to copy the
            // newly picked recipient name into the gift message after the address screen returns.
            editAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getActivity() != null){
                        ((ShoppingCartActivity)getActivity()).selectShippingAddress();
                        if (giftMessageView != null) {
                            giftMessageView.setTag("editAddress");
                        }
                    }
                }
            });

            // Dims the edit icon to half opacity while it is pressed and restores it on release.
            // Returning false leaves the event unconsumed, so the click listener still fires.
            editAddressButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        editAddressButton.setAlpha(0.5f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        editAddressButton.setAlpha(1f);
                    }
                    return false;
                }
            });

            // The promo row starts hidden; onActivityCreated and onResume decide its visibility
            // from the deals flow and the developer toggles.
            promoContainer = (FrameLayout) v.findViewById(R.id.container_promo_code);
            promoContainer.setVisibility(View.GONE);
            promoInfoText = (TextView)v.findViewById(R.id.text_promo_code_info);
            // The bottom margin of the info text depends on the promo row's visibility, so it is
            // recomputed here and again in onResume after the visibility may change.
            updatePromoInfoMargin();
            promoCodeText = (TextView)v.findViewById(R.id.text_promo_code);
            // Underline flag plus anti-aliasing make the promo code label look like a link.
            promoCodeText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            promoCodeText.getPaint().setAntiAlias(true);
            if (promoCodeText != null) {
                // Opens PromoCodeDialog with the current orderSummary and a hasPromoCode flag that
                // is true when the cart holds a non-empty code. Any exception here, including one
                // from reading the promo code, is reported and the dialog is not shown.
                promoCodeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            final PromoCodeDialog dialog = new PromoCodeDialog();
                            dialog.listener = ShoppingCartFragment.this;
                            Bundle args = new Bundle();
                            args.putSerializable("OrderSummary", orderSummary);
                            String promo = CartOrderManager.getInstance().getPromoCode().getCode();
                            promo.trim();
                            args.putBoolean("hasPromoCode", !promo.isEmpty());
                            dialog.setArguments(args);
                            dialog.show(getFragmentManager(), "PromoCodeDialog");
                        }catch(Exception e){
                            PhotobookLogger.sendExceptionToGA(e);
                        }
                    }
                });
            }

            // The promo help button is always hidden on this screen when the layout contains one.
            ImageButton promoHelpButton = (ImageButton)v.findViewById(R.id.promo_code_help);
            if(promoHelpButton != null)
            {
                promoHelpButton.setVisibility(View.GONE);
            }

            // The price callback has to be installed before onStart runs refreshCart, because that
            // call already issues the first price request. Fragment lifecycle order puts
            // onCreateView first, so this holds.
            setupCheckoutCallbacks();

            setupAddAnotherButton(v);
            // Limits the width of the cart body and of the header to the activity's content width;
            // onConfigurationChanged applies this again after rotation.
            DisplayUtils.setContentWidth(cartTopLayout, getActivity());
            DisplayUtils.setContentWidth(v.findViewById(R.id.headercontainer), getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.sendExceptionToGA(e);
            return null;
        }
        return v;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Promo visibility depends on the deals flow. In the deals flow the hint listener is
        // attached only when shouldShowPromoHint allows it, and the row follows the PCU toggle
        // only for drawer entries. Outside the deals flow with the promo toggle on, nothing
        // happens here and the row stays hidden until onResume. With neither set, the hint is
        // attached and the row is set from the toggle, which is off, so it stays hidden.
        if(MyDealsManager.getInstance().isMyDealsFlow() || DeveloperPreference.getTogglePromoCode())
        {
            if(MyDealsManager.getInstance().isMyDealsFlow())
            {
                if(shouldShowPromoHint()) {
                    attachPromoHintListener();
                }

                if(promoContainer != null && DealsUtil.isFromDrawer(MDUpsellManager.getInstance().getEntrySource()))
                {
                     promoContainer.setVisibility(DeveloperPreference.getPCUTogglePromoCode()?View.VISIBLE:View.GONE);
                }
            }
        }
        else
        {
            attachPromoHintListener();

            if(promoContainer != null) {
                promoContainer.setVisibility(DeveloperPreference.getTogglePromoCode()?View.VISIBLE:View.GONE);
            }
        }
    }

    /**
     * Shows an "add another" link only for mask, popsocket or dynamic products. The link reopens
     * the product flow from the start and closes the cart. Exceptions while building it are
     * printed and otherwise ignored.
     */
    private void setupAddAnotherButton(View v)
    {
        if(UpsellType.MASK == MyDealsManager.getInstance().getProductType() || UpsellType.POPSOCKET == MyDealsManager.getInstance().getProductType() || MyDealsManager.getInstance().isDynamicProduct())
        {
            try {
                String txtAddAnother = "";
                // Picks the label by product type; the popsocket text depends on isPopTop, and the
                // dynamic text inserts the product name from DynamicPCUManager.
                switch (MyDealsManager.getInstance().getProductType()) {
                    case    MASK:
                    {
                        txtAddAnother = getString(R.string.TXT_ADD_ANOTHER_MASK);
                        break;
                    }
                    case    POPSOCKET:
                    {
                        txtAddAnother = getString(PopsocketModel.getInstance().isPopTop() ? R.string.TXT_ADD_ANOTHER_POPTOP : R.string.TXT_ADD_ANOTHER_POPGRIP);
                        break;
                    }
                    case    DYNAMIC:
                    {
                        txtAddAnother = getString(R.string.TXT_ADD_ANOTHER, DynamicPCUManager.getInstance().getProductInfo().name);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                final LinearLayout lLAddAnother = (LinearLayout) v.findViewById(R.id.llAddAnother);
                TextView tvAddAnother = (TextView) v.findViewById(R.id.tvAddAnother);
                lLAddAnother.setVisibility(View.VISIBLE);
                tvAddAnother.setText(txtAddAnother);
                tvAddAnother.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                tvAddAnother.getPaint().setAntiAlias(true);
                // Each product type resets its own model before the relaunch: mask clears the
                // chosen masks, popsocket and dynamic mark the item as coming from the cart and
                // reset MDUpsellManager. Then the matching screen is launched.
                tvAddAnother.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = null;

                        switch (MyDealsManager.getInstance().getProductType())
                        {
                            case    MASK:
                            {
                                intent = new Intent(getContext(), MDUpsellTemplateActivity.class);
                                MaskModel.getInstance().setAddAnother(true);
                                MaskModel.getInstance().setSelectedMask((MaskItem) null);
                                MaskModel.getInstance().getSelectedMasks().clear();
                                FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "click_add_another_mask", null);
                                break;
                            }
                            case    POPSOCKET:
                            {
                                intent = new Intent(getActivity(), MDUpsellActivity.class);
                                PopsocketModel.getInstance().setAddAnother(true);
                                PopsocketModel.getInstance().setFromCart(true);
                                MDUpsellManager.getInstance().resetState();
                                FreePrintsApi.getsInstance().sendMarketCollectScreen("enter_screen", "click_add_another_popsocket", null);
                                break;
                            }
                            case    DYNAMIC:
                            {
                                intent = new Intent(getActivity(), MDUpsellTemplateActivity.class);

                                DynamicItemManager.getInstance().setFromCart(true);
                                DynamicItemManager.getInstance().setAddAnother(true);
                                DynamicItemManager.getInstance().setCurrentProduct(DynamicPCUManager.getInstance().getCurrentProduct());

                                MDUpsellManager.getInstance().resetState();
                                McAnalytics.trackMcMenuAddAnother("click_add_another_dynamic");
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }

                        // Every "add another" launch carries the same extras: a credit-card
                        // payment method, the deals-flow flag and the current product type.
                        intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                        intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                        intent.putExtra("INTENT_PARAM_PRODUCT", MyDealsManager.getInstance().getProductType());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // CLEAR_TOP brings an existing copy of the target activity to the top, and
                        // finishing this activity takes the cart off the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        ShoppingCartFragment.this.getActivity().finish();
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads banner data that was saved as a JSON string under "banners_live_text" and shows its
     * "emergency_banner_v2" entry. With no saved data the banner is hidden. A parse error is
     * printed and leaves the banner as it was. onCartUpdated calls this after every price
     * response.
     */
    private void loadBannerText() {
        String bannerLiveTextDataString = AppPreferences.instance().getString("banners_live_text", null);
        if (bannerLiveTextDataString != null) {
            try {
                bannerText.setData(new JSONObject(bannerLiveTextDataString), "emergency_banner_v2");
                bannerText.setOnLinkClickListener((link, type) -> onBannerLinkClicked(link, type));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            bannerText.setVisibility(View.GONE);
        }
    }

    /**
     * Handles taps on banner links. PO links open in an in-app PromoOverlayDialog with app and
     * language parameters added, web links open through an ACTION_VIEW intent, and other link
     * types are ignored.
     */
    private void onBannerLinkClicked(String link, LiveText.LinkType type) {
        if (type == LiveText.LinkType.TYPE_PO) {
            // The link to be opened.
            String urlString = link;
            // Parse to add system parameters.
            if (link.contains("?")) {
                // A link that already has a '?' gets "&_app=" appended; one without gets "?_app=".
                // Either way it also gets "&_language=" with the current locale string, so the
                // query stays well formed.
                urlString += "&_app=" + ServerConfig.getClientID() +"&_language=" + AppStrings.getLocaleString();
            } else {
                urlString += "?_app=" + ServerConfig.getClientID() +"&_language=" + AppStrings.getLocaleString();
            }
            // The final url to be opened.
            final String url = urlString;

            // PromoOverlayDialog takes its URL from the overridden getPromoUrl, so each overlay is
            // an anonymous subclass that captures the final URL.
            webDialog = new PromoOverlayDialog(getActivity()) {
                @Override
                protected String getPromoUrl() {
                    return url;
                }
            };
            webDialog.setCancelable(true);
            webDialog.show();
        } else if (type == LiveText.LinkType.TYPE_WEB) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside the deals flow, the promo row follows the developer toggle when caching is off
        // and is always shown when caching is on. The margin is then recomputed for the new
        // visibility.
        if(promoContainer != null && MyDealsManager.getInstance().isMyDealsFlow() == false){
            if(!PurpleRainApp.isCacheEnabled)
                promoContainer.setVisibility(DeveloperPreference.getTogglePromoCode()?View.VISIBLE:View.GONE);
            else
                promoContainer.setVisibility(View.VISIBLE);

            updatePromoInfoMargin();
        }

        if ( getActivity() != null )
        {
            // Invalidating the menu rebuilds it through onCreateOptionsMenu, so the next item
            // appears or disappears as the cart gains or loses items.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Returns false whenever the PCU promo toggle is on. Otherwise it returns true only when the
     * deals entry source is a deeplink or the drawer.
     */
    protected boolean shouldShowPromoHint() {
        //DynamicPCU promo code toggle
        if(DeveloperPreference.getPCUTogglePromoCode()) {
            return false;
        }

        if(DealsUtil.isFromDeeplink(MDUpsellManager.getInstance().getEntrySource()) || DealsUtil.isFromDrawer(MDUpsellManager.getInstance().getEntrySource())) {
            return true;
        }

        return false;
    }

    /**
     * Needs an attached BaseActivity with a toolbar, a home_subtitle view and an existing promo
     * row; if any is missing it returns without doing anything.
     */
    public void attachPromoHintListener() {
        if (getActivity() == null || !(getActivity() instanceof BaseActivity) || promoContainer == null) {
            return;
        }

        Toolbar toolbar = ((BaseActivity)getActivity()).getToolbar();
        if (toolbar == null) return;

        final TextView subTitle = (TextView)toolbar.findViewById(R.id.home_subtitle);
        if(subTitle == null) return;

        // Holding the toolbar subtitle for 5000 ms opens the promo code dialog, a hidden way to
        // enter a code.
        attachLongPressListener(longPressHandler, subTitle, 5000, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPromoCodeDialog();
                return false;
            }
        });
    }

    /**
     * Builds the same PromoCodeDialog as the promo label's click listener. Here a null promo code
     * object counts as "no code", and the dialog is shown through the activity's support fragment
     * manager.
     */
    public void showPromoCodeDialog() {
            PromoCodeDialog dialog = new PromoCodeDialog();
            dialog.listener = ShoppingCartFragment.this;
            Bundle args = new Bundle();
            args.putSerializable("OrderSummary", orderSummary);
            BaseCart.PromoCode promoCode = CartOrderManager.getInstance().getPromoCode();
            boolean hasPromoCode = false;
            if (promoCode != null) {
                String code = promoCode.getCode();
                code.trim();
                hasPromoCode = !code.isEmpty();
            }
            args.putBoolean("hasPromoCode", hasPromoCode);
            dialog.setArguments(args);
            dialog.show(getActivity().getSupportFragmentManager(), "PromoCodeDialog");
    }

    /**
     * Attach a long-press to a view through its touch listener. Moving the
     * finger too far or lifting it cancels the pending long-press.
     *
     * @param handler    handler to post our check callback with
     * @param view       view to attach the long-press listener to
     * @param timeout    delay after ACTION_DOWN before the long-press fires
     * @param onLongPressListener the callback to be invoked when long-press gesture is detected
     */
    private void attachLongPressListener(final Handler handler, final View view, final long timeout, final View.OnLongClickListener onLongPressListener) {
        // Every listener installed by this method keeps its own runnable and its own touch-down
        // position, so the pending check belongs to that one view.
        view.setOnTouchListener(new View.OnTouchListener() {
            private Runnable longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    dispatchLongClick(onLongPressListener, view);
                }
            };
            private int lastX;
            private int lastY;
            // Movement tolerance in pixels, measured from the touch-down point on each axis. For
            // example, a touch down at (100, 200) that moves to (160, 210) has a dx of 60, which
            // is over 50, so the pending long-press is cancelled.
            private int slop = 50;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
    
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Removing any earlier callback before posting keeps repeated touch-downs
                        // from stacking several long-press callbacks.
                        handler.removeCallbacks(longPressRunnable);
                        lastX = x;
                        lastY = y;
                        handler.postDelayed(longPressRunnable, timeout);
                        break;
    
                    }
                    case MotionEvent.ACTION_UP: {
                        handler.removeCallbacks(longPressRunnable);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (Math.abs(lastX - x) > slop || Math.abs(lastY - y) > slop) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        break;
                    }
                }
                // Every touch on the view is consumed, so the view gets no normal click or
                // long-click handling of its own.
                return true;
            }
    
            private void dispatchLongClick(View.OnLongClickListener longClickListener, View v) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(v);
                }
            }
        });
    }

    /**
     * After rotation or a size change, the content widths are set again and a showing promo
     * overlay is rebuilt with its current URL. If refresh returns null, the old dialog reference
     * is kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (getView() != null) {
                DisplayUtils.setContentWidth(cartTopLayout, getActivity());
                DisplayUtils.setContentWidth(getView().findViewById(R.id.headercontainer), getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refresh the web dialog.
        if (webDialog != null && webDialog.isShowing()) {
            PromoOverlayDialog dlg = (PromoOverlayDialog)PromoOverlayDialog.refresh(webDialog, webDialog.getUrl(), getContext());
            if (dlg != null) {
                webDialog = dlg;
            }
        }
    }

    /**
     * Writes the shipping name and day range into orderSummary as well as into the labels, so a
     * later updateOrderSummaryViews can show the same values from orderSummary.shipping.
     */
    private void updateShippingEstimate(String title, int min, int max){
        shippingMethodText.setText(title);
        orderSummary.shipping.shippingName = title;
        orderSummary.shipping.minDays = min;
        orderSummary.shipping.maxDays = max;
        String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days), min, max);
        shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
    }

    /**
     * Shows the cart's shipping address; with no address the labels keep their old text.
     */
    public void refreshAddress() {
        final ShippingAddress shippingAddress = CartOrderManager.getInstance().getShippingAddress();
        if(shippingAddress != null) {

            String recipientNamePlaceholder = "";

            if (shippingAddress.firstName != null) {
                recipientNamePlaceholder += shippingAddress.firstName;
            }

            if (shippingAddress.lastName != null) {
                recipientNamePlaceholder += " " + shippingAddress.lastName;
            }

            // Null parts are skipped and the result is trimmed: a null first name with the last
            // name "Lee" builds " Lee", which becomes "Lee".
            recipientNamePlaceholder = recipientNamePlaceholder.trim();

            nameText.setText(recipientNamePlaceholder);
            addressText.setText(shippingAddress.toOneLineAddressString());

            // Only after an edit started from this screen (the "editAddress" tag) is the gift
            // recipient overwritten, and the tag is cleared so this happens once.
            if(giftMessageView != null && giftMessageView.getTag() != null && TextUtils.equals(giftMessageView.getTag().toString(), "editAddress")) {
                giftMessageView.setName(shippingAddress.firstName + " " + shippingAddress.lastName);
                giftMessageView.setTag(null);
            }
        }
    }

    /**
     * Checks run in a fixed order and any of them can stop checkout: network, pending network
     * error, deleted book layouts, an over-long gift message, empty gift fields. Only then is the
     * gift message checked for blocked words, or goToPayment is called directly.
     */
    protected void proceedToCheckout(boolean checkout) {
        AmplitudeTracker.shoppingCartScreenNextButtonTapped();

        // With no network, the flag is set so that the next tap refreshes prices instead of going
        // on with totals that may be stale.
        if (DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) == false) {
            // Cannot get in!
            networkErrorPending = true;
            ToastHelper.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            return;
        }
        // A pending error starts a fresh price request and returns. onCartUpdated clears the flag
        // when the request succeeds, so the user has to tap again.
        if (networkErrorPending) {
            // Try to refresh, will get into next step.
            onToggleChanged(false);
            return;
        }

        // haveDeletedLayout is called with (null, false); when it reports a deleted layout,
        // checkout stops here.
        if (PhotoBookManager.haveDeletedLayout(null, false)) {
            // Cannot pass shopping cart!
            return;
        }

        if (hasGiftMessageTooLong()) {
            // Cannot get in!
            return;
        }

        if (hasIncompleteGiftFields()) {
            // Cannot get in!
            return;
        }

        // The confirmation event is tracked only after the local checks pass, so blocked taps are
        // not counted as confirmed carts.
        AmplitudeTracker.shoppingCartScreenCartConfirmed(AmplitudeTracker.getOrder(orderSummary, null));

        // The blocked-word check runs only when the gift message row is visible, which means the
        // gift upsell is selected.
        if (giftMessageView != null && giftMessageView.getVisibility() == View.VISIBLE) {
            GiftMessageView.checkBadWord(giftMessageView.getMessage(), new ApiCallback() {
                @Override
                public void onSuccess(Object o) {
                    handleBadWordResponse((JSONObject) o);
                }

                @Override
                public void onFailure(String s) {
                    goToPayment();
                }

                @Override
                public void onFinish() {
                }

                private void handleBadWordResponse(JSONObject object) {
                    try {
                        // Expects the response to hold a "badwords" object with a "gift_message"
                        // array. A missing or empty array means the message is accepted; a missing
                        // "badwords" object throws and is caught below, which also continues to
                        // payment.
                        final JSONArray giftMessageBadWords = object.optJSONObject("badwords").optJSONArray("gift_message");
                        if (giftMessageBadWords == null || giftMessageBadWords.length() == 0) {
                            // There are no bad words in the message.
                            giftMessageView.setMessage(giftMessageView.getMessage());
                            giftMessageView.moveCursorToEnd();
                            goToPayment();
                            return;
                        }

                        // The dialog is only shown while the fragment still has an activity that
                        // is not finishing.
                        if (ShoppingCartFragment.this == null
                                || ShoppingCartFragment.this.getActivity() == null
                                || ShoppingCartFragment.this.getActivity().isFinishing()) {
                            return;
                        }
                        new AlertDialog.Builder(ShoppingCartFragment.this.getActivity())
                                .setTitle(R.string.TXT_GIFT_MESSAGE_BAD_WORDS_TITLE)
                                .setMessage(R.string.TXT_GIFT_MESSAGE_BAD_WORDS_MESSAGE)
                                .setPositiveButton(R.string.TXT_OK, (dialog, which) -> {
                                    String msg = giftMessageView.getMessage();
                                    SpannableStringBuilder spannable = new SpannableStringBuilder(msg);

                                    for (int i = 0; i < giftMessageBadWords.length(); i++) {
                                        ForegroundColorSpan badWordWarningColor = new ForegroundColorSpan(getResources().getColor(R.color.invalid_caption_color));
                                        JSONObject badWordObject = giftMessageBadWords.optJSONObject(i);
                                        spannable.setSpan(badWordWarningColor,
                                                badWordObject.optInt("start_point"),
                                                badWordObject.optInt("start_point") + badWordObject.optInt("length"),
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    giftMessageView.setMessage(spannable);
                                    giftMessageView.moveCursorToEnd();
                                })
                                .setCancelable(false)
                                .create().show();
                    } catch (Exception e) {
                        // A parse or display error does not block the order; checkout goes on to
                        // payment.
                        e.printStackTrace();
                        goToPayment();
                    }
                }

            });
        } else {
            goToPayment();
        }
    }

    /**
     * Saves the gift fields into PBCart first. A logged-in self-service cart with a total below
     * 0.001 goes straight to startCheckout; other logged-in carts open PaymentActivity, and
     * logged-out users go to sign-in.
     */
    protected void goToPayment() {
        saveGiftToCart();

        if (AccountManager.hasLogin()) {
            // Totals below 0.001 count as zero, which also covers negative self-service totals. If
            // the host is not a ShoppingCartActivity, nothing further happens on this path.
            if (SelfServiceCart.INSTANCE.isSelfServiceMode() &&
                    orderSummary.total < 0.001f)
            {
                if(getActivity() != null && getActivity() instanceof ShoppingCartActivity){
                    if(AccountManager.hasLogin()){
                        final ShippingAddress address = AccountManager.getAddressBook().getSavedAddress();
                        if(address != null) {
                            MDUpsellManager.getInstance().setShippingAddress(address);
                        }
                    }
                    shoppingCartActivity = ((ShoppingCartActivity)getActivity());
                    shoppingCartActivity.startCheckout();
                    return;
                }
            } else {
                // Holiday gifting orders also pass the product, a NORMAL checkout type and a
                // proceed-as-new-order flag to PaymentActivity.
                if(CheckoutFactory.UpsellType.UPSELL_HOLIDAY_GIFTING == UpsellManager.getInstance().getLastProduct()) {
                    Intent intent = new Intent(getActivity(), PaymentActivity.class);
                    intent.putExtra("OrderSummary", orderSummary);
                    intent.putExtra("INTENT_PARAM_PRODUCT", UpsellManager.getInstance().getLastProduct());
                    intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", CheckoutFactory.CheckoutType.NORMAL);
                    intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    Intent intent = new Intent(getActivity(), PaymentActivity.class);
                    intent.putExtra("OrderSummary", orderSummary);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            // ForwardPage carries the payment class name without the "com.zalrolix.wrenda."
            // prefix, which gives "workflow.pages.payment.PaymentActivity" for sign-in to forward
            // to.
            intent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Any upsell item makes the cart non-empty. Otherwise only the first book id is looked up; a
     * cart whose first book has quantity 0 counts as empty even if later books have items.
     */
    private boolean hasCartItems() {
        boolean hasItems = false;
        if (UpsellFlowManager.getInstance().hasUpsellItems()) {
            hasItems = true;
        } else {
            // Without upsell items, only the first book id in the PB cart (if any) is checked,
            // and its quantity must be above 0.
            java.util.List<String> ids = CartOrderManager.getInstance().getPBCart().getBookItemIds();
            PBCart.BookItem item = ids.isEmpty() ? null : CartOrderManager.getInstance().getPBCart().getBookItem(ids.get(0));
            hasItems = item != null && item.getQuantity() > 0;
        }
        return hasItems;
    }

    /**
     * Every start reloads shipping, address and prices, so changes made on other screens show up
     * when the user returns.
     */
    @Override
    public void onStart() {
        refreshCart();
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Sets the shipping labels from the stored method id, refreshes the address, resets totals and
     * starts a price request. An empty cart only shows the empty text. Any exception is reported
     * and the refresh stops.
     */
    public void refreshCart() {
        try
        {
            if(hasCartItems()) {
                // Standard, express and overnight ids each map to their label and
                // DeveloperPreference day range. An empty id or any other id falls back to
                // standard, and so does overnight while the express shipping option is on.
                final String shippingCode = CartOrderManager.getInstance().getShippingMethodId();
                if(!TextUtils.isEmpty(shippingCode)) {
                    if(BaseCart.standardShipKey.equals(shippingCode)) {
                        shippingMethodText.setText(AppStrings.getString(R.string.strStandardShipping));
                        String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                                DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMin),
                                DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMax));
                        shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
                    }else if(BaseCart.expressShipKey.equals(shippingCode)) {
                        shippingMethodText.setText(AppStrings.getString(R.string.strExpeditedShipping));
                        String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                                DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayExpMin),
                                DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayExpMax));
                        shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
                    }else if(BaseCart.overnightShipKey.equals(shippingCode) && !DeveloperPreference.getExpressShippingOption()){
                        shippingMethodText.setText(AppStrings.getString(R.string.strOverNightShipping));
                        String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                            DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayOvnMin),
                            DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayOvnMax));
                        shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
                    }else{
                        shippingMethodText.setText(AppStrings.getString(R.string.strStandardShipping));
                        String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                                DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMin),
                                DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMax));
                        shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
                    }
                }else{
                    shippingMethodText.setText(AppStrings.getString(R.string.strStandardShipping));
                    String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                            DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMin),
                            DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMax));
                    shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
                }
                // The totals are reset before the request, so the labels never show old prices
                // once loading ends.
                refreshAddress();
                resetOrderTotals();
                onToggleChanged(false);

            }else {
                emptyCartText.setVisibility(View.VISIBLE);
                cartTopLayout.setVisibility(View.GONE);
                emptyCartText.setText(AppStrings.getString(R.string.empty_shopping_cart));
            }
    
            // Shows the applied promo code when there is one, otherwise the default "promo code"
            // label.
            if(CartOrderManager.getInstance() != null && CartOrderManager.getInstance().getPromoCode() != null && !TextUtils.isEmpty(CartOrderManager.getInstance().getPromoCode().getCode())){
                promoCodeText.setText(CartOrderManager.getInstance().getPromoCode().getCode());
            } else if (promoCodeText != null) {
                promoCodeText.setText(R.string.str_shoppingcart_promo_code);
            }
        }
        catch (Exception e)
        {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * The single entry point for a price refresh: spinners go on and the continue controls are
     * disabled until onCartUpdated calls setLoadingState(false).
     */
    @Override
    public void onToggleChanged(boolean force) {
        setLoadingState(true);
        fetchCheckoutTotals(force);
    }

    @Override
    protected void refreshData() {
    }

    protected void onCartRefreshed() {}

    public void fetchCheckoutTotals(boolean forceRefresh) {
        // Requests checkout-source prices with the first flag false; forceRefresh is passed
        // straight to the helper.
        checkoutHelper.requestPriceWithFlag(false, WrendaApiClient.PriceSource.CHECKOUT, forceRefresh);
    }

    /**
     * Connects the price helper's callbacks to this fragment. The callbacks replace orderSummary,
     * route error actions to onUpsellAction, pass results to onCartUpdated, apply free upgrades to
     * shipping and share one lazily built PromoCodeHelper.
     */
    private void setupCheckoutCallbacks() {
        checkoutHelper.setCallback(new OrderPriceHelper.PriceCallback() {
            @Override public void onSuccess() {
                // The fetched order info becomes the new orderSummary, and the matte finish alert
                // is read from its upsells right away.
                orderSummary = checkoutHelper.getOrderInfo();
                updateMatteFinish();
            }
            @Override public void onStart() {}
            @Override public void onErrorCode(int action) {
                ShoppingCartFragment.this.onUpsellAction(action);
            }
            @Override public void onPromoReset() {
                ShoppingCartFragment.this.onCartRefreshed();
            }
            @Override public void onResult(boolean result, int code, String title, String msg, boolean proceed) {
                ShoppingCartFragment.this.onCartUpdated(result, code, title, msg, proceed);
            }
            @Override public void setLoading(boolean v) {
                // The helper's loading flag is stored in networkErrorPending, so proceedToCheckout
                // treats an in-flight request like a pending error and refreshes instead of going
                // on.
                networkErrorPending = v;
            }
            @Override public PromoCodeHelper getPromoHelper() {
                if (cartApi == null) {
                    cartApi = new PromoCodeHelper();
                }
                return cartApi;
            }
            @Override public void onFreeUpgrade(int region) {
                // Ignored once the view is gone. Region 1 switches both the method id and the
                // method mode to express and shows the express day range.
                if (getView() == null) return;
                if (region == 1) {
                    // Express shipping
                    CartOrderManager.getInstance().setShippingMethodId(BaseCart.expressShipKey);
                    CartOrderManager.getInstance().setShippingMethodMode(BaseCart.expressShipKey);
                    String title = AppStrings.getString(R.string.strExpeditedShipping);
                    int min = DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayExpMin);
                    int max = DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayExpMax);
                    updateShippingEstimate(title, min, max);
                }
            }
        });
    }

    /**
     * Sets text on a view looked up by id in this fragment's view; does nothing when the fragment
     * has no view.
     */
    private void setTextOfViewById(int resourceId, String text) {
        if (getView() == null) return;
        TextView target = (TextView) getView().findViewById(resourceId);

        target.setText(text);
    }

    /**
     * Behaves like setTextOfViewById; it is the variant used for the subtotal and the posted
     * discount text.
     */
    private void setTextOfViewIfAttached(int resourceId, String text) {
        if (getView() == null) return;
        final TextView tv = (TextView) getView().findViewById(resourceId);
        tv.setText(text);
    }
    
    /**
     * Zeroes subtotal, shipping and tax in orderSummary and the cart, and sets both totals to
     * -9999 until a price response replaces orderSummary. The shipping method is then set again
     * for the current itemFlags.
     */
    private void resetOrderTotals() {
        // Reset Shipping and Tax
        orderSummary.subtotalWithoutCode = 0;
        orderSummary.subtotal = 0;
        CartOrderManager.getInstance().setSubtotal(0d);
        CartOrderManager.getInstance().setTotal(0d);
        orderSummary.shippingWithoutCode = 0;
        orderSummary.shippingCost = 0;
        orderSummary.taxWithoutCode = 0;
        orderSummary.tax = 0;
        orderSummary.totalBeforeDiscount = -9999;
        orderSummary.total = -9999;
        updateShippingForRegion(orderSummary.itemFlags);

    }

    /**
     * true shows every spinner, hides the amount labels and disables continue, the next item, the
     * upsell switches and the rows; false does the opposite. Exceptions are printed and swallowed,
     * so a missing view can't break a refresh.
     */
    protected void setLoadingState(boolean state)
    {
        try{
            if(getView() != null){
                getView().findViewById(R.id.wheelShippingOriginal).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.wheelTax).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.wheelDiscounttotal).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.wheelDiscounttotal).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.wheelGrandtotal).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.wheelPaidAmount).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.wheelAdditionalPayment).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.btnContinue).setEnabled(!state);

                getView().findViewById(R.id.lblShippingOrignal).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.lblShippingReal).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.lblTax).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.lblDiscounttotal).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.lblDiscounttotal).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
                getView().findViewById(R.id.lblGrandtotal).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);

                //Paid Amount
                getView().findViewById(R.id.tvPaidAmount).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
                //Additional Payment
                getView().findViewById(R.id.tvAdditionalPayment).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);

                getView().findViewById(R.id.lblSubtotal).setVisibility(!state ? View.VISIBLE : View.INVISIBLE);
            }
        
            if(nextMenuItem != null){
                nextMenuItem.setEnabled(!state);
            }
            // The continue button is updated outside the getView() check, so it follows the
            // loading state even when the view lookup is skipped.
            continueButton.setEnabled(!state);
            // Switches are disabled during loading so an upsell can't be toggled again while its
            // price request is pending.
            if(upsellItemViews != null && upsellItemViews.size() > 0){
                for(LinearLayout item:upsellItemViews.values()){
                    CompoundButton cb = (CompoundButton)item.findViewById(R.id.upsell_switch);
                    cb.setEnabled(!state);
                    item.setClickable(!state);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when the cart price request completes.
     */
    public void onCartUpdated(
            boolean result,
            int code,
            String title,
            String msg,
            boolean proceedToGetOrder) {
        // Called after each price request finishes. On success it redraws the summary, shows the
        // matte alert once per account, handles the discount row, shows a new self-service
        // overlay, then shows the server message or continues to checkout when asked. On failure
        // it only shows the message.
        setLoadingState(false);
        loadBannerText();
        if (result) {
            updateOrderSummaryViews();
            if (matteFinish.enabled) {
                 // The preference key is the account email followed by "select_matte_finish", so
                 // each account sees the matte finish dialog at most once on this device.
                 String matteFinished = AccountManager.getEmail()+"select_matte_finish";
                if (!AppPreferences.instance().getBoolean(matteFinished,false)) {
                    showMatteFinishDialog();
                    AppPreferences.instance().putBoolean(matteFinished,true);
                }
            }
            // The discount row is hidden when the discount's absolute value is under 0.001 and
            // always hidden in self-service mode. Otherwise the row is shown with the amount after
            // a minus sign.
            float discount = Math.abs(CartSummary.getDisocunt(orderSummary));
            if (Math.abs(discount) < 0.001f) {
                if (getView() != null) {
                    View v = getView().findViewById(R.id.layout_discount);
                    v.setVisibility(View.GONE);
                }
            }else{
                if(SelfServiceCart.INSTANCE.isSelfServiceMode()){
                    View v = getView().findViewById(R.id.layout_discount);
                    v.setVisibility(View.GONE);
                }else{
                    if (getView() != null) {
                        View v = getView().findViewById(R.id.layout_discount);
                        v.setVisibility(View.VISIBLE);
                    }
                    // The label text is posted to a new Handler on the current thread's looper, so
                    // it is set after the current callback returns.
                    final float _discount = discount;

                    (new Handler()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setTextOfViewIfAttached(R.id.lblDiscounttotal, "-" + AppStrings.getRegionPrice(_discount));
                        }
                    });
                }
            }
    
            // A successful response means the network works again, so the next checkout tap goes
            // past the pending-error branch.
            if (networkErrorPending) {
                networkErrorPending = false;
     
            }

            // An overlay opens only for a non-empty self-service URL that differs from the last
            // one shown by any instance.
            if(TextUtils.isEmpty(orderSummary.selfServiceSpo) == false && (TextUtils.isEmpty(lastShownMessage) || lastShownMessage.equals(orderSummary.selfServiceSpo) == false))
            {
                webDialog = new PromoOverlayDialog(getContext()) {
                    @Override
                    protected String getPromoUrl() {
                        return orderSummary.selfServiceSpo;
                    }
                };
                webDialog.setCancelable(true);
                webDialog.show();
                lastShownMessage = orderSummary.selfServiceSpo;
            }

            // Code 45 shows a blocking dialog that leads to address entry; any other non-empty
            // message becomes a long toast. A response with no message and the proceed flag set
            // continues into proceedToCheckout.
            if (msg != null && !msg.isEmpty()) {
                // If there's any error, show that error message.
                if (code == 45) {
                    showCartError(code, title, msg);
                } else {
                    ToastHelper.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            } else if (proceedToGetOrder) {
                proceedToCheckout(true);
            }
        } else {
            // On failure, messages are shown only while the fragment is attached, and any error
            // while showing them is only logged.
            try{
                if(msg != null && !msg.isEmpty() && getActivity() != null) {
                    if (code == 45) {
                        showCartError(code, title, msg);
                    } else {
                        ToastHelper.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }catch(Exception e){
                PhotobookLogger.log(e.getLocalizedMessage());
            }
        }
    }

    /**
     * An empty title falls back to DLG_TITLE_CART_ERROR. The dialog can't be cancelled, so OK is
     * the only way out.
     */
    private void showCartError(int code, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(TextUtils.isEmpty(title)){
            title = AppStrings.getString(R.string.DLG_TITLE_CART_ERROR);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, (dialog, which) -> onCartErrorDismissed(dialog, which))
                .setCancelable(false)
                .create().show();
    }

    /**
     * Opens address entry and then finishes the cart activity, so the user leaves the cart after a
     * code 45 error.
     */
    private void onCartErrorDismissed(DialogInterface dialog, int which) {
        AccountManager.getAddressBook().startAddressEntry(getActivity());
        getActivity().finish();
    }

    /**
     * Shows the alert title and message with an OK button that does nothing extra; errors while
     * showing it are printed.
     */
    protected void showMatteFinishDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(matteFinish.title)
                    .setMessage(matteFinish.message)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles action codes from the price helper: 11 clears the cart selection and restarts
     * uploading, 26 puts template text on the promo label when the account has no invite code, 5
     * shows the promo overlay. Other codes are ignored.
     */
    protected void onUpsellAction(int action) {
        if (11 == action) {
            // Go to uploading page to choose the photos source.
            goToUploading();
        }
        else if(action == 26)
        {
            if(promoCodeText != null && TextUtils.isEmpty(AccountManager.getInviteCode()))
            {
                promoCodeText.setText(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG);
            }
        }
        else if(action == 5)
        {
            PromoOverlayManager.getInstance().showPromoOverlay(getActivity());
        }
    }

    /**
     * Returns true only for the US, UK and IE regions, and only when type is not 2; every other
     * region returns false.
     */
    private boolean isShippingRegion(int type) {
        boolean result = false;
        if(AppStrings.isUS() || AppStrings.isUK() || AppStrings.isIE()) {
            result = type != 2;
        }
        return result;
    }

    /**
     * When isShippingRegion is false, the method id is forced to standard and the labels show the
     * standard day range; otherwise the current method is left alone.
     */
    protected void updateShippingForRegion(int type) {
        Logger.d(ShoppingCartFragment.class.getSimpleName(),"showBottomCtrls--->" + type);
        boolean showPickup = isShippingRegion(type);
        if(!showPickup) {
            CartOrderManager.getInstance().setShippingMethodId(BaseCart.standardShipKey);
            shippingMethodText.setText(AppStrings.getString(R.string.strStandardShipping));
            String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                    DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMin),
                    DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMax));
            shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
        }
    }

    /**
     * Order matters: upsell flags are copied into the cart first, then handleShippingConflict may
     * change the shipping method and start a new request, and in that case drawing stops until the
     * new response arrives. Otherwise items, upsell rows, amounts, the continue label, promo text
     * and shipping labels are drawn.
     */
    protected void updateOrderSummaryViews() {
        syncCartWithSession();
        if (handleShippingConflict()) return;
        populateCartItems();
        refreshUpsellViews();
        setTextOfViewIfAttached(R.id.lblSubtotal, AppStrings.getRegionPrice(orderSummary.subtotalWithoutCode));
        setTextOfViewById(R.id.lblShippingOrignal, AppStrings.getRegionPrice(orderSummary.shippingWithoutCode));
        // Original shipping under 0.001 shows the FREE text in red; any other amount restores the
        // color of the subtotal caption.
        if (Math.abs(orderSummary.shippingWithoutCode) < 0.001f) {
             setTextOfViewById(R.id.lblShippingOrignal, AppStrings.getString(R.string.TXT_FREE));
            ((TextView)getView().findViewById(R.id.lblShippingOrignal)).setTextColor(ContextCompat.getColor(getContext(), R.color.shopping_cart_red_text));
        } else {
            // Restore the default text color.
            ((TextView)getView().findViewById(R.id.lblShippingOrignal)).setTextColor(((TextView)getView().findViewById(R.id.tipSubtotal)).getTextColors());
        }
        // When a code changes the shipping price, the original amount is struck through next to
        // the real one. For example, 5.99 without the code and 0 with it shows 5.99 struck through
        // next to FREE.
        if (Float.compare(orderSummary.shippingCost, orderSummary.shippingWithoutCode) != 0) {
            if (Math.abs(orderSummary.shippingCost) < 0.001f) {
                 setTextOfViewById(R.id.lblShippingReal, AppStrings.getString(R.string.TXT_FREE));
            } else {
                setTextOfViewById(R.id.lblShippingReal, AppStrings.getRegionPrice(orderSummary.shippingCost));
            }
            if (getView() != null) {
                TextView shippingStrikethrough = (TextView)getView().findViewById(R.id.lblShippingOrignal);
                shippingStrikethrough.setPaintFlags(shippingStrikethrough.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            setTextOfViewById(R.id.lblShippingReal, "");
            if (getView() != null) {
                TextView shippingStrikethrough = (TextView)getView().findViewById(R.id.lblShippingOrignal);
                shippingStrikethrough.setPaintFlags(shippingStrikethrough.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }
        // The tax row becomes visible only for the US; it is never hidden again here, and
        // onCreateView hid it at the start.
        if(AppStrings.isUS()){
            taxLayout.setVisibility(View.VISIBLE);
        }
        setTextOfViewById(R.id.lblTax, AppStrings.getRegionPrice(orderSummary.tax));
        if (getView() != null) {
            // Self-service carts show the new total, the amount already paid, and the total as the
            // additional payment.
            if(SelfServiceCart.INSTANCE.isSelfServiceMode()){
                getView().findViewById(R.id.llPaidAmount).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.llAdditionalPayment).setVisibility(View.VISIBLE);

                //Total
                TextView totalText = (TextView)getView().findViewById(R.id.lblGrandtotal);
                totalText.setText(AppStrings.getRegionPrice(orderSummary.newTotal));

                //Paid Amount
                TextView paidAmountText = (TextView)getView().findViewById(R.id.tvPaidAmount);
                paidAmountText.setText(AppStrings.getRegionPrice(orderSummary.pssCustomerPaid));

                //Additional Payment
                if(orderSummary.total >= 0){
                    TextView additionalPaymentTitle = (TextView)getView().findViewById(R.id.tvAdditionalPaymentTitle);
                    additionalPaymentTitle.setText(AppStrings.getString(R.string.strAdditionalPayment));
                }else {
                    TextView additionalPaymentTitle = (TextView)getView().findViewById(R.id.tvAdditionalPaymentTitle);
                    additionalPaymentTitle.setText(AppStrings.getString(R.string.strRefundAmount));
                }
                TextView additionalPaymentText = (TextView)getView().findViewById(R.id.tvAdditionalPayment);
                additionalPaymentText.setText(AppStrings.getRegionPrice(orderSummary.total));
            }else{
                TextView totalText = (TextView)getView().findViewById(R.id.lblGrandtotal);
                totalText.setText(AppStrings.getRegionPrice(orderSummary.total));

                getView().findViewById(R.id.llPaidAmount).setVisibility(View.GONE);
                getView().findViewById(R.id.llAdditionalPayment).setVisibility(View.GONE);
            }

        }
        // A total of zero swaps the label to the pay text and shows the lock icon; any other total
        // shows the continue text.
        if (Math.abs(orderSummary.total) < 0.001f) {
            lockIcon.setVisibility(View.VISIBLE);
            continueLabel.setText(AppStrings.getString(R.string.strPay));
        } else {
            lockIcon.setVisibility(View.GONE);
            continueLabel.setText(AppStrings.getString(R.string.commmon_continue));
        }
        updateShippingForRegion(orderSummary.itemFlags);
        if(CartOrderManager.getInstance() != null && CartOrderManager.getInstance().getPromoCode() != null && !TextUtils.isEmpty(CartOrderManager.getInstance().getPromoCode().getCode())){
            promoCodeText.setText(CartOrderManager.getInstance().getPromoCode().getCode());
        } else if (promoCodeText != null) {
            promoCodeText.setText(R.string.str_shoppingcart_promo_code);
        }
         // A shipping name stored in orderSummary takes priority. Without one, the stored method
         // id picks the label and day range with the same fallbacks as refreshCart.
         if(!TextUtils.isEmpty(orderSummary.shipping.shippingName)) {
            shippingMethodText.setText(orderSummary.shipping.shippingName);
            String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days), orderSummary.shipping.minDays, orderSummary.shipping.maxDays);
            shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
         } else {
             final String shippingCode = CartOrderManager.getInstance().getShippingMethodId();
             if(BaseCart.standardShipKey.equals(shippingCode)) {
                 shippingMethodText.setText(AppStrings.getString(R.string.strStandardShipping));
                 String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMin),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMax));
                 shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
             }else if(BaseCart.expressShipKey.equals(shippingCode)) {
                 shippingMethodText.setText(AppStrings.getString(R.string.strExpeditedShipping));
                 String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayExpMin),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayExpMax));
                 shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
             }else if(BaseCart.overnightShipKey.equals(shippingCode) && !DeveloperPreference.getExpressShippingOption()) {
                 shippingMethodText.setText(AppStrings.getString(R.string.strOverNightShipping));
                 String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayOvnMin),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayOvnMax));
                 shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
             }else{
                 shippingMethodText.setText(AppStrings.getString(R.string.strStandardShipping));
                 String shippingEstimate = String.format(AppStrings.getString(R.string.arrive_days),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMin),
                         DeveloperPreference.getShippingDay(DeveloperPreference.ShippingDay.FBYShippingDayStdMax));
                 shippingEstimateText.setText(TextUtils.isEmpty(orderSummary.shippingText) == false ? orderSummary.shippingText : shippingEstimate);
             }
        }
    }

    /**
     * Gives the promo info text a 10 dp bottom margin only when the promo row is not visible and
     * the info text is; in every other case the margin is 0.
     */
    private void updatePromoInfoMargin() {
        if (promoInfoText == null) return;
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)promoInfoText.getLayoutParams();
        if (layout != null) {
            layout.bottomMargin = 0;
            if (promoContainer != null && promoContainer.getVisibility() != View.VISIBLE && promoInfoText.getVisibility() == View.VISIBLE) {
                layout.bottomMargin = PageViewUtils.dipToPixels(10);
            }
            promoInfoText.setLayoutParams(layout);
        }
    }

    /**
     * Keeps the cart's shipping method in line with the selected
     * shipping upsell. Returns true when the shipping method was
     * changed and a price refresh was started.
     */
    private boolean handleShippingConflict() {
        if (orderSummary.upsellings == null) return false;
        // Despite its name, freeUpsellingSelected is set for any selected and selectable shipping
        // upsell, and upsellingSelected for any selectable shipping upsell at all.
        boolean freeUpsellingSelected = false;
        boolean upsellingSelected = false;
        for (int i = 0; i < orderSummary.upsellings.size(); i++) {
            CartSummary.Upselling upselling = (CartSummary.Upselling)orderSummary.upsellings.get(i);
            if (isShippingItem(upselling) && upselling.selectable) {
                if (upselling.selected) {
                    upsellingSelected = true;
                    freeUpsellingSelected = true;
                } else {
                    upsellingSelected = true;
                }
            }
        }

        // Example: the method is overnight and a shipping upsell is offered but not selected. The
        // first case fails because an upsell exists, the second fails because none is selected,
        // and the third sets standard and refreshes prices. Each change returns true, so the
        // caller stops drawing until the new prices arrive.
        if (!upsellingSelected
                && BaseCart.expressShipKey.equals(CartOrderManager.getInstance().getShippingMethodId())) {
            setShippingStandard();
            onToggleChanged(false);
            return true;
        } else if (freeUpsellingSelected &&
                !BaseCart.expressShipKey.equals(CartOrderManager.getInstance().getShippingMethodId())) {
            setShippingExpedited();
            onToggleChanged(false);
            return true;
        } else if (!freeUpsellingSelected &&
                !BaseCart.standardShipKey.equals(CartOrderManager.getInstance().getShippingMethodId())) {
            setShippingStandard();
            onToggleChanged(false);
            return true;
        }
        return false;
    }

    /**
     * Populate the cart items layout.
     */
    private void populateCartItems() {
        // Rebuilt from scratch on every response. Deals-flow carts are built from itemsByKey,
        // other carts from the item groups; a null layout leaves the list empty.
        cartItemsLayout.removeAllViews();

        if(MyDealsManager.getInstance().isMyDealsFlow()) {
            LinearLayout ll = CartSummary.convertResponseToLinearLayout(getContext(), orderSummary.itemsByKey, true, false);
            if (ll != null) {
                cartItemsLayout.addView(ll);
            }
        } else {
            LinearLayout ll = CartSummary.convertResponseToLinearLayout(getContext(), orderSummary.groups, true);
            if (ll != null) {
                cartItemsLayout.addView(ll);
            }
        }
    }

    /**
     * Copies the upsell flags of the order summary into the cart.
     */
    private void syncCartWithSession() {
        // The cart's upsell state is replaced, not merged. Every upsell stores its selectable,
        // selected and disabled flags, and only upsells that are both selectable and selected are
        // added as items. Without upsells, both stores are cleared.
        if (orderSummary.upsellings != null) {
            CartOrderManager.getInstance().clearUpsellingFinalResults();
            CartOrderManager.getInstance().clearUpsellingData(); 
            for (CartSummary.Upselling u : orderSummary.upsellings) {
                CartOrderManager.getInstance().setUpsellingFinalResult(u.key, u.selectable, u.selected, u.disabled);
                if (u.selectable && u.selected) {
                    CartOrderManager.getInstance().addUpsellingItem(u.key);
                }
            }
        } else {
            CartOrderManager.getInstance().clearUpsellingFinalResults();
            CartOrderManager.getInstance().clearUpsellingData();
        }
    }

    private void refreshUpsellViews() {
        try{
            if (orderSummary.upsellings != null) {
                // All group headers are removed each time. showUpsellItem adds them back in list
                // order, and existing rows are detached and appended again, so the container
                // follows the order of orderSummary.upsellings.
                ArrayList<String> allGroups = new ArrayList<String>(upsellHeaderViews.keySet());
                for (int i = 0; i < allGroups.size(); i++) {
                    try{
                        String gName = (String)allGroups.get(i);
                        View v = upsellHeaderViews.get(gName);
                        if (v != null) {
                            if (v.getParent() != null) {
                                ((ViewGroup)v.getParent()).removeView(v);
                            }
                        }
                        upsellHeaderViews.remove(gName);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
    
                // Starts with every known row key; each selectable upsell removes its key, so the
                // keys left over belong to rows that must be taken out.
                ArrayList<String> uKeys = new ArrayList<String>(upsellItemViews.keySet());
                for (int i = 0; i < orderSummary.upsellings.size(); i++) {
                    CartSummary.Upselling u = (CartSummary.Upselling)orderSummary.upsellings.get(i);
                    if (u.selectable) {
                        showUpsellItem(u);
                        uKeys.remove(u.key);
                    }
                }
                // Rows whose upsell is gone or not selectable are removed from the layout and from
                // the map, so saveUpsellSelections no longer sees them.
                for (String s : uKeys) {
                    try{
                        if (upsellItemViews.containsKey(s)) {
                            View v = upsellItemViews.get(s);
                            if (v != null) {
                                if (v.getParent() != null) {
                                    ((ViewGroup)v.getParent()).removeView(v);
                                }
                            }
                            upsellItemViews.remove(s);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Saving after the rebuild makes the cart's upsell items and shipping method match the
            // switches as they are now shown.
            saveUpsellSelections();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the cart's upsell items from the checked switches, picks expedited shipping when a
     * checked upsell is in the shipping group and standard otherwise, keeps results only for keys
     * with rows, and saves the gift fields.
     */
    private void saveUpsellSelections() {
            // Save to cart obj.
        CartOrderManager.getInstance().clearUpsellingData();
        try{
            if(upsellItemViews != null){
                boolean showSelectiveMessage = false;
                for(String key : upsellItemViews.keySet()){
                    if(upsellItemViews.get(key) != null){
                        CompoundButton upsellSwitch = (CompoundButton)upsellItemViews.get(key).findViewById(R.id.upsell_switch);
                        boolean upsellItemIsSelected = upsellSwitch.isChecked();
                        if(upsellItemIsSelected){
                            CartOrderManager.getInstance().addUpsellingItem(key);
                        }
                        if(isShippingItem(orderSummary.findUpselling(key)) && upsellItemIsSelected){
                            showSelectiveMessage = true;
                        }
                    }
                }
                if(showSelectiveMessage){
                    setShippingExpedited();
                }else{
                    setShippingStandard();
                }
                // Upsell results for keys without a row are dropped from the cart.
                CartOrderManager.getInstance().retainUpsellingResults(upsellItemViews.keySet());

                //Update gift to PBCart if has gift item.
                saveGiftToCart();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Ensures the group header exists, then moves an existing row to the end of the container and
     * rebinds it, or creates a new row. A key mapped to a null row is skipped.
     */
    private void showUpsellItem(CartSummary.Upselling upselling) {
        if (upsellItemViews == null) {
            return;
        }
        if(upsellHeaderViews.get(upselling.upsellingGroup) == null){
            //Add group header.
            addGroupHeader(upselling);
        }
        if (upsellItemViews.containsKey(upselling.key)) {
            LinearLayout upsellItem = upsellItemViews.get(upselling.key);
            if (upsellItem == null) {
                return;
            }
            if (upsellItem.getParent() != null) {
                ((ViewGroup)upsellItem.getParent()).removeView(upsellItem);
            }
            // Add under group header.
            upsellContainer.addView(upsellItem);
            bindUpsellItem(upsellItem, upselling);
        } else {
            createUpsellItem(upselling);
        }
    }

    /**
     * Groups with an empty display name get no header. The header is tagged with the upsell that
     * created it; bindUpsellItem uses that tag to find the group's first row.
     */
    private void addGroupHeader(CartSummary.Upselling u){
        if(!TextUtils.isEmpty(u.upsellingGroupName)){
            LinearLayout groupHeader = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.upsell_group_header, null);
            TextView headerText = (TextView)groupHeader.findViewById(R.id.text_shipping_options);
            headerText.setText(u.upsellingGroupName);
            upsellContainer.addView(groupHeader);
            groupHeader.setTag(u);
            upsellHeaderViews.put(u.upsellingGroup, groupHeader);
        }
    }

    /**
     * The gift message upsell is recognised only by its isShowEditPanel flag.
     */
    private boolean isGiftMessageItem(CartSummary.Upselling u) {
        boolean result = false;
        if (u.isShowEditPanel) {
            result = true;
        }
        return result;
    }

    /**
     * Builds the gift message editor inside the gift upsell row and fills it from saved PBCart
     * gift details, falling back to the shipping address name and the account name. Each field is
     * saved to preferences as it changes, and a layout listener scrolls the page when the keyboard
     * opens.
     */
    private void setupGiftMessage(LinearLayout parent, CartSummary.Upselling u) {
        PBCart.getInstance().loadGiftDetails();
        giftMessageView = new GiftMessageView(getContext());
        parent.addView(giftMessageView);
        String recipientName = PBCart.getInstance().getGiftRecipient();

        // With no saved recipient, the shipping address first and last names joined by a space are
        // used; with no address the name stays empty.
        if(TextUtils.isEmpty(recipientName)){
            ShippingAddress address = CartOrderManager.getInstance().getShippingAddress();
            if(address != null) {
                recipientName = address.firstName + " " + address.lastName;
            }
        }

         String fromName =PBCart.getInstance().getGiftFrom();
        if(TextUtils.isEmpty(fromName)){
            fromName = AccountManager.getAccountFirstName() + " " + AccountManager.getAccountLastName();
        }

        giftMessageView.setMaxWordCount(u.maxLimit);
        giftMessageView.setName(recipientName);
        giftMessageView.setSender(fromName);
        giftMessageView.setMessage(PBCart.getInstance().getGiftMessage());
        giftMessageView.setShowEdit(true);
        giftMessageView.setShowWordCount(true);
        giftMessageView.setEditOnClickListener(v -> onGiftEditClicked(v));
        giftMessageView.setNameOnFocusChangeListener((v, hasFocus) -> onGiftNameFocusChanged(v, hasFocus));
        // Each edit is written at once to its own preference key, so the text survives leaving the
        // screen before checkout.
        giftMessageView.setNameChangedListener(name -> saveGiftRecipient(name));
        giftMessageView.setSenderChangedListener(name -> saveGiftSender(name));
        giftMessageView.setMessageChangedListener(msg -> saveGiftMessage(msg));

        // Handle keyboard display, scroll to bottom when keyboard displays.
        AtomicBoolean isOpen = new AtomicBoolean(false);
        // The keyboard counts as open when the visible frame is at least a sixth of the screen
        // height shorter; on a 1920-pixel screen the threshold is 320.
        final int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        final int threshold = screenHeight / 6;
        final View root = getActivity().getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> scheduleKeyboardCheck(root, screenHeight, threshold, isOpen));
    }

    /**
     * Opens address selection and tags the gift view, so refreshAddress copies the new recipient
     * name into it afterwards.
     */
    private void onGiftEditClicked(View v) {
        // Click the button to edit shipping address.
        if(getActivity() != null) {
            ((ShoppingCartActivity)getActivity()).selectShippingAddress();
            giftMessageView.setTag("editAddress");
        }
    }

    /**
     * When the name field loses focus while the gift view is visible and the name differs from the
     * shipping address first name, a tip is shown. A name holding first and last name therefore
     * triggers it too.
     */
    private void onGiftNameFocusChanged(View v, boolean hasFocus) {
        // Check the giftMessageView visible state to show the Gift tip dialog.
        if (hasFocus == false &&
                giftMessageView.getVisibility() == View.VISIBLE &&
                CartOrderManager.getInstance().getShippingAddress() != null &&
                TextUtils.equals(giftMessageView.getName(), CartOrderManager.getInstance().getShippingAddress().firstName) == false) {
            showGiftMessageTip();
        }
    }

    /**
     * The next three methods store gift recipient, sender and message under their own preference
     * keys.
     */
    private static void saveGiftRecipient(String name) {
        AppPreferences.instance().putString("cart_gift_recipient", name);
    }

    private static void saveGiftSender(String name) {
        AppPreferences.instance().putString("cart_gift_from", name);
    }
    
    private static void saveGiftMessage(String message) {
        AppPreferences.instance().putString("cart_gift_message", message);
    }

    /**
     * Each layout pass posts the check, so it runs after the layout has finished and the visible
     * frame is current.
     */
    private void scheduleKeyboardCheck(View root, int screenHeight, int threshold, AtomicBoolean isOpen) {
        root.post(() -> checkKeyboardVisible(root, screenHeight, threshold, isOpen));
    }

    /**
     * When keyboard appears while the user has focus on the
     * gift message view, scroll down.
     */
    private void checkKeyboardVisible(
            View root,
            int screenHeight,
            int threshold,
            AtomicBoolean isOpen) {
        // Compares the bottom of the visible window frame with the screen height to decide whether
        // the keyboard is open; isOpen keeps the state from the previous pass.
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);

        int visibleHeight = visible.bottom;
        int heightDiff = screenHeight - visibleHeight;

        // Example: screen 1920, visible bottom 1100, so the difference is 820, which is at least
        // the 320 threshold and counts as open. Only the first pass that sees it open scrolls, and
        // only if the gift message has focus.
        if (heightDiff >= threshold) {
            // Keyboard is visible now
            if (!isOpen.get()) {
                // Just opened
                if (giftMessageView != null && giftMessageView.hasFocus()) {
                    if (scrollView != null) {
                        // The 100 ms delay lets the layout shrink for the keyboard before the page
                        // scrolls to its bottom.
                        scrollView.postDelayed(() -> scrollToBottom(), 100);
                    }
                }
            }
            isOpen.set(true);
        } else {
            // Keyboard is hidden
            isOpen.set(false);
        }
    }

    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Compares the message length in characters with getMaxWordCount. With a limit of 200, a
     * 201-character message shows the dialog and returns true. A limit of 0 or less turns the
     * check off, as does a hidden or missing gift view.
     */
    private boolean hasGiftMessageTooLong() {
        if (giftMessageView == null) return false;
        if (giftMessageView.getVisibility() != View.VISIBLE) return false;

        if (giftMessageView.getMaxWordCount() > 0) {
            if (giftMessageView.getMessage().length() > giftMessageView.getMaxWordCount()) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.TITLE_GIFT_MESSAGE_TOO_LONG_TEXT)
                        .setMessage(R.string.TXT_MSG_CAPTION_TOO_LONG_TEXT)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                return true;
            }
        }

        return false;
    }

    /**
     * Blocks checkout with a dialog when the visible gift form has an empty name, message or
     * sender.
     */
    private boolean hasIncompleteGiftFields() {
        if (giftMessageView == null) return false;
        if (giftMessageView.getVisibility() != View.VISIBLE) return false;
        if (TextUtils.isEmpty(giftMessageView.getName()) || TextUtils.isEmpty(giftMessageView.getMessage()) || TextUtils.isEmpty(giftMessageView.getSender())) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.TXT_GIFT_MESSAGE_INPUT)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Informs the user only; dismissing it changes nothing.
     */
    private void showGiftMessageTip() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.TXT_GIFT_MESSAGE_TIP)
                .setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which))
                .create()
                .show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * A missing or hidden gift view clears all three PBCart gift fields, so an unselected gift
     * adds nothing to the order. A message over the limit returns without writing, leaving the
     * earlier PBCart values in place.
     */
    private void saveGiftToCart() {
        if (giftMessageView == null) {
            // Clear the gift item if not selected.
            PBCart.getInstance().setGiftRecipient("");
            PBCart.getInstance().setGiftFrom("");
            PBCart.getInstance().setGiftMessage("");
            return;
        }
        if (giftMessageView.getVisibility() != View.VISIBLE) {
            // Clear the gift item if not selected.
            PBCart.getInstance().setGiftRecipient("");
            PBCart.getInstance().setGiftFrom("");
            PBCart.getInstance().setGiftMessage("");
            return; 
        }
        if (giftMessageView.getMaxWordCount() > 0) {
            // Verify the max length of gift message.
            if (giftMessageView.getMessage().length() > giftMessageView.getMaxWordCount()) {
                return;
            }
        }
        PBCart.getInstance().setGiftRecipient(giftMessageView.getName());
        PBCart.getInstance().setGiftFrom(giftMessageView.getSender());
        PBCart.getInstance().setGiftMessage(giftMessageView.getMessage());
    }

    /**
     * The row is registered in upsellItemViews before binding. The gift editor is added to gift
     * rows first, so bindUpsellItem can set its visibility.
     */
    private void createUpsellItem(CartSummary.Upselling upsell) {
        LinearLayout upsellItem = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.upsell_item_view, null);
        upsellContainer.addView(upsellItem);
        upsellItemViews.put(upsell.key, upsellItem);
        if(isGiftMessageItem(upsell)) {
            setupGiftMessage(upsellItem, upsell);
        }
        bindUpsellItem(upsellItem, upsell);
    }

    /**
     * Binds one upsell to its row: margins, tags, price text, colors, the switch state and its
     * listener, the discount link and the choice of layout. The switch listener is detached while
     * the state is restored, so binding itself never triggers cart updates or price requests.
     */
    private void bindUpsellItem(LinearLayout upsellItem, CartSummary.Upselling u) {
        if (upsellItem == null) {
            return;
        }

        ImageView imgUpsell = (ImageView) upsellItem.findViewById(R.id.ImageView_Thumbnail);
        if (null != imgUpsell) {
            imgUpsell.setVisibility(View.GONE);
        }

        // The row that created its group's header sits 2 dp below it; every other row gets 10 dp.
        LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams)upsellItem.getLayoutParams();
        if(upsellHeaderViews.get(u.upsellingGroup) != null && u == upsellHeaderViews.get(u.upsellingGroup).getTag()){
            layoutParams.topMargin = PageViewUtils.dipToPixels(2);
        } else {
            layoutParams.topMargin = PageViewUtils.dipToPixels(10);
        }
        upsellItem.setLayoutParams(layoutParams);

        // The row tag is always set just before the click listener, so tapping anywhere on the row
        // toggles its switch.
        upsellItem.setTag(u);
        upsellItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CompoundButton cb = (CompoundButton) view.findViewById(R.id.upsell_switch);
                if(view.getTag() != null) {
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                    } else {
                        cb.setChecked(true);
                    }
                }
            }
        });

        LinearLayout upsellRelative = (LinearLayout) upsellItem.findViewById(R.id.upsell_relative);
        if (null != upsellRelative) {
            TextView text_free_flag = (TextView)upsellItem.findViewById(R.id.text_free_flag);
            text_free_flag.setVisibility(u.isNew ? View.VISIBLE : View.GONE);
            TextView txtDescription = (TextView) upsellItem.findViewById(R.id.txtUpsellTitle);
            TextView txtDescription2 = (TextView) upsellItem.findViewById(R.id.txtUpsellTitle2);
                txtDescription.setText(u.title);
                txtDescription2.setText(u.title);
            TextView txtdiscount = (TextView) upsellItem.findViewById(R.id.txtdiscount);
                txtdiscount.setText(u.discount);

            TextView txtPrice = (TextView) upsellItem.findViewById(R.id.txtUpsellPrice);
            TextView txtPrice2 = (TextView) upsellItem.findViewById(R.id.txtUpsellPrice2);
            // Price text precedence: formatted priceDesc, with an HTML fallback if formatting
            // throws, then amountTxt, then hidden for NaN or infinite amounts, then FREE below
            // 0.001, then amountDescription plus the price, then "only" for shipping or "add" for
            // other upsells.
            if (!TextUtils.isEmpty(u.priceDesc)) {
                try{
                    PriceFormatter pf = new PriceFormatter();
                    txtPrice.setText(pf.format(PurpleRainApp.getLastInstance(), u.priceDesc));
                    txtPrice2.setText(pf.format(PurpleRainApp.getLastInstance(), u.priceDesc));
                }catch(Exception e){
                    txtPrice.setText(HtmlCompat.fromHtml(u.priceDesc, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    txtPrice2.setText(HtmlCompat.fromHtml(u.priceDesc, HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
            } else if (!TextUtils.isEmpty(u.amountTxt)) {
                // If there's amount text, use it instead.
                txtPrice.setText(u.amountTxt);
                txtPrice2.setText(u.amountTxt);
                txtPrice.setVisibility(View.VISIBLE);
                txtPrice2.setVisibility(View.VISIBLE);
            } else if (Float.isNaN(u.amount) || Float.isInfinite(u.amount)) {
                // No valid amount, hide the price.
                txtPrice.setVisibility(View.INVISIBLE);
                txtPrice2.setVisibility(View.INVISIBLE);
            } else {
                if (Math.abs(u.amount) < 0.001f) {
                    txtPrice.setText(getString(R.string.strFREE));
                    txtPrice2.setText(getString(R.string.strFREE));
                } else {
                    if (!TextUtils.isEmpty(u.amountDescription)) {
                        if (isShippingItem(u)) {
                            txtPrice.setText(String.format(Locale.getDefault(), "%s%s", u.amountDescription, AppStrings.getRegionPrice(u.amount).replaceFirst(".00","")));
                            txtPrice2.setText(String.format(Locale.getDefault(), "%s%s", u.amountDescription, AppStrings.getRegionPrice(u.amount).replaceFirst(".00","")));
                        }else{
                            txtPrice.setText(String.format(Locale.getDefault(), "%s%s", u.amountDescription, AppStrings.getRegionPrice(u.amount)));
                            txtPrice2.setText(String.format(Locale.getDefault(), "%s%s", u.amountDescription, AppStrings.getRegionPrice(u.amount)));
                        }
                    } else if(isShippingItem(u)){
                        // Shipping item
                        txtPrice.setText(String.format(Locale.getDefault(),"%s %s", getString(R.string.only), AppStrings.getRegionPrice(u.amount).replaceFirst(".00","")));
                        txtPrice2.setText(String.format(Locale.getDefault(),"%s %s", getString(R.string.only), AppStrings.getRegionPrice(u.amount).replaceFirst(".00","")));
                    }else {
                        txtPrice.setText(String.format(Locale.getDefault(),"%s %s", getString(R.string.add), AppStrings.getRegionPrice(u.amount)));
                        txtPrice2.setText(String.format(Locale.getDefault(),"%s %s", getString(R.string.add), AppStrings.getRegionPrice(u.amount)));
                    }
                }
            }

            //custom ui
            if(!TextUtils.isEmpty(u.amountColor)){
                int priceColor = DisplayUtils.colorWithHexString(u.amountColor);
                txtPrice.setTextColor(priceColor);
                txtPrice2.setTextColor(priceColor);
            }

            // The old listener is removed before setChecked, so restoring the server state does
            // not fire onCheckedChanged. A disabled upsell's switch is not clickable.
            final CompoundButton cb = (CompoundButton) upsellItem.findViewById(R.id.upsell_switch);
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(u.selected);
            cb.setTag(u.key);
            cb.setClickable(!u.disabled);

            // The gift editor is visible only while its upsell is selected.
            if (isGiftMessageItem(u)) {
                if (giftMessageView != null) {
                    giftMessageView.setVisibility(u.selected ? View.VISIBLE : View.GONE);
                }
            }
            // A toggle records the choice in the cart, switches shipping for shipping upsells,
            // unchecks the other members of the group, saves all selections, and then either
            // updates local views or requests new prices.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String key = buttonView.getTag().toString();
                    CartOrderManager.getInstance().setUpsellingSelected(key, isChecked);
                    CartSummary.Upselling target = orderSummary.findUpselling(key);
                    if(isShippingItem(target)) {
                        if(isChecked) {
                            setShippingExpedited();
                        }else {
                            setShippingStandard();
                        }
                    }
                    // Upsells in the same group exclude each other. Checking one unchecks the rest
                    // with their listener detached, so they don't each start a refresh, and marks
                    // them unselected in the cart.
                    if (!TextUtils.isEmpty(target.upsellingGroup) && isChecked) {
                        // If the target is selected, unselect the other
                        // items in the same group.
                        for (CartSummary.Upselling g : orderSummary.getUpsellingsByGroup(target.upsellingGroup)) {
                            if (!g.key.equals(key)) {
                                if (upsellItemViews.containsKey(g.key)) {
                                    View itemView = upsellItemViews.get(g.key);
                                    if (itemView != null) {
                                        CompoundButton cb = (CompoundButton)itemView.findViewById(R.id.upsell_switch);
                                        cb.setOnCheckedChangeListener(null);
                                        cb.setChecked(false);
                                        cb.setOnCheckedChangeListener(this);

                                        CartOrderManager.getInstance().setUpsellingSelected(g.key, false);
                                    }
                                }
                            }
                        }
                    }
                    saveUpsellSelections();
                    // Upsells flagged ignoreGetPrice don't change the price, so no request is
                    // made; only the gift editor is shown or hidden, and the keyboard is closed
                    // when it hides.
                    if (target.ignoreGetPrice) {
                        // This upsell does not need a price update; only
                        // the local views change.
                        if (isGiftMessageItem(target)) {
                            if (giftMessageView != null) {
                                giftMessageView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                if (giftMessageView.getVisibility() == View.GONE) {
                                    KeyboardUtils.hideSoftKeyboard(getActivity(), giftMessageView);
                                }
                            }
                        }
                    } else {
                        // Every other upsell change requests new prices, which redraws the rows
                        // through onCartUpdated.
                        onToggleChanged(false);
                    }
                }
            });

            // Server hex colors tint the discount text; the price text uses amountColor in the
            // same way above.
            if(!TextUtils.isEmpty(u.color)) {
                int color = DisplayUtils.colorWithHexString(u.color);
                txtdiscount.setTextColor(color);
            }
            // A discount with a link opens that link in a promo overlay when the discount text is
            // tapped.
            if(!TextUtils.isEmpty(u.link)) {
                final String linkUrl = u.link;
                txtdiscount.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        PromoOverlayDialog dlg = new PromoOverlayDialog(ShoppingCartFragment.this.getActivity()) {
                            @Override
                            protected String getPromoUrl() {
                                return linkUrl;
                            }
                        };
                        dlg.setCancelable(true);
                        dlg.show();
                    }
                });
            }

            // Rows without discount text use the second content layout, which shows its own copies
            // of the title and price.
            if(TextUtils.isEmpty(u.discount)){
                upsellItem.findViewById(R.id.contentLayout).setVisibility(View.GONE);
                upsellItem.findViewById(R.id.contentLayout2).setVisibility(View.VISIBLE);
            }else{
                upsellItem.findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
                upsellItem.findViewById(R.id.contentLayout2).setVisibility(View.GONE);
            }

        }

        // Disabled upsells can't be toggled by tapping the row either.
        upsellItem.setClickable(!u.disabled);
    }

    /**
     * Shipping upsells are those whose group id is exactly "shipping"; null is never a shipping
     * item.
     */
    private boolean isShippingItem(CartSummary.Upselling u) {
        if(u == null)
            return false;
        return "shipping".equals(u.upsellingGroup);
    }

    /**
     * Only the method id changes here; labels are updated later by updateOrderSummaryViews.
     */
    private void setShippingStandard() {
        CartOrderManager.getInstance().setShippingMethodId(BaseCart.standardShipKey);
    }

    private void setShippingExpedited() {
        CartOrderManager.getInstance().setShippingMethodId(BaseCart.expressShipKey);
    }

    /**
     * The next item is added only for a non-empty cart, and it starts disabled until
     * setLoadingState(false) enables it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.addHelpMenuItem(menu);

        if(hasCartItems()) {
            nextMenuItem = menu.add(Menu.NONE, R.string.navigate_next, Menu.NONE, R.string.navigate_next);
            nextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            nextMenuItem.setEnabled(false);
        }
    }

    public void invalidateMenu(){
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return false;
        }else if (item.getItemId() == R.string.navigate_next) {
            // The item is disabled around the synchronous proceedToCheckout call, so a second tap
            // can't start checkout twice, and is enabled again afterwards.
            if (item.isEnabled()) {
                item.setEnabled(false);
                proceedToCheckout(true);
                item.setEnabled(true);
            }
        }else if(item.getItemId() == 10001){
            // Item id 10001 reports screen entry for this fragment.
            super.reportScreenEntered("ShoppingCartFragment");
        }else {
            return false;
        }
        return true;
    }

    /**
     * Reads the alert from the first upsell whose key matches "upgrade_matte_finish", ignoring
     * case. If there is no such upsell, the previous values stay.
     */
    protected void updateMatteFinish() {
        if (orderSummary == null || orderSummary.upsellings == null) return;
        for (CartSummary.Upselling it : orderSummary.upsellings) {
            if (it.key.equalsIgnoreCase("upgrade_matte_finish")) {
                matteFinish.message = it.alert;
                matteFinish.title = it.alertTitle;
                // The flag is true when either text is non-empty: a title with no message still
                // enables the dialog.
                matteFinish.enabled = !(TextUtils.isEmpty(matteFinish.title) && TextUtils.isEmpty(matteFinish.message));
                break;
            }
        }
    }

    /**
     * For each book id in the cart, the book's cart items are saved with false. Books that can't
     * be found are skipped, and errors are printed and logged.
     */
    protected void clearSelectedProducts(){
        try{
            ArrayList<String> bookIds = (ArrayList<String>) CartOrderManager.getInstance().getPBCart().getBookItemIds();
            for(String bookId : bookIds){
                PhotoBook book = PhotoBookManager.getInstance().getBookById(bookId);
                if (book != null) {
                    book.saveCartItems(false);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            PhotobookLogger.error(ex.toString());
        }
    }

    /**
     * Clears the cart selection and both upload queues, then opens the upload progress screen and
     * finishes the cart.
     */
    protected void goToUploading()
    {
        clearSelectedProducts();
        UploadController.sharedController().clearUploads();
        MediaUploadController.sharedController().clearUploads();
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), FBYUploadingProgressActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            getActivity().finish();
        }
    }

}
