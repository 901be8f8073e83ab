/*
 * Holds the checkout state that concrete carts share: upselling selections, shipping type and
 * address, coupon and promo codes, gift details, address-verification results and appsFlyerEvents.
 * Each of the three upselling collections is written to its own serialized file after each change
 * through its setter, and loadUpsellingState reads the files back. Most other state is written to
 * AppPreferences keys and restored by the matching load methods. Subclasses supply the item list,
 * the completeness check, shipping-type validation and per-type cart data. setUpsellingResult and
 * setUpsellingFinalResult update each other's maps, so calls made in either order end with
 * matching selected and modified flags.
 */
package com.alnoro.freeprints;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.FileStorageUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all types of carts.
 */
public abstract class BaseCart {
    public static String upsellingFinalResultKey = "upselling_final_result";
    /**
     * standardShipKey is the starting value of shippingType, so a new cart uses it until
     * setShippingType is called.
     */
    public static String standardShipKey = "stdship";
    public static String expressShipKey = "expship";
    public static String overnightShipKey = "ovnship";

    public static String photoBoxCheckStateKey = "photoBoxCheckState";

    // Shipping address json keys
    public static String idKey = "id";
    public static String firstNameKey = "firstName";
    public static String lastNameKey = "lastName";
    public static String inmateKey = "inmate";
    public static String isPrisonKey = "is_prison";
    public static String finishCorrectionalFacilityKey = "finish_correctional_facility";
    public static String address1Key = "address1";
    public static String viaKey = "via";
    public static String numeroCivicoKey = "numero_civico";


    public static String address2Key = "address2";
    public static String address3Key = "address3";
    public static String address4Key = "address4";
    public static String cityKey = "city";
    public static String countyKey = "county";
    public static String stateKey = "state";
    public static String zipCodeKey = "zipCode";
    public static String phoneKey = "phone";
    public static String referredFromIdKey = "referredFromId";
    public static String referredFromOtherTextKey = "referredFromOtherText";
    public static String countryKey = "country";

    // Upselling result json keys
    public static String selectableKey = "selectable";
    /**
     * These four keys name the flags in each per-SKU map of upsellingFinalResults;
     * setUpsellingFinalResult writes all four, and setUpsellingResult rewrites only the selected
     * and modified flags.
     */
    public static String selectedKey = "selected";
    public static String disabledKey = "disabled";
    public static String modifiedKey = "modified";
    public static String utmCampaignKey = "utm_campaign";
    public static String utmKey = "utm";

    /**
     * Internal holder for the promo code and discount amount.
     */
    public static class PromoCode implements Parcelable, Serializable {
        private String code;
        private double discountAmount = 0.0;
        private double maxDiscount = 0.0;
        private boolean applied = false;
        /**
         * getInstance hands out this one shared object; objects rebuilt from a Parcel are separate
         * instances and do not replace it.
         */
        private static PromoCode instance;

        /**
         * Starts code as an empty string, so a new holder's getCode is not null.
         */
        private PromoCode() {
            code = "";
        }

        public static PromoCode getInstance() {
            if (instance == null) {
                instance = new PromoCode();
            }
            return instance;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }


        // Parcelable

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order written here (code, discountAmount, maxDiscount, applied) must match the
            // read order in the Parcel constructor, or the fields are read into the wrong slots.
            dest.writeString(code);
            dest.writeDouble(discountAmount);
            dest.writeDouble(maxDiscount);
            // The flag travels as a one-element boolean array; the reading side passes an array of
            // the same length, which readBooleanArray requires.
            dest.writeBooleanArray(new boolean[] { applied });
        }

        private PromoCode(Parcel in) {
            code = in.readString();
            discountAmount = in.readDouble();
            maxDiscount = in.readDouble();
            boolean[] b = {false};
            in.readBooleanArray(b);
            applied = b[0];
        }

        /**
         * Used by Android to rebuild a PromoCode from a Parcel; each call builds a new object
         * rather than returning the shared instance.
         */
        public static final Creator<PromoCode> CREATOR = new Creator<PromoCode>() {
            public PromoCode createFromParcel(Parcel in) {
                return new PromoCode(in);
            }

            public PromoCode[] newArray(int size) {
                return new PromoCode[size];
            }
        };
    }

    /**
     * SKUs currently selected in upselling, persisted to file.
     */
    protected HashSet<String> upsellingItems = new HashSet<>();
    /**
     * Upselling selection changes.
     *
     * Key: SKU
     * Value (Selected Status) True == Selected, False == Not Selected
     */
    protected HashMap<String, Boolean> upsellingResults = new HashMap<>();

    /**
     * Final upselling state per SKU.
     *
     * Key: SKU
     *
     * Dictionary Keys:
     * 1. Selectable (BOOL)
     * 2. Selected (BOOL)
     * 3. Modified (BOOL)
     * 4. Disabled (BOOL)
     *
     */
    protected HashMap<String, HashMap<String, Boolean>> upsellingFinalResults = new HashMap<>();

    protected String formatVersion = "1.0";
    protected String cartCode;
    protected String promoCode;
    protected String primaryCouponCode;
    protected String secondaryCouponCode;
    /**
     * All carts point at the same PromoCode object, so a code set through one cart is seen by
     * every other cart.
     */
    protected PromoCode promoCodeHolder = PromoCode.getInstance();
    protected ShippingAddress shippingAddress;
    /**
     * Both amounts start at -1 and change only through their setters.
     */
    protected double subtotalAmount = -1, totalAmount = -1;
    protected String shippingType = standardShipKey;
    protected String giftMessage;
    protected String giftRecipient;
    protected String giftFrom;
    protected HashMap<String, String> sessionValues = new HashMap<>();
    // Address verification fields
    protected boolean addressValidated = false;
    protected boolean addressCorrectionAccepted = false;
    protected JSONObject originalAddressJson;
    protected JSONObject correctedAddressJson;
    protected JSONArray errorFieldsArray;
    protected String footnotes;
    protected String dpvFootnotes;
    protected String devMatchMode;
    protected int correctionsMode;
    protected JSONArray additionalLogs;

    /**
     * Restored from "cart_address_api_retry" by loadAddressValidationState;
     * clearAddressValidationState removes that preference but leaves this field as it is.
     */
    private int addressApiRetryCount = 0;

    /**
     * addAppsFlyerData appends every accepted event here, but only the most recent event is
     * written to preferences.
     */
    public JSONArray appsFlyerEvents = new JSONArray();


    protected abstract boolean isCartComplete();
    protected abstract String getCartDataByType(CheckoutFactory.UpsellType cartType);

    protected abstract boolean isValidShippingType(String shippingType);

    /**
     * Shortcut for the NORMAL_CART variant of the subclass's getCartDataByType.
     */
    String getNormalCartData() {
        return getCartDataByType(CheckoutFactory.UpsellType.NORMAL_CART);
    }

    public abstract List<CartItem> getCartItems();

    public String getCartCode() {
        return cartCode;
    }


    /**
     * Clears only the selected-SKU set and its file; upsellingResults and upsellingFinalResults
     * stay as they are.
     */
    protected void clearUpsellingData() {
        if (upsellingItems != null) {
            upsellingItems.clear();
        }
        FileStorageUtils.deleteFile("cart_upselling_data");
    }

    /**
     * Rebuilds the set if it is null, adds the SKU (adding a duplicate leaves the set unchanged)
     * and then rewrites the whole set to the file.
     */
    protected void addUpsellingItem(String sku) {
        if (upsellingItems == null) {
            upsellingItems = new HashSet<>();
        }
        upsellingItems.add(sku);
        if (upsellingItems != null && upsellingItems.size() > 0) {
            FileStorageUtils.saveSerializableObjectToFile(upsellingItems, "cart_upselling_data");
        }
        else {
            FileStorageUtils.deleteFile("cart_upselling_data");
        }
    }

    /**
     * Reads the three files one at a time. A missing file gives null and a failed read or a wrong
     * top-level type throws and is caught; in both cases that collection keeps its current
     * contents. Element types are not checked by these casts.
     */
    protected void loadUpsellingState() {
        try {
            Serializable obj = FileStorageUtils.readSerializableObjectFromFile("cart_upselling_data");
            if (obj != null) {
                upsellingItems = (HashSet<String>) obj;
            }
        } catch (Exception e) {
        }
        try {
            Serializable obj = FileStorageUtils.readSerializableObjectFromFile("cart_upselling_result");
            if (obj != null) {
                upsellingResults = (HashMap<String, Boolean>)obj;
            }
        }
        catch(Exception e) {
        }
        try {
            Serializable obj = FileStorageUtils.readSerializableObjectFromFile("cart_upselling_final_result");
            if (obj != null) {
                upsellingFinalResults = (HashMap<String, HashMap<String, Boolean>>)obj;
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Clears all three collections in memory and deletes all three of their files.
     */
    protected void clearAllUpsellingData(){
        if (upsellingItems != null){
            upsellingItems.clear();
        }
        if (upsellingResults != null){
            upsellingResults.clear();
        }
        if (upsellingFinalResults != null){
            upsellingFinalResults.clear();
        }
        FileStorageUtils.deleteFile("cart_upselling_data");
        FileStorageUtils.deleteFile("cart_upselling_result");
        FileStorageUtils.deleteFile("cart_upselling_final_result");
    }
    /**
     * Records the user's choice for a SKU. If a final-result map already exists for that SKU, it
     * is changed in place to selected = the new value and modified = true. Only the results file
     * is rewritten here, so the change to the final results reaches disk only on the next
     * setUpsellingFinalResult save.
     */
    protected void setUpsellingResult(String sku, boolean selected) {
        if (upsellingResults == null) {
            upsellingResults = new HashMap<>();
        }
        upsellingResults.put(sku, selected);

        if (upsellingFinalResults != null){
            HashMap<String, Boolean> dict = upsellingFinalResults.get(sku);
            if (dict != null) {
                dict.put(modifiedKey, true);
                dict.put(selectedKey, selected);
            }
        }

        if (upsellingResults != null && upsellingResults.size() > 0) {
            FileStorageUtils.saveSerializableObjectToFile(upsellingResults, "cart_upselling_result");
        }
        else {
            FileStorageUtils.deleteFile("cart_upselling_result");
        }
    }

    /**
     * Sets item in upsellingFinalResults.
     * @param sku The sku of the item.
     * @param selectable If true the item is selectable.
     * @param selected If true the item is selected.
     * @param disabled If true the item is disabled.
     */
    protected void setUpsellingFinalResult(String sku, boolean selectable, boolean selected, boolean disabled) {
        // Replaces the SKU's whole flag map rather than merging with the old one, then saves the
        // full final-results map.
        if (upsellingFinalResults == null){
            upsellingFinalResults = new HashMap<>();
        }
        HashMap<String, Boolean> dict = new HashMap<>();
        dict.put(disabledKey, disabled);
        // modified depends only on whether setUpsellingResult has recorded this SKU. For example,
        // after setUpsellingResult("A", false), calling setUpsellingFinalResult("A", true, true,
        // false) stores modified = true and selected = true, because selected comes from the
        // argument and not from the earlier result.
        dict.put(modifiedKey, upsellingResults != null && upsellingResults.containsKey(sku));
        dict.put(selectableKey, selectable);
        dict.put(selectedKey, selected);

        upsellingFinalResults.put(sku, dict);
        if (upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
            FileStorageUtils.saveSerializableObjectToFile(upsellingFinalResults, "cart_upselling_final_result");
        } else {
            FileStorageUtils.deleteFile("cart_upselling_final_result");
        }
    }
    /**
     * upsellingItems must be non-null here, since unlike addUpsellingItem this method does not
     * recreate it. The set change stays in memory; only the result map is saved, through
     * setUpsellingResult.
     */
    protected void setUpsellingSelected(String sku, boolean selected) {
        if (selected) {
            upsellingItems.add(sku);
            setUpsellingResult(sku, selected);
        }
        else {
            upsellingItems.remove(sku);
            setUpsellingResult(sku, selected);
        }
    }

    /**
     * Leaves all three upselling collections empty and deletes all three of their files.
     */
    protected void resetUpselling(){
        clearUpsellingData();
        clearUpsellingResults();
        clearUpsellingFinalResults();
        clearAllUpsellingData();
    }

    protected void clearUpsellingFinalResults(){
        if (upsellingFinalResults != null) {
            upsellingFinalResults.clear();
        }
        FileStorageUtils.deleteFile("cart_upselling_final_result");
    }
    protected void clearUpsellingResults() {
        if (upsellingResults != null) {
            upsellingResults.clear();
        }
        FileStorageUtils.deleteFile("cart_upselling_result");
    }

    /**
     * Removes every upselling result whose SKU is not in cartCodeList.
     * @param cartCodeList SKUs to keep.  If null then all results are cleared.
     */
    protected void retainUpsellingResults(Set<String> cartCodeList) {
        // When cartCodeList is null the results are cleared in memory, and the early return skips
        // the file, so the old results stay on disk until the next save. Otherwise, with results
        // {A:true, B:false} and a keep list {A, C}, the map becomes {A:true} and is saved; if
        // nothing is kept, the file is deleted. upsellingItems and upsellingFinalResults are not
        // touched.
        if (upsellingResults != null) {
            if (cartCodeList == null) {
                upsellingResults.clear();
                return;
            }
            else {
                upsellingResults.keySet().retainAll(cartCodeList);
            }
        }
        if (upsellingResults != null && upsellingResults.size() > 0) {
            FileStorageUtils.saveSerializableObjectToFile(upsellingResults, "cart_upselling_result");
        }
        else {
            FileStorageUtils.deleteFile("cart_upselling_result");
        }
    }

    /**
     * Set current shipping type.
     * @param st Shipping type
     */
    protected void setShippingType(String st) {
        // Stores the value without checking it against isValidShippingType.
        shippingType = st;
    }

    /**
     * Get current shipping type.
     * @return shipping type string constant
     */
    public String getShippingType() { return shippingType; }

    /**
     * A non-null address sends an analytics event carrying its toString text and saves its JSON
     * export under "last_shipping_address" for loadLastShippingAddress; null removes that
     * preference.
     */
    protected void setShippingAddress(ShippingAddress a) {
        shippingAddress = a;
        if (shippingAddress != null) {
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "put: " + shippingAddress.toString(), "", 1L, true);
            AppPreferences.instance().putString("last_shipping_address", shippingAddress.jsonExport().toString());
        } else {
            AppPreferences.instance().remove("last_shipping_address");
        }
    }

    /**
     * Get current shipping address.
     * @return ShippingAddress object
     */
    public ShippingAddress getShippingAddress() { return shippingAddress; }

    /**
     * Each field is overwritten only when its preference key exists, so a missing key leaves the
     * current value (which may be null) in place.
     */
    public void loadGiftDetails() {
        // Recover gift message
        if (AppPreferences.instance().contains("cart_gift_message")) {
            giftMessage = AppPreferences.instance().getString("cart_gift_message", "");
        }

        if (AppPreferences.instance().contains("cart_gift_recipient")) {
            giftRecipient = AppPreferences.instance().getString("cart_gift_recipient", "");
        }

        if (AppPreferences.instance().contains("cart_gift_from")) {
            giftFrom = AppPreferences.instance().getString("cart_gift_from", "");
        }
    }

    /**
     * Sets the fields to empty strings, not null, and removes their preference keys.
     */
    public void clearGiftDetails(){
        giftRecipient="";
        giftMessage="";
        giftFrom="";
        AppPreferences.instance().remove("cart_gift_recipient");
        AppPreferences.instance().remove( "cart_gift_message");
        AppPreferences.instance().remove( "cart_gift_from");
    }

    /**
     * A missing or empty preference leaves shippingAddress unchanged. Otherwise the address is
     * rebuilt together with the current account email. Bad JSON is logged and also leaves the
     * field unchanged. Unlike setShippingAddress, this sends no analytics event and does not
     * rewrite the preference.
     */
    protected void loadLastShippingAddress() {
        final String savedString = AppPreferences.instance().getString("last_shipping_address","");
        if (!savedString.isEmpty()) {
            try {
                shippingAddress = ShippingAddress.obtain(AccountManager.getEmail(), new JSONObject(savedString));
            } catch (JSONException e) {
                PhotobookLogger.sendExceptionToGA(e,"savedString: " + savedString);
            }
        }
    }

    /**
     * Removes the stored preferences only; the shippingAddress field still holds its value.
     */
    protected void clearSavedReferral(){
        AppPreferences.instance().remove( "referred_from_id");
        AppPreferences.instance().remove( "last_shipping_address");
    }
    /**
     * Only the stored copy is removed; shippingAddress in memory is kept.
     */
    public void clearLastShippingAddress(){
        AppPreferences.instance().remove( "last_shipping_address");
    }

    public void setSubtotalAmount(double subtotalAmount) {
        this.subtotalAmount = subtotalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getTotalAmount() { return totalAmount;}


    /**
     * Returns the first non-empty of the promo code object's code, the primary coupon, the
     * secondary coupon and the promo code string, or an empty string.
     * @return coupon code or an empty string
     */
    public String getPreferredCouponCode() {
        // TextUtils.isEmpty treats null and "" the same way, so unset and cleared codes both fall
        // through to the next source. For example, with an empty holder code, a null primary code
        // and a secondary code of "S10", the result is "S10".
        if (!TextUtils.isEmpty(getPromoCodeObject().getCode()))
            return getPromoCodeObject().getCode();

        if (!TextUtils.isEmpty(getPrimaryCouponCode())) {
            return getPrimaryCouponCode();
        }

        if (!TextUtils.isEmpty(getSecondaryCouponCode())) {
            return getSecondaryCouponCode();
        }

        // Fallback from code to promoCode
        if (!TextUtils.isEmpty(getPromoCode2())) {
            return getPromoCode2();
        }

        return "";
    }

    public String getGiftMessage() {
        return giftMessage;
    }

    public void setGiftMessage(String giftMessage) {
        this.giftMessage = giftMessage;
    }

    public String getGiftRecipient() {
        return giftRecipient;
    }

    public void setGiftRecipient(String giftRecipient) {
        this.giftRecipient = giftRecipient;
    }

    public PromoCode getPromoCodeObject() {
        return promoCodeHolder;
    }

    public String getGiftFrom() {
        return giftFrom;
    }

    public void setGiftFrom(String giftFrom) {
        this.giftFrom = giftFrom;
    }

    protected void setPromoCode(String token) {
        promoCode = token;
    }

    /**
     * Returns the string set by setPromoCode, which is a separate value from the code held in
     * promoCodeHolder.
     */
    public String getPromoCode2() {
        return promoCode;
    }

    // Coupon codes

    public String getSecondaryCouponCode() { return secondaryCouponCode; }

    protected void setPrimaryCouponCode(String primaryCouponCode) {
        this.primaryCouponCode = primaryCouponCode;
    }

    protected void setSecondaryCouponCode(String secondaryCouponCode) {
        this.secondaryCouponCode = secondaryCouponCode;
    }

    protected String getPrimaryCouponCode() {
        return primaryCouponCode;
    }


    /**
     * Whether a promo code string is set.
     * @return true if any promo code is set
     */
    protected boolean hasPromoCode() {
        // Looks only at the promoCode string; the holder's code and the coupon codes are not
        // checked.
        return promoCode != null && !promoCode.isEmpty();
    }

    /**
     * Load address validation information from saved preferences.
     */
    protected void loadAddressValidationState() {
        // Each value is restored only when its key exists; parse failures print a stack trace and
        // keep the prior value. The keys must match the ones removed in
        // clearAddressValidationState.
        if (AppPreferences.instance().contains("cart_orignal_address")) {
            try {
                originalAddressJson = new JSONObject(AppPreferences.instance().getString("cart_orignal_address", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppPreferences.instance().contains("cart_corrected_address")) {
            try {
                correctedAddressJson = new JSONObject(AppPreferences.instance().getString("cart_corrected_address", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppPreferences.instance().contains("cart_error_fields")) {
            try {
                errorFieldsArray = new JSONArray(AppPreferences.instance().getString("cart_error_fields", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Always overwrites the field, and becomes false when the key is absent.
        addressCorrectionAccepted = AppPreferences.instance().getBoolean("cart_is_corrected_accepted", false);
        if(AppPreferences.instance().contains("cart_footnotes")){
            try{
                footnotes = AppPreferences.instance().getString("cart_footnotes", null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(AppPreferences.instance().contains("cart_dpvfootnotes")){
            try{
                dpvFootnotes = AppPreferences.instance().getString("cart_dpvfootnotes", null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(AppPreferences.instance().contains("cart_dev_match_mode")){
            try{
                devMatchMode = AppPreferences.instance().getString("cart_dev_match_mode", null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(AppPreferences.instance().contains("cart_corrections_mode")){
            try{
                // The default of -1 is the same value clearAddressValidationState assigns.
                correctionsMode = AppPreferences.instance().getInt("cart_corrections_mode", -1);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if(AppPreferences.instance().contains("additional_logs")){
            try{
                additionalLogs = new JSONArray(AppPreferences.instance().getString("additional_logs", null));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Always overwritten; becomes 0 when the key is absent.
        addressApiRetryCount = AppPreferences.instance().getInt("cart_address_api_retry",0);
    }


    /**
     * Resets the verification fields and removes their preferences. addressValidated and
     * addressApiRetryCount keep their in-memory values, although the retry preference is removed.
     */
    protected void clearAddressValidationState() {
        originalAddressJson = null;
        correctedAddressJson = null;
        errorFieldsArray = null;
        addressCorrectionAccepted = false;
        footnotes = null;
        dpvFootnotes = null;
        devMatchMode = null;
        correctionsMode = -1;
        additionalLogs = null;
        AppPreferences.instance().remove("cart_orignal_address");
        AppPreferences.instance().remove( "cart_corrected_address");
        AppPreferences.instance().remove( "cart_error_fields");
        AppPreferences.instance().remove( "cart_is_corrected_accepted");
        AppPreferences.instance().remove("cart_address_api_retry");
        AppPreferences.instance().remove("cart_footnotes");
        AppPreferences.instance().remove("cart_dpvfootnotes");
        AppPreferences.instance().remove("cart_dev_match_mode");
        AppPreferences.instance().remove("cart_corrections_mode");
        AppPreferences.instance().remove("additional_logs");
    }


    /**
     * Null or empty events are ignored. Each accepted event is appended in memory, but the
     * preference is overwritten, so only the latest event is persisted.
     */
    public void addAppsFlyerData(JSONObject event) {
        if (event != null && event.length() > 0) {
            appsFlyerEvents.put(event);

            AppPreferences.instance().putString("appsflyer_data", event.toString());
        }
    }

    /**
     * Goes through addAppsFlyerData, so the stored event is appended to appsFlyerEvents and
     * written back to the same key. Calling this twice without clearing appends the same event
     * twice.
     */
    public void loadAppsFlyerData() {
        String appsflyer_data = AppPreferences.instance().getString("appsflyer_data", "");

        if (TextUtils.isEmpty(appsflyer_data)) return;

        try {
            addAppsFlyerData(new JSONObject(appsflyer_data));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the stored event; events already in appsFlyerEvents remain.
     */
    public void clearAppsFlyerData() {
        AppPreferences.instance().remove("appsflyer_data");
    }

}
