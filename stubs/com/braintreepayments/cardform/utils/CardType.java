// Stand-in for Braintree card-form's CardType: the card brand told from a card number's leading
// digits.
package com.braintreepayments.cardform.utils;

import java.util.regex.Pattern;

public enum CardType {
    VISA("^4\\d*"),
    MASTERCARD("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)\\d*"),
    DISCOVER("^(6011|65|64[4-9]|622)\\d*"),
    AMEX("^3[47]\\d*"),
    DINERS_CLUB("^(36|38|30[0-5])\\d*"),
    JCB("^35\\d*"),
    MAESTRO("^(5018|5020|5038|5043|5[6-9]|6020|6304|6703|6759|676[1-3])\\d*"),
    UNIONPAY("^62\\d*"),
    UNKNOWN("\\d+"),
    EMPTY("^$");

    private final Pattern pattern;

    CardType(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** The first brand whose pattern matches the number (digits only), else UNKNOWN. */
    public static CardType forCardNumber(String cardNumber) {
        String digits = cardNumber == null ? "" : cardNumber.replaceAll("\\s", "");
        if (digits.isEmpty()) {
            return EMPTY;
        }
        for (CardType type : values()) {
            if (type != UNKNOWN && type != EMPTY && type.pattern.matcher(digits).matches()) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
