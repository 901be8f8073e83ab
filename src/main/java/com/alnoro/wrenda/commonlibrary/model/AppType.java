/*
 * Enumerates the six app kinds; declaration order fixes each constant's ordinal.
 */
package com.alnoro.wrenda.commonlibrary.model;

/** The apps of the family that share this library; the running one is AppContext.getAppName(). */
public enum AppType {
    PhotoBooks,
    FreePrints,
    PhotoTitles,
    EasyTitle,
    InkCards,
    FPCards
}
