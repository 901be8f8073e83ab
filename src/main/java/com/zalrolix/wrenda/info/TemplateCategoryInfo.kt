/*
 * Holds one template category with its name, a selection flag, all its templates and those usable
 * by the book. Both lists start empty, and nothing here keeps filterTemplates a subset of
 * templates.
 */
package com.zalrolix.wrenda.info

/**
 * A layout template category of the cover screen, with the templates it holds; filterTemplates
 * are those of them the book can use.
 */
class TemplateCategoryInfo {
    var name: String = ""
    var isSelect: Boolean = false
    var templates: List<TemplateItem> = emptyList()
    var filterTemplates: List<TemplateItem> = emptyList()

    class TemplateItem {
        var id: Int = 0
    }
}
