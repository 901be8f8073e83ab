package com.zalrolix.fplib.workflow.selectphoto.common;

import android.text.TextUtils;

public enum PhotoSource {
    Unknown,
    Local,
    Instagram,
    Facebook,
    Picasa,
    Dropbox,
    OneDrive,
    GoogleDrive,
    FreePrints,
    RecentPhotos,
    SnapFish,
    DropboxListAll;

    /**
     * Indexed by ordinal(). Entries must keep the same order and count as the constants, or
     * getLabel and getSource return the wrong source.
     */
    public static final String[] LABELS = new String[]{
        "",
        "Photos",
        "Instagram",
        "Facebook",
        "Google Photos",
        "Dropbox",
        "OneDrive",
        "Drive",
        "FreePrints",
        "Recent",
        "Snapfish",
        "DropboxListAll"
    };

    public String getLabel() {
        return LABELS[ordinal()];
    }

    public boolean isInstagram() {
        return this == PhotoSource.Instagram;
    }

    /** Photos of a social network, with captions and likes that social layouts show. */
    public boolean isSocial() {
        return this == PhotoSource.Instagram || this == PhotoSource.Facebook;
    }

    /** A social layout is available for this source's photos. */
    public boolean isAvailable() {
        return isSocial();
    }

    /** The source's name, as the server's usage records key it (ignoring case). */
    public String getName() {
        return name();
    }

    /**
     * Matches labels ignoring case, so "google photos" gives Picasa. Null or empty input returns
     * Unknown without being compared.
     */
    public static PhotoSource getSource(String pathType) {
        if (!TextUtils.isEmpty(pathType)) {
            int index = 0;
            for (String label : LABELS) {
                if (label.equalsIgnoreCase(pathType)) {
                    return PhotoSource.values()[index];
                }
                index++;
            }
        }
        return Unknown;
    }
}
