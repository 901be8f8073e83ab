/*
 * Adapts the Gift springboard entry for the my-order list. The isShown override limits it to the
 * US, adds the my-order developer switch and requires the account to be new to Gift. Visibility,
 * badge and layout follow that override. The subtitle is hidden whether or not the item is shown.
 * The row height here is fixed at dp_54 and the badge is always hidden. A null view passed to the
 * constructor throws NullPointerException.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.AppStrings
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.info.DeveloperPreference
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrendafr.R

// Gift的Item实现, myOrder的列表
class GiftMyOrderSpringboardItem(sbView: ViewGroup?) : GiftSpringboardItem(sbView!!) {

    /**
     * Unlike the base class, which accepts the US or the UK, only the US passes here. A "B"
     * ab_result or an active sweepstakes hides the item before the other checks matter.
     */
    override fun isShown(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            // 有正在进行的sweepstakes drawer item
            return false
        }

        val test = FPABTestNormal.getABTestModel("springboard_2002")
        return if (test == null) {
            DeveloperPreference.showGiftLinkInMyOrder() && AppStrings.isUS() && AccountManager.hasLogin() && AccountManager.isNewToGift()
        } else {
            "B" != test.ab_result && DeveloperPreference.showGiftLinkInMyOrder() && AppStrings.isUS() && AccountManager.hasLogin() && AccountManager.isNewToGift()
        }
    }

    /**
     * container is non-null after construction, so the safe calls here always reach the view.
     */
    override fun updateVisibility() {
        if (!isShown()) {
            container?.visibility = View.GONE
        } else {
            container?.visibility = View.VISIBLE
        }
    }

    override fun updateNewBadge() {
        if (container == null || !isShown()) return

        val newBadge = container.findViewById<AppCompatTextView>(R.id.TextView_springboard_new)
        // This runs only when the item is shown, and then always hides the badge.
        newBadge.visibility = View.GONE
    }

    override fun updateSubTitle() {
        // This does not consult isShown, so the subtitle is hidden even when the row is hidden.
        if (container == null) return

        val subTitleView = container.findViewById<TextView>(R.id.TextView_sub_title)
        if (subTitleView != null) {
            subTitleView.visibility = View.GONE
        }
    }

    override fun updateLayout() {
        // When the item is shown, the height is set from dp_54 no matter whether Gift is installed
        // or what the free count is.
        if (!isShown()) return

        val resources = PurpleRainApp.getLastInstance().resources
        container.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimension(
                    R.dimen.dp_54
                ).toInt()
            )
    }
}
