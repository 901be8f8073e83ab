/*
 * Supplies a ViewPager with WelcomeItemView pages built from a WelcomePage list, wrapping
 * positions so the list repeats; each created view is also the key object that the pager tracks
 * and later removes.
 */
package com.zalrolix.wrenda.workflow.pages.welcome

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalrolix.wrenda.info.WelcomePage
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment

class WelcomePagerAdapter(
    private val homeFragment: HomeFragment,
    private val welcomePages: List<WelcomePage>
) : PagerAdapter() {

    override fun isViewFromObject(view: View, object1: Any): Boolean {
        return view == object1
    }

    // A large count lets the pager cycle through the pages repeatedly.
    override fun getCount(): Int {
        // With 3 pages the pager sees 30000 positions, a single page gives a count of 1 and never
        // wraps, and an empty list gives 0.
        return if (welcomePages.size == 1) welcomePages.size else welcomePages.size * 10000
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context: Context = container.context
        val welcomeItemView = WelcomeItemView(context)
        // Position 7 with 3 pages shows index 1.
        val page = welcomePages[position % welcomePages.size]
        welcomeItemView.bindPage(page, homeFragment)
        container.addView(welcomeItemView)
        return welcomeItemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, object1: Any) {
        (container as ViewPager).removeView(object1 as View)
    }
}
