/*
 * Holds a server-priced order as a serializable model, fills it in place from JSON order
 * responses, and renders its items as Android row views. There are two static parsers. The
 * self-service parser reads totals, promo text, shipping and a flat size-keyed item map. The
 * general parser also clears every item, group and upsell collection, then either builds grouped
 * items itself or hands off to the upsell flow manager, and it stores the total in preferences.
 * Both parsers push subtotal and total into the cart order manager singleton. The layout builders
 * read the groups list or the itemsByKey map, so a parse must run before rendering.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.exceptions.ExceptionFormatter;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;
import com.zalrolix.MyDealsManager;
import com.zalrolix.devicedata.BraintreeDeviceData;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeController;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrendafr.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public mutable fields are written directly by the static parsers and the upsell flow manager.
 * Fields that a response omits keep their previous values, so reusing one instance across
 * responses carries old values forward.
 */
public class CartSummary implements Serializable {
    
    private static final long serialVersionUID = 8789459233169093191L;

    /**
     * Always read from the top level of the response, even when the order data is nested under
     * orderInfo; optString makes it empty rather than null when absent.
     */
    public String orderCompleteTitle;

    public String orderCompleteMessage;
    
    /**
     * Trimmed promo code. It is written only when promoType is neither overlay nor deeplink and
     * the key is non-null, so in every other case a parse keeps the previous code.
     */
    public String promoCode;
    
    /**
     * After a parse, at most one of the three promo descriptions is non-empty. promoType, compared
     * case-insensitively, picks the one that is set, and the other two are reset to the empty
     * string.
     */
    public String promoDescriptionOverlay;
    
    public String promoDescriptionDeeplink;
    
    public String promoDescriptionUser;
    
    /**
     * Assigned only when the key is present and non-null; otherwise the previous value stays.
     */
    public String bucketPromoOverlay;
    
    public String shippingText;
    
    public String orderId;

    /**
     * Set only by the general parser, and empty rather than null when the response lacks it.
     */
    public String selectOptionUiExperiment;
    
    /**
     * Bit mask rebuilt by the self-service parser. Bit 1 means at least one non-easel size was
     * read and bit 2 means at least one easel size. The general parser only zeroes it.
     */
    public int itemFlags = 0;
    
    /**
     * Insertion-ordered item map. The self-service parser keys it by converted size key and then
     * reorders it by sortIndex. The general parser's local path keys entries as sub key plus
     * "page", sub key plus "free", or the bare sub key.
     */
    public LinkedHashMap<String, CartItem> itemsByKey = new LinkedHashMap<>();

    /**
     * Filled only by the general parser's local path, in the same order that entries are added to
     * itemsByKey.
     */
    public ArrayList<CartItem> cartItems = new ArrayList<>();
    
    public ShippingInfo shipping = new ShippingInfo();
    
    /**
     * Mirrors the sorted groups list by response key, so both structures reference the same
     * ShoppingCartState objects.
     */
    public LinkedHashMap<String, ShoppingCartState> groupsByKey = new LinkedHashMap<>();
    
    public ArrayList<ShoppingCartState> groups = new ArrayList<>();
    
    public ArrayList<Upselling> upsellings = new ArrayList<>();
    
    /**
     * Money values are parsed as JSON doubles and narrowed to float. Each keeps its old value when
     * its key is missing or JSON null.
     */
    public float subtotalWithoutCode = 0;
    
    public float subtotal = 0;
    
    public float shippingWithoutCode = 0;
    
    public float shippingCost = 0;
    
    public float taxWithoutCode = 0;
    
    public float tax = 0;
    
    /**
     * Derived rather than read: subtotalWithoutCode plus shippingWithoutCode plus tax. For
     * example, 20 + 5 + 2.5 gives 27.5.
     */
    public float totalBeforeDiscount = 0;
    
    public float pssCustomerPaid = 0;
    
    public float total = 0;
    
    public float newTotal = 0;
    
    /**
     * Per-method shipping prices taken from the all_shippings object. ovnShipping is filled only
     * by the general parser.
     */
    public float stdShipping = 0;
    
    public float expShipping = 0;

    public float ovnShipping = 0;
    
    /**
     * Read with optInt, so it becomes 0 when the key is absent.
     */
    public int freeExceeded = 0;

    /**
     * Only ever set to true, by the general parser's local path when a group is cancelled. No
     * parse sets it back to false.
     */
    public boolean hasCancelledItem = false;

    public boolean isPending = false;
    
    /**
     * The value "FP" sends the general parser's item handling to the upsell flow manager instead
     * of the local grouping.
     */
    public String orderType;

    public String selfServiceSpo;
    
    /**
     * Non-static inner class, so each instance holds a reference to its enclosing CartSummary and
     * is serialized together with it. The defaults of 7 to 13 days apply until a parser overwrites
     * them.
     */
    public class ShippingInfo implements Serializable {
        
        private static final long serialVersionUID = 378475286499671121L;
        
        /**
         * Both parsers replace this with shipping_name plus a trailing colon, or with the empty
         * string when that key is absent, so this default does not survive a parse.
         */
        public String shippingName = "Standard Shipping";
        
        public int minDays = 7;
        
        public int maxDays = 13;
        
    }

    /**
     * Fills an existing summary from a self-service order response and returns nothing. All
     * failures are caught inside, so the caller cannot tell a full parse from a partial one.
     */
    public static void selfServiceConvertResponseToOrderInfo(JSONObject orderResponse, CartSummary cartSummary) {
        try {

            cartSummary.orderCompleteTitle = orderResponse.optString("order_complete_title");
            cartSummary.orderCompleteMessage = orderResponse.optString("order_complete_message");

            // Accepts both response shapes: order data nested under orderInfo, or placed directly
            // at the top level.
            JSONObject orderInfo = orderResponse;
            if (orderResponse.has("orderInfo")) {
                orderInfo = orderResponse.getJSONObject("orderInfo");
            }

            cartSummary.orderId = orderInfo.optString("orderID");


            // isNull is true both for a missing key and for JSON null. In either case promoType
            // stays empty and none of the three promo flags matches.
            String promoType = "";
            if (!orderInfo.isNull("promoType")) {
                promoType = orderInfo.getString("promoType");
            }

            boolean isOverlayPromo = (promoType.equalsIgnoreCase("overlay"));
            boolean isDeeplinkPromo = (promoType.equalsIgnoreCase("deeplink"));
            boolean isUserPromo = (promoType.equalsIgnoreCase("user"));

            cartSummary.freeExceeded = orderInfo.optInt("freeExceeded");

            // A plain or user promo code is kept. Overlay and deeplink types leave promoCode
            // untouched rather than clearing it.
            if (!isOverlayPromo && !isDeeplinkPromo && !orderInfo.isNull("promoCode")) {
                cartSummary.promoCode = orderInfo.getString("promoCode");
                if (cartSummary.promoCode != null) {
                    cartSummary.promoCode = cartSummary.promoCode.trim();
                }
            }

            if (!orderInfo.isNull("promo_description") && isOverlayPromo) {
                cartSummary.promoDescriptionOverlay = orderInfo.getString("promo_description");
                if (cartSummary.promoDescriptionOverlay != null) {
                    cartSummary.promoDescriptionOverlay = cartSummary.promoDescriptionOverlay.trim();
                }
            }
            else
            {
                cartSummary.promoDescriptionOverlay = "";
            }

            if (!orderInfo.isNull("promo_description") && isDeeplinkPromo) {
                cartSummary.promoDescriptionDeeplink = orderInfo.getString("promo_description");
                if (cartSummary.promoDescriptionDeeplink != null) {
                    cartSummary.promoDescriptionDeeplink = cartSummary.promoDescriptionDeeplink.trim();
                }
            }
            else
            {
                cartSummary.promoDescriptionDeeplink = "";
            }

            if (!orderInfo.isNull("promo_description") && isUserPromo) {
                cartSummary.promoDescriptionUser = orderInfo.getString("promo_description");
                if (cartSummary.promoDescriptionUser != null) {
                    cartSummary.promoDescriptionUser = cartSummary.promoDescriptionUser.trim();
                }
            }
            else
            {
                cartSummary.promoDescriptionUser = "";
            }

            // bucketPromoOverlay is written only when present, unlike the promo descriptions,
            // which are reset each time.
            if (!orderInfo.isNull("bucket_promo_overlay")) {
                cartSummary.bucketPromoOverlay = orderInfo.optString("bucket_promo_overlay");
            }

            // Each total is copied only when its key is present and non-null. Float narrowing can
            // lose digits beyond about seven significant figures.
            if (!orderInfo.isNull("subtotal")) {
                cartSummary.subtotal = (float) orderInfo.getDouble("subtotal");
            }
            if (!orderInfo.isNull("subtotal_without_code")) {
                cartSummary.subtotalWithoutCode = (float) orderInfo.getDouble("subtotal_without_code");
            }
            if (!orderInfo.isNull("tax")) {
                cartSummary.tax = (float) orderInfo.getDouble("tax");
            }
            if (!orderInfo.isNull("tax_without_code")) {
                cartSummary.taxWithoutCode = (float) orderInfo.getDouble("tax_without_code");
            }
            if (!orderInfo.isNull("shipping")) {
                cartSummary.shippingCost = (float) orderInfo.getDouble("shipping");
            }
            if (!orderInfo.isNull("shipping_without_code")) {
                cartSummary.shippingWithoutCode = (float) orderInfo.getDouble("shipping_without_code");
            }
            if (!orderInfo.isNull("total")) {
                cartSummary.total = (float) orderInfo.getDouble("total");
            }

            // Here std and exp are read with getDouble, so a missing one throws. The outer catch
            // then skips everything that follows, including the item map and the cart order
            // manager update.
            if (!orderInfo.isNull("all_shippings")) {
                JSONObject allShippings = orderInfo.getJSONObject("all_shippings");
                cartSummary.stdShipping = (float) allShippings.getDouble("std");
                cartSummary.expShipping = (float) allShippings.getDouble("exp");
            }

            if (!orderInfo.isNull("shipping_text")) {
                cartSummary.shippingText = orderInfo.optString("shipping_text");
            }

            // optString yields the empty string when the key is absent. A non-empty name gets a
            // colon for display, so "Express" becomes "Express:".
            cartSummary.shipping.shippingName = orderInfo.optString("shipping_name");
            if (!TextUtils.isEmpty(cartSummary.shipping.shippingName)) {
                cartSummary.shipping.shippingName += ":";
            }

            // An explicit shipping_time object wins. A missing min or max inside it becomes 0
            // through optInt.
            JSONObject shippingTimeDic = orderInfo.optJSONObject("shipping_time");
            if (shippingTimeDic != null) {
                cartSummary.shipping.minDays = shippingTimeDic.optInt("min");
                cartSummary.shipping.maxDays = shippingTimeDic.optInt("max");
            } else if (orderInfo.has("shipMethod")) {

                // The day bounds come from developer preferences chosen by shippingMethod:
                // overnight, then express, otherwise standard. An empty shippingMethod also gets
                // the standard bounds.
                String method = orderInfo.optString("shippingMethod");
                if (!TextUtils.isEmpty(method)) {
                    // shipMethod supplies the name only when shipping_name gave none.
                    if (TextUtils.isEmpty(cartSummary.shipping.shippingName)) {
                        cartSummary.shipping.shippingName = orderInfo.optString("shipMethod") + ":";
                    }

                    if (PBCart.overnightShipKey.equals(method)) {
                        cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayOvnMin);
                        cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayOvnMax);
                    } else if (PBCart.expressShipKey.equals(method)) {
                        cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayExpMin);
                        cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayExpMax);
                    } else {
                        cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayStdMin);
                        cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayStdMax);
                    }
                } else {
                    cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                            DeveloperPreference.ShippingDay.FBYShippingDayStdMin);
                    cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                            DeveloperPreference.ShippingDay.FBYShippingDayStdMax);
                }

            } else {
                cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                        DeveloperPreference.ShippingDay.FBYShippingDayStdMin);
                cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                        DeveloperPreference.ShippingDay.FBYShippingDayStdMax);
            }

            // Uses tax together with the without-code subtotal and shipping. For example,
            // subtotalWithoutCode 20, shippingWithoutCode 5 and tax 2 give 27.
            cartSummary.totalBeforeDiscount = cartSummary.subtotalWithoutCode +
                    cartSummary.shippingWithoutCode + cartSummary.tax;

            // Reset before the scan so the flags describe only this response.
            cartSummary.itemFlags = 0;

            // Only itemsByKey is cleared here. cartItems, groups and upsellings keep whatever an
            // earlier general parse left in them.
            cartSummary.itemsByKey.clear();
            if (orderInfo.has("items")) {
                // Items have their own catch, so a malformed item is reported and the totals
                // already read still reach the cart order manager below.
                try {
                    JSONObject items = orderInfo.getJSONObject("items");
                    if (items.length() > 0) {
                        JSONArray itemsKeys = items.names();
                        SizeController sizeController = SizeController.sharedController();
                        // The selected size's key is used below as the map key for free items.
                        SizeController.SizeDescription easelProp = sizeController.getSelectedSize();
                        for (int i = 0; i < itemsKeys.length(); i++) {
                            String key = itemsKeys.getString(i);
                            String sizeKey = SizeController.convertFromResponseSizeKey(key);
                            JSONObject value = items.getJSONObject(key);

                            // getInt makes free and qty mandatory for each item. For example, qty
                            // 5 with free 2 gives 3 non-free.
                            int nFree = value.getInt("free");
                            int nNonFree = value.getInt("qty") - nFree;
                            // An easel size yields a single entry holding the non-free count, with
                            // no separate free entry.
                            if (SizeController.isEaselType(sizeKey)) {
                                cartSummary.itemFlags |= 2; // hasEasels

                                CartItem item = new CartItem();
                                item.quantity = nNonFree;
                                item.discountPrice = (float)value.getDouble("price");
                                item.price = (float)value.getDouble("discount_price");
                                item.originalAmount = (float)value.getDouble("amount");
                                item.amount = (float)value.getDouble("discount_amount");
                                item.voucher = (float)value.getDouble("voucher");
                                item.upsold = value.optBoolean("upsold");
                                item.sizeKey = sizeKey;
                                item.caption = value.optString("caption");
                                item.sortIndex = value.optInt("item_sort_index", 0);
                                item.isCancelled = PageViewUtils.optBoolean(value, "is_cancelled", false);

                                // put replaces any earlier entry under the same size key.
                                cartSummary.itemsByKey.put(sizeKey, item);
                            }
                            else
                            {
                                cartSummary.itemFlags |= 1; // hasNonEasels

                                // free items
                                if (nFree > 0) {

                                    // The free entry carries the free count and the caption. The
                                    // price and amount fields are not set here, and any "Free"
                                    // text is removed from the size key.
                                    CartItem item = new CartItem();
                                    item.quantity = nFree;
                                    item.isFree = true;
                                    item.sizeKey = sizeKey.replace("Free","");
                                    item.caption = value.optString("caption");
                                    item.upsold = value.optBoolean("upsold");
                                    item.isCancelled = PageViewUtils.optBoolean(value, "is_cancelled", false);
                                    item.sortIndex = value.optInt("item_sort_index", 0);
                                    cartSummary.itemsByKey.put(easelProp.key, item);
                                }

                                // non-free items, keyed by size
                                if (nNonFree > 0) {

                                    // The paid part is keyed by size. For qty 5 and free 2, the
                                    // map therefore gets one entry of 2 free items and one entry
                                    // of 3 paid items.
                                    CartItem item = new CartItem();
                                    item.quantity = nNonFree;
                                    item.discountPrice = (float)value.getDouble("price");
                                    item.price = (float)value.getDouble("discount_price");
                                    item.originalAmount = (float)value.getDouble("amount");
                                    item.amount = (float)value.getDouble("discount_amount");
                                    item.voucher = (float)value.getDouble("voucher");
                                    item.upsold = value.optBoolean("upsold");
                                    item.sizeKey = sizeKey;
                                    item.caption = value.optString("caption");
                                    item.sortIndex = value.optInt("item_sort_index", 0);
                                    item.isCancelled = PageViewUtils.optBoolean(value, "is_cancelled", false);
                                    cartSummary.itemsByKey.put(sizeKey, item);
                                }
                            }
                        }
                        // Runs after all items are in, so the whole map is reordered by sortIndex
                        // in one pass.
                        sortCartSummaryItem(cartSummary.itemsByKey);
                    }
                } catch (Exception ex) {
                    PhotobookLogger.sendExceptionToGA(ex);
                }
            }

            // Pushed even when item parsing failed, because the item catch does not leave this
            // block.
            CartOrderManager.getInstance().setSubtotal(cartSummary.subtotal);
            CartOrderManager.getInstance().setTotal(cartSummary.total);
        } catch (Exception ex) {
            // The stack trace is only printed. Fields assigned before the failure keep their new
            // values.
            ex.printStackTrace();
        }
    }

    /**
     * Refills the summary from a general order response. Returns true when the whole parse
     * finishes and false after any exception, and in the false case it also posts a price log.
     */
    public static boolean convertResponseToOrderInfo(JSONObject orderResponse, CartSummary cartSummary) {
        JSONObject orderInfo = orderResponse;
        try {
            // The banner object is stored as its JSON text. When the response has none, the stored
            // copy is removed so no old banner stays.
            JSONObject banners = orderResponse.optJSONObject("banners_on_shopping_cart");
            if (banners != null) {
                AppPreferences.instance().putString("banners_live_text", banners.toString());
            } else {
                AppPreferences.instance().remove("banners_live_text");
            }

            cartSummary.selectOptionUiExperiment = orderResponse.optString("select_option_ui_experiment");

            cartSummary.orderCompleteTitle = orderResponse.optString("order_complete_title");
            cartSummary.orderCompleteMessage = orderResponse.optString("order_complete_message");

            if (orderResponse.has("orderInfo")) {
                orderInfo = orderResponse.getJSONObject("orderInfo");
            }

            cartSummary.orderId = orderInfo.optString("orderID");

            // Device data collection is changed only when the flag is present and non-null;
            // otherwise the earlier setting remains.
            if (!orderInfo.isNull("is_collect_devicedata")) {
                BraintreeDeviceData.setEnableCollectDeviceData(PageViewUtils.optBoolean(orderInfo,
                        "is_collect_devicedata", false));
            }

            // Shipping has its own try block, so a malformed shipping block is printed and skipped
            // while pricing is still read below.
            try {
                cartSummary.shipping.shippingName = orderInfo.optString("shipping_name");
                if (!TextUtils.isEmpty(cartSummary.shipping.shippingName)) {
                    cartSummary.shipping.shippingName += ":";
                }

                JSONObject shippingTimeDic = orderInfo.optJSONObject("shipping_time");
                if (shippingTimeDic != null) {
                    cartSummary.shipping.minDays = shippingTimeDic.optInt("min");
                    cartSummary.shipping.maxDays = shippingTimeDic.optInt("max");
                } else if (orderInfo.has("shipMethod")) {

                    String method = orderInfo.optString("shippingMethod");
                    if (!TextUtils.isEmpty(method)) {
                        if (TextUtils.isEmpty(cartSummary.shipping.shippingName)) {
                            cartSummary.shipping.shippingName = orderInfo.optString("shipMethod") + ":";
                        }

                        if (PBCart.overnightShipKey.equals(method)) {
                            cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                                    DeveloperPreference.ShippingDay.FBYShippingDayOvnMin);
                            cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                                    DeveloperPreference.ShippingDay.FBYShippingDayOvnMax);
                        } else if (PBCart.expressShipKey.equals(method)) {
                            cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                                    DeveloperPreference.ShippingDay.FBYShippingDayExpMin);
                            cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                                    DeveloperPreference.ShippingDay.FBYShippingDayExpMax);
                        } else {
                            cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                                    DeveloperPreference.ShippingDay.FBYShippingDayStdMin);
                            cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                                    DeveloperPreference.ShippingDay.FBYShippingDayStdMax);
                        }
                    } else {
                        cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayStdMin);
                        cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                                DeveloperPreference.ShippingDay.FBYShippingDayStdMax);
                    }

                } else {
                    cartSummary.shipping.minDays = DeveloperPreference.getShippingDay(
                            DeveloperPreference.ShippingDay.FBYShippingDayStdMin);
                    cartSummary.shipping.maxDays = DeveloperPreference.getShippingDay(
                            DeveloperPreference.ShippingDay.FBYShippingDayStdMax);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The promo handling repeats the self-service parser: the code is kept only for
            // non-overlay, non-deeplink types, and at most one description stays non-empty.
            String promoType = "";
            if (!orderInfo.isNull("promoType")) {
                promoType = orderInfo.getString("promoType");
            }

            boolean isOverlayPromo = (promoType.equalsIgnoreCase("overlay"));
            boolean isDeeplinkPromo = (promoType.equalsIgnoreCase("deeplink"));
            boolean isUserPromo = (promoType.equalsIgnoreCase("user"));

            cartSummary.freeExceeded = orderInfo.optInt("freeExceeded");

            if (!isOverlayPromo && !isDeeplinkPromo && !orderInfo.isNull("promoCode")) {
                cartSummary.promoCode = orderInfo.getString("promoCode");
                if (cartSummary.promoCode != null) {
                    cartSummary.promoCode = cartSummary.promoCode.trim();
                }
            }

            if (!orderInfo.isNull("promo_description") && isOverlayPromo) {
                cartSummary.promoDescriptionOverlay = orderInfo.getString("promo_description");
                if (cartSummary.promoDescriptionOverlay != null) {
                    cartSummary.promoDescriptionOverlay = cartSummary.promoDescriptionOverlay.trim();
                }
            }
            else
            {
                cartSummary.promoDescriptionOverlay = "";
            }

            if (!orderInfo.isNull("promo_description") && isDeeplinkPromo) {
                cartSummary.promoDescriptionDeeplink = orderInfo.getString("promo_description");
                if (cartSummary.promoDescriptionDeeplink != null) {
                    cartSummary.promoDescriptionDeeplink = cartSummary.promoDescriptionDeeplink.trim();
                }
            }
            else
            {
                cartSummary.promoDescriptionDeeplink = "";
            }

            if (!orderInfo.isNull("promo_description") && isUserPromo) {
                cartSummary.promoDescriptionUser = orderInfo.getString("promo_description");
                if (cartSummary.promoDescriptionUser != null) {
                    cartSummary.promoDescriptionUser = cartSummary.promoDescriptionUser.trim();
                }
            }
            else
            {
                cartSummary.promoDescriptionUser = "";
            }

            if (!orderInfo.isNull("bucket_promo_overlay")) {
                cartSummary.bucketPromoOverlay = orderInfo.optString("bucket_promo_overlay");
            }

            // selfServiceSpo is only ever filled by this parser.
            if (!orderInfo.isNull("sspo")) {
                cartSummary.selfServiceSpo = orderInfo.getString("sspo");
            }

            if (!orderInfo.isNull("subtotal")) {
                cartSummary.subtotal = (float) orderInfo.getDouble("subtotal");
            }
            if (!orderInfo.isNull("subtotal_without_code")) {
                cartSummary.subtotalWithoutCode = (float) orderInfo.getDouble("subtotal_without_code");
            }
            if (!orderInfo.isNull("tax")) {
                cartSummary.tax = (float) orderInfo.getDouble("tax");
            }
            if (!orderInfo.isNull("tax_without_code")) {
                cartSummary.taxWithoutCode = (float) orderInfo.getDouble("tax_without_code");
            }
            if (!orderInfo.isNull("shipping")) {
                cartSummary.shippingCost = (float) orderInfo.getDouble("shipping");
            }
            if (!orderInfo.isNull("shipping_without_code")) {
                cartSummary.shippingWithoutCode = (float) orderInfo.getDouble("shipping_without_code");
            }
            if (!orderInfo.isNull("total")) {
                cartSummary.total = (float) orderInfo.getDouble("total");
            }
            if (!orderInfo.isNull("new_total")) {
                cartSummary.newTotal = (float) orderInfo.getDouble("new_total");
            }
            if (!orderInfo.isNull("pss_customer_paid")) {
                cartSummary.pssCustomerPaid = (float) orderInfo.getDouble("pss_customer_paid");
            }

            // Unlike the self-service parser, optDouble gives NaN for a missing std, exp or ovn
            // instead of throwing, so the parse continues.
            if (!orderInfo.isNull("all_shippings")) {
                JSONObject allShippings = orderInfo.getJSONObject("all_shippings");
                cartSummary.stdShipping = (float) allShippings.optDouble("std");
                cartSummary.expShipping = (float) allShippings.optDouble("exp");
                cartSummary.ovnShipping = (float) allShippings.optDouble("ovn");
            }

            if (!orderInfo.isNull("shipping_text")) {
                cartSummary.shippingText = orderInfo.optString("shipping_text");
            }

            // Same derivation as in the self-service parser. It must run after the three inputs
            // above have been read.
            cartSummary.totalBeforeDiscount = cartSummary.subtotalWithoutCode +
                    cartSummary.shippingWithoutCode + cartSummary.tax;

            cartSummary.itemFlags = 0;

            // Every collection is emptied before refilling, so no item, group or upsell survives
            // from an earlier response. hasCancelledItem is not reset here.
            cartSummary.itemsByKey.clear();
            cartSummary.cartItems.clear();
            cartSummary.groupsByKey.clear();
            cartSummary.groups.clear();
            cartSummary.upsellings.clear();
            if (orderInfo.has("upsellings")){
                try {
                    // upsellings is replaced by a fresh list. If parsing throws here, the list
                    // stays empty because of the clear above.
                    cartSummary.upsellings = CartSummary.setupGeneralUpsellingData(orderInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            cartSummary.orderType = orderInfo.optString("order_type");
            // With deals enabled or an FP order, the upsell flow manager fills the summary from
            // orderInfo and the local grouping below is skipped entirely.
            if(MyDealsManager.getInstance().isEnabled()
                    || TextUtils.equals(cartSummary.orderType, "FP") ){
                UpsellFlowManager.getInstance().handleOrderInfo(orderInfo, cartSummary);
            }
            else
            {
                // Three staging maps keep page, free and other entries apart, so they can be
                // appended in that fixed order after every group is read. A sub key that appears
                // in several groups keeps only its last entry in each map.
                HashMap<String, CartItem> pageItems = new HashMap<String, CartItem>();
                HashMap<String, CartItem> freeItems = new HashMap<String, CartItem>();
                HashMap<String, CartItem> otherItems = new HashMap<String, CartItem>();
                if (orderInfo.has("items")) {
                    try {
                        JSONObject items = orderInfo.getJSONObject("items");
                        int nItems = items.length();
                        if (nItems > 0) {
                            JSONArray itemsKeys = items.names();
                            for (int i = 0; i < itemsKeys.length(); i++) {
                                JSONObject value = items.getJSONObject(itemsKeys.getString(i));

                                // Each top-level item key becomes one group. The group is added to
                                // the list before its fields are read, so a group that fails
                                // midway still stays in the list.
                                ShoppingCartState group = new ShoppingCartState();
                                cartSummary.groups.add(group);
                                group.setKey(itemsKeys.getString(i));

                                if(value.has("index")) {
                                    group.setIndex(value.getInt("index"));
                                }

                                // save cancelled state
                                String isCancelledStr = value.optString("is_cancelled");
                                // Only a value whose string form is "1" counts as cancelled, so
                                // both the number 1 and the string "1" match but true does not.
                                if ("1".equals(isCancelledStr)) {
                                    cartSummary.hasCancelledItem = true;
                                    group.setCancelled(true);
                                } else {
                                    group.setCancelled(false);
                                }

                                // process upsellings
                                if (value.has("upsellings")) {
                                    // Group-level upsells use the parser that treats order as
                                    // 1-based and optional.
                                    group.setOptions(CartSummary.setupUpsellingData(value));
                                }

                                // process page item
                                if (value.has("items")) {
                                    // Each sub item is checked against three independent
                                    // conditions, so one sub item can produce up to three entries.
                                    JSONObject sub_items = value.getJSONObject("items");
                                    JSONArray sub_keys = sub_items.names();
                                    for (int j = 0; j < sub_keys.length(); j++) {
                                        String sub_key = sub_keys.getString(j);
                                        JSONObject sub_value = sub_items.getJSONObject(sub_key);

                                        // page item
                                        if (sub_value.has("caption")) {
                                            // create a new entry for key
                                            CartItem item = new CartItem();
                                            // A sub item with a caption becomes a page entry, both
                                            // in the staging map under the sub key plus "page" and
                                            // in the group's own list.
                                            item.amount = (float)sub_value.optDouble("amount");
                                            item.photos = sub_value.optInt("photos");
                                            item.freeCount = sub_value.optInt("free");
                                            item.price = (float)sub_value.optDouble("price");
                                            item.discountPrice = (float)sub_value.optDouble("discount_price");
                                            item.caption = sub_value.optString("caption");
                                            item.quantity = sub_value.optInt("qty");
                                            item.discountAmountText = sub_value.optString("discount_amount");
                                            item.key = sub_key;
                                            item.captionCart = sub_value.optString("caption_cart");
                                            pageItems.put(sub_key + "page", item);

                                            group.getItems().add(item);
                                        }

                                        // free page item
                                        if (sub_value.has("free") && sub_value.optInt("free") > 0) {
                                            // For example, a captioned sub item with qty 3 and
                                            // free 1 yields a page entry, a free entry and an
                                            // other entry. Each one carries the full qty of 3 and
                                            // the free count of 1.
                                            CartItem item = new CartItem();
                                            item.amount = (float)sub_value.optDouble("amount");
                                            item.photos = sub_value.optInt("photos");
                                            item.freeCount = sub_value.optInt("free");
                                            item.price = (float)sub_value.optDouble("price");
                                            item.discountPrice = (float)sub_value.optDouble("discount_price");
                                            item.caption = sub_value.optString("caption");
                                            item.quantity = sub_value.optInt("qty");
                                            item.discountAmountText = sub_value.optString("discount_amount");
                                            item.key = sub_key;
                                            freeItems.put(sub_key + "free", item);
                                        }

                                        // others
                                        if (sub_value.has("free") && sub_value.optInt("qty") - sub_value.optInt("free") > 0) {
                                            // An other entry requires a free key and a positive
                                            // paid count, qty minus free.
                                            CartItem item = new CartItem();
                                            item.amount = (float)sub_value.optDouble("amount");
                                            item.photos = sub_value.optInt("photos");
                                            item.freeCount = sub_value.optInt("free");
                                            item.price = (float)sub_value.optDouble("price");
                                            item.discountPrice = (float)sub_value.optDouble("discount_price");
                                            item.caption = sub_value.optString("caption");
                                            item.quantity = sub_value.optInt("qty");
                                            item.discountAmountText = sub_value.optString("discount_amount");
                                            item.key = sub_key;
                                            otherItems.put(sub_key, item);
                                        }
                                    }

                                    // sort cart items by key
                                    Collections.sort(group.getItems(), new ItemKeyComparator());
                                }
                            }

                            // sort group in index order
                            Collections.sort(cartSummary.groups, new GroupIndexComparator());

                            // save groups into map
                            for (ShoppingCartState group : cartSummary.groups) {
                                // Filled after sorting, so the map's iteration order follows group
                                // index.
                                cartSummary.groupsByKey.put(group.getKey(), group);
                            }
                        }
                    } catch (Exception ex) {
                        // A failure here keeps the groups built so far. The staging maps are still
                        // copied below, and the method can still return true.
                        PhotobookLogger.sendExceptionToGA(ex);
                    }
                }

                // HashMap iteration order is unspecified, so within each staging map the entry
                // order is not tied to response order. Only the page, free, other sequence is
                // fixed.
                for (String key : pageItems.keySet()) {
                    cartSummary.itemsByKey.put(key, pageItems.get(key));
                    cartSummary.cartItems.add(pageItems.get(key));
                }
                for (String key : freeItems.keySet()) {
                    cartSummary.itemsByKey.put(key, freeItems.get(key));
                    cartSummary.cartItems.add(freeItems.get(key));
                }
                for (String key : otherItems.keySet()) {
                    cartSummary.itemsByKey.put(key, otherItems.get(key));
                    cartSummary.cartItems.add(otherItems.get(key));
                }
            }

            // Reached on both item paths, so the cart order manager always receives the totals
            // from this response.
            CartOrderManager.getInstance().setSubtotal(cartSummary.subtotal);
            CartOrderManager.getInstance().setTotal(cartSummary.total);

            // The total is also persisted under cart_price_total in app preferences.
            AppPreferences.instance().putFloat("cart_price_total", cartSummary.total);

            // A negative price total in the cart order manager is reported even though the parse
            // succeeded. The method still returns true.
            if (CartOrderManager.getInstance().getPriceTotal() < 0) {
                logPriceMismatch(orderInfo, null);
            }

            return true;
        } catch (Exception ex) {
            // orderInfo is the nested object if it was already extracted, otherwise the top-level
            // response.
            logPriceMismatch(orderInfo, ex);

            return false;
        }
    }

    /**
     * Posts a diagnostic snapshot to the get_price_log path: the cart order manager total, the
     * PBCart total, the server total, and an optional stack trace. Every failure is swallowed, so
     * logging never changes the caller's result.
     */
    private static void logPriceMismatch(JSONObject orderResponse, Exception ex) {
        try {
            HashMap<String, Object> jsonObject = new HashMap<String, Object>();

            if (ex != null) {
                jsonObject.put("exception", ExceptionFormatter.getStacktraceStr(ex));
            }

            jsonObject.put("cart_manager_price_total", CartOrderManager.getInstance().getPriceTotal());
            jsonObject.put("pb_cart_price_total", PBCart.getInstance().getTotalAmount());

            try {
                // optDouble yields NaN when total is missing. The argument is orderInfo, so this
                // is the nested total when one exists.
                jsonObject.put("server_price_total", orderResponse.optDouble("total"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            WrendaApiClient.getsInstance().postSyncToPath("get_price_log", new JSONObject(jsonObject), null);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Fills the four children of a cart row by position: 0 is the quantity, 1 the caption, 2 the
     * unit price and 3 the line amount. The inflated layout must keep that child order.
     */
    private static void fillCartItemRow(ShoppingCartState group, LinearLayout row, CartItem item, Context context, boolean dark_theme) {
        ((TextView) row.getChildAt(0)).setText(String.format(Locale.getDefault(),"%d", item.quantity));
        // Server captions may contain the literal characters backslash-r backslash-n, and these
        // are turned into real line breaks. A null caption passes through unchanged.
        String caption = item.caption;
        if (item.caption != null) {
            caption = caption.replace("\\r\\n", "\r\n");
        }
        ((TextView) row.getChildAt(1)).setText(caption);

        // A cancelled group shows its price, or FREE, and replaces the amount column with the red
        // cancelled label.
        if (group.isCancelled()) {
            // A price within 0.0001 of zero counts as free, which avoids exact float comparison.
            // Values such as 0.00004 show as FREE.
            if (Math.abs(item.price) < 0.0001f) {
                ((TextView) row.getChildAt(2)).setText(AppStrings.getString(R.string.strFREE));
                ((TextView) row.getChildAt(2)).setTextColor(ContextCompat.getColor(context, dark_theme ? R.color.clrRed : R.color.spinner_focus));
            } else {
                ((TextView) row.getChildAt(2)).setText(AppStrings.getRegionPrice(item.price));
            }
            ((TextView) row.getChildAt(3)).setText(AppStrings.getString(R.string.TXT_ORDER_STATE_CANCLLED));
            ((TextView) row.getChildAt(3)).setTextColor(ContextCompat.getColor(context, R.color.clrRed));
        } else if (Math.abs(item.price) <= 0.0001f) {
            ((TextView) row.getChildAt(2)).setText(AppStrings.getString(R.string.strFREE));
            ((TextView) row.getChildAt(3)).setText(AppStrings.getString(R.string.strFREE));
            ((TextView) row.getChildAt(2)).setTextColor(ContextCompat.getColor(context, dark_theme ? R.color.clrRed : R.color.spinner_focus));
            ((TextView) row.getChildAt(3)).setTextColor(ContextCompat.getColor(context, dark_theme ? R.color.clrRed : R.color.spinner_focus));
        } else {
            ((TextView) row.getChildAt(2)).setText(AppStrings.getRegionPrice(item.price));
            ((TextView) row.getChildAt(3)).setText(AppStrings.getRegionPrice(item.amount));
        }
    }

    /**
     * Builds one row per item of each group, in list order, and adds a thin separator after each
     * group, including the last one. Groups with no items produce just a separator.
     */
    public static LinearLayout convertResponseToLinearLayout(Context context, ArrayList<ShoppingCartState> groups, boolean dark_theme) {

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (ShoppingCartState group : groups) {
            ArrayList<CartItem> items = group.getItems();

            for (int i = 0; i < items.size(); i++) {
                CartItem item = items.get(i);

                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
                // The first item of a group always gets a full row with its quantity.
                if (i == 0) {
                    fillCartItemRow(group, row, item, context, dark_theme);
                } else {

                    // Later items whose caption matches the group's first item are filled the same
                    // way. Other items appear as add-on rows with a blank count. The first item's
                    // caption is dereferenced, so it must be non-null.
                    if (items.get(0).caption.equals(item.caption)) {
                        // merge as above
                        fillCartItemRow(group, row, item, context, dark_theme);
                    } else {
                        // list as additional item

                        ((TextView) row.getChildAt(0)).setText("");
                        String caption = item.caption;
                        if (item.caption != null) {
                            caption = caption.replace("\\r\\n", "\r\n");
                        }
                        ((TextView) row.getChildAt(1)).setText(caption);

                        // A cancelled add-on row shows the numeric price even when it is zero,
                        // unlike the first row.
                        if (group.isCancelled()) {
                            ((TextView) row.getChildAt(2)).setText(AppStrings.getRegionPrice(item.price));
                            ((TextView) row.getChildAt(3)).setText(AppStrings.getString(R.string.TXT_ORDER_STATE_CANCLLED));
                            ((TextView) row.getChildAt(3)).setTextColor(ContextCompat.getColor(context, R.color.clrRed));
                        }
                        else {

                            // For add-on rows, price and amount are tested for zero separately, so
                            // a row can show a price alongside a FREE amount.
                            if (Math.abs(item.price) < 0.0001f) {
                                ((TextView) row.getChildAt(2)).setText(AppStrings.getString(R.string.TXT_FREE));
                                ((TextView) row.getChildAt(2)).setTextColor(ContextCompat.getColor(context, dark_theme ? R.color.clrRed : R.color.spinner_focus));
                            } else {
                                ((TextView) row.getChildAt(2)).setText(AppStrings.getRegionPrice(item.price));
                            }

                            if (Math.abs(item.amount) < 0.0001f) {
                                ((TextView) row.getChildAt(3)).setText(AppStrings.getString(R.string.TXT_FREE));
                                ((TextView) row.getChildAt(3)).setTextColor(ContextCompat.getColor(context, dark_theme ? R.color.clrRed : R.color.spinner_focus));
                            } else {
                                ((TextView) row.getChildAt(3)).setText(AppStrings.getRegionPrice(item.amount));
                            }
                        }
                    }
                }
                content.addView(row);
            }

            // add separator
            View sep = new View(context);
            // The separator is full width and 0.7 dp high, converted to pixels through the app
            // instance, with a 10 pixel bottom margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.7f));
            params.setMargins(0, 0, 0, 10);
            sep.setBackgroundColor(ContextCompat.getColor(context, R.color.clr_sliding_menu_divide));
            content.addView(sep, params);
        }

        return content;
    }

    /**
     * Light-theme form that passes false for dark_theme.
     */
    public static LinearLayout convertResponseToLinearLayout(Context context, ArrayList<ShoppingCartState> groups) {
        return convertResponseToLinearLayout(context, groups, false);
    }

    /**
     * Renders the flat item map in its iteration order, so a map reordered by sortCartSummaryItem
     * renders in sorted order. Views are found by id rather than by child position, so both row
     * layouts must contain the four ids used below.
     */
    public static LinearLayout convertResponseToLinearLayout(Context context, LinkedHashMap<String, CartItem> itemsByKey, boolean dark_theme, boolean freeprints_order_confirmation) {

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String[] itemKeys = itemsByKey.keySet().toArray(new String[0]);
        for (int i = 0; i < itemKeys.length; i++) {
            CartItem item = itemsByKey.get(itemKeys[i]);

            LinearLayout row = null;

            if (freeprints_order_confirmation) {
                row = (LinearLayout) inflater.inflate(R.layout.fp_order_confirm_item_linearlayout, null);

            } else {

                row = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
            }
            ((TextView) row.findViewById(R.id.lbCommonCount)).setText(String.format(Locale.getDefault(),"%d", item.quantity));

            // When the caption is empty, the name registered for the item's sizeKey is used. That
            // lookup relies on findSize returning a size for the key.
            String forSizeTitle = "";
            if (!TextUtils.isEmpty(item.caption)) {

                forSizeTitle = item.caption;
            }else {
                forSizeTitle = SizeController.sharedController().findSize(item.sizeKey).name;
            }
            ((TextView) row.findViewById(R.id.lblCommonSizeTitle)).setText(forSizeTitle);

            // Price and amount are judged free independently, using the same 0.0001 tolerance.
            if (Math.abs(item.price) < 0.0001f) {
                ((TextView) row.findViewById(R.id.lblCommonPrice)).setText(AppStrings.getString(R.string.TXT_FREE));
                ((TextView) row.findViewById(R.id.lblCommonPrice)).setTextColor(ContextCompat.getColor(context, dark_theme ? R.color.clrRed : R.color.spinner_focus));
            } else {
                ((TextView) row.findViewById(R.id.lblCommonPrice)).setText(AppStrings.getRegionPrice(item.price));
            }

            if (Math.abs(item.amount) < 0.0001f) {
                ((TextView) row.findViewById(R.id.lblCommonAmount)).setText(AppStrings.getString(R.string.TXT_FREE));
                ((TextView) row.findViewById(R.id.lblCommonAmount)).setTextColor(ContextCompat.getColor(context, dark_theme ? R.color.clrRed : R.color.spinner_focus));
            } else {
                ((TextView) row.findViewById(R.id.lblCommonAmount)).setText(AppStrings.getRegionPrice(item.amount));
            }

            content.addView(row);
        }

        return content;
    }

    /**
     * Parses the order-level upsell object into a list. order is read as a 0-based slot defaulting
     * to 0, and selected and selectable default to false. A JSONException ends the loop and the
     * upsells parsed so far are returned.
     */
    public static ArrayList<Upselling> setupGeneralUpsellingData(JSONObject data){
        ArrayList<Upselling> upsellings = new ArrayList<Upselling>();
        try{
            if(data.has("upsellings")){
                Log.i("Asking Price Receive", data.toString());
                JSONObject sub_upellings = data.getJSONObject("upsellings");
                // An empty upsell object leaves the list empty rather than null.
                if(sub_upellings != null && sub_upellings.length() > 0){

                    JSONArray upselling_keys = sub_upellings.names();
                    for(int k=0; k<upselling_keys.length(); k++){
                        String key1 = upselling_keys.getString(k);
                        JSONObject upselling_value = sub_upellings.getJSONObject(key1);
                        Upselling u = new Upselling(key1);

                        // getString makes title mandatory. A missing title throws, and the entries
                        // before it are kept while the rest are dropped.
                        u.title = upselling_value.getString("title");
                        u.amount = (float)upselling_value.optDouble("amount");
                        u.selected = upselling_value.optBoolean("selected");
                        u.selectable = upselling_value.optBoolean("selectable");
                        u.disabled = upselling_value.optBoolean("disabled");
                        u.modified = upselling_value.optBoolean("modified");
                        u.withoutTax = upselling_value.optBoolean("withoutTax");
                        u.discount = upselling_value.optString("discount", "");
                        u.link = upselling_value.optString("link");
                        u.thumbnail = upselling_value.optString("thumbnail");
                        // -1 marks an upsell that has no price key.
                        if(upselling_value.has("price")){
                            u.price = (float)upselling_value.optDouble("price");
                        }else{
                            u.price = -1;
                        }
                        u.color = upselling_value.optString("color");
                        u.amountColor = upselling_value.optString("amount_color");
                        u.amountDescription = upselling_value.optString("amount_description");
                        u.priceDesc = upselling_value.optString("price_desc");
                        u.isNew = upselling_value.optBoolean("is_new");
                        u.amountTxt = upselling_value.optString("amount_txt");
                        u.upsellingGroup = upselling_value.optString("upselling_group");
                        u.upsellingGroupName = upselling_value.optString("upselling_group_name");
                        u.alert = upselling_value.optString("alert");
                        u.alertTitle = upselling_value.optString("alert_title");
                        u.order = upselling_value.optInt("order", 0);
                        u.maxLimit = upselling_value.optInt("max_limit", 0);
                        u.isShowEditPanel = JsonHelper.optBoolean(upselling_value, "is_show_edit_panel", false);
                        u.ignoreGetPrice = JsonHelper.optBoolean(upselling_value, "ignore_get_price", false);

                        // An entry is inserted at its order slot when that slot fits, otherwise
                        // appended. For example, A with order 1 into an empty list is appended,
                        // giving [A]; B with order 0 is then inserted at 0, giving [B, A].
                        if (u.order <= upsellings.size()) {
                            upsellings.add(u.order, u);
                        } else {
                            upsellings.add(u);
                        }
                    }
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return upsellings;
    }

    /**
     * Differs from the general parser in two ways: selected and selectable are mandatory through
     * getBoolean, and order is optional and 1-based. Parsing stops at the first JSONException and
     * returns what was built.
     */
    public static ArrayList<Upselling> setupUpsellingData(JSONObject data){
        ArrayList<Upselling> upsellings = new ArrayList<Upselling>();
        try{
            if(data.has("upsellings")){
                Log.i("Asking Price Receive", data.toString());
                JSONObject sub_upellings = data.getJSONObject("upsellings");
                if(sub_upellings != null && sub_upellings.length() > 0){

                    JSONArray upselling_keys = sub_upellings.names();
                    for(int k=0; k<upselling_keys.length(); k++){
                        String key1 = upselling_keys.getString(k);
                        JSONObject upselling_value = sub_upellings.getJSONObject(key1);
                        Upselling u = new Upselling(key1);

                        u.title = upselling_value.getString("title");
                        u.amount = (float)upselling_value.optDouble("amount");
                        // A missing selected or selectable flag throws, so the current and later
                        // upsells are not added.
                        u.selected = upselling_value.getBoolean("selected");
                        u.selectable = upselling_value.getBoolean("selectable");
                        u.disabled = upselling_value.optBoolean("disabled");
                        u.modified = upselling_value.optBoolean("modified");
                        u.withoutTax = upselling_value.optBoolean("withoutTax");
                        u.discount = upselling_value.optString("discount", "");
                        u.link = upselling_value.optString("link");
                        u.thumbnail = upselling_value.optString("thumbnail");
                        if(upselling_value.has("price")){
                            u.price = (float)upselling_value.optDouble("price");
                        }else{
                            u.price = -1;
                        }
                        u.color = upselling_value.optString("color");
                        u.amountColor = upselling_value.optString("amount_color");
                        u.amountDescription = upselling_value.optString("amount_description");
                        u.priceDesc = upselling_value.optString("price_desc");
                        u.isNew = upselling_value.optBoolean("is_new");
                        u.amountTxt = upselling_value.optString("amount_txt");
                        u.upsellingGroup = upselling_value.optString("upselling_group");
                        u.upsellingGroupName = upselling_value.optString("upselling_group_name");
                        u.alert = upselling_value.optString("alert");
                        u.alertTitle = upselling_value.optString("alert_title");
                        u.maxLimit = upselling_value.optInt("max_limit", 0);
                        u.isShowEditPanel = JsonHelper.optBoolean(upselling_value, "is_show_edit_panel", false);
                        u.ignoreGetPrice = JsonHelper.optBoolean(upselling_value, "ignore_get_price", false);

                        // A positive order is shifted to 0-based first. For example, A with order
                        // 2 becomes slot 1 and, with the list empty, is appended. B with order 1
                        // becomes slot 0 and is inserted first, giving [B, A]. An order of 0 stays
                        // 0.
                        if (upselling_value.has("order")) {
                            u.order = upselling_value.optInt("order", 0);
                            if (u.order > 0) {
                                u.order = u.order - 1;
                            }

                            if (u.order <= upsellings.size()) {
                                upsellings.add(u.order, u);
                            } else {
                                upsellings.add(u);
                            }
                        } else {
                            // Entries without an order are simply appended in the order the keys
                            // are listed.
                            upsellings.add(u);
                        }
                    }
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return upsellings;
    }

    /**
     * Linear search over the order-level upsells that returns the first entry whose key equals the
     * given key, or null when none matches.
     */
    public Upselling findUpselling(String key){
        if(upsellings == null) return null;
        Upselling u = null;
        for (int i = 0; i < upsellings.size(); i++)
        {
            u = upsellings.get(i);
            if (u.key.equals(key)){
                return u;
            }
        }
        return null;
    }

    /**
     * Returns a new list, possibly empty, holding the same Upselling objects whose group equals
     * groupName. Entries with a null group never match.
     */
    public ArrayList<Upselling> getUpsellingsByGroup(String groupName){
        ArrayList<Upselling> upsellings = new ArrayList<CartSummary.Upselling>();
        if(this.upsellings == null) return upsellings;
        Upselling u = null;
        for (int i = 0; i < this.upsellings.size(); i++)
        {
            u = this.upsellings.get(i);
            if (u.upsellingGroup != null && u.upsellingGroup.equals(groupName)){
                upsellings.add(u);
            }
        }
        return upsellings;
    }

    /**
     * One upsell option as parsed from JSON. key is set only through the constructor, and every
     * other field is assigned directly by the parsers.
     */
    public static class Upselling implements Serializable{

        private static final long serialVersionUID = 548265561336451149L;
        public String title;
        public float amount;
        public String discount;
        public String link;
        /**
         * -1 when the response gave no price.
         */
        public float price;
        public String color;
        public String amountColor;
        public String amountDescription;
        public String priceDesc;
        public boolean selected;
        public boolean selectable;
        public boolean disabled;
        public boolean modified;
        public boolean withoutTax;
        /**
         * Slot position used while building the list. The group-level parser stores the 0-based
         * value after shifting it.
         */
        public int order;
        public String key;  // id for Upsell entries
        public boolean isNew;
        public String amountTxt;
        public String upsellingGroup;
        public String upsellingGroupName;
        public String alertTitle;
        public String alert;
        public String thumbnail;
        public int maxLimit;
        public boolean isShowEditPanel;
        public boolean ignoreGetPrice;

        public Upselling(String aKey) {
            this.key = aKey;
        }

    }

    /**
     * Orders groups by ascending index, computed as the difference of the two indexes.
     */
    public static class GroupIndexComparator implements Comparator {

        public int compare(Object obj_1, Object obj_2) {

            ShoppingCartState group1 = (ShoppingCartState)obj_1;
            ShoppingCartState group2 = (ShoppingCartState)obj_2;

            return group1.getIndex() - group2.getIndex();
        }

    }

    /**
     * Orders items by key using String.compareTo, which is lexicographic and requires both keys to
     * be non-null.
     */
    public static class ItemKeyComparator implements Comparator {

        public int compare(Object obj_1, Object obj_2) {

            CartItem item1 = (CartItem)obj_1;
            CartItem item2 = (CartItem)obj_2;

            return item1.key.compareTo(item2.key);
        }

    }

    /**
     * Discount excluding the shipping change. For example, totalBeforeDiscount 27 and total 22
     * differ by 5, shippingWithoutCode 5 and shippingCost 3 differ by 2, and the result is 5 minus
     * 2, which is 3. The absolute value makes the result never negative.
     */
    public static float getDisocunt(CartSummary cartSummary){
        float  discount = Math.abs((cartSummary.totalBeforeDiscount - cartSummary.total)-( cartSummary.shippingWithoutCode - cartSummary.shippingCost));
        return discount;
    }

    /**
     * Reorders the given map in place by each item's sortIndex. The same map object is kept, so
     * references held elsewhere see the new order.
     */
    public static void sortCartSummaryItem(LinkedHashMap<String, CartItem> itemsByKey){
        List list = new ArrayList<Map.Entry<String, CartItem>>();
        for( Map.Entry<String, CartItem> entry : itemsByKey.entrySet())
            list.add(entry);

        // Collections.sort is stable, so entries with equal sortIndex keep their insertion order.
        Collections.sort( list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry<String, CartItem>)o1, (Map.Entry<String, CartItem>)o2);
            }

            public int compareEntries(Map.Entry<String, CartItem>e1, Map.Entry<String, CartItem>e2) {
                // sortIndex values are compared through their decimal string forms, not
                // numerically.
                String values1 = String.valueOf(e1.getValue().sortIndex);
                String values2 = String.valueOf(e2.getValue().sortIndex);
                return values1.compareTo(values2);
            }
        });

        // A LinkedHashMap iterates in insertion order, so the map is cleared and refilled in
        // sorted order to make the sort visible to later iteration.
        LinkedHashMap temp = new LinkedHashMap<>();
        for (Iterator itr = list.iterator(); itr.hasNext();) {
            Map.Entry<String, CartItem> entry = (Map.Entry)itr.next();
            temp.put(entry.getKey(), entry.getValue());
        }
        itemsByKey.clear();
        itemsByKey.putAll(temp);
    }

}
