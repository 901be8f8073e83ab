/*
 * Base class for the parts a dynamic page is built from, plus the switch that picks a concrete
 * factory by a description's "type". create returns SpaceFactory, SizeAndQuantityFactory or
 * GroupFactory, recursing into "children" for groups. Each factory reads its description through
 * json and the shared page state through pcuViewModel(). DynamicFragment calls createView and then
 * layoutParams for every top-level factory.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.PcuViewModel
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateConfig.TemplateData
import org.json.JSONObject

/**
 * Makes one part of a dynamic product page from its description in the template configuration
 * ("type", "height" in dp, "children" for a group) and binds it to the page's state.
 */
abstract class ViewFactory(val properties: Properties) {

    /** What every part of a page is made with: its page, its description and the template's data. */
    class Properties(val fragment: DynamicFragment, val json: JSONObject?, val templateData: TemplateData?)

    /**
     * Nullable in Properties, although create always passes a description.
     */
    val json: JSONObject?
        get() = properties.json

    val templateData: TemplateData?
        get() = properties.templateData

    fun fragment(): DynamicFragment = properties.fragment

    /**
     * The fragment's own view model, so every part of one page shares the same quantity state.
     */
    fun pcuViewModel(): PcuViewModel = properties.fragment.viewModel

    /**
     * DynamicFragment passes its PcuViewModel here, typed loosely as Any?.
     */
    abstract fun createView(viewModel: Any?, container: LinearLayout): View

    /** Shows the page's current state in the view; a part with nothing to show binds nothing. */
    open fun bind() {}

    /** Full width; the description's "height" (dp) or as high as the content. */
    open fun layoutParams(): LinearLayout.LayoutParams {
        // A missing, zero, negative or non-numeric height gives 0.0 and so wraps the content;
        // "height": 48 gives dp2px(48f) pixels.
        val height = json?.optDouble("height", 0.0) ?: 0.0
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (height > 0) DeviceUtils.dp2px(height.toFloat()) else ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        /** The factory of a part's description, or null for a type this app does not know. */
        @JvmStatic
        fun create(fragment: DynamicFragment, json: JSONObject, templateData: TemplateData?): ViewFactory? {
            val properties = Properties(fragment, json, templateData)
            // A missing "type" reads as an empty string and falls through to null.
            return when (json.optString("type")) {
                "space" -> SpaceFactory(properties)
                "size_quantity" -> SizeAndQuantityFactory(properties)
                "group" -> {
                    val children = ArrayList<ViewFactory>()
                    val array = json.optJSONArray("children")
                    // No "children" array means zero passes and an empty group.
                    for (i in 0 until (array?.length() ?: 0)) {
                        // Children of unknown type are dropped; nested groups recurse, and each
                        // child gets its own Properties with the same fragment and template data.
                        array?.optJSONObject(i)?.let { child -> create(fragment, child, templateData)?.let { children.add(it) } }
                    }
                    GroupFactory(children, properties)
                }
                else -> null
            }
        }
    }
}
