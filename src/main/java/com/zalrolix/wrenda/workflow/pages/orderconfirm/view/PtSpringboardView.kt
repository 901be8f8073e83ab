/*
 * Drives a PT link row in a springboard container, following the same pattern as the Ink row.
 * Visibility follows shouldShowPtInDrawer. The badge and height depend on PT purchases, whether
 * the PT app is installed, earlier clicks and the free count. Every check reads shared global
 * state on each call. getContainer is protected, so outside code cannot reach the container
 * through it.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.info.DeveloperPreference
import com.zalrolix.wrenda.info.FPABTestNormal
import com.zalrolix.wrenda.tools.PageViewUtils
import com.zalrolix.wrendafr.R

/**
 * Springboard item linking to PT, shown in the drawer.
 */
open class PtSpringboardView(container: ViewGroup) : SpringboardItem {

    private val container: ViewGroup = container

    protected fun getContainer() = container

    open fun isClicked(): Boolean {
        return SpringboardItem.SpringboardItemUtils.isItemClicked(this)
    }

    open fun getFreeCount(): Int {
        return SpringboardItem.SpringboardItemUtils.getFreeCount(this)
    }

    open fun isPtInstalled(): Boolean {
        return PageViewUtils.isPTInstalled(container.context)
    }

    override val tag: String
        get() = "pt"

    override val clickedKey: String
        get() = "key_clicked_pt"

    override fun updateSubTitle() {
        // The sub-title is left as it is for this item.
        container?.run {
            if (!shouldShowPtInDrawer()) return
        }
    }

    override fun updateNewBadge() {
        container?.run {
            if (!shouldShowPtInDrawer()) return

            val newLabel = findViewById<AppCompatTextView>(R.id.TextView_springboard_new);
            // The nested checks keep the Ink row's priority: a PT purchase, an installed PT app or
            // an earlier click hides the badge, and otherwise it shows.
            if (AccountManager.isUserBuyOnPT()) {
                newLabel.visibility = View.GONE
            } else {
                if (isPtInstalled()) {
                    newLabel.visibility = View.GONE
                } else {
                    if (isClicked()) {
                        newLabel.visibility = View.GONE
                    } else {
                        newLabel.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun updateLayout() {
        container?.run {
            if (!shouldShowPtInDrawer()) return

            // Unlike the Ink row, a missing app makes the row tall. Not installed gives dp_70
            // regardless of free count, installed with a free count of 1 gives dp_70, and
            // installed with 0 gives dp_54.
            if (!isPtInstalled()) {
                container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    PurpleRainApp.getLastInstance().resources.getDimension(R.dimen.dp_70).toInt())
            } else {
                if (getFreeCount() > 0) {
                    container.layoutParams =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            PurpleRainApp.getLastInstance().resources.getDimension(R.dimen.dp_70).toInt())
                } else {
                    container.layoutParams =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            PurpleRainApp.getLastInstance().resources.getDimension(R.dimen.dp_54).toInt())
                }
            }
        }
    }

    override fun updateVisibility() {
        // This runs first in refresh and is the only update that acts on a hidden row.
        container ?: return

        if (shouldShowPtInDrawer()) {
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }

    open fun shouldShowPtInDrawer(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            return false
        }

        val abTestModel = FPABTestNormal.getABTestModel("springboard_2002")
        // There is no region check here. The row needs the drawer preference and login, and an
        // ab_result of "B" hides it.
        return (if (abTestModel == null) {
            (DeveloperPreference.showPTLinkInDrawer() && AccountManager.hasLogin())
        } else {
            (("B" != abTestModel.ab_result) && DeveloperPreference.showPTLinkInDrawer() && AccountManager.hasLogin())
        })
    }
}
