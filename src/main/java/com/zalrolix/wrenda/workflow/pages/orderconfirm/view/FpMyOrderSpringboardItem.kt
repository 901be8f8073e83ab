/*
 * Adapts the FP springboard entry for the my-order list. The isShown override swaps in the
 * my-order developer switch and requires the account to be new to FP. Like the base class, it has
 * no region check. Each update method calls that override afresh, so call order does not matter.
 * In this list the badge is always hidden, the subtitle stays GONE and the row height is fixed at
 * dp_54. A null view passed to the constructor throws NullPointerException.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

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
import com.zalrolix.wrendafr.R

// FP的Item实现, 可放在myOrder里
class FpMyOrderSpringboardItem(sbView: ViewGroup?) : FpSpringboardItem(sbView!!) {

    /**
     * The sweepstakes flag wins first. A "B" ab_result hides the item, and a missing model leaves
     * the decision to the switch, login and new-to-FP checks.
     */
    override fun isShown(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            // 有正在进行的sweepstakes drawer item
            return false
        }
        val test = FPABTestNormal.getABTestModel("springboard_2002")
        return if (test == null) {
            DeveloperPreference.showFPLinkInMyOrder() && AccountManager.hasLogin() && AccountManager.isNewToFP()
        } else {
            "B" != test.ab_result && DeveloperPreference.showFPLinkInMyOrder() && AccountManager.hasLogin() && AccountManager.isNewToFP()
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

    override fun updateNewBadge() {
        if (container == null || !isShown()) return

        val newBadge = container.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        // This runs only when the item is shown, and then always hides the badge regardless of
        // purchase, install or click state.
        newBadge.visibility = View.GONE
    }

    override fun updateSubTitle() {
        if (container == null || !isShown()) return

        val subTitleView = container.findViewById<AppCompatTextView>(R.id.TextView_sub_title) ?: return
        // The text below is still refreshed even though the subtitle stays hidden.
        subTitleView.visibility = View.GONE

        val appPacksText = if (freeCount > 1)
            AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
        else
            AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
        // Example: freeCount 2 yields "2 " plus the plural string. Both 1 and 0 take the singular
        // one.
        subTitleView.text = TextUtils.concat(freeCount.toString(), " ", appPacksText).toString()
    }

    override fun updateLayout() {
        if (container == null || !isShown()) return

        container.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, PurpleRainApp.getLastInstance().resources.getDimension(
                    R.dimen.dp_54
                ).toInt()
            )
    }

}
