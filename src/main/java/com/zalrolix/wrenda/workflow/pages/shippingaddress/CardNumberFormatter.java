/*
 * Turns typed text into display text and gives the field a length limit. format keeps only digits,
 * then picks a layout by key, where the key is either a card format constant or a country code.
 * group() lays digits into fixed-size blocks and drops extras. getMaxLength depends on the country
 * and, for NL, on the typed prefix.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

/**
 * Formats what the user types in number fields: card numbers grouped as printed on the card
 * ("ccFormatAM": American Express 4-6-5, "ccFormatEU": groups of four) and phone numbers by
 * country (US and Canada "(555) 123-4567", elsewhere digits in groups of two or three as typed).
 */
public class CardNumberFormatter {

    public static final String CARD_FORMAT_AMEX = "ccFormatAM";
    public static final String CARD_FORMAT_DEFAULT = "ccFormatEU";

    /** Digits of a phone number per country; other countries take up to fifteen (E.164). */
    public int getPhoneMaxLength(String countryCode) {
        // Passing "" means an NL number never starts with "06" here, so NL gets 13; US and CA get
        // 14, and every other country 20.
        return getMaxLength("", countryCode);
    }

    /**
     * The longest formatted text the field takes for the country. For the Netherlands a mobile
     * number (06...) is two characters shorter than one with a leading area code.
     */
    public int getMaxLength(String text, String countryCode) {
        if (isNorthAmerica(countryCode)) {
            return 14; // "(555) 123-4567"
        }
        if ("NL".equalsIgnoreCase(countryCode)) {
            String digits = digits(text);
            // "0612345678" starts with "06" and gives 11; any other NL text gives 13.
            return digits.startsWith("06") ? 11 : 13;
        }
        // The same limit applies to every other country code, including null.
        return 20;
    }

    public String format(String text, String formatKey) {
        // Null gives an empty string, whatever the key.
        if (text == null) {
            return "";
        }
        String digits = digits(text);
        if (CARD_FORMAT_AMEX.equals(formatKey)) {
            // Sixteen digits give "3782 822463 10005": the sixteenth digit is dropped after 4+6+5.
            return group(digits, 4, 6, 5);
        }
        if (CARD_FORMAT_DEFAULT.equals(formatKey)) {
            // Up to 19 digits: "4111111111111111" gives "4111 1111 1111 1111".
            return group(digits, 4, 4, 4, 4, 3);
        }
        // The key is compared as a country code here, so the card keys never reach this branch.
        if (isNorthAmerica(formatKey)) {
            // The area code gets its brackets with the fourth digit, so deleting back through
            // them is not undone by the next formatting.
            if (digits.length() <= 3) {
                return digits;
            }
            // "55512" gives "(555) 12".
            StringBuilder sb = new StringBuilder("(").append(digits, 0, 3).append(") ");
            if (digits.length() <= 6) {
                return sb.append(digits.substring(3)).toString();
            }
            // "55512345678" gives "(555) 123-4567": only ten digits are kept.
            return sb.append(digits, 3, 6).append('-').append(digits.substring(6, Math.min(10, digits.length()))).toString();
        }
        if ("NL".equalsIgnoreCase(formatKey)) {
            // "0612345678" gives "06 12345678"; "0201234567" gives "020 1234567".
            return digits.startsWith("06") ? group(digits, 2, 8) : group(digits, 3, 7);
        }
        // Other countries keep what was typed.
        return text;
    }

    private static boolean isNorthAmerica(String countryCode) {
        return "US".equalsIgnoreCase(countryCode) || "CA".equalsIgnoreCase(countryCode);
    }

    /**
     * Removes every non-digit, so formatting text again is stable: "(555) 1" becomes "5551" before
     * it is laid out once more.
     */
    private static String digits(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The digits in groups of the given sizes, separated by spaces; extra digits are dropped. */
    private static String group(String digits, int... sizes) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        for (int size : sizes) {
            // Stopping once the digits run out avoids a trailing space: "123456" in blocks of 4
            // gives "1234 56".
            if (pos >= digits.length()) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            int end = Math.min(digits.length(), pos + size);
            sb.append(digits, pos, end);
            pos = end;
        }
        return sb.toString();
    }
}
