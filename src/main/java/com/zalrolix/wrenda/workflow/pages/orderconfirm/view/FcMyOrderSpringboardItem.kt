/*
 * Adapts the FC springboard entry for the my-order list. The stricter isShown override adds the
 * my-order developer switch and the new-to-FC account check. Every update method here calls that
 * override, so each one re-reads sweepstakes, A/B and account state itself and they can run in any
 * order. In this list the new badge is always hidden, the subtitle stays GONE and the row height
 * is fixed at the dp_54 dimension. Passing a null view to the constructor throws
 * NullPointerException at the `!!`.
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

// FC的Item实现, myOrder的列表
class FcMyOrderSpringboardItem(sbView: ViewGroup?) : FcSpringboardItem(sbView!!) {

    /**
     * An active sweepstakes hides the item before any other check. With no A/B model, the four
     * conditions decide alone. With a model, an ab_result of "B" hides the item, and any other
     * value falls through to the same four conditions.
     */
    override fun isShown(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            // 有正在进行的sweepstakes drawer item
            return false
        }

        val test = FPABTestNormal.getABTestModel("springboard_2002")
        return if (test == null) {
            DeveloperPreference.showFCLinkInMyOrder() && AppStrings.isUK() && AccountManager.hasLogin() && AccountManager.isNewToFC()
        } else {
            "B" != test.ab_result && DeveloperPreference.showFCLinkInMyOrder() && AppStrings.isUK() && AccountManager.hasLogin() && AccountManager.isNewToFC()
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
     * Unlike the base class, this does not consult isShown, so the badge is hidden even while the
     * row itself is GONE.
     */
    override fun updateNewBadge() {
        if (container == null) return

        val newBadge = container.findViewById<View>(R.id.TextView_springboard_new)
        newBadge.visibility = View.GONE
    }

    override fun updateSubTitle() {
        if (container == null || !isShown()) return

        val subTitleView = container.findViewById<AppCompatTextView>(R.id.TextView_sub_title) ?: return
        // The subtitle is kept hidden here, but its text below is still rebuilt from the current
        // free count.
        subTitleView.visibility = View.GONE

        val appPacksText = if (freeCount > 1)
            AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
        else
            AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
        // Example: freeCount 3 gives "3 " plus the plural string. Counts of 1 and 0 both give the
        // singular one, because only counts above 1 pick the plural.
        subTitleView.text = TextUtils.concat(freeCount.toString(), " ", appPacksText).toString()
    }

    /**
     * When the item is shown, the height comes from the dp_54 dimension resource, truncated to
     * whole pixels by toInt.
     */
    override fun updateLayout() {
        if (!isShown()) return

        val resources = PurpleRainApp.getLastInstance().resources
        container?.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimension(
                    R.dimen.dp_54
                ).toInt()
            )
    }

}
