/*
 * Hands out one shared PaymentCheckoutBase per CheckoutType, creating it on first request and
 * returning the same cached object on later calls. It also holds the enums that checkout code
 * passes around: the checkout flow, the payment method and the upsell kind. A static
 * filterSquarePhotos flag lives here too.
 */
package com.zalrolix.wrenda.workflow.pages.payment.checkout;

import java.util.HashMap;

public class CheckoutFactory {

    /**
     * Entries are added only by getCheckoutFactory and never removed, so each type keeps one
     * instance for as long as the class is loaded.
     */
    private static HashMap<CheckoutType, PaymentCheckoutBase> checkoutFactories = new HashMap<>();

    /**
     * Builds the submitter for a type on first use and returns the cached one afterwards; for
     * example the first NORMAL call stores a new StandardPaymentSubmitter and every later NORMAL
     * call gets that same object, so state a submitter keeps in fields is shared by all checkouts
     * of that type. A null type reaches the switch and throws NullPointerException.
     */
    public static PaymentCheckoutBase getCheckoutFactory(CheckoutType type) {
        if (checkoutFactories.get(type) == null) {
            // The lock is the PaymentCheckoutBase class object; the second null check stops a
            // caller that waited on the lock from replacing the entry stored by the caller ahead
            // of it.
            synchronized (PaymentCheckoutBase.class) {
                if (checkoutFactories.get(type) == null) {
                    switch (type) {
                        case PRECHECK:
                            checkoutFactories.put(type, new AlternatePaymentSubmitter());
                            break;
                        case UPSELL:
                            checkoutFactories.put(type, new PaymentSubmitter5());
                            break;
                        case UPSELL_ASK_PRICE:
                            checkoutFactories.put(type, new PaymentSubmitter4());
                            break;
                        case NORMAL:
                            checkoutFactories.put(type, new StandardPaymentSubmitter());
                            break;
                        case HOLIDAY_CARD:
                            checkoutFactories.put(type, new BraintreeCheckout());
                            break;
                        case UPDATE_CART:
                            checkoutFactories.put(type, new PaymentSubmitter3());
                            break;
                        case SELF_INK_STAMP:
                            checkoutFactories.put(type, new PaymentSubmitter());
                            break;
                        // None of the current CheckoutType constants reach this branch. A constant
                        // added later falls back to StandardPaymentSubmitter, the same as NORMAL.
                        default:
                            checkoutFactories.put(type, new StandardPaymentSubmitter());
                            break;
                    }
                }
            }
        }
        return checkoutFactories.get(type);
    }


    /**
     * Selects which submitter class getCheckoutFactory builds.
     */
    public enum CheckoutType {
        PRECHECK,
        NORMAL,
        UPSELL,
        UPSELL_ASK_PRICE,
        HOLIDAY_CARD,
        UPDATE_CART,
        SELF_INK_STAMP
    }


    public enum PaymentMethod {
        UNKNOWN,
        CREDIT_CARD, // CC
        PAYPAL,
        ELV,
        CAB,
        ThreeDSecure,
        KLARNA,
        GOOGLE_WALLET,
        ANDROID_PAY,
        SOFORT,
        SEPA,
        CC_AVENUE,
        GOOGLE_PAY,
        IDEAL,
        BANCONTACT,
        P24,
        SOFORT_BRAIN_TREE;
    }

    /**
     * NORMAL_CART is the no-upsell value; checkout uploads compare against it to set
     * support_post_upsell.
     */
    public enum UpsellType {
        NORMAL_CART, // no upsell
        UPSELL_FRAME_4x6,
        UPSELL_FRAME_5x7,
        UPSELL_EASEL,
        UPSELL_GIFT_BOX,
        UPSELL_HOLIDAY_CARD,
        UPSELL_STAMP,
        UPSELL_CANVAS,
        UPSELL_PHOTO_BOOK,
        UPSELL_T_SHIRT,
        UPSELL_MORE_BOOKS,
        UPSELL_SQUARE_MORE_BOOKS,
        UPSELL_TILES,
        UPSELL_SMALLHARD_UPGRADE,
        UPSELL_SQUARE_SMALLHARD_UPGRADE,
        UPSELL_LARGEHARD_UPGRADE,
        UPSELL_SQUARE_LARGEHARD_UPGRADE,
        UPSELL_HOLIDAY_GIFTING,
        UPSELL_FC,
        UPSELL_GIFT,
        UPSELL_GIFT_GIF,
        UPSELL_INK,
        UPSELL_ALL,

    }

    /**
     * Defaults to true and, being static, one value applies to every caller; setFilterSquarePhotos
     * is the only code here that changes it.
     */
    static boolean filterSquarePhotos = true;

    public static void setFilterSquarePhotos(boolean filterSquarePhotos) {
        CheckoutFactory.filterSquarePhotos = filterSquarePhotos;
    }
}
