/*
 * Maps any requested page index onto the adapter's pages by wrapping it with a modulus, so callers
 * can move past either end and land on the page at the other end. Both setCurrentItem overloads
 * end in the two-argument one, which wraps the index before handing it to ViewPager.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** A view pager that goes round: after the last page comes the first, before the first the last. */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The page a running position stands for among count pages (e.g. 5 of 4 is page 1). */
    public static int toRealPosition(int position, int count) {
        if (count <= 0) {
            return 0;
        }
        // Java's % keeps the sign of the dividend, so -1 % 4 is -1; the next line adds count and
        // gives page 3.
        int real = position % count;
        return real < 0 ? real + count : real;
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Without an adapter the count is 0, and toRealPosition then always gives page 0.
        int count = getAdapter() != null ? getAdapter().getCount() : 0;
        int real = toRealPosition(item, count);
        // Jumping round from one end to the other is not animated.
        super.setCurrentItem(real, smoothScroll && real == item);
    }
}
