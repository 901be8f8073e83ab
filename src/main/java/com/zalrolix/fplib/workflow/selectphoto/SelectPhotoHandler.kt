/*
 * Base handler for the select-photo screen. createHandler picks an instance per photo source, and
 * bind must then supply the view binding and parent fragment; both are lateinit and throw if read
 * before that. By default the handler hides the banner and reports no premade books, while
 * subclasses override getPremadeCount, hideBanner and onCloseClicked. The two visibility methods
 * act only in the PhotoBooks app. recycleBitmaps frees the two cached bitmaps.
 */
package com.zalrolix.fplib.workflow.selectphoto

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import com.alnoro.wrenda.commonlibrary.data.AppInfo
import com.alnoro.wrenda.commonlibrary.model.AppType
import com.zalrolix.fplib.AppContext
import com.zalrolix.fplib.databinding.SelectPhotoBinding
import com.zalrolix.fplib.tools.PreferenceStore
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource

open class SelectPhotoHandler {
  lateinit var binding: SelectPhotoBinding
  lateinit var parent: SelectPhotoMainFragment

  private var cachedBitmap: Bitmap? = null
  private var scaledBitmap: Bitmap? = null
  private var normalizedFrame = NormalizedRect(
    0.4533f,
    0.4379f,
    0.5066f,
    0.4509f
  )
  private var normalizedFrame2 = NormalizedRect(
    0.3883f,
    0.5072f,
    0.5562f,
    0.3284f
  )
  private val showOverlayRatio2 = 4.8686132f
  private val showOverlayRatio = 2.7272727f

  /**
   * Starts off, so updateBannerVisibility keeps the banner gone until setPremadeEnabled(true) is
   * called.
   */
  private var premadeEnabled: Boolean = false

  open fun setPremadeEnabled(enable: Boolean) {
    premadeEnabled = enable
  }

  fun bind(binding: SelectPhotoBinding, parent: SelectPhotoMainFragment) {
    this.binding = binding
    this.parent = parent
  }

  open fun getPremadeEnabled(): Boolean {
    return premadeEnabled
  }

  open fun hideBanner() {
    binding.layoutBanner.visibility = View.GONE
  }

  /**
   * Number of pre-made books offered for this photo source; none by default.
   */
  open fun getPremadeCount(): Int {
    return 0
  }

  /**
   * Update pre-made book promotion visibility
   */
  fun updatePremadeVisibility(view: FrameLayout) {
    // Outside the PhotoBooks app the view's visibility is left unchanged.
    if (AppInfo.getAppName() === AppType.PhotoBooks) {
      // Needs the shared interface and at least one premade book from the subclass; with the base
      // count of 0 the view is hidden.
      if (AppContext.getInstance().selectPhotoCommonInterface != null && getPremadeCount() > 0) {
        view.visibility = View.VISIBLE
      } else {
        view.visibility = View.GONE
      }
    }
  }

  protected open fun onCloseClicked() {}

  fun recycleBitmaps() {
    // Each bitmap is set to null after recycle, so a repeated call does nothing.
    cachedBitmap?.let {
      it.recycle()
      cachedBitmap = null
    }
    scaledBitmap?.let {
      it.recycle()
      scaledBitmap = null
    }
  }

  fun updateBannerVisibility() {
    val banner = binding.layoutBanner
    if (AppInfo.getAppName() === AppType.PhotoBooks) {
      val clickClose = PreferenceStore.instance()
        .getBoolean("premade_books_selectphoto_hasclickclose_instagram", false)
      // Example: premade enabled, not in add-pages mode, always-show false and stored close true
      // gives GONE. The same case with close false and shouldShowBanner true gives VISIBLE.
      if (!getPremadeEnabled() || parent.isAddPagesMode) {
        banner.visibility = View.GONE
      } else {
        if (AppContext.getInstance().selectPhotoCommonInterface != null && AppContext.getInstance().selectPhotoCommonInterface.shouldAlwaysShowBanner()) {
          banner.visibility = View.VISIBLE
        } else {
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
        // The premade banner is refreshed only on this path; when the banner is hidden above, it
        // keeps its previous visibility.
        val bannerPremade = binding.layoutBannerPremade
        updatePremadeVisibility(bannerPremade)
      }
    }
  }

  companion object Factory {
    /**
     * Make a handler for the specified photo source.
     *
     * @param source  The selected photo source.
     *
     * @return        A photo source handler.
     */
    fun createHandler(source: PhotoSource): SelectPhotoHandler {
      // The when is used as a value with no else branch, so it compiles only while every
      // PhotoSource value is listed.
      return when (source) {
        PhotoSource.Unknown -> SelectPhotoHandler()
        PhotoSource.Local -> LocalHandler()
        PhotoSource.Instagram -> InstagramHandler()
        PhotoSource.Facebook -> FacebookHandler()
        PhotoSource.Picasa -> PicasaHandler()
        PhotoSource.Dropbox, PhotoSource.DropboxListAll -> PaymentManager()
        PhotoSource.OneDrive -> OneDriveHandler()
        PhotoSource.GoogleDrive -> GoogleDriveHandler()
        PhotoSource.FreePrints -> FreePrintsHandler()
        PhotoSource.RecentPhotos -> RecentPhotosHandler()
        PhotoSource.SnapFish -> SnapFishHandler()
      }
    }
  }
}
