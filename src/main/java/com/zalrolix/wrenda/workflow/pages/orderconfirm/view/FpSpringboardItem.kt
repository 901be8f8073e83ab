/*
 * Drives the FP entry of a springboard list, which can be placed in the drawer or in my-order.
 * isShown combines the sweepstakes flag, the springboard_2002 A/B result, the drawer developer
 * switch and login. Each update returns early or hides the row when isShown is false. The
 * subtitle, badge and height then depend on freeCount, isClicked and isFpInstalled. Those getters
 * re-query AccountManager, AppPreferences and PageViewUtils on each read, so the four update calls
 * are independent and can be repeated whenever that state changes.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringboardItem.SpringboardItemUtils
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.AppStrings
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.info.DeveloperPreference
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrenda.tools.PageViewUtils
import com.zalrolix.wrendafr.R

// FP的Item实现, 可放在drawer和myOrder里
open class FpSpringboardItem(val container: ViewGroup) : SpringboardItem {
    /**
     * AccountManager.getAppFreeCount uses this tag, through SpringboardItemUtils, to find this
     * item's free count.
     */
    override val tag: String
        get() = "fp"

    /**
     * The subclass overrides this, and the calls below dispatch to that override. A "B" result
     * hides the item, and any other result or a null model defers to the switch and login checks.
     */
    open fun isShown(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            // 有正在进行的sweepstakes drawer item
            return false
        }
        val test = FPABTestNormal.getABTestModel("springboard_2002")
        return if (test == null) {
            DeveloperPreference.showFPLinkInDrawer() && AccountManager.hasLogin()
        } else {
            "B" != test.ab_result && DeveloperPreference.showFPLinkInDrawer() && AccountManager.hasLogin()
        }
    }

    /**
     * This is read by SpringboardItemUtils.isItemClicked, and a missing key means not clicked.
     */
    override val clickedKey: String get() = "key_clicked_fp"

    override fun updateSubTitle() {
        if (container == null || !isShown()) return

        val subTitleView = container.findViewById<AppCompatTextView>(R.id.TextView_sub_title) ?: return
        // The subtitle is visible only for a positive free count.
        if (freeCount > 0) {
            subTitleView.visibility = View.VISIBLE
        } else {
            subTitleView.visibility = View.GONE
        }
        //FP 新增文案
        val appPacksText = if (freeCount > 1)
            AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
        else
            AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
        subTitleView.text = TextUtils.concat(freeCount.toString(), " ", appPacksText).toString()
    }

    override fun updateNewBadge() {
        if (container == null || !isShown()) return

        // Purchase, then install, then a stored click are checked in that order. Any one of them
        // hides the badge, so it shows only when none applies.
        val newBadge = container.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        // 用户买过 || 已安装 || 本地点过这个Item
        if (AccountManager.isUserBuyOnFP()) {//已经买过FP
            newBadge.visibility = View.GONE
        } else if (isFpInstalled) {//装过FP
            newBadge.visibility = View.GONE
        } else if (isClicked) {//点过FP
            newBadge.visibility = View.GONE
        } else {
            newBadge.visibility = View.VISIBLE
        }
    }

    override fun updateVisibility() {
        if (container == null) {
            return
        }

        // This is the same rule as the other entries, with the branches written in the opposite
        // order.
        if (!isShown()) {
            container.visibility = View.GONE
        } else {
            container.visibility = View.VISIBLE
        }
    }

    override fun updateLayout() {
        if (container == null || !isShown()) return

        // Not installed gives dp_70, and installed with freeCount > 0 also gives dp_70. Only
        // installed with 0 free gives dp_54. For example, installed with 3 free is 70, and
        // installed with 0 free is 54.
        if (!isFpInstalled) {
            container.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, PurpleRainApp.getLastInstance().resources.getDimension(
                    R.dimen.dp_70
                ).toInt()
            )
        } else if (freeCount > 0) { //FP已安装&有免费数量
            container.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, PurpleRainApp.getLastInstance().resources.getDimension(
                        R.dimen.dp_70
                    ).toInt()
                )
        } else { //其他
            container.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, PurpleRainApp.getLastInstance().resources.getDimension(
                        R.dimen.dp_54
                    ).toInt()
                )
        }
    }

    /**
     * These getters re-query on each read, and updateSubTitle and updateLayout each read freeCount
     * more than once.
     */
    open val isFpInstalled: Boolean
        get() = PageViewUtils.isFPInstalled(container.context)

    open val isClicked: Boolean get() = SpringboardItemUtils.isItemClicked(this)
    open val freeCount: Int get() = SpringboardItemUtils.getFreeCount(this)
}
