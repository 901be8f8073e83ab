/*
 * Decides which promo code ends up on the cart and clears promo state after payment, coordinating
 * three sources: a deep link promo in DeepLinkController, a push promo in PromoCodeStore and an
 * overlay promo from PromoOverlayManager. syncPromoToCart fills CartOrderManager's primary coupon,
 * secondary coupon and promo code by precedence. When a user removes a promo, handleAction sets
 * the three instance flags, which keep that source from being reapplied on the next sync.
 * handleAction also marks a source applied and returns a status code for the caller. Self-service
 * mode skips both syncing and post-payment cleanup.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.alnoro.freeprints.CartOrderManager;
import com.zalrolix.MyDealsManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.SelfServiceCart;

public class PromoCodeHelper {
    private final static String TAG = PromoCodeHelper.class.getSimpleName();

    /**
     * handleAction sets this flag when the deep link promo is removed; while it is true,
     * syncPromoToCart leaves the primary coupon empty.
     */
    public boolean deeplinkPromoSuppressed;
    /**
     * Set when the push promo is removed; while it is true, the secondary coupon stays empty.
     */
    public boolean promoNotificationFlag;
    /**
     * Set when the overlay promo is removed; it blocks the overlay promo code in syncPromoToCart
     * and makes isPromoEligible false.
     */
    public boolean overlayFlag;

    public PromoCodeHelper() {
        deeplinkPromoSuppressed = false;
        promoNotificationFlag = false;
        overlayFlag = false;
    }

    public static void RemovePromoAfterPayment() {
        if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
            return;
        }

        // Reset promo overlay logging after payment
        PromoOverlayLogger.getInstance().clear();

        // Track whether promo was applied during checkout or not
        boolean promoApplied = false;
        // promoApplied is read before promoCode is blanked below, so it still shows whether a deep
        // link promo was on the order.
        if (DeepLinkController.sharedController().promoCode != null
                && DeepLinkController.sharedController().promoCode.length() > 0) {
            promoApplied = true;
        }

        // Every deep link promo is marked applied and saved before promoCode is blanked, so none
        // is offered again on the next order.
        DeepLinkController.sharedController().markAllApplied();
        DeepLinkController.sharedController().clearAttribution();
        DeepLinkController.sharedController().save();
        DeepLinkController.sharedController().promoCode = "";

        // clearPromo drops the push promo body, its code and its stored copy, so no push promo
        // stays pending for the next order.
        PromoCodeStore.sharedController().clearPromo();
        // The overlay is marked applied only when no deep link promo was used, the user is
        // eligible, a promo code is set and it isn't applied yet.
        if (!promoApplied) {
            if (PromoOverlayManager.getInstance().isEligibleForOverlay()) {
                if (CartOrderManager.getInstance().hasPromoCode()) {
                    if (!PromoOverlayManager.getInstance().hasAppliedPromoOverlay() && !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch()) {
                        PromoOverlayManager.getInstance().setPromoApplied(true);
                        PromoOverlayManager.getInstance().setAppliedOnCurrentLaunch(true);
                    }
                }
            }
        }

        // When deals are off, a first launch or a new customer also marks the overlay applied,
        // whether or not a deep link promo was used.
        if (!MyDealsManager.getInstance().isEnabled()) {
            if (PromoOverlayManager.getInstance().isFirstLaunch() || PromoOverlayManager.getInstance().isNewCustomer()) {
                PromoOverlayManager.getInstance().setPromoApplied(true);
                PromoOverlayManager.getInstance().setAppliedOnCurrentLaunch(true);
            }
        }
    }

    /**
     * Precedence: a cart promo beats a deep link promo, which beats a notification promo, and all
     * three beat the overlay. They fill the primary coupon, secondary coupon and promo code, and
     * each slot not chosen is cleared.
     */
    public void syncPromoToCart() {
        if (SelfServiceCart.INSTANCE.isSelfServiceMode()) {
            return;
        }
        // A cart promo with a non-empty code blocks all three other sources below.
        boolean hasCartPromo = (CartOrderManager.getInstance().getPromoCode() != null
                && CartOrderManager.getInstance().getPromoCode().getCode().length() > 0);
        if (!this.deeplinkPromoSuppressed &&
                !hasCartPromo &&
                DeepLinkController.sharedController().hasActivePromo()) {
            CartOrderManager.getInstance().setPrimaryCouponCode(DeepLinkController.sharedController().getPromoCode());
            // Copying the code into the controller's promoCode field lets hasDeepLinkPromo below,
            // and RemovePromoAfterPayment later, see that a deep link promo is in use.
            DeepLinkController.sharedController().promoCode = DeepLinkController.sharedController().getPromoCode();
        } else {
            CartOrderManager.getInstance().setPrimaryCouponCode("");
            // Blanking promoCode makes hasDeepLinkPromo false, which lets a pending push promo
            // take the secondary slot.
            DeepLinkController.sharedController().promoCode = "";
        }

        boolean hasDeepLinkPromo = (DeepLinkController.sharedController().promoCode != null
                && DeepLinkController.sharedController().promoCode.length() > 0);
        if (!promoNotificationFlag &&
                !hasCartPromo &&
                !hasDeepLinkPromo &&
                PromoCodeStore.sharedController().isPromoPending()) {
            CartOrderManager.getInstance().setSecondaryCouponCode(PromoCodeStore.sharedController().getPromoBody());
            // The push body becomes both the secondary coupon and PromoCodeStore.promoCode; the
            // else branch leaves that field unchanged, so a value set by an earlier sync still
            // blocks the overlay through hasNotifPromo.
            PromoCodeStore.sharedController().promoCode = PromoCodeStore.sharedController().getPromoBody();
        } else {
            CartOrderManager.getInstance().setSecondaryCouponCode("");
        }

        boolean hasNotifPromo = (PromoCodeStore.sharedController().promoCode != null && PromoCodeStore.sharedController().promoCode.length() > 0);
        // If either overlay flag from the deep link controller is true, the overlay promo is not
        // applied.
        boolean shouldShowOverlay = DeepLinkController.sharedController().shouldShowOverlay();
        boolean canShowOverlay = DeepLinkController.sharedController().canShowOverlay();

        // Enabled deals always leave the promo code empty.
        if (MyDealsManager.getInstance().isEnabled()) {
            CartOrderManager.getInstance().setPromoCode("");
        } else if (!overlayFlag && !hasCartPromo && !hasDeepLinkPromo && !hasNotifPromo &&
                PromoOverlayManager.getInstance().isEligibleForOverlay() &&
                !PromoOverlayManager.getInstance().hasAppliedPromoOverlay() &&
                !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch() &&
                !shouldShowOverlay && !canShowOverlay) {
            CartOrderManager.getInstance().setPromoCode(PromoOverlayManager.getInstance().getPromo());
        } else {
            CartOrderManager.getInstance().setPromoCode("");
        }
    }

    public void resetCartPromo() {
        // This touches only PBCart's promo object, not the CartOrderManager slots that
        // syncPromoToCart sets.
        PBCart.getInstance().getPromoCodeObject().setCode("");
    }

    /**
     * Returns true only when deals are off and the overlay could still be offered: overlayFlag
     * false, no push promo code, the overlay active and not yet shown, never applied before nor on
     * this launch, and both deep link overlay flags false. Unlike syncPromoToCart, it ignores cart
     * and deep link codes.
     */
    public boolean isPromoEligible() {
        if (MyDealsManager.getInstance().isEnabled()) {
            return false;
        }

        boolean hasNotifPromo = (PromoCodeStore.sharedController().promoCode != null && PromoCodeStore.sharedController().promoCode.length() > 0);
        boolean shouldShowOverlay = DeepLinkController.sharedController().shouldShowOverlay();
        boolean canShowOverlay = DeepLinkController.sharedController().canShowOverlay();
        return (!overlayFlag && !hasNotifPromo &&
                PromoOverlayManager.getInstance().isActiveForDisplay() && !PromoOverlayManager.getInstance().hasShownPromoOverlay() && !PromoOverlayManager.getInstance().hasAppliedPromoOverlay()
                && !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch() && !shouldShowOverlay && !canShowOverlay);
    }


    /**
     * With promo 5 it marks the named source applied; any other value removes that source's coupon
     * from the cart. It returns 3 after a deep link promo is applied and isPromoEligible holds, 0
     * for other handled sources, 1 for an unknown source on removal, and 2 for an unknown source
     * with 5. Sources match case-insensitively, and a null source throws.
     */
    public int handleAction(int promo, String source) {
        if (5 == promo) {
            // Update app flags for various sources
            if (source.equalsIgnoreCase("deeplink")) {
                // Mark applied state permanently
                DeepLinkController.sharedController().markPromoApplied();
                DeepLinkController.sharedController().save();
                DeepLinkController.sharedController().promoCode = "";

                // not successful try applying, try another promo
                if (isPromoEligible()) {
                    return 3;
                } else {
                    return 0;
                }
            } else if (source.equalsIgnoreCase("notification_promocode")) {
                PromoCodeStore.sharedController().markPromoApplied();
                // The push source saves its applied state to preferences here, so it survives a
                // restart.
                PromoCodeStore.sharedController().persistPromo();
                return 0;
            } else if (source.equalsIgnoreCase("overlay")) {
                PromoOverlayManager.getInstance().markPromoApplied();
                return 0;
            }
        } else {
            // Remove promo from cart
            if (source.equalsIgnoreCase("deeplink")) {
                CartOrderManager.getInstance().setPrimaryCouponCode("");
                // Each removal sets its own flag and clears the other two, so only the last
                // removed source stays blocked; removing the deep link promo and then the push
                // promo lets the deep link promo return on the next sync.
                deeplinkPromoSuppressed = true;
                overlayFlag= false;
                promoNotificationFlag = false;
                return 0;
            } else if (source.equalsIgnoreCase("notification_promocode")) {
                CartOrderManager.getInstance().setSecondaryCouponCode("");
                deeplinkPromoSuppressed = false;
                overlayFlag = false;
                promoNotificationFlag = true;
                return 0;
            } else if (source.equalsIgnoreCase("overlay")) {
                CartOrderManager.getInstance().setPromoCode("");
                deeplinkPromoSuppressed = false;
                overlayFlag = true;
                promoNotificationFlag = false;
                return 0;
            }
            return 1;
        }

        return 2;
    }

}
