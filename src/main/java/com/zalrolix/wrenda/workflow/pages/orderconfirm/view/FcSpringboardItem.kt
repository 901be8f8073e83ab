/*
 * Drives the FC entry of a springboard list from account, install and preference state, which is
 * read afresh on every access. isShown gates the item on the sweepstakes flag, the
 * springboard_2002 A/B model, the drawer developer switch, the UK check and login. Each update
 * method either returns early or hides the row when isShown is false. updateNewBadge,
 * updateSubTitle and updateLayout then read freeCount, isClicked and isFcukInstalled, which
 * delegate to SpringboardItemUtils and PageViewUtils. Because nothing is cached, the methods can
 * be called in any order and repeated after state changes.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringboardItem.SpringboardItemUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.AppStrings
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.info.DeveloperPreference
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrenda.tools.PageViewUtils
import com.zalrolix.wrendafr.R

// FC的Item实现, 子类: FcMyOrderSpringboardItem
open class FcSpringboardItem(val container: ViewGroup) : SpringboardItem {

    /**
     * SpringboardItemUtils passes this value to AccountManager.getAppFreeCount, so it selects
     * whose free count this item shows.
     */
    override val tag: String
        get() = "fc"

    /**
     * This is open so the my-order subclass can add conditions. A "B" ab_result hides the item,
     * while a null model or any other result leaves the decision to the remaining conditions.
     */
    open fun isShown(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            // 有正在进行的sweepstakes drawer item
            return false
        }

        val test = FPABTestNormal.getABTestModel("springboard_2002")
        return if (test == null) {
            DeveloperPreference.showFCLinkInDrawer() && AppStrings.isUK() && AccountManager.hasLogin()
        } else {
            "B" != test.ab_result && DeveloperPreference.showFCLinkInDrawer() && AppStrings.isUK() && AccountManager.hasLogin()
        }
    }

    /**
     * This is the preference key that SpringboardItemUtils.isItemClicked reads; it counts as false
     * when it was never stored.
     */
    override val clickedKey: String
        get() = "key_clicked_fc"

    override fun updateSubTitle() {
        if (container == null || !isShown()) return

        val subTitleView = container.findViewById<TextView>(R.id.TextView_sub_title) ?: return
        // Only the visibility changes here, and the text already in the layout is left as it is.
        if (freeCount > 0) {
            subTitleView.visibility = View.VISIBLE
        } else {
            subTitleView.visibility = View.GONE
        }
    }

    override fun updateNewBadge() {
        if (container == null || !isShown()) return

        // Purchase, then install, then a stored click are checked in that order. Any one of them
        // hides the badge, so it shows only when all three are false.
        val newBadge = container.findViewById<View>(R.id.TextView_springboard_new)
        // 用户买过 || 已安装 || 本地点过这个Item
        if (AccountManager.isUserBuyOnFcuk()) {//已经买过FC
            newBadge.visibility = View.GONE
        } else if (isFcukInstalled) {//装过FC
            newBadge.visibility = View.GONE
        } else if (isClicked) {//点过FC
            newBadge.visibility = View.GONE
        } else {
            newBadge.visibility = View.VISIBLE
        }
    }

    override fun updateLayout() {
        if (container == null || !isShown()) return

        val resources = PurpleRainApp.getLastInstance().resources
        // The dp_70 height needs both conditions. For example, installed with 0 free, or not
        // installed with 5 free, both fall to dp_54.
        if (isFcukInstalled && freeCount > 0) {//FC已安装&有免费数量
            container.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimension(
                        R.dimen.dp_70
                    ).toInt()
                )
        } else {//其他
            container.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimension(
                        R.dimen.dp_54
                    ).toInt()
                )
        }
    }

    override fun updateVisibility() {
        if (container == null) {
            return
        }

        if (isShown()) {
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Each of these getters queries again on every read, so one update method may see values
     * change between two reads.
     */
    open val isFcukInstalled: Boolean
        get() = PageViewUtils.isFCUKInstalled(container.context)
    open val isClicked: Boolean
        get() = SpringboardItemUtils.isItemClicked(this)
    open val freeCount: Int
        get() = SpringboardItemUtils.getFreeCount(this)

}
