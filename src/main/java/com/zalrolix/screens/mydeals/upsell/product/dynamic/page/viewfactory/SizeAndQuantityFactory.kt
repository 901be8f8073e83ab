/*
 * Builds a SizeAndQuantityView from the sizes of the first SKU in the current product info, then
 * links size choice and quantity to the hosting fragment and its view model. bind builds the size
 * list, adds per-size layout JSON when item_unit_type is "image", gives the list and product names
 * to the view, and then binds size, quantity or both according to the view's mode. createView sets
 * the view field before calling bind, and bind depends on that field. layoutParams rebuilds the
 * size list to choose a height.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.image.ImageShapeUtils
import com.zalrolix.devicedata.toVisibility
import com.zalrolix.screens.mydeals.upsell.SizeInfo
import com.zalrolix.screens.mydeals.upsell.SizeInfo.SizeInfoMode
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateConfig.TemplateData
import com.zalrolix.views.pcuview.ItemLayout
import com.zalrolix.views.pcuview.PcuItemGroup
import com.zalrolix.views.pcuview.ProductNames
import com.zalrolix.views.pcuview.SizeAndQuantityView
import com.zalrolix.views.pcuview.SizeAndQuantityView.SizeAndQuantityMode

class SizeAndQuantityFactory(properties: ViewFactory.Properties) : ViewFactory(properties) {
    /**
     * Set only in createView, and read by bind and its helpers, so calling bind first throws on
     * the uninitialised lateinit.
     */
    lateinit var sizeAndQuantityView: SizeAndQuantityView

    override fun createView(viewModel: Any?, container: LinearLayout): View {
        sizeAndQuantityView = SizeAndQuantityView(fragment().activity)
        bind()
        return sizeAndQuantityView
    }
    private fun bindQty() {
        val qty = sizeAndQuantityView.binding.qty.apply {
            // The qty view is given to the fragment first; after that its enabled state and count
            // follow the view model's LiveData for the fragment's lifecycle.
            fragment().attachQtyView(this)
        }
        pcuViewModel().qtyEnabled.observe(fragment()) {
            qty.isEnabled = it
        }
        pcuViewModel().qtyCount.observe(fragment()) {
            qty.setQty(it)
        }
    }

    private fun bindSize(fragment: DynamicFragment) {
        val size = sizeAndQuantityView.binding.size
        val sizeInfos = getSizeInfos()
        if (sizeInfos.isNotEmpty()) {
            val dynamicSKU = fragment.sku
            // If the fragment's current SKU is not among the sizes, indexOfFirst gives -1, and
            // that -1 is passed on to setChecked.
            val selectedPosition = sizeInfos.indexOfFirst { skuItem ->
                dynamicSKU.skuId == skuItem.skuId
            }
            size.setSelectChangedListener(object : ItemLayout.OnSelectChangedListener {
                override fun onSelectChanged(selectedItem: SizeInfo) {
                    fragment.onSizeSelected(selectedItem.sizeKey, selectedItem.label, selectedItem.skuId)
                }
            })
            size.setChecked(selectedPosition)
        }
    }

    /**
     * Only the first SKU's sizes are read, so no SKUs or null sizes give an empty list. The same
     * SizeInfo objects from productInfo are changed in place and returned, and each call sets
     * their mode again from the current add-another state.
     */
    private fun getSizeInfos(): ArrayList<SizeInfo> {
        val sizeInfos = ArrayList<SizeInfo>()
        val productInfo = MDUpsellManager.getInstance().productInfo
        productInfo.skus.firstOrNull()?.sizes?.forEach { sizeInfo ->
            sizeInfo.apply {
                // a price of Double.MIN_VALUE means the size has no price to show
                setVisibility((price != Double.MIN_VALUE).toVisibility())
                setMode(
                    if (DynamicPCUManager.getInstance().isAddAnotherMode()) SizeInfoMode.ADD_ANOTHER else SizeInfoMode.NORMAL
                )
                sizeInfos.add(this)
            }
        }
        return sizeInfos
    }

    private fun productNames(): PcuItemGroup {
        // When there is no dynamic PCU, the group is returned without product names.
        val dynamicPCU = DynamicPCUManager.getInstance().getDynamicPCU()
        return PcuItemGroup().apply {
            dynamicPCU?.let {
                this.productNames = ProductNames(it.productName, it.productNamePlural)
            }
        }
    }

    override fun layoutParams(): LinearLayout.LayoutParams {
        return super.layoutParams().apply {
            // A WRAP_CONTENT height is replaced by 40 dp when the first size has no price and by
            // 50 dp otherwise. With no sizes, it stays WRAP_CONTENT.
            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                getSizeInfos().firstOrNull()?.let {
                    height = if (it.price == Double.MIN_VALUE) {
                        DeviceUtils.dp2px(40f)
                    } else {
                        DeviceUtils.dp2px(50f)
                    }
                }

            }
        }
    }

    override fun bind() {
        val sizeInfos = getSizeInfos()


        // A null json gives a null item, so no layouts are added.
        val item = json?.optString("item_unit_type")
        if (item == "image") {
            addLayouts(sizeInfos, templateData)
        }
        val productNames = productNames()
        sizeAndQuantityView.setData(sizeInfos, productNames, templateData)

        // ITEM binds size only, QTY binds quantity only, and ITEM_QTY binds quantity and then
        // size. Other modes bind nothing.
        when (sizeAndQuantityView.mode) {
            SizeAndQuantityMode.ITEM -> bindSize(fragment())

            SizeAndQuantityMode.QTY -> bindQty()

            SizeAndQuantityMode.ITEM_QTY -> {
                bindQty()
                bindSize(fragment())
            }

            else -> {}
        }
    }

    /**
     * Gives each size a json taken from templateData under list, then the size key, then layouts.
     */
    private fun addLayouts(sizeInfos: List<SizeInfo>, templateData: TemplateData?) {
        val instance = DynamicPCUManager.getInstance()
        val allDynamicTemplate = instance.getAllTemplates()


        val cartItem = DynamicItemManager.getInstance().getItem(fragment().itemId)

        val template = DynamicPCUManager.getInstance().getTemplate(fragment().itemId)
        val secondTemplate = DynamicPCUManager.getInstance().getLayout(cartItem.templateId, cartItem.layoutId)

        sizeInfos.forEach {
            val key =
                "${template.id}--${it.sizeKey}"
            val dynamicTemplate = allDynamicTemplate[key]
            // A shape-based layout needs a selected cart item, whose image width and height choose
            // the layout by shape. Otherwise the template's default layout key is used.
            val layoutKey = if (secondTemplate.isShapeBased() && fragment().selectedCartItem != null) {
                dynamicTemplate?.getLayoutForShape(
                    ImageShapeUtils.getImageShape(
                        fragment().selectedCartItem!!.imageWidth,
                        fragment().selectedCartItem!!.imageHeight
                    )
                )?.key
            } else {
                dynamicTemplate?.defaultLayoutKey
            }
            // A null or empty layout key leaves json as it was, and because the SizeInfo objects
            // are shared, that can be a value from an earlier bind.
            if (!layoutKey.isNullOrEmpty()) {
                it.json =
                    templateData?.json?.optJSONObject("list")?.optJSONObject(it.sizeKey)
                        ?.optJSONObject("layouts")?.optJSONObject(layoutKey)
            }
            // fall back to a layout of this size that has an image
            if (it.json == null) {
                // The loop does not stop at a match, so the last layout in key order that has an
                // image_url wins.
                templateData?.json?.optJSONObject("list")?.optJSONObject(it.sizeKey)
                    ?.optJSONObject("layouts")?.let { layouts ->
                        layouts.keys().forEach { key ->
                            val layout = layouts.optJSONObject(key)
                            if (layout != null && layout.opt("image_url") != null) {
                                it.json = layout
                            }
                        }
                    }
            }
        }
    }
}
