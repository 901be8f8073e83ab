/*
 * Rewrites del and s tags as strike, which Html.fromHtml draws struck through, and then parses the
 * result.
 */
package com.alnoro.wrenda.commonlibrary.tools.format;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/**
 * Turns the server's price description (HTML such as "<del>$9.99</del> $4.99") into styled
 * text; old prices in del/s tags are struck through.
 */
public class PriceFormatter {

    public Spanned format(Context context, String priceDesc) {
        // Only bare tags match, in any case: "<S>" becomes "<strike>", but "<s class=x>" and
        // "<span>" stay as they are.
        String html = priceDesc == null ? "" : priceDesc
                .replaceAll("(?i)<del>", "<strike>").replaceAll("(?i)</del>", "</strike>")
                .replaceAll("(?i)<s>", "<strike>").replaceAll("(?i)</s>", "</strike>");
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
