// Stand-in for com.viewpagerindicator.IconPagerAdapter (Android-ViewPagerIndicator): a pager
// adapter that gives each page an icon. The code names it by its short name a_2 and its members
// by short names: e(int) getIconResId, b() getCount.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    /** getIconResId(index) */
    int e(int index);

    /** getCount() */
    int b();
}
