/*
 * Filters strings one code point at a time, so surrogate pairs are kept or dropped whole.
 * removeEmoji drops fixed symbol ranges, and filterBaseOnCodePoint drops a caller-given range
 * minus exceptions. removeIllegalCharactor runs removeEmoji first and then drops control,
 * private-use, surrogate and unassigned characters.
 */
package com.alnoro.wrenda.commonlibrary.tools.text;

import java.util.ArrayList;
import java.util.HashMap;

/** Cleans user text for printing: drops emoji and characters the printer cannot print. */
public class TextSanitizer {

    /** The text without emoji, pictographs, variation selectors and joiners. */
    public static String removeEmoji(String source) {
        if (source == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); ) {
            int cp = source.codePointAt(i);
            if (!isEmoji(cp)) {
                sb.appendCodePoint(cp);
            }
            // Stepping by charCount moves past both halves of a pair, e.g. 2 for U+1F600.
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Drops the code points from start to end (hex, e.g. "1F300" and "1FAFF") except those in the
     * exception ranges, each a map with "start" and "end" code points.
     */
    public static String filterBaseOnCodePoint(String originText, String start, String end,
                                               ArrayList<HashMap<String, Integer>> exceptionCodePointList) {
        if (originText == null) {
            return null;
        }
        // The bounds are hex text, so "1F300" is 0x1F300, and both ends are inclusive. Text that
        // is not hex throws NumberFormatException to the caller.
        int from = Integer.parseInt(start, 16);
        int to = Integer.parseInt(end, 16);
        StringBuilder sb = new StringBuilder(originText.length());
        for (int i = 0; i < originText.length(); ) {
            int cp = originText.codePointAt(i);
            boolean drop = cp >= from && cp <= to && !isException(cp, exceptionCodePointList);
            if (!drop) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /** The text without emoji and without control characters other than line breaks. */
    public static String removeIllegalCharactor(String source) {
        if (source == null) {
            return null;
        }
        String text = removeEmoji(source);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int type = Character.getType(cp);
            // Only "\n" survives among control characters, so "\r" and "\t" are dropped. An
            // unpaired surrogate reaches here as its own code point and is removed by the
            // SURROGATE check.
            boolean illegal = (Character.isISOControl(cp) && cp != '\n')
                    || type == Character.PRIVATE_USE || type == Character.SURROGATE || type == Character.UNASSIGNED;
            if (!illegal) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * A range without "end" covers only its start; one without "start" is skipped.
     */
    private static boolean isException(int cp, ArrayList<HashMap<String, Integer>> exceptions) {
        if (exceptions == null) {
            return false;
        }
        for (HashMap<String, Integer> range : exceptions) {
            Integer s = range.get("start");
            Integer e = range.get("end");
            if (s != null && cp >= s && cp <= (e != null ? e : s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fixed blocks are U+1F000–U+1FAFF, U+2600–U+27BF, U+2300–U+23FF, U+2B00–U+2BFF, the
     * variation selectors U+FE00–U+FE0F and the tags U+E0000–U+E007F, plus the zero width joiner
     * U+200D and the combining keycap U+20E3. Some of these blocks also hold plain symbols, which
     * go too.
     */
    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF)
                || (cp >= 0x2B00 && cp <= 0x2BFF)
                || (cp >= 0xFE00 && cp <= 0xFE0F)
                || (cp >= 0xE0000 && cp <= 0xE007F)
                || cp == 0x200D || cp == 0x20E3;
    }
}
