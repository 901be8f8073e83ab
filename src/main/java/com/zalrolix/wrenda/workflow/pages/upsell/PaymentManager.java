/*
 * Holds the payment state that the upsell pages read and write through one lazily made instance.
 * Card and recharge details come straight from AccountManager on each call. The current nonce, the
 * set of spent nonces and the new-order flags live only in this object. getUpsellType maps the
 * offer UpsellManager is showing to a CheckoutFactory type by name.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.app.Activity;
import android.text.TextUtils;

import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The payment state the upsell pages share after an order: the account's saved card and recharge
 * agreement, the nonces of the card (and which were used already), the upsell in the cart, and
 * whether the offer goes on as a new order.
 */
public class PaymentManager {
    private static PaymentManager instance;

    /** A page paying an upsell: told when a payment starts and when it ends. */
    public interface PaymentListener {
        void onPaymentStart();

        void onPaymentFinished(JSONObject response);
    }

    /**
     * Nonces already spent. The set only grows here, so a nonce once marked stays used for the
     * life of the instance.
     */
    private final Set<String> usedNonces = new HashSet<>();
    /**
     * Never null: setNonce stores an empty string in place of null.
     */
    private String nonce = "";
    private boolean fromUpsell;
    private boolean newOrder;
    private boolean newOrderFlowStarted;

    /**
     * Created on first use under the class lock, so all upsell pages share the same nonces and
     * flags.
     */
    public static synchronized PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /** True when the account keeps a card (with its recharge agreement) for later orders. */
    public boolean hasSavedCard() {
        return AccountManager.getRememberForUser();
    }

    /** The saved card as the account knows it; empty when there is none. */
    public String getCardToken() {
        String card = AccountManager.getCCNumber();
        return card == null ? "" : card;
    }

    /** The account's recharge agreement, with which the server makes a new 3D Secure nonce. */
    public String getRechargeToken() {
        return AccountManager.getRechargeAgreementId();
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce == null ? "" : nonce;
    }

    /** A nonce the server made for 3D Secure replaces the one kept. */
    public void setThreeDSNonce(String nonce) {
        setNonce(nonce);
    }

    public void markNonceUsed(String token) {
        // Null or empty tokens are never recorded.
        if (!TextUtils.isEmpty(token)) {
            usedNonces.add(token);
        }
    }

    public boolean isNonceUsed(String token) {
        // A null token is reported as unused.
        return token != null && usedNonces.contains(token);
    }

    /**
     * The upsell of the offer being shown, as the checkout names it; a plain cart when no offer
     * is shown or the checkout has no name for it.
     */
    public CheckoutFactory.UpsellType getUpsellType() {
        UpsellConfig.UpsellSelection offer = UpsellManager.getInstance().getCurrentOffer();
        if (offer == null || offer.getType() == null) {
            return CheckoutFactory.UpsellType.NORMAL_CART;
        }
        String name;
        switch (offer.getType()) {
            case FCCARD:
                name = "UPSELL_FC";
                break;
            case PHOTOTILE:
                name = "UPSELL_TILES";
                break;
            case MORE_BOOKS_SQUARE:
                name = "UPSELL_SQUARE_MORE_BOOKS";
                break;
            // Any other type is looked up as "UPSELL_" plus its own name.
            default:
                name = "UPSELL_" + offer.getType().name();
                break;
        }
        // Matches by constant name, so FCCARD is looked up as UPSELL_FC. A name with no matching
        // constant falls through to NORMAL_CART.
        for (CheckoutFactory.UpsellType type : CheckoutFactory.UpsellType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return CheckoutFactory.UpsellType.NORMAL_CART;
    }

    public void setFromUpsell(boolean fromUpsell) {
        this.fromUpsell = fromUpsell;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    public boolean isNewOrderFlowStarted() {
        return newOrderFlowStarted;
    }

    /**
     * The offer goes on as an order of its own: the user confirms the shipping address for it
     * first (once per offer).
     */
    public void startNewOrderFlow(Activity activity) {
        newOrderFlowStarted = true;
        // Both flags are set before the address editor opens, so pages that check them during the
        // edit already see a new order.
        newOrder = true;
        AccountManager.getAddressBook().editSavedAddress(activity);
    }
}
