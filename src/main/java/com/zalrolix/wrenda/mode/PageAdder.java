/*
 * Inserts new pages into a photo book's page list, which holds two cover entries at its front;
 * most new pages go before the list's last three entries. addPages and addPagesWithPhotos insert a
 * block of blank pages, refresh the backgrounds and save the book, and addPagesWithPhotos also
 * puts one photo into the first template slot of each new page. appendPage, insertPageAfter and
 * addNewPage add a single page and give it the book's background colour, and only addNewPage skips
 * the save.
 */
package com.zalrolix.wrenda.mode;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;

import java.util.ArrayList;

public class PageAdder extends PageListBase {
    private static final String logTag = "a";
    public PageAdder(PhotoBook d) {
        super(d);
    }

    public enum PageInsertPosition
    {
        BEGIN,
        END,
        AFTER
    }

    /**
     *
     * @param which position where will add the new page
     * @param after after which page. see 'which' for details
     * @param photoBookByCount the number need to insert
     */
    public void addPages( PageInsertPosition which, int after, int photoBookByCount, boolean anchor_on ) {
        ArrayList<WDPage> p = document.getPages();
        if( p.isEmpty() ) {
            Logger.e(logTag, "addPages--->pages.isEmpty");
            return;
        }

        // BEGIN goes just past the two covers, AFTER counts on from there, and END goes before the
        // last three entries: with 12 entries END gives 9, and AFTER with after 4 gives 6.
        int indexResult = 2;
        switch (which) {
            case BEGIN:
                indexResult = 2;
                break;
            case AFTER:
                indexResult = 2 + after;
                break;
            default:
                indexResult = p.size() - 3;
                break;
        }

        // Zero or less comes only from an after of -2 or less, or from END on a list of three or
        // fewer entries, and then nothing is added or saved.
        if(indexResult <=0 ){
            Logger.e(logTag, "addPages--->indexResult <= 0");
            return;
        }

        // Each page goes in at the same index and pushes the previous one back, so the block
        // starts at indexResult; a count of zero or less adds nothing but still refreshes and
        // saves.
        for ( int i = 0 ; i < photoBookByCount; ++i ) {
            WDPage page = PageAllocator.allocWDPage(WDPage.PageType.Page, anchor_on );
            p.add(indexResult, page );
            page.setBook( document );
        }
        document.refreshPageBackgrounds();
        document.saveToStorage();
    }

    public void addPagesWithPhotos( PageInsertPosition which, int after, int photoBookByCount, ArrayList<String> photoIds, boolean anchor_on  ) {
        if( photoIds.isEmpty() ) {
            addPages( which, after, photoBookByCount, anchor_on );
            return;
        }

        ArrayList<WDPage> p = document.getPages();
        if (p.isEmpty()) {
            Logger.e(logTag, "addPages--->pages.isEmpty");
            return;
        }

        int indexResult = 2;
        switch (which) {
            case BEGIN:
                indexResult = 2;
                break;
            case AFTER:
                indexResult = 2 + after;
                break;
            default:
                indexResult = p.size() - 3;
                break;
        }

        if (indexResult <= 0) {
            Logger.e(logTag, "addPages--->indexResult <= 0");
            return;
        }

        for (int i = 0; i < photoBookByCount; ++i) {
            WDPage page = PageAllocator.allocWDPage(WDPage.PageType.Page, anchor_on);
            p.add(indexResult, page);
            page.setBook(document);
        }

        document.refreshPageBackgrounds();
        // Photos are placed after the backgrounds are refreshed and before the save, so the saved
        // book holds them.
        attachPhotos( indexResult, photoIds );
        document.saveToStorage();
    }

    /**
     * Subtracting the two covers turns the list index into a getPageAt index, which adds them
     * back, so photo i lands on the i-th new page: indexResult 2 with three photos fills list
     * entries 2, 3 and 4. Photos beyond the new pages go onto the pages that follow the block.
     */
    private void attachPhotos(int indexResult, ArrayList<String> photoIds ) {
        int startIndex = indexResult - 2; // two cover pages

        for( int i = 0; i < photoIds.size(); ++i ) {
            CartItem item = document.findByFileId(photoIds.get(i));

            WDPage page = getPageAt(startIndex+i);
            WDPhoto wpa = new WDPhoto();
            wpa.setPage( page );
            LayoutTemplate lt = page.getTemplate();
            // Without a template the slot name stays unset, yet the photo is still added and its
            // edit info set up.
            if( lt != null ) {
                // first photo slot of the page's template
                wpa.slot = lt.getPhotoSlots(page.getLayoutMode()).get(0).title;
            }
            wpa.photoId = item.getItemId();
            wpa.setUseFaceInfo( true );

            page.addPhotoToPage(wpa);

            page.initEditInfoDefault( wpa.slot, wpa, new PhotoEditHelperBase.ImageSource(item.getItemId(), item.getImageWidth(), item.getImageHeight()) );
        }
    }




    public WDPage appendPage(WDPage p) {
        ArrayList<WDPage> pages = document.getPages();
        if( pages.isEmpty() ) {
            Logger.e(logTag, "addPages--->pages.isEmpty");
            return null;
        }

        // Goes where END puts pages in addPages; unlike that path it sets the page's colour option
        // and does not refresh backgrounds.
        pages.add( pages.size() - 3, p );
        p.setBook(document);
        p.setColorOption(document.getBackgroundColor());
        document.saveToStorage();
        return p;
    }

    public WDPage createAndAppendPage( WDPage.PageType pageType, boolean anchor_on ) {
        WDPage page = PageAllocator.allocWDPage(pageType, anchor_on);
        return appendPage( page );
    }

    public WDPage insertPageAfter(int index, WDPage.PageType pageType, boolean anchor_on ) {
        ArrayList<WDPage> pages = document.getPages();
        if( pages.isEmpty() ) {
            Logger.e(logTag, "addPages--->pages.isEmpty");
            return null;
        }


        // Here index is a raw list index, not counted past the covers; it must lie from 0 to size
        // minus 3, and the page goes right after it, so with 10 entries index 7 puts it at 8.
        if( index >= 0 &&  index <= pages.size() - 3 ) {
            WDPage new_page = PageAllocator.allocWDPage(pageType, anchor_on);
            pages.add(index + 1, new_page);
            new_page.setBook(document);
            new_page.setColorOption(document.getBackgroundColor());
            document.saveToStorage();
            return new_page;
        }
        else {
            Logger.e(logTag, "addPageWithType--->index is out of bounds! index = " + index);
            return null;
        }
    }

    /**
     * 跟appendPage的区别在于，这个方法，不需要存进文件系统
     */
    public WDPage addNewPage(WDPage.PageType type, boolean anchor_on) {
        ArrayList<WDPage> pages = document.getPages();
        if( pages == null ) {
            Logger.e(logTag, "addPages--->pages.isEmpty");
            return null;
        }

        WDPage page = PageAllocator.allocWDPage(type, anchor_on);
        // Goes at the very end, after the last three entries the other methods insert before; only
        // a null list is rejected, so an empty one is accepted.
        pages.add( page );
        page.setBook(document);
        page.setColorOption(document.getBackgroundColor());

        return page;
    }
}
