/*
 * Specializes the select-photo handler so its premade count comes from the shared select-photo
 * interface. In the PhotoBooks app its hideBanner override does not simply hide the banner. It
 * decides visibility from the premade flag, add-pages mode, the interface's banner queries and a
 * stored close flag, then refreshes the premade banner through the base class. It also wires both
 * close buttons, styles the title and sets the description. bind must already have set binding and
 * parent.
 */
package com.zalrolix.fplib.workflow.selectphoto

import android.view.View
import com.alnoro.wrenda.commonlibrary.data.AppInfo
import com.alnoro.wrenda.commonlibrary.model.AppType
import com.zalrolix.fplib.AppContext
import com.zalrolix.fplib.R
import com.zalrolix.fplib.ResourceUtils
import com.zalrolix.fplib.tools.PreferenceStore

class FreePrintsHandler : SelectPhotoHandler() {
  override fun getPremadeCount(): Int {
    val ac = AppContext.getInstance()
    val custom = ac.selectPhotoCommonInterface
    return custom.getPremadeBookCount()
  }

  override fun hideBanner() {
    if (AppInfo.getAppName() === AppType.PhotoBooks) {
      val banner = binding.layoutBanner
      val clickClose = PreferenceStore.instance()
        .getBoolean("premade_books_selectphoto_hasclickclose_instagram", false)

      // Premade disabled or add-pages mode hides the banner and skips the premade banner refresh.
      if (!getPremadeEnabled() || parent.isAddPagesMode) {
        banner.visibility = View.GONE
      } else {
        // A true shouldAlwaysShowBanner shows the banner even after the close preference was
        // stored as true.
        if (AppContext.getInstance().selectPhotoCommonInterface != null && AppContext.getInstance().selectPhotoCommonInterface.shouldAlwaysShowBanner()) {
          banner.visibility = View.VISIBLE
        } else {
          // Once the stored close flag is true, the banner stays gone unless the always-show query
          // holds.
          if (!clickClose) {
            if (AppContext.getInstance().selectPhotoCommonInterface != null && AppContext.getInstance().selectPhotoCommonInterface.shouldShowBanner()) {
              banner.visibility = View.VISIBLE
            } else {
              banner.visibility = View.GONE
            }
          } else {
            banner.visibility = View.GONE
          }
        }
        val bannerPremade = binding.layoutBannerPremade
        updatePremadeVisibility(bannerPremade)
      }
      // Both close listeners and the text setup run in the PhotoBooks app whichever visibility was
      // chosen above.
      val closeButton = binding.bannerCloseButton
      closeButton.setOnClickListener(BannerCloseListener(banner))
      val custom = AppContext.getInstance()
      if (custom.selectPhotoCommonInterface != null) {
        val title = binding.titleText
        val typeface = custom.selectPhotoCommonInterface.getTypeface(parent.activity, 3)
        title.typeface = typeface
      }
      val desc = binding.descriptionText
      desc.text = ResourceUtils.getString(R.string.banner_description)
      val premadeCloseButton = binding.premadeCloseButton
      // Closing the premade banner is delegated to onCloseClicked, which does nothing in the base
      // class.
      premadeCloseButton.setOnClickListener {
        onCloseClicked()
      }
    }
  }
}
