/*
 * Forwards a click to onThrottledClick only when more than intervalMs has passed since the last
 * forwarded click.
 */
package com.zalrolix.devicedata

import android.view.View
import java.util.Calendar

abstract class ThrottledClickListener constructor(private val intervalMs: Int = 3000) : View.OnClickListener {
  private var lastClickTime: Long = 0

  override fun onClick(v: View) {
    val clickTime = Calendar.getInstance().timeInMillis
    // The comparison is strict and ignored clicks leave the timer alone: with 3000, clicks at
    // 10000, 12500 and 13000 ms forward only the first.
    if (clickTime - lastClickTime > intervalMs) {
      lastClickTime = clickTime
      onThrottledClick(v)
    }
  }

  protected abstract fun onThrottledClick(v: View)
}
