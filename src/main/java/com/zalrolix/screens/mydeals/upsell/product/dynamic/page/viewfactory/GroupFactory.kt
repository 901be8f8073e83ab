/*
 * Stacks the views of a list of child factories, in list order, in a vertical LinearLayout, with
 * an 8 dp spacer between neighbours, and passes bind on to each child.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils

class GroupFactory(private val childFactories: List<ViewFactory>, properties: ViewFactory.Properties) : ViewFactory(properties) {
    private lateinit var root: LinearLayout
    override fun createView(viewModel: Any?, container: LinearLayout): View {
        // A new root is made on every call, so the field keeps only the latest one; children get
        // the outer container, not root.
        root = LinearLayout(fragment().requireContext())
        root.orientation = LinearLayout.VERTICAL
        childFactories.forEachIndexed { i, it ->
            root.addView(it.createView(viewModel, container), it.layoutParams())
            // spacer between children, not after the last one
            if (i != childFactories.size -1) {
                // With three children this adds two spacers, and a single child gets none.
                root.addView(Space(fragment().requireContext()), ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(8f))
            }
        }
        return root
    }

    override fun bind() {
        childFactories.forEach {
            try {
                // A child's exception is swallowed here, so later children still bind.
                it.bind()
            } catch (e: Exception) {
                // a child that fails to bind must not stop the others
            }
        }
    }

    override fun layoutParams(): LinearLayout.LayoutParams {
        return super.layoutParams().apply {
            // Height is forced to WRAP_CONTENT so the group takes the height of its stacked
            // children.
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
