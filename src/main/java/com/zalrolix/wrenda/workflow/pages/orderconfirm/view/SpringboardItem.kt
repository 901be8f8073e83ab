/*
 * Declares the four update calls and the key and tag properties shared by the FP, FC and Gift
 * springboard entries. SpringboardItemUtils turns clickedKey into a stored click flag and tag into
 * a free count.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.tools.AppPreferences

// 允许控制开关的项目 implemented by FpSpringboardItem & FcSpringboardItem & GiftSpringboardItem
interface SpringboardItem {
    fun updateNewBadge()
    fun updateVisibility()
    fun updateLayout()
    fun updateSubTitle()
    val clickedKey: String
    val tag: String

    object SpringboardItemUtils {
        fun isItemClicked(item: SpringboardItem): Boolean {
            // A key that was never stored reads as false, so an item counts as not clicked by
            // default.
            return AppPreferences.instance().getBoolean(item.clickedKey, false)
        }

        fun getFreeCount(item: SpringboardItem): Int {
            // The count is looked up by tag, so items with the same tag share one count.
            return AccountManager.getAppFreeCount(item.tag)
        }
    }
}
