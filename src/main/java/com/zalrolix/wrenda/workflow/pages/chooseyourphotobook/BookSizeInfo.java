/*
 * Holds the display and price data of one photobook size option and turns its prices into text for
 * the screen. The constructor stores every argument and turns literal backslash-n and backslash-r
 * sequences in the title and description into real line breaks. getPriceText gives the localized
 * word for free for a zero price and otherwise the localized word for only followed by the price
 * formatted by AppStrings.getRegionPrice_EvendollarToInt.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrendafr.R;

public class BookSizeInfo {
    public String title;
    public String size;
    public float price;
    public String description;
    public String freeUpgrade;
    public float originalPrice;
    public float noFreePrice;
    public String displaySize;
    public PhotoBook.PrintType type;


    public BookSizeInfo(String title, String size, float price, String description, String freeUpgrade, float originalPrice, float noFreePrice, String displaySize, PhotoBook.PrintType type) {
        this.title = title;
        this.size = size;
        this.price = price;
        this.displaySize = displaySize;
        this.type = type;

        this.description = description;
        this.freeUpgrade = freeUpgrade;
        this.originalPrice = originalPrice;
        this.noFreePrice = noFreePrice;

        if(this.title != null){
            // A title given as "Line\nTwo", with a literal backslash, becomes two lines; a null
            // title or description is left null.
            this.title = this.title.replace("\\n","\n").replace("\\r","\r");
        }
        if(this.description != null){
            this.description = this.description.replace("\\n","\n").replace("\\r","\r");
        }

    }

    public String getPriceText() {
        // A tolerance is used instead of exact zero, so a float such as 0.00005 still shows as
        // free.
        if(Math.abs(price) <= 0.0001f){
            return PurpleRainApp.getLastInstance().getString(R.string.free);
        }else{
            return String.format("%s %s", PurpleRainApp.getLastInstance().getString(R.string.only),
                    AppStrings.getRegionPrice_EvendollarToInt(price));
        }

    }

    public String getOriginalPriceText() {
        return AppStrings.getRegionPrice_EvendollarToInt(originalPrice);
    }
    @Override public String toString() {
        return "BookSizeInfomation{" + "bookTitle='" + title + '\'' + ", bookSize='" + size + '\'' + ", bookPrice="
                + price + ", bookDesc='" + description + '\'' + ", bookFreeUpgrade='" + freeUpgrade + '\''
                + ", bookOriginalPrice=" + originalPrice + ", bookNoFreePrice=" + noFreePrice + ", bookDisplaySize='"
                + displaySize + '\'' + ", bookType=" + type + '}';
    }
}
