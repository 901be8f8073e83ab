/*
 * Restores a paid order's cart for self-service editing, tracks the edit session and writes the
 * edited cart back out. loadCart copies the order's cart JSON and restores shipping, upsells,
 * address and a saved promo code from it. startSelfEdit stores the SelfEditParam, marks the mode
 * active, rebuilds the book items from the JSON's "photobooks" keys and opens the screen named by
 * the menu's target_screen. getCartDataByType later writes books, upsells, shipping and promo back
 * into that same JSON and gzips it to a temp file. cartJSONObject and selfEditParam are lateinit,
 * so loadCart must run before startSelfEdit or getCartDataByType, and startSelfEdit must run
 * before deleteSelfEditBook or the address callback.
 */
package com.zalrolix.wrenda.mode

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import com.freeprints.shippingaddress.ShippingAddressCallback
import com.freeprints.shippingaddress.ShippingAddressListener
import com.freeprints.shippingaddress.ShippingAddressManager
import com.freeprints.shippingaddress.entity.ShippingAddress
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource
import com.zalrolix.wrenda.PurpleRainApp
import com.zalrolix.wrenda.info.AccountManager
import com.zalrolix.wrenda.info.SelfEditParam
import com.zalrolix.wrenda.tools.HeartBeatUtils
import com.zalrolix.wrenda.tools.PhotobookLogger
import com.zalrolix.wrenda.tools.SelfServiceDialogs
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity
import com.zalrolix.wrenda.workflow.pages.myprojects.SelfServiceEditOptionActivity
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory.UpsellType
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity
import com.zalrolix.wrendafr.R
import com.alnoro.wrenda.commonlibrary.tools.GsonHelper
import com.alnoro.wrenda.commonlibrary.tools.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.zip.GZIPOutputStream

/**
 * A Kotlin object, so a single shared instance exists and its init block runs once, on first
 * access.
 */
object SelfServiceCart : PBCart() {
    /**
     * Set only by startSelfEdit and cleared only by exitSelfEdit; outside code reads it through
     * isSelfServiceMode.
     */
    private var selfEditActive: Boolean = false
    /**
     * Private copy of the order's cart JSON; the put steps overwrite or remove their own keys
     * before serialization, and every other key is passed through unchanged.
     */
    private lateinit var cartJSONObject: JSONObject
    private lateinit var selfEditParam: SelfEditParam

    /**
     * Promo values read from the loaded cart; putPromoCode falls back to them only when no code
     * has been entered in the promo code object.
     */
    private var savedPromoCode: String? = null
    private var savedPromoType: String? = null

    val isSelfServiceMode: Boolean
        get() = selfEditActive

    /**
     * Runs on first access to the object, so online books are removed before any cart is loaded.
     */
    init {
        PhotoBookManager.getInstance().deleteOnlineBooks()
    }

    @Throws(JSONException::class)
    fun loadCart(jsonObject: JSONObject) {
        // Round-tripping through toString gives an independent copy, so later puts and removes
        // never touch the caller's object.
        cartJSONObject = JSONObject(jsonObject.toString())
        // Upsells are cleared before applyCartJson appends the loaded ones, so a second load does
        // not mix in entries from the previous cart.
        resetUpselling()
        applyCartJson()
    }

    private fun applyCartJson() {
        // Any exception stops the remaining steps; for example a non-string element in
        // "upsellings" throws at the cast, so the address and promo code are not restored.
        try {
            //shipping params
            val orderShipping = cartJSONObject.optString("shippingMethod")
            // optString returns an empty string when the key is missing, so a cart without
            // "shippingMethod" sets shippingType to empty.
            Logger.i("SelfServiceCart", "order shipping: $orderShipping")
            if (orderShipping != null) {
                shippingType = orderShipping
            }

            //upsellings
            val ups = cartJSONObject.optJSONArray("upsellings")
            Logger.i("SelfServiceCart", "order upselling:  " + ups?.toString())
            if (ups != null) {
                val length = ups.length()
                for (i in 0 until length) {
                    val upsel = ups.get(i) as String
                    upsellingItems.add(upsel)
                }
            }

            //shipping address
            val addressObject = cartJSONObject.optJSONObject("ShippingAddress")
            // The address is bound to the signed-in account's email; addressObject is null when
            // the key is absent.
            val addr = ShippingAddress.obtain(AccountManager.getEmail(), addressObject)
            setShippingAddress(addr)

            //promo code
            savedPromoCode = cartJSONObject.optString("promoCode")
            // Missing promo keys become empty strings, which putPromoCode treats as having no
            // saved code.
            savedPromoType = cartJSONObject.optString("promoType")

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Does nothing before startSelfEdit has stored a param. Only keys listed in the menu's
     * client_param are copied; for example ["pre_action", "x"] adds pre_action set to the menu id
     * and ignores "x".
     */
    fun fillClientParams(map: MutableMap<String, String>) {
        if (!::selfEditParam.isInitialized) {
            return
        }

        // Cleared on every call, even when no client params are listed; openEditScreen is where it
        // is set back to true.
        selfEditParam.isFirstCallApi = false

        val clientParams = selfEditParam.selfServiceMenuInfo.client_param
        if (clientParams != null) {
            for (key in clientParams) {
                if (key == null) {
                    continue
                }

                when (key) {
                    "pss_order_id" -> map.put("pss_order_id", selfEditParam.orderId)
                    "pre_action" -> map.put("pre_action", selfEditParam.selfServiceMenuInfo.id)
                    "pre_book_id" -> map.put("pre_book_id", selfEditParam.book.id)
                }
            }
        }

    }

    /**
     * Rebuilds both collections from the JSON's "photobooks" keys. An id whose book
     * PhotoBookManager cannot find is still added to bookItemIds but gets no BookItem entry.
     */
    private fun loadPhotoBooks() {
        bookItems.clear()
        bookItemIds.clear()
        val jsonObject = cartJSONObject.optJSONObject("photobooks")
        if (jsonObject != null) {
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val id = keys.next()
                bookItemIds.add(id)
                val item = PBCart.BookItem()
                item.setBookId(id)
                // Every restored item gets the gift type, whatever the book.
                item.setType(PBCart.BookItem.TYPE_GIFT)

                val book = PhotoBookManager.getInstance().getBookById(id)
                if (book != null) {
                    item.setPrintType(book.printType)
                    item.setQuantity(book.printQuantity)
                    val ups = book.upsellings
                    for (u in ups) {
                        item.addUpselling(u)
                    }

                    bookItems[id] = item
                }
            }
        }
    }

    /**
     * The product argument is not used. The put steps mutate cartJSONObject itself, so their
     * changes persist into later calls. On any exception the stack trace is printed and the path
     * is still returned, pointing at whatever was written.
     */
    override fun getCartDataByType(product: UpsellType): String {
        var writer: Writer? = null
        val app = PurpleRainApp.getLastInstance()
        val cachePath = app.getCachePath()
        val file: File
        if (cachePath != null) {
            // Uses the app cache directory when it is available, otherwise the default temp
            // directory.
            file = File.createTempFile("purplerainSubmit", ".gz", File(cachePath))
        } else {
            file = File.createTempFile("purplerainSubmit", ".gz")
        }

        try {
            writer = OutputStreamWriter(GZIPOutputStream(FileOutputStream(file)), "UTF-8")

            putPhotoBooks()
            putUpsellings()
            putShippingInfo()
            putPromoCode()

            writer.write(cartJSONObject.toString())
            writer.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (writer != null) {
                // Closing finishes the gzip stream; the finally block closes it on both the
                // success path and the failure path.
                writer.close()
            }
        }
        return file.getAbsolutePath()
    }

    @Throws(JSONException::class)
    private fun putPhotoBooks() {
        val photobooksObject = JSONObject()
        val bookIds = org.json.simple.JSONArray()
        val photoItems = org.json.simple.JSONArray()
        // One slot per PhotoSource value; the same array is passed to appendPhotoItems for every
        // book, so anything it counts there carries over from book to book.
        val photoIndexes = IntArray(PhotoSource.values().size)
        val bookList = ArrayList<PhotoBook>()

        val sz = bookItemIds.size
        for (i in 0 until sz) {
            val bookId = bookItemIds[i]
            // Ids with no loaded book are skipped, so they appear in neither photobookIDs nor
            // items.
            val bookObject2 = PhotoBookManager.getInstance().getBookById(bookId) ?: continue
            bookList.add(bookObject2)
        }

        //makes a sorted list
        bookList.sortWith(PhotoBookOrderComparator)

        val size = bookList.size
        for (bi in 0 until size) {

            val bookObject = bookList[bi]
            val item = bookItems[bookObject.bookId]
            val json = bookObject.toJSON(true)

            val printObject = JSONObject()
            // Without a BookItem for the book, no "print" key is added and no upsell keys are
            // written or removed; the JSON from toJSON is kept as it is.
            if (item != null) {
                val printType = item.printType
                val quantity = item.quantity
                // The print object maps the print type's product code to the quantity, e.g. {code:
                // 2} for two copies.
                printObject.put(printType.productCode, quantity)
                json.put("print", printObject)

                putBookUpsellings(item, json)
            }

            // This is the sorted position, not the stored index: books with index 5 and 2 are
            // written as 1 and 0.
            json.put("index", bi)

            bookIds.add(bookObject.bookId)
            photobooksObject.put(bookObject.bookId, json)

            //collect bookObject's photos
            val bookphotoItems = org.json.simple.JSONArray()
            appendPhotoItems(photoIndexes, bookphotoItems, bookObject)
            photoItems.addAll(bookphotoItems)

            json.put("items", JSONArray(GsonHelper.getGsonInstance().toJson(bookphotoItems)))

        }
        cartJSONObject.put("photobooks", photobooksObject)
        cartJSONObject.put("photobookIDs", JSONArray(GsonHelper.getGsonInstance().toJson(bookIds)))
        // Concatenation of every book's items in sorted book order; each book also keeps only its
        // own items under "items".
        cartJSONObject.put("items", JSONArray(GsonHelper.getGsonInstance().toJson(photoItems)))
    }

    @Throws(JSONException::class)
    private fun putBookUpsellings(item: PBCart.BookItem, json: JSONObject) {
        if (item.upsellings != null && item.upsellings.size > 0) {
            val ups = GsonHelper.getGsonInstance().toJson(item.upsellings)
            json.put("upsellings", JSONArray(ups))
            Logger.i("SelfServiceCart", item.bookId + "  upsellings: " + ups)

        } else {
            json.remove("upsellings")
        }

        if (item.upsellingResults != null && item.upsellingResults.size > 0) {
            val upsellingResult = GsonHelper.getGsonInstance().toJson(item.upsellingResults)
            Logger.i("SelfServiceCart", item.bookId + "upsellingResult: " + upsellingResult)
            json.put("upselling_results", JSONObject(upsellingResult))
        } else {
            json.remove("upselling_results")
        }

        if (item.upsellingFinalResults != null && item.upsellingFinalResults.size > 0) {
            val upsellingFinalResult = GsonHelper.getGsonInstance().toJson(item.upsellingFinalResults)
            Logger.i("SelfServiceCart", item.bookId + " upsellingFinalResult: " + upsellingFinalResult)
            json.put("upselling_final_result", JSONObject(upsellingFinalResult))
        } else {
            json.remove("upselling_final_result")
        }
    }

    @Throws(JSONException::class)
    private fun putUpsellings() {
        if (upsellingItems != null && upsellingItems.size > 0) {
            val ups = GsonHelper.getGsonInstance().toJson(upsellingItems)
            cartJSONObject.put("upsellings", JSONArray(ups))
            Logger.i("SelfServiceCart", "upsellings: $ups")
        } else {
            cartJSONObject.remove("upsellings")
        }

        if (upsellingResults != null && upsellingResults.size > 0) {
            val upsellingResult = GsonHelper.getGsonInstance().toJson(upsellingResults)
            Logger.i("SelfServiceCart", "upsellingResult: $upsellingResult")
            cartJSONObject.put("upselling_results", JSONObject(upsellingResult))
        } else {
            cartJSONObject.remove("upselling_results")
        }

        if (upsellingFinalResults != null && upsellingFinalResults.size > 0) {
            val upsellingFinalResult = GsonHelper.getGsonInstance().toJson(upsellingFinalResults)
            Logger.i("SelfServiceCart", "upsellingFinalResult: $upsellingFinalResult")
            cartJSONObject.put("upselling_final_result", JSONObject(upsellingFinalResult))
        } else {
            cartJSONObject.remove("upselling_final_result")
        }
    }

    /**
     * Returns at once when the param lists one book or none. With keepCurrent false every listed
     * book that is loaded is deleted; with true the one whose id matches selfEditParam.book.id
     * survives. For example, books A, B and C with B current and keepCurrent true delete A and C.
     */
    fun closeOtherBooks(selfEditParam: SelfEditParam, keepCurrent: Boolean) {
        val books = selfEditParam.books
        if (books.size <= 1) {
            return
        }

        for (aBook in books) {
            val book = PhotoBookManager.getInstance().getBookById(aBook.id)
            if (book != null) {
                if (!keepCurrent || book.bookId != selfEditParam.book.id) {
                    PhotoBookManager.getInstance().deleteBook(book.bookId)
                }
            }
        }
    }

    @Throws(JSONException::class)
    private fun putShippingInfo() {
        cartJSONObject.put("shippingMethod", shippingType)
        Logger.i("SelfServiceCart", "shippingMethod: $shippingType")
        if (shippingAddress != null) {
            cartJSONObject.put("ShippingAddress", shippingAddress!!.jsonExport())
        }
    }

    @Throws(JSONException::class)
    private fun putPromoCode() {
        val promoCodeObject = getPromoCodeObject()

        if (!TextUtils.isEmpty(promoCodeObject.code)) {

            cartJSONObject.put("promoCode", promoCodeObject.code)
            cartJSONObject.put("promoType", "user")
        } else {
            cartJSONObject.remove("promoCode")
            cartJSONObject.remove("promoType")

            if (!TextUtils.isEmpty(savedPromoCode)) {
                cartJSONObject.put("promoCode", savedPromoCode)
                cartJSONObject.put("promoType", savedPromoType)
            }
        }
    }

    /**
     * Locks on the object. An empty cart, or any found book with an unset photo item, gives false.
     * Books that getPhotoBook cannot find are not checked. Any exception is logged and also gives
     * false.
     */
    override fun isCartComplete(): Boolean {
        synchronized(this) {
            try {
                // an empty cart is not considered complete
                if (bookItems.isEmpty()) {
                    return false
                }
                for (itemId in bookItems.keys) {
                    val book = getPhotoBook(itemId)
                    if (book != null) {
                        if (!book.allPhotoItemsSet()) {
                            return false
                        }

                        val photos = book.collectPhotoItems()
                        if (photos != null) {
                            photos.size
                        }
                    }
                }
                return true
            } catch (e: Exception) {
                PhotobookLogger.error(e.toString())
                return false
            }

        }
    }

    /**
     * Tags the current book with the menu id and stores the param before loadPhotoBooks. An
     * unmatched target_screen, including "sub_page", leaves the mode active without navigating.
     */
    fun startSelfEdit(activity: Activity, param: SelfEditParam) {
        val book = PhotoBookManager.getInstance().currentBook
        book?.setSelfServiceMenuId(param.selfServiceMenuInfo.id)

        this.selfEditParam = param
        selfEditActive = true


        loadPhotoBooks()

        var intent: Intent

        val tarScreen = selfEditParam.selfServiceMenuInfo.target_screen
        when (tarScreen) {
            "select_options" -> {
                intent = Intent(activity, WDShoppingBasketActivity::class.java)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                activity.startActivity(intent)
            }
            "change_shipping_address" -> {
                val manager = ShippingAddressManager.getInstance()
                // The callback opens the change-address dialog for the stored order once an
                // address is picked.
                manager.selectAddress(activity, false, AddressSelectionCallback(activity))
            }
            "shopping_cart" -> {
                intent = Intent(activity, ShoppingCartActivity::class.java)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                activity.startActivity(intent)
            }
            "book_add_size" -> {
                intent = Intent(activity, WDChooseYourPhotoBookAcitivity::class.java)
                // Only the add-size path marks the chooser as opened from the basket; change size
                // starts it without extras.
                intent.putExtra("from", WDShoppingBasketActivity.TAG)
                activity.startActivity(intent)
            }
            "book_change_size" -> {
                intent = Intent(activity, WDChooseYourPhotoBookAcitivity::class.java)
                activity.startActivity(intent)
            }
            "book_design" -> {
                intent = Intent(activity, WDDesignPhotoBookActivity::class.java)
                intent.putExtra("designphotobook_previous_screen", "reorder")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation)
            }
            "book_cover_foil" -> {
                intent = Intent(activity, WDDesignPhotoBookActivity::class.java)
                intent.putExtra("designphotobook_previous_screen", "reorder")
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                // Same launch as "book_design", plus the extra asking the design screen to show
                // only the foil cover.
                intent.putExtra("isOnlyShowFoilCover", true)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation)
            }
        }

    }

    /**
     * Marks the param as a first API call, then either opens the option sub-page or goes straight
     * to the confirm dialog. The Parcelable cast throws unless SelfEditParam implements it.
     */
    fun openEditScreen(activity: Activity, selfEditParam: SelfEditParam) {
        selfEditParam.isFirstCallApi = true

        if ("sub_page" == selfEditParam.selfServiceMenuInfo.target_screen) {

            val intent = Intent(activity, SelfServiceEditOptionActivity::class.java)
            intent.putExtra("SelfEditParam", selfEditParam as Parcelable)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation)
        } else {
            SelfServiceDialogs.getInstance().confirmEditBook(activity, selfEditParam)
        }
    }

    /** True when every photo of the self-service cart's books has been uploaded. */
    fun isUploadFinished(): Boolean {
        // Checks each cart item's isUploaded flag; all returns true for an empty list, so an empty
        // cart counts as finished.
        return getCartItems().all { it.isUploaded }
    }

    /**
     * Reports success without persisting anything.
     */
    override fun saveBookItems(): Boolean {
        return true
    }

    /**
     * Reads the lateinit selfEditParam, so calling it before startSelfEdit throws.
     */
    fun deleteSelfEditBook() {
        val manager = PhotoBookManager.getInstance()
        manager.deleteBook(selfEditParam.book.id)
    }

    /**
     * Does nothing when the mode is not active. cartJSONObject and selfEditParam are kept, so
     * fillClientParams still fills the map after exit.
     */
    fun exitSelfEdit() {
        if (!selfEditActive) {
            return
        }

        HeartBeatUtils.stop()

        // The code is cleared on PBCart.getInstance()'s promo object.
        PBCart.getInstance().getPromoCodeObject().setCode("")
        selfEditActive = false
    }

    /**
     * selfEditParam is read from the enclosing object when an address is selected, not when the
     * callback is created.
     */
    private class AddressSelectionCallback(private val activity: Activity) : ShippingAddressCallback {

        /**
         * Returns no listener; only the selection callback is acted on.
         */
        override fun getListener(): ShippingAddressListener? {
            return null
        }

        override fun onAddressSelected(address: ShippingAddress) {
            val manager = ShippingAddressManager.getInstance()
            manager.dismiss(activity)
            SelfServiceDialogs.getInstance().changeAddress(activity, selfEditParam.orderId, address.id)
        }

        /**
         * Address edits made in the picker are ignored here.
         */
        override fun onAddressUpdated(address: ShippingAddress) {

        }

    }

    private object PhotoBookOrderComparator : Comparator<PhotoBook> {

        override fun compare(o1: PhotoBook, o2: PhotoBook): Int {
            return compareByOrder(o1, o2)
        }

        /**
         * Orders photo books ascending by their order value.
         */
        internal fun compareByOrder(o1: PhotoBook, o2: PhotoBook): Int {
            // The sign of the difference gives the order: index 3 against 7 yields -4, so the
            // first book sorts earlier.
            val result = o1.index - o2.index

            return result

        }

    }
}
