// Stand-in for Braintree's CardNonce: the nonce of a tokenized card.
package com.braintreepayments.api.models;

public class CardNonce extends PaymentMethodNonce {
    private final String lastFour;
    private final String cardType;
    private final ThreeDSecureInfo threeDSecureInfo;

    public CardNonce(String nonce, String lastFour, String cardType, ThreeDSecureInfo threeDSecureInfo) {
        super(nonce, "ending in ••" + (lastFour.length() >= 2 ? lastFour.substring(lastFour.length() - 2) : lastFour));
        this.lastFour = lastFour;
        this.cardType = cardType;
        this.threeDSecureInfo = threeDSecureInfo;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getLastTwo() {
        return lastFour.length() >= 2 ? lastFour.substring(lastFour.length() - 2) : lastFour;
    }

    public String getCardType() {
        return cardType;
    }

    public ThreeDSecureInfo getThreeDSecureInfo() {
        return threeDSecureInfo;
    }

    @Override
    public String getTypeLabel() {
        return cardType;
    }
}
