/*
 * Keeps a single shopping cart of photo-book line items, keyed by book id, and turns it into the
 * order payload sent at checkout. Each change to an item is written at once to a private
 * preferences file as a set of JSON strings, so the stored set follows the in-memory map. The cart
 * GUID, promo code, checkout flag and collected screen sit in AppPreferences, and getInstance
 * rebuilds the cart from them when it is first needed. getCartDataByType reads the items, their
 * PhotoBooks, the promo sources and the shipping and upsell state, then writes one gzipped JSON
 * file and returns its path. After an order, resetAfterOrder clears items and preferences, starts
 * a new cart GUID and drops the singleton, so the next getInstance starts fresh.
 */
package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.database.BackupStorage;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.MyDealsManager;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.PushNotificationInfo;
import com.zalrolix.wrenda.helper.ExperimentManager;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.AnalyticsTracker.CollectScreen;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayService;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.data.UpsellDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PBCart extends BaseCart {
    /**
     * Written as the cartVersion field of every payload built by getCartDataByType.
     */
    public static String cartVersion = "4.0";
    /**
     * Path segment placed between the cache path and the cart code to form the folder of legacy
     * .bki files, e.g. cachePath + "/BookItems/" + cartCode; read by loadLegacyBookFiles and
     * deleteBookFiles.
     */
    public static String bookItemsDir = "/BookItems/";
    /**
     * Key in the book_item_info preferences file under which saveBookItems stores the string set
     * of serialized BookItems and loadBookItems reads it back.
     */
    private static String bookItemPrefKey = "book_item";
    /**
     * Lazily built by createInstance; resetAfterOrder sets it back to null so the next getInstance
     * constructs a new cart from the stored GUID.
     */
    private static PBCart instance = null;
    /**
     * A promo code brought by a notification; the order sends it when no code was entered.
     */
    protected String notificationPromoCode;
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault());

    /**
     * AppPreferences key read and written by savePromoCode, getSavedPromoCode and clearPromoCode.
     */
    public static String promoCodePrefKey = "orderpromocode";

    /**
     * Insertion order drives getBookItems, getFirstPhotoBook and the "index" field in the payload;
     * after a reload the order comes from iterating the stored string set, which need not match
     * the earlier insertion order.
     */
    protected LinkedHashMap<String, BookItem> bookItems = new LinkedHashMap<String, BookItem>();

    private boolean enabled = true;
    /**
     * Groups of book ids joined by linkItems and searched by findBookIdWithType; they live only in
     * memory and are not part of saveBookItems.
     */
    protected ArrayList<ArrayList<String>> linkedItemGroups = new ArrayList<ArrayList<String>>();

    /**
     * Name of the private preferences file opened by getPreferences; it holds the current item set
     * and the last normal and last upsell snapshots.
     */
    private String bookItemPrefsName = "book_item_info";

    /**
     * Screen recorded through setScreenIndex; INDEX_INVALID means none, and then getCartDataByType
     * leaves out the marketCollect block.
     */
    CollectScreen marketCollectIndex = CollectScreen.INDEX_INVALID;

    /**
     * States handled by handleCheckoutState: both done states run the full post-order cleanup,
     * only OrderConfirm_Done also drops the saved last-books snapshots, and Default only runs
     * resetAfterOrder.
     */
    public enum CheckoutState {
        Default,
        OrderConfirm_Done,
        SelfService_OrderConfirm_Done;
    }

    /**
     * Returns null when there is nothing to order, the absolute path of a gzipped JSON file on
     * success, and an empty string on any failure, so callers must tell these three results apart.
     * For the more-books upsell types the books come from UpsellManager instead of this cart, and
     * each book's JSON gets print, upgrade and upsell fields, then its photos are appended to the
     * items array.
     */
    @Override
    protected String getCartDataByType(CheckoutFactory.UpsellType upsellType) {

        // Null here means no items and no deals; failures further down return an empty string
        // instead.
        if (bookItems.size() == 0 && !MyDealsManager.getInstance().hasDeals()) {
            return null;
        }

        JSONObject orderData = new JSONObject();
        File file = null;

        try {
            orderData.put("clientVersion", formatVersion);
            orderData.put("cartVersion", cartVersion);
            orderData.put("os", DisplayUtils.getOSInfo());

            // One counter per PhotoSource, filled by appendPhotoItems at index ordinal minus
            // Local's ordinal and read back the same way when countForEachSources is built.
            int[] arrCountForEachSources = new int[PhotoSource.values().length];

            orderData.put("locale", AppStrings.LocalIdentifier());

            // The four promo blocks each overwrite promoCode and promoType, so the last one that
            // applies wins: a user code beats the overlay code, which beats the notification code,
            // which beats the deep-link coupon. Example: user code empty, primaryCouponCode "A",
            // notificationPromoCode "B" gives promoCode "B" with type notification_promocode.
            if (TextUtils.isEmpty(getPromoCodeObject().getCode()) && !TextUtils.isEmpty(primaryCouponCode)) {
                orderData.put("promoCode", primaryCouponCode);
                orderData.put("promoType", "deeplink");
            }

            if (getPromoCodeObject().getCode().length() < 1 && !TextUtils.isEmpty(notificationPromoCode)) {
                orderData.put("promoCode", notificationPromoCode);
                orderData.put("promoType", "notification_promocode");
            }
            if(TextUtils.isEmpty(getPromoCodeObject().getCode()) && !TextUtils.isEmpty(promoCode)) {
                orderData.put("promoCode", promoCode);
                orderData.put("promoType", "overlay");
            }

            if (!TextUtils.isEmpty(getPromoCodeObject().getCode())) {
                orderData.put("promoCode", getPromoCodeObject().getCode());
                orderData.put("promoType", "user");
            }

            // Logging data is optional; an exception here is printed and the payload build goes
            // on.
            try {
                org.json.JSONObject overlayJson = PromoOverlayService.getInstance().getOverlayLoggingInfo();
                if (overlayJson != null) {
                    orderData.put("promoOverlayLoggingInfo", overlayJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // gcm notification
            try {
                // The push data goes in only when both the logging object and its key are
                // non-null, and it is stored under that key.
                org.json.JSONObject jsGcmLog = PushNotificationInfo.getInstance().getLoggingInfo();
                if(jsGcmLog != null) {
                    String pushKey = PushNotificationInfo.getInstance().getLoggingKey();
                    if(pushKey != null) {
                        orderData.put(pushKey, jsGcmLog);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When no shipping type is set, setShippingType is given standardShipKey before
            // shippingMethod is written.
            if (TextUtils.isEmpty(shippingType)) {
                setShippingType(standardShipKey);
            }

            orderData.put("shippingMethod", shippingType);
            orderData.put("ShippingAddress", shippingAddress.jsonExport());

            // Two experiment values come from ExperimentManager's default variants; the third is a
            // fixed string.
            JSONObject abTestTypes = new JSONObject();
            abTestTypes.put("shippingPrice", ExperimentManager.sharedInstance().getDefaultVariant("ShippingPrice A/B test"));
            abTestTypes.put("giftboxSCUPrice", ExperimentManager.sharedInstance().getDefaultVariant("GiftBoxSCUPrice"));
            abTestTypes.put("elv_payment", "ELVPaymentShown");
            orderData.put("abTestType", abTestTypes);

            orderData.put("cartID", getCartCode());

            // Sends both the ordinal and the label of the collected screen.
            if (marketCollectIndex != CollectScreen.INDEX_INVALID) {
                // 采集的屏幕索引和名字
                org.json.JSONObject screenObj = new org.json.JSONObject();
                screenObj.put("screen_index", marketCollectIndex.ordinal());
                screenObj.put("screen_name", marketCollectIndex.getLabel());
                orderData.put("marketCollect", screenObj);
            }

            JSONObject photoBooksJson = new JSONObject();
            JSONArray photoBookIds = new JSONArray();
            JSONArray itemsArray = new JSONArray();

            // The two more-books upsell types take their list from UpsellManager; every other type
            // sends this cart's items in map order.
            List<BookItem> books = getBookItems();
            if(upsellType == CheckoutFactory.UpsellType.UPSELL_MORE_BOOKS
                    || upsellType == CheckoutFactory.UpsellType.UPSELL_SQUARE_MORE_BOOKS) {
                books = UpsellManager.getInstance().getBookItems();
            }
            for (int i = 0; i < books.size(); i++) {
                BookItem bookItem = books.get(i);
                photoBookIds.add(bookItem.getBookId());

                // pruneMissingBooks removes ids with no PhotoBook; an id that still has none
                // reaches toJSON on null, and the outer catch then ends the build with an empty
                // string.
                PhotoBook photoBook = PhotoBookManager.getInstance().getBookById(bookItem.getBookId());
                org.json.JSONObject bookJsonObj = photoBook.toJSON(true);
                org.json.JSONObject jsonObject = new org.json.JSONObject();

                // Maps the product code of the print type to the quantity, e.g. a book with
                // quantity 2 gives {"<code>": 2}.
                String stringPrint = bookItem.getPrintType().getProductCode();
                try {
                    jsonObject.put(stringPrint, bookItem.getQuantity());
                    bookJsonObj.put("print", jsonObject);

                    // Only the four upgrade upsell types add an upgrade entry, and only when the
                    // item has an upsell print type with a non-empty product code; its value maps
                    // that code to upsellQuantity.
                    if (upsellType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE
                            || upsellType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                            || upsellType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE
                            || upsellType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE) {
                        if (bookItem.getUpsellPrintType() != null && !TextUtils.isEmpty(bookItem.getUpsellPrintType().getProductCode())) {
                            org.json.JSONObject jsonUpsellingValue = new org.json.JSONObject();
                            jsonUpsellingValue.put(bookItem.getUpsellPrintType().getProductCode(), bookItem.getUpsellQuantity());
                            bookJsonObj.put("upgrade", jsonUpsellingValue);
                        }
                    }

                    // 上传所有的 upselling 统计
                    if(bookItem.upsellings != null && bookItem.upsellings.size() > 0) {
                        org.json.JSONArray jsonArray = new org.json.JSONArray();
                        for(int ii = 0; ii < bookItem.upsellings.size(); ii++) {
                            jsonArray.put(bookItem.upsellings.get(ii));
                        }

                        bookJsonObj.put("upsellings", jsonArray);
                    }

                    // 上传选择的 upseling 统计
                    if(bookItem.upsellingResults != null && bookItem.upsellingResults.size() > 0) {
                        org.json.JSONObject upsellingValue = new org.json.JSONObject();
                        for(String upselling : bookItem.upsellingResults.keySet()) {
                            boolean selected = bookItem.upsellingResults.get(upselling);
                            upsellingValue.put(upselling, selected);
                        }
                        bookJsonObj.put("upselling_results", upsellingValue);
                    }

                    // 上传最终选择的 upselling 结果的统计
                    if(bookItem.upsellingFinalResults != null && bookItem.upsellingFinalResults.size() > 0) {
                        Iterator<String> it = bookItem.upsellingFinalResults.keySet().iterator();
                        org.json.JSONObject upsellingObject = new org.json.JSONObject();

                        while(it.hasNext()) {
                            String upselling = it.next();
                            HashMap<String, Boolean> sub = bookItem.upsellingFinalResults.get(upselling);

                            Iterator<String> sub_it = sub.keySet().iterator();

                            org.json.JSONObject subObject = new org.json.JSONObject();
                            while(sub_it.hasNext()) {
                                String key = sub_it.next();
                                subObject.put(key, (boolean) sub.get(key));
                            }

                            upsellingObject.put(upselling, subObject);
                        }

                        bookJsonObj.put("upselling_final_result", upsellingObject);
                    }

                    // Position in the books list chosen above, so it follows map order or
                    // UpsellManager's order.
                    bookJsonObj.put("index", i);

                    // Every type other than NORMAL_CART marks the book as post-upsell; the four
                    // upgrade types also set the upgrade flag.
                    if(upsellType != CheckoutFactory.UpsellType.NORMAL_CART) {
                        bookJsonObj.put("is_post_upsell", "1");

                        if(upsellType == CheckoutFactory.UpsellType.UPSELL_SMALLHARD_UPGRADE
                                || upsellType == CheckoutFactory.UpsellType.UPSELL_LARGEHARD_UPGRADE
                                || upsellType == CheckoutFactory.UpsellType.UPSELL_SQUARE_SMALLHARD_UPGRADE
                                || upsellType == CheckoutFactory.UpsellType.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
                            bookJsonObj.put("is_post_upsell_upgrade", "1");
                        }
                    }

                    photoBooksJson.put(books.get(i).bookId, bookJsonObj);
                }catch (Exception e) {
                    throw e;
                }


                // Adds one items entry per photo of this book and bumps the per-source counters
                // that are read after the loop.
                appendPhotoItems(arrCountForEachSources, itemsArray, photoBook);

            }
            orderData.put("photobooks", photoBooksJson);
            orderData.put("photobookIDs", photoBookIds);
            orderData.put("items", itemsArray);

            //add GA log
            try {
                // Only the first empty collection among photobooks, photobookIDs and items is
                // reported; the event is sent and the build goes on.
                String sContent = "";
                if (photoBooksJson.size() <= 0) {
                    sContent = "photobooks size=0!";
                }
                else if (photoBookIds.size() <= 0) {
                    sContent = "photobookIDs size=0!";
                }
                else if (itemsArray.size() <= 0) {
                    sContent = "items size=0!";
                }

                if (!TextUtils.isEmpty(sContent)) {
                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
                            "FPCart Error", sContent
                            , "cartID=" + getCartCode() + ", " + ServerConfig.getInstallID()
                            , 1L );
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A total of zero or more from getTotalAmount is used; a negative one falls back to
            // the stored cart_price_total, which itself defaults to -1 when that key is absent.
            double priceTotal = (getTotalAmount() > -0.001f ? (getTotalAmount()) : (AppPreferences.instance().getFloat("cart_price_total", -1)));
            // Locale.US keeps a dot as the decimal separator so parseFloat can read it back; e.g.
            // 19.999 becomes "20.00" and then 20.0. If parsing fails the string itself is sent.
            String priceTotalString = String.format(Locale.US, "%.2f", priceTotal);

            try {
                Float dTotal = Float.parseFloat(priceTotalString);
                orderData.put("priceTotal", dTotal);
            }
            catch (Exception e) {
                orderData.put("priceTotal", priceTotalString);
            }

           /*
             Add photo countForEachSources
           */
            HashMap<String,Integer> countForEachSources = new HashMap<String,Integer>();

            // Keys are lower-cased PhotoSource names without Unknown, and values use the same
            // ordinal-minus-Local offset as appendPhotoItems, so both places must keep the same
            // mapping.
            for(PhotoSource source: PhotoSource.values()) {
                if(source!= PhotoSource.Unknown) {
                    countForEachSources.put(source.name().toLowerCase(), arrCountForEachSources[source.ordinal() - PhotoSource.Local.ordinal()]);
                }
            }
            orderData.put("countForEachSources", new org.json.JSONObject(countForEachSources));


            // Cart-level upsell data held by the base class, each added only when non-empty.
            if(upsellingItems != null && upsellingItems.size() > 0) {
                orderData.put("upsellings", new ArrayList<String>(upsellingItems));
            }

            if(upsellingResults != null && upsellingResults.size() > 0) {
                orderData.put("upselling_results", upsellingResults);
            }

            if(upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
                orderData.put("upselling_final_result", upsellingFinalResults);
            }

            // Written even when no gift message is set.
            orderData.put("gift_message", giftMessage);

            // Adds the address_validation_result block when both the original and the corrected
            // address are present.
            addAppsFlyerData(orderData);

            // The current utm goes under utmKey and the initiating utm under initiate_utm, each
            // only when non-empty.
            String utmParams = DeepLinkController.sharedController().getUtm();
            if (!TextUtils.isEmpty(utmParams)) {
                orderData.put(utmKey, utmParams);
            }

            String initialUtmParams = DeepLinkController.sharedController().getInitiateUtm();
            if(!TextUtils.isEmpty(initialUtmParams)) {
                orderData.put("initiate_utm", initialUtmParams);
            }

            // Fixed labels for each upsell screen, sent unchanged with every order.
            JSONObject selectTypeJson = new JSONObject();
            selectTypeJson.put("more_books_pcu", "AddMoreSizeA");
            selectTypeJson.put("skip_pcu", "skip_pcu");
            selectTypeJson.put("hard_cover_pcu", "UpgradeHardCoverA");
            selectTypeJson.put("large_hard_upgrade_pcu", "LargeHardUpgradePriceA");
            selectTypeJson.put("holiday_gifting_pcu", "HolidayGiftingA");
            selectTypeJson.put("phototiles_pca", "DefaultPhotoTilesPCUA");
            selectTypeJson.put("fc_pca", "DefaultFCPCUA");
            selectTypeJson.put("inkcards_pca", "DefaultInkCardsPCUA");
            selectTypeJson.put("gift_pca", "DefaultGiftPCUA");

            orderData.put("upsellType", selectTypeJson);

            if(appsFlyerEvents != null && appsFlyerEvents.length() > 0)
                orderData.put("appsflyer_data", appsFlyerEvents);
            // Runs after all other fields are in place, so the data UpsellDataManager adds is
            // added last.
            UpsellDataManager.getInstance().appendOrderData(orderData);

            //save orderData to file.
            String cacheDir = PurpleRainApp.getLastInstance().getCachePath();
            if (cacheDir != null) {
                file = File.createTempFile("purplerainSubmit", ".gz", new File(cacheDir));
            } else {
                file = File.createTempFile(
                        "purplerainSubmit",
                        ".gz");
            }

            Writer writer = null;

            try {
                // Text is encoded as UTF-8, gzipped, then written to the file; flush alone does
                // not end the gzip stream, so the close in finally must run before the path is
                // valid.
                writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
                orderData.writeJSONString(writer);
                writer.flush();
            } catch (Exception e) {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
                        "FPCart Save Error", "save",
                        "cart = " + cartCode + " account = " + ServerConfig.getInstallID()
                                + "  error msg = " + e.getMessage(),
                        1L);
                // A write error sends an analytics event and returns an empty string; finally
                // still closes the writer.
                return "";
            } finally {
                if (writer != null) {
                    writer.close();
                }

            }

            return file.getAbsolutePath();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            e.printStackTrace();
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(),
                    "FPCart Save Error", "save",
                    "cart = " + cartCode + " account = " + ServerConfig.getInstallID()
                            + "  error msg = " + e.getMessage(),
                    1L);
        }
        return "";
    }

    /**
     * Appends one object per photo of the book to itemsArray and counts it in the array slot of
     * its source. Each object is added first and filled afterwards, which works because the array
     * holds the same object; optional fields are skipped when absent or negative.
     */
    public void appendPhotoItems(int[] arrCountForEachSources, JSONArray itemsArray, PhotoBook photoBook){
        for (CartItem cartItem: photoBook.copyPhotoItems()) {
            JSONObject itemObj = new JSONObject();
            itemsArray.add(itemObj);
            itemObj.put("book_id", photoBook.getBookId());
            itemObj.put("itemID", cartItem.getItemId());
            itemObj.put("itemUploadTime", cartItem.uploadTime);

            if (!TextUtils.isEmpty(cartItem.guid)) {
                itemObj.put("guid", cartItem.guid);
            }

            try {
                // A new formatter per photo, set to UTC; e.g. createdTime 0 gives "1970-01-01
                // 00:00:00". A failure among these fields is printed and the rest of the item is
                // still written.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                itemObj.put("kPhotoCreateDate", sdf.format(new Date(cartItem.createdTime)));

                itemObj.put("eyeCenterX", cartItem.faceCenterX);
                itemObj.put("eyeCenterY", cartItem.faceCenterY);

                if(cartItem.faces != null) {
                    itemObj.put("totalFace", cartItem.faces.toString());
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // A negative orientation is left out; zero is changed on the CartItem itself, not only
            // in the JSON, before being sent.
            if(cartItem.clientOrientation >=0) {

                // An orientation of 0 is sent as 1
                if (cartItem.clientOrientation==0){
                    cartItem.clientOrientation=1;
                }


                itemObj.put("client_ori", cartItem.clientOrientation);
            }

            if(cartItem.fileSize != null)
                itemObj.put("file_size", cartItem.fileSize);

            if(cartItem.md5 != null)
                itemObj.put("md5", cartItem.md5);

            // A like count of zero is sent; only negative counts are left out.
            if(cartItem.likesCount >= 0) {
                itemObj.put("kFBYPhotolikeCount", cartItem.likesCount);
            }

            if(!TextUtils.isEmpty(cartItem.comment)) {
                itemObj.put("kFBYPhotoCaption", cartItem.comment);
            }

            if(!TextUtils.isEmpty(cartItem.location)) {
                itemObj.put("kFBYPhotolocation", cartItem.location);
            }

            // Width and height are sent together only when the width is positive; the height is
            // not checked.
            if(cartItem.getImageWidth() > 0) {
                itemObj.put("w", cartItem.getImageWidth());
                itemObj.put("h", cartItem.getImageHeight());
            }
            // 每个图片根据不同来源计数
            PhotoSource source = cartItem.getPhotoSource();
            // Adds one to the counter for this photo's source, at the same offset
            // getCartDataByType reads.
            int count = arrCountForEachSources[source.ordinal() - PhotoSource.Local.ordinal()];
            arrCountForEachSources[source.ordinal() - PhotoSource.Local.ordinal()] = count + 1;

            itemObj.put("itemSource", source.name().toLowerCase());
        }

    }

    /*********
     Adds the address validation result to the cart data.
     *********/
    private void addAppsFlyerData(JSONObject orderData) {
        // Nothing is added unless both address objects exist, so the later null checks on those
        // two always pass.
        if(originalAddressJson == null || correctedAddressJson == null)
            return;


        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            if(originalAddressJson != null)
                jsonObject.put("original_address", originalAddressJson);

            // Corrections mode is included only when zero or more; the match code, footnotes and
            // error fields only when set.
            if(correctionsMode >= 0)
                jsonObject.put("corrections_mode", correctionsMode);

            if(!TextUtils.isEmpty(devMatchMode))
                jsonObject.put("dpv_match_code", devMatchMode);

            if(correctedAddressJson != null)
                jsonObject.put("corrected_address", correctedAddressJson);

            if(!TextUtils.isEmpty(footnotes))
                jsonObject.put("footnotes", footnotes);

            if(!TextUtils.isEmpty(dpvFootnotes))
                jsonObject.put("dpvfootnotes", dpvFootnotes);

            if(errorFieldsArray != null)
                jsonObject.put("error_fields", errorFieldsArray);

            // Always true at this point, since original_address was added above, so the accepted
            // flag is sent as 1 or 0 each time.
            if(jsonObject.length() > 0)
                jsonObject.put("corrections_accepted", addressCorrectionAccepted ? 1 : 0);

            orderData.put("address_validation_result", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the shipping address, then sets formatVersion to the full app version with spaces
     * removed, e.g. "1.2 (3)" becomes "1.2(3)". The cart state is then restored or created, and
     * the collected screen is read back. Book items are not loaded here; createInstance does that
     * afterwards.
     */
    protected PBCart() {
        loadLastShippingAddress();

        formatVersion = DisplayUtils.getAppFullVersion(PurpleRainApp.getLastInstance());
        if (!TextUtils.isEmpty(formatVersion) && formatVersion.contains(" ")) {
            formatVersion = formatVersion.replace(" ", "");    //remove Space in version
        }

        // "-1" marks that no cart GUID is stored, so a new-cart change is recorded before
        // restoreCart calls newCart.
        if(AppPreferences.instance().getString("CartGUID", "-1").equals("-1")) {
            com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().saveCartChange("Null", com.zalrolix.wrenda.tools.AnalyticsTracker.CartChangeReason.REASON_NEW_CART);
        }

        restoreCart();
        loadScreenIndex();
    }

    /**
     * In self-service mode the self-service cart is returned and the singleton is left alone;
     * otherwise the singleton is built on first call. Synchronized so two threads cannot both
     * construct it.
     */
    public static synchronized PBCart getInstance() {
        if(SelfServiceCart.INSTANCE.isSelfServiceMode()) {
            return SelfServiceCart.INSTANCE;
        } else {
            if(instance == null) {
                createInstance();
            }

            return instance;
        }
    }

    /**
     * instance is assigned before loadBookItems runs, so a getInstance call made during the legacy
     * load returns this same cart instead of building another.
     */
    private static void createInstance() {
        if(instance == null) {
            instance = new PBCart();
            instance.loadBookItems();
        }
    }

    /**
     * Rebuilds the screen from its stored label through CollectScreen.fromString; a missing or
     * empty value means INDEX_INVALID.
     */
    public void loadScreenIndex() {
        String index = AppPreferences.instance().getString("MarketCollect_ScreenIndex", (String)null);
        if (!TextUtils.isEmpty(index)) {
            marketCollectIndex = CollectScreen.fromString(index);
        }
        else {
            marketCollectIndex = CollectScreen.INDEX_INVALID;
        }
    }

    /**
     * Adopts the stored GUID as the cart code and reloads the saved address, validation, event,
     * gift and upsell state; with no GUID a new cart is started instead.
     */
    public void restoreCart() {
        String cartGUID = AppPreferences.instance().getString("CartGUID", "-1");
        if(cartGUID.equals("-1")) {
            newCart();
        } else {
            cartCode = cartGUID;
            loadLastShippingAddress();
            loadAddressValidationState();
            loadAppsFlyerData();
            loadGiftDetails();
            loadUpsellingState();
        }
    }

    /**
     * Gives the cart a new upper-case random UUID and stores it as CartGUID, then clears the
     * per-cart referral, address validation, event and upsell data and the collected screen. Book
     * items are left as they are.
     */
    public void newCart() {
        cartCode = java.util.UUID.randomUUID().toString().toUpperCase();
        AppPreferences.instance().putString("CartGUID", cartCode);
        clearSavedReferral();

        clearAddressValidationState();
        clearAppsFlyerData();
        clearAllUpsellingData();
        // Reported once the cart is made: the first cart is made while the carts are constructed.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> com.zalrolix.wrenda.tools.AnalyticsTracker.getInstance().trackCartIdChange());
        resetScreenIndex();
    }

    /**
     * The cart code made by newCart or restored from the stored cart GUID.
     */
    public String getCartId() {
        return cartCode;
    }

    /**
     * Removes only the stored GUID; cartCode in memory stays, and the next restoreCart will start
     * a new cart.
     */
    public void clearCartGuid() {
        AppPreferences.instance().remove("CartGUID");
    }

    /**
     * A new list in map order: changing the list does not touch the map, but the BookItem objects
     * are shared.
     */
    public List<BookItem> getBookItems() {
        ArrayList<BookItem> items = new ArrayList<BookItem>();
        items.addAll(this.bookItems.values());

        return items;
    }

    public int getBookItemCount() {
        return this.bookItems.size();
    }

    public BookItem getBookItem(String bookID) {
        return this.bookItems.get(bookID);
    }

    public PhotoBook getPhotoBook(String bookID) {
        return PhotoBookManager.getInstance().getBookById(bookID);
    }

    /**
     * A copy of the keys, so callers such as pruneMissingBooks can remove items while walking it.
     */
    public List<String> getBookItemIds() {
        ArrayList<String> ids = new ArrayList<String>();
        ids.addAll(bookItems.keySet());

        return ids;
    }

    /**
     * Removes each item whose PhotoBook is gone, saving after each removal, and returns how many
     * items remain.
     */
    public int pruneMissingBooks() {
        List<String> ids = getBookItemIds();

        for(String id: ids) {
            PhotoBook book = getPhotoBook(id);
            if(book == null) {
                removeBookItem(id);
            }
        }

        return getBookItemCount();
    }

    /**
     * Returns null when the cart is empty or when the first item's PhotoBook is missing.
     */
    public PhotoBook getFirstPhotoBook() {
        List<BookItem> items = getBookItems();
        if(items.size() > 0) {
            return getPhotoBook(items.get(0).bookId);
        }

        return null;
    }

    /**
     * A new item carries only its book id and is not saved here; callers save after setting its
     * fields.
     */
    private BookItem getOrCreateBookItem(String bookID) {
        if(bookItems.containsKey(bookID)) {
            return bookItems.get(bookID);
        } else {
            BookItem item = new BookItem();
            item.setBookId(bookID);
            bookItems.put(bookID, item);
            return item;
        }
    }

    /**
     * Sets the upsell print type and quantity used by the upgrade entry in the payload, creating
     * the item if needed, then stores the whole set.
     */
    public void setUpsellPrint(String bookID, PhotoBook.PrintType printType, int qty) {
        BookItem item;
        if(bookItems.containsKey(bookID)) {
            item = bookItems.get(bookID);
        } else {
            item = getOrCreateBookItem(bookID);
        }

        item.setUpsellPrintType(printType);
        item.setUpsellQuantity(qty);
        saveBookItems();
    }

    /**
     * Sets the print type and quantity sent under print in the payload, creating the item if
     * needed, then stores the whole set.
     */
    public void setBookPrint(String bookID, PhotoBook.PrintType printType, int qty) {
        BookItem item;
        if(bookItems.containsKey(bookID)) {
            item = bookItems.get(bookID);
        } else {
            item = getOrCreateBookItem(bookID);
        }

        item.setPrintType(printType);
        item.setQuantity(qty);
        saveBookItems();
    }

    /**
     * The item must already be in the cart; an unknown id throws a NullPointerException, since
     * throwing null raises one. BookItem trims the name and skips duplicates.
     */
    public void addUpsell(String bookID, String upsell) {
        BookItem item;

        if(bookItems.containsKey(bookID)) {
            item = bookItems.get(bookID);
            item.addUpselling(upsell);
            saveBookItems();
        } else {
            throw null; // Missing book item
        }
    }

    /**
     * Removes the upsell name as given, without trimming, then saves; an unknown id throws a
     * NullPointerException.
     */
    public void removeUpsell(String bookID, String upsell) {
        BookItem item;

        if(bookItems.containsKey(bookID)) {
            item = bookItems.get(bookID);
            item.removeUpselling(upsell);
            saveBookItems();
        } else {
            throw null; // Missing book item
        }
    }

    /**
     * Records the result and also marks the matching final entry as modified and selected, then
     * saves; an unknown id throws a NullPointerException.
     */
    public void setUpsellResult(String bookID, String upsell, boolean result) {
        BookItem item;

        if(bookItems.containsKey(bookID)) {
            item = bookItems.get(bookID);
            item.setUpsellingResult(upsell, result);
            saveBookItems();
        } else {
            throw null; // Missing book item
        }
    }

    /**
     * Replaces the item's whole flag map for this upsell with the four given values, then saves;
     * an unknown id throws a NullPointerException.
     */
    public void setUpsellFinalResult(String bookID, String upsell, boolean result, boolean selectable, boolean disabled, boolean modified) {
        BookItem item;

        if(bookItems.containsKey(bookID)) {
            item = bookItems.get(bookID);
            item.setUpsellingFinalResult(upsell, result, selectable, disabled, modified);
            saveBookItems();
        } else {
            throw null; // Missing book item
        }
    }

    /**
     * Clears only the final results, leaving the upsell list and results in place; an unknown id
     * does nothing.
     */
    public void clearUpsellResults(String bookID) {
        if(bookItems.containsKey(bookID)) {
            bookItems.get(bookID).clearUpsellingFinalResults();
            saveBookItems();
        }
    }

    /**
     * Each group that holds upsell gets standard added, else each group that holds standard gets
     * upsell added; a new group is made only if none matched. Example: [[a,b]] with ("c","b")
     * gives [[a,b,c]], and ("d","e") then adds [d,e]. Groups are never merged: [[a],[b]] with
     * ("a","b") gives [[a,b],[b,a]]. Two null ids add an empty group.
     */
    public void linkItems(String standard, String upsell) {
        boolean existed = false;
        for (ArrayList<String> group : linkedItemGroups) {
            if (group != null) {
                if ((upsell != null && group.contains(upsell))) {
                    if (standard != null && !group.contains(standard)) {
                        group.add(standard);
                    }
                    existed = true;
                    continue;
                }
                if ((standard != null && group.contains(standard))) {
                    if (upsell != null && !group.contains(upsell)) {
                        group.add(upsell);
                    }
                    existed = true;
                    continue;
                }
            }
        }
        if (!existed) {
            ArrayList<String> newGroup = new ArrayList<String>();
            if(standard != null && !newGroup.contains(standard)) {
                newGroup.add(standard);
            }
            if(upsell != null && !newGroup.contains(upsell)) {
                newGroup.add(upsell);
            }
            linkedItemGroups.add(newGroup);
        }
    }


    /**
     * Removes the item from every group that holds it; groups left empty stay in the list.
     */
    public void unlinkItem(String item) {
        if (linkedItemGroups == null || linkedItemGroups.isEmpty()) {
            return;
        }
        for (ArrayList<String> itemGroups : linkedItemGroups) {
            if (itemGroups != null) {
                if (!itemGroups.isEmpty() && itemGroups.contains(item)) {
                    itemGroups.remove(item);
                }
            }
        }
    }

    /**
     * Returns the first id, in the first group holding bookId, whose item has the given print
     * type; this can be bookId itself. Ids with no item in the cart are skipped, and null means no
     * match.
     */
    public String findBookIdWithType(String bookId, PhotoBook.PrintType type) {
        for (ArrayList<String> group: linkedItemGroups) {
            if (group.contains(bookId)) {
                for(String linkedId:group) {
                    BookItem item = getBookItem(linkedId);
                    if (item != null) {
                        if (item.getPrintType() == type) {
                            return linkedId;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Saves only when the id was present, so removing an unknown id writes nothing.
     */
    public void removeBookItem(String bookID) {
        if(bookItems.containsKey(bookID)) {

            bookItems.remove(bookID);
            saveBookItems();
        }
    }

    public boolean containsBookItem(String bookID){
        return bookItems.containsKey(bookID);
    }

    /**
     * Every photo of every book in map order; books without a PhotoBook add nothing.
     */
    @Override
    public List<CartItem> getCartItems() {
        ArrayList<CartItem> items = new ArrayList<CartItem>();

        for(String bookID : bookItems.keySet()) {
            PhotoBook book = getPhotoBook(bookID);
            if(book != null) {
                items.addAll(book.copyPhotoItems());
            }
        }

        return items;
    }

    /**
     * An empty cart, any PhotoBook that is not valid, or an exception gives false; items whose
     * PhotoBook is missing are skipped and do not make the result false.
     */
    @Override
    public boolean isCartComplete() {
        synchronized (this) {
            try {
                if (bookItems.keySet().iterator().hasNext()) {
                    for (String bookID : bookItems.keySet()) {
                        PhotoBook book = getPhotoBook(bookID);
                        if (book != null) {
                            if (book.isValid()) {
                                List<CartItem> cartItems = book.copyPhotoItems();
                                if (cartItems != null) {
                                    int count = cartItems.size();
                                }
                            } else {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                else{
                    return false;
                }

            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }
        return false;
    }

    /**
     * Stored in AppPreferences under GiftBoxSCUView.
     */
    public void setGiftBoxViewed(boolean viewed){
        AppPreferences.instance().putBoolean("GiftBoxSCUView", viewed);
    };

    /**
     * For each item, copies its PhotoBook, moves the item under the copy's id and marks the copy
     * as a pending reorder from the order summary with the given shipping type. Map order is kept:
     * [a,b] becomes [b,a'] and then [a',b']. The loop walks a copied list, so changing the map
     * inside it is allowed. When the save works, a new cart is started and every promo source is
     * cleared; the return value is the save result, or false on an exception.
     */
    @Override
    protected boolean isValidShippingType(String shipType){
        boolean res = false;
        setEnabled(false);

        try {

          List<BookItem> items = getBookItems();

            for(int i = 0; i < items.size(); i++) {
                BookItem bookItem = items.get(i);
                String bookID = bookItem.getBookId();
                PhotoBook photoBook = PhotoBookManager.getInstance().copyBook(bookID, true);

                bookItems.remove(bookID);
                bookItem.bookId = photoBook.getBookId();

                photoBook.setReorder(true);
                photoBook.setPendingOrder(true);
                photoBook.setShippingType(shipType);
                photoBook.setReorderFrom(PhotoBook.ReorderSource.OrderSummary);
                //then update the new book id to photobook.
               bookItems .put(photoBook.getBookId(), bookItem);
            }

            res = saveBookItems();

            if(res) {
                // These calls go through getInstance(), which in self-service mode is the
                // self-service cart, not necessarily this object.
                getInstance().newCart();
                getInstance().getPromoCodeObject().setCode("");
                getInstance().promoCode = null;
                getInstance().primaryCouponCode = null;
                getInstance().notificationPromoCode = null;
            }
        }

        catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        return res;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Starts a new cart GUID and clears the user code and all three stored promo sources; book
     * items stay. Returns false only if something throws.
     */
    public boolean resetCart(){
        boolean res = false;
        try {
            newCart();
            getPromoCodeObject().setCode("");
            promoCode = null;
            primaryCouponCode = null;
            notificationPromoCode = null;
            res = true;
        }catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
        return res;
    }


    /**
     * Removes both stored utm values from AppPreferences.
     */
    public void clearUtmParams() {
        AppPreferences.instance().remove("utm_expiry");
        AppPreferences.instance().remove("utm");
    }

    /**
     * Stores an empty string rather than removing the key, so getSavedPromoCode then returns "".
     */
    public void clearPromoCode(){
        savePromoCode("");
    }

    public void savePromoCode(String promo) {
        AppPreferences.instance().putString(promoCodePrefKey, promo);
    }

    public String getSavedPromoCode() {
        return AppPreferences.instance().getString(promoCodePrefKey, "");
    }

    /**
     * The finally block runs even if deleting the books throws. clearAllItems must run before
     * newCart, because deleteBookFiles finds the legacy folder by the current cart code. newCart
     * still runs through the live singleton; then instance is cleared, so the next getInstance
     * builds a new cart from the GUID just stored. Errors in the cleanup are printed and not
     * rethrown.
     */
    public void resetAfterOrder() {
        try {
            PromoCode.getInstance().setCode("");

            PhotoBookManager.getInstance().deleteCurrentBooks();

        } finally {
            try {
                clearAllItems();
                PBCart.getInstance().newCart();
                setCheckoutClicked(false);
                instance = null;
                clearAppsFlyerData();
                clearGiftDetails();
                clearAllUpsellingData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opened through the last app instance in private mode; every item set and snapshot is read
     * and written here.
     */
    public SharedPreferences getPreferences() {
        return PurpleRainApp.getLastInstance().getSharedPreferences(bookItemPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Both done states reset the cart, then clear the order list and upsell state, set the stored
     * DropboxSelectPhotoPosition value to 0 and flag the home page to show. Only OrderConfirm_Done
     * drops the last normal and upsell snapshots first.
     */
    public void handleCheckoutState(CheckoutState checkOutState) {
        if(checkOutState == CheckoutState.OrderConfirm_Done || checkOutState == CheckoutState.SelfService_OrderConfirm_Done) {
            CheckoutState state = checkOutState;

            if(state == CheckoutState.OrderConfirm_Done) {
                getInstance().clearLastNormalBooks();
                getInstance().clearLastUpsellBooks();
            }
            getInstance().resetAfterOrder();
            CartOrderManager.getInstance().clearOrderList();

            UpsellManager.getInstance().clearState();
            AppPreferences.instance().putInt("DropboxSelectPhotoPosition", 0);
            BaseStartActivity.pendingHomeShow = true;
        }else {
            getInstance().resetAfterOrder();
        }
    }

    /**
     * Each book is tried up to four times: once, then three retries while attempts counts down
     * from 3 to 0. An exception counts as a failure, and a success moves on to the next book at
     * once.
     */
    public void resubmitAllBooks() {
        List<String> ids = getBookItemIds();

        for(int i = 0; i < ids.size(); i++) {
            boolean succeeded = false;
            int attempts = 3;
            while(!succeeded) {
                try {
                    succeeded = PhotoBookManager.getInstance().resubmitPhotoBook(ids.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!succeeded && attempts > 0) {
                        attempts--;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stored in AppPreferences so the flag lasts across singleton resets; resetAfterOrder sets it
     * to false.
     */
    public static void setCheckoutClicked(boolean clicked){
        AppPreferences.instance().putBoolean("order_checkout_clicked", clicked);
    }

    public static boolean getCheckoutClicked() {
        return AppPreferences.instance().getBoolean("order_checkout_clicked", false);
    }

    /**
     * Rewrites the whole item set: each item becomes one JSON string, an empty cart removes the
     * key, and commit writes at once. A JSON error in any item stops before anything is written
     * and returns false; true means commit was reached, whatever its own result.
     */
    protected boolean saveBookItems() {

        boolean res = false;
        try
        {
            Set<String> serializedBooks = new HashSet<String>();
            for (BookItem item : bookItems.values()) {
                serializedBooks.add(item.toJson().toString());
            }

            SharedPreferences.Editor editor = getPreferences().edit();
            if(serializedBooks.size() > 0) {
                editor.putStringSet(bookItemPrefKey, serializedBooks);
            }
            else {
                editor.remove(bookItemPrefKey);
            }
            editor.commit();

            res = true;
        }
        catch(Exception e)
        {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return res;
    }

    /**
     * With a stored set, each string is parsed into an item and added under the bookId it holds;
     * unreadable strings are skipped, and a value of another type under the key is ignored. With
     * no key at all, the legacy .bki files are migrated instead. Items are added to the map
     * without clearing it first, and false is returned only on other exceptions.
     */
    private boolean loadBookItems() {

        try
        {
            if (getPreferences().contains(bookItemPrefKey)) {
                try {
                    Set<String> serializedBooks = getPreferences().getStringSet(bookItemPrefKey, null);
                    if(serializedBooks != null && serializedBooks.size() > 0) {
                        for (String serializedBook : serializedBooks) {
                            if (!TextUtils.isEmpty(serializedBook)) {
                                try {
                                    org.json.JSONObject jsonItem = new org.json.JSONObject(serializedBook);
                                    BookItem item = new BookItem().fromJson(jsonItem);
                                    bookItems.put(item.bookId, item);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    }
                } catch (ClassCastException e) {

                }
            } else {
                loadLegacyBookFiles();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
            return false;
        }

        return true;
    }

    // Migrates book items stored as .bki files into the preferences
    private static boolean loadLegacyBookFiles() {
        boolean succeeded = false;

        try {
            // Reached from createInstance, where getInstance() returns the cart being built. The
            // map is cleared, and each .bki file is then keyed by its file name minus ".bki", not
            // by the bookId inside it.
            String bookItemsSubDirPath = PurpleRainApp.getLastInstance().getCachePath() + bookItemsDir + getInstance().getCartCode();
            File bookItemsDir = new File(bookItemsSubDirPath);

            getInstance().bookItems.clear();

            // If the sub dir for this cart exists
            if (bookItemsDir.exists() && bookItemsDir.isDirectory()) {
                String[] bookItemFiles = bookItemsDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".bki");
                    }
                });

                if (bookItemFiles.length > 0) {
                    for (String bookItemFileName : bookItemFiles) {
                        try {
                            org.json.JSONObject book = BackupStorage.getJSONFormFile(bookItemsDir + "/" + bookItemFileName);
                            getInstance().bookItems.put(bookItemFileName.replace(".bki", ""), new PBCart.BookItem().fromJson(book));
                        } catch (Exception e) {
                            PhotobookLogger.sendExceptionToGA(e);
                        } finally {
                            // Each file is deleted even when parsing it failed, so no file is
                            // migrated twice.
                            File file = new File(bookItemsDir + "/" + bookItemFileName);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }

                // Stores what was migrated, so the next load takes the preferences path; this
                // returns true only when the folder existed.
                getInstance().saveBookItems();

                succeeded = true;
            }
        } catch(Exception e) {
            PhotobookLogger.error(e.toString());
        }

        return succeeded;
    }



    /**
     * Empties the cart and removes the stored set and legacy files; the last normal and upsell
     * snapshots are kept.
     */
    public void clearAllItems() {

        this.bookItems.clear();

        deleteBookFiles();
    }

    /**
     * Removes the stored set, then deletes each .bki file in this cart's legacy folder; a failed
     * delete is logged and the rest continue.
     */
    public void deleteBookFiles() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(bookItemPrefKey);
        editor.commit();

        // Delete files
        String bookItemsSubDirPath = PurpleRainApp.getLastInstance().getCachePath() + bookItemsDir + getInstance().getCartCode();
        File bookItemsDir = new File(bookItemsSubDirPath);

        // If the sub dir for this cart exists
        if(bookItemsDir.exists() && bookItemsDir.isDirectory()) {
            String[] bookItemFiles = bookItemsDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".bki");
                }
            });
            for(String fileName : bookItemFiles) {
                try {
                    File file = new File(bookItemsDir + "/" + fileName);
                    if(!file.delete()) {
                        PhotobookLogger.error("Item delete failed by : " + fileName);
                    }
                }
                catch(Exception e) {
                    PhotobookLogger.error("Item delete failed by : " + fileName);
                }
            }
        }
    }


    /**
     * Keys in the same preferences file for snapshots taken by saveLastNormalBooks and
     * saveLastUpsellBooks.
     */
    private static String lastNormalBookItemKey = "last_normal_book_item";
    private static String lastUpsellBookItemKey = "last_upsell_book_item";

    public boolean saveLastNormalBooks() {
        return saveBookItemsAs(lastNormalBookItemKey);
    }

    public boolean saveLastUpsellBooks() {
        return saveBookItemsAs(lastUpsellBookItemKey);
    }

    /**
     * Same format as saveBookItems under another key, so restoreBookItemsFrom can read it the same
     * way; an empty cart removes the snapshot.
     */
    private boolean saveBookItemsAs(String key) {
        boolean res = false;

        try {
            Set<String> serializedBooks = new HashSet<String>();
            for (BookItem item : bookItems.values()) {
                serializedBooks.add(item.toJson().toString());
            }

            SharedPreferences.Editor editor = getPreferences().edit();
            if (serializedBooks.size() > 0) {
                editor.putStringSet(key, serializedBooks);
            } else {
                editor.remove(key);
            }
            editor.commit();

            res = true;
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
        return res;
    }

    public boolean restoreLastNormalBooks() {
        return restoreBookItemsFrom(lastNormalBookItemKey);
    }

    public boolean restoreLastUpsellBooks() {
        return restoreBookItemsFrom(lastUpsellBookItemKey);
    }

    /**
     * Replaces the map only when the snapshot holds at least one string; a missing or empty
     * snapshot leaves the items as they are and still returns true. The restored items are not
     * written to the book_item set until the next saveBookItems.
     */
    private boolean restoreBookItemsFrom(String key) {

        try
        {
            if (getPreferences().contains(key)) {
                try {
                    Set<String> serializedBooks = getPreferences().getStringSet(key, null);
                    if(serializedBooks != null && serializedBooks.size() > 0) {
                        bookItems.clear();

                        for (String serializedBook : serializedBooks) {
                            if (!TextUtils.isEmpty(serializedBook)) {
                                try {
                                    org.json.JSONObject jsonItem = new org.json.JSONObject(serializedBook);
                                    BookItem item = new BookItem().fromJson(jsonItem);
                                    bookItems.put(item.bookId, item);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    }
                } catch (ClassCastException e) {

                }
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
            return false;
        }

        return true;
    }

    public void clearLastNormalBooks() {
        clearSavedBooksKey(lastNormalBookItemKey);
    }

    public void clearLastUpsellBooks() {
        clearSavedBooksKey(lastUpsellBookItemKey);
    }

    /**
     * Edits the preferences only when the key is present; errors are logged.
     */
    private void clearSavedBooksKey(String key) {
        try {
            if (getPreferences().contains(key)) {
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.remove(key);
                editor.commit();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Keeps the screen in memory and stores its label, which loadScreenIndex reads back.
     */
    public void setScreenIndex(CollectScreen screenEnum) {
        marketCollectIndex = screenEnum;
        AppPreferences.instance().putString("MarketCollect_ScreenIndex", screenEnum.getLabel());
    }

    public CollectScreen getScreenIndex() {
        return marketCollectIndex;
    }

    /**
     * Clears both the in-memory screen and its stored label; newCart calls this.
     */
    public void resetScreenIndex() {
       marketCollectIndex = CollectScreen.INDEX_INVALID;
       AppPreferences.instance().remove("MarketCollect_ScreenIndex");
    }

    /**
     * One cart line: book id, print type, quantity, preview URL, an int type code, an upsell print
     * type and quantity, and three upsell records. toJson and fromJson carry it in preferences,
     * but that form has no upsell print type or quantity; the Parcel form keeps every field.
     */
    public static class BookItem implements Parcelable, Serializable {

        /**
         * Values meant for type; setType and fromJson accept any int.
         */
        public static int TYPE_NONE = 0;
        public static int TYPE_STANDARD = 1;
        public static int TYPE_UPSELL = 2;
        public static int TYPE_GIFT = 3;

        private String bookId;
        private PhotoBook.PrintType printType;
        private int quantity;
        private String previewUrl;
        private int type;

        // upselling 列表
        private ArrayList<String> upsellings = new ArrayList<String>();

        // 记录 upselling 的结果
        private HashMap<String, Boolean> upsellingResults = new HashMap<String, Boolean>();

        // 记录所有 upsellings给的结果，以及用户选择的结果
        private HashMap<String, HashMap<String, Boolean>> upsellingFinalResults = new HashMap<String, HashMap<String, Boolean>>();

        /**
         * Set by PBCart.setUpsellPrint and sent as the upgrade entry for the upgrade upsell types;
         * kept only in the Parcel form.
         */
        private PhotoBook.PrintType upsellPrintType;
        private int upsellQuantity;

        public BookItem() {

        }

        public PhotoBook.PrintType getPrintType() {
            return printType;
        }

        public void setPrintType(PhotoBook.PrintType type) {
            this.printType = type;
        }

        public String getBookId() {
            return bookId;
        }

        public void setBookId(String bookItem) {
            this.bookId = bookItem;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public PhotoBook.PrintType getUpsellPrintType() {
            return upsellPrintType;
        }

        public void setUpsellPrintType(PhotoBook.PrintType _type) {
            this.upsellPrintType = _type;
        }

        public int getUpsellQuantity() {
            return upsellQuantity;
        }

        public void setUpsellQuantity(int quantity) {
            this.upsellQuantity = quantity;
        }


        public void setType(int nType) {
            this.type = nType;
        }

        /**
         * Stores the trimmed name once; e.g. " x " is stored as "x", so removeUpselling, which
         * does not trim, removes nothing when given " x ".
         */
        public void addUpselling(String upSelling) {
            if(upsellings == null) {
                upsellings = new ArrayList<String>();
            }

            String selling = upSelling.trim();
            if(!upsellings.contains(selling)) {
                upsellings.add(selling);
            }
        }

        public void removeUpselling(String upSelling) {
            if(upsellings != null) {
                upsellings.remove(upSelling);
            }
        }

        public ArrayList<String> getUpsellings() {
            return upsellings;
        }

        /**
         * Case-insensitive match on the upgrade_giftbox name in the upsell list; false when the
         * list is null.
         */
        public boolean hasGiftBoxUpgrade() {
            if(upsellings != null) {
                for (String upselling : upsellings) {
                    if (upselling.equalsIgnoreCase("upgrade_giftbox")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Case-insensitive match on upgrade_g2m in the upsell list.
         */
        public boolean hasG2mUpgrade() {
            if(upsellings != null) {
                for(String upselling : upsellings) {
                    if(upselling.equalsIgnoreCase("upgrade_g2m")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Case-insensitive match on upgrade_sh2sf in the upsell list.
         */
        public boolean hasSh2sfUpgrade() {
            if(upsellings != null) {
                for(String upselling : upsellings) {
                    if(upselling.equalsIgnoreCase("upgrade_sh2sf")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Case-insensitive match on upgrade_uvpage in the upsell list.
         */
        public boolean hasUvPageUpgrade() {
            if(upsellings != null) {
                for (String upselling : upsellings) {
                    if (upselling.equalsIgnoreCase("upgrade_uvpage")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Records the result under the trimmed id and mirrors it into the final results. An
         * existing entry keeps its selectable and disabled flags but gets modified=true and
         * selected=result; a new entry gets only those two keys.
         */
        public void setUpsellingResult(String upsellingID, boolean enabled) {
            upsellingID = upsellingID.trim();
            upsellingResults.put(upsellingID, enabled);

            if(upsellingFinalResults != null) {
                HashMap<String, Boolean> sub = upsellingFinalResults.get(upsellingID);
                if(sub != null) {
                    sub.put("modified", true);
                    sub.put("selected", enabled);
                } else {
                    HashMap<String, Boolean> subData = new HashMap<String, Boolean>();
                    subData.put("modified", true);
                    subData.put("selected", enabled);
                    upsellingFinalResults.put(upsellingID, subData);
                }
            }
        }

        /**
         * Clears the plain results only; the final results, including entries mirrored from them,
         * stay.
         */
        public void clearUpsellingResults() {
            if(upsellingResults != null) {
                upsellingResults.clear();
            }
        }

        public HashMap<String, Boolean> getUpsellingResults() {
            return upsellingResults;
        }

        /**
         * Replaces any earlier entry for the trimmed id with a fresh map holding all four flags.
         */
        public void setUpsellingFinalResult(String upsellingID, boolean selected, boolean selectable, boolean disabled, boolean modified) {
            upsellingID = upsellingID.trim();
            HashMap<String, Boolean> subData = new HashMap<String, Boolean>();
            subData.put("selected", selected);
            subData.put("selectable", selectable);
            subData.put("disabled", disabled);
            subData.put("modified", modified);

            upsellingFinalResults.put(upsellingID, subData);
        }

        public void clearUpsellingFinalResults() {
            if(upsellingFinalResults != null) {
                upsellingFinalResults.clear();
            }
        }

        public HashMap<String, HashMap<String, Boolean>> getUpsellingFinalResults() {
            return upsellingFinalResults;
        }

        /**
         * 将{@link PBCart.BookItem}序列化到{@link org.json.JSONObject}对象中。
         *
         * @return the JSON form, or null on error
         */
        private org.json.JSONObject toJson() {
            org.json.JSONObject jsonObject = new org.json.JSONObject();

            try {
                jsonObject.put("bookId", bookId);

                // Stored as the product code; fromJson turns it back through PrintType.fromString.
                if(printType != null) {
                    jsonObject.put("printType", printType.getProductCode());
                }

                // Quantity and type are always written; previewUrl only when non-null.
                jsonObject.put("quantity", quantity);
                if(previewUrl != null) {
                    jsonObject.put("previewUrl", previewUrl);
                }

                jsonObject.put("type", type);

                // 保存 upselling 列表
                if(upsellings != null && upsellings.size() > 0) {
                    org.json.JSONArray jsonArray = new org.json.JSONArray();
                    for(int i = 0; i < upsellings.size(); i++) {
                        jsonArray.put(upsellings.get(i));
                    }
                    jsonObject.put("upsellings", jsonArray);
                }

                // 保存 upselling 选择的结果
                if(upsellingResults != null && upsellingResults.size() > 0) {
                    org.json.JSONObject upsellingValue = new org.json.JSONObject();
                    for(String upselling : upsellingResults.keySet()) {
                        boolean selected = upsellingResults.get(upselling);
                        upsellingValue.put(upselling, selected);
                    }
                    jsonObject.put("upselling_results", upsellingValue);
                }

                // 保存每个 upselling 的默认选择结果
                if(upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
                    Iterator<String> it = upsellingFinalResults.keySet().iterator();
                    org.json.JSONObject upsellingObject = new org.json.JSONObject();

                    while(it.hasNext()) {
                        String upselling = it.next();
                        HashMap<String, Boolean> sub = upsellingFinalResults.get(upselling);

                        Iterator<String> sub_it = sub.keySet().iterator();

                        org.json.JSONObject subObject = new org.json.JSONObject();
                        while(sub_it.hasNext()) {
                            String key = sub_it.next();
                            subObject.put(key, (boolean)sub.get(key));
                        }

                        upsellingObject.put(upselling, subObject);
                    }

                    jsonObject.put("upselling_final_result", upsellingObject);
                }

            } catch (org.json.JSONException e) {
                e.printStackTrace();
                jsonObject = null;
            }

            return jsonObject;
        }

        /**
         * 将{@link org.json.JSONObject}对象反序列化到{@link PBCart.BookItem}中。
         *
         * @return this item
         */
        private PBCart.BookItem fromJson(org.json.JSONObject jsonObject) {
            // A missing bookId gives null, missing quantity and type give 0, and a missing
            // previewUrl gives "" rather than null.
            bookId = jsonObject.optString("bookId", null);
            printType = PhotoBook.PrintType.fromString(jsonObject.optString("printType"));
            quantity = jsonObject.optInt("quantity");
            previewUrl = jsonObject.optString("previewUrl");
            type = jsonObject.optInt("type");

            // The collections are cleared in place, so reading into an existing item replaces its
            // upsell data.
            upsellings.clear();
            org.json.JSONArray jsonArray = jsonObject.optJSONArray("upsellings");
            if(jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Same rule as addUpselling: trimmed, non-empty and without duplicates.
                    String selling = jsonArray.optString(i).trim();
                    if(!TextUtils.isEmpty(selling)) {
                        if(!upsellings.contains(selling)) {
                            upsellings.add(selling);
                        }
                    }
                }
            }

            clearUpsellingResults();

            org.json.JSONObject jsonObj = jsonObject.optJSONObject("upselling_results");

            if(jsonObj != null) {
                Iterator<String> it = jsonObj.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    // setUpsellingResult also writes final entries; the clear below wipes them, so
                    // final results come only from the stored upselling_final_result.
                    setUpsellingResult(key, jsonObj.optBoolean(key));
                }
            }

            clearUpsellingFinalResults();

            org.json.JSONObject sub = jsonObject.optJSONObject("upselling_final_result");
            if(sub != null) {
                Iterator<String> it = sub.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    org.json.JSONObject sub_value = sub.optJSONObject(key);
                    setUpsellingFinalResult(key, sub_value.optBoolean("selected"),
                            sub_value.optBoolean("selectable"),
                            sub_value.optBoolean("disabled"),
                            sub_value.optBoolean("modified"));
                }
            }


            return this;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a print type is its enum
         * ordinal, or -1 for null.
         */
        protected BookItem(Parcel parcel) {
            bookId = parcel.readString();
            int tmpPrintType = parcel.readInt();
            printType = tmpPrintType == -1 ? null : PhotoBook.PrintType.values()[tmpPrintType];
            quantity = parcel.readInt();
            previewUrl = parcel.readString();
            type = parcel.readInt();

            upsellings = (ArrayList<String>)parcel.readSerializable();

            tmpPrintType = parcel.readInt();
            upsellPrintType = tmpPrintType == -1 ? null : PhotoBook.PrintType.values()[tmpPrintType];
            upsellQuantity = parcel.readInt();

            upsellingResults = (HashMap<String, Boolean>)parcel.readSerializable();
            upsellingFinalResults = (HashMap<String, HashMap<String, Boolean>>)parcel.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order here must match the Parcel constructor; collections go in as
         * Serializable values.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(bookId);
            dest.writeInt(printType == null ? -1 : printType.ordinal());
            dest.writeInt(quantity);
            dest.writeString(previewUrl);
            dest.writeInt(type);
            dest.writeSerializable(upsellings);

            dest.writeInt(upsellPrintType == null ? -1 : upsellPrintType.ordinal());
            dest.writeInt(upsellQuantity);

            dest.writeSerializable(upsellingResults);
            dest.writeSerializable(upsellingFinalResults);
        }

        /**
         * Builds items through the Parcel constructor and makes arrays of BookItem for the
         * platform.
         */
        public static final Creator<BookItem> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return parseItem(source);
            }

            @Override
            public Object[] newArray(int size) {
                return newItemArray(size);
            }

            public PBCart.BookItem parseItem(Parcel parcel) {
                return new PBCart.BookItem(parcel);
            }

            public PBCart.BookItem[] newItemArray(int size) {
                return new PBCart.BookItem[size];
            }
        };

        /**
         * False when no print type is set; otherwise the print type decides.
         */
        public boolean hasSpecialPrintType(){
            return printType != null && printType.isSpecialType();
        }


    }

}
