// Stand-in for Braintree's Card: tokenizing a card is declined (an error to the error listeners)
// unless BraintreeFragment.approveNextPayment() was called, which yields a CardNonce.
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;

public class Card {
    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        if (!BraintreeFragment.takeApproval()) {
            fragment.postDeclined("Credit card declined");
            return;
        }
        String number = cardBuilder.getCardNumber() == null ? "" : cardBuilder.getCardNumber().replaceAll("\\D", "");
        String lastFour = number.length() >= 4 ? number.substring(number.length() - 4) : number;
        // The brand is guessed here from the first digit only, unlike Braintree, whose gateway
        // reports the card type.
        String type = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard"
                : number.startsWith("3") ? "American Express" : "Unknown";
        fragment.postNonce(new CardNonce(BraintreeFragment.newNonce(), lastFour, type, null));
    }
}
