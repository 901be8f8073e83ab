/*
 * Resolves, per layout template id, the themes, patterns and colors linked to it, and returns them
 * grouped for display. loadLinkedThemes fills an id-to-names map from JSON and resets the result
 * cache. getLinkedThemeList turns each name into a menu item through DeveloperPreference, orders
 * the items by the app's menu list and caches the result per template id.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout.themefilter

import com.google.gson.reflect.TypeToken
import com.alnoro.wrenda.commonlibrary.tools.GsonHelper
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.info.DeveloperPreference
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2
import org.json.JSONObject

object LinkedThemesHelper {
    /**
     * Maps a template id to its raw linked names; the prefix of each name decides whether it is
     * looked up as a theme, a color or a pattern.
     */
    private val linkedThemeIds = mutableMapOf<String, List<String>>()
    /**
     * Holds resolved and sorted lists keyed by template id, empty ones included, so each id is
     * resolved once per load.
     */
    private val linkedThemesCache = mutableMapOf<String, List<MenuItem2>>()

    /** page 当前的主题 */
    var currentTheme: MenuItem2? = null

    private class LinkedThemesTypeToken : TypeToken<Map<String, List<String>>>()

    fun loadLinkedThemes(json: JSONObject?) {
        json ?: return

        val type = LinkedThemesTypeToken().type
        val loadedThemes = GsonHelper.getGsonInstance().fromJson<Map<String, List<String>>>(json.toString(), type)
        /**
         * A null parse result leaves the old map and the cache untouched. Otherwise the cache is
         * dropped, because its lists were built from the old map.
         */
        if (loadedThemes != null) {
            linkedThemeIds.clear()
            linkedThemeIds.putAll(loadedThemes)
            linkedThemesCache.clear()
        }
    }

    fun getLinkedThemeList(templateId: String, forWrenda: Boolean): List<MenuItem2> {
        if (linkedThemesCache.containsKey(templateId)) {
            Logger.i("LinkedThemesHelper", "getLinkedThemeListFromCache")
            return getCachedThemeList(templateId)
        }

        // An id with no entry is treated like an empty list, and that empty result is cached too.
        val themeNames = linkedThemeIds[templateId] ?: emptyList()
        if (themeNames.isEmpty()) {
            val emptyList = emptyList<MenuItem2>()
            linkedThemesCache[templateId] = emptyList
            return emptyList
        }

        // Names that DeveloperPreference cannot resolve come back null and are dropped by
        // mapNotNull.
        val linkedThemes = themeNames.mapNotNull {
            when {
                it.startsWith("theme_") -> DeveloperPreference.getThemeByName(it)
                it.startsWith("#") -> DeveloperPreference.getColorByName(it)
                else -> DeveloperPreference.getPatternByName(it)
            }
        }.toMutableList()

        val sortedList = sortThemesByType(linkedThemes, forWrenda)
        linkedThemesCache[templateId] = sortedList
        return sortedList
    }

    private fun getCachedThemeList(templateId: String): List<MenuItem2> {
        return linkedThemesCache[templateId] ?: emptyList()
    }

    /**
     * Order comes from the full menu list, not from the input. Items missing from the menu list
     * are dropped, and the result holds themes, then patterns, then colors, each in menu order.
     * For linked names "#c1", "theme_x" and "p1", all present in the menu, the result is theme_x,
     * p1, #c1.
     */
    private fun sortThemesByType(themes: MutableList<MenuItem2>, forWrenda: Boolean): List<MenuItem2> {
        val colorList = mutableListOf<MenuItem2>()
        val patternList = mutableListOf<MenuItem2>()
        val themeList = mutableListOf<MenuItem2>()
        val sortedList = mutableListOf<MenuItem2>()

        val fullMenuList = DeveloperPreference.getMenuList(forWrenda)
        fullMenuList.forEach { menuItem ->
            if (themes.contains(menuItem)) {
                when {
                    menuItem.colorName.startsWith("theme_") -> themeList.add(menuItem)
                    menuItem.colorName.startsWith("#") -> colorList.add(menuItem)
                    else -> patternList.add(menuItem)
                }
            }
        }

        sortedList.addAll(themeList)
        sortedList.addAll(patternList)
        sortedList.addAll(colorList)
        return sortedList
    }
}
