/*
 * Null-tolerant helpers that set visibility on several views at once, plus a Boolean-to-visibility
 * mapping.
 */
package com.zalrolix.devicedata

import android.view.View

fun makeViewsGone(vararg views: View?) {
  for (view in views) {
    view?.visibility = View.GONE
  }
}

fun makeViewsVisible(vararg views: View?) {
  for (view in views) {
    view?.visibility = View.VISIBLE
  }
}

fun Boolean.toVisibility(gone: Boolean = true) = if (this) {
  View.VISIBLE
} else {
  // false gives GONE by default, or INVISIBLE when gone is passed as false.
  if (gone) View.GONE else View.INVISIBLE
}
