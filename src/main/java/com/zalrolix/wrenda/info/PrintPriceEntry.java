/*
 * A plain price tier with public fields; the range, the free count and the price are read and set
 * directly.
 */
package com.zalrolix.wrenda.info;

/**
 * One price tier of a product: the price for a quantity from min to max, and how many of them
 * come free.
 */
public class PrintPriceEntry {
    public int min;
    public int max;
    public int free;
    public float price;
}
