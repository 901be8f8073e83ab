/*
 * Keeps one shared, mutable set of third-party sign-in settings that a JSON config can overwrite
 * in place. getInfo returns the same ThirdPartInfo object that parseConfig edits, so a caller
 * holding that reference sees later changes without asking again. The JSON should be parsed before
 * buttons are laid out from getInfo. Keys missing from the JSON leave the current values
 * untouched.
 */
package com.zalrolix.wrenda.workflow.pages.account

import org.json.JSONObject

object ThirdPartConfig {

    @JvmField
    val instance: ThirdPartConfig = this

    /** The name the preference loader calls the parser under. */
    object Companion {
        @JvmStatic
        fun parseConfig(config: JSONObject?) = ThirdPartConfig.parseConfig(config)
    }

    /**
     * The defaults hide nothing, show both Google and Facebook, and order the buttons Facebook
     * first, then Google.
     */
    private val defaultInfo = ThirdPartInfo(false, true, true,
        arrayListOf("facebook", "google"))

    fun getInfo(): ThirdPartInfo = defaultInfo

    /**
     * A null config returns at once and leaves every value as it was.
     */
    fun parseConfig(config: JSONObject?) {
        if (config == null) {
            return
        }

        try {
            if (config.has("google_sign_in_switch")) {
                // Only the integer 1 shows the button. Any other value, such as 0 or 2, hides it.
                defaultInfo.isGoogleShow = config.optInt("google_sign_in_switch") == 1
            }
            if (config.has("facebook_sign_in_switch")) {
                defaultInfo.isFacebookShow = config.optInt("facebook_sign_in_switch") == 1
            }
            if (config.has("third_part_login_btn_sort")) {
                // If the key holds something other than an array, getJSONArray throws before clear
                // runs. The catch then keeps the old order, while switch values already set above
                // still apply.
                val jsonArray = config.getJSONArray("third_part_login_btn_sort")
                // The list is cleared before it is filled, so the JSON array replaces the order
                // instead of adding to it. An empty array leaves listSort empty.
                defaultInfo.listSort.clear()
                for (i in 0 until jsonArray.length()) {
                    defaultInfo.listSort.add(jsonArray.optString(i))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Equality compares all four fields, and listSort is compared element by element in order.
     * hashCode mixes the same fields with 31, so it stays consistent with equals. For the defaults
     * the result is ((0·31+1)·31+1)·31 + listSort.hashCode() = 992 + listSort.hashCode().
     */
    class ThirdPartInfo(isHideAll: Boolean,
                        isGoogleShow: Boolean,
                        isFacebookShow: Boolean,
                        listSort: ArrayList<String>
    ){
        private val isHideAll: Boolean = isHideAll
        var isGoogleShow : Boolean = isGoogleShow
        var isFacebookShow : Boolean = isFacebookShow
        val listSort : ArrayList<String> = listSort

        override fun equals(other: Any?): Boolean = when{
            this === other -> true
            other !is ThirdPartInfo -> false
            this.isHideAll != other.isHideAll -> false
            this.isGoogleShow != other.isGoogleShow -> false
            this.isFacebookShow != other.isFacebookShow -> false
            this.listSort != other.listSort -> false
            else -> true
        }

        override fun hashCode(): Int {
            var result = if (isHideAll) 1 else 0
            result = 31 * result + (if (isGoogleShow) 1 else 0)
            result = 31 * result + (if (isFacebookShow) 1 else 0)
            result = 31 * result + listSort.hashCode()
            return result
        }

        override fun toString(): String =
            "ThirdPartInfo(isHideAll=$isHideAll, googleShow=$isGoogleShow, " +
                    "faceBookShow=$isFacebookShow, listSort=$listSort)"


    }
}
