/*
 * Supplies an empty Space view that is always full width and 28 dp tall.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils

class SpaceFactory(properties: ViewFactory.Properties) : ViewFactory(properties) {
    lateinit var spaceView: Space
    override fun createView(viewModel: Any?, container: LinearLayout): View {
        spaceView = Space(fragment().requireActivity())
        bind()
        return spaceView
    }
    /**
     * super.layoutParams() is never called, so none of the base params apply to this view.
     */
    override fun layoutParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(28f))
    }
}
