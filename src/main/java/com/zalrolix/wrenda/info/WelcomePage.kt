/*
 * Bundles portrait and landscape page data with a local flag and optional drawable resource ids
 * that default to zero.
 */
package com.zalrolix.wrenda.info

class WelcomePage(
    var portrait: WelcomeInfo.PageBean,
    var landscape: WelcomeInfo.PageBean,
    var local: Boolean = false,
    var drawableResId: Int = 0,
    var drawableLandResId: Int = 0
)
