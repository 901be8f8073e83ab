/*
 * Shows the first photo book in the cart as a live page preview inside a friend-sharing image,
 * with a send button in the corner. loadBook parses the JSON, picks square or rectangle geometry,
 * sizes the view to the screen and works out a scale from image units to pixels. The send button
 * is added right away. The page preview and the overlay image wait for the image to load in the
 * background, and the load listener then calls back into addPageLayout.
 */
package com.zalrolix.wrenda.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.imageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.assist.FailReason
import com.zalrolix.imageloader.core.ImageLoader
import com.zalrolix.imageloader.core.ImageLoadingListener
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer
import com.zalrolix.views.pcuview.DistortFrameLayout
import com.zalrolix.wrenda.info.SendFriendBookInfo
import com.zalrolix.wrenda.info.SendFriendInfo
import com.zalrolix.wrenda.mode.PBCart
import com.zalrolix.wrenda.mode.PhotoBook
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory

class SendFriendBookView : FrameLayout{
    /**
     * Shared by every background image load that this view starts.
     */
    private val displayOptions = DisplayImageOptions
        .Builder()
        .b(true)
        .c(false)
        .a(ImageScaleType.EXACTLY)
        .a(Bitmap.Config.ARGB_8888)
        .a(SimpleBitmapDisplayer()).a()

    /**
     * Created in loadBook but given a bitmap only when the image arrives, so it must not be read
     * before loadBook runs.
     */
    private lateinit var overlayImageView : AppCompatImageView

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * Needs layoutParams to be set already, as they are once the view is inflated into a parent,
     * and a FragmentActivity context. It returns without adding anything when the cart has no
     * first photo book.
     */
    fun loadBook(jsonStr : String, onSendClick: OnSendClickListener){
        val cartBook = GsonHolder.getGsonInstance().fromJson(jsonStr, SendFriendInfo::class.java)
        val photoBook = PBCart.getInstance().firstPhotoBook ?: return

        val bookInfo = if (photoBook.isSquare) cartBook.square else cartBook.rectangle
        // In landscape the height is the short side, so the frame keeps the width it would have in
        // portrait.
        val screenWidth = if (DeviceUtils.DeviceInfo.isScreenLandscape(context)) {
            DeviceUtils.DeviceInfo.getScreenHeight(context as FragmentActivity)
        } else {
            DeviceUtils.DeviceInfo.getScreenWidth(context as FragmentActivity)
        }
        val frameWidth = screenWidth - DeviceUtils.DeviceInfo.dp2px(30F)
        layoutParams.width = frameWidth
        // Gives pixels per image unit. For example, a 990 px frame over a 1100-unit image gives
        // 0.9, so an 800-unit height becomes 720 px.
        val scale = layoutParams.width / bookInfo.reorderFriendWidth
        layoutParams.height = (scale * bookInfo.reorderFriendHeight).toInt()

        overlayImageView = AppCompatImageView(context)
        ImageLoader.getInstance().a(bookInfo.reorderFriendUrl, displayOptions, ImageLoadListener(photoBook, bookInfo, scale, this, cartBook, onSendClick))
        addSendButton(onSendClick, scale)
    }

    private fun addPageLayout(photoBook: PhotoBook, bookInfo: SendFriendBookInfo, scale: Float) {
        // The corner margins and the page rectangle below are in image units, and all of them are
        // multiplied by the same scale.
        val marginsFinal = bookInfo.reorderFriendMargins.map {
            it.toFloat() * scale
        }

        val pageWidth = (bookInfo.reorderFriendRight - bookInfo.reorderFriendLeft).toFloat() * scale
        val pageResult = PageViewFactory.instance().createPreviewView(context, pageWidth.toInt(), photoBook.bookId)
        // When there is no preview view, nothing is added here and only the image and button show.
        if (pageResult != null) {
            val f = DistortFrameLayout(context)
            val p = FrameLayout.LayoutParams(pageResult.pageWidth, pageResult.pageHeight)
            p.leftMargin = (bookInfo.reorderFriendLeft * scale).toInt()
            p.topMargin = (bookInfo.reorderFriendTop * scale).toInt()
            Logger.i("SendFriendBookView","pageWidth  = $pageWidth  scale = $scale marginsFinal = $marginsFinal  ")
            // The rectangle covers the whole page, so the frame bends all of it by the scaled
            // margins.
            f.setDistortMargins(marginsFinal.toFloatArray(), RectF(0.0F, 0.0F, pageResult.pageWidth.toFloat(), pageResult.pageHeight.toFloat()))
            addView(f, p)
            f.addView(pageResult)
        }
    }

    private fun addSendButton(listener: OnSendClickListener, scale: Float) {
        val sendButton = AppCompatTextView(context)
        addView(sendButton)
        // addView without params gives the child default FrameLayout params, which is why this
        // cast holds.
        val p = sendButton.layoutParams as LayoutParams
        // With a scale of 0.9 the button is 630 by 117 px and sits 27 px from the bottom and end
        // edges.
        p.width = (700 * scale).toInt()
        p.height = (130 * scale).toInt()
        val bottomMarginOffset = (30 * scale).toInt()
        p.bottomMargin = bottomMarginOffset
        p.setMarginEnd(bottomMarginOffset)
        p.gravity = Gravity.BOTTOM or Gravity.END
        sendButton.setOnClickListener(SendClickAdapter(listener))
    }

    class ImageLoadListener constructor(
        private val photoBook: PhotoBook,
        private val info : SendFriendBookInfo,
        private val scale : Float,
        private val sendView : SendFriendBookView,
        private val friendInfo : SendFriendInfo,
        private val listener: OnSendClickListener
    )
        : ImageLoadingListener {
        override fun onLoadingStarted(imageUri: String?, view: View?) {
        }

        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap) {
            // Skips all view work if the activity is closing or gone by the time the image
            // arrives.
            if (!(sendView.context as Activity).isFinishing) {
                if (!(sendView.context as Activity).isDestroyed()) {
                    sendView.overlayImageView.setImageBitmap(loadedImage)
                    // The page is added before the overlay, so the image is drawn over the page.
                    sendView.addPageLayout(photoBook, info, scale)
                    sendView.addView(sendView.overlayImageView)
                }
            }
        }

        /**
         * On failure nothing is added, so only the send button shows.
         */
        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
        }
    }

    class SendClickAdapter(private val listener: OnSendClickListener) : View.OnClickListener {
        override fun onClick(v: View) {
            listener.onClick(v)
        }
    }

    interface OnSendClickListener {
        fun onClick(v: View)
    }
}
