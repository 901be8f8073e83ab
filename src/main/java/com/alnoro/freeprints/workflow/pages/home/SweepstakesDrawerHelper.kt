/*
 * Turns a sweepstakes JSON payload into one shared SweepStake object, publishes it through
 * LiveData, and keeps its banner, icon and item images in an on-disk cache. updateJson is the
 * entry point. It clears the flags, skips a payload equal to the last accepted one, or copies the
 * fields, parses the item list with Gson and calls prepareItems. prepareItems fills each item's
 * label, icon and subtitle from account counts and points every image field at its cache path. It
 * starts a background download only when some cached file is missing or cannot be decoded as an
 * image. The same SweepStake instance is changed in place and set on the LiveData again rather
 * than replaced.
 */
package com.alnoro.freeprints.workflow.pages.home

import android.graphics.BitmapFactory
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.alnoro.wrenda.commonlibrary.tools.GsonHelper
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.AppStrings
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.info.SweepStake
import com.zalrolix.wrenda.info.SweepStakeItem
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient
import com.zalrolix.wrendafr.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.BufferedSink
import okio.Okio
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type
import kotlin.coroutines.CoroutineContext

object SweepstakesDrawerHelper : CoroutineScope {

    /**
     * Exposes the object as a static field so Java callers can write
     * SweepstakesDrawerHelper.instance.
     */
    @JvmField
    val instance: SweepstakesDrawerHelper = this

    var loading: Boolean = false
    /**
     * Readable anywhere but written only by updateJson, always together with
     * sweepStake.isShowSweepstakes.
     */
    var showSweepstakes = false
        private set
    /**
     * Last accepted payload, used by isSameSweepstakes to skip repeats; a disabled payload resets
     * it to null, so the next enabled one is always processed.
     */
    private var lastJson: JSONObject? = null

    /**
     * Subfolder under the app cache dir; getCacheDirPath appends the locale string right after it.
     */
    private var drawerCacheDir = "/SweepstakesDrawerView/"
    private val productCodes = arrayOf("pb", "fp", "gift", "fc", "ink")
    var drawerEnabled: Boolean = true
    
    /**
     * One instance reused for every update: its fields are overwritten and the same object is
     * handed to sweepStakeLiveData.
     */
    private var sweepStake = SweepStake()
    var sweepStakeLiveData = MutableLiveData<SweepStake>()
        private set

    private val scope = MainScope()
    /**
     * Delegating to MainScope makes every launch in this object start on the main dispatcher,
     * outside any screen's lifecycle.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext


    /**
     * Must be called on the main thread, since MutableLiveData.value may only be set there. A null
     * json, a missing has_sweepstakes key or any value other than 1 all switch the drawer off.
     */
    fun updateJson(json: JSONObject?) {
        try {
            if (json == null || !json.has("has_sweepstakes") || json.optInt("has_sweepstakes") != 1) {
                lastJson = null
                showSweepstakes = false
                sweepStake.isShowSweepstakes = false
                sweepStakeLiveData.value = sweepStake
                Logger.i("SweepstakesDrawer", " updateJson isShowSweepstakes = false")
                return
            }
            // An identical payload leaves both the object and the LiveData untouched, so observers
            // get no extra emission.
            if (isSameSweepstakes(json)) {
                return
            }
            lastJson = json
            sweepStake.sweepstakesInfoPo = json.optString("sweepstakes_info_po")
            sweepStake.sweepstakesBanner = json.optString("sweepstakes_banner")
            sweepStake.sweepstakesBannerAnimation = json.optString("sweepstakes_banner_animation")
            sweepStake.sweepstakesDownloadIcon = json.optString("sweepstakes_download_icon")
            sweepStake.sweepstakesInstalledIcon = json.optString("sweepstakes_installed_icon")
            // TypeToken keeps the generic List<SweepStakeItem> type, which type erasure would
            // otherwise drop.
            val type: Type = object : TypeToken<List<SweepStakeItem>>() {}.type
            val items = GsonHelper.getGsonInstance().fromJson<List<SweepStakeItem>>(json.optJSONArray("sweepstakes").toString(), type)
            // Only a parsed list turns the flags on; a Gson parse error lands in the catch below
            // and leaves the show flags as they were.
            if (items != null) {
                sweepStake.sweepStakeItemList = items
                prepareItems()
                showSweepstakes = true
                sweepStake.isShowSweepstakes = true
                sweepStakeLiveData.value = sweepStake
                Logger.i("SweepstakesDrawer", "isShowSweepstakes == true")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True only when a previous payload exists and the five asset strings plus the raw text of the
     * sweepstakes array all match. has_sweepstakes is not compared because updateJson calls this
     * only when it is 1.
     */
    private fun isSameSweepstakes(json: JSONObject): Boolean {
        if (lastJson != null && json.optString("sweepstakes_banner") == lastJson?.optString("sweepstakes_banner") &&
            json.optString("sweepstakes_banner_animation") == lastJson?.optString("sweepstakes_banner_animation") &&
            json.optString("sweepstakes_download_icon") == lastJson?.optString("sweepstakes_download_icon") &&
            json.optString("sweepstakes_info_po") == lastJson?.optString("sweepstakes_info_po") &&
            json.optString("sweepstakes_installed_icon") == lastJson?.optString("sweepstakes_installed_icon") &&
            json.optString("sweepstakes") == lastJson?.optString("sweepstakes")
        ) {
            return true
        }
        return false
    }

    private fun prepareItems() {
        // Bundled defaults are reset on every preparation, whatever the payload holds.
        sweepStake.defaultSweepstakesBannerAnimation = "sweepstakes_drawer_gif_opt.gif"
        sweepStake.defaultSweepstakesBannerRes = R.drawable.sweepstakes_drawer_opt
        sweepStake.sweepstakesDownloadIconDefault = R.drawable.image_sweepstakes_download
        sweepStake.sweepstakesInstalledIconDefault = R.drawable.image_sweepstakes_installed
        for (st in sweepStake.sweepStakeItemList) {
            var iconRes = 0
            var text: String
            var subTitle: String
            var bShowSubTitle = true
            // Any name other than the four listed falls through to the free prints branch.
            when (st.name) {
                "pt" -> {
                    text = AppStrings.getString(R.string.navigate_phototile);
                    iconRes = R.drawable.icon_pt
                    subTitle = AppStrings.getString(R.string.TXT_SPRINGBOARD_PT)
                }
                "inc" -> {
                    text = AppStrings.getString(R.string.TXT_SPRINGBOARD_INK)
                    iconRes = R.drawable.icon_ink
                    subTitle = AppStrings.getString(R.string.TXT_SPRINGBOARD_INK_SUBTEXT)
                }
                "fc" -> {
                    text = AppStrings.getString(R.string.navigate_freeprint_cards)
                    val fuCount: Int = AccountManager.getAppFreeCount(st.name)
                    subTitle = AppStrings.getString(R.string.TXT_SPRINGBOARD_FC)
                    iconRes = R.drawable.icon_fcuk
                    // A count of zero or less hides the subtitle, though its text is still set.
                    if (fuCount in (Int.MIN_VALUE..0)) {
                        bShowSubTitle = false
                    }
                }
                "fg" -> {
                    text = AppStrings.getString(R.string.TXT_SPRINGBOARD_GIFT)
                    subTitle = AppStrings.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT)
                    val giftCount: Int = AccountManager.getAppFreeCount(st.name)
                    // The gift subtitle stays visible with no free gifts left as long as the
                    // account is new to gifting.
                    val canGifting = giftCount > 0 || AccountManager.isNewToGift()
                    if (!canGifting) {
                        bShowSubTitle = false
                    }
                    iconRes = R.drawable.icon_gift
                }
                else -> {
                    text = AppStrings.getString(R.string.TXT_SPRINGBOARD_FP)
                    val fpCount: Int = AccountManager.getAppFreeCount(st.name)
                    val plural: String
                    // Example: a count of 3 gives "3 " plus the plural string. A count of 1, 0 or
                    // a negative count takes the singular, and 0 or below also hides the subtitle.
                    if (fpCount > 1) {
                        plural = AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
                    } else {
                        plural = AppStrings.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
                    }
                    subTitle = TextUtils.concat(fpCount.toString(), " ", plural).toString()
                    iconRes = R.drawable.icon_fp
                    if (fpCount in (Int.MIN_VALUE..0)) {
                        bShowSubTitle = false
                    }
                }
            }
            st.setAppName(text)
            st.setLocalRes(iconRes)
            st.setSubTitle(subTitle)
            st.setShowSubTitle(bShowSubTitle)
        }

        // Paths are set before the readiness check, so a fully cached set already points at usable
        // files without any download pass.
        setFilePaths()
        // collectUrls returns cache paths, not URLs, one for each item image and for each of the
        // four shared assets.
        sweepStake.isAllFileDownload = allFilesReady(collectUrls())
        Logger.i("SweepstakesDrawer", " isAllFileDownload = ${sweepStake.isAllFileDownload}")
        if (!sweepStake.isAllFileDownload) {
            // Asynchronous: updateJson publishes the object before these downloads finish.
            downloadImages()
        }
    }

    private fun downloadImages() {
        // Starts on main, but all network and file work runs on Dispatchers.Default, one asset
        // after another.
        launch(Dispatchers.Main) {
            withContext(Dispatchers.Default) {
                val sweepstakesBanner = download(sweepStake.sweepstakesBanner)
                // A failed download stores an empty path here, replacing the cache path set
                // earlier by setFilePaths.
                sweepStake.sweepstakesBannerPath = sweepstakesBanner

                val sweepstakesBannerAnimation = download(sweepStake.sweepstakesBannerAnimation)
                sweepStake.sweepstakesBannerAnimationPath = sweepstakesBannerAnimation

                val sweepstakesInstalledIcon = download(sweepStake.sweepstakesInstalledIcon)
                sweepStake.sweepstakesInstalledIconPath = sweepstakesInstalledIcon

                val sweepstakesDownloadIcon = download(sweepStake.sweepstakesDownloadIcon)
                sweepStake.sweepstakesDownloadIconPath = sweepstakesDownloadIcon

                for (st in sweepStake.sweepStakeItemList) {
                    val path = download(st.img)
                    st.imgFilePath = path
                }
            }
        }
    }

    private fun collectUrls(): MutableList<String>{
        val result = mutableListOf<String>()
        sweepStake.apply {
            for (st in sweepStakeItemList) {
                result += toLocalPath(st.img)
            }
            result += toLocalPath(sweepstakesBanner)
            result += toLocalPath(sweepstakesBannerAnimation)
            result += toLocalPath(sweepstakesDownloadIcon)
            result += toLocalPath(sweepstakesInstalledIcon)
        }
        return result
    }

    private fun setFilePaths() {
        sweepStake.apply {
            for (st in sweepStakeItemList) {
                st.imgFilePath = toLocalPath(st.img)
            }
            sweepstakesBannerPath = toLocalPath(sweepstakesBanner)
            sweepstakesBannerAnimationPath = toLocalPath(sweepstakesBannerAnimation)
            sweepstakesInstalledIconPath = toLocalPath(sweepstakesInstalledIcon)
            sweepstakesDownloadIconPath = toLocalPath(sweepstakesDownloadIcon)
        }
    }

    /**
     * Returns the cache path on success or when a non-empty file already exists there, and the
     * initial empty string otherwise.
     */
    private fun download(str: String): String{
        var result = ""
        try {
            val path = toLocalPath(str)
            if (File(path).exists() && File(path).length() > 0) {
                return path
            }
            //download
            Logger.i("SweepstakesDrawer", " start download  url = $str")
            // A null response or any exception leaves the path empty. A partly written file is
            // deleted, so it is not later taken as cached.
            val response = WrendaApiClient.getsInstance().downloadFile2(str)
            // use closes the response even when writing throws.
            response?.use {
                val s = it.source()
                val bufferSink: BufferedSink = Okio.buffer(Okio.sink(FileOutputStream(path)))
                bufferSink.use { sink ->
                    sink.writeAll(s)
                    sink.flush()
                }
                Logger.i("SweepstakesDrawer", " end download  path = $path")
                return path
            }
        } catch (e: Exception) {
            // runCatching swallows any error from the delete so the method still returns normally.
            runCatching { File(toLocalPath(str)).delete() }
        }
        return result
    }

    // Cache file for a URL: the URL's hash followed by its last path segment
    private fun toLocalPath(url: String): String {
        val filename = if (url.lastIndexOf("/") != -1) url.substring(url.lastIndexOf("/") + 1) else url.hashCode().toString()
        val cacheDirPath = getCacheDirPath()
        val cacheDir = File(cacheDirPath)
        // Creating the folder here means the later FileOutputStream does not fail on a missing
        // directory.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDirPath.toString() + File.separator + url.hashCode() + filename
    }

    private fun getCacheDirPath(): String{
        // The locale suffix gives each language its own folder, so a language switch leads to new
        // cache paths and fresh downloads.
        return PurpleRainApp.getLastInstance().applicationContext.cacheDir.path + drawerCacheDir + AppStrings.getLocaleString()
    }

    private fun allFilesReady(list: MutableList<String>): Boolean {
        try {
            // An empty list counts as not ready, which leads prepareItems to call downloadImages.
            if (list.isEmpty()) {
                return false
            }
            for (path in list) {
                // isValidImage deletes a file it cannot decode, so download fetches it again
                // instead of treating it as cached.
                if (TextUtils.isEmpty(path) || !File(path).exists() || !isValidImage(path)) {
                    return false
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun isValidImage(path: String): Boolean {
        return try {
            val opts = BitmapFactory.Options()
            // Only the header is read for dimensions, with no pixel memory allocated.
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, opts)
            // A width of zero or less means the decoder could not read the file as an image.
            if (opts.outWidth <= 0) {
                if (File(path).exists()) {
                    File(path).delete()
                }
                false
            } else {
                true
            }
        } catch (e: Exception) {
            if (File(path).exists()) {
                File(path).delete()
            }
            false
        }
    }

}
