/*
 * Keeps process-wide photobook price state in static fields. Four price tables are held in one
 * PriceTableInfo, which is cached as Gson JSON in a locale-named internal file. initPriceTable
 * fills the tables from server JSON. getAllBookSizeInformation then re-chooses the current table
 * for a specific book and builds BookSizeInfo entries for three square or three rectangular print
 * types. It can first swap in send-to-friend prices fetched from the server, and doing so sets
 * useSelectBookPrice so that later initPriceTable calls are ignored. selectPriceTable picks
 * between a promo overlay table, an extra promo table, the free table and the no-free table. The
 * choice depends on promo overlay state, promo codes, login, the monthly free count and the book's
 * position in the cart.
 */
package com.zalrolix.wrenda.info;

import android.text.TextUtils;

import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.PromoCodeStore;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.BookSizeInfo;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Price {

    private static final String TAG = "BookPrice";
    
    /**
     * Called once per getAllBookSizeInformation call, either directly or later from the network
     * callback.
     */
    public static interface BookSizeListener {
        /** 
         * Receives the book size information list.
         * @param bookSizeInfoList
         * @see BookSizeInfo
         */
        void onBookSizeInformationReady(List<BookSizeInfo> bookSizeInfoList);
    }
    
    /**
     * Holds the four tables that are serialized together. currentPriceTable is one of the other
     * three or a promo table resolved through DeveloperPreference, chosen by selectPriceTable.
     */
    public static class PriceTableInfo {
        public PriceTableEntry currentPriceTable;
        public PriceTableEntry originalPriceTable;
        public PriceTableEntry freePriceTable;
        public PriceTableEntry noFreePriceTable;
    }
    
    /**
     * Stays null until initPriceTable runs or getPriceTableInfo loads the cached file.
     */
    private static volatile PriceTableInfo priceTableInfo;
    /**
     * Set only by initPriceTable, after the tables are stored and a save is queued.
     */
    private static volatile boolean priceReady;

    /**
     * Set to true once send-to-friend tables have replaced the original and current tables. While
     * it is true, initPriceTable returns early so those tables are not overwritten.
     */
    private static volatile boolean useSelectBookPrice; 
    
    public static void initPriceTable(JSONObject json) {
        // The early return also leaves priceReady unchanged.
        if (useSelectBookPrice == true) {
            return;
        }
        
        // Each of these can be null when the key is missing or malformed, because getPriceTable
        // returns null on any parse error.
        PriceTableEntry originalPriceTable = PriceTableEntry.getPriceTable("priceTable", json);
        PriceTableEntry freePriceTable = PriceTableEntry.getPriceTable("priceTable_pb_free57", json);
        PriceTableEntry noFreePriceTable = PriceTableEntry.getPriceTable("priceTable_pb_nofree57", json);
        PriceTableInfo info = new PriceTableInfo();
        info.originalPriceTable = originalPriceTable;
        info.freePriceTable = freePriceTable;
        info.noFreePriceTable = noFreePriceTable;
        // With a null bookId no cart item matches. The promo table applies only when the cart is
        // empty, and the free table applies only when the free count exceeds the number of cart
        // items.
        info.currentPriceTable = selectPriceTable(null, info);
        // Must be assigned before saving, because writePriceTableInfo serializes the static field
        // rather than this local.
        priceTableInfo = info;
        savePriceTableInfo();
        priceReady = true;
    }
    
    /**
     * The array order becomes the order of the list handed to BookSizeListener.
     */
    private static final PrintType[] squareTypes = new PrintType[] {
        PrintType.SquareSmallSoft, PrintType.SquareSmallHard, PrintType.SquareLargeHard
    };
    
    private static final PrintType[] rectangleTypes = new PrintType[] {
        PrintType.SmallSoft, PrintType.SmallHard, PrintType.LargeHard
    };
    
    /**
     * get all book price information
     * @param listener
     */
    public static void getAllBookSizeInformation(PhotoBook photoBook, final BookSizeListener listener) {
        // Has to be set before getBookSizeInformationList reads it, and that includes the later
        // network callback path.
        useSquareBooks = photoBook.isSquare();
        String bookId = photoBook.getBookId();
        // Relies on initPriceTable or a cached file having supplied the tables beforehand;
        // otherwise info is null here.
        PriceTableInfo info = Price.getPriceTableInfo();
        // Updates the shared object in place, so later price and caption getters use this book's
        // table.
        info.currentPriceTable = selectPriceTable(bookId, info);
        savePriceTableInfo();
        if (DeveloperPreference.isSendToFriendSwitchOpen() 
                && photoBook.isSendToFriend()) {
            // The send-to-friend prices are used only when both the developer switch and the
            // book's flag are on.
            fetchSendToFriendPrices(listener);
        } else {
            listener.onBookSizeInformationReady(Price.getBookSizeInformationList(info));            
        }
    }

    /**
     * Asks the server for "send_to_friend" prices for the normal cart's data. The listener is
     * called in every outcome: success, result false, a parse failure or a network error. It
     * receives whatever tables are current at that moment.
     */
    private static void fetchSendToFriendPrices(final BookSizeListener listener) {
        String cartDataPath = CartOrderManager.getInstance().getCartDataPath(CheckoutFactory.UpsellType.NORMAL_CART);
        WrendaApiClient.getsInstance().selectBookGetPrice("send_to_friend", cartDataPath, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.optBoolean("result")) {
                    try {
                        PriceTableEntry originalPriceTable = PriceTableEntry
                                .getPriceTable("pricetable", result);
                        PriceTableEntry currentPriceTable = PriceTableEntry
                                .getPriceTable("current_pricetable", result);
                        // Throwing sends partial data to the catch block, so neither field is
                        // overwritten unless both tables parsed.
                        if (originalPriceTable == null || currentPriceTable == null) throw new IllegalStateException("incomplete price tables");
                        priceTableInfo.originalPriceTable = originalPriceTable;
                        priceTableInfo.currentPriceTable = currentPriceTable;
                        useSelectBookPrice = true;
                        savePriceTableInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listener.onBookSizeInformationReady(Price.getBookSizeInformationList(getPriceTableInfo()));
            }

            @Override
            public void onError(JSONObject jsonObject) {
                Logger.i(TAG, jsonObject.toString());
                listener.onBookSizeInformationReady(Price.getBookSizeInformationList(getPriceTableInfo()));
            }
        });
    }
    
    public static PriceTableInfo getPriceTableInfo() {
        // Lazily reloads from the locale-specific cache file the first time it is needed in a
        // process.
        if (priceTableInfo == null) {
            String cacheStr = DeviceUtils.PaymentManager.getFromInternalStorage(
                    PurpleRainApp.getLastInstance(), getPriceTableFileName());
            priceTableInfo = GsonHolder.getGsonInstance().fromJson(cacheStr, PriceTableInfo.class);
        }
        return priceTableInfo;
    }
    
    public static void savePriceTableInfo() {
        // Each save is a fire-and-forget task on a new pool. The task reads the static field when
        // it runs, so it writes the state at that moment rather than at call time.
        Executors.newCachedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                writePriceTableInfo();
            }
        });
    }
    
    private static void writePriceTableInfo() {
        String cacheStr = GsonHolder.getGsonInstance().toJson(priceTableInfo);
        DeviceUtils.PaymentManager.saveToInternalStorage(PurpleRainApp.getLastInstance(), getPriceTableFileName(), cacheStr);
    }
    
    private static String getPriceTableFileName() {
        // Produces names of the form <locale string>_current_price_table.json, so each locale
        // keeps its own cache.
        return String.format(Locale.US, "%s_%s", 
            AppStrings.getLocaleString(), "current_price_table.json");
    }
    
    /**
     * Needs the current table to hold a caption for this product code. The caption is split on '|'
     * into four slots, and missing parts become "". For example, "A|B" becomes ["A", "B", "", ""].
     * Slot 0 is passed to BookSizeInfo twice.
     */
    private static BookSizeInfo buildBookSizeInformation(PriceTableInfo priceTableInfo, PrintType printType) {
        float currentPrice = getUnitPrice(priceTableInfo.currentPriceTable, printType);
        float originalPrice = getUnitPrice(priceTableInfo.originalPriceTable, printType);
        float noFreePrice = getUnitPrice(priceTableInfo.noFreePriceTable, printType);
        String caption = priceTableInfo.currentPriceTable.captionMap.get(printType.getProductCode());
        String[] tmpArray = caption.split("\\|");
        String[] dimensionArray = new String[4];
        for (int i = 0; i < dimensionArray.length; i++) {
            if (tmpArray.length > i) {
                dimensionArray[i] = tmpArray[i];
            } else {
                dimensionArray[i] = "";
            }
        }
        
        BookSizeInfo bookSizeInfo = new BookSizeInfo(dimensionArray[0], dimensionArray[1], 
                currentPrice, dimensionArray[2], dimensionArray[3],
                originalPrice, noFreePrice, dimensionArray[0], printType);
        return bookSizeInfo;
    }
    
    private static boolean useSquareBooks;
    
    /**
     * Builds three entries, square or rectangular according to the book last passed to
     * getAllBookSizeInformation.
     */
    public static List<BookSizeInfo> getBookSizeInformationList(PriceTableInfo priceTableInfo) {
        List<BookSizeInfo> bookSizeInfoList = new ArrayList<BookSizeInfo>(); 
        PrintType[] printTypes = useSquareBooks ? squareTypes : rectangleTypes;
        for (PrintType info : printTypes) {
            BookSizeInfo bookSizeInfo = buildBookSizeInformation(priceTableInfo, info);
            bookSizeInfoList.add(bookSizeInfo);
        }
        return bookSizeInfoList;
    }
    
    public static String getPrintBookCaption(PrintType printType) {
        return Price.getPriceTableInfo().currentPriceTable.captionMap.get(printType.getProductCode());
    }
    
    public static boolean getPrintBookAdvertise(PrintType printType) {
        // The stored Boolean is unboxed, so the product code must be present in advertiseTable.
        return Price.getPriceTableInfo().currentPriceTable.advertiseTable.get(printType.getProductCode());
    }
    
    public static String getPrintBookAdvertiseUrl(PrintType printType) {
        PriceTableEntry priceTable = Price.getPriceTableInfo().currentPriceTable;
        // Returns null when the current table or its URL map is absent. Unlike the neighbouring
        // getters, this one does not dereference the map first.
        if (priceTable != null && priceTable.advertiseUrlTable != null) {
            return priceTable.advertiseUrlTable.get(printType.getProductCode());
        } else {
            return null;
        }
    }
    
    public static boolean isFreeBook(PrintType printType){  
        float unitPrice = getUnitPrice(Price.getPriceTableInfo().currentPriceTable, printType);  
        boolean isFree = false;  
        // Uses a small threshold instead of equality, so a computed 0 price counts as free. A
        // product with no matching tier also gets 0 from getUnitPrice and so counts as free.
        if (unitPrice <= 0.0001f) {   
            isFree = true;  
        }  
        return isFree; 
    }
    
    public static boolean isLargeHardPromotionOn(){
        return getPrintBookAdvertise(PrintType.LargeHard);  
    }
    
    // unit price for a single book
    private static float getUnitPrice(PriceTableEntry priceTable, PrintType printType){
        // Prices a quantity of one. It scans every tier whose min <= 1 <= max, and a later
        // matching tier overrides an earlier one. The free count scales the price: price 20 with
        // free 0 gives 20, and with free 1 gives 0. With no tier list or no matching tier the
        // result stays 0.
        float unitPrice = 0;
        ArrayList<PrintPriceEntry> PriceList = priceTable.priceTable.get(printType.getProductCode());
        if(PriceList != null){
            for(PrintPriceEntry pp : PriceList){
                if (1 >= pp.min && 1 <= pp.max) {
                    unitPrice = pp.price * (1 - pp.free);
                }
            }
        }
        return unitPrice;
    }
    
    /**
     * get original price of print book
     * @param printType
     * @return
     */
    public static float getPrintBookOriginalPrice(PrintType printType) {
        float totalPrice = getUnitPrice(getPriceTableInfo().originalPriceTable, printType);
        return totalPrice;
    }
    
    public static float getPrintBookPrice(PrintType printType) {
        float totalPrice = getUnitPrice(getPriceTableInfo().currentPriceTable, printType);
        return totalPrice;
    }

    /**
     * Starts from the original table. A promo overlay table is tried first, but an active
     * deep-link promo code or pending promo code cancels it. When no promo table is used, the
     * free/no-free rule decides instead.
     */
    private static PriceTableEntry selectPriceTable(String bookId, PriceTableInfo priceTableInfo) {
        PriceTableEntry usedPriceTable = priceTableInfo.originalPriceTable;
        List<PBCart.BookItem> items =PBCart.getInstance().getBookItems();
        
        Logger.i(TAG, "isActiveForApply: " + PromoOverlayManager.getInstance().isEligibleForOverlay()
                + "; hasAppliedCurrentPromoOverlay: " + PromoOverlayManager.getInstance().hasAppliedPromoOverlay()
                + "; hasAppliedPromoOverlayOnCurrentLaunch: " + PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch());
        
       boolean usePromoTable = false;
       // The overlay applies only if it is eligible, has not already been applied or applied this
       // launch, and names a known upgrade print type.
       if (PromoOverlayManager.getInstance().isEligibleForOverlay()  
               && !PromoOverlayManager.getInstance().hasAppliedPromoOverlay()
               && !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch() 
               && PrintType.fromString(PromoOverlayManager.getInstance().getUpgradeTo()) != null) {
           String priceTableKey = PromoOverlayManager.getInstance().getPriceTableKey();
           if (!TextUtils.isEmpty(priceTableKey)) {
               PriceTableEntry tmpPriceTable = DeveloperPreference.getPriceTable(priceTableKey);
               if (tmpPriceTable != null) {
                   usePromoTable = true;
                                   
                   PhotoBook photobook = PBCart.getInstance().getFirstPhotoBook();
                   // The promo table goes to the first book in the cart, or to any book when the
                   // cart is empty. Other books get the extra promo table when
                   // useExtraPriceTableEntry allows it, and the no-free table otherwise.
                   if (photobook == null || photobook.getBookId().equals(bookId)) {
                       usedPriceTable = tmpPriceTable;
                       Logger.i(TAG, "getPriceTableEntry usedPriceTable: " + priceTableKey);
                   } else {
                   
                       if (useExtraPriceTableEntry(bookId)) {
                           String tmpPriceTableExtra = PromoOverlayManager.getInstance().getPriceTableExtraKey();
                           usedPriceTable = DeveloperPreference.getPriceTable(tmpPriceTableExtra);
                           Logger.i(TAG, "getPriceTableEntry usedPriceTable extraPriceTableEntry: " + tmpPriceTableExtra);
                       } else {
                           Logger.i(TAG, "getPriceTableEntry usedPriceTable " + "tblBasicPriceNoFree");
                           usedPriceTable = priceTableInfo.noFreePriceTable;
                       }
                   }
               }
           }
       }
        

        Logger.i(TAG, "hasActiveDeepLink: " + DeepLinkController.sharedController().hasPromoCode() + " ; hasActivePromoCode: " + PromoCodeStore.sharedController().isPromoPending());
        
        // Clearing usePromoTable makes the branch below run, and every path in it reassigns
        // usedPriceTable, so the overlay choice is discarded.
        if (DeepLinkController.sharedController().hasPromoCode()
                || PromoCodeStore.sharedController().isPromoPending()) {
            usePromoTable = false;
        }
       if (!usePromoTable){
            if (AccountManager.hasLogin()) {
                int freeNumber = AccountManager.getFreeCount();
       
                if (freeNumber != 0) {
                    boolean isFreeBook = false;
                    int bookCount = 0;
                    // Only the first freeNumber cart items are checked. The book is free if it is
                    // among them, or if the cart runs out first. With freeNumber 2 and items [A,
                    // B, C], A and B are free and C is not. With freeNumber 3 and items [A], any
                    // book id counts as free. A negative freeNumber skips the loop, which gives
                    // the no-free table.
                    for (int i = 0; i < freeNumber; i++) {

                         if (bookCount < items.size()) {          
                            if (items.get(bookCount).getBookId().equals(bookId)) {
                                isFreeBook = true;
                                 break;
                            }
                            
                            bookCount ++;
                        }
                        else {
                             isFreeBook = true;
                             break;
                        }
                
                    }
                    Logger.i(TAG, "isFreeBook:  " + isFreeBook);
                
                    usedPriceTable = isFreeBook ? priceTableInfo.freePriceTable : priceTableInfo.noFreePriceTable;
                }
                else {
                    Logger.i(TAG, "getPriceTableEntry usedPriceTable " + "freeNumber == 0");
                    usedPriceTable = priceTableInfo.noFreePriceTable;
                }
            } else {
                usedPriceTable = priceTableInfo.noFreePriceTable;
              
            }
        } 
                
       
        return usedPriceTable;
    }

    /**
     * Returns true when the extra key resolves to a table and the supported-size list is
     * non-empty. In addition, either no cart item has a supported product code, or the first such
     * item is this book.
     */
    public static boolean useExtraPriceTableEntry(String bookId) {
        PriceTableEntry extraPriceTableEntry = null;
        String tmpPriceTableExtra = PromoOverlayManager.getInstance().getPriceTableExtraKey();
        if (!TextUtils.isEmpty(tmpPriceTableExtra)) {
            extraPriceTableEntry = DeveloperPreference.getPriceTable(tmpPriceTableExtra);
        }
        List<String> tmpBookList = PromoOverlayManager.getInstance().getSupportSizes();
        if (extraPriceTableEntry != null && tmpBookList != null && !tmpBookList.isEmpty()) {
            PhotoBook promoBook = findPromoBook(tmpBookList);
            boolean inTmpBookList = (bookId != null && promoBook != null && bookId.equals(promoBook.getBookId()));
            if (promoBook == null || inTmpBookList) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns the book for the first cart item, in cart order, whose product code is in the list.
     * Returns null when none match, or when PhotoBookManager has no book for that id.
     */
    private static PhotoBook findPromoBook(List<String> tmpBookList) {
        List<PBCart.BookItem> items =PBCart.getInstance().getBookItems();
        for (int i = 0; i < items.size(); i++) {
            PrintType type = items.get(i).getPrintType();
            for (int j = 0; j < tmpBookList.size(); j++) {
                if (type.getProductCode().equals(tmpBookList.get(j))) {
                    return PhotoBookManager.getInstance().getBookById(items.get(i).getBookId());
                }
            }
        }
        return null;
    }
    
    /**
     * Applies the same first-freeNumber-items rule as selectPriceTable but ignores promos. It
     * returns false when the user is not logged in or the free count is 0.
     */
    public static boolean isBookMonthFree(String bookId) {
        
        if (AccountManager.hasLogin()) {
            int freeNumber = AccountManager.getFreeCount();
            if (freeNumber != 0) {
                boolean isMonthFreeBook = false;
                List<PBCart.BookItem> items = PBCart.getInstance().getBookItems();
                for (int i = 0; i < freeNumber; i++) {
                    if (i < items.size()) {
                        if (items.get(i).getBookId().equals(bookId)) {
                            isMonthFreeBook = true;
                            break;
                        }
                        
                    } else {
                        isMonthFreeBook = true;
                        break;
                    }
                }
                return isMonthFreeBook;
            }
        }
  
        return false;
    }
    
    /**
     * Mirrors the overlay condition in selectPriceTable but only checks that the key is non-empty.
     * It does not check that the key resolves to a table.
     */
    public static boolean hasAvailablePricePO() {
        return (PromoOverlayManager.getInstance().isEligibleForOverlay()  
                   && !PromoOverlayManager.getInstance().hasAppliedPromoOverlay()
                   && !PromoOverlayManager.getInstance().isAppliedOnCurrentLaunch() 
                   && PrintType.fromString(PromoOverlayManager.getInstance().getUpgradeTo()) != null
                   && !TextUtils.isEmpty(PromoOverlayManager.getInstance().getPriceTableKey()));
    }

    public static boolean isPriceReady() {
        return priceReady;
    }

    public static boolean getUseSelectBookPrice() {
        return useSelectBookPrice;
    }

    /**
     * Setting false lets a later initPriceTable call replace the tables again.
     */
    public static void setUseSelectBookPrice(boolean useSelectBookPrice) {
        Price.useSelectBookPrice = useSelectBookPrice;
    }
}
