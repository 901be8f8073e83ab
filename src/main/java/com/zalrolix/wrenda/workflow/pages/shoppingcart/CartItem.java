/*
 * Plain data holder whose public fields the cart code fills and reads directly; it has no
 * behaviour of its own.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import java.io.Serializable;

/**
 * One priced line of a cart or order summary, as the server's cart response gives it: a size or
 * product with its quantity, unit price and amount (before and after discounts), free units and
 * the texts shown for it. Kept in {@link CartSummary#itemsByKey} and in the cart groups.
 */
public class CartItem implements Serializable {
    /**
     * Pinned so Java serialization does not compute a version from the class shape. Changing a
     * field's type still breaks reading data saved earlier.
     */
    private static final long serialVersionUID = 1L;

    /** The key the item is listed and sorted under. */
    public String key;
    public String sizeKey;
    /** The product abbreviation of an upsell item. */
    public String abbr;
    public String caption;
    public String captionCart;
    public String message;

    public int quantity;
    public int photos;
    public int freeCount;
    public int sortIndex;

    public float price;
    public float originalPrice;
    public float discountPrice;
    public float amount;
    public float originalAmount;
    public String discountAmountText;
    public float voucher;

    public boolean isFree;
    public boolean upsold;
    public boolean isUpsell;
    public boolean isCancelled;
    /** The item's upload and processing are done. */
    public boolean complete;
}
