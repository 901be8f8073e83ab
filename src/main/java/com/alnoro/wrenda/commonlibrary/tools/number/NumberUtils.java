/*
 * Parses text into an int, trying integer form first and then decimal form.
 */
package com.alnoro.wrenda.commonlibrary.tools.number;

/** Number parsing. */
public class NumberUtils {

    /** The integer in the string ("12", " 12 ", "12.0"), or 0 when there is none. */
    public static int stringToInt(String value) {
        if (value == null) {
            return 0;
        }
        String s = value.trim();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                // The cast truncates toward zero: "12.9" gives 12, "-1.5" gives -1, and a value
                // too large for int becomes Integer.MAX_VALUE.
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
