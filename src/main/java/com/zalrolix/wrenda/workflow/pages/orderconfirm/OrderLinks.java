/*
 * Stores one link per offer type, keeping only non-empty values. As a result, every "has" query
 * comes down to whether a key is present. openLink launches a VIEW intent for a stored link and
 * does nothing for a missing one. clear() drops all links, for example before a new response is
 * applied.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.EnumMap;

/**
 * The links to the family's other apps the order confirmation offers (cards, tiles, prints, ink
 * stamps, gifts), as the order response gives them. An empty link hides its offer.
 */
public class OrderLinks {

    public enum LinkType {
        FC,
        PT,
        FP,
        INK,
        GIFT
    }

    /**
     * EnumMap keeps one entry per LinkType, and setLink never stores an empty or null value.
     */
    private final EnumMap<LinkType, String> links = new EnumMap<>(LinkType.class);

    public void clear() {
        links.clear();
    }

    public void setLink(LinkType type, String link) {
        // Null or "" removes any earlier link of that type, so resetting a type to empty hides its
        // offer again.
        if (TextUtils.isEmpty(link)) {
            links.remove(type);
        } else {
            links.put(type, link);
        }
    }

    public boolean hasLink(LinkType type) {
        return links.containsKey(type);
    }

    public boolean hasAnyLink() {
        return !links.isEmpty();
    }

    /** Opens the offer's link (the app, its store page or the web page it names). */
    public void openLink(Activity activity, LinkType type) {
        String link = links.get(type);
        // A type without a link opens nothing.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        try {
            // ACTION_VIEW lets the system choose the handler from the URI's scheme.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
