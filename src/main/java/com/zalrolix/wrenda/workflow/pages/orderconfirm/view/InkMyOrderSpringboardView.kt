/*
 * Narrows the Ink drawer row for the orders list. It shows only for logged-in US users whom
 * AccountManager still flags as new to Ink orders. When shown, it always hides the new badge and
 * sub-title and uses the dp_54 height, whatever the install state or free count. Each update
 * re-checks shouldShowInDrawer first, so a hidden row keeps its old badge, sub-title and height.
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

/**
 * Ink springboard item shown with the user's orders.
 */
class InkMyOrderSpringboardView(sbView: ViewGroup) : InkSpringboardView(sbView) {

    override fun updateSubTitle() {
        getContainer()?.run {
            // Only visible rows get the sub-title hidden, which matches the early return in the
            // other update methods.
            if (!shouldShowInDrawer()) return

            val textSubTitle = findViewById<TextView>(R.id.TextView_sub_title);
            textSubTitle?.run {
                visibility = View.GONE
            }
        }
    }

    override fun updateNewBadge() {
        getContainer()?.run {
            if (!shouldShowInDrawer()) return

            val newLabel = findViewById<AppCompatTextView>(R.id.TextView_springboard_new);
            newLabel.visibility = View.GONE
        }
    }

    override fun updateLayout() {
        getContainer()?.run {
            if (!shouldShowInDrawer()) return

            var currentAct = PurpleRainApp.getLastInstance()
            var resources = currentAct.resources
            // The height never grows to dp_70 here, because the free count and Ink install state
            // that the parent consults are ignored.
            layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_54).toInt())
        }
    }

    override fun updateVisibility() {
        getContainer() ?: return

        if (shouldShowInDrawer()) {
            getContainer().visibility = View.VISIBLE
        } else {
            getContainer().visibility = View.GONE
        }
    }

    override fun shouldShowInDrawer(): Boolean {
        // A showing sweepstakes overrides every other condition, including the A/B result.
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            return false
        }

        val abTestModel = FPABTestNormal.getABTestModel("springboard_2002")
        // These are the parent's checks with showInkLinkInMyOrder in place of the drawer
        // preference, plus isNewToInkMyOrders. For example, an ab_result of "B" returns false even
        // when every other check passes.
        return (if (abTestModel == null) {
            (DeveloperPreference.showInkLinkInMyOrder() && AppStrings.isUS() && AccountManager.hasLogin() && AccountManager.isNewToInkMyOrders())
        } else {
            (("B" != abTestModel.ab_result) && DeveloperPreference.showInkLinkInMyOrder() && AppStrings.isUS() && AccountManager.hasLogin() && AccountManager.isNewToInkMyOrders())
        })
    }
}
