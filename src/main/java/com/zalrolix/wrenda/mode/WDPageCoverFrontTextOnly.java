package com.zalrolix.wrenda.mode;

/**
 * The text-only variant of the front cover.
 */
public class WDPageCoverFrontTextOnly extends WDPageCoverFront {

    /**
     * Hidden only while the last background change marked the page text-only.
     */
    private boolean textOnly = false;

    public WDPageCoverFrontTextOnly(boolean isSquare) {
        super(isSquare);
    }

    @Override
    public boolean isHiddenPage() {
        return textOnly;
    }

    @Override
    public void onBackgroundChanged(boolean isTextOnly) {
        textOnly = isTextOnly;
    }
}
