/*
 * Decides which welcome pages to show and keeps their images in a per-locale cache directory.
 * saveWelcomeJson stores new page JSON under locale-prefixed preference keys, keeps the previous
 * JSON as a fallback, and calls loadWelcomeResources. loadWelcomeResources builds pages from the
 * first source whose images are all cached and decodable: the current JSON, then the last one,
 * then a bundled raw JSON with drawable resources. When the current JSON is not ready, a
 * background task downloads its images and, once all are valid, rebuilds the pages on the main
 * thread. buildWelcomePages sorts portrait and landscape entries, pairs them by index and hands
 * the result to pagesLiveData.
 */
package com.zalrolix.wrenda.workflow.pages.welcome

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData as u
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils
import com.alnoro.wrenda.commonlibrary.tools.GsonHelper
import com.alnoro.wrenda.commonlibrary.tools.Logger
import com.zalrolix.wrenda.AppStrings
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.WelcomeInfo
import com.zalrolix.wrenda.info.WelcomePage
import com.zalrolix.wrenda.tools.AppPreferences
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient
import com.zalrolix.wrendafr.R
import okio.BufferedSink
import okio.Okio
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.LinkedHashMap
import java.util.concurrent.Executors

object WelcomeResourceManager {
    /**
     * Fonts keyed by a display name and filled once in init; LinkedHashMap keeps the insertion
     * order.
     */
    val typefaces: MutableMap<String, Typeface> = LinkedHashMap()
    /**
     * Receives page lists from buildWelcomePages, which hands over only non-empty lists.
     */
    val pagesLiveData = u<List<WelcomePage>>()

    /**
     * getCacheRoot places this between the app cache directory and the locale string.
     */
    private var resourceDirName = "/WelcomeResource/"
    /**
     * Indexed by page position for the bundled fallback pages, so that JSON may hold at most three
     * pages per orientation.
     */
    private val portraitResIds = listOf(
        R.drawable.welcome1,
        R.drawable.welcome2,
        R.drawable.welcome3
    )

    private val landscapeResIds = listOf(
        R.drawable.welcome1_land,
        R.drawable.welcome2_land,
        R.drawable.welcome3_land
    )

    /**
     * ResourcePrefetchTask uses this to move page building back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on first access to the object, so the app instance and its assets must already be
     * available. The System entries use the default family, and System Medium shares the normal
     * style of System Regular.
     */
    init {
        typefaces["Montserrat Bold"] =
            Typeface.createFromAsset(PurpleRainApp.getLastInstance().assets, "fonts/Montserrat-Bold.ttf")
        typefaces["Montserrat-Regular"] =
            Typeface.createFromAsset(PurpleRainApp.getLastInstance().assets, "fonts/Montserrat-Regular.ttf")
        typefaces["Montserrat-Medium"] =
            Typeface.createFromAsset(PurpleRainApp.getLastInstance().assets, "fonts/Montserrat-Medium.ttf")
        typefaces["Montserrat-Light"] =
            Typeface.createFromAsset(PurpleRainApp.getLastInstance().assets, "fonts/Montserrat-Light.ttf")
        typefaces["Montserrat-SemiBold"] =
            Typeface.createFromAsset(PurpleRainApp.getLastInstance().assets, "fonts/Montserrat-SemiBold.otf")
        typefaces["System Regular"] =
            Typeface.create(null as String?, Typeface.NORMAL)
        typefaces["System Bold"] =
            Typeface.create(null as String?, Typeface.BOLD)
        typefaces["System Medium"] =
            Typeface.create(null as String?, Typeface.NORMAL)
    }

    /**
     * Lists the expected cache file for every portrait image and then every landscape image,
     * whether or not the file exists yet, so that isResourcesReady can check each one.
     */
    private fun getLocalPaths(welcomeInfo: WelcomeInfo): MutableList<String> {
        val list = mutableListOf<String>()
        welcomeInfo.portrait.forEach { pageBean ->
            list.add(getCachePath(pageBean.image))
        }
        welcomeInfo.landscape.forEach { pageBean ->
            list.add(getCachePath(pageBean.image))
        }
        return list
    }

    /**
     * A null argument or JSON identical to the stored current string does nothing. Otherwise the
     * previous current string, if non-empty, becomes the last one, the new JSON becomes current,
     * and the pages are reloaded. Keys carry the locale string as a prefix, so each locale keeps
     * its own pair.
     */
    fun saveWelcomeJson(json: JSONObject?) {
        if (null != json) {
            val jsonString = AppPreferences.instance().getString(
                AppStrings.getLocaleString() + "current_welcome_resource_json",
                ""
            )
            if (json.toString() != jsonString) {
                if (!TextUtils.isEmpty(jsonString)) {
                    AppPreferences.instance().putString(
                        AppStrings.getLocaleString() + "last_welcome_resource_json",
                        jsonString
                    )
                }
                AppPreferences.instance().putString(
                    AppStrings.getLocaleString() + "current_welcome_resource_json",
                    json.toString()
                )
                loadWelcomeResources()
            }
        }
    }

    /**
     * Runs on the prefetch thread. Each entry's path becomes its cache file, or an empty string
     * when the download failed.
     */
    private fun downloadResources(welcomeInfo: WelcomeInfo) {
        welcomeInfo.portrait.forEach { pageBean ->
            pageBean.path = downloadImage(pageBean.image)
        }
        welcomeInfo.landscape.forEach { pageBean ->
            pageBean.path = downloadImage(pageBean.image)
        }
    }

    /**
     * Returns the cache path on success or when a non-empty file is already there. Returns an
     * empty string when the client gives no body or an exception is thrown.
     */
    private fun downloadImage(url: String): String {
        try {
            val cachePath = getCachePath(url)
            if (File(cachePath).exists() && File(cachePath).length() > 0) {
                return cachePath
            }
            Logger.i("WelcomeResource", " start download  url = $url")
            val responseBody = WrendaApiClient.getsInstance().downloadFile2(url)
            if (null != responseBody) {
                responseBody.use {
                    val source = responseBody.source()
                    // Both the sink and the response body are closed by use, even if writeAll
                    // throws.
                    val bufferedSink: BufferedSink = Okio.buffer(Okio.sink(FileOutputStream(cachePath)))
                    bufferedSink.use {
                        bufferedSink.writeAll(source)
                        bufferedSink.flush()
                    }
                }
                Logger.i("WelcomeResource", " end download  path = $cachePath")
                return cachePath
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A partly written file would otherwise count as cached.
            runCatching { File(getCachePath(url)).delete() }
        }
        return ""
    }

    // The cached file name is the URL's hash followed by its last path segment.
    private fun getCachePath(url: String): String {
        // Without any slash the hash appears twice in the name. hashCode can be negative, so names
        // may start with a minus sign.
        var localFilename =
            if (url.lastIndexOf("/") != -1) url.substring(url.lastIndexOf("/") + 1) else url.hashCode().toString()
        val cacheRoot: String = getCacheRoot()
        // Creates the directory on demand before any file is written into it.
        if (!File(cacheRoot).exists()) {
            File(cacheRoot).mkdirs()
        }
        return cacheRoot + File.separator + url.hashCode() + localFilename
    }

    /**
     * Returns unchanged unless both lists exist and have the same size, because pages pair entries
     * by index. Both lists are sorted in place by slide_pos, so entries with slide_pos 2 and 1
     * become page 0 for slide 1 and page 1 for slide 2 in each orientation.
     */
    private fun buildWelcomePages(welcomeInfo: WelcomeInfo?, isLocal: Boolean) {
        if (welcomeInfo?.portrait == null || welcomeInfo.landscape == null || welcomeInfo.portrait.size != welcomeInfo.landscape.size) {
            return
        }
        try {
            val pageList = mutableListOf<WelcomePage>()
            val portraitList = welcomeInfo.portrait
            if (portraitList.size > 1) {
                portraitList.sortWith(PortraitSlideComparator<WelcomeInfo.PageBean>())
            }
            val landscapeList = welcomeInfo.landscape
            if (landscapeList.size > 1) {
                landscapeList.sortWith(LandscapeSlideComparator<WelcomeInfo.PageBean>())
            }
            // Resets every path to the cache location derived from its image URL, replacing
            // whatever the JSON or downloadResources set.
            assignCachePaths(welcomeInfo)
            for (i in 0 until welcomeInfo.portrait.size) {
                // Bundled pages also carry drawable ids picked by the same index. An index past
                // the three ids throws, and the catch below then leaves pagesLiveData untouched.
                val page = if (isLocal) {
                    WelcomePage(
                        portrait = welcomeInfo.portrait[i],
                        landscape = welcomeInfo.landscape[i],
                        local = true,
                        drawableResId = portraitResIds[i],
                        drawableLandResId = landscapeResIds[i]
                    )
                } else {
                    WelcomePage(
                        portrait = welcomeInfo.portrait[i],
                        landscape = welcomeInfo.landscape[i]
                    )
                }
                pageList.add(page)
            }
            // An empty result is not handed to pagesLiveData.
            if (pageList.isNotEmpty()) {
                pagesLiveData.b(pageList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun assignCachePaths(welcomeInfo: WelcomeInfo) {
        welcomeInfo.portrait.forEach { pageBean ->
            pageBean.path = getCachePath(pageBean.image)
        }
        welcomeInfo.landscape.forEach { pageBean ->
            pageBean.path = getCachePath(pageBean.image)
        }
    }

    /**
     * Both comparators order PageBean entries by slide_pos through compareValues, which puts nulls
     * first. The type parameter is cast, so they work only on PageBean lists.
     */
    class PortraitSlideComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as WelcomeInfo.PageBean).slide_pos, (o2 as WelcomeInfo.PageBean).slide_pos)
        }
    }

    class LandscapeSlideComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as WelcomeInfo.PageBean).slide_pos, (o2 as WelcomeInfo.PageBean).slide_pos)
        }
    }

    /**
     * Runs on a worker thread. It downloads every image, then builds pages only if all of them are
     * present and decode, posting the build to the main looper.
     */
    private class ResourcePrefetchTask(
        private val welcomeInfo: WelcomeInfo
    ) : Runnable {
        override fun run() {
            downloadResources(welcomeInfo)
            if (isResourcesReady(welcomeInfo)) {
                mainHandler.post {
                    buildWelcomePages(welcomeInfo, false)
                }
            }
        }
    }

    /**
     * Applies the same shape check as buildWelcomePages before handing the download to a new
     * single-thread executor.
     */
    private fun prefetchInBackground(welcomeInfo: WelcomeInfo?) {
        if (welcomeInfo == null || welcomeInfo.portrait == null || welcomeInfo.landscape == null || welcomeInfo.portrait.size != welcomeInfo.landscape.size) {
            return
        }
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(ResourcePrefetchTask(welcomeInfo))
    }

    /**
     * Tries sources in order and stops at the first one that is ready: current JSON, then last
     * JSON, then bundled JSON. A missing preference reads as an empty string, which Gson parses to
     * null, and isResourcesReady rejects null.
     */
    fun loadWelcomeResources() {
        val welcomeInfo = fromJson2(
            AppPreferences.instance().getString(
                AppStrings.getLocaleString() + "current_welcome_resource_json",
                ""
            ),
            WelcomeInfo::class.java
        )
        if (isResourcesReady(welcomeInfo)) {
            buildWelcomePages(welcomeInfo, false)
            Logger.i("WelcomeResource", "welcomeInfo Current")
            return
        }
        // Reached only when the current images are incomplete. The download runs while an older
        // source is shown, and the task rebuilds the pages from the current JSON once every image
        // is valid.
        prefetchInBackground(welcomeInfo)

        val welcomeInfoLast = fromJson2(
            AppPreferences.instance().getString(
                AppStrings.getLocaleString() + "last_welcome_resource_json",
                ""
            ),
            WelcomeInfo::class.java
        )
        if (isResourcesReady(welcomeInfoLast)) {
            Logger.i("WelcomeResource", "welcomeInfo Last")
            buildWelcomePages(welcomeInfoLast, false)
            return
        }

        Logger.i("WelcomeResource", "welcomeInfo Local")
        // Phones of type PHONE_1x2 get their own bundled JSON. isLocal is true here, so these
        // pages use drawable resources.
        val isSmallPhone = DeviceUtils.DeviceInfo.checkDeviceType(PurpleRainApp.getLastInstance()) == DisplayUtils.DeviceType.PHONE_1x2
        val jsonText = readRawResource(if (isSmallPhone) R.raw.default_banners_s8 else R.raw.default_banners)
        val welcomeInfoLocal = fromJson2(jsonText, WelcomeInfo::class.java)
        buildWelcomePages(welcomeInfoLocal, true)
    }

    /**
     * Ready means both lists exist with equal size, there is at least one path, and every cached
     * file exists and decodes. Checking a path through isValidImage deletes a file that fails to
     * decode, so the next download fetches it again. Any exception yields false.
     */
    internal fun isResourcesReady(welcomeInfo: WelcomeInfo?): Boolean {
        try {
            if (welcomeInfo == null || welcomeInfo.portrait == null || welcomeInfo.landscape == null || welcomeInfo.portrait.size != welcomeInfo.landscape.size) {
                return false
            }
            val paths = getLocalPaths(welcomeInfo)
            if (paths.isEmpty()) {
                return false
            }
            paths.forEach { path ->
                if (TextUtils.isEmpty(path)) {
                    return false
                }
                if (!File(path).exists() || !isValidImage(path)) {
                    return false
                }
            }
            return true
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * With the locale string en this gives the cache directory followed by /WelcomeResource/en.
     */
    private fun getCacheRoot(): String {
        return PurpleRainApp.getLastInstance().applicationContext.cacheDir.path + resourceDirName + AppStrings.getLocaleString()
    }

    /**
     * Lines are joined without their line breaks, which is enough for the JSON read here. Any
     * failure yields an empty string.
     */
    private fun readRawResource(rawId: Int): String {
        try {
            val inputStream: InputStream = PurpleRainApp.getLastInstance().resources.openRawResource(rawId)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var result = ""
            while (true) {
                val line = bufferedReader.readLine()
                if (line == null) {
                    break
                }
                result += line
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Maps the detected device type to a folder name. PAD_3x4 and PHONE_1x2 each have their own
     * folder, and every other type gets Android-xxhdpi.
     */
    fun getDeviceFolder(): String {
        val type = DeviceUtils.DeviceInfo.checkDeviceType(PurpleRainApp.getLastInstance())
        return when (type) {
            DisplayUtils.DeviceType.PAD_3x4 -> "Android-sw600dp_xhdpi"
            DisplayUtils.DeviceType.PHONE_1x2 -> "Android-xxxhdpi"
            else -> "Android-xxhdpi"
        }
    }

    // Deletes the file when it cannot be decoded as an image.
    private fun isValidImage(filePath: String): Boolean {
        // inJustDecodeBounds reads only the header, so no bitmap is allocated. outWidth is not
        // positive when the file cannot be decoded.
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, options)
            if (options.outWidth <= 0) {
                if (File(filePath).exists()) {
                    File(filePath).delete()
                }
                false
            } else {
                true
            }
        } catch (e: Exception) {
            if (File(filePath).exists()) {
                File(filePath).delete()
            }
            false
        }
    }

    /**
     * Returns null instead of throwing when the text cannot be parsed. Gson also returns null for
     * empty input.
     */
    fun <T> fromJson2(json: String?, clazz: Class<T>?): T? {
        return try {
            GsonHelper.getGsonInstance().fromJson(json, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
