package com.zalrolix.wrenda.mode;

/**
 * The text-only variant of the rear cover.
 */
public class WDPageCoverRearTextOnly extends WDPageCoverRear {

    /**
     * Hidden only while the last background change marked the page text-only.
     */
    private boolean textOnly = false;

    public WDPageCoverRearTextOnly(boolean isSquare) {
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
