/*
 * Narrows the PT drawer row for the orders list. It shows only for logged-in users whom
 * AccountManager flags as new to PT, under the my-order preference. When shown, it always hides
 * the badge and sub-title and uses the dp_54 height. This differs from the parent, which leaves
 * the sub-title alone and can use dp_70.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.info.DeveloperPreference
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrendafr.R

/**
 * PT springboard item shown with the user's orders.
 */
class PtMyOrderSpringboardView(
    sbView: ViewGroup,
) : PtSpringboardView(sbView) {

    override fun updateNewBadge() {
        getContainer()?.run {
            // Every update here returns early when the row is hidden, so only updateVisibility
            // changes a hidden row.
            if (!shouldShowPtInDrawer()) return

            val newLabel = findViewById<AppCompatTextView>(R.id.TextView_springboard_new);
            newLabel.visibility = View.GONE
        }
    }

    override fun updateSubTitle() {
        getContainer()?.run {
            if (!shouldShowPtInDrawer()) return

            val textSubTitle = findViewById<TextView>(R.id.TextView_sub_title);
            textSubTitle?.run {
                visibility = View.GONE
            }
        }
    }

    override fun updateLayout() {
        getContainer()?.run {
            if (!shouldShowPtInDrawer()) return

            // The height is fixed, because install state and free count are not consulted here.
            getContainer().layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    PurpleRainApp.getLastInstance().resources.getDimension(R.dimen.dp_54).toInt())
        }
    }

    override fun updateVisibility() {
        getContainer() ?: return

        if (shouldShowPtInDrawer()) {
            getContainer().visibility = View.VISIBLE
        } else {
            getContainer().visibility = View.GONE
        }
    }

    override fun shouldShowPtInDrawer(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            return false
        }

        val abTestModel = FPABTestNormal.getABTestModel("springboard_2002")
        // Unlike the Ink checks, there is no US region test. For example, a logged-in user new to
        // PT, with the preference on and no A/B model, sees the row in any region.
        return (if (abTestModel == null) {
            (DeveloperPreference.showPTLinkInMyOrder() && AccountManager.hasLogin() && AccountManager.isNewToPT())
        } else {
            (("B" != abTestModel.ab_result) && DeveloperPreference.showPTLinkInMyOrder() && AccountManager.hasLogin() && AccountManager.isNewToPT())
        })
    }
}
