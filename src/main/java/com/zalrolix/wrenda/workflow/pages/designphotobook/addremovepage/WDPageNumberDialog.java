/*
 * Holds only two callback interfaces and no state of its own, so whoever calls a listener supplies
 * the count and the kind or orientation.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage;

/**
 * The choice of how many pages to add, and how. Its listeners hear the choice.
 */
public class WDPageNumberDialog {

    /** Told the number of pages to add and their kind. */
    public interface PageNumberListener {
        void onPagesAdded(int count, int type);
    }

    /** Told the number of pages chosen from the list and their orientation. */
    public interface OnListDlgSelectedListener {
        void onListDlgSelected(int pageCount, int orientation);
    }
}
