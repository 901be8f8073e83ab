/*
 * Creates pages by handing either a page type with an anchor flag, or a saved JSON object with its
 * book, to WDPage's static factories.
 */
package com.zalrolix.wrenda.mode;

import org.json.JSONObject;

class PageAllocator extends PageListBase {
    private static final String logTag = "c";
    public PageAllocator(PhotoBook d) {
        super(d);
    }

    public static WDPage allocWDPage(final WDPage.PageType type, boolean anchor_on) {
        return WDPage.allocWDPageByPageType(type, anchor_on);
    }

    public static WDPage allocWDPage(JSONObject json, PhotoBook book ) {
        return WDPage.allocWDPageByPageType(json, book);
    }
}
