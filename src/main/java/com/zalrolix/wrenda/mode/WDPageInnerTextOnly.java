/*
 * Inner page that reports itself hidden while its last background change marked it text-only; it
 * starts visible.
 */
package com.zalrolix.wrenda.mode;

public class WDPageInnerTextOnly extends WDPageInner {

    private boolean textOnly = false;

    public WDPageInnerTextOnly(boolean isSquare) {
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
