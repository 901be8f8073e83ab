/*
 * Turns a server banner entry into styled, clickable text on a TextView. setContent, reached
 * through the four wrapper methods, picks the HTML from the banners object, applies any colors,
 * parses the HTML and passes it to withLinks. withLinks swaps each link span for one that reports
 * taps to the stored listener. The view hides itself when no text is found.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

import org.json.JSONObject;

/**
 * A banner text the server sends (e.g. an emergency banner). The banners object holds, under the
 * banner's key, either the HTML text itself or an object with "text" (HTML), optionally
 * "text_landscape", "text_color" and "background_color". Links in the text are reported to the
 * link listener: an href starting with "po:" opens a promo overlay page (TYPE_PO, prefix
 * removed), any other href a web page (TYPE_WEB). Without text for the key the view is hidden.
 */
public class LiveText extends TextView {

    public enum LinkType {
        TYPE_PO,
        TYPE_WEB
    }

    public interface OnLinkClickListener {
        void onLinkClick(String link, LinkType type);
    }

    private static final String PO_PREFIX = "po:";

    /**
     * Read when a link is tapped, so it may be set before or after the content.
     */
    private OnLinkClickListener onLinkClickListener;

    public LiveText(Context context) {
        super(context);
    }

    public LiveText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        onLinkClickListener = listener;
    }

    /**
     * setData and showBanner always show the portrait text; setBanner and setBannerData below pass
     * the landscape flag through.
     */
    public void setData(JSONObject banners, String key) {
        setContent(banners, key, false);
    }

    public void showBanner(JSONObject banners, String key) {
        setContent(banners, key, false);
    }

    public void setBanner(JSONObject banners, String key, boolean landscape) {
        setContent(banners, key, landscape);
    }

    public void setBannerData(JSONObject banners, String key, boolean landscape) {
        setContent(banners, key, landscape);
    }

    /** Shows the banner of the key; hides the view when there is none. */
    public void setContent(JSONObject banners, String key, boolean landscape) {
        String html = null;
        // optJSONObject returns null when the value under the key is a plain string, so that case
        // falls to the branch that reads the string as the HTML itself.
        JSONObject banner = banners != null ? banners.optJSONObject(key) : null;
        if (banner != null) {
            // The landscape text is used only when asked for and non-empty, otherwise "text";
            // optString gives "" for a missing "text", and the view is then hidden.
            html = landscape && !TextUtils.isEmpty(banner.optString("text_landscape"))
                    ? banner.optString("text_landscape") : banner.optString("text");
            // A color is only set when the banner names one, so otherwise the view keeps whatever
            // color it had before.
            if (!TextUtils.isEmpty(banner.optString("text_color"))) {
                setTextColor(DisplayUtils.colorWithHexString(banner.optString("text_color")));
            }
            if (!TextUtils.isEmpty(banner.optString("background_color"))) {
                setBackgroundColor(DisplayUtils.colorWithHexString(banner.optString("background_color")));
            }
        } else if (banners != null && key != null) {
            html = banners.optString(key, null);
        }
        if (TextUtils.isEmpty(html)) {
            // The text is cleared as well as hidden, so the hidden view keeps no links from an
            // earlier banner.
            setText("");
            setVisibility(View.GONE);
            return;
        }
        setText(withLinks(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)));
        // Without LinkMovementMethod the clickable spans would not receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setVisibility(View.VISIBLE);
    }

    private CharSequence withLinks(Spanned spanned) {
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String href = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // The URLSpan is removed so that its own click handling does not run as well; the
            // replacement covers the same range.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onLinkClickListener == null || href == null) {
                        return;
                    }
                    // For example, "po:summer" is reported as "summer" with TYPE_PO, and any other
                    // href is passed whole as TYPE_WEB.
                    if (href.startsWith(PO_PREFIX)) {
                        onLinkClickListener.onLinkClick(href.substring(PO_PREFIX.length()), LinkType.TYPE_PO);
                    } else {
                        onLinkClickListener.onLinkClick(href, LinkType.TYPE_WEB);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps the underline that the base class sets, but draws the link in the
                    // view's current text color instead of the link color.
                    ds.setColor(getCurrentTextColor());
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
