/*
 * Drives the Gift entry of a springboard list. isShown gates it on the sweepstakes flag, the
 * springboard_2002 A/B result, the drawer developer switch, a US or UK region, and login. Each
 * update method returns early or hides the row when isShown is false. Otherwise each one reads
 * isGiftInstalled, freeCount and isClicked. Those getters query PageViewUtils, AccountManager and
 * AppPreferences anew every time, so updates can be made in any order and repeated after state
 * changes.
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

// Gift的Item实现
open class GiftSpringboardItem(val container: ViewGroup) : SpringboardItem {
    /**
     * This tag keys the free-count lookup in AccountManager.getAppFreeCount.
     */
    override val tag: String
        get() = "fg"

    /**
     * The subclass overrides this, and every update below calls the override. A "B" ab_result
     * hides the item, and a null model leaves the decision to the switch, region and login checks.
     */
    open fun isShown(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            // 有正在进行的sweepstakes drawer item
            return false
        }

        val test = FPABTestNormal.getABTestModel("springboard_2002")
        return if (test == null) {
            DeveloperPreference.showGiftLinkInDrawer() && (AppStrings.isUS() || AppStrings.isUK()) && AccountManager.hasLogin()
        } else {
            "B" != test.ab_result && DeveloperPreference.showGiftLinkInDrawer() && (AppStrings.isUS() || AppStrings.isUK()) && AccountManager.hasLogin()
        }
    }

    /**
     * This is the preference key read by SpringboardItemUtils.isItemClicked, and it counts as
     * false when unset.
     */
    override val clickedKey: String
        get() = "key_clicked_gift"

    override fun updateSubTitle() {
        if (!isShown()) return

        val subTitleView = container.findViewById<TextView>(R.id.TextView_sub_title)
        if (subTitleView != null) {
            // When Gift is installed, a positive free count shows the subtitle. When it is not
            // installed, being new to Gift shows it. In either case the fixed Gift subtext is then
            // set whether the subtitle is visible or not.
            if (isGiftInstalled) {
                // 已安装, 根据freecount判断啥时候显示
                if (freeCount > 0) {
                    subTitleView.visibility = View.VISIBLE
                } else {
                    subTitleView.visibility = View.GONE
                }
            } else {
                if (AccountManager.isNewToGift()) {
                    subTitleView.visibility = View.VISIBLE
                } else {
                    subTitleView.visibility = View.GONE
                }
            }
            //Gift 新增文案
            subTitleView.setText(AppStrings.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT))
        }
    }

    override fun updateNewBadge() {
        if (!isShown()) return

        // Purchase, then install, then a stored click are checked in that order. Any one of them
        // hides the badge, so it shows only when all three are false.
        val newBadge = container.findViewById<View>(R.id.TextView_springboard_new)
        // 用户买过 || 已安装 || 本地点过这个Item
        if (AccountManager.isUserBuyOnGift()) {//已经买过Gift
            newBadge.visibility = View.GONE
        } else if (isGiftInstalled) {//装过Gift
            newBadge.visibility = View.GONE
        } else if (isClicked) {//点过Gift
            newBadge.visibility = View.GONE
        } else {
            newBadge.visibility = View.VISIBLE
        }
    }

    override fun updateLayout() {
        if (!isShown()) return

        val resources = PurpleRainApp.getLastInstance().resources
        // Not installed gives dp_70, installed with free items gives dp_70, and installed with 0
        // free gives dp_54. For example, installed with 2 free is 70 and installed with 0 free is
        // 54.
        if (isGiftInstalled) {
            if (freeCount > 0) {
                container.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimension(
                            R.dimen.dp_70
                        ).toInt()
                    )
            } else {
                container.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimension(
                            R.dimen.dp_54
                        ).toInt()
                    )
            }
        } else {//没有安装
            container.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimension(R.dimen.dp_70).toInt()
            )
        }
    }

    override fun updateVisibility() {
        if (!isShown()) {
            container.visibility = View.GONE
        } else {
            container.visibility = View.VISIBLE
        }
    }

    /**
     * These getters query on every read, so their values can differ between update calls.
     */
    open val isGiftInstalled: Boolean
        get() = PageViewUtils.isGiftInstalled(container.context)
    open val isClicked: Boolean
        get() = SpringboardItemUtils.isItemClicked(this)

    open val freeCount: Int
        get() = SpringboardItemUtils.getFreeCount(this)

}
