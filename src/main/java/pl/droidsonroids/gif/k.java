/*
 * Holds two arrays of attribute ids as constants, with index constants for looking up positions in
 * them.
 */
package pl.droidsonroids.gif;

public final class k {
    // Styleable attribute ids and the indexes into them
    public static final class a_2 {
        /**
         * Each array holds two ids, so only 0 and 1 are valid indexes into either.
         */
        public static final int[] a = new int[] { 2130969034, 2130969084 };
        public static final int b = 0;
        public static final int[] d = new int[] { 2130969030, 2130969218 };
        public static final int e = 0;
        public static final int c = 1;
        public static final int f = 1;
    }
}
