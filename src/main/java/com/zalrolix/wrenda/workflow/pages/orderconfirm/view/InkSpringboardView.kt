/*
 * Drives an Ink link row inside a springboard container: whether the row appears, whether its new
 * badge and sub-title show, and how tall it is. Each decision reads global state at call time, so
 * nothing is cached between refreshes: the sweepstakes helper, the A/B test model, developer
 * preferences, region, login and account flags, and whether Ink is installed.
 * SpringboardUpdater.refresh calls updateVisibility first, and the remaining update methods return
 * early when shouldShowInDrawer is false. Subclasses override these methods to change both the
 * rule and the look.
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
import com.zalrolix.wrenda.tools.PageViewUtils
import com.zalrolix.wrendafr.R

/**
 * Springboard item linking to Ink, shown in the drawer.
 */
open class InkSpringboardView(container: ViewGroup) : SpringboardItem {

    private val container: ViewGroup = container

    public fun getContainer() = container

    open fun isClicked(): Boolean {
        return SpringboardItem.SpringboardItemUtils.isItemClicked(this)
    }

    open fun getFreeCount(): Int {
        return SpringboardItem.SpringboardItemUtils.getFreeCount(this)
    }

    open fun isInkInstalled(): Boolean {
        return PageViewUtils.isInkUSInstalled(container.context)
    }

    override val tag: String
        get() = "ink"

    override val clickedKey: String
        get() = "key_clicked_ink"

    override fun updateSubTitle() {
        container?.run {
            if (!shouldShowInDrawer()) return

            val textSubTitle = findViewById<TextView>(R.id.TextView_sub_title);
            textSubTitle?.run {
                // The sub-title depends only on isNewToInk, not on install state or earlier
                // clicks.
                visibility = if (AccountManager.isNewToInk())
                    View.VISIBLE
                else
                    View.GONE
            }
        }
    }

    override fun updateNewBadge() {
        container?.run {
            if (!shouldShowInDrawer()) return

            val newLabel = findViewById<AppCompatTextView>(R.id.TextView_springboard_new);
                // Checked in order: a purchase on Ink, an installed Ink app or an earlier click
                // each hide the badge. It shows only when none of them holds.
                if (AccountManager.isUserBuyOnInk()) {
                    newLabel.visibility = View.GONE
                } else if (isInkInstalled()) {
                    newLabel.visibility = View.GONE
                } else if (isClicked()) {
                    newLabel.visibility = View.GONE
                } else {
                    newLabel.visibility = View.VISIBLE
                }
            }
        }

    override fun updateLayout() {
        container?.run {
            if (!shouldShowInDrawer()) return

            var currentAct = PurpleRainApp.getLastInstance()
            var resources = currentAct.resources
            // Example: Ink installed with a free count of 3 gives the dp_70 height. Installed with
            // a count of 0, or not installed at all, gives dp_54.
            container.layoutParams = if (isInkInstalled() && getFreeCount() > 0) {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_70).toInt())

            } else {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp_54).toInt())
            }
        }
    }

    override fun updateVisibility() {
        container ?: return

        // This is the only update that still acts when the row should not show, setting it to
        // GONE.
        if (shouldShowInDrawer()) {
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }

    open fun shouldShowInDrawer(): Boolean {
        if (SweepstakesDrawerHelper.instance.showSweepstakes) {
            return false
        }

        val abTestModel = FPABTestNormal.getABTestModel("springboard_2002")
        // With no A/B model, the result rests on the drawer preference, the US region and login.
        // With a model, an ab_result of "B" hides the row even if those all hold.
        return (if (abTestModel == null) {
            (DeveloperPreference.showInkLinkInDrawer() && AppStrings.isUS() && AccountManager.hasLogin())
        } else {
            (("B" != abTestModel.ab_result) && DeveloperPreference.showInkLinkInDrawer() && AppStrings.isUS() && AccountManager.hasLogin())
        })
    }
}
