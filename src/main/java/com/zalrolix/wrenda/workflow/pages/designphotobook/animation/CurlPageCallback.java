package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

/**
 * Told about page turns in a CurlView. Only the end of a turn must be handled.
 */
public interface CurlPageCallback {

    /** A turn ended; index is the sheet now shown on the right. */
    void onCurlPageChanged(int index);

    /** The user started to turn sheet index; direction is 1 forward, -1 back. */
    default void onCurlPageStartCurl(int index, int direction) {
    }

    /** The turn of sheet index is now animating to its end. */
    default void onCurlPageStartCurlAnimation(int index) {
    }

    /** A turn forward finished. */
    default void onNextPage() {
    }

    /** A turn back finished. */
    default void onPreviousPage() {
    }
}
