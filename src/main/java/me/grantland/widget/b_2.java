package me.grantland.widget;

public final class b_2 {
    // Styleable attribute ids and the indexes into them
    public static final class a_2 {
        /**
         * Entry order must match the indexes b, c and d below.
         */
        public static final int[] a = new int[] { 2130969270, 2130969350, 2130969432 };
        public static final int b = 0;
        public static final int c = 1;
        public static final int d = 2;
    }
}
