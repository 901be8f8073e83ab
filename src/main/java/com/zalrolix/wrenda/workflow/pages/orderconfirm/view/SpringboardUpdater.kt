/*
 * Runs one springboard item's updates in a fixed order. The item is held in the companion, so
 * every updater refreshes whichever item was passed to the latest create call. Calling refresh
 * before any create throws, because the lateinit is still unset.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view

class SpringboardUpdater {

    companion object {

        lateinit var handler: SpringboardItem

        @JvmStatic
        fun create(handler: SpringboardItem): SpringboardUpdater {
            return SpringboardUpdater.createWithHandler(handler);
        }

        fun createWithHandler(handler: SpringboardItem): SpringboardUpdater {
            this.handler = handler
            return SpringboardUpdater()
        }
    }

    // Applies visibility, badge, sub-title and layout of the current handler.
    fun refresh() {
        handler.updateVisibility()
        handler.updateNewBadge()
        handler.updateSubTitle()
        handler.updateLayout()
    }
}
