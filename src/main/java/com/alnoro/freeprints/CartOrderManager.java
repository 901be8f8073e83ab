/*
 * Serves as the app-wide entry point to the current photo-book cart and to the local history of
 * placed orders. Nearly every cart call is forwarded to the PBCart singleton returned by
 * getBaseCart, so cart state lives there and not here. The shipping mode is kept in AppPreferences
 * instead, so it survives cart changes. Placed orders are held in an in-memory LinkedList that
 * addOrder updates by order id and then writes whole to the file named "order_list". loadOrderList
 * swaps that list for the stored copy, and clearOrderList empties both.
 */
package com.alnoro.freeprints;

import android.text.TextUtils;

import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampSummary;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.FileStorageUtils;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class CartOrderManager {
    public static String shippingMethodKey = "shippingmethodmode";
    public static String orderPromoCodeKey = "orderpromocode";
    private String orderId = "";
    /**
     * Read once, when the singleton is built, so a later change to the account setting is not seen
     * here unless callers assign this field.
     */
    public boolean rememberSwitch = AccountManager.getRememberSwitchValue();
    /**
     * Returned by getOrderList without copying, so changes made through that reference reach the
     * saved file only when addOrder next writes it.
     */
    protected LinkedList<OrderEntry> orders = new LinkedList<>();
    private int bookCount = 0;

    private CartOrderManager() {
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, which creates exactly
     * one instance lazily without explicit locking.
     */
    private static class InstanceHolder {
        private static final CartOrderManager instance = new CartOrderManager();
    }

    public static CartOrderManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Every cart-facing method below goes through this one accessor, so all of them act on the
     * same PBCart singleton.
     */
    private BaseCart getBaseCart() {
        return getPBCart();
    }

    public PBCart getPBCart() {
        return PBCart.getInstance();
    }

    public boolean isCartComplete() {
        return getBaseCart().isCartComplete();
    }

    public List<CartItem> getCartItems() {
        return getBaseCart().getCartItems();
    }

    /** True when every photo of the cart has been uploaded. */
    public boolean isUploadFinished() {
        // A null item list counts as finished, and so does an empty one, because the loop then
        // never finds an item that is not uploaded.
        List<CartItem> items = getCartItems();
        if (items != null) {
            for (CartItem item : items) {
                if (!item.isUploaded()) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getNormalCartDataPath() {
        return getBaseCart().getNormalCartData();
    }

    public String getCartDataPath(CheckoutFactory.UpsellType cartType) {
        return getBaseCart().getCartDataByType(cartType);
    }

    public String getCartCode() {
        return getBaseCart().getCartCode();
    }

    public void addUpsellingItem(String sku) {
        getBaseCart().addUpsellingItem(sku);
    }

    public void setUpsellingFinalResult(String sku, boolean selectable, boolean selected, boolean disabled) {
        getBaseCart().setUpsellingFinalResult(sku, selectable, selected, disabled);
    }

    public void setUpsellingSelected(String sku, boolean selected) {
        getBaseCart().setUpsellingSelected(sku, selected);
    }

    public void clearUpsellingData() {
        getBaseCart().clearUpsellingData();
    }

    public void clearUpsellingFinalResults() {
        getBaseCart().clearUpsellingFinalResults();
    }

    public void retainUpsellingResults(Set<String> skus) {
        getBaseCart().retainUpsellingResults(skus);
    }

    public void setShippingMethodId(String shippingMethodId) {
        getBaseCart().setShippingType(shippingMethodId);
    }

    public String getShippingMethodId() {
        return getBaseCart().getShippingType();
    }

    public void setShippingAddress(ShippingAddress shippingAddress) {
        getBaseCart().setShippingAddress(shippingAddress);
    }

    public ShippingAddress getShippingAddress() {
        return getBaseCart().getShippingAddress();
    }

    public String getShippingMethodMode() {
        // Stored in app preferences and not on the cart, so it outlives a cart reset; falls back
        // to BaseCart.standardShipKey when nothing was saved.
        return AppPreferences.instance().getString(shippingMethodKey, BaseCart.standardShipKey);
    }

    public void setShippingMethodMode(String mode) {
        AppPreferences.instance().putString(shippingMethodKey, mode);
    }

    public void setSubtotal(double subtotal) {
        getBaseCart().setSubtotalAmount(subtotal);
    }

    public void setTotal(double total) {
        getBaseCart().setTotalAmount(total);
    }

    public double getPriceTotal() {
        return getBaseCart().getTotalAmount();
    }

    public BaseCart.PromoCode getPromoCode() {
        return getBaseCart().getPromoCodeObject();
    }

    public void setPromoCode(String promoCode) {
        getBaseCart().setPromoCode(promoCode);
    }

    public void setPrimaryCouponCode(String primaryCouponCode) {
        getBaseCart().setPrimaryCouponCode(primaryCouponCode);
    }

    public void setSecondaryCouponCode(String secondaryCouponCode) {
        getBaseCart().setSecondaryCouponCode(secondaryCouponCode);
    }

    public boolean hasPromoCode() {
        return getBaseCart().hasPromoCode();
    }

    public String getPreferredCouponCode() {
        return getBaseCart().getPreferredCouponCode();
    }

    public boolean containsBookId(String bookId) {
        BaseCart baseCart = getBaseCart();
        // Answers by passing the book id to the cart's isValidShippingType; no list of books is
        // scanned here.
        return baseCart.isValidShippingType(bookId);
    }

    public void setAppsFlyerData(JSONObject jSONObject) {
        getBaseCart().addAppsFlyerData(jSONObject);
    }

    public LinkedList<OrderEntry> getOrderList() {
        return this.orders;
    }

    // An entry with the same order id is replaced in place; otherwise the order is appended.
    public void addOrder(OrderEntry order) {
        // pos stays -1 unless an existing entry shares the new order's id; it then records where
        // that entry sat, so the replacement keeps its place.
        int pos = -1;
        // The holiday flag is tested first, so an entry flagged both holiday and info is keyed by
        // its holiday-card summary. In each branch the new order is dropped without any change
        // when its id is null, and existing entries are compared only by the same kind of summary.
        if (order.isHolidayOrder()) {
            MDHolidayCardSummary holidayCardSummary = order.getHolidayCardSummary();
            if (holidayCardSummary == null || holidayCardSummary.orderID == null) {
                return;
            }
            for (int i = 0; i < this.orders.size(); i++) {
                OrderEntry e = this.orders.get(i);
                MDHolidayCardSummary holidayCardSummary2 = e.getHolidayCardSummary();
                if (holidayCardSummary2 != null && holidayCardSummary2.orderID != null && holidayCardSummary2.orderID.equals(holidayCardSummary.orderID)) {
                    // Removing and breaking at once keeps the loop from walking the shifted list;
                    // only the first matching entry is replaced.
                    this.orders.remove(e);
                    pos = i;
                    break;
                }
            }
        } else if (order.isInfoOrder()) {
            InkStampSummary info = order.getOrderInfo();
            if (info == null || info.orderId == null) {
                return;
            }

            for (int i = 0; i < this.orders.size(); i++) {
                OrderEntry e = this.orders.get(i);
                InkStampSummary summary = e.getOrderInfo();
                if (summary != null && summary.orderId != null && summary.orderId.equals(info.orderId)) {
                    this.orders.remove(e);
                    pos = i;
                    break;
                }
            }
        } else {
            CartSummary shoppingCart = order.getShoppingCart();
            if (shoppingCart == null || shoppingCart.orderId == null) {
                return;
            }
            for (int i = 0; i < this.orders.size(); i++) {
                OrderEntry e = this.orders.get(i);
                CartSummary summary = e.getShoppingCart();
                if (summary != null && summary.orderId != null && summary.orderId.equals(shoppingCart.orderId)) {
                    this.orders.remove(e);
                    pos = i;
                    break;
                }
            }
        }

        // After the removal the list is one shorter, so pos can equal size. Example: with three
        // entries and a match at index 2, size drops to 2 and add(2, order) puts the new entry
        // back at the end; a match at index 1 reinserts it between the other two.
        if (pos >= 0 && pos <= this.orders.size()) {
            this.orders.add(pos, order);
        } else {
            this.orders.add(order);
        }

        // Only orders carrying a cart summary with a non-empty id update the latest-order
        // preference; holiday and info orders without one leave it untouched.
        if (order.shoppingCart != null && !TextUtils.isEmpty(order.shoppingCart.orderId)) {
            AppPreferences.instance().putString("user_latest_order_id", order.shoppingCart.orderId);
        }

        // The whole list is rewritten on every add, replacements included, so each add persists
        // the full current list.
        FileStorageUtils.saveSerializableObjectToFile(this.orders, "order_list");
    }

    public LinkedList<OrderEntry> loadOrderList() {
        Serializable serializable = null;
        try {
            // On a missing file or any read or cast failure the method returns null and leaves the
            // in-memory list as it was.
            serializable = FileStorageUtils.readSerializableObjectFromFile("order_list");
            if (serializable == null) {
                return null;
            }
            // Replaces the list object outright, so references obtained earlier from getOrderList
            // keep pointing at the old list.
            this.orders = (LinkedList) serializable;
            return this.orders;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Empties the same list object in memory, then removes the stored file, so a later
     * loadOrderList finds nothing and returns null.
     */
    public void clearOrderList() {
        this.orders.clear();
        FileStorageUtils.deleteFile("order_list");
    }

    public int countBooksInCart() {
        // Reset before counting so repeated calls do not accumulate. A book counts only when
        // PhotoBookManager reports its book as valid, so cart entries for invalid books are
        // skipped.
        this.bookCount = 0;
        for (PBCart.BookItem bookItem : getPBCart().getBookItems()) {
            if (PhotoBookManager.getInstance().getBookById(bookItem.getBookId()).isValid()) {
                this.bookCount++;
            }
        }
        return this.bookCount;
    }

    /**
     * Saved through Java serialization in the order file. With no serialVersionUID declared,
     * changing its fields changes the computed version; an older file then fails to read, and
     * loadOrderList returns null.
     */
    public static class OrderEntry implements Serializable {
        private CartSummary shoppingCart;
        private MDHolidayCardSummary holidayCardSummary;
        private InkStampSummary orderInfo;
        /**
         * These two flags pick which summary addOrder uses as the key; when neither is set, the
         * shopping-cart summary is used.
         */
        private boolean isHolidayCard = false;
        private boolean isInfoOrder = false;
        private String orderRef = null;
        private String orderTitle = null;

        public OrderEntry() {
            this.isHolidayCard = false;
        }

        public String getOrderTitle() {
            return this.orderTitle;
        }

        public void setOrderTitle(String title) {
            this.orderTitle = title;
        }

        public String getOrderRef() {
            return this.orderRef;
        }

        public void setOrderRef(String ref) {
            this.orderRef = ref;
        }

        public CartSummary getShoppingCart() {
            return this.shoppingCart;
        }

        public void setShoppingCart(CartSummary summary) {
            this.shoppingCart = summary;
        }

        public boolean isHolidayOrder() {
            return this.isHolidayCard;
        }

        public void setHolidayCard(boolean on) {
            this.isHolidayCard = on;
        }

        public MDHolidayCardSummary getHolidayCardSummary() {
            return this.holidayCardSummary;
        }

        public void setHolidayCardSummary(MDHolidayCardSummary summary) {
            this.holidayCardSummary = summary;
        }

        public boolean isInfoOrder() {
            return this.isInfoOrder;
        }

        public void setInfoOrder(boolean infoOrder) { this.isInfoOrder = infoOrder; }

        public void setOrderInfo(InkStampSummary summary) { this.orderInfo = summary; }

        public InkStampSummary getOrderInfo() { return this.orderInfo; }
    }
}
