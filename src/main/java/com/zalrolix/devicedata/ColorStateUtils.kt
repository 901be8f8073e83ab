package com.zalrolix.devicedata

import android.content.res.ColorStateList

/**
 * Create a color state list
 *
 * @param selected  The color for the enabled state.
 * @param normal    The color for all other states.
 */
fun createColorStateList(selected: Int, normal: Int): ColorStateList {
  val colors = intArrayOf(selected, normal)
  // ColorStateList uses the first state set that matches, and the empty set matches any state, so
  // it must stay last.
  val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())
  return ColorStateList(states, colors)
}
