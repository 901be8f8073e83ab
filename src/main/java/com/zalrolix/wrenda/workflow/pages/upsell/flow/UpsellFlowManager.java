/*
 * Acts as the app-wide coordinator of the deals (upsell) flow. It starts, resumes or restarts the
 * MyDealsManager session and opens the sign-in, address, cart or order-confirmation screen that
 * fits the current upsell type. It also merges the deals cart into the checkout JSON and turns
 * order responses into cart summaries. It keeps no state of its own; everything lives in the
 * shared MyDealsManager, CartOrderManager, AccountManager and PBCart singletons. Most session
 * methods return early unless MyDealsManager reports an active session, so startUpsell or
 * restartUpsell must run before them.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.MyDeals;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellType;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.upsell.BaseUpsellPaymentActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampShoppingCartActivity;
import com.zalrolix.wrendafr.R;
import com.zalrolix.wrenda.info.AccountManager;
import com.alnoro.freeprints.CartOrderManager;
import com.zalrolix.wrenda.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UpsellFlowManager {

    private final static String TAG = "a";
    /**
     * Created on the first getInstance call, then shared by every caller.
     */
    private static UpsellFlowManager instance;

    /**
     * Private so that getInstance is the only way to get the manager.
     */
    private UpsellFlowManager() {

    }

    public static UpsellFlowManager getInstance() {
        if (instance == null) {
            instance = new UpsellFlowManager();
        }
        return instance;
    }

    /**
     * Before the deals session starts, a signed-in user's saved address is copied into
     * MDUpsellManager.
     */
    public final void startUpsell(Activity activity, MyDeals.MyDealsStatusListener listener) {
        if (AccountManager.hasLogin()) {
            ShippingAddress shipAddress = AccountManager.getAddressBook().getSavedAddress();
            if (shipAddress !=null) {
                MDUpsellManager.getInstance().setShippingAddress(shipAddress);
            }
        }
        // The cart's shipping address is cleared here; the default branch of openShoppingCart sets
        // it again from the saved address.
        if (CartOrderManager.getInstance().getShippingAddress()!= null) {
            CartOrderManager.getInstance().setShippingAddress(null);
        }

        // An existing session is resumed only when it is also ready; otherwise a new one is
        // started. The start call takes the listener directly, while resume needs it registered
        // separately afterwards.
        if (MyDealsManager.getInstance().hasSession() && MyDealsManager.getInstance().isReady()) {
            MyDealsManager.getInstance().resume(activity);
            MyDeals.setMyDealsStatusListener(listener);
        }
        else {
            MyDealsManager.getInstance().start(activity,listener,null);
        }
    }

    /**
     * The session gets the pending upsell order id and the current PBCart items before it
     * restarts. The items may be null when PBCart is empty, because buildCartItems returns null in
     * that case.
     */
    public final void restartUpsell(Activity activity, MyDeals.MyDealsStatusListener listener) {
        MyDealsManager.getInstance().setOrderId(UpsellManager.getInstance().getOrderId());
        MyDealsManager.getInstance().setCartItems(buildCartItems());

        MyDealsManager.getInstance().restart(activity);
        MyDeals.setMyDealsStatusListener(listener);
    }

    /**
     * Resets PBCart and the 3D Secure data before restartUpsell, which reads PBCart's items
     * through buildCartItems.
     */
    public final void startNewOrder(final Activity activity) {
        PBCart.getInstance().resetCart();
        BasePaymentActivity.reset3DSecureInfo();

            UpsellFlowManager.getInstance().restartUpsell(activity,
                    new MyDeals.MyDealsStatusListener() {
                        // Status changes are ignored by this listener.
                        @Override
                        public void onStatusChanged(MyDeals.DealsStatus mdStatus, MyDeals.ForwardAction upForwardAction) {

                        }

                        // Checkout always leads to editing the saved address, whatever the value
                        // of confirmOrder.
                        @Override
                        public void onCheckout(boolean confirmOrder) {
                            // Open the address page
                            AccountManager.getAddressBook().editSavedAddress(activity);
                        }

                        // Confirmation uses the same routing as a direct payment with no listener.
                        @Override
                        public void onOrderConfirm(FragmentActivity fragmentActivity) {
                            UpsellFlowManager.getInstance().goToOrderConfirm(fragmentActivity);
                        }
                    });

    }

    /**
     * A deals order was paid: the deals session is told, and its listener (else this manager)
     * opens the order's confirmation.
     */
    public final void onPaymentCompleted(BaseUpsellPaymentActivity activity) {
        // The listener is read before onOrderPlaced runs, so the one registered at payment time
        // receives the confirmation.
        MyDeals.MyDealsStatusListener listener = MyDeals.getMyDealsStatusListener();
        MyDealsManager.getInstance().onOrderPlaced();
        if (listener != null) {
            listener.onOrderConfirm(activity);
        } else {
            goToOrderConfirm(activity);
        }
    }

    /**
     * Does nothing without an active session. prepareToContinue runs before continueDeals.
     */
    public final void continueMyDeals(final Activity activity) {
        if(!MyDealsManager.getInstance().isActive()) {
            return;
        }
        MyDealsManager.getInstance().prepareToContinue();
        MyDealsManager.getInstance().continueDeals(activity);
    }

    /**
     * Picks the screen by upsell type. Holiday cards go to address entry or to sign-in, stamps go
     * to their own cart, and every other type goes to the standard cart.
     */
    public final void openShoppingCart(Activity activity) {
        //PB upsell need to check usell type
        if (MyDealsManager.getInstance().getUpsellType() == UpsellType.HOLIDAY_CARD) {
            //if have logged in  show address first
            if (AccountManager.hasLogin()) {
                AccountManager.getAddressBook().startAddressEntry(activity);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(activity, SigninActivity.class);
                // Sign-in forwards to the holiday card cart, named by its class name with any
                // "com.alnoro.freeprints." text removed.
                intent.putExtra("ForwardPage", PBHolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                // Slides in from the left, unlike the standard cart, which slides in from the
                // right.
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
        } else if(MyDealsManager.getInstance().getUpsellType() == UpsellType.STAMP) {
            Intent intent = new Intent();
            intent.setClass(activity, PBSelfInkStampShoppingCartActivity.class);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(com.zalrolix.wrendafr.R.anim.fade_in,
                    R.anim.no_animation);
        }
        else {
            // The standard cart is given the saved address that startUpsell cleared from
            // CartOrderManager.
            CartOrderManager.getInstance().setShippingAddress(AccountManager.getAddressBook().getSavedAddress());
            Intent intent = new Intent(activity, ShoppingCartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }
    /**
     * Same holiday card branch as openShoppingCart. For every other type, address entry opens
     * directly, with no sign-in step.
     */
    public final void openCheckoutAddress(Activity activity) {
        if (MyDealsManager.getInstance().getUpsellType() == UpsellType.HOLIDAY_CARD) {
            //if have logged in  show address first
            if (AccountManager.hasLogin()) {
                AccountManager.getAddressBook().startAddressEntry(activity);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("ForwardPage", PBHolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
        } else {

            AccountManager.getAddressBook().startAddressEntry(activity);
        }
    }

    /**
     * Checkout of a holiday card ordered from the drawer, whatever the deals offer's type: a
     * signed-in user enters the shipping address, anyone else signs in first and goes on to the
     * holiday card cart.
     */
    public final void startHolidayCardCheckout(Activity activity) {
        if (AccountManager.hasLogin()) {
            AccountManager.getAddressBook().startAddressEntry(activity);
        } else {
            Intent intent = new Intent(activity, SigninActivity.class);
            intent.putExtra("ForwardPage", PBHolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.freeprints.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
        }
    }

    /**
     * The deals screen is showing in activity and about to load its offers: with an upsell order
     * pending and no order named by the screen, the offers are loaded for that order.
     */
    public final void showDeals(FragmentActivity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && !intent.hasExtra("order_id") && UpsellManager.getInstance().hasPendingUpsellOrder()) {
            intent.putExtra("order_id", UpsellManager.getInstance().getOrderId());
        }
    }

    /**
     * Returns null, not an empty list, when PBCart has no items. Otherwise it gives one
     * CartItemInfo per cart item, in cart order, carrying the id, preview and image size. For
     * example, three cart items give a list of three.
     */
    public ArrayList<MyDealsManager.CartItemInfo> buildCartItems() {
        List<com.zalrolix.wrenda.mode.CartItem> cartItems = PBCart.getInstance().getCartItems();
        if (cartItems == null || cartItems.isEmpty()) {
            return null;
        }

        ArrayList<MyDealsManager.CartItemInfo> mdCartItems = new ArrayList<>();
        for (com.zalrolix.wrenda.mode.CartItem item : cartItems) {
            MyDealsManager.CartItemInfo mdItem = new MyDealsManager.CartItemInfo();
            mdItem.itemId = item.getItemId();
            mdItem.preview = item.getPreview();
            mdItem.imageWidth = item.getImageWidth();
            mdItem.imageHeight = item.getImageHeight();

            mdCartItems.add(mdItem);
        }

        return mdCartItems;
    }

    /**
     * The calling activity and the deals session are finished before any screen opens. Only the
     * first entry in the order list is used, and with no entries nothing else opens.
     */
    public final void goToOrderConfirm(Activity activity) {
        Activity mAuthorizeProcessActivity = activity;
        mAuthorizeProcessActivity.finish();
        MyDealsManager.getInstance().finishDeals();
        if (CartOrderManager.getInstance().getOrderList() != null &&
                !CartOrderManager.getInstance().getOrderList().isEmpty()) {
            LinkedList<CartOrderManager.OrderEntry> orderEntries = CartOrderManager.getInstance().getOrderList();
            CartOrderManager.OrderEntry purchaseOrderEntry = orderEntries != null && orderEntries.size() > 0 ? orderEntries.get(0) : null;
            // A null first entry stops here, after the activity has already been finished.
            if (purchaseOrderEntry == null) return;

            // Holiday and stamp orders get their own confirmation screens; the rest fall through
            // to OrderConfirmActivity.
            if (tryOpenSpecialOrder(mAuthorizeProcessActivity, purchaseOrderEntry)) {
                return;
            }

            Intent intent = new Intent(mAuthorizeProcessActivity, OrderConfirmActivity.class);
            // For orders added by addOrderFromResponse, the order ref is the full response JSON
            // text.
            intent.putExtra("orderInfo", purchaseOrderEntry.getOrderRef());
            intent.putExtra("OrderSummary", purchaseOrderEntry.getShoppingCart());
            // CLEAR_TOP brings back an existing OrderConfirmActivity in the task instead of
            // stacking another one on top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            mAuthorizeProcessActivity.startActivity(intent);
            mAuthorizeProcessActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Returns true when a special screen was opened. A holiday order is checked before an info
     * order, so an entry that is both opens the holiday screen. The holiday screen gets the whole
     * entry; the stamp screen gets only the order ref.
     */
    private boolean tryOpenSpecialOrder(Activity activity, CartOrderManager.OrderEntry currentPurchaseOrderEntry) {
        if (currentPurchaseOrderEntry != null && currentPurchaseOrderEntry.isHolidayOrder()) {
            PBHolidayCardOrderConfirmActivity.actionStart(activity, currentPurchaseOrderEntry);
            activity.finish();
            return true;
        } else if (currentPurchaseOrderEntry != null && currentPurchaseOrderEntry.isInfoOrder()) {
            PBSelfInkStampOrderConfirmActivity.actionStart(activity, currentPurchaseOrderEntry.getOrderRef());
            activity.finish();
            return true;
        }

        return false;
    }

    /**
     * Opens the summary of the first order, and only when that order has a shopping cart. The
     * fixed index of 0 matches the use of the first entry.
     */
    public final void openOrderSummary(Activity activity) {
        LinkedList<CartOrderManager.OrderEntry> orderEntries = CartOrderManager.getInstance().getOrderList();
        if(orderEntries == null || orderEntries.size() <= 0 ||
                orderEntries.getFirst() == null || orderEntries.getFirst().getShoppingCart() == null) return;

        // The intent is built from the app's current context but started from the given activity.
        Intent intent = new Intent(AppContext.getCurrentContext(), OrderSummaryActivity.class);
        intent.putExtra("orderId", orderEntries.getFirst().getShoppingCart().orderId);
        intent.putExtra("orderIndex", 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right,
                R.anim.no_animation);
    }

    /**
     * True when no order has a shopping cart with any groups. Entries without a cart are skipped,
     * so an empty list gives true. For example, one entry with a null cart and one with empty
     * groups gives true.
     */
    public boolean isCartEmpty() {
        for (CartOrderManager.OrderEntry orderEntry : CartOrderManager.getInstance().getOrderList()) {
            if (orderEntry.getShoppingCart() != null) {
                if (!orderEntry.getShoppingCart().groups.isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Fills the checkout JSON in two stages. The upsell type update is merged even without an
     * active session, while the deals cart fields are added only with one.
     */
    public void addCartOrder(JSONObject cartObject) {
        org.json.JSONObject updateUpsellData = MyDealsManager.getInstance().getUpsellTypeUpdate();
        if(null != updateUpsellData) {
            // Expects cartObject to already hold an "upsellType" object, which each key of the
            // update is merged into.
            JSONObject upsellTypeObj = (JSONObject)cartObject.get("upsellType");
            Iterator<String> keys = updateUpsellData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is stored as its string form, and existing keys are overwritten.
                upsellTypeObj.put(key, updateUpsellData.optString(key));
            }
            cartObject.put("upsellType", upsellTypeObj);
        }

        // Everything below needs an active deals session.
        if(!MyDealsManager.getInstance().isActive()) {
            return;
        }

        org.json.JSONObject cartItems = MyDealsManager.getInstance().getCartData();
        // Stops unless the deals cart data exists and has an "items" key.
        if (null == cartItems || !cartItems.has("items") || cartItems.optString("items") == null) {
            return;
        }

        // The items and the PCU order are org.json values while cartObject is a json-simple
        // object, so each is serialized to text and parsed back with JSONParser.
        String itemsString = cartItems.optJSONArray("items").toString();
        String pcuOrderString = MyDealsManager.getInstance().getPcuOrder().toString();
        JSONArray arrayItems = null;
        JSONArray pcuOrderArray = null;
        // If parsing fails, arrayItems may stay null and no cart fields are added. If the items
        // parse but the PCU order does not, pcu_order is put as null.
        try {
            arrayItems = (JSONArray) new JSONParser().parse(itemsString);
            pcuOrderArray = (JSONArray)new JSONParser().parse(pcuOrderString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (arrayItems != null) {
            cartObject.put("cartVersion", MyDealsManager.getInstance().getCartVersion());
            cartObject.put("cartID", MyDealsManager.getInstance().getCartId());
            cartObject.put("items", arrayItems);
            cartObject.put("source", MyDealsManager.getInstance().getSource());
            cartObject.put("pcu_order", pcuOrderArray);
            // The promo, photobook and photobook id fields are sent as empty values.
            cartObject.put("promoOverlayLoggingInfo", new JSONObject());
            cartObject.put("photobooks", new JSONObject());
            cartObject.put("photobookIDs", new JSONArray());
        }
    }

    /**
     * Turns an order response into an entry appended to CartOrderManager's order list. The title
     * is a fixed value, and the order ref holds the full response text, which goToOrderConfirm
     * later passes on as "orderInfo".
     */
    public void addOrderFromResponse(org.json.JSONObject response) {
        CartSummary orderInfo = new CartSummary();
        CartSummary.convertResponseToOrderInfo(response, orderInfo);

        CartOrderManager.OrderEntry purchaseOrderEntry = new CartOrderManager.OrderEntry();
        purchaseOrderEntry.setOrderRef(response.toString());
        purchaseOrderEntry.setOrderTitle("cc");
        purchaseOrderEntry.setShoppingCart(orderInfo);
        CartOrderManager.getInstance().addOrder(purchaseOrderEntry);
    }

    /**
     * Refreshes the deals cart only while a session is active.
     */
    public void refreshCart() {
        if(!MyDealsManager.getInstance().isActive()) {
            return;
        }
        MyDealsManager.getInstance().refresh();
    }

    /**
     * Adds the deals source only with an active session and a non-null map, replacing any "source"
     * already there.
     */
    public void addSourceParam(HashMap<String, String> param) {
        if(!MyDealsManager.getInstance().isActive()) {
            return;
        }

        if (param == null) return;
        param.put("source", MyDealsManager.getInstance().getSource());
    }

    /**
     * False without an active session. Otherwise true only when the deals cart data holds a
     * non-empty "items" array.
     */
    public boolean hasUpsellItems() {
        if(!MyDealsManager.getInstance().isActive()) {
            return false;
        }

        return MyDealsManager.getInstance().getCartData().has("items") && MyDealsManager.getInstance().getCartData().optJSONArray("items").length() > 0;
    }

    /**
     * Rebuilds orderObjectInfo's items from the response's "items" array, clearing the old ones
     * first. Each entry becomes an upsell CartItem keyed by "abbr", so a later entry with the same
     * abbr replaces an earlier one. An exception is caught and printed, leaving any items already
     * added in place.
     */
    public void handleOrderInfo(org.json.JSONObject cartSummary, CartSummary orderObjectInfo) {
        // Clean current cart info
        orderObjectInfo.itemsByKey.clear();

        try {
            // Cart summary
            if (cartSummary.has("items")) {
                // Upsell item
                org.json.JSONArray itemsInCart = cartSummary.optJSONArray("items");
                // An empty array leaves itemsByKey empty after the clear.
                if (itemsInCart.length() > 0) {
                    for (int iCurItem = 0; iCurItem < itemsInCart.length(); iCurItem++) {
                        org.json.JSONObject entry = itemsInCart.optJSONObject(iCurItem);

                        // A missing "abbr" gives an empty-string key.
                        String key = entry.optString("abbr");
                        CartItem upsellItem = new CartItem();
                        // For example, {"abbr":"A","qty":2,"price":1.5,"amount":3} gives key "A"
                        // with quantity 2, price and original price 1.5, and amount and original
                        // amount 3.
                        upsellItem.quantity = entry.optInt("qty");
                        upsellItem.isUpsell = true;
                        upsellItem.abbr = key;
                        upsellItem.caption = entry.optString("caption");
                        // Price and original price both come from "price", so no discount is shown
                        // for upsell items.
                        upsellItem.price = (float) entry.optDouble("price", 0);
                        upsellItem.originalPrice = (float) entry.optDouble("price", 0);
                        // Amount and original amount likewise both come from "amount".
                        upsellItem.amount = (float) entry.optDouble("amount", 0);
                        upsellItem.originalAmount = (float) entry.optDouble("amount", 0);
                        // A missing or non-numeric "voucher" gives 0.
                        upsellItem.voucher = (float) entry.optDouble("voucher", 0);
                        upsellItem.upsold = entry.optBoolean("upsold");
                        // A missing "is_cancelled" defaults to false.
                        upsellItem.isCancelled = DisplayUtils.optBoolean(entry, "is_cancelled", false);

                        orderObjectInfo.itemsByKey.put(key, upsellItem);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
