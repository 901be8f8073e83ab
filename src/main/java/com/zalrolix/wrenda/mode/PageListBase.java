/*
 * Shares the photo book with its subclasses and reads pages by an index counted after the two
 * covers.
 */
package com.zalrolix.wrenda.mode;

class PageListBase {
    private static final String logTag = "b";
    protected PhotoBook document;

    public PageListBase(PhotoBook d) {
        document = d;
    }

    public WDPage getPageAt(int index) {
        return document.getPages().get(index + 2); // skip two cover pages
    }
}
