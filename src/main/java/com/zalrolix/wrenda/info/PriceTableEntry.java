/*
 * Parses one named price table out of a JSON object into maps keyed by product code. Only the
 * codes listed in PhotoBook.PRODUCT_CODES are looked at, and codes the JSON lacks are skipped. Any
 * missing required field or type error rejects the whole table by returning null, so callers never
 * get a partly filled entry.
 */
package com.zalrolix.wrenda.info;

import com.zalrolix.wrenda.mode.PhotoBook;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceTableEntry {

    /**
     * JSON key names for a product's tier list and for the fields inside each tier.
     */
    public static String kItems = "items";
    public static String kEntryMin = "lowNum";
    public static String kEntryMax = "highNum";
    public static String kEntryPrice = "price";
    public static String kEntryFree = "freeNum";

    /**
     * All six maps share the same keys: the product codes present in the parsed table.
     */
    public HashMap<String, Float> extraPagePrice;
    public HashMap<String, String> captionMap;
    public HashMap<String, ArrayList<PrintPriceEntry>> priceTable;
    public HashMap<String, Boolean> advertiseTable;
    public HashMap<String, String> advertiseIconTable;
    public HashMap<String, String> advertiseUrlTable;
    
    public static PriceTableEntry getPriceTable(String tableName, JSONObject json) {
        // A null source object yields null rather than an empty table.
        if (json == null) {
            return null;
        }   
        HashMap<String, Float> extraPageCharge = new HashMap<String, Float>();
        HashMap<String, String> captionMap = new HashMap<String, String>();
        HashMap<String, ArrayList<PrintPriceEntry>> priceTable = new HashMap<String, ArrayList<PrintPriceEntry>>();
        HashMap<String, Boolean> advertiseTable = new HashMap<String, Boolean>();
        HashMap<String, String> advertiseIconTable = new HashMap<String, String>();
        HashMap<String, String> advertiseUrlTable = new HashMap<String, String>();
        try {
            // Throws when tableName is absent, which also ends in a null result.
            JSONObject tempJson = json.getJSONObject(tableName);
            for (String productCode : PhotoBook.PRODUCT_CODES) {
                if (tempJson.has(productCode)) {
                    JSONObject item = tempJson.getJSONObject(productCode);
                    // extraPagePrice, caption, items and each tier's lowNum, highNum and price are
                    // required. The advertise fields are optional and default to false and "".
                    float pagePrice = (float)item.getDouble("extraPagePrice");
                    extraPageCharge.put(productCode, pagePrice);              
                    String caption = item.getString("caption");                
                    captionMap.put(productCode, caption); 
                    boolean isAdvertise = item.optBoolean("advertise");
                    advertiseTable.put(productCode, isAdvertise);
                    String advertiseIcon = item.optString("advertise_icon");
                    advertiseIconTable.put(productCode, advertiseIcon);
                    String advertiseUrl = item.optString("advertise_url");
                    advertiseUrlTable.put(productCode, advertiseUrl);
                    
                    ArrayList<PrintPriceEntry> list = new ArrayList<PrintPriceEntry>();
                    JSONArray amountPrice = item.getJSONArray(kItems);
                    for (int i = 0; i < amountPrice.length(); i++) {
                        JSONObject temp = amountPrice.getJSONObject(i);
                        PrintPriceEntry ppe = new PrintPriceEntry();
                        ppe.min = temp.getInt(kEntryMin);
                        ppe.max = temp.getInt(kEntryMax);
                        // freeNum is read from the product object, not the tier, so every tier of
                        // a product carries the same free value.
                        ppe.free = item.getInt(kEntryFree);
                        ppe.price = (float) temp.getDouble(kEntryPrice);
                        list.add(ppe);
                    }
                    priceTable.put(productCode, list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        PriceTableEntry entry = new PriceTableEntry();
        entry.extraPagePrice = extraPageCharge;
        entry.captionMap = captionMap;
        entry.priceTable = priceTable;
        entry.advertiseTable = advertiseTable;
        entry.advertiseIconTable = advertiseIconTable;
        entry.advertiseUrlTable = advertiseUrlTable;
        return entry;
    }

}
