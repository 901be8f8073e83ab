/*
 * Renders one welcome page: a background image and a stack of text banners whose sizes follow the
 * screen width. bindPage picks the landscape or portrait description, sets ratio from the width in
 * dp, then runs loadImage and renderBanners in that order; any exception from them is only
 * printed. Each banner becomes a TextView whose text applyBannerText decorates with font, color
 * and size spans for each range. Text holding infoIcon becomes clickable from that point to the
 * end and calls the HomeFragment's showWelcomeDialog. Taps on the view itself are counted, and a
 * tap burst reaching the threshold calls LogoutController.ensureStoragePermission.
 */
package com.zalrolix.wrenda.workflow.pages.welcome

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alnoro.wrenda.commonlibrary.base.BaseActivity
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.imageloader.core.DisplayImageOptions
import com.zalrolix.imageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.databinding.ViewWelcomeItemBinding
import com.zalrolix.wrenda.info.WelcomeInfo
import com.zalrolix.wrenda.info.WelcomePage
import com.zalrolix.wrenda.tools.LogoutController
import com.zalrolix.wrenda.tools.PageViewUtils
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment
import com.zalrolix.wrendafr.R
import java.io.IOException
import java.util.Date
import pl.droidsonroids.gif.GifDrawable

internal class WelcomeItemView : FrameLayout {

    /**
     * This is built once in setupViews and used only for pages that are neither local nor gif in
     * loadImage.
     */
    private var imageOptions: DisplayImageOptions? = null
    /**
     * A value of 0 means no tap window is open; the next tap starts one.
     */
    private var firstClickTime: Long = 0
    private var clickCount: Long = 0
    private lateinit var binding: ViewWelcomeItemBinding

    /**
     * The default typeface is loaded from the app's assets when the view is built. It is used
     * whenever a banner or part names no font, or a font missing from
     * WelcomeResourceManager.typefaces.
     */
    private val typeface = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/Montserrat-Regular.ttf")

    private val infoIcon = "\u24D8"

    val TAG = "WelcomeItemView"

    /**
     * This scales every banner size and margin. It is 1.0 until bindPage sets it.
     */
    var ratio: Float = 1.0f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupViews()
    }


    private fun setupViews() {
        // Passing attachToParent true makes the layout's views children of this FrameLayout.
        binding = ViewWelcomeItemBinding.inflate(LayoutInflater.from(context), this, true)


        // 15 taps within 30 seconds of the first tap trigger the hidden action
        setOnClickListener {
            var curTime = Date();
            if (firstClickTime == 0L) {
                firstClickTime = curTime.time;
            }

            // Only taps within 30 000 ms of firstClickTime are counted.
            if (curTime.time - firstClickTime < 30 * 1000) {
                clickCount += 1;
                if (clickCount >= 15) {
                    // The controller needs a BaseActivity; in any other context the count still
                    // resets with no action.
                    if (context is BaseActivity) {

                        val logoutController = LogoutController(context as BaseActivity)
                        logoutController.ensureStoragePermission()
                    }

                    // Clearing both makes the next tap open a fresh window.
                    firstClickTime = 0
                    clickCount = 0
                }
            }

        }


        imageOptions = DisplayImageOptions.Builder()
                .placeholder(R.drawable.ic_empty)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build()

    }

    fun bindPage(welcomeInfo: WelcomePage, fragment: HomeFragment?) {
        // This cast requires a FragmentActivity context; any other context throws
        // ClassCastException before the try.
        val isLand = DisplayUtils.isScreenLandScape(context as FragmentActivity)

        try {
            // The width in dp is divided by the design width (640 landscape, 360 portrait). For
            // example, 1080 px at density 3 is 360 dp, giving ratio 1.0 in portrait; 1440 px at
            // density 3 is 480 dp, giving 1.33.
            var dpWidth: Float = (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density)
            this.ratio = dpWidth / (if (isLand) 640f else 360f)
            Logger.i(TAG, "dpWidth " + dpWidth + "  ratio = " + this.ratio)

            // An exception here, such as an IOException from GifDrawable, jumps to the catch, so
            // renderBanners is skipped for this bind.
            loadImage(isLand, welcomeInfo);

            renderBanners(isLand, welcomeInfo, fragment);
        } catch (err: java.lang.Exception) {
            err.printStackTrace()

        }

    }

    /**
     * Setting the typeface in both the draw and the measure pass makes line layout use the same
     * metrics as the glyphs drawn.
     */
    class TypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

        override fun updateDrawState(paint: TextPaint) {
            paint.setTypeface(typeface)
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.setTypeface(typeface)
        }
    }

    private fun renderBanners(isLand: Boolean, welcomeInfo: WelcomePage, fragment: HomeFragment?) {
        // This uses the same orientation choice as loadImage, so image and banners come from one
        // PageBean.
        val pageBean: WelcomeInfo.PageBean = if (isLand) welcomeInfo.landscape else welcomeInfo.portrait

        // Clearing first stops a rebind from stacking banners left by earlier calls.
        binding.bannerContainer.removeAllViews()

        if (pageBean.banner != null) {
            for (bannerBean in pageBean.banner) {
                val bannerTextView = TextView(context)
                bannerTextView.setGravity(Gravity.CENTER)

                if (!TextUtils.isEmpty(bannerBean.color)) {
                    bannerTextView.setTextColor(DisplayUtils.colorWithHexString(bannerBean.color))
                }
                // size is in dp scaled by ratio and converted to pixels, then set as
                // COMPLEX_UNIT_PX so no further scaling applies; for example, size 20 with ratio
                // 1.33 gives 26.6 dp.
                var textSize = DisplayUtils.dipToPixels(context, bannerBean.size * this.ratio)

                bannerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

                val fontName = bannerBean.font
                if (!TextUtils.isEmpty(fontName) && WelcomeResourceManager.typefaces.get(fontName) != null) {
                    val typeface = WelcomeResourceManager.typefaces.get(fontName) as Typeface
                    bannerTextView.typeface = typeface

                } else {
                    bannerTextView.typeface = typeface
                }

                // A line_height or spacing of zero or less keeps the TextView defaults.
                if (bannerBean.line_height > 0) {
                    bannerTextView.setLineSpacing(PageViewUtils.dipToPixels(bannerBean.line_height * this.ratio.toInt()).toFloat(), 1.0F);
                }

                if (bannerBean.spacing > 0) {
                    bannerTextView.setLetterSpacing(PageViewUtils.dipToPixels(bannerBean.spacing * this.ratio.toInt()) / 3000f)
                }
                applyBannerText(bannerBean, bannerTextView, fragment)

                binding.bannerContainer.addView(bannerTextView)
                // layoutParams exist only after addView, and the cast means bannerContainer must
                // be a LinearLayout. The margin is changed on the params object in place, before
                // the first layout pass.
                val params = bannerTextView.layoutParams as LinearLayout.LayoutParams
                params.topMargin = DisplayUtils.dipToPixels(context, bannerBean.top_margin * this.ratio)

            }
        }

    }

    /**
     * Wraps content in a SpannableStringBuilder and layers spans for each valid part, then adds
     * the info link. The result replaces the TextView's text.
     */
    fun applyBannerText(page: WelcomeInfo.BannerBean, textView: TextView, fragment: HomeFragment?) {
        val str = page.content

        val parts = page.parts

        val stringBuilder = SpannableStringBuilder(str)

        if (parts != null && !parts.isEmpty()) {
            for (part in parts) {
                val range = part.text_range
                // Parts with no range, zero or negative length, or an end past content are
                // skipped; for example, content length 10 with start 8 and length 3 gives 11 > 10,
                // so the part is skipped.
                if (range == null || range.length <= 0 || range.start + range.length > page.content.length) {
                    continue
                }

                var font: Typeface? = null


                if (!TextUtils.isEmpty(part.font) && WelcomeResourceManager.typefaces.get(part.font) != null) {
                    font = WelcomeResourceManager.typefaces.get(part.font) as Typeface
                } else {
                    font = typeface;
                }

                // Every valid part gets a TypefaceSpan, so a part with no font still draws in the
                // default typeface.
                stringBuilder.setSpan(TypefaceSpan(font), range.start, range.start + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                if (!TextUtils.isEmpty(part.color)) {
                    stringBuilder.setSpan(ForegroundColorSpan(DisplayUtils.colorWithHexString(part.color)), range.start, range.start + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                if (part.size > 0) {
                    // The scale is the part size over the banner size; for example, part 30 on
                    // banner 20 draws at 1.5x.
                    stringBuilder.setSpan(RelativeSizeSpan(part.size * 1f / page.size), range.start, range.start + range.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                }
            }
        }

        // check for the info icon

        if (str.contains(infoIcon)) {

            val clickableSpan = FragmentLinkSpan(fragment)
            // ClickableSpan receives taps only when LinkMovementMethod is set on the TextView.
            textView.movementMethod = LinkMovementMethod.getInstance()
            // The link runs from the first infoIcon to the end of content, and is colored with the
            // banner's color.
            stringBuilder.setSpan(clickableSpan, str.indexOf(infoIcon), str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            stringBuilder.setSpan(ForegroundColorSpan(DisplayUtils.colorWithHexString(page.color)), str.indexOf(infoIcon), str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        textView.text = stringBuilder

    }

    /**
     * With a null fragment, clicks do nothing. updateDrawState skips super, so ClickableSpan's
     * link color and underline are not applied, and the ForegroundColorSpan sets the color.
     */
    class FragmentLinkSpan(private val fragment: HomeFragment?) : ClickableSpan() {

        override fun onClick(view: View) {
            fragment?.showWelcomeDialog()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    @Throws(IOException::class)
    private fun loadImage(isLand: Boolean, welcomeInfo: WelcomePage) {
        val pageBean: WelcomeInfo.PageBean = if (isLand) welcomeInfo.landscape else welcomeInfo.portrait
        val drawable = if (isLand) welcomeInfo.drawableLandResId else welcomeInfo.drawableResId
        if (!TextUtils.isEmpty(pageBean.path) && pageBean.path.endsWith("gif", ignoreCase = true)) {
            val gifDrawable = GifDrawable(pageBean.path)
            binding.welcomeImage.setImageDrawable(gifDrawable)
        } else {
            if (welcomeInfo.local) {
                // On PHONE_1x2 devices, the 640 dpi variant of the drawable is requested whatever
                // the screen's own density.
                if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2) {
                    binding.welcomeImage.setImageDrawable(resources.getDrawableForDensity(drawable, 640, null))
                } else {
                    binding.welcomeImage.setImageDrawable(resources.getDrawable(drawable))
                }
            } else {
                ImageLoader.getInstance().displayImage("file://" + pageBean.path, binding.welcomeImage as ImageView, ImageSize(Int.MIN_VALUE, Int.MIN_VALUE), imageOptions, null)
            }

        }
    }

}
