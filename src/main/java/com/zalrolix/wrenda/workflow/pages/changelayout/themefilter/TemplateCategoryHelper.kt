/*
 * Holds the template categories parsed from JSON in a MutableLiveData and matches categories and
 * layout templates against each other by numeric template id. filterCategoriesByIds keeps the
 * categories that share at least one template with a given layout list. filterLayoutTemplates
 * keeps the layout templates that belong to one category.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout.themefilter

import androidx.lifecycle.MutableLiveData as u
import com.google.gson.reflect.TypeToken
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder
import com.zalrolix.wrenda.info.TemplateCategoryInfo
import com.zalrolix.wrenda.mode.LayoutTemplate
import org.json.JSONArray

object TemplateCategoryHelper {
    /**
     * Starts out holding an empty list, before any categories are loaded.
     */
    val categories = u(emptyList<TemplateCategoryInfo>())

    private class CategoryListTypeToken : TypeToken<List<TemplateCategoryInfo>>()

    fun loadCategories(json: JSONArray?) {
        // A null array, or a null parse result at the next step, leaves the current value in
        // place.
        json ?: return

        val type = CategoryListTypeToken().type
        val categoryList = GsonHolder.getGsonInstance().fromJson<List<TemplateCategoryInfo>>(json.toString(), type)
        categoryList?.let { categories.a(it) }
    }

    fun filterCategoriesByIds(
        list: List<TemplateCategoryInfo>,
        listLayoutTemplate: ArrayList<LayoutTemplate>
    ): List<TemplateCategoryInfo> {
        // 获取所有模板的ID列表
        val templateIds = listLayoutTemplate.map { it.templateId.toInt() }
        val filterCategories = list.map { category ->
            val filterTemplates = category.templates.filter { template ->
                templateIds.contains(template.id)
            }
            // apply sets filterTemplates on the caller's own category objects, so the input list
            // is changed along with the returned one.
            category.apply { this.filterTemplates = filterTemplates }
        }

        // 返回包含符合条件模板的分类列表
        return filterCategories.filter { it.filterTemplates.isNotEmpty() }
    }

    fun filterLayoutTemplates(templateCategoryInfo: TemplateCategoryInfo, list: ArrayList<LayoutTemplate>): ArrayList<LayoutTemplate> {
        val filteredList = ArrayList<LayoutTemplate>()
        val templates = templateCategoryInfo.templates
        // A category with a null or empty template list matches everything, so the whole input
        // list is copied.
        if (!templates.isNullOrEmpty()) {
            // 获取模板分类中所有模板的 ID 列表
            val templateIds = templates.map { it.id }

            // 筛选出与模板分类中的模板 ID 一致的布局模板
            filteredList.addAll(list.filter { template ->
                templateIds.contains(template.templateId.toInt())
            })
        } else {
            // 如果模板分类中的模板为空，返回全部布局模板
            filteredList.addAll(list)
        }

        // A new list is returned even when every item passes, so the caller's list is never
        // shared.
        return filteredList
    }
}
