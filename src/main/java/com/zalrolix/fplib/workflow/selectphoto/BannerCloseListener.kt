package com.zalrolix.fplib.workflow.selectphoto

import android.view.View
import com.zalrolix.fplib.tools.PreferenceStore

/**
 * Close button of the pre-made books banner: hides the banner and stores the close, which the
 * handlers read before showing the banner again.
 */
class BannerCloseListener(private val banner: View) : View.OnClickListener {
  override fun onClick(v: View?) {
    banner.visibility = View.GONE
    PreferenceStore.instance()
      .putBoolean("premade_books_selectphoto_hasclickclose_instagram", true)
  }
}
